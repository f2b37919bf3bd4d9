package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.packet.ChestCraftFillPayload;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestUpgrades;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the slots of a storage chest's upgrades tab: the two upgrade slots, the 3x3 crafting
 * grid, and its result slot.
 *
 * <p>The crafting result is computed server-side from the grid when it changes. Taking it
 * consumes the grid ingredients and refills the grid from the chest's storage.
 *
 * <p>Without a chest behind the menu the slots are still added, backed by inert placeholders.
 */
public final class ChestUpgradeSlots {
    /** Menu indexes right after the player inventory slots (0..35). */
    public static final int UPGRADE_FIRST = 36;
    /**
     * 36 + 2 upgrade slots; the nine grid slots end at 46, so RESULT is 38 + 9 = 47.
     */
    public static final int GRID_FIRST = 38;
    public static final int RESULT = 47;

    /** Vertical spacing between the two upgrade slots. */
    public static final int UPGRADE_STEP = 20;
    /**
     * Off-screen coordinate. place() passes it through unshifted.
     */
    public static final int HIDDEN = -10000;

    private final StorageListMenu<?> menu;
    private final Player player;
    private final @Nullable StorageChestBlockEntity chest;
    private final Container upgrades;
    private final ChestCraftGrid grid;
    private final ResultContainer result = new ResultContainer();
    /**
     * Held in a field so the same Runnable instance is passed to listen() and unlisten(); a fresh
     * method reference each time would not match on removal.
     */
    private final Runnable refresher = this::refreshAndSend;
    private final CompactingPanel panel;

    ChestUpgradeSlots(StorageListMenu<?> menu, Player player, @Nullable StorageChestBlockEntity chest) {
        this.menu = menu;
        this.player = player;
        this.chest = chest;
        this.panel = new CompactingPanel(menu, player, chest);
        if (chest != null) {
            ChestUpgrades u = chest.upgrades();
            this.upgrades = new UpgradeContainer(u);
            // Grid edits report through the chest's upgrades, which notifies the refresher.
            this.grid = new ChestCraftGrid(u.grid(), u::changed);
        } else {
            // Inert placeholders when there is no chest behind the menu.
            this.upgrades = new SimpleContainer(2) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            };
            // Nine empty slots with a no-op change callback.
            this.grid = new ChestCraftGrid(NonNullList.withSize(9, ItemStack.EMPTY), () -> {});
        }

        // The add order must line up with the index constants: upgrades at 36..37, grid at 38..46
        // and the result at 47. This assumes the 36 player-inventory slots were already added.
        for (int i = 0; i < 2; i++) menu.add(new UpgradeSlot(i, HIDDEN, HIDDEN));
        for (int i = 0; i < 9; i++) menu.add(new GridSlot(i, HIDDEN, HIDDEN));
        menu.add(new ChestResultSlot(HIDDEN, HIDDEN));

        if (chest != null) {
            // The result recomputes whenever the chest's upgrades change. The initial computation
            // sends no packet.
            chest.upgrades().listen(refresher);
            refresh(false);
        }
    }

    /**
     * Moves the tab's slots into place for the current mode. The upgrade slots stack vertically
     * at {@code upgradeY + i * UPGRADE_STEP}.
     */
    public void place(int upgradeX, int upgradeY, int gridX, int gridY, int resultX, int resultY) {
        for (int i = 0; i < 2; i++) {
            // HIDDEN is kept exact rather than offset (slot 1 stays -10000, not -9980), so move()
            // sees an unchanged position and skips the rebuild.
            move(UPGRADE_FIRST + i, upgradeX, upgradeY == HIDDEN ? HIDDEN : upgradeY + i * UPGRADE_STEP);
        }
        for (int i = 0; i < 9; i++) {
            move(GRID_FIRST + i,
                    gridX == HIDDEN ? HIDDEN : gridX + (i % 3) * 18,
                    gridY == HIDDEN ? HIDDEN : gridY + (i / 3) * 18);
        }
        move(RESULT, resultX, resultY);
    }

    /**
     * The slot is replaced rather than repositioned. The replacement must cover the same container
     * slot for its index range.
     */
    private void move(int index, int x, int y) {
        Slot old = menu.slots.get(index);
        // No rebuild when the position is unchanged.
        if (old.x == x && old.y == y) return;
        Slot moved;
        if (index < GRID_FIRST) moved = new UpgradeSlot(index - UPGRADE_FIRST, x, y);
        else if (index < RESULT) moved = new GridSlot(index - GRID_FIRST, x, y);
        else moved = new ChestResultSlot(x, y);
        // The new slot inherits the menu index so the menu's numbering stays intact.
        moved.index = old.index;
        menu.slots.set(index, moved);
    }

    /** This chest's compacting-browser state. */
    public CompactingPanel compactingPanel() {
        return panel;
    }

    /** The compacting-state count reported by {@link CompactingPanel#sentStates()}. */
    public static int sentStates() {
        return CompactingPanel.sentStates();
    }

    /** Called from the menu: flushes the compacting panel state. */
    void broadcast() {
        panel.broadcast();
    }

    /** True when a crafting upgrade is installed. */
    public boolean craftingActive() {
        return hasKind(ChestUpgradeItem.Kind.CRAFTING);
    }

    /** True when a compacting upgrade is installed. */
    public boolean compactingActive() {
        return hasKind(ChestUpgradeItem.Kind.COMPACTING);
    }

    private boolean hasKind(ChestUpgradeItem.Kind kind) {
        for (int i = 0; i < 2; i++) {
            if (upgrades.getItem(i).getItem() instanceof ChestUpgradeItem c && c.kind() == kind) return true;
        }
        return false;
    }

    private void refreshAndSend() {
        refresh(true);
    }

    /** Recompute (or clear) the crafting result, optionally syncing the slot to the client. */
    private void refresh(boolean send) {
        Level level = player.level();
        // The result is only computed server-side with a chest behind the menu; otherwise it is
        // left untouched.
        if (chest == null || !(player instanceof ServerPlayer sp)
                || level.getServer() == null) {
            return;
        }
        ItemStack assembled = ItemStack.EMPTY;
        RecipeHolder<?> recipe = null;
        if (craftingActive()) {
            CraftingInput input = grid.asCraftInput();
            RecipeHolder<?> last = result.getRecipeUsed();
            // The last recipe is passed as a lookup hint only when it really is a crafting recipe,
            // which keeps the unchecked cast sound.
            RecipeHolder<CraftingRecipe> lastCrafting = last != null && last.value() instanceof CraftingRecipe
                    ? (RecipeHolder<CraftingRecipe>) last : null;
            Optional<RecipeHolder<CraftingRecipe>> match = level.getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, input, level, lastCrafting);
            // setRecipeUsed can veto the match for this player, leaving the result empty.
            if (match.isPresent() && result.setRecipeUsed(level, sp, match.get())) {
                ItemStack crafted = match.get().value().assemble(input, level.registryAccess());
                // Items from disabled features are never produced.
                if (crafted.isItemEnabled(level.enabledFeatures())) {
                    assembled = crafted;
                    recipe = match.get();
                }
            }
        }
        // Always overwritten, so with no match both the recipe and the item are cleared.
        result.setRecipeUsed(recipe);
        result.setItem(0, assembled);
        if (send) {
            // The remote mirror is updated before sending, so the menu's own change broadcast
            // won't resend the same stack.
            menu.setRemoteSlot(RESULT, assembled);
            if (sp.connection != null) {
                sp.connection.send(new ClientboundContainerSetSlotPacket(
                        menu.containerId, menu.incrementStateId(), RESULT, assembled));
            }
        }
    }

    private boolean recipeStillMatches() {
        RecipeHolder<?> r = result.getRecipeUsed();
        return craftingActive() && r != null && r.value() instanceof CraftingRecipe cr
                && cr.matches(grid.asCraftInput(), player.level());
    }

    /**
     * After a craft: every grid slot that held an item and is now empty or still holding the
     * SAME item refills from storage back up to its previous count - so the grid keeps crafting
     * "from the chest" until storage runs dry. Grid slots that were empty stay empty; slots that
     * now hold something else (the container remainder) are left alone.
     */
    private void refill(ItemStack[] before) {
        ItemStorage storage = chest.storage();
        boolean changed = false;
        // Works from the snapshot taken before the craft, because the grid stacks were consumed in
        // place.
        for (int i = 0; i < before.length; i++) {
            ItemStack was = before[i];
            if (was.isEmpty()) continue;
            ItemStack now = grid.getItem(i);
            // A different item here is a container remainder and is left alone.
            if (!now.isEmpty() && !ItemStack.isSameItemSameComponents(now, was)) continue;
            // Example: the slot held 5 planks and the craft left 4, so missing = 1.
            int missing = was.getCount() - now.getCount();
            if (missing <= 0) continue;
            ItemStack key = was.copyWithCount(1);
            // Unpack compacted stock when the loose items can't cover what's missing.
            if (storage.count(key) < missing) chest.compacting().unpackFor(key, missing);
            // got can be below missing when storage runs short; the slot then refills only
            // partially.
            int got = (int) storage.extract(key, missing, false);
            if (got > 0) {
                if (now.isEmpty()) grid.setItem(i, key.copyWithCount(got));
                else now.grow(got);
                changed = true;
            }
        }
        // One change notification for the whole refill.
        if (changed) grid.setChanged();
    }

    // ---- interaction plumbing, called from StorageListMenu ----

    /** Shift-click on the result slot crafts into the inventory; returns true when handled. */
    boolean clicked(int slotId, ClickType type) {
        if (slotId == RESULT && type == ClickType.QUICK_MOVE) {
            quickCraft();
            return true;
        }
        return false;
    }

    /**
     * Repeated take-and-inserts, mimicking shift-click crafting: keeps crafting while the result
     * stays the same item, may be picked up and fits in the inventory, up to one full stack.
     */
    private void quickCraft() {
        Slot slot = menu.slots.get(RESULT);
        ItemStack first = slot.getItem();
        if (chest == null || first.isEmpty()) return;
        ItemStack kind = first.copy();
        int max = first.getMaxStackSize();
        // Stops at one stack of the result. Example: 64-max sticks at 4 per craft stop after 16
        // crafts.
        for (int gathered = 0; gathered < max; ) {
            ItemStack cur = slot.getItem();
            if (cur.isEmpty() || !ItemStack.isSameItemSameComponents(cur, kind)
                    || !slot.mayPickup(player) || !fitsInInventory(cur)) return;
            ItemStack taken = slot.remove(cur.getCount());
            slot.onTake(player, taken); // consume grid + refill via ChestResultSlot
            // onTake empties taken when the recipe went stale, which ends the loop.
            if (taken.isEmpty()) return;
            gathered += taken.getCount();
            menu.moveToInventory(taken);
            // fitsInInventory was checked first, but anything the inventory still refuses is
            // dropped rather than lost.
            if (!taken.isEmpty()) {
                player.drop(taken, false);
                return;
            }
        }
    }

    /** Can {@code stack}'s full count land in the 36 player-inventory slots (menu 0..35)? */
    private boolean fitsInInventory(ItemStack stack) {
        int room = 0;
        // Stops counting once enough room is found.
        for (int i = 0; i < StorageListMenu.INVENTORY_SLOTS && room < stack.getCount(); i++) {
            Slot s = menu.slots.get(i);
            ItemStack there = s.getItem();
            // Space per slot is limited by both the item and the slot.
            int max = Math.min(stack.getMaxStackSize(), s.getMaxStackSize(stack));
            if (there.isEmpty()) room += max;
            else if (ItemStack.isSameItemSameComponents(there, stack)) room += Math.max(0, max - there.getCount());
        }
        return room >= stack.getCount();
    }

    /**
     * Shift-click from an upgrade slot sends the upgrade to the player's inventory if it fits;
     * from a grid slot it goes into the chest's storage, and whatever storage refuses moves to
     * the inventory.
     */
    ItemStack quickMove(int index) {
        // The result slot crafts instead of moving its stack.
        if (index == RESULT) {
            quickCraft();
            return ItemStack.EMPTY;
        }
        Slot slot = menu.slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty() || chest == null) return ItemStack.EMPTY;
        // Upgrade slots (36..37) are the only ones below GRID_FIRST routed here.
        if (index < GRID_FIRST) {
            // All-or-nothing: only move when the whole stack fits.
            if (fitsInInventory(stack)) {
                ItemStack taken = slot.remove(stack.getCount());
                menu.moveToInventory(taken);
                if (!taken.isEmpty()) player.drop(taken, false);
            }
            return ItemStack.EMPTY;
        }
        long accepted = chest.storage().insert(stack, stack.getCount(), false);
        // Storage reports how many it took; only that many leave the grid slot.
        if (accepted > 0) slot.remove((int) accepted);
        // What storage refused spills into the inventory.
        ItemStack left = slot.getItem();
        // moveToInventory shrinks left in place.
        if (!left.isEmpty() && menu.moveToInventory(left)) {
            // A fully moved stack is cleared explicitly; a partial one is only marked changed.
            if (left.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();
        }
        return ItemStack.EMPTY;
    }

    /** Recomputes the result when the grid changes. */
    void slotsChanged(Container container) {
        if (container == grid) refresh(true);
    }

    // ---- auto-fill ----

    /** Fills the grid from this chest via {@link ChestCraftFill}; false without a chest or on failure. */
    public boolean fill(ServerPlayer sp, List<List<ItemStack>> alternatives, boolean max) {
        return chest != null && ChestCraftFill.fill(sp, chest, alternatives, max);
    }

    /** Handles a fill payload via {@link ChestCraftFill}. */
    public static boolean handleFill(@Nullable ServerPlayer self, ChestCraftFillPayload payload) {
        return ChestCraftFill.handle(self, payload);
    }

    /** Returns the grid's contents to the chest; false without a chest. */
    boolean returnGrid(Player p) {
        return chest != null && chest.returnGrid(p);
    }

    void removed() {
        if (chest != null) chest.upgrades().unlisten(refresher);
    }

    private final class UpgradeSlot extends Slot {
        UpgradeSlot(int slot, int x, int y) {
            super(upgrades, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Checked against the upgrade in the other slot (0 <-> 1), so the pair as a whole must
            // be allowed.
            return ChestUpgrades.fits(stack, upgrades.getItem(1 - getContainerSlot()));
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }

        @Override
        public ItemStack remove(int amount) {
            // Runs the grid return right before the item leaves the slot.
            if (amount > 0) beforeLeaving(ItemStack.EMPTY);
            return super.remove(amount);
        }

        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            // Swapping directly to another upgrade never passes through empty - same crafting ->
            // compacting transition, same rule.
            beforeLeaving(newStack);
            super.setByPlayer(newStack, oldStack);
        }

        /**
         * Taking the crafting upgrade out (or swapping it for a non-crafting one) while the grid
         * holds items returns the grid to the chest.
         */
        private void beforeLeaving(ItemStack newStack) {
            // Only the crafting upgrade leaving for something that isn't crafting counts, and only
            // while the grid holds items.
            if (chest != null && isCrafting(getItem()) && !isCrafting(newStack) && !chest.upgrades().gridEmpty()) {
                chest.returnGrid(player);
            }
        }
    }

    private static boolean isCrafting(ItemStack stack) {
        return stack.getItem() instanceof ChestUpgradeItem c && c.kind() == ChestUpgradeItem.Kind.CRAFTING;
    }

    private final class GridSlot extends Slot {
        GridSlot(int slot, int x, int y) {
            super(grid, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The grid accepts nothing while no crafting upgrade is installed.
            return craftingActive();
        }
    }

    private final class ChestResultSlot extends ResultSlot {
        ChestResultSlot(int x, int y) {
            super(player, grid, result, 0, x, y);
        }

        @Override
        public boolean mayPickup(Player p) {
            // A stale result (its recipe no longer matches the grid) is cleared and can't be taken.
            if (chest != null && hasItem() && !recipeStillMatches()) {
                refresh(true); // clears the stale result + remote mirror
                return false;
            }
            return true;
        }

        @Override
        public void onTake(Player p, ItemStack taken) {
            // Re-verify against the grid: if the recipe no longer matches, craft nothing and
            // re-sync the result slot.
            if (chest != null && !recipeStillMatches()) {
                // Emptying taken tells callers nothing was crafted; quickCraft relies on this to
                // stop.
                taken.setCount(0);
                refresh(true);
                return;
            }
            // Batch grid changes while vanilla consumes the ingredients and the grid refills.
            grid.beginBatch();
            try {
                ItemStack[] before = new ItemStack[grid.getContainerSize()];
                // Copies, because super.onTake shrinks the live stacks.
                for (int i = 0; i < before.length; i++) before[i] = grid.getItem(i).copy();
                super.onTake(p, taken); // consumes grid ingredients + leftovers + recipe award
                // The placeholder grid has no storage to refill from.
                if (chest != null) refill(before);
            } finally {
                grid.endBatch();
            }
        }
    }

    /** Two-slot view over the chest's upgrade section. */
    private static final class UpgradeContainer implements Container {
        private final ChestUpgrades upgrades;

        UpgradeContainer(ChestUpgrades upgrades) {
            this.upgrades = upgrades;
        }

        @Override
        public int getContainerSize() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return upgrades.upgrade(0).isEmpty() && upgrades.upgrade(1).isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            // Out-of-range slots read as empty instead of throwing.
            return slot >= 0 && slot < 2 ? upgrades.upgrade(slot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            // split shrinks stack in place; the remainder is written back, and an emptied stack is
            // stored as EMPTY.
            ItemStack taken = stack.split(amount);
            upgrades.setUpgrade(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty()) upgrades.setUpgrade(slot, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Writes to out-of-range slots are ignored.
            if (slot >= 0 && slot < 2) upgrades.setUpgrade(slot, stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return upgrades.accepts(slot, stack);
        }

        @Override
        public void setChanged() {
            upgrades.changed();
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            upgrades.setUpgrade(0, ItemStack.EMPTY);
            upgrades.setUpgrade(1, ItemStack.EMPTY);
        }
    }
}
