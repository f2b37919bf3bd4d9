/*
 * On client logout, calls GuideNav.reset and then GuidePages.clear.
 */
package io.github.sylelor.wirelessautomate.client.guide;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class GuideClientEvents {

    private GuideClientEvents() {
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        GuideNav.reset();
        GuidePages.clear();
    }
}
