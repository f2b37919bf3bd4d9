// Stand-in for Sodium's SpriteUtil: marks animated sprites as used this frame (remembered, nothing animated).
package net.caffeinemc.mods.sodium.api.texture;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteUtil {
    SpriteUtil INSTANCE = new SpriteUtil() {
        private final Set<TextureAtlasSprite> active = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

        @Override
        public void markSpriteActive(TextureAtlasSprite sprite) {
            // Marks are never reset in this stub, while Sodium clears each mark after the sprite's
            // next animation tick.
            active.add(sprite);
        }

        @Override
        public boolean isMarkedActive(TextureAtlasSprite sprite) {
            return active.contains(sprite);
        }
    };

    void markSpriteActive(TextureAtlasSprite sprite);

    boolean isMarkedActive(TextureAtlasSprite sprite);
}
