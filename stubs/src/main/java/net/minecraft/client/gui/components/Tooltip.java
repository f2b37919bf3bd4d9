// Stand-in for Minecraft's Tooltip: a widget tooltip text, split into lines by the font.
package net.minecraft.client.gui.components;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;
    @Nullable
    private final Component narration;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message, @Nullable Component narration) {
        return new Tooltip(message, narration);
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public Component getMessage() {
        return message;
    }

    /**
     * Splits the message again on every call, while the game's Tooltip keeps the split lines and
     * redoes them only when the language changes.
     */
    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        return splitTooltip(minecraft, message);
    }

    public static List<FormattedCharSequence> splitTooltip(Minecraft minecraft, Component message) {
        return minecraft.font.split(message, 170);
    }
}
