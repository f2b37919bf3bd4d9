// Stand-in for FML's @EventBusSubscriber: the host registers the class's static @SubscribeEvent methods.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** Sides on which the class is subscribed; both by default. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        /** The game bus, {@code NeoForge.EVENT_BUS}. */
        GAME,
        /** The mod's own bus. */
        MOD
    }
}
