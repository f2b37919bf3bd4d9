/*
 * Lets TvEditOps work on TvPiece values through its Access interface by forwarding each geometry,
 * group and hidden read, and each box or group rewrite, straight to the piece's own accessors and
 * with* methods. It also builds new pieces: create picks a size and style per piece type from one
 * shared base style, and defaultSize builds such a piece and reads its size back.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.Optional;

/**
 * The adapter that hands {@link TvEditOps} the piece geometry it needs
 * without teaching it what a piece is, and the builder of fresh pieces in
 * their default style.
 */
final class TvPieceAccess implements TvEditOps.Access<TvPiece> {

    /**
     * The class holds no state, so this one shared instance serves every caller; the private
     * constructor keeps it the only one.
     */
    static final TvPieceAccess INSTANCE = new TvPieceAccess();

    private TvPieceAccess() {
    }

    @Override
    public int x(TvPiece piece) {
        return piece.x();
    }

    @Override
    public int y(TvPiece piece) {
        return piece.y();
    }

    @Override
    public int width(TvPiece piece) {
        return piece.width();
    }

    @Override
    public int height(TvPiece piece) {
        return piece.height();
    }

    @Override
    public int group(TvPiece piece) {
        return piece.group();
    }

    @Override
    public boolean hidden(TvPiece piece) {
        return piece.hidden();
    }

    @Override
    public boolean occupies(TvPiece piece) {
        // SHAPE is the only type reported as not occupying; every other piece type counts.
        return piece.type() != TvPieceType.SHAPE;
    }

    @Override
    public TvPiece withBox(TvPiece piece, int x, int y, int width, int height) {
        return piece.withBox(x, y, width, height);
    }

    @Override
    public TvPiece withGroup(TvPiece piece, int group) {
        return piece.withGroup(group);
    }

    /**
     * The size a fresh piece of {@code type} gets. Built from the defaults in
     * {@link #create} so the two can never disagree.
     */
    static int[] defaultSize(TvPieceType type) {
        // Only width and height are read from the sample, so the key passed here has no effect on
        // the result.
        TvPiece sample = create(type, "");
        return new int[]{sample.width(), sample.height()};
    }

    /** A fresh piece of {@code type} in its default style. */
    static TvPiece create(TvPieceType type, String translationKey) {
        // The base style every case starts from; the cases below derive variants with with*
        // copies, for example SHAPE adds a theme(2) background and radius 2, while BAR, GAUGE and
        // GRAPH recolor to theme(5).
        TvStyle text = new TvStyle(TvColor.theme(3), 0, 0, 0, 8, TvAlign.LEFT, true, "");
        // This switch expression names every type with no default, so adding a TvPieceType without
        // a case here stops compiling.
        return switch (type) {
            // Only TEXT receives the translation key. Every piece starts at origin 0,0 in group 0,
            // so defaultSize(TEXT) returns {48, 10}.
            case TEXT -> new TvPiece(type, 0, 0, 48, 10, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text.withText(translationKey));
            case VALUE -> new TvPiece(type, 0, 0, 40, 12, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text);
            case SHAPE -> new TvPiece(type, 0, 0, 40, 24, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text.withBackground(TvColor.theme(2)).withRadius(2));
            case ICON -> new TvPiece(type, 0, 0, 16, 16, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text);
            case BAR -> new TvPiece(type, 0, 0, 48, 4, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text.withColor(TvColor.theme(5)));
            case GAUGE -> new TvPiece(type, 0, 0, 32, 32, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text.withColor(TvColor.theme(5)));
            case GRAPH -> new TvPiece(type, 0, 0, 48, 20, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text.withColor(TvColor.theme(5)));
            case ARROW -> new TvPiece(type, 0, 0, 8, 10, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text);
            case IMAGE -> new TvPiece(type, 0, 0, 32, 32, 0, "",
                    Optional.empty(), TvFormat.DEFAULT, text.withAlign(TvAlign.CENTER));
        };
    }
}
