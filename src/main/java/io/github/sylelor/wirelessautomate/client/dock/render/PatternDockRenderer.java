/*
 * Draws a pattern dock block entity as a set of animated boxes each frame. render samples the
 * dock's work state into the shared DockPose singleton, either from fixed test values while
 * DockClock is frozen or from game time plus partial tick, and picks a sprite for the block's
 * router tier. It then binds DockBoxes to the current pose, buffer, sprite and light before
 * DockGyro and, while the pose is working, DockPacket draw. The box counts those two calls return
 * are summed into a static field that tests read.
 */
package io.github.sylelor.wirelessautomate.client.dock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockWork;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class PatternDockRenderer implements BlockEntityRenderer<PatternDockBlockEntity> {

    /**
     * Returned by getViewDistance, so the dock is drawn up to 64 blocks away.
     */
    private static final int VIEW_DISTANCE = 64;
    /**
     * Indexed by RouterTier ordinal and built once when the class loads.
     */
    private static final ResourceLocation[] TEXTURES = textures();

    /**
     * When set, render draws nothing and reports zero boxes.
     */
    public static boolean disabledForTests;
    /** Son karede çizilen kutu sayısı. */
    public static int lastBoxesForTests;

    public PatternDockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(PatternDockBlockEntity dock, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        Level level = dock.getLevel();
        // Without a level there is no game time to animate from, so the box counter is reset and
        // nothing is drawn.
        if (level == null || disabledForTests) {
            lastBoxesForTests = 0;
            return;
        }
        DockPose pose = DockPose.INSTANCE;
        DockWork work = dock.work();
        int side;
        // With a frozen clock the pose comes from fixed test values, and the side is the work's
        // static side rather than one that loops over time.
        if (DockClock.frozen()) {
            pose.fillAt(DockClock.freezeForTests, DockClock.workForTests);
            side = work.side();
        } else {
            // Interpolated time: tick 100 at partialTick 0.25 gives 100.25, so motion stays smooth
            // between ticks, and every work value is sampled at that same t.
            double t = level.getGameTime() + partialTick;
            pose.fill(t, work.extra(t), work.speed(t), work.workLoop(t));
            side = work.loopSide(t);
        }
        // The tier's ordinal indexes TEXTURES, which holds one entry per tier.
        RouterTier tier = dock.getBlockState().getValue(RouterBlock.TIER);
        TextureAtlasSprite atlas = Minecraft.getInstance().getModelManager()
            .getAtlas(InventoryMenu.BLOCK_ATLAS)
            .getSprite(TEXTURES[tier.ordinal()]);
        // DockGyro and DockPacket receive no buffer or pose stack, so this call has to come first
        // to give them the state they draw with.
        DockBoxes.begin(poseStack.last(),
            buffer.getBuffer(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS)),
            atlas, light);
        int drawn = DockGyro.render(pose);
        // Packet boxes are only added while the pose reports work.
        if (pose.work) drawn += DockPacket.render(pose, side);
        lastBoxesForTests = drawn;
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public boolean shouldRenderOffScreen(PatternDockBlockEntity dock) {
        return false;
    }

    @Override
    public AABB getRenderBoundingBox(PatternDockBlockEntity dock) {
        // The culling box comes from the dock itself, and shouldRenderOffScreen returning false
        // means this box decides visibility.
        return dock.renderBox();
    }

    /**
     * Builds wirelessautomate:block/pattern_dock/<serialized tier name> for each tier, stored by
     * ordinal so the lookup in render follows enum order.
     */
    private static ResourceLocation[] textures() {
        RouterTier[] tiers = RouterTier.values();
        ResourceLocation[] out = new ResourceLocation[tiers.length];
        for (RouterTier tier : tiers) {
            out[tier.ordinal()] = ResourceLocation.fromNamespaceAndPath(
                "wirelessautomate", "block/pattern_dock/" + tier.getSerializedName());
        }
        return out;
    }
}
