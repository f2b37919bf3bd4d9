package io.github.sylelor.wirelessautomate.gametest;

import appeng.api.AECapabilities;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/// Operações do AE2 usadas pelos testes da doca, isoladas aqui para os testes mostrarem
/// a sequência que provam em vez da mecânica de cada chamada.
final class Ae2TestSupport {
    private Ae2TestSupport() {}

    // --- a doca no mundo -----------------------------------------------

    @Nullable
    private static ICraftingMachine machine(ServerLevel level, BlockPos pos, Direction face) {
        // Null when nothing at pos offers a crafting machine on that face.
        return level.getCapability(AECapabilities.CRAFTING_MACHINE, pos, face);
    }

    static boolean hasMachine(ServerLevel level, BlockPos pos, Direction face) {
        return machine(level, pos, face) != null;
    }

    static boolean acceptsPlans(ServerLevel level, BlockPos pos, Direction face) {
        var m = machine(level, pos, face);
        // No machine counts as not accepting plans.
        return m != null && m.acceptsPlans();
    }

    /// O nome do grupo que a máquina mostra.
    static Component groupName(ServerLevel level, BlockPos pos, Direction face) {
        // Assumes a machine at pos and face; without one this throws NullPointerException.
        return machine(level, pos, face).getCraftingMachineInfo().name();
    }

    static Item groupIcon(ServerLevel level, BlockPos pos, Direction face) {
        var group = machine(level, pos, face).getCraftingMachineInfo();
        // A group with no icon is reported as AIR.
        return group.icon() == null ? net.minecraft.world.item.Items.AIR : group.icon().getItem();
    }

    // --- padrões --------------------------------------------------------

    /// Padrão de processamento com as entradas e saídas dadas.
    static ItemStack processingPattern(Item out, int outCount, Object... inputs) {
        // Inputs are read as (Item, Integer) pairs, so (OAK_LOG, 2, STICK, 1) gives two inputs. An
        // odd trailing element is dropped by the integer division, and any other type fails with
        // ClassCastException.
        var ins = new GenericStack[inputs.length / 2];
        for (int i = 0; i < ins.length; i++) {
            ins[i] = new GenericStack(AEItemKey.of((Item) inputs[2 * i]), (int) inputs[2 * i + 1]);
        }
        return PatternDetailsHelper.encodeProcessingPattern(
                List.of(ins),
                List.of(new GenericStack(AEItemKey.of(out), outCount)));
    }

    /// Padrão que mistura item e fluido.
    static ItemStack itemAndFluidPattern(Item out, Item item, int count,
            net.minecraft.world.level.material.Fluid fluid, int mb) {
        // The output is always exactly one of out.
        return PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(AEItemKey.of(item), count),
                        new GenericStack(AEFluidKey.of(fluid), mb)),
                List.of(new GenericStack(AEItemKey.of(out), 1)));
    }

    /// A chave AE de um químico do Applied Mekanistics.
    static Object chemicalKey(Object chemical) {
        var key = io.github.sylelor.wirelessautomate.compat.ae2.Ae2Chemicals.key(chemical, null);
        // Fails at once instead of letting a null key reach a pattern.
        if (key == null) {
            throw new IllegalStateException("sem a chave de químico do Applied Mekanistics");
        }
        return key;
    }

    /// Padrão que mistura item e químico.
    static ItemStack itemAndChemicalPattern(Item item, int count,
            Object in, long inMb, Object out, long outMb) {
        // in and out must be AEKeys, such as chemicalKey returns; anything else fails with
        // ClassCastException.
        return PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(AEItemKey.of(item), count),
                        new GenericStack((appeng.api.stacks.AEKey) in, inMb)),
                List.of(new GenericStack((appeng.api.stacks.AEKey) out, outMb)));
    }

    /// Padrão de receita do jogo, encodado a partir de uma `RecipeHolder` real.
    static ItemStack craftingPattern(ServerLevel level) {
        // Throws NoSuchElementException if the oak_planks recipe is not loaded.
        var recipe = level.getRecipeManager()
                .byKey(ResourceLocation.withDefaultNamespace("oak_planks"))
                .orElseThrow();
        // A 3×3 grid where slot 0 holds the log and the other eight stay EMPTY; the result is 4
        // oak planks.
        var grid = new net.minecraft.world.item.ItemStack[9];
        java.util.Arrays.fill(grid, net.minecraft.world.item.ItemStack.EMPTY);
        // O slot 0 é a única entrada (um tronco).
        grid[0] = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_LOG);
        return PatternDetailsHelper.encodeCraftingPattern(
                recipe, grid, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 4),
                false, false);
    }

    // --- despacho -------------------------------------------------------

    /// Empurra o padrão na máquina com as entradas do padrão; devolve se a máquina aceitou.
    /// `leftover` sai preenchido com o total que ficou nos contadores depois do empurrão.
    static boolean push(ServerLevel level, BlockPos pos, Direction face,
            ItemStack pattern, long[] leftover) {
        var details = PatternDetailsHelper.decodePattern(pattern, level);
        var patternInputs = details.getInputs();
        var counters = new appeng.api.stacks.KeyCounter[patternInputs.length];
        for (int i = 0; i < counters.length; i++) {
            var possible = patternInputs[i].getPossibleInputs();
            // Só a primeira entrada possível de cada slot.
            var counter = new appeng.api.stacks.KeyCounter();
            // Only the first possible input of each slot is offered, scaled by the slot
            // multiplier: amount 2 with multiplier 3 puts 6 in that counter.
            var primary = possible[0];
            counter.add(primary.what(), primary.amount() * patternInputs[i].getMultiplier());
            counters[i] = counter;
        }
        // A missing machine at pos and face throws NullPointerException here.
        var accepted = machine(level, pos, face).pushPattern(details, counters, face);
        // Totals whatever is still in every counter after the push, across all slots. The caller's
        // leftover array needs at least one element.
        long remaining = 0;
        for (var counter : counters) {
            for (var entry : counter) {
                remaining += entry.getLongValue();
            }
        }
        leftover[0] = remaining;
        return accepted;
    }

    // --- o provedor comum ------------------------------------------------

    /// A lógica por baixo do bloco, obtida por reflexão em `getLogic`.
    private static Object logic(ServerLevel level, BlockPos provider) {
        var be = level.getBlockEntity(provider);
        try {
            // The block entity must expose a public no-argument getLogic; otherwise the
            // IllegalStateException names the position. An empty position ends in
            // NullPointerException.
            return be.getClass().getMethod("getLogic").invoke(be);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("sem a lógica do Pattern Provider em "
                    + provider.toShortString(), e);
        }
    }

    private static Object call(Object target, String method) {
        try {
            // getMethod finds only public methods, including inherited ones.
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("sem " + method + " em "
                    + target.getClass().getName(), e);
        }
    }

    /// Instala o padrão no inventário de padrões do provedor.
    static boolean installPattern(ServerLevel level, BlockPos provider, ItemStack pattern) {
        var patterns = (appeng.api.inventories.InternalInventory) call(logic(level, provider), "getPatternInv");
        // True only when addItems leaves nothing over, that is, the whole pattern fit.
        return patterns.addItems(pattern).isEmpty();
    }

    /// Liga "trava até resultado" no provedor, através do `ConfigManager` da entidade.
    static void lockUntilResult(ServerLevel level, BlockPos provider) {
        ((appeng.api.util.IConfigurableObject) level.getBlockEntity(provider))
                .getConfigManager()
                .putSetting(appeng.api.config.Settings.LOCK_CRAFTING_MODE,
                        appeng.api.config.LockCraftingMode.LOCK_UNTIL_RESULT);
    }

    /// Volta o modo de trava do provedor para NONE.
    static void unlock(ServerLevel level, BlockPos provider) {
        ((appeng.api.util.IConfigurableObject) level.getBlockEntity(provider))
                .getConfigManager()
                .putSetting(appeng.api.config.Settings.LOCK_CRAFTING_MODE,
                        appeng.api.config.LockCraftingMode.NONE);
    }

    /// Se o buffer de retorno do provedor está vazio.
    static boolean returnEmpty(ServerLevel level, BlockPos provider, Direction face) {
        var side = (appeng.api.behaviors.GenericInternalInventory) level
                .getCapability(AECapabilities.GENERIC_INTERNAL_INV, provider, face);
        // An absent capability throws rather than reading as empty.
        if (side == null) {
            throw new IllegalStateException("sem o retorno do provedor em "
                    + provider.toShortString());
        }
        // Empty means every slot has a null key.
        for (int i = 0; i < side.size(); i++) {
            if (side.getKey(i) != null) {
                return false;
            }
        }
        return true;
    }

    // --- a rede onde a máquina está --------------------------------------

    static boolean active(ServerLevel level, BlockPos pos) {
        IGridNode node = node(level, pos);
        // No node at pos counts as inactive.
        return node != null && node.isActive();
    }

    /// Uma célula de 1k de itens no primeiro slot do drive.
    static boolean insertCell(ServerLevel level, BlockPos drive) {
        // Defaults to ae2:item_storage_cell_1k in slot 0.
        return insertCell(level, drive,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("ae2", "item_storage_cell_1k"), 0);
    }

    /// Qualquer célula, em qualquer slot do drive.
    static boolean insertCell(ServerLevel level, BlockPos drive,
            net.minecraft.resources.ResourceLocation id, int slot) {
        // The item handler is requested with no side.
        var drives = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, drive, null);
        var cell = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
        // An unknown id resolves to AIR and fails here. The cell is inserted for real and only
        // counts if the whole stack went in.
        return drives != null && cell != net.minecraft.world.item.Items.AIR
                && drives.insertItem(slot, new ItemStack(cell), false).isEmpty();
    }

    @Nullable
    private static IGridNode node(ServerLevel level, BlockPos pos) {
        // Faces are tried in Direction.values() order: DOWN, UP, NORTH, SOUTH, WEST, EAST. With no
        // host, or no node on any face, the result is null.
        var host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, null);
        if (host == null) {
            return null;
        }
        // O primeiro nó encontrado em qualquer face.
        for (var face : Direction.values()) {
            var node = host.getGridNode(face);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    private static IGrid grid(ServerLevel level, BlockPos pos) {
        var node = node(level, pos);
        // Unlike node, this throws when there is no node or grid, so callers need no null check.
        if (node == null || node.getGrid() == null) {
            throw new IllegalStateException("sem rede em " + pos.toShortString());
        }
        return node.getGrid();
    }

    /// Por que a tarefa ainda não pode ser executada — ou `null` quando a rede já pode.
    @Nullable
    static String notReady(ServerLevel level, BlockPos pos, Item output) {
        return notReadyFor(level, pos, AEItemKey.of(output));
    }

    @Nullable
    static String notReadyFor(ServerLevel level, BlockPos pos, Object output) {
        // Checks run from node to CPUs and the first failing one is returned, so the message names
        // the earliest blocker. The result is null only when all four pass.
        var node = node(level, pos);
        if (node == null || node.getGrid() == null) {
            return "sem nó";
        }
        if (!node.isActive()) {
            return "nó inativo (energia " + node.isPowered()
                    + ", canal " + node.meetsChannelRequirements()
                    + ", nós na rede " + node.getGrid().size() + ")";
        }
        var crafting = node.getGrid().getCraftingService();
        if (!crafting.isCraftable((appeng.api.stacks.AEKey) output)) {
            return "o padrão não chegou à rede";
        }
        return crafting.getCpus().isEmpty() ? "sem CPU" : null;
    }

    /// Injeta estoque direto na rede.
    static long stock(ServerLevel level, BlockPos pos, Item item, long amount) {
        return stockKey(level, pos, AEItemKey.of(item), amount);
    }

    static long stockKey(ServerLevel level, BlockPos pos, Object key, long amount) {
        // MODULATE commits the insert. The return is what actually went in, which may be less than
        // amount.
        return grid(level, pos).getStorageService().getInventory()
                .insert((appeng.api.stacks.AEKey) key, amount,
                        appeng.api.config.Actionable.MODULATE,
                        appeng.api.networking.security.IActionSource.empty());
    }

    /// Quanto de `item` está de fato no armazenamento da rede.
    static long stored(ServerLevel level, BlockPos pos, Item item) {
        return storedKey(level, pos, AEItemKey.of(item));
    }

    static long storedKey(ServerLevel level, BlockPos pos, Object key) {
        // SIMULATE with Long.MAX_VALUE reads the whole stored amount without removing anything.
        return grid(level, pos).getStorageService().getInventory()
                .extract((appeng.api.stacks.AEKey) key, Long.MAX_VALUE,
                        appeng.api.config.Actionable.SIMULATE,
                        appeng.api.networking.security.IActionSource.empty());
    }

    // --- planejar e enfileirar -------------------------------------------

    /// Começa o cálculo do plano para `item`; é assíncrono e devolve o futuro.
    static Object plan(ServerLevel level, BlockPos pos, Item item, long amount) {
        return planKey(level, pos, AEItemKey.of(item), amount);
    }

    static Object planKey(ServerLevel level, BlockPos pos, Object key, long amount) {
        // pos must carry a grid node; without one this throws NullPointerException. The action
        // source refers to that same node.
        var node = node(level, pos);
        var source = appeng.api.networking.security.IActionSource.ofMachine(() -> node);
        return node.getGrid().getCraftingService().beginCraftingCalculation(
                level, () -> source, (appeng.api.stacks.AEKey) key, amount,
                appeng.api.networking.crafting.CalculationStrategy.REPORT_MISSING_ITEMS);
    }

    static boolean planned(Object future) {
        // isDone is also true for a failed or cancelled calculation; submit reports that case.
        return ((java.util.concurrent.Future<?>) future).isDone();
    }

    /// Enfileira o plano. `null` quando a CPU aceitou; um plano de simulação devolve os
    /// itens que faltam.
    @Nullable
    @SuppressWarnings("unchecked")
    static String submit(ServerLevel level, BlockPos pos, Object future) {
        ICraftingPlan plan;
        try {
            // get() blocks until the calculation finishes, so poll planned first. Any failure or
            // interruption comes back as text and is never thrown.
            plan = ((java.util.concurrent.Future<ICraftingPlan>) future).get();
        } catch (Exception e) {
            return "o cálculo falhou: " + e;
        }
        // With REPORT_MISSING_ITEMS, a plan short of ingredients comes back as a simulation. It is
        // never submitted; its missing keys and amounts are listed instead.
        if (plan.simulation()) {
            var missing = new StringBuilder("faltam itens:");
            for (var entry : plan.missingItems()) {
                missing.append(' ').append(entry.getKey()).append(" × ").append(entry.getLongValue());
            }
            return missing.toString();
        }

        var node = node(level, pos);
        var result = node.getGrid().getCraftingService().submitJob(
                plan, null, null, false,
                appeng.api.networking.security.IActionSource.ofMachine(() -> node));
        // Null on success, otherwise the error code as text.
        return result.successful() ? null : "a CPU recusou: " + result.errorCode();
    }

    static String cpus(ServerLevel level, BlockPos pos) {
        var names = new StringBuilder();
        for (var cpu : grid(level, pos).getCraftingService().getCpus()) {
            // Comma-separated simple class names; an empty string when the grid has no CPUs.
            names.append(names.isEmpty() ? "" : ",").append(cpu.getClass().getSimpleName());
        }
        return names.toString();
    }

    /// Soma dos coprocessadores das CPUs da rede.
    static int coProcessors(ServerLevel level, BlockPos pos) {
        int total = 0;
        for (var cpu : grid(level, pos).getCraftingService().getCpus()) {
            // Co-processors are summed over every CPU in the grid.
            total += cpu.getCoProcessors();
        }
        return total;
    }

    /// Se a rede está pedindo `item`.
    static boolean requesting(ServerLevel level, BlockPos pos, Item item) {
        return requestingKey(level, pos, AEItemKey.of(item));
    }

    static boolean requestingKey(ServerLevel level, BlockPos pos, Object key) {
        // Throws IllegalStateException when pos has no grid.
        return grid(level, pos).getCraftingService().isRequesting((appeng.api.stacks.AEKey) key);
    }
}
