// Stand-in for Minecraft's BlockEntityType: a registered block entity kind with its factory and valid blocks.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.types.Type;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Only these eleven kinds are registered here, unlike Minecraft, which registers every vanilla
 * block entity type, the dispenser's among them.
 */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, Blocks.CHEST);
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", BarrelBlockEntity::new, Blocks.BARREL);
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace", FurnaceBlockEntity::new, Blocks.FURNACE);
    public static final BlockEntityType<BlastFurnaceBlockEntity> BLAST_FURNACE = register("blast_furnace", BlastFurnaceBlockEntity::new, Blocks.BLAST_FURNACE);
    public static final BlockEntityType<SmokerBlockEntity> SMOKER = register("smoker", SmokerBlockEntity::new, Blocks.SMOKER);
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper", HopperBlockEntity::new, Blocks.HOPPER);
    public static final BlockEntityType<DropperBlockEntity> DROPPER = register("dropper", DropperBlockEntity::new, Blocks.DROPPER);
    public static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND = register("brewing_stand", BrewingStandBlockEntity::new, Blocks.BREWING_STAND);
    public static final BlockEntityType<CrafterBlockEntity> CRAFTER = register("crafter", CrafterBlockEntity::new, Blocks.CRAFTER);
    public static final BlockEntityType<ComparatorBlockEntity> COMPARATOR = register("comparator", ComparatorBlockEntity::new, Blocks.COMPARATOR);
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern", LecternBlockEntity::new, Blocks.LECTERN);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;
    @Nullable private final Type<?> dataType;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Type<?> dataType) {
        this.factory = factory; this.validBlocks = validBlocks; this.dataType = dataType;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<T> f, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), Builder.of(f, blocks).build(null));
    }
    public static void bootstrap() {}

    @Nullable public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }
    @Nullable public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }
    public Set<Block> getValidBlocks() { return validBlocks; }
    @SuppressWarnings("unchecked")
    @Nullable public T getBlockEntity(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.getType() == this ? (T) be : null;
    }
    public Holder.Reference<BlockEntityType<?>> builtInRegistryHolder() {
        // Looks the holder up on each call and throws if the type is unregistered, while
        // Minecraft's type keeps an intrusive holder made in its constructor.
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getResourceKey(this).flatMap(BuiltInRegistries.BLOCK_ENTITY_TYPE::getHolder).orElseThrow();
    }

    @FunctionalInterface public interface BlockEntitySupplier<T extends BlockEntity> { T create(BlockPos pos, BlockState state); }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;
        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }
        /**
         * Set.of throws on a repeated block, whereas Minecraft's builder copies the blocks into an
         * immutable set that drops duplicates.
         */
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(factory, Set.of(blocks)); }
        public BlockEntityType<T> build(@Nullable Type<?> dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
    }
}
