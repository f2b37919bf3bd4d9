/*
 * Turns a recipe ingredient (an item stack, a fluid stack or anything Chemicals recognises) into
 * an icon on a TvPartStyle, then turns that stored icon back into something drawable or nameable
 * on the client. choose stores a registry id plus an IconExtra carrying the kind and, for items
 * with changed components, their NBT encoding. stack, fluid, present, sprite, animated, drawFlat
 * and name read that back, checking the registries so that removed entries yield an empty stack,
 * null or the raw id. Decoding item tags needs the client level's registries and goes through one
 * shared static cache.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;

import java.util.HashMap;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public final class TvIcons {
    /*The part with the ingredient (item, fluid or chemical) as its icon, or null when it can't be shown*/
    public static @Nullable TvPartStyle choose(TvPartStyle part, Object ingredient) {
        // An empty item stack or fluid stack falls through to the later checks, so the result is
        // null only when Chemicals also finds no id for the ingredient.
        if (ingredient instanceof ItemStack stack && !stack.isEmpty())
            return part.withIcon(Optional.of(BuiltInRegistries.ITEM.getKey(stack.getItem())), extra(stack));
        if (ingredient instanceof FluidStack fluid && !fluid.isEmpty())
            return part.withIcon(Optional.of(BuiltInRegistries.FLUID.getKey(fluid.getFluid())),
                    new TvPartStyle.IconExtra(TvPartStyle.IconKind.FLUID, Optional.empty()));
        Optional<ResourceLocation> chemical = Chemicals.ingredientId(ingredient);
        return chemical.map(id -> part.withIcon(Optional.of(id),
                        new TvPartStyle.IconExtra(TvPartStyle.IconKind.CHEMICAL, Optional.empty()))).orElse(null);
    }

    public static boolean accepts(Object ingredient) {
        // DEFAULT is only a probe and the built part is discarded, so this costs the same as
        // choose, including encoding stacks with changed components.
        return choose(TvPartStyle.DEFAULT, ingredient) != null;
    }

    /*Stacks with changed components keep their encoded form; plain ones need only the id*/
    private static TvPartStyle.IconExtra extra(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded there are no registries to encode with, so only the id is kept and
        // stack() later rebuilds a plain item.
        if (stack.getComponentsPatch().isEmpty() || minecraft.level == null)
            return TvPartStyle.IconExtra.NONE;
        RegistryOps<Tag> ops = minecraft.level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // A failed encode or a non-compound result gives an empty tag while the kind stays ITEM,
        // which again leaves only the plain item.
        Optional<CompoundTag> tag = ItemStack.SINGLE_ITEM_CODEC.encodeStart(ops, stack).result()
                .filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast);
        return new TvPartStyle.IconExtra(TvPartStyle.IconKind.ITEM, tag);
    }

    /*Decoded icon stacks by their tag; cleared once full*/
    private static final int CACHE_MAX = 64;
    /**
     * Keys compare by tag content, so equal tags from different parts share one decode; failed
     * decodes are stored as EMPTY too. At 64 entries the next new tag clears everything, leaving
     * just that one entry.
     */
    private static final HashMap<CompoundTag, ItemStack> CACHE = new HashMap<>();

    /*The icon as a stack: the stored one if it decodes, otherwise a plain stack of the item*/
    public static ItemStack stack(TvPartStyle part) {
        // Fluid and chemical icons have no stack, and an item icon without an id has nothing to
        // build.
        if (part.iconKind() != TvPartStyle.IconKind.ITEM || part.item().isEmpty())
            return ItemStack.EMPTY;
        Optional<CompoundTag> tag = part.icon().stack();
        if (tag.isPresent()) {
            // A stored tag that no longer decodes falls back to the bare item rather than hiding
            // the icon.
            ItemStack decoded = decode(tag.get());
            if (!decoded.isEmpty())
                return decoded;
        }
        Item item = BuiltInRegistries.ITEM.get(part.item().get());
        // The item registry answers an unknown id with air, so an item that is no longer
        // registered gives EMPTY.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack decode(CompoundTag tag) {
        ItemStack cached = CACHE.get(tag);
        if (cached != null)
            return cached;
        Minecraft minecraft = Minecraft.getInstance();
        // The empty result is returned without touching the cache, so a later call with a level
        // can still decode the tag.
        if (minecraft.level == null)
            return ItemStack.EMPTY; /*Not cached: the level may be loaded later*/
        RegistryAccess access = minecraft.level.registryAccess();
        ItemStack stack = ItemStack.SINGLE_ITEM_CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE),
                tag).result().orElse(ItemStack.EMPTY);
        if (CACHE.size() >= CACHE_MAX)
            CACHE.clear();
        // The key is a copy, so later changes to the caller's tag can't alter an entry already in
        // the map.
        CACHE.put(tag.copy(), stack);
        return stack;
    }

    private static @Nullable Fluid fluid(TvPartStyle part) {
        if (part.iconKind() != TvPartStyle.IconKind.FLUID || part.item().isEmpty())
            return null;
        Fluid fluid = BuiltInRegistries.FLUID.get(part.item().get());
        // The fluid registry answers an unknown id with the empty fluid, which is reported here as
        // null.
        return fluid == Fluids.EMPTY ? null : fluid;
    }

    /*Whether the icon's item, fluid or chemical still exists*/
    public static boolean present(TvPartStyle part) {
        return switch (part.iconKind()) {
            // Item presence goes through stack(), so an icon counts as present when either its tag
            // decodes or its bare id is still registered.
            case ITEM -> !stack(part).isEmpty();
            case FLUID -> fluid(part) != null;
            case CHEMICAL -> part.item().isPresent() && Chemicals.exists(part.item().get());
        };
    }

    /*Draws fluid and chemical icons only*/
    public static void drawFlat(GuiGraphics g, Font font, TvPartStyle part, int x, int y) {
        Fluid fluid = fluid(part);
        // Fluids are drawn from a stack with a fixed amount of 1000. Anything that is neither a
        // resolvable fluid nor a chemical with an id draws nothing.
        if (fluid != null)
            GuiPaint.fluid(g, new FluidStack(fluid, 1000), x, y);
        else if (part.iconKind() == TvPartStyle.IconKind.CHEMICAL && part.item().isPresent())
            GuiPaint.chemical(g, font, part.item().get(), x, y, GuiPaint.MUTED);
    }

    /*Whether the icon changes over time: fluids, clocks, compasses, foil items and multi-frame sprites*/
    public static boolean animated(TvPartStyle part) {
        // Any fluid that still resolves counts as animated, without looking at its texture.
        if (part.iconKind() == TvPartStyle.IconKind.FLUID)
            return fluid(part) != null;
        ItemStack stack = stack(part);
        if (stack.isEmpty())
            return false;
        Item item = stack.getItem();
        if (item == Items.CLOCK || item == Items.COMPASS || item == Items.RECOVERY_COMPASS || stack.hasFoil())
            return true;
        // Other items count as animated only when their model's particle sprite has more than one
        // distinct frame. The model is looked up with no level or entity.
        TextureAtlasSprite sprite = Minecraft.getInstance().getItemRenderer().getModel(stack, null, null, 0)
                .getParticleIcon(ModelData.EMPTY);
        return sprite.contents().getUniqueFrames().count() > 1;
    }

    /*The fluid's still texture or the item model's particle sprite*/
    public static @Nullable TextureAtlasSprite sprite(TvPartStyle part) {
        if (part.iconKind() == TvPartStyle.IconKind.FLUID) {
            Fluid fluid = fluid(part);
            // The fluid's still texture is looked up in the block atlas.
            return fluid == null ? null : Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(IClientFluidTypeExtensions.of(fluid).getStillTexture());
        }
        ItemStack stack = stack(part);
        return stack.isEmpty() ? null : Minecraft.getInstance().getItemRenderer().getModel(stack, null, null, 0)
                .getParticleIcon(ModelData.EMPTY);
    }

    public static Component name(TvPartStyle part) {
        return switch (part.iconKind()) {
            // An icon that can't be resolved shows its raw id, or the text "null" when no id is
            // stored.
            case ITEM -> stack(part).isEmpty() ? Component.literal(String.valueOf(part.item().orElse(null))) :
                    stack(part).getHoverName();
            case FLUID -> fluid(part) != null ? new FluidStack(fluid(part), 1000).getHoverName() :
                    Component.literal(String.valueOf(part.item().orElse(null)));
            case CHEMICAL -> part.item().isPresent() && Chemicals.exists(part.item().get()) ?
                    Chemicals.name(part.item().get()) : Component.literal(String.valueOf(part.item().orElse(null)));
        };
    }

    private TvIcons() {
    }
}
