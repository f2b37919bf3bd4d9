package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.packet.TvLayoutAckPayload;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvSavedLayouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** The open document in the tab: selection, gestures and every edit operation. */
final class TvEditorDoc {
    /**
     * All piece edits go through this one accessor, so copy, paste, move and grouping read and
     * rebuild pieces the same way.
     */
    private static final TvEditOps.Access<TvPiece> ACCESS = TvPieceAccess.INSTANCE;

    enum Failure { TOO_BIG, DENIED, THROTTLED, TIMEOUT, IMAGES_FULL, PICTURES_FULL }

    private final BlockPos pos;
    private final int maxImagePixels;
    private final TvEditorModel<TvLayout> model;
    private TvArea area;
    private int revision;
    private int artsVersion;
    private final TvPendingSave<TvLayout> pending = new TvPendingSave<>();
    private @Nullable Failure failure;
    private int failureVersion;
    private @Nullable TvLayout changedOnServer;

    private boolean grid = true;
    private String themeName = "";
    private int layoutKind;
    private String layoutName = "";

    TvEditorDoc(BlockPos pos, TvArea area, int maxImagePixels) {
        this.pos = pos;
        this.area = area;
        this.maxImagePixels = maxImagePixels;
        TvBlockEntity tv = this.tv();
        TvLayout start = tv == null ? TvLayout.EMPTY : tv.layout();
        if (tv != null) {
            this.area = tv.area();
            this.revision = tv.revision();
            this.artsVersion = tv.artsVersion();
        }
        this.model = new TvEditorModel<>(start);
    }

    private @Nullable TvBlockEntity tv() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(this.pos) instanceof TvBlockEntity tv ? tv : null;
    }

    /**
     * Per-frame sync with the block entity. A pending save is released once the
     * server's revision moves; a dirty draft that diverged from the server is
     * kept and flagged instead of rebased.
     */
    void tick() {
        // Runs before the block-entity lookup, so a timed-out save is reported even when the TV is
        // no longer loaded.
        if (this.pending.tick()) this.fail(Failure.TIMEOUT);
        TvBlockEntity tv = this.tv();
        if (tv == null) return;
        // Same revision means the layout itself did not move; only the artwork version can have
        // changed.
        if (tv.revision() == this.revision) {
            if (tv.artsVersion() != this.artsVersion) {
                this.artsVersion = tv.artsVersion();
                this.artsArrived(tv.layout());
            }
            return;
        }
        this.revision = tv.revision();
        this.artsVersion = tv.artsVersion();
        TvArea newArea = tv.area();
        TvLayout server = tv.layout();
        // Compare before overwriting the field; the clamp branch below depends on this flag.
        boolean areaChanged = !newArea.equals(this.area);
        this.area = newArea;
        if (this.pending.pending()) {
            // If nothing was edited since the send, adopt the server's layout as the draft.
            boolean unchanged = this.model.draft() == this.pending.release();
            // Rebase first so that adopting the server layout below leaves the draft clean.
            this.model.rebase(server);
            if (unchanged) this.model.adopt(server, this.model.selection().below(server.pieces().size()));
        } else if (server.equals(this.model.saved())) {
            // already in sync with the saved state
        } else if (!this.model.dirty()) {
            this.model.rebase(server);
            this.model.adopt(server, this.model.selection().below(server.pieces().size()));
        } else if (areaChanged && this.model.saved().clampedTo(newArea).equals(server)) {
            // Only the area changed: rebase and clamp the draft into the new area.
            this.model.rebase(server);
            TvLayout clamped = this.model.draft().clampedTo(newArea);
            // The equality check keeps a no-op clamp out of the undo history.
            if (!clamped.equals(this.model.draft())) this.model.edit(clamped, this.model.selection());
        } else {
            // The user resolves this through reload(); tick never overwrites the draft here.
            this.changedOnServer = server; // dirty + diverged: ASK, never rebase
        }
    }

    /** The artwork changed for a layout we are not editing: adopt it. */
    private void artsArrived(TvLayout server) {
        // Never replace the draft while a save is in flight, a conflict is waiting or there are
        // local edits.
        if (this.pending.pending() || this.changedOnServer != null || this.model.dirty()) return;
        this.model.rebase(server);
        this.model.adopt(server, this.model.selection().below(server.pieces().size()));
    }

    /** A remote change arrived while the draft is dirty. */
    boolean changedOnServer() { return this.changedOnServer != null; }

    void reload() {
        TvBlockEntity tv = this.tv();
        // If the block entity is gone, fall back to the layout kept from the conflict. If both are
        // null, nothing loads, but the conflict flag is still cleared.
        TvLayout layout = tv != null ? tv.layout() : this.changedOnServer;
        this.changedOnServer = null;
        if (layout != null) this.model.load(layout);
    }

    /** A save was sent: the current draft becomes the pending baseline. */
    void sent() {
        this.failure = null;
        // The baseline is the draft reference itself; tick compares it by identity when the echo
        // arrives.
        this.pending.begin(this.model.draft());
    }

    /** The server's verdict on a save. */
    void acked(TvLayoutAckPayload.Result result) {
        if (!this.pending.pending()) return; // no save in flight
        // A successful save keeps the pending state. tick releases it once the server's revision
        // moves.
        if (result == TvLayoutAckPayload.Result.SAVED) return; // release waits for the echo
        this.pending.release();
        switch (result) {
            case TOO_BIG -> this.fail(Failure.TOO_BIG);
            case DENIED -> this.fail(Failure.DENIED);
            case THROTTLED -> this.fail(Failure.THROTTLED);
            // Any other result releases the pending save without reporting a failure.
            default -> {
            }
        }
    }

    /**
     * Recording the model version lets the next local edit dismiss this failure.
     */
    void fail(Failure why) { this.failure = why; this.failureVersion = this.model.version(); }

    /** The current failure, dismissed by any local edit (version bump). */
    @Nullable Failure failure() {
        // Cleared lazily on read, so edits never have to reset the failure themselves.
        if (this.failure != null && this.failureVersion != this.model.version()) this.failure = null;
        return this.failure;
    }

    /** Marks the current draft as saved without waiting for the server. */
    void savedLocally() { this.model.rebase(this.model.draft()); }

    TvEditorModel<TvLayout> model() { return this.model; }

    TvLayout draft() { return this.model.draft(); }

    List<TvPiece> pieces() { return this.model.draft().pieces(); }

    TvSelection selection() { return this.model.selection(); }

    TvArea area() { return this.area; }

    BlockPos pos() { return this.pos; }

    int revision() { return this.revision; }

    void apply(TvEditOps.Edit<TvPiece> edit) { this.apply(edit.pieces(), edit.selection()); }

    void apply(List<TvPiece> pieces, TvSelection selection) { this.apply(pieces, selection, null); }

    void apply(List<TvPiece> pieces, TvSelection selection, @Nullable Object coalesceKey) {
        // Passing the current list unchanged hands the same draft reference to edit, which then
        // only updates the selection and records no history.
        TvLayout layout = pieces == this.pieces() ? this.model.draft() : this.model.draft().withPieces(pieces);
        this.model.edit(layout, selection, coalesceKey);
    }

    /** Starts a drag gesture in the history. */
    void beginGesture() { this.model.history().beginGesture(); }

    void endGesture() { this.model.history().endGesture(); }

    /** Applies a per-piece change to the selection as ONE history entry. */
    void changeSelected(UnaryOperator<TvPiece> change, Object coalesceKey) {
        List<TvPiece> pieces = this.pieces();
        TvSelection selection = this.selection();
        List<TvPiece> out = null;
        for (int k = 0; k < selection.size(); k++) {
            int i = selection.get(k);
            // Skips stale selection indices beyond the list.
            if (i >= pieces.size()) continue;
            TvPiece changed = change.apply(pieces.get(i));
            // Unchanged pieces cost nothing. If none change, no copy is made and no history entry
            // is recorded.
            if (changed.equals(pieces.get(i))) continue;
            // The list is copied once, on the first real change.
            if (out == null) out = new ArrayList<>(pieces);
            out.set(i, changed);
        }
        if (out != null) this.apply(out, selection, coalesceKey);
    }

    boolean hasSelection() { return !this.selection().isEmpty(); }

    boolean undo() { return this.model.undo(); }

    boolean redo() { return this.model.redo(); }

    void copy() {
        if (!this.hasSelection()) return;
        TvEditOps.Clip<TvPiece> clip = TvEditOps.copy(ACCESS, this.pieces(), this.selection());
        // The clipboard also carries the artwork the copied pieces use, so a paste can bring it
        // along.
        TvClipboard.put(clip, TvImageOps.artsOf(this.draft(), clip.pieces()));
    }

    void cut() {
        if (!this.hasSelection()) return;
        // Copy must come before remove, while the selection still points at the pieces.
        this.copy();
        this.remove();
    }

    void paste() {
        TvEditOps.Clip<TvPiece> clip = TvClipboard.get();
        // An empty or missing clipboard is a no-op.
        if (clip == null || clip.pieces().isEmpty()) return;
        TvEditOps.Edit<TvPiece> edit = TvEditOps.paste(ACCESS, this.pieces(), clip,
                this.area.pixelWidth(), this.area.pixelHeight());
        // The clipboard's arts are committed together with the pasted pieces.
        if (TvImageOps.commitWithArts(this, this.maxImagePixels, this.draft().withPieces(edit.pieces()),
                TvClipboard.arts(), edit.selection())) this.model.select(this.model.selection(), 0);
    }

    void selectAll() { this.model.select(TvSelection.range(0, this.pieces().size()), 0); }

    void nudge(int dx, int dy) {
        if (!this.hasSelection()) return;
        // The shared "nudge" key merges consecutive arrow moves into one undo entry; select()
        // breaks the chain.
        this.apply(TvEditOps.move(ACCESS, this.pieces(), this.selection(), dx, dy,
                this.area.pixelWidth(), this.area.pixelHeight()), this.selection(), "nudge");
    }

    void raise() { this.apply(TvEditOps.raise(ACCESS, this.pieces(), this.selection())); }

    void lower() { this.apply(TvEditOps.lower(ACCESS, this.pieces(), this.selection())); }

    /**
     * An index equal to the piece count means after the last piece, the front of the stack.
     */
    void toFront() { this.apply(TvEditOps.moveTo(ACCESS, this.pieces(), this.selection(), this.pieces().size())); }

    void toBack() { this.apply(TvEditOps.moveTo(ACCESS, this.pieces(), this.selection(), 0)); }

    /** Moves a block of pieces to sit before the given index. */
    void moveTo(TvSelection block, int before) {
        this.apply(TvEditOps.moveTo(ACCESS, this.pieces(), block, before));
    }

    void toggleHidden(int index) {
        List<TvPiece> pieces = new ArrayList<>(this.pieces());
        // The index must be within the piece list, or ArrayList.set throws.
        pieces.set(index, pieces.get(index).withHidden(!pieces.get(index).hidden()));
        this.apply(pieces, this.selection());
    }

    /** Hides the selected pieces (the canvas menu's Hide) as one history entry; the layers list shows them again. */
    void hideSelection() { this.changeSelected(piece -> piece.hidden() ? piece : piece.withHidden(true), "hide"); }

    boolean canGroup() { return this.selection().size() >= 2; }

    boolean canUngroup() { return TvEditOps.anyGrouped(ACCESS, this.pieces(), this.selection()); }

    /** Commits a whole new layout, keeping the selection within its pieces. */
    void applyLayout(TvLayout next) {
        // An identical layout commits nothing and adds no history entry.
        if (next.equals(this.draft())) return;
        TvImageOps.commitWithArts(this, this.maxImagePixels, next, List.of(),
                this.selection().below(next.pieces().size()));
    }

    /** A selection change from the UI. */
    void select(TvSelection selection, int focusGroup) {
        this.model.history().breakKey(); // a selection change ends any text coalescing
        this.model.select(selection, focusGroup);
    }

    void insert(TvPieceType type, String text) {
        this.apply(TvEditOps.insert(ACCESS, this.pieces(), TvPieceAccess.create(type, text),
                this.area.pixelWidth(), this.area.pixelHeight()));
        this.model.select(this.model.selection(), 0);
    }

    /** Drop-at placement: the piece lands centred on THIS pixel, clamped inside. */
    void insertAt(TvPieceType type, String text, int cx, int cy) {
        TvPiece piece = TvPieceAccess.create(type, text);
        // A piece larger than the area is shrunk to fit. Example: area 128 wide, piece 40 wide, cx
        // 10 gives x = max(0, min(88, -10)) = 0; cx 120 gives x = 88.
        int w = Math.min(piece.width(), this.area.pixelWidth());
        int h = Math.min(piece.height(), this.area.pixelHeight());
        int x = Math.max(0, Math.min(this.area.pixelWidth() - w, cx - w / 2));
        int y = Math.max(0, Math.min(this.area.pixelHeight() - h, cy - h / 2));
        List<TvPiece> out = new ArrayList<>(this.pieces());
        out.add(piece.withBox(x, y, w, h));
        // The new piece goes last, on top of the stack, and becomes the only selected piece.
        this.apply(new TvEditOps.Edit<>(out, TvSelection.of(out.size() - 1)));
        this.model.select(this.model.selection(), 0);
    }

    void group() {
        this.apply(TvEditOps.group(ACCESS, this.pieces(), this.selection()));
        this.model.select(this.model.selection(), 0);
    }

    void ungroup() {
        this.apply(TvEditOps.ungroup(ACCESS, this.pieces(), this.selection()));
        this.model.select(this.model.selection(), 0);
    }

    void duplicate() {
        this.apply(TvEditOps.duplicate(ACCESS, this.pieces(), this.selection(),
                this.area.pixelWidth(), this.area.pixelHeight()));
        this.model.select(this.model.selection(), 0);
    }

    void remove() {
        this.apply(TvEditOps.remove(this.pieces(), this.selection()));
        // The removed indices no longer exist, so the selection is cleared, not kept.
        this.model.select(TvSelection.EMPTY, 0);
    }

    String themeName() { return this.themeName; }

    void setThemeName(String name) { this.themeName = name; }

    boolean gridVisible() { return this.grid; }

    void setGrid(boolean visible) { this.grid = visible; }

    int layoutKind() { return this.layoutKind; }

    void layoutKind(int kind) { this.layoutKind = kind; }

    String layoutName() { return this.layoutName; }

    void layoutName(String name) { this.layoutName = name; }

    /** Replaces the whole document as ONE history entry. */
    void replace(TvLayout next, TvSelection selection) {
        this.model.edit(next, selection);
        this.model.select(this.model.selection(), 0);
    }

    /** Applies a whole-layout change as ONE history entry. A shared
     *  {@code coalesceKey} merges consecutive changes into a single entry. */
    void changeLayout(UnaryOperator<TvLayout> change, Object coalesceKey) {
        TvLayout now = this.model.draft();
        TvLayout next = change.apply(now);
        // An unchanged result records nothing, so a no-op change never breaks coalescing with an
        // entry.
        if (!next.equals(now)) this.model.edit(next, this.selection(), coalesceKey);
    }

    /** "Save as component": the selected pieces and their pictures. */
    TvComponent selectionAsComponent(String name) {
        List<TvPiece> parts = TvEditOps.copy(ACCESS, this.pieces(), this.selection()).pieces();
        return new TvComponent(name, parts, Optional.empty(),
                TvComponent.picturesOf(parts, Optional.empty(), this.draft().pictures()));
    }

    /** "Insert component": pasted as a fresh selection together with its pictures.
     *  A component made of loose pieces is inserted as one group. */
    void insertComponent(TvComponent component) {
        List<TvPiece> parts = new ArrayList<>(component.pieces());
        if (parts.isEmpty()) return;
        // A single piece, or pieces that already carry groups, are inserted as they are.
        if (parts.size() > 1 && parts.stream().allMatch(p -> p.group() == 0)) {
            parts.replaceAll(p -> p.withGroup(1)); // put loose pieces into one group
        }
        int[] b = TvEditOps.bounds(ACCESS, parts, TvSelection.range(0, parts.size()));
        TvEditOps.Edit<TvPiece> edit = TvEditOps.paste(ACCESS, this.pieces(),
                new TvEditOps.Clip<>(parts, 0, 0, b[2], b[3]),
                this.area.pixelWidth(), this.area.pixelHeight());
        // The pictures are merged before the commit, so pieces and pictures land in one history
        // entry.
        TvLayout next = TvSavedLayouts.withPictures(this.draft().withPieces(edit.pieces()), component.pictures());
        if (TvImageOps.commitWithArts(this, this.maxImagePixels, next, List.of(), edit.selection())) {
            this.model.select(this.model.selection(), 0);
        }
    }
}
