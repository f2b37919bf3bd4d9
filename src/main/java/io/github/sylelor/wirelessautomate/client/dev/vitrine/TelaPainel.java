package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvClockMetric;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvFont;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvStorageMetric;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.github.sylelor.wirelessautomate.tv.TvUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.GlobalPos;

/**
 * As telas da vitrine montadas em código: o painel do monitor, o componente de estatísticas
 * da bateria e uma arte avulsa.
 */
final class TelaPainel {

    /** Tema noturno do painel. */
    private static final TvTheme NOITE = new TvTheme("Night", 0xFF0A0C1C, 0xFF151B3A, 0xFFF6EED4,
            0xFF8A97CF, 0xFF7AF0E6, 0xFFFF6A4D);

    /**
     * Left margin for the monitor panel; estatisticas shadows it with its own origin.
     */
    private static final int M = 6;

    static final String ESTATISTICAS = "Battery stats";
    /**
     * Screen position of the stats component; its pieces are shifted back by this when built.
     */
    static final int ESTATISTICAS_X = 82;
    static final int ESTATISTICAS_Y = 30;

    private TelaPainel() {}

    /** O painel do monitor: ícone, título, relógio, o medidor da bateria com o valor dentro e
     *  o rótulo embaixo. */
    static TvLayout painel(TvPixelArt icone, GlobalPos bateria) {
        List<TvPiece> p = new ArrayList<>();
        // Panel behind the gauge, theme role 2.
        p.add(forma(M, 30, 70, 92, 2));
        p.add(peca(TvPieceType.IMAGE, M, 6, 16, 16, Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withPart(
                        TvPartStyle.DEFAULT.withImage(Optional.of(icone.id()), 1, TvPartStyle.VAlign.MIDDLE))));
        p.add(peca(TvPieceType.TEXT, M + 21, 7, 120, 14, Optional.empty(), TvFormat.DEFAULT,
                estilo(3, 13, TvAlign.LEFT).withText("BASE MONITOR").withFont(TvFont.PIXEL)));
        // Right-aligned in a 50-wide box at x 168, so the clock ends at x 218.
        p.add(peca(TvPieceType.VALUE, M + 162, 8, 50, 12, Optional.of(TvBinding.clock(TvClockMetric.TIME)),
                TvFormat.DEFAULT, estilo(4, 10, TvAlign.RIGHT)));
        // Medidor do enchimento da bateria.
        Optional<TvBinding> enchimento = bateria(bateria, TvStorageMetric.FILL);
        // Centre of the 54 × 54 gauge is (41, 65); the number below is centred on the same point.
        p.add(peca(TvPieceType.GAUGE, 14, 38, 54, 54, enchimento, TvFormat.DEFAULT,
                estilo(5, 8, TvAlign.CENTER).withPart(TvPartStyle.DEFAULT.withThickness(6))));
        // O mesmo enchimento em número, dentro do medidor.
        p.add(peca(TvPieceType.VALUE, 21, 58, 40, 14, enchimento,
                new TvFormat(0, false, false, "", "", TvUnit.NONE),
                estilo(3, 14, TvAlign.CENTER)));
        p.add(texto(M, 100, 70, 10, "Battery", 4));
        // Fundo em degradê escuro.
        return TvLayout.of(p, NOITE, new TvBackground(TvBackground.Kind.GRADIENT, 0xFF1A2046, 0xFF07081A),
                false, List.of(icone));
    }

    /** O componente de estatísticas da bateria: saída e estoque em números e um gráfico do
     *  estoque. As peças são posicionadas em coordenadas da tela e depois levadas pra origem
     *  do componente. */
    static TvComponent estatisticas(GlobalPos bateria) {
        // Shadows the class M on purpose: here M is the component's x origin.
        final int M = ESTATISTICAS_X, T = ESTATISTICAS_Y; // origem do componente na tela
        List<TvPiece> p = new ArrayList<>();
        p.add(forma(M, T, 136, 92, 2)); // o quadro de fundo

        String[] rotulos = {"Out", "Stored"};
        TvStorageMetric[] metricas = {TvStorageMetric.OUT, TvStorageMetric.STORED};
        TvFormat[] formatos = {new TvFormat(1, true, false, "", "", TvUnit.TICK),
            new TvFormat(1, true, false, "", " FE", TvUnit.NONE)};
        for (int i = 0; i < 2; i++) {
            // Rows 12 px apart, at T + 6 and T + 18; labels and values share each row.
            p.add(texto(M + 6, T + 6 + i * 12, 38, 10, rotulos[i], 4));
            p.add(peca(TvPieceType.VALUE, M + 48, T + 6 + i * 12, 82, 10, bateria(bateria, metricas[i]),
                    formatos[i], estilo(i == 0 ? 6 : 5, 9, TvAlign.RIGHT)));
        }
        // A moldura do gráfico, num tom diferente do fundo.
        p.add(forma(M + 6, T + 34, 124, 52, 1));
        // Inset 3 px inside the frame: the 124 × 52 frame at +6, +34 holds a 118 × 46 graph at +9,
        // +37.
        p.add(peca(TvPieceType.GRAPH, M + 9, T + 37, 118, 46, bateria(bateria, TvStorageMetric.STORED),
                TvFormat.DEFAULT, estilo(5, 8, TvAlign.LEFT).withPart(TvPartStyle.DEFAULT.withArea(true))));
        // Peças relativas à origem do componente, todas no grupo 1.
        return new TvComponent(ESTATISTICAS,
                p.stream().map(q -> q.withBox(q.x() - M, q.y() - T, q.width(), q.height()).withGroup(1)).toList());
    }

    /** Uma imagem centrada numa área que cresce pra cima e pra direita, na maior escala
     *  inteira que cabe. */
    static TvLayout arte(TvPixelArt arte, int largura, int altura) {
        TvArea area = TvArea.grown(largura, altura, TvArea.Grow.UP_RIGHT);
        // Largest whole scale fitting both sides, at least 1. A 100 × 60 px area with 16 × 16 art
        // gives min(6, 3) = 3.
        int escala = Math.max(1, Math.min(area.pixelWidth() / arte.width(), area.pixelHeight() / arte.height()));
        TvPiece imagem = new TvPiece(TvPieceType.IMAGE, 0, 0, area.pixelWidth(), area.pixelHeight(), 0,
                "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withAlign(TvAlign.CENTER)
                        .withPart(TvPartStyle.DEFAULT.withImage(Optional.of(arte.id()), escala,
                                TvPartStyle.VAlign.MIDDLE)));
        return TvLayout.of(List.of(imagem), TvTheme.GRAPHITE, TvBackground.DEFAULT, false, List.of(arte));
    }

    private static Optional<TvBinding> bateria(GlobalPos pos, TvStorageMetric metrica) {
        return Optional.of(TvBinding.storage(ResourceType.ENERGY, pos, metrica, Optional.empty()));
    }

    private static TvPiece forma(int x, int y, int w, int h, int papel) {
        return peca(TvPieceType.SHAPE, x, y, w, h, Optional.empty(), TvFormat.DEFAULT,
                new TvStyle(TvColor.theme(3), TvColor.theme(papel), 0, 0, 8, TvAlign.LEFT, true, "", 4, 100,
                        TvFont.MINECRAFT));
    }

    private static TvPiece texto(int x, int y, int w, int h, String texto, int papel) {
        return peca(TvPieceType.TEXT, x, y, w, h, Optional.empty(), TvFormat.DEFAULT,
                estilo(papel, 9, TvAlign.LEFT).withText(texto).withFont(TvFont.MINECRAFT));
    }

    private static TvStyle estilo(int papel, int tamanho, TvAlign alinhamento) {
        return new TvStyle(TvColor.theme(papel), 0, 0, 0, tamanho, alinhamento, true, "");
    }

    private static TvPiece peca(
            TvPieceType tipo, int x, int y, int w, int h, Optional<TvBinding> ligacao, TvFormat formato, TvStyle estilo) {
        return new TvPiece(tipo, x, y, w, h, 0, "", ligacao, formato, estilo);
    }
}
