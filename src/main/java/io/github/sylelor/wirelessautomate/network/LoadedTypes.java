package io.github.sylelor.wirelessautomate.network;

import java.util.ArrayList;
import java.util.List;

/** The resource types usable in this game: items, fluids and energy always, the others with their mod. */
public final class LoadedTypes {

    /** In ordinal order. */
    public static final List<ResourceType> LIST = build();

    private LoadedTypes() {}

    private static List<ResourceType> build() {
        List<ResourceType> list = new ArrayList<>();
        for (ResourceType type : ResourceType.values()) {
            boolean loaded = switch (type) {
                case CHEMICAL -> Chemicals.LOADED;
                case SOURCE -> Sources.LOADED;
                default -> true;
            };
            if (loaded) list.add(type);
        }
        return List.copyOf(list);
    }

    public static boolean contains(ResourceType type) {
        return LIST.contains(type);
    }
}
