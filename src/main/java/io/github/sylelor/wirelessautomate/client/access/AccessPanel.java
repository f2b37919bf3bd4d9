/*
 * Drives the access tab of a hosting screen. It lays out a guest list and, when team support is
 * loaded, a team list, each with an add field and a plus button, and turns clicks into member and
 * team requests on the host. Every position is recomputed from the Frame on each call, and display
 * rows are rebuilt lazily from the host's snapshot. createBoxes must run before render, since
 * renderField uses the boxes; ink and refresh skip their box work until then. renderOverlay runs
 * after render so the suggestion popups sit on top.
 */
package io.github.sylelor.wirelessautomate.client.access;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The device access tab: a guest list (player suggestions) and, when team support is loaded,
 * a team list (team suggestions), each a scrollable list with an add field. It owns the field
 * state, the remove confirm arming and the suggestion overlay.
 */
public final class AccessPanel {
    /**
     * Height in pixels of one list row. Row hit testing, scroll limits and the whole layout step
     * by it.
     */
    private static final int ROW = 13;
    private static final int FIELD_H = 14;
    /**
     * Width of the plus button beside each field. The same right-hand strip of every row also
     * serves as that row's remove hotspot.
     */
    private static final int PLUS_W = 14;

    private static final Component MORE = Component.literal("▼");
    private static final Component PLUS = Component.literal("+");
    private static final Component REMOVE = tr("access.remove");
    private static final Component REMOVE_ARMED = tr("access.remove.armed");

    /**
     * detailW caches the pixel width of detail so rendering need not measure it every frame. Guest
     * rows have no detail and use online for their status square; team rows use gone.
     */
    private record Row(UUID id, Component name, @Nullable Component detail, int detailW, boolean online, boolean gone) {}

    /**
     * Supplies the panel's geometry. It is queried on every call, so the layout follows any change
     * in the frame without rebuilding the panel.
     */
    public interface Frame {
        int x();
        int labelY();
        int width();
        int guestRows();
        int teamRows();
        int bottom();
    }

    private final Frame frame;
    private final AccessHost host;
    private final SuggestField guestField;
    private final SuggestField teamField;
    private final ArmedClick removeArm = new ArmedClick();

    /**
     * Id of the row whose remove hotspot was last clicked once. It is paired with removeArm so
     * that a second click on the same row confirms the removal.
     */
    @Nullable private UUID armedId;
    private boolean active;
    private int guestScroll;
    private int teamScroll;
    /**
     * The snapshot the rows were last built from. It is compared by identity, so an equal but new
     * instance still triggers a rebuild.
     */
    @Nullable private TabletSnapshot.AccessView built;
    private List<Row> guests = List.of();
    private List<Row> teams = List.of();

    public AccessPanel(Frame frame, AccessHost host) {
        this.frame = frame;
        this.host = host;
        this.guestField = new SuggestField(NetworkSuggestPayload.Kind.PLAYER, host,
            tr("access.guest.add"));
        this.teamField = new SuggestField(NetworkSuggestPayload.Kind.TEAM, host,
            tr("access.team.add"));
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.tablet." + key, args);
    }

    static Component plural(String key, long count) {
        // Picks the singular key only for a count of exactly 1: a count of 1 uses the key plus
        // ".one", while 0 or 2 use the bare key. The count is always passed as the argument.
        return tr(count == 1 ? key + ".one" : key, count);
    }

    public void reset() {
        guestField.clear();
        teamField.clear();
        guestScroll = teamScroll = 0;
        armedId = null;
        removeArm.disarm();
    }

    public static boolean withTeams() {
        return TeamAccess.LOADED;
    }

    private int guestRowsY() {
        // The 11 pixels leave room for the list label drawn at labelY.
        return frame.labelY() + 11;
    }

    private int guestBoxY() {
        // Worked layout: with labelY 20 and 3 guest rows, guest rows start at 31, the guest field
        // at 31 + 39 + 1 = 71, the team label at 71 + 14 + 3 = 88 and the team rows at 99.
        return guestRowsY() + frame.guestRows() * ROW + 1;
    }

    private int teamLabelY() {
        return guestBoxY() + FIELD_H + 3;
    }

    private int teamRowsY() {
        return teamLabelY() + 11;
    }

    private int teamRows() {
        return withTeams() ? frame.teamRows() : 0;
    }

    private int teamBoxY() {
        return teamRowsY() + teamRows() * ROW + 1;
    }

    /**
     * Must agree with the offsets above. With teams loaded, height(3, 2) is 65 + 55 = 120, which
     * from labelY 20 ends at 140, the bottom of the team field at 126 + 14.
     */
    public static int height(int guestRows, int teamRows) {
        int h = 11 + guestRows * ROW + 1 + FIELD_H;
        if (withTeams()) h += 3 + 11 + teamRows * ROW + 1 + FIELD_H;
        return h;
    }

    public List<EditBox> createBoxes(Font font) {
        int bx = frame.x() + 4;
        // The boxes span the panel width minus a 4-pixel inset on each side and the plus button.
        // They sit 3 pixels below each field frame.
        int bw = frame.width() - 8 - PLUS_W;
        EditBox guests = guestField.createBox(font, bx, guestBoxY() + 3, bw);
        EditBox teams = teamField.createBox(font, bx, teamBoxY() + 3, bw);
        return List.of(guests, teams);
    }

    /** Applies the current palette to both fields. */
    public void ink() {
        // Both boxes are created together in createBoxes, so checking the guest box also covers
        // the team box.
        if (guestField.box() != null) {
            GuiPaint.ink(guestField.box(), guestField.hint());
            GuiPaint.ink(teamField.box(), teamField.hint());
        }
    }

    /** Re-shows the fields on this tab; leaving it resets the fields, scroll and remove arm. */
    public void refresh(boolean shown) {
        // Resets only on the transition from shown to hidden, so repeated refresh(true) calls keep
        // typed text, scroll and arming.
        if (active && !shown) reset();
        active = shown;
        if (guestField.box() != null) {
            guestField.box().visible = shown;
            // The team box stays hidden when team support is not loaded, even while the tab shows.
            teamField.box().visible = shown && withTeams();
        }
    }

    /** True while the tab is showing, gating input and the suggestion overlay. */
    public boolean active() {
        return active;
    }

    /** Rebuilds the display rows when the snapshot instance changes. */
    private void rebuild(TabletSnapshot.AccessView access) {
        // The identity check makes the rebuild run once per snapshot instance rather than once per
        // frame.
        if (access == built) return;
        built = access;
        Font font = Minecraft.getInstance().font;
        List<Row> g = new ArrayList<>(access.guests().size());
        for (TabletSnapshot.Guest guest : access.guests()) {
            g.add(new Row(guest.id(), Component.literal(guest.name()), null, 0, guest.online(), false));
        }
        guests = g;
        List<Row> t = new ArrayList<>(access.teams().size());
        for (TeamAccess.TeamInfo team : access.teams()) {
            Component detail = team.gone() ? tr("access.gone") : plural("access.members", team.members());
            t.add(new Row(team.id(), Component.literal(team.name()), detail, font.width(detail), false, team.gone()));
        }
        teams = t;
    }

    /**
     * Returns the list index under the cursor, or -1 when the cursor is outside the visible rows
     * or past the end. For example, top 31, scroll 2 and my 47 give (16 / 13) + 2 = 3, which
     * becomes -1 when only 3 entries exist.
     */
    private int rowAt(double mx, double my, int top, int visible, int scroll, int count) {
        int x = frame.x();
        if (mx < x || mx >= x + frame.width() || my < top || my >= top + visible * ROW) return -1;
        int idx = (int) ((my - top) / ROW) + scroll;
        return idx < count ? idx : -1;
    }

    private boolean overRemove(double mx) {
        return mx >= frame.x() + frame.width() - PLUS_W && mx < frame.x() + frame.width();
    }

    private boolean overPlus(double mx, double my, int boxY) {
        int bx = frame.x() + frame.width() - PLUS_W;
        return mx >= bx && mx < bx + PLUS_W && my >= boxY && my < boxY + FIELD_H;
    }

    private boolean overField(double mx, double my, int boxY) {
        int bx = frame.x();
        return mx >= bx && mx < bx + frame.width() - PLUS_W && my >= boxY && my < boxY + FIELD_H;
    }

    public boolean mouseClicked(double mx, double my) {
        if (!active) return false;
        // The fields get the click first, so an open suggestion list handles it before any row or
        // button beneath it.
        if (guestField.mouseClicked(mx, my) || teamField.mouseClicked(mx, my)) return true;
        TabletSnapshot.AccessView access = host.access();
        if (access == null) return false;

        int gi = rowAt(mx, my, guestRowsY(), frame.guestRows(), guestScroll, guests.size());
        int ti = withTeams() ? rowAt(mx, my, teamRowsY(), teamRows(), teamScroll, teams.size()) : -1;
        // Any click that is not on a row's remove hotspot cancels a pending removal.
        if (!overRemove(mx) || (gi < 0 && ti < 0)) {
            armedId = null;
            removeArm.disarm();
        }

        // Clicking the hotspot of a different row moves the arming to that row instead of removing
        // anything.
        if (gi >= 0 && overRemove(mx)) {
            return removeRow(guests.get(gi).id(), () -> host.member(guests.get(gi).id(), "", false));
        }
        if (ti >= 0 && overRemove(mx)) {
            return removeRow(teams.get(ti).id(), () -> host.team(teams.get(ti).id(), "", false));
        }

        if (overPlus(mx, my, guestBoxY())) { guestField.submit(); return true; }
        if (withTeams() && overPlus(mx, my, teamBoxY())) { teamField.submit(); return true; }

        // Returns false even after telling a field it was clicked, so the click is not reported as
        // consumed.
        if (overField(mx, my, guestBoxY())) guestField.clicked();
        else if (withTeams() && overField(mx, my, teamBoxY())) teamField.clicked();
        return false;
    }

    /**
     * The first click on a new id arms and consumes the click. A later click on the same id runs
     * remove only when removeArm.click accepts it, and the click is consumed either way.
     */
    private boolean removeRow(UUID id, Runnable remove) {
        long now = System.currentTimeMillis();
        if (!id.equals(armedId)) {
            armedId = id;
            removeArm.arm(now);
            return true;
        }
        if (removeArm.click(now)) {
            armedId = null;
            remove.run();
        }
        return true;
    }

    /** Scrolls the list under the cursor (teams region by position, guests above). */
    public void mouseScrolled(double my, int dir) {
        if (!active) return;
        // The boundary sits 2 pixels above the team label. Without team support loaded, every
        // scroll goes to the guest list.
        if (my < teamLabelY() - 2 || !withTeams()) {
            // Scroll stays between 0 and the entry count minus the visible rows; for example, 5
            // guests in 3 rows allow offsets 0 to 2. Fewer entries than rows pin the scroll at 0.
            guestScroll = Mth.clamp(guestScroll + dir, 0, Math.max(0, guests.size() - frame.guestRows()));
        } else {
            teamScroll = Mth.clamp(teamScroll + dir, 0, Math.max(0, teams.size() - teamRows()));
        }
    }

    /** Whether either suggestion box wants the key. */
    public boolean keyPressed(@Nullable EditBox focused, int key) {
        if (!active || focused == null) return false;
        // Keys go only to the field that owns focus; any other focused box falls through with
        // false.
        if (focused == guestField.box()) return guestField.keyPressed(key);
        if (focused == teamField.box()) return teamField.keyPressed(key);
        return false;
    }

    @Nullable
    public Component tooltip(int mx, int my) {
        if (!active) return null;
        int gi = rowAt(mx, my, guestRowsY(), frame.guestRows(), guestScroll, guests.size());
        int ti = withTeams() ? rowAt(mx, my, teamRowsY(), teamRows(), teamScroll, teams.size()) : -1;
        // The remove hint takes priority over the add hint.
        if ((gi >= 0 || ti >= 0) && overRemove(mx)) return tr("access.remove.tooltip");
        if (overPlus(mx, my, guestBoxY())
            || (withTeams() && overPlus(mx, my, teamBoxY()))) {
            return tr("access.add.tooltip");
        }
        return null;
    }

    public void render(GuiGraphics g, Font font, int mx, int my) {
        TabletSnapshot.AccessView access = host.access();
        if (!active || access == null) return;
        rebuild(access);
        // The fields are updated and given the hover position before drawing, so their state
        // matches this frame's cursor.
        guestField.update();
        teamField.update();
        guestField.hover(mx, my);
        teamField.hover(mx, my);

        int x = frame.x();
        int rw = frame.width();

        GuiPaint.text(g, font, tr("access.guests"), x, frame.labelY(), GuiPaint.FG);
        if (guests.isEmpty()) GuiText.draw(g, font, tr("access.guests.empty"), x, guestRowsY() + 2, rw, GuiPaint.MUTED);
        renderRows(g, font, mx, my, guests, guestRowsY(), frame.guestRows(), guestScroll);
        renderField(g, guestField, guestBoxY(), mx, my);

        if (withTeams()) {
            GuiPaint.text(g, font, tr("access.teams"), x, teamLabelY(), GuiPaint.FG);
            if (teams.isEmpty()) GuiText.draw(g, font, tr("access.teams.empty"), x, teamRowsY() + 2, rw, GuiPaint.MUTED);
            renderRows(g, font, mx, my, teams, teamRowsY(), teamRows(), teamScroll);
            renderField(g, teamField, teamBoxY(), mx, my);
        }
    }

    private void renderRows(GuiGraphics g, Font font, int mx, int my, List<Row> rows, int top, int visible, int scroll) {
        int x = frame.x();
        int rw = frame.width();
        int hovered = rowAt(mx, my, top, visible, scroll, rows.size());
        // Draws at most visible rows, starting at the scroll offset and stopping early at the end
        // of the list.
        for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
            Row row = rows.get(i + scroll);
            int ry = top + i * ROW;
            if (i + scroll == hovered) {
                g.fill(x, ry, x + rw, ry + ROW, GuiPaint.ROW_SELECTED);
            }
            // The armed label shows only on the armed row, and only while removeArm reports armed
            // at the current time.
            boolean armed = row.id().equals(armedId) && removeArm.armed(System.currentTimeMillis());
            int right = x + rw - PLUS_W;
            if (row.detail() != null) {
                GuiPaint.textRight(g, font, row.detail(), right - 2, ry + 3,
                    row.gone() ? GuiPaint.WARN : GuiPaint.MUTED);
                // Team rows right-align their detail before the remove column and shrink the name
                // area by its width plus 6. Guest rows instead draw a status square and start the
                // name at an offset of 11.
                right -= row.detailW() + 6;
            } else {
                g.fill(x + 2, ry + 4, x + 7, ry + 9, row.online() ? GuiPaint.OK : GuiPaint.DISABLED);
            }
            GuiText.draw(g, font, row.name(), x + (row.detail() != null ? 3 : 11), ry + 3,
                right - x - (row.detail() != null ? 3 : 11), row.gone() ? GuiPaint.DISABLED : GuiPaint.FG);
            GuiPaint.textRight(g, font, armed ? REMOVE_ARMED : REMOVE, x + rw - 3, ry + 3,
                armed ? GuiPaint.DANGER : GuiPaint.MUTED);
        }
        // The marker appears only when rows remain below the visible window.
        if (scroll + visible < rows.size()) {
            GuiPaint.text(g, font, MORE, x + rw - 24, top + visible * ROW - 8, GuiPaint.MUTED);
        }
    }

    private void renderField(GuiGraphics g, SuggestField field, int boxY, int mx, int my) {
        int x = frame.x();
        int rw = frame.width();
        GuiPaint.box(g, x, boxY, rw - PLUS_W - 2, FIELD_H, GuiPaint.INSET,
            field.box().isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE);
        boolean plusHover = overPlus(mx, my, boxY);
        GuiPaint.box(g, x + rw - PLUS_W, boxY, PLUS_W, FIELD_H, GuiPaint.BUTTON,
            plusHover ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        GuiPaint.text(g, Minecraft.getInstance().font, PLUS, x + rw - PLUS_W + 4, boxY + 3, GuiPaint.FG);
        EditBox box = field.box();
        // The hint is drawn only while the focused box is empty.
        if (box.isFocused() && box.getValue().isEmpty()) {
            GuiPaint.text(g, Minecraft.getInstance().font, field.hint(), box.getX() + 6, box.getY(), GuiPaint.DISABLED);
        }
    }

    /** Draws both suggestion popups; call after everything else so they sit on top. */
    public void renderOverlay(GuiGraphics g, Font font) {
        if (!active) return;
        int x = frame.x();
        // The popups share the field's width, which excludes the plus button and its 2-pixel gap,
        // and they are bounded by frame.bottom().
        int bw = frame.width() - PLUS_W - 2;
        guestField.renderList(g, font, x, guestBoxY(), bw, FIELD_H, frame.bottom());
        if (withTeams()) {
            teamField.renderList(g, font, x, teamBoxY(), bw, FIELD_H, frame.bottom());
        }
    }

    /** Center of the given list's text field. */
    public int[] fieldCenter(boolean team) {
        int boxY = team ? teamBoxY() : guestBoxY();
        // Returns the horizontal centre of the field without the plus button, and the vertical
        // centre of the field frame.
        return new int[] {frame.x() + (frame.width() - PLUS_W) / 2, boxY + FIELD_H / 2};
    }

    /** Center of row `index`'s remove hotspot. */
    public int[] removeCenter(boolean team, int index) {
        int top = team ? teamRowsY() : guestRowsY();
        // Treats index as a visible slot counted from the top of the list and ignores the scroll
        // offset.
        return new int[] {frame.x() + frame.width() - PLUS_W / 2, top + index * ROW + ROW / 2};
    }

    /** `{guests, teams}` entry counts. */
    public int[] counts() {
        return new int[] {guests.size(), teams.size()};
    }

    /** Whether the panel is currently showing. */
    public boolean shown() {
        return active;
    }

    public int suggestionCount(boolean team) {
        return (team ? teamField : guestField).count();
    }
}
