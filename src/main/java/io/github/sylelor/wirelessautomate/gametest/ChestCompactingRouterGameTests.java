/*
 * Links two storage chests through two ultimate routers on one network, the source router
 * extracting and the target router inserting items on its up face. Items go into the source
 * through its north side, as a hopper would feed it. Every test first waits until NetworkManager
 * holds both routers, then leaves them idle for IDLE ticks before any insertion. The test then
 * measures how many ticks pass until the source is empty and the target holds the expected iron.
 * Iron is compared by total nugget value, so compacting or decompressing along the way does not
 * change the result. sleepingSourceDelivers runs the single-insertion case, and the continuous
 * test feeds one block per tick through onEachTick while it records the source's peak contents.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Storage chests linked by {@code ultimate} routers: after the routers have
 * idled, items inserted through the side of the source chest must reach the
 * target chest within a few ticks, with or without a decompressing upgrade.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ChestCompactingRouterGameTests {
    /**
     * Source chest position; its router goes one block above.
     */
    private static final BlockPos A = new BlockPos(0, 1, 0);
    /**
     * Target chest, offset two blocks on both X and Z from the source.
     */
    private static final BlockPos B = new BlockPos(2, 1, 2);
    /**
     * The default rules with only the mode changed, applied to the source chest when a test asks
     * for compression.
     */
    private static final CompactingRules DECOMPRESS =
            CompactingRules.DEFAULT.withMode(CompactingMode.DECOMPRESS);

    /** Ticks the routers are left alone before the insertion. */
    private static final int IDLE = 60;
    /** Delay allowed between the insertion and the arrival at the destination. */
    private static final int MAX_DELAY = 5;

    /**
     * Random owner UUID, so each test gets its own network and tests cannot share routers.
     */
    private static UUID newNetwork(GameTestHelper helper, String name) {
        return NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), name).id();
    }

    private static RouterBlockEntity router(GameTestHelper helper, BlockPos machine,
            UUID network, PortMode itemMode) {
        // The router sits directly above the chest and faces up.
        BlockPos pos = machine.above();
        helper.setBlock(pos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        // Both the network-wide id and the item-specific id are set to the same network.
        router.setNetworkId(network);
        router.setNetworkId(ResourceType.ITEM, network);
        // Only the item port on the up face gets a mode; other resource types and faces stay at
        // their defaults.
        router.setMode(ResourceType.ITEM, Direction.UP, itemMode);
        return router;
    }

    /** Total measured in iron nuggets, however it is distributed. */
    private static long nuggets(StorageChestBlockEntity chest) {
        // Weights: block = 81 nuggets, ingot = 9, nugget = 1; e.g. 2 blocks, 1 ingot and 3 nuggets
        // give 162 + 9 + 3 = 174.
        return ChestCompactingGameTests.count(chest, Items.IRON_BLOCK) * 81L
                + ChestCompactingGameTests.count(chest, Items.IRON_INGOT) * 9L
                + ChestCompactingGameTests.count(chest, Items.IRON_NUGGET);
    }

    /** Insert through the side, like a hopper would; everything must fit. */
    private static void insertFromSide(GameTestHelper helper, ItemStack stack) {
        // The handler always comes from the source chest at A, through its north face, so
        // insertion bypasses the router entirely.
        IItemHandler handler = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(A), Direction.NORTH);
        helper.assertTrue(handler != null, "o Baú tem IItemHandler na lateral");
        ItemStack left = stack;
        // Fills slots in order and stops once the remainder is empty; insertItem returns what did
        // not fit, and false means a real insertion, not a simulation.
        for (int i = 0; i < handler.getSlots() && !left.isEmpty(); i++) {
            left = handler.insertItem(i, left, false);
        }
        helper.assertTrue(left.isEmpty(), "coube tudo no Baú de origem");
    }

    /** An insertion into the idle source must reach the target within MAX_DELAY ticks. */
    private static void sleepingSourceDelivers(GameTestHelper helper, String name,
            boolean compress, ItemStack input, long expectedNuggets) {
        UUID network = newNetwork(helper, name);
        StorageChestBlockEntity source = ChestCompactingGameTests.chest(
                helper, A, RouterTier.ULTIMATE);
        StorageChestBlockEntity target = ChestCompactingGameTests.chest(
                helper, B, RouterTier.ULTIMATE);
        if (compress) {
            ChestCompactingGameTests.putUpgrade(source, DECOMPRESS);
        }
        RouterBlockEntity from = router(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity to = router(helper, B, network, PortMode.INSERT);
        // A one-element array so the lambdas below can write the insertion tick.
        long[] inserted = {0};

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Repeats each tick until both routers are registered; the idle period only
                    // starts after that.
                    helper.assertTrue(NetworkManager.get().contains(from), "origem registrada");
                    helper.assertTrue(NetworkManager.get().contains(to), "destino registrado");
                })
                .thenIdle(IDLE)
                .thenExecute(() -> {
                    // The tick is recorded before inserting, so the measured delay includes the
                    // insertion tick.
                    inserted[0] = helper.getTick();
                    insertFromSide(helper, input);
                })
                .thenWaitUntil(() -> {
                    // Both conditions must hold in the same tick: the source is empty and the full
                    // nugget value has reached the target.
                    helper.assertValueEqual(source.storage().total(), 0L, "a origem esvaziou");
                    helper.assertValueEqual(nuggets(target), expectedNuggets, "o ferro chegou ao destino");
                })
                .thenExecute(() -> {
                    // Elapsed ticks from insertion to arrival; the test fails if it exceeds
                    // MAX_DELAY (5).
                    long delay = helper.getTick() - inserted[0];
                    WirelessAutomate.LOGGER.info("[compactacao-roteador] {}: {} ticks até o destino; "
                            + "destino {} blocos, {} lingotes, {} pepitas",
                            name, delay,
                            ChestCompactingGameTests.count(target, Items.IRON_BLOCK),
                            ChestCompactingGameTests.count(target, Items.IRON_INGOT),
                            ChestCompactingGameTests.count(target, Items.IRON_NUGGET));
                    helper.assertTrue(delay <= MAX_DELAY,
                            name + ": demorou " + delay + " ticks");
                })
                .thenSucceed();
    }

    /** Ten iron blocks put into a decompressing source arrive as 810 nuggets' worth of iron. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void descompactarComPortaDormindoChegaLogo(GameTestHelper helper) {
        // 10 blocks × 81 = 810 nuggets expected at the target.
        sleepingSourceDelivers(helper, "descompactar", true, new ItemStack(Items.IRON_BLOCK, 10), 810L);
    }

    /** Without the upgrade, 64 iron nuggets arrive as 64 nuggets' worth of iron. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void formaBaseComPortaDormindoChegaLogo(GameTestHelper helper) {
        // 64 nuggets × 1 = 64; no upgrade, so the value arrives unchanged.
        sleepingSourceDelivers(helper, "forma-base", false, new ItemStack(Items.IRON_NUGGET, 64), 64L);
    }

    /**
     * Feeding one iron block per tick into a decompressing source, the source
     * never holds more than 243 nuggets' worth and empties within MAX_DELAY
     * ticks after the last block.
     */
    @GameTest(template = "empty", timeoutTicks = 250)
    public static void descompactarContinuoNaoAcumula(GameTestHelper helper) {
        UUID network = newNetwork(helper, "descompactar-continuo");
        StorageChestBlockEntity source = ChestCompactingGameTests.chest(
                helper, A, RouterTier.ULTIMATE);
        StorageChestBlockEntity target = ChestCompactingGameTests.chest(
                helper, B, RouterTier.ULTIMATE);
        ChestCompactingGameTests.putUpgrade(source, DECOMPRESS);
        RouterBlockEntity from = router(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity to = router(helper, B, network, PortMode.INSERT);
        // 40 blocks, so the target must end with 40 × 81 = 3240 nuggets.
        int total = 40;
        // Feeding state: -1 means not started, a positive value counts the blocks still to insert,
        // and 0 means done; the sequence sets it to total after the idle period.
        int[] left = {-1};
        long[] peak = {0};
        long[] lastInsertTick = {0};

        helper.onEachTick(() -> {
            // One block per tick while any remain.
            if (left[0] > 0) {
                insertFromSide(helper, new ItemStack(Items.IRON_BLOCK));
                left[0]--;
                // Marks the tick of the final block, from which the emptying delay is measured.
                if (left[0] == 0) {
                    lastInsertTick[0] = helper.getTick();
                }
            }
            // The peak is tracked from the start of feeding onward, including the ticks after the
            // last block.
            if (left[0] >= 0) {
                peak[0] = Math.max(peak[0], nuggets(source));
            }
        });

        helper.startSequence()
                .thenWaitUntil(() -> {
                    helper.assertTrue(NetworkManager.get().contains(from), "origem registrada");
                    helper.assertTrue(NetworkManager.get().contains(to), "destino registrado");
                })
                .thenIdle(IDLE)
                .thenExecute(() -> left[0] = total)
                .thenWaitUntil(() -> {
                    // Waits until feeding has finished, the source is empty, and the target holds
                    // all 3240 nuggets.
                    helper.assertValueEqual(left[0], 0, "a entrada acabou");
                    helper.assertValueEqual(source.storage().total(), 0L, "a origem esvaziou");
                    helper.assertValueEqual(nuggets(target), total * 81L, "o ferro chegou ao destino");
                })
                .thenExecute(() -> {
                    // Delay counted from the last block, not the first.
                    long delay = helper.getTick() - lastInsertTick[0];
                    WirelessAutomate.LOGGER.info("[compactacao-roteador] contínuo: pico na origem {} pepitas, "
                            + "{} ticks para esvaziar depois do último bloco", peak[0], delay);
                    // 243 nuggets = 3 blocks' worth (3 × 81); the source may hold at most that
                    // much at any tick.
                    helper.assertTrue(peak[0] <= 243L,
                            "a origem juntou " + peak[0] + " pepitas");
                    helper.assertTrue(delay <= MAX_DELAY,
                            "esvaziou em " + delay + " ticks");
                })
                .thenSucceed();
    }

    /**
     * Static test holder; never instantiated.
     */
    private ChestCompactingRouterGameTests() { }
}
