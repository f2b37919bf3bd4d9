/*
 * Drives keyboard focus, clicks, tooltips and overlay anchors for the rows of the tablet's machine
 * page. Focus is held as a Key (block, router key, index) rather than a line number, so it can be
 * looked up again after the page snapshot is replaced; find turns a key back into a line and
 * caches the last lookup. Arrow keys ask MachineLines what to do, then either move the cursor
 * (also queuing a reveal that takeReveal consumes) or send an open, close or show-all action
 * through list.actions. Activating a machine row makes it the target and sends a
 * SelectTargetPayload.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/// Navegação viva da página de máquinas: foco por teclado, revelado por seta, cliques, tooltips
/// e âncoras de layout para o overlay.
public final class MachineNav {
    /**
     * Sentinel index values that Key uses for header and "…more" rows, kept apart from the -1 that
     * keyOf gives attached machines.
     */
    private static final int HEADER = -2;
    private static final int MORE = -3;

    private final TabletList list;
    @Nullable
    private Key cursor;
    @Nullable
    private Key reveal;
    @Nullable
    private TabletMachineRows foundIn;
    @Nullable
    private Key foundKey;
    private int foundLine = -1;

    MachineNav(TabletList list) { this.list = list; }

    private TabletMachineRows page() { return list.snapshot().machineRows(); }

    /**
     * The value of rows() is dropped; the call is made for its effect before texts.lines is read.
     */
    private MachineLines lines() { list.machineRows.rows(); return list.machineRows.texts.lines; }

    void clear() { cursor = null; }

    boolean hasCursor() { return cursor != null && find(cursor) >= 0; }

    boolean isCursor(int line) { return cursor != null && line == find(cursor); }

    /**
     * Position-free identity of a row. A machine of router R with index 3 under block B is Key(B,
     * R, 3); an attached machine uses index -1; headers and "…more" rows carry a null router and
     * HEADER or MORE.
     */
    private record Key(ResourceLocation block, @Nullable NodeIndex.NodeKey router, int index) {}

    private Key keyOf(int line) {
        var rows = page().rows();
        var owner = blockOf(rows, line);
        return switch (rows.get(line)) {
            case TabletMachineRows.Block ignored -> new Key(owner, null, HEADER);
            case TabletMachineRows.Machine machine -> new Key(owner,
                    page().routers().get(machine.router()).key(), machine.attached() ? -1 : machine.index());
            case TabletMachineRows.More ignored -> new Key(owner, null, MORE);
        };
    }

    /// Bloco da linha: sobe a partir dela até o cabeçalho ou "…mais" mais próximo.
    private static ResourceLocation blockOf(List<TabletMachineRows.Row> rows, int line) {
        // Walks upward from the line itself; a "…more" row carries its own block, so it answers
        // without reaching a header. A row with neither above it throws, so a page must not start
        // with a machine row.
        for (int at = line; at >= 0; at--) {
            switch (rows.get(at)) {
                case TabletMachineRows.Block block -> { return block.block(); }
                case TabletMachineRows.More more -> { return more.block(); }
                default -> {}
            }
        }
        throw new IllegalStateException("máquina sem bloco");
    }

    /**
     * Linear scan comparing keyOf of each row, and keyOf walks upward in turn, so a cache miss
     * costs more on long pages.
     */
    private int find(Key key) {
        var page = page();
        if (page == foundIn && key.equals(foundKey)) return foundLine;
        foundIn = page;
        foundKey = key;
        // Stays -1 when no row matches, and that miss is cached too until the page or key changes.
        foundLine = -1;
        for (int i = 0; i < page.rows().size(); i++) {
            if (keyOf(i).equals(key)) {
                foundLine = i;
                break;
            }
        }
        return foundLine;
    }

    /// Linha a revelar (pedida por seta), consumindo o pedido. -1 se não houve.
    int takeReveal() {
        if (reveal == null) return -1;
        int line = find(reveal);
        reveal = null;
        return line;
    }

    /// Clique ou enter numa linha: cabeçalho abre/fecha, "…mais" mostra todas, máquina vira alvo.
    void activate(int line) {
        // Header rows toggle based on the collapsed flag of the current snapshot and take the
        // cursor; "…more" sends SHOW_ALL without moving the cursor.
        switch (page().rows().get(line)) {
            case TabletMachineRows.Block block -> {
                cursor = keyOf(line);
                send(block.collapsed() ? TabletMachinesPayload.Action.OPEN_BLOCK
                        : TabletMachinesPayload.Action.CLOSE_BLOCK, block.block());
            }
            case TabletMachineRows.Machine machine -> choose(line, machine);
            case TabletMachineRows.More more -> send(TabletMachinesPayload.Action.SHOW_ALL, more.block());
        }
    }

    /**
     * The container id is read before list.choose runs, and the payload is sent last, after cursor
     * and list state are updated.
     */
    private void choose(int line, TabletMachineRows.Machine machine) {
        var router = page().routers().get(machine.router()).key();
        int id = list.actions.containerId();
        cursor = keyOf(line);
        list.choose(router);
        list.revealKey = null;
        // Conectada vai sem índice nem posição.
        list.actions.send(machine.attached()
                ? SelectTargetPayload.attached(id)
                : SelectTargetPayload.machine(id, machine.index(), BlockPos.of(machine.pos())));
    }

    private void send(TabletMachinesPayload.Action action, ResourceLocation block) {
        list.actions.machines(action, Optional.of(block));
    }

    /**
     * hot.arg() is the row index into the current page.
     */
    void click(ListLayout.Hot hot) {
        var row = page().rows().get(hot.arg());
        switch (hot.kind()) {
            // Olho liga/desliga o destaque da máquina no mundo.
            case ListLayout.Kind.MACHINE_EYE -> {
                if (row instanceof TabletMachineRows.Machine machine) {
                    var each = page().routers().get(machine.router()).key();
                    HighlightRenderer.toggle(each.dimension(), BlockPos.of(machine.pos()), each.pos());
                }
            }
            case ListLayout.Kind.MACHINE_FEW -> {
                if (row instanceof TabletMachineRows.Block block) {
                    send(TabletMachinesPayload.Action.SHOW_FEW, block.block());
                }
            }
            // Em modo múltiplo o clique marca a linha; o "…mais" não se marca, só se ativa.
            case ListLayout.Kind.MACHINE -> {
                // In multi mode, header and machine rows go to markRows instead of being
                // activated; "…more" always activates.
                if (list.multi && !(row instanceof TabletMachineRows.More)) {
                    list.markRows.clickMachine(hot.arg());
                } else activate(hot.arg());
            }
            case ListLayout.Kind.MACHINE_OPEN -> activate(hot.arg());
            default -> {}
        }
    }

    /// Linha do cursor; sem cursor vivo, a linha do alvo atual.
    private int current() {
        // A cursor whose row is gone counts as no cursor, so the current target line is used
        // instead.
        int line = cursor == null ? -1 : find(cursor);
        return line >= 0 ? line : list.machineRows.targetLine();
    }

    /// ↑/↓ movem só o cursor — não mexem na seleção.
    void upDown(int direction) {
        // With no cursor and no target, current() is -1, so ↓ lands on the first row and ↑ on the
        // last; on an empty page next gives -1 and nothing changes. At an edge the cursor is set
        // to the same row again and a reveal is still queued.
        int next = lines().next(current(), direction);
        if (next >= 0) {
            cursor = keyOf(next);
            reveal = cursor;
        }
    }

    /// Ativa a linha sob o cursor. Sem cursor, devolve false.
    boolean enter() {
        // Unlike arrow keys, enter does not fall back to the target line.
        int line = cursor == null ? -1 : find(cursor);
        if (line < 0) return false;
        activate(line);
        return true;
    }

    void arrow(boolean left) {
        var lines = lines();
        // Out-of-range lines give NONE from MachineLines, so an empty page or a -1 current line
        // does nothing.
        var arrow = left ? lines.left(current()) : lines.right(current());
        if (arrow.step() == MachineLines.Step.NONE) return;
        // For OPEN_BLOCK and CLOSE_BLOCK the arrow line is the header, for SHOW_ALL the "…more"
        // row; each resolves to its own block at that same line. For MOVE_TO the block is looked
        // up but not used.
        var block = blockOf(page().rows(), arrow.line());
        switch (arrow.step()) {
            case OPEN_BLOCK -> send(TabletMachinesPayload.Action.OPEN_BLOCK, block);
            case CLOSE_BLOCK -> send(TabletMachinesPayload.Action.CLOSE_BLOCK, block);
            case SHOW_ALL -> send(TabletMachinesPayload.Action.SHOW_ALL, block);
            case MOVE_TO -> { cursor = keyOf(arrow.line()); reveal = cursor; }
            case NONE -> {}
        }
    }

    @Nullable
    Component tooltip(ListLayout.Hot hot) {
        var row = page().rows().get(hot.arg());
        return switch (hot.kind()) {
            // The text names the action the click would take: "off" when the machine is already
            // lit, "on" otherwise.
            case MACHINE_EYE -> row instanceof TabletMachineRows.Machine machine
                    && HighlightRenderer.isLit(page().routers().get(machine.router()).key().dimension(), machine.pos())
                    ? Component.translatable("gui.wirelessautomate.highlight.eye.off.tooltip")
                    : Component.translatable("gui.wirelessautomate.highlight.eye.on.tooltip");
            case MACHINE_FEW -> TabletText.tr("machines.show_few.tooltip", 8);
            case MACHINE -> switch (row) {
                case TabletMachineRows.Block block -> blockTooltip(block, hot.arg());
                case TabletMachineRows.Machine machine -> machineTooltip(machine, hot.arg());
                case TabletMachineRows.More ignored -> TabletText.tr("machines.more.tooltip");
            };
            case MACHINE_OPEN -> row instanceof TabletMachineRows.Block block
                    ? TabletText.tr(block.collapsed() ? "machines.block.open" : "machines.block.close") : null;
            default -> null;
        };
    }

    /**
     * r indexes the arrays MachineRowTexts prepared for this page. Lines: name, second line,
     * hidden count (only when above zero), then the open or close hint matching the collapsed
     * flag.
     */
    private Component blockTooltip(TabletMachineRows.Block block, int r) {
        var t = list.machineRows.texts;
        var card = t.names[r].copy()
                .append("\n").append(t.seconds[r].copy().withColor(GuiPaint.TOOLTIP_MUTED));
        if (block.hidden() > 0)
            card.append("\n").append(TabletText.plural("machines.hidden", block.hidden()).copy().withColor(GuiPaint.WARN));
        return card.append("\n").append(TabletText.tr(
                block.collapsed() ? "machines.block.open" : "machines.block.close"
        ).copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    /**
     * Lines: name, block name with coordinates, second line, exception or range rule (non-attached
     * only), live rate when present, then the click hint.
     */
    private Component machineTooltip(TabletMachineRows.Machine machine, int r) {
        var t = list.machineRows.texts;
        var card = t.names[r].copy();
        var pos = BlockPos.of(machine.pos());
        card.append("\n").append(Component.literal(
                        t.blockName(r) + " · " + pos.getX() + " " + pos.getY() + " " + pos.getZ())
                .copy().withColor(GuiPaint.TOOLTIP_MUTED));
        card.append("\n").append(t.seconds[r].copy().withColor(GuiPaint.TOOLTIP_MUTED));
        // Máquina não conectada diz se é exceção ou segue a regra do alcance.
        if (!machine.attached()) card.append("\n").append(Component.translatable(
                "gui.wirelessautomate.router.range.machine." + (machine.exception() ? "exception" : "follows")
        ).copy().withColor(GuiPaint.TOOLTIP_MUTED));
        var live = t.lives[r];
        // Attached machines list per-type node rates; others use the tree rate tooltip.
        if (live != null) card.append(machine.attached()
                ? MachineRowTexts.nodeRateTooltip(live) : TreeTexts.rateTooltip(live));
        return card.append("\n").append(TabletText.tr(
                machine.attached() ? "machines.attached.tooltip" : "machines.machine.tooltip"
        ).copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    // === âncoras ===

    public int @Nullable [] machineCenter(NodeIndex.NodeKey router, int index) {
        // Matches index by keyOf's convention, so an attached machine is found by passing index
        // -1.
        return center(ListLayout.Kind.MACHINE, line(row -> row instanceof TabletMachineRows.Machine machine
                && Objects.equals(page().routers().get(machine.router()).key(), router)
                && (machine.attached() ? -1 : machine.index()) == index));
    }

    /**
     * Returns the screen center of the header row of the given block, or null when no such row is
     * laid out.
     */
    public int @Nullable [] blockCenter(
            ResourceLocation block
    ) {
        return center(ListLayout.Kind.MACHINE, line(row -> row instanceof TabletMachineRows.Block firstRow && firstRow.block().equals(block)));
    }

    public int @Nullable [] moreCenter(
            ResourceLocation block
    ) {
        return center(ListLayout.Kind.MACHINE, line(row -> row instanceof TabletMachineRows.More more && more.block().equals(block)));
    }

    public int @Nullable [] fewCenter(
            ResourceLocation block
    ) {
        return center(ListLayout.Kind.MACHINE_FEW, line(row -> row instanceof TabletMachineRows.Block firstRow && firstRow.block().equals(block)));
    }

    public int @Nullable [] viewCenter(boolean machines) {
        // Arg 1 selects the machines view switch, 0 the other one.
        return center(ListLayout.Kind.VIEW, machines ? 1 : 0);
    }

    /**
     * First row passing the test, -1 when none does.
     */
    private int line(Predicate<TabletMachineRows.Row> test) {
        var rows = page().rows();
        for (int i = 0; i < rows.size(); i++) if (test.test(rows.get(i))) return i;
        return -1;
    }

    private int @Nullable [] center(ListLayout.Kind kind, int arg) {
        // A missing row returns null before forcing any layout work.
        if (arg < 0) return null;
        // Layout is rebuilt now so centers come from the current page, not the last drawn frame.
        list.arrangeNow();
        var hot = list.layoutHot(kind, arg);
        return hot == null ? null : hot.center();
    }

}
