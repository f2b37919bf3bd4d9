/*
 * Checks that block entity changes in the server level reach a listener registered with
 * RemoteIndex, once the host's mixin agent has applied the mod's mixin config. The test registers
 * an anonymous RemoteListener that watches one RemoteMachine. It then places a chest at the
 * machine's position and marks the chest's block entity changed, expecting one notification for
 * each step. The listener is removed in a finally block, so the singleton index does not keep it
 * for later tests.
 */
package io.github.sylelor.wirelessautomate.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.mixin.MixinAgent;

/** The mod's mixin/LevelMixin, applied by the host's mixin agent, passes block entity changes to RemoteIndex. */
class LevelMixinTest {
    @Test
    void blockEntityChangesOnTheServerReachTheRemoteIndex() {
        // This is checked first: without the agent nothing would patch the level, and the counts
        // below would stay at zero with a less helpful message.
        assertTrue(MixinAgent.configs().contains("wirelessautomate.mixins.json"),
                "the host applies the mod's mixin config (run with the stand-in's Java agent, as mvn test does)");
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        BlockPos pos = new BlockPos(40, 64, 40);
        RemoteMachine machine = new RemoteMachine(pos, 0, null, -1);
        List<BlockState> seen = new ArrayList<>();
        RemoteListener listener = new RemoteListener() {
            @Override public Level listenerLevel() { return host.level(); }
            @Override public BlockPos listenerPos() { return BlockPos.ZERO; }
            // The machine passed back must be the same instance that was registered, not an equal
            // copy.
            @Override public void remoteMachineChanged(RemoteMachine m, BlockState state) { assertSame(machine, m); seen.add(state); }
        };
        // The listener is registered before any block is set, so the chest's creation counts as
        // the first notification.
        RemoteIndex.get().update(listener, List.of(machine));
        try {
            host.setBlock(pos, Blocks.CHEST.defaultBlockState());
            assertEquals(1, seen.size(), "placing the chest's block entity reaches RemoteIndex.blockEntityChanged");
            assertSame(Blocks.CHEST, seen.getFirst().getBlock());
            // This second notification comes from setChanged on the existing block entity, not
            // from a new placement, so the count goes from 1 to 2.
            host.level().getBlockEntity(pos).setChanged();
            assertEquals(2, seen.size(), "setChanged reaches it too");
        } finally {
            RemoteIndex.get().remove(listener);
        }
    }
}
