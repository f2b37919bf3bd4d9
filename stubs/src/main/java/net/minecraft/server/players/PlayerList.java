// Stand-in for Minecraft's PlayerList: the server's online players and their permission levels.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    /** Host hook: called after a player joins / before one leaves (the host posts PlayerLoggedIn/Out events). */
    public static java.util.function.Consumer<ServerPlayer> onJoin = p -> {}, onLeave = p -> {};

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * Only builds the packet listener and calls addPlayer, while Minecraft's placeNewPlayer also
     * loads the saved player data and sends the login packets.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        addPlayer(player);
    }
    /** Adds a player (without a network connection object unless one was set) to the list and its level. */
    public void addPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addNewPlayer(player);
        onJoin.accept(player);
    }
    /**
     * Nothing is saved here, while Minecraft's remove saves the player's data first.
     */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        onLeave.accept(player);
        player.doCloseContainer();
        player.serverLevel().removePlayerImmediately(player);
        player.setRemoved(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }
    public List<ServerPlayer> getPlayers() { return players; }
    @Nullable public ServerPlayer getPlayer(UUID id) { for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p; return null; }
    @Nullable public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p; return null; }
    public int getPlayerCount() { return players.size(); }
    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }
    /**
     * Ops live only in this map, while Minecraft's op writes to the stored ops list and resends
     * the player's permission level.
     */
    public void op(GameProfile profile) { ops.put(profile.getId(), server.getOperatorUserPermissionLevel()); }
    public void op(GameProfile profile, int level) { ops.put(profile.getId(), level); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.getId()); }
    public int getPermissionLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
    public void broadcastSystemMessage(Component message, boolean overlay) { for (ServerPlayer p : players) p.sendSystemMessage(message, overlay); }
    public void broadcastAll(net.minecraft.network.protocol.Packet<?> packet) { for (ServerPlayer p : players) if (p.connection != null) p.connection.send(packet); }
    public MinecraftServer getServer() { return server; }
}
