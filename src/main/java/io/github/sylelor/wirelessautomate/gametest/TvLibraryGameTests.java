/*
 * Game tests for the TV library, which stores components and themes keyed by an owner UUID. Some
 * tests call a fresh TvLibrary directly and check the Result it returns for saving, renaming,
 * removing, limits, a byte quota and an NBT round trip. Others go the real way: place a screen,
 * open its menu through the block, and pass action payloads to TvLibraryActions against the
 * server's library. The helpers withScreen and opened must run in that order, because actions
 * carry the containerId of the menu that opened. Tests that change Config read the old limits
 * first and restore them in finally.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvImageFormat;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvLibraryActions;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTemplates;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A biblioteca da TV: salvar, renomear, remover, teto, e o fio até o menu.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvLibraryGameTests {

    /**
     * Position of the screen relative to the test structure; opened converts it to absolute
     * coordinates before touching the level.
     */
    private static final BlockPos A = new BlockPos(1, 1, 1);

    private TvLibraryGameTests() {}

    /** Tela sobre a base, de dono marcado, e o teste que precisa dela. */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        // Stone goes on the neighbour south of A, behind the screen, which is set to face north on
        // the next line.
        helper.setBlock(A.south(), Blocks.STONE);
        helper.setBlock(A, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH));
        // The sequence retries the instanceof check each tick until the block entity exists or the
        // timeout hits, then runs the body once and marks success; body failures throw and fail
        // the test, so the body must not call succeed itself.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        helper.getBlockEntity(A) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(A);
                    // The owner is set before the body runs, so every body sees a screen owned by
                    // the given UUID, which the callers pass as the opening player's own UUID.
                    tv.setOwner(owner);
                    body.accept(tv);
                })
                .thenSucceed();
    }

    /** Abre o menu pelo caminho real. */
    private static TvMenu opened(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        // GameTestHelper positions are relative to the test origin, so both the player position
        // and the hit result are converted to absolute ones.
        player.setPos(helper.absoluteVec(Vec3.atCenterOf(A)));
        BlockPos pos = helper.absolutePos(A);
        // This is the block's own no-item use route on the north face; the menu it leaves in
        // containerMenu supplies the containerId that later payloads must carry.
        helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
        return (TvMenu) player.containerMenu;
    }

    /**
     * Fixture with one TEXT piece of 20 by 8 at the origin, an empty binding and the given text;
     * assertions compare separately built copies of it against what the library stored.
     */
    private static TvComponent component(String name, String text) {
        return new TvComponent(name, List.of(new TvPiece(TvPieceType.TEXT, 0, 0, 20, 8, 1, "",
                Optional.empty(), TvFormat.DEFAULT,
                new TvStyle(TvStyle.DEFAULT.color(), 0, 0, 0, 8, TvStyle.DEFAULT.align(), true, text))));
    }

    /**
     * Only the name and the first colour vary, so two fixtures differ exactly when name or bg
     * differ.
     */
    private static TvTheme theme(String name, int bg) {
        return new TvTheme(name, bg, 0xFF111111, 0xFFEEEEEE, 0xFF888888, 0xFF00FF00, 0xFFFF0000);
    }

    // NOME: SALVAR, RENOMEAR, MANDAR, REMOVER

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarRenomearERemoverPeloMenu(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            // Library taken from the server, the one TvLibraryActions works on here, unlike the
            // tests that build their own new TvLibrary().
            TvLibrary library = TvLibrary.get(helper.getLevel().getServer());
            UUID id = player.getUUID();

            // OPEN comes before any save, and every action names the containerId of the menu just
            // opened.
            TvLibraryActions.handle(player, TvLibraryActionPayload.open(menu.containerId));
            TvLibraryActions.handle(player,
                    TvLibraryActionPayload.saveComponent(menu.containerId, component("Cartão", "um")));
            TvLibraryActions.handle(player,
                    TvLibraryActionPayload.saveTheme(menu.containerId, theme("Meu tema", 0xFF000000)));
            helper.assertValueEqual(library.components(id), List.of(component("Cartão", "um")), "componentes");
            helper.assertValueEqual(library.themes(id), List.of(theme("Meu tema", 0xFF000000)), "temas");

            // Renaming keeps the content: the expected list still carries the text "um", only the
            // name changes.
            TvLibraryActions.handle(player, TvLibraryActionPayload.rename(menu.containerId,
                    TvLibraryActionPayload.Kind.COMPONENT, "Cartão", "Cartão novo"));
            TvLibraryActions.handle(player, TvLibraryActionPayload.rename(menu.containerId,
                    TvLibraryActionPayload.Kind.THEME, "Meu tema", "Tema novo"));
            helper.assertValueEqual(library.components(id),
                    List.of(component("Cartão novo", "um")), "renomeado");
            helper.assertValueEqual(library.themes(id),
                    List.of(theme("Tema novo", 0xFF000000)), "tema renomeado");

            // O payload leva os dois.
            TvLibraryPayload sent = TvLibraryActions.payload(player, menu.containerId, library);
            helper.assertValueEqual(sent.components().size(), 1, "o payload leva os componentes");
            helper.assertValueEqual(sent.themes().size(), 1, "o payload leva os temas");

            // E some.
            TvLibraryActions.handle(player, TvLibraryActionPayload.remove(menu.containerId,
                    TvLibraryActionPayload.Kind.COMPONENT, "Cartão novo"));
            TvLibraryActions.handle(player, TvLibraryActionPayload.remove(menu.containerId,
                    TvLibraryActionPayload.Kind.THEME, "Tema novo"));
            helper.assertTrue(library.components(id).isEmpty() && library.themes(id).isEmpty(), "não removeu");
        });
    }

    /**
     * Nome repetido substitui; renomear para nome usado, vazio ou inexistente é recusado.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nomeRepetidoSubstituiERenomearParaNomeUsadoERecusado(GameTestHelper helper) {
        // No world or menu is involved here, so each call's Result is checked directly.
        TvLibrary library = new TvLibrary();
        UUID id = UUID.randomUUID();

        helper.assertValueEqual(library.saveComponent(id, component("A", "um")),
                TvLibrary.Result.OK, "salvar");
        // Same name "A" with text "dois" replaces the earlier entry instead of adding one, and the
        // list keeps one element.
        library.saveComponent(id, component("A", "dois"));
        helper.assertValueEqual(library.components(id), List.of(component("A", "dois")), "substituiu");

        library.saveTheme(id, theme("T", 0xFF010101));
        library.saveTheme(id, theme("T", 0xFF020202));
        helper.assertValueEqual(library.themes(id), List.of(theme("T", 0xFF020202)), "tema substituído");

        // With "B" present, renaming "A" to "B" gives EXISTS; a whitespace-only name gives
        // INVALID; an absent source name gives MISSING for rename and remove alike.
        library.saveComponent(id, component("B", "tres"));
        helper.assertValueEqual(library.renameComponent(id, "A", "B"), TvLibrary.Result.EXISTS, "nome usado");
        helper.assertValueEqual(library.renameComponent(id, "A", "  "), TvLibrary.Result.INVALID, "nome vazio");
        helper.assertValueEqual(library.renameComponent(id, "X", "Y"), TvLibrary.Result.MISSING, "inexistente");
        helper.assertValueEqual(library.removeTheme(id, "X"), TvLibrary.Result.MISSING, "remover inexistente");
        helper.succeed();
    }

    /** Remover uma imagem de todo lugar tira todas as referências dela, mesmo repetidas num componente. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void removerImagemTiraTodasAsCopiasDoComponente(GameTestHelper helper) {
        TvLibrary library = new TvLibrary();
        UUID id = UUID.randomUUID();
        // One 64-character hash string shared by both pictures below.
        String hash = "ab".repeat(32);
        // The same hash twice, told apart only by the size.
        List<TvPicture> pictures = List.of(
                new TvPicture(hash, TvImageFormat.PNG, 8, 8, 1, Optional.empty()),
                new TvPicture(hash, TvImageFormat.PNG, 16, 16, 1, Optional.empty()));
        // Both entries with the same hash are attached to a single component, and saving must
        // return OK.
        helper.assertValueEqual(library.saveComponent(id, component("A", "um").withPictures(pictures)),
                TvLibrary.Result.OK, "salvar");

        // The call takes only the hash, no owner; the check then requires that no entry with that
        // hash remains, so removing just the first match would fail.
        library.removePictureEverywhere(hash);
        helper.assertFalse(library.pictureHashes(id).contains(hash), "a imagem ficou no componente");
        helper.succeed();
    }

    // TETO: CONFIG, LIMITE E SUBSTITUIÇÃO

    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void tetosDeComponentesETemas(GameTestHelper helper) {
        // The current limits are read before any change, so finally can restore them even when an
        // assertion throws; the separate batch keeps this test apart from the tests in the default
        // batch.
        int components = Config.tvMaxComponents();
        int themes = Config.tvMaxThemes();
        try {
            Config.TV_MAX_COMPONENTS.set(2);
            Config.TV_MAX_THEMES.set(1);
            TvLibrary library = new TvLibrary();
            UUID id = UUID.randomUUID();

            helper.assertValueEqual(library.saveComponent(id, component("A", "a")), TvLibrary.Result.OK, "A");
            helper.assertValueEqual(library.saveComponent(id, component("B", "b")), TvLibrary.Result.OK, "B");
            // Worked case: with a cap of 2, "A" and "B" fill it and "C" gets FULL, while saving
            // "A" again replaces it and returns OK, keeping the size at 2; themes with a cap of 1
            // accept "T" and refuse "U".
            helper.assertValueEqual(library.saveComponent(id, component("C", "c")), TvLibrary.Result.FULL, "C");
            // Substituir não estoura o teto.
            helper.assertValueEqual(library.saveComponent(id, component("A", "novo")), TvLibrary.Result.OK,
                    "substituir no teto");
            helper.assertValueEqual(library.components(id).size(), 2, "componentes");

            helper.assertValueEqual(library.saveTheme(id, theme("T", 0xFF000000)), TvLibrary.Result.OK, "T");
            helper.assertValueEqual(library.saveTheme(id, theme("U", 0xFF000000)), TvLibrary.Result.FULL, "U");
            helper.assertValueEqual(library.themes(id).size(), 1, "temas");
            helper.succeed();
        } finally {
            // Restores the limits read at the start, whether the test passed or not.
            Config.TV_MAX_COMPONENTS.set(components);
            Config.TV_MAX_THEMES.set(themes);
        }
    }

    // A BIBLIOTECA VOLTA NO MUNDO

    /** A biblioteca sai em NBT e volta igual. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void idaEVoltaDoNbt(GameTestHelper helper) {
        TvLibrary library = new TvLibrary();
        UUID id = UUID.randomUUID();
        library.saveComponent(id, component("A", "um"));
        // The second ready template is saved next to the simple fixture, so the round trip covers
        // a template as well.
        library.saveComponent(id, TvTemplates.components().get(1));
        library.saveTheme(id, theme("T", 0xFF123456));

        // Saving writes into a new tag and load builds a separate instance; the lists are then
        // compared per owner id with those of the original.
        CompoundTag tag = library.save(new CompoundTag(), helper.getLevel().registryAccess());
        TvLibrary loaded = TvLibrary.load(tag, helper.getLevel().registryAccess());
        helper.assertValueEqual(loaded.components(id), library.components(id), "componentes");
        helper.assertValueEqual(loaded.themes(id), library.themes(id), "temas");
        helper.succeed();
    }

    // ONDE VALE: MENU ABERTO

    /** Sem o menu aberto, o jogador não escreve dentro dele. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void acaoSemOMenuAbertoERecusada(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        TvLibrary library = TvLibrary.get(helper.getLevel().getServer());
        // Container id 100 belongs to no menu this player opened, so both saves must leave the
        // player's lists empty.
        TvLibraryActions.handle(player, TvLibraryActionPayload.saveComponent(100, component("Sem menu", "x")));
        TvLibraryActions.handle(player, TvLibraryActionPayload.saveTheme(100, theme("Sem menu", 0xFF000000)));
        helper.assertTrue(library.components(player.getUUID()).isEmpty(), "salvou sem o menu");
        helper.assertTrue(library.themes(player.getUUID()).isEmpty(), "salvou o tema sem o menu");
        helper.succeed();
    }

    // O AUTOCLIQUE

    /**
     * Acima de dez ações num segundo, as seguintes são ignoradas.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void acimaDeDezPorSegundoEIgnorado(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            TvLibrary library = TvLibrary.get(helper.getLevel().getServer());
            // Twelve saves in the same tick with distinct names t0 to t11 and distinct bg, so none
            // replaces another; exactly 10 must be stored, meaning the eleventh and twelfth are
            // dropped.
            for (int i = 0; i < 12; i++) {
                TvLibraryActions.handle(player,
                        TvLibraryActionPayload.saveTheme(menu.containerId, theme("t" + i, 0xFF000000 + i)));
            }
            helper.assertValueEqual(library.themes(player.getUUID()).size(), 10, "temas salvos no mesmo segundo");
        });
    }

    // OS PAYLOADS

    /** A biblioteca chega ao cliente e a ação volta ao servidor, ida e volta feita de verdade. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void payloadsIdaEVolta(GameTestHelper helper) {
        // One buffer serves both round trips: each decode consumes what the encode before it
        // wrote, so the second pair starts where the first ended.
        RegistryFriendlyByteBuf buf =
                new RegistryFriendlyByteBuf(Unpooled.buffer(),
                        helper.getLevel().registryAccess());

        // The whole decoded record must equal the original, including the first argument 7 and the
        // empty last list.
        TvLibraryPayload payload = new TvLibraryPayload(7,
                List.of(component("A", "um")), List.of(theme("T", 0xFF000000)), List.of());
        TvLibraryPayload.STREAM_CODEC.encode(buf, payload);
        helper.assertValueEqual(TvLibraryPayload.STREAM_CODEC.decode(buf), payload, "biblioteca");

        // Only the action kind and the carried component are checked after decoding.
        TvLibraryActionPayload action = TvLibraryActionPayload.saveComponent(9, component("A", "um"));
        TvLibraryActionPayload.STREAM_CODEC.encode(buf, action);
        TvLibraryActionPayload back = TvLibraryActionPayload.STREAM_CODEC.decode(buf);
        helper.assertValueEqual(back.action(), TvLibraryActionPayload.Action.SAVE_COMPONENT, "ação");
        helper.assertValueEqual(back.component(), component("A", "um"), "conteúdo");
        helper.succeed();
    }

    // OS PRONTOS

    /**
     * Os componentes prontos não têm ligação e cabem no teto de elementos da config.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void componentesProntosSemLigacaoECabemNaConfig(GameTestHelper helper) {
        List<TvComponent> ready = TvTemplates.components();
        // Exactly six templates are expected; each must have at least one piece, no more pieces
        // than tvMaxElements, and no piece with a binding.
        helper.assertValueEqual(ready.size(), 6, "quantos prontos");

        for (TvComponent component : ready) {
            helper.assertTrue(!component.pieces().isEmpty()
                    && component.pieces().size() <= Config.tvMaxElements(), "peças de " + component.name());
            for (TvPiece piece : component.pieces()) {
                helper.assertTrue(piece.binding().isEmpty(), "pronto com ligação: " + component.name());
            }
        }
        helper.succeed();
    }

    /**
     * Componente grande demais é recusado com aviso próprio na barra de ação,
     * e o teto de componentes da config cabe no payload.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void componenteGrandeDemaisTemAvisoProprioEOTetoDaConfigCabeNoPayload(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);

            // A hundred copies of the fixture piece with 120-character text make a component the
            // save must refuse.
            List<TvPiece> pieces = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                pieces.add(component("x", "t".repeat(120)).pieces().get(0));
            }
            TvComponent big = new TvComponent("Grande", pieces);

            TvLibraryActions.handle(player, TvLibraryActionPayload.saveComponent(menu.containerId, big));
            helper.assertTrue(TvLibrary.get(helper.getLevel().getServer()).components(player.getUUID()).isEmpty(),
                    "salvou o grande");
            // Refusal is checked in two ways: the library stays empty and the action bar holds
            // this specific translation key.
            helper.assertTrue(player.actionBar != null
                    && player.actionBar.getContents() instanceof TranslatableContents c
                    && c.getKey().equals("message.wirelessautomate.tv.library_component_too_big"), "aviso");
            // O teto máximo de componentes, cada um no limite, ainda cabe num pacote.
            helper.assertTrue(Config.TV_MAX_COMPONENTS.getSpec().getRange().getMax()
                            * 12288L + 64L * 1024L
                            < 921600L,
                    "o teto não cabe no payload");
        });
    }

    /** A biblioteca só volta quando mudou, e o OPEN responde uma vez por menu. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bibliotecaSoVoltaQuandoMudouEOpenUmaVezPorMenu(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);

            // O primeiro OPEN responde; o repetido no mesmo menu não.
            helper.assertTrue(TvLibraryActions.handle(player, TvLibraryActionPayload.open(menu.containerId)),
                    "o primeiro OPEN responde");
            helper.assertFalse(TvLibraryActions.handle(player, TvLibraryActionPayload.open(menu.containerId)),
                    "o OPEN repetido no mesmo menu não responde");

            // Ação que não muda nada não manda lista: remover ou renomear o que não existe.
            helper.assertFalse(TvLibraryActions.handle(player, TvLibraryActionPayload.remove(menu.containerId,
                    TvLibraryActionPayload.Kind.COMPONENT, "não existe")), "remover o que não existe não manda nada");
            helper.assertFalse(TvLibraryActions.handle(player, TvLibraryActionPayload.rename(menu.containerId,
                    TvLibraryActionPayload.Kind.THEME, "nada", "outro")), "renomear o que não existe não manda nada");

            // Salvar que mudou a biblioteca manda a lista.
            helper.assertTrue(TvLibraryActions.handle(player,
                    TvLibraryActionPayload.saveTheme(menu.containerId, theme("Um", 0xFF000000))),
                    "salvar que valeu manda a biblioteca");
        });
    }

    /**
     * A cota por jogador conta bytes codificados, não componentes: ao encher,
     * salvar é recusado como cheio, e remover libera espaço.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cotaDeBytesPorJogadorRecusaComoCheia(GameTestHelper helper) {
        TvLibrary library = new TvLibrary();
        UUID id = UUID.randomUUID();

        // A hundred pieces, each with 100 characters of text, shared by every component saved
        // below.
        List<TvPiece> pieces = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            pieces.add(new TvPiece(TvPieceType.TEXT, 0, 0, 20, 8, 1, "", Optional.empty(), TvFormat.DEFAULT,
                    new TvStyle(TvStyle.DEFAULT.color(), 0, 0, 0, 8, TvStyle.DEFAULT.align(), true, "y".repeat(100))));
        }

        TvLibrary.Result last = TvLibrary.Result.OK;
        int saved = 0;
        // Names C0, C1 and so on are distinct, so no save replaces another; the loop stops at the
        // first non-OK result or after 64 tries, and the count must lie between 1 and 63 with the
        // last result FULL.
        for (int i = 0; i < 64 && last == TvLibrary.Result.OK; i++) {
            last = library.saveComponent(id, new TvComponent("C" + i, pieces));
            if (last == TvLibrary.Result.OK) saved++;
        }
        helper.assertValueEqual(last, TvLibrary.Result.FULL, "a cota de bytes deve encher antes dos 64 componentes");
        helper.assertTrue(saved >= 1 && saved < 64, "quantos coube: " + saved);

        // Remover volta a caber.
        helper.assertValueEqual(library.removeComponent(id, "C0"), TvLibrary.Result.OK, "remover libera a cota");
        helper.assertValueEqual(library.saveComponent(id, new TvComponent("C0", pieces)),
                TvLibrary.Result.OK, "cabe de novo depois de remover");
        helper.succeed();
    }
}
