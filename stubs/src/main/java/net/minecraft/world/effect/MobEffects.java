// Stand-in for Minecraft's MobEffects: registered vanilla effects the mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    private MobEffects() {}
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(false, 0x1F1F23));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(false, 0x292721));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(true, 0xC2FF66));

    private static Holder<MobEffect> register(String name, MobEffect e) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), e);
    }
    public static void bootstrap() {}
}
