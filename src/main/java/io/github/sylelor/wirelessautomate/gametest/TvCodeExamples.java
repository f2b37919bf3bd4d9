/*
 * Holds sample TV codes as plain text: fixed constants in the WA-ARTE1 art format and in the
 * WA-TELA1 format (a header line followed by JSON), some of them animated, plus a generator for a
 * larger animated art. nightSky builds its text in one StringBuilder. It writes the header lines,
 * then for each frame a 128×128 grid of characters painted in layers (sky bands and ground, then
 * stars, then moon), appended row by row. Its random source has a fixed seed, so every call
 * returns the same text.
 */
package io.github.sylelor.wirelessautomate.gametest;

import java.util.Random;

/**
 * Códigos de exemplo da TV — texto puro nos formatos WA-ARTE1 e WA-TELA1.
 */
public final class TvCodeExamples {

    /**
     * Private and empty, so the class is used only through its static members.
     */
    private TvCodeExamples() {
    }

    /**
     * Uma arte estática: coração 16×16 com contorno escuro, corpo vermelho e brilho.
     */
    public static final String ART = """
            WA-ARTE1
            nome: Coração
            tamanho: 16x16
            paleta: - 1B1920 7A7366 ECE5D6 8E2A35 C2442A F0603E FFB08A
            # 1 é o contorno, 4 e 5 o vermelho, 6 e 7 o brilho
            ................
            ................
            ...1111..1111...
            ..155551155551..
            .15677555555551.
            .15775555555551.
            .15755555555551.
            .15555555555541.
            ..155555555541..
            ...1555555541...
            ....15555541....
            .....155541.....
            ......1541......
            .......11.......
            ................
            ................
            """;

    /** O mesmo coração animado: dois quadros em loop, o segundo só com o vermelho escuro. */
    public static final String ART_ANIMATED = """
            WA-ARTE1
            nome: Sinal piscando
            tamanho: 16x16
            paleta: - 1B1920 7A7366 ECE5D6 8E2A35 C2442A F0603E FFB08A
            quadros: 2
            velocidade: 4
            modo: loop
            quadro 1:
            ................
            ................
            ...1111..1111...
            ..155551155551..
            .15677555555551.
            .15775555555551.
            .15755555555551.
            .15555555555541.
            ..155555555541..
            ...1555555541...
            ....15555541....
            .....155541.....
            ......1541......
            .......11.......
            ................
            ................
            quadro 2:
            ................
            ................
            ...1111..1111...
            ..144441144441..
            .14444444444441.
            .14444444444441.
            .14444444444441.
            .14444444444441.
            ..144444444441..
            ...1444444441...
            ....14444441....
            .....144441.....
            ......1441......
            .......11.......
            ................
            ................
            """;

    /** Layout JSON com uma imagem animada 8×8 embutida: três quadros em vaivém, ampliada 2×. */
    public static final String LAYOUT_ANIMATED = """
            WA-TELA1
            {
              "area_w": 64,
              "area_h": 32,
              "pieces": [
                {"type": "image", "x": 0, "y": 0, "w": 32, "h": 32,
                 "style": {"image": "pisca", "scale": 2}}
              ],
              "images": [
                {"id": "pisca", "nome": "Pisca", "tamanho": "8x8", "paleta": "- C2442A",
                 "velocidade": 3, "modo": "vaivem",
                 "quadros": [
                   ["........", "..1111..", ".111111.", ".111111.", ".111111.", ".111111.", "..1111..", "........"],
                   ["........", "........", "...11...", "..1111..", "..1111..", "...11...", "........", "........"],
                   ["........", "........", "........", "...11...", "...11...", "........", "........", "........"]
                 ]}
              ]
            }
            """;

    /** Layout JSON mínimo: parede 96×64 com texto, um valor ao vivo e a arte do coração. */
    public static final String LAYOUT = """
            WA-TELA1
            {
              "area_w": 96,
              "area_h": 64,
              "background": {"kind": "solid", "top": "#1B1920"},
              "pieces": [
                {"type": "text", "x": 4, "y": 4, "w": 88, "h": 10,
                 "style": {"text": "Base norte", "color": "tema:texto", "size": 8}},
                {"type": "value", "x": 4, "y": 20, "w": 56, "h": 16,
                 "bind": {"source": "clock", "metric": "time"},
                 "style": {"color": "#FFB08A", "size": 12}},
                {"type": "image", "x": 60, "y": 28, "w": 32, "h": 32,
                 "style": {"image": "coracao", "scale": 2}}
              ],
              "images": [
                {"id": "coracao", "nome": "Coração", "tamanho": "16x16",
                 "paleta": ["-", "1B1920", "7A7366", "ECE5D6", "8E2A35", "C2442A", "F0603E", "FFB08A"],
                 "linhas": [
                   "................",
                   "................",
                   "...1111..1111...",
                   "..155551155551..",
                   ".15677555555551.",
                   ".15775555555551.",
                   ".15755555555551.",
                   ".15555555555541.",
                   "..155555555541..",
                   "...1555555541...",
                   "....15555541....",
                   ".....155541.....",
                   "......1541......",
                   ".......11.......",
                   "................",
                   "................"
                 ]}
              ]
            }
            """;

    /**
     * Cena noturna 128×128, gerada por programa: seis quadros de céu em faixas
     * com estrelas piscando, chão nas últimas linhas e uma lua FIXA no mesmo lugar.
     */
    public static String nightSky() {
        final int side = 128;
        final int frames = 6;
        // Initial capacity: each frame is 128 rows of 128 characters plus a newline, so 6 × 128 ×
        // 129 = 99072, with 400 more for the header and frame labels. The builder still grows if
        // that runs short.
        StringBuilder out = new StringBuilder(frames * side * (side + 1) + 400);
        out.append("WA-ARTE1\nnome: Céu noturno\ntamanho: ").append(side).append("x").append(side).append("\n");
        // Fifteen colors follow the dash, one for each of the characters 1 through f that the grid
        // writes.
        out.append("paleta: - 0B0D1F 141838 1D2452 283170 34408E 4A5AAE 6E7FC8 FFFFFF ")
                .append("FFF2B0 F5D76E D9B04A 9AA6E0 C8D0F5 E86A5A 2A1E3C\n");
        out.append("quadros: ").append(frames).append("\nvelocidade: 6\nmodo: loop\n");
        // The fixed seed 128 makes the star positions, and so the whole output, identical on every
        // call.
        Random rng = new Random(128);
        // Estrelas: posições fixas em 8/9; algumas piscam por quadro ('c').
        int[] stars = new int[300];
        // Star cells are drawn once, before the frame loop, so stars stay in place across all
        // frames and only their character changes. Two draws can hit the same cell; the later
        // index then wins.
        for (int i = 0; i < stars.length; i++) {
            // The bound is 128 × 128 × 3 / 4 = 12288, so cell / 128 is at most 95 and stars only
            // land in rows 0 to 95, well above the ground at 112.
            stars[i] = rng.nextInt(side * side * 3 / 4); // só no céu
        }
        for (int f = 0; f < frames; f++) {
            out.append("quadro ").append(f + 1).append(":\n");
            // A fresh grid for each frame; the sky and ground pass below sets every cell before
            // stars and the moon overwrite some of them.
            char[][] g = new char[side][side];
            // Céu: faixas horizontais em degradê; a partir da linha 112, o chão.
            for (int y = 0; y < side; y++) {
                // Bands are 20 rows tall: rows 0–19 give band 0, and rows 100–127 stay at band 5
                // because of the cap.
                int band = Math.min(5, y / 20); // cor 1..6, com pontilhado até 7
                boolean dither = (y % 20) >= 16;
                for (int x = 0; x < side; x++) {
                    // In the last four rows of each band (y % 20 from 16 to 19), every other cell
                    // shifts up one shade in a checkerboard. For example, y=17, x=1 is band 0 and
                    // (1+17) is even, so c = 2 and '2' is written.
                    int c = 1 + band + (dither && (x + y) % 2 == 0 ? 1 : 0);
                    // Rows 112 and below take a ground pattern from (x*7)%13: x=0 gives 0 so 'f',
                    // x=1 gives 7 so '1', x=2 gives 1 so 'f'. Other rows write c as a hex digit.
                    g[y][x] = y >= 112 ? (((x * 7) % 13 < 6) ? 'f' : '1') : Character.forDigit(c, 16);
                }
            }
            for (int i = 0; i < stars.length; i++) {
                int cell = stars[i];
                int x = cell % side, y = cell / side;
                // A star is bright in frame f when i+f is a multiple of 23, so each frame lights a
                // different subset. Star 23 is 'c' in the first frame (f=0) and '8' elsewhere,
                // since 23 % 5 = 3.
                boolean bright = ((i + f) % 23 == 0);
                // Stars that are not bright keep a steady character: every fifth index gets '9',
                // the rest get '8'.
                g[y][x] = bright ? 'c' : (i % 5 == 0 ? '9' : '8');
            }
            // Lua FIXA: disco 20×20 no canto superior direito, anel de brilho.
            for (int y = 14; y < 34; y++) {
                for (int x = 90; x < 110; x++) {
                    // The center (100,24) sits in the 20×20 box x 90–109, y 14–33. The moon is
                    // drawn after the stars, so it covers any star inside its disc.
                    int dx = x - 100, dy = y - 24;
                    int d = dx * dx + dy * dy;
                    // d ≤ 90 keeps cells within about 9.5 of the center: dx=9, dy=3 gives 90 and
                    // is inside, while dx=-10, dy=0 gives 100 and is outside.
                    if (d <= 90) {
                        // Distances from 61 to 90 form the 'b' rim; for example, dx=8, dy=0 gives
                        // 64. Inside the rim, cells where dx+dy is a multiple of 5 get 'a'
                        // (negative sums included, since Java's % gives 0 for them), and the rest
                        // get '9'.
                        g[y][x] = d > 60 ? 'b' : ((dx + dy) % 5 == 0 ? 'a' : '9');
                    }
                }
            }
            // Rows are written top to bottom, each as its 128 characters plus a newline, right
            // after the frame's "quadro N:" line.
            for (char[] row : g) {
                out.append(row).append('\n');
            }
        }
        // The text ends with the newline of the last frame's final row.
        return out.toString();
    }
}
