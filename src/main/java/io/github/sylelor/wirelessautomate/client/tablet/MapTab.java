/*
 * Draws the tablet's radar map tab and handles its input: a top-down view of node points around
 * the player that can be panned and zoomed, with machine markers for the chosen node, an info row
 * and a status legend. Points come from MapPoints and are cached per source reference. mapScale
 * fits the farthest point, and locate turns a block position into screen pixels, writing px, py
 * and inside as scratch state that each caller reads straight afterwards. Mouse input runs as
 * press, drag, release: a press arms, movement past the slop pans, and a release with no drag
 * selects a marker or point. addButtons must run before refresh, overRecenter or any hit test that
 * reads the recenter button.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletMapPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

final class MapTab {
    /** Map center when there is no player. */
    private static final BlockPos PREVIEW_CENTER = new BlockPos(0, 64, 0);
    /**
     * Map height at the minimum layout height; mapH adds whatever extra height the layout has.
     */
    private static final int MAP_H = 136;
    /**
     * Pixels the pointer must move from the press point before a press turns into a pan; smaller
     * movement still counts as a click on release.
     */
    private static final double DRAG_SLOP = 3;
    private static final int RECENTER_W = 56;
    private static final int RECENTER_H = 12;

    private final TabletLayout layout;
    private final Supplier<TabletSnapshot> snapshot;
    private final Supplier<@Nullable TabletMapPayload> mapSource;
    private final NodeText nodes;
    private final TabletActions actions;
    private final TabletList list;
    private final MapMachines machines = new MapMachines();

    /**
     * Divides the fitted scale; scrolling keeps it within 0.25 to 16.
     */
    private float mapZoom = 1f;
    /**
     * Offset of the view center from the player, in blocks; both zero means centered, which also
     * hides the recenter button.
     */
    private double panX;
    private double panZ;
    /**
     * Press state shared by mouseClicked, mouseDragged, mouseReleased and tooltip; dragging stays
     * true from the moment the slop is passed until release.
     */
    private boolean pressed;
    private boolean dragging;
    private double pressX;
    private double pressY;

    private FlatButton open;
    private FlatButton recenter;
    private MapPoints points = MapPoints.EMPTY;
    /** The source backing {@link #points}; reference-compared per frame. */
    private @Nullable Object pointsSource;
    /**
     * Written by locate and valid only until the next locate call, so callers must read them
     * immediately.
     */
    private int px;
    private int py;
    private boolean inside;

    MapTab(TabletLayout layout, Supplier<TabletSnapshot> snapshot,
            Supplier<@Nullable TabletMapPayload> mapSource, NodeText nodes,
            TabletActions actions, TabletList list) {
        this.layout = layout;
        this.snapshot = snapshot;
        this.mapSource = mapSource;
        this.nodes = nodes;
        this.actions = actions;
        this.list = list;
    }

    private TabletSnapshot snapshot() {
        return snapshot.get();
    }

    /**
     * The radar points, rebuilt only when the map payload or, without one,
     * the page's node list changes by reference.
     */
    private MapPoints points() {
        TabletMapPayload payload = mapSource.get();
        Object source = payload != null ? payload : snapshot().nodes();
        // Identity, not equality: a new payload or node list object triggers a rebuild even with
        // equal contents, while a list changed in place would not.
        if (source != pointsSource) {
            pointsSource = source;
            // While a payload exists the page's nodes are not used for points at all.
            points = payload != null
                    ? MapPoints.of(payload)
                    : MapPoints.ofPage(snapshot().nodes(), nodes::sameDimension);
        }
        return points;
    }

    private static BlockPos playerPos() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? PREVIEW_CENTER : player.blockPosition();
    }

    private double viewX() {
        return playerPos().getX() + panX;
    }

    private double viewZ() {
        return playerPos().getZ() + panZ;
    }

    private boolean panned() {
        return panX != 0 || panZ != 0;
    }

    void addButtons(TabletScreen.Buttons buttons) {
        int x = layout.left;
        int y = layout.top;
        // Right-aligned on the info row, 46 pixels wide; renderInfo leaves 50 pixels free for it.
        open = buttons.add(TabletScreen.Tab.MAP, new FlatButton(x + layout.x1() - 46,
                y + mapInfoY(), 46, 16, TabletText.tr("open"),
                (g, b, hovered) -> TabletButtons.paintPrimary(g, b, hovered, TabletText.tr("open")), () -> {
                    // The choice is read again at click time, since it may have been cleared after
                    // the last refresh.
                    if (list.chosen != null) {
                        actions.openNode(list.chosen);
                    }
                }).tooltip(() -> TabletText.tr("open.tooltip")));
        recenter = buttons.add(TabletScreen.Tab.MAP, new FlatButton(mapX0() + 4, mapY0() + 4,
                RECENTER_W, RECENTER_H, TabletText.tr("map.recenter"),
                (g, b, hovered) -> TabletButtons.paintText(g, b, hovered, TabletText.tr("map.recenter")),
                this::resetPan).tooltip(() -> TabletText.tr("map.recenter.tooltip")));
    }

    void refresh(boolean shown) {
        open.visible = shown && list.chosen != null;
        recenter.visible = shown && panned();
    }

    private void resetPan() {
        panX = 0;
        panZ = 0;
    }

    private int mapH() {
        // Example: a layout 20 pixels taller than MIN_H gives a 156 pixel map.
        return MAP_H + (layout.h - TabletLayout.MIN_H);
    }

    private int mapInfoY() {
        return TabletLayout.BODY_Y + mapH() + 4;
    }

    private int legendY() {
        return mapInfoY() + 20;
    }

    private int mapX0() {
        return layout.left + TabletLayout.X0;
    }

    private int mapY0() {
        return layout.top + TabletLayout.BODY_Y;
    }

    private int mapW() {
        return layout.x1() - 9;
    }

    /** Blocks per pixel: fits the farthest point (16 to 4096 blocks out), divided by the zoom. */
    private double mapScale() {
        // Example: the farthest point 200 blocks out on a 136 pixel map gives 200 / (68 - 10) ≈
        // 3.45 blocks per pixel at zoom 1, or ≈ 1.72 at zoom 2; the 10 pixels keep that point off
        // the edge. Distance is measured from the player, not the panned view, and every call
        // scans all points.
        double far = 16;
        BlockPos player = playerPos();
        MapPoints all = points();
        for (int i = 0; i < all.count(); i++) {
            long pos = all.positions[i];
            far = Math.max(far, Math.max(Math.abs(BlockPos.getX(pos) - player.getX()),
                    Math.abs(BlockPos.getZ(pos) - player.getZ())));
        }
        far = Math.min(far, 4096);
        return far / ((mapH() / 2.0) - 10) / mapZoom;
    }

    private void locate(long pos, double scale) {
        // Screen Y grows with block Z, so negative Z (north) is drawn at the top.
        double x = mapX0() + mapW() / 2.0 + (BlockPos.getX(pos) - viewX()) / scale;
        double y = mapY0() + mapH() / 2.0 + (BlockPos.getZ(pos) - viewZ()) / scale;
        inside = x >= mapX0() + 4 && x <= mapX0() + mapW() - 4
                && y >= mapY0() + 4 && y <= mapY0() + mapH() - 4;
        // Clamping to a 4 pixel inset pins off-view points to the edge; inside records whether
        // that happened.
        px = (int) Math.round(Mth.clamp(x, mapX0() + 4, mapX0() + mapW() - 4));
        py = (int) Math.round(Mth.clamp(y, mapY0() + 4, mapY0() + mapH() - 4));
    }

    private boolean overMap(double mouseX, double mouseY) {
        return mouseX >= mapX0() && mouseX < mapX0() + mapW()
                && mouseY >= mapY0() && mouseY < mapY0() + mapH();
    }

    private boolean overRecenter(double mouseX, double mouseY) {
        return recenter.visible && recenter.isMouseOver(mouseX, mouseY);
    }

    private int pointAt(double mouseX, double mouseY) {
        if (!overMap(mouseX, mouseY)) {
            return -1;
        }
        double scale = mapScale();
        MapPoints all = points();
        int best = -1;
        // Only points within 7 pixels qualify; with <= a later point wins a tie.
        double bestD = 7 * 7;
        for (int i = 0; i < all.count(); i++) {
            // Distance is measured to the clamped position, so a point pinned to the edge is hit
            // where it is drawn.
            locate(all.positions[i], scale);
            double d = (px - mouseX) * (px - mouseX) + (py - mouseY) * (py - mouseY);
            if (d <= bestD) {
                best = i;
                bestD = d;
            }
        }
        return best;
    }

    private @Nullable TabletSnapshot.NodeView pageNode(long pos) {
        for (TabletSnapshot.NodeView node : snapshot().nodes()) {
            if (node.key().pos().asLong() == pos) {
                return node;
            }
        }
        return null;
    }

    private boolean isChosen(long pos) {
        // Positions alone are ambiguous across dimensions, so the chosen key's dimension must
        // match the snapshot's as well.
        return list.chosen != null
                && list.chosen.pos().asLong() == pos
                && list.chosen.dimension().location().equals(snapshot().dimension());
    }

    /** Map-local clicks; consumes anything inside the map view except the recenter button. */
    boolean mouseClicked(double mouseX, double mouseY) {
        if (!overMap(mouseX, mouseY) || overRecenter(mouseX, mouseY)) {
            // Recenter owns this point; no press arms, so no drag or release follows here.
            return false;
        }
        // A new press always starts as a potential click, never as a continuing drag.
        pressed = true;
        dragging = false;
        pressX = mouseX;
        pressY = mouseY;
        return true;
    }

    boolean mouseDragged(double mouseX, double mouseY, double dragX, double dragY) {
        if (!pressed) {
            return false;
        }
        if (!dragging && Math.hypot(mouseX - pressX, mouseY - pressY) > DRAG_SLOP) {
            dragging = true;
        }
        if (dragging) {
            double scale = mapScale();
            // Subtracting makes the map follow the pointer; dragX pixels times blocks per pixel
            // gives blocks, e.g. a 10 pixel drag at scale 3.45 pans by 34.5 blocks.
            panX -= dragX * scale;
            panZ -= dragY * scale;
        }
        return true;
    }

    boolean mouseReleased(double mouseX, double mouseY) {
        if (!pressed) {
            return false;
        }
        boolean moved = dragging;
        pressed = false;
        dragging = false;
        if (moved) {
            return true;
        }
        // Machine markers take the click before the points.
        if (machines.click(mouseX, mouseY, actions)) {
            return true;
        }
        // Any release that was not a drag and hit no marker lands here, so the selection is always
        // replaced.
        int hit = pointAt(mouseX, mouseY);
        if (hit < 0) {
            list.choose(null); // empty space clears the selection
        } else {
            // The key takes the snapshot's dimension, as points carry only packed positions.
            list.choose(new NodeIndex.NodeKey(ResourceKey.create(Registries.DIMENSION, snapshot().dimension()),
                    BlockPos.of(points().positions[hit])));
        }
        return true;
    }

    void mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (overMap(mouseX, mouseY)) {
            // Each notch multiplies by 1.25 in or 0.8 out; a zero scrollY counts as out. From zoom
            // 1, the thirteenth notch in reaches the 16 cap.
            mapZoom = Mth.clamp(mapZoom * (scrollY > 0 ? 1.25f : 0.8f), 0.25f, 16f);
        }
    }

    @Nullable Component tooltip(int mouseX, int mouseY) {
        // No hover text while panning.
        if (dragging) {
            return null;
        }
        Component machine = machines.tooltip(mouseX, mouseY);
        if (machine != null) {
            return machine;
        }
        int hit = pointAt(mouseX, mouseY);
        if (hit < 0) {
            return null;
        }
        long pos = points().positions[hit];
        TabletSnapshot.NodeView node = pageNode(pos);
        // A node on the current page gets the full tooltip; a point known only from the payload
        // gets its status name and coordinates.
        if (node != null) {
            return nodes.nodeTooltip(node, false);
        }
        BlockPos at = BlockPos.of(pos);
        return TabletText.statusName(points().status(hit)).copy().append("\n")
                .append(Component.literal(at.getX() + ", " + at.getY() + ", " + at.getZ())
                        .withColor(GuiPaint.TOOLTIP_MUTED));
    }

    /** Preview-selects the page node at {@code index}. */
    void previewSelect(int index) {
        // The index is into the page's node list, not the map points; List.get throws for an index
        // out of range.
        list.previewChoose(snapshot().nodes().get(index).key());
    }

    /** Center of drawn marker {@code machine}, or null. */
    int @Nullable [] machineCenter(int machine) {
        return machines.center(machine);
    }

    private void prepareMachines(double scale) {
        NodeIndex.NodeKey key = chosenKey();
        if (key == null) {
            // Without a usable chosen node the machines get null payload and key and an empty map
            // rectangle.
            machines.prepare(null, null, playerPos(), scale, 0, 0, 0, 0);
            return;
        }
        // Markers are laid out around the panned view center, rounded to whole blocks, at the
        // player's height.
        BlockPos view = new BlockPos((int) Math.round(viewX()), playerPos().getY(),
                (int) Math.round(viewZ()));
        machines.prepare(list.panelPayload(), key, view, scale, mapX0(), mapY0(), mapW(), mapH());
    }

    /** The chosen node, when the panel payload is for it and it is in this dimension. */
    private @Nullable NodeIndex.NodeKey chosenKey() {
        TabletPanelPayload payload = list.panelPayload();
        NodeIndex.NodeKey key = list.chosen;
        // A panel payload still describing an earlier selection is ignored until one for the
        // current key arrives.
        if (key == null || payload == null || !payload.node().equals(Optional.of(key))
                || !key.dimension().location().equals(snapshot().dimension())) {
            return null;
        }
        return key;
    }

    /** Marks the chosen node when it is not among the map points. */
    private void chosenOffMap(GuiGraphics g, double scale) {
        NodeIndex.NodeKey key = chosenKey();
        // A chosen node that is already a point is outlined by renderPoints instead.
        if (key == null || points().indexOf(key.pos().asLong()) >= 0) {
            return;
        }
        locate(key.pos().asLong(), scale);
        // Same shape as a point marker, with a muted dot, since no status is known for it.
        GuiPaint.outline(g, px - 4, py - 4, 9, 9, GuiPaint.FG);
        g.fill(px - 3, py - 2, px + 4, py + 3, GuiPaint.RING);
        g.fill(px - 2, py - 3, px + 3, py + 4, GuiPaint.RING);
        GuiPaint.dot(g, px - 2, py - 2, GuiPaint.MUTED);
    }

    /** Drawn machine-marker count. */
    int machinesDrawn() {
        return machines.drawn();
    }

    /** A screen point near the map's bottom-left corner. */
    int[] emptyPoint() {
        // Eight pixels in from the left edge and 20 up from the bottom.
        return new int[] {mapX0() + 8, mapY0() + mapH() - 20};
    }

    void panBy(double blocksX, double blocksZ) {
        panX += blocksX;
        panZ += blocksZ;
    }

    /** The current pan, in blocks per axis. */
    double[] pan() {
        return new double[] {panX, panZ};
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        int x0 = mapX0();
        int y0 = mapY0();
        int w = mapW();
        g.fill(x0 + 1, y0 + 1, x0 + w - 1, y0 + mapH() - 1, GuiPaint.VIEW_PAPER);
        GuiPaint.outline(g, x0, y0, w, mapH(), GuiPaint.LINE);
        // Computed once so grid, markers and points share one scale this frame.
        double scale = mapScale();
        int step = renderGrid(g, x0, y0, w, scale);
        prepareMachines(scale);
        // Machine markers go first so points draw over them.
        machines.render(g, mouseX, mouseY);
        renderPoints(g, mouseX, mouseY, scale);
        chosenOffMap(g, scale);
        GuiPaint.textRight(g, font, TabletText.tr("map.north"), x0 + w - 4, y0 + 4, GuiPaint.DISABLED);
        GuiText.draw(g, font, TabletText.tr("map.scale", step), x0 + 4, y0 + mapH() - 11, w - 8,
                GuiPaint.DISABLED);
        renderInfo(g, font, x0, w);
        renderLegend(g, font, x0, w);
    }

    /** Draws the block grid and the player cross. Returns the block step for the scale label. */
    private int renderGrid(GuiGraphics g, int x0, int y0, int w, double scale) {
        // Doubles until lines are at least 20 pixels apart; at 3.45 blocks per pixel, 64 gives
        // 18.5 pixels, so the step becomes 128 (about 37 pixels).
        int step = 1;
        while (step / scale < 20) {
            step *= 2;
        }
        double vx = viewX();
        double vz = viewZ();
        int cx = x0 + w / 2;
        int cy = y0 + mapH() / 2;
        int gridColor = GuiPaint.VIEW_GRID;
        // Rounds the left edge down to a multiple of step; floorDiv keeps this correct for
        // negative coordinates.
        int startX = (int) (Math.floorDiv((long) Math.floor(vx - (w / 2.0) * scale), (long) step) * step);
        for (long bx = startX; (bx - vx) / scale < w / 2.0; bx += step) {
            int gx = (int) Math.round(cx + (bx - vx) / scale);
            // Lines on or outside the border are skipped.
            if (gx > x0 && gx < x0 + w - 1) {
                g.fill(gx, y0 + 1, gx + 1, y0 + mapH() - 1, gridColor);
            }
        }
        int startZ = (int) (Math.floorDiv((long) Math.floor(vz - (mapH() / 2.0) * scale), (long) step) * step);
        for (long bz = startZ; (bz - vz) / scale < mapH() / 2.0; bz += step) {
            int gy = (int) Math.round(cy + (bz - vz) / scale);
            if (gy > y0 && gy < y0 + mapH() - 1) {
                g.fill(x0 + 1, gy, x0 + w - 1, gy + 1, gridColor);
            }
        }
        BlockPos player = playerPos();
        double ox = cx + (player.getX() - vx) / scale;
        double oy = cy + (player.getZ() - vz) / scale;
        // Unlike points, the player cross is not pinned to the edge and simply disappears when off
        // view.
        if (ox >= x0 + 4 && ox <= x0 + w - 4 && oy >= y0 + 4 && oy <= y0 + mapH() - 4) {
            int ix = (int) Math.round(ox);
            int iy = (int) Math.round(oy);
            g.fill(ix - 3, iy, ix + 4, iy + 1, GuiPaint.FG);
            g.fill(ix, iy - 3, ix + 1, iy + 4, GuiPaint.FG);
        }
        return step;
    }

    private void renderPoints(GuiGraphics g, int mouseX, int mouseY, double scale) {
        // Hover highlighting is suppressed during a drag.
        int hovered = dragging ? -1 : pointAt(mouseX, mouseY);
        MapPoints all = points();
        for (int i = 0; i < all.count(); i++) {
            long pos = all.positions[i];
            locate(pos, scale);
            int color = TabletText.statusColor(all.status(i));
            boolean chosen = isChosen(pos);
            // The chosen outline wins over the hover outline.
            if (chosen || i == hovered) {
                GuiPaint.outline(g, px - 4, py - 4, 9, 9, chosen ? GuiPaint.FG : GuiPaint.MUTED);
            }
            // Points in view get a filled dot; pinned ones get a hollow square in their status
            // color.
            if (inside) {
                g.fill(px - 3, py - 2, px + 4, py + 3, GuiPaint.RING);
                g.fill(px - 2, py - 3, px + 3, py + 4, GuiPaint.RING);
                GuiPaint.dot(g, px - 2, py - 2, color);
            } else {
                GuiPaint.outline(g, px - 2, py - 2, 5, 5, color);
            }
        }
    }

    private void renderInfo(GuiGraphics g, Font font, int x0, int w) {
        int infoY = layout.top + mapInfoY();
        // When machine info is drawn, it replaces the node row.
        if (machines.renderInfo(g, font, x0, infoY, w)) {
            return;
        }
        NodeIndex.NodeKey chosenKey = list.chosen;
        if (chosenKey != null && chosenKey.dimension().location().equals(snapshot().dimension())) {
            long pos = chosenKey.pos().asLong();
            int index = points().indexOf(pos);
            TabletSnapshot.NodeView page = pageNode(pos);
            // Status comes from the page node first, then the payload point, else none is shown.
            TabletSnapshot.NodeStatus statusValue = page != null ? page.status()
                    : index >= 0 ? points().status(index) : null;
            GuiPaint.box(g, x0, infoY, w - 50, 16, GuiPaint.BUTTON, GuiPaint.BUTTON_BORDER);
            int statusW = 0;
            if (statusValue != null) {
                var status = TabletText.statusName(statusValue);
                statusW = font.width(status);
                // Right-aligned inside the box, which stops 50 pixels short to leave room for the
                // open button.
                GuiPaint.text(g, font, status, x0 + w - 56 - statusW, infoY + 4, TabletText.statusColor(statusValue));
            }
            MutableComponent text = page != null
                    ? nodes.nodeName(page).copy().append(Component.literal("  ")
                            .append(nodes.coords(page)).withColor(GuiPaint.MUTED))
                    : Component.literal(chosenKey.pos().getX() + ", "
                            + chosenKey.pos().getY() + ", " + chosenKey.pos().getZ()).withColor(GuiPaint.MUTED);
            // The name's width shrinks by the status width so the two never overlap.
            GuiText.draw(g, font, text, x0 + 5, infoY + 4, w - 66 - statusW, GuiPaint.FG);
        } else {
            MapPoints all = points();
            // The omitted count takes priority over the other-dimension count, then the plain
            // hint.
            Component hint = all.omitted > 0
                    ? TabletText.tr("map.hint.omitted", all.omitted)
                    : all.otherDimension > 0
                            ? TabletText.tr("map.hint.other", all.otherDimension)
                            : TabletText.tr("map.hint");
            GuiText.draw(g, font, hint, x0, infoY + 4, w, GuiPaint.DISABLED);
        }
    }

    private void renderLegend(GuiGraphics g, Font font, int x0, int w) {
        int lx = x0;
        int ly = layout.top + legendY();
        for (TabletSnapshot.NodeStatus status : TabletSnapshot.NodeStatus.values()) {
            Component name = TabletText.tr("legend." + status.name().toLowerCase(Locale.ROOT));
            // Eight pixels for the dot, the label, and an 8 pixel gap; an entry that would
            // overflow starts a new row 10 pixels lower.
            int width = 8 + font.width(name) + 8;
            if (lx + width > x0 + w) {
                lx = x0;
                ly += 10;
            }
            GuiPaint.dot(g, lx, ly + 1, TabletText.statusColor(status));
            GuiPaint.text(g, font, name, lx + 8, ly, GuiPaint.MUTED);
            lx += width;
        }
    }
}
