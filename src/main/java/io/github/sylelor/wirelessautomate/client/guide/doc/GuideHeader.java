package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.List;

/** A guide's frontmatter. */
public record GuideHeader(String title, String icon, String parent, int position, String group,
                          List<String> itemIds) {

    /** Position of a guide that gives none. */
    public static final int NO_POSITION = Integer.MAX_VALUE;

    /** Every field at its default. */
    public static final GuideHeader EMPTY = new GuideHeader("", "", "", NO_POSITION, "", List.of());

    /**
     * NO_POSITION is Integer.MAX_VALUE, so a guide without a position comes after every given
     * position in ascending order.
     */
    public GuideHeader {
        itemIds = List.copyOf(itemIds);
    }
}
