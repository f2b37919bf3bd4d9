/*
 * Links or unlinks every block of the same type connected to the clicked block, using the player's
 * chosen router and a held linker in LINK mode. link checks the held item, reach and cooldown. If
 * the start block is already linked, it hands off to unlink; otherwise it validates the start
 * block and router and collects targets through scan, which wraps SameBlockScan. Targets are
 * linked inside one router.batchChanges call, up to the router's free slots. The outcome is
 * returned as a RangeLinks.Result and shown through an action-bar message, a sound and a
 * RouterReachSync update. message, noneKey, capped and plural build the translatable text used by
 * both paths.
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerMode;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class SameBlockLinks {
    /**
     * Prefix for every translation key built here; suffixes such as "linked.one", "capped" or
     * "plural.<namespace>.<path>" are appended to it.
     */
    private static final String KEY = "item.wirelessautomate.linker.range.same.";
    /**
     * Ticks the linker is put on cooldown for each use that passes the first checks, whether it
     * then links, unlinks or is refused.
     */
    public static final int COOLDOWN_TICKS = 10;

    private SameBlockLinks() {
    }

    @Nullable
    public static RangeLinks.Result link(@Nullable ServerPlayer player, BlockPos start) {
        if (player == null) {
            return null;
        }
        var stack = player.getMainHandItem();
        var level = player.serverLevel();
        if (!(stack.getItem() instanceof LinkerItem) || LinkerItem.mode(stack) != LinkerMode.LINK || LinkerItem.tv(stack) != null
            || !level.isLoaded(start) || !player.canInteractWithBlock(start, 1.0)
            || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return null;
        }
        // The cooldown is applied before the router lookup and permission checks, so refused
        // attempts use it up as well.
        player.getCooldowns().addCooldown(stack.getItem(), COOLDOWN_TICKS);

        var router = RangeLinks.chosen(player, stack);
        if (router == null) {
            return RangeLinks.missing(player, stack);
        }
        // Clicking a block already linked to this router turns the action into unlinking its whole
        // connected group.
        if (router.remoteMachines().index(start) >= 0) {
            return unlink(player, router, start);
        }
        if (!RangeLinks.mayEdit(player, start) || !RangeLinks.mayEdit(player, router.getBlockPos())) {
            return RangeLinks.refuse(player, RangeLinks.Result.refused(RangeRules.LinkRefusal.PROTECTED), router, 0);
        }
        // Validate source + router before scanning.
        var machineRefusal = RangeLinks.machineRefusal(level, router, start, LoadedTypes.LIST);
        // An ATTACHED refusal for the start block is cleared so the group is still scanned; the
        // upgrade and range checks run only while no refusal is set, so the first failing check
        // decides the refusal.
        if (machineRefusal == RangeRules.LinkRefusal.ATTACHED) {
            machineRefusal = RangeRules.LinkRefusal.NONE;
        }
        if (machineRefusal == RangeRules.LinkRefusal.NONE) {
            machineRefusal = RangeLinks.upgradeRefusal(router);
        }
        // startDistance is passed to refuse for every refusal from here on, not only OUT_OF_RANGE.
        var startDistance = RangeLinks.distance(router, start);
        if (machineRefusal == RangeRules.LinkRefusal.NONE && startDistance > RangeLinks.radius(router)) {
            machineRefusal = RangeRules.LinkRefusal.OUT_OF_RANGE;
        }
        if (machineRefusal != RangeRules.LinkRefusal.NONE) {
            return RangeLinks.refuse(player, RangeLinks.Result.refused(machineRefusal), router, startDistance);
        }

        var block = level.getBlockState(start).getBlock();
        var maxMachines = RangeLinks.max(router);
        var used = RangeLinks.used(router);
        var room = maxMachines - used;
        // Asks for one more candidate than there is room for, so overflow can be detected. With
        // max 8 and used 5, room is 3 and needed is 4; if four come back, three are linked and the
        // fourth counts as skipped for the limit. With room at 0 or below, needed is 1, so one
        // candidate triggers the LIMIT refusal below.
        var scan = scan(player, router, start, block, Math.max(1, room + 1));
        var candidates = scan.candidates();
        if (candidates.isEmpty() && scan.protectedCount() > 0) {
            return RangeLinks.refuse(player, RangeLinks.Result.refused(RangeRules.LinkRefusal.PROTECTED), router, 0);
        }
        if (!candidates.isEmpty() && room <= 0) {
            return RangeLinks.refuse(player, RangeLinks.Result.refused(RangeRules.LinkRefusal.LIMIT), router, 0);
        }
        // When nothing was free and nothing already linked but some blocks belong to another
        // router, the refusal names that router only if the start block is one of them; otherwise
        // the normal summary follows.
        if (candidates.isEmpty() && scan.already() == 0 && scan.taken() > 0) {
            var taken = RouterOwners.otherRouter(level, router, start);
            if (taken != null) {
                return RangeLinks.refuseOtherRouter(player, start, taken);
            }
        }

        // Slot 0 counts links made, slot 1 candidates skipped once room ran out, slot 2 candidates
        // refused by clickAllowed; an array so the lambda can update them.
        var counts = new int[3];
        router.batchChanges(() -> {
            for (var i = 0; i < candidates.size(); i++) {
                var pos = BlockPos.of(candidates.getLong(i));
                if (counts[0] >= room) {
                    counts[1]++;
                    continue;
                }
                // The scan matched only the block type, so each candidate is checked again as a
                // machine of a loaded type; failures are skipped without being counted anywhere.
                if (!RangeLinks.isMachine(level, pos, LoadedTypes.LIST)) {
                    continue;
                }
                if (!RangeLinks.clickAllowed(player, InteractionHand.MAIN_HAND, pos)) {
                    counts[2]++;
                    continue;
                }
                // A false return from linkMachine is neither counted as linked nor reported.
                if (router.linkMachine(pos)) {
                    counts[0]++;
                }
            }
        });
        // Reported as a protected refusal only when nothing linked and clickAllowed blocked at
        // least one candidate; after a partial success the blocked ones appear in the protected
        // count instead.
        if (counts[0] == 0 && counts[2] > 0) {
            return RangeLinks.refuse(player, RangeLinks.Result.refused(RangeRules.LinkRefusal.PROTECTED), router, 0);
        }

        // The protected count adds blocks the scan could not interact with to those refused by
        // clickAllowed; the field after already is always 0 on this path.
        var result = new RangeLinks.Result(
            RangeLinks.Status.SAME_BLOCK_DONE,
            RangeRules.LinkRefusal.NONE,
            counts[0],
            scan.already(),
            0,
            counts[1],
            scan.protectedCount() + counts[2],
            scan.taken(),
            scan.unloadedChunks()
        );
        // The limit note appears only when at least one candidate was left unlinked for lack of
        // room.
        var limit = counts[1] > 0;
        player.displayClientMessage(message(block, result, candidates.size(), scan, limit), true);
        if (result.linked() > 0) {
            level.playSound(null, start, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5F, 1.2F);
        }
        RouterReachSync.send(player, router);
        return result;
    }

    /**
     * Only the router's position is permission-checked here, not the start block; the returned
     * linked field holds the number of positions unlinked.
     */
    private static RangeLinks.Result unlink(ServerPlayer player, RouterBlockEntity router, BlockPos start) {
        if (!RangeLinks.mayEdit(player, router.getBlockPos())) {
            return RangeLinks.refuse(player, RangeLinks.Result.refused(RangeRules.LinkRefusal.PROTECTED), router, 0);
        }
        var level = player.serverLevel();
        var block = level.getBlockState(start).getBlock();
        // Reuse the BFS, unbounded, to collect the linked machines connected to the start block.
        var scan = SameBlockScan.scan(
            player,
            start,
            router.getBlockPos(),
            SameBlockScan.NO_RADIUS,
            block,
            linked(router),
            LongSets.EMPTY_SET,
            pos -> false,
            Integer.MAX_VALUE
        );
        // With no radius, no exclusions, a taken test that is always false and an unbounded
        // needed, the scan stops only when the group is exhausted or MAX_READS is hit; only its
        // linkedPositions are used.
        var same = scan.linkedPositions();
        var machines = router.remoteMachines();
        var cards = new int[1];
        // Apply all unlinks as one batch.
        router.batchChanges(() -> {
            for (var i = 0; i < same.size(); i++) {
                var index = machines.index(BlockPos.of(same.getLong(i)));
                // Negative returns from unlinkMachine add nothing to the card total shown in the
                // message.
                cards[0] += Math.max(0, router.unlinkMachine(index, player));
            }
        });
        var single = RouterBlock.machineName(block);
        // With nothing unlinked, the none key names the block and router; otherwise the count, the
        // block name (plural above one), the router name and its used and max slots after the
        // unlinks are passed.
        var text = same.isEmpty()
            ? Component.translatable(KEY + "unlinked.none", single, RangeLinks.routerName(router))
            : Component.translatable(
                KEY + (same.size() == 1 ? "unlinked.one" : "unlinked"),
                same.size(),
                same.size() == 1 ? single : plural(block, single),
                RangeLinks.routerName(router),
                RangeLinks.used(router),
                RangeLinks.max(router)
            );
        player.displayClientMessage(capped(RangeLinks.withCards(text, cards[0]), scan), true);
        if (!same.isEmpty()) {
            level.playSound(null, start, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5F, 0.8F);
        }
        RouterReachSync.send(player, router);
        return new RangeLinks.Result(RangeLinks.Status.SAME_BLOCK_UNLINKED, RangeRules.LinkRefusal.NONE, same.size(), 0, 0, 0, 0, 0, 0);
    }

    /**
     * Link-mode scan: bounded by the router's radius around its own position, skipping the
     * router's machinePos, and counting blocks owned by another router as taken.
     */
    static SameBlockScan.Scan scan(
        ServerPlayer player,
        RouterBlockEntity router,
        BlockPos start,
        Block block,
        int needed
    ) {
        var level = player.serverLevel();
        return SameBlockScan.scan(
            player,
            start,
            router.getBlockPos(),
            RangeLinks.radius(router),
            block,
            linked(router),
            LongSets.singleton(router.machinePos().asLong()),
            pos -> RouterOwners.otherRouter(level, router, BlockPos.of(pos)) != null,
            needed
        );
    }

    /**
     * Positions are packed with asLong, the same key form the scan compares against.
     */
    private static LongOpenHashSet linked(RouterBlockEntity router) {
        var linked = new LongOpenHashSet();
        for (var machine : router.remoteMachines().machines()) {
            linked.add(machine.pos().asLong());
        }
        return linked;
    }

    /**
     * found is the number of candidates the scan returned, not the number linked; zero selects a
     * none variant through noneKey.
     */
    static MutableComponent message(Block block, RangeLinks.Result result, int found, SameBlockScan.Scan scan, boolean limit) {
        var single = RouterBlock.machineName(block);
        MutableComponent text;
        var linked = result.linked();
        if (found == 0) {
            text = Component.translatable(KEY + noneKey(scan), single);
        } else {
            text = Component.translatable(
                KEY + (linked == 1 ? "linked.one" : "linked"),
                linked,
                linked == 1 ? single : plural(block, single)
            );
            if (limit) {
                text.append(" \u00b7 ")
                    .append(Component.translatable(KEY + "limit"));
            }
        }
        // Count notes follow the main text, and the capped note, if any, comes last.
        RangeLinks.appendCount(text, "area.protected", result.protectedCount());
        RangeLinks.appendCount(text, "same.other_router", result.otherRouter());
        RangeLinks.appendCount(text, "area.unloaded", result.unloadedChunks());
        return capped(text, scan);
    }

    /**
     * The read cap takes precedence; "none.taken" is used only when nothing was already linked and
     * at least one block belonged to another router.
     */
    public static String noneKey(SameBlockScan.Scan scan) {
        if (scan.capped()) {
            return "none.capped";
        }
        return scan.already() == 0 && scan.taken() > 0 ? "none.taken" : "none";
    }

    /**
     * Appends the capped note to the given component only when the scan hit MAX_READS; otherwise
     * returns it unchanged.
     */
    public static MutableComponent capped(MutableComponent text, SameBlockScan.Scan scan) {
        if (!scan.capped()) {
            return text;
        }
        return text.append(" \u00b7 ")
            .append(Component.translatable(KEY + "capped"));
    }

    /**
     * For a block registered as minecraft:chest the key tried is KEY + "plural.minecraft.chest";
     * if the current language lacks it, the generic "times" key wraps the singular name.
     */
    public static Component plural(Block block, Component single) {
        var id = BuiltInRegistries.BLOCK.getKey(block);
        var key = KEY + "plural." + id.getNamespace() + "." + id.getPath();
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.translatable(KEY + "times", single);
    }
}
