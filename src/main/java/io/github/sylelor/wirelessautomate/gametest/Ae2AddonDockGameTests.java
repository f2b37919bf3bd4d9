/*
 * Runs the AE2 dock game tests against providers and crafting CPU blocks from the ExtendedAE and
 * Advanced AE addons. Each test first checks that the AE2 run is enabled and that its addon is
 * loaded, and passes at once when it is not. Otherwise it hands a provider block and a CPU block
 * to the shared Ae2DockGameTests.orderEndsInNetwork routine, along with the expected CPU class
 * name.
 */
package io.github.sylelor.wirelessautomate.gametest;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// Testes da doca com os provedores e CPUs dos addons do AE2 (ExtendedAE e Advanced AE).
@GameTestHolder("wirelessautomate_ae2")
@PrefixGameTestTemplate(false)
public final class Ae2AddonDockGameTests {
    private Ae2AddonDockGameTests() {}

    /**
     * True only when the AE2 run is enabled and the given mod id is loaded.
     */
    private static boolean enabled(String mod) {
        return Ae2DockGameTests.enabled() && ModList.get().isLoaded(mod);
    }

    /**
     * An unknown id comes back as air from the defaulted block registry, which is why callers
     * compare the result with Blocks.AIR.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    @GameTest(template = "empty")
    public static void addonsAreLoaded(GameTestHelper helper) {
        if (!Ae2DockGameTests.enabled()) {
            helper.succeed();
            return;
        }

        // Only reached in the AE2 run, where both addons must be present, so a missing addon is a
        // failure rather than a skip.
        helper.assertTrue(ModList.get().isLoaded("extendedae"),
                "o ExtendedAE não carregou na run do AE2");
        helper.assertTrue(ModList.get().isLoaded("advanced_ae"),
                "o Advanced AE não carregou na run do AE2");

        for (var id : new String[] {
                "extendedae:ex_pattern_provider",
                "advanced_ae:adv_pattern_provider",
                "advanced_ae:quantum_core"}) {
            helper.assertTrue(block(id) != Blocks.AIR, "sem " + id + " no registro");
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void extendedProviderDelivers(GameTestHelper helper) {
        if (!enabled("extendedae")) {
            helper.succeed();
            return;
        }

        Ae2DockGameTests.orderEndsInNetwork(helper,
                block("extendedae:ex_pattern_provider"),
                Ae2DockGameTests.ae2("1k_crafting_storage"), 3, "CraftingCPU");
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void advancedProviderDelivers(GameTestHelper helper) {
        if (!enabled("advanced_ae")) {
            helper.succeed();
            return;
        }

        Ae2DockGameTests.orderEndsInNetwork(helper,
                block("advanced_ae:adv_pattern_provider"),
                Ae2DockGameTests.ae2("1k_crafting_storage"), 3, "CraftingCPU");
    }

    /**
     * Uses plain AE2 provider and interface blocks but expects an AdvCraftingCPU. The only addon
     * block involved is the quantum core placed at the end.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void quantumCpuCountsTheDirectReturn(GameTestHelper helper) {
        if (!enabled("advanced_ae")) {
            helper.succeed();
            return;
        }

        Ae2DockGameTests.orderEndsInNetwork(helper,
                Ae2DockGameTests.ae2("pattern_provider"),
                Ae2DockGameTests.ae2("interface"), 3, "AdvCraftingCPU");
        // Placed after the shared routine has been called, one block above the test's energy
        // position.
        helper.setBlock(Ae2DockGameTests.ENERGY.above(),
                block("advanced_ae:quantum_core"));
    }
}
