/*
 * Client-side, toggleable preview of a resonator structure around a core block. toggle builds an
 * Active snapshot holding the expected part grid, its world origin and the formed ghost states.
 * onTick then re-diffs the world against that snapshot every REFRESH_TICKS ticks, stores the
 * result and shows a status line. All state is static and shared: the active snapshot, a tick
 * counter, and a hold that keeps one message on the action bar for HOLD_TICKS ticks before status
 * lines resume. The projection ends on a second toggle of the same core, a dimension change,
 * distance over 64 blocks, a missing core block or a formed core.
 */
package io.github.sylelor.wirelessautomate.client.resonator;

import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.resonator.ProjectionDiff;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBlueprint;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Projeção da estrutura do ressonador: compara periodicamente a estrutura
 * esperada em torno do núcleo com o mundo e mostra o que falta na action bar.
 *
 * @see ProjectionDiff
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class ResonatorProjection {

    /**
     * Edge length of the expected and ghost grids; the ghost lookup bounds-checks grid indices
     * against it.
     */
    private static final int SIZE = 5;
    private static final int REFRESH_TICKS = 10;
    private static final int HOLD_TICKS = 40;
    /**
     * Compared against the squared distance from the player to the core's center, so the limit is
     * 64 blocks.
     */
    private static final double MAX_DISTANCE_SQR = 64.0 * 64.0;

    @Nullable
    private static Active active;
    /**
     * Not reset between projections, so the first periodic refresh after a toggle may come 1 to 10
     * ticks later; toggle itself refreshes at once.
     */
    private static int ticks;
    /** Ticks restantes segurando a mensagem do jogador na action bar. */
    private static int hold;
    @Nullable
    private static Component holdMessage;

    /**
     * Estado da projeção em andamento.
     *
     * @param ghosts estado formado esperado por posição; {@code null} onde
     *               nada é previsto
     */
    record Active(
            BlockPos core,
            ResourceKey<Level> dimension,
            ResonatorLayout.Face coreFace,
            ResonatorLayout.Part[][][] expected,
            int[] origin,
            BlockState[][][] ghosts,
            @Nullable ProjectionDiff.Result result) {

        /**
         * Copies every field and replaces only the diff result; refresh calls it after each
         * comparison.
         */
        Active withResult(ProjectionDiff.Result next) {
            return new Active(core, dimension, coreFace, expected, origin, ghosts, next);
        }

        @Nullable
        public ProjectionDiff.Result result() {
            return result;
        }
    }

    private ResonatorProjection() {
    }

    public static void toggle(BlockPos core) {
        Minecraft minecraft = Minecraft.getInstance();
        // Toggling the same core turns the projection off; toggling a different core replaces the
        // current projection.
        if (active != null && active.core().equals(core)) {
            active = null;
            return;
        }
        ClientLevel level = minecraft.level;
        // A position without a core block is ignored, and any running projection is left as it is.
        if (level == null || !(level.getBlockState(core).getBlock() instanceof ResonanceCoreBlock)) {
            return;
        }
        active = build(core, level.dimension(), faceOf(level.getBlockState(core)));
        // The hold is set before refresh so that refresh's hold == 0 check skips the status line
        // and the hint stays visible for 40 ticks.
        hold(minecraft, Component.translatable(ProjectionText.HINT));
        refresh(minecraft);
    }

    public static boolean isOn() {
        return active != null;
    }

    @Nullable
    public static ProjectionDiff.Result result() {
        return active == null ? null : active.result();
    }

    @Nullable
    static Active active() {
        return active;
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        if (active == null) {
            return;
        }
        // The countdown runs only while a projection is active; once it reaches zero, refresh
        // starts writing status lines.
        if (hold > 0) {
            hold--;
            // reaplica a mensagem enquanto durar o hold
            if (holdMessage != null) {
                Minecraft.getInstance().gui.setOverlayMessage(holdMessage, false);
            }
        }
        if (++ticks % REFRESH_TICKS == 0) {
            refresh(Minecraft.getInstance());
        }
    }

    private static void hold(Minecraft minecraft, Component message) {
        hold = HOLD_TICKS;
        holdMessage = message;
        minecraft.gui.setOverlayMessage(message, false);
    }

    private static void refresh(Minecraft minecraft) {
        // Read into a local because the checks below may clear active or replace it with a rebuilt
        // snapshot.
        Active current = active;
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (current == null) {
            return;
        }
        // Any of these conditions drops the projection without a message.
        if (level == null || player == null
                || !level.dimension().equals(current.dimension())
                || player.distanceToSqr(Vec3.atCenterOf(current.core())) > MAX_DISTANCE_SQR) {
            active = null;
            return;
        }
        BlockState coreState = level.getBlockState(current.core());
        if (!(coreState.getBlock() instanceof ResonanceCoreBlock)) {
            active = null;
            return;
        }
        // A formed core ends the projection with a green message and a UI sound. Because active
        // becomes null, onTick stops reapplying any held hint.
        if (coreState.getValue(ResonatorPartBlock.FORMED)) {
            active = null;
            minecraft.gui.setOverlayMessage(
                    Component.translatable("block.wirelessautomate.resonance_core.formed")
                            .withStyle(ChatFormatting.GREEN), false);
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F));
            return;
        }
        ResonatorLayout.Face face = faceOf(coreState);
        if (face != current.coreFace()) {
            // a face do núcleo mudou: recalcula esperado e origem
            current = build(current.core(), current.dimension(), face);
        }
        // One mutable cursor is reused for every lookup; the lambda reads the block state right
        // after setting the cursor.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int[] o = current.origin();
        // o is the world position of grid index [0][0][0]. Each world position is mapped to a Part
        // through ResonatorFormation.partOf, so the diff compares parts, not raw states.
        ProjectionDiff.Result result = ProjectionDiff.compare(current.expected(), o[0], o[1], o[2],
                (x, y, z) -> ResonatorFormation.partOf(level.getBlockState(cursor.set(x, y, z))));
        active = current.withResult(result);
        // While a hold runs, the fresh result is still stored but not shown.
        if (hold == 0) {
            minecraft.gui.setOverlayMessage(ProjectionText.status(result), false);
        }
    }

    /**
     * The expected grid and origin depend on the core's face. Ghosts are computed once here, and
     * result stays null until the first refresh.
     */
    private static Active build(BlockPos core, ResourceKey<Level> dimension, ResonatorLayout.Face coreFace) {
        ResonatorLayout.Part[][][] expected = ResonatorBlueprint.expected(coreFace);
        int[] origin = ResonatorBlueprint.origin(core.getX(), core.getY(), core.getZ(), coreFace);
        return new Active(core, dimension, coreFace, expected, origin,
                ghosts(core, coreFace, expected, origin), null);
    }

    /**
     * BlockState formado por posição esperada, tirado da verificação do layout
     * sobre a própria grade esperada.
     */
    private static BlockState[][][] ghosts(BlockPos core, ResonatorLayout.Face front,
                                           ResonatorLayout.Part[][][] expected, int[] o) {
        // Entries stay null where no formed block is predicted; the whole array stays null if the
        // check does not report Formed.
        BlockState[][][] ghosts = new BlockState[SIZE][SIZE][SIZE];
        // The layout check runs against a virtual world built from the expected grid. With origin
        // (10, 64, 10), world (12, 65, 10) reads expected[2][1][0], and any index outside 0..4
        // reads OTHER.
        ResonatorLayout.Result result = ResonatorLayout.check(core.getX(), core.getY(), core.getZ(), front,
                (x, y, z) -> {
                    int lx = x - o[0];
                    int ly = y - o[1];
                    int lz = z - o[2];
                    boolean inside = lx >= 0 && lx < SIZE && ly >= 0 && ly < SIZE && lz >= 0 && lz < SIZE;
                    // fora da grade: OTHER
                    return inside ? expected[lx][ly][lz] : ResonatorLayout.Part.OTHER;
                });
        if (!(result instanceof ResonatorLayout.Formed formed)) {
            return ghosts;
        }
        // Each member's world position is turned back into a grid index by subtracting the origin.
        // Parts with no block (core, air, other) are left null.
        for (ResonatorLayout.Member member : formed.members()) {
            Block block = blockOf(member.part());
            if (block != null) {
                ghosts[member.x() - o[0]][member.y() - o[1]][member.z() - o[2]] =
                        ResonatorFormation.formedState(block.defaultBlockState(), member);
            }
        }
        return ghosts;
    }

    @Nullable
    private static Block blockOf(ResonatorLayout.Part part) {
        return switch (part) {
            case CASING -> ModBlocks.RESONATOR_CASING.get();
            case COLUMN -> ModBlocks.RESONATOR_COLUMN.get();
            case CRADLE -> ModBlocks.RESONATOR_CRADLE.get();
            case ENERGY_PORT -> ModBlocks.RESONATOR_ENERGY_PORT.get();
            case CRYSTAL_PORT -> ModBlocks.RESONATOR_CRYSTAL_PORT.get();
            case TUNER -> ModBlocks.RESONATOR_TUNER.get();
            case CORE, AIR, OTHER -> null;
        };
    }

    private static ResonatorLayout.Face faceOf(BlockState core) {
        // Face.values() is indexed by the facing direction's 3D data value, so Face must declare
        // its constants in that order.
        return ResonatorLayout.Face.values()[core.getValue(ResonatorPartBlock.FACING).get3DDataValue()];
    }
}
