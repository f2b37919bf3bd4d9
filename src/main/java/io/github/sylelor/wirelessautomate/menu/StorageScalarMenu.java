/*
 * Shows the stored amount and capacity of a storage block in a screen with no slots. The server
 * instance holds the block entity and, on each broadcastChanges, re-reads both values and sends
 * them only when they differ from the last pair it sent. The client instance is built from the
 * kind and position that open writes, starts without a reading, and takes its values through
 * receive.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.packet.StorageViewPayload;
import io.github.sylelor.wirelessautomate.registry.ModMenus;
import io.github.sylelor.wirelessautomate.storage.StorageBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The amount screen of a battery or source tank: no slots; the server sends the stored amount
 * and the capacity ({@link StorageViewPayload} without keys) whenever they change.
 */
public class StorageScalarMenu extends AbstractContainerMenu {
    private final StorageKind kind;
    private final BlockPos pos;
    private final Inventory inventory;
    @Nullable private final StorageBlockEntity storage;
    private boolean received;
    private long stored;
    private long capacity;
    /**
     * These start at -1, so the first broadcast sends as long as the block reports a nonnegative
     * amount.
     */
    private long sentStored = -1;
    private long sentCapacity = -1;

    public StorageScalarMenu(int containerId, Inventory inventory, StorageBlockEntity storage) {
        this(containerId, inventory, storage.kind(), storage.getBlockPos(), storage);
    }

    public StorageScalarMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads in the order open writes: the kind, then the position. A null storage marks this
        // as the client copy.
        this(containerId, inventory, buf.readEnum(StorageKind.class), buf.readBlockPos(), null);
    }

    private StorageScalarMenu(int containerId, Inventory inventory, StorageKind kind, BlockPos pos,
            @Nullable StorageBlockEntity storage) {
        super(ModMenus.STORAGE_SCALAR.get(), containerId);
        this.kind = kind;
        this.pos = pos;
        this.inventory = inventory;
        this.storage = storage;
        // The server copy reads the values at once, so received is already true there.
        if (storage != null) {
            stored = storage.total();
            capacity = storage.capacity();
            received = true;
        }
    }

    public static void open(ServerPlayer player, StorageBlockEntity storage) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new StorageScalarMenu(id, inventory, storage),
                storage.getBlockState().getBlock().getName()), buf -> {
            buf.writeEnum(storage.kind());
            buf.writeBlockPos(storage.getBlockPos());
        });
    }

    public StorageKind kind() {
        return kind;
    }

    public BlockPos pos() {
        return pos;
    }

    /** Whether a reading has arrived (always on the server). */
    public boolean received() {
        return received;
    }

    public long stored() {
        return stored;
    }

    /** 0 or less: unlimited. */
    public long capacity() {
        return capacity;
    }

    /**
     * Overwrites both values and marks a reading as arrived, so the screen can tell an empty store
     * from one not yet heard from.
     */
    void receive(StorageViewPayload payload) {
        stored = payload.total();
        capacity = payload.capacity();
        received = true;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // The client copy has no storage, so it only runs the base sync.
        if (storage == null || !(inventory.player instanceof ServerPlayer player)) return;
        stored = storage.total();
        capacity = storage.capacity();
        // With 500 of 1000 sent and unchanged, nothing goes out. If the store then holds 600, 600
        // and 1000 are sent and remembered.
        if (stored == sentStored && capacity == sentCapacity) return;
        sentStored = stored;
        sentCapacity = capacity;
        // Empty keys and counts, since a scalar store has no keyed entries.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new StorageViewPayload(containerId, kind, stored, capacity, List.of(), new long[0]));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy is always valid. The server uses the same check as the list screen.
        return storage == null || StorageListMenu.stillValid(storage, player);
    }
}
