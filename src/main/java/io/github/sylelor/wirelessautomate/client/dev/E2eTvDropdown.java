package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorProbe;

import java.util.List;

/**
 * Operar a lista suspensa pelo mouse, como uma pessoa: clicar o controle abre a lista,
 * clicar a linha escolhe.
 */
final class E2eTvDropdown {

    private E2eTvDropdown() {
    }

    private static TvEditorProbe probe() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen().editor().probe();
    }

    /**
     * A null point means the control is not on screen, so the step fails with a readable message.
     */
    private static void clickAt(int[] point, final String what) throws DevEndToEnd.StepFailure {
        if (point == null) throw new DevEndToEnd.StepFailure(what + " não está à vista");
        E2eUi.click(E2eTvSteps.screen(), point[0], point[1]);
    }

    /** Abre a lista de um controle pelo mouse. */
    static void open(final String id) throws DevEndToEnd.StepFailure {
        clickAt(probe().propCenter(id), "o controle " + id);
        // The probe is read again after the click, so the failure names whichever list actually
        // opened.
        if (!id.equals(probe().dropdownOwner())) {
            throw new DevEndToEnd.StepFailure("a lista de " + id + " não abriu (aberta: "
                    + probe().dropdownOwner() + ")");
        }
    }

    /** Abre a lista e clica a linha pelo índice. */
    static void pick(final String id, final int index) throws DevEndToEnd.StepFailure {
        // Rows are looked up only after open() has confirmed that the open list belongs to this
        // control.
        open(id);
        clickAt(probe().dropdownRowCenter(index), "a linha " + index + " da lista de " + id);
    }

    /** Abre a lista e clica a linha pelo rótulo. */
    static void pick(final String id, final String text) throws DevEndToEnd.StepFailure {
        open(id);
        clickAt(probe().dropdownRowCenter(text), "a linha \"" + text + "\" da lista de " + id);
    }

    /**
     * Passing also needs at least two ticks into the step, so the list must still be open after
     * the opening frame.
     */
    static DevEndToEnd.Step openStep(final String name, final String id) {
        return new DevEndToEnd.Step(name, 20_000L,
                () -> open(id),
                () -> id.equals(probe().dropdownOwner()) && DevEndToEnd.stepTicks >= 2,
                () -> "lista aberta " + probe().dropdownOwner());
    }

    /**
     * Prova a lista perto da borda da janela: tem de caber dentro dela inteira e não
     * cobrir o controle que a abriu.
     */
    static void edgeSteps(final List<DevEndToEnd.Step> out, final String id) {
        // A one-element array lets the action store the control's y and the check and state read
        // it later.
        final int[] anchorY = new int[1];
        out.add(new DevEndToEnd.Step("Lista perto da borda: abrir " + id, 20_000L,
                () -> {
                    // The y taken here is the anchor that fits() measures the list against.
                    final int[] at = probe().propCenterLow(id);
                    if (at == null) throw new DevEndToEnd.StepFailure("o controle " + id + " não está à vista");
                    anchorY[0] = at[1];
                    open(id);
                },
                () -> fits(anchorY[0]),
                () -> "lista " + describe(probe().dropdownGeometry()) + ", controle em y " + anchorY[0]));
        out.add(new DevEndToEnd.Step("Lista perto da borda: Esc fecha sem mudar",
                20_000L,
                () -> E2eTvSteps.screen().editor().escape(),
                () -> probe().dropdownOwner() == null,
                () -> "lista aberta " + probe().dropdownOwner()));
    }

    /**
     * Geometria: {@code x, y, largura, altura, linhas, para cima (1), janelaX, janelaY,
     * janelaW, janelaH}. Fechada é {@code null}.
     */
    private static boolean fits(final int anchorY) throws DevEndToEnd.StepFailure {
        // Example: a list opened upwards at y 100 with height 60 ends at 160. A control at y 170
        // passes and one at y 150 fails.
        final int[] g = probe().dropdownGeometry();
        // While the list is closed the check stays false, and the step waits until its timeout.
        if (g == null) return false;
        final boolean inside = g[0] >= g[6] && g[0] + g[2] <= g[6] + g[8]
                && g[1] >= g[7] && g[1] + g[3] <= g[7] + g[9];
        final boolean clear = g[5] == 1
                ? g[1] + g[3] <= anchorY   // abriu para cima: termina acima do controle
                : g[1] > anchorY;          // abriu para baixo: começa abaixo dele
        return inside && clear;
    }

    static String describe(final int[] g) {
        return g == null ? "fechada"
                : "x " + g[0] + " y " + g[1] + " " + g[2] + "×" + g[3] + ", " + g[4] + " linhas, "
                        + (g[5] == 1 ? "para cima" : "para baixo")
                        + ", janela y " + g[7] + " a " + (g[7] + g[9]);
    }
}
