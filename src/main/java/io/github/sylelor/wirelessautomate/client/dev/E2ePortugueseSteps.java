/*
 * Builds the Portuguese end-to-end steps: the client is switched to pt_br, router B's item port is
 * pointed at a new network whose name is too long to fit, and then the router screen and the
 * tablet's Flows tab are resized between minimum, medium and maximum, with clip checks and
 * captures at each size. The methods only append steps to the list and run none of their lambdas,
 * so each later step depends on what the earlier ones leave behind (the router screen open, the
 * tablet in hand, no screen open before using the item). Three static fields carry state from the
 * first setup step to the last teardown step, which writes back the earlier item network and
 * active network, removes the long network and expects the language already back at en_us.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Os passos em português, com um nome de rede longo de propósito. */
final class E2ePortugueseSteps {

    private E2ePortugueseSteps() {}

    /**
     * Os passos em português: o roteador com a rede de nome longo, e depois os
     * Fluxos no tablet. Começa em {@code pt_br} e volta ao {@code en_us} no fim.
     */
    static void portugueseSteps(List<DevEndToEnd.Step> steps) {
        // The router steps must come first: they switch to pt_br and create the network that the
        // tablet steps remove at the end, after switching back to en_us.
        ptRouterSteps(steps);
        ptTabletSteps(steps);
    }

    /** O nome da rede longa, que não cabe inteiro na tela. */
    private static final String LONG_NETWORK = "Rede de teste com um nome bem comprido 40";

    /** A rede de nome longo. */
    private static UUID longNetwork;

    /** A rede que estava de item no roteador B antes, para ser devolvida. */
    @Nullable private static UUID previousItemNetwork;

    /** A rede ativa do jogador antes, para ser devolvida. */
    @Nullable private static UUID previousActive;

    private static void ptRouterSteps(List<DevEndToEnd.Step> steps) {
        steps.add(E2eSteps.language("pt_br"));
        // The action saves router B's item network and the player's active network before
        // overwriting them, so the final step can restore both, including a null in either.
        steps.add(new DevEndToEnd.Step("rede de nome longo no roteador B", 20000L, () -> {
            // The player id is read on the client before the work is handed to the server.
            UUID playerId = Minecraft.getInstance().player.getUUID();
            // onServer passes on the lambda's result, which the checks use as a boolean; the
            // actions return null because nothing reads it.
            E2eWorld.onServer(server -> {
                previousItemNetwork = E2eWorld.router(server, E2eWorld.routerB).networkId(ResourceType.ITEM);
                previousActive = NetworkSavedData.get(server).activeNetwork(playerId);
                longNetwork = NetworkSavedData.get(server)
                        .create(playerId, LONG_NETWORK).id();
                NetworkSavedData.get(server).setActiveNetwork(playerId, longNetwork);
                E2eWorld.router(server, E2eWorld.routerB).setNetworkId(ResourceType.ITEM, longNetwork);
                // The hand is emptied on the server, but the check reads the client player, so the
                // step also waits until the change shows up on the client.
                server.getPlayerList().getPlayer(playerId)
                        .setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return null;
            });
        }, () -> E2eWorld.onServer(server -> longNetwork.equals(
                E2eWorld.router(server, E2eWorld.routerB).networkId(ResourceType.ITEM)))
                        && Minecraft.getInstance().player.getMainHandItem().isEmpty(),
                () -> "rede " + longNetwork));
        steps.add(E2eSteps.open("pt: abrir B", () -> E2eWorld.routerB));
        // The check needs exactly 300 by 240, and List.of(longNetwork) means the snapshot must
        // list the long network as the only item network.
        steps.add(new DevEndToEnd.Step("pt: roteador no mínimo", 20000L,
                () -> E2eRouterSteps.routerScreen().previewResize(300, 240),
                () -> E2eRouterSteps.routerScreen().size()[0] == 300
                        && E2eRouterSteps.routerScreen().size()[1] == 240
                        && E2eRouterSteps.routerScreen().getMenu().snapshot()
                                .networks(ResourceType.ITEM).equals(List.of(longNetwork)),
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())
                        + ", rede " + E2eRouterSteps.routerScreen().getMenu().snapshot()
                                .networks(ResourceType.ITEM)));
        // O nome longo sai cortado; o tooltip do texto cortado tem de trazer o nome inteiro.
        steps.add(new DevEndToEnd.Step("pt: nome longo cortado com tooltip inteiro", 20000L, () -> {
            // firstClipCenter returns null when nothing is clipped; the mouse then stays put and
            // the check can never pass, so the message reports the clip count.
            int[] center = GuiText.firstClipCenter();
            if (center != null) {
                E2eUi.moveMouse(center[0], center[1]);
            }
        }, () -> {
            // Every clipped text is scanned, not just the one under the mouse, so the step passes
            // as soon as any clipped tooltip contains the full name.
            for (int[] c : GuiText.clipCenters()) {
                Component full = GuiText.clipAt(c[0], c[1]);
                if (full != null && full.getString().contains(LONG_NETWORK)) {
                    return true;
                }
            }
            return false;
        }, () -> GuiText.clipCount() + " texto(s) cortado(s), nenhum com o nome longo inteiro"));
        steps.add(DevEndToEnd.capture("1d-roteador-pt-min"));
        // 10000 by 10000 is larger than any window; the check expects the width clamped to the
        // screen width minus 8 (a 427-wide window gives 419) and a height above the 240 minimum.
        steps.add(new DevEndToEnd.Step("pt: roteador no máximo", 20000L,
                () -> E2eRouterSteps.routerScreen().previewResize(10000, 10000),
                () -> E2eRouterSteps.routerScreen().size()[0] == E2eRouterSteps.routerScreen().width - 8
                        && E2eRouterSteps.routerScreen().size()[1] > 240,
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())));
        steps.add(DevEndToEnd.clipCheck("pt: roteador máximo"));
        steps.add(DevEndToEnd.capture("1e-roteador-pt-max"));
        // Only the width is checked on the way back to 300.
        steps.add(new DevEndToEnd.Step("pt: roteador de volta ao mínimo", 20000L,
                () -> E2eRouterSteps.routerScreen().previewResize(300, 240),
                () -> E2eRouterSteps.routerScreen().size()[0] == 300,
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())));
        steps.add(E2eSteps.close("pt: fechar B"));
    }

    /**
     * Os Fluxos no tablet em português, do mínimo ao máximo, e no fim a volta ao
     * inglês e a remoção da rede de nome longo.
     */
    private static void ptTabletSteps(List<DevEndToEnd.Step> steps) {
        // Paired with the machines(..., false) call after the tablet closes.
        steps.add(E2eFlowsSteps.machines("pt: roteadores dos Fluxos", true));
        steps.add(new DevEndToEnd.Step("pt: Tablet na mão", 20000L, () -> {
            E2eWorld.onServer(server -> {
                server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID())
                        .setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(ModItems.NETWORK_TABLET.get()));
                return null;
            });
        }, () -> Minecraft.getInstance().player.getMainHandItem()
                .is(ModItems.NETWORK_TABLET.get()),
                () -> "na mão " + Minecraft.getInstance().player.getMainHandItem()));
        // Abre pelo uso do item, como o jogador faria.
        steps.add(new DevEndToEnd.Step("pt: abrir o Tablet", 20000L, () -> {
            // Opening by using the item needs no screen open; if the earlier close has not taken
            // effect, the step fails at once and names that screen.
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen != null) {
                throw new DevEndToEnd.StepFailure("ainda há uma tela aberta: "
                        + DevEndToEnd.describe(minecraft.screen));
            }
            minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
        }, () -> Minecraft.getInstance().screen instanceof TabletScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // stepTicks >= 10 makes the step spend at least ten ticks at the new size before it can
        // pass.
        steps.add(new DevEndToEnd.Step("pt: Tablet no mínimo, Lista", 20000L,
                () -> E2eTabletSteps.tabletScreen().previewResize(300, 240),
                () -> E2eTabletSteps.tabletScreen().size()[0] == 300 && DevEndToEnd.stepTicks >= 10,
                () -> "tamanho " + Arrays.toString(E2eTabletSteps.tabletScreen().size())));
        steps.add(DevEndToEnd.clipCheck("pt: Tablet Lista"));
        // The tab is found by its translation key, so the lookup works whatever text pt_br gives
        // the label.
        steps.add(new DevEndToEnd.Step("pt: aba Fluxos", 20000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessageKey("gui.wirelessautomate.tablet.tab.flows"),
                        "aba Fluxos")),
                () -> E2eTabletSteps.tabletScreen().currentTab() == TabletScreen.Tab.FLOWS,
                () -> "aba " + E2eTabletSteps.tabletScreen().currentTab()));
        steps.add(E2eFlowsSteps.measured("pt: Fluxos medidos"));
        steps.add(DevEndToEnd.clipCheck("pt: Tablet mínimo"));
        steps.add(DevEndToEnd.capture("7f-tablet-pt-min"));
        // At 470 by 280 the check also waits for the ENERGY flow row to be on screen before the
        // capture.
        steps.add(new DevEndToEnd.Step("pt: Tablet médio", 20000L,
                () -> E2eTabletSteps.tabletScreen().previewResize(470, 280),
                () -> E2eTabletSteps.tabletScreen().size()[0] == 470
                        && E2eFlowsSteps.flows().rowCenter(ResourceType.ENERGY, null) != null,
                () -> "tamanho " + Arrays.toString(E2eTabletSteps.tabletScreen().size())));
        steps.add(DevEndToEnd.clipCheck("pt: Fluxos"));
        steps.add(DevEndToEnd.capture("7c-tablet-fluxos-pt"));
        // Same clamp as the router: width equals screen width minus 8, and the ENERGY row must
        // still be found.
        steps.add(new DevEndToEnd.Step("pt: Tablet no máximo", 20000L,
                () -> E2eTabletSteps.tabletScreen().previewResize(10000, 10000),
                () -> E2eTabletSteps.tabletScreen().size()[0] == E2eTabletSteps.tabletScreen().width - 8
                        && E2eFlowsSteps.flows().rowCenter(ResourceType.ENERGY, null) != null,
                () -> "tamanho " + Arrays.toString(E2eTabletSteps.tabletScreen().size())));
        steps.add(DevEndToEnd.clipCheck("pt: Tablet máximo"));
        steps.add(DevEndToEnd.capture("7g-tablet-pt-max"));
        steps.add(new DevEndToEnd.Step("pt: Tablet de volta ao mínimo", 20000L,
                () -> E2eTabletSteps.tabletScreen().previewResize(300, 240),
                () -> E2eTabletSteps.tabletScreen().size()[0] == 300,
                () -> "tamanho " + Arrays.toString(E2eTabletSteps.tabletScreen().size())));
        steps.add(E2eSteps.close("pt: fechar o Tablet"));
        steps.add(E2eFlowsSteps.machines("pt: tirar os roteadores dos Fluxos", false));
        // The language goes back to en_us before the network cleanup, so the next steps start in
        // English.
        steps.add(E2eSteps.language("en_us"));
        // Restores the values saved by the first step, in the reverse order they were set, and
        // then removes the long network; the check passes once the server no longer finds it.
        steps.add(new DevEndToEnd.Step("pt: tirar a rede de nome longo", 20000L, () -> E2eWorld.onServer(server -> {
            UUID playerId = Minecraft.getInstance().player.getUUID();
            NetworkSavedData data = NetworkSavedData.get(server);
            E2eWorld.router(server, E2eWorld.routerB).setNetworkId(ResourceType.ITEM, previousItemNetwork);
            data.setActiveNetwork(playerId, previousActive);
            data.remove(longNetwork);
            return null;
        }), () -> E2eWorld.onServer(server -> NetworkSavedData.get(server)
                .network(longNetwork) == null),
                () -> "rede " + longNetwork));
    }
}
