// Stand-in for Minecraft's TestFunction: a named test body with its template, timeout and setup ticks.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

public record TestFunction(String batchName, String testName, String structureName, int maxTicks, long setupTicks, boolean required,
                           boolean manualOnly, int maxAttempts, int requiredSuccesses, boolean skyAccess, Consumer<GameTestHelper> function) {
    public TestFunction(String batch, String name, String structure, int maxTicks, long setupTicks, boolean required, Consumer<GameTestHelper> function) {
        this(batch, name, structure, maxTicks, setupTicks, required, false, 1, 1, false, function);
    }
    public void run(GameTestHelper helper) { function.accept(helper); }
    public String getTestName() { return testName; }
    public String getStructureName() { return structureName; }
    public int getMaxTicks() { return maxTicks; }
    public String getBatchName() { return batchName; }
    public long getSetupTicks() { return setupTicks; }
    public boolean isRequired() { return required; }
    @Override public String toString() { return testName; }
}
