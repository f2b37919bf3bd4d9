// Stand-in for Minecraft's ComponentContents: the own text of a component (literal, translatable, ...).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return Optional.empty(); }
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
    default MutableComponent resolve(Object source, Object entity, int depth) { return MutableComponent.create(this); }
}
