/*
 * Builds the ordered steps that test the Tela codes end to end: exporting, importing and copying
 * layouts and pixel arts as text, checked through the editor, the clipboard and the server. Every
 * step is a `Step` made of an action, a check, and a text describing the current state, all
 * appended to the caller's list. The steps run in list order and pass data through static fields.
 * The saved clipboard is restored by the last step, `exported` is read by every later layout
 * comparison, and `imported` tells the removal steps which art to delete. The layout steps come
 * before the art steps, and each import of an art is followed by its removal.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.State;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.Step;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.StepFailure;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvCodeNotice;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvCodes;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.lwjgl.glfw.GLFW;

/**
 * Passos de ponta a ponta dos códigos da Tela: exportar, importar e copiar como
 * texto layouts e artes de pixel, guardando e devolvendo a área de
 * transferência.
 */
final class E2eTvCodeSteps {
    /**
     * Name of an art that must already be in the library. The export step fails without it, and
     * the removal check requires it to survive.
     */
    private static final String NAME = "Logo";

    /** A arte importada pelo teste, removida depois. */
    private static UUID imported;

    /**
     * The user's clipboard text, captured by the first step and written back by the last one. It
     * stays empty until the first step runs.
     */
    private static String clipboard = "";
    /**
     * Filled inside the export step's check. Every `sameAsExported` call compares against it, so
     * the later layout steps only make sense once the export step has passed.
     */
    private static TvLayout exported = TvLayout.EMPTY;
    /**
     * A draft snapshot compared with `==` rather than `equals`. A rejected paste must leave the
     * very same draft object in place, not an equal copy.
     */
    private static TvLayout before = TvLayout.EMPTY;

    /** Ids das artes antes de importar. */
    private static Set<UUID> artsBefore = Set.of();

    /**
     * Only static members, so the class is never instantiated.
     */
    private E2eTvCodeSteps() {
    }

    /** Os passos de colar e copiar layouts e artes de pixel. */
    static void codeSteps(List<Step> steps, Supplier<BlockPos> tv) {
        // A área de transferência é do usuário: o teste a guarda e devolve no fim.
        steps.add(step("Código: guardar a área de transferência", () -> {
            // Read in the action, so it is captured once, before any step writes to the clipboard.
            // The check always passes.
            clipboard = keyboard().getClipboard();
        }, () -> true, () -> ""));

        // The layout and art steps overwrite the clipboard many times, which is why the restore
        // step is appended only after both groups.
        layoutSteps(steps, tv);
        artSteps(steps);

        // Writes back whatever the first step captured, including an empty string.
        steps.add(step("Código: devolver a área de transferência", () ->
                        keyboard().setClipboard(clipboard), () -> true, () -> ""));
    }

    // ================= O editor da Tela =================

    private static void layoutSteps(List<Step> steps, Supplier<BlockPos> tv) {
        // O exportado é o rascunho sem imagens sem uso, com uma arte e uma peça de imagem.
        steps.add(step("Código: Exportar o layout da Tela",
                () -> clickAt(prop("base.layout.export")), () -> {
                    // `value()` gives null when the clipboard does not parse as a layout code, and
                    // the check treats that as not yet passed.
                    TvCodes.Layout read = TvCodes.readLayout(keyboard().getClipboard()).value();
                    // Both conditions are needed. The clipboard must hold a valid code, and the
                    // notice must report COPIED.
                    if (read == null || TvCodeNotice.current() != TvCodeNotice.Kind.COPIED) {
                        return false;
                    }
                    // Stored before the comparison, so `exported` holds the last layout read by
                    // this check even when the check returns false.
                    exported = read.layout();
                    // The exported code must equal the draft after `withoutUnusedImages()`, hold
                    // exactly one image, and contain at least one IMAGE piece.
                    return exported.equals(editor().draft().withoutUnusedImages())
                            && exported.images().size() == 1
                            && exported.pieces().stream()
                            .anyMatch(p -> p.type() == TvPieceType.IMAGE);
                }, () -> "aviso " + TvCodeNotice.current()));

        // Esvazia a Tela pelo servidor.
        steps.add(step("Código: a Tela fica vazia", () -> E2eWorld.onServer(server -> {
            ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(TvLayout.EMPTY);
            // The server callback must return a value, so it returns null. The check then waits
            // until the client editor shows a blank draft that is not dirty.
            return null;
        }), () -> editor().draft().blank() && !editor().dirty(),
                () -> "rascunho " + editor().draft().pieces()));

        // The clipboard still holds the exported code, because emptying the Tela went through the
        // server and never touched it.
        steps.add(step("Código: Importar devolve as peças e a arte",
                () -> clickAt(prop("base.layout.import")),
                () -> sameAsExported(editor().draft()) && editor().dirty(),
                () -> "rascunho " + editor().draft().pieces()));

        // Desfazer e refazer com Ctrl+Z e Ctrl+Y.
        steps.add(step("Código: desfazer volta à Tela vazia", () ->
                        ctrl(GLFW.GLFW_KEY_Z), () -> editor().draft().blank(),
                () -> "rascunho " + editor().draft().pieces()));
        // Redo has to restore the imported layout, so the draft matches `exported` again.
        steps.add(step("Código: refazer", () ->
                        ctrl(GLFW.GLFW_KEY_Y), () -> sameAsExported(editor().draft()),
                () -> "rascunho " + editor().draft().pieces()));

        // Depois de salvar, o layout do servidor é o exportado.
        steps.add(step("Código: Salvar e conferir no servidor", () ->
                        clickAt(editor().probe().barCenter("SAVE")), () -> !editor().dirty()
                && sameAsExported(E2eWorld.onServer(server ->
                ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).layout())),
                () -> "não salvo " + editor().dirty()));

        // Lixo na área de transferência só gera o aviso de inválido.
        steps.add(step("Código: colar lixo não muda o rascunho", () -> {
            // Snapshot taken before the garbage is written, for the identity check below.
            before = editor().draft();
            // Text with no valid code, so the import must only set the INVALID notice.
            keyboard().setClipboard("lixo");
            clickAt(prop("base.layout.import"));
        }, () -> editor().draft() == before
                && TvCodeNotice.current() == TvCodeNotice.Kind.INVALID,
                () -> "aviso " + TvCodeNotice.current()));

        // "Copiar como texto" dá a forma legível, com o cabeçalho WA-TELA1.
        E2eTvSteps.shot(steps, "tela-codigo");
        // The text form must begin with the header line followed by a newline and still parse back
        // to a layout equal to `exported`.
        steps.add(step("Código: Copiar como texto",
                () -> clickAt(prop("base.layout.text")), () -> {
                    String text = keyboard().getClipboard();
                    TvCodes.Layout read = TvCodes.readLayout(text).value();
                    return text.startsWith("WA-TELA1\n") && read != null
                            && sameAsExported(read.layout());
                }, () -> "aviso " + TvCodeNotice.current()));

        // Um layout escrito à mão, com três peças e uma arte de pixel.
        steps.add(step("Código: colar o layout escrito à mão", () -> {
            // Three pieces in order (text, a value bound to the clock, an image referencing the
            // art id `coracao`) plus one 16x16 art described by a palette and character rows.
            keyboard().setClipboard(HAND_LAYOUT);
            clickAt(prop("base.layout.import"));
        }, () -> {
            // The checks are positional: piece 0 must be TEXT, piece 1 must have a binding, and
            // piece 2 must be IMAGE. The single image must be named Coração, and `prunedImages()`
            // must leave the draft equal to itself.
            TvLayout draft = editor().draft();
            return draft.pieces().size() == 3
                    && draft.pieces().get(0).type() == TvPieceType.TEXT
                    && draft.pieces().get(1).binding().isPresent()
                    && draft.pieces().get(2).type() == TvPieceType.IMAGE
                    && draft.images().size() == 1
                    && draft.images().get(0).name().equals("Coração")
                    && draft.prunedImages().equals(draft);
        }, () -> "rascunho " + editor().draft().pieces()
                + " aviso " + TvCodeNotice.current()));

        // The screenshot is taken while the handwritten layout is still in the draft, before the
        // undo.
        E2eTvSteps.shot(steps, "tela-codigo-legivel");

        // Saving made the exported layout the baseline, so one undo after the handwritten paste
        // must match it and leave the editor not dirty.
        steps.add(step("Código: desfazer volta ao salvo", () ->
                        ctrl(GLFW.GLFW_KEY_Z), () -> sameAsExported(editor().draft())
                && !editor().dirty(), () -> "não salvo " + editor().dirty()));
    }

    /** Layout escrito à mão: um título, o valor do relógio e a imagem de um coração. */
    private static final String HAND_LAYOUT = "WA-TELA1\n"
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
            + "     \"paleta\": [\"-\", \"1B1920\", \"7A7366\", \"ECE5D6\", \"8E2A35\", "
            + "\"C2442A\", \"F0603E\", \"FFB08A\"],\n"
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
            + "}\n";

    // ================= A aba da Máquina de Pixel =================

    private static void artSteps(List<Step> steps) {
        // Exportar copia a arte escolhida e avisa.
        steps.add(step("Código: Exportar a arte", () -> {
            // Opens the ARTS tab, selects the Logo row and presses EXPORT in one action. Each
            // `clickAt` throws `StepFailure` if its target is not visible.
            clickAt(editor().probe().leftTabCenter("ARTS"));
            clickAt(editor().pixel().artRowCenter(NAME));
            clickAt(editor().pixel().artsButtonCenter("EXPORT"));
        }, () -> art(NAME) != null && art(NAME).equals(TvCodes.readArt(keyboard().getClipboard()).value())
                && TvCodeNotice.current() == TvCodeNotice.Kind.COPIED,
                () -> "aviso " + TvCodeNotice.current()));

        // Importar cria uma cópia nova, com o mesmo nome e os mesmos pixels.
        steps.add(step("Código: Importar cria uma arte nova", () -> {
            // Ids are captured before importing, so the new copy is recognised as the one id
            // absent from this set.
            artsBefore = TvLibraryClient.arts().stream()
                    .map(TvPixelArt::id)
                    .collect(Collectors.toSet());
            // The import reads the clipboard, which still holds the Logo code from the export
            // step.
            clickAt(editor().pixel().artsButtonCenter("IMPORT"));
        }, () -> {
            // The Logo found before the loop serves as the reference for size, palette and pixels.
            TvPixelArt logo = art(NAME);
            for (TvPixelArt art : TvLibraryClient.arts()) {
                // A match needs a new id, the same name, the same width and height, and
                // element-wise equal palette and pixel arrays.
                if (!artsBefore.contains(art.id()) && art.name().equals(NAME)
                        && art.width() == logo.width() && art.height() == logo.height()
                        && Arrays.equals(art.palette(), logo.palette())
                        && Arrays.equals(art.pixels(), logo.pixels())) {
                    // Recorded for the removal steps that follow.
                    imported = art.id();
                    return true;
                }
            }
            return false;
        }, () -> "artes " + TvLibraryClient.arts()));

        // Lixo não cria nada e avisa que é inválido.
        steps.add(step("Código: colar lixo não cria arte", () -> {
            // The header is present but the body is garbage. The check waits at least 10 ticks and
            // expects one art more than `artsBefore`, counting the copy that is still there. For
            // example, 1 art before the import means 2 now.
            keyboard().setClipboard("WA-ARTE1:lixo");
            clickAt(editor().pixel().artsButtonCenter("IMPORT"));
        }, () -> DevEndToEnd.stepTicks >= 10
                && TvLibraryClient.arts().size() == artsBefore.size() + 1
                && TvCodeNotice.current() == TvCodeNotice.Kind.INVALID,
                () -> "artes " + TvLibraryClient.arts()));
        // Deletes the copy before the text step, so `art(NAME)` afterwards finds only the original
        // Logo.
        remove(steps);

        // "Copiar como texto" dá a forma legível, com o cabeçalho WA-ARTE1.
        steps.add(step("Código: Copiar a arte como texto", () -> {
            // Selects Logo again before pressing TEXT, so the copied text is that art.
            clickAt(editor().pixel().artRowCenter(NAME));
            clickAt(editor().pixel().artsButtonCenter("TEXT"));
        }, () -> {
            String text = keyboard().getClipboard();
            TvPixelArt read = TvCodes.readArt(text).value();
            return text.startsWith("WA-ARTE1\n") && read != null
                    && Arrays.equals(read.pixels(), art(NAME).pixels());
        }, () -> "aviso " + TvCodeNotice.current()));

        // A arte escrita à mão entra e depois é removida.
        steps.add(step("Código: colar a arte escrita à mão", () -> {
            // Text form of an art: the header line, then name, size, a palette whose first entry
            // is `-`, a `#` comment line, and 16 rows of characters.
            keyboard().setClipboard("WA-ARTE1\n"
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
                    + "................\n");
            clickAt(editor().pixel().artsButtonCenter("IMPORT"));
        }, () -> {
            // Finds the first art named Coração and stays false until one appears.
            TvPixelArt heart = art("Coração");
            if (heart == null) {
                return false;
            }
            // Recorded before the pixel check, so the removal step targets this art even if the
            // check below fails.
            imported = heart.id();
            // Checks the width and one known cell, so a grid read with a shifted row or column
            // fails.
            return heart.width() == 16 && heart.pixel(2, 4) == 5;
        }, () -> "artes " + TvLibraryClient.arts() + " aviso " + TvCodeNotice.current()));
        // Removes the heart art, leaving the library as it was before these steps.
        remove(steps);
    }

    /** Remove a arte importada: o primeiro clique arma, o segundo remove. */
    private static void remove(List<Step> steps) {
        // The first REMOVE click only arms the removal. The check just waits 10 ticks, because
        // nothing should disappear yet.
        steps.add(step("Código: Remover a arte importada arma", () -> {
            clickAt(editor().pixel().artRowCenter(imported));
            clickAt(editor().pixel().artsButtonCenter("REMOVE"));
        }, () -> DevEndToEnd.stepTicks >= 10, () -> ""));

        // Segundo clique: a importada desaparece e o Logo fica.
        steps.add(step("Código: o segundo clique remove", () ->
                        clickAt(editor().pixel().artsButtonCenter("REMOVE")),
                () -> TvLibraryClient.arts().stream().noneMatch(a -> a.id().equals(imported))
                        && art(NAME) != null,
                () -> "artes " + TvLibraryClient.arts()));
    }

    // ================= O que os passos comparam =================

    private static boolean sameAsExported(TvLayout layout) {
        // Compara peças, imagens, fundo e tema.
        return layout.pieces().equals(exported.pieces())
                && layout.images().equals(exported.images())
                && layout.background().equals(exported.background())
                && layout.theme().equals(exported.theme());
    }

    /**
     * Exact name match. It returns the first such art in the library's order, or null when none
     * exists.
     */
    private static TvPixelArt art(String name) {
        return TvLibraryClient.arts().stream()
                .filter(a -> a.name().equals(name))
                .findFirst()
                .orElse(null);
    }

    private static KeyboardHandler keyboard() {
        // The clipboard is read and written through the client's keyboard handler.
        return Minecraft.getInstance().keyboardHandler;
    }

    // ================= Mecânica comum do teste de ponta a ponta =================

    /** O centro de um controle pelo id; falha se não estiver à vista. */
    private static int[] prop(String id) throws StepFailure {
        // Null means the control is not on screen. It becomes a `StepFailure` carrying the id
        // instead of a null point passed to `clickAt`.
        int[] at = editor().probe().propCenter(id);
        if (at == null) {
            throw new StepFailure("o controle " + id + " não está à vista");
        }
        return at;
    }

    // ================= Os passos do teste =================

    private static Step step(String name, Do action, Is check, State state) {
        // Every step here gets the same 20000 timeout. The method references adapt `Do` and `Is`
        // to the types `Step` expects.
        return new Step(name, 20000L, action::run, check::test, state);
    }

    private static TvScreen screen() throws StepFailure {
        return E2eTvSteps.screen();
    }

    /** Ctrl+tecla do editor da Tela, como o jogador aperta. */
    private static void ctrl(int key) throws StepFailure {
        // Sent straight to the screen with scancode 0 and only the Control modifier, as a Ctrl+key
        // press.
        screen().keyPressed(key, 0, GLFW.GLFW_MOD_CONTROL);
    }

    private static TvEditorTab editor() throws StepFailure {
        return screen().editor();
    }

    private static void clickAt(int[] point) throws StepFailure {
        // The probe methods used by the art steps can return null. That becomes a step failure
        // instead of an index error.
        if (point == null) {
            throw new StepFailure("o controle não está à vista");
        }
        // The point is read as x at index 0 and y at index 1.
        E2eUi.click(screen(), point[0], point[1]);
    }

    /** Ação de um passo, que pode lançar. */
    @FunctionalInterface
    private interface Do {
        /**
         * Declared with `throws Exception`, so an action lambda can call `editor()` or `clickAt`,
         * which throw the checked `StepFailure`.
         */
        void run() throws Exception;
    }

    /** Condição de um passo, que pode lançar. */
    @FunctionalInterface
    private interface Is {
        /**
         * Same reason as `Do`: checks call `editor()`, which can throw `StepFailure`.
         */
        boolean test() throws Exception;
    }
}
