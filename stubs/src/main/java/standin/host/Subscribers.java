// Stand-in host part: registers the static @SubscribeEvent methods of @EventBusSubscriber classes, each on
// the mod bus (events that are IModBusEvent) or on NeoForge.EVENT_BUS (the others), as FML does.
package standin.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

final class Subscribers {
    private Subscribers() {
    }

    /** Registers every subscriber class of the mod for the given side; returns the classes registered. */
    static List<Class<?>> register(List<Class<?>> classes, String modId, Dist side, IEventBus modBus) {
        List<Class<?>> done = new ArrayList<>();
        for (Class<?> c : classes) {
            EventBusSubscriber s;
            try {
                s = c.getAnnotation(EventBusSubscriber.class);
            } catch (LinkageError e) {
                continue;
            }
            if (s == null || !(s.modid().isEmpty() || s.modid().equals(modId))
                    || !Arrays.asList(s.value()).contains(side)) {
                continue;
            }
            try {
                registerClass(c, modBus);
                done.add(c);
            } catch (LinkageError e) {
                LoggerFactory.getLogger("standin.host").warn("subscriber {} not registered: {}", c.getName(), e.toString());
            }
        }
        return done;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void registerClass(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            if (ann == null) {
                continue;
            }
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must be static with one event parameter");
            }
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            Consumer<Event> call = event -> {
                try {
                    m.invoke(null, event);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException r) {
                        throw r;
                    }
                    if (t instanceof Error err) {
                        throw err;
                    }
                    throw new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            bus.addListener(ann.priority(), ann.receiveCanceled(), (Class) type, (Consumer) call);
        }
    }
}
