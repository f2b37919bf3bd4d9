/*
 * Exercises the Resonator multiblock through one shared Host. build fills the 5×5×5 shell around a
 * core from ResonatorLayout. Tests then tick the server so the core can form, and act on it with
 * items, clicks, the screen and the "wa resonator" command. Other tests only run the mod's game
 * tests by class and method name through assertPassed. The tests that place blocks each use their
 * own z position at x -300, so their shells stay apart in the shared level. The render and sound
 * test reads counters that ArmilarRenderer and ArmilarSounds keep for tests.
 */
package io.github.sylelor.wirelessautomate.resonator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.client.fx.FxLightPass;
import io.github.sylelor.wirelessautomate.client.resonator.ResonatorProjection;
import io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarRenderer;
import io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarSounds;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.gametest.ResonatorCoreGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorCrystalGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorEcoGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorFatigueGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorInterferenceGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorMenuGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorPushGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorSharedWallGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorSlotGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorTunedGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorTunerGameTests;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

/** J32–J35, J61: the Resonator built, fed, opened and commanded as a player would. */
class ResonatorJobsTest {
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot("io.github.sylelor.wirelessautomate");
    }

    /** Sets every cell of the 5×5×5 shell facing south around {@code core}; returns the energy port. */
    private static BlockPos build(BlockPos core) {
        // This stays null if the layout has no energy port cell.
        BlockPos energyPort = null;
        for (int lx = 0; lx < 5; lx++) {
            for (int ly = 0; ly < 5; ly++) {
                for (int lz = 0; lz < 5; lz++) {
                    // ResonatorLayout.world maps the local cell (lx, ly, lz) to world x, y, z for
                    // a south-facing shell anchored at core.
                    int[] w = ResonatorLayout.world(ResonatorLayout.Face.SOUTH, core.getX(), core.getY(), core.getZ(), lx, ly, lz);
                    BlockPos pos = new BlockPos(w[0], w[1], w[2]);
                    Block block = switch (ResonatorLayout.expected(lx, ly, lz)) {
                        case CASING -> ModBlocks.RESONATOR_CASING.get();
                        case COLUMN -> ModBlocks.RESONATOR_COLUMN.get();
                        case CRADLE -> ModBlocks.RESONATOR_CRADLE.get();
                        case CORE -> ModBlocks.RESONANCE_CORE.get();
                        case ENERGY_PORT -> ModBlocks.RESONATOR_ENERGY_PORT.get();
                        case CRYSTAL_PORT -> ModBlocks.RESONATOR_CRYSTAL_PORT.get();
                        case TUNER -> ModBlocks.RESONATOR_TUNER.get();
                        // Cells of any other expected kind get no block and are left as they
                        // already are in the level.
                        default -> null;
                    };
                    if (block != null) {
                        host.setBlock(pos, block.defaultBlockState());
                    }
                    // If several cells were energy ports, the last one visited, in lx, ly, lz loop
                    // order, would be returned.
                    if (block == ModBlocks.RESONATOR_ENERGY_PORT.get()) {
                        energyPort = pos;
                    }
                }
            }
        }
        return energyPort;
    }

    private static ResonanceCoreBlockEntity core(BlockPos pos) {
        // The cast yields null when no block entity is present and throws when a block entity of
        // another type is.
        return (ResonanceCoreBlockEntity) host.level().getBlockEntity(pos);
    }

    private static void assertPassed(Class<?> holder, String method) {
        // A failure reports the method name together with the game test's error.
        GameTestInfo info = host.gameTest(holder, method);
        assertTrue(info.hasSucceeded(), method + ": " + info.getError());
    }

    @Test
    void j32ShellFormsAroundTheCoreAndBreaksWithAColumn() {
        BlockPos core = new BlockPos(-300, 10, 300);
        build(core);
        // Five ticks give the core time to check its shell before formed() is read, and
        // lastProblem() explains any failure.
        host.tick(5);
        assertTrue(core(core).formed(), "shell did not form: " + core(core).lastProblem());
        assertTrue(host.level().getBlockState(core).getValue(ResonatorPartBlock.FORMED));
        // The first member that is a column is picked; orElseThrow fails the test if the formed
        // shell has none.
        BlockPos column = core(core).members().stream()
                .filter(p -> host.level().getBlockState(p).is(ModBlocks.RESONATOR_COLUMN.get())).findFirst().orElseThrow();
        host.breakBlock(column);
        host.tick(5);
        // Breaking one column after five more ticks must leave the core unformed.
        assertFalse(core(core).formed());
    }

    @Test
    void j32WallSharedWithAFormedResonatorIsRefused() {
        assertPassed(ResonatorSharedWallGameTests.class, "paredeDivididaNaoMonta");
        assertPassed(ResonatorSharedWallGameTests.class, "desmontarOPrimeiroLiberaOSegundo");
    }

    @Test
    void j32EmptyHandOnALooseCoreTogglesTheProjection() {
        BlockPos core = new BlockPos(-300, 10, 330);
        host.setBlock(core, ModBlocks.RESONANCE_CORE.get().defaultBlockState());
        host.tick();
        assertFalse(ResonatorProjection.isOn());
        // Both the server player and the client player are emptied, so each side sees an empty
        // hand for the toggle.
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.minecraft().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.rightClick(core, Direction.UP);
        assertTrue(ResonatorProjection.isOn());
        // Only the core is placed, so the projection must report missing cells.
        assertFalse(ResonatorProjection.result().missing().isEmpty(), "the projection shows no missing cell");
        host.rightClick(core, Direction.UP);
        assertFalse(ResonatorProjection.isOn());
    }

    @Test
    void j33TunedCrystalAndRedstoneGenerateEnergyThatLeavesThroughThePort() {
        BlockPos core = new BlockPos(-300, 10, 360);
        BlockPos port = build(core);
        host.tick(5);
        ResonanceCoreBlockEntity be = core(core);
        assertTrue(be.formed());
        // The station and the dial are both set to 98, so the crystal inserted next is in tune.
        // The command returns 1 when it succeeds.
        be.setStationForTest(98.0);
        assertEquals(1, host.command("wa resonator " + core.getX() + " " + core.getY() + " " + core.getZ() + " dial 98"));
        host.useItemOn(new ItemStack(ModItems.SIGNAL_CRYSTAL.get()), core, Direction.UP);
        host.useItemOn(new ItemStack(Items.REDSTONE, 8), core, Direction.UP);
        // The count covers non-empty crystal slots only, so exactly one crystal was accepted.
        assertEquals(1, be.crystals().stream().filter(s -> !s.isEmpty()).count());
        assertEquals(8, be.redstone());
        host.tick(41);
        assertTrue(be.energy() > 0, "no energy generated");
        var energy = host.level().getCapability(Capabilities.EnergyStorage.BLOCK, port, Direction.EAST);
        assertNotNull(energy, "energy port exposes no FE");
        // This extract is real rather than simulated, so FE actually leaves through the port's
        // east face.
        assertTrue(energy.extractEnergy(1000, false) > 0);
        // Shift + empty hand takes the crystal back.
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // sneaking holds shift around the click, which with an empty hand takes the crystal back
        // into the main hand.
        host.sneaking(() -> host.rightClick(core, Direction.UP));
        assertTrue(host.player().getMainHandItem().is(ModItems.SIGNAL_CRYSTAL.get()));
    }

    @Test
    void j33GenerationRulesTuningCutYieldAndCatalyst() {
        assertPassed(ResonatorCoreGameTests.class, "foraDaEstacaoNaoGeraNemGasta");
        assertPassed(ResonatorCoreGameTests.class, "lapidadoRendeODobro");
        assertPassed(ResonatorCoreGameTests.class, "redstoneRecarregaOOpaco");
        assertPassed(ResonatorFatigueGameTests.class, "basicoAceitaOsDoisSemMisturar");
        assertPassed(ResonatorPushGameTests.class, "receptorAoLadoRecebeACadaTick");
        assertPassed(ResonatorPushGameTests.class, "membroDaArmilarAoLadoNaoRecebe");
        assertPassed(ResonatorInterferenceGameTests.class, "vizinhoNoRaioTiraQuinze");
        assertPassed(ResonatorEcoGameTests.class, "ecoSatura");
        assertPassed(ResonatorEcoGameTests.class, "naoUltimateRecusa");
    }

    @Test
    void j34MenuRulesDialAndAutoMode() {
        assertPassed(ResonatorMenuGameTests.class, "payloadDoDialValida");
        assertPassed(ResonatorMenuGameTests.class, "payloadDoModoSemSintonizadorRecusa");
        assertPassed(ResonatorTunerGameTests.class, "sintonizadorAndaAteMeioMhzPorPasso");
        assertPassed(ResonatorSlotGameTests.class, "trocaPorTeclaNaRedstoneNaoDuplica");
    }

    @Test
    void j34ScreenOpensOnAFormedCoreAndTheDialButtonTurnsTheServerDial() {
        BlockPos core = new BlockPos(-300, 10, 390);
        build(core);
        host.tick(5);
        ResonanceCoreBlockEntity be = core(core);
        assertTrue(be.formed());
        // The dial starts at 95, so one press of the +1 MHz button must give exactly 96.
        be.setDial(95.0);
        ResonatorScreen screen = assertInstanceOf(ResonatorScreen.class, host.openMenu(core));
        assertInstanceOf(ResonatorMenu.class, host.player().containerMenu);
        // Two ticks let the server state reach the client menu before the screen is used.
        host.tick(2);
        assertNotNull(screen.getMenu().state(), "no state reached the screen");
        // "»" (+1 MHz) sits at DIAL_BUTTONS[3] = 168, row DIAL y = 120.
        host.click(screen.getGuiLeft() + 168 + 7, screen.getGuiTop() + 120 + 7);
        host.tick(2);
        // The dial is read from the server block entity, so the click had to travel through the
        // network.
        assertEquals(96.0, be.dial(), 1e-9);
        host.closeScreen();
    }

    @Test
    void j35CrystalItemsAndRecipes() {
        assertPassed(ResonatorCrystalGameTests.class, "cristalNovoEstaCheioESemComponente");
        assertPassed(ResonatorCrystalGameTests.class, "quatroCristaisCheiosViramUmLapidado");
        assertPassed(ResonatorCrystalGameTests.class, "cristalGastoOuOpacoNaoViraLapidado");
        assertPassed(ResonatorTunedGameTests.class, "refazerRachado");
    }

    @Test
    void j36FormedArmilarPlaysTheAssembleSoundAndDrawsItsScene() {
        BlockPos core = new BlockPos(-300, 10, 450);
        // The counter is read before building, so the later check sees an increase, whatever
        // earlier tests played.
        int assembled = ArmilarSounds.playedForTests("ASSEMBLE");
        // The game's time packet: the host's game tests tick only the server, so the client clock lags.
        host.minecraft().level.setGameTime(host.level().getGameTime());
        build(core);
        host.useItemOn(new ItemStack(ModItems.SIGNAL_CRYSTAL.get()), core, Direction.UP);
        // Twenty ticks give the shell time to form with its crystal and play the assemble sound.
        host.tick(20);
        assertTrue(ArmilarSounds.playedForTests("ASSEMBLE") > assembled, "no assemble sound");
        var clientCore = (ResonanceCoreBlockEntity) host.minecraft().level.getBlockEntity(core);
        // The level renderer draws block entities before the translucent stage; the host's frame draws none.
        java.util.function.Consumer<RenderLevelStageEvent> drawCore = event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                new ArmilarRenderer(null).render(clientCore, 0.5F, new PoseStack(),
                        host.minecraft().renderBuffers().bufferSource(), 0xF000F0, 0);
            }
        };
        // The listener is added only for this frame and is unregistered in finally, so later
        // frames in the shared client do not draw the core again.
        NeoForge.EVENT_BUS.addListener(drawCore);
        // The game renderer puts the camera at the player's eyes; the host's frame leaves it at the origin.
        host.minecraft().gameRenderer.getMainCamera().setPosition(host.minecraft().player.getEyePosition());
        // The relighting pass reads the depth buffer through GL itself: there is no GPU here.
        FxLightPass.disabledForTests = true;
        try {
            host.renderFrame();
        } finally {
            NeoForge.EVENT_BUS.unregister(drawCore);
            FxLightPass.disabledForTests = false;
        }
        // countsForTests fills this array for the core; the test reads index 0 as the sun count.
        int[] counts = new int[2];
        assertTrue(ArmilarRenderer.countsForTests(core, counts), "the Armilar was not drawn");
        assertTrue(counts[0] >= 1, "the sun was not drawn");
        assertTrue(ArmilarRenderer.lightsForTests() >= 1, "no world light");
    }

    @Test
    void j61ResonatorCommandReadsAndSetsTheDialWithinRange() {
        BlockPos core = new BlockPos(-300, 10, 420);
        host.setBlock(core, ModBlocks.RESONANCE_CORE.get().defaultBlockState());
        String at = "wa resonator " + core.getX() + " " + core.getY() + " " + core.getZ();
        // info on a position holding a core returns 1.
        assertEquals(1, host.command(at + " info"));
        // A dial of 101.3 is accepted, and the block entity holds it to within 1e-9.
        assertEquals(1, host.command(at + " dial 101.3"));
        assertEquals(101.3, core(core).dial(), 1e-9);
        // 120 is out of range, so the command returns 0 and the dial keeps 101.3.
        assertEquals(0, host.command(at + " dial 120"));
        assertEquals(101.3, core(core).dial(), 1e-9);
        // One block above the core there is no core, so info returns 0.
        assertEquals(0, host.command("wa resonator " + core.getX() + " " + (core.getY() + 1) + " " + core.getZ() + " info"));
    }
}
