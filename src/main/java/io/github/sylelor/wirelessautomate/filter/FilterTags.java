package io.github.sylelor.wirelessautomate.filter;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * The tag generation: bumped on every tag reload, so tag expansions built before it are rebuilt
 * on their next use.
 */
@EventBusSubscriber(modid = "wirelessautomate")
public final class FilterTags {

    private static volatile int generation;

    private FilterTags() {
    }

    public static int generation() {
        return generation;
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        generation++;
        TagExpansions.clear();
    }
}
