package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** Parses the body lines into blocks; a paragraph ends where a block begins. */
final class BlockParser {

    /** Tags that open a block when they start a line. */
    private static final Set<String> BLOCK_TAGS = Set.of(
            "ItemImage", "BlockImage", "Row", "RecipeFor", "Recipe", "SubPages", "GameScene", "br");

    /** Tags that can also be inline: they open a block only when nothing follows them on the line. */
    private static final Set<String> INLINE_TAGS = Set.of("ItemImage", "ItemLink");

    private final Source src;
    private final List<Block> out = new ArrayList<>();

    private BlockParser(Source src) {
        this.src = src;
    }

    /** Parse the blocks of a body already split off from the header. */
    static List<Block> parse(Source src) {
        BlockParser p = new BlockParser(src);
        while (src.hasNext()) p.block(src.next());
        return p.out;
    }

    /**
     * The checks run in order: heading, table row, list item, tag, and paragraph last.
     */
    private void block(String line) {
        String t = line.strip();
        if (t.isEmpty()) return;
        if (heading(t) > 0) {
            int level = heading(t);
            out.add(new Block.Heading(level, InlineParser.parse(t.substring(level).strip(), src)));
        } else if (t.startsWith("|")) {
            table(t);
        } else if (marker(t) > 0) {
            list(t);
        } else if (t.startsWith("<") && tagBlock(t)) {
            // The tag consumed the line.
        } else {
            paragraph(t);
        }
    }

    /** ATX heading level, 0 when the line is not one. The hashes must be followed by a space. */
    private static int heading(String t) {
        int n = 0;
        while (n < t.length() && t.charAt(n) == '#') n++;
        // "## Title" gives 2. "#Title", "#######" and a bare "##" give 0.
        return n > 0 && n <= 6 && n < t.length() && t.charAt(n) == ' ' ? n : 0;
    }

    /** Marker length, 0 when the line opens no item. A bullet needs its space; a number,
     * a period and a space. */
    private static int marker(String t) {
        if (t.startsWith("- ")) return 2;
        int n = 0;
        while (n < t.length() && Character.isDigit(t.charAt(n))) n++;
        // "12. x" gives 4 and "- x" gives 2. "12.x" and "-x" give 0.
        return n > 0 && t.startsWith(". ", n) ? n + 2 : 0;
    }

    private void table(String first) {
        List<String> lines = new ArrayList<>();
        lines.add(first);
        while (src.peek() != null && src.peek().strip().startsWith("|")) lines.add(src.next());
        out.add(TableParser.parse(lines, src));
    }

    private void list(String first) {
        // Only the first marker sets numbered; later items of either kind join the same list.
        boolean numbered = !first.startsWith("-");
        List<List<Span>> items = new ArrayList<>();
        StringBuilder item = new StringBuilder(first.substring(marker(first)));
        while (src.peek() != null) {
            String t = src.peek().strip();
            // A blank line or a block start ends the list. A new marker line starts the next item.
            if (t.isEmpty() || startsBlock(t)) break;
            src.next();
            int m = marker(t);
            if (m > 0) {
                items.add(InlineParser.parse(item.toString().strip(), src));
                item.setLength(0);
                item.append(t.substring(m));
            } else {
                // A continuation line of the current item.
                item.append(' ').append(t);
            }
        }
        items.add(InlineParser.parse(item.toString().strip(), src));
        out.add(new Block.ListBlock(numbered, items));
    }

    private void paragraph(String first) {
        StringBuilder sb = new StringBuilder(first);
        while (src.peek() != null) {
            String t = src.peek().strip();
            // Unlike a list, a paragraph also ends at a list marker.
            if (t.isEmpty() || startsBlock(t) || marker(t) > 0) break;
            sb.append(' ').append(src.next().strip());
        }
        List<Span> spans = InlineParser.parse(sb.toString(), src);
        // A paragraph that is a single image becomes an image block.
        if (spans.size() == 1 && spans.get(0) instanceof Span.InlineImage img) {
            out.add(new Block.Image(img.path()));
        } else {
            out.add(new Block.Paragraph(spans));
        }
    }

    /** Whether this line ends the paragraph or list being read: a heading, a table row,
     * a closing tag or a block tag. */
    private static boolean startsBlock(String t) {
        if (heading(t) > 0 || t.startsWith("|")) return true;
        if (!t.startsWith("<")) return false;
        Tag tag = Tag.read(t, 0);
        return tag != null && (tag.closing() || isBlockTag(tag, t));
    }

    /** Block tags always open a block; the inline-capable ones only when nothing follows them
     * on the line. */
    private static boolean isBlockTag(Tag tag, String t) {
        if (!BLOCK_TAGS.contains(tag.name())) return false;
        // ItemImage is in both sets, so it opens a block only when it stands alone on its line.
        // ItemLink is never a block.
        return !INLINE_TAGS.contains(tag.name()) || t.substring(tag.end()).isBlank();
    }

    /** Handles a line starting with a tag; false when the line should be read as a paragraph. */
    private boolean tagBlock(String t) {
        Tag tag = Tag.read(t, 0);
        if (tag == null) return false;
        if (tag.closing()) {
            src.warn("fechamento sem abertura: </" + tag.name() + ">");
            return true; // the orphan is consumed, not leaked into the paragraph
        }
        if (!isBlockTag(tag, t)) {
            // An inline tag with text after it belongs to a paragraph.
            if (INLINE_TAGS.contains(tag.name())) return false;
            src.warn("tag desconhecida: <" + tag.name() + ">");
            return true;
        }
        switch (tag.name()) {
            case "ItemImage" -> itemImage(tag).ifPresent(out::add);
            case "BlockImage" -> blockImage(tag);
            case "Row" -> row(tag);
            case "RecipeFor" -> id(tag, "RecipeFor", Block.RecipeFor::new);
            case "Recipe" -> id(tag, "Recipe", Block.Recipe::new);
            case "SubPages" -> out.add(new Block.SubPages(tag.flag("icons")));
            case "GameScene" -> out.add(SceneParser.parse(tag, src));
            // "br" is the only other name in BLOCK_TAGS that reaches this point.
            default -> out.add(new Block.Break());
        }
        return true;
    }

    private Optional<Block> itemImage(Tag tag) {
        String id = tag.get("id");
        if (id == null) {
            src.warn("<ItemImage> sem id");
            return Optional.empty();
        }
        String comps = tag.get("components");
        // scale defaults to 1.
        return Optional.of(new Block.ItemImage(id, tag.num("scale", 1, src), tag.flow(src),
                comps == null ? "" : comps));
    }

    private void blockImage(Tag tag) {
        String id = tag.get("id");
        if (id == null) {
            src.warn("<BlockImage> sem id");
            return;
        }
        out.add(new Block.BlockImage(id, tag.props(), tag.num("scale", 1, src), tag.flow(src)));
    }

    private void id(Tag tag, String name, Function<String, Block> make) {
        String id = tag.get("id");
        if (id == null) src.warn("<" + name + "> sem id");
        else out.add(make.apply(id));
    }

    private void row(Tag open) {
        List<Block> children = new ArrayList<>();
        boolean closed = open.selfClosing();
        // Lines are read until </Row>. Only ItemImage lines become children; any other line is
        // warned about and dropped.
        while (!closed && src.hasNext()) {
            String t = src.next().strip();
            if (t.isEmpty()) continue;
            Tag tag = t.startsWith("<") ? Tag.read(t, 0) : null;
            if (tag != null && tag.closing() && tag.name().equals("Row")) {
                closed = true;
                continue;
            }
            if (tag != null && !tag.closing() && tag.name().equals("ItemImage")) {
                itemImage(tag).ifPresent(children::add);
                continue;
            }
            src.warn("linha inesperada no <Row>: " + t);
        }
        // A Row left unclosed at the end of the source is still added, with the children read so
        // far.
        if (!closed) src.warn("o <Row> não fecha");
        // gap defaults to 0 and is truncated to an int.
        out.add(new Block.Row((int) open.num("gap", 0, src), children));
    }
}
