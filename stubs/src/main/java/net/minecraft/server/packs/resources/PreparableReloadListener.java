// Stand-in for Minecraft's PreparableReloadListener: something that reloads from a ResourceManager.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor);
    default String getName() { return getClass().getSimpleName(); }

    interface PreparationBarrier { <T> CompletableFuture<T> wait(T value); }
}
