package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.EditFilterPayload;
import io.github.sylelor.wirelessautomate.packet.FilterStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The filter editor over the player inventory. On the server it edits a {@link FilterTarget}
 * (a router face, the held card, a storage block) and sends the view to the client whenever the
 * target's {@link FilterTarget#version()} moves; the client menu holds the last view received.
 * Shift-clicking an inventory slot adds its item (or the fluid it holds) as an entry.
 */
public class FilterMenu extends AbstractContainerMenu {

    private static final int INVENTORY_SLOTS = 36;
    private static final int CARD_CHECK_TICKS = 10;

    /** Server only: what is edited, and how to go back to the menu it was opened from. */
    @Nullable
    private final FilterTarget target;
    @Nullable
    private final Consumer<ServerPlayer> back;
    @Nullable
    private final ServerPlayer viewer;
    private final Inventory inventory;

    private FilterView view;
    /** Client: bumped on each view received; server: the target version last sent. */
    private int version;
    /** Server: ticks since opening, for the periodic card check. */
    private int ticks;

    /** Client side, from the view written by {@link #open}. */
    public FilterMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, null, null, FilterView.STREAM_CODEC.decode(buf));
    }

    /** Client side, for GUI previews: a menu showing {@code view} with no server behind it. */
    public FilterMenu(int containerId, Inventory inventory, FilterView view) {
        this(containerId, inventory, null, null, view);
    }

    public FilterMenu(int containerId, Inventory inventory, FilterTarget target, @Nullable Consumer<ServerPlayer> back) {
        this(containerId, inventory, target, back, target.view(inventory.player));
    }

    private FilterMenu(int containerId, Inventory inventory, @Nullable FilterTarget target,
                       @Nullable Consumer<ServerPlayer> back, FilterView view) {
        super(ModMenus.FILTER.get(), containerId);
        this.target = target;
        this.back = back;
        this.inventory = inventory;
        this.viewer = target != null && inventory.player instanceof ServerPlayer p ? p : null;
        this.view = view;
        this.version = target != null ? target.version() : 0;
        for (int i = 0; i < INVENTORY_SLOTS; i++) addSlot(inventorySlot(i, 0, 0));
    }

    /** Opens the editor of {@code target}; {@code back} reopens the origin menu (null: just close). */
    public static void open(ServerPlayer player, FilterTarget target, @Nullable Consumer<ServerPlayer> back) {
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new FilterMenu(id, inventory, target, back),
                        Component.translatable("gui.wirelessautomate.filter.title")),
                buf -> FilterView.STREAM_CODEC.encode(buf, target.view(player)));
    }

    public FilterView view() {
        return view;
    }

    /** Changes whenever a new view arrives. */
    public int version() {
        return version;
    }

    /** Menu slot {@code i}: rows 9..35 of the inventory first, then the hotbar. */
    private Slot inventorySlot(int i, int x, int y) {
        return i < 27
                ? new Slot(inventory, 9 + i, x + (i % 9) * 18, y + (i / 9) * 18)
                : new Slot(inventory, i - 27, x + (i - 27) * 18, y + 58);
    }

    /** Moves the inventory slots so the main grid's top-left slot sits at (x, y). */
    public void placeInventory(int x, int y) {
        for (int i = 0; i < INVENTORY_SLOTS; i++) {
            Slot old = slots.get(i);
            Slot moved = inventorySlot(i, x, y);
            if (old.x == moved.x && old.y == moved.y) continue;
            // Slot positions are final, so the slot is replaced and keeps its menu index.
            moved.index = old.index;
            slots.set(i, moved);
        }
    }

    /** The entry a stack stands for in a filter of {@code type}, if any. */
    public static Optional<FilterEntry> entryFor(ResourceType type, ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        return switch (type) {
            case ITEM -> Optional.of(new FilterEntry.ItemEntry(stack, 0L));
            case FLUID -> FluidUtil.getFluidContained(stack).filter(f -> !f.isEmpty())
                    .map(f -> new FilterEntry.FluidEntry(f, 0L));
            default -> Optional.empty();
        };
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click copies the slot's item into the filter; nothing moves.
        if (player instanceof ServerPlayer serverPlayer && target != null && index >= 0 && index < slots.size()) {
            entryFor(view.type(), slots.get(index).getItem()).ifPresent(entry ->
                    edit(serverPlayer, EditFilterPayload.Op.ENTRIES, -1, 0, List.of(entry)));
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return target == null || target.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer == null || target == null) return;
        int now = target.version();
        // The version catches filter edits; the periodic look catches a card entering or leaving
        // the inventory.
        if (now == version && ++ticks % CARD_CHECK_TICKS != 0) return;
        version = now;
        FilterView next = target.view(viewer);
        if (next.equals(view)) return;
        view = next;
        if (viewer.connection != null) {
            PacketDistributor.sendToPlayer(viewer, new FilterStatePayload(containerId, view));
        }
    }

    /** Client: a new view for the open filter menu. */
    public static void onState(FilterStatePayload payload, IPayloadContext context) {
        if (context.player().containerMenu instanceof FilterMenu menu && menu.containerId == payload.containerId()) {
            menu.view = payload.view();
            menu.version++;
        }
    }

    /** Client preview: applies an edit to the local view only. */
    public void previewEdit(EditFilterPayload.Op op, int index, long value, List<FilterEntry> entries) {
        Filter next = apply(view.filter(), view.type(), op, index, value, entries);
        if (next != null && !next.equals(view.filter())) {
            view = view.withFilter(next);
            version++;
        }
    }

    /** Server: applies an edit sent for the player's open filter menu. */
    public static boolean handleEdit(@Nullable ServerPlayer player, EditFilterPayload payload) {
        if (player == null || !(player.containerMenu instanceof FilterMenu menu)
                || menu.containerId != payload.containerId() || menu.target == null
                || !menu.target.stillValid(player)) {
            return false;
        }
        return menu.edit(player, payload.op(), payload.index(), payload.value(), payload.entries());
    }

    private boolean edit(ServerPlayer player, EditFilterPayload.Op op, int index, long value, List<FilterEntry> entries) {
        FilterTarget target = this.target;
        if (target == null) return false;
        ResourceType type = target.type();
        switch (op) {
            case BACK -> {
                if (back != null) back.accept(player);
                else player.closeContainer();
                return true;
            }
            case IMPORT_CARD -> {
                ItemStack card = FilterCardItem.find(player, type);
                if (card == null) return false;
                Filter imported = FilterCardItem.contents(card).filter();
                // Storage filters keep their own per-type limit.
                target.setFilter(imported.withTypeLimit(target.filter().typeLimit()));
                return true;
            }
            case EXPORT_CARD -> {
                ItemStack card = FilterCardItem.find(player, type);
                if (card == null) return false;
                FilterCardItem.setContents(card, new FilterCardItem.Contents(type, target.filter().withTypeLimit(0)));
                return true;
            }
            default -> {
                Filter current = target.filter();
                Filter next = apply(current, type, op, index, value, entries);
                if (next == null) return false;
                if (!next.equals(current)) target.setFilter(next);
                return true;
            }
        }
    }

    /** The filter after an edit, or null when the edit does not apply (bad index, wrong kind). */
    @Nullable
    static Filter apply(Filter filter, ResourceType type, EditFilterPayload.Op op, int index, long value,
                        List<FilterEntry> entries) {
        List<FilterEntry> list = filter.entries();
        boolean inRange = index >= 0 && index < list.size();
        return switch (op) {
            case SET_STOCK -> inRange ? replace(filter, index, list.get(index).withStock(Math.max(0, value))) : null;
            case SET_KEEP -> inRange ? replace(filter, index, list.get(index).withKeep(Math.max(0, value))) : null;
            case SET_TYPE_LIMIT -> filter.withTypeLimit(Math.max(0, value));
            case SET_LIST_MODE -> value >= 0 && value < Filter.ListMode.values().length
                    ? filter.withListMode(Filter.ListMode.values()[(int) value]) : null;
            case SET_MATCH_COMPONENTS -> filter.withMatchComponents(value != 0);
            case REMOVE -> {
                if (!inRange) yield null;
                List<FilterEntry> left = new ArrayList<>(list);
                left.remove(index);
                yield filter.withEntries(left);
            }
            case CLEAR -> filter.withEntries(List.of());
            case ENTRIES -> {
                for (FilterEntry e : entries) if (!fits(type, e)) yield null;
                if (index >= 0) {
                    // Saving an edited entry keeps the limits of the one it replaces.
                    if (!inRange || entries.size() != 1) yield null;
                    FilterEntry old = list.get(index);
                    yield replace(filter, index, entries.getFirst().withStock(old.stock()).withKeep(old.keep()));
                }
                List<FilterEntry> grown = new ArrayList<>(list);
                Filter probe = filter;
                for (FilterEntry e : entries) {
                    if (grown.size() >= Filter.MAX_ENTRIES) break;
                    if (probe.indexOf(e) >= 0) continue;
                    grown.add(e);
                    probe = filter.withEntries(grown);
                }
                yield filter.withEntries(grown);
            }
            default -> null;
        };
    }

    private static Filter replace(Filter filter, int index, FilterEntry entry) {
        List<FilterEntry> list = new ArrayList<>(filter.entries());
        list.set(index, entry);
        return filter.withEntries(list);
    }

    /** Whether an entry kind belongs in a filter of {@code type}. */
    private static boolean fits(ResourceType type, FilterEntry entry) {
        return switch (entry) {
            case FilterEntry.ItemEntry e -> type == ResourceType.ITEM && !e.stack().isEmpty();
            case FilterEntry.RuleEntry e -> type == ResourceType.ITEM && e.rule().isValid();
            case FilterEntry.FluidEntry e -> type == ResourceType.FLUID && !e.stack().isEmpty();
            case FilterEntry.ChemicalEntry e -> type == ResourceType.CHEMICAL;
            case FilterEntry.TagEntry e -> true;
            case FilterEntry.ModEntry e -> !e.modId().isBlank();
        };
    }
}
