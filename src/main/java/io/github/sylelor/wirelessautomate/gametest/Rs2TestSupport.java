package io.github.sylelor.wirelessautomate.gametest;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.autocrafting.PlatformPatternProviderExternalPatternSink;
import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.api.support.network.InWorldNetworkNodeContainer;
import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.ProcessingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.autocrafter.LockMode;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternGridBlockEntity;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import io.github.sylelor.wirelessautomate.compat.refinedstorage.Rs2Chemicals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/// Estímulos das GameTests da integração RS2.
final class Rs2TestSupport {
    /// Recurso que nenhum estoque conhece.
    private static final ResourceKey FOREIGN = new ResourceKey() {
    };

    private Rs2TestSupport() {
    }

    /// Sink via fábrica pública do RS2 na posição e face dadas.
    static Object sink(ServerLevel level, BlockPos dock, Direction face) {
        // Returned as Object. Every caller casts it back to
        // PlatformPatternProviderExternalPatternSink, so any other object fails with
        // ClassCastException.
        return RefinedStorageApi.INSTANCE.getPatternProviderExternalPatternSinkFactory()
                .create(level, dock, face);
    }

    /// Entrega itens, fluidos e, se pedido, o recurso estranho de uma vez só, e devolve o resultado
    /// pelo NOME.
    static String accept(Object sink, List<ItemStack> items, List<FluidStack> fluids, boolean foreign, boolean simulate) {
        // Everything goes into one list and one accept call, so the result covers the whole batch.
        // Order is items, then fluids, then the foreign key.
        List<ResourceAmount> resources = new ArrayList<>();
        for (ItemStack stack : items) {
            resources.add(new ResourceAmount(ItemResource.ofItemStack(stack), stack.getCount()));
        }
        for (FluidStack stack : fluids) {
            // The fluid key carries the stack's component patch, so fluids with different
            // components are different resources.
            resources.add(new ResourceAmount(new FluidResource(stack.getFluid(), stack.getComponentsPatch()), stack.getAmount()));
        }
        if (foreign) {
            resources.add(new ResourceAmount(FOREIGN, 1));
        }
        // The result is returned by enum name, so tests compare strings.
        return ((PlatformPatternProviderExternalPatternSink) sink)
                .accept(resources, simulate ? Action.SIMULATE : Action.EXECUTE)
                .name();
    }

    /// O recurso do RS2 para o químico, via [Rs2Chemicals].
    static Object chemicalResource(Object chemical) {
        return Rs2Chemicals.resource(chemical, null);
    }

    /// Entrega direta via a API pública: cada recurso ocupa 2 entradas, (item `Item` | recurso como
    /// `ResourceKey`) SEGUIDO da quantidade.
    static String acceptResources(Object sink, boolean simulate, Object... resources) {
        List<ResourceAmount> list = new ArrayList<>();
        // Entries are read in pairs. An odd count fails on the last index, and amounts may be any
        // Number, converted to long. For example (Items.IRON_INGOT, 3, key, 100) gives two
        // amounts.
        for (int i = 0; i < resources.length; i += 2) {
            list.add(new ResourceAmount(key(resources[i]), ((Number) resources[i + 1]).longValue()));
        }
        return ((PlatformPatternProviderExternalPatternSink) sink)
                .accept(list, simulate ? Action.SIMULATE : Action.EXECUTE)
                .name();
    }

    /// Item vira [ItemResource], o resto passa como está.
    private static ResourceKey key(Object what) {
        // Anything that is neither an Item nor a ResourceKey fails with ClassCastException.
        return what instanceof Item item ? new ItemResource(item) : (ResourceKey) what;
    }

    /// Padrão de processamento ITEM + QUÍMICO: a entrada e a saída químicas vêm como `ResourceKey`.
    static ItemStack itemAndChemicalPattern(Item item, int count, Object in, long inAmount, Object out, long outAmount) {
        ItemStack pattern = PatternGridBlockEntity.createPatternStack(PatternType.PROCESSING);
        // The item ingredient comes first and the chemical second, each with an empty list as the
        // second argument.
        List<Optional<ProcessingPatternState.ProcessingIngredient>> ingredients = List.of(
                Optional.of(new ProcessingPatternState.ProcessingIngredient(new ResourceAmount(new ItemResource(item), count), List.of())),
                Optional.of(new ProcessingPatternState.ProcessingIngredient(new ResourceAmount((ResourceKey) in, inAmount), List.of())));
        List<Optional<ResourceAmount>> outputs = List.of(Optional.of(new ResourceAmount((ResourceKey) out, outAmount)));
        pattern.set(DataComponents.INSTANCE.getProcessingPatternState(), new ProcessingPatternState(ingredients, outputs));
        return pattern;
    }

    /// O sink está vazio?
    static boolean isEmpty(Object sink) {
        return ((PlatformPatternProviderExternalPatternSink) sink).isEmpty();
    }

    /// Estado padrão do autocrafter virado para `facing`, pela propriedade `direction`.
    static BlockState facing(Block autocrafter, Direction facing) {
        BlockState state = autocrafter.defaultBlockState();
        // The block must have a Direction property named "direction"; the cast to EnumProperty is
        // unchecked.
        Property<?> property = state.getBlock().getStateDefinition().getProperty("direction");
        return state.setValue((EnumProperty<Direction>) property, facing);
    }

    /// Padrão de PROCESSAMENTO de duas entradas e uma saída, por item.
    static ItemStack processingPattern(Item output, int outCount, Item first, int firstCount, Item second, int secondCount) {
        ItemStack pattern = PatternGridBlockEntity.createPatternStack(PatternType.PROCESSING);
        List<Optional<ProcessingPatternState.ProcessingIngredient>> ingredients = List.of(
                Optional.of(new ProcessingPatternState.ProcessingIngredient(new ResourceAmount(new ItemResource(first), firstCount), List.of())),
                Optional.of(new ProcessingPatternState.ProcessingIngredient(new ResourceAmount(new ItemResource(second), secondCount), List.of())));
        List<Optional<ResourceAmount>> outputs = List.of(Optional.of(new ResourceAmount(new ItemResource(output), outCount)));
        pattern.set(DataComponents.INSTANCE.getProcessingPatternState(), new ProcessingPatternState(ingredients, outputs));
        return pattern;
    }

    /// Padrão CRAFTING 1x1 com o item dado.
    static ItemStack craftingPattern(Item input) {
        ItemStack pattern = PatternGridBlockEntity.createPatternStack(PatternType.CRAFTING);
        pattern.set(DataComponents.INSTANCE.getCraftingPatternState(),
                new CraftingPatternState(false, CraftingInput.ofPositioned(1, 1, List.of(new ItemStack(input)))));
        return pattern;
    }

    /// Encaixa `pattern` no slot 0 do container de padrões do crafter na posição.
    static boolean installPattern(ServerLevel level, BlockPos pos, ItemStack pattern) {
        return installPattern(level, pos, pattern, 0);
    }

    /// Encaixa `pattern` no slot pedido do container de padrões, via reflexão, e devolve se FICOU lá.
    static boolean installPattern(ServerLevel level, BlockPos pos, ItemStack pattern, int slot) {
        try {
            Object entity = level.getBlockEntity(pos);
            // getDeclaredMethod only finds methods declared on the entity's own runtime class, not
            // inherited ones. A missing method returns false through the catch.
            Method getter = entity.getClass().getDeclaredMethod("getPatternContainer");
            getter.setAccessible(true);
            Container container = (Container) getter.invoke(entity);
            container.setItem(slot, pattern);
            // Reports whether the slot reads back equal to the given stack, so a container that
            // rejects or replaces it yields false.
            return pattern.equals(container.getItem(slot));
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
    }

    /// Liga `LOCK_UNTIL_ALL_OUTPUTS_ARE_RECEIVED` no crafter, via reflexão.
    static boolean lockUntilAllOutputs(ServerLevel level, BlockPos pos) {
        try {
            Object entity = level.getBlockEntity(pos);
            // The lookup needs the exact parameter type LockMode.
            Method setter = entity.getClass().getDeclaredMethod("setLockMode", LockMode.class);
            setter.setAccessible(true);
            setter.invoke(entity, LockMode.LOCK_UNTIL_ALL_OUTPUTS_ARE_RECEIVED);
            return true;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
    }

    /// O crafter está travado? Leitura via reflexão; falso quando não dá para ler.
    static boolean locked(ServerLevel level, BlockPos pos) {
        try {
            Object entity = level.getBlockEntity(pos);
            Method getter = entity.getClass().getDeclaredMethod("isLocked");
            getter.setAccessible(true);
            // The value is unboxed from Object. NullPointerException is caught here too, so a
            // missing block entity also reads as unlocked.
            return (boolean) getter.invoke(entity);
        } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
            return false;
        }
    }

    /// A rede do primeiro nó conectado do bloco (NULL se o bloco não é um nó ou está desconectado).
    @Nullable
    private static Network network(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof AbstractNetworkNodeContainerBlockEntity<?> entity) {
            // The first container whose node has a network wins; containers without one are
            // skipped.
            for (InWorldNetworkNodeContainer container : entity.getContainerProvider().getContainers()) {
                Network network = container.getNode().getNetwork();
                if (network != null) {
                    return network;
                }
            }
            return null;
        }
        return null;
    }

    /// O nó pertence a uma rede que armazena? Simula a inserção de um pedregulho e espera a aceitação
    /// total.
    static boolean stores(ServerLevel level, BlockPos pos) {
        Network network = network(level, pos);
        // SIMULATE changes nothing. The result must be exactly 1, meaning one cobblestone is fully
        // accepted.
        return network != null && network.getComponent(StorageNetworkComponent.class)
                .insert(new ItemResource(Items.COBBLESTONE), 1, Action.SIMULATE, Actor.EMPTY) == 1;
    }

    /// A rede CONHECE este produto pelos padrões?
    static boolean knows(ServerLevel level, BlockPos pos, Object output) {
        Network network = network(level, pos);
        // The output goes through key, so an Item is matched as an ItemResource.
        return network != null && network.getComponent(AutocraftingNetworkComponent.class).getOutputs().contains(key(output));
    }

    /// Quantidade armazenada do recurso na rede do nó (zero sem rede).
    static long stored(ServerLevel level, BlockPos pos, Object what) {
        Network network = network(level, pos);
        // Zero means either no network or nothing stored; callers cannot tell the two apart.
        return network == null ? 0L : network.getComponent(StorageNetworkComponent.class).get(key(what));
    }

    /// Estoca `count` do recurso na rede do nó, devolve a quantidade que entrou.
    static long stock(ServerLevel level, BlockPos pos, Object what, long count) {
        Network network = network(level, pos);
        return network == null ? 0L
                : network.getComponent(StorageNetworkComponent.class).insert(key(what), count, Action.EXECUTE, Actor.EMPTY);
    }

    /// Retira `count` de ITEM da rede do nó, devolve a quantidade tirada.
    static long take(ServerLevel level, BlockPos pos, Item item, int count) {
        Network network = network(level, pos);
        return network == null ? 0L
                : network.getComponent(StorageNetworkComponent.class)
                .extract(new ItemResource(item), count, Action.EXECUTE, Actor.EMPTY);
    }

    /// Pede `item` para a rede do nó e devolve o nome do resultado, ou "sem rede".
    static String request(ServerLevel level, BlockPos pos, Object item, long count) {
        Network network = network(level, pos);
        if (network == null) {
            // "sem rede" is not a result name, so it cannot be mistaken for a real result.
            return "sem rede";
        }
        return network.getComponent(AutocraftingNetworkComponent.class)
                .ensureTask(key(item), count, Actor.EMPTY, CancellationToken.NONE)
                .name();
    }

    /// Tarefas de autocrafting na rede, -1 sem rede.
    static int tasks(ServerLevel level, BlockPos pos) {
        Network network = network(level, pos);
        // -1 separates "no network" from a network with zero tasks.
        return network == null ? -1
                : network.getComponent(AutocraftingNetworkComponent.class).getStatuses().size();
    }
}
