// Stand-in for Minecraft's AbstractContainerMenu: slots, carried stack, data slots and vanilla click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;
    public static final int CARRIED_SLOT_SIZE = Integer.MAX_VALUE;

    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new HashSet<>();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    @Nullable private ContainerSynchronizer synchronizer;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    protected static boolean stillValid(ContainerLevelAccess access, Player player, net.minecraft.world.level.block.Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.canInteractWithBlock(pos, 4.0), true);
    }
    protected static void checkContainerSize(Container c, int min) { if (c.getContainerSize() < min) throw new IllegalArgumentException("Container size " + c.getContainerSize() + " is smaller than expected " + min); }
    protected static void checkContainerDataCount(ContainerData d, int min) { if (d.getCount() < min) throw new IllegalArgumentException("Container data count " + d.getCount() + " is smaller than expected " + min); }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public void addSlotListener(ContainerListener l) { if (!containerListeners.contains(l)) { containerListeners.add(l); broadcastChanges(); } }
    public void removeSlotListener(ContainerListener l) { containerListeners.remove(l); }
    public void setSynchronizer(ContainerSynchronizer s) { synchronizer = s; sendAllDataToRemote(); }
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = carried.copy();
        if (synchronizer != null) {
            int[] data = new int[dataSlots.size()];
            for (int i = 0; i < data.length; i++) data[i] = dataSlots.get(i).get();
            synchronizer.sendInitialData(this, remoteSlots, remoteCarried, data);
        }
    }
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> l = NonNullList.create();
        for (Slot s : slots) l.add(s.getItem());
        return l;
    }
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack cur = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), cur)) {
                ItemStack copy = cur.copy();
                lastSlots.set(i, copy);
                for (ContainerListener l : containerListeners) l.slotChanged(this, i, copy);
            }
            if (!ItemStack.matches(remoteSlots.get(i), cur)) {
                remoteSlots.set(i, cur.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, cur.copy());
            }
        }
        if (!ItemStack.matches(carried, remoteCarried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried);
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot d = dataSlots.get(i);
            if (d.checkAndClearUpdateFlag()) {
                for (ContainerListener l : containerListeners) l.dataChanged(this, i, d.get());
                if (synchronizer != null) synchronizer.sendDataChange(this, i, d.get());
            }
        }
    }
    /**
     * Empty here; Minecraft copies the remote slot and data tracking from the other menu for slots
     * that share a container.
     */
    public void transferState(AbstractContainerMenu other) {}
    public void broadcastFullState() { sendAllDataToRemote(); for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy()); }
    public void setRemoteSlot(int slot, ItemStack stack) { remoteSlots.set(slot, stack.copy()); }
    public void setRemoteSlotNoCopy(int slot, ItemStack stack) { if (slot >= 0 && slot < remoteSlots.size()) remoteSlots.set(slot, stack); }
    public void setRemoteCarried(ItemStack stack) { remoteCarried = stack.copy(); }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public Slot getSlot(int index) { return slots.get(index); }
    public boolean isValidSlotIndex(int i) { return i == -1 || i == SLOT_CLICKED_OUTSIDE || i < slots.size(); }
    public void setItem(int slot, int stateId, ItemStack stack) { getSlot(slot).set(stack); this.stateId = stateId; }
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }
    public void setData(int index, int value) { dataSlots.get(index).set(value); }
    public int getStateId() { return stateId; }
    public int incrementStateId() { stateId = stateId + 1 & 32767; return stateId; }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public void slotsChanged(Container container) { broadcastChanges(); }
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }
    public boolean canDragTo(Slot slot) { return true; }

    /**
     * Runs for any player and tests removal; Minecraft only returns the carried stack for server
     * players and tests disconnection instead.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (player.isAlive() && !player.isRemoved()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }
    /**
     * Always puts items back; Minecraft drops them instead when the player is dead or
     * disconnected.
     */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i));
    }

    // --- clicks
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Minecraft wraps the failure in a crash report rather than a plain RuntimeException.
        try { doClick(slotId, button, type, player); }
        catch (Exception e) { throw new RuntimeException("Container click failed: " + slotId + " " + button + " " + type, e); }
    }
    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inv = player.getInventory();
        if (type == ClickType.QUICK_CRAFT) {
            int prev = quickcraftStatus;
            quickcraftStatus = getQuickcraftHeader(button);
            if ((prev != 1 || quickcraftStatus != 2) && prev != quickcraftStatus) { resetQuickCraft(); return; }
            if (carried.isEmpty()) { resetQuickCraft(); return; }
            if (quickcraftStatus == 0) {
                quickcraftType = getQuickcraftType(button);
                if (isValidQuickcraftType(quickcraftType, player)) { quickcraftStatus = 1; quickcraftSlots.clear(); }
                else resetQuickCraft();
            } else if (quickcraftStatus == 1) {
                Slot slot = slots.get(slotId);
                if (slot != null && canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                        && (quickcraftType == 2 || carried.getCount() > quickcraftSlots.size()) && canDragTo(slot)) quickcraftSlots.add(slot);
            } else if (quickcraftStatus == 2) {
                if (!quickcraftSlots.isEmpty()) {
                    if (quickcraftSlots.size() == 1) {
                        int only = quickcraftSlots.iterator().next().index;
                        resetQuickCraft();
                        doClick(only, quickcraftType, ClickType.PICKUP, player);
                        return;
                    }
                    ItemStack source = carried.copy();
                    if (source.isEmpty()) { resetQuickCraft(); return; }
                    int remaining = carried.getCount();
                    for (Slot s : quickcraftSlots) {
                        ItemStack c = carried;
                        if (s != null && canItemQuickReplace(s, c, true) && s.mayPlace(c) && (quickcraftType == 2 || c.getCount() >= quickcraftSlots.size()) && canDragTo(s)) {
                            int have = s.hasItem() ? s.getItem().getCount() : 0;
                            int max = Math.min(source.getMaxStackSize(), s.getMaxStackSize(source));
                            int add = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, source) + have, max);
                            remaining -= add - have;
                            s.setByPlayer(source.copyWithCount(add));
                        }
                    }
                    source.setCount(remaining);
                    carried = source;
                }
                resetQuickCraft();
            } else resetQuickCraft();
        } else if (quickcraftStatus != 0) {
            resetQuickCraft();
        } else if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            boolean left = button == 0;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (left) { player.drop(carried, true); carried = ItemStack.EMPTY; }
                    else player.drop(carried.split(1), true);
                }
            } else if (type == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            } else {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                // Unlike Minecraft, no item-specific click behaviour, such as a bundle taking
                // items, is tried before the default pickup and place rules below.
                ItemStack inSlot = slot.getItem();
                if (inSlot.isEmpty()) {
                    if (!carried.isEmpty()) carried = slot.safeInsert(carried, left ? carried.getCount() : 1);
                } else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) {
                        int n = left ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                        slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(s -> { carried = s; slot.onTake(player, s); });
                    } else if (slot.mayPlace(carried)) {
                        if (ItemStack.isSameItemSameComponents(inSlot, carried)) carried = slot.safeInsert(carried, left ? carried.getCount() : 1);
                        else if (carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack c = carried; carried = inSlot; slot.setByPlayer(c); }
                    } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                        slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(s -> { carried.grow(s.getCount()); slot.onTake(player, s); });
                    }
                }
                slot.setChanged();
            }
        } else if (type == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            ItemStack other = inv.getItem(button);
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            if (!other.isEmpty() || !inSlot.isEmpty()) {
                if (other.isEmpty()) {
                    // Minecraft also calls onSwapCraft with the moved count here, which this stub
                    // skips.
                    if (slot.mayPickup(player)) { inv.setItem(button, inSlot); slot.setByPlayer(ItemStack.EMPTY); slot.onTake(player, inSlot); }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(other)) {
                        int max = slot.getMaxStackSize(other);
                        if (other.getCount() > max) slot.setByPlayer(other.split(max));
                        else { inv.setItem(button, ItemStack.EMPTY); slot.setByPlayer(other); }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(other)) {
                    int max = slot.getMaxStackSize(other);
                    if (other.getCount() > max) {
                        slot.setByPlayer(other.split(max));
                        slot.onTake(player, inSlot);
                        if (!inv.add(inSlot)) player.drop(inSlot, true);
                    } else {
                        inv.setItem(button, inSlot);
                        slot.setByPlayer(other);
                        slot.onTake(player, inSlot);
                    }
                }
            }
        } else if (type == ClickType.CLONE && player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
        } else if (type == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int n = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack taken = slot.safeTake(n, Integer.MAX_VALUE, player);
            player.drop(taken, true);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (!carried.isEmpty() && (!slot.hasItem() || !slot.mayPickup(player))) {
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                        Slot s = slots.get(i);
                        if (s.hasItem() && canItemQuickReplace(s, carried, true) && s.mayPickup(player) && canTakeItemForPickAll(carried, s)) {
                            ItemStack st = s.getItem();
                            if (pass != 0 || st.getCount() != st.getMaxStackSize()) {
                                ItemStack t = s.safeTake(st.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                                carried.grow(t.getCount());
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack cur = slot.getItem();
                if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(stack, cur)) {
                    int total = cur.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(cur);
                    if (total <= max) { stack.setCount(0); cur.setCount(total); slot.setChanged(); moved = true; }
                    else if (cur.getCount() < max) { stack.shrink(max - cur.getCount()); cur.setCount(max); slot.setChanged(); moved = true; }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    public static int getQuickcraftType(int mask) { return mask >> 2 & 3; }
    public static int getQuickcraftHeader(int mask) { return mask & 3; }
    public static int getQuickcraftMask(int header, int type) { return header & 3 | (type & 3) << 2; }
    public static boolean isValidQuickcraftType(int type, Player player) { return type == 0 || type == 1 || type == 2 && player.hasInfiniteMaterials(); }
    protected void resetQuickCraft() { quickcraftStatus = 0; quickcraftSlots.clear(); }
    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem()))
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        return empty;
    }
    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) { case 0 -> stack.getCount() / slots.size(); case 1 -> 1; case 2 -> stack.getMaxStackSize(); default -> stack.getCount(); };
    }
    public static int getRedstoneSignalFromBlockEntity(@Nullable BlockEntity be) { return be instanceof Container c ? getRedstoneSignalFromContainer(c) : 0; }
    public static int getRedstoneSignalFromContainer(@Nullable Container c) {
        if (c == null) return 0;
        float f = 0.0F;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (!s.isEmpty()) f += (float) s.getCount() / c.getMaxStackSize(s);
        }
        f /= c.getContainerSize();
        return (int) Math.floor(f * 14.0F) + (f > 0 ? 1 : 0);
    }
}
