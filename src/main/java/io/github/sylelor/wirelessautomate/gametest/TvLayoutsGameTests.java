/*
 * Runs in-game checks over every prebuilt TV layout kind, building pieces through one shared
 * helper for a fixed set of areas and sample data. Each test loops over kinds, areas or resource
 * types and calls helper.fail on any broken rule, reaching helper.succeed only after the loops
 * finish. The checks cover staying inside the area and under the caps, binding only when data is
 * given, rate units per resource type, surviving an NBT round trip, keeping pieces when clamped to
 * 1 × 1, and not stacking identical pieces.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLayouts;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvUnit;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Garante, em jogo, o que vale para os layouts prontos da TV:
 * cabem na área, respeitam os tetos, só ligam com dado, voltam iguais pelo NBT,
 * servem a 1 × 1 e, por tipo de recurso, mostram a vazão na unidade certa.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvLayoutsGameTests {
    /**
     * Caps checked against the assembled TvLayout: pieces against MAX_ELEMENTS and bindings
     * against MAX_BINDINGS.
     */
    private static final int MAX_ELEMENTS = 128;
    private static final int MAX_BINDINGS = 64;
    private static final List<ResourceType> TYPES =
            List.of(ResourceType.ITEM, ResourceType.FLUID, ResourceType.ENERGY, ResourceType.CHEMICAL);
    /**
     * Fixed network id, so every with-data build passes the same non-null network.
     */
    private static final UUID NETWORK = UUID.fromString("00000000-0000-0000-0000-0000000000aa");
    private static final TvLayouts.Storage STORAGE =
            new TvLayouts.Storage(GlobalPos.of(Level.OVERWORLD, new BlockPos(1, 2, 3)), ResourceType.ITEM);
    /**
     * Sizes run from 1 × 1 to 32 × 32 with several grow directions, so each check sees both tiny
     * and large screens; tests that pick one area use index 2 (3 × 2) or index 3 (4 × 3,
     * centered).
     */
    private static final TvArea[] AREAS = {
        TvArea.grown(1, 1, TvArea.Grow.UP_RIGHT),
        TvArea.grown(2, 2, TvArea.Grow.UP_RIGHT),
        TvArea.grown(3, 2, TvArea.Grow.UP_RIGHT),
        TvArea.grown(4, 3, TvArea.Grow.CENTER),
        TvArea.grown(32, 32, TvArea.Grow.UP_LEFT),
    };

    private TvLayoutsGameTests() {}

    /**
     * With withData false, both network and storage are passed as null, so the layout must be
     * built with no data source; the key -> key function hands keys through unchanged, and TYPES
     * is always passed.
     */
    private static List<TvPiece> build(TvLayouts.Kind kind, TvArea area, boolean withData) {
        return TvLayouts.build(
                kind,
                area,
                key -> key,
                withData ? NETWORK : null,
                withData ? STORAGE : null,
                TYPES);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutsProntosFicamDentroDaAreaEDosTetos(GameTestHelper helper) {
        for (TvLayouts.Kind kind : TvLayouts.Kind.values()) {
            for (TvArea area : AREAS) {
                List<TvPiece> pieces = build(kind, area, true);
                for (var piece : pieces) {
                    // A piece passes only with positive size and its far edge at most the area's
                    // pixel size; for example x = 10 with width 6 on a 16-pixel-wide area passes,
                    // since 10 + 6 = 16 ≤ 16.
                    boolean inside = piece.x() >= 0
                            && piece.y() >= 0
                            && piece.width() >= 1
                            && piece.height() >= 1
                            && piece.x() + piece.width() <= area.pixelWidth()
                            && piece.y() + piece.height() <= area.pixelHeight();
                    if (!inside) {
                        helper.fail(kind + " " + area + " fora da área: " + piece);
                    }
                }
                TvLayout layout = TvLayout.of(pieces);
                // Caps are checked on the result of TvLayout.of rather than on the raw list, so
                // its counting of bindings is what is limited.
                if (layout.pieces().size() > MAX_ELEMENTS || layout.bindings().size() > MAX_BINDINGS) {
                    helper.fail(kind + " " + area + " passa dos tetos");
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutsProntosSoLigamComDado(GameTestHelper helper) {
        for (TvLayouts.Kind kind : TvLayouts.Kind.values()) {
            for (var piece : build(kind, AREAS[2], false)) {
                // Clock bindings are exempt because a clock needs neither network nor storage; any
                // other binding present without data fails.
                boolean clock = piece.binding().map(b -> b.clock() != null).orElse(false);
                if (piece.binding().isPresent() && !clock) {
                    helper.fail(kind + " liga sem dado: " + piece);
                }
            }
        }

        // With data on the 3 × 2 area, ENERGY and STORAGE must each yield at least three bindings
        // and NETWORK at least one, while CLOCK must bind even when built without data.
        if (TvLayout.of(build(TvLayouts.Kind.ENERGY, AREAS[2], true)).bindings().size() < 3
                || TvLayout.of(build(TvLayouts.Kind.STORAGE, AREAS[2], true)).bindings().size() < 3
                || TvLayout.of(build(TvLayouts.Kind.NETWORK, AREAS[2], true)).bindings().isEmpty()
                || TvLayout.of(build(TvLayouts.Kind.CLOCK, AREAS[2], false)).bindings().isEmpty()) {
            helper.fail("com dado, as peças de valor deviam ter ligação");
        }
        helper.succeed();
    }

    /**
     * A vazão do armazenamento precisa sair, para cada tipo de recurso, por tick
     * ou por segundo conforme o tipo, e sem sufixo no formato.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutArmazenamentoMostraAVazaoNaUnidadeCerta(GameTestHelper helper) {
        for (ResourceType type : TYPES) {
            TvLayouts.Storage storage = new TvLayouts.Storage(STORAGE.pos(), type);
            List<TvPiece> pieces = TvLayouts.build(
                    TvLayouts.Kind.STORAGE, AREAS[3], key -> key, NETWORK, storage, TYPES);

            // The expected unit follows the resource type: a type whose ratePerTick() is true
            // expects TICK, any other expects SECOND.
            TvUnit expected = type.ratePerTick() ? TvUnit.TICK : TvUnit.SECOND;
            for (var piece : pieces) {
                // Only VALUE pieces whose binding is marked as a rate are checked, and their
                // format suffix must be empty.
                boolean rate = piece.type() == TvPieceType.VALUE
                        && piece.binding().map(TvBinding::rate).orElse(false);
                if (rate
                        && (piece.format().unit() != expected
                                || !piece.format().suffix().isEmpty())) {
                    helper.fail(type + ": vazão com unidade " + piece.format().unit()
                            + " e sufixo \"" + piece.format().suffix() + "\"");
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutsProntosVoltamIguaisPeloNbtEServemA1x1(GameTestHelper helper) {
        for (TvLayouts.Kind kind : TvLayouts.Kind.values()) {
            for (TvArea area : AREAS) {
                TvLayout layout = TvLayout.of(build(kind, area, true));
                // getOrThrow throws when encoding or parsing fails, so such a failure ends the
                // test through the exception rather than through helper.fail.
                Tag tag = TvLayout.CODEC
                        .encodeStart(NbtOps.INSTANCE, layout)
                        .getOrThrow();
                TvLayout back = TvLayout.CODEC
                        .parse(NbtOps.INSTANCE, tag)
                        .getOrThrow();
                // Only the piece lists are compared after the round trip; bindings are not
                // compared directly.
                if (!layout.pieces().equals(back.pieces())) {
                    helper.fail(kind + " " + area + " não volta igual pelo NBT");
                }
                // Clamping a layout to a single-cell area must keep every piece, so the piece
                // counts before and after clamping must match.
                if (area.cells() == 1
                        && layout.clampedTo(area).pieces().size() != layout.pieces().size()) {
                    helper.fail(kind + " perde peças ao caber em 1 × 1");
                }
            }
            for (TvArea area : AREAS) {
                List<TvPiece> pieces = build(kind, area, true);
                // Starting b at a + 1 checks each unordered pair exactly once and never compares a
                // piece with itself.
                for (int a = 0; a < pieces.size(); a++) {
                    for (int b = a + 1; b < pieces.size(); b++) {
                        var p = pieces.get(a);
                        var q = pieces.get(b);
                        // SHAPE pieces may overlap freely; any other two pieces of the same type
                        // with the same position and size count as a stacked duplicate.
                        if (p.type() == q.type()
                                && p.type() != TvPieceType.SHAPE
                                && p.x() == q.x()
                                && p.y() == q.y()
                                && p.width() == q.width()
                                && p.height() == q.height()) {
                            helper.fail(kind + " " + area + " duas peças iguais empilhadas: " + p);
                        }
                    }
                }
            }
        }
        // Reached only when no earlier check called helper.fail.
        helper.succeed();
    }

}
