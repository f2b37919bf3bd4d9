package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The reactor: a thin orchestrator over the parts that know about the core's fields. */
public class ResonanceCoreBlockEntity extends BlockEntity {

    /** Starting dial. */
    static final double DEFAULT_DIAL = 98.0;
    /**
     * Sized from the last RouterTier so the array always holds the top tier's chambers; lower
     * tiers use only the first chambers() slots, and the list never resizes when the tier changes.
     */
    public static final int MAX_CHAMBERS = CoreMath.chambers(RouterTier.values().length - 1);

    /** Catalyst the core can take at once. */
    public static final int MAX_REDSTONE = 64;

    private boolean formed;
    private List<BlockPos> members = List.of();

    /** The chamber array's corner, cached from `members`. */
    private int[] origin = ChamberView.origin(List.of(), worldPosition);
    private List<BlockPos> ports = List.of();
    private final CoreFlow flow = new CoreFlow();
    private final CorePush push = new CorePush();
    private final CoreInterference interference = new CoreInterference();

    private final CoreEcoState eco = new CoreEcoState(this);
    @Nullable
    private ResonatorLayout.Broken lastProblem;

    private boolean hasStation;

    private double station;

    private double velocity;

    private double dial = DEFAULT_DIAL;
    private final NonNullList<ItemStack> crystals =
            NonNullList.withSize(MAX_CHAMBERS, ItemStack.EMPTY);
    private final CoreCatalyst catalyst = new CoreCatalyst();

    private int recharge;

    private long energy;
    private int batches;

    /** Whether the core keeps its dial on target by itself (Tuning Unit required). */
    private boolean auto;
    private final CoreShell shell = new CoreShell();

    private final CoreSync sync = new CoreSync();
    private final CoreInventory inventory = new CoreInventory(this);

    /** Wear banked between batches — see {@link CoreWear}. */
    private final CoreWear wear = new CoreWear();

    private boolean generationDirty = true;
    private long cachedPerTick;

    /** Buffer ceiling: 10s of full output — headroom so pull/push work never wastes FE. */
    private long cachedCapacity;

    private long cachedMaxOutput;

    /** Starts starved so a freshly formed core announces itself once. */
    private boolean starved = true;

    public ResonanceCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESONANCE_CORE.get(), pos, state);
    }

    public RouterTier tier() {
        return getBlockState().getValue(RouterBlock.TIER);
    }

    public boolean formed() {
        return formed;
    }

    /** The chamber array's origin — a facing-relative corner. */
    int[] origin() {
        return origin;
    }

    public List<BlockPos> members() {
        return members;
    }

    /** Why the last formation check failed, or null. */
    @Nullable
    public ResonatorLayout.Broken lastProblem() {
        return lastProblem;
    }

    public double station() {
        return station;
    }

    public double dial() {
        return dial;
    }

    public void setDial(double mhz) {
        dial = Tuning.clampDial(mhz);
        invalidateGeneration();
        setChanged();
        syncIfChanged();
    }

    public double efficiency() {
        // The cap depends on whether auto is on and on the tier ordinal.
        return Tuning.capped(rawEfficiency(), auto, tier().ordinal());
    }

    /** Efficiency before the tuning cap. */
    public double rawEfficiency() {
        // Efficiency is a function only of the offset between station and dial.
        return Tuning.efficiency(station - dial);
    }

    /** Whether the Core is self-tuning — the dial follows the station on each drift step. */
    public boolean auto() {
        return auto;
    }

    public boolean setAuto(boolean auto) {
        // Only turning auto on can fail. Turning it off always succeeds and returns true.
        if (auto && !shell.hasTuner()) {
            return false;
        }
        if (this.auto != auto) {
            this.auto = auto;
            invalidateGeneration();
            setChanged();
            syncIfChanged();
        }
        return true;
    }

    /** Whether the frame carries a Tuning Unit — the price of admission to auto-tuning. */
    public boolean hasTuner() {
        return shell.hasTuner();
    }

    /** Energy Vents on the frame, as of the last check. */
    public int energyPorts() {
        return shell.energyPorts();
    }

    /** Crystal Ports on the frame, as of the last check. */
    public int crystalPorts() {
        return shell.crystalPorts();
    }

    /** Game time of the last successful check. */
    public long formedAt() {
        return shell.formedAt();
    }

    /** Remember a check's yield — and notice when auto-mode was stripped of its Tuning Unit. */
    void setStructure(boolean hasTuner, int energyPorts, int crystalPorts, long gameTime) {
        // The current formed flag is passed into the shell along with the scan results.
        boolean changed = shell.set(hasTuner, energyPorts, crystalPorts, formed, gameTime);
        // Losing the Tuning Unit forces auto off here, so a core never stays self-tuning without
        // one.
        if (!hasTuner && auto) {
            auto = false;
            changed = true;
        }
        if (changed) {
            invalidateGeneration();
            setChanged();
        }
    }

    /** Tests only: a settled station with no drift. */
    public void setStationForTest(double mhz) {
        hasStation = true;
        station = mhz;
        velocity = 0;
        invalidateGeneration();
        setChanged();
    }

    /** Chambers the core has at its current tier. */
    public int chambers() {
        return CoreMath.chambers(tier().ordinal());
    }

    public CoreInventory inventory() {
        return inventory;
    }

    /** The chamber array, slot by slot (empty slots included). */
    public List<ItemStack> crystals() {
        return Collections.unmodifiableList(crystals);
    }

    public void setCrystalAt(int chamber, ItemStack stack) {
        // The bound is MAX_CHAMBERS, not chambers(), so any slot of the array can be written,
        // including slots past the current tier. Anything but an empty stack or a single
        // SignalCrystalItem is silently ignored.
        if (chamber < 0
                || chamber >= MAX_CHAMBERS
                || !(stack.isEmpty()
                        || stack.getCount() == 1 && stack.getItem() instanceof SignalCrystalItem)) {
            return;
        }
        // Ports are told only when an occupied slot is cleared; overwriting a crystal with
        // another, or emptying an empty slot, does not notify them.
        boolean emptied = stack.isEmpty() && !crystals.get(chamber).isEmpty();
        crystals.set(chamber, stack);
        invalidateGeneration();
        setChanged();
        if (emptied) {
            notifyPorts(false, true);
        }
        syncIfChanged();
    }

    /** Loads one crystal into the first free chamber. Returns the unconsumed remainder. */
    public ItemStack insertCrystal(ItemStack stack) {
        // The returned stack is always a copy, so the caller's stack is never mutated. One item is
        // consumed at most, and cracked crystals are refused.
        if (stack.isEmpty()
                || !(stack.getItem() instanceof SignalCrystalItem)
                || SignalCrystalItem.isCracked(stack)) {
            return stack.copy();
        }
        for (int i = 0; i < chambers(); i++) {
            if (crystals.get(i).isEmpty()) {
                crystals.set(i, stack.copyWithCount(1));
                invalidateGeneration();
                setChanged();
                syncIfChanged();
                return stack.copyWithCount(stack.getCount() - 1);
            }
        }
        return stack.copy();
    }

    /** Loads one crystal into a specific chamber slot. Returns true only on insertion. */
    public boolean insertCrystalAt(int chamber, ItemStack stack) {
        // Unlike setCrystalAt, this is bounded by the tier's chambers() and refuses cracked
        // crystals and occupied slots.
        if (chamber < 0
                || chamber >= chambers()
                || !crystals.get(chamber).isEmpty()
                || !(stack.getItem() instanceof SignalCrystalItem)
                || SignalCrystalItem.isCracked(stack)) {
            return false;
        }
        crystals.set(chamber, stack.copyWithCount(1));
        invalidateGeneration();
        setChanged();
        syncIfChanged();
        return true;
    }

    /** Removes whatever crystal sits at that chamber slot. */
    public ItemStack takeCrystalAt(int chamber) {
        if (chamber < 0 || chamber >= chambers() || crystals.get(chamber).isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = crystals.get(chamber);
        crystals.set(chamber, ItemStack.EMPTY);
        invalidateGeneration();
        setChanged();
        notifyPorts(false, true);
        syncIfChanged();
        return stack;
    }

    public ItemStack takeLastCrystal() {
        // The scan starts at MAX_CHAMBERS rather than chambers(), so crystals left in slots above
        // the current tier can still be taken out.
        for (int i = MAX_CHAMBERS - 1; i >= 0; i--) {
            ItemStack stack = crystals.get(i);
            if (!stack.isEmpty()) {
                crystals.set(i, ItemStack.EMPTY);
                invalidateGeneration();
                setChanged();
                notifyPorts(false, true);
                syncIfChanged();
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    public int redstone() {
        return catalyst.count();
    }

    public CoreCatalyst catalyst() {
        return catalyst;
    }

    /** Adds one eligible catalyst, up to the cap. Returns how much was accepted. */
    public int addCatalyst(ItemStack stack) {
        if (!catalyst.canAdd(tier(), stack)) {
            return 0;
        }
        return catalystAdded(catalyst.add(stack.getItem(), stack.getCount()));
    }

    public int addRedstone(int count) {
        return catalystAdded(catalyst.add(Items.REDSTONE, count));
    }

    private int catalystAdded(int added) {
        if (added > 0) {
            setChanged();
            syncIfChanged();
        }
        return added;
    }

    /** Sets the accepted catalyst and count. */
    public void setCatalyst(Item item, int count) {
        boolean less = count < catalyst.count();
        catalyst.set(item, count);
        setChanged();
        syncIfChanged();
        // Ports are notified only when the count went down.
        if (less) {
            notifyPorts(false, true);
        }
    }

    /** Sets the catalyst to redstone with the given count. */
    public void setRedstone(int count) {
        setCatalyst(Items.REDSTONE, count);
    }

    /** Seeding for tests. */
    public void setRedstoneForTest(int count) {
        setRedstone(count);
    }

    /** Energy banked in the internal buffer, in FE. */
    public long energy() {
        return energy;
    }

    /** Most FE per tick the core's chambers can make at its tier. */
    public long maxOutput() {
        if (generationDirty) {
            refreshGeneration();
        }
        return cachedMaxOutput;
    }

    /** Buffer ceiling: headroom beyond drain capacity so nothing useful is wasted. */
    public long capacity() {
        if (generationDirty) {
            refreshGeneration();
        }
        return cachedCapacity;
    }

    /** Offers up to {@code max} FE to a cable pulling the network. Returns what moved. */
    public long extractEnergy(long max, boolean simulate) {
        // This also runs when simulating, so a probe against an empty buffer still raises the
        // starved flag. A max of zero or below moves nothing and does not starve.
        if (energy == 0 && max > 0) {
            // The buffer is empty and someone is asking: that is the core starving.
            starved = true;
        }
        long taken = Math.max(0, Math.min(max, energy));
        if (!simulate && taken > 0) {
            energy -= taken;
            markUnsaved();
        }
        return taken;
    }

    /** Books a cable's acknowledged takeout — back from CorePush, same arithmetic as simulation. */
    void removePushed(long amount) {
        // This only books the amount; it flags no save. Amounts above the buffer are clamped to
        // what is there, so energy never goes negative.
        energy -= Math.max(0, Math.min(amount, energy));
    }

    /** Flags a save for out-of-batch buffer changes (the network pulling) — the cheap path. */
    void markUnsaved() {
        if (level != null) {
            level.blockEntityChanged(worldPosition);
        }
    }

    /** The core's generation in FE per tick, from the cache. */
    public long generationPerTick() {
        if (generationDirty) {
            refreshGeneration();
        }
        return cachedPerTick;
    }

    public void invalidateGeneration() {
        generationDirty = true;
    }

    /**
     * Worked example: with maxOutput at 50 FE/t, capacity is 50 × 200 = 10,000 FE, which is 10 s
     * at 20 ticks per second. An unformed core yields 0 quarters and so generates nothing, but
     * maxOutput and capacity still come from chambers() alone.
     */
    private void refreshGeneration() {
        int quarters = formed
                ? CoreYield.quarters(crystals, chambers(), tier(), true)
                : 0;
        long fePerCrystal = Config.resonatorFePerCrystal(tier());
        // Eco factors scale the whole output.
        cachedPerTick = eco.apply(
                CoreMath.perTick(fePerCrystal, quarters, efficiency() * interference.factor()));
        cachedMaxOutput = eco.apply(CoreMath.maxOutput(chambers(), fePerCrystal));
        // mulSat saturates rather than overflowing, so a very large configured FE per crystal
        // cannot wrap the ceiling negative.
        cachedCapacity = CoreMath.mulSat(cachedMaxOutput, CoreMath.BUFFER_TICKS);
        generationDirty = false;
    }

    /** A pump pulled from an empty buffer. */
    void markStarved() {
        starved = true;
    }

    /** Reads and clears the flag — the `starved` signal fires once per dry spell. */
    boolean takeStarved() {
        // The first call after starvation returns true and later calls return false until
        // something re-arms the flag.
        boolean was = starved;
        starved = false;
        return was;
    }

    CoreWear wear() {
        return wear;
    }

    public CoreInterference interference() {
        return interference;
    }

    public CoreEcoState eco() {
        return eco;
    }

    double velocity() {
        return velocity;
    }

    /** Applies one drift step and invalidates the generation cache. */
    void setDrift(Tuning.Drift drift) {
        station = drift.station();
        velocity = drift.velocity();
        invalidateGeneration();
    }

    /** Counts one batch; returns true (and resets) once every {@code every} batches. */
    boolean countBatch(int every) {
        // A counter above `every` (after the interval is lowered) still fires on the next call. An
        // `every` of 1 or less fires on every call.
        batches++;
        if (batches >= every) {
            batches = 0;
            return true;
        }
        return false;
    }

    /** Books generated energy into the buffer, never past capacity. */
    void addEnergy(long amount) {
        // If energy already exceeds capacity (for example after the tier dropped, or after a
        // load), the difference is negative and Math.max adds nothing. The excess is kept, not
        // trimmed.
        energy += Math.max(0, Math.min(amount, capacity() - energy));
    }

    @Override
    public void setBlockState(BlockState state) {
        super.setBlockState(state);
        // The tier lives in the block state.
        invalidateGeneration();
    }

    public int rechargeProgress() {
        return recharge;
    }

    void setRechargeProgress(int ticks) {
        recharge = ticks;
    }

    void spendCatalyst() {
        catalyst.spend();
    }

    boolean hasStation() {
        return hasStation;
    }

    void initStation(double initial) {
        hasStation = true;
        station = initial;
        velocity = 0;
        invalidateGeneration();
        setChanged();
        syncIfChanged();
    }

    void notifyPorts(boolean energyPorts, boolean crystalPorts) {
        if (level != null && !level.isClientSide) {
            CorePresence.notifyPorts(level, ports, energyPorts, crystalPorts);
        }
    }

    CoreFlow flow() {
        return flow;
    }

    CorePush push() {
        return push;
    }

    List<BlockPos> ports() {
        return ports;
    }

    void setPorts(List<BlockPos> ports) {
        this.ports = List.copyOf(ports);
    }

    void setLastProblem(@Nullable ResonatorLayout.Broken problem) {
        lastProblem = problem;
    }

    /** Called by the formation system after it decides the truth. */
    void setFormed(boolean formed, List<BlockPos> members) {
        // Repeated checks with the same verdict are a no-op, so they cause no resync and do not
        // re-arm the starved signal.
        if (this.formed == formed && this.members.equals(members)) {
            return;
        }
        this.formed = formed;
        // The members list is copied immutably; List.copyOf rejects null elements.
        this.members = List.copyOf(members);
        origin = ChamberView.origin(this.members, worldPosition);
        // Any change in formation re-arms the one-shot starved announcement.
        starved = true;
        invalidateGeneration();
        setChanged();
        syncIfChanged();
    }

    /** Sends a client resync if anything clients render or act on has changed. */
    public boolean syncIfChanged() {
        return sync.sendIfChanged(this);
    }

    public long syncedRechargeStart() {
        return sync.rechargeStart();
    }

    /** Every client resync broadcast so far — the tests' witness that a change was shouted. */
    public int syncCount() {
        return sync.syncCount();
    }

    public ChamberView clientView() {
        return sync.clientView();
    }

    public long tunedAt() {
        return sync.tunedAt();
    }

    /** The network sync payload: exactly what clients render, nothing more. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return sync.tag(this);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so the packet carries the same sync
        // payload.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        sync.receive(tag, level);
        CoreClientHooks.changed.accept(this);
    }

    public void onDataPacket(
            Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // This runs on the server only: it registers the core and schedules its first tick one
        // tick out.
        if (level != null && !level.isClientSide) {
            CorePresence.enter(this, level);
            // Kick off the tick loop.
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    @Override
    public void setRemoved() {
        // Removal and chunk unload both deregister the core, so no stale core stays registered.
        forget();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        forget();
        super.onChunkUnloaded();
    }

    private void forget() {
        if (level != null && !level.isClientSide) {
            CorePresence.leave(this, level);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("formed", formed);
        CoreNbt.saveMembers(tag, members);
        tag.putBoolean("has_station", hasStation);
        tag.putDouble("station", station);
        tag.putDouble("velocity", velocity);
        tag.putDouble("dial", dial);
        CoreNbt.saveCrystals(tag, crystals, registries);
        catalyst.save(tag);
        tag.putInt("recharge", recharge);
        tag.putLong("energy", energy);
        tag.putInt("batches", batches);
        tag.putBoolean("auto", auto);
        shell.save(tag);
        eco.save(tag);
    }

    /** Carries the eco state on the block item as a component. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        eco.collectComponents(components);
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        // Eco factors scale all output, so the cached generation must be recomputed.
        eco.restore(input.get(ModDataComponents.RESONATOR_ECO.get()));
        invalidateGeneration();
    }

    /** Strips the eco state from the tag along with the other components. */
    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        CoreEcoState.removeFrom(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        formed = tag.getBoolean("formed");
        members = CoreNbt.loadMembers(tag);
        origin = ChamberView.origin(members, worldPosition);
        hasStation = tag.getBoolean("has_station");
        station = tag.getDouble("station");
        velocity = tag.getDouble("velocity");
        // An absent key would read as 0.0, so the default is used instead. A stored value is
        // re-clamped in case the dial range has changed.
        dial = tag.contains("dial") ? Tuning.clampDial(tag.getDouble("dial")) : DEFAULT_DIAL;
        CoreNbt.loadCrystals(tag, crystals, registries);
        catalyst.load(tag);
        // These counters are floored at zero so a bad save cannot start with a negative timer,
        // buffer or batch count.
        recharge = Math.max(0, tag.getInt("recharge"));
        energy = Math.max(0, tag.getLong("energy"));
        batches = Math.max(0, tag.getInt("batches"));
        // Auto-tune without its Tuning Unit means nothing: a save never trusts the flag alone.
        shell.load(tag);
        // shell.load must run before this line so hasTuner() reflects the saved frame.
        auto = tag.getBoolean("auto") && shell.hasTuner();
        eco.load(tag);
        invalidateGeneration();
    }
}
