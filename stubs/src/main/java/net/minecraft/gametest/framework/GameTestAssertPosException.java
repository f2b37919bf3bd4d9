// Stand-in for Minecraft's GameTestAssertPosException: a failed assertion at a position.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;

public class GameTestAssertPosException extends GameTestAssertException {
    private final BlockPos absolutePos;
    private final BlockPos relativePos;

    /**
     * The tick argument is dropped, while vanilla keeps it and adds it to the message.
     */
    public GameTestAssertPosException(String message, BlockPos absolutePos, BlockPos relativePos, long tick) {
        super(message);
        this.absolutePos = absolutePos; this.relativePos = relativePos;
    }
    @Override public String getMessage() { return super.getMessage() + " at " + absolutePos.toShortString() + " (relative: " + relativePos.toShortString() + ")"; }
    public BlockPos getAbsolutePos() { return absolutePos; }
    public BlockPos getRelativePos() { return relativePos; }
}
