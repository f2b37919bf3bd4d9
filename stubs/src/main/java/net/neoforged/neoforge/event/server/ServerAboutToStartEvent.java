// Stand-in for NeoForge's ServerAboutToStartEvent: server lifecycle event posted by the stand-in host.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
