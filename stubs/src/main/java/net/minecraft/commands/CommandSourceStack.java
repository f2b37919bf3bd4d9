// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(Component.translatable("permissions.requires.entity"));
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source; this.worldPosition = pos; this.rotation = rot; this.level = level; this.permissionLevel = permission;
        this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity;
    }

    /** A player's own command source. */
    public static CommandSourceStack forPlayer(ServerPlayer p) { return p.createCommandSourceStack(); }

    public CommandSourceStack withSource(CommandSource s) { return new CommandSourceStack(s, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity); }
    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, e.getName().getString(), e.getDisplayName(), server, e); }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(source, p, rotation, level, permissionLevel, textName, displayName, server, entity); }
    public CommandSourceStack withPermission(int p) { return new CommandSourceStack(source, worldPosition, rotation, level, p, textName, displayName, server, entity); }
    public CommandSourceStack withMaximumPermission(int p) { return p <= permissionLevel ? this : withPermission(p); }
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(source, worldPosition, rotation, l, permissionLevel, textName, displayName, server, entity); }
    /**
     * Output is muted here by replacing the source with CommandSource.NULL, even when the source's
     * alwaysAccepts is true. Minecraft instead returns a copy with a silent flag set, and leaves
     * the stack unchanged for a source that always accepts.
     */
    public CommandSourceStack withSuppressedOutput() { return withSource(CommandSource.NULL); }

    @Override public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    @Nullable public Entity getEntity() { return entity; }
    public Entity getEntityOrException() throws CommandSyntaxException { if (entity == null) throw ERROR_NOT_ENTITY.create(); return entity; }
    @Nullable public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { if (entity instanceof ServerPlayer p) return p; throw ERROR_NOT_PLAYER.create(); }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    /**
     * The broadcastToAdmins argument is ignored in this stub, so success messages only go to the
     * source. In Minecraft, a true value also relays the message to operators when the source's
     * shouldInformAdmins allows it.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { if (source.acceptsSuccess()) source.sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED)); }
    public void sendSystemMessage(Component message) { source.sendSystemMessage(message); }
    @Override public Collection<String> getOnlinePlayerNames() { return java.util.List.of(server.getPlayerList().getPlayerNamesArray()); }
}
