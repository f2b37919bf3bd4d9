/*
 * Builds the screenshot steps for the configurator wheel, three per GUI scale for scales 2 and 3.
 * The first step of each scale clears the other galleries' screens and flags, sets the scale,
 * resizes the display, creates a wheel with the item slice chosen and parks the mouse at -1,-1.
 * The next two steps reuse that shared wheelScreen and only move the recorded mouse onto a slice
 * through wheelMouse.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.ConfiguratorWheelScreen;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Capturas da roda do Configurador nas escalas 2 e 3 da GUI. A galeria liga
 * quando DevScreenshot.ONLY comeca com "roda".
 */
final class ScreenshotWheel {
    @Nullable
    static ConfiguratorWheelScreen wheelScreen;
    static boolean wheelGallery = DevScreenshot.ONLY != null && DevScreenshot.ONLY.startsWith("roda");

    private ScreenshotWheel() {
    }

    static List<DevScreenshot.Step> wheelSteps() {
        List<DevScreenshot.Step> steps = new ArrayList<>();
        for (int scale : new int[]{2, 3}) {
            steps.add(new DevScreenshot.Step(() -> {
                ScreenshotLinker.linkerScreen = null;
                ScreenshotTablet.tabletScreen = null;
                ScreenshotFilter.filterScreen = null;
                ScreenshotGalleries.coverGallery = false;
                ScreenshotGalleries.blockGallery = false;
                ScreenshotGalleries.spinGallery = false;
                wheelGallery = true;
                var mc = Minecraft.getInstance();
                mc.options.guiScale().set(scale);
                mc.resizeDisplay();
                // The two steps that follow read this field, so they must run after this one.
                wheelScreen = new ConfiguratorWheelScreen();
                wheelScreen.choose(wheelScreen.sliceOf(ResourceType.ITEM));
                DevScreenshot.mouseX = DevScreenshot.mouseY = -1;
            }, "roda-g" + scale + "-centro"));
            steps.add(new DevScreenshot.Step(
                    () -> wheelMouse(wheelScreen.sliceOf(ResourceType.ITEM)), "roda-g" + scale + "-itens"));
            // The last index of types() is the final slice, so with three types this points at
            // slice 2.
            steps.add(new DevScreenshot.Step(
                    () -> wheelMouse(wheelScreen.types().size() - 1), "roda-g" + scale + "-tipo"));
        }
        return steps;
    }

    private static void wheelMouse(int slice) {
        var mc = Minecraft.getInstance();
        int guiW = mc.getWindow().getGuiScaledWidth(), guiH = mc.getWindow().getGuiScaledHeight();
        // Reinicia a roda quando o tamanho escalado da GUI mudou.
        if (wheelScreen.width != guiW || wheelScreen.height != guiH) {
            // Re-running init lays the wheel out for the new scaled size, so pointOf returns
            // coordinates that fit the current scale.
            wheelScreen.init(mc, guiW, guiH);
        }
        int[] p = wheelScreen.pointOf(slice);
        DevScreenshot.mouseX = p[0];
        DevScreenshot.mouseY = p[1];
    }

}
