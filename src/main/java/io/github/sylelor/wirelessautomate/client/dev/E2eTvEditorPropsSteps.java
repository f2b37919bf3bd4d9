/*
 * Builds ordered lists of end-to-end steps that drive the TV editor screen through simulated keys,
 * clicks, drags and wheel events, then read the result back through the editor's draft, selection
 * and probe. Most steps come from step(), which pairs an action with a check and a text describing
 * the current state. The lists are order-dependent: each step starts from the editor state the
 * previous one left. keySteps assumes a two-piece draft at its saved state; propsSteps edits piece
 * 0 across the Data, Format, Style and Rules tabs and ends by saving and comparing with the server
 * block entity; pasteSteps copies everything, opens a second TV and pastes there. One-element
 * arrays carry values captured in an action over to its check.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvSelection;
import io.github.sylelor.wirelessautomate.client.tv.render.TvEditorImage;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFont;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRuleOp;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import org.lwjgl.glfw.GLFW;

/**
 * Etapas do E2E que exercitam as Propriedades do editor: dado, formato, estilo e regras,
 * a cor pelo seletor, a cola entre Telas e os atalhos.
 */
final class E2eTvEditorPropsSteps {

    /**
     * Same bit as GLFW's control modifier; OR-ing in 0x0001, GLFW's shift bit, gives Ctrl+Shift as
     * in the redo step below.
     */
    private static final int CTRL = 0x0002;

    private E2eTvEditorPropsSteps() {
    }

    /**
     * Expects a draft of exactly two pieces with no unsaved change, so that Ctrl+A selects two and
     * every undo that returns to two pieces also clears dirty.
     */
    static void keySteps(final List<DevEndToEnd.Step> out) {
        out.add(step("Atalhos: Ctrl+A escolhe tudo",
                () -> press(GLFW.GLFW_KEY_A, CTRL),
                () -> editor().selection().size() == 2,
                () -> "escolha " + editor().selection()));
        // Deleting the whole selection must both empty the draft and mark it changed; the next
        // undo relies on this being a single undoable change.
        out.add(step("Atalhos: Delete remove",
                () -> press(GLFW.GLFW_KEY_DELETE, 0),
                () -> editor().draft().pieces().isEmpty() && editor().dirty(),
                () -> "peças " + editor().draft().pieces().size()));
        // Undo back to the saved state must clear dirty, which shows dirty is measured against the
        // saved layout rather than set once by any edit.
        out.add(step("Atalhos: Ctrl+Z desfaz",
                () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> editor().draft().pieces().size() == 2 && !editor().dirty(),
                () -> "peças " + editor().draft().pieces().size() + ", mudou " + editor().dirty()));
        // Redo re-applies the delete, so the draft is empty again; the next two steps repeat the
        // round trip with the other redo shortcut.
        out.add(step("Atalhos: Ctrl+Y refaz",
                () -> press(GLFW.GLFW_KEY_Y, CTRL),
                () -> editor().draft().pieces().isEmpty(),
                () -> "peças " + editor().draft().pieces().size()));
        out.add(step("Atalhos: Ctrl+Z de novo",
                () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> editor().draft().pieces().size() == 2,
                () -> "peças " + editor().draft().pieces().size()));
        // Ctrl+Shift+Z is checked as an alternative to Ctrl+Y: both must leave the draft empty
        // after the preceding undo.
        out.add(step("Atalhos: Ctrl+Shift+Z refaz",
                () -> press(GLFW.GLFW_KEY_Z, CTRL | 0x0001),
                () -> editor().draft().pieces().isEmpty(),
                () -> "peças " + editor().draft().pieces().size()));
        // Leaves the draft at two saved pieces, the state the arrow and paste steps below start
        // from.
        out.add(step("Atalhos: Ctrl+Z volta ao salvo",
                () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> editor().draft().pieces().size() == 2 && !editor().dirty(),
                () -> "peças " + editor().draft().pieces().size()));

        // Setas: sem modificador movem 4 px, com Alt 1 px.
        final int[] before = new int[1];
        // Worked example: one plain Right press is expected to add 4 and one Alt+Right press 1, so
        // the check waits for x equal to the captured value plus 5.
        out.add(step("Atalhos: as setas movem 4 px e, com Alt, 1 px",
                () -> {
                    // Captured inside the action, not when the list is built, so the baseline is
                    // the x at the moment the step runs.
                    before[0] = editor().draft().pieces().get(1).x();
                    press(GLFW.GLFW_KEY_RIGHT, 0);
                    press(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_MOD_ALT);
                },
                () -> editor().draft().pieces().get(1).x() == before[0] + 5,
                () -> "x " + editor().draft().pieces().get(1).x() + " de " + before[0]));
        // A single undo must restore the captured x and clear dirty, so both arrow presses have to
        // be recorded as one undo entry.
        out.add(step("Atalhos: um Ctrl+Z desfaz as duas setas (mudança só)",
                () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> editor().draft().pieces().get(1).x() == before[0] && !editor().dirty(),
                () -> "x " + editor().draft().pieces().get(1).x()));

        // Cola e grupo: a cópia entra inteira, com grupo novo e a nova escolhida.
        out.add(step("Atalhos: Ctrl+C e Ctrl+V colam o grupo com grupo novo",
                () -> {
                    // Copy then paste in one action; the check expects pieces 2 and 3 to be the
                    // pasted copies, sharing a non-zero group that differs from piece 0's group,
                    // with the two copies selected.
                    press(GLFW.GLFW_KEY_C, CTRL);
                    press(GLFW.GLFW_KEY_V, CTRL);
                },
                () -> {
                    final List<TvPiece> pieces = editor().draft().pieces();
                    return pieces.size() == 4
                            && pieces.get(2).group() != 0
                            && pieces.get(2).group() == pieces.get(3).group()
                            && pieces.get(2).group() != pieces.get(0).group()
                            && editor().selection().size() == 2;
                },
                () -> "peças " + editor().draft().pieces()));
        // Removes the pasted pair and returns to the saved two pieces, leaving the editor clean
        // for the later tabs.
        out.add(step("Atalhos: Ctrl+Z tira a cópia",
                () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> editor().draft().pieces().size() == 2 && !editor().dirty(),
                () -> "peças " + editor().draft().pieces().size()));
    }

    /** Pré-visualização: o número da ligação e a conta de redesenhos. */
    private static void previewSteps(final List<DevEndToEnd.Step> out) {
        // Snapshot of the test redraw counter; each check requires the counter to exceed it, so at
        // least one redraw happened after the action.
        final int[] paints = new int[1];
        // The action only records the counter; the binding was already changed by the earlier
        // network and metric steps, so the check waits for a usable preview number while the draft
        // is still unsaved.
        out.add(step("Prévia: o número da ligação nova chega sem salvar",
                () -> paints[0] = TvEditorImage.paintsForTests,
                () -> previewNumber() >= 0.0 && editor().dirty()
                        && TvEditorImage.paintsForTests > paints[0],
                () -> "número " + previewNumber() + ", mudou " + editor().dirty()
                        + ", redesenhos " + (TvEditorImage.paintsForTests - paints[0])));
        // Screenshot step taken between two preview checks, after the preview number has arrived.
        E2eTvSteps.shot(out, "tela-editor-previa-itens");
        // Row 1 of the type list is expected to be some type other than ITEM; the check also waits
        // for a fresh preview number and a new redraw.
        out.add(step("Prévia: trocar o tipo do Valor pede os números da ligação nova",
                () -> {
                    paints[0] = TvEditorImage.paintsForTests;
                    // The counter is reset before picking, so the redraw check counts only redraws
                    // after the type change.
                    E2eTvDropdown.pick("data.type", 1);
                },
                () -> editor().draft().pieces().get(0).binding()
                        .map(b -> b.type() != ResourceType.ITEM).orElse(false)
                        && previewNumber() >= 0.0
                        && TvEditorImage.paintsForTests > paints[0],
                () -> "ligação " + editor().draft().pieces().get(0).binding()
                        + ", número " + previewNumber()));
        E2eTvSteps.shot(out, "tela-editor-previa");
        // Undo must restore both the ITEM type and the OUT metric picked earlier, so the type
        // change was one undo entry that kept the metric.
        out.add(step("Prévia: Ctrl+Z volta ao tipo de antes",
                () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> editor().draft().pieces().get(0).binding()
                        .map(b -> b.type() == ResourceType.ITEM && b.metric() == TvMetric.OUT)
                        .orElse(false)
                        && previewNumber() >= 0.0,
                () -> "ligação " + editor().draft().pieces().get(0).binding()));
    }

    /**
     * Returns -1 when piece 0 has no binding, when the preview value is NaN, or when the editor
     * screen is not reachable; callers test for a value of at least 0.0, so -1 reads as not ready
     * yet.
     */
    private static double previewNumber() {
        try {
            final java.util.Optional<TvBinding> binding = editor().draft().pieces().get(0).binding();
            if (binding.isEmpty()) return -1.0;
            final double value = io.github.sylelor.wirelessautomate.client.tv.TvPreviewValues.value(binding.get());
            return Double.isNaN(value) ? -1.0 : value;
        } catch (final DevEndToEnd.StepFailure e) {
            return -1.0;
        }
    }

    /**
     * tv supplies the position of the TV being edited; it is read only in the save step and its
     * failure text, through the server world.
     */
    static void propsSteps(final List<DevEndToEnd.Step> out,
            final java.util.function.Supplier<BlockPos> tv) {
        // Shared by the drag step, which records the font size there before dragging.
        final int[] before = new int[1];
        out.add(step("Abas: escolher o Valor pelas Camadas",
                () -> {
                    // Selecting the first layer row picks piece 0, which every later step in this
                    // method edits.
                    E2eUi.click(screen(), editor().probe().layerCenter(0)[0],
                            editor().probe().layerCenter(0)[1]);
                    clickAt(editor().probe().propsTabCenter("DATA"));
                },
                () -> editor().selection().equals(TvSelection.of(0))
                        && "DATA".equals(editor().probe().propsTab()),
                () -> "escolha " + editor().selection()
                        + ", aba " + editor().probe().propsTab()));
        // The network comes from the flows steps run earlier; propNetworkCenter returns null when
        // no row for that network is visible, which is turned into a failure.
        out.add(step("Dado: escolher a rede dos Fluxos",
                () -> {
                    final java.util.UUID network = E2eFlowsSteps.flowsNetworkId();
                    final int[] at = editor().probe().propNetworkCenter("data.network", network);
                    if (at == null) throw new DevEndToEnd.StepFailure("a rede dos Fluxos não está na lista");
                    clickAt(at);
                },
                () -> editor().draft().pieces().get(0).binding()
                        .map(b -> b.network().equals(E2eFlowsSteps.flowsNetworkId())).orElse(false),
                () -> "ligação " + editor().draft().pieces().get(0).binding()));
        // Picks by ordinal, so it relies on the metric list showing its rows in TvMetric
        // declaration order.
        out.add(step("Dado: a métrica Sai pela lista",
                () -> E2eTvDropdown.pick("data.metric", TvMetric.OUT.ordinal()),
                () -> editor().draft().pieces().get(0).binding()
                        .map(b -> b.metric() == TvMetric.OUT).orElse(false),
                () -> "ligação " + editor().draft().pieces().get(0).binding()));
        // Runs after the network and metric are set, because the preview steps need a bound piece
        // and an unsaved change.
        previewSteps(out);
        E2eTvSteps.shot(out, "tela-editor-dado");

        out.add(step("Formato: aba, casas e abreviar",
                () -> {
                    // One click on the up arrow of decimals and one toggle of abbreviate; the
                    // check expects two decimals and abbreviation off afterwards.
                    clickAt(editor().probe().propsTabCenter("FORMAT"));
                    clickAt(editor().probe().propArrowCenter("format.decimals", true));
                    clickAt(editor().probe().propCenter("format.abbreviate"));
                },
                () -> {
                    final TvFormat format = editor().draft().pieces().get(0).format();
                    return format.decimals() == 2 && !format.abbreviate();
                },
                () -> "formato " + editor().draft().pieces().get(0).format()));
        E2eTvSteps.shot(out, "tela-editor-formato");

        // The same piece gets three color kinds: a theme index, and two fixed colors typed as hex
        // in the picker.
        out.add(step("Estilo: cor do tema, cor fixa e hexadecimal pelo seletor",
                () -> {
                    clickAt(editor().probe().propsTabCenter("STYLE"));
                    // Each helper closes its picker with Escape, which is why the check can
                    // require no open popup and no focused text field.
                    pickTheme("style.color", 5);
                    pickHex("style.background", "#E39A2E");
                    pickHex("style.border", "#336699");
                },
                () -> {
                    // Typed hex values are expected back with full alpha added, e.g. "#E39A2E"
                    // becomes 0xFFE39A2E.
                    final TvStyle style = editor().draft().pieces().get(0).style();
                    return style.color() == TvColor.theme(5)
                            && style.background() == 0xFFE39A2E
                            && style.border() == 0xFF336699
                            && !editor().textFocused()
                            && !editor().probe().popupOpen();
                },
                () -> "estilo " + editor().draft().pieces().get(0).style()
                        + ", foco " + editor().textFocused()));
        // The check is always true; the step only clicks the Style tab again before the screenshot
        // that follows.
        out.add(step("Estilo: de volta ao topo da aba",
                () -> clickAt(editor().probe().propsTabCenter("STYLE")),
                () -> true,
                () -> "aba " + editor().probe().propsTab()));
        E2eTvSteps.shot(out, "tela-editor-estilo");

        // The picker must stay open after the square click, and the new color must be a fixed
        // color that differs from the background value set earlier.
        out.add(step("Cor: abrir o seletor e escolher no quadrado",
                () -> {
                    clickAt(editor().probe().propCenter("style.color"));
                    // Fails at once if the picker did not open, rather than clicking a square
                    // point that may be absent.
                    if (!editor().probe().popupOpen()) {
                        throw new DevEndToEnd.StepFailure("o seletor de cor não abriu");
                    }
                    clickAt(editor().probe().colorSquareCenter());
                },
                () -> editor().probe().popupOpen()
                        && !TvColor.isTheme(editor().draft().pieces().get(0).style().color())
                        && editor().draft().pieces().get(0).style().color() != 0xFFE39A2E,
                () -> "cor " + editor().draft().pieces().get(0).style().color()));
        E2eTvSteps.shot(out, "tela-editor-cor");
        // Closes the picker opened in the previous step; the font list below needs no popup open.
        out.add(step("Cor: Esc fecha o seletor",
                () -> editor().escape(),
                () -> !editor().probe().popupOpen(),
                () -> "seletor " + editor().probe().popupOpen()));

        // A fonte pela lista.
        out.add(step("Estilo: a fonte pela lista com prévia",
                () -> E2eTvDropdown.pick("style.font", TvFont.MONO.ordinal()),
                () -> editor().draft().pieces().get(0).style().font() == TvFont.MONO
                        && !editor().probe().popupOpen(),
                () -> "fonte " + editor().draft().pieces().get(0).style().font()));
        // Perto da borda a lista tem de caber inteira na janela.
        E2eTvDropdown.edgeSteps(out, "style.font");

        // Drags 20 px to the right from the size control's center; the check expects the size to
        // grow by exactly 5 from the captured value.
        out.add(step("Estilo: o número arrasta",
                () -> {
                    final int[] at = editor().probe().propCenter("style.size");
                    // Read before the drag so the comparison uses the size the drag started from.
                    before[0] = editor().draft().pieces().get(0).style().size();
                    E2eUi.drag(screen(), at[0], at[1], at[0] + 20, at[1]);
                },
                () -> editor().draft().pieces().get(0).style().size() == before[0] + 5,
                () -> "tamanho " + editor().draft().pieces().get(0).style().size() + " de " + before[0]));
        // A roda por cima dos controles rola a coluna e não muda nada.
        wheelSteps(out);

        // Sanfonas: a Caixa recolhe e a Posição abre; voltam ao padrão ao fim.
        out.add(step("Estilo: recolher a Caixa e abrir a Posição",
                () -> {
                    // Each click toggles one section; a null center means the control is hidden,
                    // so radius disappearing and x appearing prove the Box section collapsed and
                    // the Position section opened.
                    clickAt(editor().probe().propCenter("section.box"));
                    clickAt(editor().probe().propCenter("section.position"));
                },
                () -> editor().probe().propCenter("style.radius") == null
                        && editor().probe().propCenter("style.x") != null,
                () -> "raio " + editor().probe().propCenter("style.radius")));
        E2eTvSteps.shot(out, "tela-editor-secoes");
        // The same two clicks toggle both sections back, leaving the column as the later steps
        // expect it.
        out.add(step("Estilo: as seções voltam ao padrão",
                () -> {
                    clickAt(editor().probe().propCenter("section.box"));
                    clickAt(editor().probe().propCenter("section.position"));
                },
                () -> editor().probe().propCenter("style.radius") != null
                        && editor().probe().propCenter("style.x") == null,
                () -> "raio " + editor().probe().propCenter("style.radius")));

        // Regras: nova regra, comparação pela lista e valor digitado.
        out.add(step("Regras: nova regra, comparação e valor",
                () -> {
                    // Adding a rule to piece 0 is expected to produce exactly one rule, named
                    // rule0 in the probe ids used next.
                    clickAt(editor().probe().propsTabCenter("RULES"));
                    clickAt(editor().probe().propCenter("rules.add"));
                },
                () -> editor().draft().pieces().get(0).rules().size() == 1,
                () -> "regras " + editor().draft().pieces().get(0).rules()));
        // Picks GT by ordinal, so the comparison list must follow TvRuleOp order.
        out.add(step("Regras: maior que 5",
                () -> {
                    E2eTvDropdown.pick("rule0.op", TvRuleOp.GT.ordinal());
                    // focusProp reports whether the value field took focus; typing without focus
                    // would go elsewhere, so this fails early.
                    if (!editor().probe().focusProp("rule0.value")) {
                        throw new DevEndToEnd.StepFailure("o campo do valor não abriu");
                    }
                    E2eUi.type("5");
                    // Enter commits the typed text; the check expects the rule value to be exactly
                    // 5.0.
                    screen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
                },
                () -> {
                    final List<TvRule> rules = editor().draft().pieces().get(0).rules();
                    return rules.size() == 1 && rules.get(0).op() == TvRuleOp.GT && rules.get(0).value() == 5D;
                },
                () -> "regras " + editor().draft().pieces().get(0).rules()));
        E2eTvSteps.shot(out, "tela-editor-regras-frase");

        // The check reads the layout from the server-side block entity at tv, so it passes only
        // once the save has reached the server and matches the current draft.
        out.add(step("Salvar com Ctrl+S e conferir no servidor",
                () -> press(GLFW.GLFW_KEY_S, CTRL),
                () -> {
                    // Cast to TvBlockEntity: the position is expected to hold a TV block entity.
                    final TvLayout saved = E2eWorld.onServer(server -> ((TvBlockEntity) server.overworld()
                            .getBlockEntity(tv.get())).layout());
                    return saved.equals(editor().draft()) && !editor().dirty()
                            && saved.pieces().get(0).binding().isPresent()
                            && saved.pieces().get(0).rules().size() == 1;
                },
                () -> "não salvo " + editor().dirty() + ", servidor " + serverPiece(tv)));
    }

    /**
     * A cola entre Telas: copia tudo na primeira, abre a segunda e cola; as peças cabem
     * nela e chegam com grupo.
     */
    static void pasteSteps(final List<DevEndToEnd.Step> out,
            final java.util.function.Supplier<BlockPos> small) {
        // Tudo entra na cópia (Ctrl+A) e a escolha se solta com Esc.
        out.add(step("Colar: Ctrl+A, Ctrl+C e soltar a escolha",
                () -> {
                    // Select all and copy while still on the first TV, then Escape to clear the
                    // selection before the screen is closed.
                    press(GLFW.GLFW_KEY_A, CTRL);
                    press(GLFW.GLFW_KEY_C, CTRL);
                    screen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                },
                () -> editor().selection().isEmpty(),
                () -> "escolha " + editor().selection()));
        // The copied pieces must survive closing this screen and opening another TV's screen.
        out.add(E2eSteps.close("Colar: fechar a primeira Tela"));
        // Opens the second TV by using the block at small; the check waits until the open screen
        // is a TvScreen whose menu position is that block.
        out.add(new DevEndToEnd.Step("Colar: abrir a segunda Tela", 20_000L,
                () -> E2eUi.useOn(small.get()),
                () -> {
                    final Screen current = Minecraft.getInstance().screen;
                    return current instanceof TvScreen s && s.getMenu().pos().equals(small.get());
                },
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // The editor tab must be active before the paste shortcut is sent.
        out.add(E2eTvSteps.tab("Colar: aba Editar da segunda Tela", TvScreen.Tab.EDIT));

        // Worked bound: every pasted piece must end within 32 by 32, i.e. x plus width and y plus
        // height each at most 32, and must carry a non-zero group.
        out.add(step("Colar: Ctrl+V na segunda Tela",
                () -> press(GLFW.GLFW_KEY_V, CTRL),
                () -> {
                    final List<TvPiece> pieces = editor().draft().pieces();
                    return pieces.size() == 2
                            && pieces.stream().allMatch(p -> p.x() + p.width() <= 32
                                    && p.y() + p.height() <= 32 && p.group() != 0)
                            && editor().dirty();
                },
                () -> "peças " + editor().draft().pieces()));
        E2eTvSteps.shot(out, "tela-editor-colado");
        // After undo the draft is empty and clean, so the second TV is expected to start with no
        // pieces.
        out.add(step("Colar: Ctrl+Z desfaz o colar",
                () -> press(GLFW.GLFW_KEY_Z, CTRL),
                () -> editor().draft().pieces().isEmpty() && !editor().dirty(),
                () -> "peças " + editor().draft().pieces().size()));
    }

    /**
     * Used only in the save step's state text, to show the server's pieces when the check fails.
     */
    private static List<TvPiece> serverPiece(final java.util.function.Supplier<BlockPos> tv) throws Exception {
        return E2eWorld.onServer(server -> ((TvBlockEntity) server.overworld().getBlockEntity(tv.get()))
                .layout().pieces());
    }

    /**
     * Adapts the local Do and Is interfaces to a DevEndToEnd.Step with a fixed 20_000 timeout, so
     * every step of this class shares that limit.
     */
    private static DevEndToEnd.Step step(final String name, final Do action, final Is check,
            final DevEndToEnd.State state) {
        return new DevEndToEnd.Step(name, 20_000L, action::run, check::test, state);
    }

    /**
     * Sends the key straight to the screen with scancode 0; modifiers use GLFW bits such as CTRL.
     */
    private static void press(final int key, final int modifiers) throws DevEndToEnd.StepFailure {
        screen().keyPressed(key, 0, modifiers);
    }

    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    /**
     * A roda por cima da lista, do número e do deslizante rola a coluna: a peça fica igual
     * e nada entra no desfazer.
     */
    private static void wheelSteps(final List<DevEndToEnd.Step> out) {
        // Baselines set in the action: the piece before scrolling, the undo size, and how many of
        // the three scrolls moved the column.
        final TvPiece[] piece = new TvPiece[1];
        final int[] undo = new int[1];
        final int[] moved = new int[1];
        out.add(step("Roda: rola a coluna por cima da lista, do número e do deslizante sem mudar nada",
                () -> {
                    piece[0] = editor().draft().pieces().get(0);
                    undo[0] = editor().probe().undoSize();
                    // Reset on each run of the action so the count never carries over from an
                    // earlier run.
                    moved[0] = 0;
                    final String[] ids = {"style.font", "style.size", "style.opacity"};
                    // The third delta goes the other way; each scroll must change the column
                    // offset, counted one per control.
                    final double[] deltas = {-1D, -1D, 1D};
                    for (int i = 0; i < ids.length; i++) {
                        final int[] at = editor().probe().propCenter(ids[i]);
                        if (at == null) {
                            throw new DevEndToEnd.StepFailure("o controle " + ids[i] + " não está à vista");
                        }
                        final int scroll = editor().probe().propsScroll();
                        screen().mouseScrolled(at[0], at[1], 0D, deltas[i]);
                        // Counts a scroll only if the properties offset changed, so the check
                        // needs all three to reach the column rather than the control under the
                        // mouse.
                        moved[0] += editor().probe().propsScroll() != scroll ? 1 : 0;
                    }
                },
                () -> editor().draft().pieces().get(0).equals(piece[0])
                        && editor().probe().undoSize() == undo[0]
                        && moved[0] == 3
                        && !editor().probe().popupOpen(),
                () -> "peça igual " + editor().draft().pieces().get(0).equals(piece[0])
                        + ", desfazer " + editor().probe().undoSize() + " de " + undo[0]
                        + ", rolou " + moved[0] + " de 3"));
    }

    /** Abre o seletor, clica a cor do tema e fecha com Esc. */
    private static void pickTheme(final String id, final int index) throws DevEndToEnd.StepFailure {
        // Opens the picker on the control, clicks the theme swatch at index, and closes the picker
        // with Escape.
        clickAt(editor().probe().propCenter(id));
        clickAt(editor().probe().colorThemeCenter(index));
        editor().escape();
    }

    /** Abre o seletor, digita o hex, confirma com Enter e fecha com Esc. */
    private static void pickHex(final String id, final String hex) throws DevEndToEnd.StepFailure {
        // The hex field is expected to take focus as soon as the picker opens; typing is refused
        // otherwise.
        clickAt(editor().probe().propCenter(id));
        if (!editor().probe().colorHexFocus()) {
            throw new DevEndToEnd.StepFailure("o campo hexadecimal do seletor não abriu");
        }
        E2eUi.type(hex);
        // Enter applies the typed hex; Escape then closes the picker so the next control can be
        // clicked.
        screen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        editor().escape();
    }

    private static TvEditorTab editor() throws DevEndToEnd.StepFailure {
        return screen().editor();
    }

    /**
     * Same null guard as in the dropdown steps but with a generic message, since only the point is
     * known here.
     */
    private static void clickAt(final int[] point) throws DevEndToEnd.StepFailure {
        if (point == null) throw new DevEndToEnd.StepFailure("o controle não está à vista");
        E2eUi.click(screen(), point[0], point[1]);
    }

    /**
     * Lets step actions throw checked exceptions, such as StepFailure from screen() or the server
     * read, without wrapping.
     */
    @FunctionalInterface
    private interface Do {
        void run() throws Exception;
    }

    /**
     * Check counterpart of Do; a thrown exception propagates to the step runner instead of
     * counting as false.
     */
    @FunctionalInterface
    private interface Is {
        boolean test() throws Exception;
    }
}
