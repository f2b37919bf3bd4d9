/*
 * Drives the crystal repairer as a player and its automation would. The first test places the
 * repairer and opens its screen. It then pushes a cracked crystal, a feed of crystals and energy
 * through the block capabilities on the north face, ticks the server past the repair time and
 * pulls the result from the output. The tests use slot 0 as the input, slot 8 as the feed and slot
 * 9 as the output. The second test runs the mod's repairer game tests by name and fails with the
 * name and error of the first one that does not pass.
 */
package io.github.sylelor.wirelessautomate.repairer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.client.repairer.RepairerScreen;
import io.github.sylelor.wirelessautomate.gametest.RepairerEngineGameTests;
import io.github.sylelor.wirelessautomate.gametest.RepairerMenuGameTests;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** J37: the crystal repairer fed by pipes and a cable, opened by the player. */
class RepairerJobsTest {
    private final Host host = Host.boot("io.github.sylelor.wirelessautomate");

    @Test
    void j37CrackedCrystalComesOutWholeAfterTheRepairTime() {
        BlockPos pos = new BlockPos(-330, 10, 300);
        host.place(pos, ModItems.CRYSTAL_REPAIRER.get());
        RepairerBlockEntity repairer = assertInstanceOf(RepairerBlockEntity.class, host.level().getBlockEntity(pos));
        assertInstanceOf(RepairerScreen.class, host.openMenu(pos));
        assertInstanceOf(RepairerMenu.class, host.player().containerMenu);

        // Both handlers are taken from the same north face, as a pipe and a cable on that side
        // would see them.
        var items = host.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH);
        var energy = host.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH);
        ItemStack cracked = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        // A charge of 0 and an integrity of 0 make the stack that the input must accept as
        // cracked.
        SignalCrystalItem.setCharge(cracked, 0);
        SignalCrystalItem.setIntegrity(cracked, 0);
        assertTrue(items.insertItem(0, cracked, false).isEmpty(), "the input refused the cracked crystal");
        // The feed gets exactly Config.recastCrystals() crystals, and all of them must be accepted
        // with nothing left over.
        assertTrue(items.insertItem(8, new ItemStack(ModItems.SIGNAL_CRYSTAL.get(), Config.recastCrystals()), false).isEmpty(),
                "the feed refused signal crystals");
        // Offering Integer.MAX_VALUE lets the buffer take as much as it can hold. The simulated
        // extract that follows must return 0, which shows the repairer only takes energy in.
        assertTrue(energy.receiveEnergy(Integer.MAX_VALUE, false) > 0, "no energy accepted");
        assertEquals(0, energy.extractEnergy(1000, true), "the repairer gave energy back");
        host.tick(2);
        assertTrue(repairer.running(0), "line 0 did not start");
        assertTrue(items.extractItem(0, 1, false).isEmpty(), "a locked input came out");
        // Five ticks beyond Config.repairTicks() give room for the start delay; the cast assumes
        // the configured value fits in an int.
        host.tick((int) Config.repairTicks() + 5);
        ItemStack out = items.extractItem(9, 1, false);
        assertTrue(out.is(ModItems.SIGNAL_CRYSTAL.get()) && SignalCrystalItem.isFull(out)
                && !SignalCrystalItem.isCracked(out), "no whole crystal in the output: " + out);
        host.closeScreen();
    }

    @Test
    void j37RulesCostEightLinesFullOutputAndLockedInputs() {
        // Each engine game test runs in turn, and a failure names the test and its error.
        for (String t : new String[] {"semEnergiaNaoComeca", "oitoLinhasEmParalelo", "saidaCheiaTravaEDestravaAoEsvaziar",
                "linhaTravadaProtegeAEntrada", "custoPorTipo"}) {
            GameTestInfo info = host.gameTest(RepairerEngineGameTests.class, t);
            assertTrue(info.hasSucceeded(), t + ": " + info.getError());
        }
        GameTestInfo info = host.gameTest(RepairerMenuGameTests.class, "rachadoEmReparoNaoSai");
        assertTrue(info.hasSucceeded(), "rachadoEmReparoNaoSai: " + info.getError());
    }
}
