package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.filter.FilterSet;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteCapabilities;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A máquina anexada a esta torre do roteador, e tudo o que se afixa a ela: as cartas, as exceções
 * de configuração e o grupo.
 *
 * <p>Enquanto não há membro afixado, config e cartas ficam no {@linkplain #draft rascunho}. Ao
 * afixar a máquina, o rascunho é convertido: junta-se a um grupo existente com as mesmas cartas
 * (guardando a diferença de config como exceção) ou cria um grupo novo. As regras
 * ({@linkplain #edit editar}, {@linkplain #setCard cartas}) valem nos dois estados.
 */
final class RouterAttached {

    private static final Direction[] DIRECTIONS = Direction.values();

    /** Config vazia compartilhada — face não registrada é face padrão, para todos os efeitos. */
    private static final FaceConfig EMPTY = new FaceConfig();

    private final RouterBlockEntity router;
    private final RemoteMachines remotes;

    /** Config e cartas à espera de uma máquina que se afixe a esta torre. */
    @Nullable
    private AttachedDraft draft;

    RouterAttached(RouterBlockEntity router, RemoteMachines remotes) {
        this.router = router;
        this.remotes = remotes;
    }

    /** Lado da máquina anexada que corresponde a esta {@code face} da torre, segundo a frente do membro. */
    private static RemoteSide side(AttachedMember member, Direction face) {
        // The member's stored front turns the tower's absolute face into a side of the machine.
        return RemoteSide.fromAbsolute(member.front(), face.ordinal());
    }

    // ---- Leitura ----

    /** Config efetiva da face: a do membro anexado, ou — enquanto não há membro — a do rascunho. */
    FaceConfig face(ResourceType type, Direction face) {
        // With a member, sides are read through the member's front. With only a draft, they are
        // read through the tower's facing and spin.
        AttachedMember member = remotes.attached();
        MachineConfig exception = remotes.effectiveAttached();
        if (exception != null) {
            return exception.face(type, side(member, face));
        }
        return draft == null ? EMPTY : draft.face(type, relative(face));
    }

    /** Lado relativo à orientação da torre. */
    private RelativeSide relative(Direction face) {
        return RelativeSide.fromAbsolute(router.facing(), router.spin(), face);
    }

    /** Rascunho atual, ou {@code null} se não houver. */
    @Nullable AttachedDraft draft() {
        return draft;
    }

    /** Rede comum a todos os lados para {@code type}, ou {@code null} se divergem/nenhuma. */
    @Nullable UUID commonNetwork(ResourceType type) {
        // Every face is compared with the first. If all faces have no network, the result is null,
        // the same as when they differ.
        UUID network = face(type, DIRECTIONS[0]).network();
        for (int i = 1; i < DIRECTIONS.length; i++) {
            if (!Objects.equals(network, face(type, DIRECTIONS[i]).network())) {
                return null;
            }
        }
        return network;
    }

    // ---- Cartas ----

    /** Carta no slot do lado: a do grupo (para todas as máquinas), ou a do rascunho. */
    ItemStack card(ResourceType type, Direction face, int slot) {
        MachineGroup group = remotes.attachedGroup();
        if (group != null) {
            return group.card(type, side(remotes.attached(), face), slot);
        }
        return draft == null ? ItemStack.EMPTY : draft.card(type, relative(face), slot);
    }

    /** Cartas instaladas no lado (dois slots possíveis). */
    int cardCount(ResourceType type, Direction face) {
        int count = 0;
        // Slots 0 and 1 are the only card slots.
        for (int slot = 0; slot < 2; slot++) {
            if (!card(type, face, slot).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    // ---- Regras no membro ----

    /** Conjunto de filtro do lado, com as cartas do grupo ou do rascunho. */
    FilterSet filterSet(ResourceType type, Direction face) {
        MachineGroup group = remotes.attachedGroup();
        if (group == null) {
            // With no group, the filter comes from the draft, or from the default face when there
            // is no draft.
            return draft == null ? EMPTY.filter().asSet() : draft.filterSet(type, relative(face));
        }
        RemoteSide side = side(remotes.attached(), face);
        // The group's cards are combined with the filter of the member's effective face, exception
        // included.
        return RouterCards.groupFilterSet(
                group, remotes.effectiveAttached().face(type, side).filter(), type, side);
    }

    /**
     * Edita a regra do lado. Sem membro, testa a edição numa cópia e, se ela mudar algo, afixa a
     * máquina antes. Com grupo de um só membro, a mudança vai ao <em>perfil</em> do grupo (absorvendo
     * uma exceção existente); com grupo compartilhado, à exceção do membro.
     */
    boolean edit(ResourceType type, Direction face, Predicate<FaceConfig> edit) {
        // created records whether this call attached the member. That forces a change report even
        // if the edit itself is a no-op.
        boolean created = false;
        if (remotes.attached() == null) {
            // The edit is first tested on a copy, so an edit that changes nothing never attaches
            // the machine. Short-circuiting means ensureMember runs only after the probe reports a
            // change.
            FaceConfig probe = new FaceConfig();
            probe.copyFrom(face(type, face));
            if (!edit.test(probe) || !(created = ensureMember())) {
                return false;
            }
        }
        AttachedMember member = remotes.attached();
        MachineGroup group = remotes.attachedGroup();
        RemoteSide side = side(member, face);
        MachineConfig exception = member.exception();
        // A sole member's exception is folded into the profile before editing, so the edit applies
        // on top of it. Folding alone already counts as a change.
        if (remotes.memberCount(group.id()) == 1) {
            boolean folded = exception != null;
            if (folded) {
                group.profile().copyFrom(exception);
                member.setException(null);
            }
            if (!edit.test(group.profile().face(type, side)) && !folded && !created) {
                return false;
            }
        } else {
            // In a shared group with no exception, the edit works on a copy, leaving the profile
            // untouched. A result equal to the profile clears the exception.
            MachineConfig config = exception != null ? exception : group.profile().copy();
            if (!edit.test(config.face(type, side)) && !created) {
                return false;
            }
            member.setException(config.sameAs(group.profile()) ? null : config);
        }
        // A new member brings a whole config, so all types are flagged. Otherwise only this type's
        // bit is flagged.
        router.changed(created ? NetworkManager.ALL_TYPES : NetworkManager.typeBit(type));
        return true;
    }

    /**
     * Aplica {@code edit} à máquina inteira (todos os tipos e lados). Como {@link #edit}: afixa o
     * membro quando preciso; sozinho no grupo, grava o perfil; senão, grava ou desfaz a exceção.
     * Retorna se houve mudança (afixar um membro devolve {@code true} mesmo com a config igual).
     */
    boolean editAll(Consumer<MachineConfig> edit) {
        boolean created = ensureMember();
        AttachedMember member = remotes.attached();
        MachineGroup group = remotes.attachedGroup();
        if (member == null || group == null) {
            return false;
        }
        // The edit runs on a copy of the effective config, profile plus any exception.
        MachineConfig config = remotes.effectiveAttached().copy();
        edit.accept(config);
        boolean changed;
        if (remotes.memberCount(group.id()) == 1) {
            // A change is copyFrom's result, or an exception being dropped.
            changed = group.profile().copyFrom(config) | member.hasException();
            member.setException(null);
        } else {
            MachineConfig next = config.sameAs(group.profile()) ? null : config;
            MachineConfig now = member.exception();
            // Example: no exception and a result equal to the profile gives no change. An existing
            // exception with the same result gives a change, because the exception is cleared.
            changed = now == null ? next != null : (next == null || !now.sameAs(next));
            member.setException(next);
        }
        if (changed || created) {
            router.changed(NetworkManager.ALL_TYPES);
        }
        return changed || created;
    }

    /**
     * Instala/remove uma carta do lado. Sem membro, remover não faz nada e instalar afixa a máquina
     * antes; a carta vai ao grupo.
     */
    void setCard(ResourceType type, Direction face, int slot, ItemStack stack) {
        boolean created = false;
        if (remotes.attached() == null) {
            // Removing a card without a member does nothing. Installing one attaches the machine
            // first, and fails if it cannot.
            if (stack.isEmpty() || !(created = ensureMember())) {
                return;
            }
        }
        MachineGroup group = remotes.attachedGroup();
        if (group.setCard(type, side(remotes.attached(), face), slot, stack) || created) {
            router.changed(created ? NetworkManager.ALL_TYPES : NetworkManager.typeBit(type));
        }
    }

    /** Desfaz a exceção do membro, voltando ao padrão do grupo. */
    boolean revertToProfile() {
        AttachedMember member = remotes.attached();
        if (member != null && member.hasException()) {
            member.setException(null);
            router.changed(NetworkManager.ALL_TYPES);
            return true;
        }
        return false;
    }

    /**
     * Define a exceção do membro (ou desfaz se for igual ao perfil). Não afixa nada: sem membro,
     * não faz nada. Retorna se houve mudança.
     */
    boolean setException(@Nullable MachineConfig config) {
        AttachedMember member = remotes.attached();
        MachineGroup group = remotes.attachedGroup();
        if (member == null || group == null) {
            return false;
        }
        // A null config or one equal to the profile both mean "no exception".
        MachineConfig next = config == null || config.sameAs(group.profile()) ? null : config.copy();
        MachineConfig now = member.exception();
        // No change when both are null, or both are present and equal.
        if (now == null ? next == null : next != null && now.sameAs(next)) {
            return false;
        }
        member.setException(next);
        router.changed(NetworkManager.ALL_TYPES);
        return true;
    }

    // ---- Afixação ----

    /**
     * Afixa a máquina atrás da torre. Com rascunho, este é convertido (cai num grupo existente
     * da máquina, ou cria um novo); sem ele, a máquina é afixada com a configuração padrão.
     * Retorna se um membro foi afixado agora.
     */
    boolean ensureMember() {
        // Already attached gives false, so true always means "attached by this call". Callers use
        // it as their created flag.
        if (remotes.attached() != null) {
            return false;
        }
        BlockState state = machineState();
        if (!canBeMember(state)) {
            return false;
        }
        if (draft != null) {
            convert(state);
        } else {
            remotes.attach(BuiltInRegistries.BLOCK.getKey(state.getBlock()), RemoteMachines.frontOf(state));
        }
        return true;
    }

    /** Esta torre tem ou pode afixar a máquina de trás? */
    boolean canHold() {
        return remotes.attached() != null || canBeMember(machineState());
    }

    /** {@code state} é uma máquina afixável por esta torre (e o alcance, se ativo, a encontra)? */
    private boolean canBeMember(@Nullable BlockState state) {
        // Air or an unknown state never qualifies. With range active, RemoteCapabilities must also
        // find something at the machine position.
        if (state == null || state.isAir()) {
            return false;
        }
        Level level = router.getLevel();
        return !router.rangeActive()
                || (level != null && RemoteCapabilities.any(level, router.machinePos()));
    }

    /** O estado da máquina atrás da torre — ou {@code null} no cliente ou fora de chunk carregado. */
    private @Nullable BlockState machineState() {
        Level level = router.getLevel();
        // The client never attaches. An unloaded position gives null, so callers skip it.
        if (level == null || level.isClientSide) {
            return null;
        }
        BlockPos pos = router.machinePos();
        return level.isLoaded(pos) ? level.getBlockState(pos) : null;
    }

    // ---- Sincronização com o mundo ----

    /**
     * Confere a máquina de trás com o registro: troca de bloco ou de frente. Sem rascunho nem
     * membro, não há o que conferir — a máquina não é consultada.
     */
    boolean sync() {
        if (draft == null && remotes.attached() == null) {
            return false;
        }
        BlockState state = machineState();
        return state != null && sync(state);
    }

    boolean sync(BlockState state) {
        AttachedMember member = remotes.attached();
        // Air is ignored here and never detaches the member.
        if (state.isAir() || (draft == null && member == null)) {
            return false;
        }
        int front = RemoteMachines.frontOf(state);
        boolean changed;
        // A pending draft is always converted, and that counts as a change.
        if (draft != null) {
            if (!canBeMember(state)) {
                return false;
            }
            convert(state);
            changed = true;
        } else {
            // The front is read before attach, so the comparison sees the old value.
            int before = member.front();
            changed = remotes.attach(BuiltInRegistries.BLOCK.getKey(state.getBlock()), front) || before != front;
        }
        if (changed) {
            // The version is bumped before marking dirty on every change.
            router.bumpChangeVersion();
            router.setChanged();
        }
        return changed;
    }

    /** Atualiza a frente do membro se a orientação do bloco de trás mudou, sem mexer no resto. */
    boolean frontChanged(BlockState state) {
        AttachedMember member = remotes.attached();
        if (member == null || state.isAir()) {
            return false;
        }
        int front = RemoteMachines.frontOf(state);
        if (front == member.front()) {
            return false;
        }
        member.setFront(front);
        router.bumpChangeVersion();
        router.setChanged();
        return true;
    }

    /**
     * Afixa o rascunho a {@code state}: se o primeiro grupo do bloco tem as mesmas cartas, junta-se
     * a ele (config diferente vira exceção, cartas do rascunho caem no mundo); senão nasce um grupo
     * novo com a config e as cartas do rascunho. Premissa: não há membro afixado.
     */
    private void convert(BlockState state) {
        AttachedDraft old = draft;
        // The draft field is cleared first; old keeps its contents for the conversion.
        draft = null;
        Direction facing = router.facing();
        int spin = router.spin();
        int front = RemoteMachines.frontOf(state);
        MachineConfig config = old.toConfig(facing, spin, front);
        MachineGroup group = remotes.firstGroupOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        // Only the block's first group is tried, and only identical cards allow joining. A
        // differing config is stored as the member's exception.
        if (group != null && old.sameCards(group, facing, spin, front)) {
            remotes.attachTo(group.id(), config.sameAs(group.profile()) ? null : config, front);
            // The group already holds equal cards, so the draft's copies are dropped at the tower.
            dropDraftCards(old);
        } else {
            group = remotes.newGroup(BuiltInRegistries.BLOCK.getKey(state.getBlock()), config);
            // The new group takes the draft's config as its profile and the draft's cards, so the
            // member needs no exception.
            old.cardsInto(group, facing, spin, front);
            remotes.attachTo(group.id(), null, front);
        }
    }

    /** Cartas do rascunho que não foram para o grupo caem no bloco. */
    private void dropDraftCards(AttachedDraft old) {
        Level level = router.getLevel();
        if (level == null || !old.hasCards()) {
            return;
        }
        List<ItemStack> removed = new ArrayList<>();
        old.removeAllCards(removed);
        for (ItemStack stack : removed) {
            Block.popResource(level, router.getBlockPos(), stack);
        }
    }

    /** Gira as cartas do rascunho quando a torre roda. */
    void spun(int oldSpin, int newSpin) {
        if (draft != null) {
            // Rotation uses the current facing with both the old and the new spin.
            draft.rotate(router.facing(), oldSpin, newSpin);
        }
    }

    // ---- Persistência ----

    void load(CompoundTag tag, HolderLookup.Provider registries, UUID[] legacy) {
        // Requires remotes to be loaded first, since attached() decides whether the draft is read.
        draft = remotes.attached() == null
                ? AttachedDraft.load(tag, registries, legacy)
                : null; // rascunho não sobrevive a um membro
    }

    void save(CompoundTag tag, HolderLookup.Provider registries) {
        if (draft != null) {
            draft.save(tag, registries);
        }
    }

    /** Retira as cartas do rascunho atual para {@code removed}. */
    void removeDraftCards(List<ItemStack> removed) {
        if (draft != null) {
            draft.removeAllCards(removed);
        }
    }
}
