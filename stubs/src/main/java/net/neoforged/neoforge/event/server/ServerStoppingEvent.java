// Stand-in for NeoForge's ServerStoppingEvent: server lifecycle event posted by the stand-in host.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
