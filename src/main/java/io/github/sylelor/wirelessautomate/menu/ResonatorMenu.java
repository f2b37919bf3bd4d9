/*
 * Container menu for a resonance core, built on both sides: one slot per chamber, one redstone
 * slot and, on some tiers, an eco slot, followed by the player's 27 main-inventory slots and 9
 * hotbar slots. The server instance wraps the core's own inventory and the live core. The client
 * instance is rebuilt from the position, tier ordinal and chamber count that open writes, over a
 * blank SimpleContainer. On the server, broadcastChanges captures a snapshot of the core's figures
 * at most once every 5 ticks and sends it only when it differs; onState stores it on the matching
 * client menu. A change in chamber count reopens the menu so its slot layout is rebuilt.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModMenus;
import io.github.sylelor.wirelessautomate.resonator.CoreCatalyst;
import io.github.sylelor.wirelessautomate.resonator.CoreEcoState;
import io.github.sylelor.wirelessautomate.resonator.CoreInventory;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.CoreYield;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.resonator.TuneSignal;
import io.github.sylelor.wirelessautomate.resonator.Tuning;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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

public class ResonatorMenu extends AbstractContainerMenu {

    /**
     * Slot positions in screen pixels; chamber slot i sits at CHAMBER_X + 18 * i, and player slots
     * follow the same 18-pixel grid.
     */
    public static final int CHAMBER_X = 191;
    public static final int CHAMBER_Y = 39;
    public static final int REDSTONE_X = CHAMBER_X;
    public static final int REDSTONE_Y = 61;
    public static final int ECO_X = CHAMBER_X;
    public static final int ECO_Y = 219;
    public static final int INVENTORY_X = 11;
    public static final int INVENTORY_Y = 159;
    public static final int HOTBAR_Y = 217;

    private final BlockPos pos;
    private final RouterTier tier;
    private final int chambers;
    private final Container container;
    private final @Nullable ResonanceCoreBlockEntity core;
    /**
     * Set only when a core is present and the player is a ServerPlayer, so it marks the
     * server-side instance that pushes state packets.
     */
    private final @Nullable ServerPlayer viewer;
    /**
     * The last payload pushed and the server tick it went out on; pollState uses them to throttle
     * and to skip unchanged snapshots.
     */
    private @Nullable ResonatorStatePayload sent;
    private long lastSent;

    /**
     * The last snapshot received on the client; it stays null until the first packet arrives.
     */
    private @Nullable ResonatorStatePayload state;

    public ResonatorMenu(int containerId, Inventory inventory, ResonanceCoreBlockEntity core) {
        this(containerId, inventory, core.getBlockPos(), core.tier(), core.chambers(), core.inventory(), core);
    }

    /**
     * Reads the fields in the order open writes them: position, tier ordinal, chamber count.
     */
    public ResonatorMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory,
                BlockPos.STREAM_CODEC.decode(buf),
                tierOf(buf.readVarInt()),
                buf.readVarInt());
    }

    public ResonatorMenu(int containerId, Inventory inventory, BlockPos pos, RouterTier tier, int chambers) {
        // Sized as chambers plus the redstone slot, plus one more when the tier has an eco slot;
        // for example, 3 chambers with eco give 5 slots.
        this(containerId, inventory, pos, tier, chambers,
                new SimpleContainer(chambers + (CoreInventory.ecoSlot(tier) < 0 ? 1 : 2)), null);
    }

    private ResonatorMenu(int containerId, Inventory inventory, BlockPos pos,
                          RouterTier tier, int chambers, Container container,
                          @Nullable ResonanceCoreBlockEntity core) {
        super(ModMenus.RESONATOR.get(), containerId);
        this.pos = pos;
        this.tier = tier;
        // Clamped to 1..MAX_CHAMBERS, so an out-of-range count from the buffer still yields a
        // bounded number of chamber slots.
        this.chambers = Math.max(1, Math.min(ResonanceCoreBlockEntity.MAX_CHAMBERS, chambers));
        this.container = container;
        this.core = core;
        this.viewer = core != null && inventory.player instanceof ServerPlayer player ? player : null;

        // The order of addSlot calls fixes the menu indices: chambers at 0..chambers-1, redstone
        // at chambers, eco next if present, then the player slots from inventoryStart.
        // quickMoveStack depends on this layout.
        for (int i = 0; i < this.chambers; i++) {
            this.addSlot(new ChamberSlot(container, i, CHAMBER_X + 18 * i, CHAMBER_Y));
        }
        this.addSlot(new RedstoneSlot(container, this.chambers, REDSTONE_X, REDSTONE_Y, this.tier));
        if (this.ecoSlot() >= 0) {
            this.addSlot(new EcoSlot(container, this.ecoSlot(), ECO_X, ECO_Y));
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 form the main grid; the hotbar, 0 to 8, is
                // added last.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, INVENTORY_X + 18 * col, INVENTORY_Y + 18 * row));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, INVENTORY_X + 18 * col, HOTBAR_Y));
        }
    }

    /**
     * An out-of-range ordinal is clamped to the first or last tier instead of throwing.
     */
    private static RouterTier tierOf(int ordinal) {
        RouterTier[] all = RouterTier.values();
        return all[Math.max(0, Math.min(all.length - 1, ordinal))];
    }

    /**
     * The server menu wraps the live core; the buffer writer supplies what the client constructor
     * reads back.
     */
    public static void open(ServerPlayer player, ResonanceCoreBlockEntity core) {
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new ResonatorMenu(id, inventory, core),
                        core.getBlockState().getBlock().getName()),
                buf -> {
                    BlockPos.STREAM_CODEC.encode(buf, core.getBlockPos());
                    buf.writeVarInt(core.tier().ordinal());
                    buf.writeVarInt(core.chambers());
                });
    }

    public BlockPos pos() {
        return pos;
    }

    public RouterTier tier() {
        return tier;
    }

    public int chambers() {
        return chambers;
    }

    public int redstoneSlot() {
        return chambers;
    }

    /**
     * Reports the eco slot only when the tier's eco index falls directly after the redstone slot,
     * otherwise -1; with 3 chambers, an eco index of 4 is kept.
     */
    public int ecoSlot() {
        int eco = CoreInventory.ecoSlot(tier);
        return eco == chambers + 1 ? eco : -1;
    }

    /**
     * Index of the first player slot; for example, 3 chambers plus eco gives 5.
     */
    public int inventoryStart() {
        return chambers + (ecoSlot() < 0 ? 1 : 2);
    }

    public @Nullable ResonanceCoreBlockEntity core() {
        return core;
    }

    public @Nullable ResonatorStatePayload state() {
        return state;
    }

    public boolean received() {
        return state != null;
    }

    public void apply(ResonatorStatePayload payload) {
        this.state = payload;
    }

    /**
     * Returns null on the client, within 5 ticks of the last send, or when the new snapshot equals
     * the last one sent. The first call always captures because sent is null. Example: after a
     * send at tick 100, calls at ticks 101 to 104 return null and tick 105 captures again.
     */
    public @Nullable ResonatorStatePayload pollState(long now) {
        if (core == null || (sent != null && now - lastSent < 5L)) {
            return null;
        }
        ResonatorStatePayload state = capture(core);
        if (state.equals(sent)) {
            return null;
        }
        sent = state;
        lastSent = now;
        return state;
    }

    private ResonatorStatePayload capture(ResonanceCoreBlockEntity core) {
        long fePerCrystal = Config.resonatorFePerCrystal(core.tier());
        List<ItemStack> crystals = core.crystals();
        // The crystals' yield in quarters is passed to CoreMath.perTick together with the
        // configured FE per crystal.
        int quarters = CoreYield.quarters(crystals, core.chambers(), core.tier(), false);
        boolean rechargeable = false;
        // Recharge progress is reported only if some chamber holds a rechargeable crystal and the
        // core has redstone; otherwise it is 0.
        for (int i = 0; i < core.chambers(); i++) {
            rechargeable |= SignalCrystalItem.isRechargeable(crystals.get(i));
        }
        int recharge = rechargeable && core.redstone() > 0 ? core.rechargeProgress() : 0;
        // Fractional values travel as rounded permille, so an efficiency of 0.8765 becomes 877.
        // The recharge tick count is clamped to the int range.
        return new ResonatorStatePayload(
                containerId,
                core.energy(),
                core.capacity(),
                core.generationPerTick(),
                CoreMath.perTick(fePerCrystal, quarters, 1.0),
                core.dial(),
                (int) Math.round(core.efficiency() * 1000.0),
                (int) Math.round(Tuning.ceiling(core.tier().ordinal()) * 1000.0),
                core.auto(),
                core.hasTuner(),
                TuneSignal.steps(core.station(), core.dial()),
                TuneSignal.tuned(core.station(), core.dial()),
                recharge,
                (int) Math.min(Integer.MAX_VALUE, Config.rechargeTicks()),
                core.energyPorts(),
                core.crystalPorts(),
                core.interference().lossPermille(),
                core.interference().nearest(),
                core.eco().value(),
                bonusPermille(core.eco().factor()));
    }

    /**
     * The part of the factor above 1, in permille and never negative: 1.25 gives 250, and 0.9
     * gives 0.
     */
    static long bonusPermille(double factor) {
        return Math.max(0, Math.round((factor - 1.0) * 1000.0));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // The copy keeps the starting count, so the amount moved can be computed. Returning EMPTY
        // tells the caller not to repeat the shift-click.
        ItemStack original = stack.copy();
        int start = this.inventoryStart();
        int hotbar = start + 27;
        int end = hotbar + 9;

        // From a core slot, items go to the player slots; reverse order fills the hotbar end
        // first.
        if (index < start) {
            if (!this.moveItemStackTo(stack, start, end, true)) {
                return ItemStack.EMPTY;
            }
            slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
            // onTake receives only the moved part, which is the original count minus what is left.
            slot.onTake(player, original.copyWithCount(original.getCount() - stack.getCount()));
            return original;
        }

        // For a player slot, a signal crystal tries the chambers and then the eco slot. Anything
        // else, or a crystal that fits neither, tries the redstone slot, which counts as success
        // only if the stack shrank.
        if (stack.getItem() instanceof SignalCrystalItem && (this.fillChambers(stack) || this.burnEco(stack))
                || this.slots.get(chambers).mayPlace(stack)
                && this.slots.get(chambers).safeInsert(stack).getCount() < original.getCount()) {
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return ItemStack.EMPTY;
        }

        // Failing that, items shuttle between the main grid and the hotbar in either direction.
        if (index < hotbar ? !this.moveItemStackTo(stack, hotbar, end, false)
                : !this.moveItemStackTo(stack, start, hotbar, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    /**
     * Repeats moveItemStackTo over the chamber range until the stack is empty or a pass moves
     * nothing; returns true if any pass moved items.
     */
    private boolean fillChambers(ItemStack stack) {
        boolean moved = false;
        while (!stack.isEmpty() && this.moveItemStackTo(stack, 0, chambers, false)) {
            moved = true;
        }
        return moved;
    }

    /**
     * Inserts one item at a time while the eco slot accepts the stack, and stops when an insert
     * moves nothing. With 4 fuel items and an empty slot, one goes in and 3 remain.
     */
    private boolean burnEco(ItemStack stack) {
        if (ecoSlot() < 0) {
            return false;
        }
        Slot eco = this.slots.get(this.ecoSlot());
        boolean moved = false;
        while (!stack.isEmpty() && eco.mayPlace(stack)) {
            int before = stack.getCount();
            eco.safeInsert(stack, 1);
            if (stack.getCount() == before) {
                break;
            }
            moved = true;
        }
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // Client menus, which have no core, are always valid; the server menu is valid only while
        // the core's chamber count matches this menu's and the container accepts the player.
        return core == null || core.chambers() == chambers && container.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        // A changed chamber count reopens the menu to rebuild its slots and skips the normal sync
        // for this call.
        if (viewer != null && core != null && core.chambers() != chambers) {
            reopen(viewer, core);
            return;
        }
        super.broadcastChanges();
        if (viewer == null) {
            return;
        }
        // The server tick count is the clock for the 5-tick throttle.
        ResonatorStatePayload payload = pollState(viewer.server.getTickCount());
        // Sends only when the client's connection has registered the payload's channel.
        if (payload != null && viewer.connection != null && viewer.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(viewer, payload, new CustomPacketPayload[0]);
        }
    }

    private void reopen(ServerPlayer player, ResonanceCoreBlockEntity core) {
        // Reopens only if this is still the player's open menu and the core is still present,
        // formed and usable by the player.
        if (player.containerMenu != this || core.isRemoved() || !core.formed() || !container.stillValid(player)) {
            return;
        }
        open(player, core);
    }

    public static void onState(ResonatorStatePayload payload, IPayloadContext context) {
        // Matching containerId keeps a payload meant for an earlier menu, such as one replaced by
        // a reopen, from being applied to the current one.
        if (context.player().containerMenu instanceof ResonatorMenu menu && menu.containerId == payload.containerId()) {
            menu.apply(payload);
        }
    }

    private static final class ChamberSlot extends Slot {
        ChamberSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Each chamber holds one uncracked signal crystal.
            return stack.getItem() instanceof SignalCrystalItem && !SignalCrystalItem.isCracked(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private static final class EcoSlot extends Slot {
        EcoSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The item must be eco fuel and also pass the container's own check for this slot.
            return CoreEcoState.isFuel(stack) && container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private static final class RedstoneSlot extends Slot {
        private final RouterTier tier;

        RedstoneSlot(Container container, int index, int x, int y, RouterTier tier) {
            super(container, index, x, y);
            this.tier = tier;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            ItemStack held = getItem();
            // Takes only catalysts the tier accepts, and only the same item already held, so the
            // slot never mixes items; it holds up to MAX_REDSTONE.
            return CoreCatalyst.accepts(tier, stack) && (held.isEmpty() || held.is(stack.getItem()));
        }

        @Override
        public int getMaxStackSize() {
            return ResonanceCoreBlockEntity.MAX_REDSTONE;
        }
    }
}
