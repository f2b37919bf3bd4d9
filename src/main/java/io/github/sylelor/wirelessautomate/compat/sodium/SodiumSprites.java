/*
 * Resolves Sodium's sprite-marking method once, when the class initializes, and exposes it through
 * mark, which does nothing when the method couldn't be found.
 */
package io.github.sylelor.wirelessautomate.compat.sodium;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Marks sprites as active through Sodium's SpriteUtil, looked up reflectively
 * so nothing breaks when Sodium is absent.
 */
public final class SodiumSprites {
    /**
     * MARK is null when Sodium isn't loaded or any lookup step fails, and AVAILABLE reports that
     * result.
     */
    @Nullable
    private static final MethodHandle MARK = find();
    public static final boolean AVAILABLE = MARK != null;

    private SodiumSprites() {}

    @Nullable
    private static MethodHandle find() {
        // A null mod list is treated the same as Sodium being absent.
        if (ModList.get() == null || !ModList.get().isLoaded("sodium")) return null;
        try {
            Class<?> spriteUtil = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
            // INSTANCE is a static field, so it is read with a null receiver.
            Object instance = spriteUtil.getField("INSTANCE").get(null);
            // Binding the singleton as the receiver leaves a handle that takes only the sprite.
            return MethodHandles.publicLookup().findVirtual(spriteUtil, "markSpriteActive",
                    MethodType.methodType(void.class, TextureAtlasSprite.class)).bindTo(instance);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null; // a missing or changed API disables marking
        }
    }

    public static void mark(TextureAtlasSprite sprite) {
        if (MARK == null) return;
        try {
            // Throwable is caught because invoke declares it.
            MARK.invoke(sprite);
        } catch (Throwable ignored) {
            // Marking is best-effort
        }
    }
}
