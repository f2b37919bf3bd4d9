/*
 * Test-bench helpers that drive an AE2 grid from the server: they encode a processing pattern,
 * install it into a pattern provider, put a storage cell into a drive, stock items and run an
 * autocrafting request. Every grid query starts from the node found by node() at a position. A
 * crafting request runs in three steps: plan() starts an asynchronous calculation and returns its
 * Future, planned() is polled until that Future is done, then submit() reads the plan and hands it
 * to the crafting service. notReady() and submit() return null on success, or a short reason text.
 */
package io.github.sylelor.wirelessautomate.bench.ae2;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

public final class BenchAe2Grid {

    private BenchAe2Grid() {
    }

    /**
     * The pattern has two inputs, the item and then the fuel, and one output, each with the count
     * given; for example (in, 1, fuel, 1, out, 1) encodes one input plus one fuel giving one
     * output.
     */
    public static ItemStack processingPattern(Item in, int inCount, Item fuel, int fuelCount, Item out, int outCount) {
        return PatternDetailsHelper.encodeProcessingPattern(
                List.of(
                        new GenericStack(AEItemKey.of(in), inCount),
                        new GenericStack(AEItemKey.of(fuel), fuelCount)),
                List.of(new GenericStack(AEItemKey.of(out), outCount)));
    }

    public static boolean installPattern(ServerLevel level, BlockPos provider, ItemStack pattern) {
        BlockEntity be = level.getBlockEntity(provider);
        // The provider is reached by reflection, calling getLogic() and then getPatternInv(). A
        // missing block entity or method falls into the catch and gives false.
        try {
            // Acesso por reflexão à lógica do provedor de padrões
            Object logic = be.getClass().getMethod("getLogic").invoke(be);
            InternalInventory patterns =
                    (InternalInventory) logic.getClass().getMethod("getPatternInv").invoke(logic);
            // True only when addItems returns nothing left over, meaning the whole pattern stack
            // fit.
            return patterns.addItems(pattern).isEmpty();
        } catch (ReflectiveOperationException | NullPointerException e) {
            return false;
        }
    }

    public static boolean insertCell(ServerLevel level, BlockPos drive, String cell) {
        // The cell goes into slot 0 of the drive's item handler, looked up with a null side. The
        // result is false when there is no handler or the slot does not take the whole stack.
        var handler = level.getCapability(Capabilities.ItemHandler.BLOCK, drive, null);
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("ae2", cell));
        return handler != null && handler.insertItem(0, new ItemStack(item), false).isEmpty();
    }

    private static @Nullable IGridNode node(ServerLevel level, BlockPos pos) {
        IInWorldGridNodeHost host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, null);
        if (host == null) {
            return null;
        }
        // Sides are tried in Direction.values() order, and the first side that has a node wins.
        for (Direction side : Direction.values()) {
            IGridNode node = host.getGridNode(side);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Checks run in this order: node and grid, active node, output craftable (the pattern reached
     * the grid), then a CPU with enough co-processors. For example, asking for 2 with CPUs of 0
     * and 4 returns null.
     */
    public static @Nullable String notReady(ServerLevel level, BlockPos pos, Item output, int coProcessors) {
        IGridNode node = node(level, pos);
        if (node == null || node.getGrid() == null) {
            return "sem n\u00f3";
        }
        if (!node.isActive()) {
            return "n\u00f3 inativo";
        }
        ICraftingService crafting = node.getGrid().getCraftingService();
        if (!crafting.isCraftable(AEItemKey.of(output))) {
            return "o padr\u00e3o n\u00e3o chegou \u00e0 rede";
        }
        for (ICraftingCPU cpu : crafting.getCpus()) {
            if (cpu.getCoProcessors() >= coProcessors) {
                return null;
            }
        }
        return "sem CPU com " + coProcessors + " coprocessadores";
    }

    public static int coProcessors(ServerLevel level, BlockPos pos) {
        IGridNode node = node(level, pos);
        // Stays 0 when there is no node or no CPUs.
        int most = 0;
        if (node == null || node.getGrid() == null) {
            return most;
        }
        for (ICraftingCPU cpu : node.getGrid().getCraftingService().getCpus()) {
            most = Math.max(most, cpu.getCoProcessors());
        }
        return most;
    }

    public static long stock(ServerLevel level, BlockPos pos, Item item, long count) {
        IGridNode node = node(level, pos);
        if (node == null || node.getGrid() == null) {
            return 0;
        }
        // MODULATE commits the insertion, and the value returned is the amount actually stored.
        return node.getGrid().getStorageService().getInventory()
                .insert(AEItemKey.of(item), count, Actionable.MODULATE, IActionSource.empty());
    }

    /**
     * Assumes the node and grid exist. The result is a Future of ICraftingPlan, meant for
     * planned() and then submit().
     */
    public static Object plan(ServerLevel level, BlockPos pos, Item item, long amount) {
        IGridNode node = node(level, pos);
        IActionSource source = IActionSource.ofMachine(() -> node);
        return node.getGrid().getCraftingService().beginCraftingCalculation(
                level, () -> source, AEItemKey.of(item), amount, CalculationStrategy.REPORT_MISSING_ITEMS);
    }

    public static boolean planned(Object future) {
        return ((Future<?>) future).isDone();
    }

    public static @Nullable String submit(ServerLevel level, BlockPos pos, Object future) {
        ICraftingPlan plan;
        try {
            // get() blocks until the calculation ends, so call this only after planned() returns
            // true. Any failure becomes a message.
            plan = (ICraftingPlan) ((Future<?>) future).get();
        } catch (Exception e) {
            return "o c\u00e1lculo falhou: " + e;
        }
        // With REPORT_MISSING_ITEMS, a plan marked as a simulation means items are missing.
        if (plan.simulation()) {
            return "faltam itens para o pedido";
        }
        IGridNode node = node(level, pos);
        // Submitted with no requester, no target CPU and no power priority.
        ICraftingSubmitResult result = node.getGrid().getCraftingService().submitJob(
                plan, null, null, false, IActionSource.ofMachine(() -> node));
        return result.successful() ? null : "a CPU recusou: " + result.errorCode();
    }
}
