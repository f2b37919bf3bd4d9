/*
 * Game tests for the dock's pending lots, using two vanilla furnaces linked to the north side of a
 * BASIC dock. Pending contents are written in older NBT and data-component shapes, loaded, and
 * checked to come back as merged per-item lines held by one machine or as the side's loose lot.
 * The tests also check that counts beyond a stack or beyond int range survive save/load and codec
 * round trips. Further tests cover unlinking a busy furnace, which moves its lot to the loose slot
 * so a flush can deliver it to the other furnace, and a legacy chemical entry that is kept raw
 * when Mekanism is absent. Sequenced tests link in a later tick and call room to wait for budget
 * before offering or flushing.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockMachine;
import io.github.sylelor.wirelessautomate.dock.DockPendingContents;
import io.github.sylelor.wirelessautomate.dock.DockPendingLot;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Os pendentes do dock: leitura dos formatos antigos, gravação em linhas e o repasse do lote
 * quando a máquina é desvinculada.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockPendingGameTests {

    /**
     * Positions relative to the test structure: both furnaces sit two blocks east of the dock, and
     * SECOND is also two blocks further along z.
     */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    private static final BlockPos FIRST = new BlockPos(3, 1, 1);
    private static final BlockPos SECOND = new BlockPos(3, 1, 3);
    private static final int NORTH = Direction.NORTH.ordinal();

    /** A fornalha do vanilla. */
    private static final ResourceLocation FURNACE =
            BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

    private DockPendingGameTests() {
    }

    /**
     * Both furnaces face north, so the item faces configured in linkBoth map onto the same furnace
     * sides for each machine.
     */
    private static PatternDockBlockEntity setUp(GameTestHelper helper) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        for (BlockPos pos : List.of(FIRST, SECOND)) {
            helper.setBlock(pos, Blocks.FURNACE.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
        }
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /**
     * Links both furnaces to the same north side, so that side holds two machines and freeMachines
     * starts at 2. Any link that returns false fails the test.
     */
    private static void linkBoth(GameTestHelper helper, PatternDockBlockEntity dock) {
        for (BlockPos pos : List.of(FIRST, SECOND)) {
            helper.assertTrue(dock.link(NORTH, helper.absolutePos(pos), FURNACE, Direction.NORTH.ordinal()),
                    "não vinculou " + pos);
        }
        // Topo e fundos recebem itens; a base devolve.
        DockSide side = dock.side(NORTH);
        // The face modes are set once on the side's shared profile after both links, so they apply
        // to both furnaces.
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    /** Falha enquanto o orçamento do tick não tem folga. */
    private static void room() {
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    /**
     * Returns null both when no machine is linked at the position and when the machine has no
     * pending lot, so the callers' null checks accept either case.
     */
    private static DockPendingLot lot(GameTestHelper helper, PatternDockBlockEntity dock, BlockPos relative) {
        DockMachine machine = dock.machineAt(helper.absolutePos(relative));
        return machine == null ? null : machine.pending();
    }

    /** Uma entrada do formato antigo: o ItemStack por extenso. */
    private static CompoundTag legacyItem(
            HolderLookup.Provider registries, ItemStack stack) {
        // The legacy entry wraps a full ItemStack save under the key "item".
        CompoundTag entry = new CompoundTag();
        entry.put("item", stack.save(registries));
        return entry;
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyNbtBecomesLines(GameTestHelper helper) {
        PatternDockBlockEntity dock = setUp(helper);
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    linkBoth(helper, dock);
                    // Monta o NBT no formato antigo e carrega.
                    CompoundTag tag = dock.saveWithoutMetadata(registries);
                    CompoundTag side = tag.getList("sides", 10).getCompound(0);

                    ListTag pending = new ListTag();
                    // 99 + 51 cobblestone is 150, more than one stack of 64, so the later checks
                    // show that entries merge by item into one uncapped line.
                    pending.add(legacyItem(registries, new ItemStack(Items.COBBLESTONE, 99)));
                    pending.add(legacyItem(registries, new ItemStack(Items.COBBLESTONE, 51)));
                    pending.add(legacyItem(registries, new ItemStack(Items.COAL, 3)));
                    CompoundTag fluid = new CompoundTag();
                    // Legacy fluid entries use the key "fluid" instead of "item".
                    fluid.put("fluid", new FluidStack(Fluids.WATER, 1000)
                            .save(registries));
                    pending.add(fluid);
                    side.put("pending", pending);
                    // pending_at holds the absolute position of FIRST as a long, which tells the
                    // loader which machine owns the lot.
                    side.putLong("pending_at", helper.absolutePos(FIRST).asLong());

                    dock.loadWithComponents(tag, registries);
                    DockSide loaded = dock.side(NORTH);

                    // As duas entradas de pedra viram uma linha de 150.
                    DockPendingLot lot = lot(helper, dock, FIRST);
                    // Two item lines are expected (150 cobblestone and 3 coal), plus 1000 mB of
                    // water on the same lot.
                    helper.assertTrue(lot != null && lot.items().size() == 2
                                    && lot.count(Items.COBBLESTONE) == 150L
                                    && lot.count(Items.COAL) == 3L
                                    && lot.amount(Fluids.WATER) == 1000L,
                            "lote: " + (lot == null ? null : lot.items()));
                    helper.assertTrue(lot(helper, dock, SECOND) == null && loaded.loose() == null,
                            "pendente fora da primeira");
                    // FIRST is occupied by the lot, so only SECOND remains free.
                    helper.assertTrue(loaded.freeMachines() == 1,
                            "livres: " + loaded.freeMachines());

                    // A gravação seguinte sai no formato novo, sem "pending" nem "pending_at".
                    CompoundTag again = dock.saveWithoutMetadata(registries)
                            .getList("sides", 10).getCompound(0);
                    helper.assertFalse(again.contains("pending") || again.contains("pending_at"),
                            "formato antigo salvo de novo: " + again);
                    // In the new layout the lot sits under machines[0].pending.items, and the
                    // first line is the merged cobblestone with a long count of 150.
                    ListTag items = again.getList("machines", 10).getCompound(0)
                            .getCompound("pending").getList("items", 10);
                    helper.assertTrue(items.size() == 2 && items.getCompound(0).getLong("count") == 150L,
                            "NBT novo: " + items);

                    // Com "pending_at" fora de qualquer máquina, o lote cai inteiro no solto do lado.
                    side.putLong("pending_at", dock.getBlockPos().asLong());
                    // Reloads the same edited tag, which still holds the legacy "pending" list;
                    // only pending_at now points at the dock's own position, where no machine is
                    // linked.
                    dock.loadWithComponents(tag, registries);
                    DockPendingLot loose = dock.side(NORTH).loose();
                    helper.assertTrue(loose != null && loose.count(Items.COBBLESTONE) == 150L
                                    && lot(helper, dock, FIRST) == null,
                            "solto: " + (loose == null ? null : loose.items()));
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyComponentBecomesLines(GameTestHelper helper) {
        // Runs synchronously without a sequence or link, because the component codec and
        // applyComponentsFromItemStack are exercised directly.
        PatternDockBlockEntity dock = setUp(helper);
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        // Registry-aware NBT ops, so the codec can resolve item and fluid ids while parsing and
        // encoding.
        RegistryOps<Tag> ops =
                registries.createSerializationContext(NbtOps.INSTANCE);

        // O component no formato antigo: lados com "block" e itens/fluidos por extenso.
        CompoundTag side = new CompoundTag();
        // Builds one legacy side with the side index, the block id as a string, and full saves of
        // items and fluids under "items" and "fluids".
        side.putInt("side", NORTH);
        side.putString("block", FURNACE.toString());
        ListTag items = new ListTag();
        items.add(new ItemStack(Items.COBBLESTONE, 99).save(registries));
        items.add(new ItemStack(Items.COBBLESTONE, 51).save(registries));
        side.put("items", items);
        ListTag fluids = new ListTag();
        fluids.add(new FluidStack(Fluids.LAVA, 250).save(registries));
        side.put("fluids", fluids);
        ListTag legacy = new ListTag();
        legacy.add(side);

        // getOrThrow throws when parsing fails, which fails the test.
        DockPendingContents contents = DockPendingContents.CODEC.parse(ops, legacy).getOrThrow();
        DockPendingContents.Side read = contents.sides().get(0);
        // The two cobblestone entries must merge into a single line with a count of 150, and the
        // 250 mB of lava into one fluid line.
        helper.assertTrue(read.items().size() == 1 && read.count(new ItemStack(Items.COBBLESTONE)) == 150L
                        && read.fluids().size() == 1 && read.fluids().get(0).amount() == 250L,
                "lido: " + read);

        // Saiu na estrutura de linhas: a gravação não volta a escrever "items".
        CompoundTag written = ((ListTag) DockPendingContents.CODEC.encodeStart(ops, contents)
                .getOrThrow()).getCompound(0);
        helper.assertTrue(written.contains("item_lines") && written.contains("fluid_lines")
                        && !written.contains("items") && !written.contains("fluids"),
                "escrito: " + written);

        // Uma quantia acima do int sobrevive à ida e volta pelo codec.
        long huge = 5_000_000_000L;
        DockPendingContents big = new DockPendingContents(List.of(new DockPendingContents.Side(NORTH, FURNACE,
                List.of(new DockPendingContents.ItemLine(new ItemStack(Items.COBBLESTONE), huge)), List.of(), List.of())));
        DockPendingContents back = DockPendingContents.CODEC.parse(ops,
                        DockPendingContents.CODEC.encodeStart(ops, big).getOrThrow())
                .getOrThrow();
        // The decoded value must equal the original and keep the exact long count.
        helper.assertTrue(back.equals(big) && back.sides().get(0).items().get(0).count() == huge,
                "long: " + back);

        // E o component aplicado ao dock vira o solto do lado.
        ItemStack item =
                StorageBlockItem.withTier(
                        ModBlocks.PATTERN_DOCK.get().asItem(),
                        RouterTier.BASIC);
        // Attaches the parsed legacy contents to a BASIC dock item, then applies that item's
        // components to the already placed dock.
        item.set(ModDataComponents.PATTERN_DOCK_PENDING.get(),
                contents);
        dock.applyComponentsFromItemStack(item);
        DockSide placed = dock.side(NORTH);
        // No machine is linked in this test, so the whole lot lands in the north side's loose
        // slot, and the side takes FURNACE as its block.
        helper.assertTrue(placed != null && FURNACE.equals(placed.block())
                        && placed.loose() != null && placed.loose().count(Items.COBBLESTONE) == 150L
                        && placed.loose().amount(Fluids.LAVA) == 250L,
                "colocada: " + (placed == null ? null : placed.loose()));
        // Succeeds directly because every check above ran in the current tick.
        helper.succeed();
    }

    /**
     * Um resto maior que um stack é gravado como uma linha só e volta inteiro na primeira máquina,
     * deixando a segunda livre.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void hugeRestSavesOneLine(GameTestHelper helper) {
        PatternDockBlockEntity dock = setUp(helper);
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    linkBoth(helper, dock);
                    // 16320 is 255 stacks of 64, stored as a single cobblestone line attached to
                    // FIRST.
                    dock.side(NORTH).setPending(List.of(new ItemStack(Items.COBBLESTONE, 16320)), List.of(),
                            helper.absolutePos(FIRST));

                    CompoundTag tag = dock.saveWithoutMetadata(registries);
                    ListTag items = tag.getList("sides", 10).getCompound(0)
                            .getList("machines", 10).getCompound(0).getCompound("pending").getList("items", 10);
                    // The save must hold one line with a long count of 16320, not one entry per
                    // stack.
                    helper.assertTrue(items.size() == 1 && items.getCompound(0).getLong("count") == 16320L,
                            "NBT: " + items);

                    // Reloading must put the whole 16320 back on FIRST rather than spreading it
                    // over both machines.
                    dock.loadWithComponents(tag, registries);
                    DockPendingLot lot = lot(helper, dock, FIRST);
                    helper.assertTrue(lot != null && lot.count(Items.COBBLESTONE) == 16320L,
                            "carregado: " + (lot == null ? null : lot.items()));
                    int free = dock.side(NORTH).freeMachines();
                    // A segunda continua livre e recebe pedidos.
                    helper.assertTrue(free == 1, "livres: " + free);
                    // With FIRST busy and SECOND free, the side still accepts orders.
                    helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH), "a segunda não recebe");
                })
                .thenSucceed();
    }

    /**
     * Com as duas máquinas ocupadas, desvincular a primeira passa o pendente dela para o solto do
     * lado, e o flush entrega tudo à segunda.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void unlinkedBusyMachinePassesPending(GameTestHelper helper) {
        PatternDockBlockEntity dock = setUp(helper);
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        // Each order carries 80 iron ore in two stacks of 40.
        List<ItemStack> order = List.of(new ItemStack(Items.IRON_ORE, 40), new ItemStack(Items.IRON_ORE, 40));
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> linkBoth(helper, dock))
                .thenWaitUntil(DockPendingGameTests::room)
                .thenExecute(() -> helper.assertTrue(DockDelivery.offer(dock, NORTH, order, List.of(), false)
                        == DockDelivery.Result.ACCEPTED, "a primeira recusou"))
                .thenWaitUntil(DockPendingGameTests::room)
                .thenExecute(() -> {
                    // The second offer goes to SECOND, the only free machine, and again leaves 16
                    // pending.
                    helper.assertTrue(DockDelivery.offer(dock, NORTH, order, List.of(), false)
                            == DockDelivery.Result.ACCEPTED, "a segunda recusou");
                    helper.assertTrue(lot(helper, dock, FIRST).count(Items.IRON_ORE) == 16L
                                    && lot(helper, dock, SECOND).count(Items.IRON_ORE) == 16L,
                            "pendentes");
                    // Both machines hold a pending lot, so no machine is free for a new order.
                    helper.assertFalse(DockDelivery.acceptsOrders(dock, NORTH), "aceita sem máquina livre");

                    // Recarregar mantém as duas máquinas ocupadas.
                    dock.loadWithComponents(dock.saveWithoutMetadata(registries), registries);
                    DockSide side = dock.side(NORTH);
                    helper.assertTrue(side.freeMachines() == 0 && side.waitingOnPending(),
                            "livres depois de carregar: " + side.freeMachines());
                    helper.assertFalse(DockDelivery.acceptsOrders(dock, NORTH), "aceita depois de carregar");

                    // Esvazia a entrada da segunda e desvincula a primeira.
                    ((AbstractFurnaceBlockEntity) helper.getBlockEntity(SECOND))
                            .setItem(0, ItemStack.EMPTY);
                    // The side object was fetched after the reload, so the same side is checked
                    // for the 16 ore moved from FIRST into the loose lot.
                    helper.assertTrue(dock.unlink(NORTH, helper.absolutePos(FIRST)), "não desvinculou");
                    helper.assertTrue(side.loose() != null && side.loose().count(Items.IRON_ORE) == 16L,
                            "o pendente da primeira sumiu");
                })
                .thenWaitUntil(() -> {
                    room();
                    DockDelivery.flushPending(dock, NORTH);
                    helper.assertFalse(dock.side(NORTH).hasPending(), "o pendente não saiu");
                })
                .thenExecute(() -> {
                    // A segunda recebe o seu pendente e o da primeira.
                    ItemStack second =
                            ((AbstractFurnaceBlockEntity) helper.getBlockEntity(SECOND))
                                    .getItem(0);
                    // SECOND ends with 32, which is its own pending 16 plus the 16 passed on from
                    // FIRST.
                    helper.assertTrue(second.is(Items.IRON_ORE) && second.getCount() == 32,
                            "segunda: " + second);
                    ItemStack first =
                            ((AbstractFurnaceBlockEntity) helper.getBlockEntity(FIRST))
                                    .getItem(0);
                    // FIRST still holds the 64 it received before the unlink, since unlinking
                    // moves only the pending lot.
                    helper.assertTrue(first.getCount() == 64, "primeira: " + first);
                    helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH), "o lado não voltou a aceitar");
                })
                .thenSucceed();
    }

    /**
     * Sem o Mekanism, o químico do formato antigo fica guardado cru e é gravado de volta como veio.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyRawChemicalKept(GameTestHelper helper) {
        // When Mekanism is loaded the raw path does not apply, so the test succeeds immediately.
        if (Chemicals.LOADED) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = setUp(helper);
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    linkBoth(helper, dock);
                    CompoundTag tag = dock.saveWithoutMetadata(registries);
                    CompoundTag side = tag.getList("sides", 10).getCompound(0);
                    // The legacy chemical entry is a compound with an "id" string and a long
                    // "amount" of 100, nested under "chemical".
                    CompoundTag chemical = new CompoundTag();
                    chemical.putString("id", "mekanism:hydrogen");
                    chemical.putLong("amount", 100L);
                    CompoundTag entry = new CompoundTag();
                    entry.put("chemical", chemical);
                    ListTag pending = new ListTag();
                    pending.add(entry);
                    side.put("pending", pending);
                    side.putLong("pending_at", helper.absolutePos(FIRST).asLong());

                    // pending_at points at FIRST, but the chemical cannot be parsed, so it is kept
                    // raw on the side.
                    dock.loadWithComponents(tag, registries);
                    DockSide loaded = dock.side(NORTH);
                    // The raw list must equal the original compound exactly. hasPending is false
                    // while keepsPending is true, so the raw data is still kept for saving.
                    helper.assertTrue(loaded.rawChemicals().equals(List.of(chemical))
                                    && !loaded.hasPending() && loaded.keepsPending(), "cru: " + loaded.rawChemicals());
                    // A gravação seguinte guarda o químico no solto do lado, igual ao que veio.
                    ListTag saved = dock.saveWithoutMetadata(registries)
                            .getList("sides", 10).getCompound(0).getCompound("loose_pending")
                            .getList("chemicals", 10);
                    // The saved compound under loose_pending.chemicals must equal the one that was
                    // loaded.
                    helper.assertTrue(saved.size() == 1 && chemical.equals(saved.getCompound(0)), "NBT: " + saved);
                })
                .thenSucceed();
    }

}
