// Stand-in for Minecraft's GameProfileArgument: a player name or uuid, resolved to known profiles.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.unknown"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }
    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        // Only a plain word up to the next space is read, so an @ entity selector, which
        // Minecraft's argument parses, is taken here as a literal player name.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            var server = source.getServer();
            ServerPlayer online = server.getPlayerList().getPlayerByName(name);
            if (online != null) return List.of(online.getGameProfile());
            Optional<GameProfile> cached = server.getProfileCache() == null ? Optional.empty() : server.getProfileCache().get(name);
            if (cached.isEmpty()) {
                try {
                    UUID id = UUID.fromString(name);
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    if (p != null) return List.of(p.getGameProfile());
                    if (server.getProfileCache() != null) cached = server.getProfileCache().get(id);
                } catch (IllegalArgumentException ignored) {}
            }
            return List.of(cached.orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        };
    }
    @Override public Collection<String> getExamples() { return List.of("Player", "0123", "dd12be42-52a9-4a91-a8a1-11c01849e498"); }

    @FunctionalInterface public interface Result { Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException; }
}
