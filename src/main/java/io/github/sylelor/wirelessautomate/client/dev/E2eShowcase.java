/*
 * Builds the ordered list of scripted steps that stage the showcase world and take its
 * screenshots, for the `DevEndToEnd` runner to execute. Each step pairs an action with a
 * completion check and a status text. Cameras move through `showLook`, screens are opened and
 * resized, and state is set up on the server through `E2eWorld.onServer`. The checks then read the
 * client side, so a step only passes once the change has reached the client. Later steps rely on
 * what earlier ones leave behind, such as an open screen, a held item or the chosen network, so
 * the list order matters. The `WA_SHOWCASE_ONLY` environment variable can narrow the run to a
 * subset.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.authlib.GameProfile;

import io.github.sylelor.wirelessautomate.client.ConfiguratorWheelScreen;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.client.linker.LinkerScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageScalarScreen;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.compat.ftbteams.FtbTeamsDev;
import io.github.sylelor.wirelessautomate.filter.ItemRule;
import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerArea;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.ClientCommandHandler;

import org.lwjgl.glfw.GLFW;

/**
 * Os shots da vitrine; ver {@link DevEndToEnd} para o caminho todo.
 *
 * <p>{@code WA_SHOWCASE_ONLY=ressonador} ou {@code WA_SHOWCASE_ONLY=cascata} monta a vitrine e
 * roda so os shots do ressonador ou da cascata.
 */
final class E2eShowcase {

    /**
     * Read once when the class loads, so changing the variable needs a restart. Null, or any value
     * other than the two names checked in `showcase`, runs the full script.
     */
    private static final String ONLY = System.getenv("WA_SHOWCASE_ONLY");

    /**
     * Holds only static step builders and is never instantiated.
     */
    private E2eShowcase() {}

    /** O roteiro da vitrine. */
    static List<DevEndToEnd.Step> showcase() {
        // Every path starts with `mountWorld`: the two narrowed branches add it directly, and the
        // full path gets it as the first step of `showcaseHouseShots`.
        var list = new ArrayList<DevEndToEnd.Step>();

        // `"ressonador".equals(ONLY)` is null-safe, so an unset variable falls through to the full
        // script.
        if ("ressonador".equals(ONLY)) {
            list.add(mountWorld());
            E2eShowcaseResonator.steps(list);
            return list;
        }
        // The cascade-only run reuses the same cascade shots that the full run reaches through
        // `showcaseStorageShots`.
        if ("cascata".equals(ONLY)) {
            list.add(mountWorld());
            showcaseCascadeShots(list);
            return list;
        }

        // Section order is significant. The tool section ends with an empty hand and the router
        // section ends with an empty inventory, which the following sections start from.
        // `showcaseAccessShots` runs inside `showcaseTabletShots` because it needs the Tablet
        // screen to be open.
        showcaseHouseShots(list);
        showcaseToolShots(list);
        showcaseRouterShots(list);
        showcaseTierAndRangeShots(list);
        showcaseStorageShots(list);
        showcaseTabletShots(list);
        // The resonator steps come last in the full run, after the Tablet and guide shots.
        E2eShowcaseResonator.steps(list);
        return list;
    }

    /**
     * Runs `showcaseWorld` and passes only when every router position in `showRouters` is
     * registered with the server's `NetworkManager` and `clientSees` reports it on the client. The
     * status text shows how many routers are expected.
     */
    private static DevEndToEnd.Step mountWorld() {
        // The first check reads server state through `onServer`. The second check is evaluated
        // only when the first one is true.
        return new DevEndToEnd.Step("montar a vitrine", 20000L,
                E2eShowcaseWorld::showcaseWorld,
                () -> E2eWorld.<Boolean>onServer(s -> E2eShowcaseWorld.showRouters.stream()
                        .allMatch(p -> NetworkManager.get().contains(E2eWorld.router(s, p))))
                        && E2eShowcaseWorld.showRouters.stream().allMatch(E2eRouterSteps::clientSees),
                () -> E2eShowcaseWorld.showRouters.size() + " roteadores");
    }

    /** A casa toda e a fabrica de fornalhas. */
    private static void showcaseHouseShots(List<DevEndToEnd.Step> list) {
        // Mounting here means the full run always builds the world before the first camera move.
        list.add(mountWorld());

        // Links the machines around the range router and waits until that router lists exactly 10
        // remote machines. Any other count, higher or lower, keeps the step waiting until its
        // limit. The status text prints the current count for diagnosis.
        list.add(new DevEndToEnd.Step("vincular as m\u00e1quinas do alcance", 20000L,
                () -> E2eWorld.onServer(s -> {
                    E2eShowcaseWorld.showcaseRangeLink(s);
                    return null;
                }),
                () -> E2eWorld.<Boolean>onServer(s -> E2eWorld.router(s, E2eShowcaseWorld.showRange)
                        .remoteMachines().machines().size() == 10),
                () -> "m\u00e1quinas " + E2eWorld.<Integer>onServer(s -> E2eWorld.router(s,
                        E2eShowcaseWorld.showRange).remoteMachines().machines().size())));

        // Arguments are camera offsets from the showcase base, then target offsets, then whether
        // the GUI is shown. With `false`, the shot is taken without the HUD.
        list.add(showLook("c\u00e2mera na casa", 0.0, 17.0, 4.5, 0.0, 0.0, -14.5, false));
        // The wait is counted in ticks and gives chunks and dropped items time to render before
        // the capture.
        list.add(DevEndToEnd.wait("chunks e itens", 100));
        // Captures are named by shot id, and those ids are not in script order (for example, `s13`
        // is taken before `s16`, which is taken before `s3`).
        list.add(DevEndToEnd.capture("s0-casa"));

        list.add(showLook("c\u00e2mera nas fornalhas", -5.0, 2.6, -7.0, -10.5, 0.6, -11.5, false));
        list.add(DevEndToEnd.wait("fornalhas", 20));
        list.add(DevEndToEnd.capture("s1-fabrica"));
    }

    /**
     * O Vinculador e o Configurador: o contorno da area marcada, a tela do Vinculador e a roda
     * com os setores de cada tipo.
     */
    private static void showcaseToolShots(List<DevEndToEnd.Step> list) {
        // The player's UUID is read on the client thread and looked up again on the server,
        // because the server-side `ServerPlayer` is a separate object from the client player.
        list.add(new DevEndToEnd.Step("\u00e1rea do Vinculador", 20000L, () -> {
            UUID id = Minecraft.getInstance().player.getUUID();
            E2eWorld.onServer(s -> {
                ServerPlayer p = s.getPlayerList().getPlayer(id);
                var ins = new ItemStack(ModItems.LINKER.get());
                // The area spans two corners offset from `showBase`, (-11, 0, -15) and (-8, 1,
                // -7), in the player's current dimension. The second corner goes in an `Optional`
                // because `LinkerArea` takes it that way.
                LinkerItem.setArea(ins, new LinkerArea(p.level().dimension(),
                        E2eShowcaseWorld.showBase.offset(-11, 0, -15), java.util.Optional.of(
                        E2eShowcaseWorld.showBase.offset(-8, 1, -7))));
                // Binds the tool to the range router, so the Linker screen opened next shows that
                // router.
                LinkerItem.setRouter(ins,
                        GlobalPos.of(p.level().dimension(), E2eShowcaseWorld.showRange));
                // The check reads the client's main hand, so it passes only after the server's
                // hand change has synced back.
                p.setItemInHand(InteractionHand.MAIN_HAND, ins);
                return null;
            });
        }, () -> LinkerItem.area(Minecraft.getInstance().player.getMainHandItem()) != null,
                () -> "Vinculador na m\u00e3o"));
        // A short wait lets the area outline render before the capture.
        list.add(DevEndToEnd.wait("contorno", 10));
        list.add(DevEndToEnd.capture("s2-vinculador-area"));
        // Opens the Linker the same way a player would, by using the held item, rather than by
        // constructing the screen.
        list.add(new DevEndToEnd.Step("abrir o Vinculador", 20000L, () -> {
            var mc = Minecraft.getInstance();
            // The previous camera step hid the GUI, and the screen would not show in the capture
            // without turning it back on here.
            mc.options.hideGui = false;
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }, () -> Minecraft.getInstance().screen instanceof LinkerScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // `previewResize(460, 300)` grows the screen. The check then requires the reported width
        // to exceed 300, and the status prints the full size array. The casts assume the previous
        // step left a `LinkerScreen` open.
        list.add(new DevEndToEnd.Step("Vinculador maior", 20000L,
                () -> ((LinkerScreen) Minecraft.getInstance().screen).previewResize(460, 300),
                () -> ((LinkerScreen) Minecraft.getInstance().screen).size()[0] > 300,
                () -> "tamanho " + Arrays.toString(((LinkerScreen) Minecraft.getInstance().screen).size())));
        list.add(DevEndToEnd.wait("tela do Vinculador", 5));
        list.add(DevEndToEnd.capture("s13-vinculador"));
        list.add(E2eSteps.close("fechar o Vinculador"));

        // Swaps the Linker out for the Configurator through the server, then waits for the client
        // hand to match.
        list.add(new DevEndToEnd.Step("Configurador na m\u00e3o", 20000L, () -> {
            UUID id = Minecraft.getInstance().player.getUUID();
            E2eWorld.onServer(s -> {
                ServerPlayer p = s.getPlayerList().getPlayer(id);
                p.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(ModItems.CONFIGURATOR.get()));
                return null;
            });
        }, () -> Minecraft.getInstance().player.getMainHandItem().getItem()
                instanceof ConfiguratorItem, () -> "Configurador na m\u00e3o"));
        // Same framing as the factory shot `s1`, but this step happens after the Configurator is
        // in hand.
        list.add(showLook("c\u00e2mera nas fornalhas (roda)", -5.0, 2.6, -7.0, -10.5, 0.6, -11.5, false));
        // A roda abre com o setor de itens em destaque.
        list.add(new DevEndToEnd.Step("abrir a roda", 20000L, () -> {
            // Unlike the Linker, the wheel is opened by setting the screen directly, with no item
            // use involved.
            var screen = new ConfiguratorWheelScreen();
            Minecraft.getInstance().setScreen(screen);
            // `sliceOf(ResourceType.ITEM)` finds the wheel slice for items, and `previewHover`
            // highlights it as if the mouse were over it.
            screen.previewHover(screen.sliceOf(ResourceType.ITEM));
        }, () -> Minecraft.getInstance().screen instanceof ConfiguratorWheelScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        list.add(DevEndToEnd.wait("abertura da roda", 10));
        list.add(DevEndToEnd.capture("s16-roda"));
        list.add(E2eSteps.close("fechar a roda"));
        // Clears the main hand and restores the GUI, so the router section starts from a plain
        // state.
        list.add(new DevEndToEnd.Step("m\u00e3o vazia e interface", 20000L, () -> {
            Minecraft.getInstance().options.hideGui = false;
            UUID id = Minecraft.getInstance().player.getUUID();
            E2eWorld.onServer(s -> {
                s.getPlayerList().getPlayer(id).setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return null;
            });
        }, () -> Minecraft.getInstance().player.getMainHandItem().isEmpty(), () -> "m\u00e3o"));
    }

    private static void showcaseRouterShots(List<DevEndToEnd.Step> list) {
        // The `true` flag keeps the GUI visible, since router screens are opened from this
        // position.
        list.add(showLook("perto da entrada", -5.5, 0.5, -13.0, -8.0, 1.0, -13.0, true));
        // The check always passes, because `refillShowcase` runs synchronously inside `onServer`.
        list.add(new DevEndToEnd.Step("repor os itens", 20000L, () -> E2eWorld.onServer(s -> {
            E2eShowcaseWorld.refillShowcase(s.overworld());
            return null;
        }), () -> true, () -> "itens"));

        // A entrada, no layout largo e ja com vazao de itens.
        list.add(E2eSteps.open("abrir a entrada", () -> E2eShowcaseWorld.showInput.above()));
        // The requested width is capped at 600 and keeps an 8-pixel margin inside the game window.
        // For example, a 500-wide window requests 492 and a 900-wide one requests 600. The height
        // is fixed at 300.
        list.add(new DevEndToEnd.Step("roteador largo", 20000L,
                () -> E2eRouterSteps.routerScreen().previewResize(
                        Math.min(600, E2eRouterSteps.routerScreen().width - 8), 300),
                () -> E2eRouterSteps.routerScreen().size()[0] > 400,
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())));
        // The action does nothing. The step only waits until the menu reports item throughput
        // above zero, indexed by `ITEM.ordinal()` into the throughput array, or until the step's
        // limit is reached.
        list.add(new DevEndToEnd.Step("vaz\u00e3o na tela", 15000L, () -> { },
                () -> E2eRouterSteps.routerScreen().getMenu().throughput()[ResourceType.ITEM.ordinal()] > 0,
                () -> "vaz\u00e3o " + E2eRouterSteps.routerScreen().getMenu().throughput()[ResourceType.ITEM.ordinal()]));
        list.add(DevEndToEnd.capture("s3-roteador"));
        list.add(E2eSteps.close("fechar a entrada"));

        // A fornalha: o roteador e o filtro da face de cima.
        list.add(showLook("perto da fornalha", -9.5, 0.5, -11.0, -11.0, 1.0, -11.0, true));
        // Like the entrance, the furnace's router is reached at the position above the showcased
        // furnace.
        list.add(E2eSteps.open("abrir a fornalha", () -> E2eShowcaseWorld.showFurnace.above()));
        // Clicking the top face is enough once the panel exposes an Edit button, which the check
        // detects through a non-null `editCenter`.
        list.add(new DevEndToEnd.Step("filtro da fornalha", 20000L,
                () -> E2eRouterSteps.clickFace(Direction.UP),
                () -> E2eRouterSteps.panel().editCenter() != null, () -> "Editar"));
        list.add(DevEndToEnd.capture("s4-roteador-fornalha"));

        // Resizes the screen and selects the bottom face in a single action. The check needs both
        // the wide layout and `DOWN` selected.
        list.add(new DevEndToEnd.Step("fornalha larga, face de baixo", 20000L, () -> {
            E2eRouterSteps.routerScreen().previewResize(Math.min(600, E2eRouterSteps.routerScreen().width - 8), 300);
            E2eRouterSteps.clickFace(Direction.DOWN);
        }, () -> E2eRouterSteps.routerScreen().size()[0] > 400
                && E2eRouterSteps.routerScreen().getMenu().selectedFace() == Direction.DOWN,
                () -> "face " + E2eRouterSteps.routerScreen().getMenu().selectedFace()));
        // A lista de redes por cima do painel da face.
        list.add(new DevEndToEnd.Step("abrir a lista de redes", 20000L, () ->
                E2eRouterSteps.clickPanel(E2eRouterSteps.panel().networkCenter(), "p\u00edlula da Rede"),
                () -> E2eRouterSteps.routerScreen().networkListShown() && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().networkListShown()));
        list.add(DevEndToEnd.capture("s3b-roteador-redes"));
        // Fecha a lista e volta a face de cima, de onde o filtro e editado.
        list.add(new DevEndToEnd.Step("fechar a lista e voltar à face de cima", 20000L, () -> {
            // Escape is sent to the router screen itself and closes only the network list. The
            // following face click goes back to `UP`, because the filter being shown belongs to
            // that face.
            E2eRouterSteps.routerScreen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            E2eRouterSteps.clickFace(Direction.UP);
        }, () -> !E2eRouterSteps.routerScreen().networkListShown()
                && E2eRouterSteps.routerScreen().getMenu().selectedFace() == Direction.UP,
                () -> "lista " + E2eRouterSteps.routerScreen().networkListShown()));
        // Enche o inventario da vitrine e abre o filtro pelo botao Editar.
        list.add(new DevEndToEnd.Step("abrir o filtro", 20000L, () -> {
            // The inventory is filled on the server before the Edit click, so the filter screen
            // opens with those items present.
            UUID id = Minecraft.getInstance().player.getUUID();
            E2eWorld.onServer(s -> {
                E2eShowcaseWorld.showcaseInventory(s, s.getPlayerList().getPlayer(id));
                return null;
            });
            // Clicks the panel's Edit button center on the client. The check waits for
            // `FilterScreen` to become the current screen.
            E2eRouterSteps.clickPanel(E2eRouterSteps.panel().editCenter(), "Editar");
        }, () -> Minecraft.getInstance().screen instanceof FilterScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        list.add(DevEndToEnd.capture("s5-filtro"));
        // A aba Tags: inspeciona o ferro bruto e marca as tags que aparecerem.
        list.add(new DevEndToEnd.Step("filtro: tags do min\u00e9rio de ferro", 20000L, () -> {
            var scr = E2eFilterSteps.filterScreen();
            // Inspecting raw iron lists its tags as candidates. Only the two labels that are
            // actually present get checked, so a missing tag is skipped rather than failing the
            // step.
            scr.previewInspect(new ItemStack(Items.RAW_IRON));
            var labels = scr.candidateLabels();
            // `indexOf` is called again on the same list, so each checked index matches the row
            // shown.
            for (var label : List.of("#c:raw_materials", "#c:raw_materials/iron")) {
                if (labels.contains(label)) scr.previewCheck(labels.indexOf(label));
            }
            // O mouse fica sobre um candidato para a previa da tag aparecer.
            int[] row = scr.candidateCenter(Math.max(0, labels.indexOf("#c:raw_materials")));
            // `Math.max(0, ...)` turns a missing label (-1) into row 0, so the mouse always rests
            // on some candidate.
            io.github.sylelor.wirelessautomate.client.dev.E2eUi.moveMouse(row[0], row[1]);
        }, () -> E2eFilterSteps.filterScreen().tab() == io.github.sylelor.wirelessautomate.client.filter.FilterScreen.Tab.TAGS,
                () -> "aba " + E2eFilterSteps.filterScreen().tab()));
        list.add(DevEndToEnd.wait("pr\u00e9via da tag", 5));
        list.add(DevEndToEnd.capture("s5b-filtro-tags"));
        // O reparo como regra: encantado e com durabilidade abaixo de 50.
        list.add(new DevEndToEnd.Step("filtro: regra de reparo", 20000L, () -> {
            // Starts from `ItemRule.EMPTY` and adds the enchanted flag plus a durability bound of
            // 50. The check expects the screen to have switched to the `RULE` tab as a result.
            E2eFilterSteps.filterScreen().previewRule(ItemRule.EMPTY
                    .withFlag(ItemRule.Property.ENCHANTED, true)
                    .withDurability(java.util.Optional.of(new ItemRule.Durability(false, 50))));
            // Moving the mouse to 0,0 clears the tag hover left over from the previous shot.
            io.github.sylelor.wirelessautomate.client.dev.E2eUi.moveMouse(0, 0);
        }, () -> E2eFilterSteps.filterScreen().tab() == io.github.sylelor.wirelessautomate.client.filter.FilterScreen.Tab.RULE,
                () -> "aba " + E2eFilterSteps.filterScreen().tab()));
        list.add(DevEndToEnd.wait("inventário aceso", 5));
        list.add(DevEndToEnd.capture("s5c-filtro-regra"));
        list.add(E2eSteps.close("fechar o filtro"));

        // Empties the player inventory filled for the filter shots, and waits until the client
        // inventory is empty too.
        list.add(new DevEndToEnd.Step("inventário vazio", 20000L, () -> {
            UUID id = Minecraft.getInstance().player.getUUID();
            E2eWorld.onServer(s -> {
                // `clearContent` runs on the server player, and the client check relies on the
                // inventory sync.
                s.getPlayerList().getPlayer(id).getInventory().clearContent();
                return null;
            });
        }, () -> Minecraft.getInstance().player.getInventory().isEmpty(),
                () -> "inventário"));
    }

    /**
     * O sal\u00e3o dos tiers, o alcance, o roteador de alcance aberto na lista e por fim os
     * cartoes de upgrade.
     */
    private static void showcaseTierAndRangeShots(List<DevEndToEnd.Step> list) {
        list.add(showLook("c\u00e2mera no sal\u00e3o dos tiers", 0.0, 1.1, -16.9, 0.0, 2.3, -24.0, false));
        list.add(DevEndToEnd.wait("sal\u00e3o dos tiers", 20));
        list.add(DevEndToEnd.capture("s15-tiers"));

        list.add(showLook("c\u00e2mera no alcance", -4.0, 2.2, -20.0, -11.0, 0.6, -20.0, false));
        list.add(DevEndToEnd.wait("alcance", 20));
        list.add(DevEndToEnd.capture("s17-alcance"));

        list.add(showLook("perto do roteador de alcance", -6.0, 0.5, -20.0, -8.0, 1.0, -20.0, true));
        list.add(E2eSteps.open("abrir o roteador de alcance", () -> E2eShowcaseWorld.showRange));
        // Widens the range router screen with the same 600 cap and 8-pixel margin used for the
        // entrance.
        list.add(new DevEndToEnd.Step("alcance: tela larga com a lista", 20000L, () -> {
            E2eRouterSteps.routerScreen().previewResize(
                    Math.min(600, E2eRouterSteps.routerScreen().width - 8), 300);
            // `previewToggleList` flips the list, so it is called only when the list is hidden.
            // Calling it unconditionally would close an already open list.
            if (!E2eRouterSteps.routerScreen().rangeListShown()) {
                E2eRouterSteps.routerScreen().previewToggleList();
            }
        }, () -> E2eRouterSteps.routerScreen().rangeListShown()
                        && E2eRouterSteps.routerScreen().rangeViewShown()
                        && E2eRangeSteps.rangeView().groups().size() == 2
                        // Alguns ticks de folga para a tela assentar.
                        && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()
                        + ", visor " + E2eRouterSteps.routerScreen().rangeViewShown()));
        // Um clique na linha do grupo, pelo caminho do jogador.
        list.add(new DevEndToEnd.Step("alcance: grupo dos altos-fornos", 20000L,
                () -> E2eRangeSteps.clickRow(EditTarget.group(
                        E2eRangeSteps.rangeGroup(Blocks.BLAST_FURNACE))),
                () -> E2eRouterSteps.routerScreen().getMenu().snapshot().target().equals(
                        EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.BLAST_FURNACE)))
                        && DevEndToEnd.stepTicks >= 4,
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        // Selects the top side of the chosen group. The check accepts item throughput above zero,
        // or gives up waiting after more than 300 step ticks, so a group with no flow still
        // advances with the face selected.
        list.add(new DevEndToEnd.Step("alcance: face de cima e vaz\u00e3o", 20000L,
                () -> E2eRouterSteps.clickSide(RemoteSide.TOP),
                // Sem vaz\u00e3o depois de 300 ticks o passo segue assim mesmo.
                () -> E2eRouterSteps.routerScreen().getMenu().selectedFace() == Direction.UP
                        && (E2eRouterSteps.routerScreen().getMenu()
                                .throughput()[ResourceType.ITEM.ordinal()] > 0
                            || DevEndToEnd.stepTicks > 300),
                () -> "face " + E2eRouterSteps.routerScreen().getMenu().selectedFace()
                        + ", vaz\u00e3o " + E2eRouterSteps.routerScreen().getMenu()
                                .throughput()[ResourceType.ITEM.ordinal()]));
        // Records the throughput value even when it is 0 because the previous step fell through on
        // the tick limit. The check always passes.
        list.add(new DevEndToEnd.Step("alcance: anotar a vaz\u00e3o", 20000L, () ->
                DevEndToEnd.record("alcance: vaz\u00e3o", String.valueOf(
                        E2eRouterSteps.routerScreen().getMenu().throughput()[ResourceType.ITEM.ordinal()])),
                () -> true, () -> ""));
        list.add(DevEndToEnd.capture("s18-alcance-tela"));
        list.add(E2eSteps.close("fechar o roteador de alcance"));

        list.add(showLook("c\u00e2mera no sal\u00e3o (cart\u00f5es)", 0.0, 1.1, -16.9, 0.0, 2.3, -24.0, true));
        // The upgrade card steps are appended after the camera is placed in the hall with the GUI
        // on.
        E2eUpgradeCardSteps.upgradeCardSteps(list);
    }

    /**
     * A vitrine, a cascata, os armazenamentos e o Ba\u00fa Wireless; a jarra e os tanques de
     * Source so quando o tanque de Source esta carregado.
     */
    private static void showcaseStorageShots(List<DevEndToEnd.Step> list) {
        list.add(showLook("c\u00e2mera na vitrine", 0.0, 4.2, -5.0, 0.0, 0.8, -10.5, false));
        list.add(DevEndToEnd.wait("vitrine", 20));
        list.add(DevEndToEnd.capture("s14-vitrine"));

        showcaseCascadeShots(list);

        list.add(showLook("c\u00e2mera nos armazenamentos", 0.0, 3.2, -11.0, 0.0, 0.5, -16.5, false));
        list.add(DevEndToEnd.wait("armazenamentos", 20));
        list.add(DevEndToEnd.capture("s9-armazenamentos"));

        list.add(showLook("perto do Ba\u00fa", -4.0, 0.5, -13.5, -4.0, 0.5, -16.0, true));
        // Right-clicks the first storage position and waits for a `StorageListScreen` that shows
        // more than 20 entries. With 20 or fewer, the step never completes.
        list.add(new DevEndToEnd.Step("abrir o Ba\u00fa Wireless", 20000L,
                () -> E2eUi.useOn(E2eShowcaseWorld.showStorage.get(0)),
                () -> Minecraft.getInstance().screen instanceof StorageListScreen s
                        && s.shownCount() > 20,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        list.add(DevEndToEnd.wait("lista do Ba\u00fa", 10));
        list.add(DevEndToEnd.capture("s10-bau"));
        list.add(E2eSteps.close("fechar o Ba\u00fa"));

        // When the Source tank kind is not loaded, every step after this line is left out of the
        // list. That includes the lab, jar and tank shots.
        if (!StorageKind.SOURCE_TANK.loaded()) return;

        list.add(showLook("c\u00e2mera no laborat\u00f3rio", 3.5, 3.4, -7.0, 9.0, 0.5, -13.0, false));
        list.add(DevEndToEnd.wait("laborat\u00f3rio", 20));
        list.add(DevEndToEnd.capture("s11-ars"));

        // A jarra de Source, com o roteador largo na aba Source.
        list.add(showLook("perto da jarra", 9.0, 0.5, -14.5, 9.0, 1.0, -16.0, true));
        list.add(E2eSteps.open("abrir a jarra", () -> E2eShowcaseWorld.showSourceJar.above()));
        // Uses the same 600 cap and 8-pixel margin, and needs a width above 400.
        list.add(new DevEndToEnd.Step("roteador largo na jarra", 20000L,
                () -> E2eRouterSteps.routerScreen().previewResize(
                        Math.min(600, E2eRouterSteps.routerScreen().width - 8), 300),
                () -> E2eRouterSteps.routerScreen().size()[0] > 400,
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())));
        // Switches to the Source tab and waits until Source throughput, read at
        // `SOURCE.ordinal()`, is above zero.
        list.add(new DevEndToEnd.Step("aba Source", 20000L,
                () -> E2eRouterSteps.clickTab(ResourceType.SOURCE),
                () -> E2eRouterSteps.routerScreen().getMenu().selectedType() == ResourceType.SOURCE
                        && E2eRouterSteps.routerScreen().getMenu()
                                .throughput()[ResourceType.SOURCE.ordinal()] > 0,
                () -> "aba " + E2eRouterSteps.routerScreen().getMenu().selectedType()));
        list.add(DevEndToEnd.wait("aba Source", 5));
        list.add(DevEndToEnd.capture("s11b-roteador-source"));
        list.add(E2eSteps.close("fechar a jarra"));

        list.add(showLook("c\u00e2mera nos tanques", 8.0, 0.4, -8.6, 8.0, 0.5, -5.0, false));
        list.add(DevEndToEnd.wait("tanques", 20));
        list.add(DevEndToEnd.capture("s12-tanques"));

        list.add(showLook("perto dos tanques", 9.0, 0.5, -7.5, 9.0, 0.5, -5.0, true));
        // Index 2 of `showTanks` is the tank this step opens. It waits for a `StorageScalarScreen`
        // whose menu reports that it has received its data.
        list.add(new DevEndToEnd.Step("abrir o Tanque de Source", 20000L,
                () -> E2eUi.useOn(E2eShowcaseWorld.showTanks.get(2)),
                () -> Minecraft.getInstance().screen instanceof StorageScalarScreen s
                        && s.getMenu().received(),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        list.add(DevEndToEnd.wait("tela do tanque", 5));
        list.add(DevEndToEnd.capture("s12b-tanque-tela"));
        list.add(E2eSteps.close("fechar o tanque"));
    }

    /** A camara na cascata. */
    private static void showcaseCascadeShots(List<DevEndToEnd.Step> list) {
        list.add(showLook("c\u00e2mera na cascata", -9.0, 3.6, -4.0, -9.0, 2.0, 2.5, false));
        list.add(DevEndToEnd.wait("cascata", 20));
        list.add(DevEndToEnd.capture("s21-cascata"));
    }

    /**
     * A se\u00e7\u00e3o de acesso do Tablet numa rede privada do jogador: tres convidados e, com o
     * FTB Teams carregado, um time.
     */
    private static void showcaseAccessShots(List<DevEndToEnd.Step> list) {
        // The player's UUID is read when the list is built, not when the step runs, so a client
        // player must already exist when `showcase()` is called.
        UUID me = Minecraft.getInstance().player.getUUID();
        String[] names = {"Ana", "Bruno", "Carla"};
        UUID[] guests = new UUID[names.length];
        // `nameUUIDFromBytes` gives each name the same UUID on every run, so the guests stay
        // stable. `getBytes()` uses the platform's default charset.
        for (int i = 0; i < names.length; i++)
            guests[i] = UUID.nameUUIDFromBytes(names[i].getBytes());
        // A one-element array lets the first step store the chosen network id and the second step
        // read it, since both lambdas need an effectively final holder.
        UUID[] network = new UUID[1];

        list.add(new DevEndToEnd.Step("aba Redes", 20000L, () -> {
            var scr = E2eTabletSteps.tabletScreen();
            scr.previewTab(TabletScreen.Tab.NETWORKS);
            // A primeira rede privada que o jogador gerencia; sem uma, o passo falha.
            var nets = scr.getMenu().snapshot().networks();
            // The `network[0] == null` guard keeps the first manageable private network.
            // `previewNetwork` is called only for that one, even if later entries also qualify.
            for (int i = 0; i < nets.size(); i++)
                if (nets.get(i).manageable() && !nets.get(i).isPublic() && network[0] == null) {
                    network[0] = nets.get(i).id();
                    scr.previewNetwork(i);
                }
            // Throwing `StepFailure` stops the step immediately instead of waiting for the check
            // to time out.
            if (network[0] == null) throw new DevEndToEnd.StepFailure("nenhuma rede privada do jogador na vitrine");
        }, () -> E2eTabletSteps.tabletScreen().access().shown(),
                () -> "sem a se\u00e7\u00e3o de acesso"));

        // Os convidados entram no cache de perfis do servidor para terem nome na tabela.
        list.add(new DevEndToEnd.Step("convidados e time", 20000L, () -> E2eWorld.onServer(server -> {
            // Adding profiles to the server cache gives the guest UUIDs display names. The guests
            // are not real logged-in players.
            for (int i = 0; i < names.length; i++)
                server.getProfileCache().add(new GameProfile(guests[i], names[i]));

            // The network record is treated as immutable: each `withMember` returns a new value,
            // and nothing is stored until `data.update` runs.
            var data = NetworkSavedData.get(server);
            var net = data.network(network[0]);
            for (var id : guests) net = net.withMember(id);
            // Team membership is added only when team support is loaded. Otherwise the network
            // gets just the three guests.
            if (TeamAccess.LOADED) {
                FtbTeamsDev.createParty(server.getPlayerList().getPlayer(me), "Smelting Crew");
                // Every team named "Smelting Crew" is attached, so duplicate names would attach
                // more than one.
                for (var t : TeamAccess.teams())
                    if (t.name().equals("Smelting Crew")) net = net.withTeam(t.id());
            }
            // The check waits for the Tablet's first access count to equal the 3 guests, which
            // means the update has reached the client screen.
            data.update(net);
            return null;
        }), () -> E2eTabletSteps.tabletScreen().access().counts()[0] == names.length,
                () -> "convidados " + java.util.Arrays.toString(
                        E2eTabletSteps.tabletScreen().access().counts())));

        list.add(DevEndToEnd.wait("acesso desenhado", 10));
        list.add(DevEndToEnd.capture("s7c-tablet-acesso"));
    }

    /**
     * O Tablet: a lista de redes, os fluxos, o mapa e a se\u00e7\u00e3o de acesso; depois o guia,
     * quando o GuideME esta carregado.
     */
    private static void showcaseTabletShots(List<DevEndToEnd.Step> list) {
        list.add(new DevEndToEnd.Step("Tablet na m\u00e3o (vitrine)", 20000L, () -> {
            UUID id = Minecraft.getInstance().player.getUUID();
            E2eWorld.onServer(s -> {
                s.getPlayerList().getPlayer(id).setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(ModItems.NETWORK_TABLET.get()));
                return null;
            });
        }, () -> Minecraft.getInstance().player.getMainHandItem().is(ModItems.NETWORK_TABLET.get()),
                () -> "tablet"));
        // Opens the Tablet by using it, and waits until its snapshot has at least one node, so the
        // capture does not show an empty list.
        list.add(new DevEndToEnd.Step("abrir o Tablet", 20000L, () -> {
            var mc = Minecraft.getInstance();
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }, () -> Minecraft.getInstance().screen instanceof TabletScreen t
                        && !t.getMenu().snapshot().nodes().isEmpty(),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // Uses a 560 cap instead of the routers' 600, with the same 8-pixel margin and the same
        // 400 width check.
        list.add(new DevEndToEnd.Step("Tablet maior", 20000L,
                () -> E2eTabletSteps.tabletScreen().previewResize(
                        Math.min(560, E2eTabletSteps.tabletScreen().width - 8), 300),
                () -> E2eTabletSteps.tabletScreen().size()[0] > 400,
                () -> "tamanho " + Arrays.toString(E2eTabletSteps.tabletScreen().size())));
        list.add(DevEndToEnd.capture("s6-tablet-lista"));

        // A aba Fluxos precisa de uma janela de medicao cheia antes do shot.
        list.add(new DevEndToEnd.Step("aba Fluxos", 20000L, () -> io.github.sylelor.wirelessautomate.client
                        .dev.E2eUi.click(io.github.sylelor.wirelessautomate.client.dev.E2eUi.widget(
                                io.github.sylelor.wirelessautomate.client.dev.E2eUi.byMessageKey(
                                        "gui.wirelessautomate.tablet.tab.flows"), "aba Fluxos")),
                () -> E2eTabletSteps.tabletScreen().currentTab() == TabletScreen.Tab.FLOWS,
                () -> "aba " + E2eTabletSteps.tabletScreen().currentTab()));
        // Waits 140 ticks on the Flows tab so its measuring window is full before the capture.
        list.add(DevEndToEnd.wait("os 5 s dos Fluxos", 140));
        list.add(DevEndToEnd.capture("s6b-tablet-fluxos"));

        // The widget is found by its translated message, unlike the Flows tab, which is found by
        // message key. The check always passes, and the fixed wait afterwards stands in for it.
        list.add(new DevEndToEnd.Step("aba Mapa", 20000L, () -> io.github.sylelor.wirelessautomate.client
                        .dev.E2eUi.click(io.github.sylelor.wirelessautomate.client.dev.E2eUi.widget(
                                io.github.sylelor.wirelessautomate.client.dev.E2eUi.byMessage(
                                        net.minecraft.network.chat.Component.translatable(
                                                "gui.wirelessautomate.tablet.tab.map")), "aba Mapa")),
                () -> true, () -> "mapa"));
        list.add(DevEndToEnd.wait("mapa desenhado", 10));
        list.add(DevEndToEnd.capture("s7-tablet-mapa"));

        // O mapa tem pan: a mesma vista, puxada por um arrasto a partir de um ponto vazio.
        list.add(new DevEndToEnd.Step("arrastar o mapa", 20000L, () -> {
            var scr = E2eTabletSteps.tabletScreen();
            // `mapEmptyPoint` gives a spot with nothing under it, so the press starts a pan
            // instead of selecting a map element.
            int[] bg = scr.mapEmptyPoint();
            // Clique, arrasto e soltura, como o jogador faria.
            scr.mouseClicked(bg[0], bg[1], 0);
            // Drags 70 right and 30 up, passing those deltas explicitly. The release lands on the
            // same end point so the drag finishes cleanly.
            scr.mouseDragged(bg[0] + 70, bg[1] - 30, 0, 70, -30);
            scr.mouseReleased(bg[0] + 70, bg[1] - 30, 0);
        }, () -> E2eTabletSteps.tabletScreen().mapPan()[0] != 0.0,
                () -> "mapa n\u00e3o andou"));
        list.add(DevEndToEnd.wait("mapa arrastado", 10));
        list.add(DevEndToEnd.capture("s7b-tablet-mapa-arrastado"));

        showcaseAccessShots(list);

        list.add(E2eSteps.close("fechar o Tablet"));
        // The guide shot is added only when the GuideME mod is present. Without it, the Tablet
        // section ends after closing the screen.
        if (ModList.get().isLoaded("guideme")) {
            // O guia e aberto direto pelo comando do GuideME.
            list.add(new DevEndToEnd.Step("guia", 20000L,
                    () -> ClientCommandHandler.runCommand(
                            "guidemec wirelessautomate:guide open wirelessautomate:getting-started.md"),
                    () -> Minecraft.getInstance().screen != null
                            && Minecraft.getInstance().screen.getClass().getName().startsWith("guideme"),
                    () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
            list.add(DevEndToEnd.wait("guia desenhado", 40));
            list.add(DevEndToEnd.capture("s8-guia"));
        }
    }

    /**
     * Poe o jogador voando em {@code cx, cy, cz} relativo a base da vitrine, olhando para
     * {@code tx, ty, tz}; {@code gui} decide se a interface aparece.
     */
    static DevEndToEnd.Step showLook(String name, double cx, double cy, double cz,
                                     double tx, double ty, double tz, boolean gui) {
        // `cam` and `ang` are filled by the action and read by the check and the status text. They
        // stay at zero until the action runs.
        double[] cam = new double[3];
        // Index 0 is yaw and index 1 is pitch, both in degrees, as Minecraft's rotation setters
        // expect.
        float[] ang = new float[2]; // 0 yaw, 1 pitch
        // The check passes once pitch is within 0.5 degrees and the player is within squared
        // distance 0.5, about 0.71 blocks, of `cam`. Yaw is not compared.
        return new DevEndToEnd.Step(name, 20000L, () -> {
            // X and Z get +0.5 to land at block centers. Y uses the raw base height plus `cy`.
            cam[0] = E2eShowcaseWorld.showBase.getX() + 0.5 + cx;
            cam[1] = E2eShowcaseWorld.showBase.getY() + cy;
            cam[2] = E2eShowcaseWorld.showBase.getZ() + 0.5 + cz;
            // O olho de um player fica ~1.62 acima dos pes
            double dx = tx - cx, dy = ty - (cy + 1.62), dz = tz - cz;
            // Yaw is `atan2(-dx, dz)`, and pitch is the negated angle of `dy` over the horizontal
            // distance. For "perto da entrada" (camera -5.5, 0.5, -13 and target -8, 1, -13),
            // dx=-2.5, dz=0 and dy=1-2.12=-1.12. That gives yaw atan2(2.5, 0)=90 and pitch about
            // 24.1, looking down.
            ang[0] = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Because `dy` subtracts the 1.62 eye height, the pitch aims from the eyes rather than
            // the feet.
            ang[1] = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            var mc = Minecraft.getInstance();
            // Every camera step sets `hideGui`, so each shot decides for itself whether the HUD is
            // shown.
            mc.options.hideGui = !gui;
            // Os angulos anteriores tambem, para nao interpolar do olhar antigo.
            mc.player.setYRot(ang[0]);
            mc.player.setXRot(ang[1]);
            // Setting the previous-tick fields as well keeps rendering from blending between the
            // old and new view.
            mc.player.yRotO = ang[0];
            mc.player.xRotO = ang[1];
            UUID id = mc.player.getUUID();
            // No servidor: liga o voo e teleporta para a posicao e o olhar da camara.
            E2eWorld.onServer(s -> {
                ServerPlayer p = s.getPlayerList().getPlayer(id);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // The server teleport applies the same yaw and pitch, so the position and look
                // synced back match what was set on the client.
                p.teleportTo(p.serverLevel(), cam[0], cam[1], cam[2], ang[0], ang[1]);
                return null;
            });
        }, () -> Math.abs(Minecraft.getInstance().player.getXRot() - ang[1]) < 0.5f
                        && Minecraft.getInstance().player.position()
                        .distanceToSqr(cam[0], cam[1], cam[2]) < 0.5,
                () -> "c\u00e2mera em " + Minecraft.getInstance().player.position());
    }
}
