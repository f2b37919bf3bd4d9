/*
 * Game tests for the linker item's click path: choosing a router, toggling a machine link, and
 * each reason a link can be refused. Each test gives a server player a machines linker, waits for
 * the router to load, and then calls RangeTestSupport.toggle or click. It checks the
 * RangeLinks.Result status and refusal together with router.remoteMachines() and RemoteIndex. The
 * player is removed in a finally block, so a failed assertion does not leave it in the level.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Clique do linker no router, com o roteador presente ou nao. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeLinkerGameTests {

    /**
     * The steps depend on their order. A fresh linker answers NO_ROUTER, clicking the router
     * chooses it, the missing upgrade gives NO_UPGRADE, then one click links, the same click
     * unlinks, and a shift-click does not link.
     */
    @GameTest(template = "empty")
    public static void linkerClickLinksAndUnlinks(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        ItemStack linker = RangeTestSupport.machinesLinker();
        ServerPlayer player = RangeTestSupport.linkerPlayer(helper, linker);
        BlockPos furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The assertions run inside try so the player is removed even when one of them
                    // fails.
                    try {
                        // Linker novo, sem roteador escolhido.
                        helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A).status(),
                                RangeLinks.Status.NO_ROUTER, "sem roteador escolhido");

                        // O clique no roteador o escolhe.
                        RangeTestSupport.click(helper, player, RangeTestSupport.ROUTER, false);
                        // The linker stores the chosen router as a GlobalPos, the level's
                        // dimension plus the router's absolute position.
                        helper.assertValueEqual(LinkerItem.router(linker),
                                GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()), "roteador escolhido");

                        // Sem upgrade o roteador recusa.
                        assertRefused(helper, RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A),
                                RangeRules.LinkRefusal.NO_UPGRADE, "sem upgrade");

                        // The upgrade is only installed now, after the NO_UPGRADE refusal has been
                        // checked.
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        RangeTestSupport.click(helper, player, RangeTestSupport.FURNACE_A, false);
                        helper.assertTrue(router.remoteMachines().contains(furnace), "o clique não vinculou");
                        helper.assertTrue(RemoteIndex.get().isIndexed(router, furnace), "fora do índice");

                        // O mesmo clique desvincula.
                        RangeTestSupport.click(helper, player, RangeTestSupport.FURNACE_A, false);
                        // Both the list and the index must drop the furnace on the second click.
                        helper.assertFalse(router.remoteMachines().contains(furnace), "o segundo clique não desvinculou");
                        helper.assertFalse(RemoteIndex.get().isIndexed(router, furnace), "ficou no índice");

                        // Shift + clique num bloco nao vincula.
                        RangeTestSupport.click(helper, player, RangeTestSupport.FURNACE_A, true);
                        // The furnace was just unlinked, so it would only show as linked here if
                        // the shift-click had linked it.
                        helper.assertFalse(router.remoteMachines().contains(furnace),
                                "Shift + clique num bloco vinculou");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Checks each refusal in turn: the router itself, another router, a machine attached to the
     * router, stone, an empty position and a block beyond reach. None of them may link anything. A
     * composter then links, and after the router is broken a click answers ROUTER_MISSING while
     * the linker keeps its chosen router.
     */
    @GameTest(template = "empty")
    public static void linkerClickRefusals(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // A chest with a second ADVANCED router on top of it, facing UP, so the router block
        // itself is the target for the ROUTER refusal.
        helper.setBlock(SECOND_ROUTER_MACHINE, Blocks.CHEST);
        helper.setBlock(SECOND_ROUTER_MACHINE.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));

        helper.setBlock(STONE, Blocks.STONE);
        helper.setBlock(COMPOSTER, Blocks.COMPOSTER);

        int radius = Config.machineRadius(RouterTier.ADVANCED);
        // The barrel sits radius blocks above y = 3, and the router refuses it as OUT_OF_RANGE.
        BlockPos outside = new BlockPos(1, 3 + radius, 1); // acima do raio do roteador
        helper.setBlock(outside, Blocks.BARREL);

        ItemStack linker = RangeTestSupport.machinesLinker();
        ServerPlayer player = RangeTestSupport.linkerPlayer(helper, linker);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    try {
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        // O roteador escolhido chega direto no item: o teste cobre so o alvo.
                        LinkerItem.setRouter(linker, GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()));

                        assertRefused(helper, RangeTestSupport.toggle(helper, player, RangeTestSupport.ROUTER),
                                RangeRules.LinkRefusal.SELF, "o próprio roteador");
                        assertRefused(helper, RangeTestSupport.toggle(helper, player, SECOND_ROUTER_MACHINE.above()),
                                RangeRules.LinkRefusal.ROUTER, "outro roteador");
                        assertRefused(helper, RangeTestSupport.toggle(helper, player, RangeTestSupport.CHEST),
                                RangeRules.LinkRefusal.ATTACHED, "a máquina presa");
                        assertRefused(helper, RangeTestSupport.toggle(helper, player, STONE),
                                RangeRules.LinkRefusal.NOT_A_MACHINE, "pedra");
                        assertRefused(helper, RangeTestSupport.toggle(helper, player, new BlockPos(0, 2, 0)),
                                RangeRules.LinkRefusal.NOT_A_MACHINE, "ar");
                        assertRefused(helper, RangeTestSupport.toggle(helper, player, outside),
                                RangeRules.LinkRefusal.OUT_OF_RANGE, "fora do raio");
                        // Checked after the whole chain of refusals, so any refusal that linked
                        // something fails here.
                        helper.assertTrue(router.remoteMachines().machines().isEmpty(), "uma recusa vinculou");
                        // A composteira tem capability sem block entity e vincula.
                        helper.assertValueEqual(RangeTestSupport.toggle(helper, player, COMPOSTER).status(),
                                RangeLinks.Status.LINKED, "a composteira (capability sem block entity) no clique");

                        // Com o roteador quebrado, o escolhido continua no linker.
                        helper.destroyBlock(RangeTestSupport.ROUTER);
                        // The router block is gone but the linker still points at it, so the click
                        // reports ROUTER_MISSING and does not report NO_ROUTER.
                        helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A).status(),
                                RangeLinks.Status.ROUTER_MISSING, "roteador quebrado");
                        // The chosen router must stay in the linker after a ROUTER_MISSING click.
                        helper.assertTrue(LinkerItem.router(linker) != null, "limpou o roteador escolhido");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Links exactly the ADVANCED limit of barrels with the linker and expects the next barrel to
     * be refused with LIMIT and left out of the list.
     */
    @GameTest(template = "empty")
    public static void linkerClickRefusesOverLimit(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        int max = Config.maxMachines(RouterTier.ADVANCED);
        // Um barril a mais que o limite.
        BlockPos[] barrels = new BlockPos[max + 1];
        int n = 0;
        // Fills the grid with y in 3..5, x in {0, 2} and z in {0, 2}, four spots per layer and
        // twelve in all, stopping once max + 1 barrels are placed. With 9 barrels, y = 3 and y = 4
        // take four each and the ninth goes to (0, 5, 0).
        for (int y = 3; y <= 5 && n < barrels.length; y++)
            for (int x = 0; x <= 2 && n < barrels.length; x += 2)
                for (int z = 0; z <= 2 && n < barrels.length; z += 2) {
                    barrels[n] = new BlockPos(x, y, z);
                    helper.setBlock(barrels[n++], Blocks.BARREL);
                }
        // The count is copied into a final local so the sequence lambda can read it.
        int placed = n;

        ItemStack linker = RangeTestSupport.machinesLinker();
        ServerPlayer player = RangeTestSupport.linkerPlayer(helper, linker);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    try {
                        // A limit above 11 would need more than the twelve grid spots, and this
                        // check fails before any linking.
                        helper.assertTrue(placed == max + 1, "a config padrão mudou: limite " + max);
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        LinkerItem.setRouter(linker, GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()));

                        // Each of the first max barrels must link, so the limit is not reached
                        // early.
                        for (int i = 0; i < max; i++)
                            helper.assertValueEqual(
                                    RangeTestSupport.toggle(helper, player, barrels[i]).status(),
                                    RangeLinks.Status.LINKED, "barril " + i);
                        assertRefused(helper, RangeTestSupport.toggle(helper, player, barrels[max]),
                                RangeRules.LinkRefusal.LIMIT, "além do limite");
                        // Checked with the absolute position because the list stores world
                        // coordinates.
                        helper.assertFalse(router.remoteMachines().contains(helper.absolutePos(barrels[max])),
                                "vinculou além do limite");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Passes only when the status is REFUSED and the refusal matches the expected one. The failure
     * message prints the whole result, so a wrong status shows up just like a wrong reason.
     */
    private static void assertRefused(GameTestHelper helper, RangeLinks.Result result,
                                      RangeRules.LinkRefusal refusal, String what) {
        helper.assertTrue(result.status() == RangeLinks.Status.REFUSED && result.refusal() == refusal,
                what + ": esperava " + refusal + ", veio " + result);
    }

    /**
     * Position of the chest under the second router, which sits one block above it.
     */
    private static final BlockPos SECOND_ROUTER_MACHINE = new BlockPos(2, 1, 2);
    /**
     * Stone is a block the router refuses as NOT_A_MACHINE.
     */
    private static final BlockPos STONE = new BlockPos(0, 1, 1);
    /** Composteira: capability sem block entity. */
    private static final BlockPos COMPOSTER = new BlockPos(2, 1, 1);
}
