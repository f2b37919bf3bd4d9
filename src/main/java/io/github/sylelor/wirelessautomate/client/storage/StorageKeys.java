/*
 * Turns a list key (an ItemStack, a FluidStack or a chemical ResourceLocation) into what the
 * storage list shows and searches: a display name, lowercased tag text for # terms, a lowercased
 * namespace and an icon at a cell corner. Each method picks its branch from the key's runtime
 * type, and any other object falls back to its string form, empty text or no icon.
 */
package io.github.sylelor.wirelessautomate.client.storage;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.network.Chemicals;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Names, search texts, mods and icons of the list keys: items, fluids and chemical ids. */
final class StorageKeys {
    private StorageKeys() {}

    /**
     * Keys of any other type show their string form as literal text.
     */
    static Component displayName(Object key) {
        return switch (key) {
            case ItemStack stack -> stack.getHoverName();
            case FluidStack fluid -> fluid.getHoverName();
            case ResourceLocation id -> Chemicals.name(id);
            default -> Component.literal(String.valueOf(key));
        };
    }

    /** The tags of the key as {@code namespace:path} and as words, for the {@code #} search terms. */
    static String searchText(Object key) {
        StringBuilder text = new StringBuilder();
        if (key instanceof ItemStack stack) {
            stack.getTags().forEach(tag -> append(text, tag.location()));
        } else if (key instanceof FluidStack fluid) {
            fluid.getFluidHolder().tags().forEach(tag -> append(text, tag.location()));
        } else if (key instanceof ResourceLocation id) {
            // A chemical key carries no tags here, so its own id is the searched text.
            append(text, id);
        }
        // Lowercased once at the end so the search can match without regard to case.
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static void append(StringBuilder text, ResourceLocation id) {
        // Each id becomes one line holding the full id and then its path as words, e.g.
        // c:ingots/raw_iron gives "c:ingots/raw_iron ingots raw iron".
        text.append(id).append(' ').append(id.getPath().replace('/', ' ').replace('_', ' ')).append('\n');
    }

    /** The mod the key comes from. */
    static String namespace(Object key) {
        ResourceLocation id = switch (key) {
            case ItemStack stack -> BuiltInRegistries.ITEM.getKey(stack.getItem());
            case FluidStack fluid -> BuiltInRegistries.FLUID.getKey(fluid.getFluid());
            case ResourceLocation location -> location;
            default -> null;
        };
        // Any other key type gives the empty namespace rather than null.
        return id == null ? "" : id.getNamespace().toLowerCase(Locale.ROOT);
    }

    /**
     * The trim colour is passed on only for chemical icons; other key types draw nothing.
     */
    static void renderKey(GuiGraphics g, Font font, Object key, int x, int y, int trim) {
        switch (key) {
            case ItemStack stack -> g.renderFakeItem(stack, x, y);
            case FluidStack fluid -> GuiPaint.fluid(g, fluid, x, y);
            case ResourceLocation id -> GuiPaint.chemical(g, font, id, x, y, trim);
            default -> { }
        }
    }
}
