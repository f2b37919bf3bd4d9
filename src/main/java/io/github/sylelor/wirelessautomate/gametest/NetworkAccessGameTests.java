/*
 * Game tests for the access rules of WaNetwork and the server code that enforces them. The
 * pure-value tests build networks directly and check use, edit and manage for the owner, a guest,
 * a stranger and the superuser flag. They also check the immutable with/without copies and the NBT
 * save and load. The other tests work on the shared NetworkSavedData of the running server, so
 * every network they create gets a random id and is removed when the test ends. The limit test
 * changes two global Config values and always restores them, and it runs in a separate batch.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.preset.PresetPaste;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes da rede com convidados e por equipe. Os invariantes da
 * {@link WaNetwork} e a ida e volta do NBT. O limite vem da config de
 * operador, e o teste muda o valor e o desfaz.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class NetworkAccessGameTests {

    /**
     * These ids are random on each run. The pure-value tests only compare them with the owner and
     * the member list of networks built here, so they never match a real player.
     */
    private static final UUID OWNER = UUID.randomUUID();
    private static final UUID GUEST = UUID.randomUUID();
    private static final UUID STRANGER = UUID.randomUUID();

    /**
     * The network is not made public. OWNER owns it and GUEST is its only member, so a stranger
     * reaches it only through the superuser flag.
     */
    private static WaNetwork privateWithGuest() {
        return new WaNetwork(UUID.randomUUID(), "acesso", 0x336699, OWNER).withMember(GUEST);
    }

    /** Convidado usa e edita, e nao gerencia. Estranho nao faz nada. */
    @GameTest(template = "empty")
    public static void guestUsesAndEditsButDoesNotManage(GameTestHelper helper) {
        WaNetwork network = privateWithGuest();

        // The guest gets use and edit, but manage stays with the owner.
        helper.assertTrue(network.canUse(GUEST, false), "o convidado n\u00e3o usa");
        helper.assertTrue(network.canEdit(GUEST, false), "o convidado n\u00e3o edita");
        helper.assertFalse(network.canManage(GUEST, false), "o convidado gerencia");

        // The network is private, so an id that is neither the owner nor a member gets no
        // permission at all.
        helper.assertFalse(network.canUse(STRANGER, false), "o estranho usa a rede privada");
        helper.assertFalse(network.canEdit(STRANGER, false), "o estranho edita");
        helper.assertFalse(network.canManage(STRANGER, false), "o estranho gerencia");

        // The loop runs the same three checks twice. The first pass uses the owner without the
        // flag, and the second uses the stranger with superuser set. This shows that the flag
        // alone grants every permission.
        for (boolean superuser : new boolean[] {false, true}) {
            helper.assertTrue(network.canManage(superuser ? STRANGER : OWNER, superuser),
                    "gerenciar: dono ou operador");
            helper.assertTrue(network.canEdit(superuser ? STRANGER : OWNER, superuser),
                    "editar: dono ou operador");
            helper.assertTrue(network.canUse(superuser ? STRANGER : OWNER, superuser),
                    "usar: dono ou operador");
        }

        helper.succeed();
    }

    /** Rede publica: qualquer um usa, e o estranho nao edita nem gerencia. */
    @GameTest(template = "empty")
    public static void publicNetworkIsUsedButNotEditedByAStranger(GameTestHelper helper) {
        // This network is the same but public. Only use opens to strangers.
        WaNetwork network = new WaNetwork(UUID.randomUUID(), "aberta", 0x336699, OWNER)
                .withPublic(true);

        helper.assertTrue(network.canUse(STRANGER, false), "o estranho n\u00e3o usa a rede p\u00fablica");
        helper.assertFalse(network.canEdit(STRANGER, false), "o estranho edita a rede p\u00fablica");
        helper.assertFalse(network.canManage(STRANGER, false), "o estranho gerencia a rede p\u00fablica");

        helper.succeed();
    }

    /**
     * Convidar quem ja e convidado e tirar quem nao e nao troca a rede, e
     * cada "with" mexe so no campo dele.
     */
    @GameTest(template = "empty")
    public static void withMethodsAreIdempotentAndKeepTheRest(GameTestHelper helper) {
        // Every field is set first, so the checks after withTeam can see whether the copy dropped
        // any of them.
        WaNetwork network = privateWithGuest()
                .withPublic(true)
                .withName("novo")
                .withColor(0x123456);
        UUID team = UUID.randomUUID();

        // These checks use reference equality. A with/without call that changes nothing must
        // return the same instance, not an equal copy.
        helper.assertTrue(network.withMember(GUEST) == network, "convidar de novo trocou a rede");
        helper.assertTrue(network.withoutMember(STRANGER) == network,
                "tirar um desconhecido trocou a rede");

        WaNetwork withTeam = network.withTeam(team);
        helper.assertTrue(withTeam.withTeam(team) == withTeam, "adicionar o time de novo trocou a rede");
        // The members of network are just [GUEST], so the team copy must carry that list and the
        // three changed fields.
        helper.assertTrue(withTeam.members().equals(network.members())
                        && withTeam.isPublic()
                        && withTeam.name().equals("novo")
                        && withTeam.color() == 0x123456,
                "o with perdeu um campo");

        // Removing the only guest and the only team must leave both lists empty. This proves that
        // each without call really removes.
        WaNetwork cleaned = withTeam.withoutMember(GUEST).withoutTeam(team);
        helper.assertTrue(cleaned.members().isEmpty() && cleaned.teams().isEmpty(),
                "n\u00e3o tirou da lista");

        helper.succeed();
    }

    /** Convidados e times sobrevivem a ida e volta do NBT. */
    @GameTest(template = "empty")
    public static void accessSurvivesTheNbtRoundTrip(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        // The members are added in the order GUEST, STRANGER, and the check below expects that
        // order after loading.
        WaNetwork network = privateWithGuest().withMember(STRANGER).withTeam(team);
        WaNetwork loaded = WaNetwork.load(network.save());

        helper.assertTrue(loaded.equals(network), "a rede mudou ao salvar e carregar");
        helper.assertTrue(loaded.members().equals(List.of(GUEST, STRANGER)), "ordem dos convidados");
        helper.assertTrue(loaded.teams().equals(List.of(team)), "times");

        // A network with no guests or teams writes neither key. Loading a tag without them must
        // still give empty lists.
        CompoundTag empty = new WaNetwork(UUID.randomUUID(), "vazia", 1, OWNER).save();
        helper.assertFalse(empty.contains("members"), "gravou convidados vazios");
        helper.assertFalse(empty.contains("teams"), "gravou times vazios");
        helper.assertTrue(WaNetwork.load(empty).members().isEmpty(),
                "mundo antigo carregou convidados");

        helper.succeed();
    }

    /**
     * O arquivo pode ter sido editado a mao. Repetido, sem ser UUID, ou um
     * campo que nao e lista, nao pode derrubar a carga.
     */
    @GameTest(template = "empty")
    public static void loadIgnoresBrokenAndRepeatedEntries(GameTestHelper helper) {
        // The test starts from a valid saved tag and then overwrites one key at a time.
        CompoundTag tag = new WaNetwork(UUID.randomUUID(), "editada", 1, OWNER).save();

        ListTag members = new ListTag();
        members.add(NbtUtils.createUUID(GUEST));
        members.add(NbtUtils.createUUID(GUEST)); // repetido
        tag.put("members", members);

        WaNetwork loaded = WaNetwork.load(tag);
        // The duplicate id collapses to a single member.
        helper.assertTrue(loaded.members().equals(List.of(GUEST)), "repetido entrou duas vezes");

        ListTag wrong = new ListTag();
        // A string sits where a UUID is expected. The entry is skipped and loading still succeeds.
        wrong.add(net.minecraft.nbt.StringTag.valueOf("lixo"));
        tag.put("members", wrong);
        helper.assertTrue(WaNetwork.load(tag).members().isEmpty(),
                "entrada que n\u00e3o \u00e9 UUID entrou");

        // The whole key now has the wrong type, and load must return normally with no teams.
        tag.putString("teams", "n\u00e3o \u00e9 uma lista"); // outro tipo, de cara
        helper.assertTrue(WaNetwork.load(tag).teams().isEmpty(),
                "times corrompidos derrubaram a carga");

        helper.succeed();
    }

    /**
     * Tirar a face de uma rede pede poder editar a rede; usar nao basta. Uma
     * rede que nao existe mais nao prende a face.
     */
    @GameTest(template = "empty")
    public static void canLeaveNeedsEditNotJustUse(GameTestHelper helper) {
        // This is the live server data, so names carry a test prefix and ids are random. The
        // finally block removes all three networks even when an assertion fails.
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        ServerPlayer player = TestPlayers.inLevel(helper);
        // The player is only added as a member. The first argument to create is a random id, not
        // the player's.
        WaNetwork guest = data.create(UUID.randomUUID(), "teste-acesso-convidado")
                .withMember(player.getUUID());
        // withMember returns a copy, so the stored network changes only after update.
        data.update(guest);
        WaNetwork foreign = data.create(UUID.randomUUID(), "teste-acesso-alheia");
        WaNetwork foreignPublic = data.create(UUID.randomUUID(), "teste-acesso-publica")
                .withPublic(true);
        data.update(foreignPublic);

        try {
            // The predicate is built once for the player and then applied to network ids.
            Predicate<UUID> canLeave = PresetPaste.canLeave(player);
            helper.assertTrue(canLeave.test(guest.id()),
                    "o convidado n\u00e3o pode tirar a face da rede dele");
            helper.assertFalse(canLeave.test(foreign.id()),
                    "tirou a face de uma rede privada alheia");
            helper.assertFalse(canLeave.test(foreignPublic.id()),
                    "tirou a face de uma rede p\u00fablica alheia");
            // An id with no stored network gives true, so a face that points to a deleted network
            // can still be removed.
            helper.assertTrue(canLeave.test(UUID.randomUUID()),
                    "uma rede apagada prendeu a face");
            helper.succeed();
        } finally {
            data.remove(guest.id());
            data.remove(foreign.id());
            data.remove(foreignPublic.id());
        }
    }

    /**
     * A tela do roteador lista a rede em que o jogador foi convidado, e nao
     * a rede privada alheia. O teste roda sobre um roteador sintetico.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void routerScreenListsTheNetworksTheGuestCanUse(GameTestHelper helper) {
        // The machine is a chest at (1,1,1) with a basic router above it, facing up.
        BlockPos machine = new BlockPos(1, 1, 1);
        helper.setBlock(machine, Blocks.CHEST);
        helper.setBlock(machine.above(),
                ModBlocks.ROUTER.get().defaultBlockState()
                        .setValue(RouterBlock.FACING, Direction.UP)
                        .setValue(RouterBlock.TIER, RouterTier.BASIC));
        var router = (RouterBlockEntity) helper.getBlockEntity(machine.above());

        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        ServerPlayer player = TestPlayers.inLevel(helper);
        WaNetwork guest = data.create(UUID.randomUUID(), "teste-acesso-lista-a")
                .withMember(player.getUUID());
        data.update(guest);
        WaNetwork foreign = data.create(UUID.randomUUID(), "teste-acesso-lista-b");

        // The wait repeats the assertion each tick until the router has a level, which capture
        // reads. The timeout is 300 ticks.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(router.getLevel() != null,
                        "roteador sem mundo"))
                .thenExecute(() -> {
                    try {
                        RouterSnapshot snapshot = RouterSnapshot.capture(router, player);
                        helper.assertTrue(
                                snapshot.networks().stream().anyMatch(n -> n.id().equals(guest.id())),
                                "a rede em que o jogador foi convidado n\u00e3o aparece");
                        helper.assertFalse(
                                snapshot.networks().stream().anyMatch(n -> n.id().equals(foreign.id())),
                                "a rede privada alheia apareceu");
                    } finally {
                        // Cleanup runs inside this step because the test method returns before the
                        // sequence runs. A finally block around startSequence would remove the
                        // networks too early.
                        data.remove(guest.id());
                        data.remove(foreign.id());
                    }
                })
                .thenSucceed();
    }

    /**
     * Os limites vem da config de operador: convidados e times por rede.
     * 0 e sem limite. O valor se desfaz no fim.
     */
    @GameTest(template = "empty", batch = "wirelessautomate_config_access")
    public static void memberAndTeamLimitsFollowTheConfig(GameTestHelper helper) {
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        ServerPlayer player = TestPlayers.inLevel(helper);

        // The Config values are global, so the old values are kept and restored in finally, even
        // when an assertion fails.
        int membersBefore = Config.MAX_MEMBERS_PER_NETWORK.get();
        int teamsBefore = Config.MAX_TEAMS_PER_NETWORK.get();
        try {
            Config.MAX_MEMBERS_PER_NETWORK.set(2);
            Config.MAX_TEAMS_PER_NETWORK.set(1);

            WaNetwork network = new WaNetwork(UUID.randomUUID(), "limite", 1, player.getUUID());
            // There are zero guests and the limit is 2, so the limit is not reached.
            helper.assertFalse(data.memberLimitReached(player, network), "limite com zero convidados");
            // Two guests against a limit of 2 already count as reached, so a third would be
            // refused.
            network = network.withMember(UUID.randomUUID()).withMember(UUID.randomUUID());
            helper.assertTrue(data.memberLimitReached(player, network), "passou do limite de convidados");

            helper.assertFalse(data.teamLimitReached(player, network), "limite de times com zero times");
            // One team against a limit of 1 is reached.
            network = network.withTeam(UUID.randomUUID());
            helper.assertTrue(data.teamLimitReached(player, network), "passou do limite de times");

            // 0 e sem limite
            Config.MAX_MEMBERS_PER_NETWORK.set(0);
            Config.MAX_TEAMS_PER_NETWORK.set(0);
            // The network still has 2 guests and 1 team. With both limits at 0, neither check
            // reports reached.
            helper.assertFalse(data.memberLimitReached(player, network), "0 deveria ser sem limite (convidados)");
            helper.assertFalse(data.teamLimitReached(player, network), "0 deveria ser sem limite (times)");
            helper.succeed();
        } finally {
            Config.MAX_MEMBERS_PER_NETWORK.set(membersBefore);
            Config.MAX_TEAMS_PER_NETWORK.set(teamsBefore);
        }
    }
}
