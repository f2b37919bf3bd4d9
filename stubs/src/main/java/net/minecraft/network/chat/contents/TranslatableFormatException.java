// Stand-in for Minecraft's TranslatableFormatException: a translation pattern could not be applied.
package net.minecraft.network.chat.contents;

public class TranslatableFormatException extends IllegalArgumentException {
    public TranslatableFormatException(TranslatableContents contents, String message) { super("Error parsing: " + contents + ": " + message); }
    public TranslatableFormatException(TranslatableContents contents, int index) { super("Invalid index " + index + " requested for " + contents); }
}
