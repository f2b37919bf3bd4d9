package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.storage.BulkSource;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import net.minecraft.core.Direction;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Ars Nouveau "Source" behind {@code Object}, like {@link Chemicals}. Every Ars Nouveau type is
 * used in {@link Ars}, which is only touched while {@link #LOADED}: with the mod absent the
 * handlers answer nothing.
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
        return LOADED ? Ars.capability() : null;
    }

    /** Adds {@code [stored, capacity]}. */
    public static void held(Object handler, long[] out) {
        if (LOADED) Ars.held(handler, out);
    }

    public static boolean canExtract(Object handler) {
        return LOADED && Ars.canExtract(handler);
    }

    public static boolean canReceive(Object handler) {
        return LOADED && Ars.canReceive(handler);
    }

    /** The Source removed (or that would be) from the handler. */
    public static long extract(Object handler, long amount, boolean simulate) {
        return LOADED ? Ars.extract(handler, amount, simulate) : 0L;
    }

    /** The Source the handler took (or would take). */
    public static long insert(Object handler, long amount, boolean simulate) {
        return LOADED ? Ars.insert(handler, amount, simulate) : 0L;
    }

    private static int clamp(long amount) {
        return (int) Math.max(0L, Math.min(amount, Integer.MAX_VALUE));
    }

    /** Exposes the mod's source tanks to Ars Nouveau; nothing without it. */
    public static void registerStorage(RegisterCapabilitiesEvent event) {
        if (LOADED) Ars.registerStorage(event);
    }

    /** The Ars Nouveau side; loaded only when a call above runs with {@link #LOADED}. */
    private static final class Ars {

        @SuppressWarnings("unchecked")
        private static final BlockCapability<Object, @Nullable Direction> CAPABILITY =
                (BlockCapability<Object, @Nullable Direction>) (BlockCapability<?, ?>) CapabilityRegistry.SOURCE_CAPABILITY;

        static BlockCapability<Object, @Nullable Direction> capability() {
            return CAPABILITY;
        }

        static void held(Object handler, long[] out) {
            ISourceCap h = (ISourceCap) handler;
            out[0] += h.getSource();
            out[1] += h.getSourceCapacity();
        }

        static boolean canExtract(Object handler) {
            return ((ISourceCap) handler).canProvideSource();
        }

        static boolean canReceive(Object handler) {
            return ((ISourceCap) handler).canAcceptSource();
        }

        static long extract(Object handler, long amount, boolean simulate) {
            return Math.max(0, ((ISourceCap) handler).extractSource(clamp(amount), simulate));
        }

        static long insert(Object handler, long amount, boolean simulate) {
            return Math.max(0, ((ISourceCap) handler).receiveSource(clamp(amount), simulate));
        }

        static void registerStorage(RegisterCapabilitiesEvent event) {
            event.registerBlockEntity(CapabilityRegistry.SOURCE_CAPABILITY, ModBlockEntities.SOURCE_TANK.get(),
                    (be, side) -> new TankView(be.store()));
        }
    }

    /** The source tank's store as Ars Nouveau's Source handler, its amounts capped at the int range. */
    private static final class TankView implements ISourceCap {
        private final BulkSource store;

        TankView(BulkSource store) {
            this.store = store;
        }

        @Override
        public int getSource() {
            return clamp(store.stored());
        }

        @Override
        public int getSourceCapacity() {
            return store.capacity() <= 0 ? Integer.MAX_VALUE : clamp(store.capacity());
        }

        @Override
        public int receiveSource(int source, boolean simulate) {
            return clamp(store.insert(source, simulate));
        }

        @Override
        public int extractSource(int source, boolean simulate) {
            return clamp(store.extract(source, simulate));
        }

        @Override
        public boolean canAcceptSource() {
            return true;
        }

        @Override
        public boolean canProvideSource() {
            return true;
        }
    }
}
