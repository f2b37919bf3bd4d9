// Stand-in for Minecraft's VarInt: variable-length int encoding over a ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    private VarInt() { }
    public static int getByteSize(int v) { return FriendlyByteBuf.getVarIntSize(v); }
    public static int read(ByteBuf buf) { return FriendlyByteBuf.readVarInt(buf); }
    public static ByteBuf write(ByteBuf buf, int v) { return FriendlyByteBuf.writeVarInt(buf, v); }
}
