package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TabletMapPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * A aba Mapa do Tablet: os pontos são <em>todos</em> os nós visíveis, sem depender da busca
 * nem da página da Lista; vêm num pacote próprio, só com a aba Mapa aberta e só quando mudam;
 * e o pacote sobrevive à ida e volta pelo fio.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletMapGameTests {

    /**
     * These tests read public networks that every player sees, and they share this batch.
     */
    private static final String PUBLIC_NODES_BATCH = "wirelessautomate_public_nodes";

    private static final BlockPos A = new BlockPos(0, 1, 0);
    private static final BlockPos B = new BlockPos(2, 1, 2);

    /** Roteador voltado para cima em cima do baú {@code machine}, na rede dada. */
    private static RouterBlockEntity chestWithRouter(GameTestHelper helper, BlockPos machine, UUID network) {
        helper.setBlock(machine, Blocks.CHEST);
        BlockPos pos = machine.above();
        helper.setBlock(pos,
            ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        router.setNetworkId(network);
        return router;
    }

    /** Um jogador na sala com a Tablet de Rede na mão. */
    private static ServerPlayer playerWithTablet(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(A).above(2)));
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        return player;
    }

    private static TabletMenu open(ServerPlayer player) {
        TabletMenu menu = new TabletMenu(95, player.getInventory(), player);
        // The menu is set as the player's open container by hand. The finally blocks put
        // inventoryMenu back so the player does not keep pointing at it after the test.
        player.containerMenu = menu;
        return menu;
    }

    /** O primeiro pacote do Mapa entre os pacotes dados, ou {@code null}. */
    @Nullable
    private static TabletMapPayload mapIn(List<CustomPacketPayload> payloads) {
        for (CustomPacketPayload payload : payloads)
            if (payload instanceof TabletMapPayload map) return map;
        return null;
    }

    private static boolean has(TabletMapPayload map, RouterBlockEntity router) {
        // Map points are packed BlockPos longs, so the router is matched by its packed position.
        long pos = router.getBlockPos().asLong();
        for (long p : map.positions())
            if (p == pos) return true;
        return false;
    }

    /**
     * A regra inteira numa volta, com a busca de propósito sem achar <em>nada</em>: o mapa
     * manda os nós da rede pública visível, nenhum da privada alheia, e cada ponto tem estado.
     */
    @GameTest(template = "empty", batch = PUBLIC_NODES_BATCH)
    public static void theMapSendsEveryVisibleNodeWhateverTheListQueryIs(GameTestHelper helper) {
        ServerPlayer friend = playerWithTablet(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork shared = data.create(UUID.randomUUID(), "teste-mapa-publica")
            .withPublic(true);
        data.update(shared);
        WaNetwork hidden = data.create(UUID.randomUUID(), "teste-mapa-privada");
        // A e B na rede pública; o terceiro, na privada alheia.
        RouterBlockEntity first = chestWithRouter(helper, A, shared.id());
        RouterBlockEntity second = chestWithRouter(helper, B, shared.id());
        // The third router is two blocks east of B so it gets its own chest and does not touch B's
        // stack.
        RouterBlockEntity secret = chestWithRouter(helper, B.east(2), hidden.id());

        TabletMenu menu = open(friend);
        try {
            // Uma busca que não casa com nada: se o Mapa dependesse da página da Lista,
            // voltaria vazio aqui.
            menu.setQuery(TabletSnapshot.Query.of("nada-assim-xyz"));
            helper.assertTrue(menu.setTab(2), "a aba Mapa não existe");
            // Polled in the same tick as setTab(2), with no server tick between them.
            List<CustomPacketPayload> payloads = menu.pollPayloads();

            helper.assertTrue(menu.snapshot().nodes().isEmpty(),
                "a busca não esvaziou a página da Lista");
            TabletMapPayload map = mapIn(payloads);
            helper.assertTrue(map != null, "o Mapa não recebeu os pontos");
            helper.assertTrue(has(map, first) && has(map, second),
                "um roteador da rede pública não está no Mapa");
            helper.assertFalse(has(map, secret),
                "o Mapa trouxe um roteador de rede privada alheia");
            // count must equal the number of positions. total is only bounded below, because
            // public networks from other tests may add points.
            helper.assertTrue(map.count() == map.positions().length && map.total() >= 2,
                "contagem do Mapa");
            // Statuses run parallel to positions, so index 0 is the status of the first point.
            helper.assertTrue(map.status(0) != null, "estado do ponto");
            helper.succeed();
        } finally {
            friend.containerMenu = friend.inventoryMenu;
            data.remove(shared.id());
            data.remove(hidden.id());
        }
    }

    /**
     * Os pontos só vêm com a aba Mapa: ao abri-la, voltam uma vez; um segundo pedido sem
     * mudança não repete nada; fora da aba, nada vem; ao voltar à aba, vêm de novo.
     */
    @GameTest(template = "empty", batch = PUBLIC_NODES_BATCH)
    public static void theMapOnlyComesWithTheMapTabAndOnlyWhenItChanges(GameTestHelper helper) {
        ServerPlayer friend = playerWithTablet(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork shared = data.create(UUID.randomUUID(), "teste-mapa-aba")
            .withPublic(true);
        data.update(shared);
        chestWithRouter(helper, A, shared.id());

        TabletMenu menu = open(friend);
        try {
            // Fora da aba Mapa, nada de pontos.
            helper.assertTrue(mapIn(menu.pollPayloads()) == null, "pontos do Mapa fora da aba Mapa");

            // Switching tabs queues the map right away. A second poll with nothing changed in
            // between must return no map.
            menu.setTab(2);
            helper.assertTrue(mapIn(menu.pollPayloads()) != null, "a aba Mapa não recebeu os pontos");
            // O conjunto não se mexeu: nada de repetir.
            helper.assertTrue(mapIn(menu.pollPayloads()) == null,
                "os pontos vieram de novo sem mudar nem passar a amostra");

            menu.setTab(0);
            helper.assertTrue(mapIn(menu.pollPayloads()) == null, "pontos depois de sair da aba");

            // Voltar à aba manda os pontos de novo.
            menu.setTab(2);
            helper.assertTrue(mapIn(menu.pollPayloads()) != null,
                "ao voltar à aba, os pontos não vieram de novo");
            helper.succeed();
        } finally {
            friend.containerMenu = friend.inventoryMenu;
            data.remove(shared.id());
        }
    }

    /** O pacote do Mapa sobrevive à ida e volta pelo codec, com posições e estados paralelos. */
    @GameTest(template = "empty")
    public static void theMapPayloadSurvivesTheWire(GameTestHelper helper) {
        // Statuses travel as enum ordinals in bytes, one per position. The negative coordinate
        // checks that signed packed positions survive the codec.
        TabletMapPayload original = new TabletMapPayload(7, 3, 5000,
            new long[]{BlockPos.asLong(1, 2, 3), BlockPos.asLong(-40, 70, 900)},
            new byte[]{(byte) TabletSnapshot.NodeStatus.ACTIVE.ordinal(),
                (byte) TabletSnapshot.NodeStatus.UNLOADED.ordinal()});
        // The codec needs a RegistryFriendlyByteBuf, so the buffer is wrapped with the level's
        // registry access.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            Unpooled.buffer(), helper.getLevel().registryAccess());
        TabletMapPayload.STREAM_CODEC.encode(buf, original);
        TabletMapPayload decoded = TabletMapPayload.STREAM_CODEC.decode(buf);

        helper.assertTrue(decoded.equals(original), "o pacote mudou na ida e volta");
        helper.assertTrue(decoded.status(1) == TabletSnapshot.NodeStatus.UNLOADED, "estado do segundo ponto");
        helper.assertTrue(decoded.otherDimension() == 3 && decoded.total() == 5000, "contagens");
        helper.succeed();
    }

    /** Um quadro com mais pontos do que o teto: o decodificador tem de recusar. */
    @GameTest(template = "empty")
    public static void aMapPayloadWithMorePointsThanTheCapIsRefused(GameTestHelper helper) {
        RegistryFriendlyByteBuf bomb = new RegistryFriendlyByteBuf(
            Unpooled.buffer(), helper.getLevel().registryAccess());
        // Only header varints and a point count above the cap are written; no positions follow. If
        // the decoder tried to read the points, it would run off the buffer instead of throwing
        // the DecoderException this test requires.
        bomb.writeVarInt(1);
        bomb.writeVarInt(0);
        bomb.writeVarInt(0);
        bomb.writeVarInt(1025);
        boolean refused = false;
        try {
            TabletMapPayload.STREAM_CODEC.decode(bomb);
        } catch (DecoderException e) {
            refused = true;
        }
        helper.assertTrue(refused, "um pacote com pontos demais foi aceito");
        helper.succeed();
    }
}
