/*
 * Builds a fixed list of screenshot steps for the repairer screen, each turning a Sample into a
 * freshly filled RepairerMenu, a synthetic RepairerStatePayload and an initialised RepairerScreen.
 * show stores that screen in the static repairerScreen field, so step code that runs right after
 * it can read slot positions. The first step saves the current theme into
 * DevScreenshot.themeBefore and the last step shows under it again, so the steps must run in list
 * order.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.blaze3d.platform.Window;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.repairer.RepairerScreen;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class ScreenshotRepairer {
    private static final long CAPACITY = 4_294_967_296L;
    private static final int DURATION = 140;
    /**
     * Points at the screen built by the latest show call and is replaced on each call.
     */
    static RepairerScreen repairerScreen;

    private ScreenshotRepairer() {}

    // inputs: one char per input slot ('-' empty); ends: negative marks the slot as blocked
    private record Sample(String inputs, int[] ends, int feed, int outputs, long energy, long cost0){}

    static List<DevScreenshot.Step> repairerSteps() {
        Sample parado = new Sample("--------", new int[8], 16, 2, 20_000L, 0L);
        Sample reparando = new Sample("slas----", new int[]{70, 100, 20, 120, 0, 0, 0, 0}, 4, 1, 1_500_000L, 0L);
        Sample semEnergia = new Sample("sla-----", new int[8], 16, 0, 0L, 864L);
        // An end of -1 in slot 0 becomes end 1 with the blocked flag set, and 8 outputs fill slots
        // 9 to 16.
        Sample cheia = new Sample("sl------", new int[]{-1, 40, 0, 0, 0, 0, 0, 0}, 8, 8, 320_000L, 0L);
        return List.of(
                new DevScreenshot.Step(() -> {
                    // Read before show switches the preview theme, so the theme in use before any
                    // step is kept.
                    DevScreenshot.themeBefore = GuiThemes.current();
                    show(parado, GuiTheme.LIGHT);
                }, "reparador-1-parado"),
                new DevScreenshot.Step(() -> show(reparando, GuiTheme.DARK), "reparador-2-reparando"),
                new DevScreenshot.Step(() -> show(semEnergia, GuiTheme.LIGHT), "reparador-3-sem-energia"),
                new DevScreenshot.Step(() -> {
                    show(cheia, GuiTheme.DARK);
                    // Read after show, so the centre belongs to this step's screen; slot 0 is the
                    // blocked slot in this sample.
                    int[] center = repairerScreen.repairerSlotCenter(0);
                    DevScreenshot.mouseX = center[0];
                    DevScreenshot.mouseY = center[1];
                }, "reparador-4-saida-cheia"),
                new DevScreenshot.Step(() -> {
                    GuiThemes.preview(DevScreenshot.themeBefore);
                    show(parado, DevScreenshot.themeBefore);
                }, "reparador-5-tema-de-antes"));
    }

    private static void show(Sample sample, GuiTheme theme) {
        // Reset to -1 on every show, so a hover point left by an earlier step never carries into
        // the next screenshot.
        DevScreenshot.mouseY = -1;
        DevScreenshot.mouseX = -1;
        GuiThemes.preview(theme);
        Inventory inventory = new Inventory(null);
        inventory.setItem(0, new ItemStack(ModItems.SIGNAL_CRYSTAL.get(), 12));
        RepairerMenu menu = new RepairerMenu(0, inventory, BlockPos.ZERO);
        long[] ends = new long[8];
        boolean[] blocked = new boolean[8];
        // The loop reads eight chars and eight ends, so a sample with a shorter inputs string or
        // ends array would throw.
        for (int i = 0; i < 8; i++) {
            char kind = sample.inputs().charAt(i);
            if (kind != '-') {
                menu.getSlot(i).set(E2eResonatorScreenSteps.cracked(new ItemStack(item(kind))));
            }
            // A negative end stores 1 and marks the slot blocked, e.g. -1 gives end 1 and blocked
            // true, while 40 gives end 40 and blocked false.
            ends[i] = sample.ends()[i] < 0 ? 1L : sample.ends()[i];
            blocked[i] = sample.ends()[i] < 0;
        }
        // A feed of zero leaves slot 8 empty.
        if (sample.feed() > 0) menu.getSlot(8).set(new ItemStack(ModItems.SIGNAL_CRYSTAL.get(), sample.feed()));
        // Output slots start at 9 and alternate signal and cut crystals: 1 output fills slot 9
        // with a signal crystal, and 8 outputs fill slots 9 to 16 with signal, cut, signal and so
        // on.
        for (int i = 0; i < sample.outputs(); i++) {
            menu.getSlot(9 + i).set(new ItemStack(i % 2 == 0
                    ? ModItems.SIGNAL_CRYSTAL.get() : ModItems.CUT_SIGNAL_CRYSTAL.get()));
        }
        menu.apply(new RepairerStatePayload(0, sample.energy(), CAPACITY, ends, blocked, DURATION, 4, sample.cost0()));
        repairerScreen = new RepairerScreen(menu, inventory, Component.translatable("container.wirelessautomate.repairer"));
        Window window = Minecraft.getInstance().getWindow();
        // Init uses the GUI-scaled window size, so the screen lays out as it would in the running
        // client.
        repairerScreen.init(Minecraft.getInstance(), window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * Maps 'a' to the elite tuned crystal and 'l' to the cut crystal; any other char, 's'
     * included, gives a plain signal crystal.
     */
    private static Item item(char kind) {
        return switch (kind) {
            case 'a' -> ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get();
            case 'l' -> ModItems.CUT_SIGNAL_CRYSTAL.get();
            default -> ModItems.SIGNAL_CRYSTAL.get();
        };
    }
}
