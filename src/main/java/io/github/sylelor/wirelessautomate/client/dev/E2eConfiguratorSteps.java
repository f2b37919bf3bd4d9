/*
 * Builds the end-to-end steps that give the player a Configurator, shift-click router A to copy
 * it, open the wheel to pick Items, and right-click router B to paste. Each Step pairs a
 * client-side action with a check and a failure message. Checks that read the wand or a router go
 * through E2eWorld.onServer. The steps only work in the order they are added, since each relies on
 * the wand, the shift state or the open wheel left by the one before.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.ConfiguratorWheelScreen;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** O Configurador na mão, no servidor do próprio jogo, e a roda aberta. */
final class E2eConfiguratorSteps {
    private E2eConfiguratorSteps() {}

    /**
     * Appends the Configurator steps; the copy and paste steps aim at E2eWorld.routerA and
     * E2eWorld.routerB, so both routers must already exist.
     */
    static void configuratorSteps(List<DevEndToEnd.Step> steps) {
        steps.add(new DevEndToEnd.Step("Configurador na mão", 20_000, () -> E2eWorld.onServer(server -> {
            // The item is set on the server-side player found by the client player's UUID, so the
            // check waits until the client's own main hand shows a ConfiguratorItem.
            var player = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
            return null;
        }), () -> Minecraft.getInstance().player.getMainHandItem().getItem() instanceof ConfiguratorItem, () -> "na mão: " + Minecraft.getInstance().player.getMainHandItem()));

        // Shift is held before the use so the click copies instead of pasting, and it is released
        // right after the copy check.
        steps.add(E2eSteps.shift(true));
        steps.add(new DevEndToEnd.Step("Shift + clique copia A", 20_000, () -> {
            var minecraft = Minecraft.getInstance();
            // Aims at the center of router A's block, on its top face, as a player click there
            // would.
            var hit = new BlockHitResult(Vec3.atCenterOf(E2eWorld.routerA), Direction.UP, E2eWorld.routerA, false);
            minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
        }, () -> E2eWorld.onServer(server -> {
            ItemStack wand = serverWand(server);
            // Passes only once the server's wand holds a preset and its recorded machine equals
            // the chest's registry id.
            return wand.has(ModDataComponents.PRESET.get())
                && Blocks.CHEST.builtInRegistryHolder().key().location().equals(ConfiguratorItem.machine(wand));
        }), () -> "varinha: " + E2eWorld.onServer(server -> String.valueOf(serverWand(server).get(ModDataComponents.PRESET.get())))));

        steps.add(E2eSteps.shift(false));
        wheelSteps(steps, "", "10b-configurador-roda");

        // Picks the Items slice through the screen directly rather than by clicking, then waits
        // for the server's wand to report ITEM.
        steps.add(new DevEndToEnd.Step("roda: escolher Itens", 20_000, () -> wheelScreen().choose(wheelScreen().sliceOf(ResourceType.ITEM)),
            () -> E2eWorld.onServer(server -> ConfiguratorItem.type(serverWand(server)) == ResourceType.ITEM),
            () -> "varinha: " + E2eWorld.onServer(server -> String.valueOf(ConfiguratorItem.type(serverWand(server))))));
        steps.add(E2eSteps.close("fechar a roda"));

        steps.add(new DevEndToEnd.Step("clique direito cola em B", 20_000, () -> {
            var minecraft = Minecraft.getInstance();
            // A plain right-click on B's top face; the check expects B's item port on the UP face
            // to be in EXTRACT mode with an empty filter.
            var hit = new BlockHitResult(Vec3.atCenterOf(E2eWorld.routerB), Direction.UP, E2eWorld.routerB, false);
            minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
        }, () -> E2eWorld.onServer(server -> {
            var config = E2eWorld.router(server, E2eWorld.routerB).face(ResourceType.ITEM, Direction.UP);
            return config.mode() == PortMode.EXTRACT && config.filter().isEmpty();
        }), () -> "B: " + E2eWorld.onServer(server -> E2eWorld.router(server, E2eWorld.routerB).face(ResourceType.ITEM, Direction.UP).toString())));
    }

    /**
     * Casts whatever screen is open, so calls only work while the wheel is shown; with another
     * screen open the cast fails.
     */
    private static ConfiguratorWheelScreen wheelScreen() {
        return (ConfiguratorWheelScreen) Minecraft.getInstance().screen;
    }

    /** Abre a roda, põe o mouse na fatia de Itens e captura a tela. */
    static void wheelSteps(List<DevEndToEnd.Step> steps, String prefix, String capture) {
        steps.add(new DevEndToEnd.Step(prefix + "abrir a roda do Configurador", 20_000, () -> Minecraft.getInstance().setScreen(new ConfiguratorWheelScreen()),
            () -> Minecraft.getInstance().screen instanceof ConfiguratorWheelScreen,
            () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(new DevEndToEnd.Step(prefix + "roda: mouse no tipo Itens", 20_000, () -> {
            int[] point = wheelScreen().pointOf(wheelScreen().sliceOf(ResourceType.ITEM));
            E2eUi.moveMouse(point[0], point[1]);
            wheelScreen().previewHover(wheelScreen().sliceOf(ResourceType.ITEM));
        }, () -> {
            var minecraft = Minecraft.getInstance();
            var window = minecraft.getWindow();
            // Converts raw window pixels to GUI-scaled units so they can go through sliceAt, e.g.
            // xpos 1280 on a 1920-wide screen scaled to 480 gives 1280 × 480 / 1920 = 320.
            double mouseX = minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth();
            double mouseY = minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight();
            return wheelScreen().sliceOf(ResourceType.ITEM) == wheelScreen().sliceAt(mouseX, mouseY);
        }, () -> "fatia sob o mouse"));
        steps.add(DevEndToEnd.wait(prefix + "abertura da roda", 6));
        // GuiText conta o texto que não coube; a roda não pode cortar nenhum.
        steps.add(new DevEndToEnd.Step(prefix + "roda: nenhum texto cortado", 20_000, () -> { }, () -> GuiText.clipCount() == 0, () -> GuiText.clipCount() + " texto(s) cortado(s) na roda"));
        steps.add(DevEndToEnd.capture(capture));
    }

    /**
     * Reads the main hand of the server's copy of the client player, so checks see the wand's data
     * as the server stores it.
     */
    private static ItemStack serverWand(MinecraftServer server) {
        return server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()).getMainHandItem();
    }
}
