package io.github.sylelor.wirelessautomate.client.linker;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderTypes;
import io.github.sylelor.wirelessautomate.dock.DockChoice;
import io.github.sylelor.wirelessautomate.dock.DockColors;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.packet.LinkerReachPayload;
import io.github.sylelor.wirelessautomate.packet.LinkerReachRequestPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client store behind the Linker's reach highlight. The server sends a {@link LinkerReachPayload};
 * this class renders the reach cube's edges plus a tinted veil and a frame around each machine within
 * reach. While a Linker holds a selection and nothing is stored, it asks the server for the payload.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class ReachPaint {

    /** Render distance from the camera. */
    private static final double REACH = 128;
    /**
     * Distances are compared squared to avoid a square root.
     */
    private static final double REACH_SQR = REACH * REACH;
    private static final RouterTier[] TIERS = RouterTier.values();

    /**
     * Keep rendering for this many ticks after the active selection disappears.
     */
    private static final int HOLD_GRACE_TICKS = 20;

    /** First resend interval in ticks. */
    private static final int REQUEST_INTERVAL_TICKS = 20;

    /** Backoff cap in ticks, about ten seconds. */
    private static final int MAX_REQUEST_INTERVAL_TICKS = 200;

    /** No stored owner. Longs have no neutral sentinel value, so the type's minimum stands in. */
    private static final long NO_OWNER = Long.MIN_VALUE;

    /** Gray used for colour index 6 in the payload. */
    private static final int GRAY = 0x8A8378;

    /**
     * Outward push of each machine's frame, keeping it off the block faces.
     */
    private static final float INFLATE = 0.006f;

    /** Full opacity for the base cube. */
    private static final int CUBE_ALPHA = 0xFF;

    /**
     * Full opacity for the inflated machine frame.
     */
    private static final int FRAME_ALPHA = 0xFF;

    /**
     * Very low alpha for the veil drawn over a machine, so the block still reads through.
     */
    private static final int VEIL_ALPHA = 0x26;

    /** 12 edges × 6 floats (two endpoints × xyz). */
    private static final int FRAME_FLOATS = 12 * 6;

    /** The six faces × four corners × xyz. */
    private static final int VEIL_FLOATS = 6 * 4 * 3;

    // --- stored state; kind is 0 for a router, 1 for a dock ---
    private static @Nullable BlockPos owner;
    private static byte kind;
    private static boolean hasCube;
    private static @Nullable ClientLevel level;
    /**
     * Ticks left in timed mode; 0 means the hands decide.
     */
    private static int ticksLeft;
    /**
     * Ticks an other selection is tolerated before clearing.
     */
    private static int grace;
    private static boolean visible;
    /** Owner of the last request sent, {@link #NO_OWNER} when none. */
    private static long requestedOwner = NO_OWNER;
    private static byte requestedKind;
    /**
     * Game time at which the next request may be sent.
     */
    private static long nextRequest;
    private static int requestInterval = REQUEST_INTERVAL_TICKS;
    private static boolean lastTry;
    private static boolean requestStopped;

    // --- derived from the payload, owner-relative ---
    /** minX, minY, minZ, maxX, maxY, maxZ — used for the distance test. */
    private static float[] box = new float[6];
    private static float[] cubeEdges = new float[0];
    private static int cubeColor;
    private static float[] centers = new float[0];
    private static int[] machineColors = new int[0];
    /** One inflated cube of lines per machine, {@link #FRAME_FLOATS} floats each. */
    private static float[] frames = new float[0];
    /** One cube of quads per machine, {@link #VEIL_FLOATS} floats each. */
    private static float[] veils = new float[0];

    private ReachPaint() {}

    /** S→C entry point. Swaps in everything the client needs; draws nothing itself. */
    public static void receive(LinkerReachPayload packet) {
        // Only kind 0 (router) and 1 (dock) are accepted. Anything else leaves the stored state
        // untouched.
        if (packet.kind() != 0
                && packet.kind() != 1) return;
        var mc = Minecraft.getInstance();
        var lvl = mc.level;
        if (lvl == null) return;

        // Clamped so an out-of-range tier cannot index past TIERS.
        var tier = Math.clamp(packet.tier(), 0, TIERS.length - 1);
        var origin = packet.origin();
        // A negative radius means no cube. The box keeps its old values, but hasCube keeps the
        // distance test from reading it.
        hasCube = packet.radius() >= 0;
        if (hasCube) {
            box = ReachBox.bounds(packet.radius(), origin.getY(),
                    lvl.getMinBuildHeight(), lvl.getMaxBuildHeight());
            cubeEdges = ReachBox.edges(box);
        } else {
            cubeEdges = new float[0];
        }
        cubeColor = 0xFF000000 | (GuiPaint.tierColor(TIERS[tier]) & 0xFFFFFF);

        // Uses the shorter array so a mismatched payload cannot overrun either one.
        var count = Math.min(packet.machines().length, packet.colors().length);
        var centers = new float[count * 3];
        var colors = new int[count];
        var frames = new float[count * FRAME_FLOATS];
        var veils = new float[count * VEIL_FLOATS];
        for (var i = 0; i < count; i++) {
            var pos = packet.machines()[i];
            float x = BlockPos.getX(pos) - origin.getX();
            float y = BlockPos.getY(pos) - origin.getY();
            float z = BlockPos.getZ(pos) - origin.getZ();
            // Block centre, used only for the per-machine distance test.
            centers[i * 3] = x + 0.5f;
            centers[i * 3 + 1] = y + 0.5f;
            centers[i * 3 + 2] = z + 0.5f;
            var side = packet.colors()[i];
            // INACTIVE is gray and anything else is clamped to 0..5. Alpha is stripped and added
            // per pass at draw time.
            colors[i] = (side == LinkerReachPayload.INACTIVE ? GRAY : DockColors.side(Math.clamp(side, 0, 5))) & 0xFFFFFF;

            // Frame slightly larger than the block so it stays off its faces.
            var moat = ReachBox.edges(new float[]{
                    x - INFLATE, y - INFLATE, z - INFLATE,
                    x + 1 + INFLATE, y + 1 + INFLATE, z + 1 + INFLATE});
            System.arraycopy(moat, 0, frames, i * FRAME_FLOATS, FRAME_FLOATS);
            veil(veils, i * VEIL_FLOATS, x, y, z);
        }
        // Built in locals first, then each field is replaced with a whole array.
        ReachPaint.centers = centers;
        machineColors = colors;
        ReachPaint.frames = frames;
        ReachPaint.veils = veils;

        // A positive tick count gives a timed display that ends on its own, whatever is held. Zero
        // or less means the hands decide.
        ticksLeft = Math.max(packet.ticks(), 0);
        grace = HOLD_GRACE_TICKS;
        visible = true;
        ReachPaint.level = lvl;
        owner = origin;
        kind = packet.kind();
        // A stored payload ends the request cycle. After the next clear, asking starts again from
        // the first interval.
        resetRequests();
    }

    /**
     * Whether to render.
     */
    public static boolean shown() {
        return owner != null && visible;
    }

    /**
     * Whether there is anything stored at all, hidden or not.
     */
    public static boolean stored() {
        return owner != null;
    }

    /**
     * Number of stored machines; 0 when nothing is stored.
     */
    public static int machineCount() {
        return owner == null ? 0 : machineColors.length;
    }

    /**
     * Whether the stored overlay belongs to a router.
     */
    public static boolean isRouter() {
        return owner != null && kind == 0;
    }

    /** Drops everything stored. */
    public static void clear() {
        owner = null;
        visible = false;
        level = null;
        cubeEdges = new float[0];
        centers = new float[0];
        machineColors = new int[0];
        frames = new float[0];
        veils = new float[0];
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var own = owner;
        if (own == null) {
            // Nothing stored: ask the server for the held Linker's selection.
            request(mc);
            return;
        }
        var lvl = mc.level;
        // An unloaded owner chunk keeps the display. It is only cleared once the loaded block is
        // no longer of the stored kind.
        if (lvl == null || lvl != level || mc.player == null
                || lvl.isLoaded(own) && !isOwnerBlock(lvl, own)) {
            clear();
            return;
        }
        // In timed mode the hands are ignored until the countdown reaches zero.
        if (ticksLeft > 0) {
            if (--ticksLeft == 0) clear();
            return;
        }
        switch (hands(mc.player, lvl, own)) {
            case THIS_OWNER -> {
                visible = true;
                grace = 0;
            }
            // Another selection clears the display once grace runs out. Grace is set only on
            // receive and zeroed once the owner is held, so later switches clear on the next tick.
            case OTHER_CHOICE -> {
                if (grace > 0) grace--;
                else clear();
            }
            // Holding no Linker hides the display but never clears it, so it shows again when the
            // Linker is held.
            case NO_LINKER -> {
                visible = false;
                if (grace > 0) grace--;
            }
        }
    }

    private static boolean isOwnerBlock(ClientLevel level, BlockPos owner) {
        var block = level.getBlockState(owner).getBlock();
        return kind == 0 ? block instanceof RouterBlock : block instanceof PatternDockBlock;
    }

    private enum Hands {
        THIS_OWNER, OTHER_CHOICE, NO_LINKER
    }

    /** Classifies what the player holds relative to the stored block. */
    private static Hands hands(LocalPlayer player, ClientLevel lvl, BlockPos own) {
        var mainHand = player.getMainHandItem();
        var offHand = player.getOffhandItem();
        if (chose(mainHand, lvl, own) || chose(offHand, lvl, own)) return Hands.THIS_OWNER;
        if (mainHand.getItem() instanceof LinkerItem || offHand.getItem() instanceof LinkerItem) {
            return Hands.OTHER_CHOICE;
        }
        return Hands.NO_LINKER;
    }

    private static void request(Minecraft mc) {
        var player = mc.player;
        var lvl = mc.level;
        if (player == null || lvl == null) return;
        var mainHand = player.getMainHandItem();
        var offHand = player.getOffhandItem();
        // Lookup order: main-hand router, main-hand dock, off-hand router, off-hand dock.
        byte wantedKind = 0;
        var wanted = chosen(mainHand, lvl, wantedKind);
        if (wanted == null) {
            wantedKind = 1;
            wanted = chosen(mainHand, lvl, wantedKind);
        }
        if (wanted == null) {
            wantedKind = 0;
            wanted = chosen(offHand, lvl, wantedKind);
        }
        if (wanted == null) {
            wantedKind = 1;
            wanted = chosen(offHand, lvl, wantedKind);
        }
        if (wanted == null) {
            // Dropping the selection resets the backoff, so picking it again starts from the first
            // interval.
            if (requestedOwner != NO_OWNER) resetRequests();
            return;
        }
        var owner = wanted.asLong();
        // A different block or kind restarts the backoff from the first interval.
        if (owner != requestedOwner || wantedKind != requestedKind) {
            resetRequests();
            requestedOwner = owner;
            requestedKind = wantedKind;
        }
        var now = lvl.getGameTime();
        // A request is skipped only while its time has not come. A nextRequest more than the cap
        // ahead of the game time cannot come from a real schedule, so it counts as expired and a
        // request goes out.
        if (requestStopped || now < nextRequest && nextRequest - now <= MAX_REQUEST_INTERVAL_TICKS) return;
        if (lastTry) {
            // The try at the longest interval is spent; stop asking until the selection changes.
            requestStopped = true;
            return;
        }
        nextRequest = now + requestInterval;
        // Checked before the doubling below. Requests go out at offsets 0, 20, 60, 140, 300 and
        // 500 ticks, and the next due time after that stops them. That makes six requests per
        // selection.
        lastTry = requestInterval == MAX_REQUEST_INTERVAL_TICKS;
        requestInterval = Math.min(requestInterval * 2, MAX_REQUEST_INTERVAL_TICKS);
        PacketDistributor.sendToServer(new LinkerReachRequestPayload(wantedKind, wanted));
    }

    private static void resetRequests() {
        requestedOwner = NO_OWNER;
        nextRequest = 0;
        requestInterval = REQUEST_INTERVAL_TICKS;
        lastTry = false;
        requestStopped = false;
    }

    private static @Nullable BlockPos chosen(ItemStack stack, ClientLevel lvl, byte wantedKind) {
        if (!(stack.getItem() instanceof LinkerItem)) return null;
        var pos = wantedKind == 0 ? LinkerItem.router(stack) :
                Optional.ofNullable(LinkerItem.dock(stack)).map(DockChoice::pos).orElse(null);
        // Selections in another dimension count as no selection.
        return pos != null && pos.dimension().equals(lvl.dimension()) ? pos.pos() : null;
    }

    /** Whether this stack is still a Linker selecting this stored block. */
    private static boolean chose(ItemStack stack, ClientLevel lvl, BlockPos own) {
        // Compares against the stored kind only, so a dock choice never matches a stored router.
        return own.equals(chosen(stack, lvl, kind));
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops both the display and the request backoff, so nothing carries into the next
        // session.
        clear();
        resetRequests();
    }

    @SubscribeEvent
    static void onRender(RenderLevelStageEvent event) {
        var own = owner;
        if (own == null || !visible
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // Positions are owner-relative; hand everything to the GPU relative to the camera instead,
        // so the values that reach it stay small.
        var camera = event.getCamera().getPosition();
        // Camera position relative to the owner, in the same space as the stored arrays.
        var cx = camera.x - own.getX();
        var cy = camera.y - own.getY();
        var cz = camera.z - own.getZ();
        // Adding this offset turns owner-relative points into camera-relative ones.
        var dx = (float) -cx;
        var dy = (float) -cy;
        var dz = (float) -cz;

        // The cube shows only while the camera is within REACH of the box.
        var near = hasCube && ReachBox.distanceSqr(box, cx, cy, cz) <= REACH_SQR;

        var pose = event.getPoseStack().last();
        var buffer = Minecraft.getInstance().renderBuffers().bufferSource();

        var centers = ReachPaint.centers;
        var colors = machineColors;
        var shown = 0;

        // All veils in one batch — one draw call instead of one per machine.
        VertexConsumer veil = null;
        for (var i = 0; i < colors.length; i++) {
            // Each machine is drawn only within REACH of its centre.
            if (!near(centers, i, cx, cy, cz)) continue;
            if (veil == null) veil = buffer.getBuffer(HighlightRenderTypes.highlightVeil());
            var argb = (VEIL_ALPHA << 24) | colors[i];
            var source = veils;
            for (int v = i * VEIL_FLOATS, end = v + VEIL_FLOATS; v < end; v += 3) {
                veil.addVertex(pose, dx + source[v], dy + source[v + 1], dz + source[v + 2]).setColor(argb);
            }
            shown++;
        }
        // The veil batch is flushed before the line buffer is requested.
        if (veil != null) buffer.endBatch(HighlightRenderTypes.highlightVeil());

        // Nothing in reach means no line batch is opened.
        if (!near && shown == 0) return;

        var lines = buffer.getBuffer(HighlightRenderTypes.highlightLines());
        if (near) lines(lines, pose, cubeEdges, 0, cubeEdges.length, dx, dy, dz,
                (CUBE_ALPHA << 24) | cubeColor);
        for (var i = 0; i < colors.length; i++) {
            if (near(centers, i, cx, cy, cz)) {
                lines(lines, pose, frames, i * FRAME_FLOATS, FRAME_FLOATS, dx, dy, dz,
                        (FRAME_ALPHA << 24) | colors[i]);
            }
        }
        buffer.endBatch(HighlightRenderTypes.highlightLines());
    }

    private static boolean near(float[] centers, int i, double cx, double cy, double cz) {
        var ex = centers[i * 3] - cx;
        var ey = centers[i * 3 + 1] - cy;
        var ez = centers[i * 3 + 2] - cz;
        return ex * ex + ey * ey + ez * ez <= REACH_SQR;
    }

    /** Adds each edge as a camera-local line segment, with its direction as normal. */
    private static void lines(VertexConsumer lines, PoseStack.Pose pose, float[] edges, int source,
                              int count, float dx, float dy, float dz, int argb) {
        // Each edge takes six floats, so count must be a multiple of six.
        for (int e = source, end = source + count; e < end; e += 6) {
            // Axis-aligned edge, so 1 or 0 per axis.
            var ax = edges[e + 3] != edges[e] ? 1f : 0f;
            var ay = edges[e + 4] != edges[e + 1] ? 1f : 0f;
            var az = ax == 0 && ay == 0 ? 1f : 0f;
            lines.addVertex(pose, dx + edges[e], dy + edges[e + 1], dz + edges[e + 2])
                    .setColor(argb).setNormal(pose, ax, ay, az);
            lines.addVertex(pose, dx + edges[e + 3], dy + edges[e + 4], dz + edges[e + 5])
                    .setColor(argb).setNormal(pose, ax, ay, az);
        }
    }

    /**
     * Writes the six faces of the unit cube at (x0, y0, z0) as quads, four corners each.
     */
    private static void veil(float[] verts, int src, float x0, float y0, float z0) {
        float x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
        // 6 faces × 4 corners × 3 floats gives 72, matching VEIL_FLOATS.
        var quads = new float[]{
                x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, // bottom
                x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, // top
                x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, // north
                x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, // south
                x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, // west
                x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, // east
        };
        System.arraycopy(quads, 0, verts, src, VEIL_FLOATS);
    }
}
