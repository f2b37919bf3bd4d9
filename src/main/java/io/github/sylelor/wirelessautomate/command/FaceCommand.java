/*
 * Builds the operator-only face subcommand and runs it. The node method expands every resource
 * type and every direction into literal nodes under the position argument, so each face path ends
 * in either a network choice or one literal per port mode. Both executors first resolve the router
 * at the typed position, failing with a translated error when the block entity there is not a
 * router. They then change one face and report success to the sender and, through the broadcast
 * flag, to other operators.
 */
package io.github.sylelor.wirelessautomate.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /wa face <pos> <type> <face> network <name>|none} sets the network of one router face;
 * {@code /wa face <pos> <type> <face> <mode>} sets its mode. Operators only.
 */
final class FaceCommand {

    /**
     * Prefix of the translation keys of this command's messages; the not-found error reuses the
     * network command's key instead.
     */
    private static final String KEY = "command.wirelessautomate.face.";

    private static final DynamicCommandExceptionType NOT_ROUTER = new DynamicCommandExceptionType(
            pos -> Component.translatable(KEY + "not_router", pos));
    private static final DynamicCommandExceptionType NOT_FOUND = new DynamicCommandExceptionType(
            name -> Component.translatable("command.wirelessautomate.network.not_found", name));

    private FaceCommand() {
    }

    /**
     * Type and face are built as loops of literals instead of arguments, so tab completion lists
     * exactly the resource type keys and the six direction names, and parsing fails on any other
     * word. With T resource types, T times 6 face nodes are created, each with its own network and
     * mode branches.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node(SuggestionProvider<CommandSourceStack> networkNames) {
        var pos = Commands.argument("pos", BlockPosArgument.blockPos());
        for (ResourceType type : ResourceType.values()) {
            var typeNode = Commands.literal(type.key());
            for (Direction face : Direction.values()) {
                var faceNode = Commands.literal(face.getName());
                // The name argument is greedy, so it takes the rest of the line, spaces included.
                // Strip drops the spaces around it, so a trailing space after a name still finds
                // the network.
                faceNode.then(Commands.literal("network")
                        .then(Commands.literal("none")
                                .executes(context -> network(context, type, face, null)))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(networkNames)
                                .executes(context -> network(context, type, face,
                                        StringArgumentType.getString(context, "name").strip()))));
                for (PortMode mode : PortMode.values()) {
                    faceNode.then(Commands.literal(mode.name().toLowerCase(Locale.ROOT))
                            .executes(context -> mode(context, type, face, mode)));
                }
                typeNode.then(faceNode);
            }
            pos.then(typeNode);
        }
        return Commands.literal("face")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(pos);
    }

    private static RouterBlockEntity router(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        // getLoadedBlockPos makes the command fail when the position is in an unloaded chunk or
        // outside the world, before any block entity is read.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, level, "pos");
        if (level.getBlockEntity(pos) instanceof RouterBlockEntity router) return router;
        throw NOT_ROUTER.create(pos.toShortString());
    }

    /** A null name takes the face off any network. */
    private static int network(CommandContext<CommandSourceStack> context, ResourceType type, Direction face,
                               String name) throws CommandSyntaxException {
        RouterBlockEntity router = router(context);
        CommandSourceStack source = context.getSource();
        UUID id = null;
        Component shown = Component.translatable(KEY + "none");
        if (name != null) {
            // A console or command block has no player, so null is passed as the owner for the
            // lookup.
            ServerPlayer player = source.getPlayer();
            WaNetwork network = NetworkSavedData.get(source.getServer())
                    .find(player == null ? null : player.getUUID(), name);
            // Failing here leaves the face unchanged, since setFaceNetwork runs only after a
            // successful lookup.
            if (network == null) throw NOT_FOUND.create(name);
            id = network.id();
            shown = Component.literal(network.name());
        }
        router.setFaceNetwork(type, face, id);
        Component done = Component.translatable(KEY + "network", type.key(), face.getName(), shown);
        source.sendSuccess(() -> done, true);
        return 1;
    }

    private static int mode(CommandContext<CommandSourceStack> context, ResourceType type, Direction face,
                            PortMode mode) throws CommandSyntaxException {
        RouterBlockEntity router = router(context);
        router.setMode(type, face, mode);
        context.getSource().sendSuccess(() -> Component.translatable(KEY + "mode", type.key(), face.getName(),
                mode.name().toLowerCase(Locale.ROOT)), true);
        return 1;
    }
}
