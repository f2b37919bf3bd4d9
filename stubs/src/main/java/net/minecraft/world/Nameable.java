// Stand-in for Minecraft's Nameable: something with a display name.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public interface Nameable {
    Component getName();
    default boolean hasCustomName() { return getCustomName() != null; }
    default Component getDisplayName() { return getName(); }
    @Nullable default Component getCustomName() { return null; }
}
