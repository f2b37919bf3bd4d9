package io.github.sylelor.wirelessautomate.range;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Something that observes blocks in the world through {@link RemoteMachine} definitions
 * registered with {@link RemoteIndex}.
 */
public interface RemoteListener {
	/** The level this listener lives in, or null while it is not in a world. */
	@Nullable
	Level listenerLevel();

	/**
	 * RemoteIndex never reads this. It matches listeners by reference identity, not by equals or
	 * position.
	 */
	BlockPos listenerPos();

	/** Called with the block state at {@code machine.pos()}, or null if it could not be read. */
	void remoteMachineChanged(RemoteMachine machine, @Nullable BlockState state);
}
