package io.github.sylelor.wirelessautomate.resonator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Geometria fixa do Ressonador.
 *
 * É a fonte única das regras da estrutura: a grade local, o papel de cada célula e a rotação para o mundo.
 *
 * O núcleo fica no meio da face frontal da camada de baixo. A porta de energia fica no lado +X da grade local,
 * a porta de cristal no lado oposto e o painel no fundo.
 */
public final class ResonatorLayout {
    /**
     * Largura da grade da estrutura em cada eixo.
     */
    public static final int SIZE = 5;

    /**
     * Tipo de bloco que a grade local exige em cada posição.
     */
    public enum Part {
        /** Casing da camada de baixo. */
        CASING,

        /** Bloco do núcleo do ressonador (1 por estrutura). */
        CORE,

        /** Porta de energia. */
        ENERGY_PORT,

        /** Porta de cristal. */
        CRYSTAL_PORT,

        /** Painel de controle: sua posição também aceita casing. */
        TUNER,

        /** Pilares, quatro em cada uma das camadas 1 e 2. */
        COLUMN,

        /** Berço central, nas camadas 1 e 2. */
        CRADLE,

        /**
         * Required empty cell. expected() returns it for every cell without a specific role, which
         * includes all of layers 3 and 4.
         */
        AIR,

        /**
         * Qualquer outro bloco.
         */
        OTHER
    }

    /** Direções do bloco, com o deslocamento unitário de cada uma. */
    public enum Face {
        /**
         * Offsets follow world axes: +X is EAST and +Z is SOUTH. corner() relies on this.
         */
        DOWN(0, -1, 0),
        UP(0, 1, 0),
        NORTH(0, 0, -1),
        SOUTH(0, 0, 1),
        WEST(-1, 0, 0),
        EAST(1, 0, 0);

        private final int dx;
        private final int dy;
        private final int dz;

        Face(final int dx, final int dy, final int dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        public int dx() {
            return dx;
        }

        public int dy() {
            return dy;
        }

        public int dz() {
            return dz;
        }
    }

    /**
     * Lê o papel do bloco numa posição do mundo.
     */
    @FunctionalInterface
    public interface Probe {
        Part at(int x, int y, int z);
    }

    /** Um membro verificado da estrutura, com a posição no mundo e o lado para o qual olha. */
    public record Member(int x, int y, int z, Part part, @Nullable String slot, @Nullable Face face, @Nullable String corner) {
    }

    /** As frentes horizontais que a estrutura pode ter, na ordem tentada. */
    public static final Face[] FRONTS = {Face.SOUTH, Face.WEST, Face.NORTH, Face.EAST};

    /*
      Grade local: ly é a altura (0 chão), lx a largura e lz a profundidade, todas de 0 a 4.
      Qualquer célula sem papel específico é ar obrigatório, fora da grade não existe exigência
     */

    private static final int LAST = SIZE - 1;
    /**
     * With SIZE 5 these are MID 2, LAST 4 and CELLS 125.
     */
    private static final int MID = SIZE / 2;
    private static final int CELLS = SIZE * SIZE * SIZE;

    /**
     * O papel que o bloco deve ter na posição local (lx, ly, lz).
     *
     * @param lx largura
     * @param ly altura
     * @param lz profundidade
     * @return o papel do bloco nessa célula
     */
    public static Part expected(final int lx, final int ly, final int lz) {
        // Layer 0 is a full 5x5 floor with the four roles on the edge midpoints. The core is on
        // the lz = LAST edge and the tuner on the lz = 0 edge.
        if (ly == 0) {
            if (lx == MID && lz == LAST)
                return Part.CORE;
            if (lx == LAST && lz == MID)
                return Part.ENERGY_PORT;
            if (lx == 0 && lz == MID)
                return Part.CRYSTAL_PORT;
            if (lx == MID && lz == 0)
                return Part.TUNER;

            return Part.CASING;
        }
        /* ly de 1 a 2: berço no centro e pilares nas diagonais ao redor dele. */
        if (ly <= MID) {
            if (lx == MID && lz == MID)
                return Part.CRADLE;
            // Columns sit at (1,1), (1,3), (3,1) and (3,3). With the cradle that makes 5 blocks in
            // each of layers 1 and 2.
            if ((lx == MID - 1 || lx == MID + 1) && (lz == MID - 1 || lz == MID + 1))
                return Part.COLUMN;
        }

        return Part.AIR;
    }

    /**
     * Rotaciona a horizontal da grade para a frente diferente de SOUTH, mantendo a original quando a frente é SOUTH
     *
     * @param front a frente do ressonador
     * @param dx a largura da grade
     * @param dz a profundidade da grade
     * @return a nova largura da grade
     */
    private static int rotateX(final Face front, final int dx, final int dz) {
        // Turns a local offset so that local +Z points toward front, and SOUTH is the identity.
        // EAST sends local +Z to world +X. UP and DOWN throw.
        return switch (front) {
            case SOUTH -> dx;
            case NORTH -> -dx;
            case EAST -> dz;
            case WEST -> -dz;

            default -> throw new IllegalArgumentException("frente vertical: " + front);
        };
    }

    /**
     * Rotaciona a horizontal da grade para a frente diferente de SOUTH, mantendo a original quando a frente é SOUTH
     *
     * @param front a frente do ressonador
     * @param dx a largura da grade
     * @param dz a profundidade da grade
     * @return a nova profundidade da grade
     */
    private static int rotateZ(final Face front, final int dx, final int dz) {
        // This must stay the partner of rotateX, or world positions and member faces disagree.
        return switch (front) {
            case SOUTH -> dz;
            case NORTH -> -dz;
            case WEST -> dx;
            case EAST -> -dx;

            default -> throw new IllegalArgumentException("frente vertical: " + front);
        };
    }

    /** Coordenada no mundo da célula (lx, ly, lz) com o núcleo ancorado em (cx, cy, cz). */
    public static int[] world(final Face front, final int cx, final int cy, final int cz, final int lx, final int ly, final int lz) {
        return new int[]{worldX(front, cx, lx, lz), cy + ly, worldZ(front, cz, lx, lz)};
    }

    private static int worldX(final Face front, final int cx, final int lx, final int lz) {
        // Anchors the core cell (MID, LAST) at cx: its rotated offset (0, MID) is subtracted back
        // out. For SOUTH, lx 0, lz 0 gives (cx - 2, cz - 4), so the grid lies behind the core.
        return cx - rotateX(front, 0, MID) + rotateX(front, lx - MID, lz - MID);
    }

    private static int worldZ(final Face front, final int cz, final int lx, final int lz) {
        return cz - rotateZ(front, 0, MID) + rotateZ(front, lx - MID, lz - MID);
    }

    /** Converte um lado local para o lado do mundo depois da rotação da frente. */
    public static Face toWorld(final Face front, final Face local) {
        // Vertical faces rotate to (0, 0), match no entry of FRONTS and throw.
        int dx = rotateX(front, local.dx(), local.dz());
        int dz = rotateZ(front, local.dx(), local.dz());
        for (final Face face : FRONTS) {
            if (face.dx() == dx && face.dz() == dz)
                return face;
        }
        throw new IllegalArgumentException("direção vertical: " + local);
    }

    /** Motivo pelo qual uma célula reprova a estrutura. */
    public enum Problem {
        /** Um bloco no lugar de outro. */
        WRONG_BLOCK,

        /** Ar obrigatório ocupado. */
        INTERIOR_NOT_EMPTY,

        /** Mais de um núcleo na estrutura. */
        EXTRA_CORE,

        /**
         * Falta porta de energia.
         */
        MISSING_ENERGY_PORT,

        /**
         * Falta porta de cristal.
         */
        MISSING_CRYSTAL_PORT,

        /**
         * A célula pertence à estrutura de outro núcleo.
         */
        SHARED_WALL
    }

    /** O veredito: a estrutura formada, ou o erro encontrado. */
    public sealed interface Result permits Formed, Broken {
    }

    /**
     * A estrutura formada: o canto mínimo da grade no mundo, a frente e os membros.
     */
    public record Formed(int minX, int minY, int minZ, Face front, List<Member> members) implements Result {
    }

    /** O erro com a localização do bloco que o gerou. */
    public record Broken(Problem problem, int x, int y, int z) implements Result {
    }

    /** Resultado de uma orientação: total de erros, o primeiro erro e a estrutura formada. */
    private record Box(int errors, Broken first, Formed formed) {
    }

    private ResonatorLayout() {
    }

    /**
     * Avalia a estrutura ao redor do núcleo, começando pela frente SOUTH.
     */
    public static Result check(final int cx, final int cy, final int cz, final Probe probe) {
        return check(cx, cy, cz, Face.SOUTH, probe);
    }

    /**
     * Avalia a melhor orientação começando pela frente conhecida do núcleo.
     * Uma orientação só substitui a melhor anterior se tiver menos erros.
     *
     * @param preferred frente tentada primeiro
     * @return a estrutura formada, ou o primeiro erro da orientação com menos erros
     */
    public static Result check(final int cx, final int cy, final int cz, final Face preferred, final Probe probe) {
        Broken best = null;
        int bestErrors = Integer.MAX_VALUE;
        // i = -1 tries preferred first. Ties keep the earlier orientation, so preferred wins equal
        // error counts. A vertical preferred throws in rotateX.
        for (int i = -1; i < FRONTS.length; i++) {
            Face front = i < 0 ? preferred : FRONTS[i];
            if (i >= 0 && front == preferred)
                continue;
            // The first call has no limit and at most 125 errors, so it never returns null. check
            // therefore never returns null. Later calls stop once they can't beat the best.
            Box box = evaluate(cx, cy, cz, front, probe, bestErrors);
            if (box == null)
                continue;
            if (box.errors() == 0)
                return box.formed();
            if (box.errors() < bestErrors) {
                bestErrors = box.errors();
                best = box.first();
            }
        }
        return best;
    }

    @Nullable
    private static Box evaluate(final int cx, final int cy, final int cz,
            final Face front, final Probe probe, final int limit) {
        // The probed parts are kept so formed() builds members without probing again.
        Part[] parts = new Part[CELLS];
        int errors = 0;
        Broken first = null;
        for (int lx = 0; lx < SIZE; lx++) {
            for (int ly = 0; ly < SIZE; ly++) {
                for (int lz = 0; lz < SIZE; lz++) {
                    int wx = worldX(front, cx, lx, lz), wy = cy + ly, wz = worldZ(front, cz, lx, lz);
                    final Part want = expected(lx, ly, lz);
                    final Part have = probe.at(wx, wy, wz);
                    // Index (lx * 5 + ly) * 5 + lz runs 0 to 124. formed() reads with the same
                    // formula.
                    parts[(lx * SIZE + ly) * SIZE + lz] = have;

                    // Only the anchor cell (MID, 0, LAST) maps to the core position, so any other
                    // CORE in the grid is flagged.
                    final Problem wrong = problem(want, have, wx == cx && wy == cy && wz == cz);
                    if (wrong == null)
                        continue;
                    errors++;
                    // Reaching the limit means this orientation can't have strictly fewer errors,
                    // so it is dropped.
                    if (errors >= limit)
                        return null;
                    if (first == null)
                        first = new Broken(wrong, wx, wy, wz);
                }
            }
        }
        if (errors > 0)
            return new Box(errors, first, null);
        return new Box(0, null, formed(cx, cy, cz, front, parts));
    }

    /** O problema (ou nulo com a célula correta) de um bloco no lugar do papel esperado. */
    @Nullable
    private static Problem problem(final Part want, final Part have, final boolean thisCore) {
        // A stray core is reported before the cell's role is checked, even where a port is wanted.
        if (have == Part.CORE && !thisCore)
            return Problem.EXTRA_CORE;

        return switch (want) {
            case ENERGY_PORT -> have == Part.ENERGY_PORT ? null : Problem.MISSING_ENERGY_PORT;
            case CRYSTAL_PORT -> have == Part.CRYSTAL_PORT ? null : Problem.MISSING_CRYSTAL_PORT;

            // a posição do painel de controle também aceita casing
            case TUNER -> have == Part.TUNER || have == Part.CASING ? null : Problem.WRONG_BLOCK;
            case AIR -> have == Part.AIR ? null : Problem.INTERIOR_NOT_EMPTY;
            default -> have == want ? null : Problem.WRONG_BLOCK;
        };
    }

    /** Monta a estrutura formada com todos os membros que não são ar. */
    private static Formed formed(final int cx, final int cy, final int cz, final Face front, final Part[] parts) {
        // 35 members: 25 floor cells plus the cradle and four columns in each of layers 1 and 2.
        List<Member> members = new ArrayList<>(35);
        // The minimum covers all 125 cells, air included, so this is the grid corner. minY is cy
        // because ly starts at 0.
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (int lx = 0; lx < SIZE; lx++) {
            for (int ly = 0; ly < SIZE; ly++) {
                for (int lz = 0; lz < SIZE; lz++) {
                    int wx = worldX(front, cx, lx, lz), wz = worldZ(front, cz, lx, lz);
                    minX = Math.min(minX, wx);
                    minZ = Math.min(minZ, wz);
                    var part = parts[(lx * SIZE + ly) * SIZE + lz];
                    if (part == Part.AIR)
                        continue;
                    members.add(member(front, wx, cy + ly, wz, lx, ly, lz, part));
                }
            }
        }
        return new Formed(minX, cy, minZ, front, members);
    }

    /**
     * Cria o membro da célula, com o lado local já rotacionado para o mundo.
     */
    private static Member member(final Face front, final int wx, final int wy, final int wz,
            final int lx, final int ly, final int lz, final Part part) {
        return switch (part) {
            // Layer 1 is lower and layer 2 is upper. The corner uses the rotated offset, so it
            // names a world compass corner.
            case COLUMN -> new Member(wx, wy, wz, part, ly == MID - 1 ? "lower" : "upper", null,
                    corner(rotateX(front, lx - MID, lz - MID), rotateZ(front, lx - MID, lz - MID)));
            case CRADLE -> new Member(wx, wy, wz, part, ly == MID - 1 ? "lower" : "upper", null, null);
            // The slot uses unrotated local coordinates, e.g. lx 0, lz 3 gives "p03".
            case CASING -> new Member(wx, wy, wz, part, "p" + lx + lz, front, null);
            // Ports face outward: local EAST for the energy port at lx LAST, local WEST for the
            // crystal port at lx 0, local NORTH for the tuner at lz 0.
            case ENERGY_PORT -> new Member(wx, wy, wz, part, null, toWorld(front, Face.EAST), null);
            case CRYSTAL_PORT -> new Member(wx, wy, wz, part, null, toWorld(front, Face.WEST), null);
            case TUNER -> new Member(wx, wy, wz, part, null, toWorld(front, Face.NORTH), null);
            case CORE -> new Member(wx, wy, wz, part, null, front, null);
            // This is not reached from formed(): AIR is skipped there and OTHER never passes
            // problem().
            default -> throw new IllegalStateException("peça fora da estrutura: " + part);
        };
    }

    private static String corner(final int dx, final int dz) {
        // dx > 0 is east and dz > 0 is south. Column offsets are ±1, never 0.
        if (dx > 0)
            return dz > 0 ? "se" : "ne";

        return dz > 0 ? "sw" : "nw";
    }
}
