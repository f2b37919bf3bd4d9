package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.RouterSnapshotPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
 * The router's menu. Slots: 0–1 the two filter cards of the selected target, type and face;
 * 2–28 the main inventory; 29–37 the hotbar; 38 the chunk-loading upgrade; 39 the range upgrade.
 * The server captures a {@link RouterSnapshot} for the viewer and sends it when it changes; the
 * client applies it and counts {@link #version()}.
 */
public class RouterMenu extends AbstractContainerMenu implements RouterEditHost {
    public static final int CARD_SLOTS = 2;
    public static final int INV_START = 2;
    public static final int HOTBAR_START = 29;
    public static final int UPGRADE_SLOT = 38;
    public static final int RANGE_SLOT = 39;
    /** Ticks between two throughput samples. */
    private static final int SAMPLE_TICKS = 20;
    /** Reach for using the menu in place, in blocks. */
    private static final double REACH = 8.0;

    @Nullable
    protected final RouterBlockEntity router;
    @Nullable
    private final ServerPlayer viewer;
    private RouterSnapshot snapshot;
    @Nullable
    private RouterSnapshot sent;
    private int version;
    private ResourceType selectedType = ResourceType.ITEM;
    private Direction selectedFace;
    private EditTargetRef targetRef = EditTargetRef.ATTACHED;
    /** Set when the edited remote target went away; card slots stay shut until ATTACHED is chosen. */
    private boolean targetLost;
    private long[] throughput = new long[ResourceType.values().length];
    private final long[] movedBefore = new long[ResourceType.values().length];
    private long sampledAt = -1;
    private boolean closed;

    /** Server side, for a player next to the router. */
    public RouterMenu(int containerId, Inventory inventory, RouterBlockEntity router, RouterSnapshot initial) {
        this(containerId, inventory, router, initial, inventory.player instanceof ServerPlayer p ? p : null);
    }

    /** Client side: the snapshot written by {@link #open}. */
    public RouterMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, null, RouterSnapshot.STREAM_CODEC.decode(buf), null);
    }

    private RouterMenu(int containerId, Inventory inventory, @Nullable RouterBlockEntity router,
                       RouterSnapshot initial, @Nullable ServerPlayer viewer) {
        super(ModMenus.ROUTER.get(), containerId);
        this.router = router;
        this.viewer = viewer;
        this.snapshot = initial;
        this.selectedFace = initial.target().attached() ? initial.facing() : Direction.NORTH;
        if (router != null && !initial.target().attached()) {
            EditTargetRef ref = refOf(router, initial.target());
            if (ref != null) targetRef = ref;
        }
        Container cards = router == null ? new SimpleContainer(CARD_SLOTS) : new CardContainer();
        for (int i = 0; i < CARD_SLOTS; i++) {
            addSlot(new Slot(cards, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // the attached target takes cards only while a machine sits under the router
                    return !cardsLocked() && RouterBlockEntity.acceptsCard(selectedType, stack)
                            && (router == null || !targetRef.target().attached() || router.attachedCanHold());
                }

                @Override
                public boolean mayPickup(Player player) {
                    return !cardsLocked();
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, 0, 0));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 0, 0));
        }
        Container upgrades = router == null ? new SimpleContainer(2) : new UpgradeContainer();
        addSlot(new Slot(upgrades, 0, 0, 0) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(ModItems.CHUNK_LOADER_UPGRADE.get());
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addSlot(new Slot(upgrades, 1, 0, 0) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return router == null ? RouterBlockEntity.acceptsRangeUpgrade(stack)
                        : router.acceptsRangeUpgradeHere(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
    }

    /** Opens the router's panel for a player standing by it. */
    public static void open(ServerPlayer player, RouterBlockEntity router) {
        EditTargetRef ref = skipHiddenAttached(router, EditTargetRef.ATTACHED);
        RouterSnapshot initial = RouterSnapshot.capture(router, player, ref.target());
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new RouterMenu(id, inventory, router, initial),
                Component.translatable("container.wirelessautomate.router")),
                buf -> RouterSnapshot.STREAM_CODEC.encode(buf, initial));
    }

    /**
     * The attached target unless the attached block holds nothing the router can serve while the
     * range lists machines: then the first linked machine.
     */
    public static EditTargetRef skipHiddenAttached(RouterBlockEntity router, EditTargetRef ref) {
        if (!ref.target().attached() || router.attachedCanHold() || !router.rangeActive()) return ref;
        var first = router.remoteMachines().machine(0);
        return first == null ? ref : new EditTargetRef(EditTarget.machine(0), first.pos(), null);
    }

    @Nullable
    private static EditTargetRef refOf(RouterBlockEntity router, EditTarget target) {
        var remotes = router.remoteMachines();
        if (target.kind() == EditTarget.Kind.MACHINE) {
            var m = remotes.machine(target.id());
            return m == null ? null : new EditTargetRef(target, m.pos(), null);
        }
        var g = remotes.group(target.id());
        return g == null ? null : new EditTargetRef(target, null, g.block());
    }

    // ---- selection ----

    public ResourceType selectedType() {
        return selectedType;
    }

    public Direction selectedFace() {
        return selectedFace;
    }

    /** Chooses the type and face whose cards sit in slots 0 and 1. */
    public void select(ResourceType type, Direction face) {
        selectedType = type;
        selectedFace = face;
    }

    /** The screen's selection reaches the server as a button id: {@link RouterSnapshot#index}. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        ResourceType[] types = ResourceType.values();
        Direction[] faces = Direction.values();
        if (id < 0 || id >= types.length * faces.length) return false;
        select(types[id / faces.length], faces[id % faces.length]);
        sent = null;
        return true;
    }

    /** The edited target: revalidated on the server, as last received on the client. */
    public EditTarget target() {
        return router != null ? validTarget() : snapshot.target();
    }

    /** True while the remote target that was edited is gone: the card slots are shut. */
    public boolean cardsLocked() {
        if (router != null) validTarget();
        return targetLost;
    }

    // ---- RouterEditHost ----

    @Override
    public int containerId() {
        return containerId;
    }

    @Override
    @Nullable
    public RouterBlockEntity editedRouter() {
        return router;
    }

    @Override
    public boolean canEdit(ServerPlayer player) {
        return router != null && !closed && stillValid(player);
    }

    @Override
    public EditTargetRef targetRef() {
        return targetRef;
    }

    @Override
    @Nullable
    public EditTarget actionTarget() {
        if (router == null) return targetRef.target();
        if (targetRef.target().attached()) return targetRef.target();
        // null when the remote target just went away, so the action does not land on the
        // attached machine instead
        EditTarget current = targetRef.current(router);
        if (current == null) validTarget();
        return current;
    }

    @Override
    public EditTarget validTarget() {
        if (router == null) return targetRef.target();
        if (targetRef.target().attached()) return targetRef.target();
        if (!router.rangeActive()) {
            // without the range upgrade only the attached machine is left to edit
            targetRef = EditTargetRef.ATTACHED;
            selectedFace = router.facing();
            return targetRef.target();
        }
        EditTarget current = targetRef.current(router);
        if (current == null) {
            // the remote target went away: fall back to the attached machine, cards shut until
            // the attached machine is chosen again
            targetLost = true;
            targetRef = EditTargetRef.ATTACHED;
        } else {
            targetRef = targetRef.refresh(router);
        }
        return targetRef.target();
    }

    @Override
    public boolean selectTarget(EditTarget target, @Nullable BlockPos pos, @Nullable ResourceLocation id) {
        if (router == null) return false;
        EditTargetRef ref = EditTargetRef.resolve(router, target, pos, id);
        if (ref == null) return false;
        boolean kindChanged = ref.target().attached() != targetRef.target().attached();
        targetRef = ref;
        if (ref.target().attached()) targetLost = false;
        if (kindChanged) selectedFace = ref.target().attached() ? router.facing() : Direction.NORTH;
        return true;
    }

    @Override
    public void editApplied() {
        sent = null;
    }

    // ---- sync ----

    /** The latest snapshot: captured (server) or received (client). */
    public RouterSnapshot snapshot() {
        return snapshot;
    }

    /** Client: a snapshot from the server, or a local preview edit. */
    public void applySnapshot(RouterSnapshot next) {
        snapshot = next;
        version++;
    }

    /** Bumped on every applied snapshot. */
    public int version() {
        return version;
    }

    /** Amount moved per second by type ordinal, sampled each second on the server. */
    public long[] throughput() {
        return throughput;
    }

    /** Server: a fresh snapshot when something shown changed since the last one, otherwise null. */
    @Nullable
    public RouterSnapshot pollSnapshot() {
        if (router == null || viewer == null || closed) return null;
        EditTarget target = validTarget();
        RouterSnapshot now = RouterSnapshot.capture(router, viewer, target, selectedFace);
        snapshot = now;
        if (now.equals(sent)) return null;
        sent = now;
        return now;
    }

    private boolean sampleThroughput() {
        if (router == null || router.getLevel() == null) return false;
        long tick = router.getLevel().getGameTime();
        ResourceType[] types = ResourceType.values();
        if (sampledAt < 0) {
            for (ResourceType t : types) movedBefore[t.ordinal()] = router.moved(t);
            sampledAt = tick;
            return false;
        }
        long elapsed = tick - sampledAt;
        if (elapsed < SAMPLE_TICKS) return false;
        long[] next = new long[types.length];
        for (ResourceType t : types) {
            long moved = router.moved(t);
            next[t.ordinal()] = Math.max(0, moved - movedBefore[t.ordinal()]) * 20 / elapsed;
            movedBefore[t.ordinal()] = moved;
        }
        sampledAt = tick;
        boolean changed = !java.util.Arrays.equals(next, throughput);
        throughput = next;
        return changed;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer == null) return;
        boolean rates = sampleThroughput();
        RouterSnapshot next = pollSnapshot();
        if ((next != null || rates) && viewer.connection != null) {
            RouterSnapshotPayload payload = new RouterSnapshotPayload(containerId, snapshot, throughput.clone());
            if (viewer.connection.hasChannel(payload)) PacketDistributor.sendToPlayer(viewer, payload);
        }
    }

    /** Client: the server's snapshot for the open router menu. */
    public static void onSnapshot(RouterSnapshotPayload payload, IPayloadContext context) {
        if (context.player().containerMenu instanceof RouterMenu menu && menu.containerId == payload.containerId()) {
            menu.throughput = payload.throughput();
            menu.applySnapshot(payload.snapshot());
        }
    }

    // ---- slots ----

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index < INV_START || index >= UPGRADE_SLOT) {
            if (!moveItemStackTo(stack, INV_START, UPGRADE_SLOT, true)) return ItemStack.EMPTY;
        } else if (slots.get(RANGE_SLOT).mayPlace(stack) && !slots.get(RANGE_SLOT).hasItem()) {
            if (!moveItemStackTo(stack, RANGE_SLOT, RANGE_SLOT + 1, false)) return ItemStack.EMPTY;
        } else if (slots.get(UPGRADE_SLOT).mayPlace(stack) && !slots.get(UPGRADE_SLOT).hasItem()) {
            if (!moveItemStackTo(stack, UPGRADE_SLOT, UPGRADE_SLOT + 1, false)) return ItemStack.EMPTY;
        } else if (slots.get(0).mayPlace(stack)) {
            // a card goes onto the selected target's face, one per slot
            if (!moveItemStackTo(stack, 0, CARD_SLOTS, false)) return ItemStack.EMPTY;
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, UPGRADE_SLOT, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_START, HOTBAR_START, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        if (router == null) return true;
        if (router.isRemoved() || router.getLevel() != player.level()) return false;
        return player.distanceToSqr(router.getBlockPos().getCenter()) <= REACH * REACH;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        closed = true;
        MachinePasteUndo.closed(player, this);
        IdleNetworkUndo.closed(player, this);
    }

    /** The two cards of the selected target, type and face, read and written on the router. */
    private final class CardContainer implements Container {
        private EditTarget editTarget() {
            return targetRef.target();
        }

        @Override
        public int getContainerSize() {
            return CARD_SLOTS;
        }

        @Override
        public boolean isEmpty() {
            return getItem(0).isEmpty() && getItem(1).isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return router.card(editTarget(), selectedType, selectedFace, slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack card = getItem(slot);
            if (card.isEmpty() || amount <= 0 || cardsLocked()) return ItemStack.EMPTY;
            setItem(slot, ItemStack.EMPTY);
            return card.copy();
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return removeItem(slot, 1);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (cardsLocked()) return;
            router.setCard(editTarget(), selectedType, selectedFace, slot, stack.copyWithCount(Math.min(1, stack.getCount())));
            sent = null;
        }

        @Override
        public void setChanged() {
            router.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return RouterMenu.this.stillValid(player);
        }

        @Override
        public void clearContent() {
            // the router keeps its contents; the menu never clears them
        }
    }

    /** Slot 0: the chunk-loading upgrade, owned by whoever put it in; slot 1: the range upgrade. */
    private final class UpgradeContainer implements Container {
        @Override
        public int getContainerSize() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return getItem(0).isEmpty() && getItem(1).isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot == 0 ? router.upgrade() : router.rangeUpgrade();
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack item = getItem(slot);
            if (item.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            ItemStack out = item.copy();
            setItem(slot, ItemStack.EMPTY);
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return removeItem(slot, 1);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot == 0) router.setUpgrade(stack.copy(), stack.isEmpty() || viewer == null ? null : viewer.getUUID());
            else router.setRangeUpgrade(stack.copy());
            sent = null;
        }

        @Override
        public void setChanged() {
            router.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return RouterMenu.this.stillValid(player);
        }

        @Override
        public void clearContent() {
            // the router keeps its contents; the menu never clears them
        }
    }
}
