package io.github.sylelor.wirelessautomate.resonator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Turning the observed shape into world edits.
 */
public final class ResonatorFormation {

    /**
     * Notify clients but run no neighbour or shape updates.
     */
    private static final int STATE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /**
     * Squared distance within which players receive the formed notice.
     */
    private static final double NOTICE_RADIUS_SQR = 256.0;

    /** Edge length of the probed cube around the core. */
    private static final int SPAN = 9;

    private ResonatorFormation() {}

    /**
     * One re-validation, timed into the profiler.
     */
    public static void revalidate(ServerLevel level, ResonanceCoreBlockEntity core) {
        // The finally block records the elapsed time even when apply throws.
        long started = System.nanoTime();
        try {
            apply(level, core);
        } finally {
            ResonatorProfile.revalidated(System.nanoTime() - started);
        }
    }

    // ---- Observe and converge ----------------------------------------------

    private static void apply(ServerLevel level, ResonanceCoreBlockEntity core) {
        BlockPos at = core.getBlockPos();
        // A queued evaluation can outlive the block entity it was raised for.
        if (core.isRemoved() || level.getBlockEntity(at) != core) {
            return;
        }

        // evaluate rather than check, so a shape that leans on another formed core's blocks comes
        // back Broken instead of Formed.
        ResonatorLayout.Result result = evaluate(level, at);

        if (result instanceof ResonatorLayout.Formed formed) {
            core.setLastProblem(null);
            form(level, core, formed);
        } else if (result instanceof ResonatorLayout.Broken broken) {
            core.setLastProblem(broken);
            // A Broken result on an unformed core only records the problem and makes no world
            // edits.
            if (core.formed()) disassemble(level, core);
        }
        // Any other result leaves the structure untouched.
    }

    /**
     * Face.values() is indexed by Direction's 3D data value (DOWN, UP, NORTH, SOUTH, WEST, EAST),
     * so Face must keep that order.
     */
    static ResonatorLayout.Result check(ServerLevel level, BlockPos core) {
        BlockState state = level.getBlockState(core);
        if (state.getBlock() instanceof ResonanceCoreBlock) {
            return ResonatorLayout.check(
                    core.getX(),
                    core.getY(),
                    core.getZ(),
                    ResonatorLayout.Face.values()[state.getValue(ResonatorPartBlock.FACING).get3DDataValue()],
                    probe(level, core));
        }
        // Not a core: check without a known front.
        return ResonatorLayout.check(core.getX(), core.getY(), core.getZ(), probe(level, core));
    }

    /**
     * The shape, plus ownership: a formed shape whose blocks are claimed by another formed (or
     * unloaded) core is reported as a shared wall.
     */
    static ResonatorLayout.Result evaluate(ServerLevel level, BlockPos core) {
        ResonatorLayout.Result result = check(level, core);
        if (!(result instanceof ResonatorLayout.Formed formed)) return result;
        BlockPos owner = sharedWallOwner(level, core, formed);
        return owner == null
                ? result
                : new ResonatorLayout.Broken(ResonatorLayout.Problem.SHARED_WALL, owner.getX(), owner.getY(), owner.getZ());
    }

    /** Another formed core already claiming one of this shape's blocks, unloaded counting as one. */
    @Nullable
    private static BlockPos sharedWallOwner(ServerLevel level, BlockPos core, ResonatorLayout.Formed formed) {
        // One cursor is reused and overwritten for every member.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (ResonatorLayout.Member member : formed.members()) {
            BlockPos owner =
                    ResonatorMembers.owner(level.dimension(), cursor.set(member.x(), member.y(), member.z()));
            // Unclaimed blocks and blocks this core already claims are no conflict.
            if (owner == null || owner.equals(core)) continue;
            // An unloaded owner's state cannot be read, so it counts as a claim.
            if (!level.isLoaded(owner)) return owner;
            BlockState state = level.getBlockState(owner);
            // A loaded owner that is no longer a formed core does not block this shape.
            if (state.getBlock() instanceof ResonanceCoreBlock
                    && state.getValue(ResonatorPartBlock.FORMED)) {
                return owner;
            }
        }
        return null;
    }

    // ---- Disassembly and formation -----------------------------------------

    /**
     * Loosen the shape and release its members.
     */
    public static void disassemble(ServerLevel level, ResonanceCoreBlockEntity core) {
        // wasFormed is read before setFormed clears it, so interference is only touched on a real
        // formed-to-loose change.
        BlockPos at = core.getBlockPos();
        boolean wasFormed = core.formed();
        boolean released = false;

        for (BlockPos pos : core.members()) {
            // Only loosen members this core still owns or that are free.
            if (ResonatorMembers.ownedOrFree(level.dimension(), pos, at)) loosen(level, pos);
            // Release runs for every member, even those left in place because another core owns
            // them.
            released |= ResonatorMembers.release(level.dimension(), pos, at);
        }

        // Drop capability registrations before the core forgets its members.
        updatePorts(level, core, List.of(), List.of());
        // The empty lists passed to updatePorts unregister every old port and clear the flow's
        // energy ports.
        core.setFormed(false, List.of());
        // Interference only changes if the core was formed.
        if (wasFormed) ResonatorManager.interferenceChanged(core);
        // Wake cores that were blocked by the released members.
        if (released) ResonatorManager.wakeBlockedBy(level, at);
    }

    private static ResonatorLayout.Probe probe(ServerLevel level, BlockPos core) {
        // Caches each cell of the cube around the core so repeated probes read the world once.
        final ResonatorLayout.Part[] seen = new ResonatorLayout.Part[SPAN * SPAN * SPAN];
        // SPAN / 2 is 4, so the cube spans core - 4 to core + 4 on each axis.
        final int baseX = core.getX() - SPAN / 2;
        final int baseY = core.getY() - SPAN / 2;
        final int baseZ = core.getZ() - SPAN / 2;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        return (x, y, z) -> {
            // Example: the core cell itself has offsets (4, 4, 4), giving (4 * 9 + 4) * 9 + 4 =
            // 364, the middle of 729 cells. Coordinates outside the cube would read the wrong cell
            // or throw.
            int index = (((x - baseX) * SPAN + (y - baseY)) * SPAN + (z - baseZ));
            ResonatorLayout.Part part = seen[index];
            if (part == null) {
                cursor.set(x, y, z);
                // An unloaded cell stays OTHER for the rest of this probe.
                part = level.isLoaded(cursor)
                        ? partOf(level.getBlockState(cursor))
                        // Unloaded cells read as OTHER.
                        : ResonatorLayout.Part.OTHER;
                seen[index] = part;
            }
            return part;
        };
    }

    /** The fixed mapping from block to shape part. */
    public static ResonatorLayout.Part partOf(BlockState state) {
        // The specific classes are tested before ResonatorPartBlock, so any of them that also
        // extends it keeps its own part.
        Block block = state.getBlock();
        if (block instanceof ResonatorCasingBlock) return ResonatorLayout.Part.CASING;
        if (block instanceof ResonatorColumnBlock) return ResonatorLayout.Part.COLUMN;
        if (block instanceof ResonatorCradleBlock) return ResonatorLayout.Part.CRADLE;
        if (block instanceof ResonanceCoreBlock) return ResonatorLayout.Part.CORE;
        if (block instanceof ResonatorPartBlock part) {
            return switch (part.kind()) {
                case ENERGY_PORT -> ResonatorLayout.Part.ENERGY_PORT;
                case CRYSTAL_PORT -> ResonatorLayout.Part.CRYSTAL_PORT;
                case TUNER -> ResonatorLayout.Part.TUNER;
            };
        }
        return state.isAir() ? ResonatorLayout.Part.AIR : ResonatorLayout.Part.OTHER;
    }

    /**
     * Order: claim and orient members, release leftovers, ports, structure counts, formed flag,
     * sync, then wakes, interference and the notice.
     */
    private static void form(ServerLevel level, ResonanceCoreBlockEntity core, ResonatorLayout.Formed formed) {
        boolean wasFormed = core.formed();
        BlockPos at = core.getBlockPos();
        List<BlockPos> members = new ArrayList<>(formed.members().size());
        List<BlockPos> ports = new ArrayList<>();
        List<BlockPos> energyPorts = new ArrayList<>();

        for (ResonatorLayout.Member member : formed.members()) {
            // A fresh BlockPos per member, because the list keeps them.
            BlockPos pos = new BlockPos(member.x(), member.y(), member.z());
            members.add(pos);
            // Every member is claimed here; evaluate has already rejected shapes with a formed or
            // unloaded foreign owner.
            ResonatorMembers.claim(level.dimension(), pos, at);
            if (member.part() == ResonatorLayout.Part.ENERGY_PORT
                    || member.part() == ResonatorLayout.Part.CRYSTAL_PORT) {
                ports.add(pos);
                if (member.part() == ResonatorLayout.Part.ENERGY_PORT) energyPorts.add(pos);
            }
            BlockState state = level.getBlockState(pos);
            // Block states are canonical and setValue returns the same instance when nothing
            // changes, so the reference comparison below detects a no-op.
            BlockState next = formedState(state, member);
            // Only changed states are written, without neighbour updates.
            if (next != state) level.setBlock(pos, next, STATE_FLAGS);
        }

        // Loosen and release blocks the shape no longer covers.
        Set<BlockPos> current = new HashSet<>(members);
        boolean released = false;
        for (BlockPos old : core.members()) {
            if (current.contains(old)) continue;
            // Skip blocks another core owns.
            if (!ResonatorMembers.ownedOrFree(level.dimension(), old, at)) continue;
            loosen(level, old);
            released |= ResonatorMembers.release(level.dimension(), old, at);
        }

        // The sorted order fixes each energy port's index in the flow, which is the index the
        // capability handlers use.
        updatePorts(level, core, ports, PortOrder.sort(ChamberView.origin(members, at), energyPorts));
        structure(level, core, formed);
        // Marked formed only after ports and structure are in place.
        core.setFormed(true, members);
        core.syncIfChanged();

        // Same rule as disassembly: mutations first, the wake scan after.
        if (released) ResonatorManager.wakeBlockedBy(level, at);
        // Join interference after the structure reports formed.
        if (!wasFormed) ResonatorManager.interferenceChanged(core);

        // The notice and station setup happen only on the unformed-to-formed transition, not on
        // re-forms.
        if (!wasFormed) announce(level, core);
    }

    /** Counts the tuner and ports of the formed shape. */
    private static void structure(ServerLevel level, ResonanceCoreBlockEntity core, ResonatorLayout.Formed formed) {
        // Counts come from the formed members only; a tuner is a yes/no, ports are counted.
        boolean tuner = false;
        int energyPorts = 0;
        int crystalPorts = 0;
        for (ResonatorLayout.Member member : formed.members()) {
            switch (member.part()) {
                case TUNER -> tuner = true;
                case ENERGY_PORT -> energyPorts++;
                case CRYSTAL_PORT -> crystalPorts++;
                default -> {}
            }
        }
        core.setStructure(tuner, energyPorts, crystalPorts, level.getGameTime());
    }

    /** Orient a machine part and mark it formed. */
    public static BlockState formedState(BlockState state, ResonatorLayout.Member member) {
        // The core takes the same FACING and FORMED handling as the port and tuner blocks.
        Block block = state.getBlock();
        if (block instanceof ResonatorCasingBlock) {
            return state.setValue(ResonatorCasingBlock.POSITION, BasePosition.byName(member.slot()))
                    .setValue(ResonatorCasingBlock.FACING, outward(member.face()));
        }
        if (block instanceof ResonatorColumnBlock) {
            return state.setValue(ResonatorColumnBlock.PART, StackPart.byName(member.slot()))
                    .setValue(ResonatorColumnBlock.CORNER, Corner.byName(member.corner()));
        }
        if (block instanceof ResonatorCradleBlock) {
            return state.setValue(ResonatorCradleBlock.PART, StackPart.byName(member.slot()));
        }
        if (block instanceof ResonatorPartBlock || block instanceof ResonanceCoreBlock) {
            return state.setValue(ResonatorPartBlock.FACING, outward(member.face())).setValue(ResonatorPartBlock.FORMED, true);
        }
        return state;
    }

    private static Direction outward(ResonatorLayout.Face face) {
        return switch (face) {
            case DOWN -> Direction.DOWN;
            case UP -> Direction.UP;
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case EAST -> Direction.EAST;
        };
    }

    /**
     * Unloaded positions keep their block state; callers still release their claims.
     */
    private static void loosen(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        BlockState next = looseState(state);
        if (next != state) level.setBlock(pos, next, STATE_FLAGS);
    }

    /**
     * The loose version of a block.
     */
    public static BlockState looseState(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof ResonatorCasingBlock) {
            return state.setValue(ResonatorCasingBlock.POSITION, BasePosition.LOOSE);
        }
        if (block instanceof ResonatorColumnBlock) {
            return state.setValue(ResonatorColumnBlock.PART, StackPart.LOOSE);
        }
        if (block instanceof ResonatorCradleBlock) {
            return state.setValue(ResonatorCradleBlock.PART, StackPart.LOOSE);
        }
        // Ports, the tuner and the core only drop the formed flag.
        if (block instanceof ResonatorPartBlock || block instanceof ResonanceCoreBlock) {
            return state.setValue(ResonatorPartBlock.FORMED, false);
        }
        return state;
    }

    /** Reset every port surface to match the shape that is actually formed. */
    private static void updatePorts(
            ServerLevel level, ResonanceCoreBlockEntity core, List<BlockPos> ports, List<BlockPos> energyPorts) {
        // Ports absent from the new list are unregistered and their capabilities invalidated.
        Set<BlockPos> next = new HashSet<>(ports);
        for (BlockPos old : core.ports()) {
            if (next.contains(old)) continue;
            ResonatorPorts.unregister(level.dimension(), old, core.getBlockPos());
            level.invalidateCapabilities(old);
        }
        for (BlockPos port : ports) {
            // Invalidated only when register returns true, so an unchanged port keeps its cached
            // capability.
            if (ResonatorPorts.register(level.dimension(), port, core.getBlockPos())) {
                level.invalidateCapabilities(port);
            }
        }
        // Stored only after the loop above, which still reads the previous port list.
        core.setPorts(ports);
        // Energy port capabilities are invalidated when the flow's port set changed.
        if (core.flow().setPorts(energyPorts)) {
            for (BlockPos port : energyPorts) level.invalidateCapabilities(port);
        }
        // Rebuild the push targets for the new energy ports.
        core.push().rebuild(level, core, energyPorts);
    }

    private static void announce(ServerLevel level, ResonanceCoreBlockEntity core) {
        // A core without a station gets an initial one on formation.
        if (!core.hasStation()) core.initStation(Tuning.initialStation(level.random.nextDouble()));

        // 256 squared is a 16-block radius from the core's centre; the message goes to the action
        // bar.
        BlockPos at = core.getBlockPos();
        // A null player means no one is excluded from hearing the sound.
        level.playSound(null, at, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1f);
        Component notice = Component.translatable("block.wirelessautomate.resonance_core.formed");
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at.getCenter()) <= NOTICE_RADIUS_SQR) {
                player.displayClientMessage(notice, true);
            }
        }
    }
}
