/*
 * Registers end-to-end steps that drive the animated pixel-art editor through simulated clicks and
 * key presses, save the result to the art library, show it on a Tela block in the world, and time
 * frame texture uploads. `animSteps` appends the step groups in a fixed order, and each group
 * depends on state the earlier ones leave behind: the open editor, the art saved under NAME, and
 * the sky art imported under SKY. The static fields carry values between a step's action and its
 * later checks, or between steps. Server changes go through `E2eWorld.onServer`, while checks read
 * the client's copy.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvCodeNotice;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvPixelEditor;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.client.tv.render.TvCanvases;
import io.github.sylelor.wirelessautomate.client.tv.render.TvTimed;
import io.github.sylelor.wirelessautomate.gametest.TvCodeExamples;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvPixels;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.lwjgl.glfw.GLFW;

/** Passos de ponta a ponta da pixel art animada: editor, biblioteca, Tela no mundo e medição das texturas. */
final class E2eTvAnimSteps {
    private static final String NAME = "Anima";
    private static final String EXAMPLE = "Sinal piscando";
    private static final String SKY = "Céu noturno";
    /**
     * These bit values match GLFW's control and alt modifier bits, so `press` can pass them
     * straight through as the modifiers argument.
     */
    private static final int CTRL = 0b010;
    private static final int ALT = 0b100;
    /** O layout da Tela antes dos passos, devolvido no fim. */
    private static TvLayout original = TvLayout.EMPTY;
    /** A área de transferência do sistema, devolvida depois das importações. */
    private static String clipboard = "";
    /**
     * A frame index captured by a step action; it starts at -1 so the capture step's check (>= 0)
     * fails until a real animation frame has been read.
     */
    private static int firstFrame = -1;
    /**
     * The paint counter captured together with firstFrame, so a later check can tell whether the
     * canvas was repainted since then.
     */
    private static long paintsBefore;
    /**
     * Filled by `measure`; the measuring step passes only once this is non-empty, and the text is
     * also its state report.
     */
    private static String measured = "";
    /**
     * Result of the server-side layout apply in `skySteps`, set by the action and read by that
     * step's check.
     */
    private static boolean skySaved;

    private E2eTvAnimSteps() {
    }

    /**
     * The group order matters: the history steps undo and redo what the editor steps set, and the
     * world steps look up the art that the save steps put in the library.
     */
    static void animSteps(List<DevEndToEnd.Step> list, UUID playerId, Supplier<BlockPos> tv) {
        editorSteps(list);
        historySteps(list);
        saveSteps(list);
        worldSteps(list, playerId, tv);
    }

    private static void editorSteps(List<DevEndToEnd.Step> list) {
        // Starts a new art from the Arts tab; the check expects a fresh canvas with one frame, 16
        // cells wide.
        list.add(step("Anima: aba Artes e Nova", () -> {
            clickAt(screen().editor().probe().leftTabCenter("ARTS"));
            clickAt(pixel().artsButtonCenter("NEW"));
        }, () -> pixel().isOpen() && canvas().frames() == 1 && canvas().width() == 16,
                () -> "aberto " + pixel().isOpen()));
        list.add(step("Anima: quadro 1, um retângulo cheio", () -> {
            clickAt(pixel().swatchCenter(5));
            // The doubled "rr" is expected to leave the rectangle tool in filled mode, as the
            // check's `rectFilled()` confirms before testing cell (4,4) for colour 5.
            E2eUi.type("rr");
            dragCells(2, 2, 6, 6);
        }, () -> session().rectFilled() && canvas().get(4, 4) == 5,
                () -> "pixel " + canvas().get(4, 4)));
        // A new frame must be blank and current; onionFrame 0 means the previous frame is shown
        // underneath.
        list.add(step("Anima: + Quadro, vazio e com o papel vegetal",
                () -> clickAt(pixel().buttonCenter("FRAME_ADD")),
                () -> canvas().frames() == 2 && canvas().current() == 1
                        && canvas().get(4, 4) == 0 && session().frames().onionFrame() == 0,
                () -> canvas().frames() + " quadros, o " + canvas().current()));
        list.add(step("Anima: quadro 2", () -> {
            clickAt(pixel().swatchCenter(10));
            dragCells(9, 2, 13, 6);
        }, () -> canvas().get(11, 4) == 10 && canvas().frame(0)[4 * 16 + 4] == 5,
                () -> "pixel " + canvas().get(11, 4)));
        // Duplicating frame 1 (with colour 10 at (11,4)) adds a third frame, makes it current, and
        // copies that pixel.
        list.add(step("Anima: Duplicar", () -> clickAt(pixel().buttonCenter("FRAME_DUPLICATE")),
                () -> canvas().frames() == 3 && canvas().current() == 2 && canvas().get(11, 4) == 10,
                () -> canvas().frames() + " quadros, o " + canvas().current()));
        list.add(step("Anima: quadro 3", () -> {
            clickAt(pixel().swatchCenter(14));
            dragCells(2, 9, 13, 13);
        }, () -> canvas().get(7, 11) == 14 && canvas().frame(1)[11 * 16 + 7] == 0,
                () -> "pixel " + canvas().get(7, 11)));
        list.add(step("Anima: Alt+O desliga o papel vegetal", () -> press(GLFW.GLFW_KEY_O, ALT),
                () -> !session().frames().onion() && session().frames().onionFrame() == -1, () -> ""));
        list.add(step("Anima: o botão liga de novo", () -> clickAt(pixel().buttonCenter("FRAME_ONION")),
                () -> session().frames().onion() && session().frames().onionFrame() == 1, () -> ""));
        // Each click on the right arrow raises the speed by one, so two clicks take 6 to 8 frames
        // per second.
        list.add(step("Anima: a velocidade pelo › (6 → 8)", () -> {
            clickAt(pixel().speedArrow(true));
            clickAt(pixel().speedArrow(true));
        }, () -> canvas().fps() == 8, () -> canvas().fps() + " q/s"));
        // Opens the mode list, moves down one entry and confirms; the check also requires the
        // colour popup to be closed.
        list.add(step("Anima: o modo Vai e volta pela lista", () -> {
            clickAt(pixel().modeCenter());
            press(GLFW.GLFW_KEY_DOWN, 0);
            press(GLFW.GLFW_KEY_ENTER, 0);
        }, () -> canvas().mode() == TvPixels.Mode.PINGPONG && !pixel().colorOpen(),
                () -> "modo " + canvas().mode()));
    }

    private static void historySteps(List<DevEndToEnd.Step> list) {
        // Undo reverses the two edits in reverse order: the first Ctrl+Z restores LOOP mode, and
        // the second undoes only the last speed click, leaving 7 rather than 6.
        list.add(step("Anima: Ctrl+Z desfaz o modo e a velocidade", () -> {
            press(GLFW.GLFW_KEY_Z, CTRL);
            press(GLFW.GLFW_KEY_Z, CTRL);
        }, () -> canvas().mode() == TvPixels.Mode.LOOP && canvas().fps() == 7,
                () -> canvas().mode() + ", " + canvas().fps() + " q/s"));
        list.add(step("Anima: Ctrl+Y refaz", () -> {
            press(GLFW.GLFW_KEY_Y, CTRL);
            press(GLFW.GLFW_KEY_Y, CTRL);
        }, () -> canvas().mode() == TvPixels.Mode.PINGPONG && canvas().fps() == 8,
                () -> canvas().mode() + ", " + canvas().fps() + " q/s"));
        // With frame 2 current, "," moves back to frame 1 and "." moves forward again.
        list.add(step("Anima: , e . trocam de quadro", () -> E2eUi.type(","),
                () -> canvas().current() == 1, () -> "quadro " + canvas().current()));
        list.add(step("Anima: . volta", () -> E2eUi.type("."),
                () -> canvas().current() == 2, () -> "quadro " + canvas().current()));
        // Dragging the first thumbnail onto the third moves it to the end. The old frame 1 (colour
        // 10 at (11,4), index 75) becomes frame 0, and the rectangle frame (index 68) becomes
        // frame 2.
        list.add(step("Anima: arrastar o quadro 1 para o fim", () -> {
            int[] from = pixel().frameCenter(0);
            int[] to = pixel().frameCenter(2);
            E2eUi.drag(screen(), from[0], from[1], to[0], to[1]);
        }, () -> canvas().frame(2)[4 * 16 + 4] == 5 && canvas().frame(0)[4 * 16 + 11] == 10,
                () -> "o fim tem " + canvas().frame(2)[4 * 16 + 4]));
        // Undo restores the order, so the rectangle is back in frame 0 and there are still three
        // frames.
        list.add(step("Anima: Ctrl+Z desfaz a ordem", () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> canvas().frame(0)[4 * 16 + 4] == 5 && canvas().frames() == 3,
                () -> "o primeiro tem " + canvas().frame(0)[4 * 16 + 4]));
        // Selects the middle frame so the onion skin shows frame 0. The mouse is parked over cell
        // (8,8), and the step waits at least 4 ticks so the screenshot shows a settled hover.
        list.add(step("Anima: escolher o quadro 2 (o 1 por baixo)", () -> {
            clickAt(pixel().frameCenter(1));
            int[] at = pixel().cellCenter(8, 8);
            E2eUi.moveMouse(at[0], at[1]);
        }, () -> canvas().current() == 1 && session().frames().onionFrame() == 0
                && DevEndToEnd.stepTicks >= 4, () -> ""));
        list.add(step("Anima: tema claro para a foto (o mundo pode ter ficado no escuro)", () -> {
            // Only switches when needed; the check waits 2 ticks so the theme is applied before
            // the screenshot.
            if (GuiThemes.current() != GuiTheme.LIGHT) {
                GuiThemes.set(GuiTheme.LIGHT);
            }
        }, () -> GuiThemes.current() == GuiTheme.LIGHT && DevEndToEnd.stepTicks >= 2,
                () -> "tema " + GuiThemes.current()));
        E2eTvSteps.shot(list, "tela-anima-editor");
        list.add(E2eDarkSteps.themeClick("Anima: escuro", GuiTheme.DARK));
        E2eTvSteps.shot(list, "tela-anima-editor-escuro");
        list.add(E2eDarkSteps.themeClick("Anima: claro de novo", GuiTheme.LIGHT));
    }

    private static void saveSteps(List<DevEndToEnd.Step> list) {
        list.add(step("Anima: dar o nome", () -> {
            pixel().focusName();
            // Twenty backspaces clear any default name of up to 20 characters before typing NAME.
            for (int i = 0; i < 20; i++) {
                press(GLFW.GLFW_KEY_BACKSPACE, 0);
            }
            E2eUi.type(NAME);
            press(GLFW.GLFW_KEY_ENTER, 0);
        }, () -> pixel().name().equals(NAME), () -> "nome " + pixel().name()));
        // Saving must close the editor and put all three frames, at 8 fps in PINGPONG mode, into
        // both the client library and the server library for this player.
        list.add(step("Anima: Salvar leva os três quadros à biblioteca",
                () -> clickAt(pixel().buttonCenter("SAVE")),
                () -> !pixel().isOpen() && animated(art(NAME), 3)
                        && E2eWorld.onServer(server -> TvLibrary.get(server)
                        .arts(Minecraft.getInstance().player.getUUID()).stream()
                        .anyMatch(a -> a.name().equals(NAME) && animated(a, 3))),
                () -> "aberto " + pixel().isOpen() + ", no cliente " + art(NAME)));
        list.add(step("Anima: guardar a área de transferência e colar o exemplo animado do guia", () -> {
            // The user's clipboard is stored before it is overwritten, so it can be put back after
            // the imports.
            clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
            // The pasted text declares two frames, speed 4 and loop mode, which the check then
            // reads back from the imported art.
            Minecraft.getInstance().keyboardHandler
                    .setClipboard("WA-ARTE1\nnome: Sinal piscando\ntamanho: 16x16\npaleta: - 1B1920 7A7366 ECE5D6 8E2A35 C2442A F0603E FFB08A\nquadros: 2\nvelocidade: 4\nmodo: loop\nquadro 1:\n................\n................\n...1111..1111...\n..155551155551..\n.15677555555551.\n.15775555555551.\n.15755555555551.\n.15555555555541.\n..155555555541..\n...1555555541...\n....15555541....\n.....155541.....\n......1541......\n.......11.......\n................\n................\nquadro 2:\n................\n................\n...1111..1111...\n..144441144441..\n.14444444444441.\n.14444444444441.\n.14444444444441.\n.14444444444441.\n..144444444441..\n...1444444441...\n....14444441....\n.....144441.....\n......1441......\n.......11.......\n................\n................\n");
            clickAt(pixel().artsButtonCenter("IMPORT"));
        }, () -> {
            TvPixelArt example = art(EXAMPLE);
            return example != null && example.frames() == 2 && example.fps() == 4
                    && example.mode() == TvPixels.Mode.LOOP;
        }, () -> "artes " + TvLibraryClient.arts()));
        list.add(step("Anima: remover o exemplo em dois cliques", () -> {
            // Restores the clipboard first, then selects the example row. REMOVE is clicked twice,
            // and the check requires the example to be gone while NAME remains.
            Minecraft.getInstance().keyboardHandler.setClipboard(clipboard);
            clickAt(pixel().artRowCenter(EXAMPLE));
            clickAt(pixel().artsButtonCenter("REMOVE"));
            clickAt(pixel().artsButtonCenter("REMOVE"));
        }, () -> art(EXAMPLE) == null && art(NAME) != null,
                () -> "artes " + TvLibraryClient.arts()));
        list.add(step("Anima: importar um céu de 128 × 128 com 6 quadros e 15 cores", () -> {
            Minecraft.getInstance().keyboardHandler.setClipboard(TvCodeExamples.nightSky());
            clickAt(pixel().artsButtonCenter("IMPORT"));
        }, () -> {
            TvPixelArt sky = art(SKY);
            // Devolve a área de transferência guardada.
            Minecraft.getInstance().keyboardHandler.setClipboard(clipboard);
            return sky != null && sky.width() == 128 && sky.frames() == 6;
        }, () -> "artes " + TvLibraryClient.arts() + ", aviso " + TvCodeNotice.current()));
    }

    /**
     * Checks one painted pixel per frame at its offset in the concatenated pixel array, where each
     * 16 × 16 frame takes 256 entries. Frame 1 starts at 256 and frame 2 at 512, so (7,11) in
     * frame 2 is 512+183 = 695. Returns false for null.
     */
    private static boolean animated(TvPixelArt art, int frames) {
        return art != null && art.frames() == frames && art.fps() == 8
                && art.mode() == TvPixels.Mode.PINGPONG
                // Um pixel pintado em cada um dos três quadros de 16 × 16.
                && art.pixels()[4 * 16 + 4] == 5
                && art.pixels()[256 + 4 * 16 + 11] == 10
                && art.pixels()[2 * 256 + 11 * 16 + 7] == 14;
    }

    private static void worldSteps(List<DevEndToEnd.Step> list, UUID playerId, Supplier<BlockPos> tv) {
        list.add(E2eSteps.close("Anima: fechar a tela"));
        list.add(step("Anima: a arte na Imagem e no mosaico", () -> {
            // Reads the client's current layout before the server replaces it, so the last world
            // step can restore it and compare with equals.
            original = entity(tv.get()).layout();
            E2eWorld.onServer(server -> {
                // orElseThrow makes the step fail if the saved art is missing from the server
                // library.
                TvPixelArt art = TvLibrary.get(server).arts(playerId).stream()
                        .filter(a -> a.name().equals(NAME)).findFirst().orElseThrow();
                // Um quadro por segundo.
                ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(
                        layout(slow(art)));
                return null;
            });
        }, () -> {
            TvLayout shown = entity(tv.get()).layout();
            // Passes once the client holds exactly one animated image, an animation frame index is
            // available, and at least 10 ticks have passed since the step began.
            return shown.images().size() == 1 && shown.images().get(0).animated()
                    && TvTimed.artFrameForTests() >= 0
                    && DevEndToEnd.stepTicks >= 10;
        }, () -> "artes no cliente " + entity(tv.get()).layout().images().size()));
        list.add(E2eTvSteps.hideGui(playerId, true));
        list.add(E2eTvSteps.view("tela-anima-1", playerId,
                () -> E2eTvSteps.worldTarget().add(0.0, 0.0, -2.2), E2eTvSteps::worldTarget));
        list.add(step("Anima: o quadro da primeira foto", () -> {
            // Records the frame and paint count at the time of the first screenshot, as the
            // baseline for the next step.
            firstFrame = TvTimed.artFrameForTests();
            paintsBefore = TvCanvases.paintsForTests;
        }, () -> firstFrame >= 0, () -> "quadro " + firstFrame));
        // The action is empty: the step only waits until, with the Tela in view, both the frame
        // index and the paint counter have moved on by themselves.
        list.add(step("Anima: o quadro muda sozinho com a Tela à vista", () -> {
        }, () -> TvTimed.artFrameForTests() != firstFrame
                && TvCanvases.paintsForTests > paintsBefore && DevEndToEnd.stepTicks >= 2,
                () -> "quadro " + TvTimed.artFrameForTests() + " (antes " + firstFrame + ")"));
        list.add(E2eTvSteps.view("tela-anima-2", playerId,
                () -> E2eTvSteps.worldTarget().add(0.0, 0.0, -2.2), E2eTvSteps::worldTarget));
        skySteps(list, playerId, tv);
        list.add(E2eTvSteps.hideGui(playerId, false));
        list.add(step("Anima: medir as texturas dos quadros (128 × 128 com 8 e 32 × 32 com 64)",
                E2eTvAnimSteps::measure, () -> !measured.isEmpty(), () -> measured));
        list.add(step("Anima: o layout de antes volta", () -> E2eWorld.onServer(server -> {
            ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(original);
            return null;
        }), () -> entity(tv.get()).layout().equals(original), () -> "layout no cliente"));
        list.add(E2eTvSteps.open("Anima: abrir de novo"));
        list.add(E2eTvSteps.tab("Anima: aba Editar", TvScreen.Tab.EDIT));
    }

    private static void skySteps(List<DevEndToEnd.Step> list, UUID playerId, Supplier<BlockPos> tv) {
        // Builds an IMAGE piece covering the whole pixel area of the Tela, plus a tiled background
        // of the same sky. It applies them through `TvEditing.applyLayout` as the player, and its
        // ok() result goes into skySaved.
        list.add(step("Anima: o céu de 128 × 128 na Tela inteira e no mosaico", () -> skySaved =
                E2eWorld.onServer(server -> {
                    TvPixelArt sky = TvLibrary.get(server).arts(playerId).stream()
                            .filter(a -> a.name().equals(SKY)).findFirst().orElseThrow();
                    TvBlockEntity entity = (TvBlockEntity) server.overworld().getBlockEntity(tv.get());
                    TvArea area = entity.area();
                    // Uma peça do tamanho da Tela inteira.
                    TvPiece full = new TvPiece(TvPieceType.IMAGE, 0, 0,
                            area.pixelWidth(), area.pixelHeight(), 0, "", Optional.empty(), TvFormat.DEFAULT,
                            TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(
                                    Optional.of(sky.id()), 0, TvPartStyle.VAlign.TOP)));
                    TvLayout layout = TvLayout.of(List.of(full), TvTheme.GRAPHITE,
                            TvBackground.tiled(sky.id(), 1, 60), false, List.of(sky));
                    // The sky is also passed in the art list, so the layout carries the art itself
                    // and the client can show it with six frames.
                    return TvEditing.applyLayout(server.getPlayerList().getPlayer(playerId),
                            entity, layout).ok();
                }),
                () -> {
                    TvLayout shown = entity(tv.get()).layout();
                    return skySaved && shown.images().size() == 1
                            && shown.images().get(0).frames() == 6 && DevEndToEnd.stepTicks >= 10;
                },
                () -> "salvo " + skySaved + ", artes no cliente " + entity(tv.get()).layout().images()));
        list.add(E2eTvSteps.view("tela-anima-128", playerId,
                () -> E2eTvSteps.worldTarget().add(0.0, 0.0, -2.2), E2eTvSteps::worldTarget));
        // Reuses firstFrame as a baseline; the step passes as soon as the sky's frame index
        // differs, after at least one tick.
        list.add(step("Anima: o céu toca", () -> firstFrame = TvTimed.artFrameForTests(),
                () -> DevEndToEnd.stepTicks >= 1
                        && TvTimed.artFrameForTests() != firstFrame,
                () -> "quadro " + TvTimed.artFrameForTests()));
    }

    /**
     * Copies the art unchanged except for speed 1 and LOOP mode.
     */
    private static TvPixelArt slow(TvPixelArt art) {
        return new TvPixelArt(art.id(), art.name(), art.width(), art.height(), art.palette(),
                art.pixels(), art.frames(), 1, TvPixels.Mode.LOOP);
    }

    /**
     * A 48 × 48 image at (8,8) showing the art, plus a text piece with NAME to its right. The art
     * is listed in the layout's art list, like in skySteps.
     */
    private static TvLayout layout(TvPixelArt art) {
        TvPiece image = new TvPiece(TvPieceType.IMAGE, 8, 8, 48, 48, 0, "", Optional.empty(),
                TvFormat.DEFAULT, TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(
                        Optional.of(art.id()), 3, TvPartStyle.VAlign.TOP)));
        TvPiece text = new TvPiece(TvPieceType.TEXT, 64, 24, 60, 16, 0, "", Optional.empty(),
                TvFormat.DEFAULT, TvStyle.DEFAULT.withText(NAME));
        // O fundo ladrilha a mesma arte.
        return TvLayout.of(List.of(image, text), TvTheme.GRAPHITE,
                TvBackground.tiled(art.id(), 1, 35), false, List.of(art));
    }

    /** Sobe os quadros de artes aleatórias e anota as texturas, o vídeo gasto e os tempos. */
    private static void measure() {
        StringBuilder out = new StringBuilder();
        // Each row is width, height and frame count: 128 × 128 with 8 frames, then 32 × 32 with 64
        // frames.
        int[][] sizes = {{128, 128, 8}, {32, 32, 64}};
        for (int[] size : sizes) {
            int w = size[0];
            int h = size[1];
            int frames = size[2];
            int[] palette = new int[16];
            // Grey ramp for indices 1 to 15 with full alpha; for example index 15 gives
            // 0xFFF0F0F0, and index 0 stays 0.
            for (int i = 1; i < 16; i++) {
                palette[i] = 0xff000000 | (i * 0x101010);
            }
            byte[] pixels = new byte[w * h * frames];
            // Seeding with the width makes the random pixels the same on every run for a given
            // size.
            Random random = new Random(w);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (byte) random.nextInt(16);
            }
            TvPixelArt art = new TvPixelArt(UUID.randomUUID(), "medida", w, h, palette, pixels,
                    frames, 6, TvPixels.Mode.LOOP);
            // As read by the format below, result[0] is the upload time in nanoseconds (shown in
            // ms), result[1] the texture count, and result[2] the frame switch time in
            // nanoseconds.
            long[] result = TvTimed.uploadFramesForTests(art);
            // Com os mipmaps, cerca de 4/3 do nível base por textura.
            long vram = (long) w * h * 4L * 4L / 3L * result[1];
            out.append(String.format(Locale.ROOT,
                    "%d × %d com %d quadros: %d texturas, %.0f KB de vídeo com os mipmaps, "
                            + "subidas em %.2f ms; trocar de quadro %d ns; ",
                    w, h, frames, result[1], vram / 1024.0, result[0] / 1e6, result[2]));
        }
        // strip removes the trailing space that the last "; " leaves.
        measured = out.toString().strip();
    }

    /**
     * Drags from the centre of one canvas cell to another, which draws a shape with the current
     * tool and colour.
     */
    private static void dragCells(int x0, int y0, int x1, int y1) throws DevEndToEnd.StepFailure {
        int[] from = pixel().cellCenter(x0, y0);
        int[] to = pixel().cellCenter(x1, y1);
        E2eUi.drag(screen(), from[0], from[1], to[0], to[1]);
    }

    /**
     * Searches the client-side library by name and returns null when no art matches, which the
     * checks treat as not yet present.
     */
    private static TvPixelArt art(String name) {
        return TvLibraryClient.arts().stream().filter(a -> a.name().equals(name)).findFirst().orElse(null);
    }

    /**
     * Reads the block entity from the client level, so checks see only what has reached the
     * client.
     */
    private static TvBlockEntity entity(BlockPos pos) {
        return (TvBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
    }

    /**
     * Adapts the local Do and Is lambdas, which may throw checked exceptions, into a Step through
     * method references. Every step here gets the same 20000 limit.
     */
    private static DevEndToEnd.Step step(String name, Do action, Is check, DevEndToEnd.State state) {
        return new DevEndToEnd.Step(name, 20000L, action::run, check::test, state);
    }

    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    /**
     * Sends the key straight to the screen with scancode 0; the modifiers are the CTRL and ALT bit
     * values or 0.
     */
    private static void press(int key, int modifiers) throws DevEndToEnd.StepFailure {
        screen().keyPressed(key, 0, modifiers);
    }

    private static TvPixelEditor pixel() throws DevEndToEnd.StepFailure {
        return screen().editor().pixel();
    }

    private static TvPixelSession session() throws DevEndToEnd.StepFailure {
        // A null session means the pixel editor is closed. Throwing StepFailure gives a clear
        // message instead of a NullPointerException inside the canvas() checks.
        TvPixelSession session = pixel().session();
        if (session == null) {
            throw new DevEndToEnd.StepFailure("o editor de pixel art não está aberto");
        }
        return session;
    }

    private static TvPixelCanvas canvas() throws DevEndToEnd.StepFailure {
        return session().canvas();
    }

    private static void clickAt(int[] point) throws DevEndToEnd.StepFailure {
        // The probe methods return null when the control is not visible, so the step fails with a
        // message instead of clicking at a wrong place.
        if (point == null) {
            throw new DevEndToEnd.StepFailure("o controle não está à vista");
        }
        E2eUi.click(screen(), point[0], point[1]);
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
