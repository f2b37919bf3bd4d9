package io.github.sylelor.wirelessautomate.client.guide.doc;

/**
 * Which side of the text an image floats to; {@link #NONE} for no float.
 */
public enum Flow {
    /**
     * NONE keeps the image in the block flow; LEFT and RIGHT float it beside the text.
     */
    NONE, LEFT, RIGHT
}
