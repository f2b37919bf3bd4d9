// Stand-in for NeoForge's LoadingValidationCallback: drops stale tickets when a level loads.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface LoadingValidationCallback {
    void validateTickets(ServerLevel level, TicketHelper ticketHelper);
}
