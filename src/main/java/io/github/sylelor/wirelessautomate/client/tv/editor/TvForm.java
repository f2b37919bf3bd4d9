package io.github.sylelor.wirelessautomate.client.tv.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * O construtor declarativo de painéis de uma coluna só: o form manda no layout e
 * avança o y a cada item. Widgets de form têm a largura do form (120) e linhas de
 * altura fixa (11).
 */
final class TvForm {
    static final int W = 120;
    static final int LABEL_W = 56;
    static final int GAP = 3;

    final Font font;
    final TvPopups popups;

    private final List<TvControl> controls = new ArrayList<>();
    private int y;

    TvForm(Font font, TvPopups popups) {
        this.font = font;
        this.popups = popups;
    }

    List<TvControl> controls() {
        return controls;
    }

    /** O y do próximo item. */
    int y() {
        return y;
    }

    /** A altura que o form ocupa. */
    int height() {
        // Items start at y 0, so the running cursor is also the total height.
        return y;
    }

    /** Acrescenta um controle já posicionado. */
    <C extends TvControl> C add(C control) {
        controls.add(control);
        return control;
    }

    /**
     * Adds blank space with no control.
     */
    void skip(int pixels) {
        y += pixels;
    }

    /** Uma legenda em cor MUTED. */
    void label(String id, Supplier<Component> text) {
        // Labels advance by 10 with no GAP.
        controls.add(new TvControls.Label(font, id, 0, y, W, TvControls.MUTED, text));
        y += 10;
    }

    void label(String id, Component text) {
        label(id, () -> text);
    }

    /** Ajuda solta, texto quebrado no form. */
    void hint(String id, Component text) {
        TvControls.Hint hint = new TvControls.Hint(font, id, 0, y, W, text);
        controls.add(hint);
        // Advances by the wrapped text height plus GAP.
        y += hint.h + GAP;
    }

    /** A seção recolhível: devolve se está aberta; o estado mora no TvSections. */
    boolean section(String id, Component title, boolean openByDefault) {
        boolean open = TvSections.open(id, openByDefault);
        add(new TvSectionHeader(font, "section." + id, id, y, W, title, open));
        // A section header takes 19 pixels, no GAP.
        y += 19;
        return open;
    }

    /** O rótulo de uma linha de label+widget: devolve o y da linha. */
    int inline(String id, Component label) {
        return inline(id, label, 2);
    }

    /**
     * Places only the label and does not advance y. The caller adds the widget at LABEL_W and then
     * calls endRow. dy moves the label down to line up with the widget text.
     */
    int inline(String id, Component label, int dy) {
        // Two pixels narrower than LABEL_W, leaving a gap before the widget.
        controls.add(new TvControls.Label(font, id + ".label", 0, y + dy, LABEL_W - 2,
                TvControls.MUTED, () -> label));
        return y;
    }

    void endRow(int height) {
        // A row of 11 moves y by 14.
        y += height + GAP;
    }

    TvNumberField number(String id, Component label, int min, int max, int step,
            IntSupplier get, IntConsumer set) {
        int y = inline(id, label);
        // The widget fills the rest of the row: x 56, width 64.
        TvNumberField field = add(new TvNumberField(font, id, LABEL_W, y, W - LABEL_W,
                min, max, step, get, set));
        endRow(11);
        return field;
    }

    TvTextField text(String id, Component label, int maxLength, Predicate<String> filter,
            Component hint, Supplier<String> get, Consumer<String> set) {
        int y = inline(id, label);
        TvTextField field = add(new TvTextField(font, id, LABEL_W, y, W - LABEL_W,
                maxLength, filter, hint, get, set));
        endRow(11);
        return field;
    }

    <T> TvDropdown<T> dropdown(String id, Component label, Supplier<? extends List<T>> values,
            Function<T, Component> name, Supplier<@Nullable T> current,
            Consumer<T> pick) {
        int y = inline(id, label);
        TvDropdown<T> dropdown = add(new TvDropdown<>(font, id, LABEL_W, y, W - LABEL_W,
                popups, values, name, current, pick));
        endRow(11);
        return dropdown;
    }

    TvControls.Toggle toggle(String id, Component label, BooleanSupplier get,
            Consumer<Boolean> set) {
        // A toggle spans the full width at x 0 and draws its own label.
        TvControls.Toggle toggle = add(new TvControls.Toggle(font, id, 0, y, W, label,
                get, set));
        endRow(11);
        return toggle;
    }

    // O dropdown na largura inteira do form, sem rótulo.
    <T> TvDropdown<T> wideDropdown(String id, Supplier<? extends List<T>> values,
            Function<T, Component> name, Supplier<@Nullable T> current,
            Consumer<T> pick) {
        TvDropdown<T> dropdown = add(new TvDropdown<>(font, id, 0, y, W, popups, values,
                name, current, pick));
        endRow(11);
        return dropdown;
    }

}
