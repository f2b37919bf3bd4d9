package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.blaze3d.platform.Window;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.ModList;
import org.lwjgl.glfw.GLFW;

/** The JEI passes for the resonator items, in EN and, as a variant, in PT. */
final class E2eJeiResonatorSteps {
    private E2eJeiResonatorSteps() {}

    // Where the JEI tabs sit, in the 1280x800 frame.
    private static final int INFO_TAB_X = 517;
    private static final int INFO_TAB_Y = 70;

    // The Structure tab.
    private static final int STRUCTURE_TAB_X = 566;
    private static final int STRUCTURE_TAB_Y = 70;
    // The layer selector on the structure diagram.
    private static final int LAYER_2_X = 588;
    private static final int LAYER_2_Y = 559;

    // The Recast tab.
    private static final int RECAST_TAB_X = 517;
    private static final int RECAST_TAB_Y = 70;

    static void jeiResonatorSteps(List<DevEndToEnd.Step> steps) {
        // Without JEI loaded no steps are added at all, so these captures are skipped.
        if (!ModList.get().isLoaded("jei")) return;
        // Captured here, on the client; the steps look the player up on the server by it.
        UUID playerId = Minecraft.getInstance().player.getUUID();

        // One of each resonator item, placed from slot 9 on; the slot indices passed
        // to jeiCapture are positions in this array.
        ItemStack dull = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(dull, 0);
        ItemStack cracked = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(cracked, 0);
        SignalCrystalItem.setIntegrity(cracked, 0);
        ItemStack[] shown = {
            dull, // a crystal with no charge
            ResonanceCoreItem.withTier(ModItems.RESONANCE_CORE.get(), RouterTier.BASIC),
            new ItemStack(ModItems.RESONATOR_CASING.get()),
            new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.EMERALD).get()),
            // a crystal with no charge and no integrity left
            cracked,
            new ItemStack(ModItems.PHASE_MATRIX.get()),
            new ItemStack(ModItems.SIGNAL_ALLOY_INGOT.get()),
            new ItemStack(ModItems.RESONATOR_HEARTS.get(RouterTier.EMERALD).get()),
        };

        steps.add(new DevEndToEnd.Step("jei ressonador: no inventário", 20000,
            () -> E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                // nothing in the main hand
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // survival, not creative, for the captures
                player.setGameMode(GameType.SURVIVAL);
                for (int i = 0; i < shown.length; i++) {
                    // Copies, so the array's stacks stay untouched for a later run of these steps.
                    player.getInventory().setItem(9 + i, shown[i].copy());
                }
                return null;
            }),
            () -> !Minecraft.getInstance().player.isCreative()
                && Minecraft.getInstance().player.getInventory().getItem(9).getItem() instanceof SignalCrystalItem,
            () -> "slot 9 " + Minecraft.getInstance().player.getInventory().getItem(9)));

        steps.add(new DevEndToEnd.Step("jei ressonador: abrir o inventário", 20000,
            () -> Minecraft.getInstance().setScreen(new InventoryScreen(Minecraft.getInstance().player)),
            () -> Minecraft.getInstance().screen instanceof InventoryScreen,
            () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));

        // (capture name, slot index in `shown`, the key pressed over that slot to
        // open JEI, and the shots to take)
        steps.add(jeiCapture("ressonador-jei-recarga", 0, GLFW.GLFW_KEY_R,
            Shot.plain("ressonador-jei-recarga")));
        steps.add(jeiCapture("ressonador-jei-info", 1, GLFW.GLFW_KEY_U,
            new Shot("ressonador-jei-info", INFO_TAB_X, INFO_TAB_Y)));
        // two shots: the Structure tab, then the same diagram on its second layer
        steps.add(jeiCapture("ressonador-jei-estrutura", 2, GLFW.GLFW_KEY_U,
            new Shot("ressonador-jei-estrutura", STRUCTURE_TAB_X, STRUCTURE_TAB_Y),
            new Shot("ressonador-jei-camada", LAYER_2_X, LAYER_2_Y)));
        steps.add(jeiCapture("ressonador-jei-afinados", 3, GLFW.GLFW_KEY_R,
            Shot.plain("ressonador-jei-afinados")));
        // opens on the Recast tab
        steps.add(jeiCapture("ressonador-jei-refazer", 4, GLFW.GLFW_KEY_R,
            new Shot("ressonador-jei-refazer", RECAST_TAB_X, RECAST_TAB_Y)));
        steps.add(jeiCapture("ressonador-jei-cascata", 5, GLFW.GLFW_KEY_R,
            Shot.plain("ressonador-jei-cascata")));
        steps.add(jeiCapture("ressonador-jei-liga", 6, GLFW.GLFW_KEY_R,
            Shot.plain("ressonador-jei-liga")));
        steps.add(jeiCapture("ressonador-jei-coracao", 7, GLFW.GLFW_KEY_R,
            Shot.plain("ressonador-jei-coracao")));

        // ...and two of the same screens in Portuguese.
        E2eVariants.pt(steps, () -> {
            // Switched to Portuguese only for these two captures and back to English afterwards,
            // so the steps that follow run in English.
            steps.add(E2eSteps.language("pt_br"));
            steps.add(jeiCapture("ressonador-jei-recarga-pt", 0, GLFW.GLFW_KEY_R,
                Shot.plain("ressonador-jei-recarga-pt")));
            steps.add(jeiCapture("ressonador-jei-refazer-pt", 4, GLFW.GLFW_KEY_R,
                new Shot("ressonador-jei-refazer-pt", RECAST_TAB_X, RECAST_TAB_Y)));
            steps.add(E2eSteps.language("en_us"));
        });

        steps.add(E2eSteps.close("jei ressonador: fechar o inventário"));

        // Empties the slots again and puts the player back in creative.
        steps.add(new DevEndToEnd.Step("jei ressonador: limpar o inventário", 20000,
            () -> E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                for (int i = 0; i < shown.length; i++) {
                    player.getInventory().setItem(9 + i, ItemStack.EMPTY);
                }
                // Cleanup expects creative mode, matching the check below; slot 9 again stands in
                // for every cleared slot.
                player.setGameMode(GameType.CREATIVE);
                return null;
            }),
            () -> Minecraft.getInstance().player.getInventory().getItem(9).isEmpty()
                && Minecraft.getInstance().player.isCreative(),
            () -> "slot 9"));
    }

    // One capture of a JEI screen, with an optional click first. `clickX`/`clickY`
    // are a pixel of the 1280x800 frame, scaled to the GUI before use; a `clickX`
    // of 0 means no click.
    private record Shot(String file, int clickX, int clickY) {
        static Shot plain(String file) { return new Shot(file, 0, 0); }
    }

    private static DevEndToEnd.Step jeiCapture(String what, int slot, int key, Shot... shots) {
        // One-element arrays so the lambdas can keep state across ticks; the setup lambda resets
        // all three, so a rerun of the step starts again from the first shot.
        final boolean[] moved = new boolean[1];
        final int[] shot = new int[1];
        final int[] clicked = new int[1]; // the tick of the click, for the repaint
        return new DevEndToEnd.Step("jei ressonador: " + what, 20000,
            () -> {
                moved[0] = false;
                shot[0] = 0;
                clicked[0] = 0;
                // The previous capture leaves an inventory open, but the step still works if
                // another screen is up.
                if (!(Minecraft.getInstance().screen instanceof InventoryScreen)) {
                    Minecraft.getInstance().setScreen(new InventoryScreen(Minecraft.getInstance().player));
                }
            },
            () -> {
                Screen screen = Minecraft.getInstance().screen;
                if (screen instanceof InventoryScreen inventory) {
                    // The first ticks let the inventory screen settle before the slot is hovered.
                    if (DevEndToEnd.stepTicks < 4) return false;
                    // Hovered on every tick, not once, so the cursor stays on the slot until JEI
                    // opens.
                    E2eUpgradeCardSteps.hoverSlot(inventory, slot);
                    // The key goes in on exactly one tick, so JEI is asked to open only once per
                    // step.
                    if (DevEndToEnd.stepTicks == 8) {
                        KeyboardHandler keyboard = Minecraft.getInstance().keyboardHandler;
                        long window = Minecraft.getInstance().getWindow().getWindow();
                        keyboard.keyPress(window, key, 0, GLFW.GLFW_PRESS, 0);
                        keyboard.keyPress(window, key, 0, GLFW.GLFW_RELEASE, 0);
                    }
                    // Gives up after 60 ticks and returns true, so the run goes on without this
                    // capture instead of waiting for the step's time limit.
                    if (DevEndToEnd.stepTicks > 60) {
                        DevEndToEnd.record("jei ressonador: a tela do JEI não abriu para " + what, "sem captura");
                        return true;
                    }
                    return false;
                }
                // A JEI screen is open: take each shot, clicking first where the shot asks.
                if (screen != null && screen.getClass().getName().startsWith("mezz.jei")) {
                    if (!moved[0]) { // leave the inventory's hover tooltip behind
                        moved[0] = true;
                        E2eUi.moveMouse(0, 0);
                    }
                    if (DevEndToEnd.stepTicks < 20) return false; // let the page draw
                    Shot current = shots[shot[0]];
                    // Only clicks once per shot; clicked is cleared after each capture so the next
                    // shot can click again.
                    if (current.clickX() > 0 && clicked[0] == 0) {
                        clickJei(current.clickX(), current.clickY());
                        // move the cursor off the clicked spot so it is not drawn hovered
                        E2eUi.moveMouse(0, 0);
                        clicked[0] = DevEndToEnd.stepTicks;
                    }
                    // give the page time to redraw after the click
                    if (clicked[0] > 0 && DevEndToEnd.stepTicks < clicked[0] + 15) return false;
                    DevEndToEnd.capture(Minecraft.getInstance(), current.file());
                    clicked[0] = 0;
                    // One shot per tick; returning false brings the next shot on a later tick.
                    if (++shot[0] < shots.length) return false;
                    // Back to the inventory so the next capture step starts from the screen it
                    // expects.
                    Minecraft.getInstance().setScreen(new InventoryScreen(Minecraft.getInstance().player));
                    return true;
                }
                return false;
            },
            () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    private static void clickJei(int pixelX, int pixelY) {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        // Multiplied before dividing so integer division keeps precision, e.g. 517 on a 640-wide
        // GUI gives 517 * 640 / 1280 = 258.
        E2eUi.moveMouse(pixelX * window.getGuiScaledWidth() / 1280, pixelY * window.getGuiScaledHeight() / 800);
        try {
            // The press goes through the mouse handler's own onPress, reached by reflection, so
            // JEI gets it as a real click at the moved cursor; button 0 is the left button.
            Method press = mc.mouseHandler.getClass()
                .getDeclaredMethod("onPress", long.class, int.class, int.class, int.class);
            press.setAccessible(true);
            press.invoke(mc.mouseHandler, window.getWindow(), 0, GLFW.GLFW_PRESS, 0);
            press.invoke(mc.mouseHandler, window.getWindow(), 0, GLFW.GLFW_RELEASE, 0);
        } catch (ReflectiveOperationException e) {
            // A failed click is only recorded; the shot is still captured afterwards, without the
            // click.
            DevEndToEnd.record("jei ressonador: clique na aba falhou", e.toString());
        }
    }
}
