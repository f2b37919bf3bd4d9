// Stand-in for an AE2 grid: nodes, storage cells, pattern providers, crafting CPUs and jobs, all in memory.
package appeng.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public class MemoryGrid implements IGrid, IStorageService, ICraftingService {
    private static final int MAX_DEPTH = 32;
    /** Grids in use; each is ticked after every server tick, as AE2 ticks its grids. */
    private static final Set<MemoryGrid> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> tickAll());
    }

    public MemoryGrid() {
        LIVE.add(this);
    }

    /** Ticks every grid in use. */
    public static void tickAll() {
        List<MemoryGrid> grids;
        synchronized (LIVE) {
            grids = new ArrayList<>(LIVE);
        }
        grids.forEach(MemoryGrid::tick);
    }

    private final List<IGridNode> nodes = new ArrayList<>();
    private final List<MEStorage> cells = new ArrayList<>();
    private final List<PatternProviderLogic> providers = new ArrayList<>();
    private final Set<ICraftingCPU> cpus = new LinkedHashSet<>();
    private final List<Job> jobs = new ArrayList<>();
    private final MEStorage network = new NetworkStorage();

    // --- building the grid ---

    public MemoryNode createNode() {
        MemoryNode node = new MemoryNode(this);
        nodes.add(node);
        return node;
    }

    void addNode(IGridNode node) {
        if (!nodes.contains(node)) nodes.add(node);
    }

    void removeNode(IGridNode node) {
        nodes.remove(node);
    }

    public void mount(MEStorage cell) {
        cells.add(cell);
    }

    public void unmount(MEStorage cell) {
        cells.remove(cell);
    }

    public void addProvider(PatternProviderLogic provider) {
        if (!providers.contains(provider)) providers.add(provider);
        provider.grid = this;
    }

    public void removeProvider(PatternProviderLogic provider) {
        providers.remove(provider);
        if (provider.grid == this) provider.grid = null;
    }

    public CraftingCpu addCpu(long storage, int coProcessors) {
        CraftingCpu cpu = new CraftingCpu(storage, coProcessors, null);
        cpus.add(cpu);
        return cpu;
    }

    public void removeCpu(CraftingCpu cpu) {
        cancel(cpu);
        cpus.remove(cpu);
    }

    /** The grid is no longer used (its blocks joined another): it stops ticking. */
    public void dispose() {
        LIVE.remove(this);
    }

    /** A grid of placed nodes works only while one of them is active (powered). */
    private boolean working() {
        return nodes.isEmpty() || nodes.stream().anyMatch(IGridNode::isActive);
    }

    // --- IGrid ---

    @Override
    public ICraftingService getCraftingService() {
        return this;
    }

    @Override
    public IStorageService getStorageService() {
        return this;
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return List.copyOf(nodes);
    }

    @Override
    public int size() {
        return nodes.size();
    }

    // --- IStorageService ---

    @Override
    public MEStorage getInventory() {
        return network;
    }

    @Override
    public KeyCounter getCachedInventory() {
        KeyCounter all = new KeyCounter();
        network.getAvailableStacks(all);
        return all;
    }

    /** The grid's storage: running jobs take what they wait for, the cells get the rest. */
    private final class NetworkStorage implements MEStorage {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (amount <= 0) return 0;
            long left = amount;
            long taken = 0;
            for (Job job : List.copyOf(jobs)) {
                if (left <= 0) break;
                long take = Math.min(left, job.waiting.get(what));
                if (take <= 0) continue;
                left -= take;
                if (mode == Actionable.SIMULATE) {
                    taken += take;
                    continue;
                }
                job.waiting.remove(what, take);
                job.waiting.removeZeros();
                if (what.equals(job.output.what())) {
                    job.outputLeft -= take;
                    long given = job.requester == null ? 0 : job.requester.insertCraftedItems(what, take, Actionable.MODULATE);
                    taken += given + toCells(what, take - given, mode, source);
                } else {
                    job.inventory.add(what, take);
                    taken += take;
                }
            }
            if (mode == Actionable.MODULATE) providers.forEach(p -> p.onResult(what));
            return taken + toCells(what, left, mode, source);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long out = 0;
            // Cells are drained in the order they were mounted. AE2 goes through its storage by
            // priority instead.
            for (MEStorage cell : cells) {
                if (out >= amount) break;
                out += cell.extract(what, amount - out, mode, source);
            }
            return out;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            for (MEStorage cell : cells) cell.getAvailableStacks(out);
        }

        @Override
        public Component getDescription() {
            return Component.literal("ME network");
        }
    }

    private long toCells(AEKey what, long amount, Actionable mode, IActionSource source) {
        long in = 0;
        // Cells are filled in mount order, and any cell takes any key. AE2 tries its storage by
        // priority and respects each cell's partition.
        for (MEStorage cell : cells) {
            if (in >= amount) break;
            in += cell.insert(what, amount - in, mode, source);
        }
        return in;
    }

    // --- ICraftingService ---

    /** Every pattern the providers of this grid hold, with the first provider of each. */
    private Map<IPatternDetails, PatternProviderLogic> patterns() {
        Map<IPatternDetails, PatternProviderLogic> all = new LinkedHashMap<>();
        for (PatternProviderLogic p : providers) {
            for (IPatternDetails d : p.patterns()) all.putIfAbsent(d, p);
        }
        return all;
    }

    @Nullable
    private IPatternDetails patternFor(AEKey what) {
        for (IPatternDetails d : patterns().keySet()) {
            for (GenericStack out : d.getOutputs()) {
                if (out.what().equals(what)) return d;
            }
        }
        return null;
    }

    @Override
    public boolean isCraftable(AEKey what) {
        return patternFor(what) != null;
    }

    @Override
    public boolean isRequesting(AEKey what) {
        // Only the final output of a running job counts as requested here. AE2 also counts every
        // intermediate item its crafting CPUs are still waiting for.
        return jobs.stream().anyMatch(j -> j.output.what().equals(what));
    }

    @Override
    public Set<ICraftingCPU> getCpus() {
        return Collections.unmodifiableSet(cpus);
    }

    /** Plans at once (the future is already done): stock first, patterns for the rest, the remainder missing. */
    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
                                                          AEKey craftWhat, long amount, CalculationStrategy strategy) {
        Planner planner = new Planner(getCachedInventory());
        planner.craft(craftWhat, amount, 0);
        long bytes = 0;
        for (Object2LongMap.Entry<AEKey> e : planner.used) bytes += e.getLongValue();
        for (long t : planner.times.values()) bytes += t;
        Plan plan = new Plan(new GenericStack(craftWhat, amount), bytes, !planner.missing.isEmpty(), false,
                planner.used, new KeyCounter(), planner.missing, Map.copyOf(planner.times));
        // AE2 instead runs this calculation on a background thread and completes the future later,
        // so a caller there cannot count on it being done at once.
        return CompletableFuture.completedFuture(plan);
    }

    private final class Planner {
        final KeyCounter available;
        final KeyCounter used = new KeyCounter();
        final KeyCounter missing = new KeyCounter();
        final Map<IPatternDetails, Long> times = new LinkedHashMap<>();

        Planner(KeyCounter available) {
            this.available = available;
        }

        void need(AEKey what, long amount, int depth) {
            long take = Math.min(amount, available.get(what));
            if (take > 0) {
                available.remove(what, take);
                used.add(what, take);
                amount -= take;
            }
            if (amount > 0) craft(what, amount, depth);
        }

        void craft(AEKey what, long amount, int depth) {
            IPatternDetails pattern = depth < MAX_DEPTH ? patternFor(what) : null;
            if (pattern == null) {
                missing.add(what, amount);
                return;
            }
            long per = 0;
            for (GenericStack out : pattern.getOutputs()) {
                if (out.what().equals(what)) per += out.amount();
            }
            long runs = (amount + per - 1) / per;
            times.merge(pattern, runs, Long::sum);
            for (IPatternDetails.IInput input : pattern.getInputs()) {
                // Only the first of an input's possible stacks is planned for. AE2 can also fall
                // back on the other possible inputs of a pattern input.
                GenericStack first = input.getPossibleInputs()[0];
                need(first.what(), first.amount() * input.getMultiplier() * runs, depth + 1);
            }
            // what the runs make beyond the need is there for later steps
            for (GenericStack out : pattern.getOutputs()) {
                long extra = out.amount() * runs - (out.what().equals(what) ? amount : 0);
                if (extra > 0) available.add(out.what(), extra);
            }
        }
    }

    private record Plan(GenericStack finalOutput, long bytes, boolean simulation, boolean multiplePaths,
                        KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems,
                        Map<IPatternDetails, Long> patternTimes) implements ICraftingPlan {
    }

    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan plan, @Nullable ICraftingRequester requester,
                                           @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src) {
        if (plan.simulation()) return ICraftingSubmitResult.of(CraftingSubmitErrorCode.INCOMPLETE_PLAN);
        if (cpus.isEmpty()) return ICraftingSubmitResult.of(CraftingSubmitErrorCode.NO_CPU_FOUND);
        CraftingCpu cpu = null;
        if (target != null) {
            if (!(target instanceof CraftingCpu c) || !cpus.contains(c)) {
                return ICraftingSubmitResult.of(CraftingSubmitErrorCode.NO_SUITABLE_CPU_FOUND);
            }
            // A targeted CPU's storage is never compared with the plan's bytes. AE2 refuses a
            // target that is too small, with CPU_TOO_SMALL.
            if (c.isBusy()) return ICraftingSubmitResult.of(CraftingSubmitErrorCode.CPU_BUSY);
            cpu = c;
        } else {
            // The first idle CPU is chosen whatever its storage. AE2 skips CPUs whose storage is
            // smaller than the plan's byte count.
            for (ICraftingCPU c : cpus) {
                if (!c.isBusy()) {
                    cpu = (CraftingCpu) c;
                    break;
                }
            }
            if (cpu == null) return ICraftingSubmitResult.of(CraftingSubmitErrorCode.CPU_BUSY);
        }
        // take the ingredients out of storage; put them back when any is short
        KeyCounter taken = new KeyCounter();
        for (Object2LongMap.Entry<AEKey> e : plan.usedItems()) {
            long got = network.extract(e.getKey(), e.getLongValue(), Actionable.MODULATE, src);
            taken.add(e.getKey(), got);
            if (got < e.getLongValue()) {
                for (Object2LongMap.Entry<AEKey> back : taken) toCells(back.getKey(), back.getLongValue(), Actionable.MODULATE, src);
                return ICraftingSubmitResult.of(CraftingSubmitErrorCode.MISSING_INGREDIENT);
            }
        }
        Job job = new Job(plan.finalOutput(), requester, cpu, taken, new LinkedHashMap<>(plan.patternTimes()));
        cpu.job = job;
        jobs.add(job);
        return ICraftingSubmitResult.of(null);
    }

    /** A running job: the CPU's items, the pattern runs left and the outputs it waits for. */
    static final class Job {
        final GenericStack output;
        @Nullable
        final ICraftingRequester requester;
        final CraftingCpu cpu;
        final KeyCounter inventory;
        final Map<IPatternDetails, Long> runs;
        final KeyCounter waiting = new KeyCounter();
        long outputLeft;

        Job(GenericStack output, @Nullable ICraftingRequester requester, CraftingCpu cpu, KeyCounter inventory,
            Map<IPatternDetails, Long> runs) {
            this.output = output;
            this.requester = requester;
            this.cpu = cpu;
            this.inventory = inventory;
            this.runs = runs;
            this.outputLeft = output.amount();
            runs.forEach((d, n) -> d.getOutputs().forEach(o -> waiting.add(o.what(), o.amount() * n)));
        }
    }

    // --- ticking ---

    /**
     * One grid tick: providers send their returned items into storage, and each job pushes up to
     * 1 + co-processors pattern runs into the machines its providers face.
     */
    public void tick() {
        if (!working()) return;
        for (PatternProviderLogic p : providers) p.flushReturns(network);
        for (Job job : List.copyOf(jobs)) {
            int pushes = 1 + job.cpu.getCoProcessors();
            for (Map.Entry<IPatternDetails, Long> run : job.runs.entrySet()) {
                IPatternDetails details = run.getKey();
                while (pushes > 0 && run.getValue() > 0) {
                    KeyCounter[] inputs = inputsFor(job, details);
                    PatternProviderLogic provider = providerOf(details);
                    if (inputs == null || provider == null || !provider.push(details, inputs)) break;
                    for (IPatternDetails.IInput input : details.getInputs()) {
                        GenericStack first = input.getPossibleInputs()[0];
                        job.inventory.remove(first.what(), first.amount() * input.getMultiplier());
                    }
                    job.inventory.removeZeros();
                    run.setValue(run.getValue() - 1);
                    pushes--;
                }
            }
            if (job.outputLeft <= 0 && job.runs.values().stream().allMatch(n -> n <= 0)) finish(job);
        }
    }

    @Nullable
    private PatternProviderLogic providerOf(IPatternDetails details) {
        for (PatternProviderLogic p : providers) {
            if (!p.isLocked() && p.patterns().contains(details)) return p;
        }
        return null;
    }

    @Nullable
    private static KeyCounter[] inputsFor(Job job, IPatternDetails details) {
        IPatternDetails.IInput[] inputs = details.getInputs();
        KeyCounter[] out = new KeyCounter[inputs.length];
        KeyCounter need = new KeyCounter();
        for (int i = 0; i < inputs.length; i++) {
            GenericStack first = inputs[i].getPossibleInputs()[0];
            long amount = first.amount() * inputs[i].getMultiplier();
            need.add(first.what(), amount);
            if (job.inventory.get(first.what()) < need.get(first.what())) return null;
            out[i] = new KeyCounter();
            out[i].add(first.what(), amount);
        }
        return out;
    }

    private void finish(Job job) {
        for (Object2LongMap.Entry<AEKey> left : job.inventory) {
            toCells(left.getKey(), left.getLongValue(), Actionable.MODULATE, IActionSource.empty());
        }
        job.cpu.job = null;
        jobs.remove(job);
    }

    /** Cancels every job on the CPU, returning its items to storage. */
    public void cancel(CraftingCpu cpu) {
        if (cpu.job != null) finish(cpu.job);
    }
}
