/*
 * Game tests in the "empty" template that drive a router block entity through unlinking machine
 * groups and updating replaced machines, mostly through the payload handlers in ModPayloads and
 * RangePayloads. Each test builds a router with machines through RangeTestSupport, waits until it
 * is loaded, enables the range upgrade, links positions, and then acts and asserts inside a single
 * execute step. The checks cover the remote machine list, the group objects, the filter cards in
 * the player's inventory or on the ground, and the notice that comes back. Notices are compared by
 * translation key under the NOTICE prefix and by their sibling parts, not by rendered text.
 * Payloads carry container id 53 and a block id, and a null result marks a refusal.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.RangePayloads;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.UnlinkGroupPayload;
import io.github.sylelor.wirelessautomate.packet.UpdateMachinePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Desvincular um grupo pelo menu do roteador: as máquinas do grupo saem, os cartões voltam ao
 * jogador, e a presa que está no grupo fica nele com o perfil zerado. Atualizar máquinas trocadas
 * leva os cartões junto ou os devolve ao jogador.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeGroupUnlinkGameTests {

    /**
     * Structure-relative spot, apart from the RangeTestSupport positions, where some tests place a
     * chest or a blast furnace before the router links it.
     */
    private static final BlockPos REMOTE = new BlockPos(2, 1, 2);

    /** Prefixo das chaves dos avisos de alcance. */
    private static final String NOTICE = "gui.wirelessautomate.panel.notice.range.";

    /** O id de um bloco, como o payload leva. */
    private static ResourceLocation id(Block block) {
        // Payloads identify a group by its block as a registry key. The refusal test shows that a
        // key that does not match the group's block is rejected, so callers must pass the block
        // the group actually holds.
        return BuiltInRegistries.BLOCK.getKey(block);
    }

    /** A chave traduzida de um aviso, ou vazio quando a mensagem não é traduzida. */
    private static String key(PanelNoticePayload notice) {
        // The pattern-matching instanceof both checks and binds the contents in one step. This
        // lets the assertions compare keys such as NOTICE + "unlinked", which do not depend on the
        // game language.
        return notice.message().getContents() instanceof TranslatableContents contents
                ? contents.getKey()
                : "";
    }

    /** Cartões no inventário do jogador. */
    private static int cards(ServerPlayer player) {
        // Counts filter cards across the whole inventory. Assertions that expect exactly 1 or 0
        // therefore rely on the player holding no cards before the action under test.
        return player.getInventory().countItem(ModItems.FILTER_CARD.get());
    }

    /** Escolhe o grupo como alvo do menu, pelo mesmo caminho do pacote. */
    private static boolean selectGroup(ServerPlayer player, RouterBlockEntity router, int index) {
        // Sends the group's current block along with the index, so the handler sees a matching
        // request. The test asserts the boolean result. Selecting first makes the group the menu
        // target, which lets later checks see the target move back to the attached entry after an
        // unlink.
        return ModPayloads.handleSelectTarget(
                player, SelectTargetPayload.group(53, index,
                        router.remoteMachines().group(index).block()));
    }

    /** As duas fornalhas caem no mesmo grupo; o barril fica fora dele. */
    @GameTest(template = "empty")
    public static void unlinkGroupWithoutAttached(GameTestHelper helper) {
        // The router must be fully loaded before linking. thenWaitUntil retries every tick until
        // waitLoaded passes, and only then does the single thenExecute block run.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Linking and unlinking both need the range upgrade in place. The last test
                    // shows that removing it turns rangeActive() off and gets the unlink refused.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);

                    // Index of the group that holds furnace A. Per the test's doc, furnace B falls
                    // into this same group while the barrel goes to another one.
                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    // O cartão do grupo tem de voltar ao jogador.
                    router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0,
                            RangeTestSupport.itemCard());

                    // One-slot array through which openMenu hands back the player it uses,
                    // alongside the menu it returns.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    // Selecting the group before unlinking is what makes the later check that the
                    // target returned to the attached entry meaningful.
                    helper.assertTrue(selectGroup(player, router, furnaces), "não escolheu o grupo");

                    // Unlinks through the same handler a packet would reach. A non-null notice
                    // means the request was accepted.
                    PanelNoticePayload notice = RangePayloads.handleUnlinkGroup(
                            player, new UnlinkGroupPayload(53, furnaces,
                                    id(Blocks.FURNACE)));
                    helper.assertTrue(notice != null, "não desvinculou");

                    // Removing the group must take out every machine in it, here both furnaces,
                    // while machines in other groups such as the barrel stay linked.
                    RemoteMachines remotes = router.remoteMachines();
                    // As duas fornalhas saem; o barril fica.
                    helper.assertTrue(remotes.group(furnaces) == null, "o grupo ficou");
                    helper.assertFalse(remotes.contains(helper.absolutePos(RangeTestSupport.FURNACE_A)),
                            "a fornalha A ficou");
                    helper.assertFalse(remotes.contains(helper.absolutePos(RangeTestSupport.FURNACE_B)),
                            "a fornalha B ficou");
                    helper.assertTrue(remotes.contains(helper.absolutePos(RangeTestSupport.BARREL)),
                            "o barril saiu junto");

                    // Exactly the one card set on the group comes back, so the count goes from
                    // none to 1.
                    helper.assertValueEqual(cards(player), 1, "cartões no inventário");
                    // O alvo do menu volta para a presa.
                    helper.assertTrue(menu.target().attached(), "o alvo não voltou para a presa: " + menu.target());

                    // Two machines left, so the plain "unlinked" key is used; the single-machine
                    // case in the next test uses "unlinked.one".
                    helper.assertValueEqual(key(notice), NOTICE + "unlinked", "aviso");
                    // The notice's only argument is the machine count. equals(2) compares it
                    // against a boxed Integer, so the argument must be an Integer of value 2, not
                    // another number type.
                    helper.assertTrue(notice.message().getContents() instanceof TranslatableContents contents
                                    && contents.getArgs().length == 1 && contents.getArgs()[0].equals(2),
                            "máquinas no aviso");
                    // The notice has two sibling parts. The second one reports the returned cards,
                    // using the ".one" form because one card came back.
                    helper.assertValueEqual(notice.message().getSiblings().size(), 2, "partes do aviso");
                    helper.assertTrue(
                            notice.message().getSiblings().get(1).getContents() instanceof TranslatableContents part
                                    && part.getKey().equals(NOTICE + "cards_returned.one"),
                            "cartões no aviso");
                    // O aviso não oferece Desfazer.
                    helper.assertValueEqual(notice.undo(), PanelNoticePayload.Undo.NONE, "Desfazer no aviso");
                })
                .thenSucceed();
    }

    /** A presa não sai do grupo: zera a configuração dela e a exceção, e o vínculo sobra. */
    @GameTest(template = "empty")
    public static void unlinkGroupKeepsAttached(GameTestHelper helper) {
        // Here the remote chest shares a group with the attached entry, which changes what
        // unlinking does: the group survives and is reset instead of removed.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.setBlock(REMOTE, Blocks.CHEST);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // The chest at REMOTE is the only linked remote, so the group ends up with the
                    // chest plus the attached entry, as the next assertion confirms.
                    RangeTestSupport.link(helper, router, REMOTE);

                    RemoteMachines remotes = router.remoteMachines();
                    int chests = RangeTestSupport.groupOf(router, helper.absolutePos(REMOTE));
                    // Precondition: unless the attached entry sits in this group, the rest of the
                    // test would exercise plain removal instead.
                    helper.assertTrue(remotes.groupHasAttached(chests), "a presa não está no grupo dos baús");

                    // O grupo tem nome e cartão, e a presa ganha uma exceção.
                    remotes.group(chests).setName("Baús");
                    // Three kinds of state to reset: the group name, a group card, and (next line)
                    // a mode on the router's own face.
                    router.setCard(EditTarget.group(chests), ResourceType.ITEM, Direction.NORTH, 0,
                            RangeTestSupport.itemCard());
                    // Setting a mode on the router's own UP face gives the attached entry an
                    // exception, as the assertion right after checks. That exception is one of the
                    // things unlink must clear.
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    helper.assertTrue(remotes.attached().hasException(), "a presa sem exceção");

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    helper.assertTrue(selectGroup(player, router, chests), "não escolheu o grupo");

                    // The request is accepted even though the attached entry stays, because the
                    // remote chest and the group's settings do change.
                    PanelNoticePayload notice = RangePayloads.handleUnlinkGroup(
                            player, new UnlinkGroupPayload(53, chests,
                                    id(Blocks.CHEST)));
                    helper.assertTrue(notice != null, "não desvinculou");
                    // One machine, the remote chest, left, which gives the singular key.
                    helper.assertValueEqual(key(notice), NOTICE + "unlinked.one", "aviso");

                    // O grupo fica com a presa, mas zerado: sem nome, perfil padrão e sem cartões.
                    MachineGroup group = remotes.group(chests);
                    // The group object survives because the attached entry keeps it.
                    helper.assertTrue(group != null, "o grupo da presa saiu");
                    helper.assertTrue(remotes.groupHasAttached(chests), "a presa saiu do grupo");
                    // The remote chest itself is gone even though its former group remains.
                    helper.assertFalse(remotes.contains(helper.absolutePos(REMOTE)), "o baú remoto ficou");
                    // Every customisation is reset: the name becomes empty, the profile returns to
                    // default, the cards leave the group, and the attached entry loses its
                    // exception.
                    helper.assertValueEqual(group.name(), "", "nome");
                    helper.assertTrue(group.profile().isDefault(), "o perfil não zerou");
                    helper.assertFalse(group.hasCards(), "o cartão ficou no grupo");
                    helper.assertFalse(remotes.attached().hasException(), "a exceção da presa ficou");

                    // The removed card ends up in the inventory rather than being dropped.
                    helper.assertValueEqual(cards(player), 1, "cartões no inventário");
                    // After the unlink, the menu target points to the attached entry again.
                    helper.assertTrue(menu.target().attached(), "o alvo não virou a presa: " + menu.target());

                    // Zerar de novo é recusado.
                    helper.assertTrue(RangePayloads.handleUnlinkGroup(player, new UnlinkGroupPayload(
                            53, chests, id(Blocks.CHEST))) == null, "zerou de novo");

                    // Com só a presa no grupo, zerar o perfil dela dá outro aviso.
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    // The earlier unlink moved the menu target to the attached entry, so the group
                    // has to be selected again before the next request.
                    helper.assertTrue(selectGroup(player, router, chests), "não escolheu o grupo de novo");
                    // The setMode call just above makes the lone group differ from default again,
                    // so this request is accepted and reports "group_cleared". It is neither
                    // "unlinked" (no remote left) nor "group_removed" (the group remains).
                    PanelNoticePayload cleared = RangePayloads.handleUnlinkGroup(player, new UnlinkGroupPayload(
                            53, chests, id(Blocks.CHEST)));
                    helper.assertTrue(cleared != null, "não zerou o perfil da presa sozinha");
                    helper.assertValueEqual(key(cleared), NOTICE + "group_cleared",
                            "aviso do grupo da presa zerado");
                    // Even with only the attached entry left, the profile must end up default.
                    helper.assertTrue(remotes.group(chests).profile().isDefault(),
                            "o perfil da presa sozinha não zerou");
                })
                .thenSucceed();
    }

    /** O blank do menu segue o que o Desvincular faz: só é blank quando desvincular não muda nada. */
    @GameTest(template = "empty")
    public static void blankMatchesUnlink(GameTestHelper helper) {
        // Checks that the snapshot's blank flag agrees with unlink: blank exactly when
        // router.unlinkGroup reports no change.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.setBlock(REMOTE, Blocks.CHEST);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, REMOTE);

                    RemoteMachines remotes = router.remoteMachines();
                    int chests = RangeTestSupport.groupOf(router, helper.absolutePos(REMOTE));
                    helper.assertTrue(remotes.groupHasAttached(chests), "a presa não está no grupo dos baús");
                    // A player placed in the level without an open router menu. This test calls
                    // router.unlinkGroup directly instead of going through a payload, so no menu
                    // or container id is involved.
                    ServerPlayer player = TestPlayers.inLevel(helper);

                    // Com a remota vinculada o grupo não é blank; desvincular o deixa blank.
                    helper.assertFalse(blank(router, player, chests), "blank com uma remota");
                    // changed() reports whether the unlink altered anything. Here it is true
                    // because the remote chest is removed.
                    helper.assertTrue(router.unlinkGroup(chests, player).changed(),
                            "não desvinculou a remota");
                    // With only the attached entry left and everything reset, the group must count
                    // as blank.
                    helper.assertTrue(blank(router, player, chests), "a presa sozinha e zerada não é blank");
                    // Zerado, desvincular não muda nada.
                    helper.assertFalse(router.unlinkGroup(chests, player).changed(), "zerou o grupo já zerado");

                    // Cada mudança tira o blank, e desvincular a desfaz.
                    List<Runnable> changes = List.of(
                            () -> router.setCard(EditTarget.group(chests), ResourceType.ITEM, Direction.NORTH, 0,
                                    RangeTestSupport.itemCard()),
                            () -> remotes.group(chests).setName("Baús"),
                            () -> router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT),
                            () -> {
                                // A fresh config with just one face set to INSERT. Installing it
                                // as the attached entry's exception is the fourth way to make the
                                // group non-blank.
                                MachineConfig config = new MachineConfig();
                                config.face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
                                remotes.attached().setException(config);
                            });
                    // Applies each change alone, then unlinks to reset before the next one, so
                    // every case starts from the blank state. The index i names the failing change
                    // in messages: 0 is the card, 1 the name, 2 the router mode, 3 the exception.
                    for (int i = 0; i < changes.size(); i++) {
                        changes.get(i).run();
                        helper.assertFalse(blank(router, player, chests), "blank depois da mudança " + i);
                        // Every case needs a true changed(); otherwise the group would stay
                        // non-blank and the next iteration would start from a dirty state.
                        helper.assertTrue(router.unlinkGroup(chests, player).changed(),
                                "o Desvincular não mudou nada depois da mudança " + i);
                        helper.assertTrue(blank(router, player, chests), "não ficou blank depois de zerar " + i);
                    }
                    // The card from change 0 was returned to this player's inventory. Clearing
                    // empties it before the test ends.
                    player.getInventory().clearContent();
                })
                .thenSucceed();
    }

    /** O blank do grupo no retrato do menu. */
    private static boolean blank(RouterBlockEntity router, ServerPlayer player, int index) {
        // Reads the flag from a fresh RouterSnapshot, the same capture the menu is built from, so
        // the test checks what the menu would show.
        return RouterSnapshot.capture(router, player).range().group(index).blank();
    }

    /** Desvincular um grupo sem máquinas ({@code ×0}) o apaga; pedidos errados são recusados. */
    @GameTest(template = "empty")
    public static void unlinkEmptyGroupAndRefusals(GameTestHelper helper) {
        // A zero-machine group ("×0") is removed outright, with its own notice. Malformed requests
        // leave the linked furnace untouched.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);

                    RemoteMachines remotes = router.remoteMachines();
                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    // Um grupo sem máquina nenhuma.
                    MachineConfig profile = new MachineConfig();
                    // A non-default profile, so the empty group holds settings while having no
                    // machines.
                    profile.face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
                    // newGroup returns the group, and its id() is the index the payload uses. The
                    // smoker block is used only for this group, so the block check can tell it
                    // apart from the furnace group.
                    int empty = remotes.newGroup(id(Blocks.SMOKER), profile).id();

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];

                    // Bloco errado: recusa.
                    helper.assertTrue(RangePayloads.handleUnlinkGroup(player, new UnlinkGroupPayload(
                            53, furnaces, id(Blocks.SMOKER))) == null, "bloco errado aceito");
                    // Id que não existe: recusa.
                    helper.assertTrue(RangePayloads.handleUnlinkGroup(player, new UnlinkGroupPayload(
                            53, 999, id(Blocks.FURNACE))) == null, "id que não existe aceito");
                    // Id de outro menu: recusa.
                    helper.assertTrue(RangePayloads.handleUnlinkGroup(player, new UnlinkGroupPayload(
                            54, furnaces, id(Blocks.FURNACE))) == null, "outro menu aceito");
                    // None of the three refusals (wrong block, unknown id 999, container id 54
                    // instead of 53) may have removed furnace A.
                    helper.assertTrue(remotes.contains(helper.absolutePos(RangeTestSupport.FURNACE_A)),
                            "uma recusa desvinculou");

                    // The smoker id matches the empty group, so this request passes the block
                    // check and the whole group is deleted.
                    PanelNoticePayload notice = RangePayloads.handleUnlinkGroup(
                            player, new UnlinkGroupPayload(53, empty, id(Blocks.SMOKER)));
                    helper.assertTrue(notice != null, "não apagou o ×0");
                    // "group_removed" is the notice when there were no machines to unlink.
                    helper.assertValueEqual(key(notice), NOTICE + "group_removed", "aviso do ×0 sem nada");
                    helper.assertTrue(remotes.group(empty) == null, "o ×0 ficou");
                    // Deleting the empty group must leave the furnace group in place.
                    helper.assertTrue(remotes.group(furnaces) != null, "o outro grupo saiu");

                    // Apagar de novo é recusado.
                    helper.assertTrue(RangePayloads.handleUnlinkGroup(player, new UnlinkGroupPayload(
                            53, empty, id(Blocks.SMOKER))) == null, "apagou o ×0 duas vezes");
                })
                .thenSucceed();
    }

    /**
     * Inventário cheio: o cartão cai aos pés do jogador, nunca junto do roteador.
     */
    @GameTest(template = "empty")
    public static void unlinkGroupCardsOverflowAtFeet(GameTestHelper helper) {
        // With every main inventory slot full, a returned card has to be dropped as an item at the
        // player's position, not next to the router.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0,
                            RangeTestSupport.itemCard());

                    // Standing at an explicit position relative to the structure gives the drop a
                    // known place to search.
                    ServerPlayer player = TestPlayers.inLevel(helper);
                    // x and z of 4.5 put the player in the middle of a block. absoluteVec turns
                    // the structure-relative point into world coordinates.
                    Vec3 feet = helper.absoluteVec(new Vec3(4.5, 2.0, 4.5));
                    player.moveTo(feet);
                    // O jogador fica com o menu do roteador aberto.
                    player.containerMenu = new RouterMenu(53, player.getInventory(), router,
                            RouterSnapshot.capture(router, player));
                    // Full stacks of stone leave no free or mergeable slot in the main item list,
                    // so the card cannot be inserted there.
                    for (int i = 0; i < player.getInventory().items.size(); i++) {
                        player.getInventory().items.set(i, new ItemStack(Items.STONE, 64));
                    }
                    // Guard on the setup: the test stops here if the player is not in creative
                    // mode.
                    helper.assertTrue(player.isCreative(), "o jogador de teste não é criativo");

                    // The RouterMenu with id 53 installed above as the player's container menu
                    // makes this request match.
                    PanelNoticePayload notice = RangePayloads.handleUnlinkGroup(
                            player, new UnlinkGroupPayload(53, furnaces, id(Blocks.FURNACE)));
                    helper.assertTrue(notice != null, "não desvinculou");
                    // Zero cards in the inventory confirms the card did not fit and had to be
                    // dropped.
                    helper.assertValueEqual(cards(player), 0, "o cartão coube no inventário cheio");

                    // Searches a 1.5-block radius around the feet point for filter-card item
                    // entities only. Stone or other drops are ignored.
                    List<ItemEntity> atFeet = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                            new AABB(feet, feet).inflate(1.5), item -> item.getItem().is(ModItems.FILTER_CARD.get()));
                    // The finally block removes the dropped card entities and restores the menu
                    // even when an assertion throws, so nothing leaks into later tests.
                    try {
                        helper.assertValueEqual(atFeet.size(), 1, "cartões aos pés do jogador");
                        // A box around the router, grown by 1.0, must hold no card items. This
                        // makes sure the drop happened at the player and not at the router.
                        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                                new AABB(router.getBlockPos()).inflate(1.0),
                                item -> item.getItem().is(ModItems.FILTER_CARD.get())).isEmpty(),
                                "o cartão caiu no roteador");
                    } finally {
                        // Limpa o que o teste deixou no chão e no jogador.
                        atFeet.forEach(Entity::discard);
                        // Points the player back at its own inventory menu, so the hand-built
                        // RouterMenu does not stay open.
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /**
     * Um bloco diferente atualizado: o grupo antigo sai inteiro de uma vez, a máquina que entra vai
     * para o grupo que já tinha aquele bloco, os cartões voltam ao jogador, e o aviso traz com quantas.
     */
    @GameTest(template = "empty")
    public static void updateReturnsCardsToPlayer(GameTestHelper helper) {
        // The blast furnace at REMOTE is linked first, so a blast-furnace group already exists for
        // the replaced furnaces to join.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.setBlock(REMOTE, Blocks.BLAST_FURNACE);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, REMOTE);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                    // Both group indices are taken while the furnaces are still furnaces, before
                    // the world blocks are swapped.
                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    int blasts = RangeTestSupport.groupOf(router, helper.absolutePos(REMOTE));
                    router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0,
                            RangeTestSupport.itemCard());

                    // As duas fornalhas viram altos-fornos.
                    helper.setBlock(RangeTestSupport.FURNACE_A,
                            Blocks.BLAST_FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
                    // Swapping blocks in the world leaves the router's records showing furnaces;
                    // only updateReplaced brings them in line.
                    helper.setBlock(RangeTestSupport.FURNACE_B,
                            Blocks.BLAST_FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];

                    RemoteMachines remotes = router.remoteMachines();
                    // updateReplaced takes the machine indices to re-check and returns a Regroup
                    // result, which updatedNotice later turns into the notice.
                    RemoteMachines.Regroup result = router.updateReplaced(List.of(
                            remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_A)),
                            remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_B))), player);

                    // With both furnaces moved out, the old group has no machines left and is
                    // removed as a whole.
                    helper.assertTrue(router.remoteMachines().group(furnaces) == null, "o grupo vazio ficou");
                    // Furnace A now maps to the pre-existing blast-furnace group instead of a new
                    // one.
                    helper.assertValueEqual(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A)),
                            blasts, "A");
                    // The card set on the removed furnace group comes back to the player.
                    helper.assertValueEqual(cards(player), 1, "cartão no inventário");
                    // Any item entity within 2 blocks of the router fails this check, not only
                    // cards.
                    helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                            new AABB(router.getBlockPos()).inflate(2.0)).isEmpty(), "algo caiu no roteador");

                    // "updated" plus a second sibling with "cards_returned.one" reports one card
                    // coming back.
                    PanelNoticePayload notice = RangePayloads.updatedNotice(result);
                    helper.assertValueEqual(key(notice), NOTICE + "updated", "aviso");
                    helper.assertValueEqual(notice.message().getSiblings().size(), 2, "partes do aviso");
                    helper.assertTrue(
                            notice.message().getSiblings().get(1).getContents() instanceof TranslatableContents part
                                    && part.getKey().equals(NOTICE + "cards_returned.one"),
                            "cartões no aviso");
                })
                .thenSucceed();
    }

    /**
     * Com a máquina sozinha no grupo, atualizar troca o bloco do grupo e os cartões ficam com ele.
     */
    @GameTest(template = "empty")
    public static void updateKeepsCardsWithGroup(GameTestHelper helper) {
        // A lone machine keeps its group through a block change: the group's block is switched and
        // its cards stay with it.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);

                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    // A card and a configured face, so the group holds state that has to move
                    // along with the block change.
                    router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0,
                            RangeTestSupport.itemCard());
                    router.configureFace(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, PortMode.INSERT,
                            0, RedstoneMode.IGNORE);
                    // A fornalha vira um alto-forno.
                    helper.setBlock(RangeTestSupport.FURNACE_A,
                            Blocks.BLAST_FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];

                    // Machine index recorded by the router, used by the update payload together
                    // with the machine's world position.
                    int index = router.remoteMachines().index(helper.absolutePos(RangeTestSupport.FURNACE_A));
                    // Goes through the packet handler; its boolean result tells whether the update
                    // was accepted.
                    helper.assertTrue(ModPayloads.handleUpdateMachine(player, UpdateMachinePayload.machine(
                            53, index, helper.absolutePos(RangeTestSupport.FURNACE_A))),
                            "não atualizou");

                    // Same group index as before, now with the blast furnace block. The card stays
                    // in the group, so the player receives none.
                    MachineGroup group = router.remoteMachines().group(furnaces);
                    helper.assertTrue(group != null && group.block().equals(id(Blocks.BLAST_FURNACE)), "o grupo não mudou");
                    helper.assertTrue(group.hasCards(), "o cartão não foi junto");
                    helper.assertValueEqual(cards(player), 0, "cartão no jogador");

                    // De volta a fornalha: o grupo volta com os cartões e o aviso não traz a parte dos cartões.
                    helper.setBlock(RangeTestSupport.FURNACE_A,
                            Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
                    // Switching back to a furnace and calling updateReplaced directly, this time
                    // with the single index.
                    PanelNoticePayload notice = RangePayloads.updatedNotice(
                            router.updateReplaced(List.of(index), player));
                    // One machine gives "updated.one". With no card returned there are no
                    // siblings, unlike the two-part notice in the previous test.
                    helper.assertValueEqual(key(notice), NOTICE + "updated.one", "aviso");
                    helper.assertTrue(notice.message().getSiblings().isEmpty(),
                            "aviso sem cartões com a parte dos cartões");
                    // Checks the group reference taken before this second update, so the test
                    // requires the same group object to be updated in place.
                    helper.assertTrue(group.hasCards() && group.block().equals(id(Blocks.FURNACE)),
                            "o grupo não voltou");
                })
                .thenSucceed();
    }

    /** Sem o upgrade de alcance, desvincular é recusado. */
    @GameTest(template = "empty")
    public static void unlinkGroupRefusedWithoutUpgrade(GameTestHelper helper) {
        // A request that would otherwise match must be refused once the range upgrade is removed,
        // and nothing may be unlinked.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade is needed here only for linking; it is removed after the menu is
                    // open.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];

                    // ItemStack.EMPTY clears the upgrade slot, and rangeActive() must then report
                    // false.
                    router.setRangeUpgrade(ItemStack.EMPTY);
                    helper.assertFalse(router.rangeActive(), "o alcance vale sem o upgrade");

                    helper.assertTrue(RangePayloads.handleUnlinkGroup(player,
                            new UnlinkGroupPayload(53, furnaces, id(Blocks.FURNACE))) == null,
                            "desvinculou sem o upgrade");
                    // The refused request must leave both the group and both furnaces linked.
                    RemoteMachines remotes = router.remoteMachines();
                    helper.assertTrue(remotes.group(furnaces) != null, "o grupo saiu sem o upgrade");
                    // Both furnaces are checked, so a partial unlink would also fail the test.
                    helper.assertTrue(remotes.contains(helper.absolutePos(RangeTestSupport.FURNACE_A))
                                    && remotes.contains(helper.absolutePos(RangeTestSupport.FURNACE_B)),
                            "uma fornalha saiu sem o upgrade");
                })
                .thenSucceed();
    }
}
