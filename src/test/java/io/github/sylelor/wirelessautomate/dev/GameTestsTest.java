/*
 * Scans every class the host loads for @GameTestHolder and checks that each test function uses one
 * of the mod's empty structures. It then checks that at least a thousand test functions exist.
 * Last, it runs one named test from each of ten holders and reports all failures together.
 */
package io.github.sylelor.wirelessautomate.dev;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.gametest.ConfiguratorTunerGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockGameTests;
import io.github.sylelor.wirelessautomate.gametest.FlowGameTests;
import io.github.sylelor.wirelessautomate.gametest.LinkerOpenGameTests;
import io.github.sylelor.wirelessautomate.gametest.RepairerGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorFormationGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeUpgradeGameTests;
import io.github.sylelor.wirelessautomate.gametest.StorageSlotGameTests;
import io.github.sylelor.wirelessautomate.gametest.TierUpgradeGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvBlockGameTests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.neoforge.gametest.GameTestHolder;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class GameTestsTest {
    /** J68: the holders are found under the mod's namespace on the shared templates, and a test of each area passes. */
    @Test
    void holdersAreFoundAndOneTestPerAreaPasses() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        int count = 0;
        for (Class<?> c : host.classes()) {
            if (c.isAnnotationPresent(GameTestHolder.class)) {
                for (TestFunction fn : GameTestRunner.testFunctions(c)) {
                    // Accepts the namespace wirelessautomate plus any "_"-joined lowercase parts,
                    // with path empty, empty7 or empty11. For example, "wirelessautomate_x:empty7"
                    // passes and "other:empty" fails.
                    assertTrue(fn.structureName().matches("wirelessautomate(_[a-z0-9]+)*:empty(7|11)?"), fn.testName() + " " + fn.structureName());
                    count++;
                }
            }
        }
        // A floor on the total: holders whose tests go unregistered lower the count and fail here.
        assertTrue(count >= 1000, count + " game tests");

        List<String> failed = new ArrayList<>();
        // Pairs of holder class and method name, one per area; failures are collected instead of
        // thrown, so one run lists them all.
        Object[][] picks = {
            {FlowGameTests.class, "itemsExtractToInsertCountBothSides"},
            {StorageSlotGameTests.class, "exhaustedSlotDoesNotTakeTheNextType"},
            {RangeUpgradeGameTests.class, "rangeUpgradeSavedAndReloaded"},
            {LinkerOpenGameTests.class, "singleRemoteRouterOpensOnTheMachine"},
            {ConfiguratorTunerGameTests.class, "furnaceProposalThenSecondClickApplies"},
            {TierUpgradeGameTests.class, "cardWithOriginOnClick"},
            {DockGameTests.class, "visitorSleepsAndWakes"},
            {ResonatorFormationGameTests.class, "armilarMontaDeFrenteParaOSul"},
            {RepairerGameTests.class, "soAsSaidasSaem"},
            {TvBlockGameTests.class, "nbtGuardaTudo"},
        };
        for (Object[] p : picks) {
            GameTestInfo info = host.gameTest((Class<?>) p[0], (String) p[1]);
            if (!info.hasSucceeded()) failed.add(info.getTestName() + ": " + info.getError());
        }
        assertTrue(failed.isEmpty(), failed.toString());
    }
}
