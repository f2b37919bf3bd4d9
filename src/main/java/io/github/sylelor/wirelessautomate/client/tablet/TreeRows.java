package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * Layout and painting of the tablet list's tree rows (attached / group / machine / more): their heights, their click
 * areas and their drawing. The text each row shows is cached in {@link TreeTexts}; inline rename is borrowed from
 * {@link ListRename}.
 */
final class TreeRows {
	/** Width of the chevron column, present while any node has links. */
	static final int CHEV_W = 8;

	/** Indentation added per tree level. */
	static final int INDENT = 8;

	/** Width of a machine row's eye button. */
	static final int EYE_W = 10;

	/** Width and height of a row's leading icon, in pixels. */
	private static final int ICON_W = 16;

	/** Offset of a row's first line from the row's top. */
	private static final int LINE1_Y = 2;

	/** Offset of a row's second line from the row's top. */
	private static final int LINE2_Y = 11;

	/** Height of a row's first line. */
	private static final int FIRST_H = 11;

	/** Narrowest name column that may still carry its badge/rate columns before those are dropped. */
	private static final int NAME_MIN = 28;

	/** Owns the model, the snapshot, the chosen node, the panel payload and the multi-select mode. */
	private final TabletList list;

	/** The cached text each row is built from; rebuilt with the snapshot, not every frame. */
	final TreeTexts texts;

	TreeRows(TabletList list) {
		this.list = list;
		this.texts = new TreeTexts(list.texts);
	}

	/** Height of a tree line: a two-line row, or a one-line "more" row or group without a second line. */
	static int height(ListTree.Line line, @Nullable TabletRows.Row row) {
		return switch (line.kind()) {
			case MORE -> 12;
			// A group's second line carries its exception count or the "show fewer" link, so it is
			// two lines tall only when one of those applies. Otherwise it is 12 px, like a "more"
			// row.
			case GROUP -> row instanceof TabletRows.Group group && (group.exceptions() > 0 || group.showAll()) ? ListLayout.NODE_ROW : 12;
			case NODE, ATTACHED, MACHINE -> ListLayout.NODE_ROW;
		};
	}

	/** Width of the chevron column — present only while any node has links. */
	int chevronWidth() {
		return this.list.model.anyLinked() ? CHEV_W : 0;
	}

	/** Where a row's content starts, after the multi-select checkbox and the chevron column — the rename field agrees. */
	int contentX(int rowX) {
		// 5 px padding, then 12 px for the mark box in multi-select, then the chevron column. For
		// example, with multi-select on and links present: rowX + 5 + 12 + 8 = rowX + 25.
		return rowX + 5 + (this.list.multi ? 12 : 0) + this.chevronWidth();
	}

	/** Adds a node row's chevron click area, for nodes that have links. */
	void arrangeNode(List<ListLayout.Hot> hots, TabletSnapshot.NodeView node, int line, int x, int y, int h) {
		// The chevron area starts 3 px in, past the mark box when shown. It is EYE_W wide rather
		// than CHEV_W.
		if (node.linked() > 0)
			hots.add(new ListLayout.Hot(ListLayout.Kind.TREE_TOGGLE, x + 3 + (this.list.multi ? 12 : 0), y, EYE_W, h, line));
	}

	/** Lays out one tree line's row and its click areas. */
	void arrange(Font font, List<ListLayout.Hot> hots, ListTree.Line line, int index, int x, int y, int w, int h) {
		// Caches must match the current snapshot before any per-row array is indexed by
		// line.row().
		this.texts.prepare(font, this.list.snapshot(), this.list.model.tree());
		hots.add(new ListLayout.Hot(ListLayout.Kind.TREE, x, y, w, h, index));
		int tx = this.contentX(x) + line.depth() * INDENT;
		TabletRows.Row row = this.list.model.row(line);
		switch (row) {
			case TabletRows.Group group -> {
				// The group toggle starts 2 px left of the arrow and covers only the first 12 px.
				// This keeps it clear of the second line's "show fewer" link.
				hots.add(new ListLayout.Hot(ListLayout.Kind.TREE_TOGGLE, tx - 2, y, INDENT + 2, Math.min(h, 12), index));
				if (group.showAll()) {
					int r = line.row();
					// The link follows the exception text and its separator, or starts at the name
					// column when there is no exception text. renderGroup draws it at the same x.
					int lx = tx + INDENT + (this.texts.secondW[r] > 0 ? this.texts.secondW[r] + this.texts.separatorW : 0);
					// The width is cut at the row's right edge and can come out zero or negative
					// on narrow rows. renderGroup checks for that before drawing.
					hots.add(new ListLayout.Hot(ListLayout.Kind.TREE_FEW, lx, y + LINE2_Y - 1, Math.min(this.texts.lessW, x + w - 3 - lx), 10, index));
				}
			}
			// This matches renderMachine, where the eye sits at right - EYE_W with right = x + w -
			// 3. Only the first line is clickable.
			case TabletRows.Machine machine -> hots.add(new ListLayout.Hot(ListLayout.Kind.TREE_EYE, x + w - 3 - EYE_W, y, EYE_W, FIRST_H, index));
			default -> {}
		}
	}

	/** A node row's chevron, open or closed, drawn only for nodes that have links. */
	void renderNodeChevron(GuiGraphics g, int x, int y, TabletSnapshot.NodeView node, int line, boolean hovered) {
		if (node.linked() <= 0) return;
		int color = hovered ? GuiPaint.FG : GuiPaint.MUTED;
		if (this.list.model.tree().open(this.list.model.tree().lines().get(line).node()))
			GuiPaint.arrowDown(g, x, y + 8, color);
		else GuiPaint.arrowRight(g, x + 1, y + 7, color);
	}

	/**
	 * One tree line: the selected wash and accent stripe when it is the panel's target or fully marked, otherwise the
	 * hover wash under the mouse or keyboard cursor; then the multi-select checkbox, the hairline and the row's content.
	 */
	void render(GuiGraphics g, Font font, ListLayout.Hot hot, ListTree.Line line, int mx, int my) {
		this.texts.prepare(font, this.list.snapshot(), this.list.model.tree());
		TabletRows.Row row = this.list.model.row(line);
		int x = hot.x();
		int y = hot.y();
		int w = hot.w();
		int h = hot.h();
		int tx = this.contentX(x) + line.depth() * INDENT;
		// The "more" line carries no mark box.
		ListMarks.Box box = this.list.multi && !(row instanceof TabletRows.More)
				? this.list.markRows.treeBox(hot.arg()) : ListMarks.Box.NONE;
		// Selection takes precedence over hover. Fills stop 1 px short so the hairline below stays
		// visible.
		if (this.isTarget(line, row) || box == ListMarks.Box.ALL) {
			g.fill(x, y, x + w, y + h - 1, GuiPaint.ROW_SELECTED);
			g.fill(x, y, x + 2, y + h - 1, GuiPaint.ACCENT);
		} else if (hot.contains(mx, my) || this.list.treeNav.isCursor(hot.arg()))
			g.fill(x, y, x + w, y + h - 1, GuiPaint.ROW_HOVER);
		if (this.list.multi && !(row instanceof TabletRows.More))
			MarkRows.paint(g, tx - 12, y + (h > 12 ? 5 : 2), box);
		// The hairline under each row.
		g.fill(tx, y + h - 1, x + w - 2, y + h, GuiPaint.LINE);
		int r = line.row();
		int right = x + w - 3;
		switch (row) {
			case TabletRows.Attached attached -> {
				int ax = this.attachedNameX(hot, line);
				if (!line.attachedInGroup()) g.renderItem(this.texts.icons[r], tx + INDENT, y + LINE1_Y);
				NodeIndex.NodeKey key = this.list.snapshot().nodes().get(line.node()).key();
				if (this.list.rename.editing(ListRename.Kind.ATTACHED, key))
					this.list.rename.place(ax, y + 1, right - ax);
				else {
					// Inside a group, an exception row's name gives way to the badge, which is dropped when the name
					// would get too narrow.
					int end = line.attachedInGroup() && attached.exception() ? right - 9 - 2 : right;
					// The badge is drawn only if the name keeps at least NAME_MIN after the badge
					// and a 4 px gap. For example: ax = 40, end = 189, badgeW = 30 gives 189 - 30
					// - 4 - 40 = 115, so the badge fits.
					if (line.attachedInGroup() && attached.exception() && end - this.texts.badgeW - 4 - ax >= NAME_MIN) {
						end -= this.texts.badgeW;
						GuiPaint.text(g, font, this.texts.badge, end, y + LINE1_Y, GuiPaint.ACCENT);
						end -= 4;
					}
					GuiText.draw(g, font, this.texts.names[r], ax, y + LINE1_Y, end - ax, GuiPaint.FG);
					this.list.rename.paintPencil(g, ListRename.Kind.ATTACHED, key, hot, right, mx, my);
				}
				// The second line always uses the full width up to right, even while renaming.
				GuiText.draw(g, font, this.texts.seconds[r], ax, y + LINE2_Y, right - ax, GuiPaint.MUTED);
			}
			case TabletRows.Group group -> this.renderGroup(g, font, hot, group, r, tx, right, mx, my);
			case TabletRows.Machine machine -> this.renderMachine(g, font, hot, line, machine, r, tx, right);
			case TabletRows.More more -> {
				GuiText.draw(g, font, this.texts.names[r], tx + INDENT, y + LINE1_Y, right - tx - INDENT, GuiPaint.ACCENT);
				if (hot.contains(mx, my)) {
					// The hover underline is no wider than the name as clipped.
					int uw = Math.min(this.texts.nameW[r], right - tx - INDENT);
					g.fill(tx + INDENT, y + LINE1_Y + 9, tx + INDENT + uw, y + LINE1_Y + 10, GuiPaint.ACCENT);
				}
			}
		}
	}

	private void renderGroup(GuiGraphics g, Font font, ListLayout.Hot hot, TabletRows.Group group,
							 int r, int tx, int right, int mx, int my) {
		int y = hot.y();
		// Hot areas are found by tree line index, and may be missing, hence the null check.
		ListLayout.Hot toggle = this.hotOf(ListLayout.Kind.TREE_TOGGLE, hot.arg());
		int color = toggle != null && toggle.contains(mx, my) ? GuiPaint.FG : GuiPaint.MUTED;
		if (group.collapsed()) GuiPaint.arrowRight(g, tx + 1, y + 3, color);
		else GuiPaint.arrowDown(g, tx, y + 4, color);
		GuiText.draw(g, font, this.texts.names[r], tx + INDENT, y + LINE1_Y, right - tx - INDENT, GuiPaint.FG);

		int sx = tx + INDENT;
		if (this.texts.secondW[r] > 0) {
			GuiText.draw(g, font, this.texts.seconds[r], sx, y + LINE2_Y, right - sx, GuiPaint.MUTED);
			sx += this.texts.secondW[r];
			if (group.showAll()) {
				GuiPaint.text(g, font, TreeTexts.SEPARATOR, sx, y + LINE2_Y, GuiPaint.MUTED);
				sx += this.texts.separatorW;
			}
		}
		ListLayout.Hot less = this.hotOf(ListLayout.Kind.TREE_FEW, hot.arg());
		// A zero-width area means the row was too narrow for the link at layout time.
		if (group.showAll() && less != null && less.w() > 0) {
			GuiText.draw(g, font, this.texts.less, less.x(), y + LINE2_Y, less.w(), GuiPaint.ACCENT);
			if (less.contains(mx, my))
				g.fill(less.x(), y + LINE2_Y + 9, less.x() + less.w(), y + LINE2_Y + 10, GuiPaint.ACCENT);
		}
	}

	private void renderMachine(GuiGraphics g, Font font, ListLayout.Hot hot, ListTree.Line line,
							   TabletRows.Machine machine, int r, int tx, int right) {
		int y = hot.y();
		TabletRows.MachineLive live = this.texts.lives[r];
		// A machine row without a live entry is drawn as unloaded.
		TabletRows.MachineStatus status = live == null ? TabletRows.MachineStatus.UNLOADED : live.status();
		GuiPaint.dot(g, tx, y + 7, TreeTexts.dotColor(status));

		// The eye shows whether the machine's position is highlighted; it sits at the right end of the first line.
		TabletSnapshot.NodeView node = this.list.snapshot().nodes().get(line.node());
		boolean lit = HighlightRenderer.isLit(node.key().dimension(), machine.pos());
		int eyeX = right - EYE_W;
		GuiPaint.eye(g, eyeX + 2, y + LINE1_Y + 1, lit ? 0xFF3FC9BE : GuiPaint.MUTED);

		// Rate, then badge, right-aligned up to the eye; each is dropped when it would leave the name too narrow.
		int textX = tx + INDENT;
		int end = eyeX - 2;
		// The rate is tried before the badge, so when space runs short the badge is dropped first.
		// Each is kept only while the name retains NAME_MIN plus a 4 px gap.
		if (this.texts.rateW[r] > 0 && end - this.texts.rateW[r] - 4 - textX >= NAME_MIN) {
			end -= this.texts.rateW[r];
			GuiPaint.text(g, font, this.texts.rates[r], end, y + LINE1_Y, GuiPaint.MUTED);
			end -= 4;
		}
		if (machine.exception() && end - this.texts.badgeW - 4 - textX >= NAME_MIN) {
			end -= this.texts.badgeW;
			GuiPaint.text(g, font, this.texts.badge, end, y + LINE1_Y, GuiPaint.ACCENT);
			end -= 4;
		}
		// Machines out of range or over the limit get a muted name.
		boolean counts = status != TabletRows.MachineStatus.OUT_OF_RANGE && status != TabletRows.MachineStatus.OVER_LIMIT;
		GuiText.draw(g, font, this.texts.names[r], textX, y + LINE1_Y, end - textX, counts ? GuiPaint.FG : GuiPaint.MUTED);
		int room = right - textX;
		int stateColor = TreeTexts.stateColor(status);
		// Coordinates, separator and state are drawn together only when all three fit. Otherwise
		// the state alone is drawn, clipped, since it matters more.
		if (this.texts.secondW[r] + this.texts.separatorW + this.texts.stateW[r] <= room) {
			GuiPaint.text(g, font, this.texts.seconds[r], textX, y + LINE2_Y, GuiPaint.MUTED);
			int sx = textX + this.texts.secondW[r];
			GuiPaint.text(g, font, TreeTexts.SEPARATOR, sx, y + LINE2_Y, GuiPaint.MUTED);
			GuiPaint.text(g, font, this.texts.states[r], sx + this.texts.separatorW, y + LINE2_Y, stateColor);
		} else {
			GuiText.draw(g, font, this.texts.states[r], textX, y + LINE2_Y, room, stateColor);
		}
	}

	private @Nullable ListLayout.Hot hotOf(ListLayout.Kind kind, int line) {
		return this.list.layoutHot(kind, line);
	}

	/** The element the settings panel points at, straight from the packet's carried snapshot. */
	@Nullable EditTarget panelTarget() {
		TabletPanelPayload payload = this.list.panelPayload();
		// No panel payload, or a payload without a snapshot, means nothing is targeted.
		return payload == null || payload.snapshot().isEmpty() ? null
				: payload.snapshot().get().target();
	}

	/** Where an attached row's name starts: past indentation plus the block icon, which a group child does not draw. */
	int attachedNameX(ListLayout.Hot hot, ListTree.Line line) {
		// The icon plus a 2 px gap.
		return this.contentX(hot.x()) + line.depth() * INDENT + INDENT + (line.attachedInGroup() ? 0 : ICON_W + 2);
	}

	/** Whether a row is the element the open settings panel edits, read from the panel packet's snapshot. */
	boolean isTarget(ListTree.Line line, TabletRows.Row row) {
		TabletSnapshot.NodeView node = this.list.snapshot().nodes().get(line.node());
		// Only rows under the chosen node can be the panel's target.
		if (!node.key().equals(this.list.chosen)) return false;
		EditTarget target = this.panelTarget();
		if (target == null) return false;
		return switch (row) {
			// Any attached-kind target matches the attached row; groups and machines also compare
			// ids.
			case TabletRows.Attached ignored -> target.attached();
			case TabletRows.Group group -> target.kind() == EditTarget.Kind.GROUP && target.id() == group.id();
			case TabletRows.Machine machine -> target.kind() == EditTarget.Kind.MACHINE && target.id() == machine.index();
			case TabletRows.More ignored -> false;
		};
	}
}
