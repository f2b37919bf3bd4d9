// Stand-in for Minecraft's VarLong: variable-length long encoding over a ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    private VarLong() { }
    public static int getByteSize(long v) { return FriendlyByteBuf.getVarLongSize(v); }
    public static long read(ByteBuf buf) { return FriendlyByteBuf.readVarLong(buf); }
    public static ByteBuf write(ByteBuf buf, long v) { return FriendlyByteBuf.writeVarLong(buf, v); }
}
