/*
 * Builds the client-side end-to-end steps for the resonator: a five-block Armilar is built beside
 * the player in stages, and each stage checks the projection counts, camera aim, formation, the
 * core screen and screenshots. Every step is a DevEndToEnd.Step made of an action, a polled
 * condition and a failure description. The steps share one-element arrays for the origin, the
 * return position and the rotation, because these values are only known once the first step runs.
 * The helpers place and clear blocks on the integrated server, fly the camera and read the action
 * bar. frameTimeStep and restoreMeasure save the vsync and frame-limit options, change them for a
 * measurement, and put them back afterwards.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.FrameClock;
import io.github.sylelor.wirelessautomate.client.resonator.ResonatorProjection;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBlueprint;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static step builders and world helpers only; the private constructor stops any instance, and the
 * mutable statics are shared across every step built here.
 */
public final class E2eResonatorSteps {

    /**
     * Expected part grid for a south-facing Armilar, indexed [x][y][z] from the origin corner;
     * every loop below walks it as 5×5×5.
     */
    private static final ResonatorLayout.Part[][][] ARMILAR =
            ResonatorBlueprint.expected(ResonatorLayout.Face.SOUTH);

    /**
     * Offset from the origin where dirt stands in for a casing during the half-built stages, so
     * the projection reports exactly one wrong block.
     */
    private static final int[] DIRT = {4, 1, 4};
    /**
     * Offset of the one Column left out of the loose placement and added at the end to complete
     * the structure.
     */
    private static final int[] MISSING_COLUMN = {3, 2, 3};
    /**
     * True while a frame-time measurement has changed the options, so savedVsync and savedLimit
     * are captured only once and restored only once.
     */
    private static boolean measuring;
    private static boolean savedVsync;
    private static int savedLimit;
    /**
     * Translation key that the action bar must show after the core is clicked; overlayKey returns
     * keys in this form.
     */
    private static final String HINT = "block.wirelessautomate.resonance_core.projection.hint";
    /**
     * Camera foot positions in blocks relative to the origin; the camera steps aim at CENTER
     * unless another target is given.
     */
    static final double[] SIDE_VIEW = {5.8, 2.8, 7.0};
    static final double[] FRONT_VIEW = {2.5, 2.3, 9.5};
    static final double[] CLOSE_VIEW = {2.5, 2.18, 3.65};
    /**
     * Default aim point, the middle of the 5×5 footprint about two blocks up.
     */
    private static final double[] CENTER = {2.5, 2.3, 2.5};
    /**
     * Top-down shot: the feet are 6 blocks above the centre, looking at TOP_TARGET near the floor.
     */
    private static final double[] TOP_VIEW = {2.5, 6.0, 2.5};
    private static final double[] TOP_TARGET = {2.5, 0.5, 2.4};

    private E2eResonatorSteps() {}

    /**
     * Appends the whole resonator scenario in run order; later steps rely on the origin set by the
     * first step and on the structure left by earlier ones, so the order of these adds matters.
     */
    static void resonatorSteps(List<DevEndToEnd.Step> steps) {
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // Held in arrays so the lambdas can fill them in when the first step runs and read them in
        // later steps; they are still empty when the list is built.
        BlockPos[] origin = new BlockPos[1];
        Vec3[] back = new Vec3[1];
        float[] backRot = new float[2];

        steps.add(new DevEndToEnd.Step("Ressonador: Armilar pela metade", 20000,
                () -> {
                    // Yaw, pitch and position are saved before any camera move so the cleanup step
                    // can teleport the player back exactly.
                    backRot[0] = Minecraft.getInstance().player.getYRot();
                    backRot[1] = Minecraft.getInstance().player.getXRot();
                    back[0] = Minecraft.getInstance().player.position();
                    // Shows the GUI and releases sneak, because an earlier suite may have left
                    // them changed; sneaking would change what the core click does.
                    Minecraft.getInstance().options.hideGui = false;
                    Minecraft.getInstance().options.keyShift.setDown(false);
                    E2eWorld.onServer(server -> {
                        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                        ServerLevel level = player.serverLevel();
                        // Builds the structure 12 blocks east and 14 blocks north of the player,
                        // away from where the player stands.
                        origin[0] = player.blockPosition().offset(12, 0, -14);
                        player.setItemInHand(
                                net.minecraft.world.InteractionHand.MAIN_HAND,
                                net.minecraft.world.item.ItemStack.EMPTY);
                        // The area is cleared before placing, so blocks or items left by an
                        // earlier run cannot change the projection counts.
                        clear(level, origin[0]);
                        // First pass, half=true: only the core and the casings apart from the DIRT
                        // cell.
                        place(level, origin[0], true, false);
                        // Dirt in the DIRT cell is the one block the projection must count as
                        // wrong in both counting steps.
                        level.setBlockAndUpdate(origin[0].offset(DIRT[0], DIRT[1], DIRT[2]),
                                Blocks.DIRT.defaultBlockState());
                        return null;
                    });
                },
                () -> {
                    var level = Minecraft.getInstance().level;
                    // Polls the client level, not the server, so the step ends only after the
                    // block updates have reached the client.
                    return level.getBlockState(core(origin[0])).getBlock() instanceof ResonanceCoreBlock
                            && level.getBlockState(origin[0].offset(DIRT[0], DIRT[1], DIRT[2]))
                                    .is(Blocks.DIRT)
                            && Minecraft.getInstance().player.getMainHandItem().isEmpty();
                },
                () -> "Núcleo e terra no cliente, mão "
                        + Minecraft.getInstance().player.getMainHandItem()));

        // Side view aimed at CENTER, so the core is in reach and in frame for the click and the
        // screenshot.
        steps.add(camera("Ressonador: câmera", playerId, () -> origin[0], SIDE_VIEW));

        steps.add(new DevEndToEnd.Step("Ressonador: clique no Núcleo liga a projeção", 20000,
                () -> E2eUi.useOn(core(origin[0])),
                () -> ResonatorProjection.isOn() && ResonatorProjection.result() != null,
                () -> "projeção " + ResonatorProjection.isOn()));
        // Waits at least 10 ticks so the check reads the hint that remains, not a message that
        // appears only for a moment.
        steps.add(new DevEndToEnd.Step("Ressonador: a dica fica na action bar", 20000,
                () -> {},
                () -> DevEndToEnd.stepTicks >= 10 && HINT.equals(overlayKey()),
                () -> "action bar com " + overlayKey()));
        // Waits 50 ticks for the projection to update, then requires the exact counts for the
        // half-built state: one wrong block (the dirt) and 8 Columns, 2 Cradles, one of each port
        // and one Tuner missing.
        steps.add(new DevEndToEnd.Step("Ressonador: contagem da projeção", 20000,
                () -> {},
                () -> {
                    var result = ResonatorProjection.result();
                    // Map.equals compares the whole map, so an extra part type or a count that is
                    // off by one fails the step.
                    return DevEndToEnd.stepTicks >= 50 && result != null
                            && result.wrong() == 1
                            && result.missing().equals(Map.of(
                                    ResonatorLayout.Part.COLUMN, 8,
                                    ResonatorLayout.Part.CRADLE, 2,
                                    ResonatorLayout.Part.ENERGY_PORT, 1,
                                    ResonatorLayout.Part.CRYSTAL_PORT, 1,
                                    ResonatorLayout.Part.TUNER, 1));
                },
                () -> {
                    var result = ResonatorProjection.result();
                    return result == null ? "sem projeção"
                            : "faltam " + result.missing() + ", errados " + result.wrong();
                }));

        steps.add(DevEndToEnd.capture("armilar-projecao"));

        // Second pass places the rest of the parts loosely but keeps out the MISSING_COLUMN cell,
        // so of the 8 missing Columns 7 are placed and the count drops to one.
        steps.add(new DevEndToEnd.Step("Ressonador: Armilar solta, com a terra e sem uma Coluna", 20000,
                () -> E2eWorld.onServer(server -> {
                    // half=false, skipColumn=true: every non-air part for which halfBuilt is
                    // false, apart from the Column at MISSING_COLUMN.
                    place(server.overworld(), origin[0], false, true);
                    return null;
                }),
                () -> {
                    var result = ResonatorProjection.result();
                    // Waits 12 ticks for the projection to recount; the dirt must still be counted
                    // as wrong.
                    return DevEndToEnd.stepTicks >= 12 && result != null
                            && result.wrong() == 1
                            && result.missing().equals(Map.of(ResonatorLayout.Part.COLUMN, 1));
                },
                () -> {
                    var result = ResonatorProjection.result();
                    return result == null ? "sem projeção"
                            : "faltam " + result.missing() + ", errados " + result.wrong();
                }));

        steps.add(DevEndToEnd.capture("armilar-solta-lado"));
        steps.add(camera("Ressonador: câmera de frente", playerId, () -> origin[0], FRONT_VIEW));
        steps.add(DevEndToEnd.wait("a câmera chegar", 10));
        steps.add(DevEndToEnd.capture("armilar-solta-frente"));
        steps.add(camera("Ressonador: câmera de lado", playerId, () -> origin[0], SIDE_VIEW));

        // tira a terra e põe a Coluna que faltava
        steps.add(new DevEndToEnd.Step("Ressonador: completar monta e desliga a projeção", 20000,
                () -> E2eWorld.onServer(server -> {
                    // The dirt is removed before the last Column is placed, so the final placement
                    // meets a complete, clean grid and the core can form.
                    ServerLevel level = server.overworld();
                    level.setBlockAndUpdate(origin[0].offset(DIRT[0], DIRT[1], DIRT[2]),
                            Blocks.AIR.defaultBlockState());
                    level.setBlockAndUpdate(
                            origin[0].offset(MISSING_COLUMN[0], MISSING_COLUMN[1], MISSING_COLUMN[2]),
                            looseState(ResonatorLayout.Part.COLUMN, MISSING_COLUMN[0],
                                    MISSING_COLUMN[1], MISSING_COLUMN[2], RouterTier.ELITE));
                    return null;
                }),
                () -> {
                    // Passes only when the client sees FORMED on the core and the projection has
                    // switched itself off.
                    var state = Minecraft.getInstance().level.getBlockState(core(origin[0]));
                    return state.getBlock() instanceof ResonanceCoreBlock
                            && state.getValue(ResonatorPartBlock.FORMED)
                            && !ResonatorProjection.isOn();
                },
                () -> "Núcleo " + Minecraft.getInstance().level.getBlockState(core(origin[0]))
                        + ", projeção " + ResonatorProjection.isOn()));
        steps.add(DevEndToEnd.wait("Ressonador montado", 10));
        steps.add(DevEndToEnd.capture("armilar-formada-lado"));
        steps.add(camera("Ressonador: câmera de frente, montado", playerId, () -> origin[0], FRONT_VIEW));
        steps.add(DevEndToEnd.wait("a câmera chegar", 10));
        steps.add(DevEndToEnd.capture("armilar-formada-frente"));

        // The selection and top-view steps need the formed structure and run before the screen
        // steps change the core's contents.
        selectionSteps(steps, playerId, origin);
        topSteps(steps, playerId, origin);

        // Runs before the other suites' screen and chamber steps because it loads the crystals and
        // redstone into the core.
        screenSteps(steps, origin);
        E2eResonatorScreenSteps.screenSteps(steps, playerId, origin);
        E2eArmilarRenderSteps.chamberSteps(steps, playerId, origin);

        // tudo fora, até o Núcleo, e o jogador volta para onde estava
        steps.add(new DevEndToEnd.Step("Ressonador: limpar", 20000,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    clear(player.serverLevel(), origin[0]);
                    // Turns off the flight set by the camera steps before the player is sent back.
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                    // Returns the player to the position and rotation saved in the first step; the
                    // check accepts being within 0.5 block of it.
                    player.teleportTo(player.serverLevel(),
                            back[0].x, back[0].y, back[0].z, backRot[0], backRot[1]);
                    return null;
                }),
                () -> Minecraft.getInstance().level.getBlockState(core(origin[0])).isAir()
                        && Minecraft.getInstance().player.position()
                                .distanceTo(back[0]) < 0.5,
                () -> "jogador em " + Minecraft.getInstance().player.position()));
    }

    /**
     * Two aim checks, the corner casing at (0,0,0) and the Column at (1,1,1), then back to the
     * side view for the later steps.
     */
    private static void selectionSteps(List<DevEndToEnd.Step> steps, UUID playerId,
            BlockPos[] origin) {
        // Feet outside the corner, looking at the near face of the casing at the origin.
        aim(steps, playerId, origin, "armilar-selecao", new double[] {-1.6, 1.3, -1.6},
                new double[] {0.9, 0.5, 0.5}, new int[] {0, 0, 0}, ModBlocks.RESONATOR_CASING.get());
        // Looks across the corner casing at the Column one block in on each axis, so the hit must
        // fall on the Column and not the casing.
        aim(steps, playerId, origin, "armilar-selecao-coluna", new double[] {-1.6, 1.4, -1.6},
                new double[] {1.12, 1.5, 1.12}, new int[] {1, 1, 1}, ModBlocks.RESONATOR_COLUMN.get());
        steps.add(camera("Ressonador: câmera de lado, depois da seleção", playerId, () -> origin[0], SIDE_VIEW));
    }

    // posiciona a câmera, espera a mira cair no bloco esperado e tira a foto
    private static void aim(List<DevEndToEnd.Step> steps, UUID playerId, BlockPos[] origin,
            String name, double[] feet, double[] target, int[] block, Block expected) {
        steps.add(camera("Ressonador: câmera, " + name, playerId, () -> origin[0], feet, target));
        // Waits 10 ticks after the move, then requires the client's crosshair hit to be on exactly
        // that block and that block to be the expected type.
        steps.add(new DevEndToEnd.Step("Ressonador: a mira cai em " + name, 20000,
                () -> {}, () -> {
                    var mc = Minecraft.getInstance();
                    return DevEndToEnd.stepTicks >= 10
                            && mc.hitResult instanceof BlockHitResult hit
                            && hit.getType() == HitResult.Type.BLOCK
                            && hit.getBlockPos().equals(origin[0].offset(block[0], block[1], block[2]))
                            && mc.level.getBlockState(hit.getBlockPos()).is(expected);
                },
                () -> "mira em " + Minecraft.getInstance().hitResult));
        steps.add(DevEndToEnd.capture(name));
    }

    private static void topSteps(List<DevEndToEnd.Step> steps, UUID playerId, BlockPos[] origin) {
        // Hides the GUI, and with it the hand, for the top shots; the action only sets the option,
        // so the condition passes at once.
        steps.add(new DevEndToEnd.Step("Ressonador: sem a mão para as fotos de cima", 20000,
                () -> Minecraft.getInstance().options.hideGui = true, () -> true, () -> "mão escondida"));
        // Three close top views follow, over the energy-port side (x 4.5), the crystal-port side
        // (x 0.5) and the tuner side (z 0.5), each looking down from y 3.6.
        top(steps, playerId, origin, "armilar-topo", TOP_VIEW, TOP_TARGET);
        top(steps, playerId, origin, "armilar-topo-energia", new double[] {4.5, 3.6, 3.7},
                new double[] {4.5, 1.0, 2.5});
        top(steps, playerId, origin, "armilar-topo-cristais", new double[] {0.5, 3.6, 3.7},
                new double[] {0.5, 1.0, 2.5});
        top(steps, playerId, origin, "armilar-topo-sintonizador", new double[] {2.5, 3.6, 1.7},
                new double[] {2.5, 1.0, 0.5});
        // Turns the GUI back on so later screenshots look like normal play.
        steps.add(new DevEndToEnd.Step("Ressonador: a mão de volta nas fotos", 20000,
                () -> Minecraft.getInstance().options.hideGui = false, () -> true, () -> "mão"));
        steps.add(camera("Ressonador: câmera de lado, depois do topo", playerId, () -> origin[0], SIDE_VIEW));
    }

    /**
     * A camera move, a 10-tick settle, then a screenshot under the given name.
     */
    private static void top(List<DevEndToEnd.Step> steps, UUID playerId, BlockPos[] origin,
            String name, double[] feet, double[] target) {
        steps.add(camera("Ressonador: câmera, " + name, playerId, () -> origin[0], feet, target));
        steps.add(DevEndToEnd.wait("a câmera chegar", 10));
        steps.add(DevEndToEnd.capture(name));
    }

    /**
     * Fills the core, opens its screen, presses two controls and takes screenshots; the dark-theme
     * and pt_br variants run only when E2eVariants enables them.
     */
    private static void screenSteps(List<DevEndToEnd.Step> steps, BlockPos[] origin) {
        // um cristal inteiro, um cortado pela metade, um gasto e redstone
        steps.add(new DevEndToEnd.Step("Ressonador: cristais e redstone no Núcleo", 20000,
                () -> E2eWorld.onServer(server -> {
                    // Done on the server's block entity; the client copy is checked in the
                    // condition after it syncs.
                    var core = (ResonanceCoreBlockEntity) server.overworld()
                            .getBlockEntity(core(origin[0]));
                    // Station and dial both start at 98.0, so the later plus click must give
                    // 98.05.
                    core.setStationForTest(98.0);
                    core.setDial(98.0);
                    // Three crystals go in this order: a new one with its default charge, a cut
                    // one with charge 500000 and a spent one with charge 0.
                    core.insertCrystal(new ItemStack(ModItems.SIGNAL_CRYSTAL.get()));
                    var cut = new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get());
                    SignalCrystalItem.setCharge(cut, 500000);
                    core.insertCrystal(cut);
                    var spent = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
                    SignalCrystalItem.setCharge(spent, 0);
                    core.insertCrystal(spent);
                    // Redstone 14 is added so the screenshot also shows a redstone amount.
                    core.addRedstone(14);
                    return null;
                }),
                () -> {
                    // Uses the client view of the block entity, so the condition confirms that the
                    // contents reached the client.
                    var view = ((ResonanceCoreBlockEntity) Minecraft.getInstance().level
                            .getBlockEntity(core(origin[0]))).clientView();
                    // Three chambers, with the first and third nonzero, show that the synced view
                    // includes every inserted crystal.
                    return view.chambers().length == 3 && view.chambers()[0] != 0
                            && view.chambers()[2] != 0;
                },
                () -> "câmaras no cliente"));

        // Opening is complete only when the menu reports received(), meaning the state has
        // arrived; the clicks that follow read that state.
        steps.add(new DevEndToEnd.Step("Ressonador: abrir a tela", 20000,
                () -> E2eUi.useOn(core(origin[0])),
                () -> Minecraft.getInstance().screen instanceof ResonatorScreen screen
                        && screen.getMenu().received(),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));

        // Clicks the screen's dial-plus button at the point the screen reports; the check allows
        // 1e-6 around 98.05 for floating-point error.
        steps.add(new DevEndToEnd.Step("Ressonador: +0,05 pelo botão", 20000,
                () -> {
                    var screen = (ResonatorScreen) Minecraft.getInstance().screen;
                    int[] at = screen.dialPlusCenter();
                    E2eUi.click(screen, at[0], at[1]);
                },
                () -> Minecraft.getInstance().screen instanceof ResonatorScreen screen
                        && screen.getMenu().state() != null
                        && Math.abs(screen.getMenu().state().dial() - 98.05) < 1e-6,
                () -> "estado " + ((ResonatorScreen)
                        Minecraft.getInstance().screen).getMenu().state()));

        // The auto-mode control is clicked the same way and the step passes once the synced state
        // reports auto().
        steps.add(new DevEndToEnd.Step("Ressonador: ligar o Sintonizador", 20000,
                () -> {
                    var screen = (ResonatorScreen) Minecraft.getInstance().screen;
                    int[] at = screen.modeAutoCenter();
                    E2eUi.click(screen, at[0], at[1]);
                },
                () -> Minecraft.getInstance().screen instanceof ResonatorScreen screen
                        && screen.getMenu().state() != null
                        && screen.getMenu().state().auto(),
                () -> "estado " + ((ResonatorScreen)
                        Minecraft.getInstance().screen).getMenu().state()));

        // o cursor sobre o terceiro slot do Núcleo mostra a dica na foto
        steps.add(new DevEndToEnd.Step("captura ressonador-tela", 20000,
                () -> {
                    // Hovers over core slot index 2, the third slot, the spent crystal, so its
                    // tooltip shows in the screenshot.
                    var screen = (ResonatorScreen) Minecraft.getInstance().screen;
                    int[] at = screen.coreSlotCenter(2);
                    E2eUi.moveMouse(at[0], at[1]);
                },
                () -> {
                    // Waits 8 ticks for the tooltip to draw; the screenshot is taken in the
                    // condition so it matches the tick in which the step ends.
                    if (DevEndToEnd.stepTicks < 8) {
                        return false;
                    }
                    DevEndToEnd.capture(Minecraft.getInstance(), "ressonador-tela");
                    return true;
                },
                () -> "ressonador-tela.png"));
        steps.add(DevEndToEnd.clipCheck("ressonador-tela"));

        // Switches to the dark theme, takes a screenshot with the cursor moved to (0,0) so no
        // tooltip covers it, then switches back to the light theme for the steps after it.
        E2eVariants.escuro(steps, () -> {
            steps.add(E2eDarkSteps.themeClick("Ressonador: tema escuro", GuiTheme.DARK));
            steps.add(new DevEndToEnd.Step("captura ressonador-tela-escuro",
                    20000, () -> E2eUi.moveMouse(0, 0), () -> {
                // Waits 6 ticks so the dark theme is fully drawn before the screenshot is taken.
                if (DevEndToEnd.stepTicks < 6) {
                    return false;
                }
                DevEndToEnd.capture(Minecraft.getInstance(), "ressonador-tela-escuro");
                return true;
            }, () -> "ressonador-tela-escuro.png"));
            steps.add(DevEndToEnd.clipCheck("ressonador-tela-escuro"));
            steps.add(E2eDarkSteps.themeClick("Ressonador: tema claro", GuiTheme.LIGHT));
        });

        steps.add(E2eSteps.close("Ressonador: fechar a tela"));

        // Reopens the screen in pt_br for a translated screenshot and switches back to en_us so
        // later suites read English text.
        E2eVariants.pt(steps, () -> {
            steps.add(E2eSteps.language("pt_br"));
            steps.add(new DevEndToEnd.Step("Ressonador: abrir em pt_br", 20000,
                    () -> E2eUi.useOn(core(origin[0])),
                    () -> Minecraft.getInstance().screen instanceof ResonatorScreen screen
                            && screen.getMenu().received(),
                    () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
            steps.add(DevEndToEnd.capture("ressonador-tela-pt"));
            steps.add(DevEndToEnd.clipCheck("ressonador-tela-pt"));
            steps.add(E2eSteps.close("Ressonador: fechar em pt_br"));
            steps.add(E2eSteps.language("en_us"));
        });
    }

    /**
     * Scans the grid in x, then y, then z order and returns the world position of the first Energy
     * Port cell; it throws only if the blueprint has none.
     */
    public static BlockPos energyPort(BlockPos origin) {
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    if (ARMILAR[x][y][z] == ResonatorLayout.Part.ENERGY_PORT) {
                        return origin.offset(x, y, z);
                    }
                }
            }
        }
        throw new IllegalStateException("a Armilar não tem Porta de Energia");
    }

    /**
     * Mede o tempo médio por quadro em 120 quadros, depois de 30 quadros de espera,
     * com a vsync desligada e o limite em 260.
     */
    static DevEndToEnd.Step frameTimeStep(String name, String label, Runnable setup, Tick perTick) {
        // start[0] is first the frame at which timing may begin and then the actual first timed
        // frame; start[1] holds the nanoTime of that frame, with 0 meaning not yet started.
        long[] start = new long[2];
        double[] result = new double[1];

        return new DevEndToEnd.Step(name, 60000, () -> {
            var options = Minecraft.getInstance().options;
            // When measurements are chained, the second setup does not overwrite the saved user
            // options with the test values already set.
            if (!measuring) {
                measuring = true;
                savedVsync = options.enableVsync().get();
                savedLimit = options.framerateLimit().get();
            }
            options.enableVsync().set(false);
            options.framerateLimit().set(260);

            setup.run();
            // 30 frames of warm-up are skipped so that changing the options and running setup do
            // not count in the average.
            start[0] = FrameClock.frame() + 30;
        }, () -> {
            // perTick runs on every poll, including the warm-up and timed ones, so its cost shows
            // in the measured frames.
            if (perTick != null) {
                perTick.run();
            }
            long frame = FrameClock.frame();
            if (frame < start[0]) {
                return false;
            }
            // Resets start[0] to the frame actually seen, since polling can pass the planned start
            // by more than one frame.
            if (start[1] == 0) {
                start[0] = frame;
                start[1] = System.nanoTime();
                return false;
            }
            // At least 120 frames must be timed; the divisor is the real frame count, which may be
            // higher.
            if (frame < start[0] + 120) {
                return false;
            }
            // Elapsed nanoseconds ÷ frames ÷ 1e6 gives milliseconds per frame; for example 2.4e9
            // ns over 120 frames gives 20.000 ms.
            result[0] = (double) (System.nanoTime() - start[1]) / (frame - start[0]) / 1.0e6;
            // Options are restored as soon as the result is known, so the next step runs with the
            // user's settings.
            restoreMeasure();
            return true;
        }, () -> String.format(Locale.ROOT, "%s: %.3f ms/quadro", label, result[0]));
    }

    /**
     * Resets every render test hook used by the frame suites; this can be called when no
     * measurement is running.
     */
    static void restoreFrameSettings() {
        restoreMeasure();
        E2eRepairerAnimSteps.restoreHooks();
        E2eDockAnimSteps.restoreHooks();
        E2eFxProbeSteps.restoreHooks();
        E2eArmilarRenderSteps.restoreHooks();
    }

    /**
     * The renderer test switches are reset on every call, but the options are reset only when a
     * measurement saved them.
     */
    private static void restoreMeasure() {
        io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarRenderer
                .forceBandForTests = -1;
        io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarRenderer
                .freezeSecondsForTests = Double.NaN;
        io.github.sylelor.wirelessautomate.client.repairer.render.RepairerRenderer
                .forceLegacyForTests = false;
        io.github.sylelor.wirelessautomate.client.dock.render.PatternDockRenderer
                .disabledForTests = false;
        if (!measuring) {
            return;
        }
        measuring = false;
        var options = Minecraft.getInstance().options;
        options.enableVsync().set(savedVsync);
        options.framerateLimit().set(savedLimit);
    }

    /**
     * half selects which pass to place: true for the core and the casings other than the DIRT
     * cell, false for every other non-air part. skipColumn keeps the MISSING_COLUMN cell empty.
     * All parts use the ELITE tier.
     */
    private static void place(ServerLevel level, BlockPos origin, boolean half, boolean skipColumn) {
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    // Compares the loop cell with the MISSING_COLUMN offset, not a world position,
                    // so the check works wherever the origin is.
                    boolean absent = skipColumn
                            && x == MISSING_COLUMN[0]
                            && y == MISSING_COLUMN[1]
                            && z == MISSING_COLUMN[2];
                    // A cell is placed only when it is in the grid, belongs to the requested pass
                    // and is not the skipped Column.
                    if (ARMILAR[x][y][z] == ResonatorLayout.Part.AIR
                            || halfBuilt(x, y, z) != half || absent) {
                        continue;
                    }
                    level.setBlockAndUpdate(origin.offset(x, y, z),
                            looseState(ARMILAR[x][y][z], x, y, z, RouterTier.ELITE));
                }
            }
        }
    }

    /**
     * Places every non-air part of the grid in one pass at the given tier, with no dirt and no
     * gap.
     */
    public static void placeArmilar(ServerLevel level, BlockPos origin, RouterTier tier) {
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    if (ARMILAR[x][y][z] != ResonatorLayout.Part.AIR) {
                        level.setBlockAndUpdate(origin.offset(x, y, z),
                                looseState(ARMILAR[x][y][z], x, y, z, tier));
                    }
                }
            }
        }
    }

    // lê a mensagem da action bar por reflexão, o campo é privado
    static String overlayKey() {
        // Reads the private overlayMessageString field of Gui; a failure is returned as text so it
        // appears in the step's description instead of throwing.
        try {
            java.lang.reflect.Field field = net.minecraft.client.gui.Gui.class
                    .getDeclaredField("overlayMessageString");
            field.setAccessible(true);
            // The field belongs to the client's single Gui, so this reads the message on screen
            // now, even one that has already faded.
            Component message = (Component) field.get(Minecraft.getInstance().gui);
            // "nada" stands for an empty action bar and can never equal HINT.
            if (message == null) {
                return "nada";
            }
            // A translatable message gives its key, so the check does not depend on the language;
            // any other message gives its displayed text.
            return message.getContents() instanceof TranslatableContents t
                    ? t.getKey() : message.getString();
        } catch (ReflectiveOperationException e) {
            return "erro: " + e;
        }
    }

    /**
     * The same reflective read as overlayKey, returning the translation arguments; it gives an
     * empty array when there is no message, a plain-text message or a reflection failure.
     */
    static Object[] overlayArgs() {
        try {
            var field = net.minecraft.client.gui.Gui.class
                    .getDeclaredField("overlayMessageString");
            field.setAccessible(true);
            Component message = (Component) field.get(Minecraft.getInstance().gui);
            return message != null && message.getContents() instanceof TranslatableContents t
                    ? t.getArgs() : new Object[0];
        } catch (ReflectiveOperationException e) {
            return new Object[0];
        }
    }

    /**
     * Core position in the grid: x 2, y 0, z 4, the middle of the z=4 edge of the bottom layer.
     */
    public static BlockPos core(BlockPos origin) {
        return origin.offset(2, 0, 4);
    }

    /**
     * Marks the cells of the first pass; every other non-air part belongs to the second pass.
     */
    private static boolean halfBuilt(int x, int y, int z) {
        var part = ARMILAR[x][y][z];
        if (part == ResonatorLayout.Part.CORE) {
            return true;
        }
        // The casing at the DIRT cell is kept out of the first pass so that cell holds dirt.
        if (part == ResonatorLayout.Part.CASING) {
            return !isDirt(x, y, z);
        }
        return false;
    }

    private static boolean isDirt(int x, int y, int z) {
        return x == DIRT[0] && y == DIRT[1] && z == DIRT[2];
    }

    /** Estado solto de cada peça, com a frente do Núcleo e das portas virada para o seu lado. */
    private static BlockState looseState(ResonatorLayout.Part part, int x, int y, int z, RouterTier tier) {
        // Facing only matters for the core and the ports; NORTH is the default for blocks whose
        // state does not use it.
        var facing = switch (part) {
            case CORE -> Direction.SOUTH;
            case ENERGY_PORT -> Direction.EAST;
            case CRYSTAL_PORT -> Direction.WEST;
            default -> Direction.NORTH;
        };
        // Only the core gets the tier; the other parts use their default state apart from facing.
        return switch (part) {
            case CORE -> ModBlocks.RESONANCE_CORE.get().defaultBlockState()
                    .setValue(ResonatorPartBlock.FACING, facing)
                    .setValue(RouterBlock.TIER, tier);
            case CASING -> ModBlocks.RESONATOR_CASING.get().defaultBlockState();
            case COLUMN -> ModBlocks.RESONATOR_COLUMN.get().defaultBlockState();
            case CRADLE -> ModBlocks.RESONATOR_CRADLE.get().defaultBlockState();
            case ENERGY_PORT -> ModBlocks.RESONATOR_ENERGY_PORT.get().defaultBlockState()
                    .setValue(ResonatorPartBlock.FACING, facing);
            case CRYSTAL_PORT -> ModBlocks.RESONATOR_CRYSTAL_PORT.get().defaultBlockState()
                    .setValue(ResonatorPartBlock.FACING, facing);
            case TUNER -> ModBlocks.RESONATOR_TUNER.get().defaultBlockState()
                    .setValue(ResonatorPartBlock.FACING, facing);
            // AIR and OTHER give air, but callers leave out AIR cells before they get here.
            case AIR, OTHER -> Blocks.AIR.defaultBlockState();
        };
    }

    /**
     * Clears from (-2,0,-2) to (6,6,6) around the origin, inclusive, so 9×7×9 = 567 positions
     * cover the 5×5×5 grid, the dirt and a border of two blocks.
     */
    static void clear(ServerLevel level, BlockPos origin) {
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-2, 0, -2), origin.offset(6, 6, 6))) {
            // Only non-air blocks are replaced, so empty positions do not cause block updates.
            if (!level.getBlockState(pos).isAir()) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
        // some com os itens soltos ao redor
        var box = new net.minecraft.world.phys.AABB(
                origin.getX() - 4, origin.getY() - 2, origin.getZ() - 4,
                origin.getX() + 9, origin.getY() + 9, origin.getZ() + 9);
        // Drops from the broken blocks land around the area; the item box reaches 4 blocks out at
        // the sides and 2 below, so they are removed too.
        for (var item : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box)) {
            item.discard();
        }
    }

    // mira o centro da Armilar
    static DevEndToEnd.Step camera(String name, UUID playerId, java.util.function.Supplier<BlockPos> origin,
            double[] feet) {
        // Same as the five-argument form, with CENTER as the target.
        return camera(name, playerId, origin, feet, CENTER);
    }

    // leva o jogador voando até feet e vira os olhos para target
    static DevEndToEnd.Step camera(String name, UUID playerId, java.util.function.Supplier<BlockPos> origin,
            double[] feet, double[] target) {
        // cam and ang are filled in by the action and read by the condition of the same step.
        double[] cam = new double[3];
        float[] ang = new float[2];

        return new DevEndToEnd.Step(name, 20000, () -> {
            var o = origin.get();
            // Foot position = origin + feet offset; the target is also an offset from the same
            // origin.
            cam[0] = o.getX() + feet[0];
            cam[1] = o.getY() + feet[1];
            cam[2] = o.getZ() + feet[2];
            double ex = o.getX() + target[0] - cam[0];
            // The vector starts at eye level, 1.62 blocks above the feet, so the pitch matches
            // what the player's view sees.
            double ey = o.getY() + target[1] - (cam[1] + 1.62);
            double ez = o.getZ() + target[2] - cam[2];
            // Yaw in the game's convention where 0 faces +z: atan2(-dx, dz). SIDE_VIEW toward
            // CENTER gives dx -3.3, dz -4.5 and yaw about 143.8°.
            ang[0] = (float) Math.toDegrees(Math.atan2(-ex, ez));
            // Pitch is positive looking down. For SIDE_VIEW, dy = 2.3 − 4.42 = −2.12 over a
            // horizontal 5.58, which gives about 20.8°.
            ang[1] = (float) -Math.toDegrees(Math.atan2(ey,
                    Math.sqrt(ex * ex + ez * ez)));

            var mc = Minecraft.getInstance();
            // The client rotation and the previous-frame values are set together so the first
            // frame after the move does not blend from the old view.
            mc.player.setYRot(ang[0]);
            mc.player.setXRot(ang[1]);
            mc.player.yRotO = ang[0];
            mc.player.xRotO = ang[1];

            // The server teleports the flying player so its position is the one the server keeps
            // and sends back to the client.
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                // Flight is turned on so the player stays at the chosen height instead of falling.
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                player.teleportTo(player.serverLevel(), cam[0], cam[1], cam[2], ang[0], ang[1]);
                return null;
            });
        }, () -> Math.abs(Minecraft.getInstance().player.getXRot() - ang[1]) < 0.5f
                && Minecraft.getInstance().player.position()
                        .distanceToSqr(cam[0], cam[1], cam[2]) < 0.5,
                () -> "câmera em " + Minecraft.getInstance().player.position());
    }

    /**
     * Per-tick hook for frameTimeStep; unlike Runnable, it may throw checked exceptions.
     */
    @FunctionalInterface
    interface Tick {
        void run() throws Exception;
    }
}
