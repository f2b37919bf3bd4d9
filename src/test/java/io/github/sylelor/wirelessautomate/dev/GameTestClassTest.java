/*
 * Runs every game test of the flow holder on a booted host, after checking that the runner finds
 * one test function per @GameTest method, and fails with one list of all failures.
 */
package io.github.sylelor.wirelessautomate.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.sylelor.wirelessautomate.gametest.FlowGameTests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestFunction;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class GameTestClassTest {
    /** J68: every @GameTest of one holder (the engine's flows) runs on the host and passes. */
    @Test
    void everyGameTestOfFlowGameTestsPasses() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        List<TestFunction> functions = GameTestRunner.testFunctions(FlowGameTests.class);
        // Counts the annotated methods by reflection, to compare with the number of functions the
        // runner found.
        long annotated = Arrays.stream(FlowGameTests.class.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(GameTest.class)).count();
        assertEquals(annotated, functions.size(), "one test function per @GameTest method");
        List<String> failed = new ArrayList<>();
        for (TestFunction fn : functions) {
            // The test name is qualified, and the part after the last dot is the method name that
            // host.gameTest takes; for example, "a.b" gives "b".
            GameTestInfo info = host.gameTest(FlowGameTests.class, fn.testName().substring(fn.testName().lastIndexOf('.') + 1));
            if (!info.hasSucceeded()) failed.add(info.getTestName() + ": " + info.getError());
        }
        // Comparing with an empty list prints every failure at once.
        assertEquals(List.of(), failed);
    }
}
