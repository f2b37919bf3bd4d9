package io.github.sylelor.wirelessautomate;

/** Tema da interface (compartilhado entre telas). */
public enum GuiTheme {
    LIGHT,
    DARK;

    /**
     * Flips between the two themes, so calling it twice returns the starting one.
     */
    public GuiTheme other() {
        return this == LIGHT ? DARK : LIGHT;
    }
}
