// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener with one synchronous method.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Executor background, Executor game) {
        return barrier.wait(null).thenRunAsync(() -> onResourceManagerReload(manager), game);
    }
}
