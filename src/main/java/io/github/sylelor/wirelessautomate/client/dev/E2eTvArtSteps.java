/*
 * Builds the end-to-end steps for the pixel art library and the Image piece of the TV editor,
 * chained in a fixed order by artSteps. They duplicate an art and remove it with two clicks, drag
 * an art onto the canvas to make an Image, then set its scale and alignment. Next they switch the
 * background to a tiled mosaic, with E2eTvArtGridSteps checking the grids, edit a pixel and
 * refresh the screen's copy, and save and check the result on the server. Each group relies on
 * what the earlier ones left in the editor: image() finds the newest Image, and the save check
 * expects the tiled background. The TV's layout is read from the server first into original and
 * written back in worldSteps.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvPixelEditor;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.lwjgl.glfw.GLFW;

/**
 * O que se faz à biblioteca de pixel arts, e o que a Imagem da Tela faz com ela.
 */
final class E2eTvArtSteps {
    private static final String NAME = "Logo";
    private static final String COPY = "Logo (copy)";

    /** O pixel e a cor que o teste muda na arte. */
    private static final int EDIT_X = 0;
    private static final int EDIT_Y = 15;
    private static final int EDIT_COLOR = 6;

    /**
     * Layout read from the server before any change, restored by worldSteps.
     */
    private static TvLayout original = TvLayout.EMPTY;

    private E2eTvArtSteps() {
    }

    static void artSteps(List<DevEndToEnd.Step> steps, UUID playerId, Supplier<BlockPos> tv) {
        // Reads the block entity's layout through E2eWorld.onServer; the check is true at once, as
        // the action only records state.
        steps.add(step("Arte: guardar o layout da Tela", () -> original = E2eWorld.onServer(server ->
                ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).layout()), () -> true, () -> ""));

        libraryRows(steps);
        // The grid steps undo their own changes, so imageSteps starts from the draft left by
        // libraryRows.
        E2eTvArtGridSteps.pieceSteps(steps);
        imageSteps(steps);
        mosaicSteps(steps);
        // Relies on the Image from imageSteps and the tiled background from mosaicSteps.
        refreshSteps(steps, tv);
        E2eTvCodeSteps.codeSteps(steps, tv);
        worldSteps(steps, playerId, tv);
    }

    // Biblioteca

    private static void libraryRows(List<DevEndToEnd.Step> steps) {
        steps.add(step("Arte: aba Pixel art, Duplicar", () -> {
            clickAt(editor().probe().leftTabCenter("ARTS"));
            clickAt(pixel().artRowCenter(NAME));
            clickAt(pixel().artsButtonCenter("DUPLICATE"));
        }, () -> art(COPY) != null && art(NAME) != null, () -> "artes " + names()));

        // Only selects the copy for the screenshot and the remove steps, so its check is always
        // true.
        steps.add(step("Arte: a cópia escolhida", () -> clickAt(pixel().artRowCenter(COPY)),
                () -> true, () -> ""));

        E2eTvSteps.shot(steps, "tela-pixel-aba");
        dark(steps, "tela-pixel-aba-escuro");

        /* O primeiro clique em Remover só arma; a cópia continua lá. */
        steps.add(step("Arte: Remover arma no primeiro clique",
                () -> clickAt(pixel().artsButtonCenter("REMOVE")), () -> DevEndToEnd.stepTicks >= 10
                && art(COPY) != null, () -> "artes " + names()));

        steps.add(step("Arte: o segundo clique remove", () ->
                clickAt(pixel().artsButtonCenter("REMOVE")), () -> art(COPY) == null
                && art(NAME) != null, () -> "artes " + names()));
    }

    // A Imagem

    private static void imageSteps(List<DevEndToEnd.Step> steps) {
        steps.add(step("Arte: arrastar até a miniatura cria a Imagem", () -> {
            // Drags from the library row to the canvas centre instead of using the palette, so the
            // Image comes with its art already set.
            int[] from = pixel().artRowCenter(NAME);
            int[] to = editor().probe().canvasCenter();
            E2eUi.drag(screen(), from[0], from[1], to[0], to[1]);
        }, () -> {
            // image() throws if no Image exists, failing the step with its own message.
            TvPiece piece = image();
            TvPixelArt art = art(NAME);
            return piece != null && art != null
                    && art.id().equals(piece.style().part().image().orElseThrow())
                    && piece.style().part().scale() == 2
                    && piece.width() == 32 && piece.height() == 32
                    && art.equals(editor().draft().image(art.id()))
                    && editor().selection().first() == editor().draft().pieces().size() - 1;
        }, () -> "rascunho " + editor().draft().pieces()));

        steps.add(step("Arte: aba Estilo", () -> clickAt(editor().probe().propsTabCenter("STYLE")),
                () -> editor().probe().propCenter("image.refresh") != null,
                () -> editor().probe().propsTab()));

        steps.add(step("Arte: a Escala 1× pela lista", () -> {
            // In this dropdown, option index 1 is expected to give scale 1.
            E2eTvDropdown.pick("image.scale", 1);
        }, () -> image().style().part().scale() == 1,
                () -> "escala " + image().style().part().scale()));

        steps.add(step("Arte: alinhar embaixo à direita", () ->
                clickAt(editor().probe().propChipCenter("image.align", 8)),
                () -> image().style().align() == TvAlign.RIGHT
                        && image().style().part().valign() == TvPartStyle.VAlign.BOTTOM,
                () -> "alinhamento " + image().style().align() + " " + image().style().part().valign()));

        steps.add(step("Arte: de volta ao meio e a 2×", () -> {
            clickAt(editor().probe().propChipCenter("image.align", 4));
            // Option index 2 is expected to give scale 2 again, the value the drag set.
            E2eTvDropdown.pick("image.scale", 2);
        }, () -> image().style().align() == TvAlign.CENTER
                && image().style().part().scale() == 2
                && image().style().part().valign() == TvPartStyle.VAlign.MIDDLE,
                () -> "escala " + image().style().part().scale()));

        E2eTvSteps.shot(steps, "tela-pixel-imagem");
        dark(steps, "tela-pixel-imagem-escuro");
    }

    private static void mosaicSteps(List<DevEndToEnd.Step> steps) {
        /* Solta a Imagem antes de mexer no fundo. */
        steps.add(step("Arte: Esc solta a Imagem", () -> press(GLFW.GLFW_KEY_ESCAPE),
                () -> editor().selection().isEmpty(), () -> "escolha " + editor().selection()));

        // The Kind ordinal is used as the dropdown index; the mosaic is expected to take Logo
        // without a separate pick.
        steps.add(step("Arte: Fundo no mosaico", () ->
                E2eTvDropdown.pick("base.bg.kind", TvBackground.Kind.TILED.ordinal()),
                () -> background().kind() == TvBackground.Kind.TILED
                        && background().image().orElseThrow().equals(art(NAME).id()),
                () -> "fundo " + background()));

        E2eTvArtGridSteps.mosaicSteps(steps);
        E2eTvDropdown.edgeSteps(steps, "base.mosaic.scale");

        steps.add(step("Arte: mosaico em 1× e a 40%", () -> {
            // Option index 0 of the mosaic scale list is expected to give scale 1.
            E2eTvDropdown.pick("base.mosaic.scale", 0);
            /* Um pouco à esquerda do centro do controle de opacidade. */
            int[] opacity = prop("base.mosaic.opacity");
            // The point 6 pixels left of the centre is expected to set the opacity to 40; a
            // different control width would move it.
            clickAt(new int[]{opacity[0] - 6, opacity[1]});
        }, () -> background().scale() == 1 && background().opacity() == 40,
                () -> "fundo " + background()));

        E2eTvSteps.shot(steps, "tela-pixel-mosaico");
        dark(steps, "tela-pixel-mosaico-escuro");
    }

    // Editar e atualizar

    private static void refreshSteps(List<DevEndToEnd.Step> steps, Supplier<BlockPos> tv) {
        steps.add(step("Arte: Editar a arte e mudar um pixel", () -> {
            // Selects Logo, opens it in the pixel editor, picks swatch 6, types "b", then clicks
            // the target cell; the check reads the editing session's canvas.
            clickAt(pixel().artRowCenter(NAME));
            clickAt(pixel().artsButtonCenter("EDIT"));
            clickAt(pixel().swatchCenter(EDIT_COLOR));
            E2eUi.type("b");
            clickAt(pixel().cellCenter(EDIT_X, EDIT_Y));
        }, () -> pixel().isOpen() && pixel().session().canvas().get(EDIT_X, EDIT_Y) == EDIT_COLOR,
                () -> "aberto " + pixel().isOpen()));

        steps.add(step("Arte: Salvar a arte, que muda na biblioteca e não na Tela",
                () -> clickAt(pixel().buttonCenter("SAVE")),
                () -> !pixel().isOpen() && art(NAME) != null
                        && art(NAME).pixel(EDIT_X, EDIT_Y) == EDIT_COLOR
                        && copy().pixel(EDIT_X, EDIT_Y) != EDIT_COLOR,
                () -> "aberto " + pixel().isOpen()));

        // Selects the newest Image so that its refresh control shows.
        steps.add(step("Arte: escolher a Imagem", () -> clickAt(editor().probe().pieceCenter(imageIndex())),
                () -> editor().selection().first() == imageIndex()
                        && editor().probe().propCenter("image.refresh") != null,
                () -> "escolha " + editor().selection()));

        steps.add(step("Arte: Atualizar da biblioteca",
                () -> clickAt(prop("image.refresh")),
                () -> copy().pixel(EDIT_X, EDIT_Y) == EDIT_COLOR,
                () -> "cópia " + copy()));

        steps.add(step("Arte: Salvar a Tela e conferir no servidor", () -> {
            // Esc drops the selection before Save is clicked on the bar.
            press(GLFW.GLFW_KEY_ESCAPE);
            clickAt(editor().probe().barCenter("SAVE"));
        }, () -> {
            TvLayout saved = E2eWorld.onServer(server ->
                    ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).layout());
            TvPixelArt art = art(NAME);
            // Exactly one image is expected on the server because the Image and the mosaic both
            // use Logo; the saved copy must equal the edited library art.
            return !editor().dirty() && saved.images().size() == 1
                    && art != null && art.equals(saved.image(art.id()))
                    && saved.background().kind() == TvBackground.Kind.TILED
                    && saved.pieces().stream().anyMatch(piece -> piece.type() == TvPieceType.IMAGE);
        }, () -> "não salvo " + editor().dirty()));
    }

    // Mundo

    private static void worldSteps(List<DevEndToEnd.Step> steps, UUID playerId, Supplier<BlockPos> tv) {
        steps.add(E2eSteps.close("Arte: fechar a tela"));
        // Hides the GUI only for the world screenshot and shows it again right after.
        steps.add(E2eTvSteps.hideGui(playerId, true));
        steps.add(E2eTvSteps.view("tela-pixel-mundo", playerId, E2eTvSteps::worldEye, E2eTvSteps::worldTarget));
        steps.add(E2eTvSteps.hideGui(playerId, false));

        // Writes original back on the server; the check waits until the client's block entity
        // shows the same layout.
        steps.add(step("Arte: o layout de antes volta", () -> E2eWorld.onServer(server -> {
            ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(original);
            return null;
        }), () -> {
            BlockEntity entity = Minecraft.getInstance().level.getBlockEntity(tv.get());
            return entity instanceof TvBlockEntity be && be.layout().equals(original);
        }, () -> "layout no cliente"));

        // Reopens the screen on the Edit tab, where the next groups start.
        steps.add(E2eTvSteps.open("Arte: abrir de novo"));
        steps.add(E2eTvSteps.tab("Arte: aba Editar", TvScreen.Tab.EDIT));
    }

    /** A mesma foto no tema escuro, e de volta ao claro. */
    private static void dark(List<DevEndToEnd.Step> steps, String name) {
        E2eVariants.escuro(steps, () -> {
            steps.add(E2eDarkSteps.themeClick("Arte: escuro", GuiTheme.DARK));
            E2eTvSteps.shot(steps, name);
            steps.add(E2eDarkSteps.themeClick("Arte: claro de novo", GuiTheme.LIGHT));
        });
    }

    // Auxiliares

    private static TvPixelArt art(String name) {
        return TvLibraryClient.arts().stream()
                .filter(art -> art.name().equals(name))
                .findFirst().orElse(null);
    }

    /**
     * Art names for the failure messages.
     */
    private static List<String> names() {
        return TvLibraryClient.arts().stream().map(TvPixelArt::name).toList();
    }

    private static int imageIndex() throws DevEndToEnd.StepFailure {
        // Throws StepFailure when the draft has no Image piece.
        List<TvPiece> pieces = editor().draft().pieces();
        /* Da última peça para a primeira: vale a Imagem mais recente. */
        for (int i = pieces.size() - 1; i >= 0; i--) {
            if (pieces.get(i).type() == TvPieceType.IMAGE) {
                return i;
            }
        }
        throw new DevEndToEnd.StepFailure("sem Imagem no rascunho");
    }

    private static TvPiece image() throws DevEndToEnd.StepFailure {
        return editor().draft().pieces().get(imageIndex());
    }

    private static TvPixelArt copy() throws DevEndToEnd.StepFailure {
        // Takes the art id of the newest Image and returns the draft's own copy of that art, not
        // the library one.
        TvPixelArt copy = editor().draft().image(image().style().part().image().orElseThrow());
        if (copy == null) {
            throw new DevEndToEnd.StepFailure("o rascunho não tem a cópia da arte");
        }
        return copy;
    }

    private static TvBackground background() throws DevEndToEnd.StepFailure {
        return editor().draft().background();
    }

    /**
     * Like clickAt's null check, but it names the missing control in the failure.
     */
    private static int[] prop(String id) throws DevEndToEnd.StepFailure {
        int[] at = editor().probe().propCenter(id);
        if (at == null) {
            throw new DevEndToEnd.StepFailure("o controle " + id + " não está à vista");
        }
        return at;
    }

    /**
     * Gives every step the same 20000 limit as the grid steps.
     */
    private static DevEndToEnd.Step step(String name, Do action, Is done, DevEndToEnd.State evidence) {
        return new DevEndToEnd.Step(name, 20000L, action::run, done::test, evidence);
    }

    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    private static void press(int key) throws DevEndToEnd.StepFailure {
        // Presses with scancode 0 and no modifiers.
        screen().keyPressed(key, 0, 0);
    }

    private static TvEditorTab editor() throws DevEndToEnd.StepFailure {
        return screen().editor();
    }

    private static TvPixelEditor pixel() throws DevEndToEnd.StepFailure {
        return editor().pixel();
    }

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
