/*
 * Registers the whole /wa tree with a command dispatcher: the face, network, resonator, image,
 * profile and recipes branches. The network branch gathers the nodes NetworkAccessCommand
 * supplies, and both the face and network access commands share NETWORK_NAMES for name completion.
 */
package io.github.sylelor.wirelessautomate.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.github.sylelor.wirelessautomate.menu.RecipeEditorMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The {@code /wa} root: every command of the mod hangs under it. */
public final class WaCommand {

    private WaCommand() {
    }

    /**
     * The event overload only forwards the event's dispatcher, so the tree can also be registered
     * on a dispatcher given directly.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> network = Commands.literal("network");
        for (LiteralArgumentBuilder<CommandSourceStack> node : NetworkAccessCommand.nodes(NETWORK_NAMES)) {
            network.then(node);
        }
        dispatcher.register(Commands.literal("wa")
                .then(FaceCommand.node(NETWORK_NAMES))
                .then(network)
                .then(ResonatorCommand.node())
                .then(TvImageCommand.node())
                .then(ProfileCommand.node())
                .then(Commands.literal("recipes").requires(source -> source.hasPermission(RecipeEditorMenu.PERMISSION))
                        .executes(context -> {
                            // getPlayerOrException makes the command fail for a source that is not
                            // a player, such as the console.
                            RecipeEditorMenu.open(context.getSource().getPlayerOrException());
                            return 1;
                        })));
    }

    /** Network names, the sender's own first. */
    static final SuggestionProvider<CommandSourceStack> NETWORK_NAMES = (context, builder) -> {
        // Non-player sources have no UUID; with self null, no network is sorted as the sender's
        // own.
        ServerPlayer player = context.getSource().getPlayer();
        UUID self = player == null ? null : player.getUUID();
        List<String> own = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (WaNetwork network : NetworkSavedData.get(context.getSource().getServer()).networks()) {
            (network.owner().equals(self) ? own : others).add(network.name());
        }
        // Own names come before the others in the list handed to the builder, which keeps only the
        // names matching the text typed so far.
        own.addAll(others);
        return SharedSuggestionProvider.suggest(own, builder);
    };
}
