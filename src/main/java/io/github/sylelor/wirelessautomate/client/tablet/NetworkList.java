package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Networks section's selector: group headers (collapsible, with a pause control) over network rows.
 * Builds the line list only when the snapshot data, the theme or the collapsed groups change, not every frame.
 */
final class NetworkList {

    /** Width of a group header's chevron hit area at the row's left edge. */
    private static final int CHEVRON_W = 10;

    /** What a click on a row means: nothing, a network switch, or opening a group's editor. */
    enum Pick {NONE, NETWORK, GROUP}

    private final Supplier<TabletSnapshot> snapshot;
    private final SideList side;
    private final TabletActions actions;

    /** One visual row. {@code row.header()} ⇒ a group header (or the no-group header when {@code row.group() == -1}). */
    private record Line(NetworkSections.Row row, @Nullable UUID id, Component name, int color,
                        @Nullable Component mark, int markW, int markColor, boolean pause, boolean paused,
                        @Nullable Component tip, ItemStack icon) {}

    private final Set<UUID> collapsed = new HashSet<>();
    private List<Line> lines = List.of();

    /** What {@link #lines} was built from; a differing snapshot part or theme means rebuild. */
    @Nullable private List<TabletSnapshot.NetworkView> builtNetworks;
    @Nullable private List<TabletSnapshot.GroupView> builtGroups;
    /**
     * Null until the first build; dirty starts true, so the first call never compares against it.
     */
    @Nullable private Optional<UUID> builtActive;
    private int builtTheme = -1;
    private boolean dirty = true;

    /** The row id under the last press. */
    @Nullable private UUID picked;

    NetworkList(Supplier<TabletSnapshot> snapshot, SideList side, TabletActions actions) {
        this.snapshot = snapshot;
        this.side = side;
        this.actions = actions;
    }

    /** The sectioned line list — served from the cache until the data, theme or collapsed groups change. */
    private List<Line> lines(Font font) {
        TabletSnapshot s = snapshot.get();
        // Compares the snapshot lists by reference, so any new list instance triggers a rebuild
        // even with equal contents, and a list changed in place does not. The active network is
        // compared with equals, and collapsed-group changes arrive through dirty.
        if (!dirty && s.networks() == builtNetworks && s.groups() == builtGroups
                && s.activeNetwork().equals(builtActive) && builtTheme == GuiThemes.version()) return lines;
        dirty = false;
        builtNetworks = s.networks();
        builtGroups = s.groups();
        builtActive = s.activeNetwork();
        builtTheme = GuiThemes.version();
        List<UUID> networkIds = new ArrayList<>(s.networks().size());
        for (TabletSnapshot.NetworkView n : s.networks()) networkIds.add(n.id());
        List<NetworkSections.Group> groups = new ArrayList<>(s.groups().size());
        for (TabletSnapshot.GroupView g : s.groups()) {
            // Groups are passed in snapshot order, so every Row's group and network values are
            // indices into s.groups() and s.networks().
            groups.add(new NetworkSections.Group(g.id(), g.networks()));
        }
        List<Line> built = new ArrayList<>();
        for (NetworkSections.Row row : NetworkSections.build(networkIds, groups, collapsed)) {
            built.add(row.header() ? header(font, s, row) : network(font, s, row));
        }
        lines = built;
        return lines;
    }

    private Line header(Font font, TabletSnapshot s, NetworkSections.Row row) {
        // A negative group marks the no-group header, which has a null id, no mark and no pause
        // control.
        if (row.group() < 0) return new Line(row, null, TabletText.tr("networks.no_group"),
                GuiPaint.MUTED, null, 0, 0, false, false, null, ItemStack.EMPTY);

        TabletSnapshot.GroupView group = s.groups().get(row.group());
        // The pause control needs a manageable, non-empty group. The mark shows "pause" while it
        // is running and "paused" whenever it is paused, even when the group can't be managed.
        boolean pause = group.manageable() && !group.networks().isEmpty();
        Component mark = pause && !group.paused() ? TabletText.tr("networks.pause")
                : group.paused() ? TabletText.tr("networks.paused") : null;
        int markColor = group.paused() ? GuiPaint.PAUSED : GuiPaint.FG;

        ItemStack icon = group.icon()
                .map(id -> new ItemStack(BuiltInRegistries.ITEM.get(id)))
                .orElse(ItemStack.EMPTY);
        return new Line(row, group.id(), Component.literal(group.name()), GuiPaint.FG,
                mark, mark == null ? 0 : font.width(mark), markColor, pause, group.paused(), null, icon);
    }

    private Line network(Font font, TabletSnapshot s, NetworkSections.Row row) {
        TabletSnapshot.NetworkView n = s.networks().get(row.network());
        boolean active = s.activeNetwork().equals(Optional.of(n.id()));
        Component mark = active ? TabletText.tr("mark.active")
                : n.isPublic() ? TabletText.tr("mark.public") : null;

        Component tip = null;
        if (!row.others().isEmpty()) {
            MutableComponent names = Component.empty();
            for (int i = 0; i < row.others().size(); i++) {
                // Each entry of others is a group index. Names join as "A, B" with no leading
                // separator.
                names.append(i == 0 ? "" : ", ").append(s.groups().get(row.others().get(i)).name());
            }
            tip = TabletText.tr("networks.also_in", names);
        }
        // Forces full alpha onto the network colour, for example 0x3366CC becomes 0xFF3366CC.
        return new Line(row, n.id(), Component.literal(n.name()), 0xFF000000 | n.color(),
                mark, mark == null ? 0 : font.width(mark), GuiPaint.MUTED, false, false, tip, ItemStack.EMPTY);
    }

    int count(Font font) {
        return lines(font).size();
    }

    /** Collapses or expands a group's networks (the group id {@code null} stands for the ungrouped ones). */
    private void toggle(@Nullable UUID group) {
        // The ungrouped header's null id maps to the same key NetworkSections checks.
        UUID key = group == null ? NetworkSections.NO_GROUP : group;
        // remove returns false when the key is absent, so this flips the state. The collapsed set
        // is not part of the cache key, so dirty forces the rebuild.
        if (!collapsed.remove(key)) collapsed.add(key);
        dirty = true;
    }

    /** Left edge of a group header's pause control, or -1 when the row has none. */
    private int pauseX(Line line) {
        // Right-aligned inside the 120-wide row with a 3 px margin. For example, markW 20 gives
        // width 26 and left edge x + 91.
        return line.pause && line.mark != null ? side.x() + 120 - 3 - pauseW(line) : -1;
    }

    private static int pauseW(Line line) {
        // 3 px padding on each side of the label.
        return line.markW + 6;
    }

    /** Whether the point sits on a group header's pause control. */
    private boolean overPause(Line line, int i, double mx, double my) {
        int px = pauseX(line);
        int y = side.rowY(i);
        // Inset 1 px inside the 14 px row, so y + 1 ≤ my < y + 13.
        return px >= 0 && mx >= px && mx < px + pauseW(line)
                && my >= y + 1 && my < y + 14 - 1;
    }

    /**
     * @return what the selector click asks the screen to open
     */
    Pick mouseClicked(Font font, double mx, double my) {
        List<Line> all = lines(font);
        int i = side.rowAt(mx, my, all.size());
        if (i < 0) return Pick.NONE;
        Line line = all.get(i);
        // Recorded for every hit row, including headers, and null for the no-group header.
        picked = line.id;
        if (!line.row.header()) return Pick.NETWORK;

        // The chevron is checked before the pause control. The no-group header has no editor, so a
        // click anywhere on it toggles.
        if (line.id == null || mx < side.x() + CHEVRON_W) {
            toggle(line.id);
            return Pick.NONE;
        }
        if (overPause(line, i, mx, my)) {
            // Passes the current state so the action can decide between pausing and resuming.
            actions.groupPause(line.id, line.paused);
            return Pick.NONE;
        }
        return Pick.GROUP;
    }

    /** The row id under the last {@link #mouseClicked(Font, double, double)} press. */
    @Nullable
    UUID pickedId() {
        return picked;
    }

    void mouseScrolled(Font font, int step) {
        side.mouseScrolled(step, count(font));
    }

    /** The selector row's hover text. */
    @Nullable
    Component tooltip(Font font, int mx, int my) {
        List<Line> all = lines(font);
        int i = side.rowAt(mx, my, all.size());
        if (i < 0) return null;
        Line line = all.get(i);
        if (!line.row.header()) return line.tip;

        // Same order as mouseClicked, so the tooltip describes what a click would do.
        if (line.id == null || mx < side.x() + CHEVRON_W) {
            return TabletText.tr(line.row.collapsed() ? "list.group.open" : "list.group.close");
        }
        if (overPause(line, i, mx, my)) {
            return TabletText.tr(line.paused ? "group.resume" : "group.pause");
        }
        return TabletText.tr("networks.group.tooltip");
    }

    /** Center of a group header row, or null when the group has no visible header. */
    int @Nullable [] groupCenter(Font font, UUID group) {
        List<Line> all = lines(font);
        for (int i = 0; i < all.size(); i++) {
            Line line = all.get(i);
            if (line.row.header() && group.equals(line.id) && side.shown(i)) {
                // 60 and 7 are half the 120 px row width and half the 14 px row height.
                return new int[]{side.x() + 60, side.rowY(i) + 7};
            }
        }
        return null;
    }

    void reveal(Font font, UUID id) {
        List<Line> all = lines(font);
        for (int i = 0; i < all.size(); i++) {
            // Stops at the first match. A network listed in several groups has several rows, and
            // only the topmost is revealed.
            if (id.equals(all.get(i).id)) {
                side.reveal(i, all.size());
                return;
            }
        }
    }

    void render(GuiGraphics g, Font font, int mx, int my, @Nullable UUID network, @Nullable UUID group) {
        List<Line> all = lines(font);
        side.renderFrame(g, font, all.size(), TabletText.tr("networks.empty"));
        int hovered = side.rowAt(mx, my, all.size());
        // Network rows indent only when group headers exist.
        boolean sections = !snapshot.get().groups().isEmpty();
        int x = side.x();

        // Stops at the first row below the visible area.
        for (int i = side.scroll(); i < all.size() && side.shown(i); i++) {
            Line line = all.get(i);
            int y = side.rowY(i);
            // Header rows are matched against the selected group, network rows against the
            // selected network.
            boolean chosen = line.id != null && line.id.equals(line.row.header() ? group : network);
            if (chosen) {
                g.fill(x + 1, y + 1, x + 120 - 1, y + 14, GuiPaint.ROW_SELECTED);
                g.fill(x + 1, y + 1, x + 2, y + 14, GuiPaint.ACCENT);
            } else if (i == hovered) {
                g.fill(x + 1, y + 1, x + 120 - 1, y + 14, GuiPaint.ROW_HOVER);
            }

            int right = x + 120 - 4;
            if (line.row.header()) {
                renderHeader(g, font, line, i, x, y, right, mx, my);
            } else {
                // Networks under a group header indent so they read as children of it.
                int eyeX = x + (sections ? 9 : 5);
                GuiPaint.eye(g, eyeX, y + 5, line.color);
                if (line.mark != null) {
                    GuiPaint.textRight(g, font, line.mark, right, y + 4, line.markColor);
                    right -= line.markW + 3;
                }
                GuiText.draw(g, font, line.name, eyeX + 9, y + 4, right - eyeX - 9, GuiPaint.FG);
            }
        }
        side.renderMore(g, font, all.size());
    }

    private void renderHeader(GuiGraphics g, Font font, Line line, int i, int x, int y, int right, int mx, int my) {
        g.fill(x + 1, y + 14 - 1, x + 120 - 1, y + 14, GuiPaint.LINE);

        // The row count i + 1 lets this confirm the pointer is on this row, not only inside the
        // chevron column.
        boolean overChevron = mx >= x && mx < x + CHEVRON_W && side.rowAt(mx, my, i + 1) == i;
        int chevron = overChevron ? GuiPaint.FG : GuiPaint.MUTED;
        if (line.row.collapsed()) GuiPaint.arrowRight(g, x + 4, y + 4, chevron);
        else GuiPaint.arrowDown(g, x + 3, y + 5, chevron);

        int px = pauseX(line);
        if (px >= 0) {
            // The pause control on the header's right, drawn as a small bordered box.
            boolean over = overPause(line, i, mx, my);
            GuiPaint.box(g, px, y + 2, pauseW(line), 11, over ? GuiPaint.BUTTON : GuiPaint.PANEL,
                    line.paused ? GuiPaint.PAUSED : (over ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER));
            GuiPaint.text(g, font, line.mark, px + 3, y + 4, line.markColor);
            // The name stops 3 px short of the pause control.
            right = px - 3;
        } else if (line.mark != null) {
            GuiPaint.textRight(g, font, line.mark, right, y + 4, line.markColor);
            right -= line.markW + 3;
        }

        int nameX = x + CHEVRON_W + 1;
        if (!line.icon.isEmpty()) {
            // Draw the group's icon at three-quarter size before the name.
            g.pose().pushPose();
            g.pose().translate(nameX, y + 1, 0.0F);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.renderItem(line.icon, 0, 0);
            g.pose().popPose();
            // A 16 px item at 0.75 scale is 12 px wide, plus a 2 px gap.
            nameX += 14;
        }
        GuiText.draw(g, font, line.name, nameX, y + 4, right - nameX, line.color);
    }
}
