package io.github.sylelor.wirelessautomate.client.recipe;

import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Items of the recipe editor's rows and slots, looked up by id. */
final class RecipeItems {

    private RecipeItems() {
    }

    /** One of the item the row's recipe makes (the count is drawn apart). */
    static ItemStack resultStack(RecipeEditorSnapshot.Row row) {
        return new ItemStack(item(row.resultItem().toString()));
    }

    /** The item of an id; AIR for an unknown or malformed one. */
    static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null || !BuiltInRegistries.ITEM.containsKey(rl) ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
    }

    static Component itemName(Item item) {
        return new ItemStack(item).getHoverName();
    }
}
