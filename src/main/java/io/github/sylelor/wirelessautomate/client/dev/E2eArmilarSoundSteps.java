/*
 * Builds end-to-end steps that check the Armilar sounds through the live client: each id must be
 * in the sound event registry, the SoundManager must resolve it to the expected number of file
 * variants, and each file must exist in the resources. Other steps poll the SUN, FLOW and FULL
 * loop states and the ASSEMBLE counter from ArmilarSounds while the structure is formed, drained,
 * dismantled and rebuilt. The origin is read from origin[0] only when a lambda runs, not when the
 * step is built. dismantle must run before reassembled, and assembledBefore[0] must hold a count
 * measured before the rebuild.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.registry.ModSounds;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Os sons do Armilar ouvidos pelo SoundManager de verdade: registrados,
 * resolvidos pelo {@code sounds.json} (evento, peso, variantes) e com cada
 * sorteio apontando para um OGG que existe no pacote.
 */
final class E2eArmilarSoundSteps {

    private E2eArmilarSoundSteps() {
    }

    /**
     * The action does nothing; all the work is in the condition. It collects every id whose
     * "wirelessautomate:armilar.<id>" event is absent from the registry, then calls resolved(), so
     * one passing step covers both registration and resolution.
     */
    static DevEndToEnd.Step registered() {
        return new DevEndToEnd.Step("Armilar: os 14 sons registrados",
                20000L, () -> {}, () -> {
            List<String> missing = new java.util.ArrayList<>();
            for (String id : io.github.sylelor.wirelessautomate.registry.ModSounds.ARMILAR_IDS) {
                if (!net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.containsKey(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "wirelessautomate", "armilar." + id))) {
                    missing.add(id);
                }
            }
            // The size check fails even when nothing is missing: a list of 13 ids gives an empty
            // "missing" list in the message.
            if (!missing.isEmpty() || ModSounds.ARMILAR_IDS.size() != 14) {
                throw new DevEndToEnd.StepFailure("sons sem registro: " + missing);
            }
            resolved();
            return true;
        }, () -> ModSounds.ARMILAR_IDS.size() + " eventos no registro e resolvidos pelo SoundManager");
    }

    /** Eventos com mais de uma variante: o sorteio tem que achar arquivo para cada uma. */
    private static final Map<String, Integer> VARIANTS = Map.of(
            "conj_burst", 2, "conj_impact", 3, "recharge_grain", 3, "crystal_crack", 2);

    /**
     * Fixed seed 7 makes the 300 draws per event repeatable from run to run. Distinct file paths
     * are gathered in a set, and their count must equal the VARIANTS entry, or 1 for an unlisted
     * id. For example, conj_impact must yield exactly three distinct files: two means a variant
     * never resolved, and four means an extra entry in sounds.json.
     */
    private static void resolved() throws DevEndToEnd.StepFailure {
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.util.RandomSource random =
                net.minecraft.util.RandomSource.create(7L);
        for (String id : ModSounds.ARMILAR_IDS) {
            net.minecraft.resources.ResourceLocation event =
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                            "wirelessautomate", "armilar." + id);
            WeighedSoundEvents weighed =
                    minecraft.getSoundManager().getSoundEvent(event);
            if (weighed == null) {
                throw new DevEndToEnd.StepFailure("o SoundManager não resolve " + event
                        + " (sounds.json)");
            }
            Set<net.minecraft.resources.ResourceLocation> files = new java.util.HashSet<>();
            for (int i = 0; i < 300; i++) {
                net.minecraft.client.resources.sounds.Sound pick = weighed.getSound(random);
                // EMPTY_SOUND means the event exists but gave nothing playable. One such draw
                // fails the event at once.
                if (pick == net.minecraft.client.sounds.SoundManager.EMPTY_SOUND
                        || pick == null) {
                    throw new DevEndToEnd.StepFailure(event + ": sorteio vazio");
                }
                files.add(pick.getPath());
            }
            int expected = VARIANTS.getOrDefault(id, 1);
            if (files.size() != expected) {
                throw new DevEndToEnd.StepFailure(event + ": " + files.size()
                        + " arquivos sorteados, esperava " + expected + " " + files);
            }
            // Each distinct path is looked up in the resource manager. An empty Optional means
            // sounds.json names a file that is absent from the pack.
            for (net.minecraft.resources.ResourceLocation file : files) {
                // getPath já é o caminho sounds/....ogg dentro do pacote.
                if (minecraft.getResourceManager().getResource(file).isEmpty()) {
                    throw new DevEndToEnd.StepFailure(event + ": falta o arquivo " + file);
                }
            }
        }
    }

    /**
     * Only waits: whatever forms the structure happens in earlier steps. The core position comes
     * from E2eResonatorSteps.core applied to origin[0].
     */
    static DevEndToEnd.Step sunLoopOn(BlockPos[] origin) {
        return new DevEndToEnd.Step("Armilar: o loop do sol ativo no SoundManager",
                20000L, () -> {},
                () -> io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarSounds
                        .loopActiveForTests(E2eResonatorSteps.core(origin[0]), "SUN"),
                () -> "sun_loop ativo "
                + io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarSounds
                        .loopActiveForTests(E2eResonatorSteps.core(origin[0]), "SUN"));
    }

    /**
     * drain runs inside the condition, so extraction is repeated each time the condition is
     * evaluated until the FLOW loop reports active.
     */
    static DevEndToEnd.Step flowLoopOn(BlockPos[] origin) {
        return new DevEndToEnd.Step("Armilar: o loop do feixe ativo com a extração real",
                20000L, () -> {}, () -> {
            E2eArmilarRenderSteps.drain(origin);
            return io.github.sylelor.wirelessautomate.client.resonator.render
                    .ArmilarSounds.loopActiveForTests(E2eResonatorSteps.core(origin[0]), "FLOW");
        }, () -> "flow_loop ativo "
                + io.github.sylelor.wirelessautomate.client.resonator.render
                        .ArmilarSounds.loopActiveForTests(
                                E2eResonatorSteps.core(origin[0]), "FLOW"));
    }

    static DevEndToEnd.Step fullLoopOn(BlockPos[] origin) {
        return new DevEndToEnd.Step("Armilar: o loop da pressão ativo com o buffer cheio",
                20000L, () -> {},
                () -> io.github.sylelor.wirelessautomate.client.resonator.render
                        .ArmilarSounds.loopActiveForTests(E2eResonatorSteps.core(origin[0]), "FULL"),
                () -> "full_loop ativo "
                + io.github.sylelor.wirelessautomate.client.resonator.render
                        .ArmilarSounds.loopActiveForTests(E2eResonatorSteps.core(origin[0]), "FULL"));
    }

    /**
     * Scans the cube from origin[0] to origin[0] + (4, 4, 4) on the server and replaces the first
     * part block that is not the core with air. It stops after one removal and throws if the cube
     * has no such part. The condition then needs the client to see the core unformed and all three
     * loops stopped.
     */
    static void dismantle(List<DevEndToEnd.Step> list, BlockPos[] origin) {
        list.add(new DevEndToEnd.Step("Armilar: tirar uma peça da estrutura",
                20000L, () -> E2eWorld.onServer(server -> {
                    ServerLevel level = server.overworld();
                    // betweenClosed includes both corners, so this covers 5 × 5 × 5 = 125
                    // positions.
                    for (BlockPos part : BlockPos.betweenClosed(origin[0],
                            origin[0].offset(4, 4, 4))) {
                        BlockState state = level.getBlockState(part);
                        if (state.getBlock()
                                instanceof io.github.sylelor.wirelessautomate.resonator
                                        .ResonatorPartBlock
                                && !(state.getBlock() instanceof ResonanceCoreBlock)) {
                            level.setBlockAndUpdate(part, Blocks.AIR.defaultBlockState());
                            return null;
                        }
                    }
                    throw new IllegalStateException("nenhuma peça para tirar");
                }), () -> !formed(origin)
                        && !io.github.sylelor.wirelessautomate.client.resonator.render
                                .ArmilarSounds.loopActiveForTests(
                                        E2eResonatorSteps.core(origin[0]), "SUN")
                        && !io.github.sylelor.wirelessautomate.client.resonator.render
                                .ArmilarSounds.loopActiveForTests(
                                        E2eResonatorSteps.core(origin[0]), "FLOW")
                        && !io.github.sylelor.wirelessautomate.client.resonator.render
                                .ArmilarSounds.loopActiveForTests(
                                        E2eResonatorSteps.core(origin[0]), "FULL"),
                () -> "desmontada, sem loop ativo"));
    }

    /**
     * Takes no action; the rebuild comes from elsewhere. It passes only once the ASSEMBLE count is
     * above the value stored in assembledBefore[0] and the SUN loop is active again. Comparing
     * against that stored value keeps earlier assemblies from counting.
     */
    static void reassembled(List<DevEndToEnd.Step> list, BlockPos[] origin,
                            int[] assembledBefore) {
        list.add(new DevEndToEnd.Step("Armilar: o som da montagem e o loop do sol de volta",
                20000L, () -> {}, () -> {
                    // O contador de montagens só cresce: compara com o valor
                    // medido antes da remontagem.
                    if (io.github.sylelor.wirelessautomate.client.resonator.render
                            .ArmilarSounds.playedForTests("ASSEMBLE") <= assembledBefore[0]) {
                        return false;
                    }
                    return io.github.sylelor.wirelessautomate.client.resonator.render
                            .ArmilarSounds.loopActiveForTests(E2eResonatorSteps.core(origin[0]), "SUN");
                },
                () -> "montagens tocadas "
                        + io.github.sylelor.wirelessautomate.client.resonator.render
                                .ArmilarSounds.playedForTests("ASSEMBLE")
                        + " (antes " + assembledBefore[0] + "), sun_loop "
                        + io.github.sylelor.wirelessautomate.client.resonator.render
                                .ArmilarSounds.loopActiveForTests(E2eResonatorSteps.core(origin[0]), "SUN")));
    }

    /**
     * Reads the client's view of the core block. The hasProperty check comes before getValue,
     * because getValue throws on a state that lacks FORMED, such as air after the core is removed.
     */
    private static boolean formed(BlockPos[] origin) {
        BlockState state = Minecraft.getInstance().level.getBlockState(
                E2eResonatorSteps.core(origin[0]));
        return state.getBlock() instanceof ResonanceCoreBlock
                && state.hasProperty(ResonatorPartBlock.FORMED)
                && state.getValue(ResonatorPartBlock.FORMED);
    }
}
