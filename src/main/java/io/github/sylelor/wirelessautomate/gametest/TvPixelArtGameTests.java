/*
 * Game tests for the pixel-art images a screen layout carries, and for the per-player art library.
 * Arts are built with a seeded palette and pixels, wrapped in layouts, and sent through the NBT
 * codec, the network payloads and the editing path. That path is expected to drop unused or broken
 * arts and to refuse layouts that go over the configured ceilings. Tests that need a live screen
 * run inside withScreen, which places the block, waits for its block entity, runs the body and
 * then marks the test as passed. Tests that change global Config values put the old value back in
 * a finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.serialization.DynamicOps;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvLibraryActions;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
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
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * As artes de pixel no layout e na biblioteca do jogador.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvPixelArtGameTests {

    /**
     * Position (1, 1, 1) relative to the test structure; withScreen and opened both use it, so the
     * menu opens on the block that withScreen placed.
     */
    private static final BlockPos A = new BlockPos(1, 1, 1);

    private TvPixelArtGameTests() {}

    /**
     * The sequence waits until the block entity exists, sets the owner and runs the body once,
     * then succeeds. Bodies passed here must not call helper.succeed themselves, and any assertion
     * that fails inside them fails the test.
     */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        helper.setBlock(A.south(), Blocks.STONE);
        // The screen faces north, and opened hits its north face to match.
        helper.setBlock(A, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH));
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(helper.getBlockEntity(A) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(A);
                    tv.setOwner(owner);
                    body.accept(tv);
                })
                .thenSucceed();
    }

    /**
     * Must run after withScreen has placed the block, so callers invoke it from inside the body.
     * It puts the player at the block centre and uses the block with an empty hand on the server,
     * so the TvMenu comes from the real interaction path.
     */
    private static TvMenu opened(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        player.setPos(helper.absoluteVec(Vec3.atCenterOf(A)));
        BlockPos pos = helper.absolutePos(A);
        helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
        return (TvMenu) player.containerMenu;
    }

    /**
     * Builds an art whose content depends only on the seed, so two calls with the same arguments
     * give equal arts, and a different seed with the same id gives a different drawing.
     */
    private static TvPixelArt art(UUID id, String name, int w, int h, long seed) {
        int[] palette = new int[16];
        // Entry 0 stays 0 and entries 1 to 15 are opaque greys; for example, i = 2 gives
        // 0xFF000000 | 0x222222 = 0xFF222222.
        for (int i = 1; i < 16; i++) palette[i] = 0xFF000000 | (i * 0x111111);
        byte[] pixels = new byte[w * h];
        Random random = new Random(seed);
        // Each pixel is a palette index from 0 to 15, so it fits in half a byte, which the NBT
        // size checks later rely on.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) random.nextInt(16);
        return new TvPixelArt(id, name, w, h, palette, pixels);
    }

    /**
     * Image piece whose style points at the given art id with the given scale and top alignment;
     * the other fields take their defaults.
     */
    private static TvPiece image(UUID art, int x, int y, int w, int h, int scale) {
        return new TvPiece(TvPieceType.IMAGE, x, y, w, h, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(Optional.of(art), scale,
                        TvPartStyle.VAlign.TOP)));
    }

    /**
     * Text piece at height 0 with a fixed 20 × 8 size; only x changes between uses.
     */
    private static TvPiece text(int x) {
        return new TvPiece(TvPieceType.TEXT, x, 0, 20, 8, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withText("t"));
    }

    /**
     * getOrThrow turns a codec error into an exception, so a bad encode fails the test at the call
     * site.
     */
    private static CompoundTag encode(TvLayout layout) {
        return (CompoundTag) TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).getOrThrow();
    }

    private static TvLayout decode(Tag tag) {
        return TvLayout.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
    }

    /**
     * Round trip of a layout with an image piece, a tiled background and three arts, two of which
     * share an id.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutComImagensIdaEVolta(GameTestHelper helper) {
        TvPixelArt small = art(UUID.randomUUID(), "pequena", 9, 9, 1);
        TvPixelArt big = art(UUID.randomUUID(), "grande", 64, 64, 2);
        TvLayout layout = TvLayout.of(
                List.of(image(small.id(), 4, 4, 40, 30, 3), text(50)),
                TvTheme.GRAPHITE, TvBackground.tiled(big.id(), 4, 60), true,
                List.of(small, big, art(small.id(), "repetida", 8, 8, 3)));

        // TvLayout.of keeps the first art for each id, so "repetida", which reuses small's id, is
        // dropped and the order stays small, big.
        helper.assertValueEqual(layout.images(), List.of(small, big), "a arte de id repetido ficou de fora");
        // Compared with ==, so the lookup must return the stored instance and not a copy.
        helper.assertTrue(layout.image(big.id()) == big, "a arte pelo id");
        // 9 × 9 = 81 and 64 × 64 = 4096; the total counts every kept art.
        helper.assertValueEqual(layout.imagePixels(), 81 + 4096, "pixels somados");

        CompoundTag tag = encode(layout);
        // Type 10 is the NBT compound tag id, so each list entry is read as a compound.
        ListTag images = tag.getList("images", 10);
        helper.assertValueEqual(images.size(), 2, "artes no NBT");
        // 81 pixels at two per byte need 41 bytes, and the odd pixel takes a byte of its own.
        helper.assertValueEqual(images.getCompound(0).getByteArray("pixels").length, 41,
                "9 × 9 em meio byte");
        helper.assertValueEqual(images.getCompound(1).getByteArray("pixels").length, 2048,
                "64 × 64 em meio byte");
        helper.assertValueEqual(images.getCompound(0).getIntArray("palette").length, 16, "a paleta");

        TvLayout read = decode(tag);
        // Equality covers the pieces, theme, background and arts together; the two checks after it
        // pin the tiled opacity and the piece scale, which are easy to lose.
        helper.assertTrue(read.equals(layout), "o layout lido é outro");
        helper.assertValueEqual(read.background().opacity(), 60, "a opacidade do mosaico");
        helper.assertValueEqual(read.pieces().get(0).style().part().scale(), 3, "a escala da Imagem");

        // O mesmo layout também passa pelo payload.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        // Container id 3 is arbitrary; only the layout is compared after decoding.
        TvLayoutPayload.STREAM_CODEC.encode(buf, new TvLayoutPayload(3, layout));
        helper.assertTrue(TvLayoutPayload.STREAM_CODEC.decode(buf).layout().equals(layout), "o payload do layout");
        helper.succeed();
    }

    /**
     * A layout without images or a tiled background must write none of the newer keys, and NBT
     * written without them must read back equal.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nbtAntigoLeIgualESemChavesNovas(GameTestHelper helper) {
        // Um layout sem imagens nem mosaico.
        TvLayout old = TvLayout.of(List.of(text(0)), TvTheme.AMBER,
                new TvBackground(TvBackground.Kind.GRADIENT, 0xFF000000, 0xFF112233), false);
        CompoundTag tag = encode(old);
        // When no art is kept, the images key is left out of the NBT entirely instead of being
        // written as an empty list.
        helper.assertFalse(tag.contains("images"), "um layout sem imagens grava a chave images");

        CompoundTag background = tag.getCompound("background");
        // Without a tiled image, the background compound has no image, scale or opacity keys.
        helper.assertFalse(background.contains("image") || background.contains("scale")
                        || background.contains("opacity"),
                "o fundo grava os campos do mosaico: " + background);
        CompoundTag style = tag.getList("pieces", 10).getCompound(0).getCompound("style");
        helper.assertFalse(style.contains("image") || style.contains("scale")
                        || style.contains("valign"),
                "a peça grava os campos da Imagem: " + style);

        // Um NBT sem os campos novos lê igual.
        CompoundTag withoutNewFields = new CompoundTag();
        // The compound is built by hand with only kind, top and bottom, like NBT from before the
        // tiled fields existed.
        CompoundTag gradient = new CompoundTag();
        gradient.putString("kind", "gradient");
        gradient.putInt("top", 0xFF000000);
        gradient.putInt("bottom", 0xFF112233);
        withoutNewFields.put("background", gradient);
        // The pieces and theme are reused from the fresh encode, so any difference on reading
        // comes only from the background and the missing images key.
        withoutNewFields.put("pieces", tag.getList("pieces", 10));
        withoutNewFields.put("theme", tag.getCompound("theme"));
        TvLayout read = decode(withoutNewFields);
        helper.assertTrue(read.equals(old), "o NBT sem os campos novos lê diferente: " + read);
        // The missing fields decode to no arts, no background image, scale 2 and opacity 100.
        helper.assertTrue(read.images().isEmpty() && read.background().image().isEmpty()
                && read.background().scale() == 2
                && read.background().opacity() == 100, "padrões do mosaico");
        helper.succeed();
    }

    /**
     * Each broken art entry is skipped on its own while the valid one in the same list survives.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void arteInvalidaELargadaSemDerrubarAsOutras(GameTestHelper helper) {
        TvPixelArt valid = art(UUID.randomUUID(), "boa", 16, 8, 4);
        CompoundTag good = (CompoundTag) TvPixelArt.CODEC.encodeStart(NbtOps.INSTANCE, valid).getOrThrow();
        // Each copy breaks one field: width 100 no longer matches the pixel data, a 15-entry
        // palette is one short of 16, and 3 bytes are far fewer than the 64 bytes that 128 packed
        // pixels need.
        CompoundTag wide = good.copy(); wide.putInt("w", 100);
        CompoundTag shortPalette = good.copy(); shortPalette.putIntArray("palette", new int[15]);
        CompoundTag fewPixels = good.copy(); fewPixels.putByteArray("pixels", new byte[3]);
        CompoundTag tiny = good.copy(); tiny.putInt("h", 4);             // 16 × 4 = 64, mas os pixels dizem 128

        ListTag images = new ListTag();
        // The valid art sits second, between broken ones, so the result shows that a failure
        // before or after it does not drop it.
        images.add(wide); images.add(good); images.add(shortPalette); images.add(fewPixels); images.add(tiny);
        CompoundTag tag = encode(TvLayout.EMPTY);
        tag.put("images", images);

        // Só a arte inteira sobra.
        helper.assertValueEqual(decode(tag).images(), List.of(valid), "só a arte boa fica");
        helper.succeed();
    }

    /**
     * Save path through TvEditing.applyLayout. Arts no piece uses are dropped, an image piece
     * pointing to an unknown art keeps its place with no art, and a tiled background with an
     * unknown art falls back to the default.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarLargaArteOrfaEImagemComArteQueNaoExisteFicaSemArte(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvPixelArt used = art(UUID.randomUUID(), "usada", 8, 8, 5);
            TvPixelArt orphan = art(UUID.randomUUID(), "órfã", 8, 8, 6);
            // Starts as an image piece for the used art, then its image is cleared with MIDDLE
            // alignment, giving an image piece that never had an art.
            TvPiece blank = image(used.id(), 0, 16, 16, 16, 1);
            blank = blank.withStyle(blank.style().withPart(
                    blank.style().part().withImage(Optional.empty(), 1, TvPartStyle.VAlign.MIDDLE)));

            TvLayout layout = TvLayout.of(
                    List.of(image(used.id(), 0, 0, 16, 16, 1),
                            image(UUID.randomUUID(), 20, 0, 16, 16, 1),
                            text(40), blank),
                    TvTheme.DEFAULT,
                    TvBackground.tiled(UUID.randomUUID(), 2, 100), // mosaico de arte que não existe
                    false,
                    List.of(used, orphan));

            // The owner set by withScreen is this player, so the edit is made as the owner.
            TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, layout);
            helper.assertTrue(result.ok(), "recusou");

            TvLayout saved = tv.layout();
            helper.assertValueEqual(saved.images(), List.of(used), "a arte que ninguém usa saiu");
            // All four pieces stay, including the one whose art was unknown; none is removed.
            helper.assertValueEqual(saved.pieces().size(), 4, "uma peça saiu");
            helper.assertValueEqual(saved.pieces().get(0).style().part().image(), Optional.of(used.id()),
                    "a Imagem com arte ficou");

            // A peça com arte que não existe vira a Imagem sem arte, no mesmo lugar.
            TvPiece lost = saved.pieces().get(1);
            // Width 16 shows the piece keeps its size and place and only loses the art reference.
            helper.assertTrue(lost.type() == TvPieceType.IMAGE && lost.style().part().image().isEmpty()
                    && lost.width() == 16, "a Imagem com arte que não existe virou a Imagem sem arte, no lugar dela");

            TvPiece kept = saved.pieces().get(3);
            helper.assertTrue(kept.type() == TvPieceType.IMAGE && kept.style().part().image().isEmpty(),
                    "a Imagem sem arte (nascida da paleta) ficou, sem arte");

            // The background's art id matches no supplied art, so the whole background is reset to
            // TvBackground.DEFAULT instead of keeping a tiled value without an art.
            helper.assertValueEqual(saved.background(), TvBackground.DEFAULT, "o mosaico sem arte volta ao tema");
        });
    }

    /**
     * Raises the element cap so that 257 image pieces pass that limit, leaving the count of
     * referenced arts as the only cause of refusal.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void layoutQueApontaMaisArtesQueOTetoERecusado(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            int before = Config.tvMaxElements();
            try {
                // Global setting; the finally block puts the earlier value back so later tests are
                // unaffected.
                Config.TV_MAX_ELEMENTS.set(512);

                List<TvPiece> pieces = new ArrayList<>();
                // i runs from 0 to 256, so 257 pieces, each pointing at its own random art id and
                // one past 256.
                for (int i = 0; i <= 256; i++) {
                    pieces.add(image(UUID.randomUUID(), 0, 0, 8, 8, 1));
                }
                TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, TvLayout.of(pieces));
                helper.assertFalse(result.ok(), "aceitou " + pieces.size() + " artes apontadas");
                // The screen is fresh, so an empty piece list shows the refused layout was not
                // saved even in part.
                helper.assertTrue(tv.layout().pieces().isEmpty(), "o layout mudou");
            } finally {
                Config.TV_MAX_ELEMENTS.set(before);
            }
        });
    }

    /**
     * Pixel ceiling per screen. Two 8 × 8 arts make 64 + 64 = 128, which is accepted at a ceiling
     * of 128, so the ceiling is inclusive; three make 192 and are refused.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void tetoDePixelsDaTela(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            int before = Config.tvMaxImagePixels();
            try {
                // Artes de 64 pixels, teto de 128: cabem duas, não três.
                Config.TV_MAX_IMAGE_PIXELS.set(128);
                List<TvPixelArt> arts = new ArrayList<>();
                List<TvPiece> pieces = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    TvPixelArt art = art(UUID.randomUUID(), "a" + i, 8, 8, 10 + i);
                    arts.add(art);
                    pieces.add(image(art.id(), i * 10, 0, 8, 8, 1));
                }

                // Both lists take their first two entries, so every supplied art is used by a
                // piece.
                TvLayout two = TvLayout.of(pieces.subList(0, 2), TvTheme.DEFAULT, TvBackground.DEFAULT, false, arts.subList(0, 2));
                helper.assertTrue(TvEditing.applyLayout(player, tv, two).ok(), "128 pixels no teto de 128");

                TvLayout three = TvLayout.of(pieces, TvTheme.DEFAULT, TvBackground.DEFAULT, false, arts);
                TvEditing.LayoutResult result = TvEditing.applyLayout(player, tv, three);
                helper.assertFalse(result.ok(), "aceitou 192 pixels no teto de 128");
                // After the refusal the screen still holds the two-art layout from the previous
                // accepted call.
                helper.assertValueEqual(tv.layout().images().size(), 2, "o layout mudou");

                // Uma arte que ninguém usa não conta no teto — o save a larga.
                TvLayout unusedThird = TvLayout.of(pieces.subList(0, 2), TvTheme.DEFAULT, TvBackground.DEFAULT,
                        false, arts);
                // All three arts are supplied but only two are used, so the third is dropped on
                // save before the 128-pixel ceiling is checked.
                helper.assertTrue(TvEditing.applyLayout(player, tv, unusedThird).ok(), "a arte que ninguém usa não conta no teto");
            } finally {
                Config.TV_MAX_IMAGE_PIXELS.set(before);
            }
        });
    }

    /**
     * Art ceiling in the library, on a new TvLibrary with no server. The ceiling counts arts by id
     * for each player key, not pixels, since art B alone is 4096 pixels and is still accepted.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void tetoDeArtesNaBiblioteca(GameTestHelper helper) {
        int before = Config.tvMaxArts();
        try {
            // With a ceiling of 2, A and B fill the library and C gets FULL.
            Config.TV_MAX_ARTS.set(2);
            TvLibrary library = new TvLibrary();
            UUID id = UUID.randomUUID();
            TvPixelArt a = art(UUID.randomUUID(), "A", 8, 8, 20);
            helper.assertValueEqual(library.saveArt(id, a), TvLibrary.Result.OK, "A");
            helper.assertValueEqual(library.saveArt(id, art(UUID.randomUUID(), "B", 64, 64, 21)), TvLibrary.Result.OK, "B");
            helper.assertValueEqual(library.saveArt(id, art(UUID.randomUUID(), "C", 8, 8, 22)), TvLibrary.Result.FULL, "C");

            // Trocar a arte que já está lá não pede vaga nova.
            TvPixelArt redrawn = art(a.id(), "A de novo", 12, 10, 23);
            // Same id as A, so it replaces A in place instead of taking a new slot, and the list
            // keeps 2 entries with the new drawing at index 0.
            helper.assertValueEqual(library.saveArt(id, redrawn), TvLibrary.Result.OK, "trocar pelo id no teto");
            helper.assertValueEqual(library.arts(id).size(), 2, "artes");
            helper.assertValueEqual(library.arts(id).get(0), redrawn, "a trocada fica no mesmo lugar");

            // A whitespace-only name gets INVALID, not FULL, even though the library is at its
            // ceiling.
            helper.assertValueEqual(library.saveArt(id, art(UUID.randomUUID(), "  ", 8, 8, 24)), TvLibrary.Result.INVALID, "nome vazio");
            helper.succeed();
        } finally {
            Config.TV_MAX_ARTS.set(before);
        }
    }

    /**
     * Library actions sent through an open menu act on the server library of the player who sent
     * them. The boolean from handle is read as whether a library update goes back out.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarRenomearERemoverArtePeloMenu(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            TvLibrary library = TvLibrary.get(helper.getLevel().getServer());
            UUID owner = player.getUUID();
            TvPixelArt art = art(UUID.randomUUID(), "Logo", 32, 16, 30);

            // The payload carries the id of the open menu; it is opened first so that id matches
            // the player's container.
            helper.assertTrue(TvLibraryActions.handle(player,
                    TvLibraryActionPayload.saveArt(menu.containerId, art)), "salvar a arte manda a biblioteca");
            helper.assertValueEqual(library.arts(owner), List.of(art), "salva");

            // Salvar de novo com o mesmo id troca a arte.
            TvPixelArt edited = art(art.id(), "Logo", 32, 16, 31);
            TvLibraryActions.handle(player, TvLibraryActionPayload.saveArt(menu.containerId, edited));
            helper.assertValueEqual(library.arts(owner), List.of(edited), "trocada pelo id");

            // Renomear muda só o nome.
            TvLibraryActions.handle(player, TvLibraryActionPayload.renameArt(menu.containerId, art.id(), "Marca"));
            helper.assertValueEqual(library.arts(owner).get(0).name(), "Marca", "renomeada");
            helper.assertTrue(Arrays.equals(library.arts(owner).get(0).pixels(), edited.pixels()),
                    "renomear mudou os pixels");

            TvLibraryPayload sent = TvLibraryActions.payload(player, menu.containerId, library);
            helper.assertValueEqual(sent.arts().size(), 1, "o payload leva as artes");

            // Built with the raw constructor so the art id can be text that is not a UUID; handle
            // is expected to return false.
            helper.assertFalse(TvLibraryActions.handle(player, new TvLibraryActionPayload(menu.containerId,
                    TvLibraryActionPayload.Action.REMOVE_ART, TvLibraryActionPayload.Kind.COMPONENT,
                    "não é um id", "", new byte[0])), "remover com id inválido");
            helper.assertTrue(TvLibraryActions.handle(player,
                    TvLibraryActionPayload.removeArt(menu.containerId, art.id())), "remover");
            helper.assertTrue(library.arts(owner).isEmpty(), "não removeu");
            // The art is already gone, so a second remove returns false and sends nothing.
            helper.assertFalse(TvLibraryActions.handle(player,
                    TvLibraryActionPayload.removeArt(menu.containerId, art.id())), "remover o que não existe não manda nada");
        });
    }

    /**
     * Library NBT and payload round trips, plus a size check of the fullest library payload
     * allowed by the config ranges.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bibliotecaComArtesIdaEVoltaECabeNoPacote(GameTestHelper helper) {
        TvLibrary library = new TvLibrary();
        UUID id = UUID.randomUUID();
        TvPixelArt a = art(UUID.randomUUID(), "A", 8, 8, 40);
        // 63 × 17 = 1071 pixels, an odd count, so the last packed byte holds one pixel only.
        TvPixelArt b = art(UUID.randomUUID(), "B", 63, 17, 41);
        library.saveArt(id, a);
        library.saveArt(id, b);

        // save and load take the level's registry access; the arts must come back in saving order,
        // a then b.
        CompoundTag tag = library.save(new CompoundTag(), helper.getLevel().registryAccess());
        TvLibrary loaded = TvLibrary.load(tag, helper.getLevel().registryAccess());
        helper.assertValueEqual(loaded.arts(id), List.of(a, b), "artes");

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        // Container id 5 is arbitrary; both lists before the arts are empty here.
        TvLibraryPayload payload = new TvLibraryPayload(5, List.of(), List.of(), List.of(a, b));
        TvLibraryPayload.STREAM_CODEC.encode(buf, payload);
        helper.assertValueEqual(TvLibraryPayload.STREAM_CODEC.decode(buf), payload, "payload com artes");

        // Artes e temas no teto, mais a reserva dos componentes, cabem no pacote.
        int maxArts = (Integer) Config.TV_MAX_ARTS.getSpec().getRange().getMax();
        // Both counts come from the top of each config value's allowed range, not from the current
        // setting, so the check covers any allowed configuration.
        int maxThemes = (Integer) Config.TV_MAX_THEMES.getSpec().getRange().getMax();
        List<TvPixelArt> arts = new ArrayList<>();
        // Each art is 128 × 128 with a 32-character name; a seed per index gives different pixels.
        for (int i = 0; i < maxArts; i++) arts.add(art(UUID.randomUUID(), "n".repeat(32), 128, 128, i));
        List<TvTheme> themes = new ArrayList<>();
        for (int i = 0; i < maxThemes; i++) themes.add(new TvTheme("t".repeat(24), 1, 2, 3, 4, 5, 6));
        // encodedSize measures the arts and themes; 262144 is added on top as the reserve for
        // components, which this payload leaves empty.
        int full = new TvLibraryPayload(0, List.of(), themes, arts).encodedSize()
                + 262144;
        // The combined size must stay strictly below 921_600.
        helper.assertTrue(full < 921_600, "artes, temas e componentes no teto não cabem no pacote: " + full);
        helper.succeed();
    }
}
