package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * As mesas do FTB Teams nos testes. Cada teste abre o próprio time, põe e tira membros
 * dele, e na saída o desfaz de novo — um time vazando para o próximo teste faria a lista
 * mentir.
 */
final class TeamTestSupport {

    private TeamTestSupport() {}

    /** O gerenciador de times do FTB Teams está no ar. */
    static boolean managerLoaded() {
        // Lets the first test tell apart a mod that did not load from a manager that is not
        // running.
        return FTBTeamsAPI.api().isManagerLoaded();
    }

    /**
     * Abre um time de grupo de verdade, em nome do {@code owner}.
     */
    static UUID createParty(final ServerPlayer owner, final String name)
            throws CommandSyntaxException {
        // The owner joins the new party, which is why the tests expect at least one member.
        final Team team = FTBTeamsAPI.api().getManager()
                .createPartyTeam(owner, name, null, null);
        return team.getId();
    }

    /**
     * Coloca {@code player} no time, sem ninguém dando o comando.
     */
    static void join(final UUID team, final UUID player, final String name)
            throws CommandSyntaxException {
        ((PartyTeam) FTBTeamsAPI.api().getManager().getTeamByID(team).orElseThrow())
                .join(null, new GameProfile(player, name));
    }

    /** Tira {@code player} do time. */
    static void leave(final UUID team, final UUID player) throws CommandSyntaxException {
        ((PartyTeam) FTBTeamsAPI.api().getManager().getTeamByID(team).orElseThrow())
                .leave(player);
    }

    /** Desfaz o grupo à força, em nome do servidor. */
    static void disband(final MinecraftServer server, final UUID team)
            throws CommandSyntaxException {
        ((PartyTeam) FTBTeamsAPI.api().getManager().getTeamByID(team).orElseThrow())
                .forceDisband(server.createCommandSourceStack());
    }

    /**
     * O time pessoal que todo jogador ganha sozinho do FTB Teams.
     */
    static UUID personalTeam(final UUID player) {
        // orElseThrow: a player with no personal team known to the manager throws here.
        return FTBTeamsAPI.api().getManager().getPlayerTeamForPlayerID(player).orElseThrow().getId();
    }
}
