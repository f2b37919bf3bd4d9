package io.github.sylelor.wirelessautomate.client.highlight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/// Draws the lit machines over the world: the cube wireframe, a translucent
/// veil on every face, and the Router -> Machine link.
///
/// Drawing goes only through RenderLevelStageEvent.
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class HighlightRenderer {
	// #3fc9be, the wireframe colour.
	private static final float EDGE_R = 0x3f / 255f;
	private static final float EDGE_G = 0xc9 / 255f;
	private static final float EDGE_B = 0xbe / 255f;

	// #8ee8e1, the lighter colour of the link and the veil.
	private static final float LIGHT_R = 0x8e / 255f;
	private static final float LIGHT_G = 0xe8 / 255f;
	private static final float LIGHT_B = 0xe1 / 255f;

	private static final float VEIL_ALPHA = 0.18f;

	private static final float LINK_ALPHA = 0.85f;

	// Pulls the wireframe off the block surface.
	private static final float INFLATE = 0.004f;

	private static final MachineHighlights LIT = new MachineHighlights();

	// Reused per frame: visibility is computed once for both the veil and the line passes.
	private static final boolean[] VISIBLE = new boolean[MachineHighlights.LIMIT];

	private HighlightRenderer() {
	}

	/// Toggles a machine's highlight, warning in the action bar when lighting it
	/// forces the oldest off.
	public static MachineHighlights.Result toggle(ResourceKey<Level> dimension, BlockPos machine, BlockPos router) {
		MachineHighlights.Result result = LIT.toggle(dimension, machine.asLong(), router.asLong());
		var minecraft = Minecraft.getInstance();
		// player is null when there is no world joined; the toggle still applies without the
		// warning.
		if (result == MachineHighlights.Result.LIT_OLDEST_OFF && minecraft.player != null) {
			minecraft.player.displayClientMessage(Component.translatable(
					"gui.wirelessautomate.highlight.limit", MachineHighlights.LIMIT), true);
		}
		return result;
	}

	public static boolean isLit(ResourceKey<Level> dimension, BlockPos machine) {
		return LIT.isLit(dimension, machine.asLong());
	}

	public static boolean isLit(ResourceKey<Level> dimension, long machine) {
		return LIT.isLit(dimension, machine);
	}

	public static int count() {
		return LIT.count();
	}

	/// Bumps whenever the lit set changes.
	public static int version() {
		return LIT.version();
	}

	public static void clear() {
		LIT.clear();
	}

	/// Clears the highlights on logging out.
	@SubscribeEvent
	static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		LIT.clear();
	}

	@SubscribeEvent
	static void onRender(RenderLevelStageEvent event) {
		// Cheap exit on every stage before any other work.
		if (LIT.count() == 0) return;
		// Drawing after translucent blocks keeps water and glass from painting over the highlight.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null) return;
		ResourceKey<Level> dimension = minecraft.level.dimension();

		Vec3 camera = event.getCamera().getPosition();
		// Machines beyond the client's render distance are skipped.
		double reach = minecraft.options.getEffectiveRenderDistance() * 16.0;
		double reachSqr = reach * reach;

		PoseStack.Pose pose = event.getPoseStack().last();
		var buffers = minecraft.renderBuffers().bufferSource();

		// One visibility pass shared by the veil and the lines.
		int shown = 0;
		for (int i = 0; i < LIT.count(); i++) {
			VISIBLE[i] = visible(i, dimension, camera, reachSqr);
			if (VISIBLE[i]) shown++;
		}
		if (shown == 0) return; // all lit machines are in other dimensions or far away

		var veil = buffers.getBuffer(HighlightRenderTypes.highlightVeil());
		// The veil is drawn before the lines, so the wireframe lands on top of it.
		for (int i = 0; i < LIT.count(); i++) if (VISIBLE[i]) {
			long m = LIT.machine(i);
			// Positions are made camera-relative in double before the float cast, which keeps
			// precision far from the world origin.
			veil(veil, pose, (float) (BlockPos.getX(m) - camera.x), (float) (BlockPos.getY(m) - camera.y), (float) (BlockPos.getZ(m) - camera.z));
		}
		// Flush the veil before switching to the lines RenderType.
		buffers.endBatch(HighlightRenderTypes.highlightVeil());

		var lines = buffers.getBuffer(HighlightRenderTypes.highlightLines());
		for (int i = 0; i < LIT.count(); i++) if (VISIBLE[i]) {
			drawLines(lines, pose, camera, LIT.machine(i), LIT.router(i));
		}
		buffers.endBatch(HighlightRenderTypes.highlightLines());
	}

	private static boolean visible(int i, ResourceKey<Level> dimension, Vec3 camera, double reachSqr) {
		if (!dimension.equals(LIT.dimension(i))) return false;
		long m = LIT.machine(i);
		// Distance is measured to the block centre, hence the +0.5.
		double dx = BlockPos.getX(m) + 0.5 - camera.x;
		double dy = BlockPos.getY(m) + 0.5 - camera.y;
		double dz = BlockPos.getZ(m) + 0.5 - camera.z;
		return dx * dx + dy * dy + dz * dz <= reachSqr;
	}

	/// The 12 edges of the slightly inflated unit cube plus the line from the
	/// Router's centre to the machine's centre.
	private static void drawLines(VertexConsumer lines, PoseStack.Pose pose, Vec3 camera, long machine, long router) {
		float x0 = (float) (BlockPos.getX(machine) - camera.x) - INFLATE;
		float y0 = (float) (BlockPos.getY(machine) - camera.y) - INFLATE;
		float z0 = (float) (BlockPos.getZ(machine) - camera.z) - INFLATE;
		// With INFLATE 0.004, the cube spans -0.004 to 1.004 on each axis, 1.008 wide.
		float x1 = x0 + 1 + 2 * INFLATE;
		float y1 = y0 + 1 + 2 * INFLATE;
		float z1 = z0 + 1 + 2 * INFLATE;

		// Each iteration draws one edge along each axis; four iterations cover all 12.
		for (int k = 0; k < 4; k++) {
			// Bits 0 and 1 of k choose the two fixed coordinates of each edge. k = 0..3 covers all
			// four corner combinations for each axis.
			float y = (k & 1) == 0 ? y0 : y1;
			float z = (k & 2) == 0 ? z0 : z1;
			// The normal is the edge direction; the vanilla lines shader uses it to widen the line
			// on screen.
			line(lines, pose, x0, y, z, x1, y, z, 1,0,0, EDGE_R, EDGE_G, EDGE_B, 1);
			float x = (k & 1) == 0 ? x0 : x1;
			line(lines, pose, x, y0, z, x, y1, z, 0,1,0, EDGE_R, EDGE_G, EDGE_B, 1);
			float yz = (k & 2) == 0 ? y0 : y1;
			line(lines, pose, x, yz, z0, x, yz, z1, 0,0,1, EDGE_R, EDGE_G, EDGE_B, 1);
		}

		float ax = (float) (BlockPos.getX(router) + 0.5 - camera.x);
		float ay = (float) (BlockPos.getY(router) + 0.5 - camera.y);
		float az = (float) (BlockPos.getZ(router) + 0.5 - camera.z);
		float bx = (float) (BlockPos.getX(machine) + 0.5 - camera.x);
		float by = (float) (BlockPos.getY(machine) + 0.5 - camera.y);
		float bz = (float) (BlockPos.getZ(machine) + 0.5 - camera.z);

		float nx = bx - ax;
		float ny = by - ay;
		float nz = bz - az;
		float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// Also avoids dividing by a near-zero length when normalising.
		if (length < 0.001f) return; // Router and machine at the same position

		line(lines, pose, ax, ay, az, bx, by, bz, nx / length, ny / length, nz / length,
				LIGHT_R, LIGHT_G, LIGHT_B, LINK_ALPHA);
	}

	private static void line(VertexConsumer lines, PoseStack.Pose pose, float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz, float r, float g, float b, float a) {
		lines.addVertex(pose, ax, ay, az).setColor(r, g, b, a).setNormal(pose, nx, ny, nz);
		lines.addVertex(pose, bx, by, bz).setColor(r, g, b, a).setNormal(pose, nx, ny, nz);
	}

	/// The six faces of the unit cube as quads.
	private static void veil(VertexConsumer veil, PoseStack.Pose pose, float x, float y, float z) {
		float x1 = x + 1;
		float y1 = y + 1;
		float z1 = z + 1;
		// Winding does not matter because culling is off.
		quad(veil, pose, x,y,z,   x1,y,z,  x1,y,z1, x,y,z1);      // -Y
		quad(veil, pose, x,y1,z,  x,y1,z1, x1,y1,z1, x1,y1,z);    // +Y
		quad(veil, pose, x,y,z,   x,y1,z,  x1,y1,z,  x1,y,z);     // -Z
		quad(veil, pose, x,y,z1,  x1,y,z1, x1,y1,z1, x,y1,z1);    // +Z
		quad(veil, pose, x,y,z,   x,y,z1,  x,y1,z1,  x,y1,z);     // -X
		quad(veil, pose, x1,y,z,  x1,y1,z, x1,y1,z1, x1,y,z1);    // +X
	}

	private static void quad(VertexConsumer veil, PoseStack.Pose pose,
			float ax, float ay, float az, float bx, float by, float bz,
			float cx, float cy, float cz, float dx, float dy, float dz) {
		// The veil uses the position_color format, so its vertices take no normal.
		veil.addVertex(pose, ax, ay, az).setColor(LIGHT_R, LIGHT_G, LIGHT_B, VEIL_ALPHA);
		veil.addVertex(pose, bx, by, bz).setColor(LIGHT_R, LIGHT_G, LIGHT_B, VEIL_ALPHA);
		veil.addVertex(pose, cx, cy, cz).setColor(LIGHT_R, LIGHT_G, LIGHT_B, VEIL_ALPHA);
		veil.addVertex(pose, dx, dy, dz).setColor(LIGHT_R, LIGHT_G, LIGHT_B, VEIL_ALPHA);
	}
}
