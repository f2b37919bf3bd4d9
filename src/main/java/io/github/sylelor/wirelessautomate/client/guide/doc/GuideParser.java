package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.List;

/**
 * Parses a guide: the frontmatter first, then the body blocks.
 */
public final class GuideParser {

    private GuideParser() {
    }

    /**
     * Header first, then the blocks from the same {@link Source}; the warnings of both end up in the result.
     */
    public static GuideDoc parse(String text) {
        var src = new Source(text);
        // Order matters here: the header consumes the frontmatter lines of the shared Source, and
        // the block parser continues from where it stopped.
        GuideHeader header = HeaderParser.parse(src);
        List<Block> blocks = BlockParser.parse(src);
        return new GuideDoc(header, blocks, src.warnings());
    }
}
