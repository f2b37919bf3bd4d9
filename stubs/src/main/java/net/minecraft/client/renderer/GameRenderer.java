// Stand-in for Minecraft's GameRenderer: the main camera, the pick of the block the player looks at (each client tick,
// into Minecraft.hitResult) and the vanilla core shader getters (no shaders are loaded, so the getters return null).
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game, pick never hits entities, ignores partialTick and looks from the current eye
 * position, and renderDistance is fixed rather than read from the options.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float renderDistance = 192.0F;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getRenderDistance() {
        return renderDistance;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    /** Sets Minecraft.hitResult to the first block shape on the player's line of sight within his block reach, else a miss. */
    public void pick(float partialTick) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            minecraft.hitResult = null;
            return;
        }
        Vec3 from = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        minecraft.hitResult = clip(minecraft.level, from, from.add(look.scale(player.blockInteractionRange())));
    }

    /** Walks the blocks the segment crosses, in order, and returns the first shape it hits. */
    private static BlockHitResult clip(Level level, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double dx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.x);
        double dy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.y);
        double dz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.z);
        // The segment fraction at which the next block boundary is crossed on each axis.
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * dx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * dy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * dz;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                BlockHitResult hit = state.getShape(level, pos).clip(from, to, pos);
                if (hit != null) {
                    return hit;
                }
            }
            if (tx > 1 && ty > 1 && tz > 1) {
                return BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to));
            }
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += dx;
            } else if (ty <= tz) {
                y += sy;
                ty += dy;
            } else {
                z += sz;
                tz += dz;
            }
        }
    }

    public boolean isPanoramicMode() {
        return false;
    }

    @Nullable
    public static ShaderInstance getPositionShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionColorTexLightmapShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeLinesShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeTextShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntitySolidShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeLightningShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeGuiShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeGuiOverlayShader() {
        return null;
    }
}
