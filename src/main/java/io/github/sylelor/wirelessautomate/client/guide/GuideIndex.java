/*
 * Builds the guide's contents pages and the maps between groups and sheets that the ribbons use.
 * build() turns the ordered document ids into a document that gets a level-3 group heading
 * whenever the group changes, plus one link line per document. It paginates that with the shared
 * layout, then scans the laid-out sheets for those headings to learn where each group starts.
 * GROUPS fixes the group order and the ribbon texture names.
 */
package io.github.sylelor.wirelessautomate.client.guide;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.guide.doc.Block;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideDoc;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideHeader;
import io.github.sylelor.wirelessautomate.client.guide.doc.Span;
import io.github.sylelor.wirelessautomate.client.guide.layout.GuideLayout;
import io.github.sylelor.wirelessautomate.client.guide.layout.GuideMetrics;
import io.github.sylelor.wirelessautomate.client.guide.layout.Sheet;
import io.github.sylelor.wirelessautomate.client.guide.layout.SheetOp;
import io.github.sylelor.wirelessautomate.client.guide.layout.TextMeasure;
import io.github.sylelor.wirelessautomate.client.guide.layout.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class GuideIndex {

    static final List<String> GROUPS =
            List.of("comecar", "ferramentas", "armazenamentos", "energia", "painel", "integracoes", "referencia");

    private static final ResourceLocation[] RIBBON = new ResourceLocation[GROUPS.size()];
    private static final ResourceLocation[] RIBBON_ON = new ResourceLocation[GROUPS.size()];
    static {
        for (int g = 0; g < GROUPS.size(); g++) {
            RIBBON[g] = WirelessAutomate.id("textures/gui/guide/ribbon_" + GROUPS.get(g) + ".png");
            RIBBON_ON[g] = WirelessAutomate.id("textures/gui/guide/ribbon_" + GROUPS.get(g) + "_on.png");
        }
    }

    /**
     * An unknown group name falls into the last group, referencia.
     */
    static int groupOrder(String group) {
        int i = GROUPS.indexOf(group);
        return i < 0 ? GROUPS.size() - 1 : i;
    }

    static ResourceLocation ribbon(int group, boolean on) {
        return on ? RIBBON_ON[group] : RIBBON[group];
    }

    final List<Sheet> sheets;
    /**
     * groupSheet holds the sheet where a group's heading landed, or -1 when no document uses that
     * group; sheetGroup holds the group each sheet belongs to.
     */
    final int[] groupSheet, sheetGroup;
    final String[] groupIcon;
    final Component[] groupName;

    private GuideIndex(List<Sheet> sheets, int[] groupSheet, int[] sheetGroup, String[] groupIcon, Component[] names) {
        this.sheets = sheets;
        this.groupSheet = groupSheet;
        this.sheetGroup = sheetGroup;
        this.groupIcon = groupIcon;
        this.groupName = names;
    }

    static GuideIndex build(List<String> order, Map<String, GuideDoc> docs, TextMeasure measure) {
        int n = GROUPS.size();
        Component[] names = new Component[n];
        String[] icons = new String[n];
        Arrays.fill(icons, "");
        List<Block> blocks = new ArrayList<>();
        blocks.add(heading(1, Component.translatable("gui.wirelessautomate.guide.contents").getString()));
        List<String> headings = new ArrayList<>();
        int open = -1;
        for (int g = 0; g < n; g++)
            names[g] = Component.translatable("gui.wirelessautomate.guide.group." + GROUPS.get(g));
        // Each id in order must have an entry in docs, or header() throws a NullPointerException.
        // A heading opens whenever the group differs from the previous document's. The group's
        // icon is the first document's icon in that run, even if empty. A group split across two
        // runs gets a second heading and takes its icon from the later run.
        for (String id : order) {
            GuideHeader h = docs.get(id).header();
            int g = groupOrder(h.group());
            if (g != open) {
                open = g;
                icons[g] = h.icon();
                String title = names[g].getString();
                headings.add(title);
                blocks.add(heading(3, title));
            }
            // An empty title falls back to the id, and the link target is the id plus .md.
            String title = h.title().isEmpty() ? id : h.title();
            List<Span> line = h.icon().isEmpty()
                    ? List.of(new Span.Link(id + ".md", title))
                    : List.of(new Span.ItemIcon(h.icon(), 1.0, ""), new Span.Text(" "),
                              new Span.Link(id + ".md", title));
            blocks.add(new Block.Paragraph(line));
        }

        GuideDoc doc = new GuideDoc(GuideHeader.EMPTY, blocks, List.of());
        List<Sheet> sheets = GuideLayout.paginate(doc, GuideMetrics.SHEET_W, GuideMetrics.SHEET_H, measure);

        // Find which sheet each group heading landed on after pagination.
        int[] groupSheet = new int[n];
        Arrays.fill(groupSheet, -1);
        int[] sheetGroup = new int[sheets.size()];
        // seen walks the headings in the order they were added, so a heading counts only when a
        // TITLE3 text op equals the next expected name in full. A sheet takes the first group
        // whose heading it holds; otherwise it keeps the group current from earlier sheets,
        // starting at 0. For example, if sheet 0 holds the comecar and ferramentas headings and
        // sheet 1 holds none, sheet 0 maps to 0 and sheet 1 to 1.
        int seen = 0, current = 0;
        for (int s = 0; s < sheets.size(); s++) {
            int first = -1;
            for (SheetOp op : sheets.get(s).ops()) {
                if (op instanceof SheetOp.Text t && t.style() == TextStyle.TITLE3
                        && seen < headings.size() && t.text().equals(headings.get(seen))) {
                    // When two groups translate to the same name, the first of them takes the
                    // heading.
                    int g = indexOfName(names, headings.get(seen));
                    seen++;
                    if (g >= 0) {
                        groupSheet[g] = s;
                        current = g;
                        if (first < 0) first = g;
                    }
                }
            }
            sheetGroup[s] = first >= 0 ? first : current;
        }
        return new GuideIndex(sheets, groupSheet, sheetGroup, icons, names);
    }

    private static int indexOfName(Component[] names, String title) {
        for (int g = 0; g < names.length; g++) if (names[g].getString().equals(title)) return g;
        return -1;
    }

    private static Block heading(int level, String text) {
        return new Block.Heading(level, List.of(new Span.Text(text)));
    }

}
