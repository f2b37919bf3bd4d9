// Stand-in for FML's ParallelDispatchEvent: setup events whose enqueued work the host runs after posting.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                f.complete(null);
            } catch (RuntimeException e) {
                f.completeExceptionally(e);
                throw e;
            }
        });
        return f;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
        CompletableFuture<T> f = new CompletableFuture<>();
        work.add(() -> f.complete(supplier.get()));
        return f;
    }

    /** Runs the work handlers enqueued, in order (the host calls this after posting). */
    public void runEnqueuedWork() {
        List<Runnable> todo = new ArrayList<>(work);
        work.clear();
        todo.forEach(Runnable::run);
    }
}
