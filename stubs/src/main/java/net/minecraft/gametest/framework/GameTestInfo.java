// Stand-in for Minecraft's GameTestInfo: one running test on an area of a level, ticked by the server.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class GameTestInfo implements MinecraftServer.TickListener {
    private final TestFunction testFunction;
    private final ServerLevel level;
    private final BlockPos origin;
    private final int size;
    private final List<GameTestListener> listeners = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Runnable> onEachTick = new ArrayList<>();
    private final List<long[]> delayedAt = new ArrayList<>();
    private final List<Runnable> delayedRuns = new ArrayList<>();
    @Nullable private GameTestRunner runner;
    private long tickCount = -1;
    private boolean started;
    private boolean done;
    @Nullable private Throwable error;

    public GameTestInfo(TestFunction testFunction, ServerLevel level, BlockPos origin, int size) {
        this.testFunction = testFunction; this.level = level; this.origin = origin.immutable(); this.size = size;
    }

    public void addListener(GameTestListener l) { listeners.add(l); }
    public ServerLevel getLevel() { return level; }
    public BlockPos getStructureBlockPos() { return origin; }
    public BlockPos getTestOrigin() { return origin; }
    public AABB getStructureBounds() { return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + size, origin.getY() + size, origin.getZ() + size); }
    public TestFunction getTestFunction() { return testFunction; }
    public String getTestName() { return testFunction.testName(); }
    public String getStructureName() { return testFunction.structureName(); }
    public long getTick() { return Math.max(0, tickCount); }
    public int getTimeoutTicks() { return testFunction.maxTicks(); }
    public boolean isDone() { return done; }
    public boolean isStarted() { return started; }
    public boolean hasSucceeded() { return done && error == null; }
    public boolean hasFailed() { return error != null; }
    public boolean isRequired() { return testFunction.required(); }
    @Nullable public Throwable getError() { return error; }

    /** Clears the area, registers with the server tick and runs setup; the body runs after the setup ticks. */
    public void startTest(GameTestRunner runner) {
        this.runner = runner;
        level.addAreaTicket(chunkFrom(), chunkTo(), 1);
        // Minecraft places the test's structure template at this spot. This stub places no
        // structure: it only turns every non-air block to air, from one block below and behind
        // origin up to origin plus size on each axis.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-1, -1, -1), origin.offset(size, size, size))) {
            if (!level.getBlockState(p).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2 | 16);
        }
        for (GameTestListener l : List.copyOf(listeners)) l.testStructureLoaded(this);
        level.getServer().addTickListener(this);
        tickCount = 0;
    }
    @Override public void levelPost(ServerLevel l) { if (l == level) tick(); }

    void onEachTick(Runnable r) { onEachTick.add(r); }
    void runAtTick(long tick, Runnable r) { delayedAt.add(new long[] {tick}); delayedRuns.add(r); }
    GameTestSequence createSequence() { GameTestSequence s = new GameTestSequence(this); sequences.add(s); return s; }

    public void tick() {
        if (done) return;
        try {
            if (!started) {
                if (tickCount >= testFunction.setupTicks()) {
                    started = true;
                    testFunction.run(new GameTestHelper(this));
                }
            } else {
                for (int i = 0; i < delayedAt.size() && !done; i++) {
                    if (delayedAt.get(i)[0] == tickCount) delayedRuns.get(i).run();
                }
                for (Runnable r : List.copyOf(onEachTick)) { if (done) break; r.run(); }
                for (GameTestSequence s : List.copyOf(sequences)) { if (done) break; s.tick(tickCount); }
            }
            if (!done && tickCount >= testFunction.maxTicks() + testFunction.setupTicks()) {
                fail(new GameTestTimeoutException("Didn't succeed or fail within " + testFunction.maxTicks() + " ticks"));
            }
        } catch (Throwable t) {
            fail(t);
        }
        tickCount++;
    }

    public void succeed() {
        if (done) return;
        finish();
        for (GameTestListener l : List.copyOf(listeners)) l.testPassed(this, runner);
    }
    public void fail(Throwable t) {
        if (done) return;
        error = t;
        finish();
        for (GameTestListener l : List.copyOf(listeners)) l.testFailed(this, runner);
    }
    private net.minecraft.world.level.ChunkPos chunkFrom() { return new net.minecraft.world.level.ChunkPos(origin.offset(-1, 0, -1)); }
    private net.minecraft.world.level.ChunkPos chunkTo() { return new net.minecraft.world.level.ChunkPos(origin.offset(size + 1, 0, size + 1)); }
    private void finish() {
        done = true;
        if (runner != null) level.addAreaTicket(chunkFrom(), chunkTo(), -1);
        level.getServer().removeTickListener(this);
    }
    @Override public String toString() { return getTestName(); }
}
