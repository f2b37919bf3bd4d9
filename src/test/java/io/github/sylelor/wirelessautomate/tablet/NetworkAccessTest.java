package io.github.sylelor.wirelessautomate.tablet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.gametest.NetworkAccessActionGameTests;
import io.github.sylelor.wirelessautomate.gametest.NetworkAccessGameTests;
import io.github.sylelor.wirelessautomate.gametest.TeamGameTests;
import io.github.sylelor.wirelessautomate.menu.TabletAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.gametest.framework.GameTestInfo;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class NetworkAccessTest {
    private static List<String> failures(Host host, Class<?> holder, String... methods) {
        List<String> failed = new ArrayList<>();
        for (String m : methods) {
            GameTestInfo info = host.gameTest(holder, m);
            if (!info.hasSucceeded()) {
                failed.add(m + ": " + info.getError());
            }
        }
        return failed;
    }

    /** J56: the owner invites and removes guests, others may not, guests use but do not manage, caps follow the config. */
    @Test
    void membersAreManagedByTheOwnerWithinTheLimits() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        List<String> failed = failures(host, NetworkAccessActionGameTests.class, "theOwnerInvitesAndRemovesGuests",
                "aGuestOrAStrangerCannotChangeAccess", "theActionFollowsTheConfigLimit");
        failed.addAll(failures(host, NetworkAccessGameTests.class, "guestUsesAndEditsButDoesNotManage",
                "memberAndTeamLimitsFollowTheConfig"));
        assertTrue(failed.isEmpty(), failed.toString());
    }

    /** J56: with FTB Teams, team members get access live and lose it on leaving; the owner adds a team by name. */
    @Test
    void ftbTeamsGrantAccessLive() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        System.setProperty("wirelessautomate.teamTests", "true");
        try {
            List<String> failed = failures(host, TeamGameTests.class, "ftbTeamsIsLoaded",
                    "teamMembersGetAccessLiveAndLoseItWhenTheyLeave", "aDisbandedTeamGrantsNothingAndShowsAsGone",
                    "theOwnerAddsATeamByIdOrByNameAndSeesItInTheList");
            assertTrue(failed.isEmpty(), failed.toString());
        } finally {
            System.clearProperty("wirelessautomate.teamTests");
        }
    }

    /** J56: a player who once joined (the server's usercache.json) is offered by name when he is offline. */
    @Test
    void anOfflinePlayerFromTheUserCacheIsSuggested() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        GameProfile quiteria = new GameProfile(UUID.nameUUIDFromBytes("Quiteria".getBytes()), "Quiteria");
        host.server().getProfileCache().add(quiteria);
        // The mod rereads the file every 600 ticks.
        for (int t = 0; t < 700 && TabletAccess.players(host.server(), id -> false, "Quiteria").isEmpty(); t++) {
            host.tick();
        }
        assertEquals(List.of(quiteria.getId()),
                TabletAccess.players(host.server(), id -> false, "Quiteria").stream().map(s -> s.id()).toList());
    }
}
