package io.github.sylelor.wirelessautomate.tv;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class TvAreaCheck {

    public enum Kind {
        NONE,
        /** Maior que o máximo ou inválida. */
        TOO_BIG,
        /** Alguma célula não está encostada em parede firme. */
        NO_WALL,
        /** Uma célula cairia dentro de um bloco ou fora da área carregada. */
        BLOCKED,
        /** A caixa invadiria o render de outra TV. */
        OVERLAP
    }

    /** Alcance base pra procurar outras TVs. */
    private static final double OTHERS_RANGE = 64;

    private TvAreaCheck() {}

    /** Confere tamanho, paredes, células livres e sobreposição com outras TVs. */
    public static Problem check(Level level, BlockPos pos, Direction facing, TvArea area,
            int maxWidth, int maxHeight, Iterable<TvBlockEntity> others) {
        if (!TvArea.fits(area.width(), area.height(), maxWidth, maxHeight)) {
            // TOO_BIG carries no position.
            return new Problem(Kind.TOO_BIG, null);
        }
        var right = TvBlock.rightOf(facing);
        var cell = new BlockPos.MutableBlockPos();
        var wall = new BlockPos.MutableBlockPos();
        for (int i = 0; i < area.cells(); ++i) {
            int col = area.rightOf(i);
            int row = area.upOf(i);
            // Offset 0,0 is the TV's own block, so it is not checked.
            if (col == 0 && row == 0) {
                continue;
            }
            cell.set(pos).move(right, col).move(Direction.UP, row);

            // Célula não carregada conta como bloqueada.
            if (!level.isLoaded(cell)) {
                return new Problem(Kind.BLOCKED, cell.immutable());
            }
            // O bloco atrás da célula precisa ter firme a face voltada pra ela.
            wall.set(cell).move(facing.getOpposite());
            // An unloaded wall block reports NO_WALL.
            if (!level.isLoaded(wall) || !level.getBlockState(wall).isFaceSturdy(level, wall, facing)) {
                return new Problem(Kind.NO_WALL, cell.immutable());
            }

            var state = level.getBlockState(cell);
            // Air and replaceable blocks are accepted.
            if (!state.isAir() && !state.canBeReplaced()) {
                return new Problem(Kind.BLOCKED, cell.immutable());
            }
        }

        var box = TvBlockEntity.box(pos, facing, area);
        // The range grows with the largest allowed side so larger boxes still get compared.
        // Example: max 16 gives 80 blocks, compared as 6400 against distSqr.
        double range = OTHERS_RANGE + Math.max(maxWidth, maxHeight);
        double rangeSq = range * range;
        for (var other : others) {
            // Skipping the TV at pos keeps a re-check of an existing TV from overlapping itself.
            if (other.getLevel() != level || other.getBlockPos().equals(pos)
                    || other.getBlockPos().distSqr(pos) > rangeSq) {
                continue;
            }
            if (box.intersects(other.renderBox())) {
                // Only the first overlap found is reported, in the iteration order of others.
                return new Problem(Kind.OVERLAP, other.getBlockPos());
            }
        }
        return Problem.NONE;
    }

    public record Problem(Kind kind, @Nullable BlockPos pos) {
        public static final Problem NONE = new Problem(Kind.NONE, null);

        public boolean ok() {
            return this.kind == Kind.NONE;
        }
    }
}
