package io.github.sylelor.wirelessautomate.bench;

import io.github.sylelor.wirelessautomate.bench.ae2.BenchAe2Grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A variante AE2 de uma célula da doca: a mesma fileira de 32 fornalhas, mas o pedido sai de uma
 * CPU de crafting do AE2, pelo provedor de padrões encostado na doca.
 */
final class BenchDockAe2 {

    /**
     * The last 32 of the 36 CPU blocks become accelerators. The first 4 become storage.
     */
    static final int CO_PROCESSORS = 32;

    /** Minérios por execução do padrão. */
    static final int ORE_PER_ORDER = 8;

    /** Execuções do padrão num pedido. */
    static final int ORDERS = BenchDock.ORDERS_PER_TICK * 32;

    /** Blocos que a rede ocupa ao norte do provedor. */
    static final int NORTH_REACH = 5;

    /**
     * Unlike BenchDock, placement here also notifies neighbours.
     */
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS;
    private static final int REMOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private final ServerLevel level;
    final BlockPos provider;
    private final List<BlockPos> cpu = new ArrayList<>();
    private final BlockPos energy;
    private final BlockPos drive;

    private boolean stocked;
    private @Nullable Object plan;
    private @Nullable String problem;

    /** A CPU é 3×4×3 (36 blocos) ao norte do provedor: 4 de armazenamento e 32 coprocessadores. */
    BenchDockAe2(ServerLevel level, BlockPos provider) {
        this.level = level;
        this.provider = provider;
        // The order is x, then y, then z. The first four positions are the three at y=0, x=-1 and
        // the one at y=1, z=1, and these become storage.
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 1; z <= 3; z++) {
                    cpu.add(provider.offset(x, y, -z));
                }
            }
        }
        /* A célula de energia logo ao norte da CPU, e o drive depois dela. */
        energy = provider.north(4);
        // The CPU spans z 1..3 north of the provider, so the energy cell at north(4) is right past
        // it.
        drive = energy.north();
    }

    void build() {
        level.setBlock(provider, ae2("pattern_provider"), PLACE_FLAGS);
        for (int index = 0; index < cpu.size(); index++) {
            boolean storage = index < cpu.size() - CO_PROCESSORS;
            level.setBlock(cpu.get(index),
                    ae2(storage ? "256k_crafting_storage" : "crafting_accelerator"), PLACE_FLAGS);
        }
        level.setBlock(energy, ae2("creative_energy_cell"), PLACE_FLAGS);
        level.setBlock(drive, ae2("drive"), PLACE_FLAGS);
        // Failures are only recorded in problem and shown by describe(). A later failure
        // overwrites an earlier message.
        if (!BenchAe2Grid.insertCell(level, drive, "item_storage_cell_64k")) {
            problem = "a c\u00e9lula n\u00e3o entrou no drive";
        }
        if (!BenchAe2Grid.installPattern(level, provider, BenchAe2Grid.processingPattern(
                Items.RAW_IRON, ORE_PER_ORDER, Items.COAL, 1, Items.IRON_INGOT, BenchDock.PRODUCED))) {
            problem = "o padr\u00e3o n\u00e3o entrou no provedor";
        }
    }

    /** Prepara a rede um passo por chamada: estoque, depois o cálculo do pedido. Verdadeiro quando o cálculo terminou. */
    boolean prepare() {
        // Once a plan exists, this only reports whether its calculation has finished.
        if (plan != null) {
            return BenchAe2Grid.planned(plan);
        }
        // Waits for as long as notReady returns a non-null value.
        if (BenchAe2Grid.notReady(level, provider, Items.IRON_INGOT, CO_PROCESSORS) != null) {
            return false;
        }
        /* O estoque para todo o pedido, de uma vez. */
        if (!stocked) {
            long ore = BenchAe2Grid.stock(level, provider, Items.RAW_IRON, (long) ORDERS * ORE_PER_ORDER);
            long coal = BenchAe2Grid.stock(level, provider, Items.COAL, (long) ORDERS);
            // A shortfall is recorded, but stocked is still set, so preparation goes on to
            // planning.
            if (ore < (long) ORDERS * ORE_PER_ORDER || coal < (long) ORDERS) {
                problem = "o estoque n\u00e3o coube na c\u00e9lula";
            }
            stocked = true;
            return false;
        }
        plan = BenchAe2Grid.plan(level, provider, Items.IRON_INGOT, (long) ORDERS * BenchDock.PRODUCED);
        return false;
    }

    /** Lança o pedido calculado para a CPU. */
    void submit() {
        // Called before planning has finished, this only records the problem and submits nothing.
        if (plan == null || !BenchAe2Grid.planned(plan)) {
            problem = "o c\u00e1lculo n\u00e3o terminou antes da medi\u00e7\u00e3o";
            return;
        }
        String error = BenchAe2Grid.submit(level, provider, plan);
        if (error != null) {
            problem = error;
        }
    }

    String describe() {
        return String.format(Locale.ROOT, "CPU de %d coprocessadores, pedido de %d lingotes (%d execu\u00e7\u00f5es)%s",
                BenchAe2Grid.coProcessors(level, provider), ORDERS * BenchDock.PRODUCED, ORDERS,
                problem == null ? "" : " | PROBLEMA: " + problem);
    }

    void teardown() {
        level.setBlock(drive, Blocks.AIR.defaultBlockState(), REMOVE_FLAGS);
        level.setBlock(energy, Blocks.AIR.defaultBlockState(), REMOVE_FLAGS);
        for (BlockPos position : cpu) {
            level.setBlock(position, Blocks.AIR.defaultBlockState(), REMOVE_FLAGS);
        }
        level.setBlock(provider, Blocks.AIR.defaultBlockState(), REMOVE_FLAGS);
    }

    private static BlockState ae2(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("ae2", path)).defaultBlockState();
    }
}
