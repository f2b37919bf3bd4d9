/*
 * Builds ordered lists of end-to-end steps that set up Armilar cores on the server, freeze or
 * force the renderer's clock and flow band through its test hooks, and check the sprite, ribbon
 * and light counts the client reports before each capture. The three entry points, chamberSteps,
 * perfSteps and fabulousSteps, append steps that must run in list order: the small int arrays
 * passed between builders are filled by earlier shots and read as baselines by later ones. The
 * static saved fields keep the client options and day time from before the first change, and
 * restoreHooks puts them back. Server changes go through E2eWorld.onServer, while checks read the
 * client level and the core's clientView.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.fx.FxLightPass;
import io.github.sylelor.wirelessautomate.client.fx.ShaderPackCheck;
import io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarRenderer;
import io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarSounds;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** End-to-end steps that film the Armilar renderer and check its sprite, ribbon and light counts. */
final class E2eArmilarRenderSteps {

    /**
     * Only static step builders live here, so no instance is ever made.
     */
    private E2eArmilarRenderSteps() {}

    // Clock offsets from the conjunction (TC) for each named phase.
    private static final double[] PHASE_D = {-0.3, 0.1, 0.35, 0.9, 2.0};
    /**
     * Parallel to PHASE_D: entry i names the shot taken at TC + PHASE_D[i], so index 2 is taken at
     * 11.0 + 0.35 = 11.35 seconds.
     */
    private static final String[] PHASE_NAME = {"preparacao", "estouro", "arco", "impacto", "dissolucao"};
    /**
     * Indexes into PHASE_D and PHASE_NAME; ARCO selects the 0.35 offset and IMPACTO the 0.9
     * offset.
     */
    private static final int ARCO = 2;
    private static final int IMPACTO = 3;
    /**
     * Clock value in seconds that the shots treat as the conjunction; every phase and light time
     * is an offset from it.
     */
    private static final double TC = 11.0;
    /**
     * A frozen clock of 13.6 is TC + 2.6, past the 2.5 offset beyond which the real-flow checks
     * expect the conjunction to add no ribbons, so shots here measure the base flow alone.
     */
    private static final double QUIET = 13.6;

    /**
     * A shot waits this many step ticks after freezing the clock before reading counts, so frames
     * drawn with the old clock are not measured.
     */
    private static final int FREEZE_TICKS = 40;
    /**
     * Least number of extra ribbons that forced band 7 must add over the no-flow ribbon count in
     * ref[3].
     */
    private static final int BASE_RIBBONS = 7;
    /**
     * Offsets after TC for real-flow phases 1 to 4, giving clocks 12.5, 13.5, 14.5 and 15.5; only
     * the first lies before the 2.5 cutoff, so the other three must match the base flow exactly.
     */
    private static final double[] REAL_D = {1.5, 2.5, 3.5, 4.5};
    /**
     * Forced bands in the order they are shot; sprite counts must not drop from one to the next,
     * and the last must beat the first.
     */
    private static final int[] INTENSITY_BANDS = {2, 5, 7};
    /**
     * Step ticks to wait after a band is forced, or after a real band is first seen, before
     * shooting.
     */
    private static final int FLOW_SETTLE_TICKS = 100;
    /**
     * Step ticks given to the assembly animation; the tuning check in chamberSteps also needs at
     * least this many.
     */
    private static final int ASSEMBLY_TICKS = 160;
    /**
     * Chamber index that gets the dull crystal; the Elite views checked here have three chambers,
     * so this is the last one.
     */
    private static final int RECHARGE_CHAMBER = 2;
    /**
     * Short wait after toggling the light pass or after the recharge ends, so the next captured
     * frame shows the change.
     */
    private static final int FLASH_DELAY_TICKS = 4;
    /**
     * Game ticks since formedAt: the rebuild step must see the core formed before this mark, and
     * the capture then waits until it is reached.
     */
    private static final int HALF_ASSEMBLY_TICKS = 25;

    /**
     * Day time used for the night shots, which need the world light pass to stand out.
     */
    private static final long MIDNIGHT = 18000;

    /**
     * Offsets from TC for the light shots: 8.0, 11.2 and 11.9 seconds; the first matches the clock
     * of the close light shot.
     */
    private static final double[] LIGHT_D = {-3.0, 0.2, 0.9};
    /**
     * Parallel to LIGHT_D and MIN_LIGHTS; each name labels both the shot and its capture file.
     */
    private static final String[] LIGHT_NAME = {"sol", "horizonte", "porta"};

    /**
     * Blocks along negative x between the Elite origin and the Ultimate, keeping the two
     * structures apart.
     */
    private static final int ULTIMATE_APART = 24;

    /**
     * Film camera yaw in degrees; it and the pitch place the eye around FILM_TARGET.
     */
    private static final double FILM_YAW = 38;
    /**
     * Film camera pitch in degrees; a positive value raises the eye above the target.
     */
    private static final double FILM_PITCH = 24;
    /**
     * Distance in blocks from the eye to FILM_TARGET.
     */
    private static final double FILM_DISTANCE = 13.4375;
    /**
     * Field of view written into the client options while filming.
     */
    private static final int FILM_FOV = 30;
    /**
     * Subtracted so that the feet position puts the eye, not the feet, at the computed point.
     */
    private static final double EYE_HEIGHT = 1.62;

    /**
     * Point the film camera aims at, handed to E2eResonatorSteps.camera together with the origin;
     * with sin 24° ≈ 0.407, cos 24° ≈ 0.914, sin 38° ≈ 0.616 and cos 38° ≈ 0.788, the feet below
     * come to about (10.06, 5.72, 12.17).
     */
    static final double[] FILM_TARGET = {2.5, 1.875, 2.5};
    /** Feet position that puts the eye FILM_DISTANCE from the target at the film's yaw and pitch. */
    static final double[] FILM_FEET = {
            FILM_TARGET[0] + FILM_DISTANCE * Math.cos(Math.toRadians(FILM_PITCH)) * Math.sin(Math.toRadians(FILM_YAW)),
            FILM_TARGET[1] + FILM_DISTANCE * Math.sin(Math.toRadians(FILM_PITCH)) - EYE_HEIGHT,
            FILM_TARGET[2] + FILM_DISTANCE * Math.cos(Math.toRadians(FILM_PITCH)) * Math.cos(Math.toRadians(FILM_YAW))};

    /**
     * Higher aim point used by the close camera in the hand shot.
     */
    private static final double[] SUN_TARGET = {2.5, 2.96875, 2.5};

    /** Number of Armilares in the performance ring. */
    private static final int RING = 10;

    /**
     * Distance in blocks between neighbouring ring cores; perfSteps turns it into a radius of 14 /
     * (2 sin 18°) ≈ 22.65.
     */
    private static final double RING_SPACING = 14;
    /**
     * Overhead camera position relative to the ring centre, 40.4 blocks up, looking down at
     * RING_TARGET at the centre's height.
     */
    private static final double[] RING_VIEW = {2.5, 40.4, 2.5};
    private static final double[] RING_TARGET = {2.5, 0.0, 2.5};

    /**
     * The saved fields hold the value from before the first change; null means nothing is pending,
     * and restoreHooks or restoreDay restore the value and clear it.
     */
    private static Integer savedFov;
    private static Long savedDayTime;
    private static GraphicsStatus savedGraphics;
    private static Boolean savedHideGui;

    /**
     * Minimum lights in the last frame for the close light shot.
     */
    private static final int MIN_LIGHTS_SUN = 1;
    /**
     * Parallel to LIGHT_D: the first light shot needs at least one light, the other two at least
     * two.
     */
    private static final int[] MIN_LIGHTS = {1, 2, 2};

    /**
     * Saves the FOV only when nothing is saved yet, so the repeated calls in handSteps and
     * fabulousSteps never record the film FOV of 30 as the original.
     */
    private static void filmOptions() {
        Options options = Minecraft.getInstance().options;
        if (savedFov == null) {
            savedFov = options.fov().get();
        }
        options.fov().set(FILM_FOV);
        hideHud();
    }

    /**
     * Same save-once rule as filmOptions, so the original HUD setting survives repeated calls.
     */
    private static void hideHud() {
        Options options = Minecraft.getInstance().options;
        if (savedHideGui == null) {
            savedHideGui = options.hideGui;
        }
        options.hideGui = true;
    }

    /**
     * The origin is a supplier because the core position may be set by a step that runs after this
     * one is built.
     */
    private static DevEndToEnd.Step film(String name, UUID playerId, Supplier<BlockPos> origin) {
        return E2eResonatorSteps.camera(name, playerId, origin, FILM_FEET, FILM_TARGET);
    }

    /**
     * The start freezes the renderer clock; the check reads counts[0] as sprites and counts[1] as
     * ribbons into the shared array, so the description and later rules see the latest shot.
     */
    private static DevEndToEnd.Step shotAt(
            String label, double seconds, Supplier<BlockPos> origin, int[] counts, CountRule rule) {
        return new DevEndToEnd.Step("Armilar: " + label + ", relógio em " + seconds, 20_000,
                () -> ArmilarRenderer.freezeSecondsForTests = seconds,
                () -> {
                    // Returning false keeps the step waiting until the frozen clock has been drawn
                    // for FREEZE_TICKS.
                    if (DevEndToEnd.stepTicks < FREEZE_TICKS) { return false; }
                    BlockPos coreAt = E2eResonatorSteps.core(origin.get());
                    // A false result means the renderer has no counts for this core, which fails
                    // the step instead of waiting.
                    if (!ArmilarRenderer.countsForTests(coreAt, counts)) {
                        throw new DevEndToEnd.StepFailure(label + ": a Armilar não foi desenhada");
                    }
                    // A null rule accepts any counts once the Armilar has been drawn.
                    if (rule != null) { rule.check(counts[0], counts[1]); }
                    return true;
                },
                () -> label + ": " + counts[0] + " sprites, " + counts[1] + " fitas");
    }

    /** One shot per phase; the arc phase records its ribbons and sprites in ref[1] and ref[2]. */
    private static void phases(List<DevEndToEnd.Step> list, String prefix,
            Supplier<BlockPos> origin, int[] counts, int[] ref, int... which) {
        // Only the listed phase indexes are shot, in the given order; fabulousSteps passes just
        // ARCO and IMPACTO.
        for (int i : which) {
            int phase = i;
            // Phase 2, for example, freezes the clock at 11.35 and is labelled with PHASE_NAME[2].
            list.add(shotAt("conjunção, " + PHASE_NAME[phase], TC + PHASE_D[phase], origin, counts, (sprites, ribbons) -> {
                // ref[0] must already hold the base-flow ribbon count from an earlier shot, and no
                // phase may fall below it.
                if (sprites < 1 || ribbons < ref[0]) {
                    throw new DevEndToEnd.StepFailure(PHASE_NAME[phase] + ": " + sprites + " sprites e "
                            + ribbons + " fitas, menos que a sintonia (" + ref[0] + " fitas)");
                }
                // From phase 1 on, the ribbons must be strictly above the base, while phase 0 at
                // 10.7 seconds may only match it.
                if (phase >= 1 && ribbons <= ref[0]) {
                    throw new DevEndToEnd.StepFailure(
                            PHASE_NAME[phase] + ": o raio e o arco sumiram (" + ribbons + " fitas, a sintonia tem " + ref[0] + ")");
                }
                // The arc counts become the upper bounds for the band 0 arc shot in chamberSteps.
                if (phase == ARCO) {
                    ref[1] = ribbons;
                    ref[2] = sprites;
                }
            }));
            // A capture follows each shot, so the image shows the same frozen frame that was
            // counted.
            list.add(DevEndToEnd.capture(prefix + "-conj-" + PHASE_NAME[phase]));
        }
    }

    /**
     * Steps read origin[0] only when they run, so every builder shares the same slot for the Elite
     * position.
     */
    static void chamberSteps(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] origin) {
        // Shared by all shots of this run; each one overwrites it.
        int[] counts = new int[2];
        // ref: 0 ribbons with flow, 1/2 arc ribbons/sprites, 3 ribbons without flow,
        // 4 sprites with flow, 5 sprites without flow.
        int[] ref = new int[6];

        // Fills every chamber, turns off redstone and auto, and sets the station to 98.0 but the
        // dial to 96.7, so the core starts out of tune.
        list.add(new DevEndToEnd.Step("Armilar: sem a mão, FOV do filme e o Núcleo fora de sintonia", 20_000, () -> {
            filmOptions();
            releaseClock();
            E2eWorld.onServer(server -> {
                ResonanceCoreBlockEntity core = (ResonanceCoreBlockEntity) server.overworld()
                        .getBlockEntity(E2eResonatorSteps.core(origin[0]));
                // Even indexes get the plain crystal and odd ones the cut crystal, so three
                // chambers hold plain, cut, plain.
                for (int i = 0; i < core.chambers(); i++) {
                    core.setCrystalAt(i, new ItemStack(i % 2 == 0
                            ? ModItems.SIGNAL_CRYSTAL.get() : ModItems.CUT_SIGNAL_CRYSTAL.get()));
                }
                core.setRedstone(0);
                core.setAuto(false);
                core.setStationForTest(98.0);
                core.setDial(96.7);
                return null;
            });
        }, () -> {
            // Waits until the client view shows a band below 7, no recharge running, three
            // chambers and a chamber 2 value that is nonzero and below 3.
            ChamberView view = view(origin[0]);
            return view.band() < 7 && view.rechargeStart() < 0
                    && view.chambers().length == 3 && view.chambers()[2] != 0
                    && view.chambers()[2] < 3;
        }, () -> "faixa no cliente, view " + view(origin[0])));
        // Moves the player to the film camera before the out-of-tune capture.
        list.add(film("Armilar: câmera do filme", playerId, () -> origin[0]));
        list.add(DevEndToEnd.wait("a pose assentar (fora de sintonia)", 60));
        list.add(DevEndToEnd.capture("armilar-fora"));

        // Forcing band 0 keeps flow out of the tuned shot; moving the dial to 98.0 matches the
        // station.
        list.add(new DevEndToEnd.Step("Armilar: dial a 98,0 e a vazão 0", 20_000, () -> {
            ArmilarRenderer.forceBandForTests = 0;
            E2eWorld.onServer(server -> {
                ((ResonanceCoreBlockEntity) server.overworld().getBlockEntity(E2eResonatorSteps.core(origin[0]))).setDial(98.0);
                return null;
            });
        }, () -> view(origin[0]).tuned() && DevEndToEnd.stepTicks >= ASSEMBLY_TICKS,
                () -> "em sintonia no cliente"));
        list.add(E2eArmilarSoundSteps.registered());
        list.add(E2eArmilarSoundSteps.sunLoopOn(origin));
        // First tuned shot, with no flow: needs at least one sprite and two ribbons, and records
        // the no-flow ribbons in ref[3] and sprites in ref[5].
        list.add(shotAt("sintonia sem extração", QUIET, () -> origin[0], counts, (sprites, ribbons) -> {
            if (sprites < 1 || ribbons < 2) {
                throw new DevEndToEnd.StepFailure("o sol e os filamentos sumiram: "
                        + sprites + " sprites, " + ribbons + " fitas");
            }
            ref[3] = ribbons;
            ref[5] = sprites;
        }));
        list.add(DevEndToEnd.capture("armilar-sintonia-sem-fluxo"));

        // Forces band 7 so the next shot measures the base flow.
        list.add(new DevEndToEnd.Step("Armilar: a vazão 7", 20_000,
                () -> ArmilarRenderer.forceBandForTests = 7,
                () -> DevEndToEnd.stepTicks >= FLOW_SETTLE_TICKS, () -> "faixa forçada 7"));
        // With ref[3] = 4, for example, band 7 needs at least 11 ribbons and more sprites than
        // ref[5]; the ribbons become the base ref[0] every later check uses.
        list.add(shotAt("sintonia", QUIET, () -> origin[0], counts, (sprites, ribbons) -> {
            if (sprites <= ref[5] || ribbons < ref[3] + BASE_RIBBONS) {
                throw new DevEndToEnd.StepFailure("o fluxo base não acendeu fora da conjunção: "
                        + sprites + " sprites (sem fluxo " + ref[5] + ") e " + ribbons + " fitas (esperava ao menos "
                        + (ref[3] + BASE_RIBBONS) + ")");
            }
            ref[0] = ribbons;
            ref[4] = sprites;
        }));
        list.add(DevEndToEnd.capture("armilar-sintonia"));

        // Runs after ref[0] is set, because each band shot must match it exactly.
        intensitySteps(list, origin, counts, ref);

        // All five phases are shot here; the arc phase fills ref[1] and ref[2] for the band 0
        // check below.
        phases(list, "armilar", () -> origin[0], counts, ref, 0, 1, 2, 3, 4);

        // Drops the forced band to 0 while keeping the clock hooks for the arc shot.
        list.add(new DevEndToEnd.Step("Armilar: vazão 0", 20_000,
                () -> ArmilarRenderer.forceBandForTests = 0,
                () -> DevEndToEnd.stepTicks >= FLOW_SETTLE_TICKS, () -> "faixa forçada 0"));
        // At the arc with band 0, ribbons must lie strictly between ref[3] and ref[0], and sprites
        // must be below the arc's ref[2].
        list.add(shotAt("vazão 0 no arco", TC + PHASE_D[ARCO], () -> origin[0], counts, (sprites, ribbons) -> {
            if (ribbons <= ref[3] || ribbons >= ref[0] || sprites >= ref[2]) {
                throw new DevEndToEnd.StepFailure("com a vazão 0 o arco não sai: esperava mais de "
                        + ref[3] + " e menos de " + ref[0] + " fitas e menos de " + ref[2] + " sprites, veio "
                        + ribbons + " e " + sprites);
            }
        }));
        list.add(DevEndToEnd.capture("armilar-conj-vazao0"));

        // Clears the freeze and the forced band so the real-flow steps see the world clock and the
        // real flow.
        list.add(new DevEndToEnd.Step("Armilar: relógio e vazão soltos", 20_000,
                E2eArmilarRenderSteps::releaseClock, () -> true, () -> "relógio do mundo"));

        // Runs while the Elite is still tuned from the steps above, so drained energy shows as
        // flow.
        realFlowSteps(list, origin, counts, ref);

        // The later builders change crystals, time and options, so they come after every count
        // baseline has been taken.
        fullSteps(list, origin);
        crystalSteps(list, playerId, origin, counts);
        lightSteps(list, playerId, "armilar", () -> origin[0], counts);
        handSteps(list, playerId, "armilar", () -> origin[0]);

        // The recharge uses the same Elite core before the cracked-chamber steps and the rebuild.
        rechargeSteps(list, origin);
        list.add(film("Armilar: câmera do filme, rachado", playerId, () -> origin[0]));
        E2eResonatorScreenSteps.crackedChamberSteps(list, origin);
        assemblySteps(list, origin);
        // Last step of the run: puts the saved options, time and hooks back.
        list.add(new DevEndToEnd.Step("Armilar: opções e ganchos de volta", 20_000, E2eArmilarRenderSteps::restoreHooks, () -> true,
                () -> "FOV " + Minecraft.getInstance().options.fov().get()));
    }

    /** Forced flow bands: the base ribbons stay fixed while the sprite count must not shrink as the band grows. */
    private static void intensitySteps(List<DevEndToEnd.Step> list, BlockPos[] origin, int[] counts, int[] ref) {
        // Sprite count per band index, kept so each band can be compared with the band before it.
        int[] sprites = new int[INTENSITY_BANDS.length];
        for (int i = 0; i < INTENSITY_BANDS.length; i++) {
            int index = i;
            int band = INTENSITY_BANDS[i];
            list.add(new DevEndToEnd.Step("Armilar: a vazão " + band, 20_000,
                    () -> ArmilarRenderer.forceBandForTests = band,
                    () -> DevEndToEnd.stepTicks >= FLOW_SETTLE_TICKS, () -> "faixa forçada " + band));
            // Shot outside the conjunction, so the ribbons depend only on the base flow.
            list.add(shotAt("faixa " + band + " fora da conjunção", QUIET, () -> origin[0], counts, (spr, ribbons) -> {
                // The base ribbons must not change with the band; only sprites may grow.
                if (ribbons != ref[0]) {
                    throw new DevEndToEnd.StepFailure("faixa " + band + ": " + ribbons + " fitas, o fluxo base tem " + ref[0]);
                }
                sprites[index] = spr;
                // Counts must not drop as the band rises, for example 30 sprites at band 2 and 28
                // at band 5 fails.
                if (index > 0 && spr < sprites[index - 1]) {
                    throw new DevEndToEnd.StepFailure("faixa " + band + ": " + spr + " sprites, menos que a faixa "
                            + INTENSITY_BANDS[index - 1] + " (" + sprites[index - 1] + ")");
                }
                // Equal counts pass the steps above, so the last band must strictly beat the first
                // to show growth.
                if (index == INTENSITY_BANDS.length - 1 && spr <= sprites[0]) {
                    throw new DevEndToEnd.StepFailure("as brasas não crescem com a faixa: " + sprites[0] + " sprites na "
                            + INTENSITY_BANDS[0] + " e " + spr + " na " + band);
                }
            }));
            list.add(DevEndToEnd.capture("armilar-fluxo-faixa-" + band));
        }
    }

    /** The same checks with a real flow, produced by draining energy out of the Porta every tick. */
    private static void realFlowSteps(List<DevEndToEnd.Step> list, BlockPos[] origin, int[] counts, int[] ref) {
        // Step tick at which a real band was first seen; 0 means not seen yet.
        long[] seen = new long[1];
        list.add(new DevEndToEnd.Step("Armilar: energia saindo pela Porta (vazão real)", 20_000,
                () -> {
                    // Clears the forced band so the client reports the real one.
                    releaseClock();
                    seen[0] = 0;
                },
                () -> {
                    // Draining on every poll keeps energy leaving the port for as long as the step
                    // waits.
                    drain(origin);
                    if (seen[0] == 0 && band(origin) > 0) { seen[0] = DevEndToEnd.stepTicks; }
                    // Finishes only FLOW_SETTLE_TICKS after the first nonzero band, not after a
                    // fixed delay from the step start.
                    return seen[0] != 0 && DevEndToEnd.stepTicks >= seen[0] + FLOW_SETTLE_TICKS;
                },
                () -> "faixa de vazão no cliente " + band(origin)));
        list.add(E2eArmilarSoundSteps.flowLoopOn(origin));
        // Same arc clock as the forced-flow arc shot, but the band comes from the drained energy.
        list.add(new DevEndToEnd.Step("Armilar: o arco com a vazão real, relógio em " + (TC + PHASE_D[ARCO]), 20_000,
                () -> ArmilarRenderer.freezeSecondsForTests = TC + PHASE_D[ARCO],
                () -> {
                    // Draining continues while the frozen clock settles, so the real band stays
                    // above 0 until the counts are read.
                    drain(origin);
                    if (DevEndToEnd.stepTicks < FREEZE_TICKS) { return false; }
                    if (band(origin) <= 0) {
                        throw new DevEndToEnd.StepFailure("a vazão real caiu a 0 antes da conferência");
                    }
                    if (!ArmilarRenderer.countsForTests(E2eResonatorSteps.core(origin[0]), counts)) {
                        throw new DevEndToEnd.StepFailure("o arco real: a Armilar não foi desenhada");
                    }
                    // With real flow the conjunction must add ribbons over the base ref[0].
                    if (counts[1] <= ref[0]) {
                        throw new DevEndToEnd.StepFailure("com a vazão real (faixa " + band(origin)
                                + ") a conjunção não soma ao fluxo base: " + counts[1] + " fitas, o fluxo base tem " + ref[0]);
                    }
                    return true;
                },
                () -> "faixa " + band(origin) + ", " + counts[0] + " sprites, " + counts[1] + " fitas (sintonia " + ref[0] + ")"));
        list.add(DevEndToEnd.capture("armilar-fluxo-real"));
        // Phase i + 1 freezes the clock at TC + REAL_D[i], for example phase 1 at 12.5 seconds.
        for (int i = 0; i < REAL_D.length; i++) {
            double d = REAL_D[i];
            int phase = i + 1;
            list.add(new DevEndToEnd.Step("Armilar: o fluxo real, fase " + phase + ", relógio em " + (TC + d), 20_000,
                    () -> ArmilarRenderer.freezeSecondsForTests = TC + d,
                    () -> {
                        drain(origin);
                        if (DevEndToEnd.stepTicks < FREEZE_TICKS) { return false; }
                        if (band(origin) <= 0) {
                            throw new DevEndToEnd.StepFailure("a vazão real caiu a 0 antes da fase " + phase);
                        }
                        if (!ArmilarRenderer.countsForTests(E2eResonatorSteps.core(origin[0]), counts)) {
                            throw new DevEndToEnd.StepFailure("fase " + phase + ": a Armilar não foi desenhada");
                        }
                        // The ribbons may never fall below the base while extraction is on.
                        if (counts[1] < ref[0]) {
                            throw new DevEndToEnd.StepFailure("fase " + phase + " (d " + d
                                    + "): o feixe ou o arco sumiram com a extração ligada: " + counts[1]
                                    + " fitas, o fluxo base tem " + ref[0]);
                        }
                        // From d 2.5 on the conjunction adds nothing over the base flow.
                        if (d >= 2.5 && counts[1] != ref[0]) {
                            throw new DevEndToEnd.StepFailure("fase " + phase + " (d " + d + "): " + counts[1]
                                    + " fitas fora da conjunção, o fluxo base tem " + ref[0]);
                        }
                        return true;
                    },
                    () -> "fase " + phase + ", faixa " + band(origin) + ", " + counts[0] + " sprites, " + counts[1]
                            + " fitas (fluxo base " + ref[0] + ")"));
            list.add(DevEndToEnd.capture("armilar-fluxo-real-fase" + phase));
        }
        // Lets the renderer follow the world clock and the real flow again before the full-buffer
        // steps.
        list.add(new DevEndToEnd.Step("Armilar: relógio e vazão reais de volta", 20_000,
                E2eArmilarRenderSteps::releaseClock, () -> true, () -> "relógio do mundo"));
    }

    /**
     * Refills the Elite's chambers with redstone 64 and a matching station and dial, then waits
     * for the client to report the buffer full.
     */
    private static void fullSteps(List<DevEndToEnd.Step> list, BlockPos[] origin) {
        list.add(new DevEndToEnd.Step("Armilar: buffer cheio, com cristais vivos", 80_000,
                () -> E2eWorld.onServer(server -> {
                    ResonanceCoreBlockEntity core = (ResonanceCoreBlockEntity) server.overworld()
                            .getBlockEntity(E2eResonatorSteps.core(origin[0]));
                    for (int i = 0; i < core.chambers(); i++) {
                        core.setCrystalAt(i, new ItemStack(i % 2 == 0
                                ? ModItems.SIGNAL_CRYSTAL.get() : ModItems.CUT_SIGNAL_CRYSTAL.get()));
                    }
                    core.setRedstone(64);
                    core.setStationForTest(98.0);
                    core.setDial(98.0);
                    return null;
                }),
                () -> view(origin[0]).full() && DevEndToEnd.stepTicks >= 20,
                () -> "cheio " + view(origin[0]).full()));
        // Extra wait after the full flag so the captured frame shows the settled state.
        list.add(DevEndToEnd.wait("a pressão assentar", 40));
        list.add(E2eArmilarSoundSteps.fullLoopOn(origin));
        list.add(DevEndToEnd.capture("armilar-cheio"));
    }

    /** A second, Ultimate Armilar placed beside the first, showing every crystal state in its eight chambers. */
    private static void crystalSteps(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] origin, int[] counts) {
        // Slot filled when the Ultimate is placed, read by every later step of this builder.
        BlockPos[] second = new BlockPos[1];
        list.add(new DevEndToEnd.Step("Armilar: o Ultimate dos cristais", 60_000, () -> E2eWorld.onServer(server -> {
            ServerLevel level = server.overworld();
            // Placed ULTIMATE_APART blocks along negative x from the Elite, clearing the area
            // first.
            second[0] = origin[0].offset(-ULTIMATE_APART, 0, 0);
            E2eResonatorSteps.clear(level, second[0]);
            E2eResonatorSteps.placeArmilar(level, second[0], RouterTier.ULTIMATE);
            return null;
        }), () -> formed(E2eResonatorSteps.core(second[0])), () -> "Ultimate montado no cliente"));
        // Writes eight stacks into chambers 0 to 7, then waits for a tuned client view with eight
        // chambers and a nonzero value in chamber 7, the last one set.
        list.add(new DevEndToEnd.Step("Armilar: os cinco estados nos 8 nós", 20_000,
                () -> E2eWorld.onServer(server -> {
                    ResonanceCoreBlockEntity ultimate = (ResonanceCoreBlockEntity) server.overworld()
                            .getBlockEntity(E2eResonatorSteps.core(second[0]));
                    ultimate.setAuto(false);
                    ultimate.setStationForTest(98.0);
                    ultimate.setDial(98.0);
                    // Index order decides the chamber each crystal goes into.
                    ItemStack[] states = {
                            new ItemStack(ModItems.SIGNAL_CRYSTAL.get()),
                            new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get()),
                            new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get()),
                            new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ULTIMATE).get()),
                            dull(),
                            E2eResonatorScreenSteps.cracked(new ItemStack(ModItems.SIGNAL_CRYSTAL.get())),
                            E2eResonatorScreenSteps.cracked(new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get())),
                            new ItemStack(ModItems.SIGNAL_CRYSTAL.get())};
                    for (int i = 0; i < states.length; i++) {
                        ultimate.setCrystalAt(i, states[i]);
                    }
                    return null;
                }),
                () -> view(second[0]).tuned() && view(second[0]).chambers().length == 8
                        && view(second[0]).chambers()[7] != 0,
                () -> "view " + view(second[0])));
        list.add(film("Armilar: câmera do filme no Ultimate", playerId, () -> second[0]));
        // A fixed wait, because this builder has no tuned step with its own tick minimum.
        list.add(DevEndToEnd.wait("o Ultimate sintonizar", ASSEMBLY_TICKS));
        // The quiet clock shows the crystals without the conjunction's extra ribbons.
        list.add(shotAt("cristais", QUIET, () -> second[0], counts, (sprites, ribbons) -> {
            if (sprites < 1 || ribbons < 2) {
                throw new DevEndToEnd.StepFailure("o sol e os filamentos sumiram: "
                        + sprites + " sprites, " + ribbons + " fitas");
            }
        }));
        list.add(DevEndToEnd.capture("armilar-cristais"));
        // Releases the hooks and removes the Ultimate, waiting until the client sees air at its
        // core.
        list.add(new DevEndToEnd.Step("Armilar: sem o Ultimate", 20_000, () -> {
            releaseClock();
            E2eWorld.onServer(server -> {
                E2eResonatorSteps.clear(server.overworld(), second[0]);
                return null;
            });
        }, () -> Minecraft.getInstance().level.getBlockState(E2eResonatorSteps.core(second[0])).isAir(),
                () -> "Ultimate fora"));
        // Moves the camera back to the Elite for the light shots that follow.
        list.add(film("Armilar: câmera do filme de volta ao Elite", playerId, () -> origin[0]));
    }

    /** Night shots that require the world light pass to have emitted lights in the last frame. */
    private static void lightSteps(List<DevEndToEnd.Step> list, UUID playerId, String prefix,
            Supplier<BlockPos> origin, int[] counts) {
        // Saves the day time only if nothing is saved yet, so a time from earlier runs is not
        // overwritten with midnight.
        list.add(new DevEndToEnd.Step("Armilar: a noite e a vazão 7", 20_000, () -> {
            ArmilarRenderer.forceBandForTests = 7;
            E2eWorld.onServer(server -> {
                if (savedDayTime == null) {
                    savedDayTime = server.overworld().getDayTime();
                }
                server.overworld().setDayTime(MIDNIGHT);
                return null;
            });
        }, () -> DevEndToEnd.stepTicks >= FLOW_SETTLE_TICKS,
                () -> "hora no cliente " + Minecraft.getInstance().level.getDayTime()));
        // Shots at 8.0, 11.2 and 11.9 seconds, each needing MIN_LIGHTS[i] lights in the last
        // frame.
        for (int i = 0; i < LIGHT_D.length; i++) {
            list.add(shotAt("luz " + LIGHT_NAME[i], TC + LIGHT_D[i], origin, counts, lightRule(MIN_LIGHTS[i])));
            list.add(DevEndToEnd.capture(prefix + "-luz-" + LIGHT_NAME[i]));
        }
        list.add(E2eResonatorSteps.camera("Armilar: câmera de perto da luz", playerId, origin,
                E2eResonatorSteps.CLOSE_VIEW));
        // Clock 8.0 is the same as the first light shot, seen from the close camera.
        list.add(shotAt("luz de perto", 8.0, origin, counts, lightRule(MIN_LIGHTS_SUN)));
        list.add(DevEndToEnd.capture(prefix + "-luz-perto"));
        // Turns off the light pass so the next capture can be compared with the lit one.
        list.add(new DevEndToEnd.Step("Armilar: sem a passada de luz", 20_000,
                () -> FxLightPass.disabledForTests = true,
                () -> DevEndToEnd.stepTicks >= FLASH_DELAY_TICKS, () -> "passada desligada"));
        list.add(DevEndToEnd.capture(prefix + "-luz-perto-sem"));
        // Turns the light pass back on for the hand steps.
        list.add(new DevEndToEnd.Step("Armilar: a passada de luz de volta", 20_000,
                () -> FxLightPass.disabledForTests = false, () -> true, () -> "passada ligada"));
    }

    /**
     * Ignores the counts passed in and reads only the renderer's light count from the last frame.
     */
    private static CountRule lightRule(int min) {
        return (sprites, ribbons) -> {
            int lights = ArmilarRenderer.lightsForTests();
            if (lights < min) {
                throw new DevEndToEnd.StepFailure("a luz no mundo sumiu: " + lights
                        + " luzes no último quadro, esperava ao menos " + min);
            }
        };
    }

    /** The player holds a crystal with the HUD shown, and the Armilar still has to draw and light. */
    private static void handSteps(List<DevEndToEnd.Step> list, UUID playerId, String prefix, Supplier<BlockPos> origin) {
        // Shows the HUD and sets the saved FOV without clearing it, so restoreHooks can still
        // restore it later; the crystal is given on the server, and the step ends when the client
        // hand holds it.
        list.add(new DevEndToEnd.Step("Armilar: a mão com um cristal e o HUD", 20_000, () -> {
            Options options = Minecraft.getInstance().options;
            options.hideGui = false;
            if (savedFov != null) {
                options.fov().set(savedFov);
            }
            E2eWorld.onServer(server -> {
                server.getPlayerList().getPlayer(playerId)
                        .setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SIGNAL_CRYSTAL.get()));
                return null;
            });
        }, () -> !Minecraft.getInstance().player.getMainHandItem().isEmpty(), () -> "mão com o cristal"));
        // Close camera aimed at SUN_TARGET, so the hand and the sun are both in frame.
        list.add(E2eResonatorSteps.camera("Armilar: câmera perto do sol", playerId, origin,
                E2eResonatorSteps.CLOSE_VIEW, SUN_TARGET));
        int[] handCounts = new int[2];
        // Uses its own count array so the shared counts are not changed by the hand shot.
        list.add(new DevEndToEnd.Step("Armilar: a mão, relógio em 11.0", 20_000,
                () -> ArmilarRenderer.freezeSecondsForTests = TC,
                () -> {
                    if (DevEndToEnd.stepTicks < FREEZE_TICKS) { return false; }
                    if (!ArmilarRenderer.countsForTests(E2eResonatorSteps.core(origin.get()), handCounts)) {
                        throw new DevEndToEnd.StepFailure("a mão: a Armilar não foi desenhada");
                    }
                    // After the freeze wait, a single poll either passes or throws, since there is
                    // no return false here.
                    if (handCounts[0] >= 1 && handCounts[1] >= 2 && ArmilarRenderer.lightsForTests() >= 1) {
                        return true;
                    }
                    throw new DevEndToEnd.StepFailure("a mão: o sol e os filamentos sumiram: " + handCounts[0]
                            + " sprites, " + handCounts[1] + " fitas, " + ArmilarRenderer.lightsForTests() + " luzes");
                },
                () -> "mão: " + handCounts[0] + " sprites, " + handCounts[1] + " fitas"));
        list.add(DevEndToEnd.capture(prefix + "-mao"));
        // The light pass stays off until the next step's releaseClock turns it on.
        list.add(new DevEndToEnd.Step("Armilar: a mão sem a passada de luz", 20_000,
                () -> FxLightPass.disabledForTests = true,
                () -> DevEndToEnd.stepTicks >= FLASH_DELAY_TICKS, () -> "passada desligada"));
        list.add(DevEndToEnd.capture(prefix + "-mao-sem"));
        // filmOptions saves nothing again because savedFov is still set; the hand is emptied on
        // the server and the day time restored.
        list.add(new DevEndToEnd.Step("Armilar: sem a mão, FOV do filme, o dia volta", 20_000, () -> {
            filmOptions();
            releaseClock();
            E2eWorld.onServer(server -> {
                server.getPlayerList().getPlayer(playerId).setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return null;
            });
            restoreDay();
        }, () -> Minecraft.getInstance().player.getMainHandItem().isEmpty(), () -> "mão vazia, hora de volta"));
        // Uses the supplier form so the Fabulous run can reuse these steps with its own core.
        list.add(film("Armilar: câmera do filme depois da mão", playerId, origin));
    }

    /** A dull crystal in a chamber starts a recharge; captures halfway through and right after it ends. */
    private static void rechargeSteps(List<DevEndToEnd.Step> list, BlockPos[] origin) {
        // Step tick at which the client first sees the recharge running; 0 means not yet.
        long[] seen = new long[1];
        // Capture point: half the configured recharge time after it was first seen.
        long half = Config.rechargeTicks() / 2;
        // Timeout in milliseconds: 50 ms per tick at 20 ticks per second plus a 30 s margin, so
        // 1200 recharge ticks give 90,000 ms.
        long waitMs = Config.rechargeTicks() * 50 + 30_000;
        list.add(new DevEndToEnd.Step("Armilar: Opaco em recarga", waitMs, () -> {
            seen[0] = 0;
            E2eWorld.onServer(server -> {
                ResonanceCoreBlockEntity core = (ResonanceCoreBlockEntity) server.overworld()
                        .getBlockEntity(E2eResonatorSteps.core(origin[0]));
                // The dull crystal in chamber 2 and a redstone level of 14 start the recharge.
                core.setCrystalAt(RECHARGE_CHAMBER, dull());
                core.setRedstone(14);
                return null;
            });
        }, () -> {
            // The step counts from when the client sees the recharge, not from when it began on
            // the server.
            if (seen[0] == 0 && view(origin[0]).rechargeStart() >= 0) { seen[0] = DevEndToEnd.stepTicks; }
            return seen[0] != 0 && DevEndToEnd.stepTicks >= seen[0] + half;
        }, () -> "recarga no cliente"));
        list.add(DevEndToEnd.capture("armilar-recarga"));
        // Resets the marker and waits until the client view shows no recharge, then
        // FLASH_DELAY_TICKS more.
        list.add(new DevEndToEnd.Step("Armilar: o fim da recarga", waitMs, () -> seen[0] = 0, () -> {
            if (seen[0] == 0 && view(origin[0]).rechargeStart() < 0) { seen[0] = DevEndToEnd.stepTicks; }
            return seen[0] != 0 && DevEndToEnd.stepTicks >= seen[0] + FLASH_DELAY_TICKS;
        }, () -> "fim da recarga no cliente"));
        list.add(DevEndToEnd.capture("armilar-recarga-fim"));
    }

    /** Dismantles and rebuilds the Elite, capturing the assembly animation once it has run for a while. */
    private static void assemblySteps(List<DevEndToEnd.Step> list, BlockPos[] origin) {
        // Appends the dismantle steps before the rebuild.
        E2eArmilarSoundSteps.dismantle(list, origin);
        // Holds the assemble sound count from before the rebuild, so the sound check can look for
        // one more play.
        int[] assembled = new int[1];
        list.add(new DevEndToEnd.Step("Armilar: montar de novo", 20_000, () -> {
            assembled[0] = ArmilarSounds.playedForTests("ASSEMBLE");
            releaseClock();
            E2eWorld.onServer(server -> {
                ServerLevel level = server.overworld();
                // Clears the spot before placing the Elite again at the same origin.
                E2eResonatorSteps.clear(level, origin[0]);
                E2eResonatorSteps.placeArmilar(level, origin[0], RouterTier.ELITE);
                return null;
            });
        }, () -> {
            // Must see formedAt set and fewer than HALF_ASSEMBLY_TICKS game ticks since it, or the
            // midpoint capture below would already be past.
            ClientLevel level = Minecraft.getInstance().level;
            return formed(E2eResonatorSteps.core(origin[0])) && view(origin[0]).formedAt() > 0
                    && level.getGameTime() - view(origin[0]).formedAt() < HALF_ASSEMBLY_TICKS;
        }, () -> "Núcleo montado de novo no cliente"));
        // Captures from inside the check, once at least HALF_ASSEMBLY_TICKS game ticks have passed
        // since formedAt.
        list.add(new DevEndToEnd.Step("captura armilar-montagem", 20_000, () -> {}, () -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level.getGameTime() - view(origin[0]).formedAt() < HALF_ASSEMBLY_TICKS) {
                return false;
            }
            DevEndToEnd.capture(Minecraft.getInstance(), "armilar-montagem");
            return true;
        }, () -> "armilar-montagem.png, " + (Minecraft.getInstance().level.getGameTime() - view(origin[0]).formedAt())
                + " ticks desde a montagem"));
        // Compares the assemble sound count with the value saved before the rebuild.
        E2eArmilarSoundSteps.reassembled(list, origin, assembled);
    }

    /** Frame times with zero, one and ten Armilares in a ring, then ten at night in conjunction. */
    static void perfSteps(List<DevEndToEnd.Step> list) {
        // Uses the client player's id, so this builder needs a player in the world when the list
        // is built.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        BlockPos[] base = new BlockPos[1];
        BlockPos[] ring = new BlockPos[RING];
        Vec3[] back = new Vec3[1];
        float[] backRot = new float[2];
        // Radius of a regular polygon whose neighbouring cores are RING_SPACING apart.
        double radius = RING_SPACING / (2.0 * Math.sin(Math.PI / RING));
        // Saves the player's position and rotation for the cleanup, then places ring spots around
        // a base 12 blocks east and 14 north; with radius 22.65, k = 0 is offset (23, 0, 0) and k
        // = 1, at 36°, is offset (18, 0, 13).
        list.add(new DevEndToEnd.Step("Armilar desempenho: sem a mão e nenhuma Armilar", 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            back[0] = minecraft.player.position();
            backRot[0] = minecraft.player.getYRot();
            backRot[1] = minecraft.player.getXRot();
            hideHud();
            releaseClock();
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                base[0] = player.blockPosition().offset(12, 0, -14);
                for (int k = 0; k < RING; k++) {
                    double angle = 2.0 * Math.PI * k / RING;
                    ring[k] = base[0].offset((int) Math.round(radius * Math.cos(angle)), 0,
                            (int) Math.round(radius * Math.sin(angle)));
                    E2eResonatorSteps.clear(server.overworld(), ring[k]);
                }
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return null;
            });
        }, () -> true, () -> "anel de 10"));
        // Front view of the first ring spot before anything is placed there.
        list.add(E2eResonatorSteps.camera("Armilar desempenho: câmera de frente, sem Armilar", playerId,
                () -> ring[0], E2eResonatorSteps.FRONT_VIEW));
        list.add(DevEndToEnd.wait("a câmera chegar", 20));
        // Frame-time baseline with no Armilar in the world.
        list.add(E2eResonatorSteps.frameTimeStep("Armilar desempenho: armilar 0 (tempo de quadro)", "armilar 0",
                () -> {}, null));
        // One Elite, tuned and given the full assembly time before its frame time is taken.
        list.add(new DevEndToEnd.Step("Armilar desempenho: uma Armilar", 20_000, () -> E2eWorld.onServer(server -> {
            E2eResonatorSteps.placeArmilar(server.overworld(), ring[0], RouterTier.ELITE);
            return null;
        }), () -> formed(E2eResonatorSteps.core(ring[0])), () -> "Armilar montada no cliente"));
        list.add(tuneStep("Armilar desempenho: sintonizar a primeira", ring, 1));
        list.add(DevEndToEnd.wait("a montagem acabar", ASSEMBLY_TICKS));
        list.add(E2eResonatorSteps.frameTimeStep("Armilar desempenho: armilar 1 (tempo de quadro)", "armilar 1",
                () -> {}, null));
        // Places the remaining nine and waits until the client sees every one formed.
        list.add(new DevEndToEnd.Step("Armilar desempenho: as outras nove", 60_000, () -> E2eWorld.onServer(server -> {
            for (int k = 1; k < RING; k++) {
                E2eResonatorSteps.placeArmilar(server.overworld(), ring[k], RouterTier.ELITE);
            }
            return null;
        }), () -> {
            for (int k = 1; k < RING; k++) {
                if (!formed(E2eResonatorSteps.core(ring[k]))) {
                    return false;
                }
            }
            return true;
        }, () -> "as nove montadas no cliente"));
        // Tunes all ten, including the first again.
        list.add(tuneStep("Armilar desempenho: sintonizar as dez", ring, RING));
        // Overhead camera above the ring centre so all ten cores can be drawn.
        list.add(E2eResonatorSteps.camera("Armilar desempenho: câmera de cima do anel", playerId, () -> base[0],
                RING_VIEW, RING_TARGET));
        list.add(DevEndToEnd.wait("a montagem acabar", ASSEMBLY_TICKS));
        // Passes only when every core reports counts with at least one sprite.
        list.add(new DevEndToEnd.Step("Armilar desempenho: as dez à vista", 20_000, () -> {},
                () -> DevEndToEnd.stepTicks >= 10 && allDrawn(ring, new int[2]),
                () -> "sprites/fitas das dez: " + drawn(ring)));
        list.add(E2eResonatorSteps.frameTimeStep("Armilar desempenho: armilar 10 (tempo de quadro)", "armilar 10",
                () -> {}, null));
        // Forces band 7 and the arc clock on every core at night, and waits until the last frame
        // has at least one light per Armilar.
        list.add(new DevEndToEnd.Step("Armilar desempenho: a noite, a vazão 7 e a conjunção nas dez", 20_000, () -> {
            ArmilarRenderer.forceBandForTests = 7;
            ArmilarRenderer.freezeSecondsForTests = TC + PHASE_D[ARCO];
            E2eWorld.onServer(server -> {
                if (savedDayTime == null) {
                    savedDayTime = server.overworld().getDayTime();
                }
                server.overworld().setDayTime(MIDNIGHT);
                return null;
            });
        }, () -> DevEndToEnd.stepTicks >= FLOW_SETTLE_TICKS && allDrawn(ring, new int[2])
                && ArmilarRenderer.lightsForTests() >= RING,
                () -> "luzes no último quadro: " + ArmilarRenderer.lightsForTests() + ", sprites/fitas das dez: "
                        + drawn(ring)));
        // The start sets the hooks again so they hold while the frame time is measured.
        list.add(E2eResonatorSteps.frameTimeStep("Armilar desempenho: armilar 10 conjunção (tempo de quadro)",
                "armilar 10 conjunção", () -> {
                    ArmilarRenderer.forceBandForTests = 7;
                    ArmilarRenderer.freezeSecondsForTests = TC + PHASE_D[ARCO];
                }, null));
        // Clears the ring, stops flight and teleports the player back before restoring the hooks;
        // done when the last core is air and the player is within half a block of the start.
        list.add(new DevEndToEnd.Step("Armilar desempenho: limpar", 20_000, () -> {
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                for (BlockPos pos : ring) {
                    E2eResonatorSteps.clear(player.serverLevel(), pos);
                }
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                player.teleportTo(player.serverLevel(), back[0].x, back[0].y, back[0].z, backRot[0], backRot[1]);
                return null;
            });
            restoreHooks();
        }, () -> Minecraft.getInstance().level.getBlockState(E2eResonatorSteps.core(ring[RING - 1])).isAir()
                && Minecraft.getInstance().player.position().distanceTo(back[0]) < 0.5,
                () -> "jogador em " + Minecraft.getInstance().player.position()));
    }

    /**
     * Tunes the first count cores of the array; the check needs each client view tuned, with three
     * chambers and a nonzero value in chamber 2.
     */
    private static DevEndToEnd.Step tuneStep(String name, BlockPos[] ring, int count) {
        return new DevEndToEnd.Step(name, 20_000, () -> E2eWorld.onServer(server -> {
            for (int k = 0; k < count; k++) {
                tune((ResonanceCoreBlockEntity) server.overworld().getBlockEntity(E2eResonatorSteps.core(ring[k])));
            }
            return null;
        }), () -> {
            for (int k = 0; k < count; k++) {
                ChamberView view = view(ring[k]);
                if (!view.tuned() || view.chambers().length != 3 || view.chambers()[2] == 0) {
                    return false;
                }
            }
            return true;
        }, () -> "em sintonia no cliente: " + count);
    }

    /**
     * Counts are overwritten for each core; the first core not drawn or with zero sprites returns
     * false, and an empty array returns true.
     */
    private static boolean allDrawn(BlockPos[] ring, int[] counts) {
        for (BlockPos pos : ring) {
            if (!ArmilarRenderer.countsForTests(E2eResonatorSteps.core(pos), counts) || counts[0] < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives one "sprites/ribbons" pair per core, or "-" where there are no counts, separated by
     * spaces.
     */
    private static String drawn(BlockPos[] ring) {
        StringBuilder text = new StringBuilder();
        int[] counts = new int[2];
        for (BlockPos pos : ring) {
            text.append(ArmilarRenderer.countsForTests(E2eResonatorSteps.core(pos), counts)
                    ? counts[0] + "/" + counts[1] : "-").append(' ');
        }
        return text.toString().trim();
    }

    /** The tuned, conjunction, light and hand shots again with Fabulous graphics and no shader pack. */
    static void fabulousSteps(List<DevEndToEnd.Step> list) {
        UUID playerId = Minecraft.getInstance().player.getUUID();
        BlockPos[] origin = new BlockPos[1];
        Vec3[] back = new Vec3[1];
        float[] backRot = new float[2];
        int[] counts = new int[2];
        // Holds only the base ribbons and the two arc slots that phases writes.
        int[] ref = new int[3];
        // Graphics mode from right before the switch, which the cleanup check compares against.
        GraphicsStatus[] original = new GraphicsStatus[1];
        // Fails the run at once when a shader pack is active.
        list.add(new DevEndToEnd.Step("Armilar Fabulous: sem shaderpack", 20_000, () -> {}, () -> {
            if (ShaderPackCheck.active()) {
                throw new DevEndToEnd.StepFailure(
                        "a armilar-fabulous só roda sem shaderpack (ShaderPackCheck.active()); rode com --shaders nenhum");
            }
            return true;
        }, () -> "pacote ativo: " + ShaderPackCheck.active()));
        // Saves the player's place and rotation, then builds an Elite 12 blocks east and 14 north
        // of the player with the hand emptied.
        list.add(new DevEndToEnd.Step("Armilar Fabulous: montar", 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            back[0] = minecraft.player.position();
            backRot[0] = minecraft.player.getYRot();
            backRot[1] = minecraft.player.getXRot();
            filmOptions();
            releaseClock();
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                ServerLevel level = player.serverLevel();
                origin[0] = player.blockPosition().offset(12, 0, -14);
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                E2eResonatorSteps.clear(level, origin[0]);
                E2eResonatorSteps.placeArmilar(level, origin[0], RouterTier.ELITE);
                return null;
            });
        }, () -> origin[0] != null && formed(E2eResonatorSteps.core(origin[0])), () -> "Núcleo montado no cliente"));
        // The one-element origin array serves as a ring of one for tuneStep.
        list.add(tuneStep("Armilar Fabulous: sintonizar", origin, 1));
        // Saves the graphics mode only if not yet saved, switches to Fabulous and reloads the
        // level renderer; waits for the option and shader transparency to be on.
        list.add(new DevEndToEnd.Step("Armilar Fabulous: gráficos Fabulous", 20_000, () -> {
            Options options = Minecraft.getInstance().options;
            original[0] = options.graphicsMode().get();
            if (savedGraphics == null) {
                savedGraphics = original[0];
            }
            options.graphicsMode().set(GraphicsStatus.FABULOUS);
            Minecraft.getInstance().levelRenderer.allChanged();
        }, () -> DevEndToEnd.stepTicks >= FREEZE_TICKS
                && Minecraft.getInstance().options.graphicsMode().get() == GraphicsStatus.FABULOUS
                && Minecraft.useShaderTransparency(),
                () -> "gráficos " + Minecraft.getInstance().options.graphicsMode().get()
                        + ", cadeia translúcida " + Minecraft.useShaderTransparency()));
        list.add(film("Armilar Fabulous: câmera do filme", playerId, () -> origin[0]));
        list.add(DevEndToEnd.wait("a montagem acabar", ASSEMBLY_TICKS));
        list.add(new DevEndToEnd.Step("Armilar Fabulous: vazão 7", 20_000,
                () -> ArmilarRenderer.forceBandForTests = 7,
                () -> DevEndToEnd.stepTicks >= FLOW_SETTLE_TICKS, () -> "faixa forçada 7"));
        // Sets ref[0] as the base for the phase checks, since the forced-flow run of chamberSteps
        // does not run here.
        list.add(shotAt("sintonia", QUIET, () -> origin[0], counts, (sprites, ribbons) -> {
            if (sprites < 1 || ribbons < 2) {
                throw new DevEndToEnd.StepFailure("o sol e os filamentos sumiram: "
                        + sprites + " sprites, " + ribbons + " fitas");
            }
            ref[0] = ribbons;
        }));
        list.add(DevEndToEnd.capture("armilar-fabulous-sintonia"));
        // Only the arc and impact phases are shot, both checked against ref[0].
        phases(list, "armilar-fabulous", () -> origin[0], counts, ref, ARCO, IMPACTO);
        lightSteps(list, playerId, "armilar-fabulous", () -> origin[0], counts);
        handSteps(list, playerId, "armilar-fabulous", () -> origin[0]);
        // restoreHooks runs first so the graphics mode is back before the check compares it with
        // the one saved here.
        list.add(new DevEndToEnd.Step("Armilar Fabulous: limpar", 20_000, () -> {
            restoreHooks();
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                E2eResonatorSteps.clear(player.serverLevel(), origin[0]);
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                player.teleportTo(player.serverLevel(), back[0].x, back[0].y, back[0].z, backRot[0], backRot[1]);
                return null;
            });
        }, () -> Minecraft.getInstance().level.getBlockState(E2eResonatorSteps.core(origin[0])).isAir()
                && Minecraft.getInstance().player.position().distanceTo(back[0]) < 0.5
                && Minecraft.getInstance().options.graphicsMode().get() == original[0],
                () -> "jogador em " + Minecraft.getInstance().player.position()));
    }

    /**
     * Manual mode, station and dial both 98.0, then plain, cut, plain crystals, the same order
     * chamberSteps puts in.
     */
    private static void tune(ResonanceCoreBlockEntity core) {
        core.setAuto(false);
        core.setStationForTest(98.0);
        core.setDial(98.0);
        core.insertCrystal(new ItemStack(ModItems.SIGNAL_CRYSTAL.get()));
        core.insertCrystal(new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get()));
        core.insertCrystal(new ItemStack(ModItems.SIGNAL_CRYSTAL.get()));
    }

    /** Lets the renderer follow the world clock and real flow again, with the light pass on. */
    private static void releaseClock() {
        // NaN and -1 are the values this file writes to clear the freeze and the forced band.
        ArmilarRenderer.freezeSecondsForTests = Double.NaN;
        ArmilarRenderer.forceBandForTests = -1;
        FxLightPass.disabledForTests = false;
    }

    /**
     * Clears the saved time before the server call, so a failed restore is not tried a second
     * time.
     */
    private static void restoreDay() {
        Long saved = savedDayTime;
        if (saved == null) {
            return;
        }
        savedDayTime = null;
        try {
            E2eWorld.onServer(server -> {
                server.overworld().setDayTime(saved);
                return null;
            });
        } catch (Exception e) {
            // Best effort: the day time is cosmetic for the remaining steps.
        }
    }

    /** Pulls all available energy out of the Armilar's energy port so that flow is registered. */
    static void drain(BlockPos[] origin) throws Exception {
        // Extracts up to Integer.MAX_VALUE with simulate false, so energy really leaves; if the
        // port has no capability, nothing happens.
        E2eWorld.onServer(server -> {
            IEnergyStorage energy = server.overworld()
                    .getCapability(Capabilities.EnergyStorage.BLOCK, E2eResonatorSteps.energyPort(origin[0]), null);
            if (energy != null) {
                energy.extractEnergy(Integer.MAX_VALUE, false);
            }
            return null;
        });
    }

    /** Highest flow band among the chambers as seen by the client. */
    private static int band(BlockPos[] origin) {
        // Starts at 0, so an empty flows array gives band 0.
        int best = 0;
        for (byte band : view(origin[0]).flows()) {
            best = Math.max(best, band);
        }
        return best;
    }

    /**
     * Each saved value is restored only when set and then cleared, so a second call changes
     * nothing more; the graphics change also reloads the level renderer.
     */
    static void restoreHooks() {
        releaseClock();
        Options options = Minecraft.getInstance().options;
        if (savedFov != null) {
            options.fov().set(savedFov);
            savedFov = null;
        }
        if (savedHideGui != null) {
            options.hideGui = savedHideGui;
            savedHideGui = null;
        }
        if (savedGraphics != null) {
            options.graphicsMode().set(savedGraphics);
            Minecraft.getInstance().levelRenderer.allChanged();
            savedGraphics = null;
        }
        restoreDay();
    }

    /**
     * A plain signal crystal set to charge 0, used as the dull state.
     */
    private static ItemStack dull() {
        ItemStack dull = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(dull, 0);
        return dull;
    }

    /**
     * Reads the client block state, so true means the client has seen the core formed; the
     * hasProperty check keeps getValue from failing on a block without FORMED.
     */
    private static boolean formed(BlockPos pos) {
        BlockState state = Minecraft.getInstance().level.getBlockState(pos);
        return state.getBlock() instanceof ResonanceCoreBlock && state.hasProperty(ResonatorPartBlock.FORMED)
                && state.getValue(ResonatorPartBlock.FORMED);
    }

    /**
     * Takes the structure origin and resolves the core position itself, then returns the client
     * view of that block entity.
     */
    private static ChamberView view(BlockPos origin) {
        return ((ResonanceCoreBlockEntity) Minecraft.getInstance().level.getBlockEntity(E2eResonatorSteps.core(origin)))
                .clientView();
    }

    /**
     * Checks one shot's sprites and ribbons and throws StepFailure to fail the step.
     */
    @FunctionalInterface
    private interface CountRule {
        void check(int sprites, int ribbons) throws DevEndToEnd.StepFailure;
    }
}
