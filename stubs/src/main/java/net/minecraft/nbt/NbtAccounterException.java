// Stand-in for Minecraft's NbtAccounterException: a binary NBT read went over its size or depth limit.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) { super(message); }
}
