package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Name-row rename: the double-click state, the row geometry, and the editor's placement this frame.
 *
 * Placement is reconciled at the end of the frame: rows place the editor while they draw, and the end of
 * the frame either draws it, finishes it when its row was not placed, or drops it when its target is gone.
 */
final class RowRename {
    /**
     * Two clicks on the same name count as a double-click only if they are at most this many
     * milliseconds apart. The limit is inclusive.
     */
    private static final long DOUBLE_CLICK_MS = 400L;

    private final LabelEditor editor;
    private @Nullable EditTarget lastClick;
    private long lastClickAt;
    private boolean placed;

    RowRename(LabelEditor.Commit commit) {
        this.editor = new LabelEditor(commit);
    }

    LabelEditor editor() { return editor; }

    /** The x where a row's name text starts, so the editor box and the name align. */
    static int nameX(RangeList.Row row) {
        return switch (row.kind()) {
            case GROUP -> RangeList.GROUP_TEXT_X;
            case ATTACHED -> row.attachedInGroup() ? MachineRow.TEXT_X : RangeList.ATTACHED_TEXT_X;
            case MACHINE -> MachineRow.TEXT_X;
        };
    }

    boolean editing(EditTarget target) { return target.equals(editor.target()); }

    /** Whether a row-text click completes a double-click, updating the memory either way. */
    boolean doubleClick(RangeList.Row row, boolean onName) {
        long now = Util.getMillis();
        // A click off the name never completes a double-click, even when it lands on the
        // remembered row.
        boolean second = onName && row.target().equals(lastClick) && now - lastClickAt <= DOUBLE_CLICK_MS;
        // A completed double-click clears the memory, so a third quick click starts a new pair
        // rather than a second rename. A click off the name also clears it.
        lastClick = onName && !second ? row.target() : null;
        lastClickAt = now;
        return second;
    }

    /**
     * Begins the row target's rename, starting from the name the row shows.
     */
    void start(RangeList.Row row, RangeView view, String attachedLabel, Component attachedDefault) {
        if (row.kind() == RangeList.Kind.ATTACHED) {
            editor.start(row.target(), null, attachedLabel, attachedDefault);
        } else if (row.kind() == RangeList.Kind.GROUP) {
            var group = view.group(row.group());
            if (group != null) editor.start(row.target(), null, group.name(), MachineTexts.groupName(group));
        } else if (row.kind() == RangeList.Kind.MACHINE) {
            var machine = view.machine(row.machine());
            if (machine != null) editor.start(row.target(), machine.pos(), machine.label(), MachineTexts.blockName(view, row.machine()));
        }
    }

    /** Starts a frame: no row has placed the editor yet. */
    void beginFrame() { placed = false; }

    /** Places the editor over the row's name when this row is the one being renamed. */
    void place(RangeList.Row row, int listX, int ry, int right) {
        if (editing(row.target())) {
            // The box starts 3 px left of the name text so the edited text lines up with the drawn
            // name. For example, a group row at listX 10 gives left 31, and with right 200 the
            // width is 168.
            int left = listX + nameX(row) - 3;
            editor.place(left, ry + 1, right - 1 - left);
            placed = true;
        }
    }

    /**
     * Draws what this frame left it. A rename whose target is gone is finished with {@code false}; one whose
     * row was not placed this frame is finished with {@code true}; otherwise the editor is drawn.
     */
    void endFrame(RangeView view, GuiGraphics g, int mouseX, int mouseY) {
        EditTarget target = editor.target();
        if (target == null) return;
        // Removal is checked before placement, so a vanished target finishes with false even if a
        // row placed it this frame.
        if (gone(view, target)) editor.finish(false);
        else if (!placed) editor.finish(true);
        else editor.render(g, mouseX, mouseY);
    }

    /** Whether the target is no longer in the view: a group removed, a machine removed or moved. */
    private boolean gone(RangeView view, EditTarget target) {
        if (target.kind() == EditTarget.Kind.ATTACHED) return false; // the attached target is always present
        if (target.kind() == EditTarget.Kind.GROUP) return view.group(target.id()) == null;
        var machine = view.machine(target.id());
        // The machine also counts as gone when its index now holds a different position from the
        // one the rename started with.
        return machine == null || !machine.pos().equals(editor.machinePos());
    }
}
