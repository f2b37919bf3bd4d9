/*
 * Game tests checking that machines linked remotely to a router are dropped when their block is
 * broken or replaced by a different block, and kept when only their chunk unloads or the block is
 * only turned. Each test builds a router through RangeTestSupport, places furnaces or barrels,
 * waits for the router to load, installs the range upgrade, links the machines, and then changes
 * the world. It then asserts on remoteMachines(), machineReach(), the card slots and the
 * RemoteIndex singleton. Steps run as a GameTest sequence: thenIdle gaps give the router ticks to
 * notice changes, and thenWaitUntil retries an assertion until it passes or the timeout fails the
 * test.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Maquinas que somem do mundo pelos dois lados, chunk carregado e descarregado. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeGoneGameTests {

    /**
     * Only static test methods live here, so the private constructor blocks instances.
     */
    private RangeGoneGameTests() {}

    /**
     * Places a plain furnace with an explicit FACING. Placing it again at the same spot with
     * another facing changes only the rotation and keeps the block type.
     */
    private static void furnace(GameTestHelper helper, BlockPos relative, Direction facing) {
        helper.setBlock(relative, Blocks.FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, facing));
    }

    /** Se a posicao relativa esta vinculada ao roteador. */
    private static boolean linked(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        // The router's machine list is keyed by absolute world positions, so the relative test
        // position is converted first. A negative index means the position is not linked.
        return router.remoteMachines().index(helper.absolutePos(relative)) >= 0;
    }

    /**
     * Every test builds its router through the same support helper, so the layout around the
     * router matches the shared RangeTestSupport positions.
     */
    private static RouterBlockEntity router(GameTestHelper helper, RouterTier tier) {
        return RangeTestSupport.chestWithRouter(helper, tier);
    }

    /**
     * Places one furnace more than the ADVANCED limit, so the last one links as OVER_LIMIT.
     * Breaking the first furnace must drop it from the list and the index and promote the last one
     * to ACTIVE.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void brokenRemoteFreesSlot(GameTestHelper helper) {
        RouterBlockEntity router = router(helper, RouterTier.ADVANCED);
        int max = Config.maxMachines(RouterTier.ADVANCED);
        BlockPos[] machines = new BlockPos[max + 1];
        for (int i = 0; i < machines.length; i++) {
            // Lays furnaces five per row along x, with rows stepping in z from z = 3. For example,
            // with 9 furnaces, i = 0..4 go to z = 3 at x = 0..4, and i = 5..8 go to z = 4 at x =
            // 0..3.
            machines[i] = new BlockPos(i % 5, 1, 3 + i / 5);
            furnace(helper, machines[i], Direction.NORTH);
        }
        // Absolute positions are captured up front because the index and the list lookups below
        // take world coordinates.
        BlockPos broken = helper.absolutePos(machines[0]);
        BlockPos last = helper.absolutePos(machines[max]);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade is installed before any link, because a router without it
                    // refuses links (NO_UPGRADE).
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // All max + 1 furnaces get linked. The extra one stays in the list but is
                    // marked OVER_LIMIT instead of being rejected.
                    for (BlockPos machine : machines) RangeTestSupport.link(helper, router, machine);
                    // A ultima fica alem do limite.
                    helper.assertValueEqual(router.machineReach()[max],
                            io.github.sylelor.wirelessautomate.range.RangeRules.Reach.OVER_LIMIT,
                            "a nona antes");
                })
                .thenIdle(2)
                .thenExecute(() -> helper.setBlock(machines[0], Blocks.AIR))
                .thenWaitUntil(() -> helper.assertFalse(linked(helper, router, machines[0]),
                        "a quebrada ficou vinculada"))
                .thenExecute(() -> {
                    // A quebrada libera a vaga para a ultima.
                    RemoteMachines remotes = router.remoteMachines();
                    // The break must shrink the list from max + 1 entries to max.
                    helper.assertValueEqual(remotes.size(), max, "as vinculadas");
                    // The last furnace's current index is looked up again instead of reusing max,
                    // because the list lost an entry.
                    helper.assertValueEqual(router.machineReach()[remotes.index(last)],
                            io.github.sylelor.wirelessautomate.range.RangeRules.Reach.ACTIVE,
                            "a vaga não voltou");
                    helper.assertFalse(RemoteIndex.get().isIndexed(router, broken),
                            "a quebrada ficou no índice");
                    helper.assertTrue(RemoteIndex.get().isIndexed(router, last),
                            "a nona não entrou no índice");
                })
                .thenSucceed();
    }

    /**
     * Swaps one furnace for a blast furnace, one for stone, and places a third again facing EAST.
     * Any change of block unlinks the machine, but a change of rotation alone keeps the link.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void replacedRemoteUnlinks(GameTestHelper helper) {
        RouterBlockEntity router = router(helper, RouterTier.ADVANCED);
        // The shared BARREL position is reused here for a third furnace.
        BlockPos rotated = RangeTestSupport.BARREL; // so gira, sem trocar o bloco
        furnace(helper, RangeTestSupport.FURNACE_A, Direction.NORTH);
        furnace(helper, RangeTestSupport.FURNACE_B, Direction.NORTH);
        furnace(helper, rotated, Direction.NORTH);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, rotated);
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // Troca dentro da mesma familia e fora dela.
                    helper.setBlock(RangeTestSupport.FURNACE_A, Blocks.BLAST_FURNACE.defaultBlockState()
                            .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
                    // Stone is a block outside the furnace family, the second case of replacement.
                    helper.setBlock(RangeTestSupport.FURNACE_B, Blocks.STONE);

                    // Sets the same furnace block again with only FACING changed.
                    furnace(helper, rotated, Direction.EAST);
                })
                .thenWaitUntil(() -> {
                    // Retried each tick until the router has dropped both replaced machines.
                    helper.assertFalse(linked(helper, router, RangeTestSupport.FURNACE_A),
                            "a trocada por alto-forno ficou");
                    helper.assertFalse(linked(helper, router, RangeTestSupport.FURNACE_B),
                            "a trocada por pedra ficou");
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    // A girada continua vinculada.
                    helper.assertTrue(linked(helper, router, rotated), "a girada saiu");
                    // The three idle ticks before this step let a late unlink of the turned
                    // furnace show up. Only that furnace may remain, so the count is 1.
                    helper.assertValueEqual(router.remoteMachines().size(), 1, "as vinculadas");
                })
                .thenSucceed();
    }

    /**
     * Breaks furnace A and the barrel after giving a filter card to each one's group. The barrel's
     * group, now empty, must disappear and drop its card near the router. The furnace group must
     * stay with its card, which relies on FURNACE_B still being in that group.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void goneRemoteKeepsCards(GameTestHelper helper) {
        RouterBlockEntity router = router(helper, RouterTier.ADVANCED);
        furnace(helper, RangeTestSupport.FURNACE_A, Direction.NORTH);
        furnace(helper, RangeTestSupport.FURNACE_B, Direction.NORTH);
        helper.setBlock(RangeTestSupport.BARREL, Blocks.BARREL);
        // An array holds the two group ids so the lambdas of later steps can read values that an
        // earlier step wrote.
        int[] groups = new int[2];
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
                    // Group ids are read after linking, since a machine only has a group once it
                    // is linked.
                    groups[0] = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    groups[1] = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.BARREL));
                    // The card goes into slot 0 of the ITEM side facing SOUTH. The same slot is
                    // read back later for the group that survives.
                    router.setCard(EditTarget.group(groups[0]), ResourceType.ITEM, Direction.SOUTH, 0,
                            RangeTestSupport.itemCard());
                    router.setCard(EditTarget.group(groups[1]), ResourceType.ITEM, Direction.SOUTH, 0,
                            RangeTestSupport.itemCard());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // Both breaks happen in the same tick.
                    helper.setBlock(RangeTestSupport.FURNACE_A, Blocks.AIR);
                    helper.setBlock(RangeTestSupport.BARREL, Blocks.AIR);
                })
                .thenWaitUntil(() -> {
                    helper.assertFalse(linked(helper, router, RangeTestSupport.FURNACE_A),
                            "a fornalha quebrada ficou");
                    helper.assertFalse(linked(helper, router, RangeTestSupport.BARREL), "o barril quebrado ficou");
                })
                .thenExecute(() -> {
                    RemoteMachines remotes = router.remoteMachines();
                    // Grupo esvaziado sai e o cartao dele cai junto ao roteador.
                    helper.assertTrue(remotes.group(groups[1]) == null, "o grupo vazio do barril ficou");
                    // Expects exactly one filter card item entity within 3.0 blocks of the router,
                    // the card from the removed barrel group.
                    helper.assertItemEntityCountIs(ModItems.FILTER_CARD.get(), RangeTestSupport.ROUTER, 3.0, 1);
                    // O grupo que sobrou mantem o cartao.
                    helper.assertTrue(remotes.group(groups[0]) != null, "o grupo da fornalha que ficou saiu");
                    // The card is read from the same slot it was set in, which proves the
                    // surviving group kept it.
                    helper.assertTrue(router.card(EditTarget.group(groups[0]), ResourceType.ITEM, Direction.SOUTH, 0).is(ModItems.FILTER_CARD.get()),
                            "o grupo que ficou perdeu o cartão");
                })
                .thenSucceed();
    }

    /**
     * Links a furnace in a chunk that was not loaded. It checks that unloading that chunk neither
     * unlinks the furnace nor gets the chunk reloaded by the router's checks, and that reloading
     * keeps the link. After a reload, breaking the furnace must still unlink it. The timeout is
     * 300 ticks because the test waits for a real chunk unload.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void unloadedChunkKeepsRemote(GameTestHelper helper) {
        RouterBlockEntity router = router(helper, RouterTier.ULTIMATE);
        // A one-element array lets the setup step pass the chosen position to later steps.
        BlockPos[] far = new BlockPos[1];
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Um bloco no raio cujo chunk ainda nao esta carregado.
                    far[0] = unloadedInReach(helper, router);
                    // The test fails at once if the ring scan found no unloaded position in reach.
                    helper.assertTrue(far[0] != null, "nenhum chunk descarregado no raio do Ultimate");
                    ChunkPos chunk = new ChunkPos(far[0]);
                    // The chunk is forced only long enough to place the furnace and link it, and
                    // is released two steps later.
                    helper.getLevel().setChunkForced(chunk.x, chunk.z, true); // carrega so para montar
                    helper.getLevel().setBlockAndUpdate(far[0], Blocks.FURNACE.defaultBlockState());
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Links through the router directly, using the absolute position, which skips
                    // the linker item.
                    helper.assertTrue(router.linkMachine(far[0]), "não vinculou");
                })
                .thenIdle(3)
                .thenExecute(() -> forced(helper, far[0], false))
                .thenWaitUntil(() -> helper.assertFalse(helper.getLevel().isLoaded(far[0]),
                        "o chunk não descarregou"))
                .thenIdle(5)
                .thenExecute(() -> {
                    helper.assertTrue(router.remoteMachines().index(far[0]) >= 0,
                            "a descarga desvinculou a máquina");
                    // The chunk must still be unloaded, so the router checked the link without
                    // loading the chunk.
                    helper.assertFalse(helper.getLevel().isLoaded(far[0]),
                            "a conferência carregou o chunk");
                    // Forcing the chunk again loads it, to test that a chunk load does not unlink
                    // the furnace.
                    forced(helper, far[0], true);
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    helper.assertTrue(router.remoteMachines().index(far[0]) >= 0,
                            "a carga desvinculou a máquina");
                    // Breaks the furnace through the level directly, because far[0] is absolute
                    // and not relative to the test.
                    helper.getLevel().setBlockAndUpdate(far[0], Blocks.AIR.defaultBlockState());
                })
                .thenWaitUntil(() -> helper.assertTrue(router.remoteMachines().index(far[0]) < 0,
                        "quebrada depois da carga do chunk, ficou vinculada"))
                .thenExecute(() -> forced(helper, far[0], false))
                .thenSucceed();
    }

    /**
     * Turns a block position into chunk coordinates and sets or clears that chunk's forced flag.
     */
    private static void forced(GameTestHelper helper, BlockPos pos, boolean forced) {
        ChunkPos chunk = new ChunkPos(pos);
        helper.getLevel().setChunkForced(chunk.x, chunk.z, forced);
    }

    /** Um bloco num chunk descarregado dentro do raio do roteador, ou null se nao houver. */
    private static BlockPos unloadedInReach(GameTestHelper helper, RouterBlockEntity router) {
        // Scans rings of eight points one block below the router, starting at the full machine
        // radius and moving 16 blocks inward per ring down to 32. It returns the first point whose
        // chunk is not loaded. If the radius were 64, it would try 64, 48 and then 32. A radius
        // below 32 skips the loop and gives null.
        int reach = io.github.sylelor.wirelessautomate.Config.machineRadius(router.tier());
        for (int distance = reach; distance >= 32; distance -= 16) {
            for (int i = 0; i < 8; i++) {
                // The index i selects each point. 0 and 1 are -x and +x, 2 and 3 are -z and +z,
                // and 4..7 are the diagonals (-,-), (-,+), (+,-) and (+,+).
                int dx = (i == 0 || i == 4 || i == 5) ? -distance : (i == 1 || i == 6 || i == 7) ? distance : 0;
                int dz = (i == 2 || i == 4 || i == 6) ? -distance : (i == 3 || i == 5 || i == 7) ? distance : 0;
                BlockPos candidate = router.getBlockPos().offset(dx, -1, dz);
                if (!helper.getLevel().isLoaded(candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Runs in its own batch because it calls the router's chunk unload and load hooks by hand. A
     * furnace broken while the router counts as unloaded must stay linked until onLoad runs the
     * check again.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_range_load")
    public static void goneRemoteLeavesOnRouterLoad(GameTestHelper helper) {
        RouterBlockEntity router = router(helper, RouterTier.ADVANCED);
        furnace(helper, RangeTestSupport.FURNACE_A, Direction.NORTH);
        furnace(helper, RangeTestSupport.FURNACE_B, Direction.NORTH);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // After this call the router no longer reacts, so the furnace broken in the
                    // next line goes unseen for now.
                    router.onChunkUnloaded(); // simula a descarga do chunk do roteador
                    helper.setBlock(RangeTestSupport.FURNACE_A, Blocks.AIR);
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    // Three idle ticks passed and the link is still there, which shows the
                    // unloaded router did not check.
                    helper.assertTrue(linked(helper, router, RangeTestSupport.FURNACE_A),
                            "saiu com o roteador descarregado");
                    // Calling onLoad makes the router recheck its list, so only the broken furnace
                    // should leave.
                    router.onLoad(); // na carga o roteador confere e a quebrada sai
                })
                .thenWaitUntil(() -> helper.assertFalse(linked(helper, router, RangeTestSupport.FURNACE_A),
                        "ficou depois da carga"))
                .thenExecute(() -> helper.assertTrue(linked(helper, router, RangeTestSupport.FURNACE_B),
                        "a que estava no lugar saiu"))
                .thenSucceed();
    }
}
