// Stand-in for Minecraft's ClientPacketListener: the client's connection, answering which payload channels the server accepts (the host registers them) and the enabled features.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
    private final Set<ResourceLocation> channels = new HashSet<>();
    private FeatureFlagSet enabledFeatures = FeatureFlagSet.of();
    private final Consumer<String> commandSink;

    /** The host passes where chat commands go (the server's command dispatcher). */
    public ClientPacketListener(Consumer<String> commandSink) {
        this.commandSink = commandSink;
    }

    /** Sends a command (without the leading slash) to the server. */
    public void sendCommand(String command) {
        commandSink.accept(command);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }

    public synchronized boolean hasChannel(ResourceLocation id) {
        return channels.contains(id);
    }

    /** Host: the server accepts payloads on this channel. */
    public synchronized void addChannel(ResourceLocation id) {
        channels.add(id);
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(FeatureFlagSet features) {
        enabledFeatures = features;
    }
}
