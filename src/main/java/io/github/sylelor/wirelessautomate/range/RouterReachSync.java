/*
 * Builds the reach packet a linker shows for a router and sends it to one player. Each linked
 * machine, up to the payload cap, goes out as a packed position plus a color byte: the grey
 * inactive value when the router's upgrade is refused or the machine is not active, otherwise a
 * color picked from its group's order. Requests go through answers first, then send, which skips
 * fake players and clients without the channel.
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.dock.DockColors;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.packet.LinkerReachPayload;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Envia ao cliente o alcance das máquinas ligadas a um roteador.
 */
public final class RouterReachSync {
    private static final int GROUP_COLORS = DockColors.ORDER.length;

    private RouterReachSync() {}

    public static LinkerReachPayload payload(RouterBlockEntity router) {
        var remotes = router.remoteMachines();
        var machines = remotes.machines();
        // Machines past MAX_MACHINES are left out, and positions and colors stay parallel to the
        // first count entries of the machine list.
        int count = Math.min(machines.size(), LinkerReachPayload.MAX_MACHINES);
        var positions = new long[count];
        var colors = new byte[count];
        // Sem upgrade válido o raio vai como -1 e todas as máquinas ficam cinza.
        int radius = RangeLinks.upgradeRefusal(router) == RangeRules.LinkRefusal.NONE
                ? Config.machineRadius(router.tier())
                : LinkerReachPayload.NO_CUBE;
        var groupIndex = groupIndex(remotes);
        // reach is read by the same index i as machines, so it must follow the machine list order.
        var reach = router.machineReach();
        for (int i = 0; i < count; i++) {
            var machine = machines.get(i);
            positions[i] = machine.pos().asLong();
            // The group's dense index wraps around the palette: with four colors, index 5 takes
            // ORDER[1].
            colors[i] = radius == LinkerReachPayload.NO_CUBE || reach[i] != RangeRules.Reach.ACTIVE
                    ? LinkerReachPayload.INACTIVE
                    : (byte) DockColors.ORDER[groupIndex.get(machine.group()) % GROUP_COLORS];
        }
        return new LinkerReachPayload(
                LinkerReachPayload.ROUTER,
                router.getBlockPos(),
                radius,
                router.tier().ordinal(),
                positions,
                colors,
                0);
    }

    /**
     * Numbers only groups that have at least one linked machine, so colors stay consecutive even
     * when some groups are empty or hold just the attached machine.
     */
    private static Int2IntOpenHashMap groupIndex(RemoteMachines remotes) {
        var used = new IntOpenHashSet();
        for (var machine : remotes.machines()) used.add(machine.group());
        var index = new Int2IntOpenHashMap();
        // index.size() is read before the put, so the values count up from 0 in group list order.
        // For example, groups 3, 8 and 11, with only 3 and 11 used, map to 3→0 and 11→1.
        for (var group : remotes.groups()) if (used.contains(group.id())) index.put(group.id(), index.size());
        return index;
    }

    public static void send(ServerPlayer player, RouterBlockEntity router) {
        // Jogadores falsos não têm conexão de rede real.
        if (player instanceof FakePlayer || player.connection == null) return;
        var payload = payload(router);
        // The packet is sent only if the client registered the payload channel.
        if (player.connection.hasChannel(payload)) PacketDistributor.sendToPlayer(player, payload);
    }

    /** Responde ao pedido do cliente só se o jogador empunha um ligador que escolheu este roteador. */
    public static void request(@Nullable ServerPlayer player, BlockPos pos) {
        if (player == null || !answers(player, pos)
                || !(player.serverLevel().getBlockEntity(pos) instanceof RouterBlockEntity router)) return;
        send(player, router);
    }

    /**
     * Se o jogador tem na mão um ligador que escolheu o roteador nesta posição e dimensão, e o
     * roteador está carregado e ao seu alcance.
     */
    public static boolean answers(ServerPlayer player, BlockPos pos) {
        // Either hand may hold the linker.
        if (!chose(player, player.getMainHandItem(), pos) && !chose(player, player.getOffhandItem(), pos)) {
            return false;
        }
        var level = player.serverLevel();
        // isLoaded is checked first, so getBlockEntity only runs on loaded positions.
        return level.isLoaded(pos)
                && level.getBlockEntity(pos) instanceof RouterBlockEntity router
                && !router.isRemoved()
                && level.mayInteract(player, pos);
    }

    private static boolean chose(
            net.minecraft.server.level.ServerPlayer player, ItemStack stack, BlockPos pos) {
        // Any item that is not a linker gives a null choice, so chose returns false.
        var choice = stack.getItem() instanceof LinkerItem ? LinkerItem.router(stack) : null;
        return choice != null
                && choice.pos().equals(pos)
                && choice.dimension().equals(player.level().dimension());
    }
}
