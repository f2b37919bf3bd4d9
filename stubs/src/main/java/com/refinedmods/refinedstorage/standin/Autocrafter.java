// Stand-in for Refined Storage's autocrafter: holds patterns and sends their inputs to the sink it faces, per its lock mode.
package com.refinedmods.refinedstorage.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Optional;

import com.refinedmods.refinedstorage.api.autocrafting.task.ExternalPatternSink;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.api.autocrafting.PlatformPatternProviderExternalPatternSink;
import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.ProcessingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.autocrafter.LockMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

public class Autocrafter {
    private final ServerLevel level;
    private final BlockPos pos;
    private final Direction facing;
    private final SimpleContainer patterns = new SimpleContainer(9);
    private LockMode lockMode = LockMode.NEVER;
    /** Under LOCK_UNTIL_ALL_OUTPUTS_ARE_RECEIVED: outputs still to come back from the last push. */
    private final List<ResourceAmount> awaiting = new ArrayList<>();
    @Nullable
    private PlatformPatternProviderExternalPatternSink lastSink;

    /** A processing pattern as the autocrafter reads it. */
    public record Pattern(List<ResourceAmount> inputs, List<ResourceAmount> outputs) {
    }

    public Autocrafter(ServerLevel level, BlockPos pos, Direction facing) {
        this.level = level;
        this.pos = pos.immutable();
        this.facing = facing;
    }

    public Container getPatternContainer() {
        return patterns;
    }

    public void setLockMode(LockMode mode) {
        lockMode = mode;
        awaiting.clear();
    }

    public LockMode getLockMode() {
        return lockMode;
    }

    public boolean isLocked() {
        return switch (lockMode) {
            case LOCK_UNTIL_ALL_OUTPUTS_ARE_RECEIVED -> !awaiting.isEmpty();
            case LOCK_UNTIL_CONNECTED_MACHINE_IS_EMPTY -> lastSink != null && !lastSink.isEmpty();
            // Any other lock mode, including the redstone ones, never locks in this stub, unlike
            // Refined Storage's autocrafter, whose redstone lock modes hold back pushes according
            // to a redstone signal or pulse.
            default -> false;
        };
    }

    /** The processing patterns in the container. */
    public List<Pattern> patterns() {
        List<Pattern> out = new ArrayList<>();
        for (int i = 0; i < patterns.getContainerSize(); i++) {
            ItemStack stack = patterns.getItem(i);
            ProcessingPatternState state = stack.isEmpty() ? null : stack.get(RsContent.processingPatternState());
            if (state == null) continue;
            List<ResourceAmount> in = state.ingredients().stream().flatMap(Optional::stream)
                    .map(ProcessingPatternState.ProcessingIngredient::input).toList();
            List<ResourceAmount> outs = state.outputs().stream().flatMap(Optional::stream).toList();
            if (!in.isEmpty() && !outs.isEmpty()) out.add(new Pattern(in, outs));
        }
        out.addAll(craftingPatterns());
        return out;
    }

    /** The crafting patterns in the container: the grid's items in, the crafting recipe's result out. */
    public List<Pattern> craftingPatterns() {
        List<Pattern> out = new ArrayList<>();
        for (int i = 0; i < patterns.getContainerSize(); i++) {
            ItemStack stack = patterns.getItem(i);
            CraftingPatternState state = stack.isEmpty() ? null : stack.get(RsContent.craftingPatternState());
            if (state == null) continue;
            CraftingInput grid = state.input().input();
            ItemStack result = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level)
                    .map(h -> h.value().assemble(grid, level.registryAccess())).orElse(ItemStack.EMPTY);
            if (result.isEmpty()) continue;
            Map<ResourceKey, Long> in = new LinkedHashMap<>();
            for (ItemStack item : grid.items()) {
                if (!item.isEmpty()) in.merge(ItemResource.ofItemStack(item), 1L, Long::sum);
            }
            out.add(new Pattern(in.entrySet().stream().map(e -> new ResourceAmount(e.getKey(), e.getValue())).toList(),
                    List.of(new ResourceAmount(ItemResource.ofItemStack(result), result.getCount()))));
        }
        return out;
    }

    /** Sends one run's inputs to the block it faces; true when the sink took them. */
    boolean push(Pattern pattern) {
        if (isLocked() || !level.isLoaded(pos.relative(facing))) return false;
        PlatformPatternProviderExternalPatternSink sink = RefinedStorageApi.INSTANCE
                .getPatternProviderExternalPatternSinkFactory().create(level, pos.relative(facing), facing.getOpposite());
        if (sink == null || sink.accept(pattern.inputs(), Action.EXECUTE) != ExternalPatternSink.Result.ACCEPTED) {
            return false;
        }
        lastSink = sink;
        if (lockMode == LockMode.LOCK_UNTIL_ALL_OUTPUTS_ARE_RECEIVED) awaiting.addAll(pattern.outputs());
        return true;
    }

    /** Some of a resource came back into the network: an all-outputs lock counts it. */
    void received(ResourceKey resource, long amount) {
        for (int i = 0; i < awaiting.size() && amount > 0; i++) {
            ResourceAmount a = awaiting.get(i);
            if (!a.resource().equals(resource)) continue;
            long take = Math.min(amount, a.amount());
            amount -= take;
            if (take == a.amount()) awaiting.remove(i--);
            else awaiting.set(i, new ResourceAmount(resource, a.amount() - take));
        }
    }
}
