/*
 * Turns a mouse-wheel scroll made while sneaking in the world into a server request to cycle the
 * type of the held Linker or Configurator. The handler picks a payload from the main-hand item and
 * sends it only if the server has registered that payload's channel. It cancels the scroll event
 * only after a successful send, so vanilla scroll handling runs in every other case.
 */
package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.packet.CycleConfiguratorTypePayload;
import io.github.sylelor.wirelessautomate.packet.CycleLinkerTypePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mouse-wheel cycling of the Linker tool / Configurator type (applied on the server) while sneaking, regardless of what's looked at.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class LinkerScrollHandler {
    private LinkerScrollHandler() {
    }

    @SubscribeEvent
    static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || minecraft.player == null) {
            return; // GUI open: don't scroll the world underneath
        }
        // keyShift is the sneak key binding, so plain scrolling is left alone.
        if (event.getScrollDeltaY() == 0 || !minecraft.options.keyShift.isDown()) {
            return;
        }
        // A positive delta (wheel up) gives -1 and a negative delta (wheel down) gives +1; the
        // server applies the step.
        int direction = event.getScrollDeltaY() > 0 ? -1 : 1;
        ItemStack held = minecraft.player.getMainHandItem();
        CustomPacketPayload payload;
        if (held.is(ModItems.LINKER.get())) {
            payload = new CycleLinkerTypePayload(direction);
        } else if (held.is(ModItems.CONFIGURATOR.get())) {
            payload = new CycleConfiguratorTypePayload(direction);
        } else {
            return;
        }
        ClientPacketListener connection = minecraft.getConnection();
        // If the server lacks the channel, nothing is sent and the event stays uncancelled, so the
        // wheel keeps its normal behaviour.
        if (connection != null && connection.hasChannel(payload.type())) {
            PacketDistributor.sendToServer(payload);
            event.setCanceled(true);
        }
    }
}
