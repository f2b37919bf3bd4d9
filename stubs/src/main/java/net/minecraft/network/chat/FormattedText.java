// Stand-in for Minecraft's FormattedText: text pieces with styles that can be visited.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Unit;
import java.util.List;
import java.util.Optional;

/**
 * Visits text pieces in order and stops at the first consumer result that is present. of with a
 * style lays that style over the caller's through applyTo, and composite chains its parts the same
 * way.
 */
public interface FormattedText {
    Optional<Unit> STOP_ITERATION = Optional.of(Unit.INSTANCE);
    FormattedText EMPTY = new FormattedText() {
        public <T> Optional<T> visit(ContentConsumer<T> c) { return Optional.empty(); }
        public <T> Optional<T> visit(StyledContentConsumer<T> c, Style s) { return Optional.empty(); }
    };

    <T> Optional<T> visit(ContentConsumer<T> consumer);
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(s -> { b.append(s); return Optional.empty(); });
        return b.toString();
    }

    static FormattedText of(String text) {
        return new FormattedText() {
            public <T> Optional<T> visit(ContentConsumer<T> c) { return c.accept(text); }
            public <T> Optional<T> visit(StyledContentConsumer<T> c, Style s) { return c.accept(s, text); }
            public String toString() { return text; }
        };
    }
    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            public <T> Optional<T> visit(ContentConsumer<T> c) { return c.accept(text); }
            public <T> Optional<T> visit(StyledContentConsumer<T> c, Style s) { return c.accept(style.applyTo(s), text); }
            public String toString() { return text; }
        };
    }
    static FormattedText composite(FormattedText... parts) { return composite(List.of(parts)); }
    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            public <T> Optional<T> visit(ContentConsumer<T> c) {
                for (FormattedText p : parts) { Optional<T> r = p.visit(c); if (r.isPresent()) return r; }
                return Optional.empty();
            }
            public <T> Optional<T> visit(StyledContentConsumer<T> c, Style s) {
                for (FormattedText p : parts) { Optional<T> r = p.visit(c, s); if (r.isPresent()) return r; }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> { Optional<T> accept(String text); }
    interface StyledContentConsumer<T> { Optional<T> accept(Style style, String text); }
}
