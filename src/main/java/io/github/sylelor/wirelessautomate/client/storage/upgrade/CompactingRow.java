/*
 * Builds and draws one row of a compacting chain from a server payload row. The factory `of` turns
 * the payload's forms into stacks, corner labels and fitted names, and `Variants.of` adds a mod
 * pill when the row has two or more base items. `render` then lays out at fixed x offsets: an
 * icon, the name, the optional pill, prev/next step buttons around a target slot, the target's
 * name and an own/global tag. `tooltip` and the hit tests `on`, `within` and `onVariant` reuse the
 * same offsets, so moving a constant moves both drawing and clicking. `target` and `own` are plain
 * fields the caller updates, while `nextVariant` advances `chosen` itself.
 */
package io.github.sylelor.wirelessautomate.client.storage.upgrade;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.packet.CompactingStatePayload;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** One compacting chain row: its forms, the target level and the global/own tag. */
final class CompactingRow {
    /**
     * Row height; the hover fill covers all 20px, but the buttons, slot and hit tests use the 18px
     * band from ry + 1.
     */
    static final int HEIGHT = 20;
    static final int PAD = 4;
    /**
     * The name starts past the 16px base icon that render draws at PAD.
     */
    static final int NAME_X = PAD + 19;
    static final int NAME_W = 62;
    static final int PREV_X = 87;
    static final int SLOT_X = PREV_X + 10;                  // 97
    static final int NEXT_X = SLOT_X + 18;                  // 115
    static final int FORM_X = NEXT_X + 10 + 2;              // 127
    static final int FORM_W = 36;
    static final int TAG_X = FORM_X + FORM_W + 4;           // 167
    static final int TAG_W = 42;
    /**
     * Right end of the hover fill, which runs from x + 2 to x + END_X - 1.
     */
    static final int END_X = TAG_X + TAG_W + 2;             // 211
    /**
     * The mod pill sits under the name; when it is shown, render moves the name up to ry + 1 to
     * make room.
     */
    static final int MOD_Y = 9;
    static final int MOD_H = 10;

    final Item[] forms;
    final ItemStack[] stacks;
    /**
     * One corner label per form, or a null element when the form has none; render passes it as the
     * decoration text of the target stack.
     */
    @Nullable
    final String[] corners;
    private final GuiText.Fitted[] formNames;
    private final GuiText.Fitted name;

    /** Alternative base items from different mods; only shown with two or more. */
    final Item[] variants;
    /**
     * Parallel to variants and indexed by chosen, so the pill's label, hit width and tooltip
     * always describe the same mod.
     */
    private final GuiText.Fitted[] modLabels;
    private final int[] modWidths;
    private final Component[] modTooltips;
    /**
     * Index into variants; Variants.of clamps it into range and nextVariant wraps it, so it stays
     * within the arrays.
     */
    int chosen;

    /**
     * Form index shown in the slot; any negative value means stopped, and render and stepped both
     * test target >= 0 rather than == -1.
     */
    int target;
    boolean own;
    /**
     * When false, the name is drawn muted and the icon and name tooltips gain the absent line.
     */
    final boolean present;

    /** The row's chrome — labels that never change once measured, so they are measured once. */
    record Labels(GuiText.Fitted stopped, GuiText.Fitted global, int globalX, GuiText.Fitted own, int ownX) {
        /**
         * Both tags are fitted to TAG_W - 4 and centred by half the leftover width, e.g. a 30px
         * label gets (42 - 30) / 2 = 6. The stopped label is fitted to FORM_W because it takes the
         * form name's place.
         */
        static Labels measure(Font font) {
            GuiText.Fitted global = GuiText.fit(font, UpgradePanels.tr("compacting.tag.global"), TAG_W - 4);
            GuiText.Fitted own = GuiText.fit(font, UpgradePanels.tr("compacting.tag.own"), TAG_W - 4);
            return new Labels(GuiText.fit(font, UpgradePanels.tr("compacting.stopped"), FORM_W),
                    global, (TAG_W - font.width(global.shown())) / 2,
                    own, (TAG_W - font.width(own.shown())) / 2);
        }
    }

    private CompactingRow(Item[] forms, ItemStack[] stacks, @Nullable String[] corners, GuiText.Fitted[] formNames,
                          GuiText.Fitted name, int target, boolean own, boolean present, Variants variants) {
        this.forms = forms;
        this.stacks = stacks;
        this.corners = corners;
        this.formNames = formNames;
        this.name = name;
        this.target = target;
        this.own = own;
        this.present = present;
        this.variants = variants.bases;
        this.modLabels = variants.labels;
        this.modWidths = variants.widths;
        this.modTooltips = variants.tooltips;
        this.chosen = variants.chosen;
    }

    /** The row's mods, from the loader's account of them. */
    private record Variants(Item[] bases, GuiText.Fitted[] labels, int[] widths, Component[] tooltips, int chosen) {
        /**
         * Empty arrays with chosen 0; hasVariants is false for these, so the pill arrays are never
         * indexed.
         */
        static final Variants NONE = new Variants(new Item[0], new GuiText.Fitted[0], new int[0], new Component[0], 0);

        static Variants of(CompactingStatePayload.Row row, Font font) {
            int count = row.variants().size();
            // A single base item offers no choice, so the row gets no pill.
            if (count < 2) return NONE;
            Item[] bases = row.variants().toArray(new Item[0]);
            GuiText.Fitted[] labels = new GuiText.Fitted[count];
            int[] widths = new int[count];
            Component[] tooltips = new Component[count];
            for (int i = 0; i < count; i++) {
                String namespace = BuiltInRegistries.ITEM.getKey(bases[i]).getNamespace();
                // The mod's display name comes from the loader by the item's registry namespace;
                // the namespace itself is the fallback when no container matches.
                String mod = ModList.get().getModContainerById(namespace)
                        .map(container -> container.getModInfo().getDisplayName())
                        .orElse(namespace);
                labels[i] = GuiText.fit(font, Component.literal(ChainNames.modShort(mod, font::width, 54)), 54);
                // Width pads the label by 4px on each side, matching the label drawn at NAME_X +
                // 4.
                widths[i] = font.width(labels[i].shown()) + 8;
                tooltips[i] = Component.translatable("gui.wirelessautomate.upgrade.compacting.variant", mod);
            }
            // Clamps the server's choice into range, e.g. 5 with three variants becomes 2, and -1
            // becomes 0.
            return new Variants(bases, labels, widths, tooltips, Math.max(0, Math.min(row.chosen(), count - 1)));
        }
    }

    static @Nullable CompactingRow of(CompactingStatePayload.Row row, Font font) {
        int count = row.forms().size();
        // With no forms there is no stacks[0] to draw, so the caller gets null and must skip the
        // row.
        if (count == 0) return null;
        Item[] forms = row.forms().toArray(new Item[0]);
        ItemStack[] stacks = new ItemStack[count];
        String[] corners = new String[count];
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            stacks[i] = new ItemStack(forms[i]);
            corners[i] = ChainNames.corner(BuiltInRegistries.ITEM.getKey(forms[i]).getPath());
            names.add(stacks[i].getHoverName().getString());
        }
        // Corner labels win; the lowest form gets the generic base label when the corners
        // ladder or it has no short name; the rest use their short name or full name.
        boolean ladder = ChainNames.ladder(corners);
        String[] shorts = ChainNames.shortNames(names);
        Component base = UpgradePanels.tr("compacting.base");
        GuiText.Fitted[] formNames = new GuiText.Fitted[count];
        for (int i = 0; i < count; i++) {
            Component label = corners[i] != null ? Component.literal(corners[i])
                    : (i == 0 && (ladder || shorts[0].isEmpty()) ? base
                    : (shorts[i].isEmpty() ? stacks[i].getHoverName() : Component.literal(shorts[i])));
            formNames[i] = GuiText.fit(font, label, FORM_W);
        }
        // The chain name is built from every form's hover name, not only the base one.
        GuiText.Fitted name = GuiText.fit(font, Component.literal(ChainNames.chainName(names)), NAME_W);
        // Only the upper bound is clamped, e.g. target 4 with three forms becomes 2, while a
        // negative target passes through as stopped.
        return new CompactingRow(forms, stacks, corners, formNames, name,
                Math.min(row.target(), count - 1), row.own(), row.present(), Variants.of(row, font));
    }

    boolean hasVariants() {
        return variants.length > 1;
    }

    /** Whether the mouse is on the mod pill under the row's name. */
    boolean onVariant(double mouseX, double mouseY, int x, int ry) {
        // The hit width follows the chosen variant's pill, so the click area matches what render
        // draws.
        return hasVariants() && within(mouseX, x + NAME_X, modWidths[chosen]) && within(mouseY, ry + MOD_Y, MOD_H);
    }

    /** Cycles to the next mod's variant. */
    Item nextVariant() {
        // Wraps around, e.g. with three variants 2 becomes 0. Callers should check hasVariants()
        // first, since the modulo by the empty NONE arrays divides by zero.
        chosen = (chosen + 1) % variants.length;
        return variants[chosen];
    }

    /** The form level the global mode resolves to; -1 when off. */
    int globalLevel(CompactingMode mode) {
        // With three forms, COMPRESS resolves to level 2 and DECOMPRESS to level 0.
        return switch (mode) {
            case OFF -> -1;
            case COMPRESS -> forms.length - 1;
            case DECOMPRESS -> 0;
        };
    }

    /** The target one step over, or -1 when the step would not change it. */
    int stepped(int delta) {
        // From stopped, a positive step goes to the lowest form and any other step stays stopped;
        // otherwise the result is clamped to the forms. With three forms, target 2 and delta +1
        // clamps back to 2, so -1 is returned; target 0 with delta -1 also returns -1, so stepping
        // down never reaches stopped.
        int next = target < 0
                ? (delta > 0 ? 0 : -1)
                : Math.max(0, Math.min(forms.length - 1, target + delta));
        return next == target ? -1 : next;
    }

    /**
     * Half-open range: from is inside and from + size is not.
     */
    static boolean within(double mouse, int from, int size) {
        return mouse >= from && mouse < from + size;
    }

    static boolean on(double mouseX, double mouseY, int x, int ry, int from, int size) {
        // The vertical band is fixed to the 18px slot/button height starting at ry + 1, so callers
        // pass only the horizontal offset and width.
        return within(mouseX, x + from, size) && within(mouseY, ry + 1, 18);
    }

    void render(GuiGraphics g, Font font, Labels labels, int x, int ry, boolean hovered, boolean picking,
                int mouseX, int mouseY) {
        if (hovered) {
            g.fill(x + 2, ry, x + END_X - 1, ry + HEIGHT, GuiPaint.ROW_HOVER);
        }
        // The row icon is always the lowest form, whatever the target is.
        g.renderItem(stacks[0], x + PAD, ry + 2);
        int nameColor = present ? GuiPaint.FG : GuiPaint.MUTED;
        if (hasVariants()) {
            GuiText.draw(g, font, name, x + NAME_X, ry + 1, nameColor);
            boolean modHovered = onVariant(mouseX, mouseY, x, ry);
            GuiPaint.pill(g, x + NAME_X, ry + MOD_Y, modWidths[chosen], MOD_H,
                    GuiPaint.PANEL, modHovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.ACCENT);
            GuiText.draw(g, font, modLabels[chosen], x + NAME_X + 4, ry + MOD_Y + 2, GuiPaint.ACCENT);
        } else {
            GuiText.draw(g, font, name, x + NAME_X, ry + 6, nameColor);
        }

        // Prev is enabled only above level 0 and next only below the top, matching where stepped
        // would change the target; from stopped, only next is enabled.
        stepButton(g, x + PREV_X, ry + 1, target > 0, false, on(mouseX, mouseY, x, ry, PREV_X, 10));
        stepButton(g, x + NEXT_X, ry + 1, target < forms.length - 1, true, on(mouseX, mouseY, x, ry, NEXT_X, 10));
        GuiPaint.slot(g, x + SLOT_X, ry + 1);
        if (target >= 0) {
            g.renderItem(stacks[target], x + SLOT_X + 1, ry + 2);
            // The corner label is drawn as the stack's decoration text in place of a count.
            g.renderItemDecorations(font, stacks[target], x + SLOT_X + 1, ry + 2, corners[target]);
        }
        // The slot is outlined while a pick is in progress or the mouse is over it.
        if (picking || on(mouseX, mouseY, x, ry, SLOT_X, 18)) {
            GuiPaint.outline(g, x + SLOT_X, ry + 1, 18, 18, GuiPaint.ACCENT);
        }
        GuiText.draw(g, font, target >= 0 ? formNames[target] : labels.stopped(), x + FORM_X, ry + 6,
                target >= 0 ? GuiPaint.FG : GuiPaint.MUTED);

        // Own rows are accented and react to hover; global ones stay muted.
        int tagColor = own ? GuiPaint.ACCENT : GuiPaint.MUTED;
        // Only own tags react to hover; the tag box spans 12px from ry + 4.
        boolean tagHovered = own && within(mouseX, x + TAG_X, TAG_W) && within(mouseY, ry + 4, 12);
        GuiPaint.pill(g, x + TAG_X, ry + 4, TAG_W, 12, GuiPaint.PANEL,
                tagHovered ? GuiPaint.BUTTON_HOVER_BORDER : tagColor);
        GuiText.draw(g, font, own ? labels.own() : labels.global(),
                x + TAG_X + (own ? labels.ownX() : labels.globalX()), ry + 6, tagColor);
    }

    @Nullable List<Component> tooltip(double mouseX, double mouseY, int x, int ry) {
        // Checks run slot, icon, mod pill, name, tag, and the first match wins; a present row's
        // name shows no tooltip.
        if (on(mouseX, mouseY, x, ry, SLOT_X, 18)) {
            Component shown = target >= 0 ? stacks[target].getHoverName() : UpgradePanels.tr("compacting.stopped");
            return List.of(shown, UpgradePanels.tr("compacting.target.hint").withStyle(ChatFormatting.GRAY));
        }
        if (on(mouseX, mouseY, x, ry, PAD, 16)) return named();
        if (onVariant(mouseX, mouseY, x, ry)) return List.of(modTooltips[chosen]);
        if (!present && on(mouseX, mouseY, x, ry, NAME_X, NAME_W)) return named();
        if (on(mouseX, mouseY, x, ry, TAG_X, TAG_W)) {
            return List.of(UpgradePanels.tr(own ? "compacting.tag.own.tooltip" : "compacting.tag.global.tooltip"));
        }
        return null;
    }

    private List<Component> named() {
        return present
                ? List.of(stacks[0].getHoverName())
                : List.of(stacks[0].getHoverName(),
                UpgradePanels.tr("compacting.absent").withStyle(ChatFormatting.GRAY));
    }

    /**
     * The right arrow comes from GuiPaint, while the left one is drawn here as three columns 5, 3
     * and 1 pixels tall, narrowing leftward.
     */
    private static void stepButton(GuiGraphics g, int bx, int by, boolean enabled, boolean right, boolean hovered) {
        GuiPaint.box(g, bx, by, 10, 18, GuiPaint.BUTTON,
                enabled && hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        int color = enabled ? GuiPaint.FG : GuiPaint.DISABLED;
        if (right) GuiPaint.arrowRight(g, bx + 4, by + 6, color);
        else {
            g.fill(bx + 5, by + 6, bx + 6, by + 11, color);
            g.fill(bx + 4, by + 7, bx + 5, by + 10, color);
            g.fill(bx + 3, by + 8, bx + 4, by + 9, color);
        }
    }
}
