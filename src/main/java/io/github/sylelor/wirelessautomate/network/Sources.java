package io.github.sylelor.wirelessautomate.network;

import net.minecraft.core.Direction;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Ars Nouveau "Source" behind {@code Object}, like {@link Chemicals}. This build carries no Ars
 * Nouveau API: with the mod absent {@link #LOADED} is false and the handlers answer nothing.
 */
public final class Sources {

    public static final boolean LOADED = isLoaded();

    private Sources() {}

    private static boolean isLoaded() {
        try {
            ModList list = ModList.get();
            return list != null && list.isLoaded("ars_nouveau");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Ars Nouveau's source block capability, or null when it is not available. */
    @Nullable
    public static BlockCapability<Object, @Nullable Direction> capability() {
        return null;
    }

    /** Adds {@code [stored, capacity]}. */
    public static void held(Object handler, long[] out) {
    }

    /** Exposes the mod's source tanks to Ars Nouveau; nothing without it. */
    public static void registerStorage(RegisterCapabilitiesEvent event) {
    }
}
