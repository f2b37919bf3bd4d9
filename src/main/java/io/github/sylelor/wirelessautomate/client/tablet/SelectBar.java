package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TabletMoveNodesPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Layout and refresh of the list tab's selection bar: select toggle, the
 * multi-select move row, mark-all, paste-marked and clear-lit-highlights.
 * Pure widget management over {@link TabletList}'s state and {@link TabletActions}'
 * mutating senders. Buttons are addressed by fixed index in {@link #buttons},
 * registered in {@link #addButtons} in order {@code [0]=select toggle,
 * [1]=move type, [2]=move network, [3]=move go, [4]=mark-all, [5]=paste,
 * [6]=clear-lit}; {@link #refresh} mutates them in place.
 */
final class SelectBar {
	// The move row's type filter choices, indexed by moveType.
	private static final List<ResourceType> MOVE_TYPES = LoadedTypes.LIST;

	private final TabletLayout layout;
	private final Supplier<TabletSnapshot> snapshot;
	private final NodeText nodes;
	private final TabletActions actions;
	private final TabletList list;

	/** Move filter type: an index into {@link #MOVE_TYPES}, or {@code -1} for
	 * "all types". */
	private int moveType = -1;
	/** Forced destination network; empty means "the active network". */
	private Optional<UUID> moveNetwork = Optional.empty();
	/** The player explicitly chose a network, so the active network stops
	 * being auto-followed. */
	private boolean moveNetworkChosen;

	/** The registered bar widgets, indexed per the class Javadoc. */
	private final List<FlatButton> buttons = new ArrayList<>();
	// last highlight version shown on the clear-lit label; Integer.MIN_VALUE
	// forces the first refresh
	private int litVersion = Integer.MIN_VALUE;
	// "paste marked" label cache: recomputed only when the marks or the
	// button's width change
	private Component pasteText = Component.empty();
	/**
	 * Both start at -1 so the first pasteText call recomputes the label, unless the marks version
	 * and the room both happen to equal -1.
	 */
	private int pasteVersion = -1;
	private int pasteWidth = -1;
	// right edge and widths captured by addButtons(), reused wherever a
	// position depends on the select button's on-screen extent
	private int selectRight;
	/** Left edge of the bar; in grid view the clear-lit button is placed
	 * relative to it. */
	private int base;
	private int clearLitWidth;
	private int selectWidth;
	private int doneWidth;

	SelectBar(TabletLayout layout, Supplier<TabletSnapshot> snapshot, NodeText nodes, TabletActions actions, TabletList list) {
		this.layout = layout;
		this.snapshot = snapshot;
		this.nodes = nodes;
		this.actions = actions;
		this.list = list;
	}

	private TabletSnapshot snapshot() {
		return snapshot.get();
	}

	/** Creates the bar widgets in the index order documented on the class. */
	void addButtons(TabletScreen.Buttons adder, Font font) {
		// Clear first so that calling this again keeps the seven buttons at indices 0..6, which
		// refresh and pasteCenter address by position.
		buttons.clear();
		int x = layout.left;
		int lw = list.splitListWidth();
		base = x + 9;
		// The select toggle is at least 56 px wide, or wider when its label needs it.
		int selectW = Math.max(56, font.width(TabletText.tr("select")) + 10);
		// The "done" width is capped at the select width, so while the toggle is right-anchored it
		// can only shrink leftward, never past its select-mode left edge.
		int doneW = Math.min(selectW, font.width(TabletText.tr("select.done")) + 8);
		// Right-anchored: extra width extends leftward into the unused space.
		selectRight = x + 9 + lw;
		selectWidth = selectW;
		doneWidth = doneW;
		add(adder, new FlatButton(x + 9 + lw - selectW, list.barY(), selectW, 14,
						TabletText.tr("select"),
						(g, b, hov) -> TabletButtons.paintToggle(g, b, hov,
								list.multi() ? TabletText.tr("select.done") : TabletText.tr("select"),
								list.multi()),
						list::toggleMulti)
				.tooltip(() -> TabletText.tr("select.tooltip")));
		// move row: type cycle (36%), network cycle, "Move" — all 14px on the
		// multi-select row
		int cycleW = (lw - 4) * 36 / 100;
		// The type cycle covers -1..size-1, with -1 meaning all types. For example, with 3 types,
		// a shift-click at -1 gives floorMod(-1, 4) - 1 = 2, wrapping to the last type.
		add(adder, new FlatButton(x + 9, list.multiBarY(), cycleW, 14,
						Component.empty(),
						(g, b, hov) -> TabletButtons.paintCycle(g, b, hov, moveTypeText()),
						// shift-click steps back one
						() -> moveType = Math.floorMod(moveType + 1
								+ (Screen.hasShiftDown() ? -1 : 1), MOVE_TYPES.size() + 1) - 1)
				.tooltip(() -> TabletText.tr("move.type.tooltip")));
		add(adder, new FlatButton(x + 9 + cycleW + 2, list.multiBarY(), cycleW, 14,
						Component.empty(),
						(g, b, hov) -> TabletButtons.paintCycle(g, b, hov, nodes.networkName(effectiveMoveNetwork())),
						// shift-click steps back one
						() -> cycleMoveNetwork(Screen.hasShiftDown() ? -1 : 1))
				.tooltip(() -> TabletText.tr("move.network.tooltip")));
		// The Move button takes whatever the two cycles leave. For example, with lw=200 each cycle
		// is 196*36/100 = 70, and Move is 200 - 140 - 4 = 56.
		add(adder, new FlatButton(x + 9 + 2 * cycleW + 4, list.multiBarY(), lw - 2 * cycleW - 4, 14,
						TabletText.tr("move"),
						(g, b, hov) -> TabletButtons.paintPrimary(g, b, hov, TabletText.tr("move")),
						this::moveSelected)
				.tooltip(() -> TabletText.tr("move.marked.tooltip", list.markRows.what())));
		// bar row: mark-all | paste-marked | clear-highlights, with the select
		// toggle on the right edge
		int allW = font.width(TabletText.tr("select.all")) + 8;
		add(adder, new FlatButton(x + 9, list.barY(), allW, 14, TabletText.tr("select.all"),
						(g, b, hov) -> TabletButtons.paintText(g, b, hov, TabletText.tr("select.all")),
						list::selectAll)
				.tooltip(() -> TabletText.tr(list.machineView()
						? "select.all.machines.tooltip" : "select.all.tooltip")));
		// The width subtracts doneW rather than selectW because paste is only visible in
		// multi-select, when the toggle is at its "done" width.
		add(adder, new FlatButton(x + 9 + allW + 2, list.barY(),
						lw - allW - doneW - 4, 14, Component.empty(),
						(g, b, hov) -> TabletButtons.paintClipped(g, b, hov,
								pasteText(b.getWidth() - 8)),
						list.profileActions::pasteSelected)
				.tooltip(() -> snapshot().profile()
						.map(p -> TabletText.tr("list.paste_marked.tooltip", p.sourceName(), list.markRows.what()))
						.orElse(null)));
		// clear-highlights sits immediately left of the select button
		int clearW = clearLitWidth(font);
		clearLitWidth = clearW;
		// This uses selectW rather than doneW because clear-lit is hidden in multi-select, so it
		// only ever sits beside the full-width toggle.
		add(adder, new FlatButton(x + 9 + lw - selectW - 2 - clearW, list.barY(),
						clearW, 14, clearLitText(),
						// the label carries the live highlight count
						(g, b, hov) -> TabletButtons.paintText(g, b, hov, b.getMessage()),
						HighlightRenderer::clear)
				.tooltip(() -> Component.translatable("gui.wirelessautomate.highlight.clear_all.tooltip")));
		// The label was just built from the current count, so record the version to skip a
		// redundant rebuild on the first refresh.
		litVersion = HighlightRenderer.version();
	}

	/** Max-width probe (64) so the button stays stable while the live count
	 * grows. */
	static int clearLitWidth(Font font) {
		// The width is measured with the count 64 rather than the live count.
		return font.width(Component.translatable(
				"gui.wirelessautomate.highlight.clear_all.count", 64)) + 10;
	}

	private static Component clearLitText() {
		return Component.translatable("gui.wirelessautomate.highlight.clear_all.count",
				HighlightRenderer.count());
	}

	private void add(TabletScreen.Buttons adder, FlatButton button) {
		buttons.add(adder.add(TabletScreen.Tab.LIST, button));
	}

	/** Keeps the select button, move row and clear-lit label in sync with list
	 * state. {@code shown} is per-list-mode visibility; grid view
	 * additionally hides the select button. */
	void refresh(boolean shown) {
		// This requires addButtons to have run; buttons.get throws on an empty list.
		FlatButton select = buttons.get(0);
		boolean grid = list.gridView();
		// the toggle takes the "done" width while multi-select is active
		int selectW = list.multi() ? doneWidth : selectWidth;
		// Only touch the widget when the width actually flips, and keep the right edge at
		// selectRight.
		if (select.getWidth() != selectW) {
			select.setWidth(selectW);
			select.setX(selectRight - selectW); // re-anchor the right edge
		}
		select.visible = shown && !grid;
		// Grid view: clear-lit is right-aligned to the list's edge; otherwise
		// it sits left of the select button.
		buttons.get(6).setX(grid ? base + list.listWidth() - clearLitWidth
				: selectRight - selectWidth - 2 - clearLitWidth);
		// Indices 1..4 are the move row and mark-all. They are shown only in multi-select, while
		// paste (5) also needs an armed profile.
		for (int i = 1; i <= 4; i++) {
			buttons.get(i).visible = shown && list.multi();
		}
		// Move needs a non-empty mark set
		buttons.get(3).active = !list.marks.isEmpty();
		// paste-marked: shown in multi-select while a profile is armed, enabled
		// once rows are marked
		FlatButton pasteSelected = buttons.get(5);
		pasteSelected.visible = shown && list.multi() && snapshot().profile().isPresent();
		pasteSelected.active = !list.marks.isEmpty();
		FlatButton clearLit = buttons.get(6);
		// Clear-lit shows only outside multi-select and only while there is something to clear.
		clearLit.visible = shown && !list.multi() && HighlightRenderer.count() > 0;
		// refresh the count label when the highlights change
		if (litVersion != HighlightRenderer.version()) {
			litVersion = HighlightRenderer.version();
			clearLit.setMessage(clearLitText());
		}
	}

	/** Center of the paste button. {@code null} while the button is hidden. */
	int @Nullable [] pasteCenter() {
		// The size check covers calls made before addButtons has registered the paste button.
		FlatButton paste = buttons.size() > 5 ? buttons.get(5) : null;
		return paste != null && paste.visible
				? new int[]{paste.getX() + paste.getWidth() / 2, paste.getY() + paste.getHeight() / 2}
				: null;
	}

	/** Tracks the active network for the move row until the player picks one
	 * explicitly. */
	void onSnapshot(TabletSnapshot s) {
		// Once the player has cycled the network, snapshots no longer overwrite the pick.
		if (!moveNetworkChosen) {
			moveNetwork = s.activeNetwork();
		}
	}

	/** Full label while it fits the bar, else a count, else a short generic
	 * fallback. Cached per marks version and width. */
	private Component pasteText(int room) {
		// Rebuild only when the marks version or the room changes, since measuring text every
		// frame is avoidable.
		int version = list.marks.version();
		if (version != pasteVersion || room != pasteWidth) {
			pasteVersion = version;
			pasteWidth = room;
			Font font = Minecraft.getInstance().font;
			Component full = TabletText.tr("list.paste_marked", list.markRows.what());
			// The short form counts routers plus machines.
			Component count = TabletText.tr("list.paste_marked.short", list.marks.routers() + list.marks.machineCount());
			pasteText = font.width(full) <= room ? full // unchanged when it fits
					: font.width(count) <= room ? count
					: TabletText.tr("list.paste.short"); // short / generic prefix
		}
		return pasteText;
	}

	/** The move row's type cycle label. */
	private Component moveTypeText() {
		return moveType < 0 ? TabletText.tr("move.type.all") : TabletText.typeName(MOVE_TYPES.get(moveType));
	}

	/** The chosen move network, dropped once the snapshot no longer knows it,
	 * so the button never labels an id no lookup can resolve. */
	private Optional<UUID> effectiveMoveNetwork() {
		return moveNetwork.filter(id -> snapshot().network(id).isPresent());
	}

	/** Steps the move row's network cycle by {@code direction} (wrapping
	 * through an extra "no network" slot) and pins the pick so the active
	 * network stops being auto-followed. */
	private void cycleMoveNetwork(int direction) {
		List<TabletSnapshot.NetworkView> networks = snapshot().networks();
		// Start at the extra "no network" slot, at index networks.size(), when nothing is chosen
		// or the chosen id is gone.
		int current = networks.size();
		Optional<UUID> chosen = effectiveMoveNetwork();
		for (int i = 0; i < networks.size(); i++) {
			// The loop does not break, so the last network with a matching id decides the index.
			if (chosen.isPresent() && networks.get(i).id().equals(chosen.get())) {
				current = i;
			}
		}
		// There are networks.size() + 1 slots. For example, with 3 networks from the empty slot
		// (3), +1 gives floorMod(4, 4) = 0, the first network, and -1 gives 2, the last.
		int next = Math.floorMod(current + direction, networks.size() + 1);
		moveNetwork = next == networks.size() ? Optional.empty() : Optional.of(networks.get(next).id());
		// This is pinned even when landing on the empty slot, so the active network is not
		// auto-followed again.
		moveNetworkChosen = true;
	}

	/** Sends the marked nodes to the server (at most 1024), then leaves
	 * select mode. */
	private void moveSelected() {
		// This guard is still needed because the Move button is merely inactive while the set is
		// empty.
		if (list.marks.isEmpty()) {
			return;
		}
		// At most 1024 node keys are listed, while the marks payload is sent alongside.
		actions.moveNodes(list.marks.nodeList(TabletMoveNodesPayload.MAX_NODES), list.marks.payload(),
				moveType < 0 ? Optional.empty() : Optional.of(MOVE_TYPES.get(moveType)),
				effectiveMoveNetwork());
		// Select mode is left even in preview mode, where the send is a no-op.
		list.toggleMulti();
	}
}
