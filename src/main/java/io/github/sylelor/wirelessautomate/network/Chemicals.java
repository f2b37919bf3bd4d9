/*
 * Routes every use of Mekanism's chemical API through static methods typed with Object, so callers
 * compile and run whether or not that mod is installed. LOADED is fixed once when the class
 * initialises. Each public method checks it before delegating to the nested Mek class, either
 * directly or through isEmptyStack, which goes through amount. So Mek and every Mekanism type it
 * names are resolved only when the mod is present. Stacks and handlers handed back in are cast
 * unchecked by Mek, so they must be ones that capability, extract or parseStack produced. TankView
 * adapts the mod's ChemicalStorage to Mekanism's handler interface, and registerStorage exposes it
 * as the tank block entity's chemical capability.
 */
package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.storage.ChemicalStorage;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageMath;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.Optional;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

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
 * <p>Every Mekanism type is used in {@link Mek}, which is only touched while {@link #LOADED}:
 * with Mekanism absent every call answers as for "no chemical".
 */
public final class Chemicals {

    /**
     * Static final, so it is decided once per run. If ModList.get() returns null or throws at that
     * moment, chemicals stay off for the rest of the session.
     */
    public static final boolean LOADED = isLoaded();

    private Chemicals() {}

    /**
     * LinkageError is caught as well as runtime exceptions, so a mod list that cannot be resolved
     * reads as "absent" instead of failing class initialisation.
     */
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
        // Null without Mekanism, so callers must test the result before querying a level with it.
        return LOADED ? Mek.capability() : null;
    }

    /**
     * Zero without Mekanism, so tank loops such as moveChemicals' run no iterations.
     */
    public static int tanks(Object handler) {
        return LOADED ? Mek.tanks(handler) : 0;
    }

    /** The stack drained from {@code tank}; an empty stack (null) when nothing came out. */
    @Nullable
    public static Object extract(Object handler, int tank, long amount, boolean simulate) {
        // A non-positive amount returns null without asking the handler. Mek.extract also maps an
        // empty result to null, so callers test with isEmptyStack or null rather than with
        // Mekanism's empty stack.
        return LOADED && amount > 0L ? Mek.extract(handler, tank, amount, simulate) : null;
    }

    /** The amount of {@code stack} the handler took. */
    public static long insert(Object handler, Object stack, boolean simulate) {
        // isEmptyStack is false only when LOADED holds and the amount is positive, so Mek.insert
        // never runs without Mekanism.
        return isEmptyStack(stack) ? 0L : Mek.insert(handler, stack, simulate);
    }

    public static boolean holdsAny(Object handler) {
        return LOADED && Mek.holdsAny(handler);
    }

    /** Adds {@code [amount, capacity]} over every tank. */
    public static void held(Object handler, long[] out) {
        // out needs at least two elements and is added to, never reset, so one array can sum
        // several handlers. Without Mekanism it is left unchanged.
        if (LOADED) Mek.held(handler, out);
    }

    /** How much of the stack's chemical the handler holds over all tanks. */
    public static long count(Object handler, Object kind) {
        // Same guard as insert: an empty or null kind, or a missing Mekanism, answers 0 without
        // touching Mek.
        return isEmptyStack(kind) ? 0L : Mek.count(handler, kind);
    }

    /** The chemical id of a non-empty stack, or null. */
    @Nullable
    public static ResourceLocation id(@Nullable Object stack) {
        return isEmptyStack(stack) ? null : Mek.id(stack);
    }

    public static long amount(@Nullable Object stack) {
        // Mek.amount checks the type, so any object that is not a ChemicalStack counts as 0.
        return LOADED && stack != null ? Mek.amount(stack) : 0L;
    }

    @Nullable
    public static Object copyWithAmount(@Nullable Object stack, long amount) {
        // For null, or without Mekanism, the argument itself is returned and no copy is made.
        return LOADED && stack != null ? Mek.copyWithAmount(stack, amount) : stack;
    }

    public static boolean isEmptyStack(@Nullable Object stack) {
        // The common emptiness test. It is true for null and for a zero amount, and always true
        // without Mekanism because amount then answers 0.
        return stack == null || amount(stack) <= 0L;
    }

    public static boolean sameChemical(@Nullable Object a, @Nullable Object b) {
        // Mek.sameChemical also requires the first stack to be non-empty, so an empty a never
        // matches anything.
        return LOADED && a != null && b != null && Mek.sameChemical(a, b);
    }

    public static CompoundTag saveStack(Object stack, HolderLookup.Provider registries) {
        // Without Mekanism an empty compound is written in place of the stack.
        return LOADED ? Mek.saveStack(stack, registries) : new CompoundTag();
    }

    @Nullable
    public static Object parseStack(CompoundTag tag, HolderLookup.Provider registries) {
        // Null both without Mekanism and when the tag parses to an empty stack, so callers see a
        // single "no stack" value.
        return LOADED ? Mek.parseStack(tag, registries) : null;
    }

    public static Optional<ResourceLocation> ingredientId(Object ingredient) {
        return Optional.ofNullable(LOADED ? Mek.ingredientId(ingredient) : null);
    }

    /** An ingredient to render for a chemical id, or null. */
    @Nullable
    public static Object ingredient(ResourceLocation id) {
        // Builds a 1,000-unit stack only for display. It is null for an unknown id or for the
        // registry's empty chemical (see Mek.chemical).
        return LOADED ? Mek.stack(id, 1_000L) : null;
    }

    public static boolean exists(ResourceLocation id) {
        // A one-unit stack is built only to test whether Mek.chemical resolves the id; the stack
        // itself is discarded.
        return LOADED && Mek.stack(id, 1L) != null;
    }

    public static Component name(ResourceLocation id) {
        Component name = LOADED ? Mek.name(id) : null;
        // Falls back to the raw id text when Mekanism is absent or the id is unknown, so the
        // result is never null.
        return name != null ? name : Component.literal(id.toString());
    }

    /** Exposes the mod's chemical tanks through Mekanism's capability; nothing without it. */
    public static void registerStorage(RegisterCapabilitiesEvent event) {
        if (LOADED) Mek.registerStorage(event);
    }

    /** The Mekanism side; loaded only when a call above runs with {@link #LOADED}. */
    private static final class Mek {

        /**
         * The double cast erases the capability's handler type to Object, so the outer class can
         * return it without naming IChemicalHandler. It is initialised when Mek first loads, which
         * the LOADED guards limit to runs with Mekanism present.
         */
        @SuppressWarnings("unchecked")
        private static final BlockCapability<Object, @Nullable Direction> CAPABILITY =
                (BlockCapability<Object, @Nullable Direction>) (BlockCapability<?, ?>) Capabilities.CHEMICAL.block();

        static BlockCapability<Object, @Nullable Direction> capability() {
            return CAPABILITY;
        }

        static int tanks(Object handler) {
            return ((IChemicalHandler) handler).getChemicalTanks();
        }

        @Nullable
        static Object extract(Object handler, int tank, long amount, boolean simulate) {
            // Action.get(!simulate) turns the boolean flag into Mekanism's action: simulate true
            // asks for a dry run, and false executes the extraction.
            ChemicalStack out = ((IChemicalHandler) handler).extractChemical(tank, amount, Action.get(!simulate));
            return out.isEmpty() ? null : out;
        }

        static long insert(Object handler, Object stack, boolean simulate) {
            ChemicalStack in = (ChemicalStack) stack;
            ChemicalStack rest = ((IChemicalHandler) handler).insertChemical(in, Action.get(!simulate));
            // The amount taken is the amount offered minus the remainder, clamped at 0. For
            // example, 100 offered with 30 returned gives 70.
            return Math.max(0L, in.getAmount() - rest.getAmount());
        }

        static boolean holdsAny(Object handler) {
            IChemicalHandler h = (IChemicalHandler) handler;
            // Stops at the first non-empty tank, so a handler whose first tank holds something is
            // answered after one read.
            for (int i = 0; i < h.getChemicalTanks(); i++) {
                if (!h.getChemicalInTank(i).isEmpty()) return true;
            }
            return false;
        }

        static void held(Object handler, long[] out) {
            IChemicalHandler h = (IChemicalHandler) handler;
            for (int i = 0; i < h.getChemicalTanks(); i++) {
                // Accumulates into the caller's array: amounts are added directly to out[0], while
                // capacities go through StorageMath.add into out[1].
                out[0] += h.getChemicalInTank(i).getAmount();
                out[1] = StorageMath.add(out[1], h.getChemicalTankCapacity(i));
            }
        }

        static long count(Object handler, Object kind) {
            IChemicalHandler h = (IChemicalHandler) handler;
            long total = 0L;
            for (int i = 0; i < h.getChemicalTanks(); i++) {
                ChemicalStack in = h.getChemicalInTank(i);
                // Matches by chemical type, so tanks holding other chemicals add nothing. kind is
                // already known to be non-empty from Chemicals.count's guard.
                if (ChemicalStack.isSameChemical(in, (ChemicalStack) kind)) total += in.getAmount();
            }
            return total;
        }

        static ResourceLocation id(Object stack) {
            return ((ChemicalStack) stack).getTypeRegistryName();
        }

        static long amount(Object stack) {
            // The instanceof pattern makes any foreign object count as zero instead of failing the
            // cast.
            return stack instanceof ChemicalStack s ? s.getAmount() : 0L;
        }

        static Object copyWithAmount(Object stack, long amount) {
            return ((ChemicalStack) stack).copyWithAmount(amount);
        }

        static boolean sameChemical(Object a, Object b) {
            // Both arguments must be chemical stacks and the first must be non-empty before the
            // types are compared.
            return a instanceof ChemicalStack x && b instanceof ChemicalStack y && !x.isEmpty()
                    && ChemicalStack.isSameChemical(x, y);
        }

        static CompoundTag saveStack(Object stack, HolderLookup.Provider registries) {
            return (CompoundTag) ((ChemicalStack) stack).saveOptional(registries);
        }

        @Nullable
        static Object parseStack(CompoundTag tag, HolderLookup.Provider registries) {
            // parseOptional gives an empty stack for a tag it cannot read as a chemical, and that
            // empty stack is returned as null.
            ChemicalStack stack = ChemicalStack.parseOptional(registries, tag);
            return stack.isEmpty() ? null : stack;
        }

        @Nullable
        static ResourceLocation ingredientId(Object ingredient) {
            return ingredient instanceof ChemicalStack s && !s.isEmpty() ? s.getTypeRegistryName() : null;
        }

        @Nullable
        static Chemical chemical(@Nullable ResourceLocation id) {
            // Looks up the id in Mekanism's chemical registry and treats the registry's empty
            // chemical like a missing one. As a result, stack, name, ingredient and exists all
            // report "none" rather than an empty chemical.
            Chemical chemical = id == null ? null : MekanismAPI.CHEMICAL_REGISTRY.get(id);
            return chemical == null || chemical.isEmptyType() ? null : chemical;
        }

        @Nullable
        static ChemicalStack stack(ResourceLocation id, long amount) {
            Chemical chemical = chemical(id);
            // The amount is passed through unchecked; TankView relies on this to rebuild a tank's
            // stack with the store's count.
            return chemical == null ? null : new ChemicalStack(chemical, amount);
        }

        @Nullable
        static Component name(ResourceLocation id) {
            Chemical chemical = chemical(id);
            return chemical == null ? null : chemical.getTextComponent();
        }

        /**
         * The capability provider runs on each query and builds a fresh TankView over the entity's
         * chemical store. The view holds nothing but that store reference, so stale views stay
         * correct.
         */
        static void registerStorage(RegisterCapabilitiesEvent event) {
            // The chemical tank shares the tank's entity; only the chemical kind answers.
            event.registerBlockEntity(Capabilities.CHEMICAL.block(), ModBlockEntities.TANK.get(),
                    (be, side) -> be.kind() == StorageKind.CHEMICAL_TANK ? new TankView(be.chemicals()) : null);
        }
    }

    /** The chemical tank's store as Mekanism tanks: one per chemical plus an empty one for a new chemical. */
    private static final class TankView implements IChemicalHandler {
        private final ChemicalStorage store;

        TankView(ChemicalStorage store) {
            this.store = store;
        }

        @Override
        public int getChemicalTanks() {
            // Reports one tank more than the store holds. The last index has no key, reads as
            // empty, and gives an inserter a tank to fill with a chemical the store does not hold
            // yet. For example, a store with 2 chemicals reports 3 tanks: 0 and 1 filled, 2 empty.
            return store.slots() + 1;
        }

        @Override
        public ChemicalStack getChemicalInTank(int tank) {
            // Rebuilt on each call from the store's key and count. A null key, or one Mekanism
            // does not resolve, becomes ChemicalStack.EMPTY, because handler methods return stacks
            // and never null.
            ChemicalStack stack = Mek.stack(store.key(tank), store.count(tank));
            return stack == null ? ChemicalStack.EMPTY : stack;
        }

        @Override
        public void setChemicalInTank(int tank, ChemicalStack stack) {
            // Replaces a tank in two steps: it drains the tank's whole current count, then inserts
            // the new stack. The insert goes by chemical id rather than by index, so the new
            // chemical lands wherever the store files it.
            ResourceLocation key = store.key(tank);
            if (key != null) store.extract(key, store.count(tank), false);
            if (!stack.isEmpty()) store.insert(stack.getTypeRegistryName(), stack.getAmount(), false);
        }

        @Override
        public long getChemicalTankCapacity(int tank) {
            long capacity = store.capacity();
            // Every tank reports the same capacity. A store capacity of 0 or less is reported as
            // Long.MAX_VALUE.
            return capacity <= 0 ? Long.MAX_VALUE : capacity;
        }

        @Override
        public boolean isValid(int tank, ChemicalStack stack) {
            // Accepts any chemical here; the store's own insert decides how much actually goes in.
            return true;
        }

        @Override
        public ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action) {
            // The tank index is ignored, because the store files chemicals by id.
            return insertChemical(stack, action);
        }

        @Override
        public ChemicalStack insertChemical(ChemicalStack stack, Action action) {
            if (stack.isEmpty()) return stack;
            // action.simulate() is passed through, so a simulated insert leaves the store
            // unchanged. The remainder is the offered amount minus what the store took: 500
            // offered and 300 taken returns a stack of 200.
            long in = store.insert(stack.getTypeRegistryName(), stack.getAmount(), action.simulate());
            return stack.copyWithAmount(stack.getAmount() - in);
        }

        @Override
        public ChemicalStack extractChemical(int tank, long amount, Action action) {
            ResourceLocation key = store.key(tank);
            // Drains by the tank's chemical id. The extra empty tank has a null key and gives
            // nothing.
            long taken = key == null ? 0L : store.extract(key, amount, action.simulate());
            // Nothing taken, or an id Mekanism no longer resolves, comes back as EMPTY rather than
            // null.
            ChemicalStack out = taken <= 0 ? null : Mek.stack(key, taken);
            return out == null ? ChemicalStack.EMPTY : out;
        }
    }
}
