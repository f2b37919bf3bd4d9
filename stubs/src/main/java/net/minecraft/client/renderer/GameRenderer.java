// Stand-in for Minecraft's GameRenderer: the main camera and the vanilla core shader getters (no shaders are loaded, so the getters return null).
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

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
