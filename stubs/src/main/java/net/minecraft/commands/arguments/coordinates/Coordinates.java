// Stand-in for Minecraft's Coordinates: a parsed (maybe relative) position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's interface, this one declares no getRotation method.
 */
public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);
    default BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.containing(getPosition(source)); }
    boolean isXRelative();
    boolean isYRelative();
    boolean isZRelative();
}
