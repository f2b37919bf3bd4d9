/*
 * Builds an ordered list of end-to-end steps that drive the pixel art editor with simulated mouse
 * and keyboard input. The steps open a new 16×16 art, draw with several tools, undo and redo, zoom
 * and pan the view, name and save the art, and reopen it. A 128×128 art is then created and
 * cancelled before the run returns to the Pieces tab. Each step pairs an action with a readiness
 * check and a description, and later checks depend on pixels left by earlier steps: cell (5,7)
 * holding 7 is checked again after panning, saving and reopening. Every accessor walks screen,
 * editor, pixel editor, session and canvas afresh on each call.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvPixelEditor;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/**
 * O editor de pixel art pelas ferramentas de verdade: o mouse desenha numa Tela,
 * a arte é salva e chega à biblioteca, zoom e pan seguem o mouse.
 */
final class E2eTvPixelSteps {
    /**
     * One name is typed into the editor and then searched for in both the client and the server
     * libraries, so all three must agree.
     */
    private static final String NAME = "Logo";
    // GLFW_MOD_CONTROL: faz o screen acreditar que o Ctrl da tecla está apertado.
    private static final int CTRL = 2;
    /**
     * Static because the zoom step's action records the value and its separate check and
     * description lambdas read it later.
     */
    private static int zoomBefore;
    /**
     * Set by the pan step's action and compared in its check, which expects exactly +20 after two
     * 10-pixel drags.
     */
    private static int panBefore;
    // Onde a célula estava antes da roda: o zoom deve mantê-la sob o cursor.
    private static final int[] MOUSE = new int[2];

    private E2eTvPixelSteps() {}

    /**
     * Steps run in list order, and each check assumes the canvas left by the previous steps, so
     * reordering or removing a drawing step breaks later checks.
     */
    static void pixelSteps(List<DevEndToEnd.Step> steps) {
        steps.add(step("Pixel: aba Pixel art e Nova", () -> {
            click(editor().probe().leftTabCenter("ARTS"));
            // The check expects the default new art to be 16×16 and to come with a non-empty name.
            click(pixel().artsButtonCenter("NEW"));
        }, () -> pixel().isOpen() && canvas().width() == 16 && canvas().height() == 16
                && !pixel().name().isEmpty(), () -> "aberto " + pixel().isOpen()));

        steps.add(step("Pixel: retângulo de contorno", () -> {
            click(pixel().swatchCenter(1));
            E2eUi.type("r");
            // Outline in colour 1 from (2,2) to (13,13); the check wants border cells set and the
            // interior cell (7,7) still 0.
            dragCells(2, 2, 13, 13);
        }, () -> canvas().get(2, 2) == 1 && canvas().get(13, 2) == 1
                && canvas().get(7, 13) == 1 && canvas().get(7, 7) == 0,
                () -> row(2) + " / " + row(7)));

        steps.add(step("Pixel: balde por dentro", () -> {
            click(pixel().swatchCenter(10));
            E2eUi.type("g");
            // A fill from (7,7) must stay inside the outline: (3,3) becomes 10 while (0,0),
            // outside the border, stays 0.
            click(pixel().cellCenter(7, 7));
        }, () -> canvas().get(7, 7) == 10 && canvas().get(3, 3) == 10
                && canvas().get(0, 0) == 0, () -> row(7)));

        steps.add(step("Pixel: elipse cheia (O duas vezes)", () -> {
            click(pixel().swatchCenter(6));
            // Typing o twice must leave the session in filled-ellipse mode; the bounding-box
            // corner (4,4) keeps the bucket colour 10 because the check expects the ellipse not to
            // reach it.
            E2eUi.type("oo");
            dragCells(4, 4, 11, 11);
        }, () -> session().ellipseFilled() && canvas().get(7, 7) == 6
                && canvas().get(4, 4) == 10, () -> row(7)));

        steps.add(step("Pixel: linha", () -> {
            click(pixel().swatchCenter(3));
            E2eUi.type("l");
            // An anti-diagonal from (3,12) to (12,3) passes through (8,7), since 8 + 7 = 15 like
            // both endpoints.
            dragCells(3, 12, 12, 3);
        }, () -> canvas().get(8, 7) == 3 && canvas().get(3, 12) == 3
                && canvas().get(12, 3) == 3, () -> row(7)));

        steps.add(step("Pixel: lápis", () -> {
            click(pixel().swatchCenter(14));
            E2eUi.type("b");
            // The pencil stroke along row 0 must cover x = 2 to 13 and leave (1,0) empty, showing
            // it starts at the pressed cell.
            dragCells(2, 0, 13, 0);
        }, () -> canvas().get(2, 0) == 14 && canvas().get(13, 0) == 14
                && canvas().get(1, 0) == 0, () -> row(0)));

        steps.add(step("Pixel: clarear uma faixa da elipse", () -> {
            E2eUi.type("d");
            // No swatch is clicked here; the check expects (5,7) to go from 6 to 7 while the line
            // pixel (8,7) keeps 3.
            dragCells(4, 7, 11, 7);
        }, () -> canvas().get(5, 7) == 7 && canvas().get(8, 7) == 3,
                () -> row(7)));

        // Modifier 2 marks Ctrl; the check wants (5,7) back at 6 and a redo available, which the
        // next step consumes to restore 7.
        steps.add(step("Pixel: Ctrl+Z desfaz o clarear", () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> canvas().get(5, 7) == 6 && session().history().canRedo(),
                () -> row(7)));

        steps.add(step("Pixel: Ctrl+Y refaz", () -> press(GLFW.GLFW_KEY_Y, CTRL),
                () -> canvas().get(5, 7) == 7, () -> row(7)));

        viewSteps(steps);
    }

    // A vista da arte, movida pelo mouse do jogador: a roda aproxima e afasta no
    // ponto do cursor, o meio arrasta, o 0 enquadra tudo de novo.
    private static void viewSteps(List<DevEndToEnd.Step> steps) {
        steps.add(step("Pixel: a roda dá zoom no ponto do mouse", () -> {
            // The cell centre is stored in MOUSE before scrolling so the check can see how far
            // cell (5,6) moved on screen.
            zoomBefore = session().view().zoom();
            int[] center = pixel().cellCenter(5, 6);
            MOUSE[0] = center[0];
            MOUSE[1] = center[1];
            E2eUi.moveMouse(center[0], center[1]);
            screen().mouseScrolled(center[0], center[1], 0, 1);
        }, () -> {
            int[] center = pixel().cellCenter(5, 6);
            // The tolerance is half the new zoom value, so with a zoom of 24 the centre of cell
            // (5,6) may drift up to 12 pixels from where the mouse was.
            int celula = session().view().zoom() / 2;
            return session().view().zoom() > zoomBefore
                    && Math.abs(center[0] - MOUSE[0]) <= celula
                    && Math.abs(center[1] - MOUSE[1]) <= celula;
        }, () -> "zoom " + zoomBefore + " → " + session().view().zoom()));

        steps.add(step("Pixel: o botão do meio arrasta a vista", () -> {
            panBefore = session().view().panX();
            int[] board = pixel().boardCenter();
            // Button 2 is the middle button; the two drags each report a delta of (10,6), so panX
            // should grow by 20 and the painted cell (5,7) must be untouched.
            screen().mouseClicked(board[0], board[1], 2);
            screen().mouseDragged(board[0] + 10, board[1] + 6, 2, 10, 6);
            screen().mouseDragged(board[0] + 20, board[1] + 12, 2, 10, 6);
            screen().mouseReleased(board[0] + 20, board[1] + 12, 2);
        }, () -> session().view().panX() == panBefore + 20 && canvas().get(5, 7) == 7,
                () -> "vista " + panBefore + " → " + session().view().panX()));

        // The check only asks that the zoom fall below 48 after pressing 0.
        steps.add(step("Pixel: 0 enquadra",
                () -> E2eUi.type("0"), () -> session().view().zoom() < 48, () -> ""));

        // Places the cursor over the art for the screenshot that follows; the check passes at
        // once.
        steps.add(step("Pixel: o mouse no meio da arte", () -> {
            int[] center = pixel().cellCenter(9, 9);
            E2eUi.moveMouse(center[0], center[1]);
        }, () -> true, () -> ""));
        E2eTvSteps.shot(steps, "tela-pixel-editor");

        saveSteps(steps);
    }

    private static void saveSteps(List<DevEndToEnd.Step> steps) {
        steps.add(step("Pixel: dar o nome", () -> {
            pixel().focusName();
            // Twenty backspaces clear the default name as long as it is no longer than that,
            // before typing NAME and confirming with Enter.
            for (int i = 0; i < 20; i++) {
                press(GLFW.GLFW_KEY_BACKSPACE, 0);
            }
            E2eUi.type(NAME);
            press(GLFW.GLFW_KEY_ENTER, 0);
        }, () -> pixel().name().equals(NAME), () -> "nome " + pixel().name()));

        // Saving must close the pixel editor and make the art appear both in the client list and
        // in the integrated server's library.
        steps.add(step("Pixel: Salvar volta ao editor da Tela e a arte chega à biblioteca",
                () -> click(pixel().buttonCenter("SAVE")),
                () -> !pixel().isOpen() && inClient() != null && inServer(),
                () -> "aberto " + pixel().isOpen() + ", no cliente " + (inClient() != null)));

        steps.add(step("Pixel: Editar abre a arte salva", () -> {
            // Selecting the row by name and then EDIT must load the saved pixels, checked through
            // the lightened cell (5,7).
            click(pixel().artRowCenter(NAME));
            click(pixel().artsButtonCenter("EDIT"));
        }, () -> pixel().isOpen() && canvas().get(5, 7) == 7 && pixel().name().equals(NAME),
                () -> "aberto " + pixel().isOpen()));

        // Só na variante escuro: a mesma foto com o tema escuro.
        E2eVariants.escuro(steps, () -> {
            steps.add(E2eDarkSteps.themeClick("Pixel: escuro", GuiTheme.DARK));
            E2eTvSteps.shot(steps, "tela-pixel-editor-escuro");
            steps.add(E2eDarkSteps.themeClick("Pixel: claro de novo", GuiTheme.LIGHT));
        });

        // With nothing changed, Escape must close only the pixel editor and leave the TV screen
        // showing.
        steps.add(step("Pixel: Esc sem mudança volta ao editor da Tela",
                () -> press(GLFW.GLFW_KEY_ESCAPE, 0),
                () -> !pixel().isOpen() && net.minecraft.client.Minecraft.getInstance().screen
                        instanceof io.github.sylelor.wirelessautomate.client.tv.TvScreen,
                () -> "aberto " + pixel().isOpen()));

        bigSteps(steps);

        // Returns to the PIECES tab so the screen is left in the state that following steps
        // expect.
        steps.add(step("Pixel: de volta à aba Peças", () -> click(editor().probe().leftTabCenter("PIECES")),
                () -> editor().probe().leftTab().equals("PIECES"), () -> editor().probe().leftTab()));
    }

    /** Uma arte de 128×128: o tamanho pelos campos, enquadrar e desenhar de ponta a ponta. */
    private static void bigSteps(List<DevEndToEnd.Step> steps) {
        // A new art still starts at the 16-pixel default width, whatever size was used before.
        steps.add(step("Pixel 128: Nova", () -> click(pixel().artsButtonCenter("NEW")),
                () -> pixel().isOpen() && canvas().width() == 16, () -> "aberto " + pixel().isOpen()));

        steps.add(step("Pixel 128: 128 × 128 pelos campos do tamanho", () -> {
            // The width field is filled first and the height second; four backspaces clear a field
            // of up to four digits, such as "16".
            for (boolean width : new boolean[] {true, false}) {
                pixel().focusSize(width);
                for (int i = 0; i < 4; i++) { // limpa o campo
                    press(GLFW.GLFW_KEY_BACKSPACE, 0);
                }
                E2eUi.type("128");
                press(GLFW.GLFW_KEY_ENTER, 0);
            }
        }, () -> canvas().width() == 128 && canvas().height() == 128,
                () -> canvas().width() + " × " + canvas().height()));

        // After framing, the first and last cells must both lie on the board.
        steps.add(step("Pixel 128: 0 enquadra a arte inteira", () -> E2eUi.type("0"),
                () -> pixel().onBoard(pixel().cellCenter(0, 0))
                        && pixel().onBoard(pixel().cellCenter(127, 127)),
                () -> "zoom " + session().view().zoom()));

        steps.add(step("Pixel 128: retângulo, elipse cheia e linha de ponta a ponta", () -> {
            click(pixel().swatchCenter(5));
            E2eUi.type("r");
            // A border in colour 5, a filled ellipse in 10 and a corner-to-corner line in 14;
            // (64,40) lies inside the ellipse bounds 16..111, and (1,1) lies outside every shape
            // and stays 0.
            dragCells(2, 2, 125, 125);
            click(pixel().swatchCenter(10));
            E2eUi.type("oo");
            dragCells(16, 16, 111, 111);
            click(pixel().swatchCenter(14));
            E2eUi.type("l");
            dragCells(0, 127, 127, 0); // da quina de baixo à quina de cima
        }, () -> canvas().get(2, 64) == 5 && canvas().get(125, 64) == 5
                && canvas().get(64, 40) == 10 && canvas().get(0, 127) == 14
                && canvas().get(127, 0) == 14 && canvas().get(1, 1) == 0,
                () -> "cantos " + canvas().get(2, 64) + " " + canvas().get(64, 40)
                        + " " + canvas().get(0, 127)));

        steps.add(step("Pixel 128: o mouse no meio", () -> {
            int[] center = pixel().cellCenter(64, 64);
            E2eUi.moveMouse(center[0], center[1]);
        }, () -> true, () -> ""));
        E2eTvSteps.shot(steps, "tela-pixel-128");

        // Two CANCEL clicks are issued; the check only requires the editor to end up closed.
        steps.add(step("Pixel 128: Cancelar em dois cliques", () -> {
            click(pixel().buttonCenter("CANCEL"));
            click(pixel().buttonCenter("CANCEL"));
        }, () -> !pixel().isOpen(), () -> "aberto " + pixel().isOpen()));
    }

    /**
     * Cells are converted to screen centres at the current zoom and pan, so drags hit the intended
     * cells after the view changes.
     */
    private static void dragCells(int x0, int y0, int x1, int y1) throws DevEndToEnd.StepFailure {
        int[] from = pixel().cellCenter(x0, y0);
        int[] to = pixel().cellCenter(x1, y1);
        E2eUi.drag(screen(), from[0], from[1], to[0], to[1]);
    }

    /**
     * Writes one hex digit per cell, so a row holding 0, 10 and 6 reads "0a6"; used only in
     * failure descriptions.
     */
    private static String row(int y) throws DevEndToEnd.StepFailure {
        StringBuilder out = new StringBuilder("linha " + y + ": ");
        for (int x = 0; x < canvas().width(); x++) {
            out.append(Character.forDigit(canvas().get(x, y), 16));
        }
        return out.toString();
    }

    /** A arte salva, como a biblioteca do cliente a vê. */
    private static TvPixelArt inClient() {
        // Returns the first art with the shared name, or null when it has not reached the client
        // yet.
        return TvLibraryClient.arts().stream()
                .filter(a -> a.name().equals(NAME))
                .findFirst().orElse(null);
    }

    /** A arte chegou à biblioteca de verdade, no servidor de dentro do cliente. */
    private static boolean inServer() throws Exception {
        // The client player's UUID selects that player's arts on the server, where two saved pixel
        // values are checked.
        UUID player = Minecraft.getInstance().player.getUUID();
        return E2eWorld.onServer(server -> TvLibrary.get(server).arts(player).stream()
                .anyMatch(a -> a.name().equals(NAME) && a.pixel(5, 7) == 7
                        && a.pixel(8, 7) == 3));
    }

    @FunctionalInterface
    private interface Do {
        void run() throws Exception;
    }

    @FunctionalInterface
    private interface Is {
        boolean test() throws Exception;
    }

    /**
     * Wraps every step with the same 20_000L limit and adapts the throwing lambdas through method
     * references.
     */
    private static DevEndToEnd.Step step(String banner, Do action, Is ready,
            DevEndToEnd.State describe) {
        return new DevEndToEnd.Step(banner, 20_000L, action::run, ready::test, describe);
    }

    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    private static void press(int key, int modifiers) throws DevEndToEnd.StepFailure {
        screen().keyPressed(key, 0, modifiers);
    }

    private static io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab editor()
            throws DevEndToEnd.StepFailure {
        return screen().editor();
    }

    private static TvPixelEditor pixel() throws DevEndToEnd.StepFailure {
        return editor().pixel();
    }

    private static TvPixelSession session() throws DevEndToEnd.StepFailure {
        TvPixelSession s = pixel().session();
        // A null session means the pixel editor is closed, so the step fails with a message
        // instead of a NullPointerException.
        if (s == null) {
            throw new DevEndToEnd.StepFailure("o editor de pixel art não está aberto");
        }
        return s;
    }

    private static TvPixelCanvas canvas() throws DevEndToEnd.StepFailure {
        return session().canvas();
    }

    private static void click(int[] at) throws DevEndToEnd.StepFailure {
        // A null position means the requested control is not currently laid out, so the step fails
        // rather than clicking at a wrong place.
        if (at == null) {
            throw new DevEndToEnd.StepFailure("o controle não está à vista");
        }
        E2eUi.click(screen(), at[0], at[1]);
    }
}
