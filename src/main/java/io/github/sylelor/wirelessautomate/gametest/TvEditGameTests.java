/*
 * Game tests for how a TV screen saves its layout on the server, run against a real placed block.
 * Each editing test places a screen, sets its owner and then calls either TvEditing.handleLayout,
 * which goes through an opened TvMenu and returns an ack payload, or TvEditing.applyLayout
 * directly, which returns a LayoutResult. The tests then check the stored layout, the revision
 * counter, the count of dropped bindings, the action-bar message and the ack result. Networks
 * created in the server-wide NetworkSavedData are removed in finally blocks so they do not leak
 * into later tests. The remaining tests work on the codecs alone: NBT decoding with unknown
 * values, stream round trips and the encode size ceiling.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TvLayoutAckPayload;
import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRuleOp;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTemplates;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Contrato do salvar o layout: dono ou op, tamanho dos dados, área da tela, ligações, avisos e resposta ao cliente. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvEditGameTests {

    /**
     * Position relative to the test structure. Helpers pass it to GameTestHelper as is, and
     * convert it with absolutePos or absoluteVec before using it directly against the level.
     */
    private static final BlockPos SCREEN_POS = new BlockPos(1, 1, 1);

    private TvEditGameTests() {}

    /**
     * Places a stone block on the south side and a north-facing screen at SCREEN_POS, then waits
     * until the block entity exists. It then sets the given owner and runs body once inside the
     * sequence. thenSucceed ends the test after body returns, so tests built on this helper never
     * call helper.succeed themselves. An assertion thrown inside body fails the test.
     */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        helper.setBlock(SCREEN_POS.south(), Blocks.STONE);
        helper.setBlock(SCREEN_POS, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
            .setValue(TvBlock.FACING, Direction.NORTH));
        // thenWaitUntil retries this check on later ticks until it passes or the 100-tick timeout
        // of each test runs out. The cast below depends on it.
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(helper.getBlockEntity(SCREEN_POS) instanceof TvBlockEntity,
                "sem block entity"))
            .thenExecute(() -> {
                TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(SCREEN_POS);
                // The owner is set before body runs, so every test starts from a known owner no
                // matter what the block stored when it was placed.
                tv.setOwner(owner);
                body.accept(tv);
            })
            .thenSucceed();
    }

    /** Põe o jogador na tela, usa o bloco e devolve o menu aberto. */
    private static TvMenu opened(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        // The player is moved to the absolute centre of the screen before using it. The hit result
        // also uses the absolute position and the north face, which matches the FACING set in
        // withScreen.
        player.setPos(helper.absoluteVec(Vec3.atCenterOf(SCREEN_POS)));
        BlockPos pos = helper.absolutePos(SCREEN_POS);
        helper.getLevel().getBlockState(pos)
            .useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        // handleLayout matches payloads against this menu's containerId, so tests that go through
        // handleLayout need the menu that opened here.
        helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
        return (TvMenu) player.containerMenu;
    }

    /**
     * Builds an unbound TEXT piece with the given box and content. It has no binding and no rules,
     * and every other argument is a fixed literal. Two calls with the same inputs therefore give
     * equal pieces, which the equality assertions on stored layouts rely on.
     */
    private static TvPiece text(int x, int y, int w, int h, String content) {
        return new TvPiece(TvPieceType.TEXT, x, y, w, h, 0, "", Optional.empty(), TvFormat.DEFAULT,
            new TvStyle(TvStyle.DEFAULT.color(), 0, 0, 0, 8, TvStyle.DEFAULT.align(), true, content));
    }

    /**
     * Builds a 40x10 VALUE piece at the origin, bound to the network's ITEM IN metric. When
     * ruleBinding is non-null it also gets one GT 1.0 rule that reads ruleBinding and sets colour
     * 0xFFFF0000. Such a piece carries two bindings, one on the piece and one in its rule, and a
     * null ruleBinding leaves it with one.
     */
    private static TvPiece value(UUID network, TvBinding ruleBinding) {
        List<TvRule> rules = ruleBinding == null ? List.of()
            : List.of(new TvRule(TvRuleOp.GT, 1.0, Optional.of(ruleBinding), Optional.of(0xFFFF0000),
                Optional.empty(), false, false));
        return new TvPiece(TvPieceType.VALUE, 0, 0, 40, 10, 0, "",
            Optional.of(new TvBinding(network, ResourceType.ITEM, TvMetric.IN)),
            TvFormat.DEFAULT, TvStyle.DEFAULT, false, rules);
    }

    /**
     * Owner path through the menu: the stored layout must equal the one sent, and the revision
     * must be strictly greater than its value before the save.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void donoSalvaERevisaoSobe(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            int before = tv.revision();
            TvLayout layout = TvLayout.of(List.of(text(2, 2, 30, 10, "Ola")));

            TvEditing.handleLayout(player, new TvLayoutPayload(menu.containerId, layout));

            helper.assertValueEqual(tv.layout(), layout, "layout");
            helper.assertTrue(tv.revision() > before, "a revisão não subiu");
        });
    }

    /**
     * The second player is not the owner and is used without opening a menu. The refusal must
     * leave the screen at TvLayout.EMPTY and still post an action-bar message.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void quemNaoEDonoNemOperadorERecusado(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer other = TestPlayers.menuOpener(helper);
        withScreen(helper, owner.getUUID(), tv -> {
            TvEditing.LayoutResult result = TvEditing.applyLayout(other, tv,
                TvLayout.of(List.of(text(0, 0, 10, 10, "x"))));
            helper.assertFalse(result.ok(), "outro jogador salvou");
            helper.assertValueEqual(tv.layout(), TvLayout.EMPTY, "o layout mudou");
            helper.assertTrue(other.actionBar != null, "sem aviso da recusa");
        });
    }

    /**
     * A 500x500 box at (20,20) does not fit the screen's pixel area. It is accepted rather than
     * refused, and both its size and its far edges must end up inside area.pixelWidth() and
     * pixelHeight().
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void caixaForaDaAreaECortada(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv,
                TvLayout.of(List.of(text(20, 20, 500, 500, "grande"))));
            helper.assertTrue(result.ok(), "recusou");

            TvPiece piece = tv.layout().pieces().get(0);
            TvArea area = tv.area();
            helper.assertTrue(piece.width() <= area.pixelWidth() && piece.height() <= area.pixelHeight(),
                "tamanho");
            helper.assertTrue(piece.x() + piece.width() <= area.pixelWidth()
                && piece.y() + piece.height() <= area.pixelHeight(), "fora da área");
        });
    }

    /**
     * The player owns one network and has no access to the other. A binding the player may not
     * read is removed, but the piece that held it stays.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void ligacaoSemAcessoSaiEAvisaConta(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork own = data.create(player.getUUID(), "teste-tv-edit-propria");
        WaNetwork foreign = data.create(UUID.randomUUID(), "teste-tv-edit-alheia"); // o jogador não tem acesso

        withScreen(helper, player.getUUID(), tv -> {
            try {
                TvLayout layout = TvLayout.of(List.of(
                    value(own.id(), null),                                                  // rede do próprio, que tem acesso
                    value(foreign.id(), new TvBinding(foreign.id(), ResourceType.ITEM, TvMetric.OUT))));
                // Precondition worked out from value(): the own piece contributes 1 binding and
                // the foreign piece 1 plus 1 in its rule, for a total of 3.
                helper.assertValueEqual(layout.bindings().size(), 3, "ligações enviadas");

                TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, layout);
                helper.assertTrue(result.ok(), "recusou");
                // Both foreign bindings count, the piece binding and the rule binding, so dropped
                // is 2. The own binding survives, which leaves 1 binding saved.
                helper.assertValueEqual(result.dropped(), 2, "ligações que saíram (peça e regra)");

                helper.assertValueEqual(tv.layout().pieces().size(), 2, "as peças ficam");
                helper.assertTrue(tv.layout().pieces().get(0).binding().isPresent(),
                    "a rede própria perdeu a ligação");
                helper.assertTrue(tv.layout().pieces().get(1).binding().isEmpty(),
                    "a alheia manteve a ligação");
                // a regra ligada à rede sem acesso também sai: se ficasse, leria o dado dessa rede.
                helper.assertTrue(tv.layout().pieces().get(1).rules().isEmpty(),
                    "a regra com ligação sem acesso ficou e leria o dado da peça");
                helper.assertValueEqual(tv.layout().bindings().size(), 1, "ligações salvas");
            } finally {
                // NetworkSavedData is shared by the whole server, so both test networks are
                // removed even when an assertion above fails.
                data.remove(own.id());
                data.remove(foreign.id());
            }
        });
    }

    /**
     * 129 identical small pieces. The layout must be refused as a whole: an EMPTY layout
     * afterwards shows that it was not cut down to fit.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void acimaDoTetoERecusado(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            List<TvPiece> pieces = new ArrayList<>();
            for (int i = 0; i < 129; i++) {
                pieces.add(text(0, 0, 4, 4, "a"));
            }
            TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, TvLayout.of(pieces));
            helper.assertFalse(result.ok(), "aceitou acima do teto");
            helper.assertValueEqual(tv.layout(), TvLayout.EMPTY, "o layout mudou");
        });
    }

    /**
     * The template layout is stored directly with setLayout and then sent again through
     * applyLayout. Applying an already valid layout must not change it, and it must not raise the
     * revision.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutDeModeloSalvoDeNovoFicaIgual(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork own = data.create(player.getUUID(), "teste-tv-edit-modelo");
        withScreen(helper, player.getUUID(), tv -> {
            try {
                tv.setLayout(TvTemplates.networkPanel(own.name(), own.color(), own.id(),
                    ResourceType.ITEM, tv.area()));
                TvLayout saved = tv.layout();
                int revision = tv.revision();

                helper.assertTrue(TvEditing.applyLayout(player, tv, saved).ok(), "recusou");
                helper.assertValueEqual(tv.layout(), saved, "o layout mudou");
                helper.assertValueEqual(tv.revision(), revision, "a revisão subiu sem mudança");
            } finally {
                data.remove(own.id());
            }
        });
    }

    /**
     * One piece bound to the player's own network carries three rules: one unbound, one on a
     * foreign network and one on the own network. Only the foreign rule goes.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void regraSemAcessoSaiEORestanteFica(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork own = data.create(player.getUUID(), "teste-tv-edit-regra-propria");
        WaNetwork foreign = data.create(UUID.randomUUID(), "teste-tv-edit-regra-alheia"); // sem acesso

        withScreen(helper, player.getUUID(), tv -> {
            try {
                TvRule keepNoBinding = new TvRule(TvRuleOp.LT, 5.0, Optional.empty(),
                    Optional.of(0xFF00FF00), Optional.empty(), false, false);
                TvRule keepOwnBinding = new TvRule(TvRuleOp.GT, 1.0,
                    Optional.of(new TvBinding(own.id(), ResourceType.ITEM, TvMetric.OUT)),
                    Optional.empty(), Optional.empty(), true, false);
                TvRule dropForeign = new TvRule(TvRuleOp.GT, 1.0,
                    Optional.of(new TvBinding(foreign.id(), ResourceType.ITEM, TvMetric.OUT)),
                    Optional.empty(), Optional.empty(), false, true);

                TvPiece piece = value(own.id(), null).withRules(
                    List.of(keepNoBinding, dropForeign, keepOwnBinding));
                TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv,
                    TvLayout.of(List.of(piece)));

                helper.assertTrue(result.ok(), "recusou");
                // The piece's own binding is allowed, so the single foreign rule is the only drop.
                helper.assertValueEqual(result.dropped(), 1, "só a regra alheia conta");
                // The surviving rules keep their relative order: the foreign rule was second, and
                // the other two close up around it.
                helper.assertValueEqual(tv.layout().pieces().get(0).rules(),
                    List.of(keepNoBinding, keepOwnBinding), "regras salvas");
            } finally {
                data.remove(own.id());
                data.remove(foreign.id());
            }
        });
    }

    /**
     * The foreign UUID matches no created network at all, so every value() piece here loses its
     * single binding. One dropped binding must select the .one message key, and two must select
     * the plural key. The second call replaces the action-bar message posted by the first.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void avisoUsaSingularEPlural(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        UUID foreign = UUID.randomUUID();
        withScreen(helper, player.getUUID(), tv -> {
            TvEditing.applyLayout(player, tv, TvLayout.of(List.of(value(foreign, null))));
            helper.assertTrue(player.actionBar != null
                    && player.actionBar.getContents() instanceof TranslatableContents one
                    && one.getKey().equals("message.wirelessautomate.tv.layout_saved_dropped.one"),
                "singular");

            TvEditing.applyLayout(player, tv, TvLayout.of(List.of(
                value(foreign, null), value(foreign, null))));
            helper.assertTrue(player.actionBar != null
                    && player.actionBar.getContents() instanceof TranslatableContents many
                    && many.getKey().equals("message.wirelessautomate.tv.layout_saved_dropped"),
                "plural");
        });
    }

    /**
     * Three saves run in the same tick, inside one thenExecute. The first two must return SAVED,
     * and the third must be THROTTLED yet still get an ack.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarAcimaDeDoisPorSegundoEBarradoEAvisado(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);

            TvLayout second = null;
            TvLayoutAckPayload third = null;
            for (int i = 0; i < 3; i++) {
                TvLayout layout = TvLayout.of(List.of(text(0, 0, 30, 10, "v" + i)));
                if (i == 1) {
                    second = layout;
                }
                TvLayoutAckPayload ack = TvEditing.handleLayout(player, new TvLayoutPayload(menu.containerId, layout));
                if (i == 2) {
                    third = ack;
                } else {
                    helper.assertValueEqual(ack.result(), TvLayoutAckPayload.Result.SAVED, "salvar " + i);
                }
            }
            // The stored layout is the second one, "v1", which shows that the throttled third save
            // wrote nothing.
            helper.assertValueEqual(tv.layout(), second, "só os 2 primeiros valem no mesmo segundo");
            helper.assertValueEqual(third.result(), TvLayoutAckPayload.Result.THROTTLED,
                "o terceiro foi barrado, mas respondido");
        });
    }

    /**
     * Every save sent with a matching menu id gets an ack. Sending a layout equal to the stored
     * one returns UNCHANGED and leaves the revision where it was.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void todoSalvarRecebeRespostaInclusiveSemMudanca(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            TvLayout layout = TvLayout.of(List.of(text(0, 0, 30, 10, "igual")));

            helper.assertValueEqual(
                TvEditing.handleLayout(player, new TvLayoutPayload(menu.containerId, layout)).result(),
                TvLayoutAckPayload.Result.SAVED, "primeiro");
            int revision = tv.revision();

            TvLayoutAckPayload again = TvEditing.handleLayout(player, new TvLayoutPayload(menu.containerId, layout));
            helper.assertValueEqual(again.result(), TvLayoutAckPayload.Result.UNCHANGED, "igual ao salvo");
            helper.assertValueEqual(tv.revision(), revision, "a revisão não sobe quando nada muda");
            // The ack must carry back the containerId the request used.
            helper.assertValueEqual(again.containerId(), menu.containerId, "o menu da resposta");

            // An id that no open menu has returns null, so there is no ack to send.
            helper.assertTrue(TvEditing.handleLayout(player,
                new TvLayoutPayload(menu.containerId + 50, layout)) == null,
                "menu errado não tem a quem responder");
        });
    }

    /**
     * A permission refusal reports DENIED as its reason, as opposed to the size and throttle
     * results tested elsewhere.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void recusaPorPermissaoTemMotivoDeNegado(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer other = TestPlayers.menuOpener(helper);
        withScreen(helper, owner.getUUID(), tv -> helper.assertValueEqual(
            TvEditing.applyLayout(other, tv, TvLayout.of(List.of(text(0, 0, 10, 10, "x")))).reason(),
            TvLayoutAckPayload.Result.DENIED, "motivo"));
    }

    /**
     * Changes the global byte ceiling in Config, and is placed in a named batch separate from the
     * other tests. The previous value is read first so it can be restored in finally.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void layoutAcimaDoTetoDeBytesERecusado(GameTestHelper helper) {
        int max = Config.tvMaxLayoutBytes();
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            try {
                // o teto de contagem de peças não pega isto; o layout tem poucas peças, mas
                // passa do teto de bytes configurado. Tem de ser recusado, não cortado.
                Config.TV_MAX_LAYOUT_BYTES.set(1024);
                List<TvPiece> pieces = new ArrayList<>();
                for (int i = 0; i < 12; i++) {
                    pieces.add(text(0, 0, 30, 10, "x".repeat(100)));
                }
                TvLayout big = TvLayout.of(pieces);
                // Guards the test itself: 12 pieces of 100 characters each must encode to more
                // than the 1024-byte ceiling set above.
                helper.assertTrue(TvLayoutPayload.encodedSize(big) > 1024, "o layout de teste ficou pequeno");

                TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, big);
                helper.assertFalse(result.ok(), "salvou acima do teto");
                // A layout over the byte ceiling gets TOO_BIG and leaves the screen EMPTY. A small
                // layout afterwards still saves under the same ceiling.
                helper.assertValueEqual(result.reason(), TvLayoutAckPayload.Result.TOO_BIG, "motivo");
                helper.assertValueEqual(tv.layout(), TvLayout.EMPTY, "o layout mudou");

                // e abaixo do teto o layout ainda salva.
                helper.assertTrue(TvEditing.applyLayout(player, tv,
                    TvLayout.of(List.of(text(0, 0, 10, 10, "ok")))).ok(), "um layout pequeno deve caber");
            } finally {
                // Restored even when an assertion fails, so later tests see the configured ceiling
                // again.
                Config.TV_MAX_LAYOUT_BYTES.set(max);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void valorDesconhecidoNasChavesNovasCaiNoPadraoSemPerderOLayout(GameTestHelper helper) {
        // valores que este build não conhece (fonte, raio, lógico inválido, op de regra
        // desconhecida) caem no padrão; o resto do layout tem de sobreviver.
        CompoundTag piece = new CompoundTag();
        // The raw NBT sets only type, w and h for the piece, and the layout has no other pieces.
        piece.putString("type", "text");
        piece.putInt("w", 20);
        piece.putInt("h", 8);

        CompoundTag style = new CompoundTag();
        style.putString("font", "fonte_do_futuro");
        style.putString("radius", "muito");
        piece.put("style", style);

        // A string where a boolean belongs must decode as false, not fail the piece.
        piece.putString("hidden", "talvez"); // não é lógico

        ListTag rules = new ListTag();
        CompoundTag bogus = new CompoundTag();
        bogus.putString("op", "entre"); // operador desconhecido
        bogus.putDouble("value", 1.0);
        CompoundTag good = new CompoundTag();
        good.putString("op", "gt");
        good.putDouble("value", 5.0);
        // The unknown rule comes first. Decoding must skip it and still keep the valid "gt" rule
        // that follows it.
        rules.add(bogus);
        rules.add(good);
        piece.put("rules", rules);

        CompoundTag layout = new CompoundTag();
        ListTag pieces = new ListTag();
        pieces.add(piece);
        layout.put("pieces", pieces);

        CompoundTag background = new CompoundTag();
        background.putString("kind", "mosaico"); // tipo de fundo desconhecido
        layout.put("background", background);

        // An empty compound lacks every theme key, and it must decode to TvTheme.DEFAULT rather
        // than reject the layout.
        layout.put("theme", new CompoundTag()); // faltam todas as chaves
        layout.putString("scanlines", "sim");   // não é lógico

        // parse().result() is empty when the decode fails as a whole, and orElse(null) turns that
        // into the null checked on the next line.
        TvLayout read = TvLayout.CODEC.parse(NbtOps.INSTANCE, layout).result().orElse(null);
        helper.assertTrue(read != null, "o layout inteiro foi perdido");
        helper.assertValueEqual(read.pieces().size(), 1, "a peça");

        TvPiece loaded = read.pieces().get(0);
        // Each unknown or ill-typed value falls back to its default: font and radius to
        // TvStyle.DEFAULT, and hidden to false.
        helper.assertValueEqual(loaded.style().font(), TvStyle.DEFAULT.font(), "fonte desconhecida");
        helper.assertValueEqual(loaded.style().radius(), TvStyle.DEFAULT.radius(), "raio inválido");
        helper.assertFalse(loaded.hidden(), "hidden inválido");

        helper.assertValueEqual(loaded.rules().size(), 1, "só a regra boa fica");
        helper.assertValueEqual(loaded.rules().get(0).op(), TvRuleOp.GT, "a regra boa");

        // The unknown background kind falls back to TvBackground.DEFAULT, and the empty theme to
        // TvTheme.DEFAULT.
        helper.assertValueEqual(read.background(), TvBackground.DEFAULT, "fundo desconhecido");
        helper.assertValueEqual(read.theme(), TvTheme.DEFAULT, "tema malformado");
        helper.assertFalse(read.scanlines(), "linhas inválidas");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void idaEVoltaDoPayloadDeLayoutEDaResposta(GameTestHelper helper) {
        // One buffer serves every round trip. Each decode must read exactly what the matching
        // encode wrote, otherwise the next ack would be read from the wrong offset.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            Unpooled.buffer(), helper.getLevel().registryAccess());

        TvLayout layout = TvLayout.of(List.of(
            text(1, 2, 30, 10, "abc"),
            text(0, 0, 8, 8, "d")));
        TvLayoutPayload.STREAM_CODEC.encode(buf, new TvLayoutPayload(5, layout));
        TvLayoutPayload back = TvLayoutPayload.STREAM_CODEC.decode(buf);
        // The decoded payload must give back both the layout, compared by equality, and the
        // containerId of 5.
        helper.assertValueEqual(back.layout(), layout, "layout");
        helper.assertValueEqual(back.containerId(), 5, "menu");

        // Every Result constant is round-tripped with the same containerId of 9 and a third field
        // of 3, so each enum value must survive the encoding.
        for (TvLayoutAckPayload.Result result : TvLayoutAckPayload.Result.values()) {
            TvLayoutAckPayload ack = new TvLayoutAckPayload(9, result, 3);
            TvLayoutAckPayload.STREAM_CODEC.encode(buf, ack);
            helper.assertValueEqual(TvLayoutAckPayload.STREAM_CODEC.decode(buf), ack, "ack " + result);
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutAcimaDe256KbNaoCabeNoPacote(GameTestHelper helper) {
        List<TvPiece> pieces = new ArrayList<>();
        // 512 pieces of 128 characters give a large text part. The pixel art below adds data that
        // barely compresses.
        for (int i = 0; i < 512; i++) {
            pieces.add(text(0, 0, 30, 10, "x".repeat(128)));
        }
        // imagens de ruído, que quase não comprimem, para o layout passar do teto.
        List<TvPixelArt> arts = new ArrayList<>();
        // A fixed seed makes the noise, and so the encoded size, the same on every run.
        Random random = new Random(3L);
        for (int i = 0; i < 24; i++) {
            // 128 x 128 = 16384 pixels per image, each a value from 0 to 15, which fits the
            // 16-entry int array passed beside it.
            byte[] pixels = new byte[16384];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = (byte) random.nextInt(16);
            }
            arts.add(new TvPixelArt(UUID.randomUUID(), "a" + i, 128, 128, new int[16], pixels));
        }
        TvLayout huge = TvLayout.of(pieces, TvTheme.DEFAULT, TvBackground.DEFAULT, false, arts);
        // Guards the test: 262144 bytes is 256 KB, and the layout must exceed it for the refusal
        // below to mean anything.
        helper.assertTrue(TvLayoutPayload.encodedSize(huge) > 262144,
            "o teste deveria passar de 256 KB");

        // o codec tem de recusar o encode de um layout assim.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            Unpooled.buffer(), helper.getLevel().registryAccess());
        boolean refused = false;
        try {
            // Any RuntimeException thrown by encode counts as a refusal. A layout that encoded
            // without throwing fails the test.
            TvLayoutPayload.STREAM_CODEC.encode(buf, new TvLayoutPayload(1, huge));
        } catch (RuntimeException e) {
            refused = true;
        }
        helper.assertTrue(refused, "o codec deve recusar acima de 256 KB");
        helper.succeed();
    }
}
