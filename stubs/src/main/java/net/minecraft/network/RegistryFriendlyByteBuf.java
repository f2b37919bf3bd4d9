// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf that also carries the registry access.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { super(source); this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess access) { return buf -> new RegistryFriendlyByteBuf(buf, access); }
}
