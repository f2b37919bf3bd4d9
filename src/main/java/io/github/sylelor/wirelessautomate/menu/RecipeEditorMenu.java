/*
 * A slotless operator menu that shows the recipe editor's state and keeps it in step between
 * server and client. The server opens it with a snapshot written into the open packet's extra
 * data, which the client constructor decodes. After that, each server broadcastChanges compares
 * the editor's global version with the last one sent and pushes a fresh snapshot payload. On the
 * client, onSnapshot stores that payload on the open menu whose container id matches. Player
 * actions arrive through handle, which checks the menu, id and permission, applies the action,
 * then broadcasts at once.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.packet.RecipeEditPayload;
import io.github.sylelor.wirelessautomate.packet.RecipeEditorSnapshotPayload;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeEditor;
import io.github.sylelor.wirelessautomate.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The recipe editor opened by {@code /wa recipes}: no slots, only the snapshot of the editable
 * recipes, resent whenever the editor's state changes. Operators only.
 */
public class RecipeEditorMenu extends AbstractContainerMenu {

    /** Permission level needed to open and use the editor. */
    public static final int PERMISSION = 2;

    /**
     * Null on the client, which makes broadcastChanges skip all sending there.
     */
    @Nullable private final ServerPlayer viewer;
    private RecipeEditorSnapshot snapshot;
    /**
     * Editor version that the current snapshot reflects; it is set at construction so the first
     * broadcast does not resend the snapshot already carried in the open packet.
     */
    private int sentVersion;

    /** Client: the first snapshot comes in the extra data. */
    public RecipeEditorMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, RecipeEditorSnapshot.STREAM_CODEC.decode(buf), null);
    }

    private RecipeEditorMenu(int containerId, RecipeEditorSnapshot snapshot, @Nullable ServerPlayer viewer) {
        super(ModMenus.RECIPE_EDITOR.get(), containerId);
        this.snapshot = snapshot;
        this.viewer = viewer;
        this.sentVersion = RecipeEditor.version();
    }

    public static void open(ServerPlayer player) {
        // Captured once so the server menu and the client's extra data start from the same
        // snapshot.
        RecipeEditorSnapshot first = RecipeEditor.snapshot(player.server);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new RecipeEditorMenu(id, first, player),
                        Component.translatable("gui.wirelessautomate.recipe_editor.title")),
                buf -> RecipeEditorSnapshot.STREAM_CODEC.encode(buf, first));
    }

    public RecipeEditorSnapshot snapshot() {
        return snapshot;
    }

    /** Server: resend the snapshot when the editor's state changed since the last one. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Any version change triggers a full resend, even if it came from another operator's edit.
        if (viewer == null || sentVersion == RecipeEditor.version()) return;
        sentVersion = RecipeEditor.version();
        snapshot = RecipeEditor.snapshot(viewer.server);
        PacketDistributor.sendToPlayer(viewer, new RecipeEditorSnapshotPayload(containerId, snapshot));
    }

    /** Client: a fresh snapshot for the open editor. */
    public static void onSnapshot(RecipeEditorSnapshotPayload payload, IPayloadContext context) {
        // The id check drops payloads meant for a menu that has since been closed or replaced.
        if (context.player().containerMenu instanceof RecipeEditorMenu menu && menu.containerId == payload.containerId()) {
            menu.snapshot = payload.snapshot();
        }
    }

    /** Server: an action from the player's open editor. */
    public static void handle(@Nullable ServerPlayer player, RecipeEditPayload payload) {
        // Permission is checked on every action, not only when the menu opens.
        if (player == null || !(player.containerMenu instanceof RecipeEditorMenu menu)
                || menu.containerId != payload.containerId() || !player.hasPermissions(PERMISSION)) {
            return;
        }
        switch (payload.action()) {
            case SAVE -> RecipeEditor.save(player.server, payload.id(), payload.draft());
            case RESTORE -> RecipeEditor.restore(player.server, payload.id());
            case RELOAD -> RecipeEditor.reload(player.server);
        }
        // Sends the resulting snapshot immediately rather than leaving it to the next regular
        // broadcast.
        menu.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The game closes the menu once this turns false, for example when the player loses
        // operator level.
        return player.hasPermissions(PERMISSION);
    }
}
