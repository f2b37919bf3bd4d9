/*
 * Counts rendered frames. Each RenderFrameEvent.Pre on the game bus increments a static counter,
 * and frame() returns it, so callers can tell whether a new frame has started.
 */
package io.github.sylelor.wirelessautomate.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * A monotonic per-rendered-frame counter.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class FrameClock {

    private static long frame;

    private FrameClock() {}

    public static long frame() {
        return frame;
    }

    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        frame++;
    }
}
