package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.ClientConfig;
import io.github.sylelor.wirelessautomate.GuiTheme;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;

/**
 * Tracks the active {@link GuiTheme} and installs the matching {@link GuiPalette} into
 * {@link GuiPaint}. Each apply bumps {@link #version()}. The theme lives in the client config and
 * is re-applied when the config loads or reloads.
 */
@EventBusSubscriber(modid = "wirelessautomate", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GuiThemes {

    /**
     * Used until the client config loads and applies the saved theme.
     */
    private static GuiTheme current = GuiTheme.LIGHT;
    /**
     * Compared only for change, so wrapping past the int range still reads as a new version.
     */
    private static int version;

    private GuiThemes() {}

    public static GuiTheme current() {
        return current;
    }

    /** Apply now and save, so the choice survives a restart. */
    public static void set(GuiTheme theme) {
        // The theme is applied before it is saved, so a failed save still leaves it active for
        // this session.
        apply(theme);
        ClientConfig.THEME.set(theme);
        ClientConfig.SPEC.save();
    }

    /** Applies without saving to the config. */
    public static void preview(GuiTheme theme) {
        apply(theme);
    }

    public static void toggle() {
        set(current.other());
    }

    /** Bumped on every apply; widgets compare their cached value to this and rebuild when it moves. */
    public static int version() {
        return version;
    }

    private static void apply(GuiTheme theme) {
        current = theme;
        version++;
        GuiPaint.apply(GuiPalette.of(theme));
    }

    /**
     * Defers to the client thread when there is a client; without one the theme is applied in
     * place.
     */
    private static void applyOnClient(GuiTheme theme) {
        Minecraft mc = Minecraft.getInstance();
        // Without a client instance there is no thread to defer to, so the theme is applied on the
        // calling thread.
        if (mc == null) {
            apply(theme);
        } else {
            // Config events may arrive off the client thread, and the palette must change on the
            // thread that draws with it.
            mc.execute(() -> apply(theme));
        }
    }

    @SubscribeEvent
    static void onLoad(ModConfigEvent.Loading event) {
        // These events fire for every config of the mod. Only the client spec holds the theme.
        if (event.getConfig().getSpec() == ClientConfig.SPEC) {
            applyOnClient(ClientConfig.THEME.get());
        }
    }

    @SubscribeEvent
    static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == ClientConfig.SPEC) {
            applyOnClient(ClientConfig.THEME.get());
        }
    }
}
