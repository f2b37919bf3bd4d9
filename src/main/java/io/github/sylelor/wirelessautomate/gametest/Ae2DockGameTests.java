/*
 * Runs in-game tests of the pattern dock against a real AE2 network built around it. A test places
 * the dock at DOCK, often adds a provider, CPU, creative energy cell and drive beside it, links
 * blast furnaces placed further east, and then drives the AE2 side through Ae2TestSupport. Each
 * test is a sequence whose thenWaitUntil steps are retried every tick until they stop throwing, so
 * helpers such as registered, ready and room signal "not yet" by throwing GameTestAssertException.
 * Each @GameTest except ae2IsLoaded succeeds at once unless enabled() holds. Lambdas pass results
 * to later steps through one-element arrays.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockAe2;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.DockStatus;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.menu.DockMenu;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.DockStatePayload;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Os testes contra o AE2: uma rede de verdade montada em volta da Doca.
 * {@code enabled()} guarda a suíte inteira atrás da prop: sem ela os
 * métodos passam em silêncio. Toda leitura da rede passa por
 * {@link Ae2TestSupport}.
 */
@GameTestHolder(Ae2DockGameTests.NAMESPACE)
@PrefixGameTestTemplate(false)
public final class Ae2DockGameTests {

    static final String NAMESPACE = "wirelessautomate_ae2";

    /**
     * Worked layout: DOCK is (2,1,2), PROVIDER (2,1,1) against the dock's north face, CPU (1,1,1),
     * ENERGY (0,1,1) and DRIVE (1,1,0), so provider, CPU, energy cell and drive form a chain of
     * adjacent blocks.
     */
    private static final BlockPos DOCK = new BlockPos(2, 1, 2);
    private static final BlockPos PROVIDER = DOCK.north();
    /** CPU conectada ao provedor: o pedido vai para lá. */
    private static final BlockPos CPU = PROVIDER.west();
    /** Célula de energia: sem ela a rede não liga. */
    static final BlockPos ENERGY = CPU.west();
    private static final BlockPos DRIVE = CPU.north();

    /**
     * These sit at x=4, one block past the dock's east neighbour (3,1,2), so none touches the dock
     * and each is reached only through link(). The length, 3, is the largest count linkFurnaces
     * can take.
     */
    private static final BlockPos[] FURNACES = {
            new BlockPos(4, 1, 1), new BlockPos(4, 1, 2), new BlockPos(4, 1, 3)
    };

    /**
     * Side index for the dock API; Direction ordinals run DOWN, UP, NORTH, so this is 2. Every
     * furnace in these tests is linked under this one side.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * Registry id passed to link() as the machine type for every blast furnace.
     */
    private static final ResourceLocation BLAST_ID =
            BuiltInRegistries.BLOCK.getKey(Blocks.BLAST_FURNACE);

    private Ae2DockGameTests() {
    }

    /** A suíte está ligada E o AE2 subiu de verdade nesta run. */
    static boolean enabled() {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. Both checks must pass, so a run without AE2 skips even with the property
        // set.
        return Boolean.getBoolean("wirelessautomate.ae2Tests") && ModList.get().isLoaded("ae2");
    }

    /** Um bloco do AE2, buscado pelo registro. */
    static Block ae2(String path) {
        // The block registry defaults to air, so an unknown path yields Blocks.AIR rather than
        // null, which ae2IsLoaded relies on.
        return BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("ae2", path));
    }

    /**
     * Com a prop ligada, o AE2 ausente é falha ruidosa. A ponte com a
     * Doca vale junto: o AE2 carregado precisa ser visto por ela.
     */
    @GameTest(template = "empty")
    public static void ae2IsLoaded(GameTestHelper helper) {
        // Reads only the property, not enabled(): with the property set but AE2 absent, the
        // asserts below fail instead of the test skipping.
        if (!Boolean.getBoolean("wirelessautomate.ae2Tests")) {
            helper.succeed();
            return;
        }
        helper.assertTrue(ModList.get().isLoaded("ae2"),
                "o AE2 não carregou na run do AE2");
        // DockAe2.LOADED is the dock's own view of AE2, checked apart from ModList so a bridge
        // that missed the mod is caught.
        helper.assertTrue(DockAe2.LOADED, "a ponte não vê o AE2");
        helper.assertTrue(ae2("pattern_provider") != Blocks.AIR,
                "sem o Pattern Provider no registro");
        // A dock must exist at DOCK before the capability lookup below has a block entity to
        // query.
        dock(helper);
        helper.assertTrue(Ae2TestSupport.hasMachine(helper.getLevel(), helper.absolutePos(DOCK), Direction.NORTH),
                "a Doca sem a capability ae2:crafting_machine");
        helper.succeed();
    }

    /** A receita da Doca com o AE2 carregado. */
    @GameTest(template = "empty")
    public static void dockRecipeLoadsWithAe2(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        DockRecipes.assertOnly(helper, "pattern_dock");
        DockRecipes.assertCrafts(helper, "pattern_dock",
                "ae2:engineering_processor", "ae2:pattern_provider");
        helper.succeed();
    }

    /** A Doca de Padrões, nível básico, na posição do teste. */
    private static PatternDockBlockEntity dock(GameTestHelper helper) {
        // Replaces whatever is at DOCK. The cast assumes this block creates a
        // PatternDockBlockEntity and throws ClassCastException otherwise.
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /** Vincula os altos-fornos ao lado norte: topo e trás entram, fundo sai. */
    private static void linkFurnaces(GameTestHelper helper, PatternDockBlockEntity dock, int count) {
        // A count above FURNACES.length (3) would index past the array. Each furnace faces north
        // and is linked under the same north side.
        for (int i = 0; i < count; i++) {
            helper.setBlock(FURNACES[i], Blocks.BLAST_FURNACE.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
            // link() takes a world position, while setBlock takes one relative to the test
            // structure, hence absolutePos.
            helper.assertTrue(dock.link(NORTH, helper.absolutePos(FURNACES[i]), BLAST_ID, Direction.NORTH.ordinal()),
                    "não vinculou o alto-forno " + i);
        }
        // Modes are set once on the side's profile after all links, so every linked furnace shares
        // them. This matches the vanilla furnace layout: input on top, fuel from the sides, output
        // from the bottom.
        DockSide side = dock.side(NORTH);
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    /** A Doca já está registrada no gerenciador de rede. */
    private static void registered(PatternDockBlockEntity dock) {
        // Throws rather than returning false so thenWaitUntil retries each tick until
        // NetworkManager knows the dock's returns() visitor.
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a Doca ainda não carregou");
        }
    }

    /** Espera um tick com orçamento livre. */
    private static void room() {
        // Same retry pattern: the sequence waits until outsideRoom() reports true, so the direct
        // push calls that follow run on a tick where it holds.
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    private static ItemStack ironPattern() {
        // One raw iron and one coal make one ingot, so n ingots need n of each input, which is
        // exactly what stock(helper, n) supplies.
        return Ae2TestSupport.processingPattern(Items.IRON_INGOT, 1, Items.RAW_IRON, 1, Items.COAL, 1);
    }

    /**
     * A capability nos seis lados, sem aceitar pedidos sem máquina em volta.
     */
    @GameTest(template = "empty")
    public static void capabilityOnSixFaces(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // With no machine linked, every one of the six faces must still expose the
                    // capability, and every one must refuse plans.
                    BlockPos pos = helper.absolutePos(DOCK);
                    for (Direction face : Direction.values()) {
                        helper.assertTrue(
                                Ae2TestSupport.hasMachine(helper.getLevel(), pos, face),
                                "sem a capability em " + face);
                        helper.assertFalse(
                                Ae2TestSupport.acceptsPlans(helper.getLevel(), pos, face),
                                "aceita sem máquina em " + face);
                    }
                })
                .thenSucceed();
    }

    /**
     * Um pedido de três lingotes pela CPU: os três altos-fornos trabalham juntos.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void cpuOrderUsesThreeFurnaces(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = network(helper);
        // One-slot holder, because lambdas can only capture effectively final locals; plan() fills
        // it and planned() and submit() read it.
        Object[] plan = new Object[1];

        // Runs on every tick of the test and fails it the moment an ingot shows up in the
        // provider's return as seen from its south face.
        helper.onEachTick(() -> returnEmpty(helper));

        // Flow: wait for registration, link three furnaces, wait for the network, stock three raw
        // iron and three coal, idle two ticks, plan three ingots, wait for the plan, submit. It
        // then requires all three furnaces busy at the same time before counting the ingots.
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 3))
                .thenWaitUntil(() -> ready(helper))
                .thenExecute(() -> stock(helper, 3))
                .thenIdle(2)
                .thenExecute(() -> plan(helper, plan, 3))
                .thenWaitUntil(() -> helper.assertTrue(Ae2TestSupport.planned(plan[0]), "calculando"))
                .thenExecute(() -> submit(helper, plan[0]))
                .thenWaitUntil(() -> helper.assertTrue(allWorking(helper),
                        "os três altos-fornos não trabalharam juntos"))
                .thenWaitUntil(() -> helper.assertTrue(
                        stored(helper, Items.IRON_INGOT) == 3,
                        "lingotes na rede: " + stored(helper, Items.IRON_INGOT)))
                .thenExecute(() -> {
                    for (BlockPos furnace : FURNACES) {
                        // Checked only once storage holds 3 ingots: each furnace must report
                        // lastActive() above zero, and no raw iron may remain in the network.
                        helper.assertTrue(dock.machineAt(helper.absolutePos(furnace)).lastActive() > 0,
                                "o alto-forno " + furnace.toShortString() + " não trabalhou");
                    }
                    helper.assertTrue(stored(helper, Items.RAW_IRON) == 0, "sobrou minério na rede");
                })
                .thenWaitUntil(() -> helper.assertFalse(
                        Ae2TestSupport.requesting(helper.getLevel(), helper.absolutePos(PROVIDER), Items.IRON_INGOT),
                        "o pedido não terminou"))
                .thenSucceed();
    }

    /**
     * Um pedido completo com o provedor e a CPU dados: a rede tem uma CPU
     * só, da classe esperada, e os lingotes terminam na rede, devolvidos
     * pela Doca.
     */
    static void orderEndsInNetwork(GameTestHelper helper, Block provider, Block cpu, int count, String cpuClass) {
        // Not a @GameTest itself: callers pass the provider and CPU blocks, the ingot count and
        // the expected CPU class name. It makes no enabled() check of its own.
        PatternDockBlockEntity dock = network(helper, provider, cpu);
        Object[] plan = new Object[1];
        helper.onEachTick(() -> returnEmpty(helper));

        // Same flow as cpuOrderUsesThreeFurnaces for count ingots over every furnace. Instead of
        // requiring the furnaces to work together, it checks the CPU setup and that the dock's
        // returned() total reached count; >= also accepts a higher total.
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, FURNACES.length))
                .thenWaitUntil(() -> ready(helper))
                .thenExecute(() -> {
                    // A rede é esta, e não as CPUs das outras structures
                    // rodando no mesmo mundo.
                    String cpus = Ae2TestSupport.cpus(helper.getLevel(), helper.absolutePos(PROVIDER));
                    // The cpus string is read as a comma-separated list: no comma means exactly
                    // one CPU, and contains(cpuClass) matches it against the expected class.
                    helper.assertTrue(!cpus.contains(",") && cpus.contains(cpuClass),
                            "CPUs da rede: " + cpus);
                    // Stocking happens in the same step, right after the CPU check, so it only
                    // runs on a network that passed that check.
                    stock(helper, count);
                })
                .thenIdle(2)
                .thenExecute(() -> plan(helper, plan, count))
                .thenWaitUntil(() -> helper.assertTrue(Ae2TestSupport.planned(plan[0]), "calculando"))
                .thenExecute(() -> submit(helper, plan[0]))
                .thenWaitUntil(() -> helper.assertTrue(
                        stored(helper, Items.IRON_INGOT) == count,
                        "lingotes na rede: " + stored(helper, Items.IRON_INGOT)))
                .thenExecute(() -> helper.assertTrue(dock.side(NORTH).returned() >= count,
                        "a Doca devolveu " + dock.side(NORTH).returned()))
                .thenWaitUntil(() -> helper.assertFalse(
                        Ae2TestSupport.requesting(helper.getLevel(), helper.absolutePos(PROVIDER), Items.IRON_INGOT),
                        "o pedido não terminou"))
                .thenSucceed();
    }

    /** Os três fornos trabalham: cada um com entrada ou aceso. */
    private static boolean allWorking(GameTestHelper helper) {
        // Returns false at the first furnace whose input slot 0 is empty and whose LIT state is
        // false. A furnace counts as working if either holds, so this is true only on a tick when
        // all three have work at once.
        for (BlockPos furnace : FURNACES) {
            AbstractFurnaceBlockEntity entity = helper.getBlockEntity(furnace);
            if (entity.getItem(0).isEmpty()
                    && !entity.getBlockState().getValue(AbstractFurnaceBlock.LIT)) {
                return false;
            }
        }
        return true;
    }

    /**
     * O resultado volta pela Doca: o retorno do provedor, visto pelo sul,
     * tem de ficar vazio.
     */
    private static void returnEmpty(GameTestHelper helper) {
        // When no block entity stands at PROVIDER, the guard passes without checking. South is the
        // provider's face toward the dock, which is one block south of it.
        if (helper.getBlockEntity(PROVIDER) != null
                && !Ae2TestSupport.returnEmpty(helper.getLevel(), helper.absolutePos(PROVIDER), Direction.SOUTH)) {
            throw new GameTestAssertException("o resultado passou pelo retorno do provedor");
        }
    }

    /**
     * A trava "até o resultado" do provedor aparece na linha do menu e
     * some quando é desligada.
     */
    @GameTest(template = "empty")
    public static void lockUntilResultShowsOnTheLine(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = network(helper);
        DockMenu menu = new DockMenu(1, TestPlayers.inLevel(helper).getInventory(), dock);
        BlockPos provider = helper.absolutePos(PROVIDER);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 1))
                .thenExecute(() -> {
                    // Each poll passes a later time (0, then 20, then 40). Every call must yield a
                    // payload, because state() throws when pollState returns null.
                    DockStatus.State free = state(menu, 0);
                    helper.assertTrue(free == DockStatus.State.READY, "sem trava: " + free);

                    // Locking is applied straight on the provider block, not through the dock, so
                    // the north line only shows PROVIDER_LOCK if the dock reads the lock off its
                    // neighbour.
                    Ae2TestSupport.lockUntilResult(helper.getLevel(), provider);
                    DockStatus.State locked = state(menu, 20);
                    helper.assertTrue(locked == DockStatus.State.PROVIDER_LOCK,
                            "com a trava: " + locked);

                    Ae2TestSupport.unlock(helper.getLevel(), provider);
                    DockStatus.State unlocked = state(menu, 40);
                    helper.assertTrue(unlocked == DockStatus.State.READY,
                            "sem a trava de novo: " + unlocked);
                })
                .thenSucceed();
    }

    /** O estado da linha norte na foto que o menu manda agora. */
    private static DockStatus.State state(DockMenu menu, long now) {
        // A null payload means nothing new to send. It counts as a failure because every caller
        // here expects a change.
        DockStatePayload payload = menu.pollState(now);
        if (payload == null) {
            throw new GameTestAssertException("o estado não mudou em " + now);
        }
        // The payload stores each line's state as a DockStatus.State ordinal, indexed by side, so
        // NORTH (2) selects the north line; an ordinal beyond the enum's size would throw
        // ArrayIndexOutOfBoundsException.
        return DockStatus.State.values()[payload.lines().get(NORTH).state()];
    }

    /**
     * A rede sem energia: o nó para, o lingote fica no Alto-forno e o lado
     * marca cheio. Com a energia de volta, o lingote entra na rede.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void unpoweredNetworkHoldsTheReturn(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = network(helper);
        helper.onEachTick(() -> returnEmpty(helper));
        BlockPos provider = helper.absolutePos(PROVIDER);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 1))
                .thenWaitUntil(() -> ready(helper))
                .thenExecute(() -> helper.setBlock(ENERGY, Blocks.AIR))
                .thenWaitUntil(() -> helper.assertFalse(Ae2TestSupport.active(helper.getLevel(), provider),
                        "o nó continua ativo sem energia"))
                .thenExecute(() -> {
                    // Slot 2 is a furnace's result slot, so the dock has output to return without
                    // any smelting. setChanged marks the block entity changed so the new contents
                    // are saved and noticed by neighbours.
                    AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(FURNACES[0]);
                    furnace.setItem(2, new ItemStack(Items.IRON_INGOT));
                    furnace.setChanged();
                })
                .thenWaitUntil(() -> helper.assertTrue(dock.side(NORTH).providerFull(),
                        "o lado não marcou cheio"))
                .thenExecute(() -> {
                    // The ingot must still be in the furnace while the network is down; only then
                    // is a creative energy cell put back at ENERGY.
                    AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(FURNACES[0]);
                    helper.assertTrue(furnace.getItem(2).is(Items.IRON_INGOT),
                            "o lingote saiu sem rede");
                    helper.setBlock(ENERGY, ae2("creative_energy_cell"));
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        stored(helper, Items.IRON_INGOT) == 1,
                        "lingotes na rede: " + stored(helper, Items.IRON_INGOT)))
                .thenExecute(() -> {
                    // Runs once storage shows 1 ingot: the result slot must now be empty and the
                    // side's full flag cleared.
                    AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(FURNACES[0]);
                    helper.assertTrue(furnace.getItem(2).isEmpty(), "o lingote ficou no Alto-forno");
                    helper.assertFalse(dock.side(NORTH).providerFull(), "o lado continuou cheio");
                })
                .thenSucceed();
    }

    /**
     * Sem o provedor, o lingote fica no Alto-forno: nada é devolvido e
     * nada cai no chão. Com um provedor novo no lugar, o lingote entra
     * na rede.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void brokenProviderHoldsAndResumes(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = network(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 1))
                .thenWaitUntil(() -> ready(helper))
                .thenExecute(() -> {
                    // The provider is removed and the result slot filled in the same step, so from
                    // the next tick the dock has output but no provider.
                    helper.setBlock(PROVIDER, Blocks.AIR);
                    AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(FURNACES[0]);
                    furnace.setItem(2, new ItemStack(Items.IRON_INGOT));
                    furnace.setChanged();
                })
                .thenIdle(40)
                .thenExecute(() -> {
                    // After 40 idle ticks the single ingot must be untouched, nothing returned,
                    // and no dropped ingot entity present in the structure.
                    AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(FURNACES[0]);
                    helper.assertTrue(furnace.getItem(2).is(Items.IRON_INGOT) && furnace.getItem(2).getCount() == 1,
                            "o lingote saiu sem provedor: " + furnace.getItem(2));
                    helper.assertTrue(dock.side(NORTH).returned() == 0,
                            "devolvidos: " + dock.side(NORTH).returned());
                    helper.assertItemEntityNotPresent(Items.IRON_INGOT);
                    // The new provider is placed bare, with no pattern installed. The test waits
                    // until it is active before expecting the ingot in storage.
                    helper.setBlock(PROVIDER, ae2("pattern_provider"));
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        Ae2TestSupport.active(helper.getLevel(), helper.absolutePos(PROVIDER)),
                        "o provedor novo não subiu"))
                .thenWaitUntil(() -> helper.assertTrue(
                        stored(helper, Items.IRON_INGOT) == 1,
                        "lingotes na rede: " + stored(helper, Items.IRON_INGOT)))
                .thenExecute(() -> {
                    AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(FURNACES[0]);
                    helper.assertTrue(furnace.getItem(2).isEmpty(), "o lingote ficou no Alto-forno");
                    // returned() must be exactly 1, so the held ingot was sent once, not twice.
                    helper.assertTrue(dock.side(NORTH).returned() == 1,
                            "devolvidos: " + dock.side(NORTH).returned());
                    helper.assertItemEntityNotPresent(Items.IRON_INGOT);
                })
                .thenSucceed();
    }

    /** A rede com o Pattern Provider e a CPU de 1k. */
    private static PatternDockBlockEntity network(GameTestHelper helper) {
        // Default pair for the tests that don't vary provider or CPU.
        return network(helper, ae2("pattern_provider"), ae2("1k_crafting_storage"));
    }

    /**
     * A Doca e a rede em volta: provedor, CPU, energia e drive, com a
     * célula no drive e o padrão do lingote no provedor.
     */
    private static PatternDockBlockEntity network(GameTestHelper helper, Block provider, Block cpu) {
        // Each setBlock replaces the position's contents; the drive and provider must be placed
        // before the cell and pattern can go into them below.
        PatternDockBlockEntity dock = dock(helper);
        helper.setBlock(PROVIDER, provider);
        helper.setBlock(CPU, cpu);
        helper.setBlock(ENERGY, ae2("creative_energy_cell"));
        helper.setBlock(DRIVE, ae2("drive"));

        // Both inserts are asserted during setup, outside any sequence, so a failure ends the test
        // on its first tick.
        helper.assertTrue(Ae2TestSupport.insertCell(helper.getLevel(), helper.absolutePos(DRIVE)),
                "a célula não entrou");
        helper.assertTrue(
                Ae2TestSupport.installPattern(helper.getLevel(), helper.absolutePos(PROVIDER), ironPattern()),
                "o padrão não entrou no provedor");
        return dock;
    }

    /** A rede subiu e está pronta para o pedido do lingote. */
    private static void ready(GameTestHelper helper) {
        // notReady returns null once the network can serve the ingot request, or otherwise a
        // description that goes into the failure message. Throwing makes thenWaitUntil retry.
        String missing = Ae2TestSupport.notReady(
                helper.getLevel(), helper.absolutePos(PROVIDER), Items.IRON_INGOT);
        if (missing != null) {
            throw new GameTestAssertException("a rede ainda não subiu: " + missing);
        }
    }

    private static long stored(GameTestHelper helper, Item item) {
        // Reads storage through the provider's position, so the count comes from the grid the
        // provider sits on.
        return Ae2TestSupport.stored(helper.getLevel(), helper.absolutePos(PROVIDER), item);
    }

    private static void stock(GameTestHelper helper, int count) {
        // stock returns how many items went in; anything short of count fails the test. Coal is
        // stocked one for one with raw iron, as the pattern needs.
        BlockPos pos = helper.absolutePos(PROVIDER);
        helper.assertTrue(
                Ae2TestSupport.stock(helper.getLevel(), pos, Items.RAW_IRON, count) == count,
                "o minério não coube");
        helper.assertTrue(
                Ae2TestSupport.stock(helper.getLevel(), pos, Items.COAL, count) == count,
                "o carvão não coube");
    }

    private static void plan(GameTestHelper helper, Object[] plan, int count) {
        // Kept as a plain Object; only Ae2TestSupport reads it, through planned() and submit().
        plan[0] = Ae2TestSupport.plan(helper.getLevel(), helper.absolutePos(PROVIDER), Items.IRON_INGOT, count);
    }

    private static void submit(GameTestHelper helper, Object plan) {
        // A non-null string is submit's error text, rethrown so the test fails with it.
        String error = Ae2TestSupport.submit(helper.getLevel(), helper.absolutePos(PROVIDER), plan);
        if (error != null) {
            throw new GameTestAssertException(error);
        }
    }

    /**
     * Padrão de bancada recusado: nada chega ao alto-forno e as entradas
     * não mudam.
     */
    @GameTest(template = "empty")
    public static void craftingPatternRefused(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        // Out-parameter that push fills with a count of remaining inputs.
        long[] remaining = new long[1];

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 1))
                .thenWaitUntil(Ae2DockGameTests::room)
                .thenExecute(() -> {
                    BlockPos pos = helper.absolutePos(DOCK);
                    // O lado tem máquina: a capability aceita pedidos.
                    helper.assertTrue(Ae2TestSupport.acceptsPlans(helper.getLevel(), pos, Direction.NORTH),
                            "o lado com máquina não aceita pedidos");
                    // push must return false for a crafting-table pattern; the refusal code and
                    // remaining count are then compared with the values this case records.
                    helper.assertFalse(
                            Ae2TestSupport.push(helper.getLevel(), pos, Direction.NORTH,
                                    Ae2TestSupport.craftingPattern(helper.getLevel()), remaining),
                            "aceitou um padrão de bancada");
                    helper.assertTrue(dock.side(NORTH).lastRefusal() == 1,
                            "motivo: " + dock.side(NORTH).lastRefusal());
                    helper.assertTrue(remaining[0] == 1, "as entradas mudaram: " + remaining[0]);

                    AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(FURNACES[0]);
                    // isEmpty covers all three furnace slots, so input, fuel and result must all
                    // be untouched.
                    helper.assertTrue(furnace.isEmpty(), "algo entrou no alto-forno");
                })
                .thenSucceed();
    }

    /**
     * Todos cheios: o pedido é recusado, nada fica pendente e os
     * altos-fornos não mudam.
     */
    @GameTest(template = "empty")
    public static void allFullHoldsWithoutLoss(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        long[] remaining = new long[1];

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    linkFurnaces(helper, dock, 3);
                    // Pilha cheia no slot de entrada: a máquina não
                    // aceita mais minério.
                    for (BlockPos furnace : FURNACES) {
                        AbstractFurnaceBlockEntity entity = helper.getBlockEntity(furnace);
                        // Cobblestone is a different item from raw iron, so raw iron could not
                        // merge into this slot even below 64.
                        entity.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                    }
                })
                .thenWaitUntil(Ae2DockGameTests::room)
                .thenExecute(() -> {
                    // Pushed with all three furnaces full, so no linked machine has room for the
                    // input.
                    helper.assertFalse(Ae2TestSupport.push(helper.getLevel(), helper.absolutePos(DOCK),
                                    Direction.NORTH, ironPattern(), remaining),
                            "aceitou com as máquinas cheias");
                    helper.assertTrue(dock.side(NORTH).lastRefusal() == 5,
                            "motivo: " + dock.side(NORTH).lastRefusal());
                    // 2 is the number of input entries ironPattern lists (raw iron and coal), so
                    // neither was taken.
                    helper.assertTrue(remaining[0] == 2, "as entradas mudaram: " + remaining[0]);
                    helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
                    // Slot 1, the fuel slot, must stay empty too, so no coal was delivered to any
                    // furnace.
                    for (BlockPos furnace : FURNACES) {
                        AbstractFurnaceBlockEntity entity = helper.getBlockEntity(furnace);
                        helper.assertTrue(
                                entity.getItem(0).is(Items.COBBLESTONE) && entity.getItem(0).getCount() == 64
                                        && entity.getItem(1).isEmpty(),
                                "o alto-forno mudou");
                    }
                })
                .thenSucceed();
    }

    /**
     * Item e fluido no mesmo padrão chegam à máquina de teste, o fluido
     * na quantidade exata.
     */
    @GameTest(template = "empty")
    public static void itemAndFluidPatternReachesTheMachine(GameTestHelper helper) {
        // Also needs TestMachines.enabled(), since this case relies on the test dual machine
        // instead of a furnace.
        if (!enabled() || !TestMachines.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        BlockPos machine = FURNACES[0];
        // at() later looks up the machine by this same absolute position.
        TestDualMachine.reset(helper.absolutePos(machine));
        helper.setBlock(machine, TestDualMachine.BLOCK);
        long[] remaining = new long[1];

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // Linked by hand rather than through linkFurnaces, with the test machine's own
                    // registry id; TestDualMachine.profile then sets up the north side's ports.
                    helper.assertTrue(dock.link(NORTH, helper.absolutePos(machine),
                                    BuiltInRegistries.BLOCK
                                            .getKey(TestDualMachine.BLOCK), Direction.NORTH.ordinal()),
                            "não vinculou a máquina");
                    TestDualMachine.profile(dock.side(NORTH));
                })
                .thenWaitUntil(Ae2DockGameTests::room)
                .thenExecute(() -> {
                    // push must accept; on failure the message carries the side's last refusal
                    // code.
                    helper.assertTrue(
                            Ae2TestSupport.push(helper.getLevel(), helper.absolutePos(DOCK), Direction.NORTH,
                                    Ae2TestSupport.itemAndFluidPattern(
                                            Items.IRON_INGOT, Items.RAW_IRON, 1, Fluids.WATER, 1000),
                                    remaining),
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                    TestDualMachine.Dual dual = TestDualMachine.at(helper.absolutePos(machine));
                    // Slot 0 must hold exactly one raw iron, and the tank exactly 1000 of water,
                    // the amount named in the pattern.
                    ItemStack slot = dual.items.getStackInSlot(0);
                    helper.assertTrue(slot.is(Items.RAW_IRON) && slot.getCount() == 1, "slot: " + slot);
                    helper.assertTrue(dual.tank.getFluid().is(Fluids.WATER)
                            && dual.tank.getFluidAmount() == 1000, "tanque: " + dual.tank.getFluid());
                    // No pending remainder may be left on the side after the push.
                    helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
                })
                .thenSucceed();
    }

    /**
     * Nome e ícone do grupo por lado: o lado com altos-fornos leva o nome
     * da máquina e a contagem, o lado vazio leva o nome da Doca.
     */
    @GameTest(template = "empty")
    public static void machineInfoNamesTheSide(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 3))
                .thenExecute(() -> {
                    BlockPos pos = helper.absolutePos(DOCK);

                    // The north side has three linked blast furnaces, so its group name should be
                    // built from them.
                    Component name = Ae2TestSupport.groupName(helper.getLevel(), pos, Direction.NORTH);
                    // Compara a chave e os argumentos, não o texto traduzido.
                    ComponentContents contents = name.getContents();
                    // The && chain binds t only when the contents are translatable. Argument 0
                    // must equal the blast furnace's machine name, and argument 1 must be the
                    // boxed count 3, one per linked furnace.
                    helper.assertTrue(contents instanceof TranslatableContents t
                            && t.getKey().equals("gui.wirelessautomate.pattern_dock.ae2_group")
                            && t.getArgs()[0].equals(RouterBlock.machineName(Blocks.BLAST_FURNACE))
                            && Integer.valueOf(3).equals(t.getArgs()[1]), "nome: " + name);
                    helper.assertTrue(
                            Ae2TestSupport.groupIcon(helper.getLevel(), pos, Direction.NORTH) == Items.BLAST_FURNACE,
                            "ícone errado");

                    // Nothing is linked on the south side, so its group name falls back to the
                    // dock block's own name.
                    Component empty = Ae2TestSupport.groupName(helper.getLevel(), pos, Direction.SOUTH);
                    helper.assertTrue(empty.equals(ModBlocks.PATTERN_DOCK.get().getName()),
                            "nome do lado vazio: " + empty);
                })
                .thenSucceed();
    }

    /**
     * Só o Pattern Provider vizinho conta como provedor; a ME Interface e
     * o baú não. Um lado sem vizinho passa a contar depois de uma consulta
     * recente pela capability.
     */
    @GameTest(template = "empty")
    public static void providerDetection(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        // DOCK.north() is the PROVIDER position, (2,1,1); the interface goes to (2,1,3) and the
        // chest to the east neighbour, (3,1,2).
        helper.setBlock(DOCK.north(), ae2("pattern_provider"));
        helper.setBlock(DOCK.south(), ae2("interface"));
        helper.setBlock(DOCK.east(), Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // hasProvider takes a side ordinal, so each neighbour is checked under its own
                    // Direction index.
                    helper.assertTrue(DockAe2.hasProvider(dock, NORTH), "o Pattern Provider não conta");
                    helper.assertFalse(DockAe2.hasProvider(dock, Direction.SOUTH.ordinal()), "a ME Interface conta");
                    helper.assertFalse(DockAe2.hasProvider(dock, Direction.EAST.ordinal()), "o baú conta");

                    linkFurnaces(helper, dock, 1);
                    int west = Direction.WEST.ordinal();
                    // This furnace sits at (4,2,1), above FURNACES[0], and is linked under the
                    // west side, whose neighbouring block is air.
                    BlockPos furnace = helper.absolutePos(FURNACES[0]).above();
                    helper.setBlock(FURNACES[0].above(), Blocks.BLAST_FURNACE);
                    helper.assertTrue(dock.link(west, furnace, BLAST_ID, Direction.NORTH.ordinal()),
                            "não vinculou a oeste");
                    // Before any query the west side must not count. The acceptsPlans call on the
                    // west face just before the next assert is what makes it count.
                    helper.assertFalse(DockAe2.hasProvider(dock, west),
                            "a oeste sem vizinho conta");
                    // Consultar a capability pelo oeste conta como oferta
                    // recente de provedor.
                    Ae2TestSupport.acceptsPlans(helper.getLevel(), helper.absolutePos(DOCK), Direction.WEST);
                    helper.assertTrue(DockAe2.hasProvider(dock, west), "a oferta recente não conta");
                })
                .thenSucceed();
    }
}
