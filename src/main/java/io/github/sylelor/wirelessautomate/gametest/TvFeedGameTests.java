/*
 * Game tests for how a screen block entity pushes bound network numbers to nearby players. Most
 * tests build a TvBlockEntity that is never placed in the world, give it a layout of VALUE pieces
 * bound to networks, and pass synthetic FlowSampler reports and an explicit player list to
 * TvManager.sampleForTests. They then check the feed's packet count, values and version. Networks
 * are created in the server's NetworkSavedData, and TvManager's global counters are compared
 * before and after rather than as absolute values, because other tests share them. The last test
 * places real chests, routers and a screen and waits for a real item flow to reach the feed.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TvValuesPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvFeed;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvManager;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** A Tela mandando números pela rede: quem recebe, quando e o que. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvFeedGameTests {

    /**
     * Screen position inside the test structure; tv() uses its absolute position even though the
     * entity is only placed in the world in the end-to-end test.
     */
    private static final BlockPos A = new BlockPos(1, 1, 1);
    /** Baús do teste de ponta a ponta: origem e destino. */
    private static final BlockPos CHEST_FROM = new BlockPos(0, 1, 3);
    /**
     * Two blocks from CHEST_FROM along x; placeChestWithRouter puts a router directly above each
     * chest.
     */
    private static final BlockPos CHEST_TO = new BlockPos(2, 1, 3);

    /** Lote separado para os testes que montam roteadores de verdade. */
    private static final String FLOWS = "wirelessautomate_flows";

    /**
     * Not instantiable; every test and helper is static.
     */
    private TvFeedGameTests() {}

    /** Estado da Tela virada para o norte. */
    private static BlockState screen() {
        // Facing north, so the block behind the screen is the south neighbour, which is where the
        // end-to-end test puts stone.
        return ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH);
    }

    /** Um VALUE ligado a {@code binding}; o {@code x} afasta as peças entre si. */
    private static TvPiece value(int x, TvBinding binding) {
        // A 10 by 10 VALUE piece at (x, 0); with tv() stepping x by 12, consecutive pieces sit at
        // 0, 12, 24 and never overlap.
        return new TvPiece(TvPieceType.VALUE, x, 0, 10, 10, 0, "",
                Optional.of(binding), TvFormat.DEFAULT, TvStyle.DEFAULT);
    }

    /** Uma Tela com dono e um VALUE para cada binding, fora do mundo. */
    private static TvBlockEntity tv(GameTestHelper helper, UUID owner,
                                    TvBinding... bindings) {
        // Built directly from position and state rather than read from the level, so no world
        // block is needed for the sampling tests.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(A), screen());
        tv.setOwner(owner);
        TvPiece[] pieces = new TvPiece[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            // Pieces keep the order of the bindings, and the tests read feed().values()[i] as the
            // value for bindings[i], as semAcessoViraNaN does with indexes 0 and 1.
            pieces[i] = value(i * 12, bindings[i]);
        }
        // The layout is set after the owner; tests that need an ownerless screen skip setOwner and
        // build the entity themselves.
        tv.setLayout(TvLayout.of(List.of(pieces)));
        return tv;
    }

    /**
     * Each call creates a separate network named "teste-tela" for the given owner, so several
     * networks with the same name can exist at once.
     */
    private static UUID network(GameTestHelper helper, UUID owner, boolean isPublic) {
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork created = data.create(owner, "teste-tela");
        // withPublic yields an updated network that update stores; the id returned is read from
        // the network as first created.
        if (isPublic) data.update(created.withPublic(true));
        return created.id();
    }

    /** Relatório sintético com os fluxos dados, amostrado em {@code at}. */
    private static FlowSampler.Report report(long at, FlowStats... flows) {
        // Only the timestamp and the flow list vary; the other two parts are always
        // EMPTY.withoutNetwork() and an empty list.
        return new FlowSampler.Report(at, List.of(flows),
                FlowSampler.Report.EMPTY.withoutNetwork(), List.of());
    }

    /**
     * Only the produced amount is set; the three other totals are zero. IN reads produced per
     * second, e.g. 2000 over 5 seconds gives 400.
     */
    private static FlowStats energy(UUID network, long produced, int seconds,
                                    FlowStats.States states) {
        return new FlowStats(network, ResourceType.ENERGY,
                produced, 0L, 0L, 0L, seconds, states);
    }

    /**
     * Placed 10 blocks along +z from the centre of A, so its squared distance is 100.
     */
    private static ServerPlayer nearPlayer(GameTestHelper helper) {
        // Each call makes a new player, so tests that call this twice get two distinct receivers.
        ServerPlayer player = TestPlayers.menuOpener(helper);
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(A)).add(0, 0, 10));
        return player;
    }

    private static long packets(TvBlockEntity tv) {
        // The feed is null until a sample actually runs with someone in the list and a bound
        // VALUE, so this reads 0 instead of throwing.
        return tv.feed() == null ? 0L : tv.feed().packets();
    }

    /** Só quem está perto recebe; o mesmo relatório não manda de novo. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void mandaSoParaQuemEstaPerto(GameTestHelper helper) {
        // First send, duplicate report, and a far player that is never handed to the sampler.
        UUID owner = UUID.randomUUID();
        UUID net1 = network(helper, owner, false);
        TvBlockEntity tv = tv(helper, owner,
                new TvBinding(net1, ResourceType.ENERGY, TvMetric.IN));
        ServerPlayer near = nearPlayer(helper);
        ServerPlayer far = nearPlayer(helper);
        // Moved to 100 blocks away, a squared distance of 10000, which is above the 8100 (90
        // squared) checked below.
        far.moveTo(Vec3.atCenterOf(helper.absolutePos(A)).add(0, 0, 100));

        FlowSampler.Report report = report(100L,
                energy(net1, 2000L, 5, FlowStats.States.NONE));
        // One near player and one VALUE piece produce exactly one packet.
        TvManager.sampleForTests(tv, report, List.of(near));
        helper.assertValueEqual(packets(tv), 1L, "pacotes para o jogador perto");

        // Same report object again: values and receivers are unchanged, so the count stays at 1.
        TvManager.sampleForTests(tv, report, List.of(near));
        helper.assertValueEqual(packets(tv), 1L, "o mesmo relatório não manda de novo");
        // far is never in a player list; this assertion only confirms it was placed beyond 90
        // blocks.
        helper.assertTrue(far.distanceToSqr(Vec3.atCenterOf(helper.absolutePos(A))) > 8100,
                "o outro está longe");
        helper.succeed();
    }

    /** Valor novo manda de novo; número igual fica quieto. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void valorMudouMandaDeNovo(GameTestHelper helper) {
        // Resending is driven by changed numbers, not by a newer sample time.
        UUID owner = UUID.randomUUID();
        UUID net1 = network(helper, owner, false);
        TvBlockEntity tv = tv(helper, owner,
                new TvBinding(net1, ResourceType.ENERGY, TvMetric.IN));
        List<ServerPlayer> near = List.of(nearPlayer(helper));

        TvManager.sampleForTests(tv, report(100L,
                energy(net1, 2000L, 5, FlowStats.States.NONE)), near);
        // 2000 produced over 5 seconds gives 400 per second.
        helper.assertValueEqual(tv.feed().values()[0], 400D, "primeiro valor");

        // Newer timestamp (120) and 4000 over 5 seconds gives 800, a different number, so a second
        // packet goes out.
        TvManager.sampleForTests(tv, report(120L,
                energy(net1, 4000L, 5, FlowStats.States.NONE)), near);
        helper.assertValueEqual(packets(tv), 2L, "outro número manda de novo");
        helper.assertValueEqual(tv.feed().values()[0], 800D, "segundo valor");

        // Amostra nova com o MESMO número: nada.
        TvManager.sampleForTests(tv, report(140L,
                energy(net1, 4000L, 5, FlowStats.States.NONE)), near);
        // The timestamp moved to 140 but the value is still 800, so the count stays at 2.
        helper.assertValueEqual(packets(tv), 2L, "amostra nova com os mesmos números não manda");
        helper.succeed();
    }

    /** Quem ENTRA no alcance recebe o estado atual, com a Tela quieta. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void quemChegaRecebeOsAtuais(GameTestHelper helper) {
        // Packets are counted per receiving player, not per sample.
        UUID owner = UUID.randomUUID();
        UUID net1 = network(helper, owner, false);
        TvBlockEntity tv = tv(helper, owner,
                new TvBinding(net1, ResourceType.ENERGY, TvMetric.IN));
        ServerPlayer first = nearPlayer(helper);
        ServerPlayer second = nearPlayer(helper);

        FlowSampler.Report report = report(100L,
                energy(net1, 2000L, 5, FlowStats.States.NONE));
        // Only first is in range, so one packet.
        TvManager.sampleForTests(tv, report, List.of(first));
        helper.assertValueEqual(packets(tv), 1L, "o primeiro");

        // second is new to the feed and gets the current values; first already has them and gets
        // nothing.
        TvManager.sampleForTests(tv, report, List.of(first, second));
        helper.assertValueEqual(packets(tv), 2L, "quem chegou recebe, quem já tinha não");

        // Both players already hold this report's values, so the count stays at 2.
        TvManager.sampleForTests(tv, report, List.of(first, second));
        helper.assertValueEqual(packets(tv), 2L, "os dois já têm");
        helper.succeed();
    }

    /** Quem sai do alcance e volta recebe de novo, mesmo sem número novo:
     *  a memória de quem recebeu esquece quem saiu. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void quemSaiERetornaRecebeDeNovo(GameTestHelper helper) {
        // Receivers who leave the player list are dropped from the feed's memory, so returning
        // counts as arriving.
        UUID owner = UUID.randomUUID();
        UUID net1 = network(helper, owner, false);
        TvBlockEntity tv = tv(helper, owner,
                new TvBinding(net1, ResourceType.ENERGY, TvMetric.IN));
        ServerPlayer visitor = nearPlayer(helper);
        ServerPlayer stays = nearPlayer(helper);

        FlowSampler.Report report = report(100L,
                energy(net1, 2000L, 5, FlowStats.States.NONE));
        // Two receivers in the first sample: 2 packets.
        TvManager.sampleForTests(tv, report, List.of(visitor, stays));

        // O visitante sai do alcance e VOLTA na amostra seguinte.
        TvManager.sampleForTests(tv, report, List.of(stays));
        // visitor is in the list again and is treated as new, adding 1 packet for a total of 3.
        TvManager.sampleForTests(tv, report, List.of(visitor, stays));

        // 2 na primeira amostra + 1 para quem voltou = 3.
        helper.assertValueEqual(packets(tv), 3L, "quem saiu do alcance e voltou recebe de novo");
        helper.succeed();
    }

    /** Layout novo: a Tela manda na hora, com os mesmos números, e a versão
     *  do feed sobe. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutNovoSobeAVersaoEManda(GameTestHelper helper) {
        // Replacing the layout forces a resend even when the numbers are identical.
        UUID owner = UUID.randomUUID();
        UUID net1 = network(helper, owner, false);
        TvBinding binding = new TvBinding(net1, ResourceType.ENERGY, TvMetric.IN);
        TvBlockEntity tv = tv(helper, owner, binding);
        List<ServerPlayer> near = List.of(nearPlayer(helper));

        FlowSampler.Report report = report(100L,
                energy(net1, 2000L, 5, FlowStats.States.NONE));
        TvManager.sampleForTests(tv, report, near);
        // Version after the first send; the new layout must raise it.
        int version = tv.feed().valuesVersion();

        // Layout novo: a revisão do layout nasce nova, e o feed manda de novo
        // com os mesmos números.
        tv.setLayout(TvLayout.of(List.of(value(30, binding))));
        // Same report and the same single binding, moved to x = 30; only the layout changed, yet a
        // second packet is sent.
        TvManager.sampleForTests(tv, report, near);
        helper.assertTrue(tv.feed().valuesVersion() > version,
                "a versão sobe com a revisão nova do layout");
        helper.assertValueEqual(packets(tv), 2L, "o layout novo manda de novo, com os mesmos números");
        helper.succeed();
    }

    /** Perto mas sem o chunk no cliente não conta como perto; longe também não. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void jogadorSemOChunkNaoEPerto(GameTestHelper helper) {
        // The first number is compared with the second: 100 against 400 passes, and the flag for
        // the chunk being on the client must also be true.
        helper.assertTrue(TvManager.isNear(100D, 400D, true),
                "perto e com o chunk");
        helper.assertFalse(TvManager.isNear(100D, 400D, false),
                "perto mas sem o chunk no cliente");
        // 500 exceeds 400, so the flag alone does not make the player near.
        helper.assertFalse(TvManager.isNear(500D, 400D, true),
                "com o chunk mas longe");
        helper.succeed();
    }

    /** O codec de verdade: posição, revisão e listas de números vazia e com NaN. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void codecDoPayloadIdaEVolta(GameTestHelper helper) {
        // Round-trips a TvValuesPayload through the real stream codec.
        BlockPos pos = helper.absolutePos(A);
        // An empty array and one with a fraction, NaN and a large negative value.
        double[][] cases = {{}, {1.5D, Double.NaN, -3e9D}};
        for (double[] values : cases) {
            // A fresh buffer per case, so each decode reads only what that case encoded.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                    helper.getLevel().getServer().registryAccess());
            TvValuesPayload.STREAM_CODEC.encode(buf, new TvValuesPayload(pos, 7, values));
            TvValuesPayload back = TvValuesPayload.STREAM_CODEC.decode(buf);
            // Revision 7 is written on encode and must come back unchanged along with the
            // position.
            helper.assertTrue(back.pos().equals(pos) && back.revision() == 7, "posição e revisão");
            helper.assertValueEqual(back.values().length, values.length, "tamanho");
            for (int i = 0; i < values.length; i++) {
                // Double.compare trata NaN como igual a NaN.
                helper.assertTrue(Double.compare(back.values()[i], values[i]) == 0, "valor " + i);
            }
        }
        helper.succeed();
    }

    /** Rede privada de outro dono vira NaN; a pública de outro mostra o número. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void semAcessoViraNaN(GameTestHelper helper) {
        // Access is judged by the screen owner against the network owner and its public flag.
        UUID owner = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        // Both networks belong to stranger: this one stays private, the next is made public.
        UUID privateNet = network(helper, stranger, false);
        UUID publicNet = network(helper, stranger, true);
        TvBlockEntity tv = tv(helper, owner,
                new TvBinding(privateNet, ResourceType.ENERGY, TvMetric.IN),
                new TvBinding(publicNet, ResourceType.ENERGY, TvMetric.IN));

        FlowSampler.Report report = report(100L,
                energy(privateNet, 2000L, 5, FlowStats.States.NONE),
                energy(publicNet, 2000L, 5, FlowStats.States.NONE));
        // values[0] maps to the private network and values[1] to the public one, following binding
        // order.
        TvManager.sampleForTests(tv, report, List.of(nearPlayer(helper)));

        // Privada de outro: o número vira NaN, não some.
        helper.assertTrue(Double.isNaN(tv.feed().values()[0]),
                "rede privada de outro vira NaN");
        // A pública pode ser lida por qualquer dono: o número aparece.
        helper.assertValueEqual(tv.feed().values()[1], 400D,
                "rede pública de outro mostra o número");
        helper.succeed();
    }

    /** Tela sem dono: o VALUE vira NaN. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void semDonoViraNaN(GameTestHelper helper) {
        // The network is public, so the NaN below comes from the missing owner, not from access.
        UUID net1 = network(helper, UUID.randomUUID(), true);
        // No setOwner call, so the screen has no owner.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(A), screen());
        tv.setLayout(TvLayout.of(List.of(value(0,
                new TvBinding(net1, ResourceType.ENERGY, TvMetric.IN)))));
        TvManager.sampleForTests(tv, report(100L,
                energy(net1, 2000L, 5, FlowStats.States.NONE)), List.of(nearPlayer(helper)));
        // The value stays in the feed as NaN instead of being dropped.
        helper.assertTrue(Double.isNaN(tv.feed().values()[0]),
                "sem dono vira NaN");
        helper.succeed();
    }

    /** Rede que NÃO EXISTE: NaN, não some. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void redeQueSumiuViraNaN(GameTestHelper helper) {
        // The bound id was never created in NetworkSavedData.
        UUID owner = UUID.randomUUID();
        TvBlockEntity tv = tv(helper, owner,
                new TvBinding(UUID.randomUUID(), ResourceType.ENERGY, TvMetric.IN));
        // A report with no flows at all; the feed still gets one slot, holding NaN.
        TvManager.sampleForTests(tv, report(100L), List.of(nearPlayer(helper)));
        helper.assertTrue(Double.isNaN(tv.feed().values()[0]),
                "rede que não existe vira NaN");
        helper.succeed();
    }

    /** Layout sem nenhum VALUE ligado: nenhum feed e nenhum pacote. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void semBindingNaoLeNada(GameTestHelper helper) {
        // A layout with only a TEXT piece and no binding.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(A), screen());
        tv.setOwner(UUID.randomUUID());
        tv.setLayout(TvLayout.of(List.of(new TvPiece(TvPieceType.TEXT, 0, 0, 10, 10, 0,
                "t", Optional.empty(), TvFormat.DEFAULT, TvStyle.DEFAULT))));
        // Global counter read first, since other tests add to it; only the difference is checked.
        long before = TvManager.packetsForTests();
        TvManager.sampleForTests(tv, report(100L), List.of(nearPlayer(helper)));
        // With nothing bound, no feed is created, even with a player near.
        helper.assertTrue(tv.feed() == null, "nenhum TvFeed criado");
        helper.assertValueEqual(packets(tv), 0L, "nenhum pacote");
        helper.assertValueEqual(TvManager.packetsForTests(), before,
                "nenhum pacote no contador global");
        helper.succeed();
    }

    /** As leituras de cada TvMetric a partir do FlowStats. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void taxasELeiturasDoFlowStats(GameTestHelper helper) {
        // Metrics read directly from a FlowStats; no network or screen is involved.
        UUID net1 = UUID.randomUUID();
        // IN expects 400 (2000 over 5 s); EMPTY, WAITING, FULL and REDSTONE expect 3, 4, 6 and 7,
        // and MOVING expects 7.
        FlowStats.States states = new FlowStats.States(2, 3, 4, 5, 6, 7);
        // 2000 em 5 s: 400 por segundo.
        FlowStats stats = energy(net1, 2000L, 5, states);
        helper.assertValueEqual(TvMetric.IN.read(stats), 400D, "IN");
        helper.assertValueEqual(TvMetric.MOVING.read(stats), 7D,
                "MOVING soma origens e destinos movendo");
        helper.assertValueEqual(TvMetric.EMPTY.read(stats), 3D, "EMPTY");
        helper.assertValueEqual(TvMetric.WAITING.read(stats), 4D, "WAITING");
        helper.assertValueEqual(TvMetric.FULL.read(stats), 6D, "FULL");
        helper.assertValueEqual(TvMetric.REDSTONE.read(stats), 7D, "REDSTONE");
        // A null FlowStats, as for a network with no flow in the report, reads 0.
        helper.assertValueEqual(TvMetric.IN.read(null), 0D, "sem fluxos lê 0");
        helper.succeed();
    }

    /** Sem ninguém perto o mapa nem é montado; o mesmo relatório reusa o mapa. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void ninguemPertoNaoMontaOMapa(GameTestHelper helper) {
        // TvManager counts how often it builds its lookup map from a report; the count only rises
        // when someone can receive.
        UUID owner = UUID.randomUUID();
        UUID net1 = network(helper, owner, false);
        TvBlockEntity tv = tv(helper, owner,
                new TvBinding(net1, ResourceType.ENERGY, TvMetric.IN));
        FlowSampler.Report report = report(100L,
                energy(net1, 2000L, 5, FlowStats.States.NONE));
        // Global counter; compared relative to this starting value.
        int builds = TvManager.mapBuildsForTests();
        // Empty player list: no map build and no feed.
        TvManager.sampleForTests(tv, report, List.of());
        helper.assertValueEqual(TvManager.mapBuildsForTests(), builds, "o mapa não foi montado");
        helper.assertTrue(tv.feed() == null, "nada guardado");

        // The first sample with a receiver builds the map once.
        TvManager.sampleForTests(tv, report, List.of(nearPlayer(helper)));
        helper.assertValueEqual(TvManager.mapBuildsForTests(), builds + 1,
                "com alguém perto o mapa é montado");

        // Another new player but the same report object: the map is reused, so the count stays at
        // builds + 1.
        TvManager.sampleForTests(tv, report, List.of(nearPlayer(helper)));
        helper.assertValueEqual(TvManager.mapBuildsForTests(), builds + 1,
                "o mesmo relatório reusa o mapa");
        helper.succeed();
    }

    /** De ponta a ponta: roteadores de verdade movem itens e a Tela recebe o fluxo. */
    @GameTest(batch = FLOWS, template = "empty", timeoutTicks = 300)
    public static void telaRecebeOFluxoReal(GameTestHelper helper) {
        // Real routers on a network, a screen bound to its ITEM IN rate, and a positive value
        // expected once items move.
        UUID owner = UUID.randomUUID();
        UUID net1 = network(helper, owner, false);
        // The source router starts in NONE, so nothing moves until extraction is switched on
        // below.
        placeChestWithRouter(helper, CHEST_FROM, net1, PortMode.NONE);
        RouterBlockEntity source = (RouterBlockEntity) helper.getBlockEntity(CHEST_FROM.above());
        // The target router inserts into CHEST_TO.
        placeChestWithRouter(helper, CHEST_TO, net1, PortMode.INSERT);
        RouterBlockEntity target = (RouterBlockEntity) helper.getBlockEntity(CHEST_TO.above());
        ((ChestBlockEntity) helper.getBlockEntity(CHEST_FROM))
                .setItem(0, new ItemStack(Items.DIAMOND, 16));
        // Bloco de pedra atrás da Tela.
        helper.setBlock(A.relative(Direction.NORTH.getOpposite()), Blocks.STONE);
        // Stone is at the screen's south side, behind a north-facing screen; then the screen
        // itself is placed.
        helper.setBlock(A, screen());
        ServerPlayer player = nearPlayer(helper);
        // Server tick at setup; the sampler must report a time at least 20 ticks later.
        long start = helper.getLevel().getServer().getTickCount();

        // Steps run in order: wait for block entity and registration, bind the screen, wait for a
        // full sampler cycle, start extraction, wait for a value.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Retried each tick until the screen's block entity exists and both routers
                    // are registered with NetworkManager.
                    helper.assertTrue(helper.getBlockEntity(A) instanceof TvBlockEntity,
                            "sem block entity");
                    helper.assertTrue(NetworkManager.get().contains(source)
                                    && NetworkManager.get().contains(target),
                            "roteadores não registrados");
                })
                .thenExecute(() -> {
                    // Owner and layout are set on the placed entity only after it exists.
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(A);
                    tv.setOwner(owner);
                    tv.setLayout(TvLayout.of(List.of(value(0,
                            new TvBinding(net1, ResourceType.ITEM, TvMetric.IN)))));
                })
                // PRIMEIRO o amostrador dá uma volta inteira, DEPOIS a
                // extração é ligada.
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get().flows().report()
                        .sampledAt() >= start + 20L,
                        "nenhuma volta inteira do amostrador"))
                .thenExecute(() -> source.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT))
                .thenWaitUntil(() -> {
                    // Retried until the sampler has pushed a feed holding one positive item rate.
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(A);
                    TvFeed feed = tv.feed();
                    helper.assertTrue(feed != null && feed.values().length == 1
                                    && feed.values()[0] > 0D,
                            "a Tela ainda não recebeu o fluxo");
                    // Checks that the receiving player, created at setup, is still alive while
                    // waiting.
                    helper.assertTrue(player.isAlive(), "jogador");
                })
                .thenSucceed();
    }

    /**
     * Places a chest, puts a router above it facing up, and joins that router to the network for
     * ITEM with the given mode on its UP face.
     */
    private static void placeChestWithRouter(GameTestHelper helper, BlockPos machine,
                                             UUID network, PortMode mode) {
        helper.setBlock(machine, Blocks.CHEST);
        helper.setBlock(machine.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        // The router's block entity is fetched right after placement and configured at once.
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(machine.above());
        // The ITEM network id is assigned before the port mode.
        router.setNetworkId(ResourceType.ITEM, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
    }
}
