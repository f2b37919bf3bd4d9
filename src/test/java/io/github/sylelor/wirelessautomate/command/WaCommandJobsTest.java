/*
 * Drives the mod's /wa commands through the server's dispatcher as the host player. Each test
 * checks both the command's result and the world or saved network state that the command changed.
 * The result is 1 on success and 0 on refusal. Each test creates its own network under a name
 * ending in a random UUID, so its name cannot clash with networks saved by other runs. The run
 * helper clears and refills the shared LINES list, so after each call the list holds only that
 * command's messages.
 */
package io.github.sylelor.wirelessautomate.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.gametest.FaceNetworkGameTests;
import io.github.sylelor.wirelessautomate.gametest.ResonatorCoreGameTests;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J59, J60, J63: the {@code /wa face}, {@code /wa network invite|uninvite|team} and {@code /wa profile} commands. */
class WaCommandJobsTest {
    /**
     * Booted once for the class; every test shares its server, level and player.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    /**
     * Holds the messages of the last command run, and the profile test reads them after its run.
     */
    private static final List<Component> LINES = new ArrayList<>();

    static {
        // The test area stays loaded, as with /forceload: far from the player, chunks unload.
        HOST.level().setChunkForced(800 >> 4, 600 >> 4, true);
    }

    /** Runs the line as the player (an operator) and keeps what the command tells him; returns the command's result. */
    private static int run(String line) {
        LINES.clear();
        // Stands in for the player as output target so replies land in LINES. Accepting success
        // and failure catches either kind of reply, and not informing admins keeps the reply from
        // being echoed to operators.
        CommandSource sink = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { LINES.add(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // performPrefixedCommand accepts the leading slash that the test lines carry.
        return HOST.server().getCommands().performPrefixedCommand(HOST.player().createCommandSourceStack().withSource(sink), line);
    }

    /**
     * Reads the network back from saved data on each call, so assertions see what the command just
     * wrote.
     */
    private static WaNetwork network(UUID id) {
        return NetworkSavedData.get(HOST.server()).network(id);
    }

    @Test
    void j59_faceCommandSetsNetworkAndModeAndRefusesUnknownNetworks() {
        // Inside the forced chunk (800 >> 4 = 50, 600 >> 4 = 37), so the router stays loaded.
        BlockPos chest = new BlockPos(800, 1, 600);
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        HOST.place(chest.above(), ModBlocks.ROUTER.get());
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
        String name = "Face " + UUID.randomUUID();
        UUID net = NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), name).id();
        // Targets the router placed one block above the chest, at y = 2; each call appends a face
        // and an action.
        String at = "/wa face 800 2 600 item ";

        assertEquals(1, run(at + "north network " + name));
        assertEquals(net, router.faceNetwork(ResourceType.ITEM, Direction.NORTH));
        assertEquals(1, run(at + "north insert"));
        assertEquals(PortMode.INSERT, router.face(ResourceType.ITEM, Direction.NORTH).mode());
        // The name is well-formed but matches no network, so the result is 0 and the face keeps
        // the network set above.
        assertEquals(0, run(at + "north network Nowhere " + UUID.randomUUID()), "an unknown network is refused");
        assertEquals(net, router.faceNetwork(ResourceType.ITEM, Direction.NORTH), "and changes nothing");
        // One block east of the router, where nothing was placed.
        assertEquals(0, run("/wa face 801 2 600 item north insert"), "a block that is no router is refused");
        // "none" unbinds the face, so faceNetwork reads null afterwards.
        assertEquals(1, run(at + "north network none"));
        assertNull(router.faceNetwork(ResourceType.ITEM, Direction.NORTH));
        // Runs the matching in-game test on the host as a second check of the same command.
        assertTrue(HOST.gameTest(FaceNetworkGameTests.class, "faceCommandSetsNetwork").hasSucceeded());
    }

    @Test
    void j60_ownerInvitesAndUninvitesPlayersAndAddsTeams() throws Exception {
        // A random id that no real profile shares; the cache entry maps the name Guest to it.
        UUID guest = UUID.randomUUID();
        // A player who joined the server before: the server keeps him in usercache.json.
        Files.writeString(HOST.server().getFile("usercache.json"),
                "[{\"name\":\"Guest\",\"uuid\":\"" + guest + "\",\"expiresOn\":\"2099-01-01 00:00:00 +0000\"}]");
        // Cleared here and again in the finally block, so what it holds does not cross into or out
        // of this test.
        KnownPlayers.clear();
        String name = "Access " + UUID.randomUUID();
        UUID net = NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), name).id();
        // The finally deletes the written cache even when an assertion fails, so later tests start
        // without the Guest entry.
        try {
            invitesAndTeams(net, name, guest);
        } finally {
            Files.deleteIfExists(HOST.server().getFile("usercache.json"));
            KnownPlayers.clear();
        }
    }

    private static void invitesAndTeams(UUID net, String name, UUID guest) throws Exception {
        // Each network command ends with the network's name, which may contain spaces, as the
        // random names show.
        assertEquals(1, run("/wa network invite Guest " + name));
        assertEquals(List.of(guest), network(net).members());
        // Each refusal returns 0: a repeat invite, the network's owner (the host player), a name
        // absent from the cache, and a name matching no network.
        assertEquals(0, run("/wa network invite Guest " + name), "a member twice is refused");
        assertEquals(0, run("/wa network invite Player " + name), "the owner has access already");
        assertEquals(0, run("/wa network invite Nobody " + name), "an unknown player is refused");
        assertEquals(0, run("/wa network invite Guest Missing " + UUID.randomUUID()), "an unknown network is refused");
        assertEquals(1, run("/wa network uninvite Guest " + name));
        assertTrue(network(net).members().isEmpty());
        assertEquals(0, run("/wa network uninvite Guest " + name), "removing a non-member is refused");

        // Quoted so the three words parse as one team name; no such team exists yet, so this is
        // refused.
        assertEquals(0, run("/wa network team add \"No Such Team\" " + name));
        // A real party team owned by the host player; its id is what the network's team list must
        // hold.
        UUID team = FTBTeamsAPI.api().getManager().createPartyTeam(HOST.player(), "Crew", null, null).getId();
        try {
            assertEquals(1, run("/wa network team add Crew " + name));
            assertEquals(List.of(team), network(net).teams());
            assertEquals(1, run("/wa network team remove Crew " + name));
            assertTrue(network(net).teams().isEmpty());
        } finally {
            // Disbanded in the finally so the team does not outlive the test. The Consumer lambda
            // cannot throw a checked exception, so one from forceDisband is rethrown unchecked.
            FTBTeamsAPI.api().getManager().getTeamByID(team).ifPresent(t -> {
                try {
                    ((PartyTeam) t).forceDisband(HOST.server().createCommandSourceStack());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Test
    void j63_profilePrintsResonatorScreenAndEngineCosts() {
        FlowSampler flows = NetworkManager.get().flows();
        // watch returns whether the player was newly added. Only then is he unwatched afterwards,
        // so a watch set before the test is left in place.
        boolean watching = flows.watch(HOST.player().getUUID());
        try {
            assertEquals(1, run("/wa profile"));
        } finally {
            if (watching) flows.unwatch(HOST.player().getUUID());
        }
        // Keeps only the translatable lines, in order, and the profile's four keys must appear in
        // exactly this sequence.
        List<TranslatableContents> lines = LINES.stream().map(Component::getContents)
                .filter(TranslatableContents.class::isInstance).map(TranslatableContents.class::cast).toList();
        assertEquals(List.of("command.wirelessautomate.profile.resonator", "command.wirelessautomate.profile.tv",
                "command.wirelessautomate.profile.tv_art", "command.wirelessautomate.profile.engine"),
                lines.stream().map(TranslatableContents::getKey).toList());
        // The engine line's first argument is 1 because the player was watching the flows while
        // the command ran.
        assertEquals(1, lines.get(3).getArgs()[0], "the engine's line counts the player watching the flows");
        assertTrue(HOST.gameTest(ResonatorCoreGameTests.class, "perfilMostraORessonador").hasSucceeded());
    }
}
