/*
 * Registers, in order, the end-to-end steps that drive the TV editor tab through real clicks,
 * drags and key presses and then check the result. Each DevEndToEnd.Step pairs an action with a
 * condition read from the editor's draft, selection and dirty flag, plus a message built for
 * failure. The steps share the state left by the step before. The draft starts empty, then gets a
 * Value at index 0 and a Text at index 1, and later steps address the pieces by those indices.
 * smallSteps separately re-inits the screen at fixed sizes to check fitting and text clipping.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.blaze3d.platform.Window;

import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvSelection;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.lwjgl.glfw.GLFW;

/** Passos E2E do editor de layout da TV (Valor, Texto, arrastar, agrupar, salvar). */
final class E2eTvEditorSteps {
    /**
     * Scaled GUI size used by smallSteps. Per the step name it is 1366 × 768 at scale 3, since
     * 1366 / 3 rounds down to 455 and 768 / 3 is 256.
     */
    private static final int SMALL_W = 455;
    private static final int SMALL_H = 256;

    private E2eTvEditorSteps() {}

    /**
     * The supplier gives the position of the TV block, so the save step can read the stored layout
     * back from the server world.
     */
    static void editorSteps(List<DevEndToEnd.Step> steps, Supplier<BlockPos> tv) {
        steps.add(E2eTvSteps.tab("Editor: aba Editar", TvScreen.Tab.EDIT));
        // The draft must be empty on entry, because every later index and box check assumes the
        // Value lands at index 0 and the Text at index 1.
        steps.add(new DevEndToEnd.Step("Editor: abre vazio e cabe",
                20_000,
                () -> {},
                () -> editor().fits() && editor().draft().pieces().isEmpty(),
                () -> "cabe " + editor().fits()
                        + ", peças " + editor().draft().pieces().size()));
        steps.add(new DevEndToEnd.Step("Editor: inserir um Valor e um Texto",
                20_000,
                () -> {
                    // Each palette click appends a piece. The check expects the Value at 0,0 sized
                    // 40 × 12 and the Text at x 40 sized 48 × 10, with only the new Text (index 1)
                    // selected.
                    clickAt(editor().probe().paletteCenter(TvPieceType.VALUE));
                    clickAt(editor().probe().paletteCenter(TvPieceType.TEXT));
                },
                () -> {
                    List<TvPiece> pieces = editor().draft().pieces();
                    return pieces.size() == 2
                            && pieces.get(0).type() == TvPieceType.VALUE
                            && box(pieces.get(0), 0, 0, 40, 12)
                            && pieces.get(1).type() == TvPieceType.TEXT
                            && box(pieces.get(1), 40, 0, 48, 10)
                            && editor().selection().equals(TvSelection.of(1));
                },
                () -> "rascunho " + editor().draft().pieces()));
        steps.add(new DevEndToEnd.Step("Editor: arrastar o Texto",
                20_000,
                () -> {
                    // The probe works in screen pixels, so canvas units are multiplied by
                    // canvasScale; with a scale of 3 the drag is 24 px right and 48 px down. The
                    // check expects the Text to move from 40,0 to 48,16 while its 48 × 10 size
                    // stays the same.
                    int[] from = editor().probe().pieceCenter(1);
                    float scale = editor().probe().canvasScale();
                    // Desloca 8 e 16 unidades do canvas, convertidas para pixels da tela.
                    E2eUi.drag(screen(), from[0], from[1],
                            from[0] + Math.round(8f * scale),
                            from[1] + Math.round(16f * scale));
                },
                () -> box(editor().draft().pieces().get(1), 48, 16, 48, 10),
                () -> "Texto " + editor().draft().pieces().get(1)));
        steps.add(new DevEndToEnd.Step("Editor: puxar a alça",
                20_000,
                () -> {
                    // Dragging the handle of the selected Text by 8 and 4 canvas units should
                    // change only its size, from 48 × 10 to 56 × 14, leaving its position at
                    // 48,16.
                    int[] from = editor().probe().handleCenter();
                    float scale = editor().probe().canvasScale();
                    E2eUi.drag(screen(), from[0], from[1],
                            from[0] + Math.round(8f * scale),
                            from[1] + Math.round(4f * scale));
                },
                () -> box(editor().draft().pieces().get(1), 48, 16, 56, 14),
                () -> "Texto " + editor().draft().pieces().get(1)));
        E2eTvSteps.shot(steps, "tela-editor");
        steps.add(new DevEndToEnd.Step("Editor: escolher os dois e agrupar",
                20_000,
                () -> {
                    clickAt(editor().probe().pieceCenter(0));
                    // The editor reads this flag in place of the real Shift key. The finally
                    // clears it even if the click throws, so later clicks are not treated as
                    // additive.
                    TvEditorTab.e2eShift = true;
                    try {
                        clickAt(editor().probe().pieceCenter(1));
                    } finally {
                        TvEditorTab.e2eShift = false;
                    }
                    // Fails the step at once if the Shift click did not add piece 1 to the
                    // selection of piece 0, before any grouping is attempted.
                    if (!editor().selection().equals(TvSelection.of(0, 1))) {
                        throw new DevEndToEnd.StepFailure("a escolha não somou com Shift: "
                                + editor().selection());
                    }
                    // After grouping, the check requires both pieces to share one non-zero group
                    // id and both to remain selected.
                    clickAt(editor().probe().barCenter("GROUP"));
                },
                () -> {
                    List<TvPiece> pieces = editor().draft().pieces();
                    return pieces.size() == 2
                            && pieces.get(0).group() != 0
                            && pieces.get(0).group() == pieces.get(1).group()
                            && editor().selection().size() == 2;
                },
                () -> "rascunho " + editor().draft().pieces()));
        E2eTvSteps.shot(steps, "tela-editor-grupo");
        steps.add(new DevEndToEnd.Step("Editor: salvar e conferir no servidor",
                20_000,
                () -> clickAt(editor().probe().barCenter("SAVE")),
                () -> {
                    // The layout is read on the server side through E2eWorld.onServer. The check
                    // requires it to equal the client draft, the dirty flag to be cleared and
                    // exactly two pieces to be stored.
                    TvLayout saved = E2eWorld.onServer(server ->
                            ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).layout());
                    return saved.equals(editor().draft())
                            && !editor().dirty()
                            && saved.pieces().size() == 2;
                },
                () -> "não salvo " + editor().dirty() + ", servidor " + savedPieces(tv)));
        // The first Esc must only clear the selection; the check also requires the TV screen to
        // stay open.
        steps.add(new DevEndToEnd.Step("Editor: Esc solta a escolha",
                20_000,
                () -> screen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0),
                () -> editor().selection().isEmpty()
                        && Minecraft.getInstance().screen instanceof TvScreen,
                () -> "escolha " + editor().selection()));
        // The suites below run in this order on the same screen and draft, so the view steps start
        // from the two grouped pieces saved above.
        E2eTvEditorViewSteps.viewSteps(steps);
        E2eTvEditorPropsSteps.keySteps(steps);
        E2eTvEditorPropsSteps.propsSteps(steps, tv);
        E2eTvLibrarySteps.componentSteps(steps);
    }

    static void smallSteps(List<DevEndToEnd.Step> steps) {
        // init is called directly with the small size instead of resizing the window. The check
        // also requires GuiText to report no clipped text.
        steps.add(new DevEndToEnd.Step("Editor: na escala 3 de 1366 × 768",
                20_000,
                () -> screen().init(Minecraft.getInstance(),
                        SMALL_W, SMALL_H),
                // Espera ao menos dois ticks depois do init.
                () -> DevEndToEnd.stepTicks >= 2
                        && editor().fits() && GuiText.clipCount() == 0,
                () -> "cabe " + editor().fits() + ", " + GuiText.clipCount()
                        + " texto(s) cortado(s)"));
        steps.add(DevEndToEnd.capture("tela-editor-escala3"));
        // At 341 × 192 the editor must report that it does not fit, and the text shown instead
        // must still draw without any clipping.
        steps.add(new DevEndToEnd.Step("Editor: abaixo do mínimo só a mensagem",
                20_000,
                () -> screen().init(Minecraft.getInstance(),
                        341, 192),
                () -> DevEndToEnd.stepTicks >= 2
                        && !editor().fits() && GuiText.clipCount() == 0,
                () -> "cabe " + editor().fits() + ", " + GuiText.clipCount()
                        + " texto(s) cortado(s)"));
        // Devolve o tamanho real da janela.
        steps.add(new DevEndToEnd.Step("Editor: de volta ao tamanho da janela",
                20_000,
                () -> {
                    // Re-inits at the window's current GUI-scaled size, so the steps after this
                    // one do not inherit the forced small layout.
                    Window window = Minecraft.getInstance().getWindow();
                    screen().init(Minecraft.getInstance(),
                            window.getGuiScaledWidth(), window.getGuiScaledHeight());
                },
                () -> editor().fits(),
                () -> "cabe " + editor().fits()));
    }

    /**
     * Exact match of a piece's position and size in canvas units; all four values must be equal.
     */
    private static boolean box(TvPiece piece, int x, int y, int width, int height) {
        return piece.x() == x && piece.y() == y
                && piece.width() == width && piece.height() == height;
    }

    /**
     * Reads the stored pieces on the server side only to build the failure message of the save
     * step.
     */
    private static List<TvPiece> savedPieces(Supplier<BlockPos> tv) throws Exception {
        return E2eWorld.onServer(server ->
                ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).layout().pieces());
    }

    /**
     * Delegates on every call, so each step acts on whatever TV screen E2eTvSteps returns at that
     * moment.
     */
    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    private static TvEditorTab editor() throws DevEndToEnd.StepFailure {
        return screen().editor();
    }

    /**
     * The point holds x at index 0 and y at index 1, in screen pixels.
     */
    private static void clickAt(int[] point) throws DevEndToEnd.StepFailure {
        E2eUi.click(screen(), point[0], point[1]);
    }
}
