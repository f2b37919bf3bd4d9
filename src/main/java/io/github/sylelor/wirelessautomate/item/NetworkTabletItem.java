package io.github.sylelor.wirelessautomate.item;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.menu.TabletClick;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * O Tablet de Rede: usado no ar abre a visão geral; num bloco, abre no roteador que o vê
 * (atacado primeiro, depois remoto); num bloco que nenhum roteador vê, só avisa.
 */
public class NetworkTabletItem extends Item {
    public NetworkTabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A tablet the click on a block just opened stays as it is.
        if (player instanceof ServerPlayer serverPlayer && !(serverPlayer.containerMenu instanceof TabletMenu)) {
            TabletMenu.open(serverPlayer);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Before the block's own use: a block a visible router reaches opens the tablet there. The
     * router itself, and a block no router reaches, keep their own use.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player) || !(context.getLevel() instanceof ServerLevel level)
                || level.getBlockState(context.getClickedPos()).getBlock() instanceof RouterBlock) {
            return InteractionResult.PASS;
        }
        return TabletClick.open(player, level, context.getClickedPos()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player) || !(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
        }
        // Reached only when no visible router reaches the block: say so, and open nothing.
        TabletClick.notifyNotLinked(player, level, context.getClickedPos());
        return InteractionResult.CONSUME;
    }
}
