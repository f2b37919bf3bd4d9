// Stand-in for NeoForge's RegisterCapabilitiesEvent: mod-bus event where block/item capability providers are registered.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Passes each provider straight to the capability's own tables, one entry per listed block or
 * item, and throws on an empty list; block-entity providers are cast to accept any block entity.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider,
            Block... blocks) {
        if (blocks.length == 0) {
            throw new IllegalArgumentException("registerBlock needs at least one block");
        }
        for (Block block : blocks) {
            capability.addBlockProvider(block, provider);
        }
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addBlockEntityProvider(blockEntityType,
                (be, ctx) -> ((ICapabilityProvider<BlockEntity, C, T>) provider).getCapability(be, ctx));
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider,
            ItemLike... items) {
        if (items.length == 0) {
            throw new IllegalArgumentException("registerItem needs at least one item");
        }
        for (ItemLike item : items) {
            capability.addProvider(item.asItem(), provider);
        }
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.isRegistered(block);
    }

    public boolean isBlockEntityRegistered(BlockCapability<?, ?> capability, BlockEntityType<?> type) {
        return capability.isRegistered(type);
    }

    public boolean isItemRegistered(ItemCapability<?, ?> capability, ItemLike item) {
        return capability.isRegistered(item.asItem());
    }
}
