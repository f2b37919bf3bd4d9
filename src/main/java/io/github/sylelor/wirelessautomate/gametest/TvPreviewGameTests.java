/*
 * Game tests for the TV designer's live preview, run on the server without a client. Each case
 * builds a screen with an owner through withScreen and opens its menu as a player through opened.
 * It sends a TvPreviewPayload with draft bindings to TvPreview.handle, then drives
 * TvPreview.tickForTests with a synthetic FlowSampler.Report. The result is read back through
 * sentForTests, which holds the last array of values sent, or through activeForTests. Order
 * matters: the menu must be open before handle, and a reply exists only after a tick. The last two
 * cases check the payload codecs and TvLayout drafts without placing any block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TvPreviewPayload;
import io.github.sylelor.wirelessautomate.packet.TvPreviewValuesPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPreview;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRuleOp;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvUnit;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A prévia ao vivo do designer: o pedido traz as ligações do rascunho aberto e o servidor
 * responde com os números. Os testes cobrem:
 *
 *  - quem edita essa Tela decide os números, rede a rede;
 *  - o pedido só vale com o menu que é mesmo dele aberto;
 *  - o servidor corta no teto de ligações;
 *  - o 11º pedido no mesmo segundo é descartado;
 *  - fechar o menu para a prévia;
 *  - a volta manda só quando os números mudam;
 *  - o payload de ida e o de volta (e os NaN) voltam iguais.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvPreviewGameTests {

    /**
     * Position of the screen relative to the test structure; helpers turn it into absolute
     * coordinates only where the level API needs them.
     */
    private static final BlockPos A = new BlockPos(1, 1, 1);

    private TvPreviewGameTests() {}

    /**
     * Places stone south of the screen, then the screen facing north, and waits in a sequence
     * until the block entity exists. It then sets the owner and runs body inside thenExecute, so
     * an assertion that throws in body fails the test. The test succeeds only after body returns.
     */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        helper.setBlock(A.south(), Blocks.STONE);
        helper.setBlock(A, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH));
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(helper.getBlockEntity(A) instanceof TvBlockEntity,
                        "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(A);
                    tv.setOwner(owner);
                    body.accept(tv);
                }).thenSucceed();
    }

    /**
     * Moves the player to the centre of the screen before using it, so the menu opens from inside
     * reach. It simulates a bare-hand use on the north face. The returned menu's containerId is
     * the one that payloads must carry for handle to accept them.
     */
    private static TvMenu opened(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        BlockPos pos = helper.absolutePos(A);
        player.setPos(helper.absoluteVec(Vec3.atCenterOf(A)));
        helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
        return (TvMenu) player.containerMenu;
    }

    /**
     * Creates a network named "teste-previa" for owner in the server's saved data. For a public
     * one, it stores a copy with the public flag set. The id comes from the first record, which
     * the copy is expected to keep.
     */
    private static UUID network(GameTestHelper helper, UUID owner, boolean isPublic) {
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork created = data.create(owner, "teste-previa");
        if (isPublic) data.update(created.withPublic(true));
        return created.id();
    }

    /**
     * A report stamped at the given time that carries only the given flows. No network is marked,
     * and the last list is empty.
     */
    private static FlowSampler.Report report(long at, FlowStats... flows) {
        return new FlowSampler.Report(at, List.of(flows), FlowSampler.Report.EMPTY.withoutNetwork(), List.of());
    }

    /**
     * An energy flow in which only the produced amount varies. The tests below expect 2000
     * produced to read as 400 and 4000 as 800, so the preview shows one fifth of the produced
     * figure.
     */
    private static FlowStats energy(UUID network, long produced) {
        return new FlowStats(network, ResourceType.ENERGY, produced, 0L, 0L, 0L, 5,
                FlowStats.States.NONE);
    }

    /**
     * Every preview test binds the same resource and metric, so the networks are the only
     * difference between bindings.
     */
    private static TvBinding binding(UUID network) {
        return new TvBinding(network, ResourceType.ENERGY, TvMetric.IN);
    }

    // --- quem edita essa Tela decide os números, rede a rede ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void acessoDeQuemEditaDecideOsNumeros(GameTestHelper helper) {
        // Three networks cover the access cases: the player's own private one, a stranger's
        // private one and a stranger's public one.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        UUID stranger = UUID.randomUUID();
        UUID own = network(helper, player.getUUID(), false);
        UUID foreignPrivate = network(helper, stranger, false);
        UUID foreignPublic = network(helper, stranger, true);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            // The player owns the screen, so access is judged against the player for each network
            // in turn, not once for the whole request.
            TvPreview.handle(player, new TvPreviewPayload(menu.containerId, 1,
                    List.of(binding(own), binding(foreignPrivate), binding(foreignPublic))));
            TvPreview.tickForTests(helper.getLevel().getServer(),
                    report(100, energy(own, 2000), energy(foreignPrivate, 2000), energy(foreignPublic, 2000)));
            // The reply keeps the request's order, one value per binding. A network the player may
            // not read gives NaN instead of being dropped, so the indexes still line up.
            double[] sent = TvPreview.sentForTests(player.getUUID());
            helper.assertTrue(sent != null && sent.length == 3, "a prévia não respondeu as três ligações");
            helper.assertValueEqual(sent[0], 400.0, "a rede do próprio jogador");
            helper.assertTrue(Double.isNaN(sent[1]), "rede privada de outro vira NaN");
            helper.assertValueEqual(sent[2], 400.0, "rede pública de outro mostra o número");
        });
    }

    // --- o pedido não age com menu trocado ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pedidoDeOutroMenuEListaVaziaNaoGuardamEstado(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        UUID own = network(helper, player.getUUID(), false);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            // A containerId one higher than the open menu's is enough to reject the request, and
            // no preview state is left behind.
            TvPreview.handle(player, new TvPreviewPayload(menu.containerId + 1, 1, List.of(binding(own))));
            helper.assertFalse(TvPreview.activeForTests(player.getUUID()), "pedido de um menu que não é o dele");
            // a lista vazia não cria estado
            TvPreview.handle(player, new TvPreviewPayload(menu.containerId, 1, List.of()));
            // An empty binding list with the correct menu also leaves no active entry, the same
            // result a stop would have.
            helper.assertFalse(TvPreview.activeForTests(player.getUUID()), "a lista vazia não guarda estado");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void tetoDeLigacoes(GameTestHelper helper) {
        // The 256 random networks are not in the saved data, and the report has no flows. Only the
        // reply's length is checked here, never its values.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            List<TvBinding> many = new ArrayList<>();
            for (int i = 0; i < 256; i++) many.add(binding(UUID.randomUUID()));
            TvPreview.handle(player, new TvPreviewPayload(menu.containerId, 1, many));
            TvPreview.tickForTests(helper.getLevel().getServer(), report(100));
            double[] sent = TvPreview.sentForTests(player.getUUID());
            helper.assertTrue(sent != null, "sem resposta");
            // With a cap of 64, for example, the reply has 64 entries. With a cap above 256, all
            // 256 are kept.
            helper.assertValueEqual(sent.length, Math.min(Config.tvMaxBindings(), 256),
                    "o servidor corta no teto de ligações");
        });
    }

    // --- o limite de pedidos é do jogador ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void limiteProprioDePedidos(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        UUID own = network(helper, player.getUUID(), false);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            // All ten requests run in the same tick with increasing second arguments. Each one
            // must be accepted, or the preview would not be active for the check below.
            for (int i = 0; i < 10; i++)
                TvPreview.handle(player, new TvPreviewPayload(menu.containerId, i + 1, List.of(binding(own))));
            // o 11º no mesmo segundo é descartado; se passasse, a lista vazia pararia a prévia
            TvPreview.handle(player, new TvPreviewPayload(menu.containerId, 11, List.of()));
            helper.assertTrue(TvPreview.activeForTests(player.getUUID()),
                    "o 11º pedido no mesmo segundo devia ser descartado (a lista vazia pararia a prévia)");
        });
    }

    // --- fechar o menu para o envio ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void paraAoFecharOMenu(GameTestHelper helper) {
        // The preview starts as active and is checked again only after a tick. Either the close or
        // that tick may be what clears the player's entry.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        UUID own = network(helper, player.getUUID(), false);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            TvPreview.handle(player, new TvPreviewPayload(menu.containerId, 1, List.of(binding(own))));
            helper.assertTrue(TvPreview.activeForTests(player.getUUID()), "a prévia devia estar ativa");
            player.closeContainer();
            TvPreview.tickForTests(helper.getLevel().getServer(), report(100, energy(own, 2000)));
            helper.assertFalse(TvPreview.activeForTests(player.getUUID()), "fechar o menu devia parar a prévia");
        });
    }

    // --- só manda quando os números mudam ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void segueMandandoSoQuandoMuda(GameTestHelper helper) {
        // Three ticks with rising timestamps, 100, 120 and 140, let the test compare what each
        // tick sent.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        UUID own = network(helper, player.getUUID(), false);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            TvPreview.handle(player, new TvPreviewPayload(menu.containerId, 1, List.of(binding(own))));

            TvPreview.tickForTests(helper.getLevel().getServer(), report(100, energy(own, 2000)));
            double[] first = TvPreview.sentForTests(player.getUUID());
            helper.assertTrue(first != null && first[0] == 400.0, "primeiro número");

            // os números mudam: manda
            TvPreview.tickForTests(helper.getLevel().getServer(), report(120, energy(own, 4000)));
            // The reference comparison shows that a new array was sent, not an old one mutated.
            // 4000 produced gives 800.
            double[] second = TvPreview.sentForTests(player.getUUID());
            helper.assertTrue(second != first && second[0] == 800.0, "a volta nova com outro número atualiza");

            // números iguais na volta seguinte: não manda de novo
            TvPreview.tickForTests(helper.getLevel().getServer(), report(140, energy(own, 4000)));
            // The same reference after the third tick means nothing was sent. The values were
            // unchanged at 800, even though the report was new.
            helper.assertTrue(TvPreview.sentForTests(player.getUUID()) == second,
                    "os mesmos números não mandam de novo");
        });
    }

    // --- o pacote de ida e o de volta voltam iguais ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void codecsDosDoisPayloadsIdaEVolta(GameTestHelper helper) {
        // One buffer serves both round trips. This works only if each decode reads exactly the
        // bytes its encode wrote; otherwise the second decode would start mid-stream.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                helper.getLevel().getServer().registryAccess());

        // The second binding uses a different resource and metric, so the codec must carry both
        // fields and not just the network.
        TvPreviewPayload ask = new TvPreviewPayload(9, 3,
                List.of(binding(UUID.randomUUID()), new TvBinding(UUID.randomUUID(), ResourceType.ITEM, TvMetric.STORED)));
        TvPreviewPayload.STREAM_CODEC.encode(buf, ask);
        helper.assertTrue(TvPreviewPayload.STREAM_CODEC.decode(buf).equals(ask), "o pedido não voltou igual");

        // NaN, a fraction and a large negative number are covered. The check passes only if equals
        // compares the arrays by content and treats NaN as equal to NaN.
        TvPreviewValuesPayload answer = new TvPreviewValuesPayload(9, 3, new double[]{1.5, Double.NaN, -3.0e9});
        TvPreviewValuesPayload.STREAM_CODEC.encode(buf, answer);
        helper.assertTrue(TvPreviewValuesPayload.STREAM_CODEC.decode(buf).equals(answer), "a resposta não voltou igual");
        // This case uses no sequence, so it must call succeed itself.
        helper.succeed();
    }

    // --- o rascunho guarda as ligações; a peça não guarda o número ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void todaMudancaDaPecaDaLayoutNovoELigacaoNovaApareceNoRascunho(GameTestHelper helper) {
        UUID net1 = UUID.randomUUID();
        TvBinding bound = binding(net1);
        // The base piece is a VALUE piece, 40 by 12 at the origin, bound to net1. Its only binding
        // is the one that fresh will replace further down.
        TvPiece base = new TvPiece(TvPieceType.VALUE, 0, 0, 40, 12, 0, "", Optional.of(bound),
                TvFormat.DEFAULT, TvStyle.DEFAULT);
        TvLayout saved = TvLayout.of(List.of(base));

        // cada mudança da peça (qualquer uma) dá um rascunho distinto
        List<UnaryOperator<TvPiece>> changes = List.of(
                p -> p.withBinding(Optional.of(new TvBinding(net1, ResourceType.FLUID, TvMetric.IN))),
                p -> p.withBinding(Optional.of(new TvBinding(UUID.randomUUID(), ResourceType.ENERGY, TvMetric.IN))),
                p -> p.withBinding(Optional.of(new TvBinding(net1, ResourceType.ENERGY, TvMetric.OUT))),
                p -> p.withFormat(new TvFormat(2, true, false, "", "", TvUnit.SECOND)),
                p -> p.withFormat(new TvFormat(1, true, false, "", "", TvUnit.MINUTE)),
                p -> p.withStyle(TvStyle.DEFAULT.withSize(12)),
                p -> p.withStyle(TvStyle.DEFAULT.withColor(0xFF112233)),
                p -> p.withRules(List.of(new TvRule(TvRuleOp.LT, 5, Optional.empty(), Optional.of(0xFFFF0000),
                        Optional.empty(), false, false))));

        // Each change alters a single field of the binding, format, style or rules. It must yield
        // a layout that is neither the same object nor equal to the saved one, so any such edit
        // counts as a change to the draft.
        for (UnaryOperator<TvPiece> change : changes) {
            TvLayout draft = saved.withPieces(List.of(change.apply(base)));
            helper.assertTrue(draft != saved && !draft.equals(saved), "a mudança devia dar um rascunho novo");
        }

        // liga a peça a uma ligação nova: ela aparece entre as ligações do rascunho
        TvBinding fresh = new TvBinding(net1, ResourceType.ENERGY, TvMetric.STORED);
        TvLayout draft = saved.withPieces(List.of(base.withBinding(Optional.of(fresh))));
        // The draft has a single piece, so its bindings hold only fresh. The piece's old binding
        // disappears from the list.
        helper.assertTrue(draft.bindings().equals(List.of(fresh)), "a ligação nova está nas ligações do rascunho");

        // a Tela salva não conhece a ligação nova
        helper.assertValueEqual(saved.bindingIndex(fresh), -1, "a Tela salva não tem o número: só a prévia o dá");

        // a mesma lista a cada leitura
        helper.assertTrue(draft.bindings() == draft.bindings(), "a mesma lista a cada leitura (comparação por referência)");
        helper.succeed();
    }
}
