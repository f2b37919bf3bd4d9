/*
 * Keeps the list size and a selected index, where -1 means nothing is selected. next and previous
 * wrap around the list, and select ignores indices outside the list.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

/**
 * Seleção da lista de sugestões. Setas e rato escrevem no mesmo índice; -1 é sem seleção.
 */
final class SuggestNav {
    private int size;
    private int selected = -1;

    void reset(int size) {
        // A negative size counts as 0, which makes next and previous do nothing.
        this.size = Math.max(0, size);
        this.selected = -1;
    }

    int size() {
        return size;
    }

    int selected() {
        return selected;
    }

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
            // With size 3, the selection goes from -1 to 0, and from 2 back to 0.
            selected = (selected + 1) % size;
        }
    }

    void previous() {
        if (size > 0) {
            // From -1 or 0 the selection wraps to the last row, which is 2 when size is 3.
            selected = selected <= 0 ? size - 1 : selected - 1;
        }
    }
}
