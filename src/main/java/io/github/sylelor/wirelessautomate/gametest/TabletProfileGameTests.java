/*
 * GameTests for the Network Tablet's profile actions: copying a router's setup into the Tablet,
 * pasting it onto other nodes, undoing, comparing nodes against the stored profile, and forgetting
 * it. Each request goes through TabletPayloads.handleProfile, the same entry point a client
 * payload reaches, and the tests then inspect the routers, the Tablet stack's data components, and
 * the menu's snapshot and last notice. Each test builds machine-and-router stacks with owned,
 * opens a TabletMenu under its own container id where needed, and waits until NetworkManager holds
 * every router before running all of its checks in one step. The tests read the handler's result
 * as a count of nodes acted on, with -1 for a refused request and 0 for an accepted one that
 * changed nothing. Every test that opens a Tablet puts player.containerMenu back in a finally
 * block, and the two that insert an unloaded index entry through reflection remove it there too.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.Filter.ListMode;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.RemoteRouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.NodeIndex.NodeKey;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload.Action;
import io.github.sylelor.wirelessautomate.preset.ProfileDiff;
import io.github.sylelor.wirelessautomate.preset.ProfileDiff.What;
import io.github.sylelor.wirelessautomate.preset.ProfileSource;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Tablet profiles: copying a node's {@code RouterPreset} into
 * the Tablet's component, pasting it back — one, several, across dimensions — comparing
 * nodes against the stored profile, undoing, and the rules that keep copying
 * from leaking what the viewer cannot use.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletProfileGameTests {
    /**
     * Machine positions two blocks apart on x and z, so four machine-and-router stacks fit side by
     * side in the empty template. owned puts each router one block above its machine.
     */
    private static final BlockPos M1 = new BlockPos(0, 0, 0);
    private static final BlockPos M2 = new BlockPos(2, 0, 0);
    private static final BlockPos M3 = new BlockPos(0, 0, 2);
    private static final BlockPos M4 = new BlockPos(2, 0, 2);
    /**
     * Registry id of the vanilla chest. Tests compare it against ProfileSource.machine() and the
     * header summary, and write it as the "machine" string of hand-built index entries.
     */
    private static final ResourceLocation CHEST = BuiltInRegistries.BLOCK.getKey(Blocks.CHEST);

    /** The player with a Network Tablet in the first slot, standing three blocks above M1. */
    private static ServerPlayer playerWithTablet(GameTestHelper helper) {
        // Standing three blocks above M1 keeps every test node within reach.
        // undoSkipsWhatIsOutOfReach depends on this start point when it moves the player 300
        // blocks away and back.
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(M1).above(3)));
        // Slot 0 is where the tests read the PRESET and PROFILE_SOURCE components after COPY and
        // FORGET, so the Tablet must sit there.
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        return player;
    }

    private static TabletMenu openTablet(ServerPlayer player, int containerId) {
        // Assigning containerMenu makes this the player's open menu. The tests expect
        // handleProfile to refuse any request whose container id differs from the one given here,
        // as in 91 against 90.
        var menu = new TabletMenu(containerId, player.getInventory(), player);
        player.containerMenu = menu;
        return menu;
    }

    private static RouterBlockEntity owned(GameTestHelper helper, ServerPlayer player, BlockPos machine, Block block, String name) {
        // The router goes above the machine with FACING UP. In every placement here FACING points
        // away from the machine, as it does for the east-facing router in
        // profileDiffAndIndexNameTheMachineSide.
        helper.setBlock(machine, block);
        BlockPos pos = machine.above();
        helper.setBlock(pos, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = helper.getBlockEntity(pos);
        router.setName(name);
        // Records the player as the one who placed the node, which is what makes these nodes the
        // player's own. Tests make a node foreign by calling placedBy again with a random UUID.
        NodeIndex.placedBy(router, player.getUUID());
        return router;
    }

    private static NodeKey key(RouterBlockEntity router) {
        // Keys name the router's position and dimension, not the machine's, so every key passed to
        // handleProfile points at the block above the machine.
        return NodeKey.of(router.getLevel(), router.getBlockPos());
    }

    private static void loaded(GameTestHelper helper, RouterBlockEntity... routers) {
        for (var router : routers) {
            // Used inside thenWaitUntil: the failed assertion makes the sequence try again on
            // later ticks until every router is registered with NetworkManager, and the message
            // shows only if the test times out.
            helper.assertTrue(NetworkManager.get().contains(router), "sem onLoad");
        }
    }

    private static void eq(GameTestHelper helper, @Nullable Object actual, @Nullable Object expected, String what) {
        // Objects.equals lets either side be null, which the undo test needs when it expects
        // faceNetwork to be null again.
        helper.assertTrue(Objects.equals(actual, expected), what + ": esperado " + expected + ", veio " + actual);
    }

    private static Filter onlyOf(Item item) {
        // A whitelist holding one item. The undo test compares a restored face filter against a
        // fresh result of this method, so that check depends on Filter comparing by value.
        return new Filter(ListMode.WHITELIST, false, List.of(new FilterEntry.ItemEntry(new ItemStack(item), 0L)));
    }

    private static int profile(ServerPlayer player, int containerId, Action action, @Nullable NodeKey key, List<NodeKey> keys) {
        // Optional.ofNullable lets FORGET, UNDO and PASTE_SELECTED pass a null key. PASTE_SELECTED
        // carries its targets in the list instead.
        return TabletPayloads.handleProfile(player,
                new TabletProfilePayload(containerId, action, Optional.ofNullable(key), keys));
    }

    private static int profile(ServerPlayer player, int containerId, Action action, @Nullable NodeKey key) {
        return profile(player, containerId, action, key, List.of());
    }

    /**
     * Sets up exactly two faces: the item face on UP extracts with priority 5 and a diamond-only
     * filter, and the fluid face on DOWN inserts. That is why the tests expect configuredFaces and
     * the summary's faces to be 2, and why the diff test changes these fields one at a time.
     */
    private static void configure(RouterBlockEntity router, @Nullable UUID network) {
        router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
        router.setPriority(ResourceType.ITEM, Direction.UP, 5);
        router.setFilter(ResourceType.ITEM, Direction.UP, onlyOf(Items.DIAMOND));
        router.setMode(ResourceType.FLUID, Direction.DOWN, PortMode.INSERT);
        // Only the item face gets a network, so a profile taken from this setup has no network on
        // its fluid face. The diff test relies on that in its last case.
        if (network != null) router.setFaceNetwork(ResourceType.ITEM, Direction.UP, network);
    }

    private static boolean same(RouterBlockEntity a, RouterBlockEntity b) {
        // Two routers count as the same when presets copied from each are equal, which covers
        // every face setting RouterPreset holds.
        return RouterPreset.copyOf(a).equals(RouterPreset.copyOf(b));
    }

    /** The translation keys of the menu's last notice, each followed by a space. */
    private static String text(TabletMenu menu) {
        // The checks use contains on this string, so the trailing space after each key lets a test
        // match a whole key ending, as with "nothing_pasted ".
        StringBuilder keys = new StringBuilder();
        if (menu.lastNotice() != null) {
            collectKeys(menu.lastNotice(), keys);
        }
        return keys.toString();
    }

    private static void collectKeys(Component component, StringBuilder keys) {
        // Walks the component depth first: the root's key comes before its siblings' keys.
        // Arguments inside a translatable are not visited, so only keys of the component tree
        // itself are collected.
        if (component.getContents() instanceof TranslatableContents translatable) {
            keys.append(translatable.getKey()).append(' ');
        }
        component.getSiblings().forEach(sibling -> collectKeys(sibling, keys));
    }

    // ----------------------------------------------------------------- copy

    /** {@code COPY}: the Tablet stores the profile and its origin, the resnap shows the summary. Foreign nodes copy nothing. */
    @GameTest(template = "empty")
    public static void copyStoresProfileInTheTablet(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        // A network owned by the player, so the copied item face carries a network the viewer may
        // use and the copy is not narrowed by network access.
        var net1 = NetworkSavedData.get(helper.getLevel().getServer()).create(player.getUUID(), "teste-perfil-copia");
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        configure(source, net1.id());

        RouterBlockEntity foreign = owned(helper, player, M2, Blocks.CHEST, "Alheio");
        // A second placedBy with a random owner makes this node foreign to the player, and the
        // test expects COPY from it to be refused.
        NodeIndex.placedBy(foreign, UUID.randomUUID());

        TabletMenu menu = openTablet(player, 90);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, foreign))
                .thenExecute(() -> {
                    try {
                        // Container id 91 does not match the open menu's 90, so the request is
                        // refused before the key is looked at.
                        eq(helper, profile(player, 91, Action.COPY, key(source)), -1, "outro containerId");
                        eq(helper, profile(player, 90, Action.COPY, key(foreign)), -1, "nó que o jogador não vê");
                        // Both refusals must leave the Tablet without a PRESET component, so a
                        // refused copy never writes a partial profile.
                        helper.assertTrue(!player.getInventory().getItem(0).has(ModDataComponents.PRESET.get()),
                                "copiou o que foi recusado");

                        // Only a non-negative result is required here; the test does not pin the
                        // exact count COPY returns.
                        helper.assertTrue(profile(player, 90, Action.COPY, key(source)) >= 0, "recusou copiar");
                        // The stack reference is kept and read again after FORGET, so that later
                        // check passes only if FORGET removes the components from this same stack.
                        ItemStack tablet = player.getInventory().getItem(0);
                        RouterPreset preset = tablet.get(ModDataComponents.PRESET.get());
                        // The stored preset must equal a fresh copy of the source, so COPY keeps
                        // every face setting, including the network on the item face.
                        helper.assertTrue(preset != null && preset.equals(RouterPreset.copyOf(source)), "preset no Tablet");
                        eq(helper, preset.configuredFaces(), 2, "faces configuradas");
                        ProfileSource from = tablet.get(ModDataComponents.PROFILE_SOURCE.get());
                        helper.assertTrue(from != null && from.nodeName().equals("Origem") && from.machine().equals(CHEST),
                                "origem no Tablet");
                        eq(helper, from.origin(), key(source), "nó de origem");

                        // The header carries a summary of the stored profile, also through its codec.
                        menu.pollSnapshot();
                        TabletSnapshot snapshot = menu.snapshot();
                        helper.assertTrue(snapshot.profile().isPresent(), "cabeçalho sem perfil");
                        var summary = snapshot.profile().get();
                        eq(helper, summary.sourceName(), "Origem", "nome no resumo");
                        eq(helper, summary.machine(), CHEST, "máquina no resumo");
                        eq(helper, summary.faces(), 2, "faces com modo no resumo");
                        helper.assertTrue(summary.types().contains(ResourceType.ITEM)
                                && summary.types().contains(ResourceType.FLUID), "tipos no resumo");
                        // Encodes the header and decodes it again to check that the profile
                        // summary survives the network codec unchanged.
                        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
                        TabletSnapshot.HEADER_CODEC.encode(buf, snapshot);
                        helper.assertTrue(TabletSnapshot.HEADER_CODEC.decode(buf).profile().equals(snapshot.profile()),
                                "resumo pelo codec");

                        // Forgetting clears the profile from the Tablet and from the header.
                        helper.assertTrue(profile(player, 90, Action.FORGET, null) >= 0, "recusou esquecer");
                        helper.assertTrue(!tablet.has(ModDataComponents.PRESET.get())
                                        && !tablet.has(ModDataComponents.PROFILE_SOURCE.get()),
                                "o perfil ficou no Tablet");
                        menu.pollSnapshot();
                        helper.assertTrue(menu.snapshot().profile().isEmpty(), "o cabeçalho ainda leva o perfil");
                        helper.succeed();
                    } finally {
                        // Restores the player's own inventory menu so the Tablet menu opened for
                        // this test does not stay open for later tests sharing the player.
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    // -------------------------------------------------------------- paste one

    /** {@code PASTE_ONE}: the chosen node becomes the profile, with a notice, undoable. Without a profile, from another menu or onto the origin nothing is pasted. */
    @GameTest(template = "empty")
    public static void pasteOneAppliesAndKeepsTheOrigin(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity target = owned(helper, player, M2, Blocks.CHEST, "Alvo");
        configure(source, null);

        TabletMenu menu = openTablet(player, 92);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, target))
                .thenExecute(() -> {
                    try {
                        // Pasting before any COPY is refused, since the Tablet has no profile yet.
                        eq(helper, profile(player, 92, Action.PASTE_ONE, key(target)), -1, "colou sem perfil");
                        profile(player, 92, Action.COPY, key(source));

                        // A paste from another container id is refused even though a profile is
                        // now stored.
                        eq(helper, profile(player, 93, Action.PASTE_ONE, key(target)), -1, "outro containerId");
                        // One target pasted. The target must then match the source, and the menu
                        // must offer an undo.
                        eq(helper, profile(player, 92, Action.PASTE_ONE, key(target)), 1, "nós colados");
                        helper.assertTrue(same(source, target), "o alvo não ficou como o perfil");
                        helper.assertTrue(text(menu).contains("pasted"), "aviso: " + text(menu));
                        helper.assertTrue(menu.canUndo(), "sem desfazer depois de colar");

                        // Pasting onto the node the profile came from is accepted but changes
                        // nothing: the count is 0 rather than -1, and the notice carries
                        // nothing_pasted instead of a refusal.
                        eq(helper, profile(player, 92, Action.PASTE_ONE, key(source)), 0, "colou na origem");
                        helper.assertTrue(text(menu).contains("nothing_pasted "), "aviso sem colar: " + text(menu));
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    // ----------------------------------------------------------- paste many

    /** {@code PASTE_SELECTED}: the origin is skipped, the unloaded chunk stays untouched and counts as skipped. */
    @GameTest(template = "empty")
    public static void pasteSelectedSkipsOriginAndUnloaded(GameTestHelper helper) throws Exception {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity alvo1 = owned(helper, player, M2, Blocks.CHEST, "Alvo 1");
        RouterBlockEntity alvo2 = owned(helper, player, M3, Blocks.CHEST, "Alvo 2");
        // A furnace-backed router that is never picked. It must end with no configured faces,
        // which shows the paste touched only the chosen keys.
        RouterBlockEntity other = owned(helper, player, M4, Blocks.FURNACE, "Forno");
        configure(source, null);

        // A ghost far away: recorded in the index, its chunk not loaded.
        BlockPos far = new BlockPos(3_000_000, 64, 3_000_000);
        var ghost = new NodeKey(helper.getLevel().dimension(), far);

        TabletMenu menu = openTablet(player, 94);
        var index = NodeIndex.get(helper.getLevel().getServer());
        // The index's private entries map is read through reflection so a ghost entry can be put
        // straight into the live index and taken out again in finally.
        var field = NodeIndex.class.getDeclaredField("entries");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        var entries = (Map<NodeKey, NodeIndex.Entry>) field.get(index);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, alvo1, alvo2, other))
                .thenExecute(() -> {
                    try {
                        // Builds an index file holding a single node, then runs it through
                        // NodeIndex.load so the ghost gets a real Entry, placed by the player,
                        // rather than one built by hand.
                        var node = new CompoundTag();
                        node.putString("dim", ghost.dimension().location().toString());
                        node.putLong("pos", far.asLong());
                        node.putString("tier", RouterTier.BASIC.getSerializedName());
                        node.putString("machine", CHEST.toString());
                        node.putString("name", "Fantasma");
                        node.putUUID("placedBy", player.getUUID());
                        var file = new CompoundTag();
                        var nodes = new ListTag();
                        nodes.add(node);
                        file.put("nodes", nodes);
                        entries.put(ghost, NodeIndex.load(file, helper.getLevel().registryAccess()).entry(ghost));
                        helper.assertFalse(helper.getLevel().hasChunkAt(far),
                                "o chunk longe já estava carregado");

                        profile(player, 94, Action.COPY, key(source));
                        // Change the origin after copying, so a paste onto it would show.
                        source.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);

                        // Four picks, two of which are skipped: the origin, and the ghost whose
                        // chunk is not loaded. The expected count is therefore 2.
                        List<NodeKey> picked = List.of(key(alvo1), key(alvo2), key(source), ghost);
                        eq(helper, profile(player, 94, Action.PASTE_SELECTED, null, picked), 2, "colados nos marcados");
                        helper.assertTrue(same(alvo1, alvo2) && RouterPreset.copyOf(alvo1).configuredFaces() == 2,
                                "os alvos não receberam o perfil");
                        helper.assertTrue(RouterPreset.copyOf(other).configuredFaces() == 0, "colou fora dos marcados");
                        eq(helper, source.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT, "colou na origem");
                        // The notice must name both the pasted and the skipped nodes, so skips are
                        // reported rather than dropped silently.
                        helper.assertTrue(text(menu).contains("pasted") && text(menu).contains("skipped"),
                                "aviso sem os que ficaram de fora: " + text(menu));
                        // The paste must not load the ghost's chunk just to reach it.
                        helper.assertFalse(helper.getLevel().hasChunkAt(far), "colar carregou o chunk");
                        helper.succeed();
                    } finally {
                        // Removes the ghost even when an assertion fails, so the shared index
                        // holds no fake node for later tests.
                        entries.remove(ghost);
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** The payload validates its own bounds: too many or no keys are refused, and foreign nodes and the origin get nothing. */
    @GameTest(template = "empty")
    public static void pasteSelectedLimitsAndValidates(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity mine = owned(helper, player, M2, Blocks.CHEST, "Meu");
        RouterBlockEntity foreign = owned(helper, player, M3, Blocks.CHEST, "Alheio");
        NodeIndex.placedBy(foreign, UUID.randomUUID());
        configure(source, null);

        openTablet(player, 95);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, mine, foreign))
                .thenExecute(() -> {
                    try {
                        profile(player, 95, Action.COPY, key(source));

                        var many = new ArrayList<NodeKey>();
                        // 257 keys, one more than the 256 the codec accepts. They point at empty
                        // spots, so refusal must come from the count alone.
                        for (int i = 0; i < 257; i++) {
                            many.add(new NodeKey(helper.getLevel().dimension(), new BlockPos(i, 70, 0)));
                        }
                        eq(helper, profile(player, 95, Action.PASTE_SELECTED, null, many), -1, "257 chaves");
                        // An empty key list is refused as well, rather than counting as an
                        // accepted paste of zero nodes.
                        eq(helper, profile(player, 95, Action.PASTE_SELECTED, null, List.of()), -1, "sem chaves");

                        // The codec refuses the payload above 256 keys.
                        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
                        var tooMany = new TabletProfilePayload(95, Action.PASTE_SELECTED, Optional.empty(), many);
                        boolean refused = false;
                        // The oversized payload counts as refused if either encoding or decoding
                        // throws, so the test does not depend on which side checks the bound.
                        try {
                            TabletProfilePayload.STREAM_CODEC.encode(buf, tooMany);
                            TabletProfilePayload.STREAM_CODEC.decode(buf);
                        } catch (RuntimeException expected) {
                            refused = true;
                        }
                        helper.assertTrue(refused, "o codec aceitou mais de 256 chaves");

                        // Three keys within bounds must round-trip through the codec and compare
                        // equal, so the payload keeps the order and content of its key list.
                        var ok = new TabletProfilePayload(95, Action.PASTE_SELECTED, Optional.empty(),
                                List.of(key(mine), key(foreign), key(source)));
                        buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
                        TabletProfilePayload.STREAM_CODEC.encode(buf, ok);
                        helper.assertTrue(TabletProfilePayload.STREAM_CODEC.decode(buf).equals(ok),
                                "payload pelo codec");

                        // As in the earlier paste test, the origin is changed so a paste onto it
                        // would show.
                        source.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                        // Of the three picks only the player's own node counts: the foreign one is
                        // not visible and the origin is skipped, so the result is 1.
                        eq(helper, profile(player, 95, Action.PASTE_SELECTED, null,
                                List.of(key(mine), key(foreign), key(source))), 1, "colados nos marcados");
                        eq(helper, mine.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.EXTRACT, "nó marcado");
                        helper.assertTrue(RouterPreset.copyOf(foreign).configuredFaces() == 0,
                                "colou num nó que não vê");
                        eq(helper, source.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT, "colou na origem");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    // ----------------------------------------------- access, undo and queries

    /** A network the viewer cannot use is not pasted: the target keeps its own, the other face settings apply. */
    @GameTest(template = "empty")
    public static void networkTheViewerCannotUseStaysAsItWas(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        var data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork mine = data.create(player.getUUID(), "teste-perfil-minha");
        // A network owned by someone else, which the player cannot use. The source's item face is
        // put on it.
        WaNetwork foreign = data.create(UUID.randomUUID(), "teste-perfil-alheia");
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity target = owned(helper, player, M2, Blocks.CHEST, "Alvo");
        configure(source, foreign.id());
        source.setFaceNetwork(ResourceType.FLUID, Direction.DOWN, mine.id());
        // The target's item face already sits in the viewer's own network.
        target.setFaceNetwork(ResourceType.ITEM, Direction.UP, mine.id());

        TabletMenu menu = openTablet(player, 96);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, target))
                .thenExecute(() -> {
                    try {
                        profile(player, 96, Action.COPY, key(source));
                        // The paste succeeds even though one face's network cannot be used; only
                        // that network is held back.
                        eq(helper, profile(player, 96, Action.PASTE_ONE, key(target)), 1, "colados");

                        // The item face's mode comes from the profile while its network stays the
                        // target's own. The fluid face takes the usable network from the profile,
                        // and the notice reports the kept face.
                        eq(helper, target.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.EXTRACT, "modo colado");
                        eq(helper, target.faceNetwork(ResourceType.ITEM, Direction.UP), mine.id(),
                                "a rede que não pode usar entrou");
                        eq(helper, target.faceNetwork(ResourceType.FLUID, Direction.DOWN), mine.id(),
                                "a rede que pode usar não entrou");
                        helper.assertTrue(text(menu).contains("kept"),
                                "aviso sem as faces mantidas: " + text(menu));
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** {@code UNDO} restores mode, filter and networks of every pasted node, including having no network. */
    @GameTest(template = "empty")
    public static void undoRestoresModeFilterAndNetworksIncludingNone(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        var net1 = NetworkSavedData.get(helper.getLevel().getServer()).create(player.getUUID(), "teste-perfil-desfaz");
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity target = owned(helper, player, M2, Blocks.CHEST, "Alvo");
        RouterBlockEntity third = owned(helper, player, M3, Blocks.CHEST, "Terceiro");
        configure(source, net1.id());
        // The target starts with its own setup: a mode, another filter, no network.
        target.setMode(ResourceType.ITEM, Direction.UP, PortMode.BOTH);
        target.setFilter(ResourceType.ITEM, Direction.UP, onlyOf(Items.STONE));
        // The third node has only a network on its item face, so the undo must also restore a face
        // that has a network but no mode.
        third.setFaceNetwork(ResourceType.ITEM, Direction.UP, net1.id());

        TabletMenu menu = openTablet(player, 97);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, target, third))
                .thenExecute(() -> {
                    try {
                        // No undo before any paste: the session opens empty.
                        eq(helper, profile(player, 97, Action.UNDO, null), -1, "desfez sem ter colado");

                        // Taken before the paste, these copies are what UNDO must return each node
                        // to exactly.
                        RouterPreset targetBefore = RouterPreset.copyOf(target);
                        RouterPreset thirdBefore = RouterPreset.copyOf(third);
                        profile(player, 97, Action.COPY, key(source));
                        List<NodeKey> picked = List.of(key(target), key(third));

                        eq(helper, profile(player, 97, Action.PASTE_SELECTED, null, picked), 2, "colados");
                        eq(helper, target.faceNetwork(ResourceType.ITEM, Direction.UP), net1.id(), "rede colada");
                        helper.assertTrue(!RouterPreset.copyOf(target).equals(targetBefore),
                                "colar não mudou o alvo");

                        // UNDO sent under another container id is refused, and the paste stays in
                        // place for the next request.
                        eq(helper, profile(player, 98, Action.UNDO, null), -1, "outro containerId");
                        // Both pasted nodes are restored, and the target's item network goes back
                        // to null rather than keeping the pasted one.
                        eq(helper, profile(player, 97, Action.UNDO, null), 2, "restaurados");
                        helper.assertTrue(RouterPreset.copyOf(target).equals(targetBefore),
                                "o alvo não voltou: " + RouterPreset.copyOf(target) + " x " + targetBefore);
                        eq(helper, target.faceNetwork(ResourceType.ITEM, Direction.UP), null, "voltou a sem rede");
                        eq(helper, target.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.BOTH, "modo");
                        eq(helper, target.face(ResourceType.ITEM, Direction.UP).filter(), onlyOf(Items.STONE), "filtro");
                        helper.assertTrue(RouterPreset.copyOf(third).equals(thirdBefore), "o terceiro não voltou");

                        // The undo is spent and does not respond to a second request.
                        helper.assertFalse(menu.canUndo(), "ainda pode desfazer depois de desfazer");
                        eq(helper, profile(player, 97, Action.UNDO, null), -1, "desfez duas vezes");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** The undo exists only for the menu that holds it: close the Tablet and the memory goes with it. */
    @GameTest(template = "empty")
    public static void undoIsLostWhenTheTabletCloses(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity target = owned(helper, player, M2, Blocks.CHEST, "Alvo");
        configure(source, null);

        TabletMenu first = openTablet(player, 99);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, target))
                .thenExecute(() -> {
                    try {
                        profile(player, 99, Action.COPY, key(source));
                        profile(player, 99, Action.PASTE_ONE, key(target));
                        helper.assertTrue(first.canUndo(), "sem desfazer");
                        RouterPreset pasted = RouterPreset.copyOf(target);

                        // Reopening the Tablet: nothing to undo.
                        TabletMenu second = openTablet(player, 100);
                        helper.assertFalse(second.canUndo(), "o desfazer sobreviveu ao fechar");
                        eq(helper, profile(player, 100, Action.UNDO, null), -1, "desfez num menu novo");
                        // The closed menu cannot undo either.
                        eq(helper, profile(player, 99, Action.UNDO, null), -1, "desfez num menu fechado");
                        helper.assertTrue(RouterPreset.copyOf(target).equals(pasted), "o alvo mudou");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** Nodes out of the player's reach at undo time are left as they are. */
    @GameTest(template = "empty")
    public static void undoSkipsWhatIsOutOfReach(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity target = owned(helper, player, M2, Blocks.CHEST, "Alvo");
        configure(source, null);

        openTablet(player, 101);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, target))
                .thenExecute(() -> {
                    try {
                        // Remembers the start position so the player can be put back after the
                        // out-of-reach check.
                        Vec3 near = player.position();
                        RouterPreset before = RouterPreset.copyOf(target);
                        profile(player, 101, Action.COPY, key(source));
                        profile(player, 101, Action.PASTE_ONE, key(target));
                        RouterPreset pasted = RouterPreset.copyOf(target);

                        // Move the player out of reach before undoing.
                        player.moveTo(near.add(300.0, 0.0, 0.0));
                        // The undo is accepted but restores nothing: 0 rather than -1, and the
                        // target keeps the pasted setup.
                        eq(helper, profile(player, 101, Action.UNDO, null), 0, "restaurados fora do alcance");
                        helper.assertTrue(RouterPreset.copyOf(target).equals(pasted), "desfez fora do alcance");
                        player.moveTo(near);
                        // The target started with no configured faces, so a real undo would have
                        // changed it. This keeps the earlier equality check meaningful.
                        helper.assertTrue(before.configuredFaces() == 0, "teste mal montado");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** The diff reports the first difference, items before fluids. */
    @GameTest(template = "empty")
    public static void profileDiffFindsTheFirstDifference(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        var data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork one = data.create(player.getUUID(), "teste-diff-um");
        WaNetwork two = data.create(player.getUUID(), "teste-diff-dois");
        RouterBlockEntity a = owned(helper, player, M1, Blocks.CHEST, "A");
        RouterBlockEntity b = owned(helper, player, M2, Blocks.CHEST, "B");
        configure(a, one.id());
        configure(b, one.id());

        // Nothing waits for loading here: ProfileDiff reads the block entity directly, and no menu
        // or payload is involved.
        RouterPreset profile = RouterPreset.copyOf(a);
        // Two routers built by the same configure call must show no difference, both through
        // firstDifference and through match.
        helper.assertTrue(ProfileDiff.firstDifference(profile, b).isEmpty(), "cópias diferem");
        helper.assertTrue(ProfileDiff.match(profile, b).equal(), "cópias não são iguais");

        // Each block below changes one field on b's item face, checks the reported difference,
        // then sets the field back so the next case starts from an equal node.
        b.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
        // Direction.UP on this router is reported as RemoteSide.TOP; the difference names the
        // machine side, not the world direction.
        eq(helper, ProfileDiff.firstDifference(profile, b).orElse(null),
                ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, What.MODE), "modo");
        b.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);

        b.setFaceNetwork(ResourceType.ITEM, Direction.UP, two.id());
        eq(helper, ProfileDiff.firstDifference(profile, b).orElse(null),
                ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, What.NETWORK), "rede");
        b.setFaceNetwork(ResourceType.ITEM, Direction.UP, one.id());

        b.setFilter(ResourceType.ITEM, Direction.UP, onlyOf(Items.STONE));
        eq(helper, ProfileDiff.firstDifference(profile, b).orElse(null),
                ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, What.FILTER), "filtro");
        b.setFilter(ResourceType.ITEM, Direction.UP, onlyOf(Items.DIAMOND));

        b.setPriority(ResourceType.ITEM, Direction.UP, 9);
        eq(helper, ProfileDiff.firstDifference(profile, b).orElse(null),
                ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, What.PRIORITY), "prioridade");
        b.setPriority(ResourceType.ITEM, Direction.UP, 5);

        b.setRedstone(ResourceType.ITEM, Direction.UP, RedstoneMode.HIGH);
        eq(helper, ProfileDiff.firstDifference(profile, b).orElse(null),
                ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, What.REDSTONE), "redstone");
        b.setRedstone(ResourceType.ITEM, Direction.UP, RedstoneMode.IGNORE);

        // A difference on the fluid face.
        b.setMode(ResourceType.FLUID, Direction.DOWN, PortMode.EXTRACT);
        eq(helper, ProfileDiff.firstDifference(profile, b).orElse(null),
                ProfileDiff.ProfileMatch.differs(ResourceType.FLUID, RemoteSide.BOTTOM, What.MODE), "fluido");

        // Items sit before fluids in the fixed order of the types.
        b.setPriority(ResourceType.ITEM, Direction.UP, 1);
        eq(helper, ProfileDiff.firstDifference(profile, b).orElse(null),
                ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, What.PRIORITY), "itens antes de fluidos");

        // A network on a face where the profile has none is no difference.
        helper.assertTrue(LoadedTypes.contains(ResourceType.ITEM),
                "Itens sempre carregado");
        b.setPriority(ResourceType.ITEM, Direction.UP, 5);
        b.setMode(ResourceType.FLUID, Direction.DOWN, PortMode.INSERT);
        // The profile has no network on its fluid face, so b having one there must not count as a
        // difference.
        b.setFaceNetwork(ResourceType.FLUID, Direction.DOWN, two.id());
        helper.assertTrue(ProfileDiff.firstDifference(profile, b).isEmpty(),
                "rede do nó onde o perfil não tem");
        helper.succeed();
    }

    /** The difference names the machine side, and the node index reports the faces in the machine's frame. */
    @GameTest(template = "empty")
    public static void profileDiffAndIndexNameTheMachineSide(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        var network = NetworkSavedData.get(helper.getLevel().getServer()).create(player.getUUID(), "teste-lado");
        RouterBlockEntity a = owned(helper, player, M1, Blocks.CHEST, "A");
        configure(a, network.id());
        RouterPreset profile = RouterPreset.copyOf(a);

        // A router east of a chest that faces south: the east face is the machine's right side.
        helper.setBlock(M4, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH));
        helper.setBlock(M4.east(), ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.EAST));
        RouterBlockEntity side = helper.getBlockEntity(M4.east());
        NodeIndex.placedBy(side, player.getUUID());

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, side))
                .thenExecute(() -> {
                    // Only the east item face is set, so any difference must come from that face.
                    side.setMode(ResourceType.ITEM, Direction.EAST, PortMode.INSERT);
                    // attachedFront reports the chest's facing as a Direction ordinal.
                    eq(helper, side.attachedFront(), Direction.SOUTH.ordinal(), "frente do baú");
                    eq(helper, ProfileDiff.firstDifference(profile, side).orElse(null),
                            ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.RIGHT, What.MODE), "lado da diferença");

                    // The index entry reports face modes by machine side as well: RIGHT holds
                    // INSERT and FRONT holds NONE.
                    var entry = NodeIndex.get(helper.getLevel().getServer()).entry(key(side));
                    eq(helper, entry.faceMode(ResourceType.ITEM, RemoteSide.RIGHT), PortMode.INSERT, "quadradinho da Direita");
                    eq(helper, entry.faceMode(ResourceType.ITEM, RemoteSide.FRONT), PortMode.NONE, "quadradinho da Frente");
                    helper.succeed();
                });
    }

    /** {@code restoreTo} leaves every face exactly as in the preset: modes, networks, and the types the preset never saw. */
    @GameTest(template = "empty")
    public static void restoreToLeavesFacesExactlyAsInThePreset(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        var net1 = NetworkSavedData.get(helper.getLevel().getServer()).create(player.getUUID(), "teste-restaura");
        RouterBlockEntity router = owned(helper, player, M1, Blocks.CHEST, "R");
        // The preset is taken while only the item face on UP extracts, with no networks and
        // nothing on other types.
        router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
        RouterPreset before = RouterPreset.copyOf(router);

        // Adds settings the preset does not have: a network on the item face, a fluid mode, and a
        // network on an energy face the preset never configured.
        router.setFaceNetwork(ResourceType.ITEM, Direction.UP, net1.id());
        router.setMode(ResourceType.FLUID, Direction.DOWN, PortMode.BOTH);
        router.setFaceNetwork(ResourceType.ENERGY, Direction.EAST, net1.id());

        // restoreTo must undo all three, including the energy network, so it clears faces absent
        // from the preset instead of leaving them.
        before.restoreTo(router);
        helper.assertTrue(RouterPreset.copyOf(router).equals(before), "restoreTo não devolveu o preset");
        eq(helper, router.faceNetwork(ResourceType.ITEM, Direction.UP), null, "rede de Itens");
        eq(helper, router.faceNetwork(ResourceType.ENERGY, Direction.EAST), null, "rede de Energia");
        helper.succeed();
    }

    /** Per node: equal, different with the first difference named, and nothing without a profile. */
    @GameTest(template = "empty")
    public static void nodeViewComparesOnlyWithAStoredProfile(GameTestHelper helper) throws Exception {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        // Three routers with the same configuration; one then has its item mode changed, so
        // exactly one loaded node differs from the profile.
        RouterBlockEntity same = owned(helper, player, M2, Blocks.CHEST, "Igual");
        RouterBlockEntity different = owned(helper, player, M3, Blocks.CHEST, "Diferente");
        configure(source, null);
        configure(same, null);
        configure(different, null);
        different.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);

        // An unloaded node: known only by the index.
        BlockPos far = new BlockPos(3_000_000, 64, 3_000_000);
        var ghost = new NodeKey(helper.getLevel().dimension(), far);

        TabletMenu menu = openTablet(player, 102);
        var index = NodeIndex.get(helper.getLevel().getServer());
        // The same reflection as in the paste test, used to insert a ghost node that is known only
        // through the index.
        var field = NodeIndex.class.getDeclaredField("entries");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        var entries = (Map<NodeKey, NodeIndex.Entry>) field.get(index);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, same, different))
                .thenExecute(() -> {
                    try {
                        var node = new CompoundTag();
                        node.putString("dim", ghost.dimension().location().toString());
                        node.putLong("pos", far.asLong());
                        node.putString("tier", RouterTier.BASIC.getSerializedName());
                        node.putString("machine", CHEST.toString());
                        node.putString("name", "Fantasma");
                        node.putUUID("placedBy", player.getUUID());
                        var file = new CompoundTag();
                        var nodes = new ListTag();
                        nodes.add(node);
                        file.put("nodes", nodes);
                        entries.put(ghost, NodeIndex.load(file, helper.getLevel().registryAccess()).entry(ghost));

                        // No profile yet: not one node compares.
                        menu.pollSnapshot();
                        for (var view : menu.snapshot().nodes()) {
                            helper.assertTrue(view.profile().isEmpty(), "comparação sem perfil: " + view.name());
                        }

                        profile(player, 102, Action.COPY, key(source));
                        // The query is set before polling, and the test requires pollSnapshot to
                        // return a snapshot after the copy.
                        menu.setQuery(TabletSnapshot.Query.DEFAULT);
                        helper.assertTrue(menu.pollSnapshot() != null, "sem snapshot depois de copiar");
                        TabletSnapshot snapshot = menu.snapshot();
                        int seen = 0;
                        // Each expected key adds one to seen: source and same compare equal,
                        // different is reported at ITEM, TOP, MODE, and the ghost has no
                        // comparison because it is not loaded. A total of 4 means all four appear
                        // in the snapshot.
                        for (var view : snapshot.nodes()) {
                            if (view.key().equals(key(source)) || view.key().equals(key(same))) {
                                helper.assertTrue(view.profile().isPresent() && view.profile().get().equal(),
                                        "esperava igual: " + view.name() + " " + view.profile());
                                seen++;
                            } else if (view.key().equals(key(different))) {
                                eq(helper, view.profile().orElse(null),
                                        ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, What.MODE), "diferente");
                                seen++;
                            } else if (view.key().equals(ghost)) {
                                helper.assertTrue(view.profile().isEmpty(), "nó descarregado compara");
                                seen++;
                            }
                        }
                        eq(helper, seen, 4, "nós vistos");

                        // The per-node comparison crosses the wire with the page.
                        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
                        // The page holding the per-node comparisons must survive its stream codec.
                        TabletSnapshot.Page.STREAM_CODEC.encode(buf, snapshot.page());
                        helper.assertTrue(TabletSnapshot.Page.STREAM_CODEC.decode(buf).equals(snapshot.page()),
                                "página pelo codec");

                        // Pasting updates the comparison: the pasted node now equals.
                        profile(player, 102, Action.PASTE_ONE, key(different));
                        menu.setQuery(TabletSnapshot.Query.of(""));
                        menu.pollSnapshot();
                        for (var view : menu.snapshot().nodes()) {
                            if (view.key().equals(key(different))) {
                                helper.assertTrue(view.profile().isPresent() && view.profile().get().equal(),
                                        "continua diferente depois de colar: " + view.profile());
                            }
                        }

                        // Forgetting clears the comparison again.
                        profile(player, 102, Action.FORGET, null);
                        menu.setQuery(TabletSnapshot.Query.DEFAULT);
                        menu.pollSnapshot();
                        for (var view : menu.snapshot().nodes()) {
                            helper.assertTrue(view.profile().isEmpty(), "comparação depois de esquecer: " + view.name());
                        }
                        helper.succeed();
                    } finally {
                        // Removes the ghost even on failure so the shared index holds no fake
                        // entry.
                        entries.remove(ghost);
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    // ------------------------------------------------------------- component

    /** The origin record round-trips through both codecs, name included. */
    @GameTest(template = "empty")
    public static void profileSourceCodecs(GameTestHelper helper) {
        // The name contains a non-ASCII character, so both codecs must keep it intact.
        var source = new ProfileSource("Nó", CHEST, NodeKey.of(helper.getLevel(), BlockPos.ZERO));
        var tag = ProfileSource.CODEC.encodeStart(NbtOps.INSTANCE, source).getOrThrow();
        helper.assertTrue(ProfileSource.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow().equals(source),
                "ProfileSource pelo NBT");
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProfileSource.STREAM_CODEC.encode(buf, source);
        helper.assertTrue(ProfileSource.STREAM_CODEC.decode(buf).equals(source), "ProfileSource pela rede");
        helper.succeed();
    }

    /** An oversized stored name is cut to 64 characters on load, not rejected. */
    @GameTest(template = "empty")
    public static void profileSourceLongNameIsCut(GameTestHelper helper) {
        var source = new ProfileSource("Nó", CHEST, NodeKey.of(helper.getLevel(), BlockPos.ZERO));
        // The cast to CompoundTag lets the test overwrite the encoded name field directly.
        var tag = (CompoundTag) ProfileSource.CODEC.encodeStart(NbtOps.INSTANCE, source).getOrThrow();
        // 300 characters, well above the 64 the codec keeps.
        tag.putString("name", "x".repeat(300));
        var parsed = ProfileSource.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        // Loading cuts the name to 64 characters instead of failing the parse.
        eq(helper, parsed.nodeName().length(), 64, "nome não foi cortado");
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        // The cut name must then round-trip through the stream codec unchanged.
        ProfileSource.STREAM_CODEC.encode(buf, parsed);
        helper.assertTrue(ProfileSource.STREAM_CODEC.decode(buf).equals(parsed), "ProfileSource longo pela rede");
        helper.succeed();
    }

    // ------------------------------------------------------------- dimension

    /** With cross-dimension allowed a copy works from another dimension and the origin records the machine kind. */
    @GameTest(template = "empty", batch = "wirelessautomate_config_dimension_profile")
    public static void copyAcrossDimensionsRecordsTheNodeMachine(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        helper.setBlock(M1, Blocks.CHEST);
        // An ELITE router, whose tier setting for cross-dimension use is switched on for this
        // test.
        helper.setBlock(M1.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ELITE));
        RouterBlockEntity source = helper.getBlockEntity(M1.above());
        source.setName("Origem");
        NodeIndex.placedBy(source, player.getUUID());
        configure(source, null);

        openTablet(player, 120);
        ServerLevel home = helper.getLevel();
        // Saves the configured value so finally can put it back. The test's own batch keeps the
        // changed setting apart from tests in other batches.
        boolean before = Config.TIERS.get(RouterTier.ELITE).crossDimension().get();
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source))
                .thenExecute(() -> {
                    try {
                        Config.TIERS.get(RouterTier.ELITE).crossDimension().set(true);
                        ServerLevel nether = home.getServer().getLevel(Level.NETHER);
                        helper.assertTrue(nether != null, "sem o Nether");
                        // Records whether the Nether chunk at the machine's coordinates was
                        // already loaded. The later check runs only when the copy could have been
                        // the one to load it.
                        BlockPos machinePos = source.machinePos();
                        boolean wasLoaded = nether.hasChunkAt(machinePos);
                        // Moves the player into the Nether, so the copy is requested from a
                        // different dimension than the node's.
                        player.setServerLevel(nether);

                        helper.assertTrue(profile(player, 120, Action.COPY, key(source)) >= 0, "recusou copiar");
                        ProfileSource from = player.getInventory().getItem(0).get(ModDataComponents.PROFILE_SOURCE.get());
                        helper.assertTrue(from != null, "sem origem no Tablet");
                        // The origin still records the machine below the router, read without the
                        // player being in that dimension.
                        eq(helper, from.machine(), CHEST, "máquina gravada");
                        if (!wasLoaded) {
                            helper.assertFalse(nether.hasChunkAt(machinePos), "copiar carregou o chunk no Nether");
                        }
                        helper.succeed();
                    } finally {
                        // Puts the player back in the home level and restores the config value
                        // even when an assertion fails.
                        player.setServerLevel(home);
                        Config.TIERS.get(RouterTier.ELITE).crossDimension().set(before);
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** The undo never overwrites a node something changed after the paste. */
    @GameTest(template = "empty")
    public static void undoSkipsNodesChangedAfterThePaste(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity changed = owned(helper, player, M2, Blocks.CHEST, "Mudado");
        RouterBlockEntity kept = owned(helper, player, M3, Blocks.CHEST, "Intacto");
        configure(source, null);

        TabletMenu menu = openTablet(player, 121);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, changed, kept))
                .thenExecute(() -> {
                    try {
                        RouterPreset keptBefore = RouterPreset.copyOf(kept);
                        profile(player, 121, Action.COPY, key(source));
                        eq(helper, profile(player, 121, Action.PASTE_SELECTED, null,
                                List.of(key(changed), key(kept))), 2, "colados");

                        // Someone edits one of the pasted nodes before the undo.
                        changed.setMode(ResourceType.ITEM, Direction.DOWN, PortMode.BOTH);
                        RouterPreset changedNow = RouterPreset.copyOf(changed);

                        // Only the untouched node is restored. The edited one keeps its current
                        // setup and the notice reports undone_skipped.
                        eq(helper, profile(player, 121, Action.UNDO, null), 1, "restaurados");
                        helper.assertTrue(RouterPreset.copyOf(changed).equals(changedNow),
                                "desfez por cima da mudança");
                        helper.assertTrue(RouterPreset.copyOf(kept).equals(keptBefore), "o intacto não voltou");
                        helper.assertTrue(text(menu).contains("undone_skipped"),
                                "aviso sem os de fora: " + text(menu));
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** Bulk profile actions are rate limited, and a refusal shows a notice. */
    @GameTest(template = "empty")
    public static void bulkProfileActionsAreRateLimited(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        RouterBlockEntity source = owned(helper, player, M1, Blocks.CHEST, "Origem");
        RouterBlockEntity target = owned(helper, player, M2, Blocks.CHEST, "Alvo");
        configure(source, null);

        TabletMenu menu = openTablet(player, 122);
        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, source, target))
                .thenExecute(() -> {
                    try {
                        profile(player, 122, Action.COPY, key(source));
                        int refused = 0;
                        // Twelve paste requests in the same tick. The test requires at least one
                        // refusal but does not pin the limit.
                        for (int i = 0; i < 12; i++) {
                            if (profile(player, 122, Action.PASTE_SELECTED, null, List.of(key(target))) < 0) refused++;
                        }
                        helper.assertTrue(refused > 0, "nenhum colar recusado em 12 seguidos");
                        // A refusal sets a busy notice on the menu, so the player sees why a paste
                        // did nothing.
                        helper.assertTrue(text(menu).contains("busy"), "aviso sem a recusa: " + text(menu));
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }

    /** A remote inspection closes itself when the node is no longer visible to whoever opened it. */
    @GameTest(template = "empty")
    public static void remoteRouterClosesWhenTheNodeIsNoLongerVisible(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        var net1 = NetworkSavedData.get(helper.getLevel().getServer()).create(player.getUUID(), "teste-remota-visivel");
        RouterBlockEntity router = owned(helper, player, M1, Blocks.CHEST, "Alheio");
        // The node is foreign to the player. Its item face on the player's network is what keeps
        // it visible.
        NodeIndex.placedBy(router, UUID.randomUUID());
        router.setFaceNetwork(ResourceType.ITEM, Direction.UP, net1.id());

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    try {
                        var target = EditTargetRef.ATTACHED;
                        // The remote menu is built from a snapshot captured for this player and
                        // the attached target; it is never set as containerMenu.
                        var remote = new RemoteRouterMenu(130, player.getInventory(), router,
                                RouterSnapshot.capture(router, player, target.target()));
                        // stillValid holds while the foreign node's face is on the player's
                        // network.
                        helper.assertTrue(remote.stillValid(player), "fechou com o nó visível");

                        // Without the player's network on it, the foreign node is no longer visible.
                        router.setFaceNetwork(ResourceType.ITEM, Direction.UP, null);
                        helper.assertFalse(remote.stillValid(player), "valeu com o nó invisível");
                        helper.succeed();
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                });
    }
}
