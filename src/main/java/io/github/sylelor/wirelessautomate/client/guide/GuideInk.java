/*
 * Turns a laid-out sheet's operations into ready-to-draw ink records. prepare walks the operations
 * in order and first checks each one's bounds against the sheet, adding a message to problems when
 * it goes outside. It then converts each operation by type into text, fills, item icons, images,
 * link areas, recipe or scene frames, or a sub-page frame. Items are built from id strings, with
 * optional components parsed using the client level's registries, and get the item's page unless
 * it is the current one. With no current page, a final pass points each item at a link area beside
 * it.
 */
package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.guide.layout.GuideMetrics;
import io.github.sylelor.wirelessautomate.client.guide.layout.Sheet;
import io.github.sylelor.wirelessautomate.client.guide.layout.SheetOp;
import io.github.sylelor.wirelessautomate.client.guide.layout.TextMeasure;
import io.github.sylelor.wirelessautomate.client.guide.layout.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * O que o layout entrega aqui ainda é o texto editado: IDs de item, estilos, números na mão.
 * Aqui isso vira {@link Ink}: itens resolvidos, linhas medidas, componentes prontos.
 */
final class GuideInk {
    /**
     * Colors are ARGB. All have full alpha except FRAME_FILL, whose 0x8C alpha makes it partly
     * transparent.
     */
    static final int TEXT = 0xFF2A2730;
    static final int TITLE = 0xFFC2442A;
    static final int BRASS = 0xFFB48E2E;
    static final int FAINT = 0xFF8A7F69;
    static final int LEAF = 0xFFDDD3BF;
    static final int FRAME_FILL = 0x8CFFFBF3;

    private static final Style BOLD = Style.EMPTY.withBold(true);
    private static final Style LINK = Style.EMPTY.withUnderlined(true);
    private static final Component OPEN_PAGE =
            Component.translatable("gui.wirelessautomate.guide.open_page").withStyle(ChatFormatting.GRAY);

    private GuideInk() {}

    /**
     * LINK is underlined, and BOLD and TITLE2 are bold. Every other style, including TITLE1 and
     * TITLE3, uses the empty style.
     */
    static Style style(TextStyle s) {
        return switch (s) {
            case LINK -> LINK;
            case BOLD, TITLE2 -> BOLD;
            default -> Style.EMPTY;
        };
    }

    /**
     * All three title levels and links share the TITLE color. Every other style uses TEXT.
     */
    static int color(TextStyle s) {
        return switch (s) {
            case TITLE1, TITLE2, TITLE3, LINK -> TITLE;
            default -> TEXT;
        };
    }

    sealed interface Ink permits Txt, Item, Img, Fill, Ornament, Frame, Craft, Scene, Link {}

    /**
     * codeW is the operation's width only for CODE text and 0 otherwise (see text).
     */
    record Txt(int x, int y, FormattedCharSequence text, int color, float scale, int codeW) implements Ink {}
    record Item(int x, int y, int size, ItemStack stack, List<Component> tip, @Nullable String page)
            implements Ink {}
    record Img(int x, int y, int w, int h, ResourceLocation texture, int texW, int texH) implements Ink {}
    record Fill(int x, int y, int w, int h, int color) implements Ink {}
    record Ornament(int x, int y, int w, int h) implements Ink {}
    /** {@code full} (não nulo) indica que o rótulo foi recortado; é o texto inteiro. */
    record Frame(int x, int y, int w, int h, int contentY, ItemStack stack, List<FormattedCharSequence> lines, int[] lineX, @Nullable Component full)
            implements Ink {}

    record Craft(int x, int y, int w, int h, int[] slotX, int[] slotY, Item[][] cells, Item result, int bigX, int bigY, int arrowX, int arrowY)
            implements Ink {}

    record Scene(int x, int y, int w, int h, BlockState[] states, int[] pos, SceneView view, GuideScenes.Camera camera, SceneNotes notes)
            implements Ink {}

    record Link(int x, int y, int w, int h, String page, Component title) implements Ink {}

    /**
     * Every operation is checked before it is converted, so out-of-bounds problems are collected
     * for all types. The capacity leaves room for the extra rule fills that TITLE2 text adds.
     */
    static List<Ink> prepare(Sheet sheet, @Nullable String current, Font font, TextMeasure measure, List<String> problems) {
        List<Ink> out = new ArrayList<>(sheet.ops().size() + 4);
        for (SheetOp op : sheet.ops()) {
            check(op, font, problems);
            switch (op) {
                case SheetOp.Text t -> text(t, out);
                case SheetOp.LinkArea l -> {
                    // A link whose target resolves to no loaded page is dropped, so it produces no
                    // clickable area.
                    String page = GuidePages.resolve(l.page());
                    if (page != null) {
                        out.add(new Link(l.x(), l.y(), l.w(), l.h(), page, Component.literal(GuidePages.title(page))));
                    }
                }
                case SheetOp.Icon i -> out.add(item(i.x(), i.y(), i.w(), i.id(), i.components(), current));
                // Block properties become a block_state component string, so the block icon goes
                // through the same item parsing as plain icons.
                case SheetOp.BlockIcon b -> out.add(item(b.x(), b.y(), b.w(), b.id(), blockState(b.props()), current));
                case SheetOp.Rule r -> out.add(new Fill(r.x(), r.y(), r.w(), r.h(), LEAF));
                case SheetOp.Ornament o -> out.add(new Ornament(o.x(), o.y(), o.w(), o.h()));
                case SheetOp.Image i -> {
                    TextMeasure.Size s = measure.imageSize(i.path());
                    // The image keeps its drawn w and h next to the texture's real size from
                    // measure, so a renderer can scale it.
                    out.add(new Img(i.x(), i.y(), i.w(), i.h(), FontMeasure.image(i.path()), s.w(), s.h()));
                }
                case SheetOp.RecipeFrame r -> out.add(GuideRecipes.prepare(r, current, font));
                case SheetOp.SceneFrame s -> out.add(GuideScenes.prepare(s));
                case SheetOp.SubPagesMarker m ->
                        out.add(frame(m, ItemStack.EMPTY, Component.translatable("gui.wirelessautomate.guide.subpages"), font));
            }
        }
        // Sem página atual, o quadro de item ao lado de um link abre a página do link. Feito por
        // último: precisa de todos os links já montados.
        if (current == null) indexIcons(out);
        return out;
    }

    /**
     * For each Item, looks for the first Link that starts at or to the right of the item's x and
     * overlaps it vertically, using size as the item's height. Example: an item at y=10 with size
     * 16 and a link at y=20 with h=9 overlap, because 20 < 26 and 10 < 29. The match replaces the
     * item at the same index, keeping list order. The link's page overrides any page item() set
     * from the item itself.
     */
    private static void indexIcons(List<Ink> out) {
        for (int i = 0; i < out.size(); i++) {
            if (!(out.get(i) instanceof Item it)) {
                continue;
            }
            for (Ink ink : out) {
                if (ink instanceof Link l && l.x() >= it.x() && l.y() < it.y() + it.size() && it.y() < l.y() + l.h()) {
                    out.set(i, new Item(it.x(), it.y(), it.size(), it.stack(),
                            List.of(it.stack().getHoverName(), OPEN_PAGE), l.page()));
                    break;
                }
            }
        }
    }

    /**
     * Registra em {@code problems} o que passa da folha de 232 × 280.
     */
    private static void check(SheetOp op, Font font, List<String> problems) {
        // The edges start from the operation's own box. Text also widens them by its rendered
        // width and line height times scale, rounded up. Example: a width of 50 at scale 1.5
        // reaches x + 75.
        int right = op.x() + op.w();
        int bottom = op.y() + op.h();
        if (op instanceof SheetOp.Text t) {
            FormattedText ft = FormattedText.of(t.text(), style(t.style()));
            right = Math.max(right, t.x() + (int) Math.ceil(font.width(ft) * t.scale()));
            bottom = Math.max(bottom, t.y() + (int) Math.ceil(font.lineHeight * t.scale()));
        }
        // The message prints 232 × 280 literally, while the test reads GuideMetrics.
        if (op.x() < 0 || op.y() < 0 || right > GuideMetrics.SHEET_W || bottom > GuideMetrics.SHEET_H) {
            problems.add(describe(op) + " sai da folha (" + op.x() + ", " + op.y()
                    + " até " + right + ", " + bottom + "; a folha tem 232 × 280)");
        }
    }

    private static String describe(SheetOp op) {
        return op instanceof SheetOp.Text t ? "o texto \"" + t.text() + "\"" : op.getClass().getSimpleName();
    }

    private static void text(SheetOp.Text t, List<Ink> out) {
        int codeW = t.style() == TextStyle.CODE ? t.w() : 0;
        FormattedCharSequence seq = FormattedCharSequence.forward(t.text(), style(t.style()));
        out.add(new Txt(t.x(), t.y(), seq, color(t.style()), (float) t.scale(), codeW));
        // TITLE2 gets a one-pixel LEAF rule running from 4 px after the text box to the sheet's
        // right edge, placed at the box's vertical middle minus 1. The rule is drawn only while
        // lineX is below 224. Example: x=0 and w=100 give lineX=104.
        int lineX = t.x() + t.w() + 4;
        if (t.style() == TextStyle.TITLE2 && lineX < 224) {
            out.add(new Fill(lineX, t.y() + t.h() / 2 - 1, GuideMetrics.SHEET_W - lineX, 1, LEAF));
        }
    }

    private static Item item(int x, int y, int size, String id, String components, @Nullable String current) {
        return item(x, y, size, stack(id, components), current);
    }

    /**
     * Página do item, para o quadro abrir. A da página atual fica fora: não tem para onde ir.
     */
    static Item item(int x, int y, int size, ItemStack stack, @Nullable String current) {
        // Pages are looked up by the item's registry key in namespace:path form. An empty stack
        // never gets a page.
        String page = stack.isEmpty() ? null : GuidePages.pageForItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (page != null && page.equals(current)) {
            page = null;
        }
        // The second tooltip line, which offers to open the page, appears only when the icon has
        // somewhere to go.
        List<Component> tip = page == null ? List.of(stack.getHoverName()) : List.of(stack.getHoverName(), OPEN_PAGE);
        return new Item(x, y, size, stack, tip, page);
    }

    /**
     * Quadro com ícone opcional e rótulo centralizado. O que não cabe termina em reticências e o
     * rótulo inteiro fica em {@code full}.
     */
    static Frame frame(SheetOp op, ItemStack stack, Component label, Font font) {
        // The label wraps to the frame width minus 12, never less than 8. The usable height is the
        // frame height minus 8.
        int width = Math.max(8, op.w() - 12);
        int inner = op.h() - 8;
        List<FormattedCharSequence> lines = new ArrayList<>(font.split(label, width));
        int lh = font.lineHeight;
        // The icon takes 20 px. Example: h=40 gives inner=32, and with a line height of 9, two
        // lines need 20+18=38 > 32, so the icon is dropped.
        if (!stack.isEmpty() && 20 + lines.size() * lh > inner) {
            // Texto demais para um item: ele cede o lugar, o texto não.
            stack = ItemStack.EMPTY;
        }
        Component full = null;
        // At least one line is always allowed, even when inner is smaller than one line height.
        int max = Math.max(1, inner / lh);
        if (lines.size() > max) {
            // As linhas que sobram viram uma só, cortada com reticências.
            StringBuilder rest = new StringBuilder();
            for (int i = max - 1; i < lines.size(); i++) {
                if (rest.length() > 0) {
                    rest.append(' ');
                }
                // Only code points are copied, so styling in the merged tail is lost and it
                // becomes a plain literal.
                lines.get(i).accept((index, style, cp) -> {
                    rest.appendCodePoint(cp);
                    return true;
                });
            }
            lines = new ArrayList<>(lines.subList(0, max - 1));
            lines.add(GuiPaint.ellipsize(font, Component.literal(rest.toString()), width));
            full = label;
        }
        int iconH = stack.isEmpty() ? 0 : 20;
        int[] lineX = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            // Each line is centered on its own within the frame width.
            lineX[i] = op.x() + (op.w() - font.width(lines.get(i))) / 2;
        }
        // contentY is the top of the icon-plus-lines block, centered vertically with integer
        // division.
        int contentY = op.y() + (op.h() - iconH - lines.size() * lh) / 2;
        return new Frame(op.x(), op.y(), op.w(), op.h(), contentY, stack, List.copyOf(lines), lineX, full);
    }

    /**
     * Produces component syntax such as minecraft:block_state={facing:'north'}, in the map's
     * iteration order. The empty result for no properties makes stack() skip component parsing.
     */
    private static String blockState(Map<String, String> props) {
        if (props.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("minecraft:block_state={");
        boolean first = true;
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append(":'").append(e.getValue()).append('\'');
        }
        return sb.append('}').toString();
    }

    /** Item pelo id, com componentes opcionais. Id desconhecido dá pilha vazia. */
    static ItemStack stack(String id, @Nullable String components) {
        // A malformed id gives null, and an id not in the item registry also gives an empty stack.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
            return ItemStack.EMPTY;
        }
        Minecraft mc = Minecraft.getInstance();
        // Components are parsed only while a level exists, because the parser needs its registry
        // access. Otherwise, or after a syntax error, the plain item without components is
        // returned.
        if (components != null && !components.isEmpty() && mc.level != null) {
            try {
                ItemParser.ItemResult r = new ItemParser(mc.level.registryAccess())
                        .parse(new StringReader(id + "[" + components + "]"));
                return new ItemStack(r.item(), 1, r.components());
            } catch (CommandSyntaxException e) {
                WirelessAutomate.LOGGER.warn("Livro: componentes inválidos em {}: {}", id, e.getMessage());
            }
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(rl));
    }
}
