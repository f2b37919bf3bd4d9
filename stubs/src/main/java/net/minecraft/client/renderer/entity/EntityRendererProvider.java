// Stand-in for Minecraft's EntityRendererProvider: builds an entity renderer from the context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Holds only an item renderer and font; Minecraft's context also carries model sets and more.
     */
    class Context {
        private final ItemRenderer itemRenderer;
        private final Font font;

        public Context(ItemRenderer itemRenderer, Font font) {
            this.itemRenderer = itemRenderer;
            this.font = font;
        }

        public ItemRenderer getItemRenderer() {
            return itemRenderer;
        }

        public Font getFont() {
            return font;
        }
    }
}
