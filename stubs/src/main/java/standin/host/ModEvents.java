// Stand-in host part: posts the mod-bus events of loading, in FML's order: registration per registry, configs,
// payload, capability and ticket-controller registration, common setup.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

final class ModEvents {
    /** Registries that must be filled before the others (components before items, blocks before items). */
    private static final List<ResourceKey<? extends Registry<?>>> FIRST = List.of(Registries.DATA_COMPONENT_TYPE,
            Registries.SOUND_EVENT, Registries.FLUID, Registries.BLOCK, Registries.ITEM);

    private ModEvents() {
    }

    /** One RegisterEvent per registry. */
    static void registries(IEventBus modBus) {
        List<Registry<?>> order = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : FIRST) {
            Registry<?> r = BuiltInRegistries.REGISTRY.get(key.location());
            if (r != null) {
                order.add(r);
            }
        }
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            if (!order.contains(r)) {
                order.add(r);
            }
        }
        for (Registry<?> r : order) {
            modBus.post(new RegisterEvent(r.key(), r));
        }
        for (DeferredRegister<?> r : DeferredRegister.unfired()) {
            LoggerFactory.getLogger("standin.host").warn("no registry {} for the entries of {}", r.getRegistryName(),
                    r.getNamespace());
        }
    }

    /** Marks the configs loaded and posts ModConfigEvent.Loading; server configs only when {@code server}. */
    static void loadConfigs(IEventBus modBus, ModContainer container, boolean server) {
        for (ModConfig config : container.getConfigs()) {
            if ((config.getType() == ModConfig.Type.SERVER) != server) {
                continue;
            }
            config.getSpec().setLoaded(true);
            modBus.post(new ModConfigEvent.Loading(config));
        }
    }

    /** Payloads, capabilities (vanilla containers first), ticket controllers, then common setup. */
    static void common(IEventBus modBus) {
        modBus.post(new RegisterPayloadHandlersEvent());
        RegisterCapabilitiesEvent caps = new RegisterCapabilitiesEvent();
        vanillaCapabilities(caps);
        modBus.post(caps);
        modBus.post(new RegisterTicketControllersEvent());
        // FML dispatches common setup to the mods in parallel and then runs the enqueued work on
        // the main thread; in this stub the event runs on the calling thread, so no two handlers
        // ever run at the same time, and its enqueued work follows at once.
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
    }

    /** NeoForge's own registrations: vanilla container block entities expose their slots as item handlers. */
    static void vanillaCapabilities(RegisterCapabilitiesEvent event) {
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            var id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
            if (id == null || !"minecraft".equals(id.getNamespace())) {
                continue;
            }
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type, (be, side) -> {
                if (be instanceof WorldlyContainer w && side != null) {
                    return new SidedInvWrapper(w, side);
                }
                return be instanceof Container c ? new InvWrapper(c) : null;
            });
        }
        net.neoforged.neoforge.capabilities.CapabilityHooks.registerVanillaProviders(event);
        VanillaFluids.register(event);
    }
}
