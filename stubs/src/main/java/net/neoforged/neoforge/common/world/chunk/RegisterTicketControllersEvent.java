// Stand-in for NeoForge's RegisterTicketControllersEvent: mod-bus event where chunk ticket controllers are registered.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private static final Map<ResourceLocation, TicketController> CONTROLLERS = new LinkedHashMap<>();

    public void register(TicketController controller) {
        synchronized (CONTROLLERS) {
            if (CONTROLLERS.containsKey(controller.id()) && CONTROLLERS.get(controller.id()) != controller) {
                throw new IllegalStateException("ticket controller " + controller.id() + " registered twice");
            }
            CONTROLLERS.put(controller.id(), controller);
        }
    }

    /** The controllers registered so far (the host validates them when its level loads). */
    public static List<TicketController> controllers() {
        synchronized (CONTROLLERS) {
            return List.copyOf(CONTROLLERS.values());
        }
    }
}
