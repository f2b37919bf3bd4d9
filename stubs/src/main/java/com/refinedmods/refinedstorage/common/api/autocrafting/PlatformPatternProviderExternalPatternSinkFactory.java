// Stand-in for Refined Storage's PlatformPatternProviderExternalPatternSinkFactory: makes the sink for a block an autocrafter faces.
package com.refinedmods.refinedstorage.common.api.autocrafting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface PlatformPatternProviderExternalPatternSinkFactory {
    /** The sink at {@code pos}, reached through its {@code direction} face; null when there is none. */
    @Nullable
    PlatformPatternProviderExternalPatternSink create(ServerLevel level, BlockPos pos, Direction direction);
}
