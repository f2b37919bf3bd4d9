/*
 * Builds the end-to-end steps that put a chest and a battery from the mod next to a TV and link
 * both with the Linker. They then bind a panel of pieces to those two blocks, drive their contents
 * and take screenshots. The TV's editor is used to pick a bound piece, search items and drop JEI
 * ghost items, and then everything is removed. piecesSteps only appends steps to the caller's
 * list; the steps run later, in order, and share the static chest, battery, stockPiece and
 * paintsAtClock fields. So the first step must place the blocks before panel() builds bindings
 * from their positions, and panel() must run before any step aims at stockPiece.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.tv.TvClientValues;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorProbe;
import io.github.sylelor.wirelessautomate.client.tv.render.TvCanvases;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvClockMetric;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStorageMetric;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Pieces: the mod's Chest and Battery are linked to the TV with the Linker, a panel of pieces is bound to
 * them, driven, shot and edited, and then it all comes down again.
 */
final class E2eTvPiecesSteps {
    /**
     * Item id used both to filter the chest's diamond bindings and as the Icon piece's item.
     */
    private static final ResourceLocation DIAMOND = ResourceLocation.withDefaultNamespace("diamond");

    /** Ticks the pieces are driven for. */
    private static final long DRIVE_TICKS = 700;

    /**
     * Set by the first step from the origin. Until then they are BlockPos.ZERO, so gpos, battery()
     * and diamonds() must not be used earlier.
     */
    private static BlockPos chest = BlockPos.ZERO;
    private static BlockPos battery = BlockPos.ZERO;

    /**
     * Index of the chest's diamond stock value within panel(), written each time panel() runs. The
     * Icon is always at stockPiece - 1.
     */
    private static int stockPiece;
    /**
     * Paint counter taken just before the game time is advanced. The repaint step's check counts
     * new paints from here.
     */
    private static long paintsAtClock;

    private E2eTvPiecesSteps() {}

    /**
     * The tv and origin suppliers are read when each step runs, not when it is added. layoutSteps
     * likewise gets suppliers, so it sees the chest and battery positions set by the first step.
     */
    static void piecesSteps(final List<DevEndToEnd.Step> steps, final UUID playerId, final Supplier<BlockPos> tv,
                            final Supplier<BlockPos> origin) {
        steps.add(new DevEndToEnd.Step("Peças: Baú e Bateria do mod, com o Vinculador na mão", 20000, () ->
                        E2eWorld.onServer(server -> {
                            final var level = server.overworld();
                            // Chest and battery sit two blocks apart on the same row, offset (5,
                            // 0, 4) and (7, 0, 4) from the origin.
                            chest = origin.get().offset(5, 0, 4);
                            battery = origin.get().offset(7, 0, 4);
                            level.setBlockAndUpdate(chest, ModBlocks.STORAGE.get(StorageKind.CHEST).get()
                                    .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ADVANCED));
                            level.setBlockAndUpdate(battery, ModBlocks.STORAGE.get(StorageKind.BATTERY).get()
                                    .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ADVANCED));

                            // Seeds the chest with three item kinds, so the data tab and the item
                            // search have more than one entry to show.
                            final StorageChestBlockEntity box = (StorageChestBlockEntity) level.getBlockEntity(chest);
                            box.storage().insert(new ItemStack(Items.DIAMOND), 1280, false);
                            box.storage().insert(new ItemStack(Items.IRON_INGOT), 3000, false);
                            box.storage().insert(new ItemStack(Items.REDSTONE), 500, false);

                            final StorageBatteryBlockEntity cell = (StorageBatteryBlockEntity) level.getBlockEntity(battery);
                            // The multiply comes before the integer divide, so a capacity of 1000
                            // becomes 600, three fifths full. Dividing first would drop the
                            // remainder.
                            cell.store().insert(cell.store().capacity() * 3 / 5, false);

                            // The Linker goes in the main hand so that the following clicks on the
                            // TV, chest and battery go through LinkerItem.
                            final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LINKER.get()));
                            return null;
                        }),
                () -> Minecraft.getInstance().level.getBlockEntity(battery) != null
                        && Minecraft.getInstance().player.getMainHandItem().is(ModItems.LINKER.get()),
                () -> "blocos no cliente"));

        // The first Linker click picks the TV. The check reads the Linker stack on the server and
        // waits for its stored TV position to equal the TV block.
        steps.add(new DevEndToEnd.Step("Peças: o clique na Tela a escolhe", 20000,
                () -> E2eUi.useOn(tv.get()),
                () -> E2eLinkerSteps.serverLinker(stack -> LinkerItem.tv(stack) != null
                        && LinkerItem.tv(stack).pos().equals(tv.get())),
                () -> "Tela no Vinculador " + E2eLinkerSteps.serverLinker(stack -> String.valueOf(LinkerItem.tv(stack)))));
        // The next clicks link the chest, then the battery. linked asks the TV's server block
        // entity for a link at that storage in the overworld.
        steps.add(new DevEndToEnd.Step("Peças: o clique no Baú o liga", 20000,
                () -> E2eUi.useOn(chest),
                () -> linked(tv.get(), chest),
                () -> "ligações " + links(tv.get())));
        steps.add(new DevEndToEnd.Step("Peças: o clique na Bateria a liga", 20000,
                () -> E2eUi.useOn(battery),
                () -> linked(tv.get(), battery),
                () -> "ligações " + links(tv.get())));

        steps.add(new DevEndToEnd.Step("Peças: o painel do mockup", 20000,
                () -> E2eWorld.onServer(server -> {
                    // Puts the panel layout on the TV and empties the player's hand, so later
                    // clicks on the TV are not made with the Linker.
                    final TvBlockEntity screen = (TvBlockEntity) server.overworld().getBlockEntity(tv.get());
                    screen.setLayout(panel());
                    final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    return null;
                }),
                () -> {
                    final BlockEntity entity = Minecraft.getInstance().level.getBlockEntity(tv.get());
                    return entity instanceof TvBlockEntity screen
                            && screen.layout().pieces().size() == panel().pieces().size()
                            && TvClientValues.maxForTests(tv.get().asLong()) >= 0;
                },
                () -> "layout no cliente"));

        // One-slot array so the step's lambdas can share and change the counter. The action resets
        // it to 0, so the count starts fresh when the step begins.
        final long[] started = new long[1];
        steps.add(new DevEndToEnd.Step("Peças: entra e sai de verdade por " + DRIVE_TICKS
                        + " ticks, para o Gráfico encher", 120000, () -> started[0] = 0,
                () -> {
                    // Each check both advances the count and drives the storages on every tenth
                    // call. The step finishes when the count reaches DRIVE_TICKS.
                    started[0]++;
                    if (started[0] % 10 == 0) {
                        drive();
                    }
                    return started[0] >= DRIVE_TICKS;
                },
                () -> "ticks " + started[0]));

        // The GUI is hidden around the screenshots: one of the whole panel, and one nearer view of
        // the graph with the camera shifted from the world target. It is shown again after the
        // clock view.
        steps.add(E2eTvSteps.hideGui(playerId, true));
        steps.add(E2eTvSteps.view("tela-pecas", playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));
        steps.add(E2eTvSteps.view("tela-grafico", playerId,
                () -> E2eTvSteps.worldTarget().add(1.0, 0.0, -1.6),
                () -> E2eTvSteps.worldTarget().add(1.0, -0.2, 0.0)));

        // Swaps in the three-piece clock layout. The check waits for exactly three pieces on the
        // client before the clock screenshot.
        steps.add(new DevEndToEnd.Step("Peças: o relógio como Valor", 20000, () ->
                E2eWorld.onServer(server -> {
                    ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(clock());
                    return null;
                }), () -> {
            final BlockEntity entity = Minecraft.getInstance().level.getBlockEntity(tv.get());
            return entity instanceof TvBlockEntity screen && screen.layout().pieces().size() == 3;
        }, () -> "layout no cliente"));
        steps.add(E2eTvSteps.view("tela-relogio", playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));
        steps.add(E2eTvSteps.hideGui(playerId, false));

        // Advancing the game time moves the clock; only a few repaints may follow.
        steps.add(new DevEndToEnd.Step("Peças: o minuto do jogo muda e só a Tela do relógio redesenha",
                30000,
                () -> {
                    // The baseline must be read before the day time moves. Reading it after could
                    // already include the repaint caused by the change.
                    paintsAtClock = TvCanvases.paintsForTests;
                    E2eWorld.onServer(server -> {
                        // Adding 1000 to the day time moves the in-game clock. The check passes on
                        // at least one and at most four new paints, so a clock change must not
                        // repaint far more than that.
                        server.overworld().setDayTime(server.overworld().getDayTime() + 1000);
                        return null;
                    });
                },
                () -> TvCanvases.paintsForTests > paintsAtClock
                        && TvCanvases.paintsForTests - paintsAtClock <= 4,
                () -> "redesenhos " + (TvCanvases.paintsForTests - paintsAtClock)));

        // The panel is put back first so the editor opens on it and stockPiece matches its pieces.
        // Using the TV with an empty hand must open a TvScreen.
        steps.add(new DevEndToEnd.Step("Peças: de volta ao painel e abrir o editor", 20000, () -> {
            E2eWorld.onServer(server -> {
                ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(panel());
                return null;
            });
            E2eUi.useOn(tv.get());
        }, () -> Minecraft.getInstance().screen instanceof TvScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(E2eTvSteps.tab("Peças: aba Editar", TvScreen.Tab.EDIT));

        // Clicks the stock piece's layer, then the DATA properties tab. The check waits for a
        // single selected piece, the DATA tab, a visible storage items property and at least 20
        // step ticks before the screenshot.
        steps.add(new DevEndToEnd.Step("Peças: escolher o estoque do Baú e a aba Dado", 20000, () -> {
            final TvEditorProbe probe = E2eTvSteps.screen().editor().probe();
            E2eUi.click(E2eTvSteps.screen(), probe.layerCenter(stockPiece)[0], probe.layerCenter(stockPiece)[1]);
            E2eUi.click(E2eTvSteps.screen(), probe.propsTabCenter("DATA")[0], probe.propsTabCenter("DATA")[1]);
        }, () -> E2eTvSteps.screen().editor().selection().size() == 1
                && "DATA".equals(E2eTvSteps.screen().editor().probe().propsTab())
                && E2eTvSteps.screen().editor().probe().propCenter("data.storage.items") != null
                && DevEndToEnd.stepTicks >= 20,
                () -> "escolha " + E2eTvSteps.screen().editor().selection()));
        E2eTvSteps.shot(steps, "tela-editor-armazenamento-itens");

        // Focuses the item search field and types "dia". There is no direct signal for the
        // server's filtered answer, so the check just waits 30 step ticks before the screenshot.
        steps.add(new DevEndToEnd.Step("Peças: digitar na busca de itens e o servidor filtra", 20000, () -> {
            final int[] at = E2eTvSteps.screen().editor().probe().itemSearchCenter();
            E2eUi.click(E2eTvSteps.screen(), at[0], at[1]);
            E2eUi.type("dia");
        }, () -> DevEndToEnd.stepTicks >= 30, () -> "esperando a resposta"));
        E2eTvSteps.shot(steps, "tela-editor-armazenamento");

        // Escape only drops the search focus here. The check passes at once.
        steps.add(new DevEndToEnd.Step("Peças: Esc solta o foco da busca", 20000,
                () -> E2eTvSteps.screen().editor().escape(), () -> true, () -> ""));

        ghostSteps(steps);

        // After the editor closes, the layout steps run against the same TV, chest and battery.
        // Then the panel is put back and checked by its piece count on the client.
        steps.add(E2eSteps.close("Peças: fechar o editor"));
        E2eTvLayoutSteps.layoutSteps(steps, playerId, tv, () -> chest, () -> battery);
        steps.add(new DevEndToEnd.Step("Peças: de volta ao painel", 20000,
                () -> {
                    E2eWorld.onServer(server -> {
                        ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(panel());
                        return null;
                    });
                }, () -> {
            final BlockEntity entity = Minecraft.getInstance().level.getBlockEntity(tv.get());
            return entity instanceof TvBlockEntity screen
                    && screen.layout().pieces().size() == panel().pieces().size();
        }, () -> "layout no cliente"));

        // Clears both blocks to air. The check only looks at the chest's position on the client.
        steps.add(new DevEndToEnd.Step("Peças: soltar o Baú e a Bateria", 20000, () ->
                E2eWorld.onServer(server -> {
                    final var level = server.overworld();
                    level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
                    level.setBlockAndUpdate(battery, Blocks.AIR.defaultBlockState());
                    return null;
                }), () -> Minecraft.getInstance().level.getBlockState(chest).isAir(),
                () -> "blocos no cliente"));
    }

    /** Drops JEI ghost items onto the chest's storage filter and onto the Icon, then saves and lets go. */
    private static void ghostSteps(final List<DevEndToEnd.Step> steps) {
        // Redstone is the item dropped both times, so each check can tell the drop apart from the
        // diamond the panel started with.
        final ResourceLocation redstone = ResourceLocation.withDefaultNamespace("redstone");

        // Picks the stock piece again, because the escape before this may have changed the
        // editor's state. It waits at least 10 step ticks so the property panel is laid out.
        steps.add(new DevEndToEnd.Step("Peças: escolher o Valor do Baú de novo", 20000, () -> {
            final TvEditorProbe probe = E2eTvSteps.screen().editor().probe();
            E2eUi.click(E2eTvSteps.screen(), probe.layerCenter(stockPiece)[0], probe.layerCenter(stockPiece)[1]);
        }, () -> E2eTvSteps.screen().editor().selection().size() == 1
                && E2eTvSteps.screen().editor().probe().propCenter("data.storage.items") != null
                && DevEndToEnd.stepTicks >= 10,
                () -> "escolha " + E2eTvSteps.screen().editor().selection()));

        // With no ghost bounds on the screen there is no JEI drop target, so the step fails at
        // once instead of calling acceptGhost with nothing to hit.
        steps.add(new DevEndToEnd.Step("Peças: soltar um item do JEI no filtro do Baú", 20000, () -> {
            if (E2eTvSteps.screen().ghostBounds() == null) {
                throw new DevEndToEnd.StepFailure("sem alvo do JEI na grade do Baú");
            }
            E2eTvSteps.screen().editor().acceptGhost(redstone);
        }, () -> E2eTvSteps.screen().editor().draft().pieces().get(stockPiece).binding()
                        .map(b -> b.storage() != null && b.storage().item().equals(Optional.of(redstone)))
                        .orElse(false),
                () -> "ligação " + E2eTvSteps.screen().editor().draft().pieces().get(stockPiece).binding()));

        // The Icon is picked at stockPiece - 1, the slot panel() places it in. The check waits for
        // its icon slot property to appear.
        steps.add(new DevEndToEnd.Step("Peças: escolher o Ícone", 20000, () -> {
            final TvEditorProbe probe = E2eTvSteps.screen().editor().probe();
            E2eUi.click(E2eTvSteps.screen(), probe.layerCenter(stockPiece - 1)[0],
                    probe.layerCenter(stockPiece - 1)[1]);
        }, () -> E2eTvSteps.screen().editor().selection().size() == 1
                && E2eTvSteps.screen().editor().probe().propCenter("data.icon.slot") != null
                && DevEndToEnd.stepTicks >= 10,
                () -> "escolha " + E2eTvSteps.screen().editor().selection()));

        steps.add(new DevEndToEnd.Step("Peças: soltar um item do JEI no Ícone", 20000, () -> {
            if (E2eTvSteps.screen().ghostBounds() == null) {
                throw new DevEndToEnd.StepFailure("sem alvo do JEI no Ícone");
            }
            E2eTvSteps.screen().editor().acceptGhost(redstone);
        }, () -> E2eTvSteps.screen().editor().draft().pieces().get(stockPiece - 1).style().part().item()
                .equals(java.util.Optional.of(redstone)),
                () -> "Ícone " + E2eTvSteps.screen().editor().draft().pieces().get(stockPiece - 1)
                        .style().part().item()));

        // Clicks the bar's SAVE button and waits for the editor to stop being dirty.
        steps.add(new DevEndToEnd.Step("Peças: salvar para poder fechar sem confirmar", 20000, () ->
                        E2eUi.click(E2eTvSteps.screen(), E2eTvSteps.screen().editor().probe().barCenter("SAVE")[0],
                                E2eTvSteps.screen().editor().probe().barCenter("SAVE")[1]),
                () -> !E2eTvSteps.screen().editor().dirty(), () -> "não salvo"));
        // With the draft saved, Escape now clears the selection, and the check waits for it to be
        // empty.
        steps.add(new DevEndToEnd.Step("Peças: Esc solta a escolha do Ícone", 20000,
                () -> E2eTvSteps.screen().editor().escape(),
                () -> E2eTvSteps.screen().editor().selection().isEmpty(),
                () -> "escolha " + E2eTvSteps.screen().editor().selection()));
    }

    /**
     * Runs on the server and returns whether the TV block entity holds a link to the storage's
     * position in the overworld's dimension.
     */
    private static boolean linked(final BlockPos tv, final BlockPos storage) throws Exception {
        return E2eWorld.onServer(server -> ((TvBlockEntity) server.overworld().getBlockEntity(tv))
                .hasLink(GlobalPos.of(server.overworld().dimension(), storage)));
    }

    /**
     * Text form of the TV's links, read on the server, used in the failure messages of the linking
     * steps.
     */
    private static String links(final BlockPos tv) throws Exception {
        return E2eWorld.onServer(server -> String.valueOf(
                ((TvBlockEntity) server.overworld().getBlockEntity(tv)).links()));
    }

    /** Moves the numbers: the chest and the battery each take in a slow wave and give a fixed amount back. */
    private static void drive() throws Exception {
        E2eWorld.onServer(server -> {
            final ServerLevel level = server.overworld();
            final StorageChestBlockEntity box = (StorageChestBlockEntity) level.getBlockEntity(chest);
            final StorageBatteryBlockEntity cell = (StorageBatteryBlockEntity) level.getBlockEntity(battery);
            final long wave = Math.round(60 + 40 * Math.sin(server.getTickCount() / 60.0));
            box.storage().insert(new ItemStack(Items.DIAMOND), wave, false);
            box.storage().extract(new ItemStack(Items.DIAMOND), 25, false);
            cell.store().insert(wave * 80, false);
            cell.store().extract(2200, false);
            return null;
        });
    }

    /**
     * Every binding in these layouts points at the overworld key, matching where the blocks were
     * placed.
     */
    private static GlobalPos gpos(final BlockPos pos) {
        return GlobalPos.of(Level.OVERWORLD, pos);
    }

    /**
     * Shared style for most pieces: only the colour, size and alignment vary, and any text is
     * added later with withText.
     */
    private static TvStyle style(final int color, final int size, final TvAlign align) {
        return new TvStyle(color, 0, 0, 0, size, align, true, "");
    }

    /**
     * Leaves the constructor's sixth and seventh arguments at 0 and "" for every piece built here.
     */
    private static TvPiece piece(final TvPieceType type, final int x, final int y, final int w, final int h,
                                 final Optional<TvBinding> bind, final TvFormat format, final TvStyle style) {
        return new TvPiece(type, x, y, w, h, 0, "", bind, format, style);
    }

    /**
     * Energy binding at the battery with no item filter, read through the given metric.
     */
    private static Optional<TvBinding> battery(final TvStorageMetric metric) {
        return Optional.of(TvBinding.storage(ResourceType.ENERGY, gpos(battery), metric, Optional.empty()));
    }

    /**
     * Item binding at the chest filtered to diamonds. The chest's fill bar in panel() instead
     * passes an empty filter.
     */
    private static Optional<TvBinding> diamonds(final TvStorageMetric metric) {
        return Optional.of(TvBinding.storage(ResourceType.ITEM, gpos(chest), metric, Optional.of(DIAMOND)));
    }

    /**
     * The mockup's panel: two cards, an ENERGIA header, a gauge, in and out values and a flow graph against
     * the battery, then a column of diamond stock against the chest and a clock row.
     */
    private static TvLayout panel() {
        // Theme slots are read by index. Slots 3 to 6 serve as text, muted, high (in) and low
        // (out) colours, and slot 2 as the card background.
        final int muted = TvColor.theme(4);
        final int high = TvColor.theme(5);
        final int low = TvColor.theme(6);
        final int text = TvColor.theme(3);
        final TvStyle card = new TvStyle(text, TvColor.theme(2), 0, 0, 8, TvAlign.LEFT, true, "", 2, 100,
                TvStyle.DEFAULT.font());

        final List<TvPiece> pieces = new ArrayList<>();
        // Two background cards: the energy card spans x 0 to 76 and the chest card x 80 to 128,
        // both 64 tall. The later pieces sit inside them.
        pieces.add(piece(TvPieceType.SHAPE, 0, 0, 76, 64, Optional.empty(), TvFormat.DEFAULT, card));
        pieces.add(piece(TvPieceType.SHAPE, 80, 0, 48, 64, Optional.empty(), TvFormat.DEFAULT, card));

        pieces.add(piece(TvPieceType.TEXT, 4, 3, 50, 7, Optional.empty(), TvFormat.DEFAULT,
                style(muted, 6, TvAlign.LEFT).withText("ENERGIA")));
        // The gauge and the value centred on it share the battery's fill metric. The out arrow is
        // drawn with the part style's reverse flag set.
        pieces.add(piece(TvPieceType.GAUGE, 4, 12, 34, 34, battery(TvStorageMetric.FILL), TvFormat.DEFAULT,
                style(high, 8, TvAlign.LEFT).withPart(TvPartStyle.DEFAULT.withThickness(5))));
        pieces.add(piece(TvPieceType.VALUE, 9, 23, 24, 12, battery(TvStorageMetric.FILL),
                new TvFormat(0, false, false, "", "", TvUnit.NONE), style(text, 9, TvAlign.CENTER)));

        pieces.add(piece(TvPieceType.ARROW, 42, 13, 7, 9, battery(TvStorageMetric.IN), TvFormat.DEFAULT,
                style(high, 8, TvAlign.LEFT)));
        pieces.add(piece(TvPieceType.VALUE, 51, 13, 23, 9, battery(TvStorageMetric.IN), TvFormat.DEFAULT,
                style(high, 7, TvAlign.LEFT)));
        pieces.add(piece(TvPieceType.ARROW, 42, 25, 7, 9, battery(TvStorageMetric.OUT), TvFormat.DEFAULT,
                style(low, 8, TvAlign.LEFT).withPart(TvPartStyle.DEFAULT.withReverse(true))));
        pieces.add(piece(TvPieceType.VALUE, 51, 25, 23, 9, battery(TvStorageMetric.OUT), TvFormat.DEFAULT,
                style(low, 7, TvAlign.LEFT)));

        // The graph plots the battery's input, which is what the drive step fills over its 700
        // checks.
        pieces.add(piece(TvPieceType.GRAPH, 42, 37, 32, 17, battery(TvStorageMetric.IN), TvFormat.DEFAULT,
                style(high, 8, TvAlign.LEFT)));
        pieces.add(piece(TvPieceType.VALUE, 4, 52, 36, 8, battery(TvStorageMetric.STORED), TvFormat.DEFAULT,
                style(muted, 6, TvAlign.LEFT)));

        pieces.add(piece(TvPieceType.ICON, 84, 4, 18, 18, Optional.empty(), TvFormat.DEFAULT,
                style(text, 8, TvAlign.LEFT).withPart(TvPartStyle.DEFAULT.withItem(Optional.of(DIAMOND)))));
        // The steps that pick stock and drop ghosts aim by this index; the Icon sits right before it.
        stockPiece = pieces.size();
        pieces.add(piece(TvPieceType.VALUE, 104, 7, 22, 12, diamonds(TvStorageMetric.STORED),
                new TvFormat(1, true, false, "", "", TvUnit.NONE), style(text, 9, TvAlign.LEFT)));
        // The in and out values carry "/s" in their formats, and the out value also carries "−".
        pieces.add(piece(TvPieceType.VALUE, 84, 27, 40, 7, diamonds(TvStorageMetric.IN),
                new TvFormat(0, false, false, "", "/s", TvUnit.NONE), style(high, 6, TvAlign.LEFT)));
        pieces.add(piece(TvPieceType.VALUE, 84, 36, 40, 7, diamonds(TvStorageMetric.OUT),
                new TvFormat(0, false, false, "−", "/s", TvUnit.NONE), style(low, 6, TvAlign.LEFT)));
        // Fill bar for the whole chest, with no item filter.
        pieces.add(piece(TvPieceType.BAR, 84, 48, 40, 5,
                Optional.of(TvBinding.storage(ResourceType.ITEM, gpos(chest), TvStorageMetric.FILL, Optional.empty())),
                TvFormat.DEFAULT, style(high, 8, TvAlign.LEFT)));
        // The last of the panel's 17 pieces is a clock time value.
        pieces.add(piece(TvPieceType.VALUE, 84, 55, 40, 7, Optional.of(TvBinding.clock(TvClockMetric.TIME)),
                TvFormat.DEFAULT, style(muted, 6, TvAlign.LEFT)));
        return TvLayout.of(pieces);
    }

    /** The clock screen: the time across the face, the day under it, and a rule between. */
    private static TvLayout clock() {
        // Three pieces, the count the clock step checks for: the time at y 6 to 38, the day at y
        // 42 to 56 with "Dia " in its format, and a one-high shape at y 38 between them.
        final int text = TvColor.theme(3);
        return TvLayout.of(List.of(
                piece(TvPieceType.VALUE, 8, 6, 112, 32, Optional.of(TvBinding.clock(TvClockMetric.TIME)),
                        TvFormat.DEFAULT, style(text, 32, TvAlign.CENTER)),
                piece(TvPieceType.VALUE, 8, 42, 112, 14, Optional.of(TvBinding.clock(TvClockMetric.DAY)),
                        new TvFormat(0, false, false, "Dia ", "", TvUnit.NONE),
                        style(TvColor.theme(4), 12, TvAlign.CENTER)),
                piece(TvPieceType.SHAPE, 8, 38, 112, 1, Optional.empty(), TvFormat.DEFAULT,
                        new TvStyle(text, TvColor.theme(4), 0, 0, 8, TvAlign.LEFT, true, ""))));
    }
}
