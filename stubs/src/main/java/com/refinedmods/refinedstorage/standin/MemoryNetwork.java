// Stand-in for a Refined Storage network: storage and autocrafting components in memory, ticked by the host.
package com.refinedmods.refinedstorage.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import com.refinedmods.refinedstorage.api.autocrafting.EnsureResult;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatus;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.node.NetworkNode;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public class MemoryNetwork implements Network {
    private static final int MAX_DEPTH = 32;
    /** Networks in use; each is ticked after every server tick. */
    private static final Set<MemoryNetwork> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> tickAll());
    }

    public MemoryNetwork() {
        LIVE.add(this);
    }

    /** Ticks every network in use. */
    public static void tickAll() {
        List<MemoryNetwork> networks;
        synchronized (LIVE) {
            networks = new ArrayList<>(LIVE);
        }
        networks.forEach(MemoryNetwork::tick);
    }

    private final Set<NetworkNode> nodes = new LinkedHashSet<>();
    private final Map<ResourceKey, Long> stored = new LinkedHashMap<>();
    private final List<Autocrafter> autocrafters = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Storage storage = new Storage();
    private final Autocrafting autocrafting = new Autocrafting();
    private long capacity;
    private long total;

    /** Joins a node to this network. */
    public void join(NetworkNode node) {
        nodes.add(node);
        node.setNetwork(this);
    }

    public void leave(NetworkNode node) {
        nodes.remove(node);
        if (node.getNetwork() == this) node.setNetwork(null);
    }

    private boolean powered = true;

    /** Sets the storage of the network's disks (units of any resource). */
    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    /** A network without a controller is inactive: no storage, no tasks run. */
    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public boolean isPowered() {
        return powered;
    }

    /** Adds a storage disk of the given capacity (units of any resource). */
    public void addStorage(long capacity) {
        this.capacity += capacity;
    }

    public void addAutocrafter(Autocrafter autocrafter) {
        autocrafters.add(autocrafter);
    }

    public void removeAutocrafter(Autocrafter autocrafter) {
        autocrafters.remove(autocrafter);
    }

    @Override
    public <T extends NetworkComponent> T getComponent(Class<T> componentType) {
        if (componentType.isInstance(storage)) return componentType.cast(storage);
        if (componentType.isInstance(autocrafting)) return componentType.cast(autocrafting);
        throw new IllegalArgumentException("no network component " + componentType.getName());
    }

    private final class Storage implements StorageNetworkComponent {
        @Override
        public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
            if (amount <= 0 || !powered) return 0;
            long left = amount;
            long taken = 0;
            for (Task task : List.copyOf(tasks)) {
                long take = Math.min(left, task.waiting.getOrDefault(resource, 0L));
                if (take <= 0) continue;
                left -= take;
                if (action == Action.SIMULATE) {
                    // a task's final output still goes on to the disks
                    taken += resource.equals(task.resource) ? toDisks(resource, take, action) : take;
                    continue;
                }
                task.waiting.merge(resource, -take, Long::sum);
                if (resource.equals(task.resource)) {
                    task.left -= take;
                    taken += toDisks(resource, take, action);
                } else {
                    task.inventory.merge(resource, take, Long::sum);
                    taken += take;
                }
            }
            if (action == Action.EXECUTE) autocrafters.forEach(a -> a.received(resource, amount));
            return taken + toDisks(resource, left, action);
        }

        @Override
        public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
            if (!powered) return 0;
            long out = Math.max(0, Math.min(amount, stored.getOrDefault(resource, 0L)));
            if (out > 0 && action == Action.EXECUTE) {
                stored.merge(resource, -out, Long::sum);
                stored.remove(resource, 0L);
                total -= out;
            }
            return out;
        }

        @Override
        public long get(ResourceKey resource) {
            return stored.getOrDefault(resource, 0L);
        }

        @Override
        public Collection<ResourceAmount> getAll() {
            return stored.entrySet().stream().map(e -> new ResourceAmount(e.getKey(), e.getValue())).toList();
        }
    }

    private long toDisks(ResourceKey resource, long amount, Action action) {
        // The disks share one capacity across every kind of resource in this stub, unlike Refined
        // Storage, where item and fluid storage disks each hold only their own kind of resource.
        long in = Math.max(0, Math.min(amount, capacity - total));
        if (in > 0 && action == Action.EXECUTE) {
            stored.merge(resource, in, Long::sum);
            total += in;
        }
        return in;
    }

    // --- autocrafting ---

    @Nullable
    private Autocrafter.Pattern patternFor(ResourceKey resource) {
        for (Autocrafter a : autocrafters) {
            for (Autocrafter.Pattern p : a.patterns()) {
                if (p.outputs().stream().anyMatch(o -> o.resource().equals(resource))) return p;
            }
        }
        return null;
    }

    private final class Autocrafting implements AutocraftingNetworkComponent {
        @Override
        public Set<ResourceKey> getOutputs() {
            Set<ResourceKey> out = new LinkedHashSet<>();
            for (Autocrafter a : autocrafters) {
                for (Autocrafter.Pattern p : a.patterns()) p.outputs().forEach(o -> out.add(o.resource()));
            }
            return out;
        }

        @Override
        public List<TaskStatus> getStatuses() {
            return tasks.stream().map(t -> new TaskStatus(t.id, t.resource, t.amount,
                    t.amount == 0 ? 1 : 1 - (double) Math.max(0, t.left) / t.amount)).toList();
        }

        @Override
        public EnsureResult ensureTask(ResourceKey resource, long amount, Actor actor, CancellationToken token) {
            if (tasks.stream().anyMatch(t -> t.resource.equals(resource))) return EnsureResult.TASK_ALREADY_RUNNING;
            Map<ResourceKey, Long> available = new LinkedHashMap<>(stored);
            Map<ResourceKey, Long> used = new LinkedHashMap<>();
            Map<Autocrafter.Pattern, Long> runs = new LinkedHashMap<>();
            if (!plan(resource, amount, available, used, runs, 0)) return EnsureResult.MISSING_RESOURCES;
            if (token.isCancelled()) return EnsureResult.CANCELLED;
            Task task = new Task(resource, amount, runs);
            for (Map.Entry<ResourceKey, Long> e : used.entrySet()) {
                storage.extract(e.getKey(), e.getValue(), Action.EXECUTE, actor);
                task.inventory.merge(e.getKey(), e.getValue(), Long::sum);
            }
            tasks.add(task);
            return EnsureResult.TASK_CREATED;
        }
    }

    /** Plans making {@code amount}: patterns for it, stock or more patterns for their inputs. */
    private boolean plan(ResourceKey resource, long amount, Map<ResourceKey, Long> available,
                         Map<ResourceKey, Long> used, Map<Autocrafter.Pattern, Long> runs, int depth) {
        Autocrafter.Pattern pattern = depth < MAX_DEPTH ? patternFor(resource) : null;
        if (pattern == null) return false;
        long per = pattern.outputs().stream().filter(o -> o.resource().equals(resource)).mapToLong(ResourceAmount::amount).sum();
        long n = (amount + per - 1) / per;
        runs.merge(pattern, n, Long::sum);
        for (ResourceAmount in : pattern.inputs()) {
            long need = in.amount() * n;
            long take = Math.min(need, available.getOrDefault(in.resource(), 0L));
            if (take > 0) {
                available.merge(in.resource(), -take, Long::sum);
                used.merge(in.resource(), take, Long::sum);
            }
            if (need > take && !plan(in.resource(), need - take, available, used, runs, depth + 1)) return false;
        }
        for (ResourceAmount out : pattern.outputs()) {
            long extra = out.amount() * n - (out.resource().equals(resource) ? amount : 0);
            if (extra > 0) available.merge(out.resource(), extra, Long::sum);
        }
        return true;
    }

    private static final class Task {
        final UUID id = UUID.randomUUID();
        final ResourceKey resource;
        final long amount;
        final Map<Autocrafter.Pattern, Long> runs;
        final Map<ResourceKey, Long> inventory = new LinkedHashMap<>();
        final Map<ResourceKey, Long> waiting = new LinkedHashMap<>();
        long left;

        Task(ResourceKey resource, long amount, Map<Autocrafter.Pattern, Long> runs) {
            this.resource = resource;
            this.amount = amount;
            this.left = amount;
            this.runs = runs;
            runs.forEach((p, n) -> p.outputs().forEach(o -> waiting.merge(o.resource(), o.amount() * n, Long::sum)));
        }

        boolean has(List<ResourceAmount> inputs) {
            Map<ResourceKey, Long> need = new LinkedHashMap<>();
            inputs.forEach(i -> need.merge(i.resource(), i.amount(), Long::sum));
            return need.entrySet().stream().allMatch(e -> inventory.getOrDefault(e.getKey(), 0L) >= e.getValue());
        }
    }

    /** One network tick: each task sends the inputs of one pattern run to each free autocrafter holding it. */
    public void tick() {
        if (!powered) return;
        for (Task task : List.copyOf(tasks)) {
            for (Map.Entry<Autocrafter.Pattern, Long> run : task.runs.entrySet()) {
                if (run.getValue() <= 0 || !task.has(run.getKey().inputs())) continue;
                for (Autocrafter a : autocrafters) {
                    if (!a.patterns().contains(run.getKey())) continue;
                    // a crafting pattern is crafted by the network itself; a processing one goes out to a machine
                    boolean crafting = a.craftingPatterns().contains(run.getKey());
                    if (crafting && !run.getKey().outputs().stream().allMatch(
                            o -> storage.insert(o.resource(), o.amount(), Action.SIMULATE, Actor.EMPTY) == o.amount())) break;
                    if (!crafting && !a.push(run.getKey())) continue;
                    run.getKey().inputs().forEach(i -> task.inventory.merge(i.resource(), -i.amount(), Long::sum));
                    run.setValue(run.getValue() - 1);
                    if (crafting) {
                        run.getKey().outputs().forEach(o -> storage.insert(o.resource(), o.amount(), Action.EXECUTE, Actor.EMPTY));
                    }
                    break;
                }
            }
            if (task.left <= 0 && task.runs.values().stream().allMatch(n -> n <= 0)) {
                task.inventory.forEach((r, n) -> {
                    if (n > 0) toDisks(r, n, Action.EXECUTE);
                });
                tasks.remove(task);
            }
        }
    }

    /** All nodes of this network. */
    public Set<NetworkNode> nodes() {
        return Set.copyOf(nodes);
    }
}
