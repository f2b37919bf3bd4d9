/*
 * Spreads texture loading over client ticks. On login, or on a resource reload while a level is
 * loaded, every sheet texture is queued, followed by the extra textures. Each client tick then
 * asks the texture manager for two of them until the queue runs out. With N sheets and the nine
 * extra textures below, warm-up takes ceil((N + 9) / 2) ticks.
 */
package io.github.sylelor.wirelessautomate.client.fx;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class FxWarmup {

    private static final int PER_TICK = 2;

    /** Textures warmed after the sheet textures. */
    private static final List<ResourceLocation> EXTRA = new ArrayList<>();

    /**
     * The static block below adds these to EXTRA. Java runs static initializers in textual order,
     * so EXTRA and this array are both set by then.
     */
    private static final String[] ARMILAR = {
            "textures/armilar/anel.png",
            "textures/armilar/grafite.png",
            "textures/armilar/cristal_sinal.png",
            "textures/armilar/cristal_lapidado.png",
            "textures/armilar/cristal_faixa.png",
            "textures/armilar/cristal_opaco.png",
            "textures/armilar/cristal_rachado.png",
            "textures/block/armilar_latao.png",
            "textures/block/armilar_coral.png",
    };

    private static WarmupQueue queue;

    static {
        for (var path : ARMILAR) {
            add(WirelessAutomate.id(path));
        }
    }

    private FxWarmup() { }

    /**
     * A texture already listed is skipped, so repeated calls add it once; the check scans the
     * list.
     */
    public static void add(ResourceLocation texture) {
        if (!EXTRA.contains(texture)) {
            EXTRA.add(texture);
        }
    }

    /** Restarts the warm-up after a resource reload while a level is loaded. */
    public static final ResourceManagerReloadListener RELOAD =
            resources -> {
                if (Minecraft.getInstance().level != null) {
                    reset();
                }
            };

    /** Queues every sheet texture and the extra textures for warm-up. */
    public static void reset() {
        var all = new ArrayList<ResourceLocation>();
        for (var sheet : FxSheets.all()) {
            all.add(sheet.texture());
        }
        all.addAll(EXTRA);
        // This replaces any queue still in progress, so a reload during warm-up starts again from
        // the first texture.
        queue = new WarmupQueue(all);
    }

    @SubscribeEvent
    static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        reset();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        if (queue == null) {
            return;
        }
        for (var loc : queue.next(PER_TICK)) {
            // Getting a texture loads and registers it if the manager does not hold it yet. The
            // returned texture is not kept.
            Minecraft.getInstance().getTextureManager().getTexture(loc);
        }
        if (queue.done()) {
            queue = null;
        }
    }
}
