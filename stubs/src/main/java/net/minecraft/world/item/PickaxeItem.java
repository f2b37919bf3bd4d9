// Stand-in for Minecraft's PickaxeItem: a pickaxe with a mining tier (1 stone, 2 iron, 3 diamond, 4 netherite).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class PickaxeItem extends Item {
    private static final TagKey<Block> MINEABLE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/pickaxe"));
    private static final TagKey<Block> NEEDS_STONE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("needs_stone_tool"));
    private static final TagKey<Block> NEEDS_IRON = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("needs_iron_tool"));
    private static final TagKey<Block> NEEDS_DIAMOND = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("needs_diamond_tool"));
    private final int tier;

    public PickaxeItem(int tier, Properties properties) { super(properties); this.tier = tier; }

    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        if (state.is(NEEDS_DIAMOND)) return tier >= 3;
        if (state.is(NEEDS_IRON)) return tier >= 2;
        if (state.is(NEEDS_STONE)) return tier >= 1;
        // Returns true even for blocks outside mineable/pickaxe, where Minecraft returns false.
        return true;
    }
    /**
     * Tier 4 gives 10 here, not netherite's 9.
     */
    @Override public float getDestroySpeed(ItemStack stack, BlockState state) { return state.is(MINEABLE) ? 2.0F * (tier + 1) : 1.0F; }
}
