package io.github.sylelor.wirelessautomate.client.tuner;

import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Keeps a held use key from repeating the configurator on a machine. A main-hand use aimed at a block
 * the configurator acts on sets a latch; while the latch is set, further use triggers with the
 * configurator are cancelled without a swing. The latch clears on the first tick the use key is up.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class TunerInput {
    /**
     * True when no configurator use is held on a machine; false latches until the use key is seen
     * up.
     */
    private static boolean released = true;

    private TunerInput() {}

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        // Checked once per tick, so the latch clears on the first tick the key is up.
        if (!released && !Minecraft.getInstance().options.keyUse.isDown()) released = true;
    }

    @SubscribeEvent
    static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND || minecraft.player == null
                || minecraft.level == null) {
            return;
        }
        // With any other item the latch is neither set nor checked.
        if (!minecraft.player.getMainHandItem().is(ModItems.CONFIGURATOR.get())) return;

        if (released) {
            // Only a use aimed at a block the configurator acts on sets the latch.
            if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && ConfiguratorItem.actsOn(InteractionHand.MAIN_HAND, minecraft.level, hit.getBlockPos())) {
                // This first use still goes through; only the repeats are cancelled.
                released = false;
            }
            return;
        }
        // Still held since the latch was set: swallow the repeat and its swing.
        event.setCanceled(true);
        // Without this the cancelled repeat would still swing the arm.
        event.setSwingHand(false);
    }
}
