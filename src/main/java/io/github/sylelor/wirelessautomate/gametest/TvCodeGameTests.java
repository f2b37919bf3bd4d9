/*
 * Round-trip tests for the signal-screen share codes of TvCodes. Codes come in two forms: a
 * compressed one whose header ends in a colon, and a readable one whose header ends in a newline,
 * for whole layouts and for single pixel arts. Each test builds a value with the helpers below,
 * writes it with TvCodes.layout, art, layoutText or artText, and reads it back with readLayout or
 * readArt. It then checks either equality with the original or the error key and arguments of the
 * returned Read. nbt() turns a tag into raw bytes, so a test can build a compressed code by hand
 * through TvCodeText.encode, and code lengths plus one readable example also go to the mod log.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvCodeText;
import io.github.sylelor.wirelessautomate.tv.TvCodes;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLayouts;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRuleOp;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Códigos da Tela de Sinal: comprimidos e legíveis, de layout e de arte,
 * com NBT de verdade, e o tamanho do código de um layout típico e no teto
 * de pixels.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvCodeGameTests {
    /**
     * Only static members; the class is never instantiated.
     */
    private TvCodeGameTests() {
    }

    /**
     * Builds a square test art of side×side palette indexes from a seeded Random, so the pixels
     * repeat for the same seed while the UUID is new on every call. Palette slot 0 keeps its
     * default 0 and slots 1 to 15 get 0xFF000000 | i*0x111111, so slot 1 is 0xFF111111 and slot 15
     * is 0xFFFFFFFF.
     */
    private static TvPixelArt art(String name, int side, long seed) {
        int[] palette = new int[16];
        for (int i = 1; i < 16; i++) {
            palette[i] = 0xFF000000 | (i * 0x111111);
        }
        // One byte per pixel: a 128-side art has 16384 of them, each set below to an index from 0
        // to 15, which always fits in a signed byte.
        byte[] pixels = new byte[side * side];
        Random random = new Random(seed);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) random.nextInt(16);
        }
        return new TvPixelArt(UUID.randomUUID(), name, side, side, palette, pixels);
    }

    /** Uma Imagem 32x32 da arte, na posição x. */
    private static TvPiece image(UUID art, int x) {
        // A piece at (x, 0), 32 wide and 32 tall, whose style part points at the art's UUID. Only
        // that UUID ties the piece to an entry of a layout's art list. The same helper places the
        // eight pieces of the pixel-ceiling test.
        return new TvPiece(TvPieceType.IMAGE, x, 0, 32, 32, 0, "", Optional.empty(),
                TvFormat.DEFAULT, TvStyle.DEFAULT.withPart(
                        TvPartStyle.DEFAULT.withImage(Optional.of(art), 2, TvPartStyle.VAlign.MIDDLE)));
    }

    /** Layout com uma arte, comprimido: o código volta igual, com a área e o tema. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutComArteEAreaVoltaIgual(GameTestHelper helper) {
        // A 16x16 art with seed 1, listed in the layout's art list and shown by one Image piece at
        // x=4.
        TvPixelArt logo = art("Logo", 16, 1);
        TvLayout layout = TvLayout.of(List.of(image(logo.id(), 4)), TvTheme.DEFAULT, TvBackground.DEFAULT,
                true, List.of(logo));

        // The last argument is the keepTheme flag that is read back below, and 128x64 is the area
        // stored in the code.
        String code = TvCodes.layout(layout, 128, 64, false);
        // The compressed form starts with the header plus a colon; the readable forms, tested
        // further down, start with the header plus a newline instead.
        helper.assertTrue(code != null && code.startsWith("WA-TELA1:"), "sem código");
        // Tudo de fora que cola junto some: quebras e espaços não estragam o código.
        TvCodes.Layout read = TvCodes.readLayout("\n  " + code + "  \n").value();
        // value() is null whenever the read failed, so this guard comes before any field is used.
        helper.assertTrue(read != null, "o código não leu");
        // Record equality over the whole layout, pieces and art list included, so the compressed
        // form carries the art's UUID as well.
        helper.assertTrue(read.layout().equals(layout), "o layout mudou: " + read.layout());
        // Width, height and the false keepTheme flag come back exactly as they were passed to
        // TvCodes.layout. With that area, needsScale is false for a 128x64 screen and true for
        // 64x64, whose width is below 128.
        helper.assertTrue(read.width() == 128 && read.height() == 64 && !read.keepTheme(),
                "área " + read);
        // Só pede escala quando a tela é menor que a área do código.
        helper.assertTrue(!read.needsScale(128, 64) && read.needsScale(64, 64), "escala");

        // O código salvo com keepTheme lê de volta com keepTheme.
        TvCodes.Layout mine = TvCodes.readLayout(TvCodes.layout(layout, 128, 64, true)).value();
        // The same layout written with keepTheme true; only the flag differs from the first code.
        helper.assertTrue(mine != null && mine.keepTheme(), "o layout salvo não fica com o tema de quem cola");
        helper.succeed();
    }

    /** Arte pura: o código volta igual e não confunde com layout, e lixo não lê. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void arteVoltaIgualELixoNaoLe(GameTestHelper helper) {
        // A 128x128 art with seed 2, which gives 16384 pixels.
        TvPixelArt logo = art("Logo", 128, 2);
        String code = TvCodes.art(logo);
        helper.assertTrue(code != null && code.startsWith("WA-ARTE1:"), "sem código");
        // Full equals, UUID included, for the compressed art form; the readable-art test below
        // compares content only.
        helper.assertTrue(logo.equals(TvCodes.readArt(code).value()), "a arte mudou");
        // Um código de um tipo não lê como o outro.
        helper.assertTrue(TvCodes.readLayout(code).value() == null, "um código de arte não é de layout");
        // A code for the empty layout on a 32x32 area, used here only as input of the wrong kind
        // for readArt.
        helper.assertTrue(TvCodes.readArt(TvCodes.layout(TvLayout.EMPTY, 32, 32, false)).value() == null,
                "um código de layout não é de arte");
        // Both a string with no header and a null input give a Read whose value is null, instead
        // of throwing.
        helper.assertTrue(TvCodes.readLayout("lixo").value() == null && TvCodes.readArt(null).value() == null,
                "lixo leu");

        // NBT que não é composto não lê, mesmo decodificando.
        String notArt = TvCodeText.encode("WA-ARTE1:", new byte[]{8, 0, 0, 0, 0});
        // The payload decodes, but the tag read from it is not a compound, and readArt must still
        // return no value.
        helper.assertTrue(TvCodes.readArt(notArt).value() == null, "NBT que não é composto leu");
        // Uma arte que o CODEC recusa também não lê.
        CompoundTag broken = (CompoundTag) TvPixelArt.CODEC.encodeStart(NbtOps.INSTANCE, logo).getOrThrow();
        broken.putInt("w", 200); // a largura não bate com os pixels
        // The bytes from nbt() go through the same TvCodeText.encode step as above, so the changed
        // width field is the only difference from a good code.
        helper.assertTrue(TvCodes.readArt(TvCodeText.encode("WA-ARTE1:", nbt(broken))).value() == null,
                "arte inválida leu");
        helper.succeed();
    }

    /**
     * Quanto cola no chat: o código de um layout típico e o do teto de pixels
     * (oito artes de 128x128). As contas saem no log.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void tamanhoDoCodigoTipicoENoTeto(GameTestHelper helper) {
        // Um layout típico sobre uma tela crescida.
        TvArea area = TvArea.grown(4, 2, TvArea.Grow.UP_RIGHT);
        // An ENERGY layout from TvLayouts.build over the grown area, with a fresh UUID and three
        // resource types; key -> key hands each key back unchanged.
        TvLayout typical = TvLayout.of(TvLayouts.build(TvLayouts.Kind.ENERGY, area,
                key -> key, UUID.randomUUID(), null, List.of(ResourceType.ITEM,
                        ResourceType.FLUID, ResourceType.ENERGY)));
        // The area written into the code is the grown area's own pixel width and height.
        String small = TvCodes.layout(typical, area.pixelWidth(), area.pixelHeight(), false);

        // O teto de pixels: oito artes de 128x128 com ruído.
        List<TvPixelArt> arts = new ArrayList<>();
        // Eight pieces side by side: piece i sits at x = i*32, from 0 to 224, and each one points
        // at its own art.
        List<TvPiece> pieces = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Seeds 10 to 17 give eight different 128x128 arts. Random indexes compress poorly,
            // which keeps this code large.
            TvPixelArt art = art("Ruído " + i, 128, 10 + i);
            arts.add(art);
            pieces.add(image(art.id(), i * 32));
        }
        TvLayout full = TvLayout.of(pieces, TvTheme.DEFAULT, TvBackground.DEFAULT, false, arts);
        // imagePixels must total 8 × 128 × 128 = 131072 for these eight arts.
        helper.assertTrue(full.imagePixels() == 8 * 128 * 128, "pixels " + full.imagePixels());
        // A 1024x1024 area, written without keepTheme.
        String big = TvCodes.layout(full, 1024, 1024, false);

        // Both codes are checked for null before their lengths are used.
        helper.assertTrue(small != null && big != null, "sem código");
        // The ceiling code must stay within 524288 characters, and it must also read back equal to
        // the original layout.
        helper.assertTrue(big.length() <= 524288,
                "o código no teto passa do texto: " + big.length());
        // O código no teto também lê de volta igual.
        helper.assertTrue(full.equals(TvCodes.readLayout(big).value().layout()),
                "o layout no teto mudou");

        // Logs the two code lengths next to TvLayoutPayload.encodedSize for the same full layout,
        // giving the NBT byte count beside the character count.
        WirelessAutomate.LOGGER.info(
                "Tela de Sinal: código de um layout típico {} caracteres; no teto de pixels {} "
                        + "caracteres ({} bytes de NBT)", small.length(), big.length(),
                TvLayoutPayload.encodedSize(full));
        helper.succeed();
    }

    /** A arte legível volta igual, também passando pela comprimida. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void arteLegivelVoltaIgualAComprimida(GameTestHelper helper) {
        // A 24x24 art with seed 3, written in both languages of the readable form.
        TvPixelArt logo = art("Logo", 24, 3);
        for (boolean english : new boolean[]{false, true}) {
            // The second argument of artText selects English: the size line reads 'size:' in
            // English and 'tamanho:' otherwise.
            String text = TvCodes.artText(logo, english);
            // Checks that the first line is the bare header followed by a newline. The failure
            // message shows only the first three lines of the text.
            helper.assertTrue(text.startsWith("WA-ARTE1\n")
                    && text.contains(english ? "size: 24x24" : "tamanho: 24x24"),
                    "cabeçalho " + text.lines().limit(3).toList());
            TvPixelArt read = TvCodes.readArt(text).value();
            // sameContent ignores the UUID and compares name, size, palette and pixels, so the
            // readable form is checked on content only.
            helper.assertTrue(read != null && sameContent(read, logo), "a arte legível mudou");
            // Do legível para o comprimido e de volta: o mesmo conteúdo.
            TvPixelArt back = TvCodes.readArt(TvCodes.art(read)).value();
            // The readable text is read, then compressed and read again, and it must still hold
            // the original content.
            helper.assertTrue(back != null && sameContent(back, logo), "a comprimida da legível mudou");
        }

        // O exemplo legível lê pixel a pixel.
        TvPixelArt example = TvCodes.readArt(
                "WA-ARTE1\n"
                        + "nome: Coração\n"
                        + "tamanho: 16x16\n"
                        + "paleta: - 1B1920 7A7366 ECE5D6 8E2A35 C2442A F0603E FFB08A\n"
                        + "# 1 é o contorno, 4 e 5 o vermelho, 6 e 7 o brilho\n"
                        + "................\n"
                        + "................\n"
                        + "...1111..1111...\n"
                        + "..155551155551..\n"
                        + ".15677555555551.\n"
                        + ".15775555555551.\n"
                        + ".15755555555551.\n"
                        + ".15555555555541.\n"
                        + "..155555555541..\n"
                        + "...1555555541...\n"
                        + "....15555541....\n"
                        + ".....155541.....\n"
                        + "......1541......\n"
                        + ".......11.......\n"
                        + "................\n"
                        + "................\n").value();
        // Palette entries count from the '-' at index 0, so the eighth entry FFB08A is index 7 and
        // reads as opaque 0xFFFFB08A. pixel(2, 4) is column 2 of the fifth row,
        // '.15677555555551.', whose character there is '5'.
        helper.assertTrue(example != null && example.name().equals("Coração") && example.width() == 16
                        && example.pixel(2, 4) == 5 && example.palette()[7] == 0xFFFFB08A,
                "o exemplo não leu");

        // Uma fileira curta dá erro com o número da linha.
        TvCodes.Read<TvPixelArt> bad = TvCodes.readArt(
                ("WA-ARTE1\nnome: Coração\ntamanho: 16x16\npaleta: - 1B1920 7A7366 ECE5D6 8E2A35 C2442A F0603E FFB08A\n"
                        + "# 1 é o contorno, 4 e 5 o vermelho, 6 e 7 o brilho\n"
                        + "................\n................\n...1111..1111...\n..155551155551..\n.15677555555551.\n"
                        + ".15775555555551.\n.15755555555551.\n.15555555555541.\n"
                        + "..155555555541..\n...1555555541...\n....15555541....\n"
                        + ".....155541.....\n......1541......\n.......11.......\n................\n"
                        + "................\n")
                        .replace("..155551155551..", "..15555115551.."));
        helper.assertTrue("code.art.row".equals(bad.error()) && Integer.valueOf(9).equals(bad.args()[0]),
                "erro " + bad.error() + " " + java.util.List.of(bad.args()));
        helper.succeed();
    }

    /** O layout legível lê cores, arte e ligações, e o erro diz o que não leu. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutLegivelComCoresArteELigacoes(GameTestHelper helper) {
        // A readable layout: the header line, then one JSON object with the area, a background,
        // the pieces and an images list. Its arts are given by palette and rows, as in the
        // readable art form.
        TvCodes.Layout read = TvCodes.readLayout(
                "WA-TELA1\n"
                        + "{\n"
                        + "  \"area_w\": 96,\n"
                        + "  \"area_h\": 64,\n"
                        + "  \"background\": {\"kind\": \"solid\", \"top\": \"#1B1920\"},\n"
                        + "  \"pieces\": [\n"
                        + "    {\"type\": \"text\", \"x\": 4, \"y\": 4, \"w\": 88, \"h\": 10,\n"
                        + "     \"style\": {\"text\": \"Base norte\", \"color\": \"tema:texto\", \"size\": 8}},\n"
                        + "    {\"type\": \"value\", \"x\": 4, \"y\": 20, \"w\": 56, \"h\": 16,\n"
                        + "     \"bind\": {\"source\": \"clock\", \"metric\": \"time\"},\n"
                        + "     \"style\": {\"color\": \"#FFB08A\", \"size\": 12}},\n"
                        + "    {\"type\": \"image\", \"x\": 60, \"y\": 28, \"w\": 32, \"h\": 32,\n"
                        + "     \"style\": {\"image\": \"coracao\", \"scale\": 2}}\n"
                        + "  ],\n"
                        + "  \"images\": [\n"
                        + "    {\"id\": \"coracao\", \"nome\": \"Coração\", \"tamanho\": \"16x16\",\n"
                        + "     \"paleta\": [\"-\", \"1B1920\", \"7A7366\", \"ECE5D6\", \"8E2A35\", \"C2442A\", \"F0603E\", \"FFB08A\"],\n"
                        + "     \"linhas\": [\n"
                        + "       \"................\",\n"
                        + "       \"................\",\n"
                        + "       \"...1111..1111...\",\n"
                        + "       \"..155551155551..\",\n"
                        + "       \".15677555555551.\",\n"
                        + "       \".15775555555551.\",\n"
                        + "       \".15755555555551.\",\n"
                        + "       \".15555555555541.\",\n"
                        + "       \"..155555555541..\",\n"
                        + "       \"...1555555541...\",\n"
                        + "       \"....15555541....\",\n"
                        + "       \".....155541.....\",\n"
                        + "       \"......1541......\",\n"
                        + "       \".......11.......\",\n"
                        + "       \"................\",\n"
                        + "       \"................\"\n"
                        + "     ]}\n"
                        + "  ]\n"
                        + "}\n").value();
        // area_w and area_h become the width and height of the result.
        helper.assertTrue(read != null && read.width() == 96 && read.height() == 64,
                "o exemplo não leu");
        TvLayout layout = read.layout();
        // Pieces keep their JSON order, which the indexes below rely on: 0 is the text, 1 the
        // value and 2 the image.
        helper.assertTrue(layout.pieces().size() == 3 && layout.images().size() == 1,
                "peças " + layout.pieces());
        TvPixelArt heart = layout.images().get(0);
        TvPiece text = layout.pieces().get(0);
        TvPiece value = layout.pieces().get(1);
        TvPiece image = layout.pieces().get(2);
        // The color 'tema:texto' reads as the theme reference TvColor.theme(3), compared as an
        // int.
        helper.assertTrue(text.style().text().equals("Base norte")
                        && text.style().color() == TvColor.theme(3),
                "texto " + text.style());
        // The six-digit '#FFB08A' reads as opaque 0xFFFFB08A, and the source 'clock' becomes
        // TvBinding.Source.CLOCK.
        helper.assertTrue(value.style().color() == 0xFFFFB08A
                        && value.binding().isPresent()
                        && value.binding().get().source() == TvBinding.Source.CLOCK,
                "valor " + value);
        // The JSON label 'coracao' is resolved to the UUID of the art read from the images list.
        // The piece stores that UUID, not the label.
        helper.assertTrue(image.style().part().image().orElseThrow().equals(heart.id())
                        && heart.name().equals("Coração"),
                "a Imagem não aponta a arte");
        // The background kind 'solid' with top '#1B1920' reads as SOLID and 0xFF1B1920.
        helper.assertTrue(layout.background().kind() == TvBackground.Kind.SOLID
                        && layout.background().top() == 0xFF1B1920,
                "fundo " + layout.background());
        // prunedImages must leave the layout unchanged here, since the one art is in use by the
        // image piece.
        helper.assertTrue(layout.prunedImages().equals(layout), "a arte não vale para a Imagem");

        // Uma ligação que não lê sai, e a contagem diz quantas saíram.
        String broken = ("WA-TELA1\n{\n  \"area_w\": 96,\n  \"area_h\": 64,\n  \"background\": {\"kind\": \"solid\", \"top\": \"#1B1920\"},\n"
                        + "  \"pieces\": [\n"
                        + "    {\"type\": \"text\", \"x\": 4, \"y\": 4, \"w\": 88, \"h\": 10,\n"
                        + "     \"style\": {\"text\": \"Base norte\", \"color\": \"tema:texto\", \"size\": 8}},\n"
                        + "    {\"type\": \"value\", \"x\": 4, \"y\": 20, \"w\": 56, \"h\": 16,\n"
                        + "     \"bind\": {\"source\": \"clock\", \"metric\": \"time\"},\n"
                        + "     \"style\": {\"color\": \"#FFB08A\", \"size\": 12}},\n"
                        + "    {\"type\": \"image\", \"x\": 60, \"y\": 28, \"w\": 32, \"h\": 32,\n"
                        + "     \"style\": {\"image\": \"coracao\", \"scale\": 2}}\n"
                        + "  ],\n"
                        + "  \"images\": [\n"
                        + "    {\"id\": \"coracao\", \"nome\": \"Coração\", \"tamanho\": \"16x16\",\n"
                        + "     \"paleta\": [\"-\", \"1B1920\", \"7A7366\", \"ECE5D6\", \"8E2A35\", \"C2442A\", \"F0603E\", \"FFB08A\"],\n"
                        + "     \"linhas\": [\n"
                        + "       \"................\",\n"
                        + "       \"................\",\n"
                        + "       \"...1111..1111...\",\n"
                        + "       \"..155551155551..\",\n"
                        + "       \".15677555555551.\",\n"
                        + "       \".15775555555551.\",\n"
                        + "       \".15755555555551.\",\n"
                        + "       \".15555555555541.\",\n"
                        + "       \"..155555555541..\",\n"
                        + "       \"...1555555541...\",\n"
                        + "       \"....15555541....\",\n"
                        + "       \".....155541.....\",\n"
                        + "       \"......1541......\",\n"
                        + "       \".......11.......\",\n"
                        + "       \"................\",\n"
                        + "       \"................\"\n"
                        + "     ]}\n"
                        + "  ]\n"
                        + "}\n").replace("\"metric\": \"time\"", "\"metric\": \"semana\"");
        // The same text with the unknown metric 'semana'. A bad color or piece type, tested below,
        // fails the whole read; a bad binding here is only dropped and counted in dropped().
        TvCodes.Layout dropped = TvCodes.readLayout(broken).value();
        // All three pieces remain; only the value piece, at index 1, loses its binding.
        helper.assertTrue(dropped != null && dropped.dropped() == 1
                        && dropped.layout().pieces().size() == 3
                        && dropped.layout().pieces().get(1).binding().isEmpty(),
                "a ligação que não lê não saiu");

        // Uma ligação de rede que não existe mais sai do mesmo jeito.
        UUID network = UUID.randomUUID();
        // A copy of the read layout in which the text piece gets a NETWORK binding to a random
        // network, while the value and image pieces are unchanged.
        TvLayout bound = layout.withPieces(List.of(
                text.withBinding(Optional.of(new TvBinding(network, ResourceType.ITEM, TvMetric.STORED))),
                value, image));
        // The predicate says which bindings to keep. It is false only for NETWORK sources, so the
        // text piece's binding goes and the CLOCK binding stays.
        TvCodes.Pruned pruned = TvCodes.withoutBindings(bound,
                binding -> binding.source() != TvBinding.Source.NETWORK);
        // removed() counts the bindings that were taken out, one here. The next reads reuse the
        // example text with a single edit each and check only the error key.
        helper.assertTrue(pruned.removed() == 1 && pruned.layout().pieces().get(0).binding().isEmpty()
                        && pruned.layout().pieces().get(1).binding().isPresent(),
                "a rede inexistente não saiu");

        // Cor ruim no legível é erro de cor.
        helper.assertTrue("code.layout.color".equals(TvCodes.readLayout(
                        ("WA-TELA1\n{\n  \"area_w\": 96,\n  \"area_h\": 64,\n  \"background\": {\"kind\": \"solid\", \"top\": \"#1B1920\"},\n"
                                + "  \"pieces\": [\n"
                                + "    {\"type\": \"text\", \"x\": 4, \"y\": 4, \"w\": 88, \"h\": 10,\n"
                                + "     \"style\": {\"text\": \"Base norte\", \"color\": \"tema:texto\", \"size\": 8}},\n"
                                + "    {\"type\": \"value\", \"x\": 4, \"y\": 20, \"w\": 56, \"h\": 16,\n"
                                + "     \"bind\": {\"source\": \"clock\", \"metric\": \"time\"},\n"
                                + "     \"style\": {\"color\": \"#FFB08A\", \"size\": 12}},\n"
                                + "    {\"type\": \"image\", \"x\": 60, \"y\": 28, \"w\": 32, \"h\": 32,\n"
                                + "     \"style\": {\"image\": \"coracao\", \"scale\": 2}}\n"
                                + "  ],\n"
                                + "  \"images\": [\n"
                                + "    {\"id\": \"coracao\", \"nome\": \"Coração\", \"tamanho\": \"16x16\",\n"
                                + "     \"paleta\": [\"-\", \"1B1920\", \"7A7366\", \"ECE5D6\", \"8E2A35\", \"C2442A\", \"F0603E\", \"FFB08A\"],\n"
                                + "     \"linhas\": [\n"
                                + "       \"................\",\n"
                                + "       \"................\",\n"
                                + "       \"...1111..1111...\",\n"
                                + "       \"..155551155551..\",\n"
                                + "       \".15677555555551.\",\n"
                                + "       \".15775555555551.\",\n"
                                + "       \".15755555555551.\",\n"
                                + "       \".15555555555541.\",\n"
                                + "       \"..155555555541..\",\n"
                                + "       \"...1555555541...\",\n"
                                + "       \"....15555541....\",\n"
                                + "       \".....155541.....\",\n"
                                + "       \"......1541......\",\n"
                                + "       \".......11.......\",\n"
                                + "       \"................\",\n"
                                + "       \"................\"\n"
                                + "     ]}\n"
                                + "  ]\n"
                                + "}\n").replace("tema:texto", "tema:roxo")).error()),
                "cor ruim leu");
        // Peça de tipo desconhecido é erro de peça.
        helper.assertTrue("code.layout.piece".equals(TvCodes.readLayout(
                        ("WA-TELA1\n{\n  \"area_w\": 96,\n  \"area_h\": 64,\n  \"background\": {\"kind\": \"solid\", \"top\": \"#1B1920\"},\n"
                                + "  \"pieces\": [\n"
                                + "    {\"type\": \"text\", \"x\": 4, \"y\": 4, \"w\": 88, \"h\": 10,\n"
                                + "     \"style\": {\"text\": \"Base norte\", \"color\": \"tema:texto\", \"size\": 8}},\n"
                                + "    {\"type\": \"value\", \"x\": 4, \"y\": 20, \"w\": 56, \"h\": 16,\n"
                                + "     \"bind\": {\"source\": \"clock\", \"metric\": \"time\"},\n"
                                + "     \"style\": {\"color\": \"#FFB08A\", \"size\": 12}},\n"
                                + "    {\"type\": \"image\", \"x\": 60, \"y\": 28, \"w\": 32, \"h\": 32,\n"
                                + "     \"style\": {\"image\": \"coracao\", \"scale\": 2}}\n"
                                + "  ],\n"
                                + "  \"images\": [\n"
                                + "    {\"id\": \"coracao\", \"nome\": \"Coração\", \"tamanho\": \"16x16\",\n"
                                + "     \"paleta\": [\"-\", \"1B1920\", \"7A7366\", \"ECE5D6\", \"8E2A35\", \"C2442A\", \"F0603E\", \"FFB08A\"],\n"
                                + "     \"linhas\": [\n"
                                + "       \"................\",\n"
                                + "       \"................\",\n"
                                + "       \"...1111..1111...\",\n"
                                + "       \"..155551155551..\",\n"
                                + "       \".15677555555551.\",\n"
                                + "       \".15775555555551.\",\n"
                                + "       \".15755555555551.\",\n"
                                + "       \".15555555555541.\",\n"
                                + "       \"..155555555541..\",\n"
                                + "       \"...1555555541...\",\n"
                                + "       \"....15555541....\",\n"
                                + "       \".....155541.....\",\n"
                                + "       \"......1541......\",\n"
                                + "       \".......11.......\",\n"
                                + "       \"................\",\n"
                                + "       \"................\"\n"
                                + "     ]}\n"
                                + "  ]\n"
                                + "}\n").replace("\"type\": \"value\"", "\"type\": \"radio\"")).error()),
                "peça ruim leu");
        // JSON quebrado não lê, e o erro é de JSON.
        TvCodes.Read<TvCodes.Layout> json = TvCodes.readLayout(
                "WA-TELA1\n{\n  \"area_w\": 96,\n  \"area_h\": 64 \"x\"\n  \"background\": {\"kind\": \"solid\", \"top\": \"#1B1920\"},\n"
                        + "  \"pieces\": [\n"
                        + "    {\"type\": \"text\", \"x\": 4, \"y\": 4, \"w\": 88, \"h\": 10,\n"
                        + "     \"style\": {\"text\": \"Base norte\", \"color\": \"tema:texto\", \"size\": 8}},\n"
                        + "    {\"type\": \"value\", \"x\": 4, \"y\": 20, \"w\": 56, \"h\": 16,\n"
                        + "     \"bind\": {\"source\": \"clock\", \"metric\": \"time\"},\n"
                        + "     \"style\": {\"color\": \"#FFB08A\", \"size\": 12}},\n"
                        + "    {\"type\": \"image\", \"x\": 60, \"y\": 28, \"w\": 32, \"h\": 32,\n"
                        + "     \"style\": {\"image\": \"coracao\", \"scale\": 2}}\n"
                        + "  ],\n"
                        + "  \"images\": [\n"
                        + "    {\"id\": \"coracao\", \"nome\": \"Coração\", \"tamanho\": \"16x16\",\n"
                        + "     \"paleta\": [\"-\", \"1B1920\", \"7A7366\", \"ECE5D6\", \"8E2A35\", \"C2442A\", \"F0603E\", \"FFB08A\"],\n"
                        + "     \"linhas\": [\n"
                        + "       \"................\",\n"
                        + "       \"................\",\n"
                        + "       \"...1111..1111...\",\n"
                        + "       \"..155551155551..\",\n"
                        + "       \".15677555555551.\",\n"
                        + "       \".15775555555551.\",\n"
                        + "       \".15755555555551.\",\n"
                        + "       \".15555555555541.\",\n"
                        + "       \"..155555555541..\",\n"
                        + "       \"...1555555541...\",\n"
                        + "       \"....15555541....\",\n"
                        + "       \".....155541.....\",\n"
                        + "       \"......1541......\",\n"
                        + "       \".......11.......\",\n"
                        + "       \"................\",\n"
                        + "       \"................\"\n"
                        + "     ]}\n"
                        + "  ]\n"
                        + "}\n");
        // The missing comma and the stray "x" after area_h break the JSON itself, and the read
        // reports the JSON key rather than a field error.
        helper.assertTrue("code.layout.json".equals(json.error()),
                "JSON ruim leu: " + json.error());
        helper.succeed();
    }

    /**
     * Tema incompleto é completado pelo Grafite, papel de cor no tema não lê,
     * e o erro de uma arte no JSON diz qual arte.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void temaIncompletoPapelNoTemaEErroDaArteNoJson(GameTestHelper helper) {
        // Um tema com nome e uma cor: o resto vem do Grafite.
        TvCodes.Layout partial = TvCodes.readLayout(
                "WA-TELA1\n{\"area_w\": 96, \"area_h\": 64, \"theme\": {\"name\": \"Meu\", "
                        + "\"bg\": \"#101010\"}}").value();
        // Only name and bg are given: bg reads as 0xFF101010, while card and low take the values
        // of TvTheme.GRAPHITE.
        helper.assertTrue(partial != null
                        && partial.layout().theme().bg() == 0xFF101010
                        && partial.layout().theme().card() == TvTheme.GRAPHITE.card()
                        && partial.layout().theme().low() == TvTheme.GRAPHITE.low(),
                "o tema incompleto não foi completado pelo Grafite");

        // Papel de cor no tema não lê.
        TvCodes.Read<TvCodes.Layout> role = TvCodes.readLayout(
                "WA-TELA1\n{\"theme\": {\"name\": \"x\", \"bg\": \"tema:texto\"}}");
        // A theme color written as a theme role fails the read with its own key,
        // code.layout.theme_role, not the general color key.
        helper.assertTrue("code.layout.theme_role".equals(role.error()),
                "papel no tema leu: " + role.error());

        // A cor ruim diz a arte e a cor.
        String rows = "\"........\", ".repeat(7);
        // rows holds seven 8-dot rows, each with a trailing comma and space, and one more row
        // closes the list, giving the 8 rows of an 8x8 art. Only the second palette entry is
        // wrong.
        TvCodes.Read<TvCodes.Layout> color = TvCodes.readLayout(
                "WA-TELA1\n{\"images\": [{\"nome\": \"Logo\", \"tamanho\": \"8x8\", "
                        + "\"paleta\": [\"-\", \"GG1920\"], \"linhas\": [" + rows + "\"........\"]}]}");
        // The first argument is the art's name and the second is the palette entry that failed,
        // exactly as it was written.
        helper.assertTrue("code.layout.art.color".equals(color.error())
                        && "Logo".equals(color.args()[0]) && "GG1920".equals(color.args()[1]),
                "o erro da cor não diz a arte: " + color.error());

        // A fileira curta diz a arte (sem nome, pela ordem) e a fileira.
        TvCodes.Read<TvCodes.Layout> row = TvCodes.readLayout(
                "WA-TELA1\n{\"images\": [{\"tamanho\": \"8x8\", \"linhas\": "
                        + "[\"........\", \"........\", \".......\", " + rows + "]}]}");
        // This art has no name, so it is named by its position as '#1', counted from 1. The
        // reported row is 3, the 7-character one, counted within the rows list rather than as a
        // text line. The list holds ten rows for a height of 8, yet the error still names row 3.
        helper.assertTrue("code.layout.art.row".equals(row.error())
                        && "#1".equals(row.args()[0]) && Integer.valueOf(3).equals(row.args()[1]),
                "o erro da fileira não diz a arte e a fileira: " + row.error()
                        + " " + java.util.Arrays.toString(row.args()));
        helper.succeed();
    }

    /**
     * Writes a layout as readable text in both languages and reads it back equal. The layout
     * covers a rule with a theme color and a translucent direct color, text with quotes and
     * color-like words, a changed theme slot and an image art. The test then logs a readable
     * example after one read and rewrite.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutLegivelDeIdaEVolta(GameTestHelper helper) {
        // A 16x16 art with seed 4, shown by the image piece at x=40.
        TvPixelArt logo = art("Logo", 16, 4);
        // Uma regra com cor de tema e uma cor direta com transparência.
        TvRule rule = new TvRule(TvRuleOp.LT, 10, Optional.empty(), Optional.of(TvColor.theme(6)),
                Optional.of(0x80FF0000), true, false);
        // The text holds quotes and the strings '#FF0000' and 'tema:texto'. The round trip shows
        // they stay plain text and are not read as colors.
        TvPiece text = new TvPiece(TvPieceType.TEXT, 2, 2, 40, 10, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withText("Olá \"#FF0000\" tema:texto")).withRules(List.of(rule));
        // Theme slot 5 is set to 0xFF00FF00, so the theme differs from TvTheme.DEFAULT and has to
        // travel in the code.
        TvLayout layout = TvLayout.of(List.of(text, image(logo.id(), 40)),
                TvTheme.DEFAULT.withColor(5, 0xFF00FF00), TvBackground.DEFAULT, true, List.of(logo));

        for (boolean english : new boolean[]{false, true}) {
            // Same area and flag order as TvCodes.layout, plus the language flag last.
            String code = TvCodes.layoutText(layout, 96, 64, false, english);
            TvCodes.Layout read = TvCodes.readLayout(code).value();
            // The whole layout must compare equal after the readable round trip, the art's UUID
            // included.
            helper.assertTrue(read != null && read.layout().equals(layout),
                    "o layout legível mudou:\n" + code);
            // Colors with an alpha are written with the alpha last: the rule's 0x80FF0000 appears
            // as #FF000080. A theme role must also appear by its name in the chosen language.
            helper.assertTrue(code.contains(english ? "theme:low" : "tema:baixa")
                    && code.contains("#FF000080"), "as cores não saíram por nome");
        }

        // O exemplo legível, lido e escrito de volta, vai para o log.
        WirelessAutomate.LOGGER.info("Tela de Sinal: layout legível de exemplo:\n{}",
                TvCodes.layoutText(TvCodes.readLayout(
                        "WA-TELA1\n"
                                + "{\n"
                                + "  \"area_w\": 96,\n"
                                + "  \"area_h\": 64,\n"
                                + "  \"background\": {\"kind\": \"solid\", \"top\": \"#1B1920\"},\n"
                                + "  \"pieces\": [\n"
                                + "    {\"type\": \"text\", \"x\": 4, \"y\": 4, \"w\": 88, \"h\": 10,\n"
                                + "     \"style\": {\"text\": \"Base norte\", \"color\": \"tema:texto\", \"size\": 8}},\n"
                                + "    {\"type\": \"value\", \"x\": 4, \"y\": 20, \"w\": 56, \"h\": 16,\n"
                                + "     \"bind\": {\"source\": \"clock\", \"metric\": \"time\"},\n"
                                + "     \"style\": {\"color\": \"#FFB08A\", \"size\": 12}},\n"
                                + "    {\"type\": \"image\", \"x\": 60, \"y\": 28, \"w\": 32, \"h\": 32,\n"
                                + "     \"style\": {\"image\": \"coracao\", \"scale\": 2}}\n"
                                + "  ],\n"
                                + "  \"images\": [\n"
                                + "    {\"id\": \"coracao\", \"nome\": \"Coração\", \"tamanho\": \"16x16\",\n"
                                + "     \"paleta\": [\"-\", \"1B1920\", \"7A7366\", \"ECE5D6\", \"8E2A35\", \"C2442A\", \"F0603E\", \"FFB08A\"],\n"
                                + "     \"linhas\": [\n"
                                + "       \"................\",\n"
                                + "       \"................\",\n"
                                + "       \"...1111..1111...\",\n"
                                + "       \"..155551155551..\",\n"
                                + "       \".15677555555551.\",\n"
                                + "       \".15775555555551.\",\n"
                                + "       \".15755555555551.\",\n"
                                + "       \".15555555555541.\",\n"
                                + "       \"..155555555541..\",\n"
                                + "       \"...1555555541...\",\n"
                                + "       \"....15555541....\",\n"
                                + "       \".....155541.....\",\n"
                                + "       \"......1541......\",\n"
                                + "       \".......11.......\",\n"
                                + "       \"................\",\n"
                                + "       \"................\"\n"
                                + "     ]}\n"
                                + "  ]\n"
                                + "}\n").value().layout(), 96, 64, false, false));
        helper.succeed();
    }

    /**
     * Compares two arts by content and ignores the UUID. Palette and pixels need Arrays.equals,
     * because equals on an array only checks identity.
     */
    private static boolean sameContent(TvPixelArt a, TvPixelArt b) {
        return a.name().equals(b.name()) && a.width() == b.width() && a.height() == b.height()
                && Arrays.equals(a.palette(), b.palette()) && Arrays.equals(a.pixels(), b.pixels());
    }

    /**
     * Serialises one tag with NbtIo.writeAnyTag into a fresh byte array, which is the raw payload
     * handed to TvCodeText.encode above.
     */
    private static byte[] nbt(CompoundTag tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            NbtIo.writeAnyTag(tag, data);
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write, but IOException is checked, so it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Taken after the try block has closed the DataOutputStream.
        return out.toByteArray();
    }
}
