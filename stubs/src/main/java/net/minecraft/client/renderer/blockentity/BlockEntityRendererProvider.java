// Stand-in for Minecraft's BlockEntityRendererProvider: builds a renderer from the context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * Holds three objects only; Minecraft's context also supplies entity and block entity render
     * dispatchers and models.
     */
    class Context {
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final Font font;

        public Context(BlockRenderDispatcher blockRenderDispatcher, ItemRenderer itemRenderer, Font font) {
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.font = font;
        }

        public BlockRenderDispatcher getBlockRenderDispatcher() {
            return blockRenderDispatcher;
        }

        public ItemRenderer getItemRenderer() {
            return itemRenderer;
        }

        public Font getFont() {
            return font;
        }
    }
}
