/*
 * Draws the router panel's fixed widgets into the Hot rectangles PanelLayout has already placed,
 * taking live values from PanelModel and handing the target row to TargetLine. Each frame, the
 * screen calls renderTabs, renderBody and renderNotice with the mouse position. Each one looks up
 * its Hot areas by kind and skips a row whose y is negative or whose area is missing, so the
 * layout alone decides what appears. Hover, popup and editable state only pick colors; an inactive
 * control gets the inset fill, line border and disabled text. The static dropButton and textButton
 * painters need no instance.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.NoticeBand;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.client.TabLayout;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/// Paints the screen's fixed elements: tab strip, every row with a layout position, and the
/// notice band. It draws the rectangles the layout computed and nothing more, so a row's
/// position has exactly one source of truth.
final class PanelPainter {
    /**
     * One shared redstone stack, reused every frame as the redstone row's icon.
     */
    private static final ItemStack DUST = new ItemStack(Items.REDSTONE);

    private final PanelModel model;
    private final PanelLayout layout;
    private final TargetLine targetLine;

    PanelPainter(PanelModel model, PanelLayout layout, TargetLine targetLine) {
        this.model = model;
        this.layout = layout;
        this.targetLine = targetLine;
    }

    private static Component tr(String key, Object... args) {
        return PanelModel.tr(key, args);
    }

    private static Component panelTr(String key, Object... args) {
        return PanelModel.panelTr(key, args);
    }

    // ── tabs ──

    /// A tab wider than 24 px shows its icon and name; a narrower one shows the icon alone.
    void renderTabs(GuiGraphics g, Font font, int mx, int my) {
        // With no tab width the whole strip is skipped, including the summary and the underline.
        if (layout.tabsW <= 0) {
            return;
        }
        for (PanelLayout.Hot hot : layout.hots) {
            if (hot.kind() != PanelLayout.Kind.TAB) {
                continue;
            }
            // A tab's arg is an index into ResourceType.values(), so the order of the enum fixes
            // which tab is which.
            ResourceType t = ResourceType.values()[hot.arg()];
            boolean selected = t == model.type();
            boolean hovered = hot.contains(mx, my);
            GuiPaint.tab(g, hot.x(), hot.y(), hot.w(), hot.h(), selected, hovered);
            if (hot.w() > TabLayout.ICON_W) {
                ResourceStyle.drawIcon(g, t, hot.x() + 4, hot.y() + 3);
                // Text starts after a 4 px inset, the 9 px icon and a 3 px gap: a tab at x=100
                // puts text at 116, clipped 4 px short of the tab's right edge.
                int textX = hot.x() + 4 + 9 + 3;
                GuiText.draw(g, font, ResourceStyle.name(t), textX, hot.y() + 4,
                        hot.x() + hot.w() - 4 - textX, GuiPaint.tabText(selected, hovered));
            } else {
                // The icon is centred horizontally; a 20 px tab puts it at x + 5.
                ResourceStyle.drawIcon(g, t, hot.x() + (hot.w() - 9) / 2, hot.y() + 3);
            }
        }
        PanelLayout.Hot summary = layout.hot(PanelLayout.Kind.SUMMARY);
        if (summary != null) {
            GuiText.draw(g, font, model.networkSummary(), summary.x(), summary.y() + 3,
                    summary.w(), GuiPaint.MUTED);
        }
        // The 1 px underline sits 17 px below the strip's top (15 plus a 2 px gap) and spans the
        // full strip width.
        int lineY = layout.tabsY + 15 + 2;
        g.fill(layout.tabsX, lineY, layout.tabsX + layout.tabsW, lineY + 1, GuiPaint.LINE);
    }

    // ── body rows ──

    void renderBody(GuiGraphics g, Font font, int mx, int my, PanelLists.Popup popup, int cardCount) {
        // A body with no width draws nothing, not even the read-only reason.
        if (layout.bodyW <= 0) {
            return;
        }
        int x = layout.bodyX;
        int w = layout.bodyW;
        RouterSnapshot.FaceView v = model.view();
        Component readOnly = model.readOnly();

        // The read-only reason wraps to at most two lines, and only when the layout reserved lines
        // for it.
        if (readOnly != null && layout.reasonLines > 0) {
            GuiText.wrap(g, font, readOnly, x, layout.reasonY, w, 2, GuiPaint.WARN);
        }
        // A negative y marks a row the layout left out; the face, network, filter, redstone and
        // priority rows below follow the same rule.
        if (layout.targetY >= 0) {
            targetLine.render(g, font, mx, my, popup == PanelLists.Popup.TARGET);
        }

        if (layout.faceY >= 0) {
            renderFaceLine(g, font, x, w, v);
        }
        if (layout.networkY >= 0) {
            label(g, font, tr("network.face"), layout.networkY + 3);
        }
        PanelLayout.Hot net = layout.hot(PanelLayout.Kind.NETWORK);
        if (net != null) {
            // The pill looks hovered while the mouse is over it and also while its popup is open.
            renderNetworkPill(g, font, net, net.contains(mx, my) || popup == PanelLists.Popup.NETWORK, v);
        }

        if (layout.filterY >= 0) {
            renderFilter(g, font, mx, my, v, x, w, cardCount, readOnly);
        }
        if (layout.redstoneY >= 0) {
            renderRedstone(g, font, mx, my, popup, v);
        }
        if (layout.prioY >= 0) {
            renderPriority(g, font, mx, my, v);
        }
    }

    /**
     * Labels share the body's left edge and are clipped 2 px short of the label column; with no
     * label column they are skipped.
     */
    private void label(GuiGraphics g, Font font, Component text, int y) {
        if (layout.labelW > 0) {
            GuiText.draw(g, font, text, layout.bodyX, y, layout.labelW - 2, GuiPaint.MUTED);
        }
    }

    /// Side name, then the mode (only when the face is available or remote), then the access.
    /// The access part is skipped when it doesn't fit; the qualifiers are added only if they still fit.
    private void renderFaceLine(GuiGraphics g, Font font, int x, int w, RouterSnapshot.FaceView v) {
        int y = layout.faceY;
        int right = x + w;

        Direction face = model.face();
        Component side = model.sideName(face);
        GuiText.draw(g, font, side, x, y, right - x, GuiPaint.FG);
        // cx tracks the x just past each piece drawn so far; every later piece starts there.
        int cx = x + font.width(side);

        // Mode part: a 4 px gap, a 3×7 colour bar, a 3 px gap, then the name in the same colour. A
        // side name ending at x=50 puts the bar at 54–57 and the name at 60.
        if (v.available() || model.remote()) {
            int color = GuiPaint.modeColor(v.mode());
            cx += 4;
            g.fill(cx, y + 1, cx + 3, y + 8, color);
            cx += 6;
            Component mode = PanelModel.modeName(v.mode());
            GuiText.draw(g, font, mode, cx, y, right - cx, color);
            cx += font.width(mode);
        }

        Component rest = Component.literal(" · ").append(model.access(v));
        // If even the bare access part would overflow, the line ends after side and mode instead
        // of being clipped.
        if (cx + font.width(rest) > right) {
            return;
        }
        // Each qualifier joins only if the whole line still fits. Differs is tried first, so it
        // wins when there is room for just one; attached can still be added alone if differs
        // didn't fit.
        if (model.differsFromGroup(face)) {
            rest = fits(font, cx, right, rest, panelTr("face.differs"));
        }
        if (model.attached(face)) {
            rest = fits(font, cx, right, rest, tr("face.attached"));
        }
        GuiText.draw(g, font, rest, cx, y, right - cx, GuiPaint.MUTED);
    }

    /// Appends a qualifier only when it still fits — a line clipped mid-fact is worse than one
    /// that ran out of words.
    private static Component fits(Font font, int from, int right, Component rest, Component more) {
        // rest is copied so the unchanged original can be returned when the joined text overflows.
        Component joined = rest.copy().append(" · ").append(more);
        return from + font.width(joined) <= right ? joined : rest;
    }

    private void renderFilter(GuiGraphics g, Font font, int mx, int my, RouterSnapshot.FaceView v,
                              int x, int w, int cardCount, @Nullable Component readOnly) {
        label(g, font, tr("filter.label"), layout.filterY + 5);
        PanelLayout.Hot filter = layout.hot(PanelLayout.Kind.FILTER);
        PanelLayout.Hot edit = layout.hot(PanelLayout.Kind.EDIT);
        if (filter == null || edit == null) {
            // No filter row to edit: show the "none" text in its place.
            GuiText.draw(g, font, panelTr("filter.none"), x + layout.labelW, layout.filterY + 5,
                    w - layout.labelW, GuiPaint.MUTED);
            return;
        }
        // The summary is clipped to the filter area. The edit button is active only when there is
        // no read-only reason, and it is never armed.
        GuiText.draw(g, font, model.filterSummary(v, cardCount), filter.x(), filter.y() + 3, filter.w(), GuiPaint.FG);
        textButton(g, font, edit, tr("filter.edit"), edit.contains(mx, my), readOnly == null, false);
    }

    /// Label plus one box holding the dust icon, the current redstone setting and the
    /// previous/next arrows.
    private void renderRedstone(GuiGraphics g, Font font, int mx, int my, PanelLists.Popup popup, RouterSnapshot.FaceView v) {
        int y = layout.redstoneY;
        label(g, font, panelTr("redstone.label"), y + 3);

        PanelLayout.Hot box = layout.hot(PanelLayout.Kind.REDSTONE);
        PanelLayout.Hot prev = layout.hot(PanelLayout.Kind.REDSTONE_PREV);
        PanelLayout.Hot next = layout.hot(PanelLayout.Kind.REDSTONE_NEXT);
        // The box can't be sized without all three areas, so only the label is drawn.
        if (box == null || prev == null || next == null) {
            return;
        }

        boolean editable = model.editable(v);
        int x = box.x();
        // The box runs from the setting area's left edge to the next arrow's right edge, so both
        // arrows sit inside it.
        int right = next.x() + next.w();
        // The hover border needs the row to be editable; an open redstone popup counts as hover.
        boolean hovered = (box.contains(mx, my) || popup == PanelLists.Popup.REDSTONE) && editable;
        GuiPaint.box(g, x, y, right - x, 14,
                editable ? GuiPaint.BUTTON : GuiPaint.INSET,
                !editable ? GuiPaint.LINE : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);

        // Redstone dust icon at three-quarter scale.
        g.pose().pushPose();
        // Translate, then scale: the 16 px item becomes 12 px with its corner at (x+2, y+1). Push
        // and pop keep the transform from reaching the text drawn next.
        g.pose().translate(x + 2, y + 1, 0.0F);
        g.pose().scale(0.75f, 0.75f, 1);
        g.renderFakeItem(DUST, 0, 0);
        g.pose().popPose();

        // The setting's name starts 16 px in, past the icon, and is clipped where the previous
        // arrow begins.
        GuiText.draw(g, font, PanelModel.redstoneName(v.redstone()), x + 16, y + 3, prev.x() - x - 16,
                editable ? GuiPaint.FG : GuiPaint.DISABLED);

        // Arrow hover also needs the row to be editable, so a locked row never highlights.
        arrow(g, prev, true, prev.contains(mx, my) && editable, editable);
        arrow(g, next, false, next.contains(mx, my) && editable, editable);
    }

    private void renderPriority(GuiGraphics g, Font font, int mx, int my, RouterSnapshot.FaceView v) {
        int y = layout.prioY;
        GuiText.draw(g, font, panelTr("priority"), layout.bodyX, y + 3, layout.prioLabelW - 2, GuiPaint.MUTED);
        boolean editable = model.editable(v);
        PanelLayout.Hot minus = layout.hot(PanelLayout.Kind.PRIO_MINUS);
        PanelLayout.Hot plus = layout.hot(PanelLayout.Kind.PRIO_PLUS);
        // Without both arrow areas only the label is drawn.
        if (minus == null || plus == null) {
            return;
        }
        int x = minus.x();
        // The box spans from the minus area's left edge to the plus area's right edge.
        int w = plus.x() + plus.w() - x;
        GuiPaint.box(g, x, y, w, 14,
                editable ? GuiPaint.BUTTON : GuiPaint.INSET,
                editable ? GuiPaint.BUTTON_BORDER : GuiPaint.LINE);

        arrow(g, minus, true, minus.contains(mx, my) && editable, editable);
        arrow(g, plus, false, plus.contains(mx, my) && editable, editable);
        // The priority number is centred in the box, nudged 1 px right, between the two arrows.
        GuiPaint.textCentered(g, font, Component.literal(Integer.toString(v.priority())),
                x + w / 2 + 1, y + 3, editable ? GuiPaint.FG : GuiPaint.DISABLED);
    }

    private static void arrow(GuiGraphics g, PanelLayout.Hot area, boolean left, boolean hovered, boolean active) {
        // Inactive beats hover: a disabled arrow never brightens.
        int color = !active ? GuiPaint.DISABLED : hovered ? GuiPaint.FG : GuiPaint.MUTED;
        // The glyph is 3 px wide and 5 px tall, centred in its area; a 9×14 area gives offsets of
        // 3 and 4.
        int x = area.x() + (area.w() - 3) / 2;
        int y = area.y() + (area.h() - 5) / 2;
        if (left) {
            // The left arrow is three columns 5, 3 and 1 px tall, narrowing toward the left.
            g.fill(x + 2, y, x + 3, y + 5, color);
            g.fill(x + 1, y + 1, x + 2, y + 4, color);
            g.fill(x, y + 2, x + 1, y + 3, color);
        } else {
            GuiPaint.arrowRight(g, x, y, color);
        }
    }

    /// Network pill: dot and border carry the network's color; without a network the dot is an
    /// outline, accented when the face still needs one.
    private void renderNetworkPill(GuiGraphics g, Font font, PanelLayout.Hot b, boolean hovered, RouterSnapshot.FaceView v) {
        RouterSnapshot.NetworkEntry entry = model.network(model.face());
        boolean ask = model.needsNetwork(v);
        boolean readOnly = model.readOnly() != null;
        // OR-ing in the alpha byte makes the network colour opaque: 0x3366CC becomes 0xFF3366CC.
        int color = entry != null ? 0xFF000000 | entry.color() : GuiPaint.MUTED;
        // The hover fill is suppressed on a read-only panel.
        int fill = hovered && !readOnly ? GuiPaint.BUTTON : GuiPaint.PANEL;
        // Border precedence: the accent when a network is needed, then the network's own colour,
        // then the plain line.
        int border = ask ? GuiPaint.ACCENT : entry != null ? color : GuiPaint.LINE;
        GuiPaint.pill(g, b.x(), b.y(), b.w(), b.h(), fill, border);

        int dotY = b.y() + (b.h() - 5) / 2;
        if (entry != null) {
            GuiPaint.dot(g, b.x() + 4, dotY, color);
        } else {
            GuiPaint.outline(g, b.x() + 4, dotY, 5, 5, ask ? GuiPaint.ACCENT : GuiPaint.MUTED);
        }
        int textX = b.x() + 13;
        // Text room stops 12 px before the right edge, leaving space for the down arrow drawn 9 px
        // in.
        int room = b.x() + b.w() - 12 - textX;
        // A face that needs a network and has none asks for one, in the short form if the long one doesn't fit.
        Component label = model.networkLabel(model.face());
        if (ask && v.network().isEmpty()) {
            label = font.width(panelTr("network.choose")) <= room
                    ? panelTr("network.choose")
                    : panelTr("network.choose.short");
        }
        // Text is disabled when read-only, muted for a face with no network that isn't asking for
        // one, and normal otherwise.
        GuiText.draw(g, font, label, textX, b.y() + (b.h() - 8) / 2, room,
                readOnly ? GuiPaint.DISABLED : entry == null && !ask ? GuiPaint.MUTED : GuiPaint.FG);
        GuiPaint.arrowDown(g, b.x() + b.w() - 9, b.y() + b.h() / 2 - 1,
                hovered ? GuiPaint.FG : GuiPaint.MUTED);
    }

    // ── buttons ──

    /// A dropdown trigger; with an `icon`, it is drawn at 0.75 scale before the text when
    /// there is room for both.
    static void dropButton(GuiGraphics g, Font font, PanelLayout.Hot b, Component text,
                           boolean hovered, boolean active, int border) {
        // An empty stack makes the icon test fail, so this form draws text and arrow only.
        dropButton(g, font, b, text, hovered, active, border, ItemStack.EMPTY);
    }

    static void dropButton(GuiGraphics g, Font font, PanelLayout.Hot b, Component text,
                           boolean hovered, boolean active, int border, ItemStack icon) {
        GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(),
                active ? GuiPaint.BUTTON : GuiPaint.INSET,
                !active ? GuiPaint.LINE : hovered ? GuiPaint.BUTTON_HOVER_BORDER : border);
        int inset = 4;
        // The icon is drawn only if the text plus 28 px (17 px inset and 11 px arrow space) fits:
        // 60 px of text needs a button at least 88 px wide.
        if (!icon.isEmpty() && font.width(text) + 17 + 11 <= b.w()) {
            g.pose().pushPose();
            // The scaled 16 px sprite is 12 px tall; centre it vertically.
            g.pose().translate(b.x() + 3, b.y() + (b.h() - 12) / 2f, 0.0F);
            g.pose().scale(0.75f, 0.75f, 1);
            g.renderItem(icon, 0, 0);
            g.pose().popPose();
            // The text inset grows from 4 to 17 so the text clears the icon.
            inset = 17;
        }
        // The text clip stops 11 px before the right edge, keeping clear of the down arrow.
        GuiText.draw(g, font, text, b.x() + inset, b.y() + (b.h() - 8) / 2,
                b.w() - inset - 11, active ? GuiPaint.FG : GuiPaint.DISABLED);
        GuiPaint.arrowDown(g, b.x() + b.w() - 9, b.y() + b.h() / 2 - 1,
                hovered && active ? GuiPaint.FG : GuiPaint.MUTED);
    }

    /// A flat push button, with a danger border and text while armed. A label that fits is
    /// centered; a longer one keeps its left edge and is clipped.
    static void textButton(GuiGraphics g, Font font, PanelLayout.Hot b, Component text,
                           boolean hovered, boolean active, boolean armed) {
        // Armed beats hover. An inactive button ignores this border and uses the line colour
        // instead.
        int border = armed ? GuiPaint.DANGER : hovered && active ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(),
                active ? GuiPaint.BUTTON : GuiPaint.INSET,
                active ? border : GuiPaint.LINE);
        // The fit test leaves 2 px each side: a 40 px button centres text up to 36 px wide.
        int room = b.w() - 4;
        int textW = font.width(text);
        if (textW <= room) {
            GuiPaint.textCentered(g, font, text, b.x() + b.w() / 2 + 1, b.y() + (b.h() - 8) / 2,
                    !active ? GuiPaint.DISABLED : armed ? GuiPaint.DANGER : GuiPaint.FG);
        } else {
            GuiText.draw(g, font, text, b.x() + 2, b.y() + (b.h() - 8) / 2, room,
                    !active ? GuiPaint.DISABLED : armed ? GuiPaint.DANGER : GuiPaint.FG);
        }
    }

    void renderNotice(GuiGraphics g, Font font, PanelNoticePayload notice, int mouseX, int mouseY) {
        PanelLayout.Hot undo = layout.hot(PanelLayout.Kind.UNDO);
        // -1 is passed when the layout has no undo area, and hover is tested only when one exists.
        NoticeBand.render(g, font, notice, layout.bodyX, layout.noticeY(), layout.bodyW,
                undo != null ? undo.x() : -1,
                undo != null && undo.contains(mouseX, mouseY));
    }
}
