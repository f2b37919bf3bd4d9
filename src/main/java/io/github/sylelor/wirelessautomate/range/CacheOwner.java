package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * What a carrier needs from a router to keep its capability caches honest.
 */
public interface CacheOwner {
    @Nullable
    Level ownerLevel();

    boolean ownerRemoved();

    /**
     * Reports the machine, resource type and side whose capability cache was invalidated.
     */
    void machineInvalidated(MachineCaches machine, ResourceType type, Direction side);
}
