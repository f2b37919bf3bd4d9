/*
 * Keeps an identity-based registry of loaded resonance cores and drives them from the server tick.
 * Cores enter through add and leave through remove, which also place them in one of BATCH_TICKS
 * phase buckets and recompute interference for nearby cores. Each tick first applies a pending
 * config change, then runs a generation pass over formed cores in ticking chunks, then runs the
 * batch for the one bucket matching the overworld game time. Block changes near a core schedule a
 * block tick on it so its structure is rechecked.
 */
package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Índice dos núcleos carregados e o escalonador da energia.
 */
public final class ResonatorManager {
    /** Distância (por eixo, em blocos) até onde uma mudança de bloco acorda um núcleo. */
    private static final int REACH = ResonatorLayout.SIZE - 1;

    /** Período em ticks de cada lote de um núcleo. */
    static final int BATCH_TICKS = 20;

    /**
     * Identity sets compare by reference, so membership does not depend on equals and two block
     * entities at one position stay distinct.
     */
    private static final Set<ResonanceCoreBlockEntity> CORES = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One set per tick of the period; a core sits in the bucket given by phase, so its batch runs
     * once every BATCH_TICKS ticks.
     */
    private static final List<Set<ResonanceCoreBlockEntity>> BUCKETS = buckets();
    /**
     * Scratch lists reused by generate on every tick and emptied in its finally block.
     */
    private static final List<ResonanceCoreBlockEntity> PUSHING = new ArrayList<>();
    private static final List<ResonanceCoreBlockEntity> WOKE = new ArrayList<>();

    /**
     * Starts off when the system property wirelessautomate.gameTests is true; tests switch it
     * through setInterferenceForTests.
     */
    private static boolean interferenceOn = !Boolean.getBoolean("wirelessautomate.gameTests");
    /**
     * Set by configChanged and consumed at the start of the next tick; volatile so a write from
     * another thread is seen by the server thread.
     */
    private static volatile boolean interferenceConfigChanged;

    private ResonatorManager() {
    }

    private static List<Set<ResonanceCoreBlockEntity>> buckets() {
        List<Set<ResonanceCoreBlockEntity>> buckets = new ArrayList<>(BATCH_TICKS);
        for (int i = 0; i < BATCH_TICKS; i++)
            buckets.add(Collections.newSetFromMap(new IdentityHashMap<>()));

        return buckets;
    }

    /** Fase fixa pela posição, que espalha os núcleos entre os ticks do período. */
    private static int phase(final ResonanceCoreBlockEntity core) {
        // floorMod keeps the result in 0..19 even for a negative hash, e.g. hash -3 gives 17. The
        // phase depends only on the position, so remove finds the same bucket that add used.
        return Math.floorMod(core.getBlockPos().hashCode(), BATCH_TICKS);
    }

    static void add(final ResonanceCoreBlockEntity core) {
        CORES.add(core);
        BUCKETS.get(phase(core)).add(core);
        interferenceChanged(core);
    }

    static void remove(final ResonanceCoreBlockEntity core) {
        CORES.remove(core);
        BUCKETS.get(phase(core)).remove(core);
        interferenceChanged(core);
    }

    /** Recalcula só os ressonadores que podem contar o emissor.  */
    static void interferenceChanged(final ResonanceCoreBlockEntity changed) {
        // A radius of zero, from interference being off or configured as zero, skips all work.
        final int radius = interferenceRadius();
        final Level level = changed.getLevel();
        if (radius <= 0 || level == null) {
            return;
        }

        final BlockPos at = changed.getBlockPos();
        for (final ResonanceCoreBlockEntity core : CORES) {
            if (core.getLevel() != level || core.isRemoved()) {
                continue;
            }
            // The changed core always recomputes its own tally; other cores only when the changed
            // core lies within the counted distance of them.
            if (core == changed
                    || ResonatorInterference.counts(distance(core.getBlockPos(), at), radius)) {
                refreshInterference(core, radius);
            }
        }
    }

    public static void refreshAllInterference() {
        final int radius = interferenceRadius();
        for (final ResonanceCoreBlockEntity core : CORES) {
            refreshInterference(core, radius);
            // Generation is invalidated here for every core, even when its interference value did
            // not change.
            core.invalidateGeneration();
        }
    }

    /** Liga ou desliga a interferência nos testes. */
    public static void setInterferenceForTests(final boolean on) {
        // Applied at once, unlike configChanged, which waits for the next tick.
        interferenceOn = on;
        refreshAllInterference();
    }

    public static void configChanged() {
        interferenceConfigChanged = true;
    }

    private static int interferenceRadius() {
        return interferenceOn ? Config.interferenceRadius() : 0;
    }

    private static void refreshInterference(final ResonanceCoreBlockEntity core, final int radius) {
        // With radius zero the tally stays empty, so the loss is computed from a count of zero.
        final ResonatorInterference.Tally tally = new ResonatorInterference.Tally(radius);
        if (radius > 0) {
            final BlockPos at = core.getBlockPos();
            for (final ResonanceCoreBlockEntity other : CORES) {
                // Only formed, live cores in the same level count as emitters; the core itself
                // never counts.
                if (other != core && other.getLevel() == core.getLevel()
                        && !other.isRemoved() && other.formed()) {
                    tally.add(distance(other.getBlockPos(), at));
                }
            }
        }

        // Cached generation is invalidated only when set reports that the stored values changed.
        if (core.interference().set(
                ResonatorInterference.lossPermille(
                        tally.count(),
                        Config.interferencePenalty(),
                        Config.interferenceMax()),
                tally.nearest())) {
            core.invalidateGeneration();
        }
    }

    private static int distance(final BlockPos a, final BlockPos b) {
        return ResonatorInterference.distance(
                a.getX(), a.getY(), a.getZ(),
                b.getX(), b.getY(), b.getZ());
    }

    /** Uma célula da estrutura mudou: acorda os núcleos próximos cuja estrutura pode incluí-la. */
    public static void structureChanged(final ServerLevel level, final BlockPos pos) {
        for (final ResonanceCoreBlockEntity core : CORES) {
            final BlockPos at = core.getBlockPos();
            // REACH is 4: layout cells lie at most 4 blocks from the core on each axis, so a core
            // at (0,0,0) wakes for a change at (4,-4,3) but not at (5,0,0). The box also covers
            // blocks below the core, where the layout has no cells.
            if (core.getLevel() != level || core.isRemoved()
                    || Math.abs(at.getX() - pos.getX()) > REACH
                    || Math.abs(at.getY() - pos.getY()) > REACH
                    || Math.abs(at.getZ() - pos.getZ()) > REACH)
                continue;

            // The recheck happens in the core block's scheduled tick one tick later, not inside
            // this loop.
            level.scheduleTick(at, core.getBlockState().getBlock(), 1);
        }
    }

    /**
     * Acorda os núcleos cujo último erro é SHARED_WALL apontando para o núcleo dono indicado.
     *
     * @param level dimensão do núcleo dono
     * @param owner posição do núcleo dono
     */
    static void wakeBlockedBy(final ServerLevel level, final BlockPos owner) {
        for (final ResonanceCoreBlockEntity core : CORES) {
            final var problem = core.lastProblem();
            // Matches only cores whose last failure was a shared wall reported at exactly the
            // owner's coordinates.
            if (core.getLevel() == level && !core.isRemoved() && problem != null
                    && problem.problem() == ResonatorLayout.Problem.SHARED_WALL
                    && problem.x() == owner.getX() && problem.y() == owner.getY() && problem.z() == owner.getZ())
                level.scheduleTick(core.getBlockPos(), core.getBlockState().getBlock(), 1);
        }
    }

    /** Mudanças de blocos na casca notificam o ressonador sem depender de o jogador abrir a interface. */
    static void blockChanged(final Level level, final BlockPos pos, final BlockState before, final BlockState after) {
        // Changes that keep the same block, such as property updates, are ignored, as are
        // non-server levels.
        if (before.is(after.getBlock()) || !(level instanceof final ServerLevel server))
            return;

        structureChanged(server, pos);
    }

    public static void tick(final MinecraftServer server) {
        // The measured time covers the config refresh, generation and batches, and is passed to
        // ResonatorProfile.
        final long started = System.nanoTime();
        if (interferenceConfigChanged) {
            // The flag is cleared before refreshing, so a change signalled during the refresh is
            // kept for the next tick.
            interferenceConfigChanged = false;
            refreshAllInterference();
        }

        generate();
        runDue(server);
        ResonatorProfile.tickEnded(System.nanoTime() - started);
    }

    /**
     * Uma passagem sobre os núcleos formados e carregados: os que empurram energia empurram antes de gerar,
     * e os que foram acordados pela geração notificam suas portas no fim.
     */
    private static void generate() {
        try {
            for (final ResonanceCoreBlockEntity core : CORES) {
                if (core.isRemoved() || !core.formed())
                    continue;

                // A core that can push is kept even if it does not generate, so that its push
                // still runs.
                final boolean pushes = core.push().canPush(core);
                if (!pushes && !ResonatorGeneration.generates(core))
                    continue;
                // Cores in chunks that do not tick blocks are skipped for this tick.
                if (!(core.getLevel() instanceof final ServerLevel level)
                        || !level.shouldTickBlocksAt(ChunkPos.asLong(core.getBlockPos())))
                    continue;

                // Non-pushing cores generate at once; pushers are deferred so that each pushes
                // before its own generation.
                if (pushes)
                    PUSHING.add(core);
                else if (ResonatorGeneration.tick(core))
                    WOKE.add(core);
            }

            for (int i = 0; i < PUSHING.size(); i++) {
                final ResonanceCoreBlockEntity core = PUSHING.get(i);
                // Rechecked because other cores' generation ran between collection and this point.
                if (core.isRemoved() || !core.formed())
                    continue;

                core.push().push(core);
                // A true result from the generation tick marks the core for port notification.
                if (ResonatorGeneration.generates(core) && ResonatorGeneration.tick(core))
                    WOKE.add(core);
            }

            // Port notification waits until every core has generated in this tick.
            for (int i = 0; i < WOKE.size(); i++) {
                final ResonanceCoreBlockEntity core = WOKE.get(i);
                if (!core.isRemoved())
                    core.notifyPorts(true, false);
            }
        } finally {
            // Clearing in finally keeps an exception from leaving stale cores for the next tick.
            PUSHING.clear();
            WOKE.clear();
        }
    }

    private static void runDue(final MinecraftServer server) {
        if (CORES.isEmpty())
            return;

        // Negating the game time runs buckets in descending order: at game time 41 bucket 19 runs,
        // at 42 bucket 18, so a core with phase p runs when time is congruent to -p mod 20.
        final int bucket = Math.floorMod(-server.overworld().getGameTime(), BATCH_TICKS);
        // Created only when a core is due, and filled before any batch runs, so no batch runs
        // while the bucket set is being iterated.
        List<ResonanceCoreBlockEntity> due = null;
        for (final ResonanceCoreBlockEntity core : BUCKETS.get(bucket)) {
            if (core.isRemoved() || !core.formed()
                    || !(core.getLevel() instanceof final ServerLevel level)
                    || !level.shouldTickBlocksAt(ChunkPos.asLong(core.getBlockPos())))
                continue;

            if (due == null)
                due = new ArrayList<>();

            due.add(core);
        }

        if (due == null)
            return;

        for (final ResonanceCoreBlockEntity core : due) {
            // Rechecked because an earlier batch in this loop may have changed the core; the chunk
            // test is not repeated.
            if (core.isRemoved() || !core.formed()
                    || !(core.getLevel() instanceof final ServerLevel level))
                continue;

            // The batch is given the full period length, matching the BATCH_TICKS ticks since this
            // core's previous run.
            ResonatorBatch.run(level, core, BATCH_TICKS);
        }
    }

    /** Núcleos no índice. */
    static int coreCount() {
        return CORES.size();
    }

    /** Núcleos com estrutura válida. */
    static int formedCount() {
        int formed = 0;
        for (final ResonanceCoreBlockEntity core : CORES) {
            if (!core.isRemoved() && core.formed())
                formed++;
        }

        return formed;
    }

    /**
     * Leaves interferenceOn unchanged; only the indexes, scratch lists and pending config flag are
     * cleared.
     */
    public static void reset() {
        CORES.clear();
        BUCKETS.forEach(Set::clear);
        PUSHING.clear();
        WOKE.clear();
        interferenceConfigChanged = false;
    }
}
