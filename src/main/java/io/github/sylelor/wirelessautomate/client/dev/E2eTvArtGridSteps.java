/*
 * Builds end-to-end steps that exercise the art picker grid of the TV editor, first for an Image
 * piece and then for the tiled background. In the first group an Image dropped from the palette
 * starts with no art, gets "Logo" from the grid, is switched to a duplicate, and keeps that
 * duplicate after it is removed from the library; Ctrl+Z then brings the draft back to how it was.
 * The mosaic group duplicates again, points the background at the copy and back, and removes the
 * copy. Steps share static state: undoBefore and draftBefore are captured by the first step and
 * checked by the last, and copyId is set when the copy is picked and read by later checks.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.List;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

/**
 * A grade onde a arte se escolhe e o duplicar, de uma ponta à outra. A peça da paleta
 * entra sem arte, e a arte se escolhe na grade, tanto a da Imagem como a do mosaico.
 */
final class E2eTvArtGridSteps {
    /**
     * Art the library must already hold; every step looks it up by this name.
     */
    private static final String NAME = "Logo";
    /**
     * Name the Duplicate button gives the copy, which the checks use to find it in the library.
     */
    private static final String COPY = "Logo (copy)";
    /**
     * Control ids that the probe uses to locate the art grids for the Image piece and for the
     * mosaic background.
     */
    private static final String PIECE_GRID = "image.arts";
    private static final String MOSAIC_GRID = "base.mosaic.arts";

    /** O tamanho do desfazer e o rascunho antes da grade, para voltar ao começo. */
    private static int undoBefore;
    /**
     * Stays EMPTY until the first step of pieceSteps runs and captures the real draft.
     */
    private static TvLayout draftBefore = TvLayout.EMPTY;

    /**
     * Kept as a field because the copy's id is still needed after the copy leaves the library,
     * when art(COPY) returns null.
     */
    private static UUID copyId;

    private E2eTvArtGridSteps() {
    }

    static void pieceSteps(List<DevEndToEnd.Step> steps) {
        steps.add(step("Grade: Imagem pela paleta, sem arte escolhida", () -> {
            // Captured in the action, before the palette click, so the undo loop at the end knows
            // how far back to go.
            undoBefore = editor().probe().undoSize();
            draftBefore = editor().draft();
            clickAt(editor().probe().paletteCenter(TvPieceType.IMAGE));
        }, () -> {
            TvPiece piece = last();
            // A fresh Image must have no art, the default 32×32 size, and be the selected last
            // piece.
            return piece.type() == TvPieceType.IMAGE && piece.style().part().image().isEmpty()
                    && piece.width() == 32 && piece.height() == 32
                    && editor().selection().first() == editor().draft().pieces().size() - 1;
        }, () -> "rascunho " + editor().draft().pieces()));
        steps.add(step("Grade: aba Estilo com a grade", () -> clickAt(editor().probe().propsTabCenter("STYLE")),
                () -> editor().probe().propCenter(PIECE_GRID) != null, () -> editor().probe().propsTab()));
        E2eTvSteps.shot(steps, "tela-pixel-grade-vazia");

        // The copy must exist before the grid is used, so the later switch has a second art to
        // pick.
        duplicate(steps, "Grade: Duplicar a arte");

        steps.add(step("Grade: escolher a arte", () ->
                clickAt(editor().probe().artCellCenter(PIECE_GRID, art(NAME).id())),
                () -> {
                    TvPixelArt art = art(NAME);
                    TvPiece piece = last();
                    // Picking an art must point the Image at it, put an equal copy of the art into
                    // the draft and set scale 2.
                    return art.id().equals(piece.style().part().image().orElse(null))
                            && art.equals(editor().draft().image(art.id()))
                            && piece.style().part().scale() == 2;
                }, () -> "Imagem " + last().style().part()));
        // The copy is looked up now and stored, because the later checks run after it leaves the
        // library.
        steps.add(step("Grade: trocar por outra", () -> {
            copyId = art(COPY).id();
            clickAt(editor().probe().artCellCenter(PIECE_GRID, copyId));
        }, () -> copyId.equals(last().style().part().image().orElse(null))
                && editor().draft().image(copyId) != null
                && editor().draft().image(art(NAME).id()) == null,
                () -> "artes do rascunho " + editor().draft().images()));
        remove(steps, "Grade: a cópia sai da biblioteca");

        // After removal the copy must still show in the grid, marked as present only on the
        // screen, since the draft still holds it.
        steps.add(step("Grade: a cópia fica na grade como da Tela",
                () -> clickAt(editor().probe().leftTabCenter("PIECES")), () ->
                editor().probe().artOnScreenOnly(PIECE_GRID, copyId)
                        && editor().probe().artCellCenter(PIECE_GRID, copyId) != null, () -> "grade"));
        E2eTvSteps.shot(steps, "tela-pixel-grade");
        dark(steps, "tela-pixel-grade-escuro");

        steps.add(step("Grade: desfazer até o começo, de volta à aba Pixel art", () -> {
            /* Ctrl+Z até o desfazer voltar ao tamanho de antes, no máximo 10 vezes. */
            for (int i = 0; i < 10 && editor().probe().undoSize() > undoBefore; i++) {
                // Arguments are key, scancode 0 and the Ctrl modifier.
                screen().keyPressed(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL);
            }
            clickAt(editor().probe().leftTabCenter("ARTS"));
        }, () -> editor().draft().equals(draftBefore),
                () -> "rascunho " + editor().draft().pieces()));
    }

    /**
     * Expects the background to be tiled already; E2eTvArtSteps switches it just before calling
     * this.
     */
    static void mosaicSteps(List<DevEndToEnd.Step> steps) {
        duplicate(steps, "Grade: Duplicar para o mosaico");

        steps.add(step("Grade: mosaico pela grade", () -> {
            // Read again because the first copy was removed and this is a new duplicate with its
            // own entry.
            copyId = art(COPY).id();
            clickAt(editor().probe().artCellCenter(MOSAIC_GRID, copyId));
        }, () -> copyId.equals(editor().draft().background().image().orElse(null))
                && editor().draft().image(copyId) != null, () -> "fundo " + editor().draft().background()));
        E2eTvSteps.shot(steps, "tela-pixel-grade-mosaico");
        dark(steps, "tela-pixel-grade-mosaico-escuro");

        // Going back to Logo must also drop the copy from the draft's images.
        steps.add(step("Grade: mosaico de volta ao Logo", () ->
                clickAt(editor().probe().artCellCenter(MOSAIC_GRID, art(NAME).id())), () ->
                art(NAME).id().equals(editor().draft().background().image().orElse(null))
                        && editor().draft().image(copyId) == null, () -> "fundo " + editor().draft().background()));

        remove(steps, "Grade: a cópia do mosaico sai da biblioteca");
    }

    /** Dois cliques: o primeiro arma o Remover, o segundo apaga. */
    private static void remove(List<DevEndToEnd.Step> steps, String name) {
        steps.add(step(name + ": arma", () -> {
            clickAt(editor().probe().leftTabCenter("ARTS"));
            clickAt(editor().pixel().artRowCenter(COPY));
            clickAt(editor().pixel().artsButtonCenter("REMOVE"));
        }, () -> DevEndToEnd.stepTicks >= 10, () -> ""));
        steps.add(step(name + ": remove", () ->
                clickAt(editor().pixel().artsButtonCenter("REMOVE")), () -> art(COPY) == null
                && art(NAME) != null, () -> "artes " + TvLibraryClient.arts()));
    }

    /**
     * Done once the library holds both the original and its copy.
     */
    private static void duplicate(List<DevEndToEnd.Step> steps, String name) {
        steps.add(step(name, () -> {
            clickAt(editor().probe().leftTabCenter("ARTS"));
            clickAt(editor().pixel().artRowCenter(NAME));
            clickAt(editor().pixel().artsButtonCenter("DUPLICATE"));
        }, () -> art(COPY) != null && art(NAME) != null,
                () -> "artes " + TvLibraryClient.arts()));
    }

    /** A mesma foto no tema escuro, e de volta ao claro. */
    private static void dark(List<DevEndToEnd.Step> steps, String name) {
        E2eVariants.escuro(steps, () -> {
            steps.add(E2eDarkSteps.themeClick("Grade: escuro", GuiTheme.DARK));
            E2eTvSteps.shot(steps, name);
            steps.add(E2eDarkSteps.themeClick("Grade: claro de novo", GuiTheme.LIGHT));
        });
    }

    /**
     * Returns the first library art with this name, or null, which the checks test for.
     */
    private static TvPixelArt art(String name) {
        return TvLibraryClient.arts().stream()
                .filter(art -> art.name().equals(name)).findFirst().orElse(null);
    }

    /**
     * Throws StepFailure on an empty draft, so the step reports a message instead of an index
     * error.
     */
    private static TvPiece last() throws DevEndToEnd.StepFailure {
        List<TvPiece> pieces = editor().draft().pieces();
        if (pieces.isEmpty()) {
            throw new DevEndToEnd.StepFailure("rascunho vazio");
        }
        return pieces.get(pieces.size() - 1);
    }

    /**
     * Adapts the local throwing interfaces to DevEndToEnd.Step through method references and
     * passes the same 20000 to every step.
     */
    private static DevEndToEnd.Step step(String name, Do action, Is done, DevEndToEnd.State evidence) {
        return new DevEndToEnd.Step(name, 20000L, action::run, done::test, evidence);
    }

    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    private static TvEditorTab editor() throws DevEndToEnd.StepFailure {
        return screen().editor();
    }

    /**
     * The probe returns null for a control that is not on screen; that becomes a StepFailure with
     * a readable message.
     */
    private static void clickAt(int[] at) throws DevEndToEnd.StepFailure {
        if (at == null) {
            throw new DevEndToEnd.StepFailure("o controle não está à vista");
        }
        E2eUi.click(screen(), at[0], at[1]);
    }

    @FunctionalInterface
    private interface Do {
        void run() throws Exception;
    }

    @FunctionalInterface
    private interface Is {
        boolean test() throws Exception;
    }
}
