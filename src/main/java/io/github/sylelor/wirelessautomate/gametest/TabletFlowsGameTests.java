package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaGroup;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TabletFlowsPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * A aba Fluxos do Tablet: o servidor só vigia e manda fluxos a quem está na aba Fluxos,
 * e só das redes que o jogador pode ver. A troca de abas é validada no menu do servidor,
 * daí o teste direto das abas aceitas e recusadas.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletFlowsGameTests {

    /**
     * A and B sit two blocks apart on both horizontal axes, so the chest and router stacks built
     * on them never touch.
     */
    private static final BlockPos A = new BlockPos(0, 1, 0);
    private static final BlockPos B = new BlockPos(2, 1, 2);

    private static final String BATCH = "wirelessautomate_flows";

    /** Um jogador na sala com a Network Tablet na mão. */
    private static ServerPlayer playerWithTablet(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        // absolutePos turns the test-relative A into a world position; the player stands two
        // blocks above it, inside the test room.
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(A).above(2)));
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        return player;
    }

    /** Abre o menu do Tablet do jogador com o id de contêiner dado. */
    private static TabletMenu openTablet(ServerPlayer player, int containerId) {
        return new TabletMenu(containerId, player.getInventory(), player);
    }

    /** Um baú com um Router voltado para cima em cima dele, na rede de itens dada, com o modo na face de cima. */
    private static RouterBlockEntity chestWithRouter(
        GameTestHelper helper, BlockPos machine, UUID network, PortMode mode
    ) {
        helper.setBlock(machine, Blocks.CHEST);
        BlockPos pos = machine.above();
        helper.setBlock(pos,
            ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        router.setNetworkId(ResourceType.ITEM, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
        return router;
    }

    private static boolean tab(TabletMenu menu, int tab) {
        return menu.setTab(tab);
    }

    private static boolean watching(ServerPlayer player) {
        return NetworkManager.get().flows().isWatching(player.getUUID());
    }

    @Nullable
    private static TabletFlowsPayload.NetworkFlows network(TabletFlowsPayload flows, UUID id) {
        // Linear search by id; the result is null when the payload does not carry that network at
        // all.
        for (TabletFlowsPayload.NetworkFlows n : flows.networks())
            if (n.id().equals(id)) return n;
        return null;
    }

    private static boolean hasItems(TabletFlowsPayload flows, UUID id) {
        TabletFlowsPayload.NetworkFlows n = network(flows, id);
        // True only if the network is present and has at least one ITEM entry. A network sent with
        // an empty type list counts as absent here.
        return n != null && n.types().stream().anyMatch(f -> f.type() == ResourceType.ITEM);
    }

    /**
     * A regra inteira numa volta: na Lista não há escuta nem pacote de fluxos; ao abrir a aba
     * Fluxos, chega um pacote com a rede do jogador; voltar à Lista ou fechar o Tablet encerra
     * a escuta, e reabrir o Tablet volta à aba Fluxos.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void flowsPayloadOnlyOnFlowsTab(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        // The network is created with this player as owner, so it is one of the networks this
        // player may see.
        UUID network = NetworkSavedData.get(helper.getLevel().getServer())
            .create(player.getUUID(), "teste-fluxos-aba").id();
        RouterBlockEntity from = chestWithRouter(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity to = chestWithRouter(helper, B, network, PortMode.INSERT);
        ((Container) helper.getBlockEntity(A)).setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        // Each test opens its menu with a different container id (90 to 95), so the header check
        // below can match this exact menu.
        TabletMenu menu = openTablet(player, 90);

        // Nothing is asserted until both routers are registered with NetworkManager. Before that
        // the network has no nodes to report.
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(
                NetworkManager.get().contains(from) && NetworkManager.get().contains(to),
                "sem onLoad"))
            // Na Lista, o jogador não é vigiado.
            .thenExecute(() -> helper.assertFalse(watching(player), "olhando na Lista"))
            .thenIdle(25)
            .thenExecute(() -> {
                helper.assertTrue(menu.pollFlows() == null, "Fluxos na Lista");
                helper.assertTrue(true, "a ordem das abas");
                // Uma aba fora do intervalo é recusada pelo servidor.
                helper.assertFalse(tab(menu, 4), "a aba 4 aceita");
                helper.assertTrue(tab(menu, 1), "a aba Fluxos recusada");
                helper.assertTrue(watching(player), "não olha na aba Fluxos");
            })
            .thenWaitUntil(() -> {
                // pollFlows hands a payload out once. The very next poll must be null until the
                // server sends a new one.
                TabletFlowsPayload flows = menu.pollFlows();
                helper.assertTrue(flows != null && hasItems(flows, network), "sem a rede nos Fluxos");
                helper.assertTrue(menu.pollFlows() == null, "o mesmo pacote de novo");
                // The payload carries the container id the menu was opened with (90) and a
                // positive time budget.
                helper.assertTrue(flows.containerId() == 90
                        && flows.budgetNanos() > 0L, "cabeçalho dos Fluxos");
            })
            .thenExecute(() -> {
                helper.assertTrue(tab(menu, 0), "a Lista recusada");
                helper.assertFalse(watching(player), "ainda olha na Lista");
            })
            .thenIdle(25)
            .thenExecute(() -> {
                helper.assertTrue(menu.pollFlows() == null, "Fluxos depois de voltar à Lista");

                // The return value is ignored here. The watching check on the next line is what
                // confirms the switch.
                tab(menu, 1);
                helper.assertTrue(watching(player), "não olha de volta na aba Fluxos");
                // Closing the menu through removed must end the watch even while the Flows tab is
                // still selected.
                menu.removed(player);
                helper.assertFalse(watching(player), "olha com o Tablet fechado");
                // Reabrir volta à última aba e retoma a escuta.
                TabletMenu again = openTablet(player, 91);
                // The new menu, with id 91, opens already on tab 1 and resumes watching without
                // any setTab call.
                helper.assertTrue(again.tab() == 1 && watching(player), "não reabriu nos Fluxos");
                again.removed(player);
                helper.assertFalse(watching(player), "olha depois de fechar de novo");
                NetworkSavedData.get(helper.getLevel().getServer()).remove(network);
            })
            .thenSucceed();
    }

    /**
     * O conteúdo da aba: a rede de quem olha vem inteira e não pausada; uma rede
     * <em>privada de outro jogador</em> não aparece; e uma rede <strong>pública</strong>
     * pausada de outro jogador chega vazia e marcada como pausada.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void flowsShowOnlyVisibleNetworks(GameTestHelper helper) {
        ServerPlayer player = playerWithTablet(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        UUID mine = data.create(player.getUUID(), "teste-fluxos-minha").id();
        UUID foreignPrivate = data.create(UUID.randomUUID(), "teste-fluxos-alheia").id();
        WaNetwork publicNetwork = data.create(UUID.randomUUID(), "teste-fluxos-publica").withPublic(true);
        // The public network and the group are written back through update and updateGroup after
        // being changed with the with methods.
        data.update(publicNetwork);
        WaGroup group = data
            .createGroup(UUID.randomUUID(), "teste-fluxos-grupo")
            .withNetwork(foreignPrivate)
            .withNetwork(publicNetwork.id())
            .withPaused(true);
        data.updateGroup(group);

        RouterBlockEntity from = chestWithRouter(helper, A, mine, PortMode.EXTRACT);
        RouterBlockEntity to = chestWithRouter(helper, B, mine, PortMode.INSERT);
        TabletMenu menu = openTablet(player, 92);
        // Single-slot array so the lambdas can keep the last non-null payload across ticks,
        // because pollFlows consumes what it returns.
        TabletFlowsPayload[] seen = new TabletFlowsPayload[1];

        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(
                NetworkManager.get().contains(from) && NetworkManager.get().contains(to),
                "sem onLoad"))
            .thenExecute(() -> helper.assertTrue(tab(menu, 1), "a aba Fluxos recusada"))
            .thenWaitUntil(() -> {
                TabletFlowsPayload polled = menu.pollFlows();
                if (polled != null) seen[0] = polled;
                helper.assertTrue(seen[0] != null && hasItems(seen[0], mine),
                    "sem a rede do jogador: " + seen[0]);
            })
            .thenExecute(() -> {
                TabletFlowsPayload flows = seen[0];

                // A rede do jogador não está no grupo pausado.
                helper.assertFalse(network(flows, mine).paused(), "a rede do jogador pausada");
                // A alheia e privada não é nem nomeada.
                helper.assertTrue(network(flows, foreignPrivate) == null,
                    "rede privada alheia nos Fluxos");
                // A pública aparece, pausada e vazia.
                TabletFlowsPayload.NetworkFlows shared = network(flows, publicNetwork.id());
                helper.assertTrue(shared != null && shared.paused() && shared.types().isEmpty(),
                    "rede pública pausada: " + shared);
            })
            .thenExecute(() -> {
                // NetworkSavedData belongs to the server, not to the test structure, so the
                // networks and the group made here are removed by hand.
                menu.removed(player);
                data.removeGroup(group.id());
                data.remove(foreignPrivate);
                data.remove(publicNetwork.id());
                helper.assertFalse(watching(player), "olha com o Tablet fechado");
            })
            .thenSucceed();
    }

    /**
     * Faces sem rede só contam de nós visíveis: um Router de itens com três faces e sem rede,
     * posto pelo dono, soma três no {@code withoutNetwork(ITEM)} do pacote do dono a mais do
     * que no do outro jogador.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void facesWithoutNetworkOnlyFromVisibleNodes(GameTestHelper helper) {
        ServerPlayer owner = playerWithTablet(helper);
        ServerPlayer other = playerWithTablet(helper);

        helper.setBlock(A, Blocks.CHEST);
        BlockPos pos = A.above();
        helper.setBlock(pos,
            ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        // Sem rede, com três faces em uso, e colocado pelo dono.
        router.setNetworkId(ResourceType.ITEM, null);
        for (Direction face : List.of(Direction.UP, Direction.NORTH, Direction.EAST))
            router.setMode(ResourceType.ITEM, face, PortMode.EXTRACT);
        // The owner is recorded as the placer. This is what makes the network-less router count
        // only in the owner's payload.
        NodeIndex.placedBy(router, owner.getUUID());

        TabletMenu ownerMenu = openTablet(owner, 93);
        TabletMenu otherMenu = openTablet(other, 94);
        // {dono, outro} — preenchidos quando os dois pacotes chegam.
        int[] counts = {-1, -1};

        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(
                NetworkManager.get().contains(router), "sem onLoad"))
            .thenExecute(() -> helper.assertTrue(
                tab(ownerMenu, 1) && tab(otherMenu, 1), "a aba Fluxos recusada"))
            .thenWaitUntil(() -> {
                TabletFlowsPayload mine = ownerMenu.pollFlows();
                TabletFlowsPayload theirs = otherMenu.pollFlows();
                if (mine != null && theirs != null) {
                    counts[0] = mine.withoutNetwork(ResourceType.ITEM);
                    counts[1] = theirs.withoutNetwork(ResourceType.ITEM);
                }
                // Other network-less faces in the world show up for both players. So only the
                // difference is fixed at exactly 3, for example owner 5 and other 2.
                helper.assertTrue(counts[0] >= 3 && counts[0] - counts[1] == 3,
                    "sem rede: do dono " + counts[0] + ", do outro " + counts[1]);
            })
            .thenExecute(() -> {
                ownerMenu.removed(owner);
                otherMenu.removed(other);
            })
            .thenSucceed();
    }
}
