// Stand-in for NeoForge's Tags: common tag helpers (the translation key of a tag).
package net.neoforged.neoforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Tags {
    private Tags() {
    }

    /** "tag.&lt;registry&gt;.&lt;namespace&gt;.&lt;path&gt;" with '/' and ':' turned into '.'. */
    public static String getTagTranslationKey(TagKey<?> tagKey) {
        ResourceLocation registry = tagKey.registry().location();
        StringBuilder key = new StringBuilder("tag.");
        if (!"minecraft".equals(registry.getNamespace())) {
            key.append(registry.getNamespace()).append('.');
        }
        key.append(registry.getPath().replace('/', '.')).append('.')
                .append(tagKey.location().getNamespace()).append('.')
                .append(tagKey.location().getPath().replace('/', '.').replace(':', '.'));
        return key.toString();
    }
}
