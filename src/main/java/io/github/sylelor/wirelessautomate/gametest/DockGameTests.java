/*
 * Game tests for two wireless-network hooks. The first checks NetworkManager visitors: a visitor
 * is visited, sleeps until the time its wakeAt returns, and is woken on demand by wakeVisitor. The
 * second checks that RemoteIndex passes a chest's changes to a registered listener and stops once
 * that listener is removed. Each test uses a small recording double whose counters and last-seen
 * values the assertions read.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.network.EngineVisitor;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteListener;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockGameTests {
    /**
     * Ticks the visitor asks to sleep after its first visit; the test requires the second visit to
     * come at least this late.
     */
    private static final int NAP = 10;

    /**
     * Records the times of its first three visits and steers its own schedule. After the first
     * visit it asks to wake NAP ticks later. After the second and third it asks for
     * Long.MAX_VALUE, so only wakeVisitor brings it back. A fourth visit removes it from the
     * manager. wakeAt starts at 0.
     */
    private static final class TestVisitor implements EngineVisitor {
        int visits;
        long firstAt = -1;
        long secondAt = -1;
        long thirdAt = -1;
        long wakeAt;

        @Override
        public int visit(long now) {
            this.visits++;
            if (this.visits == 1) {
                this.firstAt = now;
                this.wakeAt = now + NAP;
            } else if (this.visits == 2) {
                this.secondAt = now;
                this.wakeAt = Long.MAX_VALUE;
            } else if (this.visits == 3) {
                this.thirdAt = now;
                this.wakeAt = Long.MAX_VALUE;
            } else {
                NetworkManager.get().removeVisitor(this);
            }
            return 0;
        }

        @Override
        public long wakeAt() {
            return this.wakeAt;
        }
    }

    /**
     * Listener double that counts remoteMachineChanged calls and keeps the last machine and state,
     * so tests can check what was delivered; its level and position are what the index receives as
     * its location.
     */
    private static final class TestListener implements RemoteListener {
        private final Level level;
        private final BlockPos pos;
        int changes;
        @Nullable
        RemoteMachine lastMachine;
        @Nullable
        BlockState lastState;

        TestListener(Level level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        @Override
        public Level listenerLevel() {
            return this.level;
        }

        @Override
        public BlockPos listenerPos() {
            return this.pos;
        }

        @Override
        public void remoteMachineChanged(RemoteMachine machine, @Nullable BlockState state) {
            this.changes++;
            this.lastMachine = machine;
            this.lastState = state;
        }
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void visitorSleepsAndWakes(GameTestHelper helper) {
        TestVisitor visitor = new TestVisitor();
        NetworkManager manager = NetworkManager.get();
        manager.addVisitor(visitor);
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(visitor.visits >= 1, "o visitante não foi visitado"))
            .thenWaitUntil(() -> helper.assertTrue(visitor.visits >= 2, "o visitante não acordou pelo wakeAt"))
            .thenExecute(() -> helper.assertTrue(visitor.secondAt >= visitor.firstAt + NAP,
                "visitado dormindo: " + visitor.firstAt + " e " + visitor.secondAt))
            .thenIdle(NAP + 5)
            .thenExecute(() -> {
                // After NAP + 5 idle ticks, a visitor asleep until Long.MAX_VALUE must still show
                // exactly 2 visits; wakeVisitor must then cause the third visit with no wakeAt
                // due.
                helper.assertTrue(visitor.visits == 2, "visitado com wakeAt no fim dos tempos: " + visitor.visits);
                manager.wakeVisitor(visitor);
            })
            .thenWaitUntil(() -> helper.assertTrue(visitor.visits >= 3, "o wakeVisitor não acordou o visitante"))
            .thenExecute(() -> {
                // The visitor is removed before success, and hasVisitor confirms it has left the
                // manager's loop.
                manager.removeVisitor(visitor);
                helper.assertFalse(manager.hasVisitor(visitor), "o visitante ficou no laço");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void remoteListenerHearsChest(GameTestHelper helper) {
        BlockPos chest = new BlockPos(2, 1, 2);
        helper.setBlock(chest, Blocks.CHEST);
        // The machine and the capability lookup both use the absolute position, since they work in
        // level coordinates rather than the test's relative ones.
        BlockPos absolute = helper.absolutePos(chest);
        TestListener listener =
            new TestListener(helper.getLevel(), helper.absolutePos(new BlockPos(0, 1, 0)));
        RemoteMachine machine = new RemoteMachine(absolute, 0, null, 0);
        RemoteIndex index = RemoteIndex.get();
        // One-slot array so the lambda can reset the change-count baseline twice.
        int[] before = new int[1];
        helper.startSequence()
            .thenExecute(() -> {
                IItemHandler handler = helper.getLevel().getCapability(
                    Capabilities.ItemHandler.BLOCK, absolute, Direction.UP);
                // Checked before handler is used below, so a missing capability fails with a
                // message instead of a NullPointerException.
                helper.assertTrue(handler != null, "baú sem IItemHandler");
                // Registers the listener as owner of the single machine at the chest. It must then
                // be found by isIndexed and listenersAt but not by routersAt, since TestListener
                // is not a router.
                index.update(listener, List.of(machine));
                try {
                    helper.assertTrue(index.isIndexed(listener, absolute), "o dono não entrou no índice");
                    helper.assertTrue(index.listenersAt(helper.getLevel(), absolute).contains(listener), "listenersAt sem o dono");
                    helper.assertTrue(index.routersAt(helper.getLevel(), absolute).isEmpty(), "routersAt devolveu um dono que não é roteador");
                    before[0] = listener.changes;
                    // Inserting 3 cobblestone through the block capability must notify the
                    // listener with the very same machine instance (compared by reference) and a
                    // chest block state.
                    handler.insertItem(0, new ItemStack(Items.COBBLESTONE, 3), false);
                    helper.assertTrue(listener.changes > before[0], "o setChanged do baú não chegou ao dono");
                    helper.assertTrue(listener.lastMachine == machine, "aviso com outra máquina");
                    helper.assertTrue(listener.lastState != null && listener.lastState.is(Blocks.CHEST), "aviso sem o estado do baú");
                } finally {
                    // Runs even when an assertion throws, so a failed check does not leave the
                    // listener in the index.
                    index.remove(listener);
                }
                helper.assertFalse(index.isIndexed(listener, absolute), "o dono ficou no índice");
                before[0] = listener.changes;
                // Slot 1 is still empty, so this insert changes the chest too; the count must stay
                // at the baseline taken after removal.
                handler.insertItem(1, new ItemStack(Items.COBBLESTONE, 3), false);
                helper.assertTrue(listener.changes == before[0], "aviso depois de sair do índice");
            })
            .thenSucceed();
    }

}
