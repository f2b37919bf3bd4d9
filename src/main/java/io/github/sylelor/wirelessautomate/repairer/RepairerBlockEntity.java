package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.storage.ScalarStore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

// One flat container: slots 0-7 hold the crystals being repaired, one per line;
// slot 8 holds the feed crystals each line start consumes; slots 9-16 receive
// the repaired crystals, each going to the first empty one.
public class RepairerBlockEntity extends BlockEntity {

    // 8 inputs, 1 feed slot, 8 results.
    private final NonNullList<ItemStack> items = NonNullList.withSize(RepairerSlots.TOTAL, ItemStack.EMPTY);
    private final RepairerContainer container = new RepairerContainer(this);
    /**
     * Capacity is a supplier, so it follows the current config instead of a value fixed at
     * construction.
     */
    private final io.github.sylelor.wirelessautomate.storage.ScalarStore energy =
        new io.github.sylelor.wirelessautomate.storage.ScalarStore(this::markUnsaved, RepairerBlockEntity::bufferCapacity);
    private final RepairerItems itemView = new RepairerItems(this);
    private final RepairerEnergy energyView = new RepairerEnergy(this, energy);
    private final RepairerBulkEnergy bulkEnergyView = new RepairerBulkEnergy(this, energy);
    // Server-side line state — saved as ticks remaining per line and rebuilt
    // against the world's clock in onLoad().
    private final long[] end = new long[RepairMath.LINES];
    /**
     * A line with end > 0 and blocked set has finished and waits for a result slot; running()
     * excludes it.
     */
    private final boolean[] blocked = new boolean[RepairMath.LINES];
    /**
     * Ticks-left array kept from loadAdditional until onLoad, where the game time is read to
     * rebuild end[].
     */
    private int[] loadedLines;
    private final RepairerSync sync = new RepairerSync();
    // Set while onLoad() resumes saved work, so no block, neighbor or sync
    // updates are sent from it.
    private boolean loading;
    // Lazily cached render AABB.
    @Nullable
    private AABB renderBox;

    public RepairerBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.CRYSTAL_REPAIRER.get(), pos, state);
    }

    /** The machine's block-sized render box, cached. */
    public AABB renderBox() {
        if (renderBox == null) {
            renderBox = new AABB(worldPosition);
        }
        return renderBox;
    }

    public NonNullList<ItemStack> items() {
        return items;
    }

    public RepairerContainer container() {
        return container;
    }

    public ScalarStore energy() {
        return energy;
    }

    public RepairerItems itemView() {
        return itemView;
    }

    public RepairerEnergy energyView() {
        return energyView;
    }

    public RepairerBulkEnergy bulkEnergyView() {
        return bulkEnergyView;
    }

    // Room for one repair per line at the costliest tier.
    private static long bufferCapacity() {
        // Max over every tier, so the buffer can pay for any crystal on all lines at once.
        long highest = 0L;
        for (final RouterTier tier : RouterTier.values()) {
            highest = Math.max(highest,
                RepairMath.cost(Config.resonatorFePerCrystal(tier), Config.repairCostFactor()));
        }
        return RepairMath.bufferCapacity(highest, RepairMath.LINES);
    }

    /**
     * Called by the energy store on every change, so LIT follows energy as well as line state.
     */
    private void markUnsaved() {
        if (level != null) {
            level.blockEntityChanged(worldPosition);
            updateLit();
        }
    }

    // LIT while any energy is stored or any line is running.
    private void updateLit() {
        // Skipped while onLoad resumes work, so no block update is sent from loading.
        if (level == null || level.isClientSide || loading || isRemoved()) {
            return;
        }
        final BlockState state = getBlockState();
        if (!state.hasProperty(RepairerBlock.LIT)) {
            return;
        }
        final boolean lit = energy.stored() > 0 || anyRunning();
        if (state.getValue(RepairerBlock.LIT) != lit) {
            // The change goes to clients without neighbor shape updates.
            level.setBlock(worldPosition, state.setValue(RepairerBlock.LIT, lit),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /** Client-side view of the last synced snapshot. */
    public RepairerView clientView() {
        return sync.clientView();
    }

    /** Client: the sync counter. */
    public int syncCount() {
        return sync.syncCount();
    }

    /** Server: absolute game-time when the line lands, or 0 if idle. */
    public long lineEnd(final int line) {
        return end[line];
    }

    /** Server: the line is done and waiting for a free result slot. */
    public boolean lineBlocked(final int line) {
        return blocked[line];
    }

    /** Feed crystals spent on the lines that are running now. */
    public int refundCrystals() {
        int lines = 0;
        for (int line = 0; line < RepairMath.LINES; line++) {
            if (running(line)) {
                lines++;
            }
        }
        // Only running lines count; idle and blocked lines add nothing. Example: 3 running lines
        // with recastCrystals 4 gives 12.
        return lines * Config.recastCrystals();
    }

    public boolean running(final int line) {
        return end[line] > 0L && !blocked[line];
    }

    public boolean anyRunning() {
        for (int line = 0; line < RepairMath.LINES; line++) {
            if (running(line)) {
                return true;
            }
        }
        return false;
    }

    /** Catch up at the current game time; does nothing off-server. */
    public void wake() {
        if (level != null && !level.isClientSide) {
            tick(level.getGameTime());
        }
    }

    /** After energy was inserted: ticks only if some idle line could start now. */
    public void wakeForEnergy() {
        // With less feed than one start needs, no line can start, so the tick is skipped.
        if (level == null || level.isClientSide
                || items.get(RepairerSlots.FEED).getCount() < Config.recastCrystals()) {
            return;
        }
        for (int line = 0; line < RepairMath.LINES; line++) {
            // Only idle lines are checked; a blocked line has already drawn its cost.
            if (end[line] == 0L && RepairerSlots.acceptsCracked(items.get(line))
                    && energy.stored() >= RepairerCosts.of(items.get(line))) {
                tick(level.getGameTime());
                return;
            }
        }
    }

    public void itemsChanged() {
        setChanged();
        sync.markDirty();
        wake();
        notifyNeighbors();
    }

    private void notifyNeighbors() {
        if (level != null && !level.isClientSide) {
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Finish landed or blocked lines, then start every eligible line.
     */
    public void tick(final long now) {
        boolean changed = false;
        for (int line = 0; line < RepairMath.LINES; line++) {
            // Blocked lines are retried on every tick until a result slot is free.
            if (end[line] > 0L && (blocked[line] || now >= end[line])) {
                changed |= finish(line);
            }
        }
        // Finishing runs first so a line freed this tick can start again in the same tick.
        changed |= startLines(now);
        if (changed) {
            setChanged();
            sync.markDirty();
            if (!loading) {
                notifyNeighbors();
            }
        }
        // Only machines with a running line stay registered with the manager.
        if (anyRunning()) {
            io.github.sylelor.wirelessautomate.repairer.RepairerManager.add(this);
        } else {
            io.github.sylelor.wirelessautomate.repairer.RepairerManager.remove(this);
        }
        if (!loading) {
            updateLit();
            sync.sendIfChanged(this);
        }
    }

    // One finished repair: a copy of the input, without charge and integrity,
    // goes to the first empty result slot and the input shrinks by one.
    // Returns true when the line state or items changed.
    private boolean finish(final int line) {
        // The feed and energy drawn at the start of this line are not given back here.
        if (!RepairerSlots.acceptsCracked(items.get(line))) { // input gone: the line is dropped
            end[line] = 0L;
            blocked[line] = false;
            return true;
        }
        int out = -1;
        for (int slot = RepairerSlots.OUTPUT_FIRST; slot < RepairerSlots.TOTAL; slot++) {
            if (items.get(slot).isEmpty()) {
                out = slot;
                break;
            }
        }
        if (out < 0) {
            blocked[line] = true; // no free result slot
            return false;
        }
        // Only one crystal of the input stack is repaired per run; the rest waits for the next
        // start.
        final ItemStack fixed = items.get(line).copyWithCount(1);
        fixed.remove(ModDataComponents.CRYSTAL_CHARGE.get());
        fixed.remove(ModDataComponents.CRYSTAL_INTEGRITY.get());
        items.set(out, fixed);
        final ItemStack input = items.get(line);
        input.shrink(1);
        if (input.isEmpty()) {
            items.set(line, ItemStack.EMPTY);
        }
        end[line] = 0L;
        blocked[line] = false;
        return true;
    }

    // Starts each idle line that has a crystal, enough feed and enough energy;
    // the only place feed and energy are drawn.
    private boolean startLines(final long now) {
        boolean started = false;
        final int recast = Config.recastCrystals();
        for (int line = 0; line < RepairMath.LINES; line++) {
            if (end[line] != 0L) {
                continue;
            }
            final ItemStack input = items.get(line);
            // Read inside the loop because an earlier line may have replaced slot 8 with EMPTY.
            final ItemStack feed = items.get(RepairerSlots.FEED);
            if (!RepairerSlots.acceptsCracked(input) || feed.getCount() < recast) {
                continue;
            }
            final long cost = RepairerCosts.of(input);
            if (energy.stored() < cost) {
                continue;
            }
            // Feed and energy are both drawn up front, when the line starts.
            feed.shrink(recast);
            if (feed.isEmpty()) {
                items.set(RepairerSlots.FEED, ItemStack.EMPTY);
            }
            energy.extract(cost, false);
            end[line] = now + Config.repairTicks();
            started = true;
        }
        return started;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            final long now = level.getGameTime();
            if (loadedLines != null) {
                for (int line = 0; line < RepairMath.LINES; line++) {
                    final int left = loadedLines[line];
                    // A blocked line gets end = now so it stays non-idle and is retried. Example:
                    // 40 ticks saved, resumed at game time 1000, gives end 1040.
                    end[line] = left == 0 ? 0L : left < 0 ? now : now + left;
                    blocked[line] = left < 0;
                }
                loadedLines = null;
            }
            // Resume saved work without sending updates.
            loading = true;
            try {
                wake();
            } finally {
                loading = false;
            }
        }
    }

    // --- Sync ---

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        return sync.tag(this);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        sync.receive(tag);
    }

    @Override
    public void onDataPacket(
        final Connection connection, final ClientboundBlockEntityDataPacket packet, final HolderLookup.Provider registries
    ) {
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public void setRemoved() {
        // Dropped from the manager so a removed or unloaded machine is no longer ticked.
        io.github.sylelor.wirelessautomate.repairer.RepairerManager.remove(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        io.github.sylelor.wirelessautomate.repairer.RepairerManager.remove(this);
        super.onChunkUnloaded();
    }

    // --- Persistence ---

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        final ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            final ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) {
                final CompoundTag entry = new CompoundTag();
                // Slot indices 0 to 16 fit in a byte; loading reads them back unsigned.
                entry.putByte("slot", (byte) slot);
                list.add(stack.save(registries, entry));
            }
        }
        tag.put("items", list);

        tag.putLong("energy", energy.stored());

        // Line state as ticks remaining: positive = ticks left, 0 = idle,
        // -1 = done and blocked.
        final long now = level == null ? 0L : level.getGameTime();
        final int[] left = new int[RepairMath.LINES];
        for (int line = 0; line < left.length; line++) {
            // A running line past its end saves as 1, not 0, so it is not loaded as idle and lost.
            // Example: end 990 at time 1000 saves 1. The upper clamp keeps the value in int range.
            left[line] = end[line] <= 0L
                ? 0
                : blocked[line]
                    ? -1
                    : (int) Math.max(1L, Math.min(Integer.MAX_VALUE, end[line] - now));
        }
        tag.putIntArray("lines", left);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // Clear first so slots missing from the tag load empty.
        items.clear();
        final int[] lines = tag.getIntArray("lines");
        // An array of any other length leaves the line state unchanged.
        loadedLines = lines.length == RepairMath.LINES ? lines : null;

        // A negative saved amount loads as 0.
        energy.set(Math.max(0L, tag.getLong("energy")));

        final ListTag list = tag.getList("items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag entry = list.getCompound(i);
            final int slot = entry.getByte("slot") & 0xFF;
            // Entries with an index past the last slot are dropped.
            if (slot < items.size()) {
                items.set(slot,
                    ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY));
            }
        }
    }
}
