/*
 * Builds a grid of synthetic 5x5x5 resonator cages in a ServerLevel, runs actions on all of them,
 * reads their state back, and removes them. The constructor only works out positions. build places
 * casing, parts, the optional battery and the optional sink, and leaves the core slot as air. form
 * then sets the core block there and fills its block entity, so build must come first. tune,
 * breakCorners and restoreCorners act on every cage during a run. formed and bufferFill read the
 * cores' state. teardown clears every block these methods can place.
 */
package io.github.sylelor.wirelessautomate.bench;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Cages built next to the routers: 5x5x5 casing with the right layout, core with crystals and
 * redstone, energy port and optional battery and sink, all synthetic.
 *
 * <p>{@link #form} places the core and fills it directly. {@link #tune} keeps the dial on the
 * station. {@link #breakCorners} removes the corner of every cage and {@link #restoreCorners} puts
 * it back.
 */
final class BenchResonators {

    /**
     * Applied to both the battery and the core states.
     */
    static final RouterTier TIER = RouterTier.ULTIMATE;
    /** Spacing between cages along X. */
    static final int CELL_X = 7;
    /** Spacing between cages along Z. */
    static final int CELL_Z = 6;
    /**
     * Placement only sends the change to clients, with no neighbor updates, so bulk building does
     * not set off reactions. Removal also skips neighbor shape updates.
     */
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS;
    private static final int REMOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private final ServerLevel level;

    /**
     * Offsets from box, the cage's minimum corner: core at (2,0,4), energy port at (4,0,2),
     * battery at (6,0,0), which is outside the 5-wide cage but inside the 7-block X spacing.
     * corner() is the block that breakCorners removes.
     */
    record Resonator(BlockPos box, BlockPos core, BlockPos energyPort, @Nullable BlockPos battery) {
        BlockPos corner() {
            return box;
        }
    }

    final List<Resonator> list = new ArrayList<>();
    private final BlockPos max;
    private final boolean sinks;

    BenchResonators(ServerLevel level, BlockPos origin, int count, boolean batteries, boolean sinks) {
        this.level = level;
        this.sinks = sinks;
        // Cages fill a near-square grid row by row; with count = 10, side = 4 and cage 5 lands in
        // column 1, row 1, at origin + (7,0,6).
        int side = (int) Math.ceil(Math.sqrt(count));
        for (int i = 0; i < count; i++) {
            BlockPos box = origin.offset((i % side) * CELL_X, 0, (i / side) * CELL_Z);
            list.add(new Resonator(
                    box,
                    box.offset(2, 0, 4),
                    box.offset(4, 0, 2),
                    batteries ? box.offset(6, 0, 0) : null));
        }
        // Far corner of the grid: side columns by ceil(count / side) rows, 5 up for the cage
        // height; for count = 10 that is origin + (28,5,18).
        max = origin.offset(side * CELL_X, 5, ((count + side - 1) / side) * CELL_Z);
    }

    BlockPos max() {
        return max;
    }

    void build() {
        BlockState casing = ModBlocks.RESONATOR_CASING.get().defaultBlockState();
        BlockState column = ModBlocks.RESONATOR_COLUMN.get().defaultBlockState();
        BlockState cradle = ModBlocks.RESONATOR_CRADLE.get().defaultBlockState();
        BlockState battery = ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState()
                .setValue(RouterBlock.TIER, TIER);
        for (Resonator cage : list) {
            BlockPos box = cage.box();
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    for (int z = 0; z < 5; z++) {
                        // Tuner positions get plain casing; layout roles not listed here are left
                        // unset by this loop, and the core slot and the ports are handled after
                        // it.
                        BlockState state = switch (ResonatorLayout.expected(x, y, z)) {
                            case CASING, TUNER -> casing;
                            case COLUMN -> column;
                            case CRADLE -> cradle;
                            default -> null;
                        };
                        if (state != null) {
                            level.setBlock(box.offset(x, y, z), state, PLACE_FLAGS);
                        }
                    }
                }
            }
            // The core position is cleared to air; form sets the actual core block there later.
            level.setBlock(cage.core(), Blocks.AIR.defaultBlockState(), PLACE_FLAGS);
            // Crystal port on the west face at (0,0,2), energy port facing east; the sink, when
            // enabled, goes one block east of the energy port.
            part(box.offset(0, 0, 2), ModBlocks.RESONATOR_CRYSTAL_PORT.get(), Direction.WEST);
            part(cage.energyPort(), ModBlocks.RESONATOR_ENERGY_PORT.get(), Direction.EAST);
            if (cage.battery() != null) {
                level.setBlock(cage.battery(), battery, PLACE_FLAGS);
            }
            if (sinks) {
                level.setBlock(cage.energyPort().east(), BenchCapabilities.ENERGY_SINK.defaultBlockState(),
                        PLACE_FLAGS);
            }
        }
    }

    private void part(BlockPos pos, Block block, Direction facing) {
        level.setBlock(pos, block.defaultBlockState().setValue(ResonatorPartBlock.FACING, facing),
                PLACE_FLAGS);
    }

    void form() {
        BlockState core = ModBlocks.RESONANCE_CORE.get().defaultBlockState()
                .setValue(RouterBlock.TIER, TIER)
                .setValue(ResonatorPartBlock.FACING, Direction.SOUTH);
        for (Resonator cage : list) {
            level.setBlock(cage.core(), core, PLACE_FLAGS);
            // Fills the block entity directly, one cut signal crystal per chamber plus 64
            // redstone, and only when the expected core entity is present.
            if (level.getBlockEntity(cage.core()) instanceof ResonanceCoreBlockEntity entity) {
                for (int i = 0; i < entity.chambers(); i++) {
                    entity.insertCrystal(new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get()));
                }
                entity.addRedstone(64);
            }
        }
    }

    /** Dial drift tolerated before the dial is set back to the station. */
    private static final double RETUNE_MHZ = 0.1;

    /**
     * Sets the dial back to the station only on formed cores whose dial has drifted more than
     * RETUNE_MHZ; unformed or missing cores are skipped.
     */
    void tune() {
        for (Resonator cage : list) {
            ResonanceCoreBlockEntity core = core(cage);
            if (core != null && core.formed() && Math.abs(core.station() - core.dial()) > RETUNE_MHZ) {
                core.setDial(core.station());
            }
        }
    }

    void breakCorners() {
        for (Resonator cage : list) {
            // Unlike the placement flags, UPDATE_ALL also notifies neighbors of the change.
            level.setBlock(cage.corner(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    void restoreCorners() {
        // Puts back the default casing state at each cage's minimum corner, again with UPDATE_ALL.
        BlockState corner = ModBlocks.RESONATOR_CASING.get().defaultBlockState();
        for (Resonator cage : list) {
            level.setBlock(cage.corner(), corner, Block.UPDATE_ALL);
        }
    }

    int formed() {
        int formed = 0;
        for (Resonator cage : list) {
            ResonanceCoreBlockEntity core = core(cage);
            // A missing or unexpected block entity counts as not formed.
            if (core != null && core.formed()) {
                formed++;
            }
        }
        return formed;
    }

    /** Mean fill fraction of the core energy buffers that have a capacity. */
    double bufferFill() {
        // Example: cores at 500/1000 and 1000/1000 give (0.5 + 1.0) / 2 = 0.75; cores with
        // capacity 0 or no entity are skipped, and if none remain the result is 0.
        double sum = 0;
        int count = 0;
        for (Resonator cage : list) {
            ResonanceCoreBlockEntity core = core(cage);
            if (core != null && core.capacity() > 0) {
                sum += (double) core.energy() / core.capacity();
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    @Nullable
    private ResonanceCoreBlockEntity core(Resonator cage) {
        // Null when the position holds no block entity or one of another type.
        return level.getBlockEntity(cage.core()) instanceof ResonanceCoreBlockEntity entity ? entity : null;
    }

    /**
     * Cores are cleared in their own pass before the boxes; then every cell of each 5x5x5 box is
     * set to air, followed by the battery and the sink if present.
     */
    void teardown() {
        BlockState air = Blocks.AIR.defaultBlockState();
        for (Resonator cage : list) {
            level.setBlock(cage.core(), air, REMOVE_FLAGS);
        }
        for (Resonator cage : list) {
            BlockPos box = cage.box();
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    for (int z = 0; z < 5; z++) {
                        level.setBlock(box.offset(x, y, z), air, REMOVE_FLAGS);
                    }
                }
            }
            if (cage.battery() != null) {
                level.setBlock(cage.battery(), air, REMOVE_FLAGS);
            }
            if (sinks) {
                level.setBlock(cage.energyPort().east(), air, REMOVE_FLAGS);
            }
        }
    }
}
