// Stand-in for Minecraft's GameTestSequence: tick-driven steps (wait until, idle, execute, succeed).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class GameTestSequence {
    private final GameTestInfo parent;
    private final List<Step> steps = new ArrayList<>();
    private int index;
    private long stepStart = -1;
    private boolean finished;

    private record Step(int kind, int ticks, Runnable action) {}
    private static final int WAIT_UNTIL = 0, IDLE = 1, EXECUTE = 2, EXECUTE_FOR = 3, WAIT_UNTIL_FOR = 4;

    GameTestSequence(GameTestInfo parent) { this.parent = parent; }

    public GameTestSequence thenWaitUntil(Runnable condition) { steps.add(new Step(WAIT_UNTIL, 0, condition)); return this; }
    public GameTestSequence thenWaitUntil(long ticks, Runnable condition) { steps.add(new Step(WAIT_UNTIL_FOR, (int) ticks, condition)); return this; }
    public GameTestSequence thenIdle(int ticks) { steps.add(new Step(IDLE, ticks, () -> {})); return this; }
    public GameTestSequence thenExecute(Runnable action) { steps.add(new Step(EXECUTE, 0, action)); return this; }
    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) { thenIdle(ticks); return thenExecute(action); }
    public GameTestSequence thenExecuteFor(int ticks, Runnable action) { steps.add(new Step(EXECUTE_FOR, ticks, action)); return this; }
    public void thenSucceed() { steps.add(new Step(EXECUTE, 0, parent::succeed)); }
    public void thenFail(Supplier<Exception> error) { steps.add(new Step(EXECUTE, 0, () -> parent.fail(error.get()))); }

    /** Advances as far as possible this tick; GameTestAssertExceptions in waits mean "not yet", elsewhere they fail the test. */
    void tick(long tick) {
        while (!finished && index < steps.size() && !parent.isDone()) {
            Step s = steps.get(index);
            if (stepStart < 0) stepStart = tick;
            long elapsed = tick - stepStart;
            switch (s.kind) {
                case WAIT_UNTIL, WAIT_UNTIL_FOR -> {
                    try { s.action.run(); }
                    catch (GameTestAssertException e) {
                        // Here a timed wait passes as soon as its condition holds, and it rethrows
                        // only once at least the given ticks have gone by; Minecraft's timed wait
                        // instead fails the test if the condition first holds on any tick other
                        // than the expected one.
                        if (s.kind == WAIT_UNTIL_FOR && elapsed >= s.ticks) throw e;
                        return;
                    }
                }
                case IDLE -> { if (elapsed < s.ticks) return; }
                case EXECUTE -> s.action.run();
                case EXECUTE_FOR -> { if (elapsed < s.ticks) { s.action.run(); return; } }
                default -> {}
            }
            index++;
            stepStart = -1;
        }
        if (index >= steps.size()) finished = true;
    }
    boolean isFinished() { return finished; }
}
