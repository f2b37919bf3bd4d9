/*
 * Game tests for an elite storage chest at A, read through the chest's ItemStorage and through the
 * IItemHandler view of it. The first test drains slot 0 by extracting from it repeatedly and
 * checks that no other type is taken. The second test checks that an emptied slot keeps its place
 * for the rest of the tick, reports empty, is left out of save, and takes the same type back, and
 * that the slot list closes up on a later tick.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Slots que se esgotam numa extração: esvaziar um slot não procura outro tipo, e o slot esgotado
 * só sai da lista no fim do tick.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class StorageSlotGameTests {

    private static final BlockPos A = new BlockPos(1, 1, 1);

    /**
     * Places the storage chest at A with the ELITE tier and returns its block entity; both tests
     * start here.
     */
    private static StorageChestBlockEntity chest(GameTestHelper helper) {
        helper.setBlock(A, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
            .setValue(RouterBlock.TIER, RouterTier.ELITE));
        return (StorageChestBlockEntity) helper.getBlockEntity(A);
    }

    /** Extrai do mesmo slot repetidamente até nada mais sair. */
    private static int ae2Extract(IItemHandler handler, int slot, int amount) {
        // Calls extractItem on the same slot with the amount still missing until a call returns
        // nothing. Example: with 10 diamonds and amount 64, the first call gives 10, the second
        // asks for 54 and gets 0, and the method returns 10; if the slot moved to the next type,
        // total would grow past 10.
        int total = 0;
        while (true) {
            int extracted = handler.extractItem(slot, amount - total, false).getCount();
            if (extracted <= 0) {
                return total;
            }
            total += extracted;
        }
    }

    @GameTest(template = "empty")
    public static void exhaustedSlotDoesNotTakeTheNextType(GameTestHelper helper) {
        StorageChestBlockEntity entity = chest(helper);
        ItemStorage storage = entity.storage();
        IItemHandler handler = entity.handler();
        // Diamonds are inserted first, and the test reads them as slot 0.
        storage.insert(new ItemStack(Items.DIAMOND), 10, false);
        storage.insert(new ItemStack(Items.EMERALD), 100, false);
        storage.insert(new ItemStack(Items.GOLD_INGOT), 100, false);

        // Esvaziar o slot 0 até onde dá.
        int taken = ae2Extract(handler, 0, 64);
        // 10 shows that the repeated calls stopped at the diamonds and did not go on to the
        // emeralds.
        helper.assertValueEqual(taken, 10, "só os diamantes que havia");
        // As esmeraldas e o ouro ficam intactos.
        helper.assertValueEqual(storage.count(new ItemStack(Items.DIAMOND)), 0L, "diamantes");
        helper.assertValueEqual(storage.count(new ItemStack(Items.EMERALD)), 100L, "esmeraldas intactas");
        helper.assertValueEqual(storage.count(new ItemStack(Items.GOLD_INGOT)), 100L, "ouro intacto");
        // 100 emeralds + 100 gold = 200, and types drops from 3 to 2 within the same tick.
        helper.assertValueEqual(storage.total(), 200L, "total");
        helper.assertValueEqual(storage.types(), 2, "tipos");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void exhaustedSlotStaysUntilTheEndOfTheTick(GameTestHelper helper) {
        StorageChestBlockEntity entity = chest(helper);
        ItemStorage storage = entity.storage();
        IItemHandler handler = entity.handler();

        // O slot esgotado continua na lista até o fim do tick, vazio, e aceita o mesmo tipo de volta.
        helper.startSequence()
            .thenExecute(() -> {
                // Only two types are stored. The handler reports 3 slots here and 2 once only
                // emeralds remain, one more slot than types each time.
                storage.insert(new ItemStack(Items.DIAMOND), 10, false);
                storage.insert(new ItemStack(Items.EMERALD), 100, false);
                handler.extractItem(0, 64, false);
                helper.assertValueEqual(handler.getSlots(), 3, "o slot esgotado continua lá");
                helper.assertTrue(handler.getStackInSlot(0).isEmpty(), "o slot esgotado aparece vazio");
                helper.assertTrue(handler.extractItem(0, 64, true).isEmpty(), "nada sai do slot esgotado");
                helper.assertTrue(handler.getStackInSlot(1).is(Items.EMERALD), "as esmeraldas no lugar");
                // save holds one entry, the emeralds, so the empty slot is not written.
                helper.assertValueEqual(storage.save(helper.getLevel().registryAccess()).size(), 1,
                    "o slot esgotado não vai para o NBT");
                helper.assertFalse(storage.isEmpty(), "ainda há esmeraldas");
                // An empty remainder means all 5 diamonds went back into the emptied slot 0.
                helper.assertTrue(handler.insertItem(0, new ItemStack(Items.DIAMOND, 5), false).isEmpty(),
                    "o mesmo tipo volta ao slot");
                helper.assertValueEqual(handler.getStackInSlot(0).getCount(), 5, "diamantes de volta");
                // Draining slot 0 again leaves it empty, so it must be gone once the tick ends.
                handler.extractItem(0, 64, false);
            })
            .thenWaitUntil(() -> helper.assertValueEqual(handler.getSlots(), 2,
                "a lista se fecha no fim do tick"))
            .thenExecute(() -> {
                // With the diamond slot removed, the emeralds move from slot 1 to slot 0.
                helper.assertTrue(handler.getStackInSlot(0).is(Items.EMERALD), "as esmeraldas no slot 0");
                helper.assertValueEqual(storage.types(), 1, "tipos");
            })
            .thenSucceed();
    }
}
