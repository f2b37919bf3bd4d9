package io.github.sylelor.wirelessautomate.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** O livro-guia: usar abre o guia no índice, no cliente. */
public class GuideItem extends Item {
    public GuideItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen only exists on the client; the hook stays a no-op on a dedicated server.
        if (level.isClientSide()) GuideClientHooks.open.accept(null);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
