/*
 * Game tests that drive the network tablet's panel on a live server without a client screen. Each
 * test places a chest with a router on top and records the player as its placer in the node index.
 * It then opens a TabletMenu directly as the player's container and calls the same payload
 * handlers a client packet would reach. After each handler call, the test polls the menu's pending
 * panel to see what would be pushed to the player. Most tests first wait until the NetworkManager
 * holds the router, and every test restores the player's inventory menu in a finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.PanelAccess;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.packet.SetNetworkPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TabletSelectNodePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * The tablet panel on the real server.
 * Choosing a node pushes its panel to the player; editing goes through the same payload handlers.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletPanelGameTests {
    /**
     * Relative test position of the machine block; owned puts the router one block above it, so
     * the router sits at A.above().
     */
    private static final BlockPos A = new BlockPos(0, 1, 0);
    /**
     * Relative spot two blocks along x from A, used only by the group test to place a furnace the
     * router can link.
     */
    private static final BlockPos FURNACE = new BlockPos(2, 1, 0);

    /**
     * Puts a test player at the centre of the block two above the given position, which is one
     * block above the router, and gives it a tablet in hotbar slot 0. The distance checks rely on
     * this placement, and clearing slot 0 later shows that editing needs the tablet.
     */
    private static ServerPlayer playerWithTablet(GameTestHelper helper, BlockPos router) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(router).above(2)));
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        return player;
    }

    /**
     * Builds the menu server-side and makes it the player's open container without going through a
     * screen. The payload handlers are then driven against this menu by containerId: a payload
     * carrying another id is refused, as the first test checks.
     */
    private static TabletMenu openTablet(ServerPlayer player, int containerId) {
        TabletMenu menu = new TabletMenu(containerId, player.getInventory(), player);
        player.containerMenu = menu;
        return menu;
    }

    /**
     * Places the machine block and a router above it facing up with the given tier, then sets its
     * network (may be null), name and placer. The router only reaches the NetworkManager once
     * loaded, so callers wait on loaded before using it.
     */
    private static RouterBlockEntity owned(GameTestHelper helper, ServerPlayer player, BlockPos machine,
                                           Block machineBlock, RouterTier tier, @Nullable UUID network, String name) {
        helper.setBlock(machine, machineBlock);
        BlockPos routerPos = machine.above();
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, tier));
        // The cast relies on the router block creating a RouterBlockEntity at routerPos.
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        router.setNetworkId(network);
        router.setName(name);
        // The recorded placer decides whether the player can see the node; the invisibility test
        // overwrites it afterwards with a random UUID.
        NodeIndex.placedBy(router, player.getUUID());
        return router;
    }

    /**
     * Builds the node key from the router's level and absolute position, the same form the
     * tablet's select payload carries.
     */
    private static NodeIndex.NodeKey key(RouterBlockEntity router) {
        return NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos());
    }
    /**
     * Used inside thenWaitUntil, so a failing assertion only makes the sequence retry on the next
     * tick until the router has registered itself.
     */
    private static void loaded(GameTestHelper helper, RouterBlockEntity router) {
        helper.assertTrue(NetworkManager.get().contains(router), "sem onLoad");
    }

    /**
     * Null-safe equality check whose failure message shows both the expected and the actual value.
     */
    private static void eq(GameTestHelper helper, @Nullable Object actual, @Nullable Object expected, String what) {
        helper.assertTrue(Objects.equals(actual, expected), what + ": esperado " + expected + ", veio " + actual);
    }

    /**
     * Calls the select handler directly, as if the client had sent the payload, and returns
     * whether the server accepted the choice.
     */
    private static boolean choose(ServerPlayer player, int containerId, NodeIndex.NodeKey node) {
        return TabletPayloads.handleSelectNode(player,
                new TabletSelectNodePayload(containerId, Optional.of(node)));
    }

    /**
     * Builds an item-face edit where only the face and the mode vary; the remaining arguments stay
     * fixed for every test.
     */
    private static SetFacePayload setFace(int containerId, Direction face, PortMode mode) {
        return new SetFacePayload(containerId, ResourceType.ITEM, face, mode,
                3, RedstoneMode.IGNORE);
    }

    /**
     * The whole loop: choosing a node sends its panel; edits go through the payload handlers and
     * come back in the panel; an unchanged panel is never resent; clearing the choice stops sending.
     */
    @GameTest(template = "empty")
    public static void choosingSendsPanelAndFaceEditsWork(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper, A);
        NetworkSavedData saved = NetworkSavedData.get(helper.getLevel().getServer());
        // Two networks are created so that SetNetwork can move a face from the router's network to
        // a different one and the change is visible.
        WaNetwork net = saved.create(player.getUUID(), "teste-painel-um");
        WaNetwork other = saved.create(player.getUUID(), "teste-painel-dois");
        RouterBlockEntity router = owned(helper, player, A, Blocks.CHEST,
                RouterTier.BASIC, net.id(), "Painel");
        // Each test opens its menu with its own containerId (80, 82, 83, 84, 85), and every
        // payload in that test must carry the same id.
        TabletMenu menu = openTablet(player, 80);

        // All checks run in one tick, after the router has loaded.
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    try {
                        // With nothing chosen there is no panel pending and nothing to edit.
                        helper.assertTrue(menu.pollPanel() == null, "painel sem nó escolhido");
                        helper.assertFalse(menu.canEdit(player), "editável sem nó escolhido");
                        // Edits before any choice are refused: there is no configuration to edit.
                        helper.assertFalse(ModPayloads.handleSetFace(player,
                                setFace(80, Direction.UP, PortMode.INSERT)), "editou sem nó escolhido");
                        // An id of 81 doesn't match the open menu's 80, so the choice is refused
                        // and the menu still has no node when the real choice follows.
                        helper.assertFalse(TabletPayloads.handleSelectNode(player,
                                new TabletSelectNodePayload(81, Optional.of(key(router)))), "outro containerId");

                        helper.assertTrue(choose(player, 80, key(router)), "não escolheu");
                        // pollPanel hands out the pending panel once; the second poll returning
                        // null shows that an unchanged panel is not queued again.
                        TabletPanelPayload panel = menu.pollPanel();
                        helper.assertTrue(panel != null, "o painel não saiu ao escolher");
                        eq(helper, panel.node(), Optional.of(key(router)), "nó do painel");
                        eq(helper, panel.access(), PanelAccess.EDIT, "acesso");
                        helper.assertTrue(panel.snapshot().isPresent()
                                        && panel.snapshot().get().pos().equals(router.getBlockPos()),
                                "snapshot do nó");
                        // The panel reports the range configured for the basic tier, the tier the
                        // router was placed with.
                        eq(helper, panel.range(), Config.TIERS.get(RouterTier.BASIC).range().get(), "alcance");
                        // The player stands about one block above the router, so any distance from
                        // 0 to 5 leaves slack for how the distance is measured.
                        helper.assertTrue(panel.distance() >= 0 && panel.distance() <= 5,
                                "distância " + panel.distance());
                        helper.assertTrue(menu.pollPanel() == null, "reenviou o que não mudou");

                        // The payloads survive their wire form — including the snapshot inside.
                        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                                Unpooled.buffer(), helper.getLevel().registryAccess());
                        TabletPanelPayload.STREAM_CODEC.encode(buf, panel);
                        // The decoded panel is compared with panel.asSent() rather than with panel
                        // itself.
                        helper.assertTrue(TabletPanelPayload.STREAM_CODEC.decode(buf).equals(panel.asSent()),
                                "painel pelo codec");
                        TabletSelectNodePayload select = new TabletSelectNodePayload(80, Optional.of(key(router)));
                        TabletSelectNodePayload.STREAM_CODEC.encode(buf, select);
                        helper.assertTrue(TabletSelectNodePayload.STREAM_CODEC.decode(buf).equals(select),
                                "escolha pelo codec");

                        // Every edit goes through the payload handlers.
                        helper.assertTrue(menu.canEdit(player), "não pode editar ao alcance");
                        // With a node chosen and the player in reach, the face edit lands on the
                        // chosen router's own item face.
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                setFace(80, Direction.UP, PortMode.INSERT)), "recusou o SetFace");
                        eq(helper, router.face(ResourceType.ITEM, Direction.UP).mode(),
                                PortMode.INSERT, "modo da face");
                        // The accepted edit changed the router's configuration, so a fresh panel
                        // is pending and shows the new mode.
                        panel = menu.pollPanel();
                        helper.assertTrue(panel != null && panel.snapshot().get()
                                        .face(ResourceType.ITEM, Direction.UP).mode() == PortMode.INSERT,
                                "o painel não mostra a face nova");
                        // Polling straight after the edit gives nothing, because nothing changed
                        // since the last panel.
                        helper.assertTrue(menu.pollPanel() == null, "reenviou depois da edição");

                        // Moves the router's UP item face onto the second network; the router
                        // itself stays on the first.
                        helper.assertTrue(ModPayloads.handleSetNetwork(player,
                                new SetNetworkPayload(80, ResourceType.ITEM, Direction.UP,
                                        Optional.of(other.id()))), "recusou o SetNetwork");
                        eq(helper, router.faceNetwork(ResourceType.ITEM, Direction.UP), other.id(), "rede da face");
                        panel = menu.pollPanel();
                        helper.assertTrue(panel != null && panel.snapshot().get()
                                        .network(ResourceType.ITEM, Direction.UP).equals(Optional.of(other.id())),
                                "o painel não mostra a rede nova");

                        // Renaming also goes through the chosen node, and the next panel carries
                        // the new name.
                        helper.assertTrue(ModPayloads.handleRename(player,
                                new RenameRouterPayload(80, "Novo nome")), "recusou o Rename");
                        eq(helper, router.name(), "Novo nome", "nome");
                        panel = menu.pollPanel();
                        helper.assertTrue(panel != null && panel.snapshot().get().name().equals("Novo nome"),
                                "o painel não mostra o nome novo");

                        // Clearing the choice stops the panel.
                        helper.assertTrue(TabletPayloads.handleSelectNode(player,
                                new TabletSelectNodePayload(80, Optional.empty())), "não largou a escolha");
                        helper.assertTrue(menu.pollPanel() == null, "painel sem nó");
                        helper.assertFalse(menu.canEdit(player), "editável sem nó escolhido");
                        helper.succeed();
                    } finally {
                        // Restores the inventory menu even when an assertion throws, so the
                        // TabletMenu doesn't stay open on the shared test player.
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /**
     * Out of reach the panel still shows the configuration, but it is read-only — beyond its own
     * radius the server refuses every edit — and editing returns the moment the player walks back.
     */
    @GameTest(template = "empty")
    public static void outOfReachIsReadOnly(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper, A);
        WaNetwork net = NetworkSavedData.get(helper.getLevel().getServer()).create(player.getUUID(), "teste-painel-longe");
        RouterBlockEntity router = owned(helper, player, A, Blocks.CHEST,
                RouterTier.BASIC, net.id(), "Longe");
        TabletMenu menu = openTablet(player, 82);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    try {
                        Vec3 machine = Vec3.atCenterOf(router.getBlockPos());
                        // Moves the player 300 blocks along x from the router; the test expects
                        // this to be outside the basic tier's reach.
                        player.moveTo(machine.add(300, 0, 0));
                        // Choosing is allowed out of reach; only editing is withheld.
                        helper.assertTrue(choose(player, 82, key(router)), "não escolheu fora do alcance");
                        TabletPanelPayload panel = menu.pollPanel();
                        helper.assertTrue(panel != null, "sem painel fora do alcance");
                        eq(helper, panel.access(), PanelAccess.READ_OUT_OF_REACH, "acesso");
                        helper.assertTrue(panel.snapshot().isPresent(), "sem a configuração para ler");
                        // The reported distance may be one block off the true distance.
                        helper.assertTrue(Math.abs(panel.distance() - 300) <= 1,
                                "distância " + panel.distance());
                        eq(helper, panel.range(), Config.TIERS.get(RouterTier.BASIC).range().get(), "alcance");
                        helper.assertFalse(menu.canEdit(player), "editável fora do alcance");

                        helper.assertFalse(ModPayloads.handleSetFace(player,
                                setFace(82, Direction.UP, PortMode.INSERT)), "editou fora do alcance");
                        helper.assertFalse(ModPayloads.handleRename(player,
                                new RenameRouterPayload(82, "Longe demais")), "renomeou fora do alcance");
                        // Both refused edits left the face at its default mode of NONE.
                        eq(helper, router.face(ResourceType.ITEM, Direction.UP).mode(),
                                PortMode.NONE, "modo da face");

                        // Walking back flips the access and the edits work again.
                        player.moveTo(machine.add(3, 0, 0));
                        helper.assertTrue(menu.canEdit(player), "não editável de volta ao alcance");
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                setFace(82, Direction.UP, PortMode.INSERT)), "recusou de volta ao alcance");
                        // The accepted edit queues a panel whose access has flipped back from
                        // read-only to EDIT.
                        panel = menu.pollPanel();
                        helper.assertTrue(panel != null && panel.access() == PanelAccess.EDIT,
                                "o acesso não voltou a editar");

                        // Without the tablet nothing is editable.
                        player.getInventory().setItem(0, ItemStack.EMPTY);
                        helper.assertFalse(menu.canEdit(player), "editável sem o Tablet");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** A router the player cannot see cannot be chosen. */
    @GameTest(template = "empty")
    public static void invisibleNodeCannotBeChosen(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper, A);
        // The network belongs to a random owner rather than to the player.
        WaNetwork net = NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "teste-painel-alheia");
        RouterBlockEntity router = owned(helper, player, A, Blocks.CHEST,
                RouterTier.BASIC, net.id(), "Alheio");
        // Someone else placed it: the player must not see it, let alone get its panel.
        NodeIndex.placedBy(router, UUID.randomUUID());
        TabletMenu menu = openTablet(player, 83);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    try {
                        // The refused choice leaves no node chosen and no panel, and a face edit
                        // has nothing to apply to.
                        helper.assertFalse(choose(player, 83, key(router)), "escolheu um nó invisível");
                        helper.assertTrue(menu.chosenNode() == null, "o nó invisível ficou escolhido");
                        helper.assertTrue(menu.pollPanel() == null, "painel de nó invisível");
                        helper.assertFalse(ModPayloads.handleSetFace(player,
                                setFace(83, Direction.UP, PortMode.INSERT)), "editou um nó invisível");

                        // A key five blocks above the router, where no node was ever placed, is
                        // refused as well.
                        NodeIndex.NodeKey unknown = new NodeIndex.NodeKey(
                                router.getLevel().dimension(), router.getBlockPos().offset(0, 5, 0));
                        helper.assertFalse(choose(player, 83, unknown), "escolheu um nó que não existe");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /**
     * A chosen node in a chunk that is not loaded is read-only, and showing it never loads the
     * chunk. The node is put straight into the node index at a far position.
     */
    @GameTest(template = "empty")
    public static void unloadedNodeIsReadOnlyAndNeverLoadsTheChunk(GameTestHelper helper) throws Exception {
        ServerPlayer player = playerWithTablet(helper, A);
        // Coordinates far from the test structure, so their chunk is not loaded when the test
        // starts.
        BlockPos farAway = new BlockPos(3_000_000, 64, 3_000_000);
        NodeIndex.NodeKey farKey = new NodeIndex.NodeKey(helper.getLevel().dimension(), farAway);

        // Build the node tag the way a saved index carries it, and load exactly that format.
        CompoundTag tag = new CompoundTag();
        tag.putString("dim", farKey.dimension().location().toString());
        tag.putLong("pos", farAway.asLong());
        tag.putString("tier", RouterTier.BASIC.getSerializedName());
        tag.putString("machine", BuiltInRegistries.BLOCK.getKey(Blocks.CHEST).toString());
        tag.putUUID("placedBy", player.getUUID());
        CompoundTag saved = new CompoundTag();
        ListTag nodes = new ListTag();
        nodes.add(tag);
        saved.put("nodes", nodes);
        // Loads a throwaway index from the tag and takes out the single entry it built for farKey.
        NodeIndex.Entry entry =
                NodeIndex.load(saved, helper.getLevel().registryAccess())
                        .entry(farKey);

        // Reaches into the live server index's private entries map to add the far node without
        // placing any block.
        Field entriesField = NodeIndex.class.getDeclaredField("entries");
        entriesField.setAccessible(true);
        NodeIndex index = NodeIndex.get(helper.getLevel().getServer());
        @SuppressWarnings("unchecked")
        Map<NodeIndex.NodeKey, NodeIndex.Entry> entries =
                (Map<NodeIndex.NodeKey, NodeIndex.Entry>) entriesField.get(index);
        // The fake entry is removed in the finally block so the server's index doesn't keep a node
        // that has no block behind it.
        entries.put(farKey, entry);
        // No tick sequence is used here: there is no block entity to wait for, so the checks run
        // straight away.
        TabletMenu menu = openTablet(player, 84);
        try {
            // Precondition: the chunk must be unloaded before choosing, or the later check would
            // prove nothing.
            helper.assertFalse(helper.getLevel().hasChunkAt(farAway), "o chunk longe já estava carregado");

            helper.assertTrue(choose(player, 84, farKey), "não escolheu o nó descarregado");
            TabletPanelPayload panel = menu.pollPanel();
            helper.assertTrue(panel != null, "sem painel do nó descarregado");
            eq(helper, panel.access(), PanelAccess.READ_UNLOADED, "acesso");
            // The node's configuration was never read, so the panel has no snapshot to show.
            helper.assertTrue(panel.snapshot().isEmpty(), "snapshot de um nó nunca lido");
            helper.assertFalse(menu.canEdit(player), "editável descarregado");
            // No router block entity is resolved for an unloaded node, which is why canEdit is
            // false.
            helper.assertTrue(menu.editedRouter() == null, "roteador de um nó descarregado");

            // The server refuses the edit even if the payload arrives.
            helper.assertFalse(ModPayloads.handleSetFace(player,
                    setFace(84, Direction.UP, PortMode.INSERT)), "editou um nó descarregado");
            // Checked again after both the choice and the refused edit, since either could have
            // loaded the chunk.
            helper.assertFalse(helper.getLevel().hasChunkAt(farAway), "o painel carregou o chunk");
            helper.succeed();
        } finally {
            entries.remove(farKey);
            player.containerMenu = player.inventoryMenu;
        }
    }

    /**
     * A group target can be chosen through the tablet: the panel follows the chosen target and
     * edits land in the group's profile.
     */
    @GameTest(template = "empty")
    public static void groupTargetWorksThroughTheTablet(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper, A);
        WaNetwork net = NetworkSavedData.get(helper.getLevel().getServer())
                .create(player.getUUID(), "teste-painel-grupo");
        RouterBlockEntity router = owned(helper, player, A, Blocks.CHEST,
                RouterTier.ADVANCED, net.id(), "Alcance");
        // The furnace is placed facing east before the router links it as a remote machine.
        helper.setBlock(FURNACE, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        TabletMenu menu = openTablet(player, 85);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    try {
                        // Give the router a range upgrade and link the furnace.
                        router.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
                        BlockPos furnace = helper.absolutePos(FURNACE);
                        helper.assertTrue(router.linkMachine(furnace), "não vinculou a fornalha");
                        // Finds the furnace's group by looking up its index in the router's remote
                        // machines.
                        int group = router.remoteMachines()
                                .machine(router.remoteMachines().index(furnace)).group();
                        ResourceLocation furnaceId = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

                        // Switching to a group target is refused while the tablet has no node
                        // chosen.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(85, group, furnaceId)),
                                "escolheu o alvo sem nó escolhido");
                        helper.assertTrue(choose(player, 85, key(router)), "não escolheu o nó");
                        helper.assertTrue(menu.pollPanel() != null, "sem painel");

                        // The group target is chosen by group number together with the furnace's
                        // block id.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(85, group, furnaceId)), "não trocou para o grupo");
                        eq(helper, menu.targetRef().target(), EditTarget.group(group), "alvo no menu");
                        TabletPanelPayload panel = menu.pollPanel();
                        helper.assertTrue(panel != null, "o painel não saiu ao trocar o alvo");
                        // The panel sent after the switch carries the group as its target,
                        // together with the range view.
                        eq(helper, panel.snapshot().get().target(), EditTarget.group(group), "alvo no painel");
                        helper.assertTrue(panel.snapshot().get().range().present(), "sem a visão do alcance");

                        // The edit lands in the group's profile; the attached face is untouched.
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                setFace(85, Direction.SOUTH, PortMode.EXTRACT)), "recusou a face do grupo");
                        // The edit went into the group's own profile, while the router's attached
                        // face stayed at NONE.
                        eq(helper, router.face(EditTarget.group(group), ResourceType.ITEM, Direction.SOUTH).mode(),
                                PortMode.EXTRACT, "perfil do grupo");
                        eq(helper, router.face(ResourceType.ITEM, Direction.SOUTH).mode(),
                                PortMode.NONE, "a presa mudou");

                        // A group paired with the wrong block is refused.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(85, group, BuiltInRegistries.BLOCK.getKey(Blocks.BARREL))),
                                "aceitou o bloco errado");
                        eq(helper, menu.targetRef().target(), EditTarget.group(group), "alvo depois da recusa");

                        // Choosing a node again restarts from the attached machine.
                        menu.chooseNode(null);
                        helper.assertTrue(choose(player, 85, key(router)), "não escolheu de novo");
                        eq(helper, menu.targetRef().target(), EditTarget.ATTACHED_TARGET,
                                "alvo depois de escolher de novo");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }
}
