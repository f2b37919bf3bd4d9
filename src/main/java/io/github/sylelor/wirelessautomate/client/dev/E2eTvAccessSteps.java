/*
 * Adds the steps for the Access tab of the open TV screen. It first seeds a guest profile in the
 * server's player cache and, when TeamAccess.LOADED is set, creates a team for the player. It then
 * invites the guest by typing the name, optionally adds the team through its suggestion, and
 * confirms that the server-side TV entity holds one player. Finally it takes screenshots in both
 * themes, removes the guest with two clicks on ✕, resets the server list to EMPTY and returns to
 * the Size tab. The TV position comes from a supplier that is read when each server check runs.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.authlib.GameProfile;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.access.AccessPanel;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.compat.ftbteams.FtbTeamsDev;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.tv.TvAccess;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.lwjgl.glfw.GLFW;

final class E2eTvAccessSteps {
    private static final String GUEST = "Carla";

    private static final String TEAM = "E2E Telas";

    private E2eTvAccessSteps() {
    }


    /** O painel de acesso da Tela aberta; falha se ele não existir. */
    private static AccessPanel panel() throws DevEndToEnd.StepFailure {
        // Panel lookups throw StepFailure instead of returning null, so any step using them fails
        // with a clear message.
        AccessPanel panel = E2eTvSteps.screen().access();

        if (panel == null) {
            throw new DevEndToEnd.StepFailure("a aba Acesso não existe para o dono");
        }

        return panel;
    }

    /** As contagens do painel: convidados e times. */
    private static int[] counts() throws DevEndToEnd.StepFailure {
        // Index 0 counts guests and index 1 counts teams, as the checks below read them.
        return panel().counts();
    }

    /** Clica na Tela no ponto dado. */
    private static void clickAt(int[] point) throws DevEndToEnd.StepFailure {
        E2eUi.click(E2eTvSteps.screen(), point[0], point[1]);
    }

    /** Se o {@code usercache.json} do servidor já contém o nome. */
    private static boolean usercacheHas(String name) throws Exception {
        // The file is read on the server and searched as plain text. An I/O error counts as not
        // found, so the check keeps retrying until the step times out.
        return E2eWorld.onServer(server -> {
            try {
                Path file = server.getFile("usercache.json");

                return Files.isRegularFile(file) && Files.readString(file).contains(name);
            } catch (IOException e) {
                return false;
            }
        });
    }

    static void accessSteps(List<DevEndToEnd.Step> list, Supplier<BlockPos> tv) {
        UUID playerId = Minecraft.getInstance().player.getUUID();

        // Põe o convidado no cache de jogadores e, com times carregados, cria o time.
        list.add(new DevEndToEnd.Step("Tela acesso: um jogador e um time para convidar", 20_000, () -> E2eWorld.onServer(server -> {
            // nameUUIDFromBytes gives the same UUID for the same name on every run.
            server.getProfileCache().add(new GameProfile(UUID.nameUUIDFromBytes(GUEST.getBytes()), GUEST));

            if (TeamAccess.LOADED) {
                FtbTeamsDev.createParty(server.getPlayerList().getPlayer(playerId), TEAM);
            }

            return null;
        }), () -> usercacheHas(GUEST), () -> "o cache de jogadores não chegou ao disco"));

        list.add(E2eTvSteps.tab("Tela acesso: a aba Acesso", TvScreen.Tab.ACCESS));
        list.add(new DevEndToEnd.Step("Tela acesso: o painel à vista", 20_000, () -> {
        }, () -> panel().shown(),
                () -> "o painel de acesso não está à vista"));

        // O nome digitado e Enter convidam o jogador.
        list.add(new DevEndToEnd.Step("Tela acesso: o nome digitado convida", 20_000, () -> {
            clickAt(panel().fieldCenter(false));
            // The name is typed in lowercase while the cache holds it capitalized, so the invite
            // only succeeds if the lookup does not depend on case.
            E2eUi.type(GUEST.toLowerCase());
            E2eTvSteps.screen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        }, () -> counts()[0] == 1, () -> "convidados " + counts()[0]));

        // The team steps run only when TeamAccess.LOADED is set; otherwise the team count is never
        // checked.
        if (TeamAccess.LOADED) {
            // O campo de time sugere o time criado.
            list.add(new DevEndToEnd.Step("Tela acesso: clicar no campo de time", 20_000,
                    () -> clickAt(panel().fieldCenter(true)), () -> panel().suggestionCount(true) >= 1,
                    () -> "sugestões de time " + panel().suggestionCount(true)));
            list.add(new DevEndToEnd.Step("Tela acesso: o time entra pela lista", 20_000, () -> {
                // Seta para baixo escolhe a sugestão, Enter confirma.
                E2eTvSteps.screen().keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
                E2eTvSteps.screen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
            }, () -> counts()[1] == 1, () -> "times " + counts()[1]));
        }

        // O convite chega à lista do servidor.
        list.add(new DevEndToEnd.Step("Tela acesso: o convidado está na lista do servidor", 20_000, () -> {
        }, () -> E2eWorld.onServer(server -> server.overworld().getBlockEntity(tv.get())
                instanceof TvBlockEntity entity && entity.access().players().size() == 1),
                () -> "a lista da Tela no servidor"));

        // The screenshots are taken after the server check, so they show the invited guest in the
        // list.
        E2eTvSteps.shot(list, "tela-acesso");
        E2eVariants.escuro(list, () -> {
            list.add(E2eDarkSteps.themeClick("Tela acesso: escuro", GuiTheme.DARK));
            E2eTvSteps.shot(list, "tela-acesso-escuro");
            list.add(E2eDarkSteps.themeClick("Tela acesso: claro de novo", GuiTheme.LIGHT));
        });

        // O ✕ só remove no segundo clique.
        list.add(new DevEndToEnd.Step("Tela acesso: o ✕ pede dois cliques", 20_000, () -> {
            // Both clicks land on the ✕ of the first guest row within one action, so the check
            // only passes if the second click removes the guest.
            int[] at = panel().removeCenter(false, 0);

            clickAt(at);
            clickAt(at);
        }, () -> counts()[0] == 0,
                () -> "convidados " + counts()[0]));
        // The server list is set straight to EMPTY, which also clears any team added above, so
        // later steps start from an empty list.
        list.add(new DevEndToEnd.Step("Tela acesso: a lista volta vazia", 20_000, () -> E2eWorld.onServer(server -> {
            if (server.overworld().getBlockEntity(tv.get()) instanceof TvBlockEntity entity) {
                entity.setAccess(TvAccess.EMPTY);
            }

            return null;
        }), () -> E2eWorld.onServer(server -> server.overworld().getBlockEntity(tv.get())
                instanceof TvBlockEntity entity && entity.access().isEmpty()),
                () -> "a lista da Tela no servidor"));

        list.add(E2eTvSteps.tab("Tela acesso: de volta ao Tamanho", TvScreen.Tab.SIZE));
    }
}
