package io.github.sylelor.wirelessautomate.client.guide.doc;

/** One run of inline markup inside a paragraph, heading, list item, cell or note. */
public sealed interface Span permits Span.Text, Span.Bold, Span.Code, Span.Link, Span.ItemIcon, Span.ItemLink,
        Span.InlineImage {

    /** Plain text. */
    record Text(String text) implements Span {}

    /** {@code **text**}. */
    record Bold(String text) implements Span {}

    /** {@code `text`}. */
    record Code(String text) implements Span {}

    /** {@code [text](page.md)}: the page is the link target as written. */
    record Link(String page, String text) implements Span {}

    /** An inline {@code <ItemImage id=".." scale=".." components=".."/>}. */
    record ItemIcon(String id, double scale, String components) implements Span {}

    /** {@code <ItemLink id=".."/>}: the item's icon, standing for its page. */
    record ItemLink(String id) implements Span {}

    /** {@code ![alt](path)}. */
    record InlineImage(String path) implements Span {}
}
