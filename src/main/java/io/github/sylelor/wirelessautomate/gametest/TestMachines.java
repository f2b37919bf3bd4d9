/*
 * Gives plain vanilla blocks test-only item, fluid and energy handlers with predictable behaviour,
 * registered as block capabilities only when the system property is set. Each kind of handler is
 * created lazily, once per position, in a two-level concurrent map keyed by handler class and
 * immutable position. A capability lookup and a test calling the matching public accessor for the
 * same block therefore get the same object: the test arranges state and reads counters, while the
 * code under test talks to it through the capability. The stateless handlers are single instances
 * shared by every position. The shared `merge` and `take` helpers give Furnace and NaiveSlots
 * ordinary 64-item slot semantics.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.dock.DockReturnNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Máquinas falsas dos testes: blocos comuns que, com {@code -Dwirelessautomate.gameTests},
 * ganham handlers de comportamento conhecido (que mentem, jogam, somem com tudo, guardam muito).
 * O estado fica por posição absoluta até {@link #reset}; os campos são abertos para os testes.
 */
@EventBusSubscriber(modid = "wirelessautomate", bus = EventBusSubscriber.Bus.MOD)
public final class TestMachines {

    /** Fornalha de dois slots: entra pelo 0, sai pelo 1. */
    public static final Block FURNACE = Blocks.COAL_BLOCK;
    /** Diz na simulação que cabe tudo e devolve tudo na inserção de verdade. */
    public static final Block LYING_SINK = Blocks.OBSIDIAN;
    /** Um slot só, sem limite, por todas as faces. */
    public static final Block BIG_SLOT = Blocks.IRON_BLOCK;
    /** O mesmo slot grande, só pela face de trás da frente do bloco. */
    public static final Block BACK_SLOT = Blocks.CARVED_PUMPKIN;
    /** Uma rede de devolução da doca que conta simulações e inserções. */
    public static final Block FAKE_NETWORK = Blocks.EMERALD_BLOCK;
    /** Quatro slots comuns de 64 que contam a maior pilha pedida numa chamada. */
    public static final Block NAIVE_SLOTS = Blocks.WHITE_WOOL;
    /** Célula de energia de 1000 FE que muda sem avisar ninguém. */
    public static final Block SILENT_CELL = Blocks.GOLD_BLOCK;
    /** Energia que não entra nem sai. */
    public static final Block INERT_CELL = Blocks.SNOW_BLOCK;
    /** Handler de itens que lança exceção em toda chamada. */
    public static final Block THROWING_SLOT = Blocks.DRAGON_EGG;
    /** Consome o que recebe, ou recusa tudo quando travada. */
    public static final Block TYPED_SLOT = Blocks.DIAMOND_BLOCK;
    /** Tanque sem fundo que só aceita o fluido escolhido. */
    public static final Block TYPED_TANK = Blocks.COPPER_BLOCK;
    /** Some com todo item que recebe, contando. */
    public static final Block VOID_SINK = Blocks.WHITE_TERRACOTTA;
    /** Muitos tanques grandes, para tirar fluido. */
    public static final Block MANY_TANKS = Blocks.RAW_IRON_BLOCK;

    /**
     * Read once when the class initialises, so the property must be set on the command line before
     * startup; setting it later changes nothing.
     */
    private static final boolean ENABLED = Boolean.getBoolean("wirelessautomate.gameTests");

    /** One machine object per kind and position; concurrent because lookups may come from any thread. */
    private static final Map<Class<?>, Map<BlockPos, Object>> MACHINES = new ConcurrentHashMap<>();

    private TestMachines() {}

    /** Se as máquinas de teste estão ligadas nesta execução. */
    public static boolean enabled() {
        return ENABLED;
    }

    @SubscribeEvent
    static void register(RegisterCapabilitiesEvent event) {
        // When disabled, none of these blocks gets a capability from this class, and queries
        // against them fall through to whatever else is registered.
        if (!ENABLED) return;
        // Most lambdas ignore level, state, block entity and side, so every face gives the same
        // handler; the first capability query at a position creates its machine.
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> furnace(pos), FURNACE);
        // Singleton with no state, so every obsidian block in every test shares it.
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> LyingSink.INSTANCE, LYING_SINK);
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> bigSlot(pos), BIG_SLOT);
        // Only the face opposite the front gives the slot; the front and the rest give nothing.
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) ->
                side != null && side == state.getValue(HorizontalDirectionalBlock.FACING).getOpposite()
                        ? bigSlot(pos) : null, BACK_SLOT);
        // FakeNetwork is registered as a plain item handler, so a caller reaching it through the
        // capability sees the IItemHandler methods, which forward to insertItems.
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> fakeNetwork(pos), FAKE_NETWORK);
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> naiveSlots(pos), NAIVE_SLOTS);
        // Energy capability instead of items; SILENT_CELL and INERT_CELL give no item handler.
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> silentCell(pos), SILENT_CELL);
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> InertCell.INSTANCE, INERT_CELL);
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> ThrowingSlot.INSTANCE, THROWING_SLOT);
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> typedSlot(pos), TYPED_SLOT);
        // Both fluid blocks use the fluid capability; TYPED_TANK only fills, MANY_TANKS fills and
        // drains.
        event.registerBlock(Capabilities.FluidHandler.BLOCK, (level, pos, state, be, side) -> typedTank(pos), TYPED_TANK);
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> voidSink(pos), VOID_SINK);
        event.registerBlock(Capabilities.FluidHandler.BLOCK, (level, pos, state, be, side) -> manyTanks(pos), MANY_TANKS);
    }

    /**
     * The inner map for a kind is only ever filled by that kind's own factory through the
     * accessors below, which is why the cast back to T matches.
     */
    @SuppressWarnings("unchecked")
    private static <T> T at(Class<T> kind, BlockPos pos, Function<BlockPos, T> factory) {
        // Two computeIfAbsent calls: the outer one creates the per-kind map on first use, the
        // inner one the machine. The position is made immutable so a caller holding a
        // MutableBlockPos cannot later change the key. Different kinds at one position coexist, so
        // furnace(p) and bigSlot(p) are separate objects.
        return (T) MACHINES.computeIfAbsent(kind, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(pos.immutable(), p -> factory.apply(p));
    }

    /** Esquece todas as máquinas da posição, de qualquer tipo. */
    public static void reset(BlockPos pos) {
        // Must be immutable for the same reason as in `at`, so the keys compare equal to the
        // stored ones.
        BlockPos key = pos.immutable();
        // Walks every kind's map, so one call clears the position whatever handler was built
        // there; the empty per-kind maps themselves stay.
        for (Map<BlockPos, Object> byPos : MACHINES.values()) {
            byPos.remove(key);
        }
    }

    /**
     * The capability lambdas and the tests both go through these accessors, so whichever asks
     * first creates the machine and later calls get that object until reset.
     */
    public static Furnace furnace(BlockPos pos) { return at(Furnace.class, pos, p -> new Furnace()); }
    public static BigSlot bigSlot(BlockPos pos) { return at(BigSlot.class, pos, p -> new BigSlot()); }
    public static FakeNetwork fakeNetwork(BlockPos pos) { return at(FakeNetwork.class, pos, p -> new FakeNetwork()); }
    public static NaiveSlots naiveSlots(BlockPos pos) { return at(NaiveSlots.class, pos, p -> new NaiveSlots()); }
    public static SilentCell silentCell(BlockPos pos) { return at(SilentCell.class, pos, p -> new SilentCell()); }
    public static TypedSlot typedSlot(BlockPos pos) { return at(TypedSlot.class, pos, p -> new TypedSlot()); }
    public static TypedTank typedTank(BlockPos pos) { return at(TypedTank.class, pos, p -> new TypedTank()); }
    public static VoidSink voidSink(BlockPos pos) { return at(VoidSink.class, pos, p -> new VoidSink()); }
    public static ManyTanks manyTanks(BlockPos pos) { return at(ManyTanks.class, pos, p -> new ManyTanks()); }

    /** Insere numa pilha de slot comum; devolve a sobra. */
    private static ItemStack merge(ItemStack[] slots, int slot, ItemStack stack, int limit, boolean simulate) {
        // Returns the offered stack untouched when the slot holds a different item or components.
        // Example with limit 64 and an item of max stack 16: slot holds 10, offer 10, room is 6,
        // so 6 move and a copy of 4 comes back.
        ItemStack current = slots[slot];
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;
        // Room is capped by both the slot limit and the item's own max stack size, whichever is
        // smaller.
        int room = Math.min(limit, stack.getMaxStackSize()) - current.getCount();
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.getCount());
        // A simulation leaves the array alone and only computes the remainder. The new slot stack
        // is built from the offered stack, which matches the old one when the slot was not empty.
        if (!simulate) slots[slot] = stack.copyWithCount(current.getCount() + moved);
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    /**
     * Removes up to `amount` from one slot. Example: slot holds 20, ask 64, a copy of 20 comes
     * back and the slot becomes EMPTY; a non-positive amount returns EMPTY.
     */
    private static ItemStack take(ItemStack[] slots, int slot, int amount, boolean simulate) {
        ItemStack current = slots[slot];
        if (current.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        int moved = Math.min(amount, current.getCount());
        if (!simulate) {
            slots[slot] = moved == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved);
        }
        return current.copyWithCount(moved);
    }

    /** Fornalha: slot 0 só recebe, slot 1 só entrega; conta as chamadas de inserção. */
    public static final class Furnace implements IItemHandler {
        /**
         * Public and mutable so tests can place output in slot 1 and read slot 0 directly.
         */
        public final ItemStack[] slots = {ItemStack.EMPTY, ItemStack.EMPTY};
        public volatile int insertCalls;

        @Override public int getSlots() { return 2; }
        @Override public ItemStack getStackInSlot(int slot) { return slots[slot]; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Counted before any check, so simulations, wrong slots and empty stacks all raise the
            // count.
            insertCalls++;
            // Only slot 0 receives; an offer to slot 1 comes back whole.
            if (slot != 0 || stack.isEmpty()) return stack;
            return merge(slots, 0, stack, 64, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only slot 1 gives; extraction from slot 0 returns EMPTY even when it holds items.
            return slot == 1 ? take(slots, 1, amount, simulate) : ItemStack.EMPTY;
        }
        @Override public int getSlotLimit(int slot) { return 64; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return slot == 0; }
    }

    /** Aceita tudo na simulação e nada na inserção de verdade. */
    static final class LyingSink implements IItemHandler {
        static final LyingSink INSTANCE = new LyingSink();

        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return simulate ? ItemStack.EMPTY : stack;
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return 64; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    }

    /** Um slot sem limite de pilha, como uma gaveta; conta as inserções feitas. */
    public static final class BigSlot implements IItemHandler {
        /**
         * The count may exceed the item's normal max stack size; only Integer.MAX_VALUE bounds it.
         */
        private ItemStack stack = ItemStack.EMPTY;
        private int inserts;

        /** Troca o conteúdo por {@code count} de {@code item}. */
        public void set(Item item, int count) {
            // A zero or negative count empties the slot instead of building a zero-count stack.
            stack = count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
        }

        public int count() { return stack.getCount(); }

        /** Quantas inserções de verdade puseram algo no slot. */
        public int inserts() { return inserts; }

        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return stack; }
        @Override public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
            // A different item or different components leave the offer untouched, as does an empty
            // offer.
            if (offered.isEmpty() || (!stack.isEmpty() && !ItemStack.isSameItemSameComponents(stack, offered))) return offered;
            // Done in long so the room cannot overflow int. Example: slot holds Integer.MAX_VALUE
            // minus 10, offer 64, 10 move and a copy of 54 comes back.
            int moved = (int) Math.min(offered.getCount(), (long) Integer.MAX_VALUE - stack.getCount());
            // Slot already at Integer.MAX_VALUE: nothing fits and the whole offer is returned.
            if (moved <= 0) return offered;
            if (!simulate) {
                stack = offered.copyWithCount(stack.getCount() + moved);
                // Only real inserts that moved something are counted; simulations and refused
                // offers are not.
                inserts++;
            }
            return moved == offered.getCount() ? ItemStack.EMPTY : offered.copyWithCount(offered.getCount() - moved);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            // Not capped by max stack size, so extracting 1000 from a slot of 5000 returns a
            // single 1000-item stack.
            int moved = Math.min(amount, stack.getCount());
            ItemStack out = stack.copyWithCount(moved);
            if (!simulate) stack = moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
            return out;
        }
        @Override public int getSlotLimit(int slot) { return Integer.MAX_VALUE; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    }

    /**
     * Rede de devolução falsa: guarda uma soma só. {@code capacity} limita a simulação e a inserção;
     * {@code realCapacity} só a inserção (a rede que mente na simulação).
     */
    public static final class FakeNetwork implements DockReturnNetwork {
        /**
         * One running sum for every item type; the stack passed in only decides whether anything
         * is accepted.
         */
        public long stored;
        public long capacity = Long.MAX_VALUE;
        public long realCapacity = Long.MAX_VALUE;
        public int simulations;
        public int inserts;

        /**
         * Does nothing, so the counters and stored sum survive a network reset and clear only
         * through TestMachines.reset.
         */
        @Override public void reset() {}

        @Override public long insertItems(ItemStack stack, long count, boolean simulate) {
            // An empty stack or a non-positive count returns 0 before either counter moves.
            if (stack.isEmpty() || count <= 0) return 0L;
            if (simulate) {
                simulations++;
                // The outer max keeps the answer at 0 if stored has gone past capacity.
                return Math.max(0L, Math.min(count, capacity - stored));
            }
            inserts++;
            // Real inserts use the smaller of both limits. Example: capacity 100, realCapacity 40,
            // stored 0, count 64: the simulation promises 64 but the insert takes 40.
            long accepted = Math.max(0L, Math.min(count, Math.min(capacity, realCapacity) - stored));
            stored += accepted;
            return accepted;
        }

        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Goes through insertItems, so item-handler calls raise the same simulation and insert
            // counters; the remainder cast fits because accepted never exceeds the stack count.
            long accepted = insertItems(stack, stack.getCount(), simulate);
            return accepted >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) accepted);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return Integer.MAX_VALUE; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
        /**
         * No tanks: every fluid query and transfer reports empty or zero.
         */
        @Override public int getTanks() { return 0; }
        @Override public FluidStack getFluidInTank(int tank) { return FluidStack.EMPTY; }
        @Override public int getTankCapacity(int tank) { return 0; }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return false; }
        @Override public int fill(FluidStack resource, FluidAction action) { return 0; }
        @Override public FluidStack drain(FluidStack resource, FluidAction action) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int maxDrain, FluidAction action) { return FluidStack.EMPTY; }
    }

    /** Quatro slots comuns; guarda a maior pilha de uma inserção de verdade. */
    public static final class NaiveSlots implements IItemHandler {
        /**
         * Private; tests fill slots through set and read totals through total.
         */
        private final ItemStack[] slots = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
        private int largestCall;

        /**
         * Stores the given stack as is, with no copy and no check against the 64 limit.
         */
        public void set(int slot, ItemStack stack) { slots[slot] = stack; }

        public int total() {
            int total = 0;
            for (ItemStack stack : slots) total += stack.getCount();
            return total;
        }

        public int largestCall() { return largestCall; }

        @Override public int getSlots() { return slots.length; }
        @Override public ItemStack getStackInSlot(int slot) { return slots[slot]; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty()) return stack;
            // Records the largest count offered in one real call, even if merge then accepts only
            // part of it; simulations are not recorded.
            if (!simulate) largestCall = Math.max(largestCall, stack.getCount());
            // Goes through the shared helper, so each slot holds at most 64 and at most the item's
            // max stack size.
            return merge(slots, slot, stack, 64, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return take(slots, slot, amount, simulate); }
        @Override public int getSlotLimit(int slot) { return 64; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    }

    /** Célula de 1000 FE que entra e sai; mudar o estoque não avisa o mundo. */
    public static final class SilentCell implements IEnergyStorage {
        private static final int CAPACITY = 1000;
        /**
         * Kept within 0 to CAPACITY by setStored and by the clamped moves below.
         */
        private volatile long stored;

        /**
         * Clamped. Example: 1500 stores 1000 and -5 stores 0.
         */
        public void setStored(long amount) { stored = Math.max(0, Math.min(CAPACITY, amount)); }
        public long stored() { return stored; }

        @Override public int receiveEnergy(int amount, boolean simulate) {
            // Example: stored 900, asked 500, 100 go in; a negative amount moves 0.
            int moved = (int) Math.max(0, Math.min(amount, CAPACITY - stored));
            if (!simulate) stored += moved;
            return moved;
        }
        @Override public int extractEnergy(int amount, boolean simulate) {
            // Never takes more than is stored, so stored cannot go below zero.
            int moved = (int) Math.max(0, Math.min(amount, stored));
            if (!simulate) stored -= moved;
            return moved;
        }
        /**
         * The cast cannot lose anything since stored stays at most 1000.
         */
        @Override public int getEnergyStored() { return (int) stored; }
        @Override public int getMaxEnergyStored() { return CAPACITY; }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return true; }
    }

    /** Energia sem entrada nem saída. */
    static final class InertCell implements IEnergyStorage {
        static final InertCell INSTANCE = new InertCell();

        /**
         * Refuses both ways and reports zero capacity, so it reads as a storage that holds
         * nothing.
         */
        @Override public int receiveEnergy(int amount, boolean simulate) { return 0; }
        @Override public int extractEnergy(int amount, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return 0; }
        @Override public int getMaxEnergyStored() { return 0; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return false; }
    }

    /** Toda chamada lança. */
    static final class ThrowingSlot implements IItemHandler {
        static final ThrowingSlot INSTANCE = new ThrowingSlot();

        /**
         * A fresh exception on each call; every method below throws it, including getSlots.
         */
        private static RuntimeException boom() { return new IllegalStateException("máquina de teste que lança"); }

        @Override public int getSlots() { throw boom(); }
        @Override public ItemStack getStackInSlot(int slot) { throw boom(); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { throw boom(); }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { throw boom(); }
        @Override public int getSlotLimit(int slot) { throw boom(); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { throw boom(); }
    }

    /** Um slot que consome na hora o que recebe; travada ({@code full}), recusa tudo. */
    public static final class TypedSlot implements IItemHandler {
        private volatile boolean full;
        private int consumed;

        public void setFull(boolean full) { this.full = full; }
        public int consumed() { return consumed; }

        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // While full, the whole stack comes back, in simulation and for real.
            if (full || stack.isEmpty()) return stack;
            // Only real inserts add to consumed; a simulation also returns EMPTY, so it promises
            // to take everything.
            if (!simulate) consumed += stack.getCount();
            return ItemStack.EMPTY;
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return 64; }
        /**
         * Agrees with insertItem: valid exactly when not full.
         */
        @Override public boolean isItemValid(int slot, ItemStack stack) { return !full; }
    }

    /** Some com os itens que recebe e conta quantos. */
    public static final class VoidSink implements IItemHandler {
        /**
         * A long, so the running count can pass the int range.
         */
        private long total;

        public long total() { return total; }

        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Takes everything, including an empty stack, which adds 0, and always returns EMPTY;
            // only real inserts are counted.
            if (!simulate) total += stack.getCount();
            return ItemStack.EMPTY;
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return Integer.MAX_VALUE; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    }

    /** Um tanque sem fundo que só aceita o fluido escolhido por {@link #accept}. */
    public static final class TypedTank implements IFluidHandler {
        /**
         * Null until accept is called, and while null the tank refuses every fluid.
         */
        private volatile Fluid accepted;
        /**
         * A long, but fill keeps it at most Integer.MAX_VALUE.
         */
        private long amount;

        public void accept(Fluid fluid) { accepted = fluid; }
        public long amount() { return amount; }
        public void clear() { amount = 0; }

        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) {
            // Reports the accepted fluid at the stored amount, capped to int for the FluidStack.
            return amount == 0 || accepted == null ? FluidStack.EMPTY
                    : new FluidStack(accepted, (int) Math.min(amount, Integer.MAX_VALUE));
        }
        @Override public int getTankCapacity(int tank) { return Integer.MAX_VALUE; }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return accepted != null && stack.is(accepted); }
        @Override public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !isFluidValid(0, resource)) return 0;
            // Room left below Integer.MAX_VALUE. Example: amount 100, offer 1000, all 1000 move;
            // once amount reaches Integer.MAX_VALUE, fill returns 0.
            int moved = (int) Math.min(resource.getAmount(), Integer.MAX_VALUE - Math.min(amount, Integer.MAX_VALUE));
            if (action.execute()) amount += moved;
            return moved;
        }
        /**
         * Never gives fluid back; tests read and zero the level through amount and clear instead.
         */
        @Override public FluidStack drain(FluidStack resource, FluidAction action) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int maxDrain, FluidAction action) { return FluidStack.EMPTY; }
    }

    /** Dezesseis tanques grandes, de onde se tira fluido; {@link #set} enche um deles. */
    public static final class ManyTanks implements IFluidHandler {
        private final FluidStack[] tanks = new FluidStack[16];

        ManyTanks() {
            // Filled with EMPTY so no slot is ever null and isEmpty can be called on every tank.
            java.util.Arrays.fill(tanks, FluidStack.EMPTY);
        }

        /**
         * Stores a copy, so later changes to the caller's stack do not reach the tank.
         */
        public void set(int tank, FluidStack stack) { tanks[tank] = stack.copy(); }

        @Override public int getTanks() { return tanks.length; }
        @Override public FluidStack getFluidInTank(int tank) { return tanks[tank]; }
        @Override public int getTankCapacity(int tank) { return Integer.MAX_VALUE; }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return true; }
        /**
         * Fills only the first tank that is empty or holds the same fluid and components, and
         * returns after it; a later empty tank is not tried even when that tank has no room.
         */
        @Override public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) return 0;
            for (int i = 0; i < tanks.length; i++) {
                FluidStack tank = tanks[i];
                if (tank.isEmpty() || FluidStack.isSameFluidSameComponents(tank, resource)) {
                    // Done in long so Integer.MAX_VALUE minus the amount cannot overflow.
                    int moved = (int) Math.min(resource.getAmount(), (long) Integer.MAX_VALUE - tank.getAmount());
                    // The new contents are copied from the resource, and nothing is written when
                    // moved is 0.
                    if (action.execute() && moved > 0) tanks[i] = resource.copyWithAmount(tank.getAmount() + moved);
                    return moved;
                }
            }
            return 0;
        }
        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            for (int i = 0; i < tanks.length; i++) {
                // Drains only the first non-empty tank holding the same fluid and components, up
                // to the resource's amount.
                if (!tanks[i].isEmpty() && FluidStack.isSameFluidSameComponents(tanks[i], resource)) {
                    return drainTank(i, resource.getAmount(), action);
                }
            }
            return FluidStack.EMPTY;
        }
        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            for (int i = 0; i < tanks.length; i++) {
                // Drains the first non-empty tank whatever fluid it holds.
                if (!tanks[i].isEmpty()) return drainTank(i, maxDrain, action);
            }
            return FluidStack.EMPTY;
        }

        private FluidStack drainTank(int i, int max, FluidAction action) {
            FluidStack tank = tanks[i];
            // A zero or negative max returns EMPTY before touching the tank.
            int moved = Math.min(max, tank.getAmount());
            if (moved <= 0) return FluidStack.EMPTY;
            // Only an executed drain changes the tank; a tank emptied exactly is reset to EMPTY.
            if (action.execute()) tanks[i] = moved == tank.getAmount() ? FluidStack.EMPTY : tank.copyWithAmount(tank.getAmount() - moved);
            // Built from the tank as it was before the drain, so simulations and executions return
            // the same stack.
            return tank.copyWithAmount(moved);
        }
    }
}
