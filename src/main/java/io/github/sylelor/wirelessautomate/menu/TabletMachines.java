package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.IndexRemotes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The block → machine half of one tablet's model (machine mode): the opened blocks, the
 * closed ones, the show-all-here blocks and the mode switch, clamped and persisted.
 *
 * The block list reuses the shared {@code MachineOrder}, keeps its own per-pass row counting
 * against it, and caches the built rows until the set version, the criteria, the marked
 * routers or the index change.
 */
public final class TabletMachines {
	/**
	 * Persisted per tablet. EMPTY stands for "nothing to save".
	 */
	public record Saved(boolean machines, List<ResourceLocation> opened, List<ResourceLocation> closed,
		List<ResourceLocation> showAll) {
		public static final Saved EMPTY = new Saved(false, List.of(), List.of(), List.of());
	}

	/** A machine landing in a lightweight block enumeration, without allocating line objects. */
	interface MachineSink {
		void accept(NodeIndex.Entry router, int machine);
	}

	private final MinecraftServer server;
	private final Set<ResourceLocation> opened = new ObjectLinkedOpenHashSet<>();
	private final Set<ResourceLocation> closed = new ObjectLinkedOpenHashSet<>();
	private final Set<ResourceLocation> showAll = new ObjectLinkedOpenHashSet<>();
	private int setsVersion; // advances on a committed set change; the rows also guard on criteria
	private boolean active;

	// the router pass: marks the routers in view, reused buffers per block rank
	private final BitSet marks = new BitSet();
	private final BitSet pass = new BitSet(); // machine k belongs to this view
	private int[] count = new int[0]; // per block rank
	private int[] routers = new int[0];
	private int[] hidden = new int[0];
	private int[] first = new int[0]; // index k span of the block's passing machines
	private int[] last = new int[0];

	// the built view: valid while the order, its index, the criteria, the set and the marks hold
	@Nullable private MachineOrder builtOrder;
	private int builtIndexVersion;
	@Nullable private TabletSnapshot.Query builtQuery;
	@Nullable private TabletQuery builtFrom;
	private int builtSets = -1;
	private final BitSet builtMarks = new BitSet();
	private List<TabletMachineRows.Row> builtRows = List.of();
	private List<TabletMachineRows.RouterRef> builtRouters = List.of();
	private int[] builtKeys = new int[0];
	private int builtTotalRows;
	private int builtMachines;
	private int builtBlocks;

	TabletMachines(MinecraftServer server) {
		this.server = server;
	}

	public boolean active() { return active; }

	public static final int MAX_BLOCKS = 256;
	static final int FEW = 8;

	/**
	 * Applies one toggle. {@code ROUTERS}/{@code MACHINES} switch the mode; the rest need a
	 * block and an active session, and report whether anything changed.
	 */
	boolean apply(TabletMachinesPayload.Action action, Optional<ResourceLocation> block) {
		// Mode switches always report a change, even when the mode is already set, so setsVersion
		// advances and the rows rebuild.
		boolean done = switch (action) {
			case ROUTERS -> { setActive(false, false); yield true; }
			case MACHINES -> { setActive(true, false); yield true; }
			default -> active && block.isPresent() && applyBlock(action, block.get());
		};
		if (done) setsVersion++;
		return done;
	}

	private boolean applyBlock(TabletMachinesPayload.Action action, ResourceLocation block) {
		return switch (action) {
			case ROUTERS, MACHINES -> false;
			// Open and closed exclude each other: opening removes the block from closed, and
			// closing removes it from opened.
			case OPEN_BLOCK -> { closed.remove(block); yield add(opened, block); }
			case CLOSE_BLOCK -> { opened.remove(block); yield add(closed, block); }
			case SHOW_ALL -> add(showAll, block);
			// Always reports a change, even when the block was not in showAll.
			case SHOW_FEW -> { showAll.remove(block); yield true; }
		};
	}

	/**
	 * True when the block is already present or fits under MAX_BLOCKS. A full set refuses new
	 * blocks.
	 */
	private static boolean add(Set<ResourceLocation> set, ResourceLocation block) {
		return set.contains(block) || set.size() < MAX_BLOCKS && set.add(block);
	}

	/**
	 * No-op when the mode is unchanged. Switching off drops builtOrder so the next page rebuilds
	 * from scratch.
	 */
	private void setActive(boolean on, boolean disconnect) {
		if (on == active) return;
		active = on;
		TabletSample shared = TabletSample.get(server);
		if (on) shared.watchMachines(this);
		else { shared.unwatchMachines(this, disconnect); builtOrder = null; }
	}

	void stop() {
		if (active) TabletSample.get(server).unwatchMachines(this, true);
	}

	Saved save() {
		if (!active && opened.isEmpty() && closed.isEmpty() && showAll.isEmpty()) return Saved.EMPTY;
		return new Saved(active, List.copyOf(opened), List.copyOf(closed), List.copyOf(showAll));
	}

	void restore(Saved saved) {
		restore(opened, saved.opened());
		restore(closed, saved.closed());
		restore(showAll, saved.showAll());
		setActive(saved.machines(), false);
	}

	private static void restore(Set<ResourceLocation> set, List<ResourceLocation> blocks) {
		// Adds on top of the current contents, still capped at MAX_BLOCKS.
		for (ResourceLocation block : blocks) if (set.size() < MAX_BLOCKS) set.add(block);
	}

	// --- machine mode's rows ---------------------------------------------------------------------

	/** Starts a new router pass by clearing the marks. */
	void beginRouters() { marks.clear(); }

	/**
	 * Rank indexes the marks. Only machines of marked routers pass countPassing.
	 */
	void markRouter(int rank) { marks.set(rank); }

	/**
	 * This player's machine rows. Order, membership and row text rebuild only when the set
	 * version, query criteria, marks or the sorted index change; sample-fed status and rates
	 * overlay every read.
	 */
	TabletMachineRows page(TabletSample shared, NodeIndex nodeIndex, TabletQuery query, long now) {
		MachineOrder order = shared.machineOrder(nodeIndex);
		// Kept so forEachInBlock can rebuild with the last query seen.
		builtFrom = query;
		if (order != builtOrder || nodeIndex.version() != builtIndexVersion
			|| !query.query().equals(builtQuery) || setsVersion != builtSets || !marks.equals(builtMarks)) {
			remake(order, nodeIndex, query);
		}
		List<TabletRows.MachineLive> lives = new ArrayList<>(builtKeys.length);
		NetworkSavedData data = NetworkSavedData.get(server); // only attached rows read it
		for (int k : builtKeys) lives.add(live(order, k, shared, data, now));
		return new TabletMachineRows(true, builtRows, builtRouters, List.copyOf(lives),
			builtTotalRows, builtMachines, builtBlocks);
	}

	private void remake(MachineOrder order, NodeIndex nodeIndex, TabletQuery query) {
		rebuild(order, query);
		builtOrder = order;
		builtIndexVersion = nodeIndex.version();
		builtQuery = query.query();
		builtSets = setsVersion;
		builtMarks.clear(); builtMarks.or(marks);
	}

	/** One pass over the whole index: tallies the passing machines per block, then lays rows out. */
	private void rebuild(MachineOrder order, TabletQuery query) {
		int blocks = order.blockCount();
		grow(blocks);
		Arrays.fill(count, 0, blocks, 0);
		Arrays.fill(routers, 0, blocks, 0);
		Arrays.fill(hidden, 0, blocks, 0);

		int machines = countPassing(order, query);

		// blocks default to open only when every block fully opened fits the row budget
		int allOpen = 0, blockCount = 0;
		for (int b = 0; b < blocks; b++) if (count[b] > 0) {
			blockCount++;
			int limit = limit(order.block(b), count[b]);
			allOpen += 1 + limit + (count[b] > limit ? 1 : 0);
		}
		boolean defaultOpen = allOpen <= 256;

		List<TabletMachineRows.Row> rows = new ArrayList<>();
		IntArrayList keys = new IntArrayList();
		Object2IntOpenHashMap<NodeIndex.NodeKey> palette = new Object2IntOpenHashMap<>();
		palette.defaultReturnValue(-1);
		List<TabletMachineRows.RouterRef> refs = new ArrayList<>();
		int totalRows = 0;

		for (int b = 0; b < blocks; b++) {
			if (count[b] == 0) continue;
			ResourceLocation block = order.block(b);
			// An explicit open wins, then an explicit close, then the default.
			boolean open = opened.contains(block) || !closed.contains(block) && defaultOpen;
			int limit = limit(block, count[b]);
			int more = count[b] - limit;
			// totalRows counts every row a full layout would have, including those past the
			// 256-row paint cap.
			totalRows += 1 + (open ? limit + (more > 0 ? 1 : 0) : 0);
			// The header row is painted only while fewer than 256 rows exist. Later blocks still
			// add to totalRows.
			if (rows.size() >= 256) continue; // keep counting for the totals, stop painting
			rows.add(new TabletMachineRows.Block(block, count[b], routers[b], !open,
				showAll.contains(block), hidden[b]));
			if (!open) continue;
			// walk this block's own span of passing machines
			int k = pass.nextSetBit(first[b]), shown = 0;
			while (k >= 0 && k <= last[b] && shown < limit && rows.size() < 256) {
				rows.add(machineRow(order, k, palette, refs));
				keys.add(k);
				shown++;
				k = pass.nextSetBit(k + 1);
			}
			if (more > 0 && rows.size() < 256) rows.add(new TabletMachineRows.More(block, more));
		}

		builtRows = List.copyOf(rows);
		builtRouters = List.copyOf(refs);
		builtKeys = keys.toIntArray();
		builtTotalRows = totalRows;
		builtMachines = machines;
		builtBlocks = blockCount;
	}

	/** Counts the passing machines per block into the reused buffers. */
	private int countPassing(MachineOrder order, TabletQuery query) {
		// Only indexes below blocks were zeroed by rebuild. Counts are valid up to blockCount.
		pass.clear();
		query.beginMachines();
		int machines = 0, previousBlock = -1, previousRouter = -1;
		for (int k = 0, n = order.size(); k < n; k++) {
			int r = order.routerRank(k);
			if (!marks.get(r)) continue;
			NodeIndex.Entry entry = order.router(k);
			int m = order.machine(k);
			int b = order.blockRank(k);
			ResourceLocation block = order.block(b);
			IndexRemotes remotes = entry.remotes();
			// m == -1 is the router's attached machine. Any other value indexes its remote list.
			boolean attached = m == -1;
			int roles = attached ? entry.attachedRoles() : remotes.machineRoles(m);
			long nets = attached ? entry.attachedNets() : remotes.machineNets(m);
			if (!query.matchesMachine(entry, block, roles, nets, attached ? entry.attachedLabel() : remotes.label(m))) continue;
			pass.set(k);
			// The first passing k of a block sets first[b]. Every passing k moves last[b].
			if (count[b]++ == 0) first[b] = k;
			last[b] = k;
			// A router counts once per run of consecutive passing entries with the same block and
			// router. Its hidden machines are added once per such run.
			if (b != previousBlock || r != previousRouter) {
				routers[b]++;
				hidden[b] += hiddenIn(remotes, block);
				previousBlock = b;
				previousRouter = r;
			}
			machines++;
		}
		return machines;
	}

	/**
	 * Feeds up to {@code max} passing machines of one block, in the order the wall paints them, to
	 * a consumer. The open state is irrelevant, so a closed block feeds its machines too. The
	 * pass re-runs only when the order or the index changed since the last build.
	 */
	int forEachInBlock(ResourceLocation block, int max, MachineSink sink) {
		// Feeds nothing until machine mode is active and a page has been built.
		if (!active || builtOrder == null || builtFrom == null) return 0;
		NodeIndex nodeIndex = NodeIndex.get(server);
		MachineOrder fresh = TabletSample.get(server).machineOrder(nodeIndex);
		// Only a new order or index forces a rebuild here. Set and mark changes wait for the next
		// page.
		if (fresh != builtOrder || nodeIndex.version() != builtIndexVersion) remake(fresh, nodeIndex, builtFrom);
		MachineOrder order = builtOrder;
		for (int b = 0, n = Math.min(order.blockCount(), count.length); b < n; b++) {
			if (count[b] == 0 || !order.block(b).equals(block)) continue;
			int sent = 0;
			for (int k = pass.nextSetBit(first[b]); k >= 0 && k <= last[b] && sent < max; k = pass.nextSetBit(k + 1)) {
				NodeIndex.Entry router = order.router(k);
				int m = order.machine(k);
				// a remote machine must really belong to a group of this block
				if (m == -1 || inBlock(router.remotes(), m, block)) {
					sink.accept(router, m);
					sent++;
				}
			}
			return sent;
		}
		return 0;
	}

	/** Whether machine {@code m}'s group resolves to {@code block} (by group id, never by name). */
	private static boolean inBlock(IndexRemotes remotes, int m, ResourceLocation block) {
		// Out-of-range indexes never match.
		if (m < 0 || m >= remotes.size()) return false;
		int g = remotes.groupIndex(remotes.group(m));
		return g >= 0 && remotes.groupBlock(g).equals(block);
	}

	private int limit(ResourceLocation block, int machines) {
		return showAll.contains(block) ? machines : Math.min(machines, FEW);
	}

	/**
	 * The machines of this block's groups that the capped remote list does not store; zero
	 * when the list holds every machine.
	 */
	private static int hiddenIn(IndexRemotes remotes, ResourceLocation block) {
		// Nothing is hidden when the stored list already holds the total. Otherwise hidden = group
		// machines − stored: a group of 10 with 6 stored hides 4.
		if (remotes.total() <= remotes.size()) return 0;
		int hiddenHere = 0;
		for (int g = 0, groups = remotes.groupCount(); g < groups; g++) {
			if (!remotes.groupBlock(g).equals(block)) continue;
			int stored = 0;
			for (int i = 0, n = remotes.size(); i < n; i++) if (remotes.group(i) == remotes.groupId(g)) stored++;
			hiddenHere += remotes.groupMachines(g) - stored;
		}
		return hiddenHere;
	}

	private static TabletMachineRows.Machine machineRow(MachineOrder order, int k,
		Object2IntOpenHashMap<NodeIndex.NodeKey> palette, List<TabletMachineRows.RouterRef> refs) {
		NodeIndex.Entry entry = order.router(k);
		NodeIndex.NodeKey key = entry.key();
		// Each router gets one RouterRef per build. Machine rows refer to it by its index in refs.
		int ref = palette.getInt(key);
		if (ref < 0) {
			ref = refs.size();
			palette.put(key, ref);
			refs.add(new TabletMachineRows.RouterRef(key, clip(entry.name()), entry.tier()));
		}
		int m = order.machine(k);
		if (m == -1) {
			// the attached row: keyed by the machine pos (block entity when loaded, the node's own otherwise)
			RouterBlockEntity router = entry.router();
			// Uses the block entity's machine pos while loaded, otherwise the node key's pos.
			long pos = router != null ? router.machinePos().asLong() : key.pos().asLong();
			return new TabletMachineRows.Machine(ref, true, -1, 0, pos, clip(entry.attachedLabel()), false);
		}
		IndexRemotes remotes = entry.remotes();
		return new TabletMachineRows.Machine(ref, false, m, numberInGroup(remotes, m),
			remotes.pos(m), clip(remotes.label(m)), remotes.hasException(m));
	}

	/** The machine's 1-based number among the stored machines of its group. */
	private static int numberInGroup(IndexRemotes remotes, int m) {
		int group = remotes.group(m), number = 0;
		// Counts stored machines of the same group up to and including m. With groups [A, B, A,
		// A], m = 3 gives 3.
		for (int i = 0; i <= m; i++) if (remotes.group(i) == group) number++;
		return number;
	}

	/**
	 * The live status and rates of one machine row. Remotes are measured by the shared machine
	 * sample; the attached row reads the node status and then the node's sample.
	 */
	private static TabletRows.MachineLive live(MachineOrder order, int k, TabletSample shared, NetworkSavedData data, long now) {
		NodeIndex.Entry entry = order.router(k);
		NodeIndex.NodeKey key = entry.key();
		RouterBlockEntity router = entry.router();
		int m = order.machine(k);
		// Remote rows go through the shared sample, which caches per round and handles an unloaded
		// router.
		if (m != -1) return shared.machines().live(router, key, m, entry.remotes().pos(m), now);
		if (router == null) return TabletRows.MachineLive.still(TabletRows.MachineStatus.UNLOADED);
		// the router's own column is the node's block, so no network and paused come first
		switch (TabletNodes.status(entry, true, 0, false, data)) {
			case NO_NETWORK -> { return TabletRows.MachineLive.still(TabletRows.MachineStatus.NO_NETWORK); }
			case PAUSED -> { return TabletRows.MachineLive.still(TabletRows.MachineStatus.PAUSED); }
			default -> {}
		}
		TabletRows.MachineStatus status = shared.active(key) ? TabletRows.MachineStatus.MOVING
			: shared.full(key) ? TabletRows.MachineStatus.FULL : TabletRows.MachineStatus.SLEEPING;
		long[] rates = shared.rates(key);
		if (rates == null) return TabletRows.MachineLive.still(status);
		// the node's rates fill the second half (n..2n-1) of the row's rate array
		long[] both = new long[2 * TYPES.length];
		System.arraycopy(rates, 0, both, TYPES.length, TYPES.length);
		return new TabletRows.MachineLive(status, both);
	}

	private static final ResourceType[] TYPES = ResourceType.values();

	private static String clip(String text) {
		// Labels are cut to 64 characters.
		return text.length() > 64 ? text.substring(0, 64) : text;
	}

	/**
	 * Buffers only grow. Fresh arrays start zeroed, and reused ones are cleared by rebuild over
	 * 0..blocks.
	 */
	private void grow(int blocks) {
		if (count.length < blocks) {
			count = new int[blocks]; routers = new int[blocks]; hidden = new int[blocks];
			first = new int[blocks]; last = new int[blocks];
		}
	}

	public int blockCountForTests() { return opened.size() + closed.size() + showAll.size(); }
	public boolean orderExistsForTests() { return TabletSample.get(server).hasMachineOrder(); }
}
