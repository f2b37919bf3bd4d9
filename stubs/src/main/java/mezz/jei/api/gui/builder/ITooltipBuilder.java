// Stand-in for JEI's ITooltipBuilder: collects tooltip lines.
package mezz.jei.api.gui.builder;

import java.util.Collection;

import net.minecraft.network.chat.FormattedText;

public interface ITooltipBuilder {
    void add(FormattedText line);

    default void addAll(Collection<? extends FormattedText> lines) {
        lines.forEach(this::add);
    }
}
