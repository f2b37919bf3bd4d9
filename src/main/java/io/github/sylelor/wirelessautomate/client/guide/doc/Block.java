package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One block-level item of a guide body, in document order. */
public sealed interface Block permits Block.Heading, Block.Paragraph, Block.ListBlock, Block.Table, Block.ItemImage,
        Block.BlockImage, Block.Row, Block.RecipeFor, Block.Recipe, Block.Image, Block.Scene, Block.SubPages,
        Block.Break {

    /**
     * The parser gives a level from 1 to 6. Every list-holding record copies its lists, so the
     * document cannot change after it is built.
     */
    record Heading(int level, List<Span> spans) implements Block {
        public Heading {
            spans = List.copyOf(spans);
        }
    }

    record Paragraph(List<Span> spans) implements Block {
        public Paragraph {
            spans = List.copyOf(spans);
        }
    }

    record ListBlock(boolean numbered, List<List<Span>> items) implements Block {
        public ListBlock {
            items = List.copyOf(items);
        }
    }

    /** A table: header cells and rows of cells, each cell a list of spans. */
    record Table(List<List<Span>> header, List<List<List<Span>>> rows) implements Block {
        public Table {
            header = List.copyOf(header);
            rows = List.copyOf(rows);
        }
    }

    /** Renders an item, optionally floated to one side. */
    record ItemImage(String id, double scale, Flow flow, String components) implements Block {}

    /** A block state with its properties. */
    record BlockImage(String id, Map<String, String> props, double scale, Flow flow) implements Block {
        public BlockImage {
            // The copy keeps the order of the given properties and cannot be modified.
            props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
        }
    }

    /** Widgets side by side, separated by {@code gap}. */
    record Row(int gap, List<Block> children) implements Block {
        public Row {
            children = List.copyOf(children);
        }
    }

    /** The recipe producing the given item. */
    record RecipeFor(String itemId) implements Block {}

    /** A specific recipe by id. */
    record Recipe(String recipeId) implements Block {}

    /** A standalone image. */
    record Image(String path) implements Block {}

    /** A {@code <GameScene>}: the structure, its notes, its camera, zoom and whether it is interactive. */
    record Scene(List<SceneBlock> blocks, List<SceneNote> notes, SceneCamera camera, double zoom,
                 boolean interactive) implements Block {
        public Scene {
            blocks = List.copyOf(blocks);
            notes = List.copyOf(notes);
        }
    }

    /** The generated list of sub-pages. */
    record SubPages(boolean icons) implements Block {}

    /** A line break ({@code <br>}). */
    record Break() implements Block {}
}
