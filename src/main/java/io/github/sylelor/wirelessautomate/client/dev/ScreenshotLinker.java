/*
 * Feeds DevScreenshot a fixed run of Linker screens built from made-up LinkerSnapshot data, one
 * capture name per step. The first step creates a LinkerScreen, and the next seven only swap its
 * menu's snapshot through applySnapshot, each a variant of linkerSample. The last step drops that
 * screen and builds a LinkerOpenScreen instead. The steps must run in list order, because every
 * snapshot swap reads the linkerScreen set by the first one.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.linker.LinkerOpenScreen;
import io.github.sylelor.wirelessautomate.client.linker.LinkerScreen;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;
import io.github.sylelor.wirelessautomate.linker.LinkerProblem;
import io.github.sylelor.wirelessautomate.menu.LinkerMenu;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;
import io.github.sylelor.wirelessautomate.range.RangeRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;

/** As telas do Vinculador — área, resultado, a lista de aberturas — com cenas de mentira. */
final class ScreenshotLinker {
    private ScreenshotLinker() {}

    /**
     * Static so other screenshot code can read and reset them; after any step here, at most one of
     * the two is non-null.
     */
    static LinkerScreen linkerScreen;
    static LinkerOpenScreen openScreen;

    /**
     * Router info shared by the sample and most variants; the l4 step rebuilds it with 0 in place
     * of 7 and NO_UPGRADE as the refusal.
     */
    private static final LinkerSnapshot.RouterInfo READY = new LinkerSnapshot.RouterInfo(
            LinkerSnapshot.Status.READY, "Linha de minério", new BlockPos(2, 64, 3), 7, 32, RangeRules.LinkRefusal.NONE);

    static List<DevScreenshot.Step> linkerSteps() {
        return List.of(
                // A área com as duas quinas marcadas e o mouse no centro do vínculo.
                new DevScreenshot.Step(() -> {
                    // Clears the screens left by the filter and tablet steps and by the open list,
                    // so only this Linker screen stays set.
                    ScreenshotFilter.filterScreen = null;
                    ScreenshotTablet.tabletScreen = null;
                    openScreen = null;
                    linkerScreen = linkerScreen(linkerSample());
                    // Runs after linkerScreen(...) has initialised the screen, and the mouse is
                    // parked on the returned point for the capture.
                    int[] center = linkerScreen.previewLinkCenter();
                    DevScreenshot.mouseX = center[0];
                    DevScreenshot.mouseY = center[1];
                }, "l1-vinculador-area"),
                new DevScreenshot.Step(() -> {
                    // Moves the mouse to -1, -1, outside the GUI area, so the previous hover does
                    // not carry into the result capture.
                    DevScreenshot.mouseX = -1;
                    DevScreenshot.mouseY = -1;
                    var s = linkerSample();
                    // Same data as the sample but with a filled Outcome, the only variant here
                    // that carries one.
                    linkerMenu().applySnapshot(new LinkerSnapshot(false, s.router(), s.first(), s.second(), false,
                            LinkerProblem.NONE, s.unloadedChunks(), s.linkedInside(), s.machines(),
                            s.maxVolume(), s.maxDistance(), Optional.of(new LinkerSnapshot.Outcome(false, 9, 2, 3, 1, 0, 0))));
                }, "l2-vinculador-resultado"),
                new DevScreenshot.Step(() -> {
                    var s = linkerSample();
                    // Swaps in noRouter() and empties the machine list and its count, keeping both
                    // corners.
                    linkerMenu().applySnapshot(new LinkerSnapshot(false, noRouter(), s.first(), s.second(), false,
                            s.problem(), s.unloadedChunks(), 0, List.of(), s.maxVolume(), s.maxDistance(), Optional.empty()));
                }, "l3-vinculador-sem-roteador"),
                new DevScreenshot.Step(() -> {
                    var s = linkerSample();
                    linkerMenu().applySnapshot(new LinkerSnapshot(false,
                            new LinkerSnapshot.RouterInfo(LinkerSnapshot.Status.READY, "Linha de minério", new BlockPos(2, 64, 3), 0, 32,
                                    RangeRules.LinkRefusal.NO_UPGRADE),
                            s.first(), s.second(), false, s.problem(), s.unloadedChunks(), 0, List.of(), s.maxVolume(), s.maxDistance(), Optional.empty()));
                }, "l4-vinculador-sem-upgrade"),
                new DevScreenshot.Step(() -> {
                    var s = linkerSample();
                    // Neither corner is set and the problem is NO_AREA, with both counts and the
                    // machine list zeroed.
                    linkerMenu().applySnapshot(new LinkerSnapshot(false, s.router(), Optional.empty(), Optional.empty(), false,
                            LinkerProblem.NO_AREA, 0, 0, List.of(), s.maxVolume(), s.maxDistance(), Optional.empty()));
                }, "l5-vinculador-sem-area"),
                new DevScreenshot.Step(() -> {
                    var s = linkerSample();
                    linkerMenu().applySnapshot(new LinkerSnapshot(false, s.router(), s.first(), Optional.empty(), false,
                            LinkerProblem.INCOMPLETE, 0, 0, List.of(), s.maxVolume(), s.maxDistance(), Optional.empty()));
                }, "l6-vinculador-canto1"),
                new DevScreenshot.Step(() -> {
                    var s = linkerSample();
                    // The box runs from (-8,64,-6) to (300,70,200), which is 309 × 7 × 207 =
                    // 447,741 blocks counting both ends, above the sample's maxVolume of 262144.
                    linkerMenu().applySnapshot(new LinkerSnapshot(false, s.router(), s.first(), Optional.of(new BlockPos(300, 70, 200)), false,
                            LinkerProblem.TOO_BIG, 0, 0, List.of(), s.maxVolume(), s.maxDistance(), Optional.empty()));
                }, "l7-vinculador-grande"),
                new DevScreenshot.Step(() -> {
                    var s = linkerSample();
                    // Identical to the sample except the first flag, which is true only in this
                    // step.
                    linkerMenu().applySnapshot(new LinkerSnapshot(true, s.router(), s.first(), s.second(), false,
                            LinkerProblem.NONE, s.unloadedChunks(), s.linkedInside(), s.machines(), s.maxVolume(), s.maxDistance(), Optional.empty()));
                }, "l8-vinculador-desvincular"),
                // A lista de aberturas: um roteador preso e dois remotos.
                new DevScreenshot.Step(() -> {
                    linkerScreen = null;
                    // This screen takes no snapshot: it gets the clicked position and three
                    // choices, one ATTACHED and two REMOTE, the last with a long name.
                    openScreen = new LinkerOpenScreen(new BlockPos(4, 64, 3), List.of(
                            new LinkerOpen.Choice(new BlockPos(4, 65, 3), LinkerOpen.Kind.ATTACHED, 1, "Roteador da fornalha"),
                            new LinkerOpen.Choice(new BlockPos(2, 64, 3), LinkerOpen.Kind.REMOTE, 3, "Linha de minério"),
                            new LinkerOpen.Choice(new BlockPos(-9, 66, 8), LinkerOpen.Kind.REMOTE, 14, "Casa de máquinas do lado norte da base")), true);
                    var minecraft = Minecraft.getInstance();
                    openScreen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
                    DevScreenshot.mouseX = -1;
                    DevScreenshot.mouseY = -1;
                }, "l9-vinculador-abrir-lista")
        );
    }

    private static LinkerMenu linkerMenu() {
        return linkerScreen.getMenu();
    }

    /**
     * Empty router info: status NONE, blank name, origin position, zero numbers and no refusal.
     */
    private static LinkerSnapshot.RouterInfo noRouter() {
        return new LinkerSnapshot.RouterInfo(LinkerSnapshot.Status.NONE, "", BlockPos.ZERO, 0, 0, RangeRules.LinkRefusal.NONE);
    }

    static LinkerScreen linkerScreen(LinkerSnapshot snapshot) {
        // The menu is built from the snapshot alone, with container id 0, and the inventory is
        // made with a null player.
        var screen = new LinkerScreen(new LinkerMenu(0, InteractionHand.MAIN_HAND, snapshot), new Inventory(null),
                Component.translatable("item.wirelessautomate.linker"), true);
        var minecraft = Minecraft.getInstance();
        // init sets the screen to the window's current GUI-scaled width and height before it is
        // measured or drawn.
        screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        return screen;
    }

    /**
     * Base snapshot every variant starts from: the ready router, two corners, one unloaded chunk,
     * and the dots as machines, with linkedInside equal to their count.
     */
    private static LinkerSnapshot linkerSample() {
        List<LinkerSnapshot.Dot> dots = new ArrayList<>();
        // Two rows of five dots at x = -4, -1, 2, 5, 8, with y 0 and 4, then one lone dot at (14,
        // 9), which makes 11 dots in all.
        for (int i = 0; i < 5; i++) {
            dots.add(new LinkerSnapshot.Dot(-4 + i * 3, 0));
            dots.add(new LinkerSnapshot.Dot(-4 + i * 3, 4));
        }
        dots.add(new LinkerSnapshot.Dot(14, 9));
        return new LinkerSnapshot(false, READY, Optional.of(new BlockPos(-8, 64, -6)), Optional.of(new BlockPos(21, 66, 13)),
                false, LinkerProblem.NONE, 1, dots.size(), List.copyOf(dots),
                262144L, 64, Optional.empty());
    }
}
