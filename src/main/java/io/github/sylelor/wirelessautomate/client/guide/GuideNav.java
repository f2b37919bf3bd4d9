package io.github.sylelor.wirelessautomate.client.guide;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Pilha de história do livro: para onde o botão de voltar leva.
 */
final class GuideNav {
    // Limite da pilha; o mais antigo sai primeiro.
    private static final int HISTORY_MAX = 64;

    /** Onde se estava. */
    record Place(@Nullable String page, int spread) {}

    /**
     * Static, so history survives closing the book until reset.
     */
    private static final Deque<Place> HISTORY = new ArrayDeque<>();
    private static @Nullable String page;
    private static int spread;

    private GuideNav() {}

    @Nullable
    static String page() {
        return page;
    }

    static int spread() {
        return spread;
    }

    /** Vai a outro lugar e guarda o atual na pilha. */
    static void go(@Nullable String to, int toSpread) {
        // Going to the current place pushes nothing, so back never lands on the same place.
        if (Objects.equals(to, page) && toSpread == spread) {
            return;
        }
        HISTORY.push(new Place(page, spread));
        // push adds at the head, so removeLast drops the oldest entry.
        while (HISTORY.size() > HISTORY_MAX) {
            HISTORY.removeLast(); // o mais velho cai
        }
        page = to;
        spread = toSpread;
    }

    /** Virar folha não entra na pilha. */
    static void turnTo(int toSpread) {
        // Since turning pages is not recorded, back returns to where the last go came from, not to
        // the previous spread.
        spread = toSpread;
    }

    /** @return se havia ponto para voltar. */
    static boolean back() {
        // Takes from the head, the most recent place.
        Place p = HISTORY.poll();
        if (p == null) {
            return false;
        }
        page = p.page();
        spread = p.spread();
        return true;
    }

    static void reset() {
        HISTORY.clear();
        page = null;
        spread = 0;
    }
}
