// Stand-in for Minecraft's Bootstrap: registers the vanilla content into the built-in registries once.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean done;
    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Minecraft's bootstrap also freezes the built-in registries, while this stub leaves them
        // open to later registration.
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
        net.minecraft.world.level.material.Fluids.bootstrap();
        net.minecraft.world.level.block.entity.BlockEntityType.bootstrap();
        net.minecraft.world.inventory.MenuType.bootstrap();
        net.minecraft.world.item.crafting.RecipeType.bootstrap();
        net.minecraft.world.item.crafting.RecipeSerializer.bootstrap();
        net.minecraft.world.effect.MobEffects.bootstrap();
        VanillaData.bootstrap();
    }
}
