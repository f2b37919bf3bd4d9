package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Operações de rede e de redstone sobre todas as configs da torre: o rascunho, a exceção do
 * membro anexado, os perfis dos grupos e as exceções das máquinas remotas. Sem estado próprio. */
final class RouterFaces {

    private static final ResourceType[] TYPES = ResourceType.values();

    private RouterFaces() {
    }

    // ---- Trocas em lote ----

    /** Define a rede de todas as faces do tipo. Devolve se houve mudança. Face cuja rede atual
     * {@code canLeave} não deixa abandonar mantém a sua e soma em {@code kept[0]}. */
    static boolean setNetworkAll(RemoteMachines remotes, @Nullable AttachedDraft draft,
            ResourceType type, @Nullable UUID network, Predicate<UUID> canLeave, int[] kept) {
        // Order: draft, attached exception, group profiles, remote exceptions. |= never
        // short-circuits, so every config is visited even after a change.
        boolean changed = draft != null && draft.setNetwork(type, network, canLeave, kept);
        MachineConfig attached = attachedException(remotes);
        if (attached != null) {
            changed |= setNetwork(attached, type, network, canLeave, kept);
        }
        // kept counts faces, not machines. A veto on three sides of one profile adds 3.
        for (MachineGroup group : remotes.groups()) {
            changed |= setNetwork(group.profile(), type, network, canLeave, kept);
        }
        for (RemoteMachine member : remotes.machines()) {
            MachineConfig exception = member.exception();
            if (exception != null) {
                changed |= setNetwork(exception, type, network, canLeave, kept);
            }
        }
        return changed;
    }

    /** Desfaz toda exceção que ficou igual ao perfil do seu grupo. */
    static void dropExceptionsLikeProfile(RemoteMachines remotes) {
        AttachedMember attached = remotes.attached();
        MachineGroup attachedGroup = remotes.attachedGroup();
        if (attached != null && attachedGroup != null
                && attached.exception() != null && attached.exception().sameAs(attachedGroup.profile())) {
            attached.setException(null);
        }
        for (RemoteMachine member : remotes.machines()) {
            MachineConfig exception = member.exception();
            if (exception != null && exception.sameAs(remotes.groupOf(member).profile())) {
                member.setException(null);
            }
        }
    }

    private static boolean setNetwork(MachineConfig config, ResourceType type,
            @Nullable UUID network, Predicate<UUID> canLeave, int[] kept) {
        boolean changed = false;
        for (RemoteSide side : RemoteSide.values()) {
            changed |= moveFace(config.face(type, side), network, canLeave, kept);
        }
        return changed;
    }

    @Nullable
    private static MachineConfig attachedException(RemoteMachines remotes) {
        AttachedMember attached = remotes.attached();
        return attached == null ? null : attached.exception();
    }

    /** Troca a rede de uma face, salvo se {@code canLeave} vetar a saída da rede atual. */
    static boolean moveFace(FaceConfig config, @Nullable UUID network,
            Predicate<UUID> canLeave, int[] kept) {
        UUID from = config.network();
        // The veto applies only when leaving a non-null network for a different one. Joining from
        // no network, or staying on the same one, always reaches setNetwork.
        if (from != null && !from.equals(network) && !canLeave.test(from)) {
            kept[0]++; // o veto segura o lado na rede antiga
            return false;
        }
        return config.setNetwork(network);
    }

    // ---- Consultas de rede ----

    /** As redes declaradas em qualquer face do tipo, sem repetição. */
    static UUID[] networks(RemoteMachines remotes, @Nullable AttachedDraft draft, ResourceType type) {
        // LinkedHashSet drops duplicates and keeps first-seen order: draft, attached exception,
        // profiles, remote exceptions.
        Set<UUID> found = new LinkedHashSet<>();
        if (draft != null) {
            draft.addNetworks(found, type);
        }
        MachineConfig attached = attachedException(remotes);
        if (attached != null) {
            addNetworks(found, attached, type);
        }
        for (MachineGroup group : remotes.groups()) {
            addNetworks(found, group.profile(), type);
        }
        for (RemoteMachine member : remotes.machines()) {
            MachineConfig exception = member.exception();
            if (exception != null) {
                addNetworks(found, exception, type);
            }
        }
        return found.toArray(UUID[]::new);
    }

    /** Alguma face, de qualquer tipo, carrega alguma rede. */
    static boolean hasNetwork(RemoteMachines remotes, @Nullable AttachedDraft draft) {
        // A full array is built per type, but the loop stops at the first type that has any
        // network.
        for (ResourceType type : TYPES) {
            if (networks(remotes, draft, type).length > 0) {
                return true;
            }
        }
        return false;
    }

    private static void addNetworks(Set<UUID> found, MachineConfig config, ResourceType type) {
        for (RemoteSide side : RemoteSide.values()) {
            addNetwork(found, config.face(type, side));
        }
    }

    private static void addNetwork(Set<UUID> found, FaceConfig config) {
        if (config.network() != null) {
            found.add(config.network());
        }
    }

    /** Migração da rede legada: faces do tipo sem rede recebem {@code network}; faces com rede
     * própria ficam quietas. Idempotente — rodar de novo não acha faces sem rede. */
    static void migrateLegacyNetwork(RemoteMachines remotes, ResourceType type, UUID network) {
        // The draft is not touched by this migration.
        MachineConfig attached = attachedException(remotes);
        if (attached != null) {
            migrateLegacyNetwork(attached, type, network);
        }
        for (MachineGroup group : remotes.groups()) {
            migrateLegacyNetwork(group.profile(), type, network);
        }
        for (RemoteMachine member : remotes.machines()) {
            MachineConfig exception = member.exception();
            if (exception != null) {
                migrateLegacyNetwork(exception, type, network);
            }
        }
    }

    private static void migrateLegacyNetwork(MachineConfig config, ResourceType type, UUID network) {
        for (RemoteSide side : RemoteSide.values()) {
            FaceConfig face = config.face(type, side);
            // Faces that already have a network keep it, which is what makes repeated runs
            // harmless.
            if (face.network() == null) {
                face.setNetwork(network);
            }
        }
    }

    /** Bits dos tipos em que alguma face ativa tem controle de redstone. */
    static int redstoneTypes(RemoteMachines remotes, @Nullable AttachedDraft draft) {
        int types = 0;
        for (ResourceType type : TYPES) {
            // The draft is checked first; each qualifying type sets its own bit once.
            if ((draft != null && draft.usesRedstone(type)) || usesRedstone(remotes, type)) {
                types |= NetworkManager.typeBit(type);
            }
        }
        return types;
    }

    private static boolean usesRedstone(RemoteMachines remotes, ResourceType type) {
        MachineConfig attached = attachedException(remotes);
        if (attached != null && usesRedstone(attached, type)) {
            return true;
        }
        for (MachineGroup group : remotes.groups()) {
            if (usesRedstone(group.profile(), type)) {
                return true;
            }
        }
        for (RemoteMachine member : remotes.machines()) {
            MachineConfig exception = member.exception();
            if (exception != null && usesRedstone(exception, type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean usesRedstone(MachineConfig config, ResourceType type) {
        for (RemoteSide side : RemoteSide.values()) {
            if (usesRedstone(config.face(type, side))) {
                return true;
            }
        }
        return false;
    }

    private static boolean usesRedstone(FaceConfig config) {
        // A face counts only if it has a redstone mode other than IGNORE and a port mode other
        // than NONE.
        return config.redstone() != RedstoneMode.IGNORE
                && config.mode() != PortMode.NONE;
    }
}
