/*
 * Adds the editor view steps: shrinking the panel by its corner grip, zooming and panning the
 * canvas, returning with Fit, switching the left tab, and the right-click menu with duplicate and
 * undo. Values pass from a step's action to its check through a static array and a one-element
 * array, because the lambdas cannot assign captured locals. The steps expect the two-piece draft
 * that the earlier editor steps left saved. They finish with nothing selected and the TV screen
 * still open.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.render.TvEditorImage;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Passos E2E da vista do editor: zoom/mover, redimensionar, menu e abas. */
final class E2eTvEditorViewSteps {

    private E2eTvEditorViewSteps() {}

    /** Tamanho do painel antes de puxar a alça do canto. */
    private static final int[] BEFORE = new int[2];

    /**
     * Appends the view steps. Each step's condition depends on the state the previous step left
     * behind.
     */
    static void viewSteps(List<DevEndToEnd.Step> steps) {
        steps.add(new DevEndToEnd.Step("Vista: puxar a alça do canto encolhe o painel",
                20_000,
                () -> {
                    // The size is stored before the drag so the check can require both dimensions
                    // to shrink after the grip moves 30 px left and 20 px up.
                    int[] size = screen().panelSize();
                    BEFORE[0] = size[0];
                    BEFORE[1] = size[1];
                    int[] grip = screen().gripCenter();
                    E2eUi.drag(screen(), grip[0], grip[1],
                            grip[0] - 30, grip[1] - 20);
                },
                () -> {
                    int[] size = screen().panelSize();
                    return size[0] < BEFORE[0] && size[1] < BEFORE[1]
                            && editor().fits()
                            && editor().draft().pieces().size() == 2;
                },
                () -> "painel " + Arrays.toString(screen().panelSize())
                        + " de " + Arrays.toString(BEFORE)));
        E2eTvSteps.shot(steps, "tela-editor-redimensionado");
        steps.add(new DevEndToEnd.Step("Vista: Ctrl + roda dá zoom e o botão do meio move",
                20_000,
                () -> {
                    // The Ctrl flag stands in for the real key, as the Shift flag does elsewhere.
                    // After three scroll notches up at the canvas center, the check expects a zoom
                    // factor of 4 and a position for the Fit button.
                    int[] at = editor().probe().canvasCenter();
                    TvEditorTab.e2eCtrl = true;
                    try {
                        for (int i = 0; i < 3; i++) {
                            screen().mouseScrolled(at[0], at[1], 0.0, 1.0);
                        }
                    } finally {
                        TvEditorTab.e2eCtrl = false;
                    }
                    // Arrasta com o botão do meio para mover a vista.
                    screen().mouseClicked(at[0], at[1], 2);
                    // Button 2 is the middle button. The drag passes the same 12, 6 offset both as
                    // the new position and as the delta.
                    screen().mouseDragged(at[0] + 12, at[1] + 6, 2, 12.0, 6.0);
                    screen().mouseReleased(at[0] + 12, at[1] + 6, 2);
                },
                () -> editor().probe().zoomFactor() == 4
                        && editor().probe().fitCenter() != null,
                () -> "zoom " + editor().probe().zoomFactor()));
        E2eTvSteps.shot(steps, "tela-editor-zoom");
        // One-element array that carries the paint counter from the action of the next step to its
        // check.
        final long[] paints = new long[1];
        steps.add(new DevEndToEnd.Step("Vista: mover a vista não refaz a textura",
                20_000,
                () -> {
                    // Pans by -10, -5 with the middle button. The check waits at least three
                    // ticks, then requires TvEditorImage.paintsForTests to be unchanged, so
                    // panning must reuse the existing texture.
                    paints[0] = TvEditorImage.paintsForTests;
                    int[] at = editor().probe().canvasCenter();
                    screen().mouseClicked(at[0], at[1], 2);
                    screen().mouseDragged(at[0] - 10, at[1] - 5, 2, -10.0, -5.0);
                    screen().mouseReleased(at[0] - 10, at[1] - 5, 2);
                },
                () -> DevEndToEnd.stepTicks >= 3
                        && TvEditorImage.paintsForTests == paints[0],
                () -> "redesenhos " + (TvEditorImage.paintsForTests - paints[0])));
        // Clicks the Fit button, whose position the zoom step required to exist; this must bring
        // the zoom factor back to 1.
        steps.add(new DevEndToEnd.Step("Vista: o botão Caber volta",
                20_000,
                () -> E2eUi.click(screen(), editor().probe().fitCenter()[0],
                        editor().probe().fitCenter()[1]),
                () -> editor().probe().zoomFactor() == 1,
                () -> "zoom " + editor().probe().zoomFactor()));
        steps.add(new DevEndToEnd.Step("Vista: a aba Camadas pelo clique",
                20_000,
                () -> {
                    // Left tabs are addressed by a name string, and the check compares the same
                    // string returned by leftTab().
                    int[] tab = editor().probe().leftTabCenter("LAYERS");
                    E2eUi.click(screen(), tab[0], tab[1]);
                },
                () -> "LAYERS".equals(editor().probe().leftTab()),
                () -> "aba " + editor().probe().leftTab()));
        E2eTvSteps.shot(steps, "tela-editor-camadas");
        steps.add(new DevEndToEnd.Step("Vista: clique direito numa peça abre o menu",
                20_000,
                () -> {
                    int[] at = editor().probe().pieceCenter(1);
                    // The pointer is moved over the piece before the right-button (button 1) press
                    // and release. The check requires the menu to be open with something selected.
                    E2eUi.moveMouse(at[0], at[1]);
                    screen().mouseClicked(at[0], at[1], 1);
                    screen().mouseReleased(at[0], at[1], 1);
                },
                () -> editor().probe().menuOpen()
                        && !editor().selection().isEmpty(),
                () -> "menu " + editor().probe().menuOpen()));
        E2eTvSteps.shot(steps, "tela-editor-menu");
        steps.add(new DevEndToEnd.Step("Vista: Duplicar pelo menu e Ctrl+Z desfaz",
                20_000,
                () -> {
                    // Duplicate must close the menu and leave more than two pieces in the draft.
                    int[] at = editor().probe().menuCenter("DUPLICATE");
                    E2eUi.click(screen(), at[0], at[1]);
                },
                () -> !editor().probe().menuOpen()
                        && editor().draft().pieces().size() > 2,
                () -> "peças " + editor().draft().pieces().size()));
        // Ctrl+Z is sent as keyPressed with the control modifier. Undoing the duplicate must
        // restore two pieces and clear the dirty flag, which the earlier save had already cleared
        // for this draft.
        steps.add(new DevEndToEnd.Step("Vista: Ctrl+Z tira a cópia",
                20_000,
                () -> screen().keyPressed(GLFW.GLFW_KEY_Z, 0,
                        GLFW.GLFW_MOD_CONTROL),
                () -> editor().draft().pieces().size() == 2 && !editor().dirty(),
                () -> "peças " + editor().draft().pieces().size()));
        steps.add(new DevEndToEnd.Step("Vista: solta a escolha",
                20_000,
                () -> {
                    // Esc is sent only when something is still selected. The check then requires
                    // an empty selection with the TV screen still open.
                    if (!editor().selection().isEmpty()) {
                        screen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                    }
                },
                () -> editor().selection().isEmpty()
                        && Minecraft.getInstance().screen instanceof TvScreen,
                () -> "escolha " + editor().selection()));
    }

    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    /**
     * Reached through screen(), so each call uses the editor of the screen that is current at that
     * moment.
     */
    private static TvEditorTab editor() throws DevEndToEnd.StepFailure {
        return screen().editor();
    }

}
