package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The cache the tablet list's tree rows are drawn from — every per-row {@link net.minecraft.network.chat.Component} and
 * its measured width, plus machine state text, rates and colors — built once per rows record instead of per painted
 * frame.
 */
final class TreeTexts {
	/** The separator between parts of a row's second line. */
	static final Component SEPARATOR = Component.literal(" · ");

	/** The list's shared machine names and block icons. */
	private final ListTexts texts;

	/** Rows the caches below are built for; a fresh snapshot carries a fresh rows record, so identity starts a rebuild. */
	@Nullable
	private TabletRows built;

	/** The row contents, built alongside the snapshot and painted every frame. */
	Component[] names = new Component[0];
	int[] nameW = new int[0];
	Component[] seconds = new Component[0];
	int[] secondW = new int[0];
	Component[] states = new Component[0];
	int[] stateW = new int[0];
	Component[] rates = new Component[0];
	int[] rateW = new int[0];

	/** Each machine row's live state, indexed by row — the dot and state colors read here. */
	TabletRows.MachineLive[] lives = new TabletRows.MachineLive[0];

	/** Each machine's 1-based position within its group — the fallback label number. */
	int[] numbers = new int[0];

	/** Each attached row's own block icon. */
	ItemStack[] icons = new ItemStack[0];

	/** The "show fewer" link of a group's show-all override. */
	Component less = Component.empty();
	int lessW;

	/** The exception badge of a machine or attached row. */
	Component badge = Component.empty();
	int badgeW;

	/** Measured width of {@link #SEPARATOR}. */
	int separatorW;

	TreeTexts(ListTexts texts) {
		this.texts = texts;
	}

	/** Rebuilds the caches above for a fresh rows record; does nothing while the rows are unchanged. */
	void prepare(Font font, TabletSnapshot snapshot, ListTree tree) {
		TabletRows rows = snapshot.rows();
		// This is an identity check: a new rows record always triggers a rebuild, even if equal in
		// content.
		if (rows == this.built) return;
		this.built = rows;

		int n = rows.rows().size();
		this.names = new Component[n];
		this.nameW = new int[n];
		this.seconds = new Component[n];
		this.secondW = new int[n];
		this.states = new Component[n];
		this.stateW = new int[n];
		this.rates = new Component[n];
		this.rateW = new int[n];
		this.lives = new TabletRows.MachineLive[n];
		this.icons = new ItemStack[n];
		// Every slot holds a stack, so rows that draw no icon still read a non-null value.
		Arrays.fill(this.icons, ItemStack.EMPTY);
		this.numbers = new int[n];
		// Shared texts are re-measured on every rebuild along with the rows.
		this.separatorW = font.width(SEPARATOR);
		this.less = TabletText.tr("tree.show_few");
		this.lessW = font.width(this.less);
		this.badge = Component.translatable("gui.wirelessautomate.router.range.machine.exception");
		this.badgeW = font.width(this.badge);

		List<TabletSnapshot.NodeView> nodes = snapshot.nodes();
		// rows.lives() holds one entry per machine row, in row order. If the list is shorter, the
		// remaining machines get null.
		int live = 0;
		// Machine numbers restart at 1 after each group row.
		int number = 0;
		for (int r = 0; r < n; r++) {
			TabletRows.Row row = rows.rows().get(r);
			boolean inGroup = tree.attachedInGroup(r);
			// Defaults are empty, so unused parts measure 0 wide and the painters skip them.
			this.seconds[r] = Component.empty();
			this.states[r] = Component.empty();
			this.rates[r] = Component.empty();
			switch (row) {
				// This guarded case has to precede the unguarded Attached case, which would
				// otherwise dominate it.
				case TabletRows.Attached attached when inGroup -> this.attachedInGroup(r, nodes.get(attached.parent()), attached);
				case TabletRows.Attached attached -> {
					TabletSnapshot.NodeView node = nodes.get(attached.parent());
					// An empty label falls back to the machine's name.
					this.names[r] = node.attachedLabel().isEmpty()
							? Component.literal(this.texts.machineName(node.machine()))
							: Component.literal(node.attachedLabel());
					this.icons[r] = this.texts.blockIcon(node.machine());
					Component block = Component.literal(this.texts.machineName(node.machine()));
					this.seconds[r] = attached.side()
							.map(side -> TabletText.tr("tree.attached.detail", block,
									Component.translatable("gui.wirelessautomate.router.face." + side.getSerializedName())))
							.orElse(TabletText.tr("tree.attached.block", block));
				}
				case TabletRows.Group group -> {
					number = 0;
					String name = group.name().isEmpty() ? this.texts.machineName(group.block()) : group.name();
					this.names[r] = Component.translatable("gui.wirelessautomate.router.range.group.count", name, group.total());
					// No exceptions means an empty second line, which keeps the group row 12 px
					// tall unless show-all is on.
					this.seconds[r] = group.exceptions() == 0 ? Component.empty() :
							Component.translatable("gui.wirelessautomate.router.range.group.exceptions" +
									(group.exceptions() == 1 ? ".one" : ""), group.exceptions());
				}
				case TabletRows.Machine machine -> {
					number++;
					this.numbers[r] = number;
					// An unlabeled machine is named by its number in the group, for example "#3".
					this.names[r] = Component.literal(machine.label().isEmpty() ? "#" + number : machine.label());
					// The position is stored packed as a long and unpacked here for display.
					BlockPos pos = BlockPos.of(machine.pos());
					this.seconds[r] = Component.literal(pos.getX() + " " + pos.getY() + " " + pos.getZ());
					TabletRows.MachineLive state = live < rows.lives().size() ? rows.lives().get(live) : null;
					live++;
					this.lives[r] = state;
					if (state != null) {
						this.states[r] = stateText(state.status());
						// State and rate texts exist only when the machine has a live entry.
						this.rates[r] = rateText(state);
					}
				}
				case TabletRows.More more -> this.names[r] = TabletText.tr("tree.more", more.hidden());
			}
			// Widths are measured once here and read every frame.
			this.nameW[r] = font.width(this.names[r]);
			this.secondW[r] = font.width(this.seconds[r]);
			this.stateW[r] = font.width(this.states[r]);
			this.rateW[r] = font.width(this.rates[r]);
		}
	}

	private void attachedInGroup(int r, TabletSnapshot.NodeView node, TabletRows.Attached attached) {
		this.names[r] = node.attachedLabel().isEmpty()
				? Component.translatable("gui.wirelessautomate.router.range.attached.row")
				: Component.literal(node.attachedLabel());
		this.seconds[r] = attached.side()
				.map(side -> TabletText.tr("tree.attached.side",
						Component.translatable("gui.wirelessautomate.router.face." + side.getSerializedName())))
				.orElse(Component.literal(this.texts.machineName(node.machine())));
	}

	/** A machine state's short text, from the {@code tree.state.*} lang keys. */
	static Component stateText(TabletRows.MachineStatus status) {
		// Locale.ROOT keeps the lowercase key independent of the user's locale.
		return TabletText.tr("tree.state." + status.name().toLowerCase(Locale.ROOT));
	}

	/** A machine status' label color. */
	static int stateColor(TabletRows.MachineStatus status) {
		return switch (status) {
			case MOVING -> GuiPaint.OK;
			case FULL, UNLOADED, NO_UPGRADE -> GuiPaint.WARN;
			case SLEEPING, OUT_OF_RANGE, OVER_LIMIT -> GuiPaint.MUTED;
			case REPLACED -> GuiPaint.BRASS;
			case MISSING, NO_NETWORK -> GuiPaint.DANGER;
			case PAUSED -> GuiPaint.PAUSED;
		};
	}

	/** The state dot's color — the status color, except that an unloaded machine's dot is muted. */
	static int dotColor(TabletRows.MachineStatus status) {
		// This differs from stateColor only for UNLOADED, which is muted here instead of a warning
		// color.
		return switch (status) {
			case MOVING -> GuiPaint.OK;
			case FULL, NO_UPGRADE -> GuiPaint.WARN;
			case UNLOADED, SLEEPING, OUT_OF_RANGE, OVER_LIMIT -> GuiPaint.MUTED;
			case REPLACED -> GuiPaint.BRASS;
			case MISSING, NO_NETWORK -> GuiPaint.DANGER;
			case PAUSED -> GuiPaint.PAUSED;
		};
	}

	/**
	 * The compact received/given rate line, one colored segment per non-zero rate; empty while nothing moves. Item rates
	 * are abbreviated.
	 */
	static Component rateText(TabletRows.MachineLive live) {
		MutableComponent text = Component.empty();
		for (ResourceType type : LoadedTypes.LIST) {
			appendRate(text, "↓", type, live.received(type));
			appendRate(text, "↑", type, live.given(type));
		}
		return text;
	}

	private static void appendRate(MutableComponent text, String arrow, ResourceType type, long value) {
		// Zero rates are skipped, so a machine that moves nothing gets an empty text.
		if (value == 0) return;
		// A space separates segments, with none before the first.
		if (!text.getSiblings().isEmpty()) text.append(" ");
		// Item rates are abbreviated with a "/s" suffix. Other types are formatted by
		// ResourceStyle.
		Component amount = type == ResourceType.ITEM
				? Component.literal(RateFormat.abbreviate(value) + "/s")
				: ResourceStyle.rate(type, value);
		text.append(Component.literal(arrow).append(amount).withColor(ResourceStyle.color(type)));
	}

	/** Per-type received/given rates as tooltip lines. */
	static Component rateTooltip(TabletRows.MachineLive live) {
		MutableComponent text = Component.empty();
		for (ResourceType type : LoadedTypes.LIST) {
			long received = live.received(type);
			long given = live.given(type);
			// Each line is preceded by a newline, so a non-empty result starts with one.
			if (received != 0) text.append("\n").append(TabletText.tr("tree.received",
					ResourceStyle.rate(type, received)).copy().withColor(ResourceStyle.color(type)));
			if (given != 0) text.append("\n").append(TabletText.tr("tree.given",
					ResourceStyle.rate(type, given)).copy().withColor(ResourceStyle.color(type)));
		}
		return text;
	}
}
