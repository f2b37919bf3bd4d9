package io.github.sylelor.wirelessautomate.client.fx;

import io.github.sylelor.wirelessautomate.client.FrameClock;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
  * Shader pack detection through Iris's public API.
  * Resolved by name so the mod still runs without Iris.
 */
public final class ShaderPackCheck {
    private ShaderPackCheck() { }

    /**
     * Resolved once, at class load. Without Iris both are null and both checks answer false.
     */
    private static final MethodHandle IN_USE = find("isShaderPackInUse");
    private static final MethodHandle IN_SHADOW = find("isRenderingShadowPass");

    /** The answer is cached against the frame clock. */
    private static long frame = -1;
    private static boolean active;

    /** Whether a shader pack is in use, asked of Iris once a frame. */
    public static boolean active() {
        if (IN_USE == null) {
            return false;
        }
        long now = FrameClock.frame();
        if (now != frame) {
            frame = now;
            try {
                active = (boolean) IN_USE.invoke();
            } catch (Throwable ex) {
                // A failed call counts as no shader pack until the next frame.
                active = false;
            }
        }
        return active;
    }

    /** Whether Iris is rendering its shadow pass. */
    public static boolean shadowPass() {
        if (IN_SHADOW == null) {
            return false;
        }
        try {
            return (boolean) IN_SHADOW.invoke();
        } catch (Throwable ex) {
            return false;
        }
    }

    private static MethodHandle find(String method) {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // Bound to the API instance, so invoke() takes no arguments.
            return MethodHandles.publicLookup().findVirtual(
                    api, method, MethodType.methodType(boolean.class)).bindTo(instance);
        } catch (ReflectiveOperationException | LinkageError ex) {
            return null;
        }
    }
}
