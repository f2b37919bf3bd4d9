// Stand-in for Minecraft's Commands: the server's brigadier dispatcher and the literal/argument node factories.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    /**
     * The selection is ignored and the dispatcher starts empty in this stub. Minecraft's
     * constructor registers the built-in commands for that selection.
     */
    public Commands(CommandSelection selection) {}

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    public static CommandBuildContext createValidationContext(net.minecraft.core.HolderLookup.Provider registries) { return CommandBuildContext.simple(registries); }
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Parses and runs a command line; failures go to the source; returns the command's result (0 on failure). */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        return performCommand(dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source), command);
    }
    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            parse.getContext().getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }
}
