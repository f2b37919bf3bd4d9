/*
 * Handles a linker click on a machine when the linker is in link mode and holds a dock side
 * choice. It either unlinks the matching machines already on that side, or scans the dock's range
 * for machines of the clicked block and links as many as the dock's free room allows. link filters
 * the click and checks protection, distance and capacity. It then builds skip sets from all six
 * faces, runs one scan, and writes every link inside a single batchChanges call. Both paths end
 * with an action-bar message, a sound and a DockReachSync send for the dock.
 */
package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerMode;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.SameBlockLinks;
import io.github.sylelor.wirelessautomate.range.SameBlockScan;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/// Same-block linking for a dock side.
///
/// The dock already chose the side. Clicking a machine therefore collects matching machines within
/// the dock range until either the range or the side capacity runs out.
public final class DockSameBlock {
    /**
     * Translation key prefixes; a suffix picked at runtime completes each key, for example KEY +
     * "linked.one" when exactly one machine linked.
     */
    private static final String KEY = "item.wirelessautomate.linker.dock.same.";
    private static final String RANGE_KEY = "item.wirelessautomate.linker.range.same.";

    private DockSameBlock() {
    }

    /// Links or unlinks as many same machines as fit, or returns [null] for a normal click.
    public static DockLinks.@Nullable Result link(@Nullable ServerPlayer player, BlockPos pos) {
        // A null result tells the caller to handle the click normally. That happens with no
        // player, a non-linker item in the main hand, a mode other than LINK, no stored dock
        // choice, or a tv value present.
        if (player == null) return null;
        var stack = player.getMainHandItem();

        if (!(stack.getItem() instanceof LinkerItem)
                || LinkerItem.mode(stack) != LinkerMode.LINK
                || LinkerItem.dock(stack) == null
                || LinkerItem.tv(stack) != null) return null;

        var level = player.serverLevel();
        // Ignore unloaded or out-of-reach clicks so same-block mode can never load chunks or reach out.
        if (!level.isLoaded(pos) || !player.canInteractWithBlock(pos, 1)) return null;

        // The cooldown is set before any refusal, so a refused click still blocks a repeat within
        // 10 ticks.
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return null;
        player.getCooldowns().addCooldown(stack.getItem(), 10);

        var choice = LinkerItem.dock(stack);
        var chosen = DockLinks.chosen(player, stack);
        // chosen can be null even though the stored choice was non-null above; either case gives
        // the missing-dock reply.
        if (choice == null || chosen == null) return DockLinks.missing(player, stack);

        var dock = chosen;
        var side = choice.side();

        // Clicking a machine already on this side unlinks the matching machines instead.
        var owned = dock.machineAt(pos);
        // This runs before the edit check on the clicked position, so unlinking only needs
        // permission on the dock.
        if (owned != null && owned.side() == side) return unlink(player, dock, side, pos);
        if (!RangeLinks.mayEdit(player, pos) || !RangeLinks.mayEdit(player, dock.getBlockPos()))
            return DockLinks.refuse(player, DockLinks.Result.refused(DockLinks.Refusal.PROTECTED), dock, side, pos, 0);

        var refusal = DockLinks.machineRefusal(level, dock, side, pos);
        // A click on a machine held by another dock is not refused yet, because matching free
        // machines nearby may still link. It becomes an OTHER_DOCK refusal further down only if
        // the scan finds no candidates, nothing already linked, and at least one taken machine.
        boolean clickedTaken = refusal == DockLinks.Refusal.OTHER_DOCK;
        if (clickedTaken) refusal = DockLinks.Refusal.NONE;

        var dist = DockLinks.distance(dock, pos);
        // Range is only tested when no other refusal applies, so an earlier reason wins over
        // OUT_OF_RANGE.
        if (refusal == DockLinks.Refusal.NONE && dist > DockLinks.radius(dock))
            refusal = DockLinks.Refusal.OUT_OF_RANGE;
        if (refusal != DockLinks.Refusal.NONE)
            return DockLinks.refuse(player, DockLinks.Result.refused(refusal), dock, side, pos, dist);

        var block = level.getBlockState(pos).getBlock();

        // room is zero or negative when the dock is at or over its maximum; for example, a maximum
        // of 16 with 16 active gives 0.
        int room = DockLinks.max(dock) - dock.activeCount();

        // Positions on the chosen side and on the other faces go into separate sets, so the scan
        // can report the two cases apart instead of returning them as candidates.
        var skipSide = new LongOpenHashSet();
        var skipOther = new LongOpenHashSet();
        for (int n = 0; n < DockSide.FACES; n++) {
            var ownSide = dock.side(n);
            if (ownSide == null) continue;
            for (var machine : ownSide.machines()) (n == side ? skipSide : skipOther).add(machine.pos().asLong());
        }

        // One candidate past the free room shows when the limit cuts the batch.
        var scan = SameBlockScan.scan(player, pos, dock.getBlockPos(), DockLinks.radius(dock), block,
                skipSide, skipOther,
                key -> DockLinks.otherDock(level, dock, BlockPos.of(key)) != null, Math.max(1, room + 1));
        var found = scan.candidates();

        // Refuse before writing anything when the batch cannot link.
        if (found.isEmpty() && scan.protectedCount() > 0)
            return DockLinks.refuse(player, DockLinks.Result.refused(DockLinks.Refusal.PROTECTED), dock, side, pos, 0);
        if (!found.isEmpty() && room <= 0)
            return DockLinks.refuse(player, DockLinks.Result.refused(DockLinks.Refusal.LIMIT), dock, side, pos, 0);
        if (clickedTaken && found.isEmpty() && scan.already() == 0 && scan.taken() > 0)
            return DockLinks.refuse(player, DockLinks.Result.refused(DockLinks.Refusal.OTHER_DOCK), dock, side,
                    pos, 0);

        // Read before linking, because after the batch the side is no longer empty and tuning
        // would be skipped.
        boolean wasEmpty = DockLinks.isEmpty(dock.side(side));
        var blockId = BuiltInRegistries.BLOCK.getKey(block);
        // Arrays let the batchChanges lambda update results that must be captured effectively
        // final. firstLinked is read only when counts[0] is above zero.
        int[] counts = new int[3]; // linked, over_limit, protected
        long[] firstLinked = {Long.MIN_VALUE};
        dock.batchChanges(() -> {
            for (int n = 0; n < found.size(); n++) {
                var machine = BlockPos.of(found.getLong(n));
                // Once room links succeed, each remaining candidate counts as over limit. With
                // room 3 and 4 found, the fourth gives overLimit 1. A candidate for which
                // dock.link returns false is counted nowhere.
                if (counts[0] >= room)
                    counts[1]++;
                else if (!RangeLinks.isMachine(level, machine, LoadedTypes.LIST))
                    // Skip positions that are no longer a machine.
                    continue;
                else if (!RangeLinks.clickAllowed(player, InteractionHand.MAIN_HAND, machine))
                    counts[2]++;
                else {
                    var machineState = level.getBlockState(machine);
                    if (dock.link(side, machine, blockId, RemoteMachines.frontOf(machineState))) {
                        if (counts[0] == 0) firstLinked[0] = machine.asLong();
                        counts[0]++;
                    }
                }
            }
        });
        // If none linked and at least one candidate failed the click check, the whole batch is
        // reported as protected rather than as done.
        if (counts[0] == 0 && counts[2] > 0)
            return DockLinks.refuse(player, DockLinks.Result.refused(DockLinks.Refusal.PROTECTED), dock, side, pos,
                    0);

        // Tune once, from the first linked machine, when the side was empty.
        Component auto = wasEmpty && counts[0] > 0
                ? DockLinks.tune(player, dock, side, BlockPos.of(firstLinked[0])) : null;

        // The protected total adds machines refused during the scan to those refused in the loop.
        var result = new DockLinks.Result(
                DockLinks.Status.SAME_BLOCK_DONE,
                DockLinks.Refusal.NONE, counts[0], scan.already(), counts[1],
                scan.protectedCount() + counts[2], scan.taken(), scan.unloadedChunks());
        // found.size() is passed rather than the linked count, so a batch with candidates but zero
        // links still takes the linked wording, not the none-found wording.
        var message = message(dock, side, block, result, found.size(), scan);
        if (auto != null) message.append(" \u00b7 ").append(auto);
        player.displayClientMessage(message, true);
        // The sound plays only when at least one machine was linked.
        if (result.linked() > 0)
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.2f);
        DockReachSync.send(player, dock, 0);
        return result;
    }

    private static DockLinks.Result unlink(ServerPlayer player, PatternDockBlockEntity dock, int side,
            BlockPos pos) {
        if (!RangeLinks.mayEdit(player, dock.getBlockPos()))
            return DockLinks.refuse(player, DockLinks.Result.refused(DockLinks.Refusal.PROTECTED), dock, side, pos, 0);
        var level = player.serverLevel();
        var block = level.getBlockState(pos).getBlock();

        // Machine protection is not checked when removing existing links.
        var linked = new LongOpenHashSet();
        var ownSide = dock.side(side);
        if (ownSide != null) for (var machine : ownSide.machines()) linked.add(machine.pos().asLong());
        // The side's linked positions go in as the skip set, with an empty other-face set and a
        // predicate that never reports another dock. linkedPositions then lists the matching
        // linked machines, and every one of them is unlinked.
        var scan = SameBlockScan.scan(player, pos, dock.getBlockPos(), -1, block, linked,
                LongSets.EMPTY_SET, key -> false, Integer.MAX_VALUE);
        var found = scan.linkedPositions();

        dock.batchChanges(() -> {
            for (int n = 0; n < found.size(); n++) dock.unlink(side, BlockPos.of(found.getLong(n)));
        });

        var one = RouterBlock.machineName(block);
        int count = found.size();
        // activeCount is read after the batch, so the message shows the count left after
        // unlinking.
        var message = Component.translatable(KEY + (count == 1 ? "unlinked.one" : "unlinked"),
                count, count == 1 ? one : SameBlockLinks.plural(block, one),
                DockLinks.sideName(side), dock.activeCount(), DockLinks.max(dock));
        player.displayClientMessage(SameBlockLinks.capped(message, scan), true);
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 0.8f);
        DockReachSync.send(player, dock, 0);
        // The unlinked count travels in the linked field of Result; every other count is zero.
        return new DockLinks.Result(DockLinks.Status.SAME_BLOCK_UNLINKED,
                DockLinks.Refusal.NONE, count, 0, 0, 0, 0, 0);
    }

    static MutableComponent message(PatternDockBlockEntity dock, int side, Block block,
                                    DockLinks.Result result, int found, SameBlockScan.Scan scan) {
        var one = RouterBlock.machineName(block);
        int linked = result.linked();
        boolean limited = result.overLimit() > 0;
        MutableComponent message;
        // Zero found picks a none-found key that SameBlockLinks chooses from the scan, naming the
        // clicked machine.
        if (found == 0) {
            message = Component.translatable(RANGE_KEY + SameBlockLinks.noneKey(scan), one);
        } else {
            message = Component.translatable(KEY + (linked == 1 ? "linked.one" : "linked"),
                    linked, linked == 1 ? one : SameBlockLinks.plural(block, one),
                    DockLinks.sideName(side), dock.activeCount(), DockLinks.max(dock));
            // The limit note appears only when some candidate was cut by room, not when the scan
            // merely stopped at its cap.
            if (limited) message.append(" \u00b7 ").append(
                    Component.translatable(RANGE_KEY + "limit"));
        }
        RangeLinks.appendCount(message, "area.protected", result.protectedCount());
        DockLinks.appendCount(message, "same.other_dock", result.otherDock());
        RangeLinks.appendCount(message, "area.unloaded", result.unloadedChunks());
        return SameBlockLinks.capped(message, scan);
    }
}
