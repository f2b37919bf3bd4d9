package io.github.sylelor.wirelessautomate.item;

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
 * (atacado primeiro, depois remoto).
 */
public class NetworkTabletItem extends Item {
    public NetworkTabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) TabletMenu.open(serverPlayer);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player) || !(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
        }
        // A block no visible router reaches opens the overview, after saying it is not linked.
        if (!TabletClick.open(player, level, context.getClickedPos())) {
            TabletClick.notifyNotLinked(player, level, context.getClickedPos());
            TabletMenu.open(player);
        }
        return InteractionResult.CONSUME;
    }
}
