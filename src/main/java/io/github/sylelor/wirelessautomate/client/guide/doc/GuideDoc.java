package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.List;

/** The parse's result: the header, the blocks, and the warnings collected on the way. */
public record GuideDoc(GuideHeader header, List<Block> blocks, List<String> warnings) {
    /**
     * The copies keep later changes to the parser's lists out of the finished document.
     */
    public GuideDoc {
        blocks = List.copyOf(blocks);
        warnings = List.copyOf(warnings);
    }

    /** Shortcut to the header's title. */
    public String title() {
        return header.title();
    }

    /** Shortcut to the header's group. */
    public String group() {
        return header.group();
    }
}
