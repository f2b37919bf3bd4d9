package io.github.sylelor.wirelessautomate.resonator;

import java.util.EnumMap;
import java.util.Map;

/**
 * A diferen&ccedil;a entre a estrutura esperada e a encontrada no mundo, c&eacute;lula a c&eacute;lula,
 * num volume local 5&times;5&times;5.
 */
public final class ProjectionDiff {

    private static final int SIZE = 5;

    /**
     * O estado de uma c&eacute;lula: {@link #OK} confere, {@link #MISSING} est&aacute; vazia,
     * {@link #WRONG} tem outra pe&ccedil;a.
     */
    public enum State { OK, MISSING, WRONG }

    /** O veredito: cada c&eacute;lula 5&times;5&times;5, as faltas agregadas por pe&ccedil;a e a conta de errados. */
    public record Result(State[][][] states, Map<ResonatorLayout.Part, Integer> missing, int wrong) {}

    private ProjectionDiff() {}

    /**
     * Compara a estrutura esperada (com origem em {@code ox, oy, oz}) contra o que o {@code actual}
     * l&ecirc; no mundo. Um CASING no lugar de um TUNER conta como certo; ar conta como falta;
     * qualquer outra pe&ccedil;a diferente conta como errada.
     */
    public static Result compare(ResonatorLayout.Part[][][] expected, int ox, int oy, int oz,
        ResonatorLayout.Probe actual) {
        // expected must be at least 5×5×5, and every cell gets a state.
        State[][][] states = new State[SIZE][SIZE][SIZE];
        Map<ResonatorLayout.Part, Integer> missing = new EnumMap<>(
            ResonatorLayout.Part.class);
        int wrong = 0;
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                for (int z = 0; z < SIZE; z++) {
                    ResonatorLayout.Part want = expected[x][y][z];
                    // Cells are read at the origin plus the local offset.
                    ResonatorLayout.Part have = actual.at(ox + x, oy + y, oz + z);
                    State state = stateOf(want, have);
                    states[x][y][z] = state;
                    // A missing CORE still marks its cell MISSING in states. It is only left out
                    // of the per-part counts.
                    if (state == State.WRONG) {
                        wrong++;
                    } else if (state == State.MISSING) {
                        // o CORE nunca conta como falta
                        if (want != ResonatorLayout.Part.CORE) {
                            // Parts with no missing cells have no key, rather than a 0 entry.
                            missing.merge(want, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        return new Result(states, missing, wrong);
    }

    private static State stateOf(ResonatorLayout.Part want,
        ResonatorLayout.Part have) {
        // A casing where a tuner is expected counts as correct, but a tuner where a casing is
        // expected does not.
        if (have == want || (want == ResonatorLayout.Part.TUNER && have == ResonatorLayout.Part.CASING)) {
            return State.OK;
        }
        // Only AIR counts as missing. Any other mismatch counts as wrong.
        return have == ResonatorLayout.Part.AIR ? State.MISSING : State.WRONG;
    }
}
