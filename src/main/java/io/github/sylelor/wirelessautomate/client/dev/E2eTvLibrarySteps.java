/*
 * Runs end-to-end editor steps for the TV library. componentSteps saves the two edited pieces as a
 * named component, inserts the ready-made number card and undoes that insert. themeSteps checks
 * that the component reached the second screen and inserts it there. It then picks and edits
 * themes through the base property list, saves a named theme, and ends with Ctrl+S, comparing the
 * server block entity with the draft. The methods only append steps, and each check assumes the
 * draft left by the step before it, so the order of the calls matters.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

import org.lwjgl.glfw.GLFW;

/**
 * Holds only static step builders; the private constructor keeps it from being instantiated.
 */
final class E2eTvLibrarySteps {
    private E2eTvLibrarySteps() {
    }

    /**
     * Typed into the naming field and then matched with equals against component names in the
     * client and server libraries.
     */
    private static final String COMPONENT = "Meu cartao";
    /**
     * Typed as the saved theme name; themeInClient and themeInServer find the theme only by exact
     * equality with this text.
     */
    private static final String THEME = "Meu tema";
    /**
     * Same color as the "#FF2D95" typed into the Alta field, with alpha FF in front; the checks
     * compare theme().high() against it, so the two must change together.
     */
    private static final int PINK = 0xFFFF2D95;
    private static final int CTRL = GLFW.GLFW_MOD_CONTROL;

    // ── Os componentes ─────────────────────────────────────────────────────

    static void componentSteps(List<DevEndToEnd.Step> steps) {
        // As duas peças editadas viram um COMPONENTE pela barra do editor.
        steps.add(step("Componentes: escolher tudo e salvar como componente", () -> {
            // Ctrl+A selects every piece; the check demands exactly two, so the draft must hold
            // two pieces when this runs.
            press(GLFW.GLFW_KEY_A, CTRL);
            // clickAt fails the step at once if the probe returns null because the bar button is
            // not visible.
            clickAt(editor().probe().barCenter("SAVE_COMPONENT"));
        }, () -> editor().selection().size() == 2 && editor().probe().componentNaming(), () -> "escolha " + editor().selection() + ", nomeando " + editor().probe().componentNaming()));
        steps.add(step("Componentes: dar o nome e confirmar", () -> {
            E2eUi.type(COMPONENT);
            // Enter confirms the name; the check then requires the naming mode to be closed and
            // the name to be present in both the client and the server lists.
            press(GLFW.GLFW_KEY_ENTER, 0);
        }, () -> !editor().probe().componentNaming() && inClient(COMPONENT) && inServer(COMPONENT), () -> "no cliente " + inClient(COMPONENT) + ", no servidor " + inServer(COMPONENT)));

        // O Cartão de número pronto entra como três peças novas, em grupo, e
        // fica escolhido.
        steps.add(step("Componentes: inserir o Cartão de número pronto", () -> clickAt(editor().probe().componentCenter("tv.component.number_card")), () -> {
            var pieces = editor().draft().pieces();
            // Worked count: the two existing pieces plus three from the card give 5. Indexes 2 and
            // 4 share one nonzero group, index 3 has the text "Label", and the three new pieces
            // are the selection.
            return pieces.size() == 5 && pieces.get(2).group() != 0 && pieces.get(2).group() == pieces.get(4).group() && pieces.get(3).style().text().equals("Label") && editor().selection().size() == 3;
        }, () -> "peças " + editor().draft().pieces()));
        E2eTvSteps.shot(steps, "tela-editor-componentes");
        // One Ctrl+Z must remove all three inserted pieces together, leaving 2, and the editor
        // must report no unsaved changes.
        steps.add(step("Componentes: Ctrl+Z tira o pronto", () -> press(GLFW.GLFW_KEY_Z, CTRL), () -> editor().draft().pieces().size() == 2 && !editor().dirty(), () -> "peças " + editor().draft().pieces().size()));
    }

    // ── Os temas ───────────────────────────────────────────────────────────

    static void themeSteps(List<DevEndToEnd.Step> steps, Supplier<BlockPos> small) {
        // O componente salvo tem que aparecer também na segunda Tela.
        steps.add(step("Biblioteca: o componente chegou à segunda Tela", () -> {
        }, () -> inClient(COMPONENT), () -> "componentes " + io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient.components().size()));
        // O componente do jogador entra como grupo, e a ligação vai junto.
        steps.add(step("Componentes: inserir o do jogador (a ligação vai junto)", () -> clickAt(editor().probe().componentCenter(COMPONENT)), () -> {
            var pieces = editor().draft().pieces();
            // The check expects exactly two pieces, so this screen's draft must start empty. Both
            // inserted pieces must share a nonzero group, and the first must keep its binding.
            return pieces.size() == 2 && pieces.get(0).group() != 0 && pieces.get(0).group() == pieces.get(1).group() && pieces.get(0).binding().isPresent();
        }, () -> "peças " + editor().draft().pieces()));

        // Soltar a escolha mostra as propriedades da base; o tema se escolhe
        // pela lista.
        steps.add(step("Base: soltar a escolha mostra o tema e o fundo", () -> editor().escape(), () -> editor().selection().isEmpty() && editor().probe().propCenter("base.theme") != null, () -> "escolha " + editor().selection()));
        steps.add(E2eTvDropdown.openStep("Tema: abrir a lista", "base.theme"));
        E2eTvSteps.shot(steps, "tela-dropdown");
        // The row index is PHOSPHOR's position in PRESETS, so this relies on the dropdown rows
        // following PRESETS order; colors are compared with sameColors.
        steps.add(step("Tema: escolher o Fósforo pelo mouse", () -> clickAt(editor().probe().dropdownRowCenter(io.github.sylelor.wirelessautomate.tv.TvTheme.PRESETS.indexOf(io.github.sylelor.wirelessautomate.tv.TvTheme.PHOSPHOR))), () -> editor().draft().theme().sameColors(io.github.sylelor.wirelessautomate.tv.TvTheme.PHOSPHOR) && !editor().probe().popupOpen(), () -> "tema " + editor().draft().theme()));

        // Na variante escura a lista abre no tema escuro, e Esc a fecha sem
        // mudar o tema da Tela.
        E2eVariants.escuro(steps, () -> {
            // This block runs only inside E2eVariants.escuro; it switches the GUI to dark, and the
            // last step returns it to light for the steps that follow.
            steps.add(E2eDarkSteps.themeClick("Tema: escuro", GuiTheme.DARK));
            steps.add(E2eTvDropdown.openStep("Tema: abrir a lista no escuro", "base.theme"));
            E2eTvSteps.shot(steps, "tela-dropdown-escuro");
            steps.add(step("Tema: Esc fecha a lista sem mudar", () -> editor().escape(), () -> !editor().probe().popupOpen() && editor().draft().theme().sameColors(io.github.sylelor.wirelessautomate.tv.TvTheme.PHOSPHOR), () -> "tema " + editor().draft().theme()));
            steps.add(E2eDarkSteps.themeClick("Tema: claro de novo", GuiTheme.LIGHT));
        });

        // A cor Alta recebe o rosa pelo campo hexadecimal: apaga o texto do
        // campo e digita o novo valor.
        steps.add(step("Tema: editar a cor Alta pelo hexadecimal", () -> {
            // focusProp returns false when the field cannot be focused, and the step then fails
            // instead of typing into nothing.
            if (!editor().probe().focusProp("base.color5"))
                throw new DevEndToEnd.StepFailure("o campo da cor Alta não abriu");
            // Moves the caret to the end and deletes backwards so the new hex text replaces the
            // old value.
            press(GLFW.GLFW_KEY_END, 0);
            for (int i = 0; i < 9; i++) press(GLFW.GLFW_KEY_BACKSPACE, 0);
            E2eUi.type("#FF2D95");
            // Enter commits the value; the check also requires that no text field keeps focus.
            press(GLFW.GLFW_KEY_ENTER, 0);
        }, () -> editor().draft().theme().high() == PINK && !editor().textFocused(), () -> "tema " + editor().draft().theme() + ", foco " + editor().textFocused()));
        // O tema do jogador, salvo com nome, tem que chegar ao cliente e ao
        // servidor.
        steps.add(step("Tema: Salvar tema com o nome", () -> {
            // The name is typed and committed before the save button is clicked. The server check
            // also demands high == PINK, so the saved theme must hold the edited color.
            if (!editor().probe().focusProp("base.theme_name"))
                throw new DevEndToEnd.StepFailure("o campo do nome não abriu");
            E2eUi.type(THEME);
            press(GLFW.GLFW_KEY_ENTER, 0);
            clickAt(editor().probe().propCenter("base.theme.save"));
        }, () -> themeInClient() != null && themeInServer(), () -> "no cliente " + (themeInClient() != null) + ", no servidor " + themeInServer()));

        // Fundo em degradê e linhas de varredura, na mesma edição.
        steps.add(step("Tema: fundo em degradê e linhas de varredura", () -> {
            // Picks the row by the enum ordinal, so the dropdown rows must follow the Kind
            // declaration order; one click on scanlines is expected to turn them on.
            E2eTvDropdown.pick("base.bg.kind", io.github.sylelor.wirelessautomate.tv.TvBackground.Kind.GRADIENT.ordinal());
            clickAt(editor().probe().propCenter("base.scanlines"));
        }, () -> editor().draft().background().kind() == io.github.sylelor.wirelessautomate.tv.TvBackground.Kind.GRADIENT && editor().draft().scanlines(), () -> "fundo " + editor().draft().background() + ", linhas " + editor().draft().scanlines()));
        // The action only evaluates propCenter for base.theme and ignores the result; the check
        // passes at once.
        steps.add(step("Tema: voltar ao topo da base", () -> editor().probe().propCenter("base.theme"), () -> true, () -> ""));
        E2eTvSteps.shot(steps, "tela-editor-tema");

        // Troca para o Grafite pela lista e volta ao do jogador pela mesma lista.
        steps.add(step("Tema: trocar para o Grafite", () -> E2eTvDropdown.pick("base.theme", io.github.sylelor.wirelessautomate.tv.TvTheme.PRESETS.indexOf(io.github.sylelor.wirelessautomate.tv.TvTheme.GRAPHITE)), () -> editor().draft().theme().sameColors(io.github.sylelor.wirelessautomate.tv.TvTheme.GRAPHITE), () -> "tema " + editor().draft().theme()));
        steps.add(step("Tema: de volta ao do jogador pela lista", () -> E2eTvDropdown.pick("base.theme", "Meu tema"), () -> {
            var mine = themeInClient();
            // Looks the player's theme up again from the client library and requires the draft to
            // match its colors and still carry the pink Alta color.
            return mine != null && editor().draft().theme().sameColors(mine) && mine.high() == PINK;
        }, () -> "tema " + editor().draft().theme()));
        steps.add(step("Tema: salvar com Ctrl+S e conferir no servidor", () -> press(GLFW.GLFW_KEY_S, CTRL), () -> {
            // The block at small.get() must be a TvBlockEntity, or the cast fails; its layout must
            // equal the draft, with two pieces and the pink theme.
            var saved = E2eWorld.onServer(s -> ((TvBlockEntity) s.overworld().getBlockEntity(small.get())).layout());
            return saved.equals(editor().draft()) && !editor().dirty() && saved.theme().high() == PINK && saved.pieces().size() == 2;
        }, () -> "não salvo " + editor().dirty()));
    }

    private static boolean inClient(String name) {
        // Reads only the client-side copy of the player's components.
        return io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient.components().stream().anyMatch(c -> c.name().equals(name));
    }

    private static boolean inServer(String name) throws Exception {
        // Uses the local player's UUID so the server lookup targets that player's library.
        java.util.UUID player = net.minecraft.client.Minecraft.getInstance().player.getUUID();
        return E2eWorld.onServer(s -> io.github.sylelor.wirelessautomate.tv.TvLibrary.get(s).components(player).stream().anyMatch(c -> c.name().equals(name)));
    }

    private static io.github.sylelor.wirelessautomate.tv.TvTheme themeInClient() {
        // Returns null when no theme carries THEME as its name, and callers test for null to
        // detect absence.
        return io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient.themes().stream().filter(t -> t.name().equals(THEME)).findFirst().orElse(null);
    }

    private static boolean themeInServer() throws Exception {
        java.util.UUID player = net.minecraft.client.Minecraft.getInstance().player.getUUID();
        // A theme with the right name but another Alta color counts as missing here.
        return E2eWorld.onServer(s -> io.github.sylelor.wirelessautomate.tv.TvLibrary.get(s).themes(player).stream().anyMatch(t -> t.name().equals(THEME) && t.high() == PINK));
    }

    // --- helpers -----------------------------------------------------------

    private static DevEndToEnd.Step step(String name, Do action, Is check, DevEndToEnd.State state) {
        // Adapts the local throwing interfaces into Step through method references, and every step
        // from this class gets the same 20_000 value.
        return new DevEndToEnd.Step(name, 20_000, action::run, check::test, state);
    }

    /**
     * These exist so that step lambdas may throw checked exceptions such as StepFailure, or the
     * Exception from the server lookups.
     */
    @FunctionalInterface private interface Do { void run() throws Exception; }
    @FunctionalInterface private interface Is { boolean test() throws Exception; }

    private static void press(int key, int mods) throws DevEndToEnd.StepFailure {
        // Sends the key straight to the screen's keyPressed, with scan code 0 and the given
        // modifiers.
        E2eTvSteps.screen().keyPressed(key, 0, mods);
    }

    private static io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab editor() throws DevEndToEnd.StepFailure {
        // Fetched again on every call, so each step sees the editor of whatever screen is current.
        return E2eTvSteps.screen().editor();
    }

    private static void clickAt(int[] at) throws DevEndToEnd.StepFailure {
        // at holds {x, y}; null means the probe found no visible control.
        if (at == null) throw new DevEndToEnd.StepFailure("o controle não está à vista");
        E2eUi.click(E2eTvSteps.screen(), at[0], at[1]);
    }
}
