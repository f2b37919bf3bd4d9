package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.ModList;
import org.lwjgl.glfw.GLFW;

/**
 * Os cartões de evolução no inventário e as receitas deles no JEI: a tooltip de um
 * cartão e uma foto da tela de receitas para cada item mostrado.
 */
final class E2eUpgradeCardSteps {
    private E2eUpgradeCardSteps() {}

    static void upgradeCardSteps(List<DevEndToEnd.Step> steps) {
        // Captured while the steps are built, then used by the server-side actions when they run
        // later.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // The order here sets both the slots (9, 10, 11) and which JEI screenshot each item gets.
        ItemStack[] shown = {
            TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC),
            TierCoreItem.card(RouterTier.ELITE, RouterTier.ADVANCED),
            RouterBlockItem.withTier(ModItems.ROUTER.get(), RouterTier.ELITE)
        };
        // The items are set on the server; the check waits until the client sees survival mode and
        // the BASIC-origin card in slot 9.
        steps.add(new DevEndToEnd.Step("cartão: no inventário", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    // Mão vazia, modo sobrevivência e os itens a partir do slot 9.
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    player.setGameMode(GameType.SURVIVAL);
                    for (int i = 0; i < shown.length; i++) {
                        // Each slot gets its own copy, so the stacks in this array never end up
                        // inside the inventory.
                        player.getInventory().setItem(9 + i, shown[i].copy());
                    }
                    return null;
                }),
                () -> !Minecraft.getInstance().player.isCreative()
                        && Minecraft.getInstance().player.getInventory().getItem(9).getItem()
                                instanceof TierCoreItem
                        && TierCoreItem.origin(Minecraft.getInstance().player.getInventory().getItem(9))
                                == RouterTier.BASIC,
                () -> "slot 9 " + Minecraft.getInstance().player.getInventory().getItem(9)));

        steps.add(new DevEndToEnd.Step("cartão: abrir o inventário", 20_000L,
                () -> Minecraft.getInstance().setScreen(
                        new InventoryScreen(Minecraft.getInstance().player)),
                () -> Minecraft.getInstance().screen instanceof InventoryScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));

        // Uma foto das receitas do JEI para cada item mostrado, na mesma ordem.
        String[] files = {"cartao-4-jei-pula", "cartao-2-jei-um-degrau",
                "cartao-3-jei-direta"};

        // A tooltip do primeiro cartão.
        steps.add(hoverCapture("cartao-1-tooltip", 0,
                () -> Minecraft.getInstance().screen instanceof InventoryScreen));
        // Without JEI the loop below adds no steps, and only the tooltip shot remains.
        boolean jeiAtivo = ModList.get().isLoaded("jei");
        if (!jeiAtivo) {
            // Sem o JEI não há receitas para fotografar.
            files = new String[0];
        }
        for (int i = 0; i < files.length; i++) {
            // Effectively-final copies for the lambdas; each step also gets its own sent flag.
            int index = i;
            String file = files[i];
            // O cursor sai do slot uma vez só, quando a tela do JEI abre.
            boolean[] sent = new boolean[1];
            steps.add(new DevEndToEnd.Step("cartão: receitas do JEI (" + file + ")", 20_000L,
                    () -> {
                        // The previous JEI step ends by opening the inventory, but this reopens it
                        // if anything else is showing.
                        if (!(Minecraft.getInstance().screen instanceof InventoryScreen)) {
                            Minecraft.getInstance().setScreen(
                                    new InventoryScreen(Minecraft.getInstance().player));
                        }
                    },
                    () -> {
                        Screen screen = Minecraft.getInstance().screen;
                        if (screen instanceof InventoryScreen inventory) {
                            // Waits 4 ticks before hovering. R is pressed and released only on
                            // tick 8, so exactly once.
                            if (DevEndToEnd.stepTicks < 4) {
                                return false;
                            }
                            hoverSlot(inventory, index);
                            if (DevEndToEnd.stepTicks == 8) {
                                // R sobre o slot: as receitas do item no JEI.
                                KeyboardHandler keyboard = Minecraft.getInstance().keyboardHandler;
                                long window = Minecraft.getInstance().getWindow().getWindow();
                                keyboard.keyPress(window, GLFW.GLFW_KEY_R, 0, GLFW.GLFW_PRESS, 0);
                                keyboard.keyPress(window, GLFW.GLFW_KEY_R, 0, 0, 0);
                            }
                            // After 60 ticks without JEI the failure is recorded and the run
                            // continues, so one missing screenshot does not stop it.
                            if (DevEndToEnd.stepTicks > 60) {
                                DevEndToEnd.record("cartão: a tela do JEI não abriu para " + file, "sem captura");
                                return true; // registra a falha e segue sem a foto
                            }
                            return false;
                        }
                        // JEI's screen is recognised only by its class name prefix.
                        if (screen != null && screen.getClass().getName().startsWith("mezz.jei")) {
                            // JEI pronto: o cursor sai de cima, para nenhuma tooltip
                            // entrar na foto.
                            if (!sent[0]) {
                                sent[0] = true;
                                E2eUi.moveMouse(0, 0);
                            }
                            // Counts from the start of the step, not from when JEI opened.
                            if (DevEndToEnd.stepTicks < 20) {
                                return false;
                            }
                            DevEndToEnd.capture(Minecraft.getInstance(), file);
                            // The next item's step expects the inventory to be showing again.
                            Minecraft.getInstance().setScreen(
                                    new InventoryScreen(Minecraft.getInstance().player));
                            return true;
                        }
                        return false;
                    },
                    () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        }

        steps.add(E2eSteps.close("cartão: fechar o inventário"));
        // Tira os itens mostrados e volta ao modo criativo.
        steps.add(new DevEndToEnd.Step("cartão: limpar o inventário", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    for (int i = 0; i < shown.length; i++) {
                        player.getInventory().setItem(9 + i, ItemStack.EMPTY);
                    }
                    player.setGameMode(GameType.CREATIVE);
                    return null;
                }),
                () -> Minecraft.getInstance().player.getInventory().getItem(9).isEmpty()
                        && Minecraft.getInstance().player.isCreative(),
                () -> "slot 9"));
    }

    /** Põe o mouse sobre o slot 9 + index do inventário do jogador, em coordenadas
     * da tela (guiLeft/guiTop somados), no meio do slot. */
    static void hoverSlot(InventoryScreen screen, int index) {
        // Only player-inventory slots are matched by container index, since menu slot numbers
        // differ. +8 aims at the centre of the 16-pixel slot. If nothing matches, the mouse stays
        // where it is.
        for (Slot slot : screen.getMenu().slots) {
            if (slot.container instanceof Inventory
                    && slot.getContainerSlot() == 9 + index) {
                E2eUi.moveMouse(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
                return;
            }
        }
    }

    /**
     * A foto de um cartão com o mouse sobre o slot: quando {@code condition} responde
     * que a tela está pronta, a captura sai a partir do oitavo tick da etapa.
     */
    private static DevEndToEnd.Step hoverCapture(String file, int index,
            BooleanSupplier condition) {
        // Hovers on every tick once the condition holds, and captures from tick 8 of the step
        // onwards.
        return new DevEndToEnd.Step("captura " + file, 20_000L, () -> {}, () -> {
            if (!condition.getAsBoolean()) {
                return false;
            }
            Screen current = Minecraft.getInstance().screen;
            if (!(current instanceof InventoryScreen screen)) {
                return false;
            }
            hoverSlot(screen, index);
            if (DevEndToEnd.stepTicks < 8) {
                return false;
            }
            DevEndToEnd.capture(Minecraft.getInstance(), file);
            return true;
        }, () -> file + ".png");
    }

}
