/*
 * Builds a throughput scene for the pattern Dock and counts what moves through it. The constructor
 * places the Dock, five smelting factories and, in emulated mode, a chest. `registered` and then
 * `link` must succeed before ticking starts, and `startMeasure` is called once as the measured
 * window opens. Each `tick` adds extra factory ticks, sends order batches through
 * `DockDelivery.offer` within a rolling three-tick quota, and empties the chest. Inside the window
 * it adds to the shared counters that `report` turns into one log line. `idealTick` and
 * `reportIdeal` form a separate path that feeds and empties the factories directly, with no Dock
 * involved.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockMachine;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Cena da medida da Doca: 5 fabricas de fundi\u00e7\u00e3o aceleradas, a Doca vinculada
 * a elas pelo lado norte e, no modo emulado, um ba\u00fa na frente da Doca que \u00e9
 * esvaziado a cada tick.
 */
final class DockMinMaxMedida {

    /**
     * Positions here and in the factory list are relative to the test structure; `helper` converts
     * them to world positions when needed.
     */
    static final BlockPos DOCK = new BlockPos(5, 1, 2);
    /** Ba\u00fa ao norte da Doca. */
    static final BlockPos CHEST = DOCK.north();
    /**
     * Side index used for every Dock call, so all factories are linked to and fed through one Dock
     * side.
     */
    static final int NORTH = Direction.NORTH.ordinal();
    static final ResourceLocation FACTORY_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism", "ultimate_smelting_factory");
    /**
     * FACTORIES, PROCESSES and BASE_TICKS together give the ceiling: FACTORIES × PROCESSES × speed
     * × 20 / BASE_TICKS items per second.
     */
    static final int FACTORIES = 5;
    static final int PROCESSES = 9;
    /** Ticks por item de cada processo, usados no c\u00e1lculo do teto. */
    static final int BASE_TICKS = 200;
    /** Ofertas permitidas, por padr\u00e3o, em cada janela de tr\u00eas ticks. */
    static final int PUSHES = 4;
    /**
     * Can be changed after construction and before ticking; the test runner sets it for each case.
     */
    int pushes = PUSHES;
    /**
     * Orders accepted in the current tick and the two before it: index 0 is the newest, index 2
     * the oldest.
     */
    private final int[] usedOps = new int[3];

    final GameTestHelper helper;
    final PatternDockBlockEntity dock;
    final int speed;
    final List<BlockPos> factories = new ArrayList<>();
    final RouterTier tier;
    /** Contas: s\u00f3 contam dentro da janela medida. */
    long ticks;
    /**
     * Counted only in `orders` while measuring, one per accepted batch of 256 items.
     */
    long accepted;
    long acceptedWithPending;
    long blockedByPending;
    long refusedAllFull;
    long refusedBudget;
    long refusedOther;
    /** Tempo gasto nas ofertas. */
    long offerNanos;
    /** Tempo do motor por tick, lido do or\u00e7amento. */
    long engineNanos;
    long engineMaxNanos;
    /**
     * Dock-side returned counter captured by `startMeasure`; `report` and `returnedSince` subtract
     * it to count only what came back during the window.
     */
    long returnedStart;
    /** O que o ba\u00fa recebeu. */
    long chestDrained;
    /** Processos: slot de entrada sem item. */
    long starvedSlotTicks;
    /** Sa\u00eddas: slot cheio. */
    long fullOutputSlotTicks;
    /** Sa\u00eddas: soma do que as fabricas seguram a cada tick. */
    long heldOutput;
    /** F\u00e1bricas inteiras sem entrada. */
    long idleFactoryTicks;
    /** Das f\u00e1bricas sem entrada, as que a Doca d\u00e1 como dormindo. */
    long asleepStarvedTicks;
    /**
     * Ticks in which the Dock's north side reported a pending delivery.
     */
    long pendingTicks;
    /**
     * Counted once per factory per tick, so the maximum is ticks × FACTORIES, which is the divisor
     * used in `report`.
     */
    long asleepTicks;
    final boolean emulated;
    /**
     * Items taken from factory outputs by `idealTick` during the window; only the control path
     * uses it.
     */
    long ideal;

    /**
     * Defaults to emulated mode, which adds the chest and sends offers every tick.
     */
    DockMinMaxMedida(GameTestHelper helper, RouterTier tier, int speed) {
        this(helper, tier, speed, true);
    }

    /**
     * {@code emulated} verdadeiro p\u00f5e o ba\u00fa na frente da Doca e faz as ofertas
     * a cada tick por {@link DockDelivery#offer}.
     */
    DockMinMaxMedida(GameTestHelper helper, RouterTier tier, int speed, boolean emulated) {
        this.helper = helper;
        this.tier = tier;
        this.speed = speed;
        this.emulated = emulated;
        // The tier is stored in the block state, which sets the Dock's tier before its block
        // entity is read back below.
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, tier));
        if (emulated) {
            helper.setBlock(CHEST, Blocks.CHEST.defaultBlockState());
        }
        // Factories go at relative x = 1, 3, 5, 7, 9 on row z = 5, one empty block apart.
        for (int i = 0; i < FACTORIES; i++) {
            BlockPos pos = new BlockPos(1 + 2 * i, 1, 5);
            helper.setBlock(pos, BuiltInRegistries.BLOCK.get(FACTORY_ID).defaultBlockState());
            factories.add(pos);
        }
        // The cast requires the placed block to create a PatternDockBlockEntity; later calls all
        // go through this reference.
        dock = (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /**
     * Used as a wait condition: it throws until the Dock's return visitor is registered with the
     * NetworkManager, so the sequence retries each tick until registration happens.
     */
    void registered() {
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a volta da Doca não está no motor");
        }
    }

    /**
     * Vincula as fabricas ao lado norte da Doca.
     */
    void link() {
        for (BlockPos rel : factories) {
            BlockPos pos = helper.absolutePos(rel);
            BlockState state = helper.getLevel().getBlockState(pos);
            ChemicalTestSupport.mekanismSides(helper.getLevel().getBlockEntity(pos));
            // The link uses the factory's world position, its registry id and the front derived
            // from its current block state, and the test fails if any one of the five links is
            // refused.
            helper.assertTrue(dock.link(NORTH, pos, FACTORY_ID,
                    RemoteMachines.frontOf(state)), "não vinculou");
        }
        // Recebe por cima e entrega por baixo.
        DockSide side = dock.side(NORTH);
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    /**
     * O controle: {@link #speed} ticks de fábrica por tick de servidor, sem a
     * Doca no meio.
     */
    void idealTick(boolean measuring) {
        // Runs each factory `speed` times, fills every input slot with 64 raw iron and takes up to
        // 64 from every output slot. What `insertItem` returns is thrown away.
        ServerLevel level = helper.getLevel();
        for (BlockPos rel : factories) {
            BlockPos pos = helper.absolutePos(rel);
            accelerate(level, pos);
            IItemHandler in = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
            IItemHandler out = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
            // The null check in the loop condition skips a factory that exposes no item handler on
            // that face.
            for (int s = 0; in != null && s < in.getSlots(); s++) {
                in.insertItem(s, new ItemStack(Items.RAW_IRON, 64), false);
            }
            for (int s = 0; out != null && s < out.getSlots(); s++) {
                int got = out.extractItem(s, 64, false).getCount();
                if (measuring) {
                    ideal += got;
                }
            }
        }
        if (measuring) {
            ticks += 1;
        }
    }

    void reportIdeal(String name) {
        double rate = ideal / (ticks / 20.0);
        double ceiling = FACTORIES * PROCESSES * speed * 20.0 / BASE_TICKS;
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
                "MEDIDA doca-minmax %s controle speed=%d: %.1f itens/s sem a Doca "
                        + "(teto %.1f/s, %.0f%%)",
                name, speed, rate, ceiling, 100.0 * rate / ceiling));
    }

    /**
     * Um tick do mundo: acelera as fábricas {@code speed} vezes, faz as ofertas
     * da Doca e, dentro da janela medida, soma as contas.
     */
    void tick(boolean measuring) {
        // Server tick count, passed to `asleep` so sleep state is judged at the current tick.
        ServerLevel level = helper.getLevel();
        long now = level.getServer().getTickCount();
        for (int f = 0; f < FACTORIES; f++) {
            BlockPos pos = helper.absolutePos(factories.get(f));
            // Output total before and after the extra ticks. Their difference is what those ticks
            // produced, measured before the Dock takes anything this tick.
            long outBefore = sum(level, pos, Direction.DOWN);
            accelerate(level, pos);
            if (measuring) {
                long produced = sum(level, pos, Direction.DOWN) - outBefore;
                made[f] += produced;
                // A zero or negative difference marks the factory idle for this tick in its own
                // slot of `idle`.
                if (produced <= 0) {
                    idle[f] += 1;
                }
            }
        }
        if (emulated) {
            // A cota de ofertas vale para os três últimos ticks.
            usedOps[2] = usedOps[1];
            usedOps[1] = usedOps[0];
            usedOps[0] = orders(pushes - usedOps[1] - usedOps[2], measuring);
            // The chest is emptied every tick so it never fills and blocks deliveries.
            drainChest(measuring);
        }
        if (!measuring) {
            return;
        }
        ticks += 1;
        // Reads the engine's time for the last tick from its budget; the peak is tracked
        // separately from the sum.
        long engine = NetworkManager.get().budget().lastUsedNanos();
        engineNanos += engine;
        engineMaxNanos = Math.max(engineMaxNanos, engine);
        DockSide side = dock.side(NORTH);
        if (side.hasPending()) {
            pendingTicks += 1;
        }
        for (int f = 0; f < FACTORIES; f++) {
            BlockPos pos = helper.absolutePos(factories.get(f));
            IItemHandler in = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
            IItemHandler out = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
            int starved = 0;
            // Counts empty input slots. When all PROCESSES slots are empty, the factory counts as
            // fully starved below.
            for (int s = 0; in != null && s < in.getSlots(); s++) {
                if (in.getStackInSlot(s).isEmpty()) {
                    starved++;
                }
            }
            starvedSlotTicks += starved;
            DockMachine linked = dock.machineAt(pos);
            // Sleep is counted for every linked factory, starved or not. The starved-and-asleep
            // case is counted again inside the next block.
            if (linked != null && linked.asleep(now)) {
                asleepTicks += 1;
            }
            if (starved == PROCESSES) {
                idleFactoryTicks += 1;
                DockMachine machine = dock.machineAt(pos);
                if (machine != null && machine.asleep(now)) {
                    asleepStarvedTicks += 1;
                }
            }
            for (int s = 0; out != null && s < out.getSlots(); s++) {
                ItemStack stack = out.getStackInSlot(s);
                heldOutput += stack.getCount();
                // A slot counts as full once its count reaches that stack's own maximum size.
                if (stack.getCount() >= stack.getMaxStackSize()) {
                    fullOutputSlotTicks += 1;
                }
            }
        }
    }

    /** Itens produzidos por fábrica dentro da janela medida. */
    final long[] made = new long[FACTORIES];
    /**
     * Per-factory count of measured ticks in which the extra ticks produced nothing; `report`
     * prints each one as a percentage.
     */
    final long[] idle = new long[FACTORIES];

    /**
     * Ordens que ainda faltam no modo de trabalho; negativo é sem limite.
     */
    long jobLeft = -1;

    /**
     * Adds up the counts in every slot the block exposes on the given face; returns 0 if there is
     * no handler.
     */
    private static long sum(ServerLevel level, BlockPos pos, Direction face) {
        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, face);
        long total = 0;
        for (int s = 0; h != null && s < h.getSlots(); s++) {
            total += h.getStackInSlot(s).getCount();
        }
        return total;
    }

    /**
     * Items returned since `startMeasure`; the job runner compares this with its quota.
     */
    long returnedSince() {
        return dock.side(NORTH).returned() - returnedStart;
    }

    /**
     * O que as saídas das fabricas seguravam no início da janela medida.
     */
    long heldStart;

    /**
     * Call once per run: `heldStart` is added to, not reset, so a second call would double it.
     */
    void startMeasure() {
        returnedStart = dock.side(NORTH).returned();
        for (BlockPos rel : factories) {
            heldStart += sum(helper.getLevel(), helper.absolutePos(rel), Direction.DOWN);
        }
    }

    /**
     * Current total across all factory outputs, used only for the closing balance in `report`.
     */
    private long heldNow() {
        long held = 0;
        for (BlockPos rel : factories) {
            held += sum(helper.getLevel(), helper.absolutePos(rel), Direction.DOWN);
        }
        return held;
    }

    private void accelerate(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Gets the block's own ticker to run extra ticks. With a null ticker the loop is skipped
        // and only the single charge happens.
        BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) state.getTicker(level, be.getType());
        charge(level, pos);
        // Starting at 1 runs speed − 1 extra ticks, on top of the tick the level already gives the
        // block entity. Energy is refilled after each one. Example: speed 8 means 7 ticker calls
        // and 8 charges.
        for (int i = 1; i < speed && ticker != null; i++) {
            ticker.tick(level, pos, state, be);
            charge(level, pos);
        }
    }

    /** Enche a energia para a aceleração não parar. */
    private static void charge(ServerLevel level, BlockPos pos) {
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH);
        if (energy != null) {
            // Offers the largest possible int; the storage keeps only what it can take.
            energy.receiveEnergy(Integer.MAX_VALUE, false);
        }
    }

    /**
     * Oferece até {@code n} ordens de 256 itens ao lado norte e para na primeira
     * recusa. Devolve quantas foram aceitas.
     */
    private int orders(int n, boolean measuring) {
        int done = 0;
        // A `jobLeft` of zero stops sending. The default of −1 never reaches zero, so there is no
        // limit.
        for (int p = 0; p < n && jobLeft != 0; p++) {
            // Checked before each offer. A refusal here stops the batch and, while measuring,
            // counts as blocked by a pending delivery.
            if (!DockDelivery.acceptsOrders(dock, NORTH)) {
                if (measuring) {
                    blockedByPending += 1;
                }
                return done;
            }
            // Four stacks of 64 make one order of 256 items.
            List<ItemStack> items = List.of(new ItemStack(Items.RAW_IRON, 64),
                    new ItemStack(Items.RAW_IRON, 64),
                    new ItemStack(Items.RAW_IRON, 64),
                    new ItemStack(Items.RAW_IRON, 64));
            // Only the `offer` call is timed, and the time is added only while measuring.
            long started = System.nanoTime();
            DockDelivery.Result result = DockDelivery.offer(dock, NORTH, items, List.of(), false);
            long spent = System.nanoTime() - started;
            if (result == DockDelivery.Result.ACCEPTED) {
                done++;
            }
            // During warm-up a refusal ends the batch without being counted, and the quota is not
            // reduced.
            if (!measuring) {
                if (result != DockDelivery.Result.ACCEPTED) {
                    return done;
                }
                continue;
            }
            offerNanos += spent;
            if (result != DockDelivery.Result.ACCEPTED) {
                // The Dock's last refusal code picks the counter: 5 goes to refusedAllFull, 6 to
                // refusedBudget, anything else to refusedOther.
                int reason = dock.side(NORTH).lastRefusal();
                if (reason == 5) {
                    refusedAllFull += 1;
                } else if (reason == 6) {
                    refusedBudget += 1;
                } else {
                    refusedOther += 1;
                }
                return done;
            }
            accepted += 1;
            // The quota is reduced only for measured acceptances, and only while it is positive.
            if (jobLeft > 0) {
                jobLeft -= 1;
            }
            if (dock.side(NORTH).hasPending()) {
                acceptedWithPending += 1;
            }
        }
        return done;
    }

    private void drainChest(boolean measuring) {
        // The cast requires a chest at CHEST, which exists only in emulated mode; `tick` calls
        // this only in that mode.
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (!stack.isEmpty()) {
                if (measuring) {
                    chestDrained += stack.getCount();
                }
                chest.setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    double report(String name) {
        // Twenty ticks per second. Example: 800 measured ticks are 40 s.
        double seconds = ticks / 20.0;
        long returned = dock.side(NORTH).returned() - returnedStart;
        double rate = returned / seconds;
        // Example: speed 256 gives 5 × 9 × 256 × 20 / 200 = 1152 items/s.
        double ceiling = FACTORIES * PROCESSES * speed * 20.0 / BASE_TICKS;
        // Average output wait in ticks is average held items divided by items returned per tick.
        // Example: 500 held and 10 returned per tick gives 50 ticks. A zero rate reports 0
        // instead.
        double outputRate = (double) returned / ticks;
        double heldPerTick = (double) heldOutput / ticks;
        String line = String.format(Locale.ROOT,
                "MEDIDA doca-minmax %s tier=%s speed=%d pushes=%d ticks=%d: "
                        + "devolvidos %.1f itens/s (teto das fabricas %.1f/s, %.0f%%), "
                        + "baú %d; processos sem entrada %.1f%%; fabricas paradas sem entrada %.1f%% "
                        + "(dormindo na entrega %.1f%%); "
                        + "dormindo na entrega %.1f%%; saidas cheias %.1f%%; espera na saida %.1f ticks "
                        + "(media %.1f itens); pedidos "
                        + "aceitos %d (com pendente %d), barrados pelo pendente %d, todas cheias %d, "
                        + "orçamento %d, outros %d; "
                        + "lado com pendente %.1f%% dos ticks; oferta %.1f µs cada; "
                        + "motor %.3f ms/tick (max %.3f)",
                name, tier.getSerializedName(), speed, pushes, ticks, rate, ceiling,
                100.0 * rate / ceiling, chestDrained,
                100.0 * starvedSlotTicks / (ticks * (long) FACTORIES * PROCESSES),
                100.0 * idleFactoryTicks / (ticks * (long) FACTORIES),
                100.0 * asleepStarvedTicks / (ticks * (long) FACTORIES),
                100.0 * asleepTicks / (ticks * (long) FACTORIES),
                100.0 * fullOutputSlotTicks / (ticks * (long) FACTORIES * PROCESSES),
                outputRate == 0.0 ? 0.0 : heldPerTick / outputRate,
                heldPerTick,
                accepted, acceptedWithPending, blockedByPending, refusedAllFull,
                refusedBudget, refusedOther, 100.0 * pendingTicks / ticks,
                accepted + refusedAllFull + refusedBudget + refusedOther == 0 ? 0.0
                        : offerNanos / 1000.0 / (accepted + refusedAllFull + refusedBudget + refusedOther),
                engineNanos / 1e6 / ticks, engineMaxNanos / 1e6);
        StringBuilder per = new StringBuilder();
        for (int f = 0; f < FACTORIES; f++) {
            per.append(String.format(Locale.ROOT, " %.0f%%", 100.0 * idle[f] / ticks));
        }
        // Balance check: items made in the extra ticks, items returned, and the change in held
        // output from `heldStart` to now.
        long made = 0;
        for (long m : this.made) {
            made += m;
        }
        WirelessAutomate.LOGGER.info(line + "; ociosa por fabrica:" + per
                + "; balanço: feito nos ticks acelerados " + made + ", devolvido " + returned
                + ", nas saídas " + heldStart + " -> " + heldNow());
        return rate;
    }
}
