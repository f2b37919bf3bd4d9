/*
 * Runs a list menu for a storage chest or tank, whose contents travel outside the slot system. The
 * only slots are the 36 player inventory slots, plus a chest's upgrade slots after them. On the
 * server, `broadcastChanges` compares the storage version and capacity with what was last sent,
 * and only when either moved does it build a view and send it. On the client, `onView` routes that
 * view to `receive`. Screen clicks reach `handle`, which checks the menu id and reach, sends
 * chests to `act` and tanks to `actTank`, and broadcasts at once when something moved. Chest
 * clicks read their key as an `ItemStack`, tank clicks as a `FluidStack`.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload;
import io.github.sylelor.wirelessautomate.packet.StorageViewPayload;
import io.github.sylelor.wirelessautomate.registry.ModMenus;
import io.github.sylelor.wirelessautomate.storage.FluidStorage;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageMath;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The storage list (chest or tank): the player's inventory (menu slots 0..35), and for a
 * chest the upgrade tab ({@link ChestUpgradeSlots}, 36..47). The contents are not slots: the
 * server sends a {@link StorageViewPayload} when they change, and the screen's clicks come back
 * as {@link StorageActionPayload}s handled by {@link #handle}.
 */
public class StorageListMenu<T> extends AbstractContainerMenu {
    /** Player inventory slots: the 27 main ones, then the hotbar. */
    public static final int INVENTORY_SLOTS = 36;

    private final StorageKind kind;
    private final BlockPos pos;
    private final Inventory inventory;
    /**
     * Set only on the server; null marks the client copy and switches off every server-side path.
     */
    @Nullable private final StorageBlockEntity storage;
    @Nullable private final ChestUpgradeSlots upgradeSlots;
    @SuppressWarnings("unchecked")
    private StorageListView<T> view = (StorageListView<T>) StorageListView.EMPTY;
    /** Server: the storage version the last view was sent for; -1 forces a send. */
    private int sentVersion = -1;
    /**
     * Starts at -1 together with `sentVersion`, so the first `broadcastChanges` always sends.
     */
    private long sentCapacity = -1;

    /** Server side, for a chest (also used directly by tests). */
    public StorageListMenu(int containerId, Inventory inventory, StorageChestBlockEntity chest) {
        // The cast selects the general storage constructor.
        this(containerId, inventory, (StorageBlockEntity) chest);
    }

    /** Server side, for any keyed storage. */
    public StorageListMenu(int containerId, Inventory inventory, StorageBlockEntity storage) {
        this(containerId, inventory, storage.kind(), storage.getBlockPos(), storage);
    }

    /** Client side: kind and position from the extra data. */
    public StorageListMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads kind, then position, the order `open` writes them.
        this(containerId, inventory, buf.readEnum(StorageKind.class), buf.readBlockPos(), null);
    }

    private StorageListMenu(int containerId, Inventory inventory, StorageKind kind, BlockPos pos,
            @Nullable StorageBlockEntity storage) {
        super(ModMenus.STORAGE_LIST.get(), containerId);
        this.kind = kind;
        this.pos = pos;
        this.inventory = inventory;
        this.storage = storage;
        // Menu slots 0..26 map to inventory indexes 9..35 and menu slots 27..35 to the hotbar
        // 0..8. For example, row 1, column 2 is inventory slot 20, at (44, 102).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        // Built after the inventory slots, so its slots start at menu index 36; on the client the
        // chest is null.
        this.upgradeSlots = kind == StorageKind.CHEST
                ? new ChestUpgradeSlots(this, inventory.player, storage instanceof StorageChestBlockEntity chest ? chest : null)
                : null;
    }

    /** Opens the list of a chest or tank for the player. */
    public static void open(ServerPlayer player, StorageBlockEntity storage) {
        // The title is the block's name; the extra data is what the client constructor reads back.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new StorageListMenu<>(id, inventory, storage),
                storage.getBlockState().getBlock().getName()), buf -> {
            buf.writeEnum(storage.kind());
            buf.writeBlockPos(storage.getBlockPos());
        });
    }

    // ---- accessors ----

    public StorageKind kind() {
        return kind;
    }

    public BlockPos pos() {
        return pos;
    }

    /** The storage behind the menu; null on the client. */
    @Nullable
    public StorageBlockEntity storage() {
        return storage;
    }

    /** The chest's upgrade tab; null for tanks. */
    @Nullable
    public ChestUpgradeSlots upgradeSlots() {
        return upgradeSlots;
    }

    /** The contents as the screen shows them (server: read now). */
    public StorageListView<T> view() {
        // The server rebuilds on every call; the client returns the last view it received.
        if (storage != null) view = build();
        return view;
    }

    /**
     * Opens the protected `addSlot` to code in the same package.
     */
    void add(Slot slot) {
        addSlot(slot);
    }

    /** Moves the player inventory slots so the first main-inventory slot sits at (x, y). */
    public void placeInventory(int x, int y) {
        // Example: inventory slot 20 moves to (x + 36, y + 18), and hotbar slot 3 to (x + 54, y +
        // 58).
        for (int i = 0; i < INVENTORY_SLOTS; i++) {
            Slot old = slots.get(i);
            int container = old.getContainerSlot();
            int nx = x + (container % 9) * 18;
            int ny = container < 9 ? y + 58 : y + (container / 9 - 1) * 18;
            if (old.x == nx && old.y == ny) continue;
            // A slot's position cannot change in place, so a new slot replaces it and keeps the
            // old menu index.
            Slot moved = new Slot(inventory, container, nx, ny);
            moved.index = old.index;
            slots.set(i, moved);
        }
    }

    // ---- the view ----

    @SuppressWarnings("unchecked")
    private StorageListView<T> build() {
        List<StorageListView.Entry<T>> entries = new ArrayList<>();
        int version = 0;
        // Chest slots with a zero count are left out; every tank slot is listed.
        if (storage instanceof StorageChestBlockEntity chest) {
            ItemStorage items = chest.storage();
            for (int i = 0; i < items.slots(); i++) {
                if (items.count(i) > 0) entries.add(new StorageListView.Entry<>((T) items.key(i), items.count(i)));
            }
            // The version lets `broadcastChanges` skip rebuilding when nothing changed.
            version = items.version();
        } else if (storage instanceof StorageTankBlockEntity tank) {
            FluidStorage fluids = tank.storage();
            for (int i = 0; i < fluids.slots(); i++) {
                entries.add(new StorageListView.Entry<>((T) fluids.key(i), fluids.count(i)));
            }
            version = fluids.version();
        }
        // On the client there is no storage, so total and capacity read 0.
        long total = storage == null ? 0 : storage.total();
        long capacity = storage == null ? 0 : storage.capacity();
        return new StorageListView<>(entries, new StorageListView.Header(total, capacity), entries.size(), version);
    }

    @Override
    public void broadcastChanges() {
        // Slot sync and the upgrade tab run first; the content check below only runs on the server
        // with a storage.
        super.broadcastChanges();
        if (upgradeSlots != null) upgradeSlots.broadcast();
        if (storage == null || !(inventory.player instanceof ServerPlayer player)) return;
        // Cheap check first: the list is built only when the contents or the capacity moved.
        int version = storage instanceof StorageChestBlockEntity chest ? chest.storage().version()
                : storage instanceof StorageTankBlockEntity tank ? tank.storage().version() : 0;
        // A capacity change alone, with the contents unchanged, still sends a new view.
        if (version == sentVersion && storage.capacity() == sentCapacity) return;
        StorageListView<T> now = view();
        sentVersion = version;
        // Recorded from the header just built, which read the same capacity the check compared.
        sentCapacity = now.header().capacity();
        // The entries are split into parallel key and count arrays for the payload.
        List<Object> keys = new ArrayList<>(now.entries().size());
        long[] counts = new long[now.entries().size()];
        for (int i = 0; i < counts.length; i++) {
            keys.add(now.entries().get(i).key());
            counts[i] = now.entries().get(i).count();
        }
        PacketDistributor.sendToPlayer(player, new StorageViewPayload(containerId, kind,
                now.header().total(), now.header().capacity(), keys, counts));
    }

    /** Client: a new snapshot. Keys equal to shown ones keep their instance, so the screen's caches hold. */
    @SuppressWarnings("unchecked")
    void receive(StorageViewPayload payload) {
        // The kind's hash strategy compares keys by content, so an equal key from the payload
        // finds the instance already shown.
        Hash.Strategy<Object> strategy = (Hash.Strategy<Object>) kind.strategy;
        Object2ObjectOpenCustomHashMap<Object, Object> previous = new Object2ObjectOpenCustomHashMap<>(strategy);
        for (StorageListView.Entry<T> entry : view.entries()) previous.put(entry.key(), entry.key());
        List<StorageListView.Entry<T>> entries = new ArrayList<>(payload.keys().size());
        for (int i = 0; i < payload.keys().size(); i++) {
            Object key = payload.keys().get(i);
            // A null key is skipped; `i` indexes both arrays, so the counts stay aligned.
            if (key == null) continue;
            Object same = previous.get(key);
            entries.add(new StorageListView.Entry<>((T) (same != null ? same : key), payload.counts()[i]));
        }
        // The version is a local counter that rises on every receive, not the server's storage
        // version.
        view = new StorageListView<>(entries, new StorageListView.Header(payload.total(), payload.capacity()),
                entries.size(), view.version() + 1);
    }

    /** Client handler of the view payload (lists and amount screens). */
    public static void onView(StorageViewPayload payload, IPayloadContext context) {
        AbstractContainerMenu open = context.player().containerMenu;
        // A payload for a menu that has since closed or changed id is ignored.
        if (open == null || open.containerId != payload.containerId()) return;
        if (open instanceof StorageListMenu<?> list) list.receive(payload);
        else if (open instanceof StorageScalarMenu scalar) scalar.receive(payload);
    }

    // ---- slots ----

    /** Puts as much of {@code stack} as fits into the player's inventory slots; shrinks it. */
    public boolean moveToInventory(ItemStack stack) {
        // Two passes: first top up matching stacks, then fill empty slots. Example: 40 items with
        // a stack size of 64, and a slot already holding 60, leaves 4 in that slot and 36 in the
        // first empty slot.
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SLOTS && !stack.isEmpty(); i++) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                // The limit is the smaller of the item's stack size and the slot's.
                int max = Math.min(stack.getMaxStackSize(), slot.getMaxStackSize(stack));
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < max) {
                    int move = Math.min(stack.getCount(), max - there.getCount());
                    there.grow(move);
                    stack.shrink(move);
                    slot.setChanged();
                } else if (pass == 1 && there.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                }
            }
        }
        // True when any part of the stack moved.
        return stack.getCount() != before;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Indexes from 36 up belong to the upgrade tab, which only a chest has.
        if (index >= INVENTORY_SLOTS) {
            return upgradeSlots == null ? ItemStack.EMPTY : upgradeSlots.quickMove(index);
        }
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        // A tank menu does nothing on shift-click.
        if (stack.isEmpty() || !(storage instanceof StorageChestBlockEntity chest)) return ItemStack.EMPTY;
        // The insert returns at most the stack's count, so narrowing it to int is within range.
        long put = chest.storage().insert(stack, stack.getCount(), false);
        if (put > 0) {
            slot.remove((int) put);
            slot.setChanged();
        }
        // Returning `EMPTY` ends the vanilla shift-click loop after one move.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // The upgrade tab may take the click first; otherwise the vanilla handling runs.
        if (upgradeSlots != null && upgradeSlots.clicked(slotId, type)) return;
        super.clicked(slotId, button, type, player);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // The upgrade result slot is never gathered by a double-click.
        return slot.index != ChestUpgradeSlots.RESULT && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public void slotsChanged(Container container) {
        // The upgrade tab reacts before the menu's own handling.
        if (upgradeSlots != null) upgradeSlots.slotsChanged(container);
        super.slotsChanged(container);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (upgradeSlots != null) upgradeSlots.removed();
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy always stays valid; the server applies the reach rule.
        return storage == null || stillValid(storage, player);
    }

    /** The reach rule of the mod's block menus: the block is still there and within reach. */
    public static boolean stillValid(BlockEntity be, Player player) {
        // The block entity must not be removed, must share the player's level, must still be the
        // entity at its position, and must pass `canInteractWithBlock` with a 4.0 allowance.
        return !be.isRemoved() && be.getLevel() == player.level()
                && be.getLevel().getBlockEntity(be.getBlockPos()) == be
                && player.canInteractWithBlock(be.getBlockPos(), 4.0);
    }

    /** The tier ordinal of the block at {@code pos}; 0 when it has none. */
    public static int tierOrdinal(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A block without the TIER property gives 0.
        return state.hasProperty(RouterBlock.TIER) ? state.getValue(RouterBlock.TIER).ordinal() : 0;
    }

    // ---- actions ----

    /** Server: a click of the list. Returns whether anything moved. */
    public static boolean handle(@Nullable ServerPlayer player, StorageActionPayload payload) {
        // Rejected when: there is no player, another menu is open, the menu id differs, the
        // storage is out of reach, or the menu has no storage.
        if (player == null || !(player.containerMenu instanceof StorageListMenu<?> menu)
                || menu.containerId != payload.containerId() || !menu.stillValid(player)
                || menu.storage == null) {
            return false;
        }
        // A storage that is neither a chest nor a tank moves nothing.
        boolean moved = menu.storage instanceof StorageChestBlockEntity chest ? menu.act(player, chest, payload)
                : menu.storage instanceof StorageTankBlockEntity tank && menu.actTank(player, tank, payload);
        // Sends the new view in this same call, instead of waiting for the next tick's broadcast.
        if (moved) menu.broadcastChanges();
        return moved;
    }

    private boolean act(ServerPlayer player, StorageChestBlockEntity chest, StorageActionPayload payload) {
        ItemStorage items = chest.storage();
        // A key that is missing, not an `ItemStack`, or empty becomes `EMPTY`; otherwise it is a
        // one-item copy, so later copies set their own counts.
        ItemStack key = payload.key().orElse(null) instanceof ItemStack stack && !stack.isEmpty()
                ? stack.copyWithCount(1) : ItemStack.EMPTY;
        ItemStack carried = getCarried();
        return switch (payload.action()) {
            case TAKE_STACK, TAKE_HALF -> {
                // Taking to the cursor needs a key and an empty cursor.
                if (key.isEmpty() || !carried.isEmpty()) yield false;
                long present = items.count(key);
                // A full take is capped at one stack; for example, 10 present with a stack size of
                // 64 takes 10. A half take asks `StorageMath.halfTake`.
                int want = payload.action() == StorageActionPayload.Action.TAKE_HALF
                        ? StorageMath.halfTake(present, key.getMaxStackSize())
                        : (int) Math.min(present, key.getMaxStackSize());
                // The cursor gets only what was actually extracted.
                int got = (int) items.extract(key, want, false);
                if (got <= 0) yield false;
                setCarried(key.copyWithCount(got));
                yield true;
            }
            case TAKE_TO_INVENTORY -> !key.isEmpty() && takeToInventory(items, key, key.getMaxStackSize());
            case TAKE_ONE_TO_INVENTORY -> !key.isEmpty() && takeToInventory(items, key, 1);
            case TAKE_ALL_TO_INVENTORY -> {
                boolean any = false;
                // Each pass moves at most one stack; the loop ends once the storage runs out or a
                // pass moves nothing.
                while (!key.isEmpty() && items.count(key) > 0 && takeToInventory(items, key, key.getMaxStackSize())) {
                    any = true;
                }
                yield any;
            }
            case TAKE_ONE_TO_SLOT -> {
                // Only player inventory slots can be targets.
                if (payload.slot() < 0 || payload.slot() >= INVENTORY_SLOTS) yield false;
                Slot slot = slots.get(payload.slot());
                ItemStack there = slot.getItem();
                // Without a list key, the slot's own item is the key, so the click pulls one more
                // of what is already there.
                ItemStack wanted = key.isEmpty() ? there.copyWithCount(1) : key;
                // Rejected when nothing is wanted, or when the slot holds a different item or is
                // already full.
                if (wanted.isEmpty() || !there.isEmpty() && (!ItemStack.isSameItemSameComponents(there, wanted)
                        || there.getCount() >= Math.min(there.getMaxStackSize(), slot.getMaxStackSize(there)))) {
                    yield false;
                }
                if (items.extract(wanted, 1, false) <= 0) yield false;
                // An empty slot gets a new stack of one; otherwise the existing stack grows by
                // one.
                if (there.isEmpty()) slot.setByPlayer(wanted.copyWithCount(1));
                else there.grow(1);
                slot.setChanged();
                yield true;
            }
            case INSERT_CARRIED, INSERT_CARRIED_ONE -> {
                if (carried.isEmpty()) yield false;
                // Either the whole carried stack or a single item.
                int amount = payload.action() == StorageActionPayload.Action.INSERT_CARRIED ? carried.getCount() : 1;
                long put = items.insert(carried, amount, false);
                if (put <= 0) yield false;
                // The cursor shrinks by what was inserted; an emptied stack is set as `EMPTY`.
                carried.shrink((int) put);
                setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
                yield true;
            }
            case INSERT_ONE_FROM_SLOT -> {
                if (payload.slot() < 0 || payload.slot() >= INVENTORY_SLOTS) yield false;
                yield insertOneFrom(items, slots.get(payload.slot()));
            }
            case INSERT_ONE_FROM_INVENTORY -> {
                if (key.isEmpty()) yield false;
                // Only the first slot holding the key is tried; its result ends the search, even
                // if that insert fails.
                for (int i = 0; i < INVENTORY_SLOTS; i++) {
                    Slot slot = slots.get(i);
                    if (ItemStack.isSameItemSameComponents(slot.getItem(), key)) yield insertOneFrom(items, slot);
                }
                yield false;
            }
            case RETURN_GRID -> upgradeSlots != null && upgradeSlots.returnGrid(player);
            case OPEN_FILTER -> {
                // Opens the filter editor on the chest's filter, with a callback that reopens this
                // list.
                FilterMenu.open(player, new ChestFilter(chest), p -> open(p, chest));
                yield true;
            }
        };
    }

    /** A tank: fills the carried container from a fluid, or empties it into the tank. */
    private boolean actTank(ServerPlayer player, StorageTankBlockEntity tank, StorageActionPayload payload) {
        ItemStack carried = getCarried();
        // Tanks act only through a fluid container held on the cursor.
        if (carried.isEmpty()) return false;
        // The handler works on a one-item copy, so a carried stack of containers is processed one
        // at a time.
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(carried.copyWithCount(1)).orElse(null);
        if (handler == null) return false;
        FluidStorage fluids = tank.storage();
        switch (payload.action()) {
            case TAKE_STACK -> {
                if (!(payload.key().orElse(null) instanceof FluidStack key) || key.isEmpty()) return false;
                // Clamped to int because fluid handlers take int amounts.
                int want = (int) Math.min(fluids.count(key), Integer.MAX_VALUE);
                // Simulates first to learn how much fits, extracts that much, then fills with the
                // amount actually taken.
                int fits = handler.fill(key.copyWithAmount(want), IFluidHandler.FluidAction.SIMULATE);
                if (fits <= 0) return false;
                long taken = fluids.extract(key, fits, false);
                handler.fill(key.copyWithAmount((int) taken), IFluidHandler.FluidAction.EXECUTE);
            }
            case INSERT_CARRIED, INSERT_CARRIED_ONE -> {
                // Simulates draining everything held, asks the tank how much fits (true here
                // simulates, false below inserts), then drains exactly that and inserts what was
                // drained.
                FluidStack held = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
                if (held.isEmpty()) return false;
                long fits = fluids.insert(held, held.getAmount(), true);
                if (fits <= 0) return false;
                FluidStack drained = handler.drain(held.copyWithAmount((int) fits), IFluidHandler.FluidAction.EXECUTE);
                fluids.insert(drained, drained.getAmount(), false);
            }
            default -> {
                return false;
            }
        }
        // The handler's container is the filled or emptied item. A single carried item is replaced
        // by it; from a larger stack, one item is used up and the result goes to the inventory, or
        // is dropped when there is no room.
        ItemStack result = handler.getContainer();
        if (carried.getCount() <= 1) {
            setCarried(result);
        } else {
            carried.shrink(1);
            moveToInventory(result);
            if (!result.isEmpty()) player.drop(result, false);
        }
        return true;
    }

    /** The chest's own filter in the filter editor: limits per type instead of stocks. */
    private static final class ChestFilter implements FilterTarget {
        private final StorageChestBlockEntity chest;

        ChestFilter(StorageChestBlockEntity chest) {
            this.chest = chest;
        }

        @Override
        public ResourceType type() {
            return ResourceType.ITEM;
        }

        @Override
        public Filter filter() {
            return chest.filter();
        }

        @Override
        public void setFilter(Filter filter) {
            chest.setFilter(filter);
        }

        @Override
        public boolean stillValid(Player player) {
            return StorageListMenu.stillValid(chest, player);
        }

        @Override
        public int version() {
            // The filter's hash serves as its version, so a changed filter reads as a new version.
            return chest.filter().hashCode();
        }

        @Override
        public FilterView view(Player player) {
            return new FilterView(ResourceType.ITEM, chest.filter(), Optional.empty(), Optional.of(chest.getBlockPos()),
                    false, false, true);
        }
    }

    /** Takes up to {@code want} of {@code key} into the inventory, never more than the inventory has room for. */
    private boolean takeToInventory(ItemStorage items, ItemStack key, int want) {
        // Example: want 64, count 100 and room for 30 extracts 30.
        int got = (int) items.extract(key, Math.min(Math.min(want, items.count(key)), roomFor(key)), false);
        if (got <= 0) return false;
        ItemStack taken = key.copyWithCount(got);
        moveToInventory(taken);
        // Room was counted first, so nothing should be left; anything that is goes back.
        if (!taken.isEmpty()) items.insertInternal(taken, taken.getCount());
        // True when at least one item reached the inventory.
        return taken.getCount() < got;
    }

    /** How many of {@code key} the player's inventory slots can still take. */
    private int roomFor(ItemStack key) {
        // An empty slot adds its full limit, and a slot with the same item adds its remaining
        // space; any other item adds nothing.
        int room = 0;
        for (int i = 0; i < INVENTORY_SLOTS; i++) {
            Slot slot = slots.get(i);
            ItemStack there = slot.getItem();
            int max = Math.min(key.getMaxStackSize(), slot.getMaxStackSize(key));
            if (there.isEmpty()) room += max;
            else if (ItemStack.isSameItemSameComponents(there, key)) room += Math.max(0, max - there.getCount());
        }
        return room;
    }

    /**
     * Moves one item from the slot into the storage, and only removes it once the insert accepted
     * it.
     */
    private static boolean insertOneFrom(ItemStorage items, Slot slot) {
        ItemStack stack = slot.getItem();
        if (stack.isEmpty() || items.insert(stack, 1, false) <= 0) return false;
        slot.remove(1);
        slot.setChanged();
        return true;
    }
}
