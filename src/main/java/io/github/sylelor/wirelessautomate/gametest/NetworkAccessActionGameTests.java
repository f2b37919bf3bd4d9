/*
 * Game tests that run inside the server and check two things: who may change a network's access
 * lists through the Tablet panel, and which suggestions the Tablet is sent. Each test creates a
 * network in the shared NetworkSavedData and gives players a Tablet through playerWithTablet. It
 * then either opens a TabletMenu with open and sends actions through act, or calls TabletAccess
 * directly. Results are checked against the saved member and team lists and against the snapshot
 * that fresh rebuilds. A finally block removes each created network and resets any menu the test
 * opened, so saved data does not carry over between tests.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TabletAccess;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;
import io.github.sylelor.wirelessautomate.packet.TabletActionPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Ações do quadro do Tablet sobre quem entra numa rede (convidar/remover) e o
 * envio das sugestões ao Tablet.
 *
 * <p>Conferem dentro do servidor no código uma rede, o menu aberto num jogador
 * de verdade, o pacote de ação e as listas salvas — e, dos dois lados, a regra
 * "quem pode gerenciar a rede".
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class NetworkAccessActionGameTests {

    /**
     * Container ids for the opened menus; a given player always gets the same number in open and
     * in act, and separate players may share one, as the stranger does with OWNER_MENU.
     */
    private static final int OWNER_MENU = 311;
    private static final int GUEST_MENU = 312;

    /** Um jogador em pé sobre o teste, com um Tablet no inventário. */
    private static ServerPlayer playerWithTablet(final GameTestHelper helper) {
        // The player is positioned and then given the item, so the returned player already holds
        // the Tablet before any menu is built from its inventory.
        final ServerPlayer player = TestPlayers.menuOpener(helper);
        // atCenterOf adds 0.5 on each axis, so the player stands at the centre of relative block
        // (0, 3, 0), two above (0, 1, 0) inside the test structure.
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(new BlockPos(0, 1, 0)).above(2)));
        // Slot 0 is the first hotbar slot; this overwrites whatever menuOpener left there.
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        return player;
    }

    /** Abre o menu do Tablet do jogador, como ao usar o item. */
    private static TabletMenu open(final ServerPlayer player, final int containerId) {
        // The menu is built from the player's own inventory and player, as using the item would
        // do, but no screen is opened.
        final TabletMenu menu = new TabletMenu(containerId, player.getInventory(), player);
        // Assigning containerMenu directly makes this the player's current container; close undoes
        // it.
        player.containerMenu = menu;
        return menu;
    }

    private static void close(final ServerPlayer player) {
        // inventoryMenu is the container a player has when no other menu is open, so this returns
        // the player to the idle state after a test.
        player.containerMenu = player.inventoryMenu;
    }

    /** Faz a ação como a confirmação de um botão do painel. */
    private static boolean act(
            final ServerPlayer player,
            final int container,
            final TabletMenu.Action action,
            final UUID network,
            final UUID other,
            final String text) {
        // Optional.of requires a non-null network id, and every caller passes one; a null other
        // becomes Optional.empty, which the team-by-name cases use. The boolean from handleAction
        // is read as "the action was accepted".
        return TabletPayloads.handleAction(
                player, new TabletActionPayload(container, action, Optional.of(network), Optional.ofNullable(other), text, 0));
    }

    /** Refaz e lê o quadro do Tablet, como a cada pedido de dados do Tablet. */
    private static TabletSnapshot fresh(final TabletMenu menu) {
        // Re-applying the current query unchanged makes the following poll rebuild the snapshot
        // from the saved data as it is now, so a read after an action sees the new lists.
        menu.setQuery(menu.query());
        menu.pollSnapshot();
        return menu.snapshot();
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void theOwnerInvitesAndRemovesGuests(final GameTestHelper helper) {
        // The friend has no Tablet and opens no menu; only the owner acts.
        final ServerPlayer owner = playerWithTablet(helper);
        final ServerPlayer friend = TestPlayers.menuOpener(helper);
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        // The network starts with the owner and an empty member list, so the equality checks below
        // can compare against exact lists.
        final WaNetwork network = data.create(owner.getUUID(), "teste-acesso-convite");

        try {
            open(owner, OWNER_MENU);

            helper.assertTrue(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), friend.getUUID(), ""),
                    "o dono não convidou um jogador online");
            // The check uses equals against a one-element list, so it also fails if the friend was
            // stored twice or anyone else was added.
            helper.assertTrue(data.network(network.id()).members().equals(List.of(friend.getUUID())), "convidado");

            // Three refusals follow: a repeat invite, the owner inviting themselves, and a random
            // UUID that no player on the server has.
            helper.assertFalse(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), friend.getUUID(), ""),
                    "convidou duas vezes");
            helper.assertFalse(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), owner.getUUID(), ""),
                    "convidou o próprio dono");
            helper.assertFalse(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), UUID.randomUUID(), ""),
                    "convidou um jogador que o servidor não conhece");

            // Removing a UUID that was never a member must report failure rather than succeed as a
            // no-op.
            helper.assertFalse(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_REMOVE, network.id(), UUID.randomUUID(), ""),
                    "tirou quem não era convidado");
            helper.assertTrue(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_REMOVE, network.id(), friend.getUUID(), ""),
                    "o dono não tirou o convidado");
            // After a successful removal the member list must be empty again, not just missing the
            // friend.
            helper.assertTrue(data.network(network.id()).members().isEmpty(), "o convidado ficou");
            helper.succeed();
        } finally {
            close(owner);
            data.remove(network.id());
        }
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void aGuestOrAStrangerCannotChangeAccess(final GameTestHelper helper) {
        final ServerPlayer owner = playerWithTablet(helper);
        final ServerPlayer guest = playerWithTablet(helper);
        final ServerPlayer stranger = playerWithTablet(helper);
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        // withMember returns the changed network, which only reaches the saved data through the
        // update call on the next line.
        final WaNetwork network = data.create(owner.getUUID(), "teste-acesso-quem").withMember(guest.getUUID());
        data.update(network);

        try {
            // The guest and the stranger each open their own Tablet menu, so any refusal comes
            // from the management rule and not from a missing menu.
            open(guest, GUEST_MENU);
            open(stranger, OWNER_MENU);

            helper.assertFalse(
                    act(guest, GUEST_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), stranger.getUUID(), ""),
                    "o convidado convidou alguém");
            // A guest cannot remove even themselves through the management action.
            helper.assertFalse(
                    act(guest, GUEST_MENU, TabletMenu.Action.NETWORK_MEMBER_REMOVE, network.id(), guest.getUUID(), ""),
                    "o convidado se tirou pela ação de gerência");
            helper.assertFalse(
                    act(stranger, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), stranger.getUUID(), ""),
                    "o estranho se convidou");
            // The team action is sent with no id and only a name, and it is still refused for a
            // non-manager.
            helper.assertFalse(
                    act(stranger, OWNER_MENU, TabletMenu.Action.NETWORK_TEAM_ADD, network.id(), null, "qualquer"),
                    "o estranho adicionou um time");

            // The saved list must still be exactly the guest after every refused attempt.
            helper.assertTrue(
                    data.network(network.id()).members().equals(List.of(guest.getUUID())), "a lista mudou por quem não gerencia");
            helper.succeed();
        } finally {
            close(guest);
            close(stranger);
            data.remove(network.id());
        }
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void onlyTheOwnerSeesTheAccessListAndTheGuestSeesTheNetwork(final GameTestHelper helper)
            throws Exception {
        final ServerPlayer owner = playerWithTablet(helper);
        final ServerPlayer guest = playerWithTablet(helper);
        final ServerPlayer stranger = playerWithTablet(helper);
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        final WaNetwork network = data.create(owner.getUUID(), "teste-acesso-snapshot").withMember(guest.getUUID());
        data.update(network);

        try {
            final TabletMenu ownerMenu = open(owner, OWNER_MENU);
            final TabletMenu guestMenu = open(guest, GUEST_MENU);
            final TabletMenu strangerMenu = open(stranger, GUEST_MENU + 1);

            // orElseThrow turns a missing network into an exception, which fails the test; this is
            // why the method declares throws Exception.
            final TabletSnapshot.NetworkView mine = fresh(ownerMenu).network(network.id()).orElseThrow();
            // The owner's view must be manageable and list exactly one guest, with that guest's id
            // and online flag set.
            helper.assertTrue(
                    mine.manageable()
                            && mine.access().guests().size() == 1
                            && mine.access().guests().get(0).id().equals(guest.getUUID())
                            && mine.access().guests().get(0).online(),
                    "o dono não vê o convidado online");

            // orElse(null) is used so that a missing network gives a clear assertion message
            // instead of an exception.
            final TabletSnapshot.NetworkView theirs = fresh(guestMenu).network(network.id()).orElse(null);
            helper.assertTrue(theirs != null, "o convidado não vê a rede dele no Tablet");
            // A guest sees the network but gets no access list and no right to manage it.
            helper.assertTrue(!theirs.manageable() && theirs.access().isEmpty(),
                    "o convidado recebeu a lista de acesso ou pode gerenciar");

            // The stranger's snapshot must not contain the network at all.
            helper.assertTrue(fresh(strangerMenu).network(network.id()).isEmpty(), "o estranho vê a rede privada");

            // a rede do dono passa igual pela ida e volta no codec do pacote
            final TabletSnapshot snapshot = fresh(ownerMenu);
            // The buffer is built over the level's registry access, which RegistryFriendlyByteBuf
            // carries for codecs that need registries.
            final RegistryFriendlyByteBuf buf =
                    new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
            TabletSnapshot.HEADER_CODEC.encode(buf, snapshot);
            // Decoding reads back from the same buffer that was just written, so one buffer holds
            // the whole round trip.
            final TabletSnapshot decoded = TabletSnapshot.HEADER_CODEC.decode(buf);
            // The decoded view is compared with mine, taken before the second fresh, so the round
            // trip must also reproduce what the earlier snapshot held.
            helper.assertTrue(
                    decoded.network(network.id()).orElseThrow().equals(mine),
                    "a rede mudou na ida e volta pelo pacote");

            helper.succeed();
        } finally {
            close(owner);
            close(guest);
            close(stranger);
            data.remove(network.id());
        }
    }

    /**
     * The test gets a batch of its own because MAX_MEMBERS_PER_NETWORK is a global setting and is
     * lowered here.
     */
    @GameTest(
            template = "empty",
            timeoutTicks = 300,
            batch = "wirelessautomate_config_access_actions")
    public static void theActionFollowsTheConfigLimit(final GameTestHelper helper) {
        final ServerPlayer owner = playerWithTablet(helper);
        final ServerPlayer one = TestPlayers.menuOpener(helper);
        final ServerPlayer two = TestPlayers.menuOpener(helper);
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        final WaNetwork network = data.create(owner.getUUID(), "teste-acesso-limite");
        // The previous limit is saved first so that the finally block can restore it even if an
        // assertion throws.
        final int before = Config.MAX_MEMBERS_PER_NETWORK.get();

        try {
            Config.MAX_MEMBERS_PER_NETWORK.set(1);
            open(owner, OWNER_MENU);

            // With the limit at 1, the first invite brings the count to 1 and is accepted; a
            // second would bring it to 2 and must be refused.
            helper.assertTrue(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), one.getUUID(), ""),
                    "o primeiro convidado foi recusado");
            helper.assertFalse(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_MEMBER_ADD, network.id(), two.getUUID(), ""),
                    "passou do limite de convidados");
            helper.succeed();
        } finally {
            // The limit is restored before the other cleanup steps, so a failure in them cannot
            // leave it at 1.
            Config.MAX_MEMBERS_PER_NETWORK.set(before);
            close(owner);
            data.remove(network.id());
        }
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void teamActionsAreRefusedWithoutTheTeamMod(final GameTestHelper helper) {
        final ServerPlayer owner = playerWithTablet(helper);
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        final WaNetwork network = data.create(owner.getUUID(), "teste-acesso-sem-ftb");

        try {
            open(owner, OWNER_MENU);

            // A team is refused both by id (a random UUID) and by name, and the saved team list
            // stays empty.
            helper.assertFalse(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_TEAM_ADD, network.id(), UUID.randomUUID(), ""),
                    "adicionou um time sem o FTB Teams");
            helper.assertFalse(
                    act(owner, OWNER_MENU, TabletMenu.Action.NETWORK_TEAM_ADD, network.id(), null, "Qualquer"),
                    "adicionou um time pelo nome sem o FTB Teams");
            helper.assertTrue(data.network(network.id()).teams().isEmpty(), "um time entrou sem o FTB Teams");
            helper.succeed();
        } finally {
            close(owner);
            data.remove(network.id());
        }
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void playerSuggestionsAreFilteredMarkedAndOnlyForTheManager(final GameTestHelper helper) {
        final ServerPlayer owner = playerWithTablet(helper);
        final ServerPlayer guest = playerWithTablet(helper);
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        final WaNetwork network = data.create(owner.getUUID(), "teste-acesso-sugestoes").withMember(guest.getUUID());
        data.update(network);

        try {
            // sem filtro: a lista tem limite e marca quem já está na rede
            final List<NetworkSuggestionsPayload.Suggestion> all =
                    TabletAccess.suggestions(owner, NetworkSuggestPayload.Kind.PLAYER, "", network.id());
            // A null list would mean the request was refused; the owner manages the network, so a
            // list is expected, capped at 8 rows.
            helper.assertTrue(all != null && all.size() <= 8, "sugestões sem limite");
            // Taken rows sort last, so with more than 8 known players the guest may be cut; shown, he
            // is marked taken and online.
            helper.assertTrue(
                    all.stream().noneMatch(s -> s.id().equals(guest.getUUID()) && (!s.taken() || s.detail() != 1)),
                    "o convidado não aparece marcado como já na rede e online");
            // The owner is never offered as someone to invite; if listed, the owner must be marked
            // taken.
            helper.assertTrue(
                    all.stream().noneMatch(s -> s.id().equals(owner.getUUID()) && !s.taken()),
                    "o dono aparece como alguém que dá para convidar");

            // com filtro: só vem quem corresponde ao texto
            final List<NetworkSuggestionsPayload.Suggestion> none =
                    TabletAccess.suggestions(owner, NetworkSuggestPayload.Kind.PLAYER, "zzz-ninguem-assim", network.id());
            // A filter that matches nothing gives an empty list, not null, so null stays reserved
            // for refusal.
            helper.assertTrue(none != null && none.isEmpty(), "texto sem resultado trouxe linhas");

            // quem não gerencia não recebe sugestão de uma rede que não é dele
            helper.assertTrue(
                    TabletAccess.suggestions(guest, NetworkSuggestPayload.Kind.PLAYER, "", network.id()) == null,
                    "o convidado recebeu sugestões de uma rede que ele não gerencia");

            // sem o mod do FTB Teams, não há times
            final List<NetworkSuggestionsPayload.Suggestion> teams =
                    TabletAccess.suggestions(owner, NetworkSuggestPayload.Kind.TEAM, "", network.id());
            // Without the team mod, a team request from the manager is still answered, but with no
            // rows.
            helper.assertTrue(teams != null && teams.isEmpty(), "times sem o FTB Teams");
            helper.succeed();
        } finally {
            data.remove(network.id());
        }
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void suggestionRequestsAreRateLimited(final GameTestHelper helper) {
        final ServerPlayer owner = playerWithTablet(helper);
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        final WaNetwork network = data.create(owner.getUUID(), "teste-acesso-ritmo");

        try {
            // Fifteen calls in a row from one player, with nothing between them.
            int answered = 0;
            for (int i = 0; i < 15; i++) {
                if (TabletAccess.suggestions(owner, NetworkSuggestPayload.Kind.PLAYER, "", network.id()) != null) {
                    answered++;
                }
            }
            // consultas seguidas: ao menos uma é respondida, mas não todas
            helper.assertTrue(
                    answered >= 1
                            && answered <= 11,
                    "as consultas não foram limitadas: respondeu " + answered);
            helper.succeed();
        } finally {
            data.remove(network.id());
        }
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void playersResolveByIdOrByNameOnlyWhenKnown(final GameTestHelper helper) {
        final ServerPlayer friend = TestPlayers.menuOpener(helper);
        final MinecraftServer server = helper.getLevel().getServer();

        // resolvePlayer returns the player's UUID, or null when the player is not known.
        helper.assertTrue(
                friend.getUUID().equals(TabletAccess.resolvePlayer(server, Optional.of(friend.getUUID()), "")),
                "um jogador online não resolveu pelo id");
        // A random UUID belongs to no player on the server, so it must not resolve.
        helper.assertTrue(
                TabletAccess.resolvePlayer(server, Optional.of(UUID.randomUUID()), "") == null,
                "um id desconhecido resolveu");

        // Spaces around the name still resolve, so the name text is matched after trimming.
        helper.assertTrue(
                TabletAccess.resolvePlayer(server, Optional.empty(), "  " + friend.getGameProfile().getName() + " ")
                        != null,
                "um jogador online não resolveu pelo nome");
        helper.assertTrue(
                TabletAccess.resolvePlayer(server, Optional.empty(), "zzz-ninguem-assim") == null,
                "um nome desconhecido resolveu");
        // Text made only of spaces, with no id, resolves to nothing.
        helper.assertTrue(TabletAccess.resolvePlayer(server, Optional.empty(), "   ") == null,
                "texto vazio resolveu");
        helper.succeed();
    }
}
