package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModMenus;
import io.github.sylelor.wirelessautomate.repairer.RepairMath;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlockEntity;
import io.github.sylelor.wirelessautomate.repairer.RepairerCosts;
import io.github.sylelor.wirelessautomate.repairer.RepairerSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Container menu of the crystal repairer. It has <b>seventeen slots</b> — eight inputs for cracked crystals,
 * the feed slot and eight output slots. Inputs accept only cracked crystals, the feed slot only feed items,
 * and outputs accept nothing.
 *
 * <p>Without a block entity ({@code new RepairerMenu(id, inv, pos)}) the same slots lie on a
 * {@code SimpleContainer} and the menu stays valid.</p>
 */
public class RepairerMenu extends AbstractContainerMenu {

    /** The first player inventory slot: the number of container slots. */
    public static final int INVENTORY_START = 17;
    /** The start of the hotbar is the end of the player's main inventory. */
    private static final int HOTBAR_START = INVENTORY_START + 27;
    /**
     * Exclusive end: 17 + 27 main slots + 9 hotbar slots = 53. The main inventory is 17..43 and
     * the hotbar is 44..52.
     */
    private static final int INVENTORY_END = INVENTORY_START + 36;

    // UI coordinates of the slots.
    public static final int INPUT_X = 209;
    public static final int INPUT_Y = 39;
    /** Horizontal step between slots in a row. */
    public static final int COLUMN_STEP = 34;
    public static final int ROW_STEP = 20;
    public static final int FEED_X = 209;
    public static final int FEED_Y = 89;
    public static final int OUTPUT_X = 209;
    public static final int OUTPUT_Y = 120;
    public static final int INVENTORY_X = 96;
    public static final int INVENTORY_Y = 178;
    public static final int HOTBAR_Y = 236;

    /** Position of the repairer block. */
    private final BlockPos pos;
    private final Container container;
    @Nullable
    private final RepairerBlockEntity repairer;
    /** The player who receives the snapshots; {@code null} where there is nothing to send. */
    @Nullable
    private final ServerPlayer viewer;
    @Nullable
    private RepairerStatePayload sent;
    private long lastSent;
    /** The last snapshot received by the client. */
    @Nullable
    private RepairerStatePayload state;

    public RepairerMenu(int containerId, Inventory inventory, RepairerBlockEntity repairer) {
        this(containerId, inventory, repairer.getBlockPos(), repairer.container(), repairer);
    }

    /** Client constructor: reads the block position from the buffer. */
    public RepairerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, BlockPos.STREAM_CODEC.decode(buf));
    }

    /** Menu without a block entity, backed by an empty container. */
    public RepairerMenu(int containerId, Inventory inventory, BlockPos pos) {
        // Seventeen slots, matching INVENTORY_START, so every container index below can be
        // addressed.
        this(containerId, inventory, pos, new SimpleContainer(RepairerSlots.TOTAL), null);
    }

    private RepairerMenu(int containerId, Inventory inventory, BlockPos pos,
                         Container container, @Nullable RepairerBlockEntity repairer) {
        super(ModMenus.CRYSTAL_REPAIRER.get(), containerId);
        this.pos = pos;
        this.container = container;
        this.repairer = repairer;
        // Snapshots are sent only from the server side and only when there is a block entity to
        // read them from.
        this.viewer = repairer != null && inventory.player instanceof ServerPlayer player ? player : null;

        // The input slot's container index is its line number.
        for (int i = 0; i < RepairerSlots.INPUTS; i++) {
            // Four slots per row, two rows. Example: i = 5 gives x = 209 + 34 = 243 and y = 39 +
            // 20 = 59.
            addSlot(new InputSlot(container, i, INPUT_X + COLUMN_STEP * (i % 4),
                    INPUT_Y + ROW_STEP * (i / 4)));
        }
        addSlot(new FeedSlot(container, RepairerSlots.FEED, FEED_X, FEED_Y));
        for (int i = 0; i < RepairerSlots.OUTPUTS; i++) {
            // Output container indices are 9..16, after the feed slot at index 8.
            addSlot(new OutputSlot(container, RepairerSlots.OUTPUT_FIRST + i,
                    OUTPUT_X + COLUMN_STEP * (i % 4),
                    OUTPUT_Y + ROW_STEP * (i / 4)));
        }
        // Player inventory: three rows and the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9..35; indices 0..8 are the hotbar added below.
                addSlot(new Slot(inventory, col + row * 9 + 9, INVENTORY_X + col * 18,
                        INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, INVENTORY_X + col * 18, HOTBAR_Y));
        }
    }

    /** Opens the menu for the player, writing the block position into the buffer. */
    public static void open(ServerPlayer player, RepairerBlockEntity repairer) {
        // The position written into the buffer is what the client constructor reads back.
        player.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, p) -> new RepairerMenu(containerId, inventory, repairer),
                        Component.translatable("container.wirelessautomate.repairer")),
                buf -> BlockPos.STREAM_CODEC.encode(buf, repairer.getBlockPos()));
    }

    public BlockPos pos() {
        return pos;
    }

    @Nullable
    public RepairerBlockEntity repairer() {
        return repairer;
    }

    /** The last snapshot received by the client. */
    @Nullable
    public RepairerStatePayload state() {
        return state;
    }

    public void apply(RepairerStatePayload payload) {
        state = payload;
    }

    /** Whether the line is repairing; its input slot is locked then. With a block entity it is read directly. */
    public boolean lineBusy(int line) {
        // An end time above zero means the line has started.
        if (repairer != null) return repairer.lineEnd(line) > 0L;
        // On the client this relies on the last snapshot. Before the first one arrives, no line is
        // busy.
        return state != null && state.ends()[line] > 0L;
    }

    /** Progress of a line in thousandths ({@code 0..1000}). */
    public int progress(int line, long gameTime) {
        if (state == null || state.ends()[line] <= 0L) return 0;
        if (state.blocked()[line]) return 1000; // a blocked line shows as full
        return RepairMath.progressPermille(gameTime, state.ends()[line], state.duration());
    }

    /**
     * A new snapshot for the client, if the state has changed. Sent at most once per {@link #SNAPSHOT_PERIOD},
     * and not at all if nothing has changed.
     */
    @Nullable
    public RepairerStatePayload pollState(long now) {
        if (repairer == null) return null;
        // Throttling: once a snapshot has been sent, another is considered only after 5 ticks.
        if (sent != null && now - lastSent < SNAPSHOT_PERIOD) return null;
        long cost0 = firstWaitingCost(repairer);
        // An unchanged state sends nothing and leaves lastSent as it is, so the next call checks
        // again.
        if (sent != null && same(sent, repairer, cost0)) return null;
        long[] ends = new long[RepairMath.LINES];
        boolean[] blocked = new boolean[RepairMath.LINES];
        for (int i = 0; i < ends.length; i++) {
            ends[i] = repairer.lineEnd(i);
            blocked[i] = repairer.lineBlocked(i);
        }
        // The sent snapshot is kept so the next poll can be compared with it.
        sent = new RepairerStatePayload(containerId, repairer.energy().stored(), repairer.energy().capacity(),
                ends, blocked, duration(), Config.recastCrystals(), cost0);
        lastSent = now;
        return sent;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Shift + click
    // -------------------------------------------------------------------------------------------------------------------

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index < INVENTORY_START) {
            // Container → inventory.
            if (!moveItemStackTo(stack, INVENTORY_START, INVENTORY_END, true)) return ItemStack.EMPTY;
            slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
            // The count passed on is the part that actually moved: the original count minus what
            // is left.
            slot.onTake(player, original.copyWithCount(original.getCount() - stack.getCount()));
            return original;
        }

        // Inventory → cracked crystals into the inputs, feed items into the feed slot.
        boolean moved;
        // Cracked crystals go to the inputs first; feed items go to container slot 8.
        if (RepairerSlots.acceptsCracked(stack)) moved = fillInputs(stack);
        else if (RepairerSlots.acceptsFeed(stack)) moved = moveItemStackTo(stack, 8, 9, false);
        else {
            // Other items move between the main inventory and the hotbar.
            moved = index < HOTBAR_START
                    ? moveItemStackTo(stack, HOTBAR_START, INVENTORY_END, false)
                    : moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false);
            if (!moved) return ItemStack.EMPTY;
            // An unchanged count means nothing moved, so EMPTY is returned and no take is
            // reported.
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
            slot.onTake(player, stack);
            return original;
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY ends the shift-click here. The input filling already repeats on its own.
        return ItemStack.EMPTY;
    }

    /** Moves the stack into the input slots until none accepts more. */
    private boolean fillInputs(ItemStack stack) {
        boolean moved = false;
        while (!stack.isEmpty() && moveItemStackTo(stack, 0, 8, false)) moved = true;
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu without a block entity always stays valid.
        return repairer == null || container.stillValid(player);
    }

    /** Also sends a state snapshot to the viewer when one is due. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer == null) return;
        // The server tick count serves as the clock for the snapshot interval.
        RepairerStatePayload payload = pollState(viewer.server.getTickCount());
        // Sent only if the player's connection exists and has the payload's channel.
        if (payload == null || viewer.connection == null || !viewer.connection.hasChannel(payload)) return;
        PacketDistributor.sendToPlayer(viewer, payload);
    }

    /** Client: applies a snapshot meant for the open repairer menu. */
    public static void onState(RepairerStatePayload payload, IPayloadContext context) {
        // The container id must match, so a snapshot meant for an earlier menu is ignored.
        if (context.player().containerMenu instanceof RepairerMenu menu
                && menu.containerId == payload.containerId()) {
            menu.apply(payload);
        }
    }

    /** Minimum interval between snapshots, in ticks. */
    private static final long SNAPSHOT_PERIOD = 5L;

    private static int duration() {
        // The configured tick count is clamped to fit the int field of the payload.
        return (int) Math.min(Integer.MAX_VALUE, Config.repairTicks());
    }

    private static boolean same(RepairerStatePayload p, RepairerBlockEntity repairer, long cost0) {
        // Compares every field a snapshot carries, so any difference triggers a new one.
        if (p.energy() != repairer.energy().stored() || p.capacity() != repairer.energy().capacity()
                || p.cost0() != cost0 || p.duration() != duration()
                || p.needed() != Config.recastCrystals()) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (p.ends()[i] != repairer.lineEnd(i) || p.blocked()[i] != repairer.lineBlocked(i)) return false;
        }
        return true;
    }

    /** Energy cost of the first input that is not being repaired yet. */
    private static long firstWaitingCost(RepairerBlockEntity repairer) {
        for (int i = 0; i < 8; i++) {
            ItemStack input = repairer.items().get(i);
            // An end time of 0 means the line has not started. Only a cracked crystal waiting
            // there has a cost shown.
            if (repairer.lineEnd(i) == 0L && RepairerSlots.acceptsCracked(input)) {
                return RepairerCosts.of(input);
            }
        }
        return 0L;
    }

    /** Input slot for one cracked crystal; locked while its line is repairing. */
    private final class InputSlot extends Slot {
        InputSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return RepairerSlots.acceptsCracked(stack) && !lineBusy(getContainerSlot());
        }

        @Override
        public boolean mayPickup(Player player) {
            return !lineBusy(getContainerSlot());
        }

        /** One item per line. */
        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /** Feed slot: accepts feed items only. */
    private static final class FeedSlot extends Slot {
        FeedSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return RepairerSlots.acceptsFeed(stack);
        }
    }

    /** The output slot is take-only: nothing can be placed there. */
    private static final class OutputSlot extends Slot {
        OutputSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
