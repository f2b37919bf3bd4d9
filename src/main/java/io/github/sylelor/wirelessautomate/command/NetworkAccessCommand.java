/*
 * Builds the Brigadier subcommands that change a network's access list: invite and uninvite a
 * player, and team add and remove. Each leaf first resolves the network through managed. That
 * method looks it up by the stripped name and rejects callers who are neither the owner nor at
 * gamemaster permission. The leaf then validates the change and stores the new network value
 * returned by withMember, withoutMember, withTeam or withoutTeam through NetworkSavedData.update.
 * Failures are thrown as translated command exceptions. Success broadcasts a message and returns
 * 1.
 */
package io.github.sylelor.wirelessautomate.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.github.sylelor.wirelessautomate.menu.TabletAccess;
import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who a network lets in: inviting and uninviting players, and adding and removing
 * teams. Usable by the network's owner or an operator.
 */
final class NetworkAccessCommand {

    /**
     * Each exception type turns its one argument into a translated message. Depending on the
     * check, that argument is the typed name, the resolved player name or the network's stored
     * name.
     */
    private static final DynamicCommandExceptionType NOT_FOUND = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.not_found", name));
    private static final DynamicCommandExceptionType NOT_OWNER = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.not_owner", name));
    /**
     * Raised when someone tries to invite the owner, who already has access without being a
     * member.
     */
    private static final DynamicCommandExceptionType OWNER_HAS_ACCESS = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.access.owner", name));
    /**
     * Shared by player invites and team adds when the id is already on the list.
     */
    private static final DynamicCommandExceptionType ALREADY = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.access.exists", name));
    private static final DynamicCommandExceptionType NOT_IN = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.access.absent", name));
    /**
     * Only reachable when a player runs the command, since the console skips both limit checks.
     */
    private static final DynamicCommandExceptionType LIMIT = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.access.limit", name));
    private static final DynamicCommandExceptionType NO_TEAM = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.access.team_not_found", name));
    private static final DynamicCommandExceptionType UNKNOWN_PLAYER = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.access.unknown_player", name));

    private NetworkAccessCommand() {
    }

    /**
     * A raw array is needed because Java cannot create an array of the generic builder type, hence
     * the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    static LiteralArgumentBuilder<CommandSourceStack>[] nodes(
            SuggestionProvider<CommandSourceStack> networkNames) {
        // The network name is always the last, greedy argument, so it may contain spaces. The
        // player is a single word, and the team uses string(), which accepts a quoted name with
        // spaces.
        return new LiteralArgumentBuilder[] {
                Commands.literal("invite")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .suggests(networkNames)
                                        .executes(context -> player(context, true)))),
                Commands.literal("uninvite")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .suggests(networkNames)
                                        .executes(context -> player(context, false)))),
                Commands.literal("team")
                        .then(Commands.literal("add")
                                .then(Commands.argument("team", StringArgumentType.string())
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .suggests(networkNames)
                                                .executes(context -> team(context, true)))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("team", StringArgumentType.string())
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .suggests(networkNames)
                                                .executes(context -> team(context, false))))),
        };
    }

    /** The named network, manageable by whoever runs the command. */
    private static WaNetwork managed(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer();
        // Surrounding whitespace is stripped so that trailing spaces captured by the greedy
        // argument do not break the lookup.
        String name = StringArgumentType.getString(context, "name").strip();
        NetworkSavedData data = NetworkSavedData.get(source.getServer());
        // From the console there is no player, so a null owner id is passed to find.
        WaNetwork network = data.find(player == null ? null : player.getUUID(), name);
        if (network == null) {
            throw NOT_FOUND.create(name);
        }
        // A console source is never the owner, so it gets through only by passing the permission
        // check below.
        boolean owner = player != null && network.owner().equals(player.getUUID());
        if (!owner && !source.hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            // The error quotes the network's stored name rather than the text that was typed.
            throw NOT_OWNER.create(network.name());
        }
        return network;
    }

    private static int player(CommandContext<CommandSourceStack> context, boolean add)
            throws CommandSyntaxException {
        WaNetwork network = managed(context);
        CommandSourceStack source = context.getSource();
        NetworkSavedData data = NetworkSavedData.get(source.getServer());
        String typed = StringArgumentType.getString(context, "player").strip();
        // A typed name with no known UUID fails here, before any network change is made.
        UUID id = KnownPlayers.byName(source.getServer(), typed);
        if (id == null) {
            throw UNKNOWN_PLAYER.create(typed);
        }
        // The name is read back from the id, so messages use the name KnownPlayers holds rather
        // than the text as typed.
        String name = KnownPlayers.name(source.getServer(), id);
        if (add) {
            if (network.owner().equals(id)) {
                throw OWNER_HAS_ACCESS.create(name);
            }
            if (network.members().contains(id)) {
                throw ALREADY.create(name);
            }
            ServerPlayer player = source.getPlayer();
            // The limit is checked against the player running the command.
            if (player != null && data.memberLimitReached(player, network)) {
                throw LIMIT.create(network.name());
            }
            // update receives a new network value. The local network still holds the old one, but
            // only its display name is used afterwards.
            data.update(network.withMember(id));
        } else {
            // Removing someone not on the member list, including the owner unless listed, fails
            // with NOT_IN.
            if (!network.members().contains(id)) {
                throw NOT_IN.create(name);
            }
            data.update(network.withoutMember(id));
        }
        // The key suffix is chosen by the mode, for example member.added or member.removed.
        // Passing true also broadcasts the message to operators.
        source.sendSuccess(() -> Component.translatable(
                "command.wirelessautomate.network.access.member." + (add ? "added" : "removed"),
                name, network.displayName()), true);
        return 1;
    }

    private static int team(CommandContext<CommandSourceStack> context, boolean add)
            throws CommandSyntaxException {
        String teamName = StringArgumentType.getString(context, "team").strip();
        WaNetwork network = managed(context);
        CommandSourceStack source = context.getSource();
        NetworkSavedData data = NetworkSavedData.get(source.getServer());
        // A null id means the team name did not resolve. Adds report this as NO_TEAM, while
        // removals fold it into NOT_IN.
        UUID id = TabletAccess.resolveTeam(Optional.empty(), teamName);
        if (add) {
            if (id == null) {
                throw NO_TEAM.create(teamName);
            }
            if (network.teams().contains(id)) {
                throw ALREADY.create(teamName);
            }
            ServerPlayer player = source.getPlayer();
            // As with members, the team limit is checked only when a player runs the command.
            if (player != null && data.teamLimitReached(player, network)) {
                throw LIMIT.create(network.name());
            }
            data.update(network.withTeam(id));
        } else {
            if (id == null || !network.teams().contains(id)) {
                throw NOT_IN.create(teamName);
            }
            data.update(network.withoutTeam(id));
        }
        // The message uses the team name as typed, not the resolved id.
        source.sendSuccess(() -> Component.translatable(
                "command.wirelessautomate.network.access.team." + (add ? "added" : "removed"),
                teamName, network.displayName()), true);
        return 1;
    }
}
