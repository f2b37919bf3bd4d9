// Stand-in for Minecraft's DefaultVertexFormat: the vanilla vertex formats as named values.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = of("BLOCK", "Position", "Color", "UV0", "UV2", "Normal");
    public static final VertexFormat NEW_ENTITY = of("NEW_ENTITY", "Position", "Color", "UV0", "UV1", "UV2", "Normal");
    public static final VertexFormat PARTICLE = of("PARTICLE", "Position", "UV0", "Color", "UV2");
    public static final VertexFormat POSITION = of("POSITION", "Position");
    public static final VertexFormat POSITION_COLOR = of("POSITION_COLOR", "Position", "Color");
    public static final VertexFormat POSITION_COLOR_NORMAL = of("POSITION_COLOR_NORMAL", "Position", "Color", "Normal");
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = of("POSITION_COLOR_LIGHTMAP", "Position", "Color", "UV2");
    public static final VertexFormat POSITION_TEX = of("POSITION_TEX", "Position", "UV0");
    public static final VertexFormat POSITION_TEX_COLOR = of("POSITION_TEX_COLOR", "Position", "UV0", "Color");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = of("POSITION_COLOR_TEX_LIGHTMAP", "Position", "Color", "UV0", "UV2");
    public static final VertexFormat POSITION_TEX_LIGHTMAP_COLOR = of("POSITION_TEX_LIGHTMAP_COLOR", "Position", "UV0", "UV2", "Color");
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = of("POSITION_TEX_COLOR_NORMAL", "Position", "UV0", "Color", "Normal");

    private DefaultVertexFormat() {}

    /**
     * Formats here are just element names; Minecraft's VertexFormat holds typed elements with byte
     * sizes and offsets.
     */
    private static VertexFormat of(String name, String... elements) {
        return new VertexFormat(name, List.of(elements));
    }
}
