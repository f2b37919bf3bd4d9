/*
 * Exercises animated pixel art on the TV screen through Minecraft game tests. Frame count, speed
 * and mode must survive NBT, the network payload, the player's library, and the text and JSON
 * codes, and frames must count toward the screen's configured pixel ceiling. Helpers build
 * repeatable random art from a seed, wrap it in a one-piece image layout, and place an owned
 * screen block before running a test body. The three tests that reach the screen go through
 * withScreen, whose sequence ends the test, while the codec-only tests call succeed themselves.
 * The two tests that change the global pixel ceiling restore it in a finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.serialization.DynamicOps;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvArtsPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvArtRef;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvCodes;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvLibraryActions;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvPixels;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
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
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A arte animada: a arte carrega os quadros, e o teto de pixels da Config soma os quadros.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvPixelAnimGameTests {

    /**
     * Relative to the test structure; tests that call the level directly convert it with
     * helper.absolutePos first.
     */
    private static final BlockPos SCREEN_POS = new BlockPos(1, 1, 1);

    private TvPixelAnimGameTests() {}

    /**
     * Places the screen and passes its block entity to body once it exists. The sequence's
     * thenSucceed ends the test after body returns, so callers must not call succeed, and an
     * assertion thrown inside body fails the test instead.
     */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        // Stone goes directly south of the screen position, on the side opposite the north facing,
        // before the screen itself is placed.
        helper.setBlock(SCREEN_POS.south(), Blocks.STONE);
        helper.setBlock(SCREEN_POS, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH));
        // The block entity is waited for rather than assumed, so the cast below only runs once the
        // position really holds a TvBlockEntity.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(helper.getBlockEntity(SCREEN_POS) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(SCREEN_POS);
                    // Every caller passes the test player's UUID, so the menu, library and editing
                    // calls below act on a screen that player owns.
                    tv.setOwner(owner);
                    body.accept(tv);
                })
                .thenSucceed();
    }

    /**
     * Content depends only on the arguments, so the same seed gives the same pixels. This lets a
     * test rebuild an art with one field changed and compare the two, as the speed-in-hash check
     * does.
     */
    private static TvPixelArt art(UUID id, int w, int h, int frames, int fps, TvPixels.Mode mode, long seed) {
        int[] palette = new int[16];
        // Palette entry 0 stays 0, and entries 1 to 15 become opaque grays; for example, i = 15
        // gives 0xFF000000 | 0xE1E1E1 = 0xFFE1E1E1.
        for (int i = 1; i < 16; i++) palette[i] = 0xFF000000 | (i * 0x0F0F0F);
        // One palette index per pixel for every frame; 12 × 9 with 5 frames gives 540 entries.
        byte[] pixels = new byte[w * h * frames];
        Random random = new Random(seed);
        // Indices 0 to 15 fit in half a byte, which the packed NBT form checked below relies on.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) random.nextInt(16);
        return new TvPixelArt(id, "anima", w, h, palette, pixels, frames, fps, mode);
    }

    /**
     * A 16 × 16 image piece at the origin that refers to the art only by id.
     */
    private static TvPiece image(UUID art) {
        return new TvPiece(TvPieceType.IMAGE, 0, 0, 16, 16, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(Optional.of(art), 1,
                        TvPartStyle.VAlign.TOP)));
    }

    /**
     * The art goes into the layout's own image list as well as being referenced by the piece, so
     * layout-level counts and payloads include it.
     */
    private static TvLayout withArt(TvPixelArt art) {
        return TvLayout.of(List.of(image(art.id())), TvTheme.DEFAULT, TvBackground.DEFAULT, false, List.of(art));
    }

    /** A arte parada continua idêntica ao byte: o resumo dela é o mesmo de antes dos quadros. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void quadrosNoNbtENoPayloadEArteParadaComoAntes(GameTestHelper helper) {
        // 12 × 9 pixels, five frames, speed 11, ping-pong mode, seed 1.
        TvPixelArt anim = art(UUID.randomUUID(), 12, 9, 5, 11, TvPixels.Mode.PINGPONG, 1L);
        CompoundTag tag = (CompoundTag) TvPixelArt.CODEC.encodeStart(NbtOps.INSTANCE, anim).getOrThrow();
        helper.assertValueEqual(tag.getInt("frames"), 5, "os quadros");
        helper.assertValueEqual(tag.getInt("fps"), 11, "a velocidade");
        // Ping-pong mode is written as the integer 1.
        helper.assertValueEqual(tag.getInt("mode"), 1, "o modo");
        // 540 indices packed two per byte gives 270 bytes.
        helper.assertValueEqual(tag.getByteArray("pixels").length, 270, "os cinco quadros em meio byte");
        helper.assertTrue(anim.equals(TvPixelArt.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow()), "a arte mudou");

        // um quadro, de qualquer velocidade, é a arte parada: o resumo não muda e nada de quadro entra no NBT
        TvPixelArt still = art(UUID.randomUUID(), 12, 9, 1, 15, TvPixels.Mode.PINGPONG, 2L);
        // The one-frame art was built with speed 15 yet reports 6, so a single frame discards the
        // speed it was given.
        helper.assertValueEqual(still.fps(), 6, "um quadro fica com a velocidade padrão");
        CompoundTag stillTag = (CompoundTag) TvPixelArt.CODEC.encodeStart(NbtOps.INSTANCE, still).getOrThrow();
        helper.assertFalse(stillTag.contains("frames") || stillTag.contains("fps") || stillTag.contains("mode"),
                "a arte parada grava as chaves novas: " + stillTag);
        // The still art's hash equals TvPixels.hash over size, palette and pixels alone, so it
        // carries nothing from the frame fields.
        helper.assertValueEqual(still.contentHash(), TvPixels.hash(12, 9, still.palette(), still.pixels()),
                "o resumo da arte parada é o de antes");

        // a velocidade entra no resumo
        helper.assertTrue(anim.contentHash() != art(anim.id(), 12, 9, 5, 10, TvPixels.Mode.PINGPONG, 1L).contentHash(),
                "a velocidade entra no resumo");
        // The reference built from the art carries the same hash, with frames and speed included.
        helper.assertValueEqual(TvArtRef.of(anim).hash(), anim.contentHash(), "a referência leva o resumo inteiro");

        // quadros demais, ou quadros que não batem com os pixels, não leem
        CompoundTag broken = tag.copy();
        // A failed parse is checked through result().isEmpty() rather than getOrThrow, so the
        // rejection does not throw. Both bad values also disagree with the 270 stored bytes: 65
        // frames would need 12 × 9 × 65 / 2 = 3510 bytes, and 4 frames would need 216.
        broken.putInt("frames", 65);
        helper.assertTrue(TvPixelArt.CODEC.parse(NbtOps.INSTANCE, broken).result().isEmpty(), "65 quadros leu");
        broken.putInt("frames", 4);
        helper.assertTrue(TvPixelArt.CODEC.parse(NbtOps.INSTANCE, broken).result().isEmpty(),
                "quadros que não batem com os pixels leu");

        // o teto e o pacote de artes levam os quadros
        TvLayout layout = withArt(anim);
        // The ceiling counts width × height × frames, 12 × 9 × 5 = 540, not the 108 of one frame.
        helper.assertValueEqual(layout.imagePixels(), 540, "o teto conta os quadros");
        // A plain Netty buffer wrapped with the level's registry access, which
        // RegistryFriendlyByteBuf requires.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        TvArtsPayload.STREAM_CODEC.encode(buf, new TvArtsPayload(layout.images()));
        // Decoding reads back what encode just wrote; equality with the original art covers
        // frames, speed and mode.
        helper.assertTrue(TvArtsPayload.STREAM_CODEC.decode(buf).arts().equals(List.of(anim)), "o pacote de artes leva os quadros");
        helper.succeed();
    }

    /** A arte gravada antes dos quadros lê igual: sem as chaves novas ela continua parada, o resto é o que sempre foi. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void arteGravadaAntesLeIgual(GameTestHelper helper) {
        // a forma gravada antes: sem as chaves dos quadros
        TvPixelArt still = art(UUID.randomUUID(), 8, 8, 1, 6, TvPixels.Mode.LOOP, 3L);
        // A hand-built tag with only the keys that predate frames: id, name, w, h, palette and
        // packed pixels.
        CompoundTag old = new CompoundTag();
        old.putUUID("id", still.id());
        old.putString("name", still.name());
        old.putInt("w", 8);
        old.putInt("h", 8);
        old.putIntArray("palette", still.palette());
        // pack produces the half-byte form the codec stores, 64 indices into 32 bytes.
        old.putByteArray("pixels", TvPixels.pack(still.pixels()));
        TvPixelArt read = TvPixelArt.CODEC.parse(NbtOps.INSTANCE, old).getOrThrow();
        // Equality with an art built as one frame at speed 6 in LOOP mode shows that the values
        // filled in for the missing keys match that art.
        helper.assertTrue(read.equals(still), "a arte gravada antes dos quadros leu diferente");
        helper.assertValueEqual(read.frames(), 1, "um quadro");
        helper.assertFalse(read.animated(), "parada");

        // o layout com a arte parada vai e volta pelo codec
        TvLayout layout = withArt(still);
        // The whole layout codec is checked too, since the art is nested inside the layout.
        CompoundTag tag = (CompoundTag) TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).getOrThrow();
        helper.assertTrue(layout.equals(TvLayout.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow()),
                "o layout com a arte parada mudou");
        helper.succeed();
    }

    /** Pela porta inteira: salva na biblioteca, troca na tela pelo editor e a arte volta íntegra. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarArteAnimadaNaBibliotecaENaTela(GameTestHelper helper) {
        // A test player able to open menus; its UUID becomes the screen owner.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            // The player stands at the screen's centre, in absolute coordinates, before using the
            // block.
            player.setPos(helper.absoluteVec(Vec3.atCenterOf(SCREEN_POS)));
            BlockPos pos = helper.absolutePos(SCREEN_POS);
            // Using the block empty-handed on its north face opens the screen menu.
            helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
            TvMenu menu = (TvMenu) player.containerMenu;

            TvPixelArt anim = art(UUID.randomUUID(), 16, 16, 8, 12, TvPixels.Mode.LOOP, 4L);
            // The save request names the open menu's containerId, and handle returns whether the
            // action was accepted.
            helper.assertTrue(TvLibraryActions.handle(player,
                    TvLibraryActionPayload.saveArt(menu.containerId, anim)), "salvar a arte animada");
            // The library is read per server and looked up by the player's UUID.
            List<TvPixelArt> arts = TvLibrary.get(helper.getLevel().getServer()).arts(player.getUUID());
            helper.assertTrue(arts.contains(anim), "a biblioteca não guardou os quadros");

            // Applies the layout as the player; result.ok() reports whether the screen accepted
            // it.
            TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, withArt(anim));
            helper.assertTrue(result.ok(), "a Tela recusou a arte animada");
            // The screen's copy is looked up by art id. Frames, speed and all 16 × 16 × 8 = 2048
            // indices must arrive unchanged.
            TvPixelArt placed = tv.layout().image(anim.id());
            helper.assertTrue(placed != null && placed.frames() == 8 && placed.fps() == 12,
                    "a Tela não guardou os quadros");
            helper.assertTrue(Arrays.equals(placed.pixels(), anim.pixels()), "os pixels dos quadros mudaram");
            // The screen's first art reference must carry the animated art's full hash.
            helper.assertValueEqual(tv.artRefs().get(0).hash(), anim.contentHash(), "a referência da Tela");
        });
    }

    /**
     * O teto de pixels da Tela, da Config, soma os quadros: uma imagem de oito por oito com três quadros cabe em um
     * limite de 192, com quatro ela soma 256 e a Tela recusa.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void tetoDePixelsDaTelaSomaOsQuadros(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            // Config is global, so the previous ceiling is saved and restored in finally even when
            // an assertion throws.
            int before = Config.tvMaxImagePixels();
            try {
                // 192 is exactly 8 × 8 × 3.
                Config.TV_MAX_IMAGE_PIXELS.set(192);

                TvPixelArt three = art(UUID.randomUUID(), 8, 8, 3, 6, TvPixels.Mode.LOOP, 5L);
                // 8 × 8 × 3 = 192 equals the ceiling and is accepted, so the limit includes its
                // own value.
                helper.assertTrue(TvEditing.applyLayout(player, tv, withArt(three)).ok(), "três quadros no teto");

                TvPixelArt four = art(UUID.randomUUID(), 8, 8, 4, 6, TvPixels.Mode.LOOP, 6L);
                // 8 × 8 × 4 = 256 exceeds 192 and must be refused.
                helper.assertFalse(TvEditing.applyLayout(player, tv, withArt(four)).ok(),
                        "quatro quadros de 8 × 8 passaram de 192 pixels");
                // After the refusal the screen still holds the three-frame art, so a rejected
                // layout leaves the previous one in place.
                helper.assertTrue(tv.layout().image(three.id()) != null, "o layout mudou com a recusa");
            } finally {
                Config.TV_MAX_IMAGE_PIXELS.set(before);
            }
        });
    }

    /**
     * O céu de 128 × 128 com seis quadros chega à Tela pelo código, com o teto padrão.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void ceuDe128ComSeisQuadrosVaiParaATela(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            int before = Config.tvMaxImagePixels();
            try {
                // The default is set explicitly so the checks do not depend on whatever value the
                // ceiling held before.
                Config.TV_MAX_IMAGE_PIXELS.set(Config.TV_MAX_IMAGE_PIXELS.getDefault());
                // The default ceiling is 131072.
                helper.assertValueEqual(Config.tvMaxImagePixels(), 131072, "o teto padrão");

                // readArt returns a Read holding either a value or an error key with arguments;
                // the failure message prints both.
                TvCodes.Read<TvPixelArt> read = TvCodes.readArt(TvCodeExamples.nightSky());
                helper.assertTrue(read.value() != null, "o céu não leu: " + read.error() + " " + java.util.Arrays.toString(read.args()));
                TvPixelArt sky = read.value();
                // 128 × 128 × 6 = 98304, which stays under the 131072 default.
                helper.assertValueEqual(sky.pixelCount(), 98304, "128 × 128 × 6");

                player.setPos(helper.absoluteVec(Vec3.atCenterOf(SCREEN_POS)));
                BlockPos pos = helper.absolutePos(SCREEN_POS);
                helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
                // If no TvMenu opened, this cast throws and the test fails.
                TvMenu menu = (TvMenu) player.containerMenu;
                helper.assertTrue(TvLibraryActions.handle(player,
                        TvLibraryActionPayload.saveArt(menu.containerId, sky)), "a biblioteca recusou o céu");

                // A 32 × 32 piece showing the sky, built the same way as image() but with 0 as the
                // numeric argument.
                TvPiece full = new TvPiece(TvPieceType.IMAGE, 0, 0, 32, 32, 0, "", Optional.empty(), TvFormat.DEFAULT,
                        TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(Optional.of(sky.id()), 0,
                                TvPartStyle.VAlign.TOP)));
                // The tiled background uses the same sky art, so the one art is referenced by both
                // the piece and the background.
                TvLayout layout = TvLayout.of(List.of(full), TvTheme.DEFAULT,
                        TvBackground.tiled(sky.id(), 1, 50), false, List.of(sky));
                // Accepted under the default ceiling with 98304 pixel indices.
                helper.assertTrue(TvEditing.applyLayout(player, tv, layout).ok(), "a Tela recusou o céu");
                // All six frames must reach the screen.
                helper.assertValueEqual(tv.layout().image(sky.id()).frames(), 6, "os quadros na Tela");
                // o pacote de artes cabe em 512 kB
                helper.assertTrue(new TvArtsPayload(tv.layout().images()).encodedSize() < 524288,
                        "o pacote de artes não cabe");
            } finally {
                Config.TV_MAX_IMAGE_PIXELS.set(before);
            }
        });
    }

    /** O texto e o JSON carregam os quadros do mesmo jeito do código, e o quadro com uma fileira a menos avisa qual. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void codigoDaArteAnimadaNoFormatoDosGuias(GameTestHelper helper) {
        // The WA-ARTE1 text form is a header, key lines, then each frame as "quadro N:" followed
        // by 16 rows of 16 characters.
        TvCodes.Read<TvPixelArt> example = TvCodes.readArt("""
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
                """);
        helper.assertTrue(example.value() != null, "o exemplo do guia não leu: " + example.error());
        TvPixelArt art = example.value();
        // The "quadros" and "velocidade" lines set the frame count and speed.
        helper.assertValueEqual(art.frames(), 2, "dois quadros");
        helper.assertValueEqual(art.fps(), 4, "a velocidade");
        helper.assertValueEqual(art.name(), "Sinal piscando", "o nome");

        // o texto volta igual nos dois idiomas: mesmos quadros, mesma velocidade
        for (boolean english : new boolean[] {false, true}) {
            // Runs once in Portuguese and once in English; the English text must label the count
            // "frames: 2".
            String text = TvCodes.artText(art, english);
            helper.assertTrue(text.contains(english ? "frames: 2" : "quadros: 2"), "o texto sem os quadros: " + text);
            TvPixelArt back = TvCodes.readArt(text).value();
            // copy with the original id and name sets those two fields before comparing, so the
            // check covers pixels, palette, frames and speed.
            helper.assertTrue(back != null && back.copy(art.id(), art.name()).equals(art), "o texto não voltou igual");
        }
        // e o comprimido também
        TvPixelArt compressed = TvCodes.readArt(TvCodes.art(art)).value();
        // The compressed code is compared directly, without copy.
        helper.assertTrue(art.equals(compressed), "o código comprimido não voltou igual");

        // no JSON os quadros entram como listas de fileiras
        TvCodes.Read<TvCodes.Layout> layout = TvCodes.readLayout("""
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
                """);
        // In JSON each frame is an array of row strings under "quadros", and "vaivem" gives the
        // mode.
        helper.assertTrue(layout.value() != null, "o layout com quadros não leu: " + layout.error());
        TvPixelArt inJson = layout.value().layout().images().get(0);
        helper.assertValueEqual(inJson.frames(), 3, "os quadros do JSON");
        helper.assertValueEqual(inJson.fps(), 3, "a velocidade do JSON");
        // "vaivem" reads as PINGPONG.
        helper.assertValueEqual(inJson.mode(), TvPixels.Mode.PINGPONG, "o modo do JSON");
        // o JSON exportado lê de volta igual
        String exported = TvCodes.layoutText(layout.value().layout(), 64, 32, false, false);
        helper.assertTrue(exported != null && exported.contains("\"quadros\"") && exported.contains("\"vaivem\""),
                "o JSON exportado sem os quadros: " + exported);
        // Reading the export again must give an art equal to the one read from the hand-written
        // JSON.
        TvPixelArt again = TvCodes.readLayout(exported).value().layout().images().get(0);
        helper.assertTrue(again.equals(inJson), "o JSON exportado não voltou igual");

        // um quadro com uma fileira a menos avisa o quadro que veio errado
        TvCodes.Read<TvCodes.Layout> bad = TvCodes.readLayout("""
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
                """.replace("\"........\", \"........\", \"........\", \"...11...\"",
                        "\"........\", \"........\", \"...11...\""));
        // The replace matches only the third frame, the only place three blank rows come before
        // "...11...". It drops one blank row, leaving that frame 7 rows of 8.
        helper.assertValueEqual(bad.error(), "code.layout.art.frame_rows", "o quadro com uma fileira a menos");
        // args[1] is the frame number counted from 1, so the third frame gives 3.
        helper.assertValueEqual(bad.args()[1], 3, "diz o quadro");

        // Called directly because this test does not run through a withScreen sequence.
        helper.succeed();
    }
}
