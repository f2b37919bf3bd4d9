/*
 * Runs the editor's inspector panel: a selection header, a 2×2 tab strip, and a scrolled, clipped
 * column of controls built by the tab builders into a TvForm. Every render and find first calls
 * sync. sync compares the selection, tab, a structure hash and several version counters with what
 * the form was built from. It then rebuilds the form, only refreshes the existing controls, or
 * does nothing. Mouse input goes to the tab strip and then to the controls. The control that was
 * pressed receives drags and releases, and a control that wants keys holds focus for typing until
 * it is blurred. Blurring and releasing both break the history key, so the next edit starts a new
 * undo step. A set of lookup methods find a control by id, scroll it into view and return screen
 * points.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvPiece;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Inspector: a compact selection header plus four tabs (DATA / FORMAT / STYLE /
 * RULES) over a scrolling column of controls. The form rebuilds only when the
 * tab, the selection or its structure changes; otherwise controls just refresh.
 */
final class TvPropsPanel {
    enum Tab {DATA, FORMAT, STYLE, RULES}

    /**
     * Same order as Tab, since tab i uses TAB_KEYS[i].
     */
    private static final String[] TAB_KEYS = {"props.data", "props.format", "props.style", "props.rules"};
    /**
     * Height of the selection header; the tab strip starts 3 px below it.
     */
    private static final int INFO_H = 26;
    private static final int TAB_H = 12;
    private static final int SCROLL_STEP = 12;

    private final TvEditorDoc doc;
    private final TvSelectionInfo info;
    private final TvPropsCtx ctx;

    /**
     * Indexed by Tab ordinal and filled by layout. The text is fitted to each tab's width less 4
     * px, and its width is cached for centering.
     */
    private final TvRect[] tabRects = new TvRect[Tab.values().length];
    private final GuiText.Fitted[] tabNames = new GuiText.Fitted[Tab.values().length];
    private final int[] tabWidths = new int[Tab.values().length];

    private TvRect rect = TvRect.NONE;
    private TvRect infoRect = TvRect.NONE;
    private TvRect content = TvRect.NONE;
    private Font font;

    private Tab tab = Tab.DATA;
    private List<TvControl> controls = List.of();
    private GuiText.Fitted placeholder;
    private int contentHeight;
    private int scroll;
    @Nullable
    private TvControl focus;
    @Nullable
    private TvControl pressed;

    /**
     * Set by layout so the next sync rebuilds, because new bounds need a freshly laid-out form.
     */
    private boolean stale = true;
    /**
     * The -1 starting values differ from any real counter, so the first sync always counts the
     * data as changed.
     */
    private int builtVersion = -1;
    private int builtLibrary = -1;
    private int builtStorage = -1;
    private int builtLayoutKind = -1;
    /**
     * Hash from structure() or TvBasePanel, mixed with TvSections.version(); a change forces a
     * full rebuild rather than a refresh.
     */
    private int builtStructure;
    @Nullable
    private Tab builtTab;
    private TvSelection builtSelection = TvSelection.EMPTY;

    TvPropsPanel(TvEditorDoc doc, List<TvMenu.NetworkChoice> networks, List<TvMenu.LinkChoice> links, TvEditorActions actions, TvPopups popups) {
        this.doc = doc;
        this.info = new TvSelectionInfo(doc);
        this.ctx = new TvPropsCtx(doc, networks, actions, popups, new TvDataState(links));
    }

    /**
     * Must run before the first render, which reads font, the rectangles and placeholder.
     */
    void layout(Font font, TvRect rect) {
        this.font = font;
        this.rect = rect;
        infoRect = new TvRect(rect.x(), rect.y(), rect.w(), INFO_H);
        info.layout(font, infoRect);
        int tabsY = rect.y() + INFO_H + 3;
        // The tabs split the width with a 1 px gap between them. For w=100, half is 49, so the
        // left tab is 49 px wide and the right one starts 50 px in and is 50 px wide.
        int half = (rect.w() - 1) / 2;
        for (int i = 0; i < tabRects.length; i++) {
            int col = i % 2, row = i / 2;
            tabRects[i] = new TvRect(rect.x() + col * (half + 1), tabsY + row * (TAB_H + 1), col == 0 ? half : rect.w() - half - 1, TAB_H);
            tabNames[i] = GuiText.fit(font, TvEditorText.key(TAB_KEYS[i]), tabRects[i].w() - 4);
            tabWidths[i] = font.width(tabNames[i].shown());
        }
        // Two rows of 12 px tabs, each with a 1 px gap, plus 2 px. The content area therefore
        // starts 57 px below rect.y(), and its height is clamped at zero when the panel is too
        // short.
        int contentY = tabsY + 2 * (TAB_H + 1) + 2;
        content = new TvRect(rect.x(), contentY, rect.w(), Math.max(0, rect.bottom() - contentY));
        placeholder = GuiText.fit(font, TvEditorText.key("props.pick"), content.w() - 12);
        stale = true;
    }

    private void sync() {
        TvSelection selection = doc.selection();
        if (!selection.equals(builtSelection)) {
            // Per-selection data-tab state is cleared as soon as the selection changes, before the
            // structure hash reads ctx.data().source.
            ctx.data().reset();
        }
        // Treats a selection as invalid if its last index is past the piece list, so stale indices
        // after a removal fall back to the base panel instead of a failing get.
        boolean valid = !selection.isEmpty() && selection.last() < doc.pieces().size();
        int structure = (valid ? structure(selection) : TvBasePanel.structure(doc)) * 31 + TvSections.version();
        boolean rebuild = stale
                || tab != builtTab
                || !selection.equals(builtSelection)
                || structure != builtStructure;
        // Version changes alone keep the controls and only refresh them, which keeps focus and
        // scroll in place.
        boolean dataChanged = builtVersion != doc.model().version()
                || builtLibrary != TvLibraryClient.version()
                || builtStorage != TvStorageClient.version()
                || builtLayoutKind != doc.layoutKind();
        if (!rebuild && !dataChanged) {
            return;
        }
        // The snapshot is taken before build or refresh, so a change made during them shows up at
        // the next sync.
        builtVersion = doc.model().version();
        builtLibrary = TvLibraryClient.version();
        builtStorage = TvStorageClient.version();
        builtLayoutKind = doc.layoutKind();
        if (rebuild) {
            build(selection, valid, structure);
        } else {
            for (TvControl control : controls) {
                control.refresh();
            }
        }
    }

    /**
     * Only called for a valid selection. Reads the first piece, so a multi-selection hashes as its
     * first piece plus a many flag.
     */
    private int structure(TvSelection selection) {
        TvPiece piece = doc.pieces().get(selection.first());
        // Example: a piece type with ordinal 3 and a single selection gives 6. On the DATA tab
        // with a source of ordinal 1 this becomes 6*4+2=26.
        int key = piece.type().ordinal() * 2 + (selection.size() > 1 ? 1 : 0);
        if (tab == Tab.DATA) {
            key = key * 4 + ctx.data().source(piece.binding().orElse(null)).ordinal() + 1;
        }
        // On RULES the rule layout is folded in, so adding or removing a rule rebuilds the form.
        return tab == Tab.RULES ? key * 1009 + TvRulesTab.structure(piece.rules()) : key;
    }

    /**
     * Records the tab, selection and hash it was built for so sync can tell when this form goes
     * stale.
     */
    private void build(TvSelection selection, boolean valid, int structure) {
        blurFocus();
        stale = false;
        builtTab = tab;
        builtSelection = selection;
        builtStructure = structure;
        TvForm form = new TvForm(font, ctx.popups());
        // With no usable selection the document-level base panel is shown whatever the tab, and
        // render lights no tab.
        if (!valid) {
            TvBasePanel.build(form, ctx);
            install(form);
            return;
        }
        boolean many = selection.size() > 1;
        /*With several pieces selected, only STYLE is edited across the group.*/
        if (many && tab != Tab.STYLE) {
            form.hint("props.many", TvEditorText.key("props.many"));
        } else {
            switch (tab) {
                case DATA -> TvDataTab.build(form, ctx);
                case FORMAT -> TvFormatTab.build(form, ctx);
                case STYLE -> TvStyleTab.build(form, ctx);
                case RULES -> TvRulesTab.build(form, ctx);
            }
        }
        install(form);
    }

    private void install(TvForm form) {
        controls = form.controls();
        contentHeight = form.height();
        // Clamps the kept scroll to the new form's range, so a shorter form doesn't leave the
        // column scrolled past its end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        placeControls();
    }

    /**
     * 2 px of padding at the top and bottom of the content inset.
     */
    private int viewHeight() {
        return content.h() - 4;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - viewHeight());
    }

    /**
     * Sets each control's absolute screen origin from the content corner minus scroll; this must
     * rerun after any change to scroll.
     */
    private void placeControls() {
        int originX = content.x() + 2;
        int originY = content.y() + 2 - scroll;
        for (TvControl control : controls) {
            control.place(originX, originY);
        }
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        // sync comes first so the header, tabs and controls all reflect the current document this
        // frame.
        sync();
        info.render(g);
        boolean base = builtSelection.isEmpty() || builtSelection.last() >= doc.pieces().size();
        for (int i = 0; i < tabRects.length; i++) {
            TvRect r = tabRects[i];
            boolean hovered = r.contains(mouseX, mouseY);
            boolean active = !base && i == tab.ordinal();
            GuiPaint.tab(g, r.x(), r.y(), r.w(), r.h(), active, hovered);
            GuiText.draw(g, font, tabNames[i], r.x() + (r.w() - tabWidths[i]) / 2, r.y() + 2, GuiPaint.tabText(active, hovered));
        }
        GuiPaint.inset(g, content.x(), content.y(), content.w(), content.h());
        if (controls.isEmpty()) {
            GuiText.draw(g, font, placeholder, content.x() + 6, content.y() + 6, GuiPaint.MUTED);
            return;
        }
        g.enableScissor(content.x() + 1, content.y() + 1, content.right() - 1, content.bottom() - 1);
        for (TvControl control : controls) {
            // Skips controls wholly outside the content rect; the scissor clips the ones that
            // overlap an edge.
            if (control.ay + control.h > content.y() && control.ay < content.bottom()) {
                control.render(g, mouseX, mouseY);
            }
        }
        g.disableScissor();
        if (maxScroll() > 0) {
            int track = viewHeight();
            // The thumb is the visible fraction of the track, with a minimum of 8 px. For a track
            // of 100 and content of 250 the thumb is 40 px. At scroll 75 of 150 it sits 30 px
            // down.
            int thumb = Math.max(8, track * track / contentHeight);
            int thumbY = content.y() + 2 + (track - thumb) * scroll / maxScroll();
            g.fill(content.right() - 4, thumbY, content.right() - 2, thumbY + thumb, GuiPaint.BUTTON_BORDER);
        }
    }

    /**
     * Routes a press: tab strip first, then the control under the cursor, which
     * also takes focus for keyed input.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any earlier press is dropped so only this click's control receives the drag and release.
        pressed = null;
        if (!rect.contains(mouseX, mouseY)) {
            blurFocus();
            return false;
        }
        // Switching tab only repositions the old controls; the new tab's form is built at the next
        // sync because tab differs from builtTab.
        for (int i = 0; i < tabRects.length; i++) {
            if (tabRects[i].contains(mouseX, mouseY)) {
                blurFocus();
                tab = Tab.values()[i];
                scroll = 0;
                placeControls();
                return true;
            }
        }
        TvControl hit = null;
        // Controls are hit-tested only inside the content rect, so parts scrolled out of view
        // can't be clicked.
        if (content.contains(mouseX, mouseY)) {
            for (TvControl control : controls) {
                if (control.mouseClicked(mouseX, mouseY, button)) {
                    hit = control;
                    break;
                }
            }
        }
        pressed = hit;
        // Clicking anything other than the focused control, including empty space, ends its edit.
        if (focus != null && focus != hit) {
            blurFocus();
        }
        if (hit != null && hit.wantsKeys()) {
            focus = hit;
        }
        // Every click inside the panel is consumed, even when no control was hit.
        return true;
    }

    /**
     * Only the control that took the press receives drags, even after the cursor leaves it.
     */
    boolean mouseDragged(double mouseX, double mouseY) {
        if (pressed == null) {
            return false;
        }
        pressed.mouseDragged(mouseX, mouseY);
        return true;
    }

    /**
     * A control can first take keys on release, and then gains focus here.
     */
    boolean mouseReleased(double mouseX, double mouseY) {
        TvControl control = pressed;
        if (control == null) {
            return false;
        }
        pressed = null;
        if (control.mouseReleased(mouseX, mouseY) && control.wantsKeys()) {
            focus = control;
        }
        // Ends the undo step that the press and drag built up.
        doc.model().history().breakKey();
        return true;
    }

    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        if (!content.contains(mouseX, mouseY)) {
            return null;
        }
        for (TvControl control : controls) {
            Component tip = control.tooltip(mouseX, mouseY);
            if (tip != null) {
                return tip;
            }
        }
        return null;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!content.contains(mouseX, mouseY)) {
            return false;
        }
        for (TvControl control : controls) {
            if (control.mouseScrolled(mouseX, mouseY, delta)) {
                return true;
            }
        }
        // Each wheel notch moves 12 px whatever the size of delta, and up is negative scroll,
        // within 0 to maxScroll. Controls get the wheel first.
        int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta) * SCROLL_STEP));
        if (next != scroll) {
            scroll = next;
            placeControls();
        }
        // Wheel events inside the content are consumed even at the scroll limits.
        return true;
    }

    boolean textFocused() {
        return focus != null && focus.wantsKeys();
    }

    /**
     * While a control has focus every key is consumed, so no other handler sees it.
     */
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (focus == null || !focus.wantsKeys()) {
            return false;
        }
        TvControl field = focus;
        //The key may end the control's edit; drop focus if it did.
        field.keyPressed(keyCode, scanCode, modifiers);
        if (!field.wantsKeys()) {
            blurFocus();
        }
        return true;
    }

    /**
     * Fails at once when nothing has focus, without calling any control.
     */
    boolean charTyped(char c, int modifiers) {
        return focus != null && focus.wantsKeys() && focus.charTyped(c, modifiers);
    }

    /*Also breaks the history key so later edits start a new undo step.*/
    void blurFocus() {
        if (focus != null) {
            focus.blur();
            focus = null;
            doc.model().history().breakKey();
        }
    }

    /**
     * Doesn't reposition controls; the next sync rebuilds the form for the new tab and install
     * lays it out.
     */
    void selectTab(Tab wanted) {
        blurFocus();
        tab = wanted;
        scroll = 0;
    }

    Tab tab() {
        return tab;
    }

    int[] tabCenter(Tab wanted) {
        return tabRects[wanted.ordinal()].center();
    }

    /*Scrolls the control into view before returning it.*/
    @Nullable
    TvControl find(String id) {
        // sync first so the ids searched belong to the current tab and selection.
        sync();
        for (TvControl control : controls) {
            if (control.id.equals(id)) {
                // control.y is form-relative. If any part is outside the visible window, the
                // control is scrolled to 4 px below the top, clamped to the scroll range.
                if (control.y < scroll || control.y + control.h > scroll + viewHeight()) {
                    scroll = Math.max(0, Math.min(maxScroll(), control.y - 4));
                    placeControls();
                }
                return control;
            }
        }
        return null;
    }

    /*Screen bounds of the control that takes dragged ghost ingredients.*/
    int @Nullable [] ghostBounds() {
        // Uses absolute coordinates, so the result is only valid after the last placeControls.
        TvControl target = ghostTarget();
        return target == null ? null : new int[]{target.ax, target.ay, target.w, target.h};
    }

    /**
     * Item grids take the id directly; otherwise the icon slot's item is set through the data tab.
     */
    void acceptGhost(ResourceLocation id) {
        TvControl target = ghostTarget();
        if (target instanceof TvItemGrid grid) {
            grid.accept(id);
        } else if (target != null) {
            TvDataTab.setIconItem(ctx, Optional.of(id));
        }
    }

    /**
     * Whether the ghost target would take an ingredient at all.
     */
    boolean ghostAccepts(Object ingredient) {
        // A grid accepts only non-empty item stacks. The icon slot defers to TvIcons.accepts, and
        // with no target nothing is accepted.
        TvControl target = ghostTarget();
        if (target instanceof TvItemGrid) {
            return ingredient instanceof ItemStack stack && !stack.isEmpty();
        }
        return target != null && io.github.sylelor.wirelessautomate.client.tv.TvIcons.accepts(ingredient);
    }

    void acceptGhostIngredient(Object ingredient) {
        TvControl target = ghostTarget();
        if (target instanceof TvItemGrid grid) {
            if (ingredient instanceof ItemStack stack && !stack.isEmpty()) {
                grid.accept(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        } else if (target != null) {
            TvDataTab.setIconIngredient(ctx, ingredient);
        }
    }

    //An item grid first, otherwise the icon slot if one is shown.
    @Nullable
    private TvControl ghostTarget() {
        // An item grid wins even if the icon slot comes earlier. Without a grid, the last control
        // with the icon slot id is returned.
        TvControl field = null;
        for (TvControl control : controls) {
            if (control instanceof TvItemGrid) {
                return control;
            }
            if (control.id.equals("data.icon.slot")) {
                field = control;
            }
        }
        return field;
    }

    /**
     * Null when the id is missing or names a control of another type.
     */
    int @Nullable [] networkCenter(String id, UUID network) {
        return find(id) instanceof TvNetworkList list ? list.centerOf(network) : null;
    }

    int @Nullable [] arrowCenter(String id, boolean right) {
        return find(id) instanceof TvNumberField field ? field.arrowCenter(right) : null;
    }

    int @Nullable [] chipCenter(String id, int index) {
        TvControl control = find(id);
        return control == null ? null : control.chipCenter(index);
    }

    /*Scrolls a field to the bottom of the column so it has space above it,
      then hands back its center.*/
    int @Nullable [] centerLow(String id) {
        TvControl control = find(id);
        if (control == null) {
            return null;
        }
        // Aligns the control's bottom, plus 2 px, with the view's bottom, clamped. For y=200, h=14
        // and a view of 100, scroll becomes 116.
        scroll = Math.max(0, Math.min(maxScroll(), control.y + control.h + 2 - viewHeight()));
        placeControls();
        return new int[]{control.centerX(), control.centerY()};
    }

    int scroll() {
        return scroll;
    }

    int @Nullable [] center(String id) {
        TvControl control = find(id);
        return control == null ? null : new int[]{control.centerX(), control.centerY()};
    }

    /**
     * Click-focuses the control with this id, like a real press. Returns whether
     * it took focus.
     */
    boolean focusField(String id) {
        // Blurs after find, so the control found has been scrolled into view and placed before it
        // is pressed at its center.
        TvControl control = find(id);
        blurFocus();
        // Simulates a left press and then a release at the center. Focus is kept if the release
        // reports focus or the control already wants keys.
        if (control != null && control.mouseClicked(control.centerX(), control.centerY(), 0)) {
            if (control.mouseReleased(control.centerX(), control.centerY()) || control.wantsKeys()) {
                focus = control;
            }
            return focus != null;
        }
        return false;
    }
}
