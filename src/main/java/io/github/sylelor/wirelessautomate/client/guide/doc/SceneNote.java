package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** A note on a scene: an outlined block or a line, with text shown on hover. */
public sealed interface SceneNote permits SceneNote.OnBlock, SceneNote.OnLine {

    List<Span> text();

    /** Outlines the block at x, y, z. */
    record OnBlock(int x, int y, int z, String color, List<Span> text) implements SceneNote {
        public OnBlock {
            text = List.copyOf(text);
        }
    }

    /** A band from one point to another, {@code thickness} blocks wide. */
    record OnLine(Vec3 from, Vec3 to, String color, double thickness, List<Span> text) implements SceneNote {
        public OnLine {
            text = List.copyOf(text);
        }
    }
}
