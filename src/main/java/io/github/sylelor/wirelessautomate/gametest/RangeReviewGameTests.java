/*
 * Game tests for a router's range upgrade. They cover linking remote machines one by one and in
 * groups, the menu packet handlers, and save/load of group ids. Each test builds a router with
 * nearby machines through RangeTestSupport and waits until it is loaded. Only then does it install
 * the range upgrade, before any link. Packet handlers are called directly with the open menu's
 * container id, an index and a position, to show the server acts on the position. Every fake
 * player a test creates is removed in a finally block, so a failed assertion does not leave it in
 * the level.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.RenameTargetPayload;
import io.github.sylelor.wirelessautomate.packet.RevertMachinePayload;
import io.github.sylelor.wirelessautomate.packet.UnlinkMachinePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * PrefixGameTestTemplate(false) keeps template names unprefixed, so each test's "empty" template
 * is looked up as is rather than under the class name.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeReviewGameTests {
    // O índice segue a posição: o servidor confere a posição contra o índice recebido.
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void staleIndexFollowsThePosition(GameTestHelper helper) {
        // The router has to be fully loaded before it is touched, so every test gates its body
        // behind thenWaitUntil on waitLoaded.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router)).thenExecute(() -> {
            // The upgrade is installed before the first link call here and in every other test.
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
            RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
            RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
            BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
            BlockPos barrel = helper.absolutePos(RangeTestSupport.BARREL);
            // B's index is read after all three links. It is used only until the unlink below;
            // afterwards index(b) is looked up again instead of reusing indexB, since removing the
            // barrel may shift indices.
            int indexB = router.remoteMachines().index(b);
            // Setting a face on the single-machine target, rather than its group, is what should
            // mark B as an exception; the assertion below checks that flag.
            router.configureFace(EditTarget.machine(indexB), ResourceType.ITEM, Direction.UP,
                    PortMode.INSERT, 0, RedstoneMode.IGNORE);
            helper.assertTrue(router.remoteMachines().machine(indexB).hasException(),
                    "a B não virou exceção");

            // The one-element array lets openMenu hand back the player it creates alongside the
            // menu it returns.
            ServerPlayer[] holder = new ServerPlayer[1];
            RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
            ServerPlayer player = holder[0];
            // The try/finally removes the player even when an assertion in the block throws.
            try {
                // Índice 0 obsoleto com a posição do barril: sai o barril, não a A.
                helper.assertTrue(ModPayloads.handleUnlinkMachine(player,
                        new UnlinkMachinePayload(menu.containerId, 0, barrel)), "o índice velho recusou");
                helper.assertFalse(router.remoteMachines().contains(barrel), "o barril continua vinculado");
                helper.assertTrue(router.remoteMachines().contains(a), "a A saiu no lugar do barril");

                // O mesmo pedido de novo aponta para uma posição sem máquina e é recusado.
                helper.assertFalse(ModPayloads.handleUnlinkMachine(player,
                        new UnlinkMachinePayload(menu.containerId, 0, barrel)), "desvinculou uma posição sem máquina");
                helper.assertTrue(router.remoteMachines().contains(a), "a recusa tirou a A");

                // O Voltar ao perfil também segue a posição, não o índice.
                helper.assertTrue(ModPayloads.handleRevertMachine(player, new RevertMachinePayload(
                                menu.containerId, 0, b)), "o Voltar ao perfil recusou");
                helper.assertFalse(router.remoteMachines().machine(
                        router.remoteMachines().index(b)).hasException(), "a exceção da B ficou");
            } finally {
                RangeTestSupport.removePlayer(helper, player);
            }
        }).thenSucceed();
    }

    // O id de um grupo removido não volta depois de salvar e carregar.
    @GameTest(template = "empty")
    public static void groupIdNeverComesBack(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router)).thenExecute(() -> {
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
            RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
            // The barrel is the only machine of its kind linked, so unlinking it should drop its
            // whole group; the id is kept for the comparison after reload.
            int barrels = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.BARREL));
            helper.assertTrue(router.unlinkMachine(helper.absolutePos(RangeTestSupport.BARREL)), "não desvinculou o barril");
            helper.assertTrue(router.remoteMachines().group(barrels) == null, "o grupo do barril ficou");

            // Round trip through the full save and load on a fresh block entity at the same
            // position and state; the copy is never placed in the level.
            RegistryAccess registries = helper.getLevel().registryAccess();
            RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
            copy.loadWithComponents(router.saveWithFullMetadata(registries), registries);

            // The copy must hand out an id above the removed one, so the counter comes from saved
            // data and not from the groups that survived. For example, if the furnaces were group
            // 1 and the barrel group 2, only 1 survives; deriving from that maximum would give 2
            // again, while the test needs 3 or more.
            MachineGroup next = copy.remoteMachines().newGroup(
                    BuiltInRegistries.BLOCK.getKey(Blocks.BARREL), new MachineConfig());
            helper.assertTrue(next.id() > barrels, "o id " + barrels + " voltou: " + next.id());
        }).thenSucceed();
    }

    // Um save com dois grupos do mesmo id: o primeiro fica com o id, e o repetido ganha outro id
    // sem perder os cartões.
    @GameTest(template = "empty")
    public static void repeatedGroupIdKeepsCards(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router)).thenExecute(() -> {
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
            int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
            // The card sits on the furnace group, so the duplicated entry below carries it too.
            router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.UP, 0,
                    RangeTestSupport.itemCard());

            // Copia o grupo das fornalhas, com o cartão, como um grupo de barril com o mesmo id.
            RegistryAccess registries = helper.getLevel().registryAccess();
            CompoundTag tag = router.saveWithFullMetadata(registries);
            // Type 10 is the NBT compound tag id, so this reads the saved group entries as
            // compounds.
            ListTag groups = tag.getList("groups", 10);
            CompoundTag twin = null;
            // The matching entry is copied whole, including id and cards; only its block is
            // rewritten, so the load sees two groups sharing one id.
            for (int i = 0; i < groups.size(); i++) {
                if (groups.getCompound(i).getInt("id") == furnaces) {
                    twin = groups.getCompound(i).copy();
                }
            }
            ResourceLocation barrel = BuiltInRegistries.BLOCK.getKey(Blocks.BARREL);
            twin.putString("block", barrel.toString());
            groups.add(twin);
            // The extended list is written back under "groups" before the tag is loaded.
            tag.put("groups", groups);

            RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
            copy.loadWithComponents(tag, registries);
            RemoteMachines remotes = copy.remoteMachines();

            // One more group than the live router means the repeated entry was kept rather than
            // dropped.
            helper.assertValueEqual(remotes.groupCount(), router.remoteMachines().groupCount() + 1,
                    "grupos depois da carga");
            // The id must still resolve to the furnace group, the entry that came first in the
            // list.
            MachineGroup first = remotes.group(furnaces);
            helper.assertTrue(first != null
                            && first.block().equals(BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE)),
                    "o grupo das fornalhas não é o primeiro do id");
            // The repeated entry is found by its block, not its id; it must now carry a different
            // id and still have the copied card.
            MachineGroup other = remotes.firstGroupOf(barrel);
            helper.assertTrue(other != null && other.id() != furnaces,
                    "o repetido sumiu ou ficou com o mesmo id");
            helper.assertTrue(other.hasCards(), "o repetido perdeu os cartões");

            // A fornalha continua no grupo do id, e o próximo id não repete nenhum dos carregados.
            helper.assertValueEqual(RangeTestSupport.groupOf(copy, helper.absolutePos(RangeTestSupport.FURNACE_A)), furnaces,
                    "a fornalha mudou de grupo");
            // The new id must map back to this exact group and differ from the renumbered one, so
            // the counter has moved past every id seen during the load.
            MachineGroup next = remotes.newGroup(BuiltInRegistries.BLOCK.getKey(Blocks.CHEST), new MachineConfig());
            helper.assertTrue(remotes.group(next.id()) == next && next.id() != other.id(),
                    "id repetido de novo: " + next.id());
        }).thenSucceed();
    }

    // No modo Aventura o vinculador não escolhe o roteador nem vincula máquinas.
    @GameTest(template = "empty")
    public static void adventureDoesNotLink(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        ItemStack linker = RangeTestSupport.machinesLinker();
        ServerPlayer player = RangeTestSupport.linkerPlayer(helper, linker);
        helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router)).thenExecute(() -> {
            try {
                router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                // The game mode is switched only after the router has loaded, just before the
                // clicks.
                player.setGameMode(GameType.ADVENTURE);

                // O clique no roteador não o escolhe; com o roteador posto à mão, o clique na
                // máquina é recusado.
                RangeTestSupport.click(helper, player, RangeTestSupport.ROUTER, false);
                // A null router on the linker means the click on the router did not select it.
                helper.assertTrue(LinkerItem.router(linker) == null, "escolheu o roteador no modo aventura");
                // The router is written into the linker directly, so the machine click below is
                // tested on its own, apart from the refused router click.
                LinkerItem.setRouter(linker, GlobalPos.of(helper.getLevel().dimension(),
                        router.getBlockPos()));

                // A refused toggle reports both its status and the reason; only PROTECTED counts
                // here, not any other refusal.
                RangeLinks.Result result = RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A);
                helper.assertTrue(result.status() == RangeLinks.Status.REFUSED
                                && result.refusal() == RangeRules.LinkRefusal.PROTECTED,
                        "no modo aventura: " + result);
                helper.assertFalse(router.remoteMachines().contains(helper.absolutePos(RangeTestSupport.FURNACE_A)),
                        "vinculou no modo aventura");

                // Volta a Sobrevivência e o mesmo clique vincula.
                player.setGameMode(GameType.SURVIVAL);
                helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A).status(),
                        RangeLinks.Status.LINKED, "no modo sobrevivência");
            } finally {
                RangeTestSupport.removePlayer(helper, player);
            }
        }).thenSucceed();
    }

    // O mesmo clique que vincula desvincula.
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void linkerUnlinksInOneClick(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        ItemStack linker = RangeTestSupport.machinesLinker();
        // This player type records the last action bar message in actionBar, which the message
        // checks below read.
        TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
        // The position is relative to the test structure, turned absolute by absoluteVec.
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 3.0, 1.5)));
        player.setItemInHand(InteractionHand.MAIN_HAND, linker);
        BlockPos furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);
        helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router)).thenExecute(() -> {
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            LinkerItem.setRouter(linker, GlobalPos.of(helper.getLevel().dimension(),
                    router.getBlockPos()));
            helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A).status(),
                    RangeLinks.Status.LINKED, "vincular");
            // The barrel is linked too, so the test can show that unlinking the furnace leaves
            // other machines alone.
            helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.BARREL).status(),
                    RangeLinks.Status.LINKED, "vincular o barril");

            // Com cartão no grupo, o clique desvincula e o cartão vai para o inventário, não
            // para o chão.
            router.setCard(EditTarget.group(RangeTestSupport.groupOf(router, furnace)), ResourceType.ITEM,
                    Direction.UP, 0, RangeTestSupport.itemCard());
            // A toggle on an already linked machine unlinks it in that one call.
            helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A).status(),
                    RangeLinks.Status.UNLINKED, "o clique na vinculada");
            helper.assertFalse(router.remoteMachines().contains(furnace), "a fornalha continua vinculada");
            helper.assertTrue(router.remoteMachines().contains(helper.absolutePos(RangeTestSupport.BARREL)),
                    "o barril saiu junto");
            // Exactly one card is in the inventory, and no card item entity lies within 2.0 blocks
            // of the router, so the card was not dropped.
            helper.assertValueEqual(player.getInventory().countItem(ModItems.FILTER_CARD.get()), 1,
                    "o cartão não veio para o inventário");
            helper.assertItemEntityNotPresent(ModItems.FILTER_CARD.get(), RangeTestSupport.ROUTER, 2.0);

            // A mensagem diz que desvinculou e que o cartão voltou.
            assertKey(helper, player.actionBar, "item.wirelessautomate.linker.range.unlinked");
            helper.assertTrue(player.actionBar.getSiblings().stream().anyMatch(part ->
                            part.getContents() instanceof TranslatableContents c
                                    && c.getKey().equals("item.wirelessautomate.linker.range.cards_returned.one")),
                    "a mensagem não diz o cartão: " + player.actionBar.getString());
        }).thenSucceed();
    }

    // O rótulo da máquina segue a posição do pacote, e o nome do grupo exige o bloco do grupo.
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void renameFollowsPositionAndBlock(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router)).thenExecute(() -> {
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
            RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);

            // Índice 0 obsoleto com a posição do barril: o rótulo vai para o barril.
            BlockPos barrel = helper.absolutePos(RangeTestSupport.BARREL);
            int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
            ServerPlayer[] holder = new ServerPlayer[1];
            RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
            ServerPlayer player = holder[0];
            try {
                // Arguments are the container id, the target kind, the index (stale, 0), the
                // machine position, an optional block and the new label. The label must land on
                // the machine at the given position.
                helper.assertTrue(ModPayloads.handleRenameTarget(player, new RenameTargetPayload(
                                menu.containerId, EditTarget.Kind.MACHINE, 0, Optional.of(barrel),
                                Optional.empty(), "Barril")), "o índice velho recusou");
                helper.assertValueEqual(router.remoteMachines().machine(
                        router.remoteMachines().index(barrel)).label(), "Barril", "o rótulo não foi para o barril");

                // O nome do grupo acompanha o bloco exato: outro bloco ou nenhum é recusado.
                Optional<ResourceLocation> furnace = Optional.of(
                        BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE));
                Optional<ResourceLocation> chest = Optional.of(BuiltInRegistries.BLOCK.getKey(Blocks.CHEST));
                // A group rename carries the group's block; a different block, or none at all,
                // must be refused before the exact furnace block is accepted.
                helper.assertFalse(ModPayloads.handleRenameTarget(player, new RenameTargetPayload(
                                menu.containerId, EditTarget.Kind.GROUP, furnaces, Optional.empty(),
                                chest, "Errado")), "aceitou outro bloco");
                helper.assertFalse(ModPayloads.handleRenameTarget(player, new RenameTargetPayload(
                                menu.containerId, EditTarget.Kind.GROUP, furnaces, Optional.empty(),
                                Optional.empty(), "Sem bloco")), "aceitou sem o bloco");
                helper.assertTrue(ModPayloads.handleRenameTarget(player, new RenameTargetPayload(
                                menu.containerId, EditTarget.Kind.GROUP, furnaces, Optional.empty(),
                                furnace, "Fornos")), "não nomeou");
                // The name is read back from the group by the same id used in the packets.
                helper.assertValueEqual(router.remoteMachines().group(furnaces).name(), "Fornos",
                        "nome do grupo");

                // O próximo id de grupo é gravado no NBT.
                CompoundTag tag = router.saveWithFullMetadata(helper.getLevel().registryAccess());
                helper.assertValueEqual(tag.getInt("next_group"), router.remoteMachines().nextGroupId(),
                        "next_group no NBT");
            } finally {
                RangeTestSupport.removePlayer(helper, player);
            }
        }).thenSucceed();
    }

    /**
     * Passes only for a non-null message whose contents are translatable with exactly this key.
     * The && chain stops at null before reading contents, and a null message shows as "null" in
     * the failure text.
     */
    private static void assertKey(GameTestHelper helper, @Nullable Component message, String key) {
        helper.assertTrue(message != null
                        && message.getContents() instanceof TranslatableContents c
                        && c.getKey().equals(key),
                "esperava " + key + ", veio " + message);
    }
}
