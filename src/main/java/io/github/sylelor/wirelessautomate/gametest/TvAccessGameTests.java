package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;
import io.github.sylelor.wirelessautomate.packet.TvAccessActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvAccessPayload;
import io.github.sylelor.wirelessautomate.packet.TvLayoutAckPayload;
import io.github.sylelor.wirelessautomate.packet.TvSizePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.tv.TvAccess;
import io.github.sylelor.wirelessautomate.tv.TvAccessActions;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLinks;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * A lista de acesso da Tela: quem entra, o que cada um pode, o que fica só
 * com o dono e os tetos da rede. As ações passam por {@link TvAccessActions},
 * como viriam do cliente.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvAccessGameTests {
    private static final BlockPos SCREEN_POS = new BlockPos(1, 1, 1);

    private TvAccessGameTests() {
    }

    private static BlockState screen() {
        return ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH);
    }

    /** Uma Tela no centro, com o seu dono definido. */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        helper.setBlock(SCREEN_POS.south(), Blocks.STONE);
        helper.setBlock(SCREEN_POS.south().west(), Blocks.STONE);
        helper.setBlock(SCREEN_POS, screen());
        // The body runs once inside the sequence after the block entity exists, and thenSucceed
        // ends the test right after it. Tests that use this helper must not call helper.succeed
        // themselves, and every assertion has to happen inside the body.
        helper.startSequence().thenWaitUntil(() -> helper.assertTrue(
                helper.getBlockEntity(SCREEN_POS) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(SCREEN_POS);
                    tv.setOwner(owner);
                    body.accept(tv);
                }).thenSucceed();
    }

    /** Clica na Tela pelo lado do servidor. */
    private static void click(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        BlockPos pos = helper.absolutePos(SCREEN_POS);
        // The player is moved to the screen's centre in absolute coordinates before the block is
        // used on the server side. No client packet is involved.
        player.setPos(helper.absoluteVec(Vec3.atCenterOf(SCREEN_POS)));
        // The hit is on the north face, which matches the FACING set in screen().
        helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    /** Um layout com uma única peça de texto. */
    private static TvLayout oneText(String text) {
        return TvLayout.of(List.of(new TvPiece(TvPieceType.TEXT, 0, 0, 20, 10, 0, "",
                Optional.empty(), TvFormat.DEFAULT, new TvStyle(TvStyle.DEFAULT.color(),
                0, 0, 0, 8, TvStyle.DEFAULT.align(), true, text))));
    }

    /** Clica na Tela e devolve o menu que abriu no servidor. */
    private static TvMenu opened(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        click(helper, player);
        helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
        return (TvMenu) player.containerMenu;
    }

    /**
     * This rebuilds the menu the way the client would, from the buffer the server wrote when
     * opening it, with the same container id. What this copy sees is what the player would see on
     * screen.
     */
    private static TvMenu asClient(TestPlayers.MenuPlayer player, TvMenu server) {
        return new TvMenu(server.containerId, player.getInventory(), player.openData);
    }

    /** Manda uma ação da aba Acesso pelo menu, como viria do cliente. */
    @Nullable private static CustomPacketPayload act(
            TestPlayers.MenuPlayer player, TvMenu menu,
            TvAccessActionPayload.Action action, @Nullable UUID id, String text) {
        // A null id becomes an empty Optional, which is how actions without a target player, such
        // as suggestions and team invites, are sent.
        return TvAccessActions.handle(player, new TvAccessActionPayload(
                menu.containerId, action, Optional.ofNullable(id), text));
    }

    private static String notice(@Nullable CustomPacketPayload reply) {
        // A missing reply becomes a bracketed string rather than a null, so an equality failure
        // shows what actually came back instead of throwing.
        return reply instanceof TvAccessPayload p ? p.notice() : "<" + reply + ">";
    }

    /** O convidado abre a Tela, edita e a escolhe no Vinculador como o dono, mas não mexe na lista. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void convidadoEditaComoODono(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer guest = TestPlayers.menuOpener(helper);
        withScreen(helper, owner.getUUID(), tv -> {
            tv.setAccess(tv.access().withPlayer(guest.getUUID(), "Convidado"));

            // O menu abre e vale, mas sem a aba Acesso nem a lista.
            TvMenu menu = opened(helper, guest);
            // The menu stays valid for a listed guest, yet manage() is false on both the server
            // menu and the client copy.
            helper.assertTrue(menu.stillValid(guest), "o menu do convidado devia valer");
            helper.assertFalse(menu.manage(), "o convidado não gerencia a lista");
            TvMenu client = asClient(guest, menu);
            helper.assertFalse(client.manage(), "a aba Acesso apareceria para o convidado");
            // The guest's client copy gets an empty access list, so the list is not written into
            // the opening buffer for someone who cannot manage it.
            helper.assertTrue(client.access().isEmpty(), "o convidado recebeu a lista de acesso");

            // Edita o tamanho e o layout...
            TvEditing.handleSize(guest, new TvSizePayload(menu.containerId, 2, 1, 0, 0));
            // A listed guest can resize the screen. The same payload from a removed guest leaves
            // the area at SINGLE.
            helper.assertValueEqual(tv.area(), new TvArea(2, 1, 0, 0), "o convidado não mudou o tamanho");
            helper.assertTrue(TvEditing.applyLayout(guest, tv, oneText("convidado")).ok(), "o convidado não salvou");

            // ...escolhe a Tela no Vinculador...
            ItemStack stack = new ItemStack(ModItems.LINKER.get());
            TvLinks.choose(guest, stack, tv);
            helper.assertTrue(LinkerItem.tv(stack) != null, "o convidado não escolheu a Tela no Vinculador");

            // ...mas a lista é só do dono: nem convite nem sugestões.
            helper.assertTrue(act(guest, menu, TvAccessActionPayload.Action.ADD_PLAYER, owner.getUUID(), "") == null,
                    "o convidado mexeu na lista");
            helper.assertTrue(act(guest, menu, TvAccessActionPayload.Action.SUGGEST_PLAYER, null, "") == null,
                    "o convidado recebeu sugestões");
            // The guest invited at the start is the only entry, so the owner is never counted in
            // the player list.
            helper.assertTrue(tv.access().players().size() == 1, "a lista mudou pelo convidado");
        });
    }

    /**
     * Quem não é dono nem está na lista não abre nem salva; o convidado tirado
     * da lista perde o menu, o tamanho, o layout e o Vinculador.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void removidoENaoConvidadoNaoEditam(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer guest = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer stranger = TestPlayers.menuOpener(helper);
        withScreen(helper, owner.getUUID(), tv -> {
            // Nem clicar abre: quem não é dono nem está na lista não conhece a Tela.
            click(helper, stranger);
            helper.assertFalse(stranger.containerMenu instanceof TvMenu, "quem não está na lista abriu a tela");
            helper.assertValueEqual(TvEditing.applyLayout(stranger, tv, oneText("x")).reason(),
                    TvLayoutAckPayload.Result.DENIED, "quem não está na lista salvou");

            // Convidado: abre enquanto está na lista.
            tv.setAccess(tv.access().withPlayer(guest.getUUID(), "Convidado"));
            TvMenu menu = opened(helper, guest);

            // Saiu da lista com o menu aberto: o menu deixa de valer.
            tv.setAccess(tv.access().withoutPlayer(guest.getUUID()));
            // Removing the guest invalidates a menu that is already open, without waiting for it
            // to be reopened.
            helper.assertFalse(menu.stillValid(guest), "o menu do removido continuou valendo");

            TvEditing.handleSize(guest, new TvSizePayload(menu.containerId, 2, 1, 0, 0));
            // The area is still the default because the removed guest's resize was ignored.
            helper.assertValueEqual(tv.area(), TvArea.SINGLE, "o removido mudou o tamanho");
            helper.assertValueEqual(TvEditing.applyLayout(guest, tv, oneText("x")).reason(),
                    TvLayoutAckPayload.Result.DENIED, "o removido salvou");
            ItemStack stack = new ItemStack(ModItems.LINKER.get());
            TvLinks.choose(guest, stack, tv);
            helper.assertTrue(LinkerItem.tv(stack) == null, "o removido escolheu a Tela no Vinculador");
        });
    }

    /**
     * Só o dono mexe na lista: convida, recebe as recusas, pede sugestões e
     * tira o convidado; um pacote com outro menu não faz nada.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void soODonoMexeNaLista(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer guest = TestPlayers.menuOpener(helper);
        withScreen(helper, owner.getUUID(), tv -> {
            TvMenu menu = opened(helper, owner);
            helper.assertTrue(menu.manage() && asClient(owner, menu).manage(), "o dono não vê a aba Acesso");

            helper.assertValueEqual(notice(act(owner, menu, TvAccessActionPayload.Action.ADD_PLAYER, guest.getUUID(), "")),
                    "member.added", "convidar pelo id");
            helper.assertTrue(tv.access().hasPlayer(guest.getUUID()), "o convidado não entrou");
            helper.assertTrue(tv.canEdit(guest), "o convidado não edita");
            helper.assertFalse(tv.canManage(guest), "o convidado gerencia");

            // A resposta ao convite já traz a lista atualizada.
            CustomPacketPayload reply =
                    act(owner, menu, TvAccessActionPayload.Action.ADD_PLAYER, guest.getUUID(), "");
            // Inviting the same player again is refused, but the reply still carries the current
            // list, so the client can refresh without a separate request.
            helper.assertValueEqual(notice(reply), "refused.exists", "convidar de novo");
            helper.assertTrue(reply instanceof TvAccessPayload p
                            && p.access().guests().size() == 1 && p.access().guests().get(0).id().equals(guest.getUUID()),
                    "a resposta não traz a lista atualizada");

            // Recusas: o próprio dono, um id desconhecido e um time sem o FTB Teams.
            helper.assertValueEqual(notice(act(owner, menu, TvAccessActionPayload.Action.ADD_PLAYER, owner.getUUID(), "")),
                    "refused.owner", "convidar o dono");
            helper.assertValueEqual(notice(act(owner, menu, TvAccessActionPayload.Action.ADD_PLAYER, UUID.randomUUID(), "")),
                    "refused.known", "convidar um desconhecido");
            helper.assertValueEqual(notice(act(owner, menu, TvAccessActionPayload.Action.ADD_TEAM, null, "um-time")),
                    "refused.team", "um time sem o FTB Teams");

            // As sugestões marcam quem já está na lista. Taken rows sort last and the list keeps 8, so
            // with many known players the guest may be cut, but he never comes as one to invite.
            CustomPacketPayload suggestions =
                    act(owner, menu, TvAccessActionPayload.Action.SUGGEST_PLAYER, null, "");
            helper.assertTrue(suggestions instanceof NetworkSuggestionsPayload s
                            && s.suggestions().stream().noneMatch(p -> p.id().equals(guest.getUUID()) && !p.taken()),
                    "a sugestão do convidado não veio marcada");

            // A lista passou pelo buffer de abertura: o dono a acha num menu novo.
            TvMenu reopened = opened(helper, owner);
            helper.assertTrue(asClient(owner, reopened).access().guests().size() == 1,
                    "a lista não foi no buffer de abertura do dono");

            // Tira; e a partir daí ele já não edita.
            helper.assertValueEqual(notice(act(owner, reopened, TvAccessActionPayload.Action.REMOVE_PLAYER,
                    guest.getUUID(), "")), "member.removed", "tirar o convidado");
            helper.assertFalse(tv.canEdit(guest), "o removido ainda edita");

            // Um pacote com outro id de menu não mexe na lista.
            helper.assertTrue(TvAccessActions.handle(owner, new TvAccessActionPayload(
                            reopened.containerId + 1, TvAccessActionPayload.Action.ADD_PLAYER,
                            Optional.of(guest.getUUID()), "")) == null,
                    "agiu com outro menu");
            // The guest was just removed, so an empty list shows that the mismatched packet added
            // nothing.
            helper.assertTrue(tv.access().isEmpty(), "a lista mudou com outro menu");
        });
    }

    /**
     * As ações da aba Acesso têm um limite por segundo: de 30 seguidas,
     * algumas são respondidas e outras não.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void asAcoesTemLimitePorSegundo(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        withScreen(helper, owner.getUUID(), tv -> {
            TvMenu menu = opened(helper, owner);
            int answered = 0;
            // All 30 actions are sent within the same tick, so they all fall in one second. The
            // assertion only requires that some are answered and some are dropped, and it does not
            // fix the exact limit.
            for (int i = 0; i < 30; i++)
                if (act(owner, menu, TvAccessActionPayload.Action.SUGGEST_PLAYER, null, "") != null) ++answered;
            helper.assertTrue(answered > 0 && answered < 30, "o limite por segundo não valeu: " + answered);
        });
    }

    /**
     * Os tetos de membros e de times por rede da configuração também valem
     * para a lista da Tela; 0 é sem limite. Roda num lote próprio e devolve
     * a configuração no fim.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_tv")
    public static void osTetosSaoOsDaRede(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer first = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer second = TestPlayers.menuOpener(helper);
        // The configured caps are read before the body changes them, so the finally block can
        // restore them. The test runs in its own batch so that no other test runs while the caps
        // are lowered to 1.
        int members = Config.MAX_MEMBERS_PER_NETWORK.get();
        int teams = Config.MAX_TEAMS_PER_NETWORK.get();
        withScreen(helper, owner.getUUID(), tv -> {
            try {
                Config.MAX_MEMBERS_PER_NETWORK.set(1);
                Config.MAX_TEAMS_PER_NETWORK.set(1);
                TvMenu menu = opened(helper, owner);

                helper.assertValueEqual(notice(act(owner, menu,
                        TvAccessActionPayload.Action.ADD_PLAYER, first.getUUID(), "")),
                        "member.added", "o primeiro cabe");
                helper.assertValueEqual(notice(act(owner, menu,
                        TvAccessActionPayload.Action.ADD_PLAYER, second.getUUID(), "")),
                        "refused.limit", "o segundo passa do teto");
                helper.assertFalse(tv.access().hasPlayer(second.getUUID()), "passou do teto de convidados");

                // Times: com um time, o teto de um já foi atingido; com zero, não.
                helper.assertTrue(NetworkSavedData.teamCapReached(owner, 1), "o teto de times não valeu");
                helper.assertFalse(NetworkSavedData.teamCapReached(owner, 0), "o teto de times com zero times");

                // 0 é sem limite.
                Config.MAX_MEMBERS_PER_NETWORK.set(0);
                // The second guest is refused above and then accepted at cap 0, leaving two guests
                // in the list.
                helper.assertValueEqual(notice(act(owner, menu,
                        TvAccessActionPayload.Action.ADD_PLAYER, second.getUUID(), "")),
                        "member.added", "0 é sem limite");
            } finally {
                Config.MAX_MEMBERS_PER_NETWORK.set(members);
                Config.MAX_TEAMS_PER_NETWORK.set(teams);
            }
        });
    }

    private static TvPiece valueOf(TvBinding binding, int x) {
        return new TvPiece(TvPieceType.VALUE, x, 0, 12, 10, 0, "",
                Optional.of(binding), TvFormat.DEFAULT, TvStyle.DEFAULT, false, List.of());
    }

    /**
     * O convidado salva um layout com a ligação do dono à rede privada dele,
     * e a ligação fica. Uma ligação nova do convidado a essa rede cai fora.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarDoConvidadoMantemALigacaoDoDonoARedePrivada(GameTestHelper helper) {
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer guest = TestPlayers.menuOpener(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork base = data.create(owner.getUUID(), "teste-tv-acesso-base-do-dono");

        withScreen(helper, owner.getUUID(), tv -> {
            try {
                tv.setAccess(tv.access().withPlayer(guest.getUUID(), "Convidado"));
                // This network was created for the owner, so the guest has no read access to it of
                // its own.
                TvBinding in = new TvBinding(base.id(), ResourceType.ITEM, TvMetric.IN);
                tv.setLayout(TvLayout.of(List.of(valueOf(in, 0))));

                // O convidado move a peça e salva com a ligação do dono, que ele não lê.
                TvEditing.LayoutResult moved = TvEditing.applyLayout(guest, tv,
                        TvLayout.of(List.of(valueOf(in, 4))));
                // The piece only moved, and its binding is the one already on the screen. The
                // guest's save keeps it even though the guest cannot read that network, and
                // nothing is dropped.
                helper.assertTrue(moved.ok() && moved.dropped() == 0, "o salvar do convidado largou a ligação");
                helper.assertTrue(tv.layout().pieces().get(0).x() == 4
                                && tv.layout().pieces().get(0).binding().equals(Optional.of(in)),
                        "a ligação do dono saiu");

                // Uma ligação nova do convidado a essa rede cai fora.
                TvBinding out = new TvBinding(base.id(), ResourceType.ITEM, TvMetric.OUT);
                // The first piece keeps the existing IN binding and the second adds an OUT binding
                // on the same network. Only the new one counts as dropped, so dropped is 1.
                TvEditing.LayoutResult added = TvEditing.applyLayout(guest, tv,
                        TvLayout.of(List.of(valueOf(in, 4), valueOf(out, 16))));
                helper.assertValueEqual(added.dropped(), 1, "a ligação nova do convidado à rede do dono");
                // A dropped binding leaves its piece in the layout with an empty binding instead
                // of removing the piece.
                helper.assertTrue(tv.layout().pieces().get(0).binding().equals(Optional.of(in))
                                && tv.layout().pieces().get(1).binding().isEmpty(),
                        "o convidado ligou uma rede que não usa");
            } finally {
                // The network is removed even when an assertion fails, so later tests do not see
                // it in the saved data.
                data.remove(base.id());
            }
        });
    }

    /**
     * A Tela lê a rede privada de um convidado enquanto ele está na lista;
     * um time sem o FTB Teams não dá leitura.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aTelaLeARedeDeUmConvidado(GameTestHelper helper) {
        // Plain UUIDs are enough here, because canRead works only on ids and no player or screen
        // is involved.
        UUID owner = UUID.randomUUID();
        UUID guest = UUID.randomUUID();
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork ofGuest = data.create(guest, "teste-tv-acesso-rede-do-convidado");
        try {
            helper.assertFalse(TvAccess.EMPTY.canRead(ofGuest, owner), "o dono lê a rede privada de outro");

            TvAccess access = TvAccess.EMPTY.withPlayer(guest, "Convidado");
            helper.assertTrue(access.canRead(ofGuest, owner), "a Tela não lê a rede do convidado");
            helper.assertFalse(access.withoutPlayer(guest).canRead(ofGuest, owner), "a Tela lê a rede de quem saiu da lista");

            // Team entries give no read access without FTB Teams, even with a null owner.
            helper.assertFalse(TvAccess.EMPTY.withTeam(UUID.randomUUID()).canRead(ofGuest, null),
                    "um time sem o FTB Teams deu leitura");
            // This test does not use a sequence, so it has to succeed explicitly.
            helper.succeed();
        } finally {
            data.remove(ofGuest.id());
        }
    }

    /**
     * NBT: a Tela antiga, sem {@code access}, lê sem lista; a nova guarda
     * jogadores e times, fora do update tag; o leitor ignora repetidos e
     * entradas sem id.
     */
    @GameTest(template = "empty")
    public static void nbtAntigoLeSemAcessoENovoGuardaTudo(GameTestHelper helper) {
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        UUID owner = UUID.randomUUID();
        UUID guest = UUID.randomUUID();
        UUID team = UUID.randomUUID();

        // A lista vazia não vai ao disco.
        TvBlockEntity original = new TvBlockEntity(helper.absolutePos(SCREEN_POS), screen());
        original.setOwner(owner);
        CompoundTag old = original.saveWithFullMetadata(registries);
        // With an empty list the access key is left out of the saved tag entirely. This is also
        // what an older screen's NBT looks like.
        helper.assertFalse(old.contains("access"), "uma lista vazia foi ao disco");

        // Uma Tela antiga, sem "access", lê com a lista vazia.
        TvBlockEntity fromOld = new TvBlockEntity(helper.absolutePos(SCREEN_POS), screen());
        fromOld.loadWithComponents(old, registries);
        helper.assertTrue(fromOld.access().isEmpty(), "a Tela antiga leu uma lista");

        original.setAccess(TvAccess.EMPTY.withPlayer(guest, "Ana").withTeam(team));
        CompoundTag saved = original.saveWithFullMetadata(registries);
        TvBlockEntity back = new TvBlockEntity(helper.absolutePos(SCREEN_POS), screen());
        back.loadWithComponents(saved, registries);
        // A full save and load must give an equal access value, with the player, the name and the
        // team all intact.
        helper.assertTrue(back.access().equals(original.access()), "a lista não voltou igual: " + back.access());
        // O time volta mesmo sem o FTB Teams.
        helper.assertTrue(back.access().teams().contains(team), "o time sumiu sem o FTB Teams");

        // A lista não vai no update tag.
        helper.assertFalse(original.getUpdateTag(registries).contains("access"), "o update tag leva a lista");

        // O leitor ignora o id repetido e a entrada sem id.
        CompoundTag bad = new CompoundTag();
        ListTag players = new ListTag();
        CompoundTag repeated = new CompoundTag();
        repeated.putUUID("id", guest);
        players.add(repeated);
        // The copy adds a second, separate entry with the same id, so the reader sees a real
        // duplicate.
        players.add(repeated.copy());
        // An entry with no id must be skipped, not turned into a player.
        players.add(new CompoundTag()); // sem id
        bad.put("players", players);
        ListTag teams = new ListTag();
        teams.add(NbtUtils.createUUID(team));
        teams.add(NbtUtils.createUUID(team));
        bad.put("teams", teams);
        TvAccess read = TvAccess.load(bad);
        // Two identical players, one entry with no id and two identical teams must load as exactly
        // one player and one team.
        helper.assertTrue(read.players().size() == 1 && read.teams().size() == 1, "repetido ou inválido entrou: " + read);

        // A missing tag loads as an empty list instead of failing.
        helper.assertTrue(TvAccess.load(null).isEmpty(), "sem a chave");
        helper.succeed();
    }
}
