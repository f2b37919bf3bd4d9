/*
 * Server-side handling of the tablet's actions on networks, groups, members, teams and router
 * moves. Every entry point reads NetworkSavedData fresh and checks the viewer's rights against it
 * before changing anything; what the client sends is never taken as already checked. apply routes
 * each action to one of three helpers. moveNodes and openNode work on routers looked up in
 * NodeIndex. Refusals and most successes go through notice, which stores a translatable message,
 * bumps a counter and asks the menu to rebuild, so the client can tell a new message from an old
 * one that has the same text.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.network.WaGroup;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * As ações do tablet sobre redes, grupos, membros e times. Cada uma valida
 * tudo no servidor e dá parte do que aconteceu.
 */
final class TabletMenuActions {

    private final TabletMenu menu;
    private final ServerPlayer viewer;

    /**
     * Starts empty until the first action reports something.
     */
    private Component notice = Component.empty();
    /**
     * Grows by one on every notice, even when the key and arguments repeat. The id therefore
     * changes when the same refusal happens twice in a row.
     */
    private int noticeId;

    TabletMenuActions(TabletMenu menu, ServerPlayer viewer) {
        this.menu = menu;
        this.viewer = viewer;
    }

    Component notice() {
        return notice;
    }

    int noticeId() {
        return noticeId;
    }

    /**
     * The key gets the shared prefix, and args become the translation's arguments. requestRebuild
     * is what makes the new message reach the screen.
     */
    private void notice(String key, Object... args) {
        notice = Component.translatable("gui.wirelessautomate.tablet.notice." + key, args);
        noticeId++;
        menu.requestRebuild();
    }

    /**
     * Põe numa rede (ou tira de qualquer rede) todas as faces dos roteadores
     * escolhidos; havendo marcas, move o que está marcado.
     *
     * @param machines o que a aba das máquinas mostra, para resolver as marcas
     * @return quantos foram movidos, ou -1 se recusou
     */
    int moveNodes(List<NodeIndex.NodeKey> keys, TabletMarks marks, Optional<ResourceType> type,
                  Optional<UUID> network, @Nullable TabletMachines machines) {
        // A lista vem do cliente: tem teto.
        if (keys.isEmpty() && marks.isEmpty() || keys.size() > 1024
                || type.filter(t -> !LoadedTypes.contains(t)).isPresent()) {
            // Refuses with no notice. The && binds before ||, so this refuses only when both keys
            // and marks are empty, or when there are more than 1024 keys, or when a type is given
            // that is not loaded.
            return -1;
        }
        // As ações em massa têm limite de frequência por jogador.
        if (!TabletPlayers.takeBulk(viewer.getUUID(), viewer.server.getTickCount())) {
            // Checked only after the shape checks above, so a malformed request is turned away
            // before the rate limit is consulted.
            notice("busy");
            return -1;
        }
        MinecraftServer server = viewer.server;
        NetworkSavedData data = NetworkSavedData.get(server);
        // An empty network means "no network": the routers are taken out of whatever network they
        // are in, and target stays null.
        WaNetwork target = network.map(data::network).orElse(null);
        // An id that names no network, or a network the viewer may not use, is refused. An empty
        // Optional passes with target null.
        if (network.isPresent() && (target == null || !target.canUse(viewer))) {
            notice("move.refused");
            return -1;
        }
        NodeIndex index = NodeIndex.get(server);
        boolean operator = viewer.hasPermissions(2);
        // moved counts routers changed, unloaded counts routers skipped because they are not
        // loaded, and kept adds up what setNetworkAllFaces reports.
        int moved = 0;
        int unloaded = 0;
        int kept = 0;
        // Tirar de uma rede exige poder editá-la.
        Predicate<UUID> canLeave = from -> {
            // A face whose current network id no longer resolves may always leave. Otherwise the
            // viewer must be able to edit that network.
            WaNetwork current = data.network(from);
            return current == null || current.canEdit(viewer);
        };
        // Shown in the notice. When the faces are being taken out of every network, the name is
        // the translated "none".
        Component name = target == null
                ? Component.translatable("gui.wirelessautomate.tablet.network.none")
                : target.displayName();

        // Com marcas, move só o que está marcado.
        if (!marks.isEmpty()) {
            // The marked path hands collection and moving to MarkedTargets and MarkedMove. An
            // empty type expands to every loaded type, and the same canLeave applies.
            MarkedMove.Result result = MarkedMove.move(
                    server,
                    MarkedTargets.collect(viewer, keys, marks, machines),
                    type.<Collection<ResourceType>>map(List::of).orElseGet(() -> LoadedTypes.LIST),
                    target == null ? null : target.id(),
                    canLeave);
            Component parts = MarkedNotice.parts(
                    result.routers(), result.groups(), result.machines());
            // When MarkedNotice returns no parts, for example when nothing was moved, the message
            // shows a plain "0".
            Component what = parts == null
                    ? Component.literal("0") : parts;
            // Picks the key variant. For example, 2 unloaded and 0 kept gives "moved.unloaded",
            // while 0 unloaded and 3 kept gives "moved.kept".
            String suffix = result.kept() > 0 ? ".kept" : "";
            if (result.unloaded() > 0) {
                notice("moved.unloaded" + suffix, what, name, result.unloaded(), result.kept());
            } else {
                notice("moved" + suffix, what, name, result.kept());
            }
            // The marked path returns the sum of routers, groups and machines moved, not only
            // routers.
            return result.routers() + result.groups() + result.machines();
        }

        // The HashSet drops duplicate keys, so keys [A, A, B] touch and count A once.
        for (NodeIndex.NodeKey key : new HashSet<>(keys)) {
            NodeIndex.Entry entry = index.entry(key);
            // Unknown or hidden routers are skipped silently. They count neither as moved nor as
            // unloaded.
            if (entry == null || !TabletNodes.visible(entry, data, operator, viewer.getUUID())) {
                continue;
            }
            @Nullable
            RouterBlockEntity router = TabletNodes.loadedRouter(server, index, entry);
            // A router that is not loaded cannot be changed here, so it only adds to the unloaded
            // count.
            if (router == null) {
                unloaded++;
                continue;
            }
            // Conta o que ficou onde estava.
            kept += router.setNetworkAllFaces(
                    type.<Collection<ResourceType>>map(List::of).orElseGet(() -> LoadedTypes.LIST),
                    target == null ? null : target.id(), canLeave);
            moved++;
        }
        // Example: 3 moved, 1 unloaded and 2 kept give "moved.unloaded.kept" with the arguments
        // (3, name, 1, 2).
        String suffix = kept > 0 ? ".kept" : "";
        if (unloaded > 0) {
            notice("moved.unloaded" + suffix, moved, name, unloaded, kept);
        } else {
            notice("moved" + suffix, moved, name, kept);
        }
        // Returns only the routers that were actually changed. Unloaded and skipped routers are
        // left out.
        return moved;
    }

    /**
     * Abre à distância a tela de um roteador que o jogador vê, que está
     * carregado e ao alcance do tablet.
     */
    boolean openNode(NodeIndex.NodeKey key) {
        MinecraftServer server = viewer.server;
        NodeIndex index = NodeIndex.get(server);
        NodeIndex.Entry entry = index.entry(key);
        // An unknown key fails with no notice.
        if (entry == null) {
            return false;
        }
        // A hidden router also fails with no notice, so the reply is the same as for an unknown
        // key.
        if (!TabletNodes.visible(entry, NetworkSavedData.get(server),
                viewer.hasPermissions(2), viewer.getUUID())) {
            return false;
        }
        // Loading is checked first, then reach, so each gets its own notice.
        RouterBlockEntity router = TabletNodes.loadedRouter(server, index, entry);
        if (router == null) {
            notice("open.unloaded");
            return false;
        }
        if (!TabletMenu.inReach(viewer, router)) {
            notice("open.range");
            return false;
        }
        // Only reached after visibility, loading and reach have all passed.
        RemoteRouterMenu.open(viewer, router);
        return true;
    }

    /**
     * Aplica a ação: revalida TUDO no servidor (dono, permissão, limites, nome) e
     * responde com uma possível recusa. Nada da tela é obedecido às cegas.
     *
     * @param target o alvo principal (rede ou grupo, conforme a ação)
     * @param other  o segundo alvo (jogador, time ou a rede de um grupo)
     * @param text   o nome, o endereço do ícone, o nick ou o time digitado
     * @param value  a cor ou 0/1 do público/pausa
     * @return se aplicou
     */
    boolean apply(TabletMenu.Action act, Optional<UUID> target, Optional<UUID> other, String text, int value) {
        NetworkSavedData data = NetworkSavedData.get(viewer.server);
        // The switch covers every action. The default in each helper throws only if an action is
        // routed to the wrong helper.
        return switch (act) {
            case NETWORK_CREATE, NETWORK_RENAME, NETWORK_COLOR, NETWORK_PUBLIC,
                 NETWORK_REMOVE, NETWORK_USE -> applyNetwork(act, data, target, text, value);
            case NETWORK_MEMBER_ADD, NETWORK_MEMBER_REMOVE, NETWORK_TEAM_ADD,
                 NETWORK_TEAM_REMOVE -> applyAccess(act, data, target, other, text);
            case GROUP_CREATE, GROUP_RENAME, GROUP_REMOVE, GROUP_ADD_NETWORK,
                 GROUP_REMOVE_NETWORK, GROUP_PAUSE, GROUP_ICON ->
                    applyGroup(act, data, target, other, text, value);
        };
    }

    private boolean applyNetwork(TabletMenu.Action act, NetworkSavedData data,
                                 Optional<UUID> target, String text, int value) {
        UUID me = viewer.getUUID();
        return switch (act) {
            case NETWORK_CREATE -> {
                // The name must survive cleanName and must not already be used by one of the
                // viewer's own networks. Only after that is the network limit checked.
                String name = cleanName(text);
                if (name == null || data.byName(me, name) != null) {
                    yield refuse("name");
                }
                if (data.networkLimitReached(viewer)) {
                    yield refuse("limit");
                }
                data.create(me, name);
                notice("network.created", name);
                yield true;
            }
            case NETWORK_RENAME -> {
                WaNetwork network = managedNetwork(data, target);
                String name = cleanName(text);
                if (network == null || name == null) {
                    yield refuse(network == null ? "permission" : "name");
                }
                // Uniqueness is checked among the owner's networks, because a manager may not be
                // the owner. Renaming to the network's current name passes because the match has
                // the same id.
                WaNetwork same = data.byName(network.owner(), name);
                // Success returns the result of data.update and sets no notice of its own.
                yield same == null || same.id().equals(network.id())
                        ? data.update(network.withName(name)) : refuse("name");
            }
            case NETWORK_COLOR -> {
                WaNetwork network = managedNetwork(data, target);
                yield network == null ? refuse("permission")
                        : data.update(network.withColor(value));
            }
            case NETWORK_PUBLIC -> {
                WaNetwork network = managedNetwork(data, target);
                // A value other than 0 or 1 is refused with the "permission" reason, the same as
                // missing rights.
                yield network == null || (value != 0 && value != 1)
                        ? refuse("permission") : data.update(network.withPublic(value == 1));
            }
            case NETWORK_REMOVE -> {
                WaNetwork network = managedNetwork(data, target);
                if (network == null) {
                    yield refuse("permission");
                }
                data.remove(network.id());
                notice("network.removed", network.name());
                yield true;
            }
            case NETWORK_USE -> {
                // Usar só pede acesso à rede, não poder geri-la.
                WaNetwork network = target.map(data::network).orElse(null);
                if (network == null || !network.canUse(viewer)) {
                    yield refuse("permission");
                }
                data.setActiveNetwork(me, network.id());
                notice("network.active", network.displayName());
                yield true;
            }
            default -> throw new IllegalArgumentException(act.name());
        };
    }

    private boolean applyAccess(TabletMenu.Action act, NetworkSavedData data,
                                Optional<UUID> target, Optional<UUID> other, String text) {
        // Every access change needs management rights before anything else is looked at.
        WaNetwork network = managedNetwork(data, target);
        if (network == null) {
            return refuse("permission");
        }
        MinecraftServer server = viewer.server;
        return switch (act) {
            case NETWORK_MEMBER_ADD -> {
                // The player is resolved from the id in other or from the typed text. The checks
                // then run in this order: unknown player, owner, already a member, limit.
                UUID member = TabletAccess.resolvePlayer(server, other, text);
                if (member == null) {
                    yield refuse("known");
                }
                if (member.equals(network.owner())) {
                    yield refuse("owner");
                }
                if (network.members().contains(member)) {
                    yield refuse("exists");
                }
                if (data.memberLimitReached(viewer, network)) {
                    yield refuse("limit");
                }
                // The notice is set before the update, and the method returns whatever data.update
                // reports.
                notice("access.member.added", KnownPlayers.name(server, member), network.displayName());
                yield data.update(network.withMember(member));
            }
            case NETWORK_MEMBER_REMOVE -> {
                // Removal takes the id from other only. The typed text is ignored here.
                UUID member = other.orElse(null);
                if (member == null || !network.members().contains(member)) {
                    yield refuse("known");
                }
                notice("access.member.removed", KnownPlayers.name(server, member), network.displayName());
                yield data.update(network.withoutMember(member));
            }
            case NETWORK_TEAM_ADD -> {
                UUID team = TabletAccess.resolveTeam(other, text);
                if (team == null) {
                    yield refuse("team");
                }
                if (network.teams().contains(team)) {
                    yield refuse("exists");
                }
                if (data.teamLimitReached(viewer, network)) {
                    yield refuse("limit");
                }
                TeamAccess.TeamInfo info = TeamAccess.info(team);
                // When no team info is found, the message gets an empty name instead of failing.
                notice("access.team.added", info == null ? "" : info.name(), network.displayName());
                yield data.update(network.withTeam(team));
            }
            case NETWORK_TEAM_REMOVE -> {
                UUID team = other.orElse(null);
                if (team == null || !network.teams().contains(team)) {
                    yield refuse("team");
                }
                TeamAccess.TeamInfo info = TeamAccess.info(team);
                notice("access.team.removed", info == null ? "" : info.name(), network.displayName());
                yield data.update(network.withoutTeam(team));
            }
            default -> throw new IllegalArgumentException(act.name());
        };
    }

    private boolean applyGroup(TabletMenu.Action act, NetworkSavedData data,
                               Optional<UUID> target, Optional<UUID> other, String text, int value) {
        UUID me = viewer.getUUID();
        return switch (act) {
            case GROUP_CREATE -> {
                String name = cleanName(text);
                // Groups check the name and the viewer's group limit, but not whether the name is
                // already taken.
                if (name == null) {
                    yield refuse("name");
                }
                if (data.groupLimitReached(viewer)) {
                    yield refuse("limit");
                }
                data.createGroup(me, name);
                notice("group.created", name);
                yield true;
            }
            case GROUP_RENAME -> {
                WaGroup group = managedGroup(data, target);
                String name = cleanName(text);
                yield group == null || name == null
                        ? refuse(group == null ? "permission" : "name")
                        : data.updateGroup(group.withName(name));
            }
            case GROUP_REMOVE -> {
                WaGroup group = managedGroup(data, target);
                if (group == null) {
                    yield refuse("permission");
                }
                data.removeGroup(group.id());
                notice("group.removed", group.name());
                yield true;
            }
            case GROUP_ADD_NETWORK, GROUP_REMOVE_NETWORK -> {
                WaGroup group = managedGroup(data, target);
                // Linking or unlinking needs management rights on both the group and the network.
                // A refusal does not say which of the two failed.
                WaNetwork network = managedNetwork(data, other);
                if (group == null || network == null) {
                    yield refuse("permission");
                }
                yield data.updateGroup(act == TabletMenu.Action.GROUP_ADD_NETWORK
                        ? group.withNetwork(network.id())
                        : group.withoutNetwork(network.id()));
            }
            case GROUP_PAUSE -> {
                WaGroup group = managedGroup(data, target);
                // As with the public flag, a value other than 0 or 1 is refused as "permission".
                if (group == null || (value != 0 && value != 1)) {
                    yield refuse("permission");
                }
                // The notice is sent even when updateGroup reports no change. The method still
                // returns that result.
                boolean changed = data.updateGroup(group.withPaused(value == 1));
                notice(value == 1 ? "group.paused" : "group.resumed", group.name());
                yield changed;
            }
            case GROUP_ICON -> {
                WaGroup group = managedGroup(data, target);
                if (group == null) {
                    yield refuse("permission");
                }
                // Empty text clears the icon by passing null. Otherwise the text must parse as a
                // ResourceLocation that names a registered item other than air, so "minecraft:air"
                // is refused.
                ResourceLocation icon = text.isEmpty() ? null : ResourceLocation.tryParse(text);
                // Precedence makes this read as text.isEmpty() || (icon != null && the item
                // exists).
                yield text.isEmpty() || icon != null && BuiltInRegistries.ITEM.getOptional(icon)
                        .filter(item -> item != Items.AIR).isPresent()
                        ? data.updateGroup(group.withIcon(icon))
                        : refuse("icon");
            }
            default -> throw new IllegalArgumentException(act.name());
        };
    }

    /** Recusa com aviso ao jogador. */
    private boolean refuse(String reason) {
        notice("refused." + reason);
        return false;
    }

    /** A rede do alvo, se o portador pode geri-la — revalidado aqui. */
    @Nullable
    private WaNetwork managedNetwork(NetworkSavedData data, Optional<UUID> id) {
        WaNetwork network = id.map(data::network).orElse(null);
        // The rights are checked again on every call, so a change in permissions since the screen
        // was drawn takes effect here.
        return network != null && network.canManage(viewer) ? network : null;
    }

    /** O grupo do alvo, se o portador pode geri-lo — revalidado aqui. */
    @Nullable
    private WaGroup managedGroup(NetworkSavedData data, Optional<UUID> id) {
        WaGroup group = id.map(data::group).orElse(null);
        // Same check as for networks, made through the group's own canManage.
        return group != null && group.canManage(viewer) ? group : null;
    }

    /**
     * O nome do jeito que o servidor aceita: filtrado, sem espaços nas pontas,
     * e de 1 a 32 caracteres. Se sobra vazio ou grande, não passa.
     */
    @Nullable
    static String cleanName(String text) {
        // Example: "  Base  " becomes "Base". A name that is empty after filtering, or longer than
        // 32 UTF-16 chars, gives null, and callers treat that as the "name" refusal.
        String name = StringUtil.filterText(text).strip();
        return name.isEmpty() || name.length() > 32 ? null : name;
    }
}
