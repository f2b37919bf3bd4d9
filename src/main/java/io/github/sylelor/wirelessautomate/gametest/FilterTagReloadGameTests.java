/*
 * Checks that whitelist filters with item-tag entries follow a tag reload. bind rebuilds the
 * built-in item registry's tag map with the test tag set to given items, binds it, and passes a
 * TagsUpdatedEvent to FilterTags.onTagsUpdated. The object returned by itemTagExpansionForTests is
 * compared by identity. Two filters with the same tag must share one expansion, and after a rebind
 * all of them, including one built between binds, must share a new one. The finally block binds
 * the tag to an empty list, since the change affects the whole server registry.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.filter.FilterTags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Filtros seguem a recarga de tags: depois de {@link FilterTags#onTagsUpdated(TagsUpdatedEvent)}
 * todos os filtros com a mesma tag passam a usar a nova expansão compartilhada.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class FilterTagReloadGameTests {

    /**
     * Tag id used only by this test; its contents exist only while bind sets them.
     */
    private static final ResourceLocation TEST_TAG =
            ResourceLocation.fromNamespaceAndPath("wirelessautomate", "gametest_reload");

    /**
     * Runs in its own batch name, apart from the other tests in this package.
     */
    @GameTest(template = "empty", batch = "wirelessautomate_tags", timeoutTicks = 100)
    public static void filtersFollowTagReload(GameTestHelper h) {
        TagKey<Item> tag = TagKey.create(Registries.ITEM, TEST_TAG);
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        ItemStack emerald = new ItemStack(Items.EMERALD);
        ItemStack stone = new ItemStack(Items.STONE);
        // onlyTag holds the tag alone; itemThenTag holds stone first and the tag second, with
        // stock 7 on the tag entry.
        Filter onlyTag = whitelist(new FilterEntry.TagEntry(TEST_TAG, 0L));
        Filter itemThenTag = whitelist(
                new FilterEntry.ItemEntry(stone, 0L), new FilterEntry.TagEntry(TEST_TAG, 7L));

        try {
            bind(h, tag, List.of(Items.DIAMOND.builtInRegistryHolder()));
            h.assertTrue(onlyTag.testItem(diamond) && !onlyTag.testItem(emerald), "tag com o diamante");
            h.assertTrue(itemThenTag.testItem(diamond) && itemThenTag.testItem(stone)
                            && !itemThenTag.testItem(emerald),
                    "item e tag com o diamante");
            // Diamond matches only the tag entry, the second one, so itemStock must return that
            // entry's 7, not the stone entry's 0.
            h.assertTrue(itemThenTag.itemStock(diamond) == 7L, "estoque da tag no índice dela");
            // Identity comparison: the two filters must hold the same expansion object.
            Object before = onlyTag.itemTagExpansionForTests();
            h.assertTrue(before != null && before == itemThenTag.itemTagExpansionForTests(),
                    "os dois filtros com a mesma tag não compartilham a expansão");
            // filtro criado antes da recarga
            Filter compiledBefore = whitelist(new FilterEntry.TagEntry(TEST_TAG, 0L));
            // This filter is built after the diamond binding and before the emerald one, and must
            // then follow the emerald binding too.
            h.assertTrue(compiledBefore.testItem(diamond), "tag com o diamante, no filtro novo");
            // Rebinds the tag to emerald only; every filter must drop diamond and match emerald.
            bind(h, tag, List.of(Items.EMERALD.builtInRegistryHolder()));
            h.assertTrue(compiledBefore.testItem(emerald) && !compiledBefore.testItem(diamond),
                    "o filtro usou a expansão de antes da recarga");
            h.assertTrue(onlyTag.testItem(emerald) && !onlyTag.testItem(diamond), "tag com a esmeralda");
            h.assertTrue(itemThenTag.testItem(emerald) && itemThenTag.testItem(stone)
                            && !itemThenTag.testItem(diamond),
                    "item e tag com a esmeralda");
            Object after = onlyTag.itemTagExpansionForTests();
            // A reload must replace the expansion object, not just change its contents.
            h.assertTrue(after != before, "a expansão não foi trocada na recarga");
            h.assertTrue(after == itemThenTag.itemTagExpansionForTests()
                            && after == compiledBefore.itemTagExpansionForTests(),
                    "a expansão nova não é compartilhada");
        } finally {
            // Runs even when an assertion fails, so the tag is left empty for later tests.
            bind(h, tag, List.of());
        }
        // With the tag empty, neither former member matches.
        h.assertTrue(!onlyTag.testItem(emerald) && !onlyTag.testItem(diamond), "a tag vazia ainda casou");
        h.succeed();
    }

    private static Filter whitelist(FilterEntry... entries) {
        return new Filter(Filter.ListMode.WHITELIST, false, List.of(entries));
    }

    /**
     * Installs a tag binding for the test and notifies the filters.
     */
    private static void bind(GameTestHelper h, TagKey<Item> tag, List<Holder<Item>> holders) {
        Registry<Item> registry = BuiltInRegistries.ITEM;
        Map<TagKey<Item>, List<Holder<Item>>> tags = new HashMap<>();
        // Every existing tag is copied into the new map, so binding it keeps them next to the
        // changed test tag.
        registry.getTags().forEach(pair -> tags.put(pair.getFirst(), pair.getSecond().stream().toList()));
        tags.put(tag, holders);
        registry.bindTags(tags);
        // The event is built from the test level's registry access and handed straight to
        // FilterTags.
        FilterTags.onTagsUpdated(new TagsUpdatedEvent(h.getLevel().registryAccess(), false, false));
    }
}
