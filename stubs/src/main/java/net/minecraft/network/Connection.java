// Stand-in for Minecraft's Connection: one end of a network connection (a Netty handler); sent packets go to the outbound sink the host attaches.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private PacketListener packetListener;
    private Consumer<Packet<?>> outbound = p -> { };
    private Channel channel;
    private boolean connected = true;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    @Override public void channelActive(ChannelHandlerContext ctx) throws Exception { super.channelActive(ctx); channel = ctx.channel(); }
    @Override protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) { if (packetListener != null) handle(packet, packetListener); }
    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handle(Packet<T> packet, PacketListener listener) { packet.handle((T) listener); }

    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }
    public Channel channel() { return channel; }
    public void setListener(PacketListener listener) { this.packetListener = listener; }
    public PacketListener getPacketListener() { return packetListener; }
    /** Where sent packets are delivered (set by whoever plays the other end). */
    public void setOutbound(Consumer<Packet<?>> outbound) { this.outbound = outbound; }
    /**
     * Hands the packet straight to the outbound consumer; Minecraft writes it to the Netty
     * channel.
     */
    public void send(Packet<?> packet) { if (connected) outbound.accept(packet); }
    public boolean isConnected() { return connected; }
    /**
     * Fixed true here; Minecraft answers true only for a local channel.
     */
    public boolean isMemoryConnection() { return true; }
    public void disconnect(net.minecraft.network.chat.Component reason) {
        if (!connected) return;
        connected = false;
        // Calls onDisconnect at once; Minecraft closes the channel and notifies the listener
        // later, from tick.
        if (packetListener != null) packetListener.onDisconnect(reason);
    }
    public void tick() { }
}
