package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.Step;
import io.github.sylelor.wirelessautomate.client.tv.render.TvCanvases;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRuleOp;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Passos de ponta a ponta do desenho da Tela: temas, fundo, linhas de varredura, regras,
 * cantos e o piscar.
 */
final class E2eTvDrawSteps {
    /** Ticks de espera antes de conferir os redesenhos do piscar. */
    private static final int BLINK_WAIT_TICKS = 40;

    /** As peças do Painel de rede achado no bloco, base de todas as variações. */
    private static List<TvPiece> panel = List.of();

    /** O layout que o teste achou no bloco, devolvido no fim. */
    private static TvLayout original = TvLayout.EMPTY;

    /**
     * The redraw counter when the blink step's action ran; the check subtracts it.
     */
    private static long paintsAtStart;

    private E2eTvDrawSteps() {}

    static void drawSteps(List<Step> steps, UUID playerId, Supplier<BlockPos> tv) {
        // Guarda o layout do bloco: as variações partem do Painel e o fim o devolve.
        steps.add(
                new Step(
                        "Tela: guardar o Painel de rede",
                        20000,
                        () -> {
                            // Read from the client's copy of the block. panel must have 5 pieces,
                            // because themedPieces treats index 0 as the card and styles indices 1
                            // to 4.
                            original = entity(tv).layout();
                            panel = original.pieces();
                        },
                        () -> panel.size() == 5,
                        () -> "peças do Painel: " + panel.size()));

        // Cada tema pronto, com uma foto.
        for (TvTheme theme : TvTheme.PRESETS) {
            // Keeps the text after the last '.', or the whole name if there is none (lastIndexOf
            // gives -1, so substring starts at 0).
            String name = theme.name().substring(theme.name().lastIndexOf('.') + 1);
            steps.add(set(tv, "tema " + name, () -> themed(theme)));
            steps.add(E2eTvSteps.view("tela-tema-" + name, playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));
        }

        // Fundo em degradê, só com as linhas de texto.
        steps.add(
                set(
                        tv,
                        "fundo em degradê",
                        () ->
                                TvLayout.of(
                                        text(),
                                        TvTheme.GRAPHITE,
                                        new TvBackground(TvBackground.Kind.GRADIENT, 0xFF1B3A6B, TvColor.theme(1)),
                                        false)));
        steps.add(E2eTvSteps.view("tela-fundo-degrade", playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));

        // Linhas de varredura por cima do tema.
        steps.add(set(tv, "linhas de varredura", () -> themed(TvTheme.GRAPHITE).withScanlines(true)));
        steps.add(E2eTvSteps.view("tela-linhas", playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));

        // Regra: o Valor fica vermelho quando passa de 0.
        steps.add(
                set(
                        tv,
                        "regra: Valor vermelho",
                        () -> themed(TvTheme.GRAPHITE).withPieces(ruled(rule(0xFFFF3030, false)))));
        steps.add(E2eTvSteps.view("tela-regra", playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));

        // Raios, opacidade e uma peça escondida.
        steps.add(set(tv, "cantos, opacidade e peça escondida", E2eTvDrawSteps::corners));
        steps.add(E2eTvSteps.view("tela-cantos", playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));

        // Regra que pisca: conta os redesenhos em vez de olhar os frames.
        steps.add(set(tv, "regra que pisca", () -> themed(TvTheme.GRAPHITE).withPieces(ruled(rule(0xFFFF3030, true)))));
        // At 20 ticks per second, 40 ticks is 2 seconds, so 2 redraws per second gives about 4.
        // The range 3 to 12 allows slack.
        steps.add(new Step(
                "Tela: o piscar redesenha só a Tela que pisca, 2 por segundo",
                30000L,
                () -> paintsAtStart = TvCanvases.paintsForTests,
                () -> {
                    // paintsForTests counts every Tela redraw, so redraws of screens that are not
                    // blinking would also push the count up.
                    long spent = TvCanvases.paintsForTests - paintsAtStart;
                    return TvCanvases.blinkingForTests() >= 1
                            && DevEndToEnd.stepTicks >= BLINK_WAIT_TICKS
                            && spent >= 3 && spent <= 12; // 2 por segundo, com folga
                },
                () -> TvCanvases.blinkingForTests() + " piscando, "
                        + (TvCanvases.paintsForTests - paintsAtStart) + " redesenho(s) em "
                        + DevEndToEnd.stepTicks + " ticks"));

        // Devolve o layout de antes e confere que nada mais pisca.
        steps.add(set(tv, "layout de antes", () -> original));
        // The extra 5 ticks give the client time to drop the blink after the layout is restored.
        steps.add(new Step(
                "Tela: nada piscando de novo",
                20000,
                () -> {},
                () -> TvCanvases.blinkingForTests() == 0 && DevEndToEnd.stepTicks >= 5,
                () -> TvCanvases.blinkingForTests() + " piscando"));
    }

    /** A Tela colocada no mundo, vista pelo cliente. */
    private static TvBlockEntity entity(Supplier<BlockPos> tv) {
        // Reads through the client level, so it sees what the client has received, not the server
        // state.
        return (TvBlockEntity) Minecraft.getInstance().level.getBlockEntity(tv.get());
    }

    /** Grava o layout pelo servidor e espera o cliente recebê-lo. */
    private static Step set(Supplier<BlockPos> tv, String name, Supplier<TvLayout> layout) {
        // One-element array so the action and the check share the layout actually written.
        TvLayout[] applied = new TvLayout[1];
        return new Step(
                "Tela: " + name,
                20000,
                () -> E2eWorld.onServer(server -> {
                    // The supplier runs only when the step runs, after the first step has filled
                    // panel and original.
                    applied[0] = layout.get();
                    ((TvBlockEntity) server.overworld().getBlockEntity(tv.get()))
                            .setLayout(applied[0]);
                    return null;
                }),
                () -> entity(tv).layout().equals(applied[0]),
                () -> "layout no cliente");
    }

    /** A mesma composição, com o tema trocado: os papéis viram outras cores. */
    private static TvLayout themed(TvTheme theme) {
        return TvLayout.of(themedPieces(), theme, TvBackground.DEFAULT, false);
    }

    /** O Painel de rede recolorido por papéis do tema, com o quadro recuado e arredondado. */
    private static List<TvPiece> themedPieces() {
        // Works on a copy; panel itself is never modified.
        List<TvPiece> pieces = new ArrayList<>(panel);
        TvPiece card = panel.get(0);
        // Insets the card by 2 on every side: for example, a 96x64 card becomes 92x60 at (2, 2).
        pieces.set(0, card.withBox(2, 2, card.width() - 4, card.height() - 4)
                .withStyle(card.style()
                        .withBackground(TvColor.theme(2))
                        .withBorder(TvColor.theme(4), 1)
                        .withRadius(4)));
        // Um papel de cor por linha; o quadro (índice 0) fica de fora.
        int[] roles = {0, 4, 5, 6, 4};
        for (int i = 1; i < roles.length; i++) {
            pieces.set(i, pieces.get(i).withStyle(
                    pieces.get(i).style().withColor(TvColor.theme(roles[i]))));
        }
        return pieces;
    }

    /** As peças recoloridas, sem o quadro. */
    private static List<TvPiece> text() {
        // Rebuilds the themed pieces, then drops the card at index 0.
        List<TvPiece> lines = new ArrayList<>(themedPieces());
        lines.remove(0);
        return lines;
    }

    /** Regra que, acima de 0, pinta com a cor dada e, se pedido, pisca. */
    private static TvRule rule(int color, boolean blink) {
        return new TvRule(
                TvRuleOp.GT, 0.0, Optional.empty(), Optional.of(color), Optional.empty(), blink, false);
    }

    /** A regra na terceira peça; o resto do cartão, intacto. */
    private static List<TvPiece> ruled(TvRule rule) {
        List<TvPiece> pieces = new ArrayList<>(themedPieces());
        // Index 2 is the Value line the rule targets.
        pieces.set(2, pieces.get(2).withRules(List.of(rule)));
        return pieces;
    }

    /** Cinco cartões com raios e opacidades diferentes, o último escondido. */
    private static TvLayout corners() {
        // Cards are 36 wide at steps of 42 (4, 46, 88) and 24 tall at rows 4 and 34, leaving gaps
        // of 6.
        List<TvPiece> pieces = List.of(
                card(4, 4, 36, 24, 0, 100, false),
                card(46, 4, 36, 24, 3, 100, false),
                card(88, 4, 36, 24, 8, 50, false),
                card(4, 34, 36, 24, 8, 100, false),
                card(46, 34, 36, 24, 3, 100, true));
        return TvLayout.of(pieces, TvTheme.PORCELAIN, TvBackground.DEFAULT, false);
    }

    private static TvPiece card(int x, int y, int w, int h, int radius, int opacity, boolean hidden) {
        TvStyle style = new TvStyle(
                TvColor.theme(3), TvColor.theme(5), TvColor.theme(6),
                radius == 3 ? 2 : 1, 8, TvAlign.LEFT, true, "",
                radius, opacity, TvStyle.DEFAULT.font());
        return new TvPiece(
                TvPieceType.SHAPE, x, y, w, h, 0, "",
                Optional.empty(), TvFormat.DEFAULT, style, hidden, List.of());
    }

}
