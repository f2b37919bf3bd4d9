package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.menu.TabletAccess;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;
import io.github.sylelor.wirelessautomate.packet.TabletActionPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TvAccessActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvAccessPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.tv.TvAccessActions;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Portas, telas e tablets usando o {@code FTB Teams} de verdade: nada de fingir o resultado
 * da ponte.
 *
 * <p>Os testes começam no mundo vazio e se preparam sozinhos ({@link TeamTestSupport}).
 * Só andam com {@code -Dwirelessautomate.teamTests=true}; fora disso passam sem fazer nada.
 */
@GameTestHolder(TeamGameTests.NAMESPACE)
@PrefixGameTestTemplate(false)
public final class TeamGameTests {

    static final String NAMESPACE = "wirelessautomate_teams";

    /** Só com {@code -Dwirelessautomate.teamTests=true} as provas de times andam. */
    private static boolean enabled() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // Absent or any other value means every test below succeeds at once.
        return Boolean.getBoolean("wirelessautomate.teamTests");
    }

    /** A rede pendurada no {@code team}, criada por um gerente que não importa nestes testes. */
    private static WaNetwork networkWith(final UUID team) {
        // The manager is a fresh random UUID, so no test player is ever the manager. Only
        // membership in the team can grant access.
        return new WaNetwork(UUID.randomUUID(), "times", 0x336699, UUID.randomUUID()).withTeam(team);
    }

    /**
     * A base da bateria: o FTB Teams entrou na build e o gerenciador de times está no ar.
     * Tudo que vem abaixo depende de um dos dois.
     */
    @GameTest(template = "empty")
    public static void ftbTeamsIsLoaded(final GameTestHelper helper) {
        // Returning before any FTBTeamsAPI call keeps a run without the property from touching FTB
        // Teams at all.
        if (!enabled()) {
            helper.succeed();
            return;
        }
        helper.assertTrue(ModList.get().isLoaded("ftbteams"),
                "o FTB Teams não carregou na run de times");
        helper.assertTrue(TeamAccess.LOADED, "a ponte não viu o FTB Teams");
        helper.assertTrue(TeamTestSupport.managerLoaded(), "o gerenciador de times não carregou");
        helper.succeed();
    }

    /**
     * Na hora: entra no time, está lá; sai do time, caiu fora.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void teamMembersGetAccessLiveAndLoseItWhenTheyLeave(final GameTestHelper helper)
            throws Exception {
        if (!enabled()) { helper.succeed(); return; }
        final ServerPlayer owner = TestPlayers.inLevel(helper);
        final UUID team = TeamTestSupport.createParty(owner, "mineiros-teste");
        final ServerPlayer friendPlayer = TestPlayers.menuOpener(helper);
        final UUID friend = friendPlayer.getUUID();
        // Never joins the team, so it checks that a private network stays closed to outsiders.
        final UUID stranger = UUID.randomUUID();
        try {
            final WaNetwork network = networkWith(team);

            helper.assertTrue(network.canUse(owner.getUUID(), false),
                    "o dono do time não usa a rede do time");
            helper.assertTrue(network.canEdit(owner.getUUID(), false),
                    "o dono do time não edita a rede do time");
            // Team members use and edit but never manage; managing stays with the random manager
            // from networkWith.
            helper.assertFalse(network.canManage(owner.getUUID(), false),
                    "membro de time gerencia a rede");

            helper.assertFalse(network.canUse(friend, false),
                    "o amigo usa antes de entrar no time");
            // The same network object built before the join is checked again. Access must follow
            // live membership, not a copy taken when the network was made.
            TeamTestSupport.join(team, friend, friendPlayer.getGameProfile().getName());
            helper.assertTrue(network.canUse(friend, false),
                    "quem entrou no time não ganhou acesso");
            helper.assertFalse(network.canUse(stranger, false),
                    "um estranho ao time usa a rede privada");

            TeamTestSupport.leave(team, friend);
            helper.assertFalse(network.canUse(friend, false),
                    "quem saiu do time manteve o acesso");
            helper.succeed();
        } finally {
            // Sem isto um time ficaria vivo para o próximo cenário achá-lo na lista.
            if (TeamAccess.info(team) != null && !TeamAccess.info(team).gone()) {
                TeamTestSupport.disband(helper.getLevel().getServer(), team);
            }
        }
    }

    /**
     * Um time desfeito não dá acesso nenhum, e a informação avisa que ele sumiu.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void aDisbandedTeamGrantsNothingAndShowsAsGone(final GameTestHelper helper)
            throws Exception {
        if (!enabled()) { helper.succeed(); return; }
        final ServerPlayer owner = TestPlayers.inLevel(helper);
        final UUID team = TeamTestSupport.createParty(owner, "efemero-teste");
        final WaNetwork network = networkWith(team);

        helper.assertTrue(network.canUse(owner.getUUID(), false),
                "o dono do time não usa a rede do time");

        // Read before disbanding, so it shows the same info record flipping from alive to gone.
        final TeamAccess.TeamInfo before = TeamAccess.info(team);
        helper.assertTrue(before != null && !before.gone()
                        && before.members() >= 1 && before.name().equals("efemero-teste"),
                "informação do time viva");
        TeamTestSupport.disband(helper.getLevel().getServer(), team);

        helper.assertFalse(network.canUse(owner.getUUID(), false),
                "um time desfeito ainda dá acesso");
        final TeamAccess.TeamInfo after = TeamAccess.info(team);
        // info still answers for a disbanded team, with gone set and zero members, while teams()
        // below drops it.
        helper.assertTrue(after != null && after.gone() && after.members() == 0,
                "o time desfeito não aparece como removido");
        helper.assertTrue(TeamAccess.teams().stream().noneMatch(t -> t.id().equals(team)),
                "o time desfeito continua na lista");
        helper.succeed();
    }

    /** Um time de grupo aparece na lista; o time pessoal não, nem vale como time de rede. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void teamListHasPartyTeamsOnly(final GameTestHelper helper) throws Exception {
        if (!enabled()) { helper.succeed(); return; }
        final ServerPlayer owner = TestPlayers.inLevel(helper);
        final UUID team = TeamTestSupport.createParty(owner, "lista-teste");
        try {
            helper.assertTrue(TeamAccess.teams().stream()
                            .anyMatch(t -> t.id().equals(team) && !t.gone()),
                    "o time de grupo não está na lista");

            // Every player also has a personal team; it must be left out of the list and fail
            // isMember even for its own player.
            final UUID personal = TeamTestSupport.personalTeam(owner.getUUID());
            helper.assertTrue(TeamAccess.teams().stream().noneMatch(t -> t.id().equals(personal)),
                    "o time pessoal entrou na lista");
            helper.assertFalse(TeamAccess.isMember(personal, owner.getUUID()),
                    "o time pessoal valeu como time de rede");
            helper.succeed();
        } finally {
            // Unconditional here: nothing inside the try disbands the team.
            TeamTestSupport.disband(helper.getLevel().getServer(), team);
        }
    }

    // --- O tablet, do lado de quem gerencia ----------------------------------------------

    /** Um jogador com o tablet na mão e o {@code TabletMenu} aberto — como um clique de verdade. */
    private static ServerPlayer playerWithTablet(final GameTestHelper helper) {
        final ServerPlayer player = TestPlayers.menuOpener(helper);
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(new BlockPos(0, 1, 0)).above(2)));
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        // act always sends 321 as the container id, so this menu is opened with that same id.
        player.containerMenu = new TabletMenu(321, player.getInventory(), player);
        return player;
    }

    /** Uma ação do tablet, exatamente como chega do botão. */
    private static boolean act(final ServerPlayer player, final TabletMenu.Action action, final UUID network,
                               final UUID subject, final String text) {
        // A null subject becomes Optional.empty(), meaning the team is looked up from the text
        // instead of an id.
        return TabletPayloads.handleAction(player, new TabletActionPayload(
                321, action, Optional.of(network), Optional.ofNullable(subject), text, 0));
    }

    /**
     * O fluxo inteiro, do dono ao tablet: o nome resolve o time, ele entra na lista da rede
     * e vale na hora para o membro; depois de desfeito, ainda pode ser tirado da rede.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void theOwnerAddsATeamByIdOrByNameAndSeesItInTheList(final GameTestHelper helper)
            throws Exception {
        if (!enabled()) { helper.succeed(); return; }
        final ServerPlayer manager = playerWithTablet(helper);
        final ServerPlayer leader = TestPlayers.menuOpener(helper);
        final UUID team = TeamTestSupport.createParty(leader, "acao-teste");
        final NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        // Stored in the server's saved data, so the finally block has to remove it or later tests
        // would see it.
        final WaNetwork network = data.create(manager.getUUID(), "teste-times-acao");
        try {
            // O nome resolve o id do time sem diferenciar maiúsculas e com os espaços das
            // pontas ignorados; um pedaço do nome não resolve.
            helper.assertTrue(TabletAccess.resolveTeam(Optional.empty(), "  ACAO-teste ")
                            .equals(team),
                    "o nome do time não resolveu sem diferenciar maiúsculas");
            // A partial name returns null rather than a best guess.
            helper.assertTrue(TabletAccess.resolveTeam(Optional.empty(), "acao") == null,
                    "um pedaço do nome resolveu");

            helper.assertTrue(act(manager, TabletMenu.Action.NETWORK_TEAM_ADD, network.id(), null, "acao-teste"),
                    "adicionar o time pelo nome");
            // Adding the same team again, now by id, returns false and leaves a single entry.
            helper.assertFalse(act(manager, TabletMenu.Action.NETWORK_TEAM_ADD, network.id(), team, ""),
                    "adicionou o time de novo");
            // Equality with a one-element list proves there is exactly one entry, with no
            // duplicate.
            helper.assertTrue(data.network(network.id()).teams().equals(List.of(team)),
                    "o time não entrou");

            // E o acesso abre na hora.
            helper.assertTrue(data.network(network.id()).canUse(leader.getUUID(), false),
                    "o líder do time não ganhou acesso");

            // A lista de acesso viaja no snapshot do menu e o time aparece nela com o id e o
            // tamanho reais.
            ((TabletMenu) manager.containerMenu).setQuery(((TabletMenu) manager.containerMenu).query());
            ((TabletMenu) manager.containerMenu).pollSnapshot();
            final TabletSnapshot.NetworkView view = ((TabletMenu) manager.containerMenu).snapshot()
                    .network(network.id()).orElseThrow();
            helper.assertTrue(view.access().teams().size() == 1
                            && view.access().teams().get(0).id().equals(team)
                            && !view.access().teams().get(0).gone()
                            && view.access().teams().get(0).members() >= 1,
                    "o time não aparece na lista de acesso do dono");

            // A sugestão marca os times que já estão na rede.
            final var found = TabletAccess.suggestions(manager, NetworkSuggestPayload.Kind.TEAM, "acao", network.id());
            // Unlike resolveTeam, the suggestion search matches the partial "acao". taken is true
            // because the team is already on this network.
            helper.assertTrue(found != null && found.size() == 1 && found.get(0).id().equals(team)
                            && found.get(0).taken() && found.get(0).detail() >= 1,
                    "sugestão do time");

            // Um time desfeito deixa de dar acesso e ainda pode ser tirado da rede.
            TeamTestSupport.disband(helper.getLevel().getServer(), team);
            helper.assertFalse(data.network(network.id()).canUse(leader.getUUID(), false),
                    "um time desfeito ainda dá acesso");
            // Removal by id has to work even after the team is gone, or a disbanded team could
            // never be cleared from a network.
            helper.assertTrue(act(manager, TabletMenu.Action.NETWORK_TEAM_REMOVE, network.id(), team, ""),
                    "não tirou o time que já foi desfeito");
            helper.assertTrue(data.network(network.id()).teams().isEmpty(),
                    "o time desfeito ficou na rede");
            helper.succeed();
        } finally {
            // Put back the player's own inventory menu so the TabletMenu does not outlive the
            // test.
            manager.containerMenu = manager.inventoryMenu;
            data.remove(network.id());
            if (TeamAccess.info(team) != null && !TeamAccess.info(team).gone()) {
                TeamTestSupport.disband(helper.getLevel().getServer(), team);
            }
        }
    }

    // --- A Tela, para quem é do time -----------------------------------------------------

    /** Uma Tela virada para o norte, aberta pelo {@code owner} como um clique. */
    private static TvBlockEntity screenOpenedBy(final GameTestHelper helper,
                                                final TestPlayers.MenuPlayer owner) {
        // Position relative to the test structure; helper.absolutePos turns it into world
        // coordinates below.
        final BlockPos at = new BlockPos(1, 1, 1);
        // Um bloco de pedra atrás da Tela.
        helper.setBlock(at.south(), Blocks.STONE);
        helper.setBlock(at, ModBlocks.SIGNAL_SCREEN
                .get().defaultBlockState()
                .setValue(TvBlock.FACING,
                        Direction.NORTH));
        final TvBlockEntity tv =
                (TvBlockEntity) helper.getBlockEntity(at);
        // The owner is set before the click, so the menu opens for the owner.
        tv.setOwner(owner.getUUID());
        final BlockPos pos = helper.absolutePos(at);
        owner.setPos(Vec3.atCenterOf(pos));
        // The hit is on the north face, the front of the screen, as a real right-click would land.
        helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), owner,
                new BlockHitResult(Vec3.atCenterOf(pos),
                        Direction.NORTH, pos, false));
        return tv;
    }

    /**
     * A Tela confiada a um time: quem entra no grupo passa a editar, e quem sai perde —
     * sem ninguém mexer na lista da Tela.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void aTeamMemberEditsTheScreenAndLosesItWhenLeaving(final GameTestHelper helper)
            throws Exception {
        if (!enabled()) { helper.succeed(); return; }
        final TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        final TestPlayers.MenuPlayer leader = TestPlayers.menuOpener(helper);
        final TestPlayers.MenuPlayer friend = TestPlayers.menuOpener(helper);
        final UUID team = TeamTestSupport.createParty(leader, "tela-teste");
        try {
            final TvBlockEntity tv = screenOpenedBy(helper, owner);
            helper.assertTrue(owner.containerMenu instanceof TvMenu, "o dono não abriu a Tela");
            final TvMenu menu = (TvMenu) owner.containerMenu;

            // O time entra pelo nome, sem diferenciar maiúsculas.
            CustomPacketPayload reply =
                    TvAccessActions.handle(owner, new TvAccessActionPayload(menu.containerId,
                            TvAccessActionPayload.Action.ADD_TEAM, Optional.empty(), "TELA-teste"));
            helper.assertTrue(reply instanceof TvAccessPayload added
                            && added.notice().equals("team.added")
                            && added.access().teams().size() == 1
                            && added.access().teams().get(0).id().equals(team)
                            && added.access().teams().get(0).members() >= 1,
                    "o time não entrou pelo nome: " + reply);
            helper.assertTrue(tv.access().teams().equals(List.of(team)),
                    "o time não ficou na lista da Tela");

            // O líder edita, mas quem gerencia a lista continua sendo o dono.
            helper.assertTrue(tv.canEdit(leader), "o líder do time não edita a Tela");
            // Team members may edit, but only the owner manages the screen's access list.
            helper.assertFalse(tv.canManage(leader), "membro de time mexe na lista da Tela");
            helper.assertFalse(tv.canEdit(friend), "o amigo edita antes de entrar no time");

            TeamTestSupport.join(team, friend.getUUID(), friend.getGameProfile().getName());
            helper.assertTrue(tv.canEdit(friend), "quem entrou no time não edita a Tela");

            TeamTestSupport.leave(team, friend.getUUID());
            helper.assertFalse(tv.canEdit(friend),
                    "quem saiu do time continuou editando a Tela");

            // A busca pelo nome acha o time e o marca como já incluído.
            reply = TvAccessActions.handle(owner, new TvAccessActionPayload(menu.containerId,
                    TvAccessActionPayload.Action.SUGGEST_TEAM, Optional.empty(), "tela"));
            helper.assertTrue(reply instanceof NetworkSuggestionsPayload found && found.suggestions()
                            .stream().anyMatch(s -> s.id().equals(team) && s.taken()),
                    "a sugestão do time não veio marcada");
            helper.succeed();
        } finally {
            // Restores the inventory menu so the TvMenu does not stay open after the test.
            owner.containerMenu = owner.inventoryMenu;
            if (TeamAccess.info(team) != null && !TeamAccess.info(team).gone()) {
                TeamTestSupport.disband(helper.getLevel().getServer(), team);
            }
        }
    }

}
