package io.github.sylelor.wirelessautomate.network;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Mekanism chemicals behind {@code Object}, so nothing loads Mekanism classes when the mod is
 * absent. Stacks and handlers are opaque to the rest of the mod and only handled here.
 *
 * <p>This build carries no Mekanism chemical API (handler, capability): with Mekanism absent,
 * {@link #LOADED} is false and every call answers as for "no chemical"; with it present the
 * type is listed but no block exposes a chemical capability.
 */
public final class Chemicals {

    public static final boolean LOADED = isLoaded();

    private Chemicals() {}

    private static boolean isLoaded() {
        try {
            ModList list = ModList.get();
            return list != null && list.isLoaded("mekanism");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Mekanism's chemical block capability, or null when it is not available. */
    @Nullable
    public static BlockCapability<Object, @Nullable Direction> capability() {
        return null;
    }

    public static int tanks(Object handler) {
        return 0;
    }

    /** The stack drained from {@code tank}; an empty stack (null) when nothing came out. */
    @Nullable
    public static Object extract(Object handler, int tank, long amount, boolean simulate) {
        return null;
    }

    /** The amount of {@code stack} the handler took. */
    public static long insert(Object handler, Object stack, boolean simulate) {
        return 0L;
    }

    public static boolean holdsAny(Object handler) {
        return false;
    }

    /** Adds {@code [amount, capacity]} over every tank. */
    public static void held(Object handler, long[] out) {
    }

    public static long amount(@Nullable Object stack) {
        return 0L;
    }

    @Nullable
    public static Object copyWithAmount(@Nullable Object stack, long amount) {
        return stack;
    }

    public static boolean isEmptyStack(@Nullable Object stack) {
        return stack == null || amount(stack) <= 0L;
    }

    public static boolean sameChemical(@Nullable Object a, @Nullable Object b) {
        return a != null && a.equals(b);
    }

    public static CompoundTag saveStack(Object stack, HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public static Object parseStack(CompoundTag tag, HolderLookup.Provider registries) {
        return null;
    }

    public static Optional<ResourceLocation> ingredientId(Object ingredient) {
        return Optional.empty();
    }

    /** An ingredient to render for a chemical id, or null. */
    @Nullable
    public static Object ingredient(ResourceLocation id) {
        return null;
    }

    public static boolean exists(ResourceLocation id) {
        return false;
    }

    public static Component name(ResourceLocation id) {
        return Component.literal(id.toString());
    }

    /** Exposes the mod's chemical tanks through Mekanism's capability; nothing without it. */
    public static void registerStorage(RegisterCapabilitiesEvent event) {
    }
}
