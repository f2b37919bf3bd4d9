package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockAe2;
import io.github.sylelor.wirelessautomate.dock.DockMachine;
import io.github.sylelor.wirelessautomate.dock.DockRs2;
import io.github.sylelor.wirelessautomate.dock.DockStatus;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.packet.DockStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModMenus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server side session of the pattern dock screen. The menu has no slots: the server polls
 * the dock's six sides ({@link #pollState}) and sends a snapshot only when the picture
 * changed or the screen just opened.
 */
public class DockMenu extends AbstractContainerMenu {
    /** Poll cadence in ticks. */
    public static final int SYNC_INTERVAL = 20;
    /** Direction order of the per-side facts (Direction.values() order): DOWN, UP, NORTH, SOUTH, WEST, EAST. */
    private static final int SIDES = 6;
    /**
     * Per side: machines, working, unloaded, beyond and status ordinal. Side i starts at i *
     * FACTS, so NORTH (2) holds indices 10 to 14.
     */
    private static final int FACTS = 5;
    /**
     * Indexed by the same side number as dock.side(i).
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private final BlockPos pos;
    @Nullable private final PatternDockBlockEntity dock;
    @Nullable private final ServerPlayer viewer;

    // Server: the last pushed snapshot, the values it was built from and the freshly measured ones.
    @Nullable private DockStatePayload sent;
    /**
     * sentFacts holds what the last snapshot was built from, and facts is refilled on every poll.
     * Both use the same layout.
     */
    private final int[] sentFacts = new int[SIDES * FACTS];
    private final int[] facts = new int[SIDES * FACTS];
    @Nullable private final ResourceLocation[] sentBlocks = new ResourceLocation[SIDES];
    @Nullable private final Block[] sentProviders = new Block[SIDES];
    @Nullable private final Block[] providers = new Block[SIDES];
    /**
     * The -1 values never match a real measurement before the first snapshot, and sent == null
     * forces that snapshot anyway.
     */
    private int sentTotal = -1;
    private int sentMax = -1;
    private int sentRadius = -1;
    private long lastCheck;
    /**
     * Set in removed. From then on pollState returns null.
     */
    private boolean closed;

    @Nullable private DockStatePayload state;

    /** Server. */
    public DockMenu(final int containerId, final Inventory inventory, final PatternDockBlockEntity dock) {
        this(containerId, dock.getBlockPos(), dock, inventory.player instanceof ServerPlayer player ? player : null);
    }

    /** Client constructor, called by the type's extra data factory. */
    public DockMenu(final int containerId, final Inventory inventory, final RegistryFriendlyByteBuf buf) {
        // Reads the position written by the buffer writer in open, which must stay the only thing
        // encoded there.
        this(containerId, BlockPos.STREAM_CODEC.decode(buf), null, null);
    }

    /**
     * Has no dock, so pollState always returns null and stillValid is always true.
     */
    public DockMenu(final int containerId, final BlockPos pos) {
        this(containerId, pos, null, null);
    }

    private DockMenu(final int containerId, final BlockPos pos,
                     @Nullable final PatternDockBlockEntity dock, @Nullable final ServerPlayer viewer) {
        super(ModMenus.PATTERN_DOCK.get(), containerId);
        this.pos = pos;
        this.dock = dock;
        this.viewer = viewer;
    }

    /** Server side helper: open the dock screen for the player. */
    public static void open(final ServerPlayer player, final PatternDockBlockEntity dock) {
        player.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, p) -> new DockMenu(containerId, inventory, dock),
                        Component.translatable("container.wirelessautomate.pattern_dock")),
                buf -> BlockPos.STREAM_CODEC.encode(buf, dock.getBlockPos()));
    }

    /** @return the dock position */
    public BlockPos pos() {
        return pos;
    }

    /** @return the last synced state, null until the first snapshot arrives */
    @Nullable
    public DockStatePayload state() {
        return state;
    }

    /** Client: a fresh snapshot landed (called from the payload handler). */
    public void apply(final DockStatePayload payload) {
        this.state = payload;
    }

    /**
     * Server: poll the dock and return the payload to send, or null when nothing changed
     * or the poll cadence has not elapsed.
     *
     * @param now the server tick count the cadence is measured in
     */
    @Nullable
    public DockStatePayload pollState(long now) {
        if (dock == null || closed) return null;
        // The first snapshot goes out immediately so a fresh screen never paints empty rows.
        if (sent != null && now - lastCheck < SYNC_INTERVAL) return null;
        // Advanced before the checks below, so a poll that finds no level or no change still waits
        // a full interval.
        lastCheck = now;
        var level = dock.getLevel();
        if (level == null) return null;
        RouterTier tier = dock.getBlockState().getValue(RouterBlock.TIER);
        int total = dock.machineCount();
        int max = Config.dockMaxMachines(tier);
        int radius = Config.dockRadius(tier);
        measure(level, now);
        if (sent != null && total == sentTotal && max == sentMax && radius == sentRadius
                && Arrays.equals(facts, sentFacts) && sameBlocks()) return null;
        var lines = new ArrayList<DockStatePayload.Line>(SIDES);
        for (int i = 0; i < SIDES; i++) {
            var facing = dock.side(i);
            var block = facing == null ? null : facing.block();
            // These record what this snapshot shows, so sameBlocks compares the next poll against
            // it.
            sentBlocks[i] = block;
            sentProviders[i] = providers[i];
            int at = i * FACTS;
            lines.add(new DockStatePayload.Line(block,
                    block == null ? Component.empty() : machineName(block),
                    providers[i] == null ? null : RouterBlock.machineName(providers[i]),
                    facts[at], facts[at + 1], facts[at + 2], facts[at + 3],
                    facts[at + 4]));
        }
        // Copied only once a snapshot is built, so a skipped poll keeps the old baseline.
        System.arraycopy(facts, 0, sentFacts, 0, facts.length);
        sentTotal = total;
        sentMax = max;
        sentRadius = radius;
        sent = new DockStatePayload(containerId, total, max, radius, List.copyOf(lines));
        return sent;
    }

    /** Server: re-read the dock sides into {@link #providers} and {@link #facts}. */
    private void measure(Level level, long now) {
        for (int i = 0; i < SIDES; i++) {
            var facing = dock.side(i);
            boolean provider = DockAe2.hasProvider(dock, i) || DockRs2.hasProvider(dock, i);
            providers[i] = provider ? providerBlock(level, i) : null;
            int machines = 0;
            int working = 0;
            int unloaded = 0;
            int beyond = 0;
            int code = 0;
            boolean full = false;
            boolean pending = false;
            if (facing != null) {
                for (DockMachine machine : facing.machines()) {
                    machines++;
                    // A lastActive of 0 never counts. Example: at tick 1000 a machine last active
                    // at 750 is working, one at 700 is not.
                    if (machine.lastActive() > 0 && now - machine.lastActive() < DockStatus.WORKING_TICKS) working++;
                    // An inactive machine still counts in machines and may count as working. It is
                    // never checked for being unloaded.
                    if (!machine.active()) {
                        beyond++; // inactive machine: counted as out of reach
                        continue;
                    }
                    if (!level.isLoaded(machine.pos())) unloaded++;
                }
                // A side with no facing reports zero counts and refusal code 0.
                code = facing.lastRefusal();
                full = facing.providerFull();
                pending = facing.waitingOnPending();
            }
            int at = i * FACTS;
            facts[at] = machines;
            facts[at + 1] = working;
            facts[at + 2] = unloaded;
            facts[at + 3] = beyond;
            // Stored as the status ordinal.
            boolean locked = provider && machines > 0 && DockAe2.lockedUntilResult(dock, i);
            facts[at + 4] = DockStatus.of(provider, machines, locked, code,
                    full, code == DockStatus.ALL_FULL, pending, working).ordinal();
        }
    }

    /** @return whether the per-side blocks and providers match the last snapshot */
    private boolean sameBlocks() {
        for (int i = 0; i < SIDES; i++) {
            var facing = dock.side(i);
            // Block ids compare by value and provider blocks by identity, since registered blocks
            // are single instances.
            if (!Objects.equals(facing == null ? null : facing.block(), sentBlocks[i])
                    || providers[i] != sentProviders[i]) return false;
        }
        return true;
    }

    /** Server: the block beside the given side, null when unloaded or air. */
    @Nullable
    private Block providerBlock(Level level, int side) {
        var neighbor = pos.relative(DIRECTIONS[side]);
        // Checked first so the neighbor read never touches an unloaded chunk.
        if (!level.isLoaded(neighbor)) return null;
        var block = level.getBlockState(neighbor).getBlock();
        return block == Blocks.AIR ? null : block;
    }

    /** @return the display name of a machine block by id, its raw id when the block is unknown */
    private static Component machineName(ResourceLocation id) {
        var block = BuiltInRegistries.BLOCK.get(id); // unknown ids resolve to AIR, the default key
        return block == Blocks.AIR ? Component.literal(id.toString()) : RouterBlock.machineName(block);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY; // no slots at all
    }

    @Override
    public boolean stillValid(Player player) {
        return dock == null || StorageListMenu.stillValid(dock, player);
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        closed = true;
    }

    /** Server only: push the periodic dock snapshot. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer == null) return;
        var payload = pollState(viewer.server.getTickCount());
        // A snapshot the viewer cannot receive still becomes the baseline, so it is not resent
        // until something changes.
        if (payload != null && viewer.connection != null && viewer.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(viewer, payload);
        }
    }

    /** Client: a fresh dock snapshot from the server. */
    public static void onState(final DockStatePayload payload, final IPayloadContext context) {
        // Snapshots for a menu that is no longer open are dropped.
        if (context.player().containerMenu instanceof DockMenu menu
                && menu.containerId == payload.containerId()) {
            menu.apply(payload);
        }
    }
}
