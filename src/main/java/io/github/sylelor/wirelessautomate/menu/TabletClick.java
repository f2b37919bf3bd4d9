package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * A decisao de abrir o tablet ao clicar num bloco: pelos roteadores atacados a ele ou pelos
 * que o alcancam remotamente.
 */
public final class TabletClick {
    private TabletClick() {}

    /**
     * Os roteadores carregados nas laterais do bloco que estao virados para ele. Vazio se
     * nenhum.
     */
    public static List<RouterBlockEntity> attachedRouters(ServerLevel level, BlockPos pos) {
        // Routers whose attached position is this block; non-routers and routers pointing
        // elsewhere are ignored.
        List<RouterBlockEntity> routers = new ArrayList<>(1);
        for (Direction d : Direction.values()) {
            BlockPos neighbor = pos.relative(d);
            // Unloaded neighbours are skipped rather than read.
            if (!level.isLoaded(neighbor)) {
                continue;
            }
            BlockState state = level.getBlockState(neighbor);
            // The router must sit on side d facing d, and its attached position must resolve back
            // to pos.
            if (!(state.getBlock() instanceof RouterBlock)
                    || state.getValue(RouterBlock.FACING) != d
                    || !RouterBlock.attachedPos(state, neighbor).equals(pos)) {
                continue;
            }
            if (level.getBlockEntity(neighbor) instanceof RouterBlockEntity router) {
                routers.add(router);
            }
        }
        return routers;
    }

    /**
     * Abre o tablet no bloco: roteadores atacados primeiro, depois os remotos que alcancam o
     * bloco. Abre no primeiro visivel ao jogador cujo alvo resolve.
     *
     * @return {@code true} se abriu
     */
    public static boolean open(ServerPlayer player, ServerLevel level, BlockPos pos) {
        List<RouterBlockEntity> routers = attachedRouters(level, pos);
        // Indices below this count are attached routers. Remote routers are appended after them.
        int attached = routers.size();
        for (RouterBlockEntity router : RemoteIndex.get().routersAt(level, pos)) {
            // Without this check, a router that is both attached and remote would appear twice,
            // and its second copy would be treated as remote.
            if (!routers.contains(router)) { // atacado e remoto ao mesmo tempo: conta uma vez
                routers.add(router);
            }
        }
        NodeIndex index = NodeIndex.get(level.getServer());
        NetworkSavedData data = NetworkSavedData.get(level.getServer());
        boolean operator = player.hasPermissions(2);
        // Attached routers come first, so they win over remote ones. Invisible or unresolvable
        // routers fall through to the next.
        for (int i = 0; i < routers.size(); i++) {
            RouterBlockEntity router = routers.get(i);
            NodeIndex.NodeKey key = NodeIndex.NodeKey.of(level, router.getBlockPos());
            NodeIndex.Entry entry = index.entry(key);
            if (entry == null || !TabletNodes.visible(entry, data, operator, player.getUUID())) {
                continue;
            }
            EditTargetRef target = EditTargetRef.ATTACHED;
            if (i >= attached) { // roteador remoto: abre na maquina remota, se ela resolve
                // A negative value means pos is not among this router's remote machines.
                int remote = router.remoteMachines().index(pos);
                target = remote < 0 ? null
                        : EditTargetRef.resolve(router, EditTarget.machine(remote), pos, null);
                if (target == null) {
                    continue;
                }
            }
            TabletMenu.open(player, key, target);
            return true;
        }
        return false;
    }

    /**
     * Avisa que o bloco nao esta ligado a nenhum roteador, se ele esta carregado e tem item,
     * fluido ou energia para transferir; senao, nada.
     */
    public static void notifyNotLinked(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The position must be loaded before its capabilities are queried.
        if (level.isLoaded(pos) && hasTransfer(level, pos)) {
            player.displayClientMessage(
                    Component.translatable("item.wirelessautomate.network_tablet.not_linked"), true);
        }
    }

    /**
     * True if the block exposes an item, fluid or energy handler with no side given.
     */
    private static boolean hasTransfer(ServerLevel level, BlockPos pos) {
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null
                || level.getCapability(Capabilities.FluidHandler.BLOCK, pos, null) != null
                || level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null) != null;
    }
}
