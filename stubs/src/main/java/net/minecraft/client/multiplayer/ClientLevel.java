// Stand-in for Minecraft's ClientLevel: the client's copy of a level (the stand-in world's plain Level) with the client's players.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    /** The recipes the server sent the client; in the stand-in, the integrated server's own. */
    @Override
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        return server != null ? server.getRecipeManager() : super.getRecipeManager();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    /** Host: one client tick of the level's clock. */
    public void tick() {
        gameTime++;
        dayTime++;
        loadFreshBlockEntities();
    }

    public void setGameTime(long time) {
        gameTime = time;
    }
}
