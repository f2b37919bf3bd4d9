package io.github.sylelor.wirelessautomate.client.guide.layout;

/** Estilo de fonte de um trecho. */
public enum TextStyle {
    NORMAL, BOLD, CODE, LINK, TITLE1, TITLE2, TITLE3;

    /**
     * Covers the three styles heading() picks. Any level other than 1 or 2 maps to TITLE3.
     */
    boolean isTitle() {
        return this == TITLE1 || this == TITLE2 || this == TITLE3;
    }
}
