/*
 * Shows resource flows from the latest flows payload as a scrollable list, either by resource type
 * (with optional per-network sub-rows and paused networks at the end) or by network (with per-type
 * sub-rows). render does all the work. It takes the current payload through current(), draws the
 * time budget bar, rebuilds the cached rows only when an input changed, then draws the window of
 * rows that starts at scroll. The mode and the set of expanded types are static, so all instances
 * share them, and openVersion is bumped on each change to OPEN so refreshRows sees it. The public
 * query methods only look at rows that are on screen.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TabletFlowsPayload;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class FlowsTab {
    private static final int MODE_Y = 70;
    private static final int MODE_H = 13;
    /**
     * The list starts 6 px below the mode buttons: 70 + 13 + 6 = 89.
     */
    private static final int LIST_Y = MODE_Y + MODE_H + 6;
    /**
     * Offset from X0 where the middle (rate) column starts. columns and rowCenter both use it, so
     * the numbers line up.
     */
    private static final int MID_X = 92;
    /**
     * Width from the list's left edge that counts as the expand arrow's click zone.
     */
    private static final int CHEVRON_W = 10;
    private static final Component MORE_BELOW = Component.literal("\u25BC");

    // Режим – static, переживает пересоздание вкладки.
    private static boolean byNetwork;

    // Какие группы развёрнуты. Static – переживает закрытие GUI.
    private static final Set<ResourceType> OPEN = EnumSet.noneOf(ResourceType.class);
    // Растёт при каждом изменении OPEN – по нему пересобираем строки.
    private static int openVersion;

    private final TabletLayout layout;
    private final TabletMenu menu;
    /**
     * Called on a row click with the row's type and network id. Either one may be empty, because
     * type rows have no network and network rows have no type.
     */
    private final BiConsumer<Optional<ResourceType>, Optional<UUID>> openList;

    // payload, который был при показе вкладки; пока не придёт новый, данных как бы нет.
    @Nullable
    private TabletFlowsPayload stale;
    /**
     * Index of the first visible row. Each render clamps it to [0, rows.size() - visibleRows()].
     */
    private int scroll;

    // Строки пересобираем только при смене payload, снимка, режима, раскрытия или темы.
    private final List<FlowRow> rows = new ArrayList<>();
    @Nullable
    private TabletFlowsPayload rowsFlows;
    @Nullable
    private TabletSnapshot rowsSnapshot;
    private boolean rowsByNetwork;
    /**
     * Starts at -1, which openVersion never equals because openVersion starts at 0 and is only
     * incremented. This forces the first refreshRows to rebuild.
     */
    private int rowsOpen = -1;
    private int rowsTheme = -1;
    /**
     * Message drawn when rows is empty. It is recomputed together with rows.
     */
    private Component empty = Component.empty();

    private final Component caption = TabletText.tr("flows.caption");
    private final Component timeLabel = TabletText.tr("flows.time");
    private Component time = FlowsText.NONE_YET;
    @Nullable
    private TabletFlowsPayload timeOf;

    /**
     * Total width of the mode buttons, including the 2 px gaps. render uses it so the caption
     * stops before them.
     */
    private int modeWidth;

    FlowsTab(TabletLayout layout, TabletMenu menu, BiConsumer<Optional<ResourceType>, Optional<UUID>> openList) {
        this.layout = layout;
        this.menu = menu;
        this.openList = openList;
    }

    /**
     * Places the buttons right to left from the right edge. Each is its label width + 10 wide,
     * with 2 px between them. modeWidth adds width + 12 per label, which counts every gap.
     * Example: labels 40 and 60 px give buttons 50 and 70 px and modeWidth 52 + 72 = 124.
     */
    void addButtons(TabletScreen.Buttons buttons, Font font) {
        // Справа налево – с самого края.
        int right = layout.left + layout.x1();
        var labels = FlowsText.modeLabels();
        modeWidth = 0;
        for (var label : labels) {
            modeWidth += font.width(label) + 12;
        }
        int y = layout.top + MODE_Y;
        for (int i = labels.size() - 1; i >= 0; i--) {
            Component label = labels.get(i);
            // The second label from modeLabels is the by-network mode, the first is by-type.
            boolean network = i == 1;
            int w = font.width(label) + 10;
            right -= w;
            // The painter highlights the segment whose mode matches the current static byNetwork.
            buttons.add(TabletScreen.Tab.FLOWS, new FlatButton(right, y, w, MODE_H, label,
                    (g, b, hovered) -> TabletButtons.paintSegment(g, b, hovered, label, byNetwork == network),
                    () -> setMode(network)));
            right -= 2;
        }
    }

    /**
     * Remembers the payload object present now. current() then returns null until menu.flows()
     * returns a different object.
     */
    void shown() {
        // Уже показанный payload не считаем – ждём следующий.
        stale = menu.flows();
    }

    private void setMode(boolean network) {
        // Scroll resets only on a real mode change, because the two modes produce different row
        // lists.
        if (byNetwork != network) {
            byNetwork = network;
            scroll = 0;
        }
    }

    @Nullable
    private TabletFlowsPayload current() {
        TabletFlowsPayload flows = menu.flows();
        // Compared by reference, not equals: any newly received payload object counts as fresh.
        return flows == stale ? null : flows;
    }

    // Имена и цвета сетей берём из snapshot; сети, которых в снимке нет, пропускаем.
    private static List<FlowLines.Net> nets(TabletFlowsPayload flows, TabletSnapshot snapshot) {
        var nets = new ArrayList<FlowLines.Net>(flows.networks().size());
        for (var n : flows.networks()) {
            // OR-ing the alpha byte makes the color opaque. For example, 0x3366CC becomes
            // 0xFF3366CC.
            snapshot.network(n.id()).ifPresent(v -> nets.add(new FlowLines.Net(
                    n.id(), v.name(), 0xFF000000 | v.color(), n.paused(), n.nanos(), n.types())));
        }
        return nets;
    }

    private void refreshRows(@Nullable TabletFlowsPayload flows) {
        var snapshot = menu.snapshot();
        // Payload and snapshot are compared by reference. Mode, openVersion and theme version are
        // compared by value. Any difference rebuilds the rows.
        if (flows == rowsFlows && snapshot == rowsSnapshot && byNetwork == rowsByNetwork
                && openVersion == rowsOpen && GuiThemes.version() == rowsTheme) {
            return;
        }
        rowsFlows = flows;
        rowsSnapshot = snapshot;
        rowsByNetwork = byNetwork;
        rowsOpen = openVersion;
        rowsTheme = GuiThemes.version();
        rows.clear();
        // With no fresh payload the rows stay empty, so only the message below is shown.
        if (flows != null) {
            buildRows(flows, snapshot);
        }

        // Chooses the message in this order: no networks in the snapshot, then still waiting for a
        // payload (the dash), then nothing flowing.
        empty = rows.isEmpty() ? FlowsText.empty(snapshot.networks().isEmpty(), flows == null) : Component.empty();
    }

    private void buildRows(TabletFlowsPayload flows, TabletSnapshot snapshot) {
        var nets = nets(flows, snapshot);
        // By-type mode. A TYPE row is expandable only when some network carries that type. Its
        // TYPE_NET sub-rows are added only while the type is in OPEN.
        if (!byNetwork) {
            for (var line : FlowLines.byType(nets, LoadedTypes.LIST, flows.withoutNetwork())) {
                var group = line.networks();
                rows.add(FlowRow.of(FlowRow.Kind.TYPE, line.type(), null, line.totals(),
                        line.withoutNetwork(), !group.isEmpty()));
                if (OPEN.contains(line.type())) {
                    for (var part : group) {
                        // Sub-rows carry no without-network count and can never be expanded, so
                        // they never get a chevron.
                        rows.add(FlowRow.of(FlowRow.Kind.TYPE_NET, part.type(), part.net(), part.totals(), 0,
                                false));
                    }
                }
            }
            // Приостановленные сети – отдельными строками в конце.
            for (var net : FlowLines.paused(nets)) {
                // Paused rows have no totals (Totals.NONE), and rowTip gives them their own tip.
                rows.add(FlowRow.of(FlowRow.Kind.PAUSED, null, net, FlowLines.Totals.NONE, 0, false));
            }
        } else {
            // By-network mode. Each network gets a NET header row followed by one NET_TYPE row per
            // type.
            for (var line : FlowLines.byNetwork(nets, LoadedTypes.LIST)) {
                rows.add(FlowRow.of(FlowRow.Kind.NET, null, line.net(), line.totals(), 0, false));
                if (line.net().paused()) {
                    continue; // у приостановленной сети типы не показываем
                }
                for (var part : line.types()) {
                    rows.add(FlowRow.of(FlowRow.Kind.NET_TYPE, part.type(), part.net(), part.totals(), 0, false));
                }
            }
        }
    }

    private int visibleRows() {
        // Rows are 14 px tall and fill the space from LIST_Y down to 8 px above the bottom.
        // Example: h = 200 gives (200 - 8 - 89) / 14 = 7 rows. Very short layouts give 0.
        return Math.max(0, (layout.h - 8 - LIST_Y) / 14);
    }

    /**
     * Returns the absolute row index under the mouse, or -1. Example: mouseY 30 px below the list
     * top gives i = 2, and with scroll 3 that is row 5. Below the last visible or last existing
     * row it returns -1.
     */
    private int rowAt(double mouseX, double mouseY) {
        int x = layout.left + TabletLayout.X0;
        int y = layout.top + LIST_Y;
        if (mouseX < x || mouseX >= layout.left + layout.x1() || mouseY < y) {
            return -1;
        }
        int i = (int) ((mouseY - y) / 14.0);
        int index = i + scroll;
        return i < visibleRows() && index < rows.size() ? index : -1;
    }

    // Стрелка есть только у свёртываемых строк; клик по строке открывает список, клик по стрелке –
    // разворачивает тип.
    private boolean overChevron(FlowRow row, double mouseX) {
        // The zone is the first 10 px of the row, so a click there expands instead of opening the
        // list.
        return row.expandable() && mouseX < layout.left + TabletLayout.X0 + CHEVRON_W;
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        int index = rowAt(mouseX, mouseY);
        if (index < 0) {
            return false;
        }
        var row = rows.get(index);
        if (overChevron(row, mouseX)) {
            // remove returns false when the type was not open, so this toggles the type's
            // membership in OPEN.
            if (!OPEN.remove(row.type())) {
                OPEN.add(row.type());
            }
            // Bumping the version makes the next render rebuild the rows with the sub-rows shown
            // or hidden.
            openVersion++;
            return true;
        }
        openList.accept(Optional.ofNullable(row.type()), Optional.ofNullable(row.net()).map(FlowLines.Net::id));
        return true;
    }

    void mouseScrolled(int step) {
        // Clamped to the same range render uses, so scrolling never moves past the last full
        // window.
        scroll = Mth.clamp(scroll + step, 0, Math.max(0, rows.size() - visibleRows()));
    }

    // Подсказка строки; обрезанный текст под мышью ставим сверху, если его в ней ещё нет.
    @Nullable
    Component tooltip(int mouseX, int mouseY) {
        int index = rowAt(mouseX, mouseY);
        var area = index < 0 ? null : rowTip(rows.get(index), mouseX);
        var clipped = GuiText.clipAt(mouseX, mouseY);
        // When the mouse is over clipped text, that full text goes on top, followed by a newline
        // and the row tip. It is skipped if the row tip already contains it.
        if (clipped != null && (area == null || !area.getString().contains(clipped.getString()))) {
            return area == null ? clipped : clipped.copy().append("\n").append(area);
        }
        return area;
    }

    private Component rowTip(FlowRow row, double mouseX) {
        return switch (row.kind()) {
            // Over the chevron, a type row shows only the expand hint, not the full row tip.
            case TYPE -> overChevron(row, mouseX)
                    ? TabletText.tr("flows.tip.open")
                    : FlowsText.typeTip(row.type(), row.totals(), row.withoutNetwork(), row.expandable());
            case TYPE_NET, NET_TYPE -> FlowsText.partTip(row.net(), row.type(), row.totals());
            case PAUSED -> FlowsText.pausedTip(row.net());
            case NET -> FlowsText.netTip(row.net(), row.totals());
        };
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        var flows = current();
        int x = layout.left + TabletLayout.X0;
        int y = layout.top;
        int x1 = layout.left + layout.x1();

        // Order per frame: time bar, caption, divider, then rows. Rows are rebuilt before the
        // scroll clamp because a new payload or a collapsed group can shrink the list.
        renderTime(g, font, flows);

        // Centered vertically on the 13 px mode buttons: 70 + 6 - 3. The width leaves modeWidth +
        // 6 px free for the buttons.
        GuiText.draw(g, font, caption, x, y + MODE_Y + MODE_H / 2 - 3,
                x1 - x - modeWidth - 6, GuiPaint.MUTED);
        g.fill(x, y + LIST_Y - 3, x1, y + LIST_Y - 2, GuiPaint.LINE);

        refreshRows(flows);
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - visibleRows()));

        if (rows.isEmpty()) {
            GuiText.wrapCentered(g, font, empty, layout.left + layout.w / 2,
                    y + LIST_Y + 12, x1 - x, 2, GuiPaint.MUTED);
            return;
        }

        // Absolute index, so it is compared with index rather than with i.
        int hovered = rowAt(mouseX, mouseY);
        for (int i = 0; i < visibleRows() && i + scroll < rows.size(); i++) {
            int index = i + scroll;
            // i > 0 means the topmost visible NET row gets no separator line above it.
            renderRow(g, font, rows.get(index), y + LIST_Y + i * 14,
                    index == hovered, i > 0);
        }
        // The arrow appears only when rows remain past the visible window.
        if (scroll + visibleRows() < rows.size()) {
            GuiPaint.text(g, font, MORE_BELOW, x1 - 8, y + layout.h - 12, GuiPaint.MUTED);
        }
    }

    private void renderTime(GuiGraphics g, Font font, @Nullable TabletFlowsPayload flows) {
        int x = layout.left + TabletLayout.X0;
        int y = layout.top + TabletLayout.BODY_Y;
        int x1 = layout.left + layout.x1();

        // Text is rebuilt only when the payload object changes, not on every frame.
        if (flows != timeOf) {
            timeOf = flows;
            time = flows == null ? FlowsText.NONE_YET
                    : FlowsText.time(flows.modNanos(), flows.budgetNanos());
        }

        // The value text is capped at half the width, and the label gets the rest minus 6 px.
        int timeW = Math.min(font.width(time), (x1 - x) / 2);
        GuiText.draw(g, font, timeLabel, x, y, x1 - x - timeW - 6, GuiPaint.FG);
        GuiText.draw(g, font, time, x1 - timeW, y, timeW, GuiPaint.MUTED);

        // Share of the budget used, capped at 1. A zero budget or a missing payload gives 0.
        // Example: 3 ms of a 5 ms budget is 0.6, which is not below 0.6, so the bar is WARN.
        float used = flows != null && flows.budgetNanos() > 0
                ? Math.min(1.0F, (float) flows.modNanos() / flows.budgetNanos()) : 0.0F;
        int barColor = used < 0.6F ? GuiPaint.OK : used < 0.9F ? GuiPaint.WARN : GuiPaint.DANGER;
        g.fill(x, y + 11, x1, y + 15, GuiPaint.INSET);
        // At least 1 px is filled, so a tiny share still shows the color.
        g.fill(x, y + 11, x + Math.max(1, Math.round((x1 - x) * used)), y + 15, barColor);
    }

    private void renderRow(GuiGraphics g, Font font, FlowRow row, int ry, boolean hovered, boolean notFirst) {
        int x = layout.left + TabletLayout.X0;
        int x1 = layout.left + layout.x1();

        // Сети отделяем друг от друга линией.
        if (row.kind() == FlowRow.Kind.NET && notFirst) {
            g.fill(x, ry, x1, ry + 1, GuiPaint.LINE);
        }

        if (hovered) {
            // Inset by 1 px top and bottom, so the separator line above a NET row stays visible.
            g.fill(x, ry + 1, x1, ry + 14 - 1, GuiPaint.ROW_HOVER);
        }

        // Text sits 3 px into the 14 px row.
        int ty = ry + 3;
        switch (row.kind()) {
            case TYPE -> {
                if (row.expandable()) {
                    int color = hovered ? GuiPaint.FG : GuiPaint.MUTED;
                    if (OPEN.contains(row.type())) {
                        GuiPaint.arrowDown(g, x + 1, ty + 2, color);
                    } else {
                        GuiPaint.arrowRight(g, x + 2, ty + 1, color);
                    }
                }
                ResourceStyle.drawIcon(g, row.type(), x + 10, ty - 1);
                columns(g, font, row, x + 22, ty, GuiPaint.FG);
            }
            case TYPE_NET -> {
                // The network eye is indented under the type icon. The text starts at +22 like the
                // TYPE rows, so the name column lines up.
                GuiPaint.eye(g, x + 12, ty + 1, row.net().color());
                columns(g, font, row, x + 22, ty, GuiPaint.FG);
            }
            case NET_TYPE -> {
                ResourceStyle.drawIcon(g, row.type(), x + 12, ty - 1);
                // The type icon is indented one step further here, so the text starts 2 px later
                // than in the other kinds.
                columns(g, font, row, x + 24, ty, GuiPaint.FG);
            }
            case PAUSED -> {
                // Приглушаем всю строку, не только глаз.
                GuiPaint.eye(g, x + 12, ty + 1,
                        GuiPaint.mix(row.net().color(), GuiPaint.INSET, 0.6F));
                columns(g, font, row, x + 22, ty, GuiPaint.DISABLED);
            }
            case NET -> {
                // Network rows skip columns. The name takes all the space left of the right-hand
                // text, which is capped at half the row.
                boolean paused = row.net().paused();
                GuiPaint.eye(g, x + 2, ty + 1,
                        paused ? GuiPaint.mix(row.net().color(), GuiPaint.INSET, 0.6F) : row.net().color());
                var right = row.right();
                int rightW = Math.min(font.width(right), (x1 - x) / 2);
                GuiText.draw(g, font, right, x1 - 2 - rightW, ty, rightW, GuiPaint.MUTED);
                GuiText.draw(g, font, row.name(), x + 12, ty,
                        x1 - x - 18 - rightW,
                        paused ? GuiPaint.DISABLED : GuiPaint.FG);
            }
        }
    }

    // Общая сетка для всех строк – иначе числа не пришли бы друг под другом.
    private void columns(GuiGraphics g, Font font, FlowRow row, int nameX, int ty, int nameColor) {
        var name = row.name();
        var mid = row.mid();
        var right = row.right();
        int x = layout.left + TabletLayout.X0;
        int x1 = layout.left + layout.x1();
        int midX = x + MID_X;
        GuiText.draw(g, font, name, nameX, ty, midX - 4 - nameX, nameColor);
        // The right text gets its full width if it fits next to mid + 6 px, and never less than
        // 40% of the room. Example: room 100, mid 50, right 70 gives max(44, 40) = 44, so right is
        // clipped to 44 and mid gets 100 - 44 - 6 = 50.
        int room = x1 - 2 - midX;
        int rightW = Math.min(font.width(right), Math.max(room - font.width(mid) - 6,
                room * 40 / 100));
        // In a very narrow layout, room and therefore rightW can drop to zero or below, and then
        // the right text is skipped.
        if (rightW > 0) {
            GuiText.draw(g, font, right, x1 - 2 - rightW, ty, rightW, GuiPaint.MUTED);
        }
        // Цвет типа; пока идёт замер – приглушённый, без типа – неактивный.
        int midColor = row.totals().measuring() ? GuiPaint.MUTED
                : row.type() == null ? GuiPaint.DISABLED : ResourceStyle.color(row.type());
        GuiText.draw(g, font, mid, midX, ty, x1 - 2 - rightW - 6 - midX, midColor);
    }

    public boolean byNetwork() {
        return byNetwork;
    }

    public boolean isOpen(ResourceType type) {
        return OPEN.contains(type);
    }

    /**
     * Sets the state directly instead of toggling. The change persists in the shared static OPEN,
     * and the version bump makes the rows rebuild.
     */
    public void previewOpen(ResourceType type, boolean open) {
        if (open) OPEN.add(type); else OPEN.remove(type);
        openVersion++; // без этого список не узнал бы про смену
    }

    public void previewMode(boolean network) {
        setMode(network);
    }

    @Nullable
    private FlowRow shownRow(@Nullable ResourceType type, @Nullable UUID network) {
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows()); i++) {
            var row = rows.get(i);
            boolean sameNet = network == null ? row.net() == null
                    : row.net() != null && row.net().id().equals(network);
            if (row.type() == type && sameNet) {
                return row;
            }
        }
        return null;
    }

    // Центр видимой строки; null, если её сейчас не видно.
    public int @Nullable [] rowCenter(@Nullable ResourceType type, @Nullable UUID network) {
        var row = shownRow(type, network);
        if (row == null) {
            return null;
        }
        int i = rows.indexOf(row) - scroll;
        // x is the start of the middle column. y is the row's vertical center, 7 px into its 14
        // px.
        return new int[] {
                layout.left + TabletLayout.X0 + MID_X,
                layout.top + LIST_Y + i * 14 + 7,
        };
    }

    // Не row в целом, а только стрелка: клик по остальной строке открывает список.
    public int @Nullable [] chevronCenter(ResourceType type) {
        var row = shownRow(type, null);
        // Non-expandable type rows have no arrow, so there is no target.
        if (row == null || !row.expandable()) {
            return null;
        }
        int i = rows.indexOf(row) - scroll;
        // 4 px in, the middle of the 10 px chevron zone.
        return new int[] {
                layout.left + TabletLayout.X0 + 4,
                layout.top + LIST_Y + i * 14 + 7,
        };
    }

    public boolean measured(@Nullable ResourceType type, @Nullable UUID network) {
        var row = shownRow(type, network);
        // Not on screen or window not yet full counts as not measured.
        if (row == null || !row.totals().filled()) {
            return false;
        }
        var t = row.totals();
        // Заполнено, но ничего не движется – не считается.
        return !FlowLines.zero(t.produced() + t.consumed() + t.stored() + t.released());
    }

    @Nullable
    public String rowText(@Nullable ResourceType type, @Nullable UUID network) {
        var row = shownRow(type, network);
        if (row == null) {
            return null;
        }
        if (row.type() == null) {
            return row.net().name();
        }
        // У строк сети внутри типа единицу не пишем.
        boolean unit = row.kind() != FlowRow.Kind.TYPE_NET;
        return FlowsText.pair(row.type(), row.totals(), unit).getString() + " | "
                + FlowsText.right(row.type(), row.totals(), row.withoutNetwork(), unit).getString();
    }
}
