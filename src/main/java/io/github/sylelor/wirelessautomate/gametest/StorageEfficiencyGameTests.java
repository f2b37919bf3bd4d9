/*
 * Game tests for the wireless-automation storage blocks (chest, tank and battery). They cover the
 * batched neighbour notice that drives comparators and wakes attached routers, and the per-type
 * stock index, whose totals are checked against a brute-force walk of the slots. They also cover
 * NBT save and load, including reuse of encoded keys and the legacy field, the cached slot stacks
 * returned by the item and fluid handlers, hopper pulls, break-time stashing into
 * StorageSavedData, and the stash expiry rules. Each test builds its own layout in the "empty"
 * template at the fixed positions below, using the chest, comparator and router helpers.
 * Tick-dependent checks run inside startSequence chains, so wait steps poll until the asserted
 * state appears or the timeout fails the test.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.FluidStorage;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageContents;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageNeighbors;
import io.github.sylelor.wirelessautomate.storage.StorageSavedData;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Estoque: índice por tipo com total somado, salvamento que reusa as chaves, gaveta de slots
 * em que só o slot mexido vira pilha nova, prazo do estoque guardado, consulta para o
 * comparador, e o aviso em lote que acorda o roteador ligado mesmo sem o bloco mudar.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class StorageEfficiencyGameTests {

    /**
     * A holds the block under test and B a second block or copy. Routers go one block above each,
     * at (0,2,0) and (2,2,2), so the two routers are not adjacent.
     */
    private static final BlockPos A = new BlockPos(0, 1, 0);
    /**
     * Placed diagonally two blocks from A, so a block at B is not a neighbour of the block at A.
     */
    private static final BlockPos B = new BlockPos(2, 1, 2);
    /**
     * One block east of A; the comparator placed here faces west, so in vanilla it reads its input
     * from the block at A.
     */
    private static final BlockPos COMPARATOR = new BlockPos(1, 1, 0);

    /**
     * Places a storage chest of the given tier, reusing RouterBlock.TIER as the tier property, and
     * casts the block entity it creates; the cast assumes the block at pos is the chest that was
     * just set.
     */
    private static StorageChestBlockEntity chest(final GameTestHelper helper, final BlockPos pos, final RouterTier tier) {
        helper.setBlock(pos, ModBlocks.STORAGE_CHEST.get().defaultBlockState().setValue(RouterBlock.TIER, tier));
        return (StorageChestBlockEntity) helper.getBlockEntity(pos);
    }

    /** Um comparador apontado para o bloco de armazenamento. */
    private static void comparator(final GameTestHelper helper) {
        // A comparator needs a sturdy block beneath it to stay in place, so stone is set at
        // (1,0,0) before the comparator itself.
        helper.setBlock(COMPARATOR.below(), net.minecraft.world.level.block.Blocks.STONE);
        helper.setBlock(COMPARATOR, net.minecraft.world.level.block.Blocks.COMPARATOR.defaultBlockState()
                .setValue(ComparatorBlock.FACING, net.minecraft.core.Direction.WEST));
    }

    /**
     * Reads the value held by the comparator block entity, which the comparator updates when its
     * input changes, rather than sampling redstone power at a side.
     */
    private static int comparatorOutput(final GameTestHelper helper) {
        final ComparatorBlockEntity comparator = (ComparatorBlockEntity) helper.getBlockEntity(COMPARATOR);
        return comparator.getOutputSignal();
    }

    /**
     * Places an ELITE router directly above the machine and joins it to the network. It sets the
     * general network id and the ITEM network id, then gives the ITEM channel the requested mode
     * on the UP side, the same side its FACING was set to.
     */
    private static RouterBlockEntity router(final GameTestHelper helper,
                                            final BlockPos machine, final UUID network, final PortMode mode) {
        final BlockPos routerPos = machine.above();
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, net.minecraft.core.Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ELITE));
        final RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        router.setNetworkId(network);
        router.setNetworkId(ResourceType.ITEM, network);
        router.setMode(ResourceType.ITEM, net.minecraft.core.Direction.UP, mode);
        return router;
    }

    /**
     * O comparador segue o aviso do bloco, que é mandado em lote.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void comparatorFollowsTheBatchedNotice(final GameTestHelper helper) {
        // A BASIC chest at A, with the comparator east of it reading it.
        final StorageChestBlockEntity entity = chest(helper, A, RouterTier.BASIC);
        final ItemStorage storage = entity.storage();
        comparator(helper);

        // Idles two ticks first so the freshly placed comparator has settled at 0 before any
        // contents change.
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    helper.assertValueEqual(comparatorOutput(helper), 0, "comparador do Baú vazio");
                    // Muitas mudanças no mesmo tick...
                    for (int i = 0; i < 100; i++) {
                        // A hundred inserts of 160 in one tick, up to 16,000 cobblestone, or
                        // whatever the basic tier accepts. The queue check below expects all of
                        // them to collapse into a single pending notice for this block entity.
                        storage.insert(new ItemStack(Items.COBBLESTONE), 160, false);
                    }
                    // ...e só uma entrada na fila.
                    helper.assertValueEqual(StorageNeighbors.queued(entity), 1, "na fila uma vez só");
                })
                .thenWaitUntil(() -> {
                    // The wait ends only once the queue has drained and the comparator output
                    // equals the block's own signal, so it proves the batched notice reached the
                    // comparator.
                    helper.assertValueEqual(StorageNeighbors.queued(entity), 0, "a fila foi avisada");
                    helper.assertTrue(entity.signal() > 0, "sinal do Baú");
                    helper.assertValueEqual(comparatorOutput(helper), entity.signal(), "comparador");
                })
                .thenExecute(() -> storage.extract(new ItemStack(Items.COBBLESTONE), Long.MAX_VALUE, false))
                .thenWaitUntil(() -> helper.assertValueEqual(comparatorOutput(helper), 0,
                        "comparador depois de esvaziar"))
                .thenSucceed();
    }

    /**
     * A Bateria tem o mesmo aviso em lote, pelo caminho da energia.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void batteryComparatorFollowsTheBatchedNotice(final GameTestHelper helper) {
        // A BASIC battery takes the chest's place at A; the same comparator helper reads it from
        // the east.
        helper.setBlock(A, ModBlocks.STORAGE.get(StorageKind.BATTERY).get()
                .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.BASIC));
        final StorageBatteryBlockEntity battery = (StorageBatteryBlockEntity) helper.getBlockEntity(A);
        comparator(helper);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    for (int i = 0; i < 50; i++) {
                        // Each insert adds capacity()/100 energy, rounded down by integer
                        // division, so 50 inserts fill about half the battery. For example, a
                        // capacity of 10,000 gives 50 × 100 = 5,000. All of it happens in one
                        // tick, so one queued notice is expected.
                        battery.store().insert(battery.capacity() / 100, false);
                    }
                    helper.assertValueEqual(StorageNeighbors.queued(battery), 1, "na fila uma vez só");
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(battery.signal() > 0, "sinal da Bateria");
                    helper.assertValueEqual(comparatorOutput(helper), battery.signal(), "comparador");
                })
                .thenSucceed();
    }

    /**
     * O aviso em lote acorda o roteador ligado mesmo sem o bloco trocar de estado. A origem
     * só extrai.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void batchedNoticeWakesTheAttachedRouter(final GameTestHelper helper) {
        // A fresh network is created in the server's saved data, and only its id is kept, for both
        // routers.
        final UUID network = NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "teste-aviso").id();
        final StorageChestBlockEntity entity = chest(helper, A, RouterTier.BASIC);
        // A vanilla chest at B is the target, so arrival can be checked with vanilla slot reads.
        helper.setBlock(B, net.minecraft.world.level.block.Blocks.CHEST);
        // The router above the storage chest only extracts and the one above the vanilla chest
        // only inserts, so items can move only from A to B.
        final RouterBlockEntity source = router(helper, A, network, PortMode.EXTRACT);
        final RouterBlockEntity target = router(helper, B, network, PortMode.INSERT);

        // Both routers must be registered with NetworkManager before the idle period starts;
        // otherwise a later transfer could not happen regardless of notices.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        NetworkManager.get().contains(source) && NetworkManager.get().contains(target),
                        "roteadores não registrados"))
                // As duas caixas sossegam.
                .thenIdle(60)
                .thenExecute(() -> entity.handler().insertItem(0, new ItemStack(Items.COBBLESTONE, 64), false))
                .thenWaitUntil(() -> {
                    // Polls the vanilla chest's first slot until the whole stack of 64 has arrived
                    // there.
                    final ChestBlockEntity vanilla = (ChestBlockEntity) helper.getBlockEntity(B);
                    helper.assertValueEqual(vanilla.getItem(0).getCount(), 64, "pedregulho no baú vanilla");
                })
                .thenSucceed();
    }

    // ----- índice do estoque -----

    private static ItemStack named(final Item item, final int n) {
        // Each n gives a distinct custom-name component ("s2 " + n), making a separate stored
        // variant of the same item.
        final ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("s2 " + n));
        return stack;
    }

    /** Soma fatias andando todas, o jeito direto que o índice não pode contradizer. */
    private static long bruteItem(final ItemStorage storage, final Item item) {
        // Reference sum: walks every slot and adds the count wherever the key is the given item,
        // whatever its components. countItem must return the same number.
        long sum = 0;
        for (int i = 0; i < storage.slots(); i++) {
            if (storage.key(i).is(item)) {
                sum += storage.count(i);
            }
        }
        return sum;
    }

    private static void assertItemTotals(final GameTestHelper helper, final ItemStorage storage, final String when) {
        // The same three items the random test uses, each checked separately.
        for (final Item item : new Item[] {Items.PAPER, Items.COBBLESTONE, Items.DIAMOND}) {
            helper.assertValueEqual(storage.countItem(new ItemStack(item)),
                    bruteItem(storage, item), when + ": " + item);
        }
    }

    /**
     * Toda inserção, extração e carregada mantém o total somado igual à soma das fatias.
     */
    @GameTest(template = "empty")
    public static void itemStockTotalsMatchTheTypes(final GameTestHelper helper) {
        // The seed is fixed, so the 2000-step sequence of inserts and extracts is identical on
        // every run and a failure can be reproduced.
        final ItemStorage storage = chest(helper, A, RouterTier.ULTIMATE).storage();
        final Random random = new Random(42L);
        final Item[] items = {Items.PAPER, Items.COBBLESTONE, Items.DIAMOND};

        for (int step = 0; step < 2000; step++) {
            final Item item = items[random.nextInt(items.length)];
            // Mistura pilhas comuns e com nome.
            final int variant = random.nextInt(6);
            // Variant 0 is the plain stack and 1 to 5 are named, so each item has six keys and the
            // index juggles up to 18 types.
            final ItemStack key = variant == 0 ? new ItemStack(item) : named(item, variant);
            final long amount = 1 + random.nextInt(500);
            // About one step in three extracts and the rest insert, so types repeatedly grow,
            // shrink and may empty out while the totals are checked.
            if (random.nextInt(3) == 0) {
                storage.extract(key, amount, false);
            } else {
                storage.insert(key, amount, false);
            }
            // Checks at steps 0, 97, 194 and so on up to 1940, which is 21 checks, plus the final
            // one after the loop.
            if (step % 97 == 0) {
                assertItemTotals(helper, storage, "passo " + step);
            }
        }
        assertItemTotals(helper, storage, "fim");
        // Guards the comparisons below against passing trivially with both sides at zero.
        helper.assertTrue(storage.countItem(new ItemStack(Items.PAPER)) > 0, "papel guardado");
        // Os componentes da consulta não contam: a soma é pelo item.
        helper.assertValueEqual(storage.countItem(named(Items.PAPER, 99)),
                storage.countItem(new ItemStack(Items.PAPER)), "componentes da consulta não importam");

        // Recarregado, o índice sai igual — e os totais também.
        final ListTag saved = storage.save(helper.getLevel().registryAccess());
        // A second ULTIMATE chest at B receives the saved list; its totals must match both a
        // brute-force walk and the original.
        final ItemStorage copy = chest(helper, B, RouterTier.ULTIMATE).storage();
        copy.load(saved, helper.getLevel().registryAccess());
        assertItemTotals(helper, copy, "depois de carregar");
        helper.assertValueEqual(copy.countItem(new ItemStack(Items.PAPER)),
                storage.countItem(new ItemStack(Items.PAPER)), "papel igual depois de carregar");

        // After clear() the per-item total must drop to 0, so the index is reset along with the
        // slots.
        copy.clear();
        helper.assertValueEqual(copy.countItem(new ItemStack(Items.PAPER)), 0L, "nada depois de esvaziar");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void fluidStockTotalsMatchTheTypes(final GameTestHelper helper) {
        // An ULTIMATE tank at A, filled through its FluidStorage.
        helper.setBlock(A, ModBlocks.STORAGE.get(StorageKind.TANK).get()
                .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        final StorageTankBlockEntity tank = (StorageTankBlockEntity) helper.getBlockEntity(A);
        final FluidStorage storage = tank.storage();
        final Random random = new Random(7L);

        for (int step = 0; step < 1000; step++) {
            // The stack's amount of 1 only identifies the fluid type; the amount actually moved is
            // passed to insert or extract separately.
            final net.neoforged.neoforge.fluids.FluidStack key = new net.neoforged.neoforge.fluids.FluidStack(
                    random.nextBoolean() ? net.minecraft.world.level.material.Fluids.WATER
                            : net.minecraft.world.level.material.Fluids.LAVA, 1);
            // Variant 0 stays unnamed and 1 to 3 get a custom name, giving four variants each of
            // water and lava.
            final int variant = random.nextInt(4);
            if (variant > 0) {
                key.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("s2 " + variant));
            }
            // Up to 5000 per step; roughly one step in three extracts.
            final long amount = 1 + random.nextInt(5000);
            if (random.nextInt(3) == 0) {
                storage.extract(key, amount, false);
            } else {
                storage.insert(key, amount, false);
            }
        }
        for (final net.neoforged.neoforge.fluids.FluidStack fluid : new net.neoforged.neoforge.fluids.FluidStack[] {
                new net.neoforged.neoforge.fluids.FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1),
                new net.neoforged.neoforge.fluids.FluidStack(net.minecraft.world.level.material.Fluids.LAVA, 1)}) {
            long sum = 0;
            for (int i = 0; i < storage.slots(); i++) {
                // isSameFluid compares only the fluid, so named and unnamed variants are summed
                // together, matching what countFluid is asserted to return.
                if (net.neoforged.neoforge.fluids.FluidStack.isSameFluid(storage.key(i), fluid)) {
                    sum += storage.count(i);
                }
            }
            helper.assertValueEqual(storage.countFluid(fluid),
                    sum, "soma do fluido " + fluid.getFluid());
        }
        helper.succeed();
    }

    /**
     * Com cinquenta variantes nomeadas no destino, o estoque do destino conta o total do tipo.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void routerStockCountsEveryVariantInTheChest(final GameTestHelper helper) {
        // A fresh network for this test alone.
        final UUID network = NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "teste-estoque-s2").id();
        // The source holds 1000 unnamed paper. The target starts with 100 paper spread as 2 each
        // over 50 named variants.
        final StorageChestBlockEntity source = chest(helper, A, RouterTier.ELITE);
        // Mil papéis sem nome na origem; no destino, cem papéis em cinquenta variantes nomeadas.
        source.storage().insert(new ItemStack(Items.PAPER), 1000, false);
        final StorageChestBlockEntity target = chest(helper, B, RouterTier.ELITE);
        for (int i = 0; i < 50; i++) {
            target.storage().insert(named(Items.PAPER, i), 2, false);
        }

        final RouterBlockEntity from = router(helper, A, network, PortMode.EXTRACT);
        final RouterBlockEntity to = router(helper, B, network, PortMode.INSERT);
        // The inserting side is whitelisted to paper with an amount of 300 on the entry. The
        // assertions below treat it as a stock target that counts every variant in the target
        // chest.
        to.setFilter(ResourceType.ITEM, net.minecraft.core.Direction.UP, new Filter(
                Filter.ListMode.WHITELIST, false, List.of(new FilterEntry.ItemEntry(new ItemStack(Items.PAPER), 300))));

        // Worked case: the target already counts 100, so only 200 unnamed paper should move,
        // leaving 800 in the source. Counting only the exact unnamed key would have let 300 move
        // and brought the total to 400.
        helper.startSequence()
                // Até o destino encher o estoque pedido...
                .thenWaitUntil(() -> helper.assertValueEqual(
                        target.storage().countItem(new ItemStack(Items.PAPER)), 300L, "estoque do destino"))
                // ...e ficar por aí, sem passar do estoque.
                .thenIdle(20)
                .thenExecute(() -> {
                    helper.assertValueEqual(
                            target.storage().countItem(new ItemStack(Items.PAPER)), 300L, "parou no estoque");
                    // count with an exact key sees only the unnamed paper that was delivered,
                    // unlike countItem.
                    helper.assertValueEqual(target.storage().count(new ItemStack(Items.PAPER)), 200L,
                            "o papel sem nome que entrou");
                    helper.assertValueEqual(source.storage().count(new ItemStack(Items.PAPER)), 800L,
                            "o resto na origem");
                    helper.assertTrue(NetworkManager.get().contains(from) && NetworkManager.get().contains(to),
                            "registrados");
                })
                .thenSucceed();
    }

    // ----- salvamento -----

    /** Ida e volta preserva tudo, e o salvar repetido reusa a mesma chave codificada. */
    @GameTest(template = "empty")
    public static void chestNbtRoundTripsAndReusesTheKeys(final GameTestHelper helper) {
        // Mixes a very large single count, 20 named paper variants holding 10 to 29 each, and a
        // damaged pickaxe, so several distinct keys are saved.
        final ItemStorage storage = chest(helper, A, RouterTier.ULTIMATE).storage();
        storage.insert(new ItemStack(Items.COBBLESTONE), 5_000_000, false);
        for (int i = 0; i < 20; i++) {
            storage.insert(named(Items.PAPER, i), 10 + i, false);
        }
        // Uma ferramenta avariada: item com componentes.
        final ItemStack damaged = new ItemStack(Items.DIAMOND_PICKAXE);
        damaged.setDamageValue(17);
        storage.insert(damaged, 3, false);

        final RegistryAccess registries = helper.getLevel().registryAccess();
        // Saved twice in a row with no change in between, to compare the two outputs entry by
        // entry.
        final ListTag first = storage.save(registries);
        final ListTag second = storage.save(registries);
        // One list entry per stored type, so types() and the list length must agree.
        helper.assertValueEqual(first.size(), storage.types(), "um registro por tipo");
        // As mesmas chaves: salvar de novo devolve a codificação já pronta, não uma cópia nova.
        for (int i = 0; i < first.size(); i++) {
            // Reference equality on the "key" tag: the second save must hand back the very tag
            // object produced by the first, proving the encoded key is cached rather than rebuilt.
            helper.assertTrue(first.getCompound(i).get("key") == second.getCompound(i).get("key"),
                    "a chave " + i + " foi recodificada");
        }
        helper.assertTrue(first.equals(second), "os dois salvamentos são iguais");

        // Loading into a fresh chest at B must restore the same types and total.
        final ItemStorage copy = chest(helper, B, RouterTier.ULTIMATE).storage();
        copy.load(first, registries);
        helper.assertValueEqual(copy.types(), storage.types(), "tipos");
        helper.assertValueEqual(copy.total(), storage.total(), "total");
        // Each original slot's key is looked up by exact key in the copy, so component differences
        // between variants are checked too.
        for (int i = 0; i < storage.slots(); i++) {
            helper.assertValueEqual(copy.count(storage.key(i)), storage.count(i),
                    "quantidade do tipo " + i);
        }
        // A ferramenta com dano guardou como a mesma chave nos dois.
        helper.assertValueEqual(copy.count(damaged), 3L, "a picareta com o dano");
        // Mais uma ida e volta não muda nada.
        helper.assertTrue(copy.save(registries).equals(first), "o carregado salva igual");
        helper.succeed();
    }

    /** O formato de antes (o campo `item`) ainda carrega. */
    @GameTest(template = "empty")
    public static void chestLoadsTheOldItemField(final GameTestHelper helper) {
        // Builds a list in the old layout by hand: the stack saved under "item" and the count as a
        // long under "count".
        final RegistryAccess registries = helper.getLevel().registryAccess();
        final ListTag old = new ListTag();
        final CompoundTag entry = new CompoundTag();
        entry.put("item", new ItemStack(Items.DIAMOND).save(registries));
        entry.putLong("count", 1234);
        old.add(entry);

        final ItemStorage storage = chest(helper, A, RouterTier.BASIC).storage();
        storage.load(old, registries);
        // The count of 1234 comes from the separate "count" field, not from the saved stack's own
        // count.
        helper.assertValueEqual(storage.count(new ItemStack(Items.DIAMOND)), 1234L, "diamantes do formato antigo");

        // Na saída já é o formato novo.
        final CompoundTag saved = storage.save(registries).getCompound(0);
        // Saving writes "key" and no "item", so an old entry is converted the first time it is
        // saved again.
        helper.assertTrue(saved.contains("key") && !saved.contains("item"), "salva no formato atual");
        helper.succeed();
    }

    // ----- gavetas de slots do handler -----

    /**
     * A pilha do slot é a mesma instância até a quantidade mudar.
     */
    @GameTest(template = "empty")
    public static void slotViewIsReusedUntilTheCountChanges(final GameTestHelper helper) {
        // An ELITE chest whose handler is compared with its ItemStorage after each change.
        final StorageChestBlockEntity entity = chest(helper, A, RouterTier.ELITE);
        final ItemStorage storage = entity.storage();
        final net.neoforged.neoforge.items.IItemHandler handler = entity.handler();

        storage.insert(new ItemStack(Items.COBBLESTONE), 100, false);
        final ItemStack first = handler.getStackInSlot(0);
        // Two reads with no change in between must return the identical stack object, not a fresh
        // copy.
        helper.assertTrue(first == handler.getStackInSlot(0), "a mesma pilha sem mudança");
        helper.assertValueEqual(first.getCount(), 100, "quantidade");

        // Mais do mesmo tipo entra: o slot 0 vira pilha nova.
        storage.insert(new ItemStack(Items.COBBLESTONE), 50, false);
        final ItemStack second = handler.getStackInSlot(0);
        helper.assertTrue(second != first, "pilha nova quando a quantidade muda");
        helper.assertValueEqual(first.getCount(), 100, "a antiga ficou como estava");
        helper.assertValueEqual(second.getCount(), 150, "a nova tem a quantidade nova");

        // A extração do handler devolve uma pilha própria, e a pilha da gaveta segue a mesma.
        final ItemStack taken = handler.extractItem(0, 10, false);
        helper.assertTrue(taken != second && taken.getCount() == 10, "a extração devolve uma pilha nova");
        helper.assertValueEqual(second.getCount(), 150, "a extração não mexeu na pilha do slot");
        helper.assertValueEqual(handler.getStackInSlot(0).getCount(), 140, "o slot depois da extração");

        // Alguém mexe na pilha da gaveta: o conteúdo não mudou, então é trocada.
        handler.getStackInSlot(0).shrink(40);
        helper.assertValueEqual(storage.count(new ItemStack(Items.COBBLESTONE)), 140L, "o conteúdo não mudou");
        helper.assertValueEqual(handler.getStackInSlot(0).getCount(), 140, "a pilha alterada foi trocada");

        // Only one type is stored, so slot 1 is the trailing empty slot, which must read as empty.
        helper.assertTrue(handler.getStackInSlot(1).isEmpty(), "o slot vazio do fim");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void tankViewIsReusedUntilTheAmountChanges(final GameTestHelper helper) {
        // An ELITE tank holding 4000 water, used to check the same reuse rule on the fluid
        // handler.
        helper.setBlock(A, ModBlocks.STORAGE.get(StorageKind.TANK).get()
                .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ELITE));
        final StorageTankBlockEntity tank = (StorageTankBlockEntity) helper.getBlockEntity(A);
        tank.storage().insert(new net.neoforged.neoforge.fluids.FluidStack(
                net.minecraft.world.level.material.Fluids.WATER, 1), 4000, false);
        final FluidStack first = tank.handler().getFluidInTank(0);
        helper.assertTrue(first == tank.handler().getFluidInTank(0), "o mesmo fluido sem mudança");
        tank.storage().extract(new net.neoforged.neoforge.fluids.FluidStack(
                net.minecraft.world.level.material.Fluids.WATER, 1), 1000, false);
        final FluidStack second = tank.handler().getFluidInTank(0);
        // After extracting 1000, the tank returns a new stack of 3000 while the earlier one still
        // reads 4000.
        helper.assertTrue(second != first && first.getAmount() == 4000 && second.getAmount() == 3000,
                "um novo quando a quantidade muda, o antigo como estava");
        helper.succeed();
    }

    /**
     * O funil embaixo do Baú puxa o que está guardado, até esvaziar.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void hopperPullsFromTheChest(final GameTestHelper helper) {
        // The chest sits directly above the hopper, and a vanilla hopper pulls from the block
        // above it.
        final BlockPos above = new BlockPos(1, 2, 1);
        final BlockPos hopper = new BlockPos(1, 1, 1);
        helper.setBlock(hopper, net.minecraft.world.level.block.Blocks.HOPPER);
        final StorageChestBlockEntity entity = chest(helper, above, RouterTier.BASIC);
        entity.storage().insert(new ItemStack(Items.DIAMOND), 3, false);

        // Polls until all hopper slots together hold 3 diamonds, then requires the chest to be
        // empty, so no diamond was duplicated or left behind.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    final HopperBlockEntity funnel = (HopperBlockEntity) helper.getBlockEntity(hopper);
                    int count = 0;
                    for (int i = 0; i < funnel.getContainerSize(); i++) {
                        count += funnel.getItem(i).getCount();
                    }
                    helper.assertValueEqual(count, 3, "diamantes no funil");
                })
                .thenExecute(() -> helper.assertTrue(entity.storage().isEmpty(), "o Baú esvaziou"))
                .thenSucceed();
    }

    // ----- item que quebra -----

    /** A id do conteúdo guardado com um só registro dessa quantidade, se houver. */
    @org.jetbrains.annotations.Nullable
    private static UUID storedWithDiamonds(final GameTestHelper helper, final long count) {
        // Scans every stashed entry on the server for a data list with exactly one record carrying
        // the given count, and returns its id or null. Saved data is server-wide, so each test
        // uses its own count (4321, 4322) to find only its own entry.
        for (final java.util.Map.Entry<UUID, StorageSavedData.Stored> entry
                : StorageSavedData.get(helper.getLevel().getServer()).contents().entrySet()) {
            if (entry.getValue().data() instanceof ListTag list
                    && list.size() == 1 && list.getCompound(0).getLong("count") == count) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Tirar o bloco sem drop não guarda o conteúdo. */
    @GameTest(template = "empty")
    public static void noDropStoresNothing(final GameTestHelper helper) {
        // 4321 diamonds identify this test's contents in the stash lookup.
        chest(helper, A, RouterTier.BASIC).storage().insert(new ItemStack(Items.DIAMOND), 4321, false);
        // Troca o bloco por ar direto, sem drop.
        helper.getLevel().setBlock(helper.absolutePos(A), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        helper.assertTrue(storedWithDiamonds(helper, 4321) == null, "o conteúdo sem drop ficou guardado");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void survivalBreakStoresTheContents(final GameTestHelper helper) {
        chest(helper, A, RouterTier.BASIC).storage().insert(new ItemStack(Items.DIAMOND), 4322, false);
        final BlockPos absolute = helper.absolutePos(A);
        // The player stands above the block in survival with a diamond pickaxe, so the break goes
        // through the normal survival path with drops.
        final net.minecraft.server.level.ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(net.minecraft.world.phys.Vec3.atCenterOf(absolute.above()));
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        // Quebra como um jogador no modo sobrevivência.
        player.gameMode.destroyBlock(absolute);

        // Breaking must have stashed the 4322 diamonds under some id.
        final UUID stored = storedWithDiamonds(helper, 4322);
        helper.assertTrue(stored != null, "o conteúdo foi guardado");
        // O item cai com a referência ao conteúdo guardado.
        final java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = helper.getLevel().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(absolute).inflate(1.5),
                entity -> entity.getItem().is(ModItems.STORAGE_CHEST.get()));
        helper.assertValueEqual(drops.size(), 1, "um Baú no chão");
        // The dropped item's STORAGE_CONTENTS component must carry the same id as the stash entry,
        // linking the item to the saved contents.
        final StorageContents contents = drops.get(0).getItem().get(ModDataComponents.STORAGE_CONTENTS.get());
        helper.assertTrue(contents != null && contents.id().equals(stored), "o drop aponta para o guardado");
        // Removes the dropped item so it does not linger in the test world.
        drops.get(0).discard();
        helper.succeed();
    }

    // ----- prazo -----

    /**
     * O prazo conta da última gravação; carregar o estoque o renova, no máximo uma vez por dia.
     */
    @GameTest(template = "empty")
    public static void stashExpiresAfterTheDeadline(final GameTestHelper helper) {
        // A standalone StorageSavedData, not attached to the server, so times are passed in
        // explicitly and nothing else writes to it.
        final StorageSavedData data = new StorageSavedData();
        // The test's day length; every time below is a multiple of it from start.
        final long day = 1728000L;
        final long start = 10 * day;
        final UUID old = UUID.randomUUID();
        final UUID recent = UUID.randomUUID();
        final UUID carried = UUID.randomUUID();
        // old and carried are stored at start; recent is stored 50 days later.
        data.put(old, StorageKind.CHEST, RouterTier.BASIC, new ListTag(), start);
        data.put(carried, StorageKind.CHEST, RouterTier.BASIC, new ListTag(), start);
        data.put(recent, StorageKind.CHEST, RouterTier.BASIC, new ListTag(), start + 50 * day);

        // Carregar no dia 3 renova o carregado.
        data.touch(carried, start + 3 * day);
        helper.assertValueEqual(data.contents().get(carried).storedAt(), start + 3 * day, "carregar renova o prazo");
        // E um segundo carregamento no mesmo dia não escreve de novo.
        data.touch(carried, start + 3 * day + 100);
        helper.assertValueEqual(data.contents().get(carried).storedAt(), start + 3 * day, "renova no máximo uma vez por dia");

        // No dia 92 de posse, 90 de prazo: só o mais antigo passou.
        helper.assertValueEqual(data.expire(start + 92 * day, 90), 1, "um vencido");
        helper.assertTrue(!data.contains(old), "o antigo saiu");
        helper.assertTrue(data.contains(recent) && data.contains(carried), "o recente e o carregado ficaram");
        // Sem prazo não vence nada.
        helper.assertValueEqual(data.expire(start + 1000 * day, 0), 0, "0 é sem prazo");
        helper.succeed();
    }

    /**
     * A data é posse da entrada e sobrevive ao salvar; e entradas sem data passam a contar
     * dali em diante.
     */
    @GameTest(template = "empty")
    public static void stashDateRoundTripsAndOldEntriesStartCounting(final GameTestHelper helper) {
        final RegistryAccess registries = helper.getLevel().registryAccess();
        final StorageSavedData data = new StorageSavedData();
        final UUID dated = UUID.randomUUID();
        // A TANK entry at ELITE tier with a storedAt of 12345.
        data.put(dated, StorageKind.TANK, RouterTier.ELITE, new ListTag(), 12345L);

        // Saved to NBT, then an old-style entry is written straight into the "contents" compound,
        // with only "kind" and "data" and no date.
        final CompoundTag saved = data.save(new CompoundTag(), registries);
        // Uma entrada de antes: sem a data no disco.
        final UUID undated = UUID.randomUUID();
        final CompoundTag oldEntry = new CompoundTag();
        oldEntry.putString("kind", StorageKind.CHEST.getSerializedName());
        oldEntry.put("data", new ListTag());
        saved.getCompound("contents").put(undated.toString(), oldEntry);

        // Loads through the factory's deserializer, the same path used to read the saved data.
        final StorageSavedData loaded = StorageSavedData.FACTORY.deserializer()
                .apply(saved, helper.getLevel().registryAccess());
        helper.assertValueEqual(loaded.contents().get(dated).storedAt(), 12345L, "a data voltou");
        helper.assertValueEqual(loaded.contents().get(dated).kind(), StorageKind.TANK, "o tipo voltou");
        // An entry without a date loads with storedAt -1, the marker for no date.
        helper.assertValueEqual(loaded.contents().get(undated).storedAt(), -1L, "sem data");

        // A varredura dá a data às que não têm.
        loaded.expire(99999L, 90);
        helper.assertValueEqual(loaded.contents().get(undated).storedAt(), 99999L, "a varredura põe a data");
        helper.succeed();
    }
}
