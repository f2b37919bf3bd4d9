// Stand-in for Minecraft's ServerPlayer: a player on the server with game mode, connection and menu opening.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

/**
 * Menus and messages go to the host hooks (menuOpenListener, menuCloseListener,
 * ServerGamePacketListenerImpl.clientSink) instead of as packets on the connection as in
 * Minecraft. sendSystemMessage drops the message while connection is null.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** Host hook: the client side of openMenu (builds the client menu from type + extra data and opens its screen). */
    public static MenuOpenListener menuOpenListener = (player, menu, title, extraData) -> {};
    /** Host hook: called when a server menu closes. */
    public static Consumer<ServerPlayer> menuCloseListener = p -> {};

    @FunctionalInterface public interface MenuOpenListener { void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, @Nullable RegistryFriendlyByteBuf extraData); }

    @Nullable public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private ClientInformation clientInformation;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public void setServerLevel(ServerLevel level) { setLevel(level); }
    @Override public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation info) { clientInformation = info; }

    public boolean setGameMode(GameType type) {
        if (gameMode.getGameModeForPlayer() == type) return false;
        gameMode.changeGameModeForPlayer(type);
        onUpdateAbilities();
        return true;
    }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }
    /**
     * acceptsSuccess is always true here, while Minecraft's player follows the sendCommandFeedback
     * game rule.
     */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        ServerPlayer p = this;
        return new net.minecraft.commands.CommandSourceStack(new net.minecraft.commands.CommandSource() {
            @Override public void sendSystemMessage(Component m) { p.sendSystemMessage(m); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        }, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(), getGameProfile().getName(), getName(), server, this);
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) ServerGamePacketListenerImpl.clientSink.accept(this, new SystemMessage(message, overlay));
    }
    /** What sendSystemMessage hands the host's client sink. */
    public record SystemMessage(Component message, boolean overlay) {}

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Changing level only moves the player between the two levels' player lists, without
        // Minecraft's dimension-change steps.
        if (level != level()) { serverLevel().removePlayerImmediately(this); setServerLevel(level); level.addNewPlayer(this); }
        moveTo(x, y, z, yRot, xRot);
    }
    @Override public void teleportTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    /**
     * View distance is fixed at 10 whatever the player list or client settings hold, unlike
     * Minecraft, which takes the view from the chunk map.
     */
    public ChunkTrackingView getChunkTrackingView() { return new ChunkTrackingView(new ChunkPos(blockPosition()), server.getPlayerList() == null ? 10 : 10); }

    // --- menus
    public void nextContainerCounter() { containerCounter = containerCounter % 100 + 1; }
    @Override public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }
    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    /** NeoForge's openMenu with extra data: builds the server menu, then tells the host's client side. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extra = null;
        if (extraDataWriter != null) {
            extra = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
            extraDataWriter.accept(extra);
        }
        containerMenu = menu;
        menuOpenListener.opened(this, menu, provider.getDisplayName(), extra);
        return OptionalInt.of(containerCounter);
    }
    @Override public void closeContainer() { doCloseContainer(); }
    @Override public void doCloseContainer() {
        AbstractContainerMenu m = containerMenu;
        m.removed(this);
        inventoryMenu.transferState(m);
        containerMenu = inventoryMenu;
        if (m != inventoryMenu) menuCloseListener.accept(this);
    }
    /**
     * Empty here, while Minecraft sends the new abilities to the client, so setGameMode changes
     * nothing client-side.
     */
    @Override public void onUpdateAbilities() {}
    @Override public void tick() { super.tick(); getCooldowns().tick(); if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer(); containerMenu.broadcastChanges(); }

    /** Minecraft's ChunkTrackingView: the square of chunks a player's client receives. */
    public record ChunkTrackingView(ChunkPos center, int viewDistance) {
        public boolean contains(int x, int z) { return Math.abs(x - center.x) <= viewDistance && Math.abs(z - center.z) <= viewDistance; }
        public boolean contains(ChunkPos p) { return contains(p.x, p.z); }
    }
}
