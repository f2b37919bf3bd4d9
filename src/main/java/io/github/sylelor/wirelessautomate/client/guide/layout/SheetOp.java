/*
 * A sealed set of drawing primitives already placed on a sheet. Each one carries its x, y, w and h
 * in that sheet's local coordinates. The layout code produces them, and consumers can switch over
 * the permitted records.
 */
package io.github.sylelor.wirelessautomate.client.guide.layout;

import io.github.sylelor.wirelessautomate.client.guide.doc.Block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uma primitiva ja colocada numa folha, em coordenadas locais da folha.
 */
public sealed interface SheetOp
        permits SheetOp.Text, SheetOp.LinkArea, SheetOp.Icon, SheetOp.BlockIcon,
                SheetOp.Ornament, SheetOp.Rule, SheetOp.Image, SheetOp.RecipeFrame,
                SheetOp.SceneFrame, SheetOp.SubPagesMarker {
    int x();

    int y();

    int w();

    int h();

    /**
     * scale is the line's text scale, for example 2.0 for H1 titles.
     */
    record Text(int x, int y, int w, int h, String text, TextStyle style, double scale) implements SheetOp {}

    record LinkArea(int x, int y, int w, int h, String page) implements SheetOp {}

    record Icon(int x, int y, int w, int h, String id, double scale, String components) implements SheetOp {}

    record BlockIcon(int x, int y, int w, int h, String id, Map<String, String> props) implements SheetOp {
        /**
         * Copies props into an unmodifiable map that keeps insertion order, so later changes to
         * the caller's map do not reach the op.
         */
        public BlockIcon {
            props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
        }
    }

    /** Ornamento sob o titulo H1. */
    record Ornament(int x, int y, int w, int h) implements SheetOp {}

    /**
     * The table layout adds one under each row, spanning the table's total width with height RULE.
     */
    record Rule(int x, int y, int w, int h) implements SheetOp {}

    record Image(int x, int y, int w, int h, String path) implements SheetOp {}

    /**
     * As Atomic builds it, exactly one of itemId and recipeId is set.
     */
    record RecipeFrame(int x, int y, int w, int h, String itemId, String recipeId) implements SheetOp {}

    /**
     * Holds the whole scene block, not an extracted id.
     */
    record SceneFrame(int x, int y, int w, int h, Block.Scene scene) implements SheetOp {}

    /** Marcador de sub-paginas. */
    record SubPagesMarker(int x, int y, int w, int h, boolean icons) implements SheetOp {}
}
