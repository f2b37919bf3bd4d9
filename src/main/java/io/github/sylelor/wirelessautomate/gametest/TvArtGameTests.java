/*
 * End-to-end game tests for the Tela's pixel art, run in the "wirelessautomate" namespace with the
 * "empty" template. Each test builds a TvBlockEntity directly, or places a real screen through
 * withScreen, and gives it layouts made by withArts from seeded random arts. The tests then check
 * four things: the update tag carries only art references, while disk NBT keeps full pixels and
 * stored hashes; TvArtSender sends the arts once per art key and per nearby player, chunk resend
 * or menu opening; TvEditing keeps existing arts and enforces the pixel ceiling; and codecs and
 * library actions respect the size limits. Two tests change global limits and restore them in
 * finally blocks.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvArtsPayload;
import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvArtRef;
import io.github.sylelor.wirelessautomate.tv.TvArtSender;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvLibraryActions;
import io.github.sylelor.wirelessautomate.tv.TvManager;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O caminho da arte da Tela, de ponta a ponta.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvArtGameTests {

    /**
     * Position relative to the test structure, turned into world coordinates with
     * helper.absolutePos wherever a block entity is built by hand.
     */
    private static final BlockPos TV_POS = new BlockPos(1, 1, 1);

    private TvArtGameTests() {
    }

    /**
     * Places a real screen in the level and runs body on its block entity once that entity exists.
     * The test succeeds only if body throws no assertion, so callers put every check inside body
     * rather than after this call.
     */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        // The stone goes on the south side, which is the back of the screen because screen() faces
        // it north. It is set before the screen itself.
        helper.setBlock(TV_POS.south(), Blocks.STONE);
        helper.setBlock(TV_POS, screen());
        // The block entity may not be readable in the same tick the block is set, so the sequence
        // polls until the instanceof check passes and only then runs body.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        helper.getBlockEntity(TV_POS) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    // The cast is safe here because the preceding thenWaitUntil step has already
                    // asserted the type.
                    var tv = (TvBlockEntity) helper.getBlockEntity(TV_POS);
                    // The owner is set before body runs, so TvEditing and library calls inside
                    // body act as that player on a screen the player owns.
                    tv.setOwner(owner);
                    body.accept(tv);
                })
                .thenSucceed();
    }

    /**
     * Signal screen default state turned to face north; the same state is used both for placed
     * blocks and for block entities built by hand.
     */
    private static BlockState screen() {
        return ModBlocks.SIGNAL_SCREEN.get().defaultBlockState().setValue(TvBlock.FACING, Direction.NORTH);
    }

    /**
     * Builds a deterministic art, since the same seed gives the same pixels. Tests therefore
     * compare arts by value and can build arts with distinct content by changing only the seed.
     */
    private static TvPixelArt art(UUID id, String name, int w, int h, long seed) {
        // Palette slot 0 keeps the array default of 0. Slots 1 to 15 are opaque grays: c = 1 gives
        // 0xFF111111 and c = 15 gives 0xFFFFFFFF.
        var palette = new int[16];
        for (int c = 1; c < 16; c++) {
            palette[c] = 0xFF000000 | (c * 0x111111);
        }
        // One byte per pixel in memory, w times h long. A 128 × 128 art therefore holds 16384
        // entries.
        var pixels = new byte[w * h];
        var random = new Random(seed);
        for (int i = 0; i < pixels.length; i++) {
            // Each value is a palette index from 0 to 15, so it fits in half a byte. This is what
            // lets the NBT form pack two pixels per byte, giving 8192 bytes for 128 × 128.
            pixels[i] = (byte) random.nextInt(16);
        }
        return new TvPixelArt(id, name, w, h, palette, pixels);
    }

    /**
     * A 32 × 32 image piece at column x, row 0, whose part style points at the art by id with the
     * numeric argument 1 and top alignment. Only the id is stored in the piece; the pixels live in
     * the layout's image list.
     */
    private static TvPiece image(UUID art, int x) {
        return new TvPiece(TvPieceType.IMAGE, x, 0, 32, 32, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(
                        Optional.of(art), 1, TvPartStyle.VAlign.TOP)));
    }

    /**
     * A 20 × 8 text piece at the origin whose style text is value. Tests read that text back to
     * see whether a layout change was applied.
     */
    private static TvPiece text(String value) {
        return new TvPiece(TvPieceType.TEXT, 0, 0, 20, 8, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withText(value));
    }

    /**
     * Layout whose piece list always starts with the label text, followed by one image piece per
     * art. The same arts are also passed as the layout's image list, so every image piece
     * resolves.
     */
    private static TvLayout withArts(String label, List<TvPixelArt> arts) {
        var pieces = new ArrayList<TvPiece>();
        // Keeping the label at index 0 is what lets later tests read
        // pieces().get(0).style().text() to tell two layouts apart.
        pieces.add(text(label));
        for (int i = 0; i < arts.size(); i++) {
            // Images are spaced 4 columns apart. For two arts this gives pieces at x = 0 and x =
            // 4.
            pieces.add(image(arts.get(i).id(), i * 4));
        }
        return TvLayout.of(pieces, TvTheme.DEFAULT, TvBackground.DEFAULT, false, arts);
    }

    /**
     * Size in bytes of a tag as NbtIo.writeAnyTag writes it. The first test compares this number
     * with TvLayoutPayload.clientSize.
     */
    private static int bytes(net.minecraft.nbt.Tag tag) {
        var out = new ByteArrayOutputStream();
        try (var data = new DataOutputStream(out)) {
            net.minecraft.nbt.NbtIo.writeAnyTag(tag, data);
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so a failure is turned into
            // an unchecked exception that fails the test.
            throw new IllegalStateException(e);
        }
        return out.size();
    }

    /**
     * Checks, on block entities built without placing a block, that a full-size art stays out of
     * the update tag. The disk form keeps it, and a client rebuilds the server's layout only after
     * the arts are supplied separately.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void updateTagSemPixelsEAbaixoDoTetoComArte128(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();

        // Uma arte de 128 por 128, o tamanho máximo
        var big = art(UUID.randomUUID(), "Grande", 128, 128, 1L);
        // One art of 128 × 128 pixels, which at half a byte each is 8192 bytes of pixel data
        // before any other layout field.
        var layout = withArts("t", List.of(big));

        // O servidor tem a arte inteira no layout
        var tv = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
        tv.setLayout(layout);

        // The update tag is what a client receives, and its layout compound is read separately so
        // that its own size can be measured.
        var update = tv.getUpdateTag(registries);
        var sent = update.getCompound("layout");

        // O update tag não leva pixel nenhum, e leva só a referência do que a Tela usa
        helper.assertFalse(sent.contains("images"), "o update tag leva os pixels");
        // TvArtRef.read may return null, so the assertion checks for null before the size. The
        // single reference must equal TvArtRef.of(big) and carry big.contentHash() as its hash.
        var refs = TvArtRef.read(sent);
        helper.assertTrue(refs != null && refs.size() == 1, "as referências: " + refs);
        helper.assertValueEqual(refs.get(0), TvArtRef.of(big), "a referência da arte");
        helper.assertValueEqual(refs.get(0).hash(), big.contentHash(), "o resumo");

        // A medida que vira conta é a do que o cliente recebe, e não o NBT inteiro
        int full = TvLayoutPayload.encodedSize(layout);
        int reduced = bytes(sent);
        helper.assertValueEqual(TvLayoutPayload.clientSize(layout), reduced,
                "a medida do layout que vai ao cliente");
        // The configured layout ceiling is checked against the reduced size, which is the size
        // that clientSize reports.
        helper.assertTrue(reduced <= Config.tvMaxLayoutBytes(), "o update tag passa do teto: " + reduced);

        // Com a arte dentro, o layout passa de 8192 B; reduzido, fica abaixo de 2048 B
        helper.assertTrue(full > 8192 && reduced < 2048,
                "inteiro " + full + " B, reduzido " + reduced + " B");
        // Logs both sizes, so the actual figures show up in the server log of every run.
        WirelessAutomate.LOGGER.info("Tela de Sinal: layout com uma arte 128 × 128, inteiro {} B, no update tag {} B",
                full, reduced);

        // No disco a Tela guarda a arte inteira, com os pixels
        var disk = tv.saveWithoutMetadata(registries);
        // List type 10 is a list of compound tags, so each entry of "images" is one art compound.
        var diskArts = disk.getCompound("layout").getList("images", 10);
        // Half a byte per pixel: 128 × 128 / 2 = 8192 bytes must be in the saved art.
        helper.assertValueEqual(diskArts.getCompound(0).getByteArray("pixels").length, 128 * 128 / 2,
                "o disco guarda os pixels");

        // O cliente recebe só as referências, sem os pixels
        var client = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
        // A second block entity stands in as the client. It reads only the update tag, so its
        // layout has no images yet but the same art references and art key as the server.
        client.handleUpdateTag(update, registries);
        helper.assertTrue(client.layout().images().isEmpty(), "o cliente lê arte sem os pixels");
        helper.assertValueEqual(client.artRefs(), tv.artRefs(), "as referências no cliente");
        helper.assertValueEqual(client.artKey(), tv.artKey(), "a chave no cliente");

        // Com as artes resolvidas, o cliente tem o mesmo layout do servidor
        client.resolveArts(List.of(big));
        // Equality with the server layout holds only after resolveArts supplied the same art
        // object the server holds.
        helper.assertValueEqual(client.layout(), layout, "com a arte, o layout do cliente é o do servidor");
        helper.succeed();
    }

    /**
     * Loads NBT in the older format, with pixels inside the layout and no "art_hashes". The
     * references must be computed from the layout, and the update tag still has to omit the
     * pixels.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nbtAntigoDaTelaLeIgual(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();

        var art = art(UUID.randomUUID(), "Antiga", 64, 64, 2L);
        var layout = withArts("antes", List.of(art));

        // NBT no formato antigo: pixels dentro do layout e sem os resumos gravados
        var old = new CompoundTag();
        old.putInt("width", 2);
        old.putInt("height", 1);
        old.putInt("anchor_col", 0);
        old.putInt("anchor_row", 0);
        old.putInt("revision", 7);
        // The layout is encoded with TvLayout.CODEC, which still writes the images with pixels.
        // "art_hashes" is never written here, which is what makes this the older format.
        old.put("layout", TvLayout.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, layout).getOrThrow());
        old.putUUID("owner", UUID.randomUUID());

        var tv = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
        // loadWithComponents is the path the game uses for block entity NBT, so it exercises the
        // fallback that computes the hashes.
        tv.loadWithComponents(old, registries);

        helper.assertValueEqual(tv.layout(), layout, "o layout com a arte inteira");
        helper.assertValueEqual(tv.revision(), 7, "a revisão");
        // Computing from the layout gives exactly TvArtRef.of for each art, in the layout's order.
        helper.assertValueEqual(tv.artRefs(), List.of(TvArtRef.of(art)), "as referências calculadas do layout");

        // Mesmo vinda do NBT antigo, a Tela manda o update tag sem os pixels
        helper.assertFalse(tv.getUpdateTag(registries).getCompound("layout").contains("images"),
                "a Tela antiga manda o update tag sem os pixels");

        // Um layout sem arte não tem referência nem chave
        var blank = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
        // A copy is made so that the old tag stays unchanged. Only "layout" is replaced, with a
        // text-only layout.
        var older = old.copy();
        older.put("layout", TvLayout.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE,
                TvLayout.of(List.of(text("x")))).getOrThrow());
        blank.loadWithComponents(older, registries);
        // With no arts, artKey reads 0 and the reference list is empty.
        helper.assertTrue(blank.artRefs().isEmpty() && blank.artKey() == 0, "sem arte, sem referência");
        helper.succeed();
    }

    /**
     * Checks that "art_hashes" is written in art order and read back as is when its length matches
     * the art count. It also checks that hashes are recomputed when the lengths differ.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void resumosDasArtesGravadosNoDisco(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();

        var first = art(UUID.randomUUID(), "Um", 16, 16, 4L);
        var second = art(UUID.randomUUID(), "Dois", 32, 8, 5L);
        var tv = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
        tv.setLayout(withArts("resumos", List.of(first, second)));

        // Os resumos das artes vão ao disco junto do layout
        var refs = tv.artRefs();
        var saved = tv.saveWithoutMetadata(registries);
        // One long per art, in the same order as artRefs, so hashes[0] belongs to "Um" and
        // hashes[1] to "Dois".
        var hashes = saved.getLongArray("art_hashes");
        helper.assertTrue(hashes.length == 2
                        && hashes[0] == refs.get(0).hash()
                        && hashes[1] == refs.get(1).hash(),
                "os resumos não foram ao disco");

        // Ao carregar, os resumos gravados são lidos sem recalcular pelos pixels
        var marked = saved.copy();
        // 42 and 43 cannot be content hashes of these arts. Seeing them after loading proves the
        // stored values were used and not recomputed from the pixels.
        marked.putLongArray("art_hashes", new long[]{42L, 43L});
        var loaded = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
        loaded.loadWithComponents(marked, registries);
        helper.assertTrue(loaded.artRefs().get(0).hash() == 42L && loaded.artRefs().get(1).hash() == 43L,
                "a Tela carregada recalculou os resumos em vez de ler os gravados");
        // The hash comes from disk, but the name still comes from the loaded art at the same
        // index.
        helper.assertValueEqual(loaded.artRefs().get(1).name(), "Dois", "a referência montada com o nome da arte");

        // Resumos em número diferente das artes são recalculados
        var wrong = saved.copy();
        // One hash for two arts does not match the art count, so the whole array is ignored and
        // the references equal the ones computed originally.
        wrong.putLongArray("art_hashes", new long[]{42L});
        var recalculated = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
        recalculated.loadWithComponents(wrong, registries);
        helper.assertValueEqual(recalculated.artRefs(), refs, "resumos que não batem com as artes são recalculados");

        // Só operador aplica os dados de bloco vindos de um item
        helper.assertTrue(tv.onlyOpCanSetNbt(), "os dados de bloco de um item entram sem ser operador");
        helper.succeed();
    }

    /**
     * Drives TvArtSender directly through its test hooks. An art payload goes out only when the
     * art key changes, not when only text changes, and opening the menu with arts already sent
     * adds nothing.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pacoteDeArtesVaiPertoUmaVezPorMudanca(GameTestHelper helper) {
        var near = TestPlayers.inLevel(helper);
        // Three blocks north of the screen's center, well inside the view distance.
        near.moveTo(Vec3.atCenterOf(helper.absolutePos(TV_POS)).add(0, 0, -3));

        withScreen(helper, near.getUUID(), tv -> {
            var first = art(UUID.randomUUID(), "Um", 128, 128, 3L);
            tv.setLayout(withArts("a", List.of(first)));

            var players = List.of(near);
            // visitForTests runs one sender pass over the given players. sendsForTests counts the
            // payloads recorded for this screen, and payloadForTests returns the last one.
            TvArtSender.visitForTests(tv, players);
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 1L, "a primeira volta manda");
            helper.assertValueEqual(TvArtSender.payloadForTests(tv).arts(), List.of(first), "o pacote leva a arte");

            // Outra volta com as mesmas artes não manda de novo
            TvArtSender.visitForTests(tv, players);
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 1L, "a mesma revisão não vai de novo");

            // Mudou o texto e a arte continua a mesma: nada a reenviar
            long key = tv.artKey();
            tv.setLayout(withArts("b", List.of(first)));
            helper.assertValueEqual(tv.artKey(), key, "só o texto mudou: a chave das artes é a mesma");
            TvArtSender.visitForTests(tv, players);
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 1L, "mudar só o texto não manda as artes");

            // Entrou uma arte: a chave muda, e aí o próximo visitante recebe
            var second = art(UUID.randomUUID(), "Dois", 16, 16, 4L);
            // Adding a second art changes the key. The next pass sends both arts in layout order,
            // and the count goes from 1 to 2.
            tv.setLayout(withArts("b", List.of(first, second)));
            TvArtSender.visitForTests(tv, players);
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 2L, "uma arte nova manda de novo");
            helper.assertValueEqual(TvArtSender.payloadForTests(tv).arts(), List.of(first, second), "as duas");

            // Abrir o menu com as artes já mandadas não manda de novo
            TvArtSender.openForTests(near, tv);
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 2L, "abrir o menu já com as artes não manda");
        });
    }

    /**
     * Checks that nearForTests drops players beyond the view distance and that only the near
     * player is marked as sent. It also checks that a pass with nobody near resets the screen's
     * record, so a returning player gets the arts again.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pacoteDeArtesNaoVaiAQuemEstaLonge(GameTestHelper helper) {
        var near = TestPlayers.inLevel(helper);
        var far = TestPlayers.inLevel(helper);

        var center = Vec3.atCenterOf(helper.absolutePos(TV_POS));
        near.moveTo(center.add(0, 0, -4));
        // Placing the far player 20 blocks beyond Config.tvViewDistance keeps the test valid
        // whatever that setting is.
        far.moveTo(center.add(0, 0, -(Config.tvViewDistance() + 20)));

        withScreen(helper, near.getUUID(), tv -> {
            tv.setLayout(withArts("a", List.of(art(UUID.randomUUID(), "Um", 32, 32, 5L))));

            // Only the filtered list is handed to the sender, so the far player is never a
            // candidate.
            var found = TvManager.nearForTests(tv, List.of(near, far));
            helper.assertValueEqual(found, List.of(near), "só o de perto");

            TvArtSender.visitForTests(tv, found);
            helper.assertTrue(TvArtSender.sentToForTests(tv, near.getUUID()), "o de perto recebeu");
            helper.assertFalse(TvArtSender.sentToForTests(tv, far.getUUID()), "o de longe recebeu");

            // Ninguém perto: quem voltar precisa ganhar a arte de novo
            TvArtSender.visitForTests(tv, List.of());
            // After a pass with an empty player list the count reads 0, not 1. The record is
            // cleared rather than kept, which is why the next pass sends again and reads 1.
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 0L, "sem ninguém perto a Tela não guarda nada");
            TvArtSender.visitForTests(tv, found);
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 1L, "quem volta para perto recebe de novo");

            // Sem imagem não há nada para mandar
            var plain = new TvBlockEntity(helper.absolutePos(TV_POS), screen());
            plain.setLayout(TvLayout.of(List.of(text("x"))));
            TvArtSender.visitForTests(plain, found);
            helper.assertValueEqual(TvArtSender.sendsForTests(plain), 0L, "Tela sem arte não manda nada");
        });
    }

    /**
     * Checks that a ChunkWatchEvent.Sent for the screen's chunk makes the next pass send the arts
     * again to that player, exactly once.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void chunkMandadoDeNovoReenviaAsArtes(GameTestHelper helper) {
        // The player is given no position here; the sender is called directly with this player.
        var player = TestPlayers.inLevel(helper);

        helper.setBlock(TV_POS.south(), Blocks.STONE);
        helper.setBlock(TV_POS, screen());

        // A one-element array lets the lambdas of both sequence steps share the block entity found
        // in the first step.
        final TvBlockEntity[] tv = new TvBlockEntity[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        helper.getBlockEntity(TV_POS) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    // The sender should already have made one send here, so that the chunk event
                    // has something to invalidate.
                    tv[0] = (TvBlockEntity) helper.getBlockEntity(TV_POS);
                    tv[0].setLayout(withArts("a", List.of(art(UUID.randomUUID(), "Um", 16, 16, 13L))));
                    TvArtSender.visitForTests(tv[0], List.of(player));
                    helper.assertValueEqual(TvArtSender.sendsForTests(tv[0]), 1L, "a primeira volta manda");
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    // O chunk da Tela é mandado de novo ao jogador
                    TvArtSender.onChunkSent(new ChunkWatchEvent.Sent(
                            player, helper.getLevel().getChunkAt(tv[0].getBlockPos()), helper.getLevel()));

                    // The event alone sends nothing; the following pass sends, raising the count
                    // from 1 to 2.
                    TvArtSender.visitForTests(tv[0], List.of(player));
                    helper.assertValueEqual(TvArtSender.sendsForTests(tv[0]), 2L,
                            "o chunk mandado de novo faz as artes irem de novo");

                    // Depois do reenvio, uma volta a mais não reenvia
                    TvArtSender.visitForTests(tv[0], List.of(player));
                    helper.assertValueEqual(TvArtSender.sendsForTests(tv[0]), 2L, "e só uma vez");
                })
                .thenSucceed();
    }

    /**
     * Checks that opening the menu sends the arts and records them, so the next regular pass finds
     * nothing new for that player.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aberturaDoMenuMandaAsArtes(GameTestHelper helper) {
        var player = TestPlayers.inLevel(helper);
        withScreen(helper, player.getUUID(), tv -> {
            tv.setLayout(withArts("a", List.of(art(UUID.randomUUID(), "Um", 24, 40, 6L))));

            // Abrir o menu manda as artes
            TvArtSender.openForTests(player, tv);
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 1L, "a abertura manda");

            // E a volta seguinte não repete o que a abertura acabou de mandar
            TvArtSender.visitForTests(tv, List.of(player));
            helper.assertValueEqual(TvArtSender.sendsForTests(tv), 1L, "a volta não repete o que a abertura mandou");
        });
    }

    /**
     * Saving a layout through TvEditing with an empty image list keeps the art the screen already
     * holds, while the pieces and text of the new layout are applied.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarSemAArteGuardaACopiaDaTela(GameTestHelper helper) {
        var player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            var art = art(UUID.randomUUID(), "Logo", 128, 128, 7L);
            // The first apply stores the full 128 × 128 art on the screen. It must be ok for the
            // rest of the test to mean anything.
            helper.assertTrue(TvEditing.applyLayout(player, tv, withArts("a", List.of(art))).ok(), "a primeira");

            // Um layout salvo sem as artes mantém a cópia que a Tela já tem
            var withoutPixels = withArts("b", List.of(art)).withImages(List.of());
            helper.assertTrue(TvEditing.applyLayout(player, tv, withoutPixels).ok(), "salvar sem a arte");
            // The image list is taken from the screen's existing copy, the piece count of 2 (label
            // plus one image) is kept, and the label changed to "b".
            helper.assertValueEqual(tv.layout().images(), List.of(art), "a arte da Tela ficou");
            helper.assertValueEqual(tv.layout().pieces().size(), 2, "a Imagem ficou");
            helper.assertValueEqual(tv.layout().pieces().get(0).style().text(), "b", "o resto mudou");
        });
    }

    /**
     * Checks the per-screen pixel ceiling at its default of 131072, which is exactly eight 128 ×
     * 128 arts (8 × 16384). It runs in the "wirelessautomate_config_tv" batch, shared with the
     * other test that changes global limits.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void tetoDe131072PixelsPorTela(GameTestHelper helper) {
        var player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            // The current value is saved so that the finally block can put it back even when an
            // assertion fails.
            int before = Config.tvMaxImagePixels();
            try {
                helper.assertValueEqual(Config.TV_MAX_IMAGE_PIXELS.getDefault(), 131072, "o padrão");
                // The ceiling is forced to the default so that the arithmetic below holds whatever
                // the running configuration says.
                Config.TV_MAX_IMAGE_PIXELS.set(Config.TV_MAX_IMAGE_PIXELS.getDefault());

                // Oito artes de 128 × 128 somam 131.072 pixels
                var eight = new ArrayList<TvPixelArt>();
                for (int i = 0; i < 8; i++) {
                    eight.add(art(UUID.randomUUID(), "a" + i, 128, 128, 20 + i));
                }
                var full = withArts("cheio", eight);
                // Eight arts, 131072 pixels, exactly at the ceiling, so they are accepted.
                helper.assertTrue(TvEditing.applyLayout(player, tv, full).ok(), "oito artes de 128 × 128 cabem");
                // E o layout delas cabe no teto do que vai ao cliente
                helper.assertTrue(TvLayoutPayload.clientSize(full) <= Config.tvMaxLayoutBytes(),
                        "o update tag de oito artes passa do teto");

                // Passando do teto, o layout não entra
                var nine = new ArrayList<>(eight);
                // An 8 × 8 art adds 64 pixels: 131072 + 64 = 131136, one art past the ceiling.
                nine.add(art(UUID.randomUUID(), "mais", 8, 8, 30L));
                var result = TvEditing.applyLayout(player, tv, withArts("demais", nine));
                helper.assertFalse(result.ok(), "aceitou 131.136 pixels");
                // The rejected apply leaves the previous eight-art layout on the screen unchanged.
                helper.assertValueEqual(tv.layout().images().size(), 8, "o layout mudou");
            } finally {
                Config.TV_MAX_IMAGE_PIXELS.set(before);
            }
        });
    }

    /**
     * Round-trips a 128 × 128 art with a 32-character name through NBT and the three network
     * payloads that carry arts. It also checks that a width of 129 is rejected.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void arte128IdaEVolta(GameTestHelper helper) {
        // Plain NbtOps without registries, which is enough for the art codec.
        var registryOps = net.minecraft.nbt.NbtOps.INSTANCE;
        var art = art(UUID.randomUUID(), "n".repeat(32), 128, 128, 8L);

        // Em NBT os pixels vão num byte array, meio byte cada
        var tag = TvPixelArt.CODEC.encodeStart(registryOps, art).getOrThrow();
        helper.assertValueEqual(((CompoundTag) tag).getByteArray("pixels").length, 128 * 128 / 2,
                "128 × 128 em meio byte");
        helper.assertValueEqual(TvPixelArt.CODEC.parse(registryOps, tag).getOrThrow(), art, "pelo NBT");

        // Largura 129 não entra
        var tooWide = ((CompoundTag) tag).copy();
        // Only the width is raised, so the rejection comes from the 128 limit on width and not
        // from a mismatch elsewhere in the tag.
        tooWide.putInt("w", 129);
        helper.assertTrue(TvPixelArt.CODEC.parse(registryOps, tooWide).result().isEmpty(), "129 não vale");

        // E pelos pacotes de rede: o de artes, o de salvar o layout e o de salvar a arte
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        // The second art is 8 × 128, so the payload covers a tall, narrow shape as well as the
        // full square.
        var arts = new TvArtsPayload(List.of(art, art(UUID.randomUUID(), "b", 8, 128, 9L)));
        TvArtsPayload.STREAM_CODEC.encode(buf, arts);
        helper.assertValueEqual(TvArtsPayload.STREAM_CODEC.decode(buf), arts, "o pacote de artes");

        var layout = withArts("x", List.of(art));
        TvLayoutPayload.STREAM_CODEC.encode(buf, new TvLayoutPayload(2, layout));
        helper.assertValueEqual(TvLayoutPayload.STREAM_CODEC.decode(buf).layout(), layout, "o pacote de salvar");

        // A save-art action for container id 4, decoded back so that the art inside it can be
        // compared.
        var save = io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload.saveArt(4, art);
        io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload.STREAM_CODEC.encode(buf, save);
        helper.assertValueEqual(io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload.STREAM_CODEC
                .decode(buf).art(), art, "o SAVE_ART");
        helper.succeed();
    }

    /**
     * Checks the library byte ceiling in TvLibraryActions. A save that would pass the ceiling is
     * refused without changing the library, and replacing an art with the same id stays allowed
     * while within the ceiling.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void bibliotecaRecusaArteQuePassariaDoPacote(GameTestHelper helper) {
        var player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            // As ações de biblioteca pedem o menu da Tela aberto
            player.setPos(helper.absoluteVec(Vec3.atCenterOf(TV_POS)));
            var pos = helper.absolutePos(TV_POS);
            helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                    new net.minecraft.world.phys.BlockHitResult(
                            Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
            // The container id of the opened menu goes into every payload, tying each action to
            // this open menu.
            int menu = player.containerMenu.containerId;

            var library = TvLibrary.get(helper.getLevel().getServer());
            try {
                // Um teto que cabe uma arte de 16 × 16 e não cabe uma de 128 × 128
                TvLibraryActions.setMaxLibraryBytesForTests(4096);

                // A pequena entra
                var small = art(UUID.randomUUID(), "Pequena", 16, 16, 10L);
                helper.assertTrue(TvLibraryActions.handle(player, TvLibraryActionPayload.saveArt(menu, small)),
                        "a pequena cabe");

                // A de 128 × 128 passaria do teto: é recusada e a biblioteca fica como estava
                var big = art(UUID.randomUUID(), "Grande", 128, 128, 11L);
                helper.assertFalse(TvLibraryActions.handle(player, TvLibraryActionPayload.saveArt(menu, big)),
                        "a que passaria do pacote foi salva");
                // After the refusal the player's library still holds only the small art.
                helper.assertValueEqual(library.arts(player.getUUID()), List.of(small), "a biblioteca mudou");

                // Trocar a pequena pela de mesmo id, dentro do teto, continua valendo
                var redrawn = art(small.id(), "Pequena", 16, 16, 12L);
                helper.assertTrue(
                        TvLibraryActions.handle(player, TvLibraryActionPayload.saveArt(menu, redrawn)),
                        "trocar a de mesmo id dentro do teto vale");
            } finally {
                // -1 is passed to reset the ceiling after the test, on both passing and failing
                // paths.
                TvLibraryActions.setMaxLibraryBytesForTests(-1);
            }
        });
    }
}
