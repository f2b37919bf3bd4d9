package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.range.MachineConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/// One face of the dock. A side has one block shared by every machine on it,
/// and one profile for all of them.
public final class DockSide {
    /// Number of dock faces.
    static final int FACES = 6;
    /// How long a provider offer stays valid, in ticks.
    static final long OFFER_TICKS = 1200L;
    private final int side;
    /// Accepted block id for this side. Null means the side is still free and the next link chooses it.
    private @Nullable ResourceLocation block;
    /// Resolved block object, refreshed with the raw id and used by hot scans. Unresolved ids
    /// never match.
    private @Nullable Block blockObject;
    private final MachineConfig profile;
    private final List<DockMachine> machines = new ArrayList<>();
    /// Read-only view of the machines.
    private final List<DockMachine> machinesView = Collections.unmodifiableList(machines);
    /// Round-robin index into the machines.
    private int cursor;

    /// Lot held by no machine, kept when its machine left the side before delivery finished.
    private @Nullable DockPendingLot loose;
    /// Chemical tags that could not be read yet.
    private final List<CompoundTag> rawChemicals = new ArrayList<>(0);
    /// Machines currently holding a lot.
    private int pendingMachines;
    /// Active machines currently holding a lot.
    private int busyActive;
    /// Last refusal reason recorded for this tick.
    private int lastRefusal = DockStatus.NO_REFUSAL;
    /// Machine planned for the current tick, with the tick stamp that makes it valid only
    /// for the tick that planned it.
    private @Nullable DockMachine planned;
    /// Slot index inside [#machines] for [planned].
    private int plannedIndex;
    private long plannedTick = Long.MIN_VALUE;
    /// Active machines on this side.
    private int activeMachines;
    /// Whether the provider reported this side as full.
    private boolean providerFull;
    /// Running totals of what the side returned.
    private long returned;
    private long returnedFluid;
    private long returnedChemical;
    /// Tick of the provider's last offer, or [Long#MIN_VALUE] when there is none.
    private long providerOfferTick = Long.MIN_VALUE;
    private boolean flushQueued;

    // Scratch arrays, allocated once per side instead of once per machine per tick.
    private int @Nullable [] masks;
    private final int[] loads = new int[FACES];
    private DockDelivery.@Nullable Attempt attempt;
    private @Nullable DockStacker stacker;

    public DockSide(int side) {
        this(side, new MachineConfig());
    }

    private DockSide(int side, MachineConfig profile) {
        this.side = side;
        this.profile = profile;
    }

    /// The face this side serves.
    public int side() {
        return side;
    }

    /// The accepted block id, or null while the side is free.
    public @Nullable ResourceLocation block() {
        return block;
    }

    /// Sets the accepted block and keeps the resolved object aligned with its identifier.
    void assignBlock(@Nullable ResourceLocation block) {
        this.block = block;
        // An id missing from the registry leaves the resolved block null. isSideBlock then never
        // matches, while block() stays non-null and is still saved.
        this.blockObject = block == null ? null : BuiltInRegistries.BLOCK.getOptional(block).orElse(null);
    }

    /// Whether this resolved side serves the given block. Hot scans pass the current
    /// block they already read.
    boolean isSideBlock(Block candidate) {
        return blockObject != null && candidate == blockObject;
    }

    /// Machine configuration shared by every machine on this side.
    public MachineConfig profile() {
        return profile;
    }

    /// Connected machines on this side, by link order.
    public List<DockMachine> machines() {
        return machinesView;
    }

    /// Appends a freshly linked machine.
    void addMachine(DockMachine machine) {
        machines.add(machine);
    }

    /// Unlinks by position, moving any lot the machine held to the loose lot.
    @Nullable
    DockMachine removeMachine(BlockPos pos) {
        var needle = pos.asLong();
        for (var n = 0; n < machines.size(); n++) {
            if (machines.get(n).pos().asLong() != needle) continue;
            // The lot moves to the loose lot before removal, so the stock is kept and the counters
            // drop while the machine is still known.
            loosen(machines.get(n));
            var gone = machines.remove(n);
            // Keeps the cursor on the same machine. With cursor 3, removing index 1 gives cursor
            // 2. A cursor past the end, or on an empty list, wraps to 0.
            if (cursor > n) cursor--;
            if (cursor >= machines.size()) cursor = 0;
            return gone;
        }
        return null;
    }

    /// Next round-robin index.
    public int cursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /// Whether any machine or the loose lot holds pending stock.
    public boolean hasPending() {
        return pendingMachines > 0 || loose != null;
    }

    /// Like [#hasPending], but also holds the side while unread chemical tags wait.
    public boolean keepsPending() {
        return hasPending() || !rawChemicals.isEmpty();
    }

    /// Working machines not already busy with a held lot.
    public int freeMachines() {
        return activeMachines - busyActive;
    }

    /// Whether busy machines leave no active machine free.
    public boolean waitingOnPending() {
        // Counts any value of zero or less as no free machine.
        return busyActive > 0 && freeMachines() <= 0;
    }

    /// Lot held by no machine, or null.
    public @Nullable DockPendingLot loose() {
        return loose;
    }

    /// Lot held by the machine, attaching a new one if it has none.
    DockPendingLot lotFor(DockMachine machine) {
        var lot = machine.pending();
        if (lot == null) {
            lot = new DockPendingLot();
            attach(machine, lot);
        }
        return lot;
    }

    /// Gives the lot to the machine, merging into any lot it already holds.
    void adopt(DockMachine machine, DockPendingLot lot) {
        var held = machine.pending();
        if (held == null) attach(machine, lot);
        else held.merge(lot);
    }

    /// Counts the lot into machine busy state.
    private void attach(DockMachine machine, DockPendingLot lot) {
        // pendingMachines counts machines holding a lot, and busyActive counts the active ones
        // among them. This holds until setActiveMachines overwrites busyActive.
        machine.setPending(lot);
        pendingMachines++;
        if (machine.active()) busyActive++;
    }

    /// Detaches the machine's lot and updates the counters.
    void release(DockMachine machine) {
        // Returns early for a machine with no lot, so the counters drop at most once per lot.
        if (machine.pending() == null) return;
        machine.setPending(null);
        pendingMachines--;
        if (machine.active()) busyActive--;
    }

    /// Moves a machine's lot into the loose lot.
    void loosen(DockMachine machine) {
        var lot = machine.pending();
        if (lot == null) return;
        release(machine);
        addLoose(lot);
    }

    /// Merges into the loose lot; empty lots are ignored.
    private void addLoose(DockPendingLot lot) {
        // Empty lots are never stored, so hasPending stays false instead of holding an empty loose
        // lot.
        if (lot.isEmpty()) return;
        if (loose == null) loose = lot;
        else loose.merge(lot);
    }

    /// Forgets the loose lot. The caller owns delivery or salvage of the old lot.
    void clearLoose() {
        loose = null;
    }

    /// Replaces all pending stock with one lot, held by the machine at the given position or loose.
    public void setPending(List<ItemStack> items, List<FluidStack> fluids, @Nullable BlockPos at) {
        // Clearing also drops the unread chemical tags. A position that no machine holds sends the
        // lot to the loose lot.
        clearPending();
        var lot = new DockPendingLot();
        for (var stack : items) lot.addItem(stack, stack.getCount());
        for (var stack : fluids) lot.addFluid(stack, stack.getAmount());
        if (lot.isEmpty()) return;
        var machine = at == null ? null : machineAt(at.asLong());
        if (machine != null) attach(machine, lot);
        else loose = lot;
    }

    /// Forgets every pending lot and unread chemical tag of the side.
    public void clearPending() {
        for (var slot : machines) {
            release(slot);
        }
        loose = null;
        rawChemicals.clear();
    }

    /// The machine holding this position, or null.
    private @Nullable DockMachine machineAt(long pos) {
        for (var machine : machines) {
            if (machine.pos().asLong() == pos) return machine;
        }
        return null;
    }

    /// Everything the side holds, loose and machine-held.
    public DockPendingLot pendingTotal() {
        var total = new DockPendingLot();
        for (var slot : machines) if (slot.pending() != null) total.merge(slot.pending());
        if (loose != null) total.merge(loose);
        return total;
    }

    /// Adds a lot and its unread chemical tags to the loose stock.
    void addLooseLot(DockPendingLot lot, List<CompoundTag> stored) {
        addLoose(lot);
        for (var tag : stored) {
            rawChemicals.add(tag.copy());
        }
    }

    /// Appends copies of the non-empty chemical tags to the unread ones.
    public void keepRawChemicals(List<CompoundTag> chemicals) {
        for (var tag : chemicals) {
            if (!tag.isEmpty()) rawChemicals.add(tag.copy());
        }
    }

    /// Reads the kept chemical tags into the loose lot; tags that still fail stay unread.
    public void readRawChemicals(HolderLookup.Provider registries) {
        if (rawChemicals.isEmpty()) return;
        // Copy, then clear: addChemicalTag hands tags that still fail back to rawChemicals, so
        // reading the live list while it grows would not end.
        var pendingRaw = new ArrayList<>(rawChemicals);
        rawChemicals.clear();
        var lot = new DockPendingLot();
        for (var tag : pendingRaw) {
            lot.addChemicalTag(tag, registries, rawChemicals::add);
        }
        addLoose(lot);
    }

    /// Chemical tags this side keeps unread.
    public List<CompoundTag> rawChemicals() {
        return Collections.unmodifiableList(rawChemicals);
    }

    /// Last refusal reason recorded for this tick.
    public int lastRefusal() {
        return lastRefusal;
    }

    void setLastRefusal(int kind) {
        lastRefusal = kind;
    }

    /// Whether an offer younger than [#OFFER_TICKS] is still on the table.
    boolean offeredWithin(long now) {
        // The sentinel is checked first, because now minus Long.MIN_VALUE overflows to a negative
        // number and would look like a fresh offer. An offer at tick 100 is valid up to tick 1299,
        // since 1299 - 100 = 1199 < 1200, and is gone at 1300.
        return providerOfferTick != Long.MIN_VALUE && now - providerOfferTick < OFFER_TICKS;
    }

    void setProviderOfferTick(long now) {
        providerOfferTick = now;
    }

    /// Remembers the planned machine and its index for this tick.
    void plan(DockMachine machine, int nominal, long now) {
        planned = machine;
        plannedIndex = nominal;
        plannedTick = now;
    }

    /// The machine planned for this tick, or null if nothing was planned now.
    @Nullable
    DockMachine planned(long now) {
        // A plan is only returned on the tick that made it. Long.MIN_VALUE in plannedTick means no
        // plan.
        return plannedTick == now ? planned : null;
    }

    int plannedIndex() {
        return plannedIndex;
    }

    void clearPlan() {
        planned = null;
        plannedTick = Long.MIN_VALUE;
    }

    /// Working machines on this side.
    public int activeMachines() {
        return activeMachines;
    }

    /// Publishes this tick's live counts without reorganizing the machine list.
    void setActiveMachines(int active, int busy) {
        // Replaces the counts kept by attach and release with this tick's recount.
        activeMachines = active;
        busyActive = busy;
    }

    /// Whether the provider reported this side as full.
    public boolean providerFull() {
        return providerFull;
    }

    public void setProviderFull(boolean full) {
        providerFull = full;
    }

    /// Everything the side returned over its life.
    public long returned() {
        return returned;
    }

    /// Fluids this side returned.
    public long returnedFluid() {
        return returnedFluid;
    }

    /// Chemicals this side returned.
    public long returnedChemical() {
        return returnedChemical;
    }

    void addReturned(long count) {
        returned += count;
    }

    void addReturnedFluid(long amount) {
        returnedFluid += amount;
    }

    void addReturnedChemical(long amount) {
        returnedChemical += amount;
    }

    boolean flushQueued() {
        return flushQueued;
    }

    void setFlushQueued(boolean queued) {
        this.flushQueued = queued;
    }

    /// Scratch masks, grown to hold at least the given number of slots.
    int[] masks(int slots) {
        if (masks == null || masks.length < slots) {
            // Grows only, to at least 9 slots. masks(4) gives length 9, and masks(12) then gives a
            // new zeroed array of 12, so contents do not survive growth.
            masks = new int[Math.max(slots, 9)];
        }
        return masks;
    }

    /// Per-facing scratch array.
    int[] loads() {
        return loads;
    }

    /// One reusable stack builder for the side.
    DockStacker stacker() {
        if (stacker == null) stacker = new DockStacker();
        return stacker;
    }

    /// The one reusable delivery attempt of the side.
    DockDelivery.Attempt attempt() {
        if (attempt == null) attempt = new DockDelivery.Attempt();
        return attempt;
    }

    /// Saves the side, its machines and their pending lots.
    CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putByte("side", (byte) side);
        if (block != null) tag.putString("block", block.toString());
        tag.put("profile", profile.save(registries));
        var machines = new ListTag();
        for (var machine : this.machines) {
            var saved = machine.save();
            // Machine lots are saved without chemical tags. The unread chemical tags are written
            // only with loose_pending.
            if (machine.pending() != null) saved.put("pending", machine.pending().save(registries, List.of()));
            machines.add(saved);
        }
        tag.put("machines", machines);
        tag.putInt("cursor", cursor);
        // Also written when only unread chemical tags exist, with an empty lot carrying them.
        if (loose != null || !rawChemicals.isEmpty()) tag.put("loose_pending",
                (loose != null ? loose : new DockPendingLot()).save(registries, rawChemicals));
        return tag;
    }

    /// Null when the face number is out of range.
    static @Nullable DockSide load(CompoundTag tag, HolderLookup.Provider registries) {
        int side = tag.getByte("side");
        // Valid faces are 0 to 5, one for each of the FACES sides.
        if (side < 0 || side > 5) return null;
        var loaded = new DockSide(side, MachineConfig.load(tag.getCompound("profile"), registries));
        loaded.assignBlock(tag.contains("block", Tag.TAG_STRING) ? ResourceLocation.tryParse(tag.getString("block")) : null);
        var machines = tag.getList("machines", Tag.TAG_COMPOUND);
        for (var n = 0; n < machines.size(); n++) {
            var saved = machines.getCompound(n);
            var machine = DockMachine.load(side, saved);
            loaded.machines.add(machine);
            if (saved.contains("pending", Tag.TAG_COMPOUND)) {
                // Chemical tags from machine lots that cannot be read collect on the side. The
                // next save writes them under loose_pending, so they end up loose.
                var lot = DockPendingLot.load(saved.getCompound("pending"), registries, loaded.rawChemicals::add);
                // Empty lots are not attached, so pendingMachines counts only machines with real
                // stock.
                if (!lot.isEmpty()) loaded.attach(machine, lot);
            }
        }
        loaded.cursor = tag.getInt("cursor");
        // A saved cursor outside the machine list resets to 0, which is also the value for an
        // empty list.
        loaded.cursor = loaded.cursor >= 0 && loaded.cursor < loaded.machines.size() ? loaded.cursor : 0;
        if (tag.contains("loose_pending", Tag.TAG_COMPOUND)) {
            loaded.addLoose(DockPendingLot.load(tag.getCompound("loose_pending"), registries, loaded.rawChemicals::add));
        }
        // Older saves kept a single pending list on the side itself.
        if (tag.contains("pending", Tag.TAG_LIST)) loaded.loadLegacyPending(tag, registries);
        return loaded;
    }

    private void loadLegacyPending(CompoundTag tag, HolderLookup.Provider registries) {
        var lot = new DockPendingLot();
        var pending = tag.getList("pending", Tag.TAG_COMPOUND);
        for (var n = 0; n < pending.size(); n++) {
            var entry = pending.getCompound(n);
            if (entry.contains("item", Tag.TAG_COMPOUND)) {
                var stack = ItemStack.parseOptional(registries, entry.getCompound("item"));
                lot.addItem(stack, stack.getCount());
            } else if (entry.contains("fluid", Tag.TAG_COMPOUND)) {
                var stack = FluidStack.parseOptional(registries, entry.getCompound("fluid"));
                lot.addFluid(stack, stack.getAmount());
            } else if (entry.contains("chemical", Tag.TAG_COMPOUND)) {
                lot.addChemicalTag(entry.getCompound("chemical"), registries, rawChemicals::add);
            }
        }
        if (lot.isEmpty()) return;
        // pending_at gives the legacy lot to the machine at that position, merging into any lot it
        // holds. Without it, the lot goes loose.
        var at = tag.contains("pending_at", Tag.TAG_LONG) ? machineAt(tag.getLong("pending_at")) : null;
        if (at != null) adopt(at, lot);
        else addLoose(lot);
    }
}
