// Stand-in for Minecraft's MenuProvider: names and builds a menu for a player.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;
import org.jetbrains.annotations.Nullable;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
    @Override @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
    default boolean shouldTriggerClientSideContainerClosingOnOpen() { return true; }
}
