/*
 * Builds the end-to-end test phase for a storage chest's upgrade panels as a list of
 * DevEndToEnd.Step objects, each holding an action, a check that ends the step and a text for a
 * failure, and runs none of them while building. upgradeSteps places and stocks the chest once. It
 * then adds the same panel walk in the default theme and, through E2eVariants, again in the dark
 * theme and in Portuguese, and ends by removing the chest. The panel walk is panels, with
 * pickerSteps, absentSteps and variantSteps called from it. Client-side checks go through the
 * screen and panels helpers, and server-side checks go through E2eWorld.onServer with chest, rules
 * and openMenu. The static chestPos and themeBefore are written by one step's action and read by
 * later steps, so the steps only work when run in the order they were added.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.client.storage.upgrade.UpgradePanels;
import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestUpgrades;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChain;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChains;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;
import io.github.sylelor.wirelessautomate.storage.upgrade.VariantGroup;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.lwjgl.glfw.GLFW;

/**
 * Os painéis de upgrade do Baú: a Mesa que abre com o Baú, a aba que abre,
 * esconde e traz de volta a Compactação, o seletor de alvo, a linha ausente e
 * as variantes da prata.
 */
final class E2eChestUpgradeSteps {

    private E2eChestUpgradeSteps() {
    }

    /**
     * Set by the prepare step's action, not while the list is built, which is why every lambda
     * reads this field when it runs instead of capturing a local; until then it holds the origin.
     */
    private static BlockPos chestPos = BlockPos.ZERO;
    /**
     * Holds the theme seen just before the dark-theme step switches it, so the later step can
     * restore exactly that theme rather than assume LIGHT.
     */
    private static GuiTheme themeBefore = GuiTheme.LIGHT;

    /**
     * Resolved once when the class loads. An id that no mod registers resolves to Items.AIR, which
     * is what silverVariants checks for.
     */
    private static final Item MI_SILVER = item("modern_industrialization:raw_silver");
    private static final Item OCCULTISM_SILVER = item("occultism:raw_silver");

    /**
     * The lookup falls back to the registry default, air, for an unknown id instead of returning
     * null, so callers compare against Items.AIR.
     */
    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * Both silver items must resolve: the variant steps need two distinct raw silvers in one
     * group, and either one alone leaves nothing to switch between.
     */
    private static boolean silverVariants() {
        return MI_SILVER != Items.AIR && OCCULTISM_SILVER != Items.AIR;
    }

    /**
     * A fase inteira dos upgrades: montar o Baú com os Upgrades de Mesa e
     * Compactação, passar pelos painéis, de novo no tema escuro e em português,
     * e tirar o Baú no fim.
     */
    static void upgradeSteps(List<DevEndToEnd.Step> steps) {
        // Read while building the list, so a client player must already exist here; the prepare
        // step uses this id on the server to find the same player.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // Prepare goes first because every later step needs chestPos and the stocked chest it sets
        // up.
        prepare(steps, playerId);
        // The empty suffix marks the default-theme pass; the dark and Portuguese passes add
        // "-escuro" and "-pt" so their capture names do not overwrite these.
        panels(steps, "");
        // Os mesmos painéis no tema escuro, voltando ao tema de antes.
        E2eVariants.escuro(steps, () -> {
            // The action saves the current theme into themeBefore before previewing DARK, and the
            // check passes only once DARK is current.
            steps.add(new DevEndToEnd.Step(
                    "Upgrades: tema escuro", 20000L,
                    () -> {
                        themeBefore = GuiThemes.current();
                        GuiThemes.preview(GuiTheme.DARK);
                    },
                    () -> GuiThemes.current() == GuiTheme.DARK,
                    () -> "tema " + GuiThemes.current()));
            // Runs the whole panel walk again, unchanged, so every capture and clipping check is
            // repeated under the dark theme.
            panels(steps, "-escuro");
            steps.add(new DevEndToEnd.Step(
                    "Upgrades: tema de volta", 20000L,
                    () -> GuiThemes.preview(themeBefore),
                    () -> GuiThemes.current() == themeBefore,
                    () -> "tema " + GuiThemes.current()));
        });
        // E em português, voltando ao inglês no fim.
        E2eVariants.pt(steps, () -> {
            // Switches the language before the walk so the no-clip checks measure the Portuguese
            // strings, and switches back to en_us afterwards so later phases see English.
            steps.add(E2eSteps.language("pt_br"));
            panels(steps, "-pt");
            steps.add(E2eSteps.language("en_us"));
        });
        // Tira o Baú do mundo no fim da fase.
        steps.add(new DevEndToEnd.Step(
                "Upgrades: tirar o Baú", 20000L,
                () -> E2eWorld.onServer(server -> {
                    // Clears the chest block at the end of the phase; the check is always true, so
                    // this step never waits.
                    server.overworld().setBlockAndUpdate(chestPos, Blocks.AIR.defaultBlockState());
                    return null;
                }),
                () -> true, () -> ""));
    }

    /**
     * Prepara o Baú na Esmeralda, com os upgrades e os estoques de que os
     * painéis vão falar.
     */
    private static void prepare(List<DevEndToEnd.Step> steps, UUID playerId) {
        steps.add(new DevEndToEnd.Step(
                "Upgrades: preparar o Baú", 20000L,
                () -> E2eWorld.onServer(server -> {
                    // Finds the server-side player for the UUID captured on the client, which
                    // assumes a single shared session where both ids match.
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    ServerLevel level = player.serverLevel();
                    // Empties the main hand so the later use-on click opens the chest instead of
                    // using whatever item was held.
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    // Places the chest three blocks toward negative z from the player's feet,
                    // which is where the click steps aim through chestPos.
                    chestPos = player.blockPosition().offset(0, 0, -3);
                    // The step ends only when the client level also shows a StorageBlock at
                    // chestPos, so the first panel step never clicks before the client has the
                    // block.
                    level.setBlockAndUpdate(chestPos, ModBlocks.STORAGE_CHEST.get()
                            .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.EMERALD));
                    // chest(server) reads the static chestPos that was just assigned, so it finds
                    // the block entity placed on the line above.
                    StorageChestBlockEntity chest = chest(server);
                    ItemStorage storage = chest.storage();
                    // Estoque que os painéis vão mostrar, e a prata nas duas
                    // variantes quando os dois mods estão ali.
                    storage.insert(new ItemStack(Items.IRON_INGOT), 200, false);
                    storage.insert(new ItemStack(Items.IRON_NUGGET), 5, false);
                    storage.insert(new ItemStack(Items.GOLD_INGOT), 30, false);
                    storage.insert(new ItemStack(Items.DIAMOND), 20, false);
                    storage.insert(new ItemStack(Items.COBBLESTONE), 1000, false);
                    storage.insert(new ItemStack(Items.DIRT), 500, false);
                    storage.insert(new ItemStack(Items.STICK), 64, false);
                    // The silver is stocked only when silverVariants holds, matching the same test
                    // in panels that decides whether the variant steps run.
                    if (silverVariants()) {
                        storage.insert(new ItemStack(MI_SILVER), 40, false);
                        storage.insert(new ItemStack(OCCULTISM_SILVER), 40, false);
                    }
                    // Slot 0 gets the crafting upgrade and slot 1 the compacting upgrade. rules()
                    // and every reset step read and replace slot 1, so that index is fixed for the
                    // whole phase.
                    ChestUpgrades upgrades = chest.upgrades();
                    upgrades.setUpgrade(0, new ItemStack(ModItems.CRAFTING_UPGRADE.get()));
                    upgrades.setUpgrade(1, new ItemStack(ModItems.COMPACTING_UPGRADE.get()));
                    // A receita da picareta de ferro na grade da Mesa.
                    for (int i = 0; i < 3; i++) {
                        upgrades.grid().set(i, new ItemStack(Items.IRON_INGOT));
                    }
                    // Read row by row, indices 0 to 2 are the top row of iron ingots and 4 and 7
                    // are the middle cells of the two rows below, which gives the pickaxe shape
                    // that the first panel step expects in the RESULT slot.
                    upgrades.grid().set(4, new ItemStack(Items.STICK));
                    upgrades.grid().set(7, new ItemStack(Items.STICK));
                    // Called once after the direct writes to the grid and the upgrade slots.
                    upgrades.changed();
                    return null;
                }),
                () -> Minecraft.getInstance().level != null
                        && Minecraft.getInstance().level.getBlockState(chestPos).getBlock()
                        instanceof StorageBlock,
                () -> "bloco no cliente"));
    }

    /**
     * Abre a Mesa pelo clique no Baú e passa pelas abas dos dois painéis.
     * {@code suffix} só separa o nome das capturas entre as viagens.
     */
    private static void panels(List<DevEndToEnd.Step> steps, String suffix) {
        // Opens the chest with a right-click at chestPos. The check requires the crafting panel to
        // be open without any tab click and the RESULT slot to already hold an iron pickaxe from
        // the grid set in prepare.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": abrir o Baú com a Mesa aberta", 20000L,
                () -> E2eUi.useOn(chestPos),
                () -> {
                    // Any other screen, or none, just fails this check and the step retries,
                    // instead of throwing as the screen() helper would.
                    if (!(Minecraft.getInstance().screen instanceof StorageListScreen screen)) {
                        return false;
                    }
                    // O painel da Mesa abre sozinho e nele a saída prevê a craft.
                    return screen.upgradePanels().openKind() == ChestUpgradeItem.Kind.CRAFTING
                            && ((StorageListMenu) screen.getMenu()).slots.get(ChestUpgradeSlots.RESULT).getItem()
                            .is(Items.IRON_PICKAXE);
                },
                () -> Minecraft.getInstance().screen instanceof StorageListScreen screen
                        ? "painel " + screen.upgradePanels().openKind() + ", resultado "
                        + ((StorageListMenu) screen.getMenu()).slots.get(ChestUpgradeSlots.RESULT).getItem()
                        : "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // Each capture is preceded by a no-clip check, so a screenshot is only taken once no text
        // on screen has been cut.
        steps.add(noClip("Upgrades" + suffix + ": Mesa"));
        steps.add(DevEndToEnd.capture("armazenamento-upgrade-mesa" + suffix));

        // A aba abre a Compactação com as linhas do ferro, do ouro e do
        // diamante, e o servidor passa a acompanhar o painel.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a aba abre a Compactação", 20000L,
                () -> {
                    // Tab index 1 is the one this check expects to open the compacting panel. The
                    // check also asks the server menu whether its compacting panel is watching, so
                    // the client and server have to agree.
                    int[] tab = panels().tabCenter(1);
                    E2eUi.click(screen(), tab[0], tab[1]);
                },
                () -> panels().openKind() == ChestUpgradeItem.Kind.COMPACTING
                        && panels().compactingRowOf(Items.IRON_INGOT) >= 0
                        && panels().compactingRowOf(Items.GOLD_INGOT) >= 0
                        && panels().compactingRowOf(Items.DIAMOND) >= 0
                        && E2eWorld.onServer(server ->
                        openMenu(server).upgradeSlots().compactingPanel().watching()),
                () -> "painel " + panels().openKind() + ", "
                        + panels().compactingRows() + " linhas"));

        // Clicar de novo na aba aberta esconde o painel, e o servidor para de
        // acompanhá-lo.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a aba aberta esconde o painel", 20000L,
                () -> {
                    // A second click on the same tab closes it. The check waits at least four
                    // ticks so that a panel which closes and reopens at once cannot pass, and it
                    // also requires the server to stop watching.
                    int[] tab = panels().tabCenter(1);
                    E2eUi.click(screen(), tab[0], tab[1]);
                },
                () -> panels().openKind() == null && DevEndToEnd.stepTicks >= 4
                        && E2eWorld.onServer(server ->
                        !openMenu(server).upgradeSlots().compactingPanel().watching()),
                () -> "painel " + panels().openKind()));
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a aba traz o painel de volta", 20000L,
                () -> {
                    // A third click on the same tab reopens compacting, and the server must start
                    // watching again, so the open-close-open cycle is checked in both directions.
                    int[] tab = panels().tabCenter(1);
                    E2eUi.click(screen(), tab[0], tab[1]);
                },
                () -> panels().openKind() == ChestUpgradeItem.Kind.COMPACTING
                        && panels().compactingRowOf(Items.IRON_INGOT) >= 0
                        && E2eWorld.onServer(server ->
                        openMenu(server).upgradeSlots().compactingPanel().watching()),
                () -> "painel " + panels().openKind()));
        steps.add(noClip("Upgrades" + suffix + ": Compactação"));
        steps.add(DevEndToEnd.capture("armazenamento-upgrade-compactacao" + suffix));

        // Clicar na forma do alvo abre o seletor da linha.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": clicar na forma do ferro abre o seletor", 20000L,
                () -> {
                    // compactingTargetCenter takes a row index, not an item, so the iron row is
                    // looked up at click time, since rows may reorder as the stock changes.
                    int[] target = panels().compactingTargetCenter(
                            panels().compactingRowOf(Items.IRON_INGOT));
                    E2eUi.click(screen(), target[0], target[1]);
                },
                () -> panels().pickerOpen(),
                () -> "seletor fechado"));
        steps.add(noClip("Upgrades" + suffix + ": seletor"));
        steps.add(DevEndToEnd.capture("armazenamento-upgrade-seletor" + suffix));
        // Runs the Escape and row-following checks while the iron picker is open. pickerSteps ends
        // by reopening that picker, which the next step depends on.
        pickerSteps(steps, suffix);
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": escolher o lingote", 20000L,
                () -> {
                    // Picks cell 1. The check expects the iron row's target to become level 1 on
                    // the client, and on the server expects the compacting rules to hold their own
                    // entry for the iron chain at level 1.
                    int[] cell = panels().pickerCellCenter(1);
                    E2eUi.click(screen(), cell[0], cell[1]);
                },
                () -> !panels().pickerOpen()
                        && panels().compactingTarget(panels().compactingRowOf(Items.IRON_INGOT)) == 1
                        && E2eWorld.onServer(server -> {
                    // Looks the chain up from the item on each check, since CompactingRules is
                    // asked by chain and not by item.
                    CompactingChain chain = CompactingChains.get().chainOf(Items.IRON_INGOT);
                    CompactingRules rules = rules(server);
                    return rules.hasOwn(chain) && rules.targetLevel(chain) == 1;
                }),
                () -> "no servidor " + E2eWorld.onServer(server -> rules(server).toString())));

        // A roda do mouse sobre a forma anda o alvo um nível.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a rodinha sobre a forma anda uma", 20000L,
                () -> {
                    // The mouse is moved over the target first so the scroll lands on the hovered
                    // element. A vertical scroll of 1 should move the target from level 1 to 2 on
                    // both sides.
                    int[] target = panels().compactingTargetCenter(
                            panels().compactingRowOf(Items.IRON_INGOT));
                    E2eUi.moveMouse(target[0], target[1]);
                    screen().mouseScrolled(target[0], target[1], 0, 1);
                },
                () -> panels().compactingTarget(panels().compactingRowOf(Items.IRON_INGOT)) == 2
                        && E2eWorld.onServer(server -> {
                    CompactingChain chain = CompactingChains.get().chainOf(Items.IRON_INGOT);
                    return rules(server).targetLevel(chain) == 2;
                }),
                () -> "no servidor " + E2eWorld.onServer(server -> rules(server).toString())));
        // Replaces slot 1 with a fresh compacting upgrade that has no COMPACTING_RULES component,
        // so rules() falls back to DEFAULT. A negative client target for iron shows that the row
        // lost its own target.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a regra volta ao padrão", 20000L,
                () -> E2eWorld.onServer(server -> {
                    chest(server).upgrades().setUpgrade(1,
                            new ItemStack(ModItems.COMPACTING_UPGRADE.get()));
                    return null;
                }),
                () -> panels().compactingTarget(panels().compactingRowOf(Items.IRON_INGOT)) < 0,
                () -> "alvo do ferro na tela "
                        + panels().compactingTarget(panels().compactingRowOf(Items.IRON_INGOT))));

        // Starts from the default rules just restored, so the gold rule set there is the only one
        // of its own.
        absentSteps(steps, suffix);
        // Without both silver mods the variant steps are skipped with a warning instead of failing
        // the run.
        if (silverVariants()) {
            variantSteps(steps, suffix);
        } else {
            WirelessAutomate.LOGGER.warn("E2E: sem o Modern Industrialization e o Occultism, a variante da prata fica de fora");
        }
        // Closes the chest screen, so the next pass's first step opens it again with a fresh
        // click.
        steps.add(E2eSteps.close("Upgrades" + suffix + ": fechar"));
    }

    /**
     * Uma linha ausente: o ouro com alvo próprio sai do estoque e a linha fica,
     * marcada como ausente; o Global dela tira a regra e a linha da lista, e o
     * ouro de volta traz a linha.
     */
    private static void absentSteps(List<DevEndToEnd.Step> steps, String suffix) {
        // Installs a compacting upgrade whose rules are DEFAULT plus an own target for the gold
        // chain, then extracts 30 gold, the full amount stocked in prepare, so gold has no stock
        // left.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": o ouro com alvo próprio sai do Baú", 20000L,
                () -> E2eWorld.onServer(server -> {
                    CompactingChain gold = CompactingChains.get().chainOf(Items.GOLD_INGOT);
                    ItemStack upgrade = new ItemStack(ModItems.COMPACTING_UPGRADE.get());
                    // withTarget returns the rules that the component stores on the new stack; the
                    // stack then replaces slot 1 whole.
                    upgrade.set(ModDataComponents.COMPACTING_RULES.get(), CompactingRules.DEFAULT
                            .withTarget(gold, Items.GOLD_INGOT));
                    chest(server).upgrades().setUpgrade(1, upgrade);
                    // Tira todo o ouro do estoque.
                    chest(server).storage().extract(new ItemStack(Items.GOLD_INGOT), 30, false);
                    return null;
                }),
                () -> panels().compactingRowOf(Items.GOLD_INGOT) >= 0
                        && !panels().compactingPresent(panels().compactingRowOf(Items.GOLD_INGOT)),
                () -> "ouro na linha " + panels().compactingRowOf(Items.GOLD_INGOT)));
        steps.add(noClip("Upgrades" + suffix + ": linha ausente"));
        steps.add(DevEndToEnd.capture("armazenamento-upgrade-ausente" + suffix));
        // Clicking the row's Global tag should drop the gold chain's own rule on the server. With
        // no rule and no stock the row must leave the list, so compactingRowOf returns a negative
        // row.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": o Global da linha ausente a tira da lista", 20000L,
                () -> {
                    // The row index is looked up right before the click because the absent row may
                    // not keep its earlier position.
                    int[] tag = panels().compactingTagCenter(
                            panels().compactingRowOf(Items.GOLD_INGOT));
                    E2eUi.click(screen(), tag[0], tag[1]);
                },
                () -> panels().compactingRowOf(Items.GOLD_INGOT) < 0
                        && E2eWorld.onServer(server ->
                        !rules(server).hasOwn(CompactingChains.get().chainOf(Items.GOLD_INGOT))),
                () -> "ouro na linha " + panels().compactingRowOf(Items.GOLD_INGOT)));
        // O ouro de volta ao estoque traz a linha de volta, presente.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": o ouro volta ao Baú", 20000L,
                () -> E2eWorld.onServer(server -> chest(server).storage()
                        .insert(new ItemStack(Items.GOLD_INGOT), 30, false)),
                () -> panels().compactingRowOf(Items.GOLD_INGOT) >= 0
                        && panels().compactingPresent(panels().compactingRowOf(Items.GOLD_INGOT)),
                () -> "ouro na linha " + panels().compactingRowOf(Items.GOLD_INGOT)));
    }

    /**
     * As duas variantes da prata crua, do Modern Industrialization e do
     * Occultism, numa linha só, e o botão do mod troca a preferida.
     */
    private static void variantSteps(List<DevEndToEnd.Step> steps, String suffix) {
        // O mouse passa sobre o botão do mod antes da captura.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a prata crua é uma linha com o botão do mod",
                20000L,
                () -> {
                    // The hover is done only when the MI silver row exists, because a missing row
                    // returns a negative index that compactingVariantCenter would be given.
                    int row = panels().compactingRowOf(MI_SILVER);
                    if (row >= 0) {
                        int[] button = panels().compactingVariantCenter(row);
                        E2eUi.moveMouse(button[0], button[1]);
                    }
                },
                () -> DevEndToEnd.stepTicks >= 4
                        && panels().compactingRowOf(MI_SILVER) >= 0
                        && panels().compactingRowOf(OCCULTISM_SILVER) < 0
                        && panels().compactingVariants(panels().compactingRowOf(MI_SILVER)) == 2,
                () -> "MI na linha " + panels().compactingRowOf(MI_SILVER)
                        + ", Occultism na " + panels().compactingRowOf(OCCULTISM_SILVER)));
        // The clip check and the capture run with the mouse still over the variant button from the
        // step before.
        steps.add(noClip("Upgrades" + suffix + ": variante"));
        steps.add(DevEndToEnd.capture("armazenamento-upgrade-variante" + suffix));
        // One click on the button makes Occultism the row's item on the client, so the MI row
        // disappears, and makes it the preferred base of the silver group on the server.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": o botão troca a variante", 20000L,
                () -> {
                    int[] button = panels().compactingVariantCenter(
                            panels().compactingRowOf(MI_SILVER));
                    E2eUi.click(screen(), button[0], button[1]);
                },
                () -> panels().compactingRowOf(OCCULTISM_SILVER) >= 0
                        && panels().compactingRowOf(MI_SILVER) < 0
                        && E2eWorld.onServer(server -> preferredSilver(server) == OCCULTISM_SILVER),
                () -> "no servidor " + E2eWorld.onServer(server -> String.valueOf(preferredSilver(server)))));
        // The layout with the switched variant is checked for clipped text too, but no capture is
        // taken of it.
        steps.add(noClip("Upgrades" + suffix + ": variante trocada"));
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a variante volta ao padrão", 20000L,
                () -> E2eWorld.onServer(server -> {
                    // Resetting slot 1 to a plain upgrade drops the preference, so MI silver
                    // becomes the row's key again, which this step's check waits for.
                    chest(server).upgrades().setUpgrade(1,
                            new ItemStack(ModItems.COMPACTING_UPGRADE.get()));
                    return null;
                }),
                () -> panels().compactingRowOf(MI_SILVER) >= 0,
                () -> "MI na linha " + panels().compactingRowOf(MI_SILVER)));
    }

    /** A variante que o grupo da prata prefere, no servidor; ar sem grupo. */
    private static Item preferredSilver(MinecraftServer server) {
        // A null chain means MI silver is in no compacting chain; the result is then air instead
        // of an exception.
        CompactingChain chain = CompactingChains.get().chainOf(MI_SILVER);
        VariantGroup group = chain == null ? null
                : CompactingChains.get().groupOf(chain);
        // A chain outside any variant group also gives air, so the check against OCCULTISM_SILVER
        // fails instead of throwing.
        return group == null ? Items.AIR : rules(server).preferredOf(group).base();
    }

    /**
     * O seletor aberto: Esc fecha só o seletor e não a tela, e o seletor segue
     * a linha do ferro enquanto a cadeia do diamante sai e volta.
     */
    private static void pickerSteps(List<DevEndToEnd.Step> steps, String suffix) {
        // Sends Escape straight to the screen's keyPressed. Waiting two ticks leaves time for the
        // whole screen to close if the key leaked past the picker, and the check needs the chest
        // screen still open with the picker closed.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": Esc fecha o seletor e não a tela", 20000L,
                () -> screen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0),
                () -> DevEndToEnd.stepTicks >= 2
                        && Minecraft.getInstance().screen instanceof StorageListScreen
                        && !panels().pickerOpen(),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));

        // Reabre o seletor do ferro.
        steps.add(reopenIronPicker(suffix));
        // Extracting all 20 diamonds removes the diamond chain's row while the iron picker is
        // open, which can shift the iron row to a new index.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": a cadeia do diamante sai com o seletor aberto", 20000L,
                () -> E2eWorld.onServer(server -> chest(server).storage()
                        .extract(new ItemStack(Items.DIAMOND), 20, false)),
                () -> panels().compactingRowOf(Items.DIAMOND) < 0,
                () -> panels().compactingRows() + " linhas"));
        // The check lets the picker close or stay on the iron row, but not stay on a row that now
        // holds another item. The mouse rests on cell 2 so hover handling runs while the rows
        // change.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": o seletor segue o ferro, com o mouse em cima", 20000L,
                () -> {
                    // O mouse fica sobre uma célula do seletor enquanto as
                    // linhas mudam.
                    if (panels().pickerOpen()) {
                        // Only done while the picker is open, since a cell center means nothing
                        // when it is closed.
                        int[] cell = panels().pickerCellCenter(2);
                        E2eUi.moveMouse(cell[0], cell[1]);
                    }
                },
                () -> DevEndToEnd.stepTicks >= 5
                        && (!panels().pickerOpen()
                        || panels().pickerRow() == panels().compactingRowOf(Items.IRON_INGOT)),
                () -> "seletor na linha " + panels().pickerRow()
                        + ", ferro na " + panels().compactingRowOf(Items.IRON_INGOT)));
        // Putting the 20 diamonds back restores the stock prepare set up, so the next pass starts
        // with the same rows, and the picker must still track iron.
        steps.add(new DevEndToEnd.Step(
                "Upgrades" + suffix + ": o diamante volta", 20000L,
                () -> E2eWorld.onServer(server -> chest(server).storage()
                        .insert(new ItemStack(Items.DIAMOND), 20, false)),
                () -> panels().compactingRowOf(Items.DIAMOND) >= 0
                        && (!panels().pickerOpen()
                        || panels().pickerRow() == panels().compactingRowOf(Items.IRON_INGOT)),
                () -> "seletor na linha " + panels().pickerRow()
                        + ", ferro na " + panels().compactingRowOf(Items.IRON_INGOT)));
        // The closing reopen leaves the iron picker open for the "choose the ingot" step that
        // panels adds next.
        steps.add(reopenIronPicker(suffix));
    }

    /**
     * Abre o seletor do ferro, fechando antes com Esc um seletor aberto em
     * outra linha.
     */
    private static DevEndToEnd.Step reopenIronPicker(String suffix) {
        // Built as a helper because pickerSteps uses it twice, once after Escape and once after
        // the diamond rows changed.
        return new DevEndToEnd.Step(
                "Upgrades" + suffix + ": seletor do ferro aberto", 20000L,
                () -> {
                    // The iron row is read once and used both to judge the open picker and to
                    // click, within a single action.
                    int iron = panels().compactingRowOf(Items.IRON_INGOT);
                    // A picker open on another row is closed first; clicking the iron target while
                    // it is open is not relied on to move it.
                    if (panels().pickerOpen() && panels().pickerRow() != iron) {
                        screen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                    }
                    // Reads pickerOpen again, so a picker that Escape just closed is reopened by
                    // the click in this same action.
                    if (!panels().pickerOpen()) {
                        int[] target = panels().compactingTargetCenter(iron);
                        E2eUi.click(screen(), target[0], target[1]);
                    }
                },
                () -> panels().pickerOpen()
                        && panels().pickerRow() == panels().compactingRowOf(Items.IRON_INGOT),
                () -> "seletor na linha " + panels().pickerRow());
    }

    /**
     * Confere, depois de alguns ticks, que nenhum texto da tela foi cortado,
     * pelo contador do {@code GuiText}.
     */
    private static DevEndToEnd.Step noClip(String name) {
        // The action is empty: the step only waits four ticks so the current screen has rendered,
        // then requires GuiText's clip counter to be zero. The failure text lists the clipped
        // strings through E2eRangeSteps.
        return new DevEndToEnd.Step(
                name + ": nenhum texto cortado", 20000L,
                () -> {
                },
                () -> DevEndToEnd.stepTicks >= 4 && GuiText.clipCount() == 0,
                () -> GuiText.clipCount() + " texto(s) cortado(s): " + E2eRangeSteps.clippedTexts());
    }

    /**
     * Throws StepFailure with a description of whatever screen is open, so client checks that call
     * it fail with a message instead of a class cast.
     */
    private static StorageListScreen screen() throws DevEndToEnd.StepFailure {
        if (Minecraft.getInstance().screen instanceof StorageListScreen screen) {
            return screen;
        }
        throw new DevEndToEnd.StepFailure("a tela do Baú não está aberta: "
                + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    /**
     * Every client-side check goes through this, so it inherits the StepFailure when the chest
     * screen is closed.
     */
    private static UpgradePanels panels() throws DevEndToEnd.StepFailure {
        return screen().upgradePanels();
    }

    /**
     * Looks only in the overworld, at the static chestPos, and throws IllegalStateException when
     * no storage chest block entity is there.
     */
    private static StorageChestBlockEntity chest(MinecraftServer server) {
        if (server.overworld().getBlockEntity(chestPos) instanceof StorageChestBlockEntity chest) {
            return chest;
        }
        throw new IllegalStateException("sem Baú Wireless em " + chestPos.toShortString());
    }

    /**
     * Reads the rules from the stack in upgrade slot 1. A stack without the component reads as
     * CompactingRules.DEFAULT, which is how the reset steps clear every own rule.
     */
    private static CompactingRules rules(MinecraftServer server) {
        return chest(server).upgrades().upgrade(1)
                .getOrDefault(ModDataComponents.COMPACTING_RULES.get(), CompactingRules.DEFAULT);
    }

    /**
     * Finds the server player by the client player's UUID, as prepare does, and returns its open
     * menu.
     */
    private static StorageListMenu<?> openMenu(MinecraftServer server) {
        ServerPlayer player = server.getPlayerList()
                .getPlayer(Minecraft.getInstance().player.getUUID());
        // Besides the menu type, upgradeSlots must be non-null, because the watching checks read
        // the compacting panel through it.
        if (player.containerMenu instanceof StorageListMenu<?> menu
                && menu.upgradeSlots() != null) {
            return menu;
        }
        throw new IllegalStateException("o menu do Baú não está aberto no servidor");
    }
}
