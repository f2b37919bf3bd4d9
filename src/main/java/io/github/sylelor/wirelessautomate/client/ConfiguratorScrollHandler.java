/*
 * On the client, turns Shift plus mouse wheel into a request asking the server to cycle the
 * Configurator's tab, but only while no screen is open and the main-hand item is the Configurator.
 * The event is cancelled only after the packet is sent, so in every other case the wheel keeps its
 * normal hotbar behaviour.
 */
package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.packet.CycleConfiguratorTypePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shift + rolada no Configurador alterna a aba.
 *
 * Nao engole a rolada se o Configurador nao esta na mao.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class ConfiguratorScrollHandler {

    private ConfiguratorScrollHandler() {}

    @SubscribeEvent
    static void onScroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        // With a screen open the wheel belongs to that screen's scrolling, so the handler stays
        // out of it.
        if (mc.screen != null || mc.player == null) return;
        if (event.getScrollDeltaY() == 0) return;
        if (!mc.options.keyShift.isDown()) return;

        // Wheel up (delta 1.0) gives -1 and wheel down (delta -1.0) gives +1.
        final int dir = event.getScrollDeltaY() > 0 ? -1 : 1;
        final var held = mc.player.getMainHandItem();
        if (!held.is(ModItems.CONFIGURATOR.get())) return; // nao engole a rolada

        var packet = new CycleConfiguratorTypePayload(dir);
        var conn = mc.getConnection();
        // If the connection has not negotiated this payload type, return without cancelling so the
        // scroll still reaches the hotbar.
        if (conn == null || !conn.hasChannel(packet.type())) return;

        PacketDistributor.sendToServer(packet);
        // Cancelling here keeps the hotbar slot from also changing on the same scroll.
        event.setCanceled(true);
    }
}
