// Stand-in for NeoForge's EntityRenderersEvent: mod-bus events registering entity and block entity renderers.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers;

        /** The host passes the map it keeps the providers in. */
        public RegisterRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers) {
            this.blockEntityRenderers = blockEntityRenderers;
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            blockEntityRenderers.put(type, provider);
        }
    }
}
