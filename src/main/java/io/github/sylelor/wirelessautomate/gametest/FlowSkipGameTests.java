package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Os nós que a leitura dos fluxos pula têm que dar os mesmos estados que uma leitura de tudo.
 *
 * <p>Uma rede tem a origem vazia, a outra tem a origem esperando com o destino cheio. Os estados
 * são conferidos com os pulos ligados, depois lendo tudo, e por fim o que a origem vazia move
 * depois tem que aparecer.</p>
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class FlowSkipGameTests {

    private static final String BATCH = "wirelessautomate_flows_skip";

    // Duas fileiras de baús, com um bloco de ar entre eles.
    private static final BlockPos EMPTY_SOURCE = new BlockPos(0, 1, 0);
    private static final BlockPos EMPTY_TARGET = new BlockPos(2, 1, 0);
    private static final BlockPos WAITING_SOURCE = new BlockPos(0, 1, 2);
    private static final BlockPos FULL_TARGET = new BlockPos(2, 1, 2);

    /** Um baú, e um roteador em cima dele, ligado à rede e com o item numa face. */
    private static RouterBlockEntity chest(GameTestHelper helper, BlockPos pos, UUID network, PortMode mode) {
        helper.setBlock(pos, Blocks.CHEST);
        helper.setBlock(pos.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos.above());
        router.setNetworkId(network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
        return router;
    }

    private static FlowSampler flows() {
        return NetworkManager.get().flows();
    }

    private static FlowStats.States states(GameTestHelper helper, UUID network) {
        FlowStats stats = flows().report().get(network, ResourceType.ITEM);
        // The report has no entry for a network the sampler has not seen yet. The failed assert
        // makes the surrounding thenWaitUntil retry instead of failing.
        helper.assertTrue(stats != null, "a rede não está nos Fluxos");
        return stats.states();
    }

    /** As duas redes: a primeira com a origem vazia, a segunda com a origem esperando e o destino cheio. */
    private static void assertIdle(GameTestHelper helper, UUID empty, UUID waiting, String when) {
        FlowStats.States a = states(helper, empty);
        // Each network has one source and one target, so every count is exactly 0 or 1.
        helper.assertTrue(a.sourcesEmpty() == 1 && a.sourcesWaiting() == 0
                        && a.sourcesMoving() == 0 && a.destinationsFull() == 0,
                when + ": estados da origem vazia " + a);

        FlowStats.States b = states(helper, waiting);
        helper.assertTrue(b.sourcesWaiting() == 1 && b.destinationsFull() == 1
                        && b.sourcesEmpty() == 0 && b.sourcesMoving() == 0,
                when + ": estados da origem esperando " + b);
    }

    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void skippedNodesKeepTheSameFlows(GameTestHelper helper) {
        // Both networks get fresh random ids, so the counts come only from the routers placed
        // here.
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        UUID empty = data.create(UUID.randomUUID(), "teste-fluxos-pulo-vazia").id();
        UUID waiting = data.create(UUID.randomUUID(), "teste-fluxos-pulo-espera").id();

        RouterBlockEntity[] routers = {
                chest(helper, EMPTY_SOURCE, empty, PortMode.EXTRACT),
                chest(helper, EMPTY_TARGET, empty, PortMode.INSERT),
                chest(helper, WAITING_SOURCE, waiting, PortMode.EXTRACT),
                chest(helper, FULL_TARGET, waiting, PortMode.INSERT)
        };

        // Uma origem com item, que fica esperando porque o destino não tem lugar.
        ((ChestBlockEntity) helper.getBlockEntity(WAITING_SOURCE))
                .setItem(0, new ItemStack(Items.DIAMOND, 8));
        // E o destino dela, cheio.
        ChestBlockEntity full = (ChestBlockEntity) helper.getBlockEntity(FULL_TARGET);
        // Every slot gets a full stack of 64 stone, so the target has no room and the diamond
        // source must stay waiting.
        for (int i = 0; i < full.getContainerSize(); i++) full.setItem(i, new ItemStack(Items.STONE, 64));

        // Index 0 holds the skip counter before the idle wait, and index 1 holds the sample time
        // when full reads start. They are array slots so the lambdas can write them.
        long[] mark = { 0, 0 };

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // States are meaningless until all four routers are registered with
                    // NetworkManager.
                    for (RouterBlockEntity router : routers) {
                        helper.assertTrue(NetworkManager.get().contains(router), "roteador não registrado");
                    }
                })
                // Espera os estados assentarem antes de medir.
                .thenWaitUntil(() -> assertIdle(helper, empty, waiting, "parado"))

                .thenExecute(() -> mark[0] = flows().skippedForTests())
                // Alguns ticks, só a leitura agindo sozinha.
                .thenIdle(50)
                .thenExecute(() -> {
                    // Houve nós pulados, e os estados seguem os mesmos.
                    helper.assertTrue(flows().skippedForTests() > mark[0], "nenhum nó foi pulado");
                    // After 50 ticks with only the skipping sampler at work, the states must match
                    // the settled ones exactly.
                    assertIdle(helper, empty, waiting, "pulando");

                    // A hora da prova: a leitura volta a olhar tudo.
                    flows().skipUnchangedForTests(false);
                    // Full reads only count once the report's sample time has moved at least 40
                    // past this mark, which the next wait's message calls two full passes. A
                    // report made while nodes were still skipped cannot pass for a full read.
                    mark[1] = flows().report().sampledAt();
                })
                .thenWaitUntil(() -> helper.assertTrue(flows().report().sampledAt() >= mark[1] + 40,
                        "sem duas voltas lendo tudo"))
                .thenExecute(() -> {
                    // Lendo tudo, os estados têm que ser os mesmos; o pulo volta ligado mesmo se falhar.
                    try {
                        assertIdle(helper, empty, waiting, "lendo tudo");
                    } finally {
                        // The sampler comes from NetworkManager.get(), so it is shared beyond this
                        // test. The finally turns skipping back on even when the full-read
                        // assertion throws.
                        flows().skipUnchangedForTests(true);
                    }

                    // Depois, o que a origem vazia mover tem que aparecer nos Fluxos.
                    IItemHandler handler = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                            helper.absolutePos(EMPTY_SOURCE), Direction.UP);
                    helper.assertTrue(handler != null, "sem IItemHandler na origem vazia");
                    // Inserted through the side the router sits on, with simulate false, so the
                    // items are really added.
                    handler.insertItem(0, new ItemStack(Items.EMERALD, 5), false);
                })
                .thenWaitUntil(() -> {
                    FlowStats stats = flows().report().get(empty, ResourceType.ITEM);
                    // The empty network only ever receives these 5 emeralds, so both counts must
                    // be exactly 5 once they reach the empty target.
                    helper.assertTrue(stats != null && stats.produced() == 5 && stats.consumed() == 5,
                            "o que a origem vazia moveu depois não apareceu");
                })
                .thenSucceed();
    }
}
