/*
 * Works out the checkbox state of each tablet list row and toggles marks when a row is clicked, in
 * both the router tree and the machine tab. Both views read rows from the list's current snapshot
 * and pass them to ListMarks, together with context: the group that owns a tree line, or the block
 * that owns a machine row. That context is kept in two caches, groupLine and blockOf. Each cache
 * is rebuilt only when the tree or the machine page object changes identity, so every query calls
 * tree() or page() first.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.menu.TabletMarks;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletTree;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

final class MarkRows {
	private final TabletList list;
	@Nullable
	private ListTree treeFor;
	/**
	 * groupLine[i] holds the index of the group line that owns line i, or -1 when line i is not a
	 * group member.
	 */
	private int[] groupLine = new int[0];
	@Nullable
	private TabletMachineRows pageFor;
	/**
	 * blockOf[i] holds the block that row i falls under, or null for rows before any Block or More
	 * row.
	 */
	private ResourceLocation[] blockOf = new ResourceLocation[0];

	MarkRows(TabletList list) {
		this.list = list;
	}

	private ListMarks marks() {
		return list.marks;
	}

	/**
	 * Rebuilds groupLine in one pass. A GROUP line opens a group, member lines take it, MORE lines
	 * keep it open, and any other line closes it. For example, kinds [GROUP, MACHINE, MORE,
	 * MACHINE, NODE] give [-1, 0, -1, 0, -1].
	 */
	private ListTree tree() {
		var tree = list.model.tree();
		if (tree != treeFor) {
			treeFor = tree;
			var lines = tree.lines();
			groupLine = new int[lines.size()];
			var group = -1;
			for (var i = 0; i < lines.size(); i++) {
				var kind = lines.get(i).kind();
				var member = kind == ListTree.Kind.MACHINE || lines.get(i).attachedInGroup();
				if (kind == ListTree.Kind.GROUP) {
					group = i;
				} else if (!member && kind != ListTree.Kind.MORE) {
					group = -1;
				}
				groupLine[i] = member ? group : -1;
			}
		}
		return tree;
	}

	private NodeIndex.NodeKey nodeOf(ListTree.Line line) {
		return list.snapshot().nodes().get(line.node()).key();
	}

	@Nullable
	private TabletTree.GroupKey groupKey(ListTree.Line groupLineOf) {
		return list.model.row(groupLineOf) instanceof TabletRows.Group group
				? new TabletTree.GroupKey(nodeOf(groupLineOf), group.id())
				: null;
	}

	/**
	 * Collects only the unbroken run of lines right after the group line whose groupLine equals
	 * group. The run stops at the first line with another value, which includes a MORE line
	 * because it stores -1.
	 */
	private List<TabletMarks.MachineKey> machinesUnder(int group) {
		var lines = tree().lines();
		List<TabletMarks.MachineKey> keys = new ArrayList<>();
		for (var i = group + 1; i < lines.size() && groupLine[i] == group; i++)
			switch (list.model.row(lines.get(i))) {
				case TabletRows.Machine machine -> keys.add(new TabletMarks.MachineKey(nodeOf(lines.get(i)), machine.pos()));
				case TabletRows.Attached attached -> keys.add(TabletMarks.MachineKey.attached(nodeOf(lines.get(i))));
				default -> {
				}
			}
		return keys;
	}

	/**
	 * A group's box comes straight from ListMarks, so it can be PART. A machine or attached row is
	 * only ALL or NONE, depending on whether it is marked directly or through its owning group.
	 */
	ListMarks.Box treeBox(int line) {
		var tree = tree();
		var at = tree.lines().get(line);
		return switch (list.model.row(at)) {
			case TabletRows.Group group -> marks().group(new TabletTree.GroupKey(nodeOf(at), group.id()));
			case TabletRows.Machine machine -> {
				var g = groupLine[line];
				var key = g < 0 ? null : groupKey(tree.lines().get(g));
				yield marks().machine(new TabletMarks.MachineKey(nodeOf(at), machine.pos()), key, null)
						? ListMarks.Box.ALL : ListMarks.Box.NONE;
			}
			case TabletRows.Attached attached -> {
				var g = groupLine[line];
				var key = g < 0 ? null : groupKey(tree.lines().get(g));
				yield marks().machine(TabletMarks.MachineKey.attached(nodeOf(at)), key, null)
						? ListMarks.Box.ALL : ListMarks.Box.NONE;
			}
			case TabletRows.More more -> ListMarks.Box.NONE;
		};
	}

	ListMarks.Box node(NodeIndex.NodeKey key) {
		return marks().node(key);
	}

	/**
	 * Toggling a machine inside a group passes the group's key and its sibling machines, so
	 * ListMarks can move between a whole-group mark and single-machine marks. Clicking a MORE row
	 * does nothing.
	 */
	void clickTree(int line) {
		var tree = tree();
		var at = tree.lines().get(line);
		switch (list.model.row(at)) {
			case TabletRows.Group group -> marks()
					.toggleGroup(new TabletTree.GroupKey(nodeOf(at), group.id()), group.total(), machinesUnder(line));
			case TabletRows.Machine machine -> {
				var g = groupLine[line];
				marks().toggleMachine(new TabletMarks.MachineKey(nodeOf(at), machine.pos()),
						g < 0 ? null : groupKey(tree.lines().get(g)), null, g < 0 ? List.of() : machinesUnder(g));
			}
			case TabletRows.Attached attached -> {
				var g = groupLine[line];
				marks().toggleMachine(TabletMarks.MachineKey.attached(nodeOf(at)),
						g < 0 ? null : groupKey(tree.lines().get(g)), null, g < 0 ? List.of() : machinesUnder(g));
			}
			case TabletRows.More more -> {
			}
		}
	}

	/**
	 * Carries the most recent Block or More row's block down to the Machine rows that follow it.
	 */
	private TabletMachineRows page() {
		var page = list.snapshot().machineRows();
		if (page != pageFor) {
			pageFor = page;
			var rows = page.rows();
			blockOf = new ResourceLocation[rows.size()];
			ResourceLocation block = null;
			for (var i = 0; i < rows.size(); i++) {
				switch (rows.get(i)) {
					case TabletMachineRows.Block header -> block = header.block();
					case TabletMachineRows.More more -> block = more.block();
					case TabletMachineRows.Machine machine -> {
					}
				}
				blockOf[i] = block;
			}
		}
		return page;
	}

	/**
	 * machine.router() is an index into page.routers(). An attached machine is keyed by its router
	 * alone, not by a position.
	 */
	private TabletMarks.MachineKey machineKey(TabletMachineRows page, TabletMachineRows.Machine machine) {
		var router = page.routers().get(machine.router()).key();
		return machine.attached()
				? TabletMarks.MachineKey.attached(router)
				: new TabletMarks.MachineKey(router, machine.pos());
	}

	/**
	 * Scans every row on the page, so machines under a block are found even when they are not
	 * contiguous.
	 */
	private List<TabletMarks.MachineKey> machinesOfBlock(TabletMachineRows page, ResourceLocation block) {
		List<TabletMarks.MachineKey> keys = new ArrayList<>();
		for (var i = 0; i < page.rows().size(); i++)
			if (block.equals(blockOf[i])
					&& page.rows().get(i) instanceof TabletMachineRows.Machine machine) {
				keys.add(machineKey(page, machine));
			}
		return keys;
	}

	ListMarks.Box machineBox(int row) {
		var page = page();
		return switch (page.rows().get(row)) {
			case TabletMachineRows.Block block -> marks().block(block.block());
			case TabletMachineRows.Machine machine -> marks()
					.machine(machineKey(page, machine), null, blockOf[row])
					? ListMarks.Box.ALL : ListMarks.Box.NONE;
			case TabletMachineRows.More more -> ListMarks.Box.NONE;
		};
	}

	void clickMachine(int row) {
		var page = page();
		switch (page.rows().get(row)) {
			case TabletMachineRows.Block block -> marks()
					.toggleBlock(block.block(), block.machines(), machinesOfBlock(page, block.block()));
			case TabletMachineRows.Machine machine -> marks().toggleMachine(machineKey(page, machine),
					null, blockOf[row], machinesOfBlock(page, blockOf[row]));
			case TabletMachineRows.More more -> {
			}
		}
	}

	/**
	 * Select or clear every router; in the machine tab, every listed block instead.
	 */
	void selectAll() {
		if (!list.machineView()) {
			var all = list.snapshot().nodes().stream().map(TabletSnapshot.NodeView::key).toList();
			if (marks().nodes().containsAll(all))
				marks().removeNodes(all);
			else
				marks().addNodes(all);
			return;
		}
		Map<ResourceLocation, Integer> blocks = new LinkedHashMap<>();
		for (var row : page().rows())
			if (row instanceof TabletMachineRows.Block block) {
				blocks.put(block.block(), block.machines());
			}
		marks().toggleBlocks(blocks);
	}

	/**
	 * PART draws an unchecked box with a 9x9 outline and a 5x1 dash across its middle, from x+2 to
	 * x+7 on row y+4.
	 */
	static void paint(GuiGraphics g, int x, int y, ListMarks.Box box) {
		GuiPaint.checkbox(g, x, y, box == ListMarks.Box.ALL, GuiPaint.ACCENT);
		if (box == ListMarks.Box.PART) {
			GuiPaint.outline(g, x, y, 9, 9, GuiPaint.ACCENT);
			g.fill(x + 2, y + 4, x + 7, y + 5, GuiPaint.ACCENT);
		}
	}

	/**
	 * With both counts above zero, both phrases are joined. Otherwise the machine phrase is used
	 * when any machines are marked, and the router phrase is used even when it counts zero.
	 */
	Component what() {
		var routers = marks().routers();
		var machines = marks().machineCount();
		var r = TabletText.plural("marks.routers", routers);
		var m = TabletText.plural("marks.machines", machines);
		if (routers > 0 && machines > 0) {
			return TabletText.tr("marks.join", r, m);
		}
		return machines > 0 ? m : r;
	}
}
