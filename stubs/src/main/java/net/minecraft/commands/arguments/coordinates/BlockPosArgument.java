// Stand-in for Minecraft's BlockPosArgument: parses "x y z" (with ~) into a block position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED = new SimpleCommandExceptionType(Component.translatable("argument.pos.unloaded"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD = new SimpleCommandExceptionType(Component.translatable("argument.pos.outofworld"));

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return getLoadedBlockPos(ctx, ctx.getSource().getLevel(), name);
    }
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> ctx, ServerLevel level, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(ctx, name);
        if (!level.hasChunkAt(pos)) throw ERROR_NOT_LOADED.create();
        if (!level.isInWorldBounds(pos)) throw ERROR_OUT_OF_WORLD.create();
        return pos;
    }
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).getBlockPos(ctx.getSource());
    }
    /**
     * Only absolute and ~ coordinates are accepted in this stub. Minecraft's argument also parses
     * input that starts with ^ as local coordinates relative to the source's facing.
     */
    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException { return WorldCoordinates.parseInt(reader); }
    @Override public Collection<String> getExamples() { return List.of("0 0 0", "~ ~ ~", "~1 ~-2 ~3"); }
}
