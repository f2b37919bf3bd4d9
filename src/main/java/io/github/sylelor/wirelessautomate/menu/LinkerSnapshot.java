/*
 * An immutable value that the server builds in capture and sends through STREAM_CODEC as the
 * Linker menu's opening data. capture resolves the held Linker's router into RouterInfo and checks
 * the marked area. Only when there is no problem does it count unloaded chunks and already-linked
 * machines and scan the area's columns for map dots. The codec writes fields in a fixed order, and
 * the decoder must read them back in exactly that order. withUnlink serves the screen's mode
 * toggle.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerArea;
import io.github.sylelor.wirelessautomate.linker.LinkerProblem;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * What the Linker's area screen shows: the chosen router, the marked corners and what stops a
 * request, how many machines inside are linked, the machines as map dots, and the last request's
 * outcome.
 */
public record LinkerSnapshot(boolean unlink, RouterInfo router, Optional<BlockPos> first, Optional<BlockPos> second,
                             boolean otherDimension, LinkerProblem problem, int unloadedChunks, int linkedInside,
                             List<Dot> machines, long maxVolume, int maxDistance, Optional<Outcome> outcome) {

    /** Dots past this many are left off the map. */
    public static final int MAX_DOTS = 2048;

    /**
     * READY: the router resolved. MISSING: a position is saved, but no router was chosen from it.
     * NONE: nothing is saved.
     */
    public enum Status { NONE, MISSING, READY }

    /** The chosen router: its name, place, links used against the cap, and why it cannot link. */
    public record RouterInfo(Status status, String name, BlockPos pos, int used, int max, RangeRules.LinkRefusal refusal) {
        /**
         * Used by capture when the Linker has no saved router.
         */
        public static final RouterInfo NONE = new RouterInfo(Status.NONE, "", BlockPos.ZERO, 0, 0, RangeRules.LinkRefusal.NONE);

        public boolean ready() {
            return status == Status.READY;
        }

        /** Whether it accepts new links at all (range upgrade present). */
        public boolean links() {
            // MISSING and NONE never accept links, whatever their refusal.
            return ready() && refusal == RangeRules.LinkRefusal.NONE;
        }
    }

    /** What a link or unlink request did. */
    public record Outcome(boolean unlink, int linked, int already, int outOfRange, int overLimit, int protectedCount,
                          int unloadedChunks) {
    }

    /** A machine inside the area, by its column. */
    public record Dot(int x, int z) {
    }

    /**
     * Copies every field except the outcome, so switching mode hides the last request's counts.
     */
    public LinkerSnapshot withUnlink(boolean value) {
        return new LinkerSnapshot(value, router, first, second, otherDimension, problem, unloadedChunks, linkedInside,
                machines, maxVolume, maxDistance, Optional.empty());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, LinkerSnapshot> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                buf.writeBoolean(s.unlink);
                // RouterInfo is written field by field; the decoder below reads the same six
                // fields in the same order.
                buf.writeEnum(s.router.status());
                buf.writeUtf(s.router.name());
                buf.writeBlockPos(s.router.pos());
                buf.writeVarInt(s.router.used());
                buf.writeVarInt(s.router.max());
                buf.writeEnum(s.router.refusal());
                writeOptional(buf, s.first);
                writeOptional(buf, s.second);
                buf.writeBoolean(s.otherDimension);
                buf.writeEnum(s.problem);
                buf.writeVarInt(s.unloadedChunks);
                buf.writeVarInt(s.linkedInside);
                // A count prefix, then one x, z pair per dot.
                buf.writeVarInt(s.machines.size());
                for (Dot dot : s.machines) {
                    buf.writeVarInt(dot.x());
                    buf.writeVarInt(dot.z());
                }
                buf.writeVarLong(s.maxVolume);
                buf.writeVarInt(s.maxDistance);
                // A presence flag, then the unlink flag and the six counts in the order of the
                // Outcome record's components.
                buf.writeBoolean(s.outcome.isPresent());
                s.outcome.ifPresent(o -> {
                    buf.writeBoolean(o.unlink());
                    for (int n : new int[]{o.linked(), o.already(), o.outOfRange(), o.overLimit(), o.protectedCount(),
                            o.unloadedChunks()}) {
                        buf.writeVarInt(n);
                    }
                });
            },
            buf -> {
                boolean unlink = buf.readBoolean();
                RouterInfo router = new RouterInfo(buf.readEnum(Status.class), buf.readUtf(), buf.readBlockPos(),
                        buf.readVarInt(), buf.readVarInt(), buf.readEnum(RangeRules.LinkRefusal.class));
                Optional<BlockPos> first = readOptional(buf), second = readOptional(buf);
                boolean otherDimension = buf.readBoolean();
                LinkerProblem problem = buf.readEnum(LinkerProblem.class);
                int unloaded = buf.readVarInt(), linkedInside = buf.readVarInt();
                int count = buf.readVarInt();
                // The initial capacity is capped at MAX_DOTS, so a large count does not
                // preallocate a huge list; the loop still reads all count pairs.
                List<Dot> dots = new ArrayList<>(Math.min(count, MAX_DOTS));
                for (int i = 0; i < count; i++) dots.add(new Dot(buf.readVarInt(), buf.readVarInt()));
                long maxVolume = buf.readVarLong();
                int maxDistance = buf.readVarInt();
                Optional<Outcome> outcome = buf.readBoolean()
                        ? Optional.of(new Outcome(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()))
                        : Optional.empty();
                // List.copyOf makes the decoded dots unmodifiable.
                return new LinkerSnapshot(unlink, router, first, second, otherDimension, problem, unloaded, linkedInside,
                        List.copyOf(dots), maxVolume, maxDistance, outcome);
            });

    /**
     * An optional position is written as a presence flag followed by the position when present;
     * readOptional mirrors this.
     */
    private static void writeOptional(RegistryFriendlyByteBuf buf, Optional<BlockPos> pos) {
        buf.writeBoolean(pos.isPresent());
        pos.ifPresent(buf::writeBlockPos);
    }

    private static Optional<BlockPos> readOptional(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? Optional.of(buf.readBlockPos()) : Optional.empty();
    }

    /** Reads the held Linker's state as the screen shows it. */
    public static LinkerSnapshot capture(ServerPlayer player, ItemStack linker, boolean unlink, Optional<Outcome> outcome) {
        ServerLevel level = player.serverLevel();
        RouterBlockEntity chosen = RangeLinks.chosen(player, linker);
        // The saved position tells a router that could not be chosen (MISSING) apart from no
        // router at all (NONE).
        GlobalPos saved = LinkerItem.router(linker);
        RouterInfo router = chosen != null
                ? new RouterInfo(Status.READY, RangeLinks.routerName(chosen).getString(), chosen.getBlockPos(),
                RangeLinks.used(chosen), RangeLinks.max(chosen), RangeLinks.upgradeRefusal(chosen))
                : saved == null ? RouterInfo.NONE
                : new RouterInfo(Status.MISSING, "", saved.pos(), 0, 0, RangeRules.LinkRefusal.NONE);
        LinkerArea area = LinkerItem.area(linker);
        LinkerProblem problem = LinkerArea.problem(area, level.dimension(), player.blockPosition());
        // True only when an area exists and it was marked in a dimension other than the player's.
        boolean otherDimension = area != null && !area.dimension().equals(level.dimension());
        int unloaded = 0, linkedInside = 0;
        List<Dot> dots = new ArrayList<>();
        // The area-based counts, dots and unloaded chunks stay zero or empty whenever the area has
        // a problem.
        if (problem == LinkerProblem.NONE) {
            unloaded = unloadedChunks(level, area);
            if (chosen != null) {
                for (RemoteMachine machine : chosen.remoteMachines().machines()) {
                    if (area.contains(machine.pos())) linkedInside++;
                }
            }
            BlockPos lo = area.min(), hi = area.max();
            // Scans the x, z columns and stops at MAX_DOTS. Each column yields at most one dot,
            // from its lowest loaded non-air machine; two machines stacked in one column give a
            // single dot.
            for (int x = lo.getX(); x <= hi.getX() && dots.size() < MAX_DOTS; x++) {
                for (int z = lo.getZ(); z <= hi.getZ() && dots.size() < MAX_DOTS; z++) {
                    for (int y = lo.getY(); y <= hi.getY(); y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (level.isLoaded(pos) && !level.getBlockState(pos).isAir()
                                && RangeLinks.isMachine(level, pos, LoadedTypes.LIST)) {
                            dots.add(new Dot(x, z));
                            break;
                        }
                    }
                }
            }
        }
        return new LinkerSnapshot(unlink, router, area == null ? Optional.empty() : Optional.of(area.first()),
                area == null ? Optional.empty() : area.second(), otherDimension, problem, unloaded, linkedInside,
                List.copyOf(dots), LinkerArea.MAX_VOLUME, LinkerArea.MAX_DISTANCE, outcome);
    }

    /** Chunks of the area that are not loaded; their blocks are neither shown nor linked. */
    static int unloadedChunks(ServerLevel level, LinkerArea area) {
        BlockPos lo = area.min(), hi = area.max();
        int count = 0;
        // An arithmetic shift by 4 floors to chunk coordinates for negatives too, e.g. x from -20
        // to 5 covers chunks -2, -1 and 0.
        for (int cx = lo.getX() >> 4; cx <= hi.getX() >> 4; cx++) {
            for (int cz = lo.getZ() >> 4; cz <= hi.getZ() >> 4; cz++) {
                // Loading is per chunk, so testing one block at each chunk's corner, at the area's
                // lowest height, stands for the whole chunk.
                if (!level.isLoaded(new BlockPos(cx << 4, lo.getY(), cz << 4))) count++;
            }
        }
        return count;
    }
}
