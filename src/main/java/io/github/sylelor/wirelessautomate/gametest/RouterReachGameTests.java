/*
 * Server-side GameTests that check what RouterReachSync reports about a router, and to whom it
 * answers. Each test builds a router and its neighbouring machines through RangeTestSupport, then
 * waits in a sequence until waitLoaded holds. It then does all its linking and assertions inside
 * one executed step, so state set on the router (range upgrade, linked remotes) is read straight
 * back through RouterReachSync.payload. The payload's machines and colors arrays are checked index
 * by index against link order, the Config radius for the ADVANCED tier and the DockColors.ORDER
 * palette.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockColors;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.range.RouterReachSync;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// O payload de alcance do roteador e o request dele, respondido só para quem tem o Vinculador com
/// o roteador escolhido na mão.
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RouterReachGameTests {
    /// Payload de um roteador COM o upgrade de alcance, com máquinas vinculadas (e uma desfeita): o
    /// raio é o configurado para o tier e as cores saem dos grupos (a fornalha repete o grupo).
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void payloadWithUpgrade(GameTestHelper helper) {
        // The router is built before the sequence starts, but every call on it is deferred until
        // waitLoaded reports it loaded.
        var router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade goes in before any link, so the payload below is read with range
                    // active. The expected radius and tier are those of ADVANCED, which is the
                    // tier the helper's router must have for these asserts to pass.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                    // Links are made in the order FURNACE_A, BARREL, FURNACE_B, and the asserts
                    // expect machines in that same order. Each entry is the absolute world
                    // position packed with BlockPos.asLong.
                    var settings = RouterReachSync.payload(router);
                    helper.assertValueEqual(settings.kind(), (byte) 0, "o dono do cubo");
                    helper.assertValueEqual(settings.origin(), router.getBlockPos(), "o roteador do cubo");
                    helper.assertValueEqual(settings.radius(), Config.machineRadius(RouterTier.ADVANCED), "o raio");
                    helper.assertValueEqual(settings.tier(), RouterTier.ADVANCED.ordinal(), "o tier");
                    helper.assertValueEqual(settings.ticks(), 0, "o prazo");
                    helper.assertValueEqual(settings.machines().length, 3, "as remotas (a presa fica fora)");
                    helper.assertValueEqual(settings.machines()[0], helper.absolutePos(RangeTestSupport.FURNACE_A).asLong(), "a 1ª");
                    helper.assertValueEqual(settings.machines()[1], helper.absolutePos(RangeTestSupport.BARREL).asLong(), "a 2ª");
                    helper.assertValueEqual(settings.machines()[2], helper.absolutePos(RangeTestSupport.FURNACE_B).asLong(), "a 3ª");
                    // Colors are bytes widened to int for the comparison. The first and third
                    // entries share ORDER[0] because both furnaces fall in one group, while the
                    // barrel takes ORDER[1].
                    helper.assertValueEqual((int) settings.colors()[0], DockColors.ORDER[0], "a cor do 1º grupo");
                    helper.assertValueEqual((int) settings.colors()[1], DockColors.ORDER[1], "a cor do 2º grupo");
                    helper.assertValueEqual((int) settings.colors()[2], DockColors.ORDER[0], "a fornalha repete o grupo");

                    // desfazer o vínculo tira a máquina do payload
                    router.unlinkMachine(helper.absolutePos(RangeTestSupport.BARREL));
                    // Unlinking uses the absolute position, the same form the links were stored
                    // under, and the count drops from 3 to 2.
                    helper.assertValueEqual(RouterReachSync.payload(router).machines().length, 2,
                            "a desvinculada saiu");
                })
                .thenSucceed();
    }

    /// Sem upgrade: raio -1 e cores cinza. Com o upgrade, a cor do grupo volta, e a remota fora do
    /// raio continua no payload, em cinza.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void payloadInactiveAndNoCube(GameTestHelper helper) {
        var router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    // Only FURNACE_A is linked and no upgrade is set yet, so this is the payload
                    // of a bare router.
                    var bare = RouterReachSync.payload(router);
                    // A radius of -1 means no cube, yet the linked remote is still listed. Only
                    // its color falls back to byte 6, the gray value.
                    helper.assertValueEqual(bare.radius(), -1, "sem o upgrade, sem cubo");
                    helper.assertValueEqual(bare.machines().length, 1, "a remota fica");
                    helper.assertValueEqual(bare.colors()[0], (byte) 6, "sem o upgrade, cinza");

                    // Turning the upgrade on afterwards changes the same remote's color to
                    // ORDER[0] without relinking it.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    helper.assertValueEqual((int) RouterReachSync.payload(router).colors()[0],
                            DockColors.ORDER[0], "com o upgrade, a cor do grupo");

                    // uma remota abaixo do mundo, fora do raio: fica no payload, em cinza
                    var origin = helper.absolutePos(RangeTestSupport.ROUTER);
                    // The far position shares the router's X and Z but sits one block below the
                    // level's minimum build height.
                    var far = new BlockPos(origin.getX(), helper.getLevel().getMinBuildHeight() - 1, origin.getZ());
                    // The link goes directly into remoteMachines() with the barrel's registry id,
                    // -1 and null, and no block is placed there. The payload lists it second,
                    // after FURNACE_A, and keeps it but gives it gray.
                    router.remoteMachines().link(far,
                            BuiltInRegistries.BLOCK.getKey(Blocks.BARREL), -1, null);
                    var withFar = RouterReachSync.payload(router);
                    helper.assertValueEqual(withFar.radius(), Config.machineRadius(RouterTier.ADVANCED), "o raio com o upgrade");
                    helper.assertValueEqual(withFar.machines().length, 2, "as duas remotas");
                    helper.assertValueEqual(withFar.machines()[1], far.asLong(), "a de fora do raio");
                    helper.assertValueEqual(withFar.colors()[1], (byte) 6, "fora do raio, cinza");
                })
                .thenSucceed();
    }

    /// O TETO: com 516 vinculadas, o payload manda só 512 máquinas e 512 cores.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void payloadCapped(GameTestHelper helper) {
        var router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade is set first so the cap is checked on an active payload, not a
                    // bare one.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // 516 barris empilhados abaixo do mundo
                    var origin = helper.absolutePos(RangeTestSupport.ROUTER);
                    // Starting one below the minimum build height and stepping down by i gives 516
                    // distinct positions, so each call adds a new entry.
                    var floor = helper.getLevel().getMinBuildHeight() - 1;
                    for (int i = 0; i < 516; i++) {
                        router.remoteMachines().link(new BlockPos(origin.getX(), floor - i, origin.getZ()),
                                BuiltInRegistries.BLOCK.getKey(Blocks.BARREL), -1, null);
                    }
                    var settings = RouterReachSync.payload(router);
                    // The router keeps all 516 links, while machines and colors in the payload
                    // both stop at 512. The extra 4 are dropped only from what the payload
                    // carries.
                    helper.assertValueEqual(router.remoteMachines().size(), 516, "as vinculadas");
                    helper.assertValueEqual(settings.machines().length, 512, "o teto");
                    helper.assertValueEqual(settings.colors().length, 512, "as cores");
                })
                .thenSucceed();
    }

    /// O request só é respondido com o roteador ESCOLHIDO no Vinculador na mão: sem escolha não há
    /// resposta, outra posição também não, e sem o Vinculador em nenhuma mão também não. Um clique
    /// numa máquina vincula e o segundo desvincula.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void requestOnlyWithChosenRouter(GameTestHelper helper) {
        // The assert after the router click reads the chosen router from this same linker stack.
        var router = RangeTestSupport.routerWithMachines(helper);
        var linker = RangeTestSupport.machinesLinker();
        var player = RangeTestSupport.linkerPlayer(helper, linker);
        // origin comes from the block entity, so it is an absolute position. It is what every
        // answers and request call in this test is given.
        var origin = router.getBlockPos();
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The fake player is removed in finally, so a failing assertion does not leave
                    // it in the level.
                    try {
                        // Before any click the linker has no router chosen, so answers is false
                        // even for the router's own position.
                        helper.assertFalse(RouterReachSync.answers(player, origin),
                                "sem roteador escolhido");

                        // This request comes before a router is chosen and before the upgrade. The
                        // test only needs it to return so the step can continue.
                        RouterReachSync.request(player, origin);
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        // Clicking the router block with the linker chooses it. Afterwards answers
                        // holds for origin but not for origin.above(), so the match is by exact
                        // position.
                        RangeTestSupport.click(helper, player, RangeTestSupport.ROUTER, false);
                        helper.assertTrue(LinkerItem.router(linker) != null, "o clique não escolheu o roteador");
                        helper.assertTrue(RouterReachSync.answers(player, origin), "o escolhido não é respondido");
                        helper.assertFalse(RouterReachSync.answers(player, origin.above()), "outra posição");

                        // request repetido e request sem jogador
                        RouterReachSync.request(player, origin);
                        // A repeated request and one with a null player must also return without
                        // throwing, since the assertions after them still have to run.
                        RouterReachSync.request(null, origin);

                        // With the router chosen, each click on FURNACE_A toggles its link. The
                        // payload's machine count goes from 0 to 1 and back to 0.
                        RangeTestSupport.click(helper, player, RangeTestSupport.FURNACE_A, false);
                        helper.assertValueEqual(RouterReachSync.payload(router).machines().length, 1, "vinculou");
                        RangeTestSupport.click(helper, player, RangeTestSupport.FURNACE_A, false);
                        helper.assertValueEqual(RouterReachSync.payload(router).machines().length, 0, "desvinculou");

                        // sem o Vinculador na mão principal não há resposta; na outra mão volta a haver
                        var offHand = player.getMainHandItem();
                        // The main-hand stack is saved and the main hand emptied, which turns
                        // answers false. Putting the saved linker into the off hand turns it true
                        // again, so either hand counts.
                        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        helper.assertFalse(RouterReachSync.answers(player, origin),
                                "sem o Vinculador na mão");
                        player.setItemInHand(InteractionHand.OFF_HAND, offHand);
                        helper.assertTrue(RouterReachSync.answers(player, origin),
                                "o Vinculador na outra mão");
                    } finally {
                        // This runs whether or not the assertions above passed.
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

}
