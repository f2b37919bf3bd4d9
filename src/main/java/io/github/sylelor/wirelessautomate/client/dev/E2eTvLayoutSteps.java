/*
 * Builds the ordered end-to-end steps for the TV base layouts. For each case, the server resizes
 * the TV block, builds pieces with TvLayouts.build and applies them. The client then waits until
 * it sees the same area and piece count, and the camera backs off to take a picture. Afterwards
 * editorSteps opens the editor on an empty 4 × 2 screen, applies a base layout and saves, then
 * runs savedWithImageSteps, which depends on the library entry that seedSavedLayout wrote in the
 * editor's first step. Steps share state through one-element arrays that an action writes and its
 * check reads, so the steps must run in the order they are added.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLayouts;
import io.github.sylelor.wirelessautomate.tv.TvLayouts.Kind;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvSavedLayouts;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Passos de ponta a ponta dos layouts base: cada layout e montado no bloco real e
 * fotografado, e depois o editor aplica e salva layouts, inclusive um salvo na
 * biblioteca com uma Imagem.
 */
final class E2eTvLayoutSteps {

    /** Deslocamento em Z da face da tela voltada para a camera. */
    private static final double FRONT = 0.8125;

    /**
     * Holds only static step builders, so it is never instantiated.
     */
    private E2eTvLayoutSteps() {
    }

    /** Nome, tipo, dimensoes, tema e fonte (0 nenhuma, 1 bau, 2 bateria) de cada layout rodado. */
    private record Case(String name, TvLayouts.Kind kind, int width, int height, TvTheme theme, int store) {
    }

    /** Fator do recuo da camera em relacao ao tamanho da tela. */
    private static final double DEPTH = 0.45;

    /**
     * Appends every layout case and then the editor steps to s. The block-position suppliers are
     * only called inside step lambdas, so the positions are read when each step runs, not when the
     * list is built.
     */
    static void layoutSteps(List<DevEndToEnd.Step> s, UUID player, Supplier<BlockPos> tv,
                            Supplier<BlockPos> chest, Supplier<BlockPos> battery) {
        // The store value picks the storage source: 0 passes no storage, 1 uses the chest with
        // ITEM, and 2 uses the battery with ENERGY. Only the STORAGE cases use a nonzero store.
        List<Case> cases = List.of(
                new Case("energia", Kind.ENERGY, 3, 2, TvTheme.GRAPHITE, 0),
                new Case("energia-porcelana", Kind.ENERGY, 3, 2, TvTheme.PORCELAIN, 0),
                new Case("energia-2x2", Kind.ENERGY, 2, 2, TvTheme.GRAPHITE, 0),
                new Case("energia-1x1", Kind.ENERGY, 1, 1, TvTheme.GRAPHITE, 0),
                new Case("energia-4x3", Kind.ENERGY, 4, 3, TvTheme.GRAPHITE, 0),
                new Case("armazenamento", Kind.STORAGE, 4, 3, TvTheme.GRAPHITE, 1),
                new Case("armazenamento-porcelana", Kind.STORAGE, 4, 3, TvTheme.PORCELAIN, 1),
                new Case("armazenamento-bateria", Kind.STORAGE, 3, 2, TvTheme.GRAPHITE, 2),
                new Case("armazenamento-2x2", Kind.STORAGE, 2, 2, TvTheme.GRAPHITE, 1),
                new Case("rede", Kind.NETWORK, 4, 3, TvTheme.GRAPHITE, 0),
                new Case("rede-porcelana", Kind.NETWORK, 4, 3, TvTheme.PORCELAIN, 0),
                new Case("rede-3x2", Kind.NETWORK, 3, 2, TvTheme.GRAPHITE, 0),
                new Case("relogio", Kind.CLOCK, 3, 2, TvTheme.GRAPHITE, 0),
                new Case("relogio-porcelana", Kind.CLOCK, 3, 2, TvTheme.PORCELAIN, 0));

        // Every picture in the loop is taken with the GUI hidden; it is turned back on once the
        // loop ends.
        s.add(E2eTvSteps.hideGui(player, true));
        for (Case c : cases) {
            // Each case's area grows from the TV block up and to the right, with width × height
            // cells.
            TvArea area = TvArea.grown(c.width, c.height, TvArea.Grow.UP_RIGHT);
            // O layout que o servidor aplicou na Tela neste caso.
            TvLayout[] built = new TvLayout[1];

            // O servidor monta o layout e o aplica na Tela.
            s.add(new DevEndToEnd.Step("Layout " + c.name + ": " + c.width + " × " + c.height, 20_000,
                    () -> E2eWorld.onServer(server -> {
                        TvBlockEntity tvBe = ((TvBlockEntity) server.overworld().getBlockEntity(tv.get()));
                        tvBe.setArea(area);
                        // For store 0 the source and type are still computed but go unused,
                        // because the storage argument below is null.
                        BlockPos source = c.store == 2 ? battery.get() : chest.get();
                        ResourceType type = c.store == 2 ? ResourceType.ENERGY : ResourceType.ITEM;
                        // Labels are resolved through text(), and ENERGY layouts point at the
                        // energy network while the other kinds use the flows network id.
                        List<TvPiece> pieces = TvLayouts.build(c.kind, area, E2eTvLayoutSteps::text,
                                c.kind == Kind.ENERGY ? E2eWorld.energyNetwork : E2eFlowsSteps.flowsNetworkId(),
                                c.store == 0 ? null
                                        : new TvLayouts.Storage(GlobalPos.of(Level.OVERWORLD, source), type),
                                LoadedTypes.LIST);
                        // The applied layout is kept in built[0] so that the client check can
                        // compare piece counts against it.
                        built[0] = TvLayout.of(pieces, c.theme, TvBackground.DEFAULT, false);
                        tvBe.setLayout(built[0]);
                        return null;
                    }),
                    // Espera o cliente receber a area e o layout.
                    () -> {
                        // The check compares only the area and the number of pieces, not the
                        // pieces themselves, so a layout that arrives with the same count passes.
                        BlockEntity be = Minecraft.getInstance().level.getBlockEntity(tv.get());
                        return be instanceof TvBlockEntity tvBe && tvBe.area().equals(area)
                                && tvBe.layout().pieces().size() == built[0].pieces().size();
                    },
                    () -> "layout no cliente"));

            // Recua para a tela inteira entrar no quadro.
            double back = DEPTH * Math.max(c.width, c.height * 1.8) + 0.2;
            // Espera 70 ticks antes da foto.
            s.add(new DevEndToEnd.Step("Layout " + c.name + ": os números chegam", 20_000,
                    () -> { }, () -> DevEndToEnd.stepTicks >= 70, () -> "esperando"));
            // The camera sits back units in front of the area's centre along negative Z and looks
            // at that centre. For 4 × 3, back = 0.45 × max(4, 5.4) + 0.2 = 2.63; for 1 × 1, back =
            // 0.45 × 1.8 + 0.2 = 1.01. Height is scaled by 1.8, so tall screens push the camera
            // farther back than wide ones of the same cell count.
            s.add(E2eTvSteps.view("tela-layout-" + c.name, player,
                    () -> target(tv.get(), area).add(0, 0, -back), () -> target(tv.get(), area)));
        }
        // Shows the GUI again before the editor steps, which work through on-screen clicks.
        s.add(E2eTvSteps.hideGui(player, false));

        editorSteps(s, player, tv);
    }

    /**
     * Um losango de duas cores em 16 × 16.
     */
    private static TvPixelArt logo() {
        int size = 16;
        int[] palette = new int[16];
        palette[1] = 0xFFF26A48;
        palette[2] = 0xFFECE5D6;
        byte[] pixels = new byte[size * size];

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // ring is the Manhattan distance from the cell at (7, 7). Values below 4 get
                // palette index 2, values 4 to 7 get index 1, and everything else gets index 0.
                // For example, (7, 7) gives ring 0 → 2, (0, 7) gives 7 → 1, and (0, 0) gives 14 →
                // 0.
                int ring = Math.abs(x - 7) + Math.abs(y - 7);
                // Pixels are stored one byte per cell in row-major order at y * 16 + x, and each
                // holds a palette index.
                pixels[y * size + x] = (byte) (ring < 4 ? 2 : ring < 8 ? 1 : 0);
            }
        }
        return new TvPixelArt(LOGO, "E2E Logo", size, size, palette, pixels);
    }

    /**
     * The same name is used to find the saved layout in the client list, to pick it in the
     * dropdown and to remove it from the library.
     */
    private static final String SAVED = "E2E Imagem";

    /**
     * A name-based UUID is derived from fixed bytes, so every run gets the same id. That id ties
     * together the saved art, the image piece's style and the cleanup.
     */
    private static final UUID LOGO = UUID.nameUUIDFromBytes("e2e-layout-imagem".getBytes(StandardCharsets.UTF_8));

    /**
     * Grava pelo servidor, na biblioteca do jogador, a figura e um layout com uma
     * Imagem que a usa.
     */
    private static void seedSavedLayout(MinecraftServer server, UUID player) {
        TvPixelArt art = logo();
        // The piece's style points at LOGO, so it only renders if the art with that id can be
        // resolved.
        TvPiece image = new TvPiece(TvPieceType.IMAGE, 8, 8, 32, 32, 0, "", Optional.empty(),
                TvFormat.DEFAULT,
                TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(
                        Optional.of(LOGO), 2, TvPartStyle.VAlign.TOP)));
        TvLibrary library = TvLibrary.get(server);
        library.saveArt(player, art);
        // The art is stored twice: once on its own in the library, and once inside the saved
        // layout's art list, which is what lets Apply bring it into the draft.
        library.saveComponent(player, TvSavedLayouts.of(SAVED, TvLayout.of(List.of(image),
                TvTheme.DEFAULT, TvBackground.DEFAULT, false, List.of(art)),
                TvArea.grown(4, 2, TvArea.Grow.UP_RIGHT)));
    }

    /**
     * Escolhe o layout salvo com a Imagem, aplica, confere que a arte vem junto no
     * rascunho e que continua na Tela depois de salvar, e por fim limpa a biblioteca.
     */
    private static void savedWithImageSteps(List<DevEndToEnd.Step> s, UUID player, Supplier<BlockPos> tv) {
        // Waits for both the client library to list SAVED and the layout dropdown to be on screen,
        // since the next step picks from that dropdown.
        s.add(new DevEndToEnd.Step("Layout salvo com Imagem: aparece na lista", 20_000,
                () -> { }, () -> TvLibraryClient.layouts().stream()
                .anyMatch(c -> c.name().equals(SAVED))
                && E2eTvSteps.screen().editor().probe().propCenter("base.layout.list") != null,
                () -> "sem o layout salvo na lista"));
        // The ten-tick minimum gives the pick time to settle after the popup closes.
        s.add(new DevEndToEnd.Step("Layout salvo com Imagem: escolher na lista", 20_000,
                () -> E2eTvDropdown.pick("base.layout.list", SAVED),
                () -> !E2eTvSteps.screen().editor().probe().popupOpen()
                        && DevEndToEnd.stepTicks >= 10,
                () -> "esperando"));
        s.add(new DevEndToEnd.Step("Layout salvo com Imagem: Aplicar traz a arte", 20_000,
                () -> {
                    int[] at = E2eTvSteps.screen().editor().probe().propCenter("base.layout.apply");
                    E2eUi.click(E2eTvSteps.screen(), at[0], at[1]);
                },
                () -> {
                    TvLayout draft = E2eTvSteps.screen().editor().draft();
                    // One piece, plus an image that resolves for LOGO in the draft, shows that the
                    // art travelled with the applied layout.
                    return draft.pieces().size() == 1 && draft.image(LOGO) != null;
                },
                () -> "rascunho " + E2eTvSteps.screen().editor().draft().pieces().size()
                        + " peças, artes " + E2eTvSteps.screen().editor().draft().images()));
        E2eTvSteps.shot(s, "tela-editor-layout-imagem");

        s.add(new DevEndToEnd.Step("Layout salvo com Imagem: o salvar mantém a Imagem", 20_000,
                () -> E2eUi.click(E2eTvSteps.screen(),
                        E2eTvSteps.screen().editor().probe().barCenter("SAVE")[0],
                        E2eTvSteps.screen().editor().probe().barCenter("SAVE")[1]),
                () -> {
                    // While the editor is still dirty the save has not finished, so the
                    // block-entity check would see stale data.
                    if (E2eTvSteps.screen().editor().dirty()) {
                        return false;
                    }
                    BlockEntity be = Minecraft.getInstance().level.getBlockEntity(tv.get());
                    // Passes only when the client block entity has the single piece, that piece's
                    // image id is LOGO, and the block's art references include LOGO.
                    return be instanceof TvBlockEntity tvBe
                            && tvBe.layout().pieces().size() == 1
                            && tvBe.layout().pieces().get(0).style().part()
                            .image().filter(LOGO::equals).isPresent()
                            && tvBe.artRefs().stream().anyMatch(r -> r.id().equals(LOGO));
                },
                () -> "não salvo com a arte"));

        // Limpa a biblioteca do jogador.
        s.add(new DevEndToEnd.Step("Layout salvo com Imagem: sai da biblioteca", 20_000,
                () -> E2eWorld.onServer(server -> {
                    // Removes the saved layout and the art from this player's library. The check
                    // returns true at once, so the step does not wait for the removal.
                    TvLibrary library = TvLibrary.get(server);
                    library.removeComponent(player, SAVED);
                    library.removeArt(player, LOGO);
                    return null;
                }), () -> true, () -> "biblioteca"));
    }

    /**
     * Returns the centre of the area's front face. For a TV at (10, 64, 20) with a 4 × 3 area: x =
     * 10.5 − 1.5 = 9.0, y = 64.5 + 1.0 = 65.5, z = 20.8125.
     */
    private static Vec3 target(BlockPos tv, TvArea area) {
        return new Vec3(tv.getX() + 0.5 - (area.width() - 1) / 2.0,
                tv.getY() + 0.5 + (area.height() - 1) / 2.0, tv.getZ() + FRONT);
    }

    private static String text(String key) {
        // Keys of the form "type.<key>" resolve to the display name of the matching loaded
        // resource type. Any other key falls through to the editor's layout-text translation.
        for (ResourceType type : LoadedTypes.LIST) {
            if (key.equals("type." + type.key())) {
                return ResourceStyle.name(type).getString();
            }
        }
        return Component.translatable(
                "gui.wirelessautomate.tv.editor.base.layout.text." + key).getString();
    }

    /**
     * Abre o editor numa Tela 4 × 2 vazia, aplica um layout base e salva, roda os
     * passos do layout salvo com Imagem e devolve a Tela ao vazio.
     */
    private static void editorSteps(List<DevEndToEnd.Step> s, UUID player, Supplier<BlockPos> tv) {
        // Holds the undo-stack size read in the Apply action, so the check can tell whether
        // applying added an undo entry.
        int[] before = new int[1];

        s.add(new DevEndToEnd.Step("Layout: a Tela volta a 4 × 2 e abre", 20_000,
                () -> {
                    // Tela vazia em 4 × 2 e um layout salvo na biblioteca do jogador.
                    E2eWorld.onServer(server -> {
                        TvBlockEntity tvBe = ((TvBlockEntity) server.overworld().getBlockEntity(tv.get()));
                        tvBe.setArea(TvArea.grown(4, 2, TvArea.Grow.UP_RIGHT));
                        tvBe.setLayout(TvLayout.EMPTY);
                        seedSavedLayout(server, player);
                        return null;
                    });
                    E2eUi.useOn(tv.get());
                },
                () -> Minecraft.getInstance().screen instanceof TvScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // Switches to the Edit tab, where the base layout selector lives.
        s.add(E2eTvSteps.tab("Layout: aba Editar", TvScreen.Tab.EDIT));

        s.add(new DevEndToEnd.Step("Layout: o seletor da base aparece", 20_000,
                () -> { }, () -> E2eTvSteps.screen().editor().probe().propCenter("base.layout.apply") != null
                && DevEndToEnd.stepTicks >= 10,
                () -> "sem o botão Aplicar layout"));
        E2eTvSteps.shot(s, "tela-editor-layouts");

        // Passes once the undo stack has grown and the draft has more than three pieces, which
        // rules out the empty layout the screen started with.
        s.add(new DevEndToEnd.Step("Layout: Aplicar layout", 20_000,
                () -> {
                    before[0] = E2eTvSteps.screen().editor().probe().undoSize();
                    int[] at = E2eTvSteps.screen().editor().probe().propCenter("base.layout.apply");
                    E2eUi.click(E2eTvSteps.screen(), at[0], at[1]);
                },
                () -> E2eTvSteps.screen().editor().probe().undoSize() > before[0]
                        && E2eTvSteps.screen().editor().draft().pieces().size() > 3,
                () -> "peças " + E2eTvSteps.screen().editor().draft().pieces().size()));
        E2eTvSteps.shot(s, "tela-editor-layout-aplicado");

        // Salva antes de fechar: fechar com mudanca nao salva e a barra pede para confirmar.
        s.add(new DevEndToEnd.Step("Layout: salvar para fechar sem confirmar", 20_000,
                () -> E2eUi.click(E2eTvSteps.screen(),
                        E2eTvSteps.screen().editor().probe().barCenter("SAVE")[0],
                        E2eTvSteps.screen().editor().probe().barCenter("SAVE")[1]),
                () -> !E2eTvSteps.screen().editor().dirty(),
                () -> "não salvo"));

        // Runs while the editor is still open and saved, so the dropdown and the Apply button are
        // available.
        savedWithImageSteps(s, player, tv);

        // Closing happens only after the saved layout with the image has been saved, so the editor
        // has no unsaved changes when it closes.
        s.add(E2eSteps.close("Layout: fechar o editor"));
        // Zera o layout da Tela.
        s.add(new DevEndToEnd.Step("Layout: Tela de volta ao vazio", 20_000, () -> E2eWorld.onServer(server -> {
            ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(TvLayout.EMPTY);
            return null;
        }), () -> {
            // Waits until the client sees an empty layout, leaving the TV in the same state the
            // editor steps started from.
            BlockEntity be = Minecraft.getInstance().level.getBlockEntity(tv.get());
            return be instanceof TvBlockEntity tvBe && tvBe.layout().pieces().isEmpty();
        },
        () -> "layout no cliente"));
    }
}
