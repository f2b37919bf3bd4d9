// Stand-in for Minecraft's GameTestListener: told about a test's structure load, pass, fail and rerun.
package net.minecraft.gametest.framework;

public interface GameTestListener {
    void testStructureLoaded(GameTestInfo info);
    void testPassed(GameTestInfo info, GameTestRunner runner);
    void testFailed(GameTestInfo info, GameTestRunner runner);
    void testAddedForRerun(GameTestInfo oldTest, GameTestInfo newTest, GameTestRunner runner);
}
