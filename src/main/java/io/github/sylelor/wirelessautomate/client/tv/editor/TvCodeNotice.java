package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvCodes;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The one line of feedback the toolbar's code buttons show about what just ran: copied, invalid, too big, or a picture that had to be re-sent. It is plain shared state with its own clock:
 * {@link #SHOW_MS} for calm confirmations, {@link #ERROR_MS} for things worth reading.
 */
public final class TvCodeNotice {
    /** Calm confirmations: "copied", "pictures are being sent", "sent". */
    static final long SHOW_MS = 4_000L;
    /** Anything that wants the caller to do something or has failed: too big and so on. */
    static final long ERROR_MS = 8_000L;

    /** Why the message is there. */
    public enum Kind {
        COPIED("code.copied"),
        INVALID("code.invalid"),
        TOO_BIG("code.too_big"),
        LIBRARY_FULL("code.library_full"),
        MISSING_ART("code.missing_art"),
        BINDINGS_DROPPED("code.bindings_dropped"),
        PICTURE_SENDING("pictures.sending"),
        PICTURE_SENT("pictures.sent"),
        PICTURE_REFUSED("pictures.refused"),
        MISSING_PICTURE("code.image.missing"),
        PICTURES_BY_REFERENCE("code.pictures_by_reference"),
        NO_DIALOG("pictures.no_dialog"),
        FILE_FAILED("pictures.file_failed");

        /** The language entry that holds the message. */
        final String key;

        Kind(final String key) {
            this.key = key;
        }
    }

    @Nullable
    private static Kind kind;
    private static Component text = Component.empty();
    private static long shownAt;
    /** Bumped on every show, so a change of text is visible even when its size stays the same. */
    private static int version;

    private TvCodeNotice() {
    }

    /** {@code what}'s text is the language entry it {@link Kind#key names}. */
    static void show(final Kind what, final Object... args) {
        // This resolves to the private String overload, which is more specific, so it does not
        // call itself.
        show(what, what.key, args);
    }

    /** Shows a ready-made message under {@code what}. */
    static void show(final Kind what, final Component message) {
        kind = what;
        text = message;
        shownAt = System.currentTimeMillis();
        // Callers can compare this counter to spot a new message even when the text and its size
        // are unchanged.
        version++;
    }

    static void failed(final TvCodes.Read<?> read) {
        // The kind is always INVALID, so failures get the longer ERROR_MS clock; the read's own
        // error key is used when it has one, otherwise the generic invalid message.
        show(Kind.INVALID, read.error() == null ? Kind.INVALID.key : read.error(), read.args());
    }

    private static void show(final Kind what, final String key, final Object... args) {
        kind = what;
        text = TvEditorText.key(key, args);
        shownAt = System.currentTimeMillis();
        version++;
    }

    /** What is currently shown, or {@code null} once its clock has run out. */
    @Nullable
    public static Kind current() {
        // Expiry is lazy: the kind is cleared only when this is asked, and text stays behind.
        // Because the test is strictly greater, a quick notice is still shown at exactly 4,000 ms.
        if (kind != null && System.currentTimeMillis() - shownAt > (quick(kind) ? SHOW_MS : ERROR_MS)) {
            kind = null;
        }
        return kind;
    }

    /** A calm confirmation rather than something asking for the caller's attention. */
    private static boolean quick(final Kind what) {
        // Only these three kinds use SHOW_MS; every other kind, including any kind added later,
        // gets ERROR_MS.
        return what == Kind.COPIED || what == Kind.PICTURE_SENT || what == Kind.PICTURE_SENDING;
    }

    static Component text() {
        return text;
    }

    static int version() {
        return version;
    }
}
