package io.github.sylelor.wirelessautomate.client.access;

/**
 * A navegação de uma lista de sugestões: o tamanho da lista e a linha
 * escolhida, ou −1 sem escolha.
 */
final class SuggestNav {

    private int size;
    private int selected = -1;

    /** Uma lista inteira nova: o que a anterior escolhia não vale mais. */
    void reset(int size) {
        this.size = Math.max(0, size);
        this.selected = -1;
    }

    int size() {
        return size;
    }

    int selected() {
        return selected;
    }

    /** Escolhe a linha, se ela existe na lista. */
    void select(int index) {
        if (index >= 0 && index < size) {
            selected = index;
        }
    }

    void clearSelection() {
        selected = -1;
    }

    void next() {
        if (size > 0) {
            // Wraps around. From no selection (-1) the first press picks row 0, and from the last
            // row it returns to 0.
            selected = (selected + 1) % size;
        }
    }

    void previous() {
        if (size > 0) {
            // From no selection or row 0, up goes to the last row.
            selected = selected <= 0 ? size - 1 : selected - 1;
        }
    }
}
