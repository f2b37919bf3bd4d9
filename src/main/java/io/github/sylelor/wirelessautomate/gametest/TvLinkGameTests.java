/*
 * Game tests for the linker item, the Signal Screen and routers. Helpers place a north-facing
 * screen owned by a test player, along with two storages and one plain stone, all at fixed spots
 * in an empty structure. Most tests first call RangeLinks.choose or TvLinks.choose so the linker
 * stack records a target. They then call TvLinks.toggle on absolute positions and check three
 * things: the returned action, the screen's link list, and the translation key of the player's
 * last Action Bar message. The codec tests build NBT by hand or round-trip TvLayout and TvBinding
 * through NbtOps. No test shares state with another; each one places its own blocks and makes its
 * own stacks.
 */
package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.serialization.DynamicOps;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvClockMetric;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLinkRule;
import io.github.sylelor.wirelessautomate.tv.TvLinks;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStorageMetric;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Linking a Signal Screen to storages with the Wireless Linker.
 *
 * What these pin down:
 * <ul>
 *   <li>links are {@code GlobalPos} values, so a screen in the Nether can link storages
 *       in the Overworld;</li>
 *   <li>the configurable cap ({@link Config#tvMaxLinks()}) is enforced when linking;</li>
 *   <li>a rejected click says why in the Action Bar, translated;</li>
 *   <li>old layouts still read, and saving a layout keeps only linked storages and the clock.</li>
 * </ul>
 *
 * All structures are empty and the tests place everything as they go.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvLinkGameTests {

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private TvLinkGameTests() {
    }

    /**
     * Positions are relative to the test structure. Anything passed to TvLinks.toggle or put into
     * a GlobalPos goes through helper.absolutePos first.
     */
    private static final BlockPos TV = new BlockPos(1, 1, 1);
    /**
     * CHEST and BATTERY get real storage blocks in storages(), so clicking them can link.
     */
    private static final BlockPos CHEST = new BlockPos(0, 1, 3);
    private static final BlockPos BATTERY = new BlockPos(2, 1, 3);
    /**
     * STONE gets plain stone, the one click target that is not a storage and so yields
     * NOT_A_STORAGE.
     */
    private static final BlockPos STONE = new BlockPos(3, 1, 3);
    /** A router, for checking that choosing the Screen forgets it. */
    private static final BlockPos ROUTER = new BlockPos(3, 1, 1);

    /**
     * The facing is fixed at NORTH, so every screen placed here, including the Nether one, has the
     * same state.
     */
    private static BlockState screen() {
        return ModBlocks.SIGNAL_SCREEN.get().defaultBlockState().setValue(TvBlock.FACING, Direction.NORTH);
    }

    /**
     * The stone on the south side is set before the screen. The owner set here is the player whose
     * clicks pass the permission check; another player gets NO_PERMISSION.
     */
    private static TvBlockEntity screenAt(GameTestHelper helper, UUID owner) {
        helper.setBlock(TV.south(), Blocks.STONE);
        helper.setBlock(TV, screen());
        var tv = (TvBlockEntity) helper.getBlockEntity(TV);
        tv.setOwner(owner);
        return tv;
    }

    /**
     * Each call places all three blocks, so a test that needs any of them calls this once.
     */
    private static void storages(GameTestHelper helper) {
        helper.setBlock(CHEST, ModBlocks.STORAGE_CHEST.get().defaultBlockState());
        helper.setBlock(BATTERY, ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState());
        helper.setBlock(STONE, Blocks.STONE);
    }

    /**
     * A new, empty stack each time, with no chosen screen or router; tests that need two
     * independent choices make two stacks.
     */
    private static ItemStack linker() {
        return new ItemStack(ModItems.LINKER.get());
    }

    /** Translation key of the player's last Action Bar message, or empty if there is none. */
    private static String key(TestPlayers.MenuPlayer player) {
        // actionBar is the last message the test player received. A missing message or a
        // non-translatable one both give "", so any endsWith check on a specific key then fails.
        var bar = player.actionBar;
        return bar != null && bar.getContents() instanceof TranslatableContents contents
                ? contents.getKey() : "";
    }

    /**
     * Pairs the test level's dimension with the absolute position. This is the form that
     * LinkerItem.tv and tv.hasLink compare against.
     */
    private static GlobalPos pos(GameTestHelper helper, BlockPos relative) {
        return GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(relative));
    }

    /**
     * One chosen target: choosing the Screen forgets the router, and the other way round.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void escolherATelaEsqueceORoteadorEViceVersa(GameTestHelper helper) {
        // The stack can hold a chosen router or a chosen screen, never both. The three choices
        // below flip between them.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        TvBlockEntity tv = screenAt(helper, player.getUUID());
        helper.setBlock(ROUTER, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        var router = (RouterBlockEntity) helper.getBlockEntity(ROUTER);

        ItemStack stack = linker();
        // Only the router is chosen at first, so the screen slot must still be null.
        RangeLinks.choose(player, stack, router);
        helper.assertTrue(LinkerItem.router(stack) != null && LinkerItem.tv(stack) == null,
                "só o roteador escolhido");

        // Choosing the screen both stores its GlobalPos and clears the router from the same stack.
        TvLinks.choose(player, stack, tv);
        helper.assertTrue(LinkerItem.tv(stack) != null, "a Tela não ficou escolhida");
        helper.assertValueEqual(LinkerItem.tv(stack), pos(helper, TV), "a Tela escolhida");
        helper.assertTrue(LinkerItem.router(stack) == null, "escolher a Tela tinha de esquecer o roteador");

        // Choosing the router again clears the screen, so the exclusion works in both directions.
        RangeLinks.choose(player, stack, router);
        helper.assertTrue(LinkerItem.tv(stack) == null, "escolher o roteador tinha de esquecer a Tela");
        helper.assertTrue(LinkerItem.router(stack) != null, "o roteador não ficou escolhido");

        helper.succeed();
    }

    /**
     * A second click on the same target clears it, and says so.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void clicarDeNovoSoltaOEscolhido(GameTestHelper helper) {
        // Choosing the same target twice in a row releases it instead of choosing it again.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        TvBlockEntity tv = screenAt(helper, player.getUUID());
        helper.setBlock(ROUTER, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        var router = (RouterBlockEntity) helper.getBlockEntity(ROUTER);

        ItemStack stack = linker();

        // The first call chooses the router; the second call on the same router returns RELEASED,
        // clears the stack and sends the released message.
        RangeLinks.choose(player, stack, router);
        helper.assertValueEqual(RangeLinks.choose(player, stack, router).status(),
                RangeLinks.Status.RELEASED, "o segundo clique no roteador");
        helper.assertTrue(LinkerItem.router(stack) == null, "o roteador ficou escolhido");
        helper.assertValueEqual(key(player), "item.wirelessautomate.linker.range.released", "o aviso do roteador");

        // The same pair of calls on the screen releases it, with the screen's own released key.
        TvLinks.choose(player, stack, tv);
        TvLinks.choose(player, stack, tv);
        helper.assertTrue(LinkerItem.tv(stack) == null, "a Tela ficou escolhida");
        helper.assertValueEqual(key(player), "item.wirelessautomate.linker.tv.released", "o aviso da Tela");

        helper.succeed();
    }

    /**
     * One click links a storage, the next unlinks it, and linking does not change the revision.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void ligaEDesligaOsArmazenamentosDoMod(GameTestHelper helper) {
        // Linking adds entries to the screen's link list but leaves its revision counter
        // unchanged.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        TvBlockEntity tv = screenAt(helper, player.getUUID());
        storages(helper);
        ItemStack stack = linker();
        // The screen must be chosen before toggling, since toggle reads the target screen from the
        // stack.
        TvLinks.choose(player, stack, tv);
        // The revision is recorded before any link so it can be compared afterwards.
        int revision = tv.revision();

        helper.assertValueEqual(TvLinks.toggle(player, stack, helper.absolutePos(CHEST)),
                TvLinkRule.Action.LINK, "Baú");
        helper.assertValueEqual(TvLinks.toggle(player, stack, helper.absolutePos(BATTERY)),
                TvLinkRule.Action.LINK, "Bateria");

        helper.assertTrue(tv.hasLink(pos(helper, CHEST)) && tv.hasLink(pos(helper, BATTERY)), "as ligações");
        helper.assertValueEqual(tv.revision(), revision, "ligar não muda o que a Tela desenha");

        // Toggling a linked storage removes its link, so each click flips the state.
        helper.assertValueEqual(TvLinks.toggle(player, stack, helper.absolutePos(CHEST)),
                TvLinkRule.Action.UNLINK, "o segundo clique desliga");
        helper.assertFalse(tv.hasLink(pos(helper, CHEST)), "continua ligado");
        // Two links minus the chest leaves exactly one, the battery.
        helper.assertValueEqual(tv.links().size(), 1, "sobrou a Bateria");

        helper.succeed();
    }

    /**
     * Every thing that can be refused is refused in the Action Bar: a block that is not a
     * storage, someone who cannot edit the Screen, and the cap.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void recusasNaActionBar(GameTestHelper helper) {
        // Two players, and only the first owns the screen.
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer other = TestPlayers.menuOpener(helper);
        TvBlockEntity tv = screenAt(helper, owner.getUUID());
        storages(helper);
        ItemStack stack = linker();
        TvLinks.choose(owner, stack, tv);

        // Stone is refused without touching the screen, and the Action Bar key ends in
        // tv.not_a_storage.
        helper.assertValueEqual(TvLinks.toggle(owner, stack, helper.absolutePos(STONE)),
                TvLinkRule.Action.NOT_A_STORAGE, "pedra");
        helper.assertTrue(key(owner).endsWith("tv.not_a_storage"), "aviso da pedra: " + key(owner));

        // setTv writes the screen into the second stack directly, skipping choose. Choose would
        // refuse this player, as the check after toggle shows.
        ItemStack otherStack = linker();
        LinkerItem.setTv(otherStack, pos(helper, TV));
        // A toggle by the non-owner is refused with NO_PERMISSION even though the chest is a valid
        // storage.
        helper.assertValueEqual(TvLinks.toggle(other, otherStack, helper.absolutePos(CHEST)),
                TvLinkRule.Action.NO_PERMISSION, "quem não edita a Tela");
        helper.assertTrue(key(other).endsWith("tv.no_permission"), "aviso da permissão: " + key(other));

        // Choosing the screen as the non-owner is refused with the same key, so neither route lets
        // that player link.
        TvLinks.choose(other, linker(), tv);
        helper.assertTrue(key(other).endsWith("tv.no_permission"), "escolher sem permissão: " + key(other));
        helper.assertTrue(tv.links().isEmpty(), "uma recusa ligou");

        // The screen is filled to the configured cap by calling tv.link directly. The positions
        // all differ in X so that none counts as a repeat; for example, a cap of 3 gives X 0, 1
        // and 2 at Y -60.
        int max = Config.tvMaxLinks();
        for (int i = 0; i < max; i++) {
            tv.link(GlobalPos.of(Level.OVERWORLD, new BlockPos(i, -60, 0)));
        }
        // With the list full, one more valid storage is refused as FULL and the count stays at the
        // cap.
        helper.assertValueEqual(TvLinks.toggle(owner, stack, helper.absolutePos(CHEST)),
                TvLinkRule.Action.FULL, "teto");
        helper.assertTrue(key(owner).endsWith("tv.full"), "aviso do teto: " + key(owner));
        helper.assertValueEqual(tv.links().size(), max, "passou do teto");

        helper.succeed();
    }

    /**
     * A chosen Screen that is gone is told to the player.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void telaQuebradaAvisaQueSumiu(GameTestHelper helper) {
        // No screen is ever placed at TV, yet the stack points there. The toggle finds nothing at
        // that GlobalPos and reports tv.missing; its return value is not checked here.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        storages(helper);

        ItemStack stack = linker();
        LinkerItem.setTv(stack, pos(helper, TV));
        TvLinks.toggle(player, stack, helper.absolutePos(CHEST));

        helper.assertTrue(key(player).endsWith("tv.missing"), "aviso: " + key(player));
        helper.succeed();
    }

    /**
     * The chosen Screen may be in another dimension.
     *
     * Needs a server with the Nether; the test fails if the {@link ServerLevel} is {@code null}.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void telaEmOutraDimensaoLiga(GameTestHelper helper) {
        // If the Nether is missing, assertTrue throws, so the code below never runs with a null
        // level.
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "o servidor de teste não tem o Nether");

        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        // A far spot in the Nether, spread out by the test's own X position.
        BlockPos far = new BlockPos(-5000 + (helper.absolutePos(TV).getX() & 0xFF) * 16, 70, 5000);
        // Flag 3 in Level.setBlock both updates neighbours and sends the change to clients. As in
        // screenAt, the stone goes down before the screen.
        nether.setBlock(far.south(), Blocks.STONE.defaultBlockState(), 3);
        nether.setBlock(far, screen(), 3);
        var tv = (TvBlockEntity) nether.getBlockEntity(far);
        tv.setOwner(player.getUUID());

        storages(helper);
        ItemStack stack = linker();
        // The stack points at the Nether screen while the chest is clicked in the test's own
        // level.
        LinkerItem.setTv(stack, GlobalPos.of(Level.NETHER, far));

        helper.assertValueEqual(TvLinks.toggle(player, stack, helper.absolutePos(CHEST)),
                TvLinkRule.Action.LINK, "o Baú do Overworld na Tela do Nether");
        // The stored link is the chest's GlobalPos in the test level, so the screen keeps the
        // storage's dimension, not its own.
        helper.assertTrue(tv.hasLink(pos(helper, CHEST)), "a Tela do Nether não guardou a ligação");
        helper.assertTrue(pos(helper, CHEST).dimension().equals(Level.OVERWORLD), "a ligação leva a dimensão");

        helper.succeed();
    }

    /**
     * Links survive a save-and-reload and ride in the update tag.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aLigacaoVoltaDoNbtEDoUpdateTag(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        TvBlockEntity tv = screenAt(helper, player.getUUID());
        // The two links are in different dimensions, so the saved form has to keep each one's
        // dimension.
        GlobalPos a = GlobalPos.of(Level.OVERWORLD, new BlockPos(1, 2, 3));
        GlobalPos b = GlobalPos.of(Level.NETHER, new BlockPos(-4, 70, 5));
        tv.link(a);
        tv.link(b);
        // tv.link returns false when the position is already linked, and the list keeps a single
        // copy.
        helper.assertFalse(tv.link(a), "ligar de novo não pode duplicar");

        RegistryAccess registries = helper.getLevel().registryAccess();
        // A fresh entity at the same position loads the full save tag. Comparing to List.of(a, b)
        // also checks that order is kept.
        var saved = new TvBlockEntity(tv.getBlockPos(), screen());
        saved.loadWithComponents(tv.saveWithoutMetadata(registries), registries);
        helper.assertValueEqual(saved.links(), List.of(a, b), "as ligações salvas");

        var synced = new TvBlockEntity(tv.getBlockPos(), screen());
        // The client sync path carries the links too, but the owner must stay absent from it.
        synced.handleUpdateTag(tv.getUpdateTag(registries), registries);
        helper.assertValueEqual(synced.links(), List.of(a, b), "as ligações no update tag");
        helper.assertTrue(synced.owner() == null, "o update tag não leva o dono");

        helper.succeed();
    }

    /**
     * A binding in the old shape still reads, as a network one, and writes back with the
     * same keys.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bindingAntigoLeComoRedeESemChavesNovas(GameTestHelper helper) {
        // A random UUID stands for the network the old binding pointed at.
        UUID id = UUID.randomUUID();

        // The old shape: the network UUID plus type and metric by name.
        CompoundTag old = new CompoundTag();
        // The old binding shape, with the network UUID and the type and metric as names, sits
        // under "bind" in one "value" piece.
        old.put("network", NbtUtils.createUUID(id));
        old.putString("type", "energy");
        old.putString("metric", "balance");
        CompoundTag piece = new CompoundTag();
        piece.putString("type", "value");
        piece.put("bind", old);

        ListTag list = new ListTag();
        list.add(piece);
        CompoundTag root = new CompoundTag();
        root.put("pieces", list);

        // The hand-made NBT is parsed through the whole layout codec. getOrThrow fails the test if
        // any part does not read.
        var read = TvLayout.CODEC.parse(NbtOps.INSTANCE, root).getOrThrow();
        var binding = read.pieces().get(0).binding().orElseThrow();

        helper.assertValueEqual(binding, new TvBinding(id, ResourceType.ENERGY, TvMetric.BALANCE), "ligação lida");
        helper.assertValueEqual(binding.source(), TvBinding.Source.NETWORK, "a fonte antiga é a rede");

        // Writing it back adds no keys.
        CompoundTag back = (CompoundTag) TvBinding.CODEC.encodeStart(NbtOps.INSTANCE, binding).getOrThrow();
        helper.assertValueEqual(back.getAllKeys(), old.getAllKeys(), "a rede grava as mesmas chaves de antes");

        helper.succeed();
    }

    /**
     * The new bindings survive a layout round trip, with the clock and the storage metrics
     * present.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bindingsNovosVoltamIguaisNoLayout(GameTestHelper helper) {
        // One GlobalPos serves both storage bindings. The item one filters on minecraft:diamond,
        // and the energy one has no filter.
        GlobalPos pos = GlobalPos.of(Level.NETHER, new BlockPos(-4, 70, 12));
        TvBinding storage = TvBinding.storage(ResourceType.ITEM, pos, TvStorageMetric.IN,
                Optional.of(ResourceLocation.withDefaultNamespace("diamond")));
        TvBinding fill = TvBinding.storage(ResourceType.ENERGY, pos, TvStorageMetric.FILL,
                Optional.empty());
        TvBinding clock = TvBinding.clock(TvClockMetric.TIME);

        // Four pieces: two storage bindings, a clock, and an old network binding, so every source
        // kind goes through the codec.
        TvLayout layout = TvLayout.of(List.of(
                piece(storage), piece(fill), piece(clock), piece(new TvBinding(UUID.randomUUID(),
                ResourceType.FLUID, TvMetric.OUT))));

        Tag encoded = TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).getOrThrow();
        TvLayout back = TvLayout.CODEC.parse(NbtOps.INSTANCE, encoded).getOrThrow();

        // Record equality checks the whole layout after encoding and parsing, not just the count.
        helper.assertValueEqual(back, layout, "layout depois da ida e volta");
        // All four bindings are distinct, so bindings() lists four, and index 2 is the clock in
        // piece order.
        helper.assertValueEqual(back.bindings().size(), 4, "ligações distintas");
        helper.assertTrue(back.bindings().get(2).clock() == TvClockMetric.TIME, "o relógio");

        helper.succeed();
    }

    /**
     * Every piece has the same type, geometry, text, format and style, so pieces built here differ
     * only in their binding.
     */
    private static TvPiece piece(TvBinding binding) {
        return new TvPiece(TvPieceType.VALUE, 0, 0, 20, 10, 0, "", Optional.of(binding),
                TvFormat.DEFAULT, TvStyle.DEFAULT);
    }

    /**
     * Saving the editor's layout keeps the storages that are linked and the clock, and
     * removes what is neither.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarSoMantemOArmazenamentoLigadoEORelogio(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        TvBlockEntity tv = screenAt(helper, player.getUUID());
        storages(helper);

        // Both storages are placed, but only the chest is linked, which makes the battery binding
        // a source the screen does not know.
        GlobalPos linked = pos(helper, CHEST);
        GlobalPos notLinked = pos(helper, BATTERY);
        tv.link(linked);

        TvBinding ok = TvBinding.storage(ResourceType.ITEM, linked, TvStorageMetric.STORED, Optional.empty());
        // A binding whose source is not linked.
        TvBinding bad = TvBinding.storage(ResourceType.ENERGY, notLinked, TvStorageMetric.STORED, Optional.empty());

        TvLayout layout = TvLayout.of(List.of(piece(ok), piece(bad), piece(TvBinding.clock(TvClockMetric.DAY))));
        // The layout is applied as the owner, so any refusal comes from the bindings and not from
        // permission.
        TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, layout);

        helper.assertTrue(result.ok(), "recusou");
        // Exactly one binding is dropped: the battery's. The clock needs no link and the chest is
        // linked.
        helper.assertValueEqual(result.dropped(), 1, "ligações que saíram");
        helper.assertTrue(tv.layout().pieces().get(0).binding().isPresent(), "o armazenamento ligado saiu");
        // The dropped binding's piece keeps its place at index 1 with an empty binding, so piece
        // indices stay aligned with the input layout.
        helper.assertTrue(tv.layout().pieces().get(1).binding().isEmpty(), "o não ligado ficou");
        helper.assertTrue(tv.layout().pieces().get(2).binding().isPresent(), "o relógio saiu");

        helper.succeed();
    }
}
