/*
 * Runs the server side of the range linker: choose pins a router on the linker stack or releases
 * it, and toggle links or unlinks the machines a player taps against that pinned router. Both
 * calls check edit rights with mayEdit, report through action-bar messages and send the router's
 * reach with RouterReachSync after a change. toggle links a machine only after each refusal has
 * passed, in this order: the block checks in machineRefusal, then the upgrade and radius, then
 * ownership by another router, then distance and count through RangeRules.check, and finally
 * linkMachine itself. The config-backed wrappers read the tier's radius and cap from Config.
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.Sources;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;

import org.jetbrains.annotations.Nullable;

/**
 * The range linker workflow: choosing a router and linking or unlinking machines to it.
 */
public final class RangeLinks {
    /**
     * Prefix for this workflow's translation keys; refusalText uses the shorter linker prefix
     * because refusal.key() already supplies the "range.refusal." part.
     */
    private static final String KEY = "item.wirelessautomate.linker.range.";

    private RangeLinks() {
    }

    public enum Status {
        CHOSEN,
        RELEASED,
        LINKED,
        UNLINKED,
        SAME_BLOCK_DONE,
        SAME_BLOCK_UNLINKED,
        NO_ROUTER,
        ROUTER_MISSING,
        REFUSED
    }

    /** What a workflow call did; the refusal lets a caller phrase its own message. */
    public record Result(Status status, RangeRules.LinkRefusal refusal, int linked, int already,
                         int outOfRange, int overLimit, int protectedCount, int otherRouter,
                         int unloadedChunks) {
        static Result of(Status status) {
            return new Result(status, RangeRules.LinkRefusal.NONE, 0, 0, 0, 0, 0, 0, 0);
        }

        static Result refused(RangeRules.LinkRefusal refusal) {
            return new Result(Status.REFUSED, refusal, 0, 0, 0, 0, 0, 0, 0);
        }

        /**
         * RELEASED, NO_ROUTER, ROUTER_MISSING, REFUSED and SAME_BLOCK_UNLINKED are not ok; a
         * CHOSEN result is ok even when it carries an upgrade refusal.
         */
        public boolean ok() {
            return status == Status.CHOSEN || status == Status.LINKED
                    || status == Status.UNLINKED || status == Status.SAME_BLOCK_DONE;
        }
    }

    /** The router position saved on the linker, if any. */
    public static @Nullable GlobalPos chosenPos(ItemStack stack) {
        return LinkerItem.router(stack);
    }

    /**
     * Resolves the pinned router only when it is in the player's current dimension, its chunk is
     * loaded and the block entity there is a router that has not been removed; any other case
     * gives null, which toggle turns into a missing message.
     */
    public static @Nullable RouterBlockEntity chosen(ServerPlayer player, ItemStack stack) {
        GlobalPos pos = chosenPos(stack);
        if (pos == null || !pos.dimension().equals(player.level().dimension())) return null;
        ServerLevel level = player.serverLevel();
        // Never force-load whatever the linker was left pointing at.
        if (!level.isLoaded(pos.pos())) return null;
        return level.getBlockEntity(pos.pos()) instanceof RouterBlockEntity router && !router.isRemoved()
                ? router : null;
    }

    /** Pin a router - or release it, when it was already the chosen one. */
    public static Result choose(ServerPlayer player, ItemStack stack, RouterBlockEntity router) {
        GlobalPos current = LinkerItem.router(stack);
        boolean sameDimension = current != null && current.dimension().equals(player.level().dimension());
        // A release needs the same coordinates in the same dimension, so equal coordinates in
        // another dimension pin the router anew; the release also comes before the mayEdit check,
        // so a protected router can still be let go.
        if (sameDimension && current.pos().equals(router.getBlockPos())) {
            LinkerItem.setRouter(stack, null);
            player.displayClientMessage(
                    Component.translatable(KEY + "released", routerName(router)), true);
            return Result.of(Status.RELEASED);
        }
        if (!mayEdit(player, router.getBlockPos())) {
            return refuse(player, Result.refused(RangeRules.LinkRefusal.PROTECTED), router, 0);
        }

        LinkerItem.setRouter(stack, GlobalPos.of(player.level().dimension(), router.getBlockPos()));
        // A fresh choice forgets any saved TV and dock.
        LinkerItem.setTv(stack, null);
        LinkerItem.setDock(stack, null);
        player.displayClientMessage(chosenText(router), true);
        RouterReachSync.send(player, router);
        // The choice succeeds even with no usable upgrade; the refusal travels along so a caller
        // can warn, and chosenText has already shown the inactive reason.
        return new Result(Status.CHOSEN, upgradeRefusal(router), 0, 0, 0, 0, 0, 0, 0);
    }

    public static Component chosenText(RouterBlockEntity router) {
        // upgradeRefusal can only give NONE, NO_UPGRADE or NO_RANGE, so passing distance 0 to
        // refusalText never feeds an out-of-range message.
        RangeRules.LinkRefusal state = upgradeRefusal(router);
        if (state == RangeRules.LinkRefusal.NONE) {
            return Component.translatable(KEY + "chosen", routerName(router), used(router), max(router));
        }
        return Component.translatable(KEY + "chosen_inactive", routerName(router),
                refusalText(state, router, 0));
    }

    /** Tap a machine: link it when unlinked, unlink it on a repeat. */
    public static Result toggle(ServerPlayer player, ItemStack stack, BlockPos pos) {
        RouterBlockEntity router = chosen(player, stack);
        if (router == null) return missing(player, stack);
        ServerLevel level = player.serverLevel();
        // Both ends must be editable: the tapped machine and the pinned router.
        if (!mayEdit(player, pos) || !mayEdit(player, router.getBlockPos())) {
            return refuse(player, Result.refused(RangeRules.LinkRefusal.PROTECTED), router, 0);
        }

        // A non-negative index means this router already holds the machine, so the tap unlinks it
        // without running any link refusal.
        int card = router.remoteMachines().index(pos);
        if (card >= 0) {
            // Name it before the unlink forgets where it was.
            Component name = MachineNames.machine(router.remoteMachines(), pos);
            Component group = MachineNames.groupOf(router.remoteMachines(), pos);
            // Returns how many cards were handed back; used(router) below is read after the
            // unlink, so the message shows the new count.
            int cards = router.unlinkMachine(card, player);
            MutableComponent text = Component.translatable(KEY + "unlinked", name, group,
                    routerName(router), used(router), max(router));
            player.displayClientMessage(withCards(text, cards), true);
            // The lower pitch (0.8) marks an unlink; a link plays the same sound at 1.4.
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5F, 0.8F);
            RouterReachSync.send(player, router);
            return Result.of(Status.UNLINKED);
        }

        // Checks against every loaded resource type, so a block with any one matching capability
        // passes.
        RangeRules.LinkRefusal refusal = machineRefusal(level, router, pos, LoadedTypes.LIST);
        if (refusal == RangeRules.LinkRefusal.NONE) refusal = upgradeRefusal(router);

        // A machine another router already holds is refused with that router's name.
        if (refusal == RangeRules.LinkRefusal.NONE) {
            // Ownership by another router is checked only once the block and upgrade checks pass;
            // its message names that router and its position instead of going through refuse.
            RouterBlockEntity other = RouterOwners.otherRouter(level, router, pos);
            if (other != null) return refuseOtherRouter(player, pos, other);
        }

        int distance = distance(router, pos);
        // With radius 6 and cap 8, a machine 4 blocks east and 7 up is at distance 7 and gets
        // OUT_OF_RANGE (message shows 7 and 6); in range with 8 already active, it gets LIMIT.
        if (refusal == RangeRules.LinkRefusal.NONE) refusal = rangeRefusal(router, distance, used(router));
        // Called only when every check passed; a false return is reported as NOT_A_MACHINE.
        if (refusal == RangeRules.LinkRefusal.NONE && !router.linkMachine(pos)) {
            refusal = RangeRules.LinkRefusal.NOT_A_MACHINE;
        }
        if (refusal != RangeRules.LinkRefusal.NONE) {
            return refuse(player, Result.refused(refusal), router, distance);
        }

        player.displayClientMessage(Component.translatable(KEY + "linked",
                MachineNames.machine(router.remoteMachines(), pos),
                MachineNames.groupOf(router.remoteMachines(), pos), routerName(router),
                used(router), max(router)), true);
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5F, 1.4F);
        RouterReachSync.send(player, router);
        return Result.of(Status.LINKED);
    }

    static Result refuseOtherRouter(ServerPlayer player, BlockPos pos, RouterBlockEntity other) {
        player.displayClientMessage(Component.translatable(KEY + "refusal.other_router",
                RouterBlock.machineName(player.serverLevel().getBlockState(pos).getBlock()),
                routerName(other), LinkerActions.position(other.getBlockPos())), true);
        return Result.refused(RangeRules.LinkRefusal.OTHER_ROUTER);
    }

    /** Notes how many cards the unlink handed back. */
    static MutableComponent withCards(MutableComponent text, int cards) {
        // Zero cards adds nothing; 1 uses the singular key; 3 uses the plural key with 3 as its
        // argument.
        if (cards > 0) {
            text.append(" \u00b7 ").append(cards == 1
                    ? Component.translatable(KEY + "cards_returned.one")
                    : Component.translatable(KEY + "cards_returned", cards));
        }
        return text;
    }

    /** Appends a count to the line; zero ones stay out of the way. */
    public static void appendCount(MutableComponent text, String key, int count) {
        if (count > 0) {
            text.append(" \u00b7 ").append(Component.translatable(KEY + key, count));
        }
    }

    /** Whether a right-click on the block would go through - a claim or protection mod may refuse it. */
    public static boolean clickAllowed(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        // Simulates a right-click on the top face's centre, facing up, and fires the right-click
        // event; the click counts as allowed unless the event is cancelled or it sets block use or
        // item use to FALSE (DEFAULT still passes).
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        var event = CommonHooks.onRightClickBlock(player, hand, pos, hit);
        return !event.isCanceled() && event.getUseBlock() != TriState.FALSE && event.getUseItem() != TriState.FALSE;
    }

    /** Why the block at {@code pos} cannot be linked to the router, or NONE. */
    public static RangeRules.LinkRefusal machineRefusal(Level level, RouterBlockEntity router, BlockPos pos,
                                                        Collection<ResourceType> types) {
        // SELF is tested before the load check, and ROUTER before ATTACHED, so a router block is
        // always reported as ROUTER; the block entity is looked up once and reused by isMachine.
        if (pos.equals(router.getBlockPos())) return RangeRules.LinkRefusal.SELF;
        // An unloaded position is never read.
        if (!level.isLoaded(pos)) return RangeRules.LinkRefusal.NOT_A_MACHINE;
        var entity = level.getBlockEntity(pos);
        if (entity instanceof RouterBlockEntity) return RangeRules.LinkRefusal.ROUTER;
        if (pos.equals(router.machinePos())) return RangeRules.LinkRefusal.ATTACHED;
        return isMachine(level, pos, entity, types) ? RangeRules.LinkRefusal.NONE
                : RangeRules.LinkRefusal.NOT_A_MACHINE;
    }

    /** A machine is a block with a capability of one of the given, loaded types. */
    public static boolean isMachine(Level level, BlockPos pos, Collection<ResourceType> types) {
        return isMachine(level, pos, level.getBlockEntity(pos), types);
    }

    /** Reuses an already looked-up block entity. */
    private static boolean isMachine(Level level, BlockPos pos, @Nullable BlockEntity entity,
                                     Collection<ResourceType> types) {
        var state = level.getBlockState(pos);
        // Air is rejected before any capability query, and types that are not loaded are skipped
        // even when the caller passes them.
        if (state.isAir()) return false;
        for (var type : types) {
            if (!LoadedTypes.contains(type)) continue;
            var cap = capability(type);
            if (cap != null && hasCapability(level, pos, state, entity, cap)) return true;
        }
        return false;
    }

    private static @Nullable BlockCapability<?, @Nullable Direction> capability(
            ResourceType type) {
        // The chemical and source capabilities come from Chemicals and Sources and may be null,
        // which isMachine skips.
        return switch (type) {
            case ITEM -> Capabilities.ItemHandler.BLOCK;
            case FLUID -> Capabilities.FluidHandler.BLOCK;
            case ENERGY -> Capabilities.EnergyStorage.BLOCK;
            case CHEMICAL -> Chemicals.capability();
            case SOURCE -> Sources.capability();
        };
    }

    /** A null face may legitimately be missing while a side face carries the capability. */
    private static boolean hasCapability(Level level, BlockPos pos, BlockState state,
                                         @Nullable BlockEntity entity,
                                         BlockCapability<?, @Nullable Direction> capability) {
        // The null face is tried first, then the six sides; the first non-null handler answers
        // true.
        if (level.getCapability(capability, pos, state, entity, null) != null) return true;
        for (Direction side : Direction.values()) {
            if (level.getCapability(capability, pos, state, entity, side) != null) return true;
        }
        return false;
    }

    // --- Config-backed wrappers. ---

    private static RangeRules.LinkRefusal rangeRefusal(RouterBlockEntity router, int distance, int used) {
        // sameDimension is passed as true because chosen already guarantees the router is in the
        // player's dimension.
        return RangeRules.check(RouterBlockEntity.acceptsRangeUpgrade(router.rangeUpgrade()), radius(router), true,
                distance, used, max(router));
    }

    /** Upgrade and radius only - never distance or count. */
    public static RangeRules.LinkRefusal upgradeRefusal(RouterBlockEntity router) {
        // With distance 0, count 0 and an unbounded cap, the distance and count rules can never
        // fire, leaving only the upgrade and radius checks.
        return RangeRules.check(RouterBlockEntity.acceptsRangeUpgrade(router.rangeUpgrade()), radius(router),
                true, 0, 0, Integer.MAX_VALUE);
    }

    public static int used(RouterBlockEntity router) {
        // Counts only ACTIVE reach entries: the first max in-range links, in stored order.
        return RangeRules.used(router.machineReach());
    }

    public static boolean mayEdit(ServerPlayer player, BlockPos pos) {
        // Needs both the player's build permission and the level's interaction check at that
        // position.
        return player.mayBuild() && player.serverLevel().mayInteract(player, pos);
    }

    public static int distance(RouterBlockEntity router, BlockPos pos) {
        BlockPos origin = router.getBlockPos();
        // Largest axis difference: a router at (0, 64, 0) and a machine at (3, 70, -5) are 6
        // apart.
        return RangeRules.chebyshev(origin.getX(), origin.getY(), origin.getZ(),
                pos.getX(), pos.getY(), pos.getZ());
    }

    static int radius(RouterBlockEntity router) {
        return Config.machineRadius(router.tier());
    }

    public static int max(RouterBlockEntity router) {
        return Config.maxMachines(router.tier());
    }

    /** A router's own name wins; an unnamed one is called by its block's name. */
    public static Component routerName(RouterBlockEntity router) {
        return router.name().isEmpty() ? router.getBlockState().getBlock().getName()
                : Component.literal(router.name());
    }

    /**
     * OUT_OF_RANGE gets the distance and the tier radius, LIMIT gets the tier name and cap, and
     * any other refusal gets its key alone.
     */
    public static Component refusalText(RangeRules.LinkRefusal refusal, RouterBlockEntity router, int distance) {
        String key = "item.wirelessautomate.linker." + refusal.key();
        return switch (refusal) {
            case OUT_OF_RANGE -> Component.translatable(key, distance, radius(router));
            case LIMIT -> Component.translatable(key, Component.translatable(router.tier().translationKey()),
                    max(router));
            default -> Component.translatable(key);
        };
    }

    static Result refuse(ServerPlayer player, Result result, RouterBlockEntity router, int distance) {
        player.displayClientMessage(refusalText(result.refusal(), router, distance), true);
        return result;
    }

    static Result missing(ServerPlayer player, ItemStack stack) {
        // No saved position gives NO_ROUTER; a saved one that chosen could not resolve (other
        // dimension, unloaded, gone) gives ROUTER_MISSING.
        boolean none = chosenPos(stack) == null;
        player.displayClientMessage(Component.translatable(KEY + (none ? "no_router" : "router_missing")), true);
        return Result.of(none ? Status.NO_ROUTER : Status.ROUTER_MISSING);
    }
}
