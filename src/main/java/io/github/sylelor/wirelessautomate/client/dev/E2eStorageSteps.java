/*
 * Builds the end-to-end steps that drive the Wireless Storage blocks the way a player would:
 * moving items between two chests over a router network, using the chest screen, resizing it,
 * editing its filter, upgrading it with a card, and breaking and replacing it, then opening a Tank
 * and a Battery. Each DevEndToEnd.Step takes a name, a timeout, an action, a check that is polled
 * until it returns true, and a message for the failure report. Client code reaches server state
 * through E2eWorld.onServer. The static positions storageA and storageB are set by the first step
 * and read by every later one, so the steps must run in the order they are added. One-element
 * arrays carry mutable state between the lambdas of a step and across step groups.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.blaze3d.platform.InputConstants;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageScalarScreen;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

/** Using the storages, one block per kind, like a player would. */
final class E2eStorageSteps {
    /**
     * The private constructor stops instantiation, because the class only holds static step
     * builders.
     */
    private E2eStorageSteps() {
    }

    /**
     * This is the chest content the transfer step inserts: 12,000,000 cobblestone, 64 diamonds and
     * 1,000 dirt, so the value is 12,000,000 + 64 + 1,000 = 12,001,064. Steps that move items in
     * and out of the chest compare its total against this value to show that nothing was lost.
     */
    private static final long CHEST_TOTAL = 3L * 4L * 1_000_000L + 64L + 1_000L;

    /** Preview row of the fixed per-type limit line in the filter screen. */
    private static final int STORAGE_TYPE_ROW = -3;

    /**
     * Returns the tier one step above EMERALD, the tier the chests are placed at, so an upgrade
     * card for this tier applies to storageA. requireNonNull throws if EMERALD has no next tier,
     * so the steps fail when they are built rather than on a later null.
     */
    private static RouterTier chestUpgrade() {
        return Objects.requireNonNull(RouterTier.EMERALD.next());
    }

    /**
     * storageA is the source chest that the transfer step empties. It stays at BlockPos.ZERO until
     * that step's action runs, so only lambdas that run after it may read it.
     */
    private static BlockPos storageA = BlockPos.ZERO;
    /**
     * batteryPos is package-visible and is assigned only in the Tank and Battery preparation step.
     * It holds BlockPos.ZERO until that step runs.
     */
    static BlockPos batteryPos = BlockPos.ZERO;
    /**
     * storageB is the destination chest. Every screen, filter and break step after the transfer
     * works on this chest.
     */
    static BlockPos storageB = BlockPos.ZERO;

    /**
     * Steps for the Wireless Storage: Shift-click to the inventory, the whole
     * pile into the hand, resize follows the widgets, filter, upgrade card, and
     * breaking keeps the contents.
     */
    static void storageChestSteps(List<DevEndToEnd.Step> steps) {
        // The player UUID is read on the client while the steps are being built, so a client
        // player must already exist at this point. Server-side actions use the UUID to look up the
        // matching ServerPlayer.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // These flags are shared across step groups: index 0 is used by the upgrade-card step,
        // index 1 by the replace-after-break step, and index 2 by the Shift-click step. Each flag
        // makes a one-shot client action fire only once, even though the check that triggers it is
        // polled many times.
        boolean[] sent = new boolean[3];

        // The order matters. The transfer step places and fills both chests, the screen step opens
        // storageB, resizing and filtering need that screen open, the card step upgrades storageA,
        // and the break step removes and replaces storageB.
        chestTransferSteps(steps, playerId);
        chestScreenSteps(steps);
        chestResizeSteps(steps, playerId, sent);
        chestFilterSteps(steps);
        E2eChestUpgradeSteps.upgradeSteps(steps);
        chestCardSteps(steps, playerId, sent);
        chestBreakSteps(steps, playerId, sent);
        tankAndBatterySteps(steps, playerId);
    }

    private static void chestTransferSteps(List<DevEndToEnd.Step> steps, UUID playerId) {
        // tick[0] holds the server tick count at the end of setup. The failure message then
        // reports how many ticks the transfer has taken so far.
        long[] tick = new long[1];

        // The action clears the player's hand, places an EMERALD chest two blocks left and an
        // ULTIMATE chest two blocks right (both one block forward), fills the left chest, and puts
        // a router above each one. The check passes only when the source chest is empty and the
        // destination holds exactly CHEST_TOTAL. This step gets a 30,000 timeout instead of the
        // usual 20,000.
        steps.add(new DevEndToEnd.Step("Baú: 12 milhões de um Baú para outro", 30_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    ServerLevel level = player.serverLevel();
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    BlockPos post = player.blockPosition();
                    storageA = post.offset(-2, 0, -1);
                    storageB = post.offset(2, 0, -1);
                    level.setBlockAndUpdate(storageA, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
                            .setValue(RouterBlock.TIER, RouterTier.EMERALD));
                    level.setBlockAndUpdate(storageB, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
                            .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
                    // The contents give three item types, which the screen step checks for, and a
                    // total of CHEST_TOTAL.
                    ItemStorage items = storageChest(server, storageA).storage();
                    items.insert(new ItemStack(Items.COBBLESTONE), 12_000_000L, false);
                    items.insert(new ItemStack(Items.DIAMOND), 64L, false);
                    items.insert(new ItemStack(Items.DIRT), 1_000L, false);
                    // Each router joins the main item network. Its UP side is set to EXTRACT above
                    // storageA and to INSERT above storageB, so items flow from A to B.
                    for (BlockPos storage : List.of(storageA, storageB)) {
                        level.setBlockAndUpdate(storage.above(), ModBlocks.ROUTER.get().defaultBlockState()
                                .setValue(RouterBlock.FACING, Direction.UP)
                                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
                        RouterBlockEntity router = E2eWorld.router(server, storage.above());
                        router.setNetworkId(ResourceType.ITEM, E2eWorld.mainNetwork);
                        // The == comparison with storageA is an identity check. It works because
                        // the loop iterates over the same BlockPos objects held in storageA and
                        // storageB.
                        router.setMode(ResourceType.ITEM, Direction.UP,
                                storage == storageA ? PortMode.EXTRACT : PortMode.INSERT);
                    }
                    // The tick is recorded after setup, so the reported count covers only the
                    // transfer itself.
                    tick[0] = server.getTickCount();
                    return null;
                }),
                () -> E2eWorld.onServer(server -> storageChest(server, storageA).storage().isEmpty()
                        && storageChest(server, storageB).storage().total() == CHEST_TOTAL),
                () -> E2eWorld.onServer(server -> "A=" + storageChest(server, storageA).storage().total()
                        + " B=" + storageChest(server, storageB).storage().total()
                        + " em " + (server.getTickCount() - tick[0]) + " ticks")));
    }

    /** The screen: types, search, taking and returning by click. */
    private static void chestScreenSteps(List<DevEndToEnd.Step> steps) {
        // Opening storageB by use must produce a list screen whose view reports three types and a
        // header total of CHEST_TOTAL, which confirms the client received the transferred
        // contents.
        steps.add(new DevEndToEnd.Step("Baú: abrir a tela", 20_000L,
                () -> E2eUi.useOn(storageB),
                () -> Minecraft.getInstance().screen instanceof StorageListScreen screen
                        && screen.getMenu().view().types() == 3
                        && screen.getMenu().view().header().total() == CHEST_TOTAL,
                () -> Minecraft.getInstance().screen instanceof StorageListScreen screen
                        ? "tipos " + screen.getMenu().view().types()
                                + ", total " + screen.getMenu().view().header().total()
                        : "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(DevEndToEnd.capture("bau-1-tela"));

        // Typing "diam" in the search box should narrow the list to the single diamond entry. The
        // next three steps depend on that entry being in cell 0.
        steps.add(new DevEndToEnd.Step("Baú: busca", 20_000L,
                () -> chestScreen().searchBox().setValue("diam"),
                () -> chestScreen().shownCount() == 1,
                () -> "na lista " + chestScreen().shownCount()));
        steps.add(DevEndToEnd.capture("bau-2-busca"));

        // The action is empty; the step only waits. The check asks the screen which ingredient is
        // under the centre of cell 0, and that ingredient must be the diamond left by the search.
        steps.add(new DevEndToEnd.Step("Baú: ingrediente do JEI sob o mouse", 20_000L,
                () -> {
                },
                () -> {
                    int[] cell = chestScreen().cellCenter(0);
                    StorageListScreen.Hovered hovered = chestScreen().ingredientAt(cell[0], cell[1]);
                    return hovered != null && hovered.ingredient() instanceof ItemStack stack
                            && stack.is(Items.DIAMOND);
                },
                () -> {
                    int[] cell = chestScreen().cellCenter(0);
                    return "sob o mouse " + chestScreen().ingredientAt(cell[0], cell[1]);
                }));

        // Clicking the diamond cell should put all 64 diamonds on the cursor at once. The check
        // confirms this on both sides: the carried stack on the client and a diamond count of zero
        // in the server chest.
        steps.add(new DevEndToEnd.Step("Baú: pegar uma pilha pelo clique", 20_000L,
                () -> {
                    int[] cell = chestScreen().cellCenter(0);
                    E2eUi.click(chestScreen(), cell[0], cell[1]);
                },
                () -> chestScreen().getMenu().getCarried().is(Items.DIAMOND)
                        && chestScreen().getMenu().getCarried().getCount() == 64
                        && E2eWorld.onServer(server -> storageChest(server, storageB).storage()
                                .count(new ItemStack(Items.DIAMOND)) == 0L),
                () -> "cursor " + chestScreen().getMenu().getCarried()));
        // This click is on cell 3 instead of the diamond cell. The check requires only that the
        // cursor ends up empty and that the server total is back to CHEST_TOTAL.
        steps.add(new DevEndToEnd.Step("Baú: devolver pelo clique na lista", 20_000L,
                () -> {
                    int[] cell = chestScreen().cellCenter(3);
                    E2eUi.click(chestScreen(), cell[0], cell[1]);
                },
                () -> chestScreen().getMenu().getCarried().isEmpty()
                        && E2eWorld.onServer(server -> storageChest(server, storageB).storage().total()
                                == CHEST_TOTAL),
                () -> "cursor " + chestScreen().getMenu().getCarried()));

        // A "#c:gems" search matches by tag and should leave one entry, the diamonds.
        steps.add(new DevEndToEnd.Step("Baú: busca por tag", 20_000L,
                () -> chestScreen().searchBox().setValue("#c:gems"),
                () -> chestScreen().shownCount() == 1,
                () -> "na lista " + chestScreen().shownCount()));
        // Clearing the search should show all three types again.
        steps.add(new DevEndToEnd.Step("Baú: limpar a busca", 20_000L,
                () -> chestScreen().searchBox().setValue(""),
                () -> chestScreen().shownCount() == 3,
                () -> "na lista " + chestScreen().shownCount()));
    }

    private static void chestResizeSteps(List<DevEndToEnd.Step> steps, UUID playerId, boolean[] sent) {
        // initial holds the grid's columns and rows before any resizing. The last resize step uses
        // them to restore the default size.
        int[] initial = new int[2];

        steps.add(new DevEndToEnd.Step("Baú: aumentar pela alça (+4 colunas, +2 linhas)", 20_000L,
                () -> {
                    StorageListScreen screen = chestScreen();
                    initial[0] = screen.cols();
                    initial[1] = screen.rows();
                    // The grip is dragged by 36 and 18 pixels, and the check expects exactly four
                    // more columns and two more rows. It also expects the inventory slots to move
                    // with the grid.
                    E2eUi.dragGrip(screen, 4 * 9, 2 * 9);
                },
                () -> chestScreen().cols() == initial[0] + 4
                        && chestScreen().rows() == initial[1] + 2
                        && inventoryFollows(chestScreen()),
                () -> "grade " + chestScreen().cols() + "x" + chestScreen().rows()
                        + ", antes " + initial[0] + "x" + initial[1]));
        steps.add(DevEndToEnd.capture("bau-6-maior"));

        // The server puts 5 emeralds in inventory slot 9, the first main-inventory slot after the
        // hotbar. The check finds the menu slot that maps to that inventory slot and Shift-clicks
        // it into the chest.
        steps.add(new DevEndToEnd.Step("Baú: Shift + clique no inventário na posição nova", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    server.getPlayerList().getPlayer(playerId)
                            .getInventory().setItem(9, new ItemStack(Items.EMERALD, 5));
                    return null;
                }),
                () -> {
                    StorageListScreen screen = chestScreen();
                    Slot slot = screen.getMenu().slots.stream()
                            .filter(s -> s.getContainerSlot() == 9).findFirst().orElseThrow();
                    // The click waits until the emeralds show up in the client-side slot, because
                    // clicking before the server's change has synced would move nothing. After
                    // that, sent[2] keeps the click from repeating on later polls.
                    if (!sent[2]) {
                        if (!slot.getItem().is(Items.EMERALD)) return false;
                        sent[2] = true;
                        // QUICK_MOVE with button 0 is a Shift-click. It is sent through the game
                        // mode so the server handles it the same way as a real player click.
                        Minecraft.getInstance().gameMode.handleInventoryMouseClick(
                                screen.getMenu().containerId, slot.index, 0,
                                ClickType.QUICK_MOVE,
                                Minecraft.getInstance().player);
                    }
                    // The step passes once the server chest counts exactly 5 emeralds. The break
                    // step later expects those same 5 items, on top of CHEST_TOTAL.
                    return E2eWorld.onServer(server -> storageChest(server, storageB).storage()
                            .count(new ItemStack(Items.EMERALD)) == 5L);
                },
                () -> E2eWorld.onServer(server -> "esmeraldas no Baú "
                        + storageChest(server, storageB).storage().count(new ItemStack(Items.EMERALD)))));

        // A drag of -720 pixels on both axes goes far past any grid size, so the grid must stop at
        // its minimum of 9 columns by 3 rows, with the inventory still following.
        steps.add(new DevEndToEnd.Step("Baú: diminuir até o mínimo pela alça", 20_000L,
                () -> E2eUi.dragGrip(chestScreen(), -80 * 9, -80 * 9),
                () -> chestScreen().cols() == 9 && chestScreen().rows() == 3
                        && inventoryFollows(chestScreen()),
                () -> "grade " + chestScreen().cols() + "x" + chestScreen().rows()));
        steps.add(DevEndToEnd.capture("bau-7-minimo"));
        // The grid returns from the 9x3 minimum using the same 9 pixels per column or row as
        // before. For example, if the grid started 13 columns wide, the horizontal drag is (13 -
        // 9) * 9 = 36 pixels.
        steps.add(new DevEndToEnd.Step("Baú: tamanho padrão de volta", 20_000L,
                () -> E2eUi.dragGrip(chestScreen(),
                        (initial[0] - 9) * 9, (initial[1] - 3) * 9),
                () -> chestScreen().cols() == initial[0] && chestScreen().rows() == initial[1],
                () -> "grade " + chestScreen().cols() + "x" + chestScreen().rows()));
    }

    /**
     * Private field of the EditBox, read by reflection: where the text
     * currently shows from.
     */
    private static int displayPos(EditBox box) {
        // The field is read by name through reflection. If the lookup or the read fails, the
        // method returns -1, which can never equal the 0 that the reopen check expects, so the
        // step fails instead of throwing.
        try {
            Field field = EditBox.class.getDeclaredField("displayPos");
            field.setAccessible(true);
            return field.getInt(box);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    private static void chestFilterSteps(List<DevEndToEnd.Step> steps) {
        // The search is set to "diam" before the filter opens. A later step checks that the search
        // is empty again after coming back, once there are four types.
        steps.add(new DevEndToEnd.Step("Baú: abrir o filtro de entrada", 20_000L,
                () -> {
                    chestScreen().searchBox().setValue("diam");
                    E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                            Component.translatable("gui.wirelessautomate.storage.filter")),
                            "botão Filtro"));
                },
                () -> Minecraft.getInstance().screen instanceof FilterScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(DevEndToEnd.capture("bau-3-filtro"));

        steps.add(new DevEndToEnd.Step("Baú: filtro, escolher a linha fixa", 20_000L,
                () -> {
                    // Clicking the fixed preview row at STORAGE_TYPE_ROW should show the per-type
                    // limit field. The next step edits that field.
                    int[] tip = E2eFilterSteps.filterScreen().previewEntryCenter(STORAGE_TYPE_ROW);
                    E2eUi.click(Minecraft.getInstance().screen, tip[0], tip[1]);
                }, () -> E2eFilterSteps.filterScreen().typeLimitBox().isVisible(),
                () -> "campo do limite por tipo escondido"));

        // The step clicks into the field, types 500 and presses Enter. The check needs the server
        // filter's typeLimit to become 500 and the field to still show "500".
        steps.add(new DevEndToEnd.Step("Baú: filtro, limite por tipo digitado", 20_000L,
                () -> {
                    EditBox box = E2eFilterSteps.filterScreen().typeLimitBox();
                    E2eUi.click(Minecraft.getInstance().screen, box.getX() + 2, box.getY() + 2);
                    E2eUi.type("500");
                    E2eFilterSteps.filterScreen().keyPressed(InputConstants.KEY_RETURN, 0, 0);
                },
                () -> E2eWorld.onServer(server -> storageChest(server, storageB)
                        .filter().typeLimit() == 500L)
                        && E2eFilterSteps.filterScreen().typeLimitBox().getValue().equals("500"),
                () -> "no servidor " + E2eWorld.onServer(server -> storageChest(server, storageB)
                        .filter().typeLimit()) + ", no campo '"
                        + E2eFilterSteps.filterScreen().typeLimitBox().getValue() + "'"));

        // Switching to the Tags tab must also focus the tag search box, because the next step
        // types without clicking.
        steps.add(new DevEndToEnd.Step("Baú: filtro, aba Tags", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.tab.tags")),
                        "aba Tags")),
                () -> E2eFilterSteps.filterScreen().tab() == FilterScreen.Tab.TAGS
                        && E2eFilterSteps.filterScreen().tagSearchBox().isFocused()
                        && E2eFilterSteps.filterScreen().tagSearchBox().isVisible(),
                () -> "aba " + E2eFilterSteps.filterScreen().tab()));

        // The typed "stones" lands in the tag search box only because the previous step left it
        // focused. The candidate list must then include "#c:stones".
        steps.add(new DevEndToEnd.Step("Baú: filtro, buscar a tag", 20_000L,
                () -> E2eUi.type("stones"),
                () -> E2eFilterSteps.filterScreen().candidateLabels().contains("#c:stones"),
                () -> "linhas " + E2eFilterSteps.filterScreen().candidateLabels()));

        // The row index comes from the label's position in the candidate list, which the previous
        // step guaranteed is present. Marking the row must leave exactly that one label checked
        // and must enable the Add button.
        steps.add(new DevEndToEnd.Step("Baú: filtro, marcar a tag", 20_000L,
                () -> {
                    int[] row = E2eFilterSteps.filterScreen()
                            .candidateCenter(E2eFilterSteps.filterScreen().candidateLabels().indexOf("#c:stones"));
                    E2eUi.click(Minecraft.getInstance().screen, row[0], row[1]);
                },
                () -> E2eFilterSteps.filterScreen().checkedLabels().equals(List.of("#c:stones"))
                        && E2eUi.find(E2eUi.byMessage(
                                Component.translatable("gui.wirelessautomate.filter.tags.add.action")))
                                    instanceof AbstractWidget button && button.active,
                () -> "marcadas " + E2eFilterSteps.filterScreen().checkedLabels()));

        // Adding the checked tag should create exactly one filter entry. It is checked both in the
        // server block entity and in the client menu's view of the filter.
        steps.add(new DevEndToEnd.Step("Baú: filtro, adicionar a tag", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.tags.add.action")),
                        "Adicionar")),
                () -> E2eWorld.onServer(server -> storageChest(server, storageB)
                        .filter().entries().size() == 1)
                        && E2eFilterSteps.filterScreen().getMenu().view().filter()
                                .entries().size() == 1,
                () -> "no servidor " + E2eWorld.onServer(server -> storageChest(server, storageB)
                        .filter().entries().toString())));

        steps.add(new DevEndToEnd.Step("Baú: filtro, aba Entrada", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.tab.entry")),
                        "aba Entrada")),
                () -> E2eFilterSteps.filterScreen().tab() == FilterScreen.Tab.ENTRY,
                () -> "aba " + E2eFilterSteps.filterScreen().tab()));

        // This step only selects entry 0, the tag entry just added, so the stock field is shown
        // for it. The check always passes.
        steps.add(new DevEndToEnd.Step("Baú: filtro, escolher a entrada", 20_000L,
                () -> {
                    int[] row = E2eFilterSteps.filterScreen().previewEntryCenter(0);
                    E2eUi.click(Minecraft.getInstance().screen, row[0], row[1]);
                },
                () -> true, () -> ""));
        steps.add(DevEndToEnd.capture("bau-3b-filtro-entrada"));

        // The entry limit 64 is typed without Enter, and only the field's text is checked. A later
        // step confirms that Back saved it.
        steps.add(new DevEndToEnd.Step("Baú: filtro, digitar o limite da entrada sem Enter", 20_000L,
                () -> {
                    EditBox box = E2eFilterSteps.filterScreen().stockBox();
                    E2eUi.click(Minecraft.getInstance().screen, box.getX() + 2, box.getY() + 2);
                    E2eUi.type("64");
                },
                () -> E2eFilterSteps.filterScreen().stockBox().getValue().equals("64"),
                () -> "campo '" + E2eFilterSteps.filterScreen().stockBox().getValue() + "'"));

        steps.add(new DevEndToEnd.Step("Baú: filtro, escolher a linha fixa", 20_000L,
                () -> {
                    int[] tip = E2eFilterSteps.filterScreen().previewEntryCenter(STORAGE_TYPE_ROW);
                    E2eUi.click(Minecraft.getInstance().screen, tip[0], tip[1]);
                }, () -> E2eFilterSteps.filterScreen().typeLimitBox().isVisible(),
                () -> "campo do limite por tipo escondido"));
        // Before this step the field holds "500". After clearing it, "777" is typed without
        // pressing Enter.
        steps.add(new DevEndToEnd.Step("Baú: filtro, digitar o limite por tipo sem Enter", 20_000L,
                () -> {
                    EditBox box = E2eFilterSteps.filterScreen().typeLimitBox();
                    E2eUi.click(Minecraft.getInstance().screen, box.getX() + 2, box.getY() + 2);
                    // End, then three Backspaces clear the old value.
                    E2eFilterSteps.filterScreen().keyPressed(InputConstants.KEY_END, 0, 0);
                    for (int i = 0; i < 3; i++) {
                        E2eFilterSteps.filterScreen().keyPressed(InputConstants.KEY_BACKSPACE, 0, 0);
                    }
                    E2eUi.type("777");
                }, () -> E2eFilterSteps.filterScreen().typeLimitBox().getValue().equals("777"),
                () -> "campo '" + E2eFilterSteps.filterScreen().typeLimitBox().getValue() + "'"));

        // Clicking Back must return to the chest's list screen.
        steps.add(new DevEndToEnd.Step("Baú: voltar do filtro", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.back")), "Voltar")),
                () -> Minecraft.getInstance().screen instanceof StorageListScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // The action is empty. The check reads the server filter and requires typeLimit 777 and a
        // stock of 64 on the first entry. Both values were typed without Enter, so they reached
        // the server only through Back.
        steps.add(new DevEndToEnd.Step("Baú: o Voltar salvou o que foi digitado sem Enter", 20_000L,
                () -> {
                },
                () -> E2eWorld.onServer(server -> storageChest(server, storageB).filter().typeLimit() == 777L
                        && storageChest(server, storageB).filter().entries().getFirst().stock() == 64L),
                () -> "no servidor " + E2eWorld.onServer(server ->
                        storageChest(server, storageB).filter().typeLimit() + " "
                                + storageChest(server, storageB).filter().entries())));
        // Reopening the filter must load the saved per-type limit into the field as "777".
        steps.add(new DevEndToEnd.Step("Baú: reabrir o filtro mostra o que foi salvo", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.storage.filter")), "botão Filtro")),
                () -> Minecraft.getInstance().screen instanceof FilterScreen
                        && E2eFilterSteps.filterScreen().typeLimitBox().getValue().equals("777"),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // Selecting entry 0 again must fill the stock field with the saved 64.
        steps.add(new DevEndToEnd.Step("Baú: a entrada mostra o limite salvo", 20_000L,
                () -> {
                    int[] row = E2eFilterSteps.filterScreen().previewEntryCenter(0);
                    E2eUi.click(Minecraft.getInstance().screen, row[0], row[1]);
                }, () -> E2eFilterSteps.filterScreen().stockBox().getValue().equals("64"),
                () -> "campo '" + E2eFilterSteps.filterScreen().stockBox().getValue() + "'"));
        steps.add(new DevEndToEnd.Step("Baú: voltar do filtro de novo", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.back")), "Voltar")),
                () -> Minecraft.getInstance().screen instanceof StorageListScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // The filter is reopened a third time, and the next steps append a digit to the existing
        // limit instead of replacing it.
        steps.add(new DevEndToEnd.Step("Baú: reabrir e acrescentar um dígito ao limite por tipo", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.storage.filter")), "botão Filtro")),
                () -> Minecraft.getInstance().screen instanceof FilterScreen
                        && E2eFilterSteps.filterScreen().typeLimitBox().getValue().equals("777"),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(new DevEndToEnd.Step("Baú: filtro, escolher a linha fixa", 20_000L,
                () -> {
                    int[] tip = E2eFilterSteps.filterScreen().previewEntryCenter(STORAGE_TYPE_ROW);
                    E2eUi.click(Minecraft.getInstance().screen, tip[0], tip[1]);
                }, () -> E2eFilterSteps.filterScreen().typeLimitBox().isVisible(),
                () -> "campo do limite por tipo escondido"));
        // The step clicks near the right end of the field and presses End, so the typed 2 goes
        // after "777" and gives "7772".
        steps.add(new DevEndToEnd.Step("Baú: digitar 2 no fim do campo", 20_000L,
                () -> {
                    EditBox box = E2eFilterSteps.filterScreen().typeLimitBox();
                    E2eUi.click(Minecraft.getInstance().screen,
                            box.getX() + box.getWidth() - 2, box.getY() + 2);
                    E2eFilterSteps.filterScreen().keyPressed(InputConstants.KEY_END, 0, 0);
                    E2eUi.type("2");
                }, () -> E2eFilterSteps.filterScreen().typeLimitBox().getValue().equals("7772"),
                () -> "campo '" + E2eFilterSteps.filterScreen().typeLimitBox().getValue() + "'"));
        // Going Back with the appended digit must store 7772 on the server.
        steps.add(new DevEndToEnd.Step("Baú: Voltar com o dígito acrescentado", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.back")), "Voltar")),
                () -> Minecraft.getInstance().screen instanceof StorageListScreen
                        && E2eWorld.onServer(server -> storageChest(server, storageB).filter().typeLimit() == 7772L),
                () -> "no servidor "
                        + E2eWorld.onServer(server -> storageChest(server, storageB).filter().typeLimit())));
        // After reopening, the field must show "7772" and its private displayPos must be 0, which
        // means the text is drawn from its first character.
        steps.add(new DevEndToEnd.Step(
                "Baú: reabrir mostra o número inteiro, sem rolagem", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.storage.filter")), "botão Filtro")),
                () -> Minecraft.getInstance().screen instanceof FilterScreen
                        && E2eFilterSteps.filterScreen().typeLimitBox().getValue().equals("7772")
                        && displayPos(E2eFilterSteps.filterScreen().typeLimitBox()) == 0,
                () -> "campo '" + E2eFilterSteps.filterScreen().typeLimitBox().getValue()
                        + "', rolagem " + displayPos(E2eFilterSteps.filterScreen().typeLimitBox())));
        steps.add(DevEndToEnd.capture("bau-3c-filtro-reaberto"));

        // A wheel over the amount steps it.
        steps.add(new DevEndToEnd.Step("Baú: filtro, escolher a linha fixa para a roda", 20_000L,
                () -> {
                    // The fixed row is selected again so the per-type limit field is visible under
                    // the mouse for the scroll step.
                    int[] tip = E2eFilterSteps.filterScreen().previewEntryCenter(STORAGE_TYPE_ROW);
                    E2eUi.click(Minecraft.getInstance().screen, tip[0], tip[1]);
                }, () -> E2eFilterSteps.filterScreen().typeLimitBox().isVisible(),
                () -> "campo do limite por tipo escondido"));
        // Three upward scroll notches and one downward notch over the field should take the value
        // from 7772 to 7772 + 3 - 1 = 7774. The check needs 7774 both on the server and in the
        // field, without Back or Enter.
        steps.add(new DevEndToEnd.Step("Baú: a roda sobre o campo sobe três e desce um", 20_000L,
                () -> {
                    EditBox box = E2eFilterSteps.filterScreen().typeLimitBox();
                    for (int i = 0; i < 3; i++) {
                        E2eFilterSteps.filterScreen().mouseScrolled(
                                box.getX() + 4, box.getY() + 2, 0.0, 1.0);
                    }
                    E2eFilterSteps.filterScreen().mouseScrolled(
                            box.getX() + 4, box.getY() + 2, 0.0, -1.0);
                },
                () -> E2eWorld.onServer(server -> storageChest(server, storageB).filter().typeLimit() == 7774L)
                        && E2eFilterSteps.filterScreen().typeLimitBox().getValue().equals("7774"),
                () -> "no servidor "
                        + E2eWorld.onServer(server -> storageChest(server, storageB).filter().typeLimit())
                        + ", no campo '" + E2eFilterSteps.filterScreen().typeLimitBox().getValue() + "'"));
        // Leaving the filter again must bring back the chest list screen.
        steps.add(new DevEndToEnd.Step("Baú: voltar do filtro pela terceira vez", 20_000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.back")), "Voltar")),
                () -> Minecraft.getInstance().screen instanceof StorageListScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // After coming back, the search must be empty and the list must show four entries: the
        // three original types plus the emeralds added by the Shift-click step.
        steps.add(new DevEndToEnd.Step("Baú: a busca volta vazia", 20_000L,
                () -> {
                },
                () -> chestScreen().searchBox().getValue().isEmpty() && chestScreen().shownCount() == 4,
                () -> "busca '" + chestScreen().searchBox().getValue()
                        + "', na lista " + chestScreen().shownCount()));

        // With Shift held, the diamonds running out must not move their place.
        int[] locked = {-1};
        // The action records the diamond's index in the shown list, using the last match if
        // several were found. It then sets the test Shift flag, reads shownCount while the
        // diamonds are still present, and extracts all 64 diamonds on the server. The check
        // expects the view to report three types while the list still shows four entries, with the
        // diamond at the same index and an amount of 0.
        steps.add(new DevEndToEnd.Step("Baú: Shift trava a ordem (o tipo que acaba fica no lugar)", 20_000L,
                () -> {
                    StorageListScreen screen = chestScreen();
                    for (int i = 0; i < screen.shownCount(); i++) {
                        if (screen.shownKey(i) instanceof ItemStack stack && stack.is(Items.DIAMOND)) {
                            locked[0] = i;
                        }
                    }
                    StorageListScreen.e2eShift = true;
                    screen.shownCount();
                    E2eWorld.onServer(server -> storageChest(server, storageB).storage()
                            .extract(new ItemStack(Items.DIAMOND), 64L, false));
                },
                () -> chestScreen().getMenu().view().types() == 3
                        && chestScreen().shownCount() == 4
                        && chestScreen().shownKey(locked[0]) instanceof ItemStack stack
                                && stack.is(Items.DIAMOND)
                        && chestScreen().shownAmount(locked[0]) == 0L,
                () -> "tipos " + chestScreen().getMenu().view().types()
                        + ", na lista " + chestScreen().shownCount()
                        + ", diamante em " + locked[0]));
        // Clearing the Shift flag and putting the 64 diamonds back must give four types and four
        // shown entries again.
        steps.add(new DevEndToEnd.Step("Baú: soltar o Shift reordena", 20_000L,
                () -> {
                    StorageListScreen.e2eShift = false;
                    E2eWorld.onServer(server -> storageChest(server, storageB).storage()
                            .insert(new ItemStack(Items.DIAMOND), 64L, false));
                },
                () -> chestScreen().getMenu().view().types() == 4 && chestScreen().shownCount() == 4,
                () -> "tipos " + chestScreen().getMenu().view().types()
                        + ", na lista " + chestScreen().shownCount()));
        steps.add(E2eSteps.close("Baú: fechar"));
    }

    private static void chestCardSteps(
            List<DevEndToEnd.Step> steps, UUID playerId, boolean[] sent) {
        // wrongThrown makes the card use happen only once. wrongAt records the step tick at which
        // it happened, so the check can wait a fixed interval after it.
        boolean[] wrongThrown = new boolean[1];
        int[] wrongAt = new int[1];

        // The card targets chestUpgrade() but carries BASIC as its origin, while storageA is
        // EMERALD, so using it must change nothing. The check first waits until the client's hand
        // shows the card item, and only then uses it on storageA.
        steps.add(new DevEndToEnd.Step("Baú: cartão de outra origem é recusado", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    server.getPlayerList().getPlayer(playerId).setItemInHand(
                            InteractionHand.MAIN_HAND,
                            TierCoreItem.card(chestUpgrade(), RouterTier.BASIC));
                    return null;
                }),
                () -> {
                    ItemStack hand = Minecraft.getInstance().player.getMainHandItem();
                    if (!hand.is(ModItems.TIER_CORES.get(chestUpgrade()).get())) return false;
                    if (!wrongThrown[0]) {
                        wrongThrown[0] = true;
                        wrongAt[0] = DevEndToEnd.stepTicks;
                        E2eUi.useOn(storageA);
                    }
                    // The rejection is the absence of an event: wait for the
                    // time the event would have had to arrive, then verify
                    // nothing happened and nothing was consumed.
                    return DevEndToEnd.stepTicks - wrongAt[0] >= 10
                            && E2eWorld.onServer(server -> {
                                ItemStack held = server.getPlayerList().getPlayer(playerId).getMainHandItem();
                                return server.overworld().getBlockState(storageA).getValue(RouterBlock.TIER)
                                        == RouterTier.EMERALD
                                        && held.getCount() == 1
                                        && TierCoreItem.origin(held) == RouterTier.BASIC;
                            });
                },
                () -> E2eWorld.onServer(server -> "tier "
                        + server.overworld().getBlockState(storageA).getValue(RouterBlock.TIER)
                        + ", mão " + server.getPlayerList().getPlayer(playerId).getMainHandItem())));

        // This card's origin is EMERALD, matching storageA. Using it once, guarded by sent[0],
        // must raise the block's TIER state to chestUpgrade().
        steps.add(new DevEndToEnd.Step("Baú: Cartão de Upgrade no bloco", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    server.getPlayerList().getPlayer(playerId).setItemInHand(
                            InteractionHand.MAIN_HAND,
                            TierCoreItem.card(chestUpgrade(), RouterTier.EMERALD));
                    return null;
                }),
                () -> {
                    ItemStack hand = Minecraft.getInstance().player.getMainHandItem();
                    // The use waits until the client hand holds the card item with the EMERALD
                    // origin. Without this, the click could go out with the previous step's BASIC
                    // card still in hand.
                    if (!hand.is(ModItems.TIER_CORES.get(chestUpgrade()).get())
                            || TierCoreItem.origin(hand) != RouterTier.EMERALD) {
                        return false;
                    }
                    if (!sent[0]) {
                        sent[0] = true;
                        E2eUi.useOn(storageA);
                    }
                    return E2eWorld.onServer(server -> server.overworld()
                            .getBlockState(storageA).getValue(RouterBlock.TIER) == chestUpgrade());
                },
                () -> E2eWorld.onServer(server -> "tier "
                        + server.overworld().getBlockState(storageA).getValue(RouterBlock.TIER))));
    }

    private static void chestBreakSteps(List<DevEndToEnd.Step> steps, UUID playerId, boolean[] sent) {
        // The router above storageB is removed without drops, and the chest itself with drops.
        // Exactly one chest item must be found in the area around storageB, otherwise the action
        // throws with the count found.
        steps.add(new DevEndToEnd.Step("Baú: quebrar e recolocar com o conteúdo", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    ServerLevel level = player.serverLevel();
                    level.destroyBlock(storageB.above(), false);
                    level.destroyBlock(storageB, true);
                    // inflate(2.0) grows the one-block box by two blocks on each side, so the
                    // search covers a 5x5x5 region centred on storageB.
                    List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(storageB).inflate(2.0),
                            item -> item.getItem().is(ModItems.STORAGE_CHEST.get()));
                    if (drops.size() != 1) {
                        throw new IllegalStateException("Baús no chão: " + drops.size());
                    }
                    // A copy of the dropped stack goes into the hand and the entity is discarded,
                    // so the chest cannot also be picked up from the ground.
                    player.setItemInHand(InteractionHand.MAIN_HAND, drops.get(0).getItem().copy());
                    drops.get(0).discard();
                    return null;
                }),
                () -> {
                    // Placement waits until the client sees the chest item in hand, and then
                    // happens once, guarded by sent[1].
                    if (!Minecraft.getInstance().player.getMainHandItem().is(ModItems.STORAGE_CHEST.get())) return false;
                    if (!sent[1]) {
                        sent[1] = true;
                        BlockPos floor = storageB.below();
                        // The hit point is the centre of the block below storageB raised by half a
                        // block, which is its top face. Using the item there places the chest back
                        // at storageB.
                        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0),
                                Direction.UP, floor, false);
                        Minecraft.getInstance().gameMode.useItemOn(Minecraft.getInstance().player,
                                InteractionHand.MAIN_HAND, hit);
                    }
                    // The contents survived, the five emeralds included.
                    return E2eWorld.onServer(server -> server.overworld().getBlockEntity(storageB)
                            instanceof StorageChestBlockEntity chest
                            && chest.storage().total() == CHEST_TOTAL + 5L);
                },
                () -> E2eWorld.onServer(server -> server.overworld().getBlockEntity(storageB)
                        instanceof StorageChestBlockEntity chest
                                ? "total " + chest.storage().total()
                                : "sem Baú em " + storageB.toShortString())));
        steps.add(DevEndToEnd.capture("bau-4-tooltip-mao"));

        // The upgrade card steps from E2eUpgradeCardSteps run here, after the chest has been
        // broken and replaced and before the overview capture.
        E2eUpgradeCardSteps.upgradeCardSteps(steps);

        // The action empties the hand and places a new router above storageB, which replaces the
        // one destroyed in the break step. It then moves the player to a spot two blocks east and
        // four blocks south of storageA. Yaw 180 faces north, back toward the chests, and pitch 25
        // tilts the view downward.
        steps.add(new DevEndToEnd.Step("Baú: olhar os blocos", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    ServerLevel level = player.serverLevel();
                    level.setBlockAndUpdate(storageB.above(), ModBlocks.ROUTER.get().defaultBlockState()
                            .setValue(RouterBlock.FACING, Direction.UP)
                            .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
                    BlockPos look = storageA.offset(2, 0, 4);
                    player.teleportTo(level, look.getX() + 0.5, look.getY(),
                            look.getZ() + 0.5, 180.0F, 25.0F);
                    return null;
                }),
                () -> DevEndToEnd.stepTicks >= 20, // the chunk finishes drawing
                () -> "esperando o chunk desenhar"));
        steps.add(DevEndToEnd.capture("bau-5-blocos"));
    }

    private static void tankAndBatterySteps(List<DevEndToEnd.Step> steps, UUID playerId) {
        // around holds the tank and battery positions. They are null until the preparation action
        // runs on the server, so every later lambda must read them at run time.
        BlockPos[] around = new BlockPos[2];

        // The positions are relative to wherever the player stands when this action runs, which is
        // the spot set by the overview step. The tank is one block left and the battery one block
        // right, both two blocks forward.
        steps.add(new DevEndToEnd.Step("Tanque e Bateria: preparar", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    ServerLevel level = player.serverLevel();
                    BlockPos post = player.blockPosition();
                    around[0] = post.offset(-1, 0, -2);
                    around[1] = post.offset(1, 0, -2);
                    level.setBlockAndUpdate(around[0], ModBlocks.STORAGE.get(StorageKind.TANK).get()
                            .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.EMERALD));
                    level.setBlockAndUpdate(around[1], ModBlocks.STORAGE.get(StorageKind.BATTERY).get()
                            .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.EMERALD));
                    batteryPos = around[1];
                    // These casts assume the blocks just placed created the matching block entity
                    // types. If not, the action fails here with an exception.
                    StorageTankBlockEntity tank = (StorageTankBlockEntity) level.getBlockEntity(around[0]);
                    // Water and lava give the tank two fluid types, which the screen check
                    // expects. The FluidStack carries amount 1 and serves only to say which fluid
                    // is meant; the amounts come from the second argument.
                    tank.storage().insert(new FluidStack(Fluids.WATER, 1), 80_000_000L, false);
                    tank.storage().insert(new FluidStack(Fluids.LAVA, 1), 48_000_000L, false);
                    StorageBatteryBlockEntity battery = (StorageBatteryBlockEntity)
                            level.getBlockEntity(around[1]);
                    // 2 * 160,000,000 = 320,000,000 units are stored. The Battery screen check
                    // compares against that same product.
                    battery.store().insert(2L * 160_000_000L, false);
                    return null;
                }),
                () -> {
                    // The check waits until the client sees both storage blocks. useOn is aimed at
                    // these positions next, and before the client has the blocks it would hit
                    // nothing.
                    net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
                    return level != null
                            && level.getBlockState(around[0]).getBlock() instanceof StorageBlock
                            && level.getBlockState(around[1]).getBlock() instanceof StorageBlock;
                }, () -> "blocos no cliente"));

        // Opening the tank must give a list screen with two types, one for water and one for lava.
        steps.add(new DevEndToEnd.Step("Tanque: abrir a tela", 20_000L,
                () -> E2eUi.useOn(around[0]),
                () -> Minecraft.getInstance().screen instanceof StorageListScreen screen
                        && screen.getMenu().view().types() == 2,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(DevEndToEnd.capture("tanque-1-tela"));
        // The action is empty. The check needs the ingredient under the first cell of the tank
        // screen to be a FluidStack.
        steps.add(new DevEndToEnd.Step("Tanque: ingrediente do JEI sob o mouse", 20_000L,
                () -> {
                },
                () -> Minecraft.getInstance().screen instanceof StorageListScreen screen
                        && screen.ingredientAt(screen.cellCenter(0)[0], screen.cellCenter(0)[1])
                                instanceof StorageListScreen.Hovered hovered
                        && hovered.ingredient() instanceof FluidStack,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(E2eSteps.close("Tanque: fechar"));

        // The Battery uses the scalar screen. received() must be true before stored() is compared,
        // so the screen has to have its data before the value can match.
        steps.add(new DevEndToEnd.Step("Bateria: abrir a tela", 20_000L,
                () -> E2eUi.useOn(around[1]),
                () -> Minecraft.getInstance().screen instanceof StorageScalarScreen screen
                        && screen.getMenu().received()
                        && screen.getMenu().stored() == 2L * 160_000_000L,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(DevEndToEnd.capture("bateria-1-tela"));
        steps.add(E2eSteps.close("Bateria: fechar"));

        // The source Tank exists only with its optional mod present.
        if (StorageKind.SOURCE_TANK.loaded()) {
            E2eSourceTankSteps.scalarSourceSteps(steps, () -> around[1].offset(2, 0, 0));
        }
    }

    /**
     * Did the inventory move with the grid? The slots are read from the menu,
     * so this checks where they actually are: the first one centred on the
     * grid, the panel centred in the screen, the inventory inside the panel.
     */
    private static boolean inventoryFollows(StorageListScreen screen) {
        // Container slot 9 is the first main-inventory slot, and its position is used to locate
        // the whole player inventory.
        Slot first = screen.getMenu().slots.stream()
                .filter(s -> s.getContainerSlot() == 9).findFirst().orElseThrow();
        int slotX = first.x + 81 - 1; // middle of a row of nine 18-pixel slots
        // The panel includes the upgrade panels on each side. For example, with extraLeft 20,
        // xSize 200 and extraRight 0, the panel is 220 pixels wide, starts 20 pixels left of
        // guiLeft, and its centre must be within 1 pixel of the screen's centre.
        int panelLeft = screen.getGuiLeft() - screen.upgradePanels().extraLeft();
        int panelWidth = screen.upgradePanels().extraLeft() + screen.getXSize()
                + screen.upgradePanels().extraRight();
        // The vertical test ignores the upgrade panels and centres only the main GUI, using guiTop
        // plus half of ySize.
        boolean centered = Math.abs(panelLeft + panelWidth / 2 - screen.width / 2) <= 1
                && Math.abs(screen.getGuiTop() + screen.getYSize() / 2 - screen.height / 2) <= 1;
        // the panel inside the screen, and the inventory inside the panel
        boolean scaled = centered
                && Math.abs(slotX - screen.getXSize() / 2) <= 1
                && first.y + 54 + 4 + 18 + 8 + 8 >= screen.getYSize() - 8;
        return scaled;
    }

    /**
     * The check lambdas use this to get the open chest screen. If another screen, or none, is
     * open, it throws StepFailure naming that screen, instead of returning null.
     */
    private static StorageListScreen chestScreen() throws DevEndToEnd.StepFailure {
        if (Minecraft.getInstance().screen instanceof StorageListScreen screen) {
            return screen;
        }
        throw new DevEndToEnd.StepFailure("a tela do Baú não está aberta: "
                + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    /**
     * Returns the chest block entity in the overworld at the given position. It throws
     * IllegalStateException with the position if the block there has no chest block entity, for
     * example right after the chest is broken.
     */
    private static StorageChestBlockEntity storageChest(MinecraftServer server, BlockPos pos) {
        if (server.overworld().getBlockEntity(pos) instanceof StorageChestBlockEntity chest) {
            return chest;
        }
        throw new IllegalStateException("sem Baú Wireless em " + pos.toShortString());
    }
}
