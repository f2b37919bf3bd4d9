/*
 * Game tests that check item routing into destinations that accept only some items, such as a
 * brewing stand or the test machines. Each test creates a new named network, puts a source
 * container at SOURCE and a machine at STAND, and places a router above each one, the source
 * router set to EXTRACT and the target router set to INSERT. Every sequence first waits until
 * NetworkManager holds both routers. It then changes the source or the machine and waits on slot
 * counts, elapsed ticks, the sleep interval or NodeProbe's count of full destinations. Elapsed
 * ticks are measured from a start tick kept in a one-element array, so that the lambdas can update
 * it.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeProbe;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Destinos seletivos: o fonte tem de achar o que o destino aceita, pular o que ele recusa e
 * deixar o destino dormir quando nada cabe.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class SelectiveDestinationGameTests {

    /**
     * Both positions are relative to the test structure, and router() places each router one block
     * above them, at (0,2,0) and (2,2,2).
     */
    private static final BlockPos SOURCE = new BlockPos(0, 1, 0);
    private static final BlockPos STAND = new BlockPos(2, 1, 2);
    /**
     * Index of the brewing stand's ingredient slot; every stand assertion reads this slot.
     */
    private static final int INGREDIENT = 3;

    /**
     * Places an elite router one block above the machine and joins it to the item network. The
     * cast assumes the block entity there is the router that setBlock just created.
     */
    private static RouterBlockEntity router(GameTestHelper helper, BlockPos machine, UUID network,
                                            PortMode mode) {
        BlockPos routerPos = machine.above();
        // FACING is UP, and setMode below also targets the UP side, so the mode applies to that
        // same side.
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
            .setValue(RouterBlock.FACING, Direction.UP)
            .setValue(RouterBlock.TIER, RouterTier.ELITE));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        router.setNetworkId(ResourceType.ITEM, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
        return router;
    }

    /**
     * Creates a network in the server's saved data with a random UUID and returns its id; each
     * test passes a different name, so its routers share a network only with each other.
     */
    private static UUID network(GameTestHelper helper, String name) {
        return NetworkSavedData.get(helper.getLevel().getServer()).create(UUID.randomUUID(), name).id();
    }

    /** Cada nome é um tipo de item próprio. */
    private static ItemStack named(Item item, int n) {
        // The stack has a count of 1, and its custom name "seletivo n" makes each n a separate
        // stored type; named(PAPER, 0) called again later builds an equal stack, so it can be used
        // to look the paper up.
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("seletivo " + n));
        return stack;
    }

    /** Suporte com o ingrediente já dentro. */
    private static BrewingStandBlockEntity stand(GameTestHelper helper, ItemStack ingredient) {
        // Replaces whatever block is at STAND; with ItemStack.EMPTY the ingredient slot stays
        // empty.
        helper.setBlock(STAND, Blocks.BREWING_STAND);
        BrewingStandBlockEntity stand = (BrewingStandBlockEntity) helper.getBlockEntity(STAND);
        stand.setItem(INGREDIENT, ingredient);
        return stand;
    }

    /**
     * Both routers must be in NetworkManager before any transfer can be timed, so every sequence
     * polls this first.
     */
    private static boolean registered(RouterBlockEntity a, RouterBlockEntity b) {
        return NetworkManager.get().contains(a) && NetworkManager.get().contains(b);
    }

    /**
     * O armazém com 2.000 tipos de papel na frente da verruga: ela tem de chegar ao suporte em
     * até 40 ticks, e da segunda vez, já aprendida, em até 6. O papel não sai.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void bulkSourceFindsTheAcceptedItemAmongThousandsOfTypes(GameTestHelper helper) {
        // 2,000 one-item paper types are stored ahead of 16 nether wart, and only the wart may
        // reach the stand.
        UUID network = network(helper, "seletivo-baú");
        // The storage chest uses RouterBlock's TIER property, here set to ULTIMATE.
        helper.setBlock(SOURCE, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
            .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        StorageChestBlockEntity chest = (StorageChestBlockEntity) helper.getBlockEntity(SOURCE);
        ItemStorage storage = chest.storage();
        BrewingStandBlockEntity stand = stand(helper, ItemStack.EMPTY);
        RouterBlockEntity source = router(helper, SOURCE, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, STAND, network, PortMode.INSERT);

        // Holds the start tick; a lambda cannot reassign a local variable, but it can write into
        // an array element.
        long[] start = new long[1];
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(registered(source, target), "roteadores não registrados"))
            .thenExecute(() -> {
                // Names 0 to 1999 give 2,000 distinct paper types, each inserted with count 1.
                for (int i = 0; i < 2_000; i++) {
                    storage.insert(named(Items.PAPER, i), 1, false);
                }
                storage.insert(new ItemStack(Items.NETHER_WART), 16, false);
                // Taken after the inserts, so the 40-tick limit covers only the search and the
                // delivery.
                start[0] = helper.getTick();
            })
            .thenWaitUntil(() -> helper.assertValueEqual(stand.getItem(INGREDIENT).getCount(), 16,
                "verruga no suporte"))
            .thenExecute(() -> helper.assertTrue(helper.getTick() - start[0] <= 40,
                "a verruga levou " + (helper.getTick() - start[0]) + " ticks para passar pelos 2.000 tipos"))
            // Esvaziado para medir a segunda entrega do zero.
            .thenExecute(() -> {
                // The slot is cleared and setChanged is called, so the second delivery of 8 starts
                // from an empty stand and must finish within 6 ticks, against 40 the first time.
                stand.setItem(INGREDIENT, ItemStack.EMPTY);
                stand.setChanged();
                storage.insert(new ItemStack(Items.NETHER_WART), 8, false);
                // Restarts the clock for the second delivery, after the 8 wart are stored.
                start[0] = helper.getTick();
            })
            .thenWaitUntil(() -> helper.assertValueEqual(stand.getItem(INGREDIENT).getCount(), 8,
                "verruga de volta"))
            .thenExecute(() -> helper.assertTrue(helper.getTick() - start[0] <= 6,
                "a verruga aprendida levou " + (helper.getTick() - start[0]) + " ticks"))
            .thenExecute(() -> helper.assertValueEqual(storage.count(named(Items.PAPER, 0)), 1L,
                "o papel saiu"))
            .thenSucceed();
    }

    /**
     * Vinte e seis tipos de pó que o suporte recusa vêm antes da verruga; ela tem de chegar em
     * até 20 ticks, e o pó não sai.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void slotSourceSkipsItemsWithoutRoom(GameTestHelper helper) {
        // The chest holds 26 refused redstone types in slots 0 to 25 and the wart only in slot 26,
        // the last of the 27.
        UUID network = network(helper, "seletivo-slots");
        helper.setBlock(SOURCE, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(SOURCE);
        // Each redstone stack is a single item with its own name, so the 26 stacks form 26 types.
        for (int i = 0; i < 26; i++) {
            chest.setItem(i, named(Items.REDSTONE, i));
        }
        // A verruga só no último slot.
        chest.setItem(26, new ItemStack(Items.NETHER_WART, 5));

        // The stand starts with 10 wart, so redstone cannot join that slot but the 5 wart can
        // merge: 10 + 5 = 15 is the count the sequence waits for.
        BrewingStandBlockEntity stand = stand(helper, new ItemStack(Items.NETHER_WART, 10));
        RouterBlockEntity source = router(helper, SOURCE, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, STAND, network, PortMode.INSERT);

        // Recorded once both routers are registered, so the 20-tick limit leaves out the
        // registration time.
        long[] start = new long[1];
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(registered(source, target), "roteadores não registrados"))
            .thenExecute(() -> start[0] = helper.getTick())
            .thenWaitUntil(() -> helper.assertValueEqual(stand.getItem(INGREDIENT).getCount(), 15,
                "verruga no suporte"))
            .thenExecute(() -> helper.assertTrue(helper.getTick() - start[0] <= 20,
                "a verruga levou " + (helper.getTick() - start[0]) + " ticks para passar pelos 26 pós"))
            .thenExecute(() -> helper.assertValueEqual(chest.getItem(0).getCount(), 1, "o pó saiu"))
            .thenSucceed();
    }

    /**
     * Vinte e seis tipos recusados, e nada que o suporte aceite: o destino tem de dormir, com o
     * pó ainda no baú.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void manyRefusedTypesPutTheDestinationToSleep(GameTestHelper helper) {
        // Same chest as the previous test but without the wart, so the stand can accept nothing in
        // the source.
        UUID network = network(helper, "seletivo-sono");
        helper.setBlock(SOURCE, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(SOURCE);
        for (int i = 0; i < 26; i++) {
            chest.setItem(i, named(Items.REDSTONE, i));
        }
        // The 10 wart make the stand refuse every redstone type.
        stand(helper, new ItemStack(Items.NETHER_WART, 10));
        RouterBlockEntity source = router(helper, SOURCE, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, STAND, network, PortMode.INSERT);

        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(registered(source, target), "roteadores não registrados"))
            .thenWaitUntil(() -> {
                // The wait passes once the interval reported for the target's item UP side is 16
                // ticks or more; after that, slot 0 must still hold its single redstone.
                int interval = NetworkManager.get().destinationSleepInterval(target, ResourceType.ITEM, Direction.UP);
                helper.assertTrue(interval >= 16,
                    "o suporte não dormiu: próximo sono de " + interval + " ticks");
            })
            .thenExecute(() -> helper.assertValueEqual(chest.getItem(0).getCount(), 1, "o pó saiu"))
            .thenSucceed();
    }

    /**
     * Com a gaveta ocupada o suporte recusa o pó; esvaziada a gaveta, a recusa é esquecida e o
     * pó entra.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void refusalIsForgottenWhenTheMachineChanges(GameTestHelper helper) {
        // A single stack of 8 redstone is refused first and accepted later, once the slot is
        // empty.
        UUID network = network(helper, "seletivo-muda");
        helper.setBlock(SOURCE, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(SOURCE);
        chest.setItem(0, new ItemStack(Items.REDSTONE, 8)); // pó que o suporte recusa com a gaveta ocupada

        // The 10 wart in the ingredient slot cause the refusal while the test idles for 20 ticks.
        BrewingStandBlockEntity stand = stand(helper, new ItemStack(Items.NETHER_WART, 10));
        RouterBlockEntity source = router(helper, SOURCE, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, STAND, network, PortMode.INSERT);

        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(registered(source, target), "roteadores não registrados"))
            // O suporte recusa o pó (a gaveta já tem verruga), e o pó não se mexe.
            .thenIdle(20)
            .thenExecute(() -> {
                // After 20 idle ticks the slot still holds wart and the chest still holds all 8
                // redstone.
                helper.assertTrue(stand.getItem(INGREDIENT).is(Items.NETHER_WART), "o pó entrou no slot ocupado");
                helper.assertValueEqual(chest.getItem(0).getCount(), 8, "o pó saiu do baú");
                // A gaveta esvazia.
                stand.setItem(INGREDIENT, ItemStack.EMPTY);
                // setChanged follows the clearing of the slot; the wait then needs all 8 redstone
                // in the stand, so the earlier refusal must no longer block it.
                stand.setChanged();
            })
            .thenWaitUntil(() -> helper.assertValueEqual(stand.getItem(INGREDIENT).getCount(), 8,
                "o pó não entrou"))
            .thenExecute(() -> helper.assertTrue(stand.getItem(INGREDIENT).is(Items.REDSTONE),
                "outro item no suporte"))
            .thenSucceed();
    }

    /**
     * TestMachines is addressed by absolute position, so the relative position is converted. reset
     * runs before the handle is fetched, and the caller gets a Furnace whose slots array it can
     * edit directly.
     */
    private static TestMachines.Furnace furnace(GameTestHelper helper, BlockPos relative) {
        helper.setBlock(relative, TestMachines.FURNACE);
        TestMachines.reset(helper.absolutePos(relative));
        return TestMachines.furnace(helper.absolutePos(relative));
    }

    /**
     * A entrada da fornalha esvazia sem aviso: a recusa do ouro tem de vencer sozinha, e o ouro
     * entra.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void refusalExpiresWhenTheMachineChangesSilently(GameTestHelper helper) {
        // Four gold ingots wait in the chest while the furnace input holds iron.
        UUID network = network(helper, "seletivo-silencio");
        helper.setBlock(SOURCE, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(SOURCE);
        chest.setItem(0, new ItemStack(Items.GOLD_INGOT, 4));
        TestMachines.Furnace machine = furnace(helper, STAND);
        // The input is filled with 10 iron, so gold has no room.
        machine.slots[0] = new ItemStack(Items.IRON_INGOT, 10);

        RouterBlockEntity source = router(helper, SOURCE, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, STAND, network, PortMode.INSERT);

        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(registered(source, target), "roteadores não registrados"))
            // Entrada ocupada: o ouro fica no baú.
            .thenIdle(10)
            .thenExecute(() -> {
                // All 4 gold are still in the chest after 10 idle ticks. Then the input is emptied
                // through the array alone, with no change notice, so only the refusal expiring can
                // let gold in, within the 300-tick timeout.
                helper.assertValueEqual(chest.getItem(0).getCount(), 4, "o ouro saiu com a entrada ocupada");
                // O esvaziamento silencioso: só a expiração desfaz a recusa.
                machine.slots[0] = ItemStack.EMPTY;
            })
            .thenWaitUntil(() -> helper.assertTrue(machine.slots[0].is(Items.GOLD_INGOT),
                "a recusa do ouro não venceu"))
            .thenSucceed();
    }

    /**
     * A máquina cheia dorme como cheia e acorda com uma entrega; depois, o ouro recusado não pode
     * fazê-la dormir como cheia e barrar o ferro.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void fullIsClearedByADelivery(GameTestHelper helper) {
        // Five iron sit in the chest while the machine's four slots are full.
        UUID network = network(helper, "seletivo-cheio");
        helper.setBlock(SOURCE, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(SOURCE);
        chest.setItem(0, new ItemStack(Items.IRON_INGOT, 5));

        helper.setBlock(STAND, TestMachines.NAIVE_SLOTS);
        TestMachines.reset(helper.absolutePos(STAND));
        TestMachines.NaiveSlots machine = TestMachines.naiveSlots(helper.absolutePos(STAND));
        // 4 × 64 iron fill the machine, so the 5 iron cannot enter, and the wait below expects
        // exactly one full destination at the current server tick.
        for (int slot = 0; slot < 4; slot++) {
            machine.set(slot, new ItemStack(Items.IRON_INGOT, 64));
        }

        RouterBlockEntity source = router(helper, SOURCE, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, STAND, network, PortMode.INSERT);

        // Quatro slots com 10 ferros cada depois de abrir espaço.
        int start = 40;
        // start is 4 × 10 = 40, the total after the refill below; the sequence then waits for 40 +
        // 5 = 45 once the chest's iron arrives, and for 40 + 8 = 48 after 3 more iron are added.
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(registered(source, target), "roteadores não registrados"))
            .thenWaitUntil(() -> helper.assertValueEqual(NodeProbe.fullDestinations(target, ResourceType.ITEM,
                helper.getLevel().getServer().getTickCount()), 1, "a máquina cheia não dormiu como cheia"))
            .thenExecute(() -> {
                // Lowering each slot to 10 frees room, and 45 is then reached only if the machine
                // comes out of its full sleep.
                for (int slot = 0; slot < 4; slot++) {
                    machine.set(slot, new ItemStack(Items.IRON_INGOT, 10));
                }
            })
            .thenWaitUntil(() -> helper.assertValueEqual(machine.total(), start + 5, "o ferro não entrou"))
            .thenExecute(() -> {
                // 26 single gold ingots fill every chest slot but the last, and the last holds 3
                // iron. The wait needs exactly 48, so the 3 iron must arrive even though all the
                // gold comes before it.
                for (int slot = 0; slot < chest.getContainerSize() - 1; slot++) {
                    chest.setItem(slot, new ItemStack(Items.GOLD_INGOT, 1));
                }
                chest.setItem(chest.getContainerSize() - 1, new ItemStack(Items.IRON_INGOT, 3));
            })
            .thenWaitUntil(() -> helper.assertValueEqual(machine.total(), start + 8,
                "o ouro recusado fez o destino dormir como cheio e o ferro não entrou"))
            .thenSucceed();
    }

    /** A máquina travada dorme como cheia e, destravada, volta a receber. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void jammedMachineSleepsAsFull(GameTestHelper helper) {
        // Four diamonds in the chest, and a TypedSlot machine that starts jammed.
        UUID network = network(helper, "seletivo-travada");
        helper.setBlock(SOURCE, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(SOURCE);
        chest.setItem(0, new ItemStack(Items.DIAMOND, 4));

        helper.setBlock(STAND, TestMachines.TYPED_SLOT);
        TestMachines.reset(helper.absolutePos(STAND));
        TestMachines.TypedSlot machine = TestMachines.typedSlot(helper.absolutePos(STAND));
        // setFull(true) jams the machine before the routers exist, so the first wait expects it
        // counted as one full destination.
        machine.setFull(true);

        RouterBlockEntity source = router(helper, SOURCE, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, STAND, network, PortMode.INSERT);

        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(registered(source, target), "roteadores não registrados"))
            .thenWaitUntil(() -> helper.assertValueEqual(NodeProbe.fullDestinations(target, ResourceType.ITEM,
                helper.getLevel().getServer().getTickCount()), 1, "a máquina travada não dormiu como cheia"))
            .thenExecute(() -> {
                // Nothing has been consumed while jammed; after setFull(false) the wait needs all
                // 4 diamonds consumed.
                helper.assertValueEqual(machine.consumed(), 0, "a travada recebeu");
                machine.setFull(false);
            })
            .thenWaitUntil(() -> helper.assertValueEqual(machine.consumed(), 4,
                "destravada, não voltou a receber"))
            .thenSucceed();
    }

    private SelectiveDestinationGameTests() {}
}
