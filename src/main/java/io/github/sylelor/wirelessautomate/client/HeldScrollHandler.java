package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.packet.CycleLinkerModePayload;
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
 * Cycles the held linker's mode when the wheel is scrolled with shift down and no screen is open.
 * The request goes to the server, and the scroll is consumed only when the server has the channel.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class HeldScrollHandler {

    private HeldScrollHandler() {}

    @SubscribeEvent
    static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipping when a screen is open or there is no player leaves the wheel to screens and to
        // the world outside play.
        if (mc.screen != null || mc.player == null) return; // menus and panels keep the wheel
        if (event.getScrollDeltaY() == 0) return;
        if (!mc.options.keyShift.isDown()) return; // unmodified: let vanilla hotbar scrolling through

        // Wheel up (a positive delta) steps the mode back by one, and wheel down steps it forward.
        int amount = event.getScrollDeltaY() > 0 ? -1 : 1;
        ItemStack held = mc.player.getMainHandItem();
        // Only a linker in the main hand counts; one in the off hand is ignored.
        if (!held.is(ModItems.LINKER.get())) return;

        CustomPacketPayload payload = new CycleLinkerModePayload(amount);
        ClientPacketListener connection = mc.getConnection();
        // If the server has not registered this payload's channel, the event is left uncancelled
        // so vanilla hotbar scrolling still happens.
        if (connection == null || !connection.hasChannel(payload.type())) return;

        PacketDistributor.sendToServer(payload);
        // Cancelled only after sending, so the hotbar slot does not also change.
        event.setCanceled(true);
    }
}
