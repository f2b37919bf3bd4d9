package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One block of a {@code <GameScene>}: its position, block id and state properties. */
public record SceneBlock(int x, int y, int z, String id, Map<String, String> props) {
    public SceneBlock {
        props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
    }
}
