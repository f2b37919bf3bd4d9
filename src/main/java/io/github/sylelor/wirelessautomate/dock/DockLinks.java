package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.item.tuner.ConfiguratorTuner;
import io.github.sylelor.wirelessautomate.item.tuner.TunerProbe;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Linker actions for pattern docks: choosing a dock side, and linking or
/// unlinking machines on that side.
///
/// A machine is refused when it is protected, not a machine, a router or a
/// dock, a different block than the one the side already serves, already on
/// another side or another dock, out of the dock's radius, or over the tier's
/// machine cap. The first machine linked to an empty side tunes the side's
/// profile.
public final class DockLinks {
	private static final String KEY = "item.wirelessautomate.linker.dock.";
	private static final String RANGE_KEY = "item.wirelessautomate.linker.";
	/**
	 * Cached because values() returns a new array on each call.
	 */
	private static final Direction[] DIRECTIONS = Direction.values();

	private DockLinks() {}

	/// What the public actions answer.
	public enum Status {
		CHOSEN,
		RELEASED,
		LINKED,
		UNLINKED,
		SAME_BLOCK_DONE,
		SAME_BLOCK_UNLINKED,
		DOCK_MISSING,
		REFUSED
	}

	/// Why a machine was not linked; each case has its own action-bar message.
	public enum Refusal {
		NONE,
		PROTECTED,
		/// Not a machine, or in an unloaded chunk.
		NOT_A_MACHINE,
		/// A router block.
		ROUTER,
		/// A dock block.
		DOCK,
		/// A different block than the one the side already serves.
		OTHER_BLOCK,
		/// Already linked to another side of this dock.
		OTHER_SIDE,
		/// It already belongs to another dock.
		OTHER_DOCK,
		OUT_OF_RANGE,
		LIMIT
	}

	/// Outcome of a linker action, with the counts that go with it.
	public record Result(Status status, Refusal refusal, int linked, int already, int overLimit, int protectedCount,
			int otherDock, int unloadedChunks) {
		/**
		 * Every count is zero. Only status-bearing results are built here.
		 */
		static Result of(Status status) {
			return new Result(status, Refusal.NONE, 0, 0, 0, 0, 0, 0);
		}

		static Result refused(Refusal refusal) {
			return new Result(Status.REFUSED, refusal, 0, 0, 0, 0, 0, 0);
		}
	}

	/// The linker's chosen pattern dock, with the dimension re‑checked.
	@Nullable
	public static PatternDockBlockEntity chosen(ServerPlayer player, ItemStack stack) {
		DockChoice choice = LinkerItem.dock(stack);
		// Compare dimensions before looking anything up. Otherwise a dock chosen in another
		// dimension would resolve to whatever block sits at the same coordinates in the player's
		// level.
		if (choice == null || !choice.pos().dimension().equals(player.level().dimension())) {
			return null;
		}
		ServerLevel level = player.serverLevel();
		BlockPos pos = choice.pos().pos();
		// An unloaded dock counts as missing. The lookup below runs only for loaded positions.
		if (!level.isLoaded(pos)) {
			return null;
		}
		// A block entity that has been removed but is still returned is treated as no dock.
		return level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock && !dock.isRemoved()
				? dock : null;
	}

	/// Right‑click with the linker on the docking block: stores the side, or
	/// releases it if it is the side already chosen. Choosing a side clears the
	/// linker's router and TV selections.
	public static Result choose(ServerPlayer player, ItemStack stack, PatternDockBlockEntity dock, int side) {
		DockChoice current = LinkerItem.dock(stack);
		GlobalPos here = GlobalPos.of(player.level().dimension(), dock.getBlockPos());
		// The selection is released only when both the side and the dock position match. The same
		// side index on a different dock selects that dock instead.
		if (current != null && current.side() == side && current.pos().equals(here)) {
			LinkerItem.setDock(stack, null);
			player.displayClientMessage(Component.translatable(KEY + "released",
					dockName(dock), sideName(side)), true);
			return Result.of(Status.RELEASED);
		}

		// choosing a side needs edit rights on the dock, as linking does
		if (!RangeLinks.mayEdit(player, dock.getBlockPos())) {
			return refuse(player, Result.refused(Refusal.PROTECTED), dock, side, null, 0);
		}
		LinkerItem.setDock(stack, new DockChoice(here, side));
		// A linker holds one kind of selection at a time, so the router and TV choices are dropped
		// here.
		LinkerItem.setRouter(stack, null);
		LinkerItem.setTv(stack, null);
		player.displayClientMessage(chosenText(dock, side), true);
		DockReachSync.send(player, dock, 0);
		return Result.of(Status.CHOSEN);
	}

	/// The "side selected" action bar: dock, side, the side's block and the
	/// machine count against the cap.
	public static Component chosenText(PatternDockBlockEntity dock, int side) {
		DockSide entry = dock.side(side);
		net.minecraft.resources.ResourceLocation blockId = entry == null ? null : entry.block();
		Component block = blockId == null ? Component.translatable(KEY + "free")
				: RouterBlock.machineName(BuiltInRegistries.BLOCK.get(blockId));
		return Component.translatable(KEY + "chosen",
				dockName(dock), sideName(side), block, dock.activeCount(), max(dock));
	}

	/// Shows the chosen side again, or why there is none.
	public static void showChosen(ServerPlayer player, ItemStack stack) {
		DockChoice choice = LinkerItem.dock(stack);
		PatternDockBlockEntity dock = chosen(player, stack);
		if (choice == null || dock == null) {
			missing(player, stack);
			return;
		}
		player.displayClientMessage(chosenText(dock, choice.side()), true);
	}

	/// Pitch of the sound played on a new link.
	private static final float DOCK_PING = 1.4f;

	/// The click on a machine with the chosen side: unlinks it if it is already
	/// on that side, otherwise links it unless refused.
	public static Result toggle(ServerPlayer player, ItemStack stack, BlockPos pos) {
		DockChoice choice = LinkerItem.dock(stack);
		PatternDockBlockEntity dock = chosen(player, stack);
		if (choice == null || dock == null) {
			return missing(player, stack);
		}
		int side = choice.side();
		ServerLevel level = player.serverLevel();
		// Linking changes both ends, so the player needs edit rights on both the machine and the
		// dock.
		if (!RangeLinks.mayEdit(player, pos) || !RangeLinks.mayEdit(player, dock.getBlockPos())) {
			return refuse(player, Result.refused(Refusal.PROTECTED), dock, side, pos, 0);
		}

		// The unlink path runs before any refusal. A machine already on this side can always be
		// removed, even when it is out of range or the dock is over its cap. A machine on another
		// side falls through and is refused as OTHER_SIDE.
		DockMachine owned = dock.machineAt(pos);
		if (owned != null && owned.side() == side) {
			// The name is taken before unlinking. It prefers the block the side records and falls
			// back to the block now in the world.
			Component machine = RouterBlock.machineName(
					dock.side(side).block() != null ? BuiltInRegistries.BLOCK.get(dock.side(side).block())
							: level.getBlockState(pos).getBlock());
			dock.unlink(side, pos);
			player.displayClientMessage(Component.translatable(KEY + "unlinked",
					machine, sideName(side), dock.activeCount(), max(dock)), true);
			level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 0.8f);
			DockReachSync.send(player, dock, 0);
			return Result.of(Status.UNLINKED);
		}

		// all refusals are checked before anything changes
		Refusal refusal = machineRefusal(level, dock, side, pos);
		// The distance is computed even when an earlier refusal wins, because refuse() passes it
		// to the out-of-range message.
		int distance = distance(dock, pos);
		if (refusal == Refusal.NONE) {
			// activeCount() is the count before this link. With a cap of 8, 7 active machines
			// still allow a link, but 8 do not.
			refusal = reachRefusal(dock, distance, dock.activeCount());
		}
		if (refusal != Refusal.NONE) {
			return refuse(player, Result.refused(refusal), dock, side, pos, distance);
		}

		BlockState state = level.getBlockState(pos);
		// Read before link(), because the new machine makes the side non-empty.
		boolean firstOfSide = isEmpty(dock.side(side));
		// If link() declines, the player sees the not-a-machine message.
		if (!dock.link(side, pos, BuiltInRegistries.BLOCK.getKey(state.getBlock()), RemoteMachines.frontOf(state))) {
			return refuse(player, Result.refused(Refusal.NOT_A_MACHINE), dock, side, pos, distance);
		}
		Component machine = RouterBlock.machineName(state.getBlock());
		player.displayClientMessage(firstOfSide
				? tune(player, dock, side, pos)
				: Component.translatable(KEY + "linked", machine, sideName(side),
				dock.activeCount(), max(dock)), true);
		// A higher pitch than the unlink sound, so linking and unlinking sound different.
		level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, DOCK_PING);
		DockReachSync.send(player, dock, 0);
		return Result.of(Status.LINKED);
	}

	/// First link of a side: resets the side's profile and tunes it to the
	/// machine's ports, as the tuner would.
	static Component tune(ServerPlayer player, PatternDockBlockEntity dock, int side, BlockPos pos) {
		DockSide entry = dock.side(side);
		DockMachine machine = dock.machineAt(pos);
		ServerLevel level = player.serverLevel();
		Block block = level.getBlockState(pos).getBlock();
		Component blockName = RouterBlock.machineName(block);

		if (entry == null || machine == null) {
			return Component.translatable(KEY + "profile", sideName(side), blockName,
					Component.translatable(KEY + "profile.none"));
		}

		MachineConfig profile = entry.profile();
		// Resetting first means faces the probe leaves null do not keep the previous machine's
		// modes.
		profile.copyFrom(new MachineConfig()); // clean slate before re-profiling

		int front = machine.front();
		Map<ResourceType, PortMode[]> modes;
		try {
			modes = TunerProbe.analyze(level, pos, front, player);
		} catch (RuntimeException failure) {
			// the link stays; the message says the tuning failed
			WirelessAutomate.LOGGER.warn("Doca: a an\u00e1lise do Afinador de {} em {} falhou",
					BuiltInRegistries.BLOCK.getKey(block), pos.toShortString(), failure);
			// The profile was already reset above, so that reset is saved even though tuning
			// failed.
			dock.saveChanged();
			return Component.translatable(KEY + "profile", sideName(side), blockName,
					Component.translatable("item.wirelessautomate.configurator.tuner.failed"));
		}
		applyModes(profile, modes, front);
		dock.saveChanged();

		Component body;
		if (modes.isEmpty()) {
			body = Component.translatable(KEY + "profile.none");
		} else {
			body = ConfiguratorTuner.describe(modes, front);
		}
		return Component.translatable(KEY + "profile", sideName(side), blockName, body);
	}

	/// Writes every face with a mode from {@code modes} onto {@code profile},
	/// converting absolute faces to sides relative to {@code front}. Returns a
	/// bitmask of the faces whose mode changed.
	static int applyModes(MachineConfig profile, Map<ResourceType, PortMode[]> modes, int front) {
		int applied = 0;
		for (var entry : modes.entrySet()) {
			PortMode[] arr = entry.getValue();
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] == null) continue;
				// setMode is expected to return true only when the mode actually changed. Bit i is
				// the absolute face index, so a change on faces 0 and 3 gives 0b1001 = 9. A face
				// changed for several resource types sets its bit once.
				if (profile.face(entry.getKey(), RemoteSide.fromAbsolute(front, i)).setMode(arr[i])) {
					applied |= 1 << i;
				}
			}
		}
		return applied;
	}

	// ---- helpers ----

	/// Refusals that depend on the machine itself. Reach is checked separately
	/// in {@link #reachRefusal}.
	static Refusal machineRefusal(Level level, PatternDockBlockEntity dock, int side, BlockPos pos) {
		DockMachine owned = dock.machineAt(pos); // already on another side of this dock
		// Checked first and without needing a loaded chunk, so a machine already on another side
		// is reported as such even when unloaded.
		if (owned != null && owned.side() != side) return Refusal.OTHER_SIDE;
		if (!level.isLoaded(pos)) return Refusal.NOT_A_MACHINE; // unloaded chunk is not a machine
		BlockEntity blockEntity = level.getBlockEntity(pos);
		// Routers and docks are caught before the generic machine test so each gets its own
		// message.
		if (blockEntity instanceof RouterBlockEntity) return Refusal.ROUTER;
		if (blockEntity instanceof PatternDockBlockEntity) return Refusal.DOCK;
		if (!RangeLinks.isMachine(level, pos, LoadedTypes.LIST)) return Refusal.NOT_A_MACHINE;
		if (!sameBlock(dock.side(side), level.getBlockState(pos).getBlock())) return Refusal.OTHER_BLOCK;
		// Checked last, after the block has passed every local test.
		if (otherDock(level, dock, pos) != null) return Refusal.OTHER_DOCK;
		return Refusal.NONE;
	}

	/// Does the side already serve `block`? A side without a block accepts any.
	static boolean sameBlock(@Nullable DockSide side, net.minecraft.world.level.block.Block block) {
		net.minecraft.resources.ResourceLocation id = side == null ? null : side.block();
		return id == null || id.equals(BuiltInRegistries.BLOCK.getKey(block));
	}

	/// The dock that already has this position on any of its sides
	@Nullable
	static PatternDockBlockEntity otherDock(Level level, PatternDockBlockEntity dock, BlockPos pos) {
		for (PatternDockBlockEntity other : DockIndex.get().at(level, pos)) {
			// The index may list this dock or removed docks. Only a live, different dock that
			// really holds the position counts.
			if (other != dock && !other.isRemoved() && other.machineAt(pos) != null) return other;
		}
		return null;
	}

	/// The reach checks: radius first, then the machine cap.
	static Refusal reachRefusal(PatternDockBlockEntity dock, int distance, int active) {
		// The radius is inclusive: with radius 16, a machine at distance 16 is accepted. Range is
		// checked before the cap, so a full dock still reports out-of-range machines as such.
		if (distance > radius(dock)) return Refusal.OUT_OF_RANGE;
		return active >= max(dock) ? Refusal.LIMIT : Refusal.NONE;
	}

	/// A side with no machines yet; its first link gets tuned.
	static boolean isEmpty(@Nullable DockSide side) {
		return side == null || side.machines().isEmpty();
	}

	public static int distance(PatternDockBlockEntity dock, BlockPos pos) {
		BlockPos p = dock.getBlockPos();
		// Chebyshev distance is the largest per-axis difference. A dock at (0,64,0) and a machine
		// at (3,70,-5) are 6 apart.
		return RangeRules.chebyshev(p.getX(), p.getY(), p.getZ(), pos.getX(), pos.getY(), pos.getZ());
	}

	/// The dock's radius, read from the config for its tier.
	public static int radius(PatternDockBlockEntity dock) {
		return Config.dockRadius(dock.tier());
	}

	/// The dock's machine cap, read from the config for its tier.
	public static int max(PatternDockBlockEntity dock) {
		return Config.dockMaxMachines(dock.tier());
	}

	public static Component dockName(PatternDockBlockEntity dock) {
		return dock.getBlockState().getBlock().getName();
	}

	/// The name of a dock side, by direction index.
	public static Component sideName(int side) {
		// side must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
		return Component.translatable(
				"gui.wirelessautomate.pattern_dock.side." + DIRECTIONS[side].getName());
	}

	/// Why a machine was not linked, naming the machine and the dock or side
	/// it belongs to where that applies.
	public static Component refusalText(Refusal refusal, PatternDockBlockEntity dock, int side,
			@Nullable BlockPos pos, int distance) {
		Level level = dock.getLevel();
		return switch (refusal) {
			case NONE -> Component.translatable(RANGE_KEY + "range.refusal.none");
			case PROTECTED -> Component.translatable(RANGE_KEY + "range.refusal.protected");
			case NOT_A_MACHINE ->
					Component.translatable(RANGE_KEY + "range.refusal.not_a_machine");
			case ROUTER -> Component.translatable(RANGE_KEY + "range.refusal.router");
			case DOCK -> Component.translatable(KEY + "refusal.dock");
			case OTHER_BLOCK -> {
				DockSide entry = dock.side(side);
				net.minecraft.resources.ResourceLocation block = entry == null ? null : entry.block();
				// When the side has no block yet, the argument is an empty component.
				yield Component.translatable(KEY + "refusal.other_block", block == null ? Component.empty()
						: RouterBlock.machineName(BuiltInRegistries.BLOCK.get(block)));
			}
			case OTHER_SIDE -> {
				DockMachine owned = pos == null ? null : dock.machineAt(pos);
				yield Component.translatable(KEY + "refusal.other_side",
						machineName(level, pos), sideName(owned == null ? 0 : owned.side()));
			}
			case OTHER_DOCK -> {
				PatternDockBlockEntity other = level == null || pos == null
						? null : otherDock(level, dock, pos);
				DockMachine owned = other == null ? null : other.machineAt(pos);
				yield Component.translatable(KEY + "refusal.other_dock", machineName(level, pos),
						sideName(owned == null ? 0 : owned.side()),
						LinkerActions.position(other == null ? dock.getBlockPos() : other.getBlockPos()));
			}
			case OUT_OF_RANGE -> Component.translatable(
					RANGE_KEY + "range.refusal.out_of_range", distance, radius(dock));
			case LIMIT -> Component.translatable(
					RANGE_KEY + "range.refusal.limit",
					Component.translatable(dock.tier().translationKey()), max(dock));
		};
	}

	/// The machine's name as the world has it, or empty when the position is
	/// unknown or not loaded.
	private static Component machineName(@Nullable Level level, @Nullable BlockPos pos) {
		return level == null || pos == null || !level.isLoaded(pos)
				? Component.empty()
				: RouterBlock.machineName(level.getBlockState(pos).getBlock());
	}

	/// Shows the refusal on the action bar and passes the result through.
	static Result refuse(ServerPlayer player, Result result, PatternDockBlockEntity dock, int side,
			@Nullable BlockPos pos, int distance) {
		player.displayClientMessage(refusalText(result.refusal(), dock, side, pos, distance), true);
		return result;
	}

	/// Says that the chosen dock is missing or in another dimension
	static Result missing(ServerPlayer player, ItemStack stack) {
		DockChoice chosen = LinkerItem.dock(stack);
		// Distinguishes a dock left in another dimension from one that is gone or unloaded.
		boolean inAnotherDimension = chosen != null
				&& !chosen.pos().dimension().equals(player.level().dimension());
		player.displayClientMessage(Component.translatable(
				inAnotherDimension ? KEY + "other_dimension" : KEY + "missing"), true);
		return Result.of(Status.DOCK_MISSING);
	}

	/// Appends ` · count` with the given key to an action‑bar message, but only
	/// when the count is positive.
	static void appendCount(MutableComponent line, String key, int count) {
		// Zero and negative counts add nothing to the line.
		if (count > 0) {
			line.append(" · ")
					.append(Component.translatable(KEY + key, count));
		}
	}
}
