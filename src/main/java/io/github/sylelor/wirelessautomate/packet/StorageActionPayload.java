package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A click in the storage list (C→S): take from or put into the storage of the open
 * {@code StorageListMenu}. {@code key} is the list key the action names (an item template for a
 * chest, a fluid for a tank, a chemical id), {@code slot} the menu slot of the slot actions.
 */
public record StorageActionPayload(int containerId, StorageKind kind, Action action, Optional<Object> key, int slot)
        implements CustomPacketPayload {

    public enum Action {
        /** A stack (a tank: into the carried container) onto the cursor. */
        TAKE_STACK,
        /** Half a stack onto the cursor. */
        TAKE_HALF,
        /** A stack to the player's inventory. */
        TAKE_TO_INVENTORY,
        /** As much as fits to the inventory. */
        TAKE_ALL_TO_INVENTORY,
        TAKE_ONE_TO_INVENTORY,
        /** One into the inventory slot {@code slot}. */
        TAKE_ONE_TO_SLOT,
        /** The cursor into the storage. */
        INSERT_CARRIED,
        INSERT_CARRIED_ONE,
        /** One item of {@code key} from the inventory. */
        INSERT_ONE_FROM_INVENTORY,
        /** One item from the inventory slot {@code slot}. */
        INSERT_ONE_FROM_SLOT,
        /** The crafting grid back into the chest. */
        RETURN_GRID,
        /** Opens the chest's filter (Back returns to the list). */
        OPEN_FILTER
    }

    public static final Type<StorageActionPayload> TYPE = new Type<>(WirelessAutomate.id("storage_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StorageActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.containerId());
                buf.writeEnum(payload.kind());
                buf.writeEnum(payload.action());
                buf.writeVarInt(payload.slot());
                Object key = payload.key().orElse(null);
                buf.writeBoolean(key != null);
                if (key != null) StorageViewPayload.encodeKey(buf, payload.kind(), key);
            },
            buf -> {
                int containerId = buf.readVarInt();
                StorageKind kind = buf.readEnum(StorageKind.class);
                Action action = buf.readEnum(Action.class);
                int slot = buf.readVarInt();
                Optional<Object> key = buf.readBoolean()
                        ? Optional.ofNullable(StorageViewPayload.decodeKey(buf, kind)) : Optional.empty();
                return new StorageActionPayload(containerId, kind, action, key, slot);
            });

    /** An action without key or slot. */
    public StorageActionPayload(int containerId, StorageKind kind, Action action) {
        this(containerId, kind, action, Optional.empty(), -1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
