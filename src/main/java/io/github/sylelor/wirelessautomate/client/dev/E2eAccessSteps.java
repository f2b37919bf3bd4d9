package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.compat.ftbteams.FtbTeamsDev;
import io.github.sylelor.wirelessautomate.network.TeamAccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * A seção de acesso do tablet, na partida real: os dois campos de sugestões
 * (jogador e time), o convite por lista, por nome e por time, o clique duplo
 * na remoção.
 *
 * <p>Tudo passa pela porta do jogo — digitar de verdade, o servidor
 * responder, a lista desenhar, as capturas. Os nomes de teste entram no cache
 * de jogadores do mundo, que persiste em disco.</p>
 */
final class E2eAccessSteps {

    private E2eAccessSteps() {
    }

    /**
     * Only "Bruno" and "Bruna" start with "Br", which is why typing "Br" expects exactly 2
     * suggestions.
     */
    private static final String[] NAMES = {"Ana", "Bruno", "Bruna"};
    private static final String TEAM = "E2E Mineiros";
    /** O tema antes da seção — o escuro não é o padrão, e não pode ser deixado escuro. */
    private static GuiTheme themeBefore = GuiTheme.LIGHT;

    private static int[] counts() throws DevEndToEnd.StepFailure {
        return E2eTabletSteps.tabletScreen().access().counts();
    }

    /** O cache de jogadores do mundo, lido do disco onde ele persiste. */
    private static boolean usercacheHas(String name) throws Exception {
        return E2eWorld.onServer(server -> {
            try {
                Path file = server.getFile("usercache.json");
                return Files.isRegularFile(file) && Files.readString(file).contains(name);
            } catch (IOException e) {
                return false;
            }
        });
    }

    static void accessSteps(List<DevEndToEnd.Step> list) {
        UUID playerId = Minecraft.getInstance().player.getUUID();

        list.add(E2eNetworkSectionSteps.chooseNetwork("acesso: "));

        list.add(new DevEndToEnd.Step("acesso: jogadores e time de teste",
                20000L, () -> E2eWorld.onServer(server -> {
                    for (String name : NAMES) {
                        server.getProfileCache().add(new com.mojang.authlib.GameProfile(
                                java.util.UUID.nameUUIDFromBytes(name.getBytes()), name));
                    }
                    if (TeamAccess.LOADED) {
                        FtbTeamsDev.createParty(server.getPlayerList().getPlayer(playerId), TEAM);
                    }
                    return null;
                }), () -> usercacheHas("Bruna"), () -> "o cache de jogadores não chegou ao disco"));

        list.add(new DevEndToEnd.Step("acesso: a seção aparece na rede privada",
                20000L, () -> {},
                () -> E2eTabletSteps.tabletScreen().access().shown(),
                () -> "a seção de acesso não está à vista"));

        // -- O campo de convidar. --------------------------------------------

        list.add(new DevEndToEnd.Step("acesso: clicar no campo de convidar",
                20000L, () -> {
                    int[] c = E2eTabletSteps.tabletScreen().access().fieldCenter(false);
                    E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
                }, () -> E2eTabletSteps.tabletScreen().access().suggestionCount(false) >= 3,
                () -> "sugestões " + E2eTabletSteps.tabletScreen().access().suggestionCount(false)));

        list.add(new DevEndToEnd.Step("acesso: digitar Br",
                20000L, () -> E2eUi.type("Br"),
                () -> E2eTabletSteps.tabletScreen().access().suggestionCount(false) == 2,
                () -> "sugestões " + E2eTabletSteps.tabletScreen().access().suggestionCount(false)));
        list.add(DevEndToEnd.capture("7s-tablet-acesso-sugestoes"));
        list.add(DevEndToEnd.clipCheck("Tablet: acesso com sugestões"));

        // A seta escolhe a primeira linha da lista e Enter convida quem ela mostra.
        list.add(new DevEndToEnd.Step("acesso: seta para baixo e Enter convidam",
                20000L, () -> {
                    // Down from no selection picks row 0 and Enter chooses it by uuid, so exactly
                    // one member is added, whichever of Bruno and Bruna comes first.
                    E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
                    E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
                }, () -> counts()[0] == 1, () -> "convidados " + counts()[0]));

        list.add(new DevEndToEnd.Step("acesso: o nome digitado também convida",
                20000L, () -> {
                    // Enter arrives before the 150 ms typing delay, so the list is still empty and
                    // the typed text is sent. The check expects the server to match "ana" to Ana.
                    E2eUi.type("ana");
                    E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
                }, () -> counts()[0] == 2, () -> "convidados " + counts()[0]));

        // -- O time, pelo campo de sugestões de time. ------------------------

        if (TeamAccess.LOADED) {
            list.add(new DevEndToEnd.Step("acesso: clicar no campo de time",
                    20000L, () -> {
                        int[] c = E2eTabletSteps.tabletScreen().access().fieldCenter(true);
                        E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
                    }, () -> E2eTabletSteps.tabletScreen().access().suggestionCount(true) >= 1,
                    () -> "sugestões de time " + E2eTabletSteps.tabletScreen().access().suggestionCount(true)));

            list.add(new DevEndToEnd.Step("acesso: o time entra pela lista",
                    20000L, () -> {
                        E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
                        E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
                    }, () -> counts()[1] == 1, () -> "times " + counts()[1]));
        }

        list.add(DevEndToEnd.capture("7s-tablet-acesso"));
        list.add(DevEndToEnd.clipCheck("Tablet: lista de acesso"));

        E2eVariants.escuro(list, () -> {
            list.add(new DevEndToEnd.Step("acesso: tema escuro",
                    20000L, () -> {
                        // The theme is read when the step runs, not when the list is built, so the
                        // step below restores what was really active.
                        themeBefore = GuiThemes.current();
                        GuiThemes.preview(GuiTheme.DARK);
                    }, () -> GuiThemes.current() == GuiTheme.DARK,
                    () -> "tema " + GuiThemes.current()));
            list.add(DevEndToEnd.capture("7s-tablet-acesso-escuro"));
            // O tema de VOLTA, para não deixar o escuro para as seções seguintes.
            list.add(new DevEndToEnd.Step("acesso: tema de volta",
                    20000L, () -> GuiThemes.preview(themeBefore),
                    () -> GuiThemes.current() == themeBefore,
                    () -> "tema " + GuiThemes.current()));
        });

        // -- Remoção: o ✕ pede um segundo clique. ----------------------------

        list.add(new DevEndToEnd.Step("acesso: o ✕ pede dois cliques",
                20000L, () -> {
                    int[] c = E2eTabletSteps.tabletScreen().access().removeCenter(false, 0);
                    // Both clicks land on the same ✕. The first only arms it and the second
                    // removes, leaving 1 of the 2 members.
                    E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
                    E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
                }, () -> counts()[0] == 1, () -> "convidados " + counts()[0]));

        // -- Limpeza: os convidados saem, a rede volta ao que era. ---------

        list.add(new DevEndToEnd.Step("acesso: a rede volta ao que era",
                20000L, () -> E2eWorld.onServer(server -> {
                    var data = io.github.sylelor.wirelessautomate.network.NetworkSavedData.get(server);
                    var network = data.network(E2eWorld.otherNetwork);
                    // The loop walks a copy, since network is replaced on every removal.
                    for (java.util.UUID id : java.util.List.copyOf(network.members())) {
                        network = network.withoutMember(id);
                    }
                    for (java.util.UUID id : java.util.List.copyOf(network.teams())) {
                        network = network.withoutTeam(id);
                    }
                    // All removals are written back at once.
                    data.update(network);
                    return null;
                }), () -> counts()[0] == 0 && counts()[1] == 0,
                () -> "acesso " + counts()[0] + "/" + counts()[1]));
    }
}
