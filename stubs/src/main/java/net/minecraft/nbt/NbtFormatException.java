// Stand-in for Minecraft's NbtFormatException: malformed binary NBT.
package net.minecraft.nbt;

public class NbtFormatException extends RuntimeException {
    public NbtFormatException(String message) { super(message); }
}
