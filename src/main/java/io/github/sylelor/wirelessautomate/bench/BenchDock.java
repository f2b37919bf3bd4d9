package io.github.sylelor.wirelessautomate.bench;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/** As docas de programação do cenário, em todas as células ao mesmo tempo. */
final class BenchDock {

    /** Fornalhas por doca. */
    static final int FURNACES = 32;
    /** Pedidos oferecidos por célula por tick. */
    static final int ORDERS_PER_TICK = 32;
    /** Lingotes por execução de cada fornalha da linha. */
    static final int PRODUCED = 8;

    /** 32 fornalhas em 8 colunas × 4 linhas, no plano da doca. */
    private static final int ROW = 8;
    /** Pátio de uma célula, em blocos: com sobra para a célula vizinha. */
    private static final int CELL = 12;
    /**
     * The ordinal of NORTH is used as the side index for every link and side lookup on the dock.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * Placement only notifies clients, not neighbours. Removal also passes UPDATE_KNOWN_SHAPE.
     */
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS;
    private static final int REMOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    /** Minério de ferro para a entrada e carvão para combustível. */
    private static final List<ItemStack> ORDER = List.of(
            new ItemStack(Items.IRON_ORE),
            new ItemStack(Items.COAL));
    private final ServerLevel level;
    final List<Cell> cells = new ArrayList<>();
    private final BlockPos max;

    /**
     * These running totals are never reset. The *Start fields below snapshot them in beginMeasure,
     * and a rep reports only the difference.
     */
    private long accepted;
    private long refused;
    private long offerNanos;
    private long offerMaxNanos;
    private long cleared;

    private long acceptedStart;
    private long refusedStart;
    private long offerNanosStart;
    private long returnedStart;
    private long deliveredStart;

    /** Se as células usam uma rede AE2 no lugar do baú e das ofertas diretas à doca. */
    private final boolean ae2;
    private long ae2OrdersStart;

    /**
     * Cells sit 12 blocks apart on x. The dock is at pad+(4,0,1) and the chest one block north of
     * it. Furnaces fill z=3..6, so index 9 lands at pad+(1,0,4).
     */
    BenchDock(ServerLevel level, BlockPos origin, int count, boolean ae2) {
        this.level = level;
        this.ae2 = ae2;
        /* No modo AE2 as células recuam seis blocos ao sul, para a rede caber ao norte da doca. */
        int shift = ae2 ? 6 : 0;
        for (int cell = 0; cell < count; cell++) {
            BlockPos pad = origin.offset(cell * CELL, 0, shift);
            BlockPos dock = pad.offset(4, 0, 1);
            List<BlockPos> furnaces = new ArrayList<>(FURNACES);
            for (int index = 0; index < FURNACES; index++) {
                furnaces.add(pad.offset(index % ROW, 0, 3 + index / ROW));
            }
            // In AE2 mode the chest position, dock.north(), becomes the pattern provider's
            // position.
            cells.add(new Cell(dock, dock.north(), furnaces, ae2 ? new BenchDockAe2(level, dock.north()) : null));
        }
        // Far corner of the scenario. With count=2 and no AE2 it is origin+(24,1,7); with AE2 it
        // is origin+(24,4,13).
        max = origin.offset(count * CELL, ae2 ? 4 : 1, shift + 3 + FURNACES / ROW);
    }

    BlockPos max() {
        return max;
    }

    void build() {
        /* Alto-forno no modo AE2, fornalha comum no outro; todas de frente para o norte. */
        Block furnace = this.ae2 ? Blocks.BLAST_FURNACE : Blocks.FURNACE;
        ResourceLocation furnaceId = BuiltInRegistries.BLOCK.getKey(furnace);
        for (Cell cell : cells) {
            level.setBlock(cell.dock, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                    .setValue(RouterBlock.TIER, RouterTier.ELITE), PLACE_FLAGS);
            if (cell.ae2 != null) {
                /* No modo AE2 o provedor de padrões fica no lugar do baú, encostado na doca. */
                cell.ae2.build();
            } else {
                level.setBlock(cell.chest, Blocks.CHEST.defaultBlockState(), PLACE_FLAGS);
            }
            for (BlockPos position : cell.furnaces) {
                level.setBlock(position, furnace.defaultBlockState()
                        .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH), PLACE_FLAGS);
            }
            // The dock's block entity must exist before linking. If it doesn't, the cell is left
            // unlinked.
            PatternDockBlockEntity dock = dock(cell);
            if (dock == null) {
                continue;
            }
            /* Liga todas as fornalhas ao lado norte numa alteração só. */
            dock.batchChanges(() -> {
                for (BlockPos position : cell.furnaces) {
                    dock.link(NORTH, position, furnaceId, NORTH);
                }
            });
            DockSide side = dock.side(NORTH);
            // The side may be null, for example when nothing got linked.
            if (side != null) {
                /* Portas de item: entrega por cima e por trás, recolhe por baixo. */
                side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
                side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
                side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
            }
        }
    }

    /** Se as 32 fornalhas já foram reconhecidas em todas as docas e, no modo AE2, a rede está pronta. */
    boolean registered() {
        // Every cell is still visited after a failure, so each AE2 cell's prepare() advances one
        // step on every call.
        boolean registered = true;
        for (Cell cell : cells) {
            PatternDockBlockEntity dock = dock(cell);
            if (dock == null || dock.activeCount() < FURNACES) {
                registered = false;
                continue;
            }
            if (cell.ae2 != null && !cell.ae2.prepare()) {
                registered = false;
            }
        }
        return registered;
    }

    /** Oferece pedidos a todas as docas, até a primeira recusa de cada uma, e conta aceitos e recusas. */
    void offerOrders() {
        // In AE2 mode orders come from the AE2 grid, so no direct offers are made.
        if (ae2) {
            return;
        }
        long started = System.nanoTime();
        for (Cell cell : cells) {
            PatternDockBlockEntity dock = dock(cell);
            if (dock == null) {
                continue;
            }
            // At most ORDERS_PER_TICK offers per cell per call. The first refusal is counted and
            // ends that cell's turn.
            for (int attempt = 0; attempt < ORDERS_PER_TICK; attempt++) {
                DockDelivery.Result result = DockDelivery.offer(dock, NORTH, ORDER, List.of(), false);
                if (result == DockDelivery.Result.ACCEPTED) {
                    accepted++;
                } else {
                    refused++;
                    break;
                }
            }
        }
        // The timing covers all cells together. The max is the slowest single call.
        long spent = System.nanoTime() - started;
        offerNanos += spent;
        offerMaxNanos = Math.max(offerMaxNanos, spent);
    }

    /**
     * Esvazia os baús, contando o que saiu, e simula a fundição: tira entrada e combustível das fornalhas
     * e põe os lingotes na saída.
     */
    void recycle() {
        if (ae2) {
            return;
        }
        for (Cell cell : cells) {
            IItemHandler inventory = chest(cell);
            if (inventory != null) {
                for (int slot = 0, slots = inventory.getSlots(); slot < slots; slot++) {
                    // Emptied items go into cleared, so delivered() stays cumulative after the
                    // chests are emptied.
                    cleared += inventory.extractItem(slot, Integer.MAX_VALUE, false).getCount();
                }
            }
            for (BlockPos position : cell.furnaces) {
                if (level.getBlockEntity(position) instanceof AbstractFurnaceBlockEntity furnace) {
                    // Input and fuel are discarded. The output gains PRODUCED, capped at 64, so 60
                    // becomes 64.
                    furnace.setItem(0, ItemStack.EMPTY);
                    furnace.setItem(1, ItemStack.EMPTY);
                    ItemStack output = furnace.getItem(2);
                    furnace.setItem(2,
                            new ItemStack(Items.IRON_INGOT, Math.min(64, output.getCount() + PRODUCED)));
                    furnace.setChanged();
                }
            }
        }
    }

    /** Tudo que a linha já entregou: pelos baús e, no modo AE2, pelo que voltou pelo lado. */
    long delivered() {
        if (ae2) {
            return returned();
        }
        // Starts from what recycle already removed and adds what is still in the chests.
        long total = this.cleared;
        for (Cell cell : cells) {
            IItemHandler inventory = chest(cell);
            if (inventory != null) {
                for (int slot = 0, slots = inventory.getSlots(); slot < slots; slot++) {
                    total += inventory.getStackInSlot(slot).getCount();
                }
            }
        }
        return total;
    }

    /** Os itens que os lados norte das docas já devolveram. */
    private long returned() {
        long total = 0;
        for (Cell cell : cells) {
            PatternDockBlockEntity dock = dock(cell);
            DockSide side = dock == null ? null : dock.side(NORTH);
            if (side != null) {
                total += side.returned();
            }
        }
        return total;
    }

    /** Marca o início da medição: daqui pra frente mede-se a operação. */
    void beginMeasure() {
        acceptedStart = accepted;
        refusedStart = refused;
        offerNanosStart = offerNanos;
        // Reset so the max covers only the measured window.
        offerMaxNanos = 0;
        returnedStart = returned();
        deliveredStart = delivered();
        if (ae2) {
            /* No modo AE2 o pedido é lançado agora. */
            for (Cell cell : cells) {
                // cell.ae2 is never null here, since the constructor creates one for every cell in
                // AE2 mode.
                cell.ae2.submit();
            }
            // Taken after submit, so the items staged by the submission are not counted.
            ae2OrdersStart = ae2Orders();
        }
    }

    /** O que voltou pelo lado mais a entrada e a saída das fornalhas. */
    private long ae2Orders() {
        // Counts input and output slots plus returned items. Fuel in slot 1 is not counted.
        long total = returned();
        for (Cell cell : cells) {
            for (BlockPos position : cell.furnaces) {
                if (level.getBlockEntity(position) instanceof AbstractFurnaceBlockEntity furnace) {
                    total += furnace.getItem(0).getCount()
                            + furnace.getItem(2).getCount();
                }
            }
        }
        return total;
    }

    /** Uma linha de resultado por repetição. */
    String repLine(int rep, int ticks) {
        // Assumes 20 ticks per second and clamps ticks to at least 1. For example, 200 ticks gives
        // 10 s.
        double seconds = Math.max(1, ticks) / 20.0;
        if (ae2) {
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                    "    Doca + AE2, rep %d: %.2f pedidos aceitos/s (%d execu\u00e7\u00f5es de %d min\u00e9rios)"
                            + " | volta: %.2f itens/s pelo lado",
                    rep, (ae2Orders() - ae2OrdersStart) / (double) BenchDockAe2.ORE_PER_ORDER / seconds,
                    (ae2Orders() - ae2OrdersStart) / BenchDockAe2.ORE_PER_ORDER, BenchDockAe2.ORE_PER_ORDER,
                    (returned() - returnedStart) / seconds));
            for (Cell cell : cells) {
                line.append(" | ").append(cell.ae2.describe());
            }
            return line.toString();
        }
        // Includes refusals. With zero offers a dash is printed instead of dividing by zero.
        long offers = accepted - acceptedStart + refused - refusedStart;
        long nanos = offerNanos - offerNanosStart;
        return String.format(Locale.ROOT,
                "    Doca, rep %d: %.1f pedidos aceitos/s, %.1f recusados/s"
                        + " | ofertas %.4f ms/tick (m\u00e1x %.3f), %s \u00b5s/oferta"
                        + " | volta: %.2f itens/s pelo lado, %.2f itens/s no ba\u00fa",
                rep, (accepted - acceptedStart) / seconds, (refused - refusedStart) / seconds,
                nanos / 1.0e6 / Math.max(1, ticks), offerMaxNanos / 1.0e6,
                offers == 0 ? "\u2014" : String.format(Locale.ROOT, "%.2f", nanos / 1000.0 / offers),
                (returned() - returnedStart) / seconds, (delivered() - deliveredStart) / seconds);
    }

    void teardown() {
        for (Cell cell : cells) {
            for (BlockPos position : cell.furnaces) {
                // Emptied before removal so the furnace doesn't spill its contents when replaced
                // by air.
                if (level.getBlockEntity(position) instanceof AbstractFurnaceBlockEntity furnace) {
                    furnace.clearContent();
                }
                level.setBlock(position, Blocks.AIR.defaultBlockState(), REMOVE_FLAGS);
            }
            if (cell.ae2 != null) {
                cell.ae2.teardown();
            } else {
                // The chest is emptied for the same reason before it becomes air.
                IItemHandler inventory = chest(cell);
                if (inventory != null) {
                    for (int slot = 0, slots = inventory.getSlots(); slot < slots; slot++) {
                        inventory.extractItem(slot, Integer.MAX_VALUE, false);
                    }
                }
                level.setBlock(cell.chest, Blocks.AIR.defaultBlockState(), REMOVE_FLAGS);
            }
            level.setBlock(cell.dock, Blocks.AIR.defaultBlockState(), REMOVE_FLAGS);
        }
    }

    private @Nullable PatternDockBlockEntity dock(Cell cell) {
        // Null when the block entity is missing or of another type.
        return level.getBlockEntity(cell.dock) instanceof PatternDockBlockEntity dock ? dock : null;
    }

    private @Nullable IItemHandler chest(Cell cell) {
        // Queried from the south face. Null when no item handler is exposed.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, cell.chest, Direction.SOUTH);
    }

    /** Uma célula: a doca, o baú, as fornalhas e, no modo AE2, a rede dela. */
    record Cell(BlockPos dock, BlockPos chest, List<BlockPos> furnaces, @Nullable BenchDockAe2 ae2) {
    }
}
