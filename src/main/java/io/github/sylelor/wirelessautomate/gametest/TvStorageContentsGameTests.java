package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvStorageContents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A lista de conteúdos contra 600 tipos: acima dos 256 da lista, uma busca
 * tem de achar um tipo fora dessa fatia, e o total conta cada tipo que casou
 * mesmo com a lista cortada.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvStorageContentsGameTests {
    private static final BlockPos CHEST = new BlockPos(0, 1, 1);
    /**
     * 600 is more than the 256-entry cap on the list, so the unsearched list must drop types and
     * the total must still count them all.
     */
    private static final int TYPES = 600;

    private TvStorageContentsGameTests() {
    }

    /**
     * Enche o Baú com até 600 tipos distintos, com contagem decrescente na
     * ordem de inserção, e guarda essa ordem em {@code order}.
     */
    private static StorageChestBlockEntity filled(GameTestHelper helper, Item[] order) {
        helper.setBlock(CHEST, ModBlocks.STORAGE_CHEST.get().defaultBlockState());
        StorageChestBlockEntity chest = helper.getBlockEntity(CHEST);

        int n = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            // The loop skips the rest of the registry with continue, not break. Air is excluded
            // because an air stack is empty.
            if (item == Items.AIR || n >= TYPES) {
                continue;
            }
            order[n] = item;
            // The count falls in steps of 30 insertions and never reaches 0. For example, n=0
            // gives 1+600/30=21, n=570 gives 2, and n=571..599 give 1, so the last 29 types tie at
            // the lowest count.
            chest.storage().insert(new ItemStack(item), 1 + (TYPES - n) / 30, false);
            n++;
        }
        return chest;
    }

    /** Sem busca: a lista sai por quantidade, cortada em 256, e o total
     *  conta todos os tipos. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void withoutSearchGivesTheMostNumerousFirstAndCutsAt256(GameTestHelper helper) {
        Item[] order = new Item[TYPES];
        StorageChestBlockEntity chest = filled(helper, order);

        TvStorageContents.Result result = TvStorageContents.list(chest, "");
        // The total must equal every type in the chest, not the 256 that are listed.
        helper.assertValueEqual(result.total(), chest.storage().types(), "total sem busca");
        helper.assertTrue(result.total() > 256, "mais de 256 tipos");
        helper.assertValueEqual(result.items().size(), 256, "cortado em 256");

        // A lista vem em ordem decrescente de quantidade.
        for (int i = 1; i < result.items().size(); i++) {
            helper.assertTrue(result.items().get(i - 1).count() >= result.items().get(i).count(),
                    "ordem por quantidade");
        }
        helper.succeed();
    }

    /** Buscando, acha um item que sem busca ficava fora da fatia. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void searchFindsATypeOutsideTheFirst256(GameTestHelper helper) {
        Item[] order = new Item[TYPES];
        StorageChestBlockEntity chest = filled(helper, order);

        // O último inserido, dos menos numerosos: a lista sem busca não o traria.
        Item far = order[TYPES - 1];
        helper.assertTrue(chest.storage().count(new ItemStack(far)) > 0, "o \u00faltimo tipo entrou");

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(far);
        // The search text is only the path, without the namespace.
        TvStorageContents.Result result = TvStorageContents.list(chest, id.getPath());
        helper.assertTrue(result.total() >= 1, "a busca acha");
        helper.assertTrue(result.items().stream().anyMatch(entry -> entry.item().equals(id)),
                "o item fora dos 256 primeiros est\u00e1 nos resultados");

        // Nenhum tipo casa com a busca.
        helper.assertValueEqual(TvStorageContents.list(chest, "zzzzqqqq").total(), 0,
                "nada casa");
        helper.succeed();
    }

    /** {@code @minecraft} filtra pelo namespace e conta os tipos que casaram. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void modFilterAndTotalCountEveryMatch(GameTestHelper helper) {
        Item[] order = new Item[TYPES];
        StorageChestBlockEntity chest = filled(helper, order);

        // Vanilla types are counted from the same insertion order so the expected total matches
        // what went into the chest.
        int vanilla = 0;
        for (Item item : order) {
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("minecraft")) {
                vanilla++;
            }
        }

        TvStorageContents.Result result = TvStorageContents.list(chest, "@minecraft");
        helper.assertValueEqual(result.total(), vanilla, "total do mod");
        // The list holds the smaller of the match count and the 256 cap, while the total above is
        // never capped.
        helper.assertValueEqual(result.items().size(), Math.min(vanilla, 256), "lista");
        helper.succeed();
    }
}
