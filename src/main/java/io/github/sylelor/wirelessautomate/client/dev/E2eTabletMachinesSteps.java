/*
 * Builds the ordered list of end-to-end steps for the Tablet's Machines view, each made of an
 * action, a completion check and a failure message. The setup step places chests, furnaces and an
 * elite Router on the server and links twelve machines to it. Later steps drive the open
 * TabletScreen with clicks, scrolling and keys, then check the result through the menu snapshot's
 * machine rows. The static positions are written by the setup step and read by node(), the row
 * readers and the teardown step, so setup must run before any step that reads them. The last step
 * unlinks the machines and removes every placed block.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.stepTicks;
import static io.github.sylelor.wirelessautomate.client.dev.E2eTabletSteps.tabletScreen;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * End-to-end steps for the Tablet's Machines view: a Router with ten linked furnaces and three chests
 * is searched for, browsed with the mouse and the keys, captured in both themes and languages, and
 * torn down again.
 */
final class E2eTabletMachinesSteps {

    /**
     * The Router is given this name, it is typed into the search box, and the search check
     * compares the snapshot's query text against it.
     */
    private static final String NAME = "E2E Maquinas";

    /** Furnaces linked to the Router, two more than the page lists before "Mostrar todas". */
    private static final int FURNACES = 10;

    /** Machine index of the first furnace; the source and sink chests come before it. */
    static final int FIRST_FURNACE = 2;

    /** Furnaces the page hides behind its "mais N" row. */
    static final int EXCEPTION = 2;

    /**
     * Holds only static steps and helpers, so it is never instantiated.
     */
    private E2eTabletMachinesSteps() {}

    /**
     * Registry keys that match block header rows and locate the block-specific controls on the
     * page; FURNACE also finds the "mais N" and Mostrar menos buttons.
     */
    private static final ResourceLocation FURNACE = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);
    private static final ResourceLocation CHEST = BuiltInRegistries.BLOCK.getKey(Blocks.CHEST);

    /** The chest under the Router. */
    private static BlockPos chest = BlockPos.ZERO;

    /** The Router all the machines are linked to. */
    static BlockPos router = BlockPos.ZERO;

    /** The chest the Router extracts items from. */
    private static BlockPos source = BlockPos.ZERO;

    /** The chest the Router inserts items into. */
    private static BlockPos sink = BlockPos.ZERO;

    /** The furnaces linked to the Router. */
    private static final List<BlockPos> furnaces = new ArrayList<>();

    /**
     * Set by the dark-theme step when it runs, not when the list is built, so that the restore
     * step goes back to whatever theme was active just before.
     */
    private static GuiTheme themeBefore = GuiTheme.LIGHT;

    /**
     * Adds the Machines view steps, from setting up the Router to tearing it down.
     */
    static void machineSteps(List<DevEndToEnd.Step> list) {
        // The player's UUID is read on the client while the list is built, and server-side code
        // uses it later to look up the same ServerPlayer.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // Setup goes first because node(), the fixture positions and every row check depend on the
        // router position it assigns.
        list.add(setUp(playerId));

        list.add(new DevEndToEnd.Step("máquinas: a Lista", 20000L, () ->
                        tabletScreen().previewTab(TabletScreen.Tab.LIST),
                () -> tabletScreen().currentTab() == TabletScreen.Tab.LIST,
                () -> "aba " + tabletScreen().currentTab()));

        // Switch the list to the Machines view through its selector.
        list.add(new DevEndToEnd.Step("máquinas: o seletor passa a Máquinas", 20000L, () -> {
                    // A null centre means the view selector is not on screen, so the step fails
                    // with a clear message instead of clicking at nothing.
                    int[] c = tabletScreen().list().machines().viewCenter(true);
                    if (c == null) {
                        throw new DevEndToEnd.StepFailure("sem o seletor");
                    }
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> page().active(), () -> "visão por máquinas não chegou"));

        // The search runs first so that the page lists this Router's machines before one is
        // chosen.
        list.add(search("máquinas: "));
        // Index 2 is the first furnace (FIRST_FURNACE), because setUp links the source as machine
        // 0 and the sink as machine 1.
        list.add(chooseMachine("máquinas: ", 2));

        // The capture waits until the source machine shows items moving.
        list.add(flowingCapture("7o-tablet-maquinas"));
        list.add(DevEndToEnd.clipCheck("Tablet: máquinas"));
        list.add(E2eTabletSteps.listClipTooltip("Tablet: máquinas"));

        // Steps are added only inside the callback that E2eVariants.escuro receives, so whether
        // the dark capture runs depends on that helper.
        E2eVariants.escuro(list, () -> {
            list.add(new DevEndToEnd.Step("máquinas: tema escuro", 20000L, () -> {
                        // The current theme is saved before the dark preview so that the next step
                        // can restore it.
                        themeBefore = GuiThemes.current();
                        GuiThemes.preview(GuiTheme.DARK);
                    },
                    () -> GuiThemes.current() == GuiTheme.DARK, () -> "tema " + GuiThemes.current()));
            list.add(flowingCapture("7o-tablet-maquinas-escuro"));
            list.add(new DevEndToEnd.Step("máquinas: tema de volta", 20000L,
                    () -> GuiThemes.preview(themeBefore),
                    () -> GuiThemes.current() == themeBefore, () -> "tema " + GuiThemes.current()));
        });

        // The Map draws the Router's machines too.
        list.add(new DevEndToEnd.Step("máquinas: o Mapa mostra as máquinas do roteador", 20000L,
                () -> tabletScreen().previewTab(TabletScreen.Tab.MAP),
                () -> stepTicks >= 2 && tabletScreen().mapMachinesDrawn() > 0,
                () -> "o Mapa sem as máquinas"));
        // Returning to the List tab also waits for the page to have rows again after the Map was
        // shown.
        list.add(new DevEndToEnd.Step("máquinas: de volta à Lista", 20000L, () ->
                        tabletScreen().previewTab(TabletScreen.Tab.LIST),
                () -> tabletScreen().currentTab() == TabletScreen.Tab.LIST && !page().rows().isEmpty(),
                () -> "aba " + tabletScreen().currentTab() + ", linhas " + page().rows().size()));

        // Show all and show fewer run before the key steps, which expect the page back at eight
        // furnace rows.
        showAllSteps(list);
        keySteps(list);

        // Clicking the chests' header collapses them; the furnaces stay listed.
        list.add(new DevEndToEnd.Step("máquinas: o cabeçalho recolhe os baús", 20000L, () -> {
                    // Clicking the chest header collapses only that block, so the check expects
                    // the furnace count to stay at FURNACES minus EXCEPTION, which is 8.
                    int[] c = tabletScreen().list().machines().blockCenter(CHEST);
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> block(CHEST) != null && block(CHEST).collapsed() && furnaceRows() == 8,
                () -> "linhas " + page().rows().size()));
        list.add(DevEndToEnd.capture("7o-tablet-maquinas-recolhidas"));
        list.add(DevEndToEnd.clipCheck("Tablet: máquinas recolhidas"));

        // The collapsed state survives closing and reopening the Tablet.
        list.add(closeKeeping("máquinas: fechar o Tablet"));
        list.add(openTablet("máquinas: reabrir o Tablet"));
        // The action is empty because the reopen step already did the work; this step only checks
        // that the view and the collapsed chests came back.
        list.add(new DevEndToEnd.Step("máquinas: volta em Máquinas, com os baús recolhidos", 20000L,
                () -> { },
                () -> page().active() && block(CHEST) != null && block(CHEST).collapsed()
                        && furnaceRows() == 8,
                () -> "linhas " + page().rows().size()));

        // Mark steps run while the fixture still exists, and the forget step and teardown come
        // after all of them.
        E2eTabletMarkSteps.markSteps(list);
        // Portuguese steps are added only through the E2eVariants.pt callback.
        E2eVariants.pt(list, () -> portugueseSteps(list));

        list.add(E2eTabletMarkSteps.forget());
        list.add(tearDown());
    }

    // ---- interaction --------------------------------------------------------------------------

    private static void showAllSteps(List<DevEndToEnd.Step> list) {
        // "mais N" lists every furnace.
        list.add(new DevEndToEnd.Step("máquinas: Mostrar todas", 20000L, () -> {
                    // Scrolls in direction -1 until the furnaces' "mais N" control has a centre,
                    // at most 20 scroll steps, and fails if it never shows.
                    int[] c = scrollUntil(-1, () -> tabletScreen().list().machines().moreCenter(FURNACE));
                    if (c == null) {
                        throw new DevEndToEnd.StepFailure("sem o \"mais N\"");
                    }
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> furnaceRows() == FURNACES,
                () -> "fornalhas na página " + furnaceRows()));

        // Mostrar menos hides the extra furnaces again; the list is scrolled until its button shows.
        list.add(new DevEndToEnd.Step("máquinas: Mostrar menos", 20000L, () -> {
                    // Scrolls the opposite way, direction 1, to reach Mostrar menos; the check
                    // expects 10 - 2 = 8 furnace rows, the same count EXCEPTION hides.
                    int[] c = scrollUntil(1, () -> tabletScreen().list().machines().fewCenter(FURNACE));
                    if (c == null) {
                        throw new DevEndToEnd.StepFailure("sem o Mostrar menos");
                    }
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> furnaceRows() == FURNACES - 2,
                () -> "fornalhas na página " + furnaceRows()));
    }

    /**
     * Machine 2 is chosen again first, so the key steps start from a known selection and panel.
     */
    private static void keySteps(List<DevEndToEnd.Step> list) {
        // Choose machine 2 again, then move through the list with the arrow keys.
        list.add(chooseMachine("máquinas: de novo ", 2));
        // Down then Enter moves the choice from machine 2 to the next one, and the check confirms
        // that the panel target became machine 3.
        list.add(new DevEndToEnd.Step("máquinas: ↓ e Enter escolhem a seguinte", 20000L, () -> {
                    tabletScreen().keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
                    tabletScreen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
                },
                () -> EditTarget.machine(3).equals(panelTarget()),
                () -> "alvo " + panelTarget()));
        // Two ← collapse the furnaces' block.
        list.add(new DevEndToEnd.Step("máquinas: ← ← recolhe as fornalhas", 20000L, () -> {
                    // After two Left presses the check expects zero furnace rows and a collapsed
                    // furnace header.
                    tabletScreen().keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
                    tabletScreen().keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
                },
                () -> furnaceRows() == 0 && block(FURNACE) != null && block(FURNACE).collapsed(),
                () -> "linhas " + page().rows().size()));
        // → expands it again.
        list.add(new DevEndToEnd.Step("máquinas: → abre as fornalhas", 20000L,
                () -> tabletScreen().keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0),
                () -> furnaceRows() == FURNACES - 2 && !block(FURNACE).collapsed(),
                () -> "linhas " + page().rows().size()));
    }

    /** The same views captured in Portuguese. */
    private static void portugueseSteps(List<DevEndToEnd.Step> list) {
        // The language is switched with the Tablet closed, then the Tablet is opened again.
        list.add(closeKeeping("máquinas: fechar o Tablet para o português"));
        // The language switches while the Tablet is closed, and the next step reopens the Tablet.
        list.add(E2eSteps.language("pt_br"));
        list.add(openTablet("pt: máquinas: abrir o Tablet"));
        // The chests were left collapsed earlier and that state persists, so they are expanded
        // again before machine 2 is chosen and captured.
        list.add(new DevEndToEnd.Step("pt: máquinas: abrir os baús", 20000L, () -> {
                    int[] c = tabletScreen().list().machines().blockCenter(CHEST);
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> page().active() && block(CHEST) != null && !block(CHEST).collapsed(),
                () -> "linhas " + page().rows().size()));
        // Reselecting machine 2 opens its panel again, because the Tablet was reopened.
        list.add(chooseMachine("pt: máquinas: ", 2));
        list.add(flowingCapture("7o-tablet-maquinas-pt"));
        list.add(DevEndToEnd.clipCheck("pt: Tablet: máquinas"));
        list.add(E2eTabletSteps.listClipTooltip("pt: Tablet: máquinas"));
        E2eTabletMarkSteps.portugueseSteps(list);

        // The Networks view with groups, in Portuguese.
        list.add(E2eNetworkSectionSteps.chooseNetwork("pt: redes: "));
        // The Networks view is captured in Portuguese while that language is active.
        list.add(DevEndToEnd.capture("7p-tablet-redes-grupos-pt"));
        list.add(DevEndToEnd.clipCheck("pt: Tablet: Redes com grupos"));
        list.add(new DevEndToEnd.Step("pt: de volta à Lista", 20000L,
                () -> tabletScreen().previewTab(TabletScreen.Tab.LIST),
                () -> tabletScreen().currentTab() == TabletScreen.Tab.LIST,
                () -> "aba " + tabletScreen().currentTab()));
        // The Tablet closes again before the language goes back to en_us, and the last step
        // reopens it so later steps find a TabletScreen.
        list.add(closeKeeping("pt: máquinas: fechar o Tablet"));
        // The language returns to en_us while the Tablet is closed, mirroring the switch to pt_br.
        list.add(E2eSteps.language("en_us"));
        list.add(openTablet("máquinas: abrir o Tablet de novo"));
    }

    /**
     * Types the Router's name into the search and waits for its machines to be listed.
     */
    static DevEndToEnd.Step search(String label) {
        // The action clears any earlier list state, focuses the search box and types NAME.
        return new DevEndToEnd.Step(label + "achar o roteador pela busca", 20000L, () -> {
            TabletScreen screen = tabletScreen();
            // Clearing first means the typed text starts from an empty query.
            screen.list().clearAll();
            screen.setFocused(screen.searchBox());
            E2eUi.type(NAME);
        }, () -> {
            // While suggestions are open, the check presses Escape and returns false, so the step
            // is polled again and only reads the page once they are closed.
            if (tabletScreen().list().suggestionsOpen()) {
                // Close the suggestions with Escape before reading the page.
                tabletScreen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                return false;
            }
            TabletMachineRows page = page();
            // Passes only when the query equals NAME, the Machines view is active, there are 8
            // furnace rows, the chest header reports 3 machines, and a More row hides exactly
            // EXCEPTION (2) furnaces.
            return tabletScreen().getMenu().snapshot().query().text().equals(NAME)
                    && page.active() && furnaceRows() == 8 && block(CHEST) != null
                    && block(CHEST).machines() == 3
                    // The furnaces hidden behind "mais N".
                    && page.rows().stream()
                    .anyMatch(r -> r instanceof TabletMachineRows.More m && m.hidden() == EXCEPTION);
        }, () -> "linhas " + page().rows());
    }

    /** Choose the machine of {@code index} on the Router, opening its panel. */
    static DevEndToEnd.Step chooseMachine(String label, int index) {
        // Shared by several steps; the label prefix keeps their names apart.
        return new DevEndToEnd.Step(label + "escolher a máquina " + index, 20000L, () -> {
                    // A null centre means the machine row is scrolled out of view or missing, and
                    // the step fails with its index.
                    int[] c = tabletScreen().list().machines().machineCenter(node(), index);
                    if (c == null) {
                        throw new DevEndToEnd.StepFailure("a máquina " + index + " fora da vista");
                    }
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> node().equals(tabletScreen().list().chosen())
                        && EditTarget.machine(index).equals(panelTarget()) && stepTicks >= 4,
                () -> "alvo " + panelTarget());
    }

    /** Scrolls the list in {@code direction} until {@code area} has a centre, at most 20 times. */
    private static int @org.jetbrains.annotations.Nullable [] scrollUntil(int direction, Center area)
            throws Exception {
        // Returns the centre as soon as area yields one, or null after 20 scrolls; scrolling stops
        // early once the centre appears.
        TabletScreen screen = tabletScreen();
        // Scroll with the mouse a little below the view selector.
        int[] view = screen.list().machines().viewCenter(true);
        // The scroll point is 40 pixels below the selector centre; without a selector it stays
        // null, the loop never runs, and the first area.get() result is returned.
        int[] at = view == null ? null : new int[] {view[0], view[1] + 40};
        int[] c = area.get();
        for (int i = 0; i < 20 && c == null && at != null; i++) {
            // The horizontal amount is 0 and the vertical amount is the direction, so -1 and 1
            // scroll opposite ways.
            screen.mouseScrolled(at[0], at[1], 0, direction);
            c = area.get();
        }
        return c;
    }

    // ---- screen readers -----------------------------------------------------------------------

    /**
     * Keeps the source chest filled and captures {@code file} once the first machine shows items
     * moving and no panel notice is up.
     */
    private static DevEndToEnd.Step flowingCapture(String file) {
        // The action moves the pointer to the screen corner and clears panel notices; the check
        // then waits for a notice-free moment.
        return new DevEndToEnd.Step("captura " + file + " com os baús movendo", 20000L, () -> {
                    E2eUi.moveMouse(0, 0);
                    PanelNotices.clear();
                },
                () -> {
                    // Every poll refills the source's first four slots with 64 cobblestone and
                    // empties the sink, so the Router keeps having items to move from one to the
                    // other.
                    E2eWorld.onServer(server -> {
                        net.minecraft.world.Container from =
                                (net.minecraft.world.Container) server.overworld().getBlockEntity(source);
                        net.minecraft.world.Container to =
                                (net.minecraft.world.Container) server.overworld().getBlockEntity(sink);
                        for (int i = 0; i < 4; i++) {
                            from.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
                        }
                        to.clearContent();
                        return null;
                    });
                    // Machine index 0 is the source chest, the extracting side of the transfer.
                    TabletRows.MachineLive live = live(0);
                    // The capture is taken inside the check, only once stepTicks reaches 25, the
                    // source is MOVING with a nonzero item figure, and no notice is showing.
                    if (stepTicks >= 25 && live != null
                            && live.status() == TabletRows.MachineStatus.MOVING
                            && live.given(ResourceType.ITEM) != 0 && PanelNotices.current() == null) {
                        DevEndToEnd.capture(Minecraft.getInstance(), file);
                        return true;
                    }
                    return false;
                },
                () -> "origem " + live(0));
    }

    // ---- fixture ------------------------------------------------------------------------------

    private static DevEndToEnd.Step setUp(UUID playerId) {
        // The action runs on the server and builds the fixture, and the check waits until the node
        // index lists all twelve linked machines.
        return new DevEndToEnd.Step("máquinas: preparar", 20000L, () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    ServerLevel level = player.serverLevel();

                    // All positions are offsets from E2eWorld.chestB: the chest at +3 x with the
                    // Router directly above it, the source at +5 x and the sink at +7 x.
                    chest = E2eWorld.chestB.offset(3, 0, 0);
                    router = chest.above();
                    source = E2eWorld.chestB.offset(5, 0, 0);
                    sink = E2eWorld.chestB.offset(7, 0, 0);
                    // The list is cleared so that running setup again does not add a second set of
                    // furnace positions.
                    furnaces.clear();
                    for (BlockPos pos : List.of(chest, source, sink)) {
                        level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState()
                                .setValue(ChestBlock.FACING, Direction.SOUTH));
                    }
                    for (int i = 0; i < FURNACES; i++) {
                        // The furnaces form a row three blocks north of chestB, from x offset -2
                        // for i = 0 to +7 for i = 9.
                        BlockPos pos = E2eWorld.chestB.offset(i - 2, 0, -3);
                        furnaces.add(pos);
                        level.setBlockAndUpdate(pos, Blocks.FURNACE.defaultBlockState()
                                .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
                    }

                    // The Router is placed facing up at ELITE tier, and its block entity is then
                    // read at that position.
                    level.setBlockAndUpdate(router, ModBlocks.ROUTER.get().defaultBlockState()
                            .setValue(RouterBlock.FACING, Direction.UP)
                            .setValue(RouterBlock.TIER, RouterTier.ELITE));
                    RouterBlockEntity r = E2eWorld.router(server, router);
                    r.setName(NAME);
                    r.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
                    // Link order sets the machine indices: source 0, sink 1 and furnaces 2 to 11,
                    // which FIRST_FURNACE and the indices used below rely on.
                    r.linkMachine(source);
                    r.linkMachine(sink);
                    for (BlockPos pos : furnaces) {
                        r.linkMachine(pos);
                    }
                    // The source feeds the sink over the main network.
                    r.configureFace(EditTarget.machine(0), ResourceType.ITEM, Direction.UP,
                            PortMode.EXTRACT, 0, RedstoneMode.IGNORE, E2eWorld.mainNetwork);
                    r.configureFace(EditTarget.machine(1), ResourceType.ITEM, Direction.UP,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE, E2eWorld.mainNetwork);
                    // Index 3 is the second furnace, the one the Down-and-Enter step moves to.
                    r.renameTarget(EditTarget.machine(3), "Fundição 2");
                    // Machine 2 gets an item insert face without a network argument.
                    r.configureFace(EditTarget.machine(2), ResourceType.ITEM, Direction.UP,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    // The Router is registered in the node index as placed by the test player, so
                    // the check can find its entry.
                    NodeIndex.placedBy(r, playerId);
                    return null;
                }),
                () -> E2eWorld.onServer(server -> {
                    NodeIndex.Entry entry = NodeIndex.get(server).entry(node());
                    // Twelve remotes equals the source and sink plus ten furnaces.
                    return entry != null && entry.remotes().total() == 12;
                }),
                () -> "máquinas no índice");
    }

    /** Uses the Tablet in the main hand and waits for its screen. */
    private static DevEndToEnd.Step openTablet(String name) {
        return new DevEndToEnd.Step(name, 20000L, () -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    // Uses the item in the player's main hand, so the Tablet has to be held there
                    // for the screen to open.
                    minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
                },
                () -> Minecraft.getInstance().screen instanceof TabletScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    private static DevEndToEnd.Step closeKeeping(String name) {
        return new DevEndToEnd.Step(name, 20000L, () -> tabletScreen().onClose(),
                () -> {
                    // Closed only once the server has also dropped the Tablet's menu.
                    UUID playerId = Minecraft.getInstance().player.getUUID();
                    // The close counts as done only when the client has no screen and the server
                    // player's open menu is back to the inventory menu.
                    return Minecraft.getInstance().screen == null
                            && E2eWorld.onServer(server -> {
                        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                        return player.containerMenu == player.inventoryMenu;
                    });
                }, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    private static DevEndToEnd.Step tearDown() {
        return new DevEndToEnd.Step("máquinas: limpar", 20000L, () -> {
                    TabletScreen screen = tabletScreen();
                    // Leave the Machines view and clear the search.
                    int[] c = screen.list().machines().viewCenter(false);
                    E2eUi.click(screen, c[0], c[1]);
                    screen.list().clearAll();
                    // Unlink everything and remove the placed blocks.
                    E2eWorld.onServer(server -> {
                        ServerLevel level = server.overworld();
                        RouterBlockEntity r = E2eWorld.router(server, router);
                        r.removeRangeUpgrade();
                        // Unlinks index 0 again and again until the Router has no remote machines
                        // left.
                        while (!r.remoteMachines().machines().isEmpty()) {
                            r.unlinkMachine(0, null);
                        }
                        ((net.minecraft.world.Container) level.getBlockEntity(source)).clearContent();
                        ((net.minecraft.world.Container) level.getBlockEntity(sink)).clearContent();
                        level.removeBlock(router, false);
                        for (BlockPos pos : List.of(chest, source, sink)) {
                            level.removeBlock(pos, false);
                        }
                        for (BlockPos pos : furnaces) {
                            level.removeBlock(pos, false);
                        }
                        return null;
                    });
                },
                () -> {
                    // Teardown counts as complete only when the index entry is gone, the Machines
                    // view is inactive and the search query is empty.
                    if (E2eWorld.onServer(server -> NodeIndex.get(server).entry(node()) == null)
                            && !page().active()
                            && tabletScreen().getMenu().snapshot().query().text().isEmpty()) {
                        return true;
                    }
                    return false;
                },
                () -> "ainda em Máquinas ou no índice");
    }

    // ---- shared helpers -----------------------------------------------------------------------

    static NodeIndex.NodeKey node() {
        // Reads the router field when called, so before setup it names BlockPos.ZERO in the
        // overworld.
        return new NodeIndex.NodeKey(Level.OVERWORLD, router);
    }

    /** The Machines view rows of the open Tablet. */
    static TabletMachineRows page() throws DevEndToEnd.StepFailure {
        // Rows come from the menu's current snapshot, so every call sees the latest server update.
        return tabletScreen().getMenu().snapshot().machineRows();
    }

    /** The page's header row for block {@code id}, or {@code null} if there is none. */
    static TabletMachineRows.@org.jetbrains.annotations.Nullable Block block(ResourceLocation id)
            throws DevEndToEnd.StepFailure {
        // Returns the first header row whose block key matches id.
        for (TabletMachineRows.Row row : page().rows()) {
            if (row instanceof TabletMachineRows.Block block && block.block().equals(id)) {
                return block;
            }
        }
        return null;
    }

    /** Counts the page's rows for the Router's furnaces. */
    private static long furnaceRows() throws DevEndToEnd.StepFailure {
        // Counts unattached Machine rows with index of at least FIRST_FURNACE that belong to this
        // Router, so chests and rows from other routers are left out; with "mais N" showing, 10 -
        // 2 = 8.
        TabletMachineRows page = page();
        // m.router() is an index into page.routers().
        return page.rows().stream().filter(r ->
                r instanceof TabletMachineRows.Machine m && !m.attached() && m.index() >= FIRST_FURNACE
                        && page.routers().get(m.router()).key().equals(node())).count();
    }

    /** The live figures of the machine of {@code index} on the fixture's router. */
    private static TabletRows.@Nullable MachineLive live(int index) throws DevEndToEnd.StepFailure {
        // lives() is read by the position of a row among all Machine rows, so the counter grows
        // for every Machine row, including attached rows and rows of other routers.
        TabletMachineRows page = page();
        int machine = 0;
        for (TabletMachineRows.Row row : page.rows()) {
            if (row instanceof TabletMachineRows.Machine m) {
                if (!m.attached() && m.index() == index
                        && page.routers().get(m.router()).key().equals(node())) {
                    // If the match is, say, the third Machine row, lives().get(2) is returned, or
                    // null when lives() is shorter than that.
                    return machine < page.lives().size() ? page.lives().get(machine) : null;
                }
                machine++;
            }
        }
        return null;
    }

    /** The target of the open panel, or {@code null} without one. */
    private static @Nullable EditTarget panelTarget() throws DevEndToEnd.StepFailure {
        TabletPanelPayload panel = tabletScreen().panel();
        // Null when no panel is open, or when the panel carries no snapshot.
        return panel == null ? null : panel.snapshot().map(RouterSnapshot::target).orElse(null);
    }

    /** A screen position that may not be there yet. */
    private interface Center {
        /**
         * Returns null while the position is not yet on screen; scrollUntil keeps scrolling as
         * long as it gets null.
         */
        int @Nullable [] get() throws Exception;
    }
}
