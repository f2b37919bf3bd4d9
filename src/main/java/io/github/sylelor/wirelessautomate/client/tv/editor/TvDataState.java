package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvBinding;

import java.util.List;

import net.minecraft.core.GlobalPos;

import org.jetbrains.annotations.Nullable;

/**
 * What the editor's data tab remembers: the viewed source, the position being browsed, the position
 * last requested and the search text. {@link #reset} drops all of it at once.
 */
final class TvDataState {

    /**
     * Links are looked up by position by kindOf and typeOf.
     */
    private final List<TvMenu.LinkChoice> links;

    /**
     * Where the data tab points whenever no selected binding implies a source of its own.
     */
    @Nullable
    private TvBinding.Source viewed;
    /** The storage position being browsed, if any. */
    @Nullable private GlobalPos browse;
    /** The position a list has already been requested for. */
    @Nullable private GlobalPos requested;

    private String query = "";

    TvDataState(final List<TvMenu.LinkChoice> links) {
        this.links = links;
    }

    /** The data links the handler knows, so a picker can list them. */
    List<TvMenu.LinkChoice> links() { return links; }

    /**
     * The binding's source when there is a binding, otherwise the viewed source, defaulting to the network.
     *
     * @param shown the selected binding, or nothing
     */
    TvBinding.Source source(@Nullable final TvBinding shown) {
        // A selected binding's own source always wins over the viewed one.
        if (shown != null) return shown.source();
        return viewed == null ? TvBinding.Source.NETWORK : viewed;
    }

    /** @param source the source the data tab now points at */
    void view(final TvBinding.Source source) { viewed = source; }

    /** The storage position being browsed, if any. */
    @Nullable GlobalPos browse() { return browse; }

    /** @param pos the position to browse, or nothing */
    void browse(@Nullable final GlobalPos pos) { browse = pos; }

    /**
     * Records {@code pos} as requested, and tells whether it was not already.
     */
    boolean shouldRequest(final GlobalPos pos) {
        // The same position repeated returns false until another position or a reset. For example,
        // A, A, B, A gives true, false, true, true.
        if (pos.equals(requested)) return false;
        requested = pos;
        return true;
    }

    /** The text being typed into the search field. */
    String query() { return query; }

    /** @param text the search text as the field now holds it */
    void query(final String text) { query = text; }

    /**
     * Clears the search text, the viewed source and the browsed and requested positions.
     */
    void reset() {
        // A new session then starts from the network source with nothing requested.
        query = "";
        viewed = null;
        browse = null;
        requested = null;
    }

    /** What the data link at {@code pos} moves, or items when that link is not here. */
    ResourceType typeOf(final GlobalPos pos) {
        final StorageKind kind = kindOf(pos);
        // An unknown position falls back to items.
        return kind == null ? ResourceType.ITEM : kind.resource;
    }

    /**
     * The kind of the data link at {@code pos}, looked up in the known links.
     *
     * @param pos the position of the data link
     * @return the kind, or nothing when that position is not a data link held here
     */
    @Nullable
    StorageKind kindOf(final GlobalPos pos) {
        // A link is matched by position, then its kind string is matched against each kind's
        // serialized name. A string with no matching kind lets later links at the same position
        // still match.
        for (final TvMenu.LinkChoice link : links) if (link.pos().equals(pos))
            for (final StorageKind kind : StorageKind.values())
                if (kind.getSerializedName().equals(link.kind())) return kind;
        return null;
    }
}
