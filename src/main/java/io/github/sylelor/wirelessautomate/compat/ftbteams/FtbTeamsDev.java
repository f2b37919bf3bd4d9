package io.github.sylelor.wirelessautomate.compat.ftbteams;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.server.level.ServerPlayer;

/** Auxiliar de teste: cria times (party) do FTB Teams diretamente. */
public final class FtbTeamsDev {

    private FtbTeamsDev() {}

    /**
     * Does nothing when the team manager is not loaded; a refusal from FTB Teams is only logged
     * and never reaches the caller.
     */
    public static void createParty(final ServerPlayer owner, final String name) {
        final var api = FTBTeamsAPI.api();
        if (!api.isManagerLoaded()) return;
        try {
            api.getManager().createPartyTeam(owner, name, null, null);
        } catch (final CommandSyntaxException e) {
            // Recusa do FTB Teams: só registra no log.
            WirelessAutomate.LOGGER.warn("E2E: o FTB Teams recusou o time {}: {}", name, e.getMessage());
        }
    }
}
