/*
 * Builds the end-to-end steps that exercise the tablet's Fluxos tab. One step places storage
 * machines with routers on a new "E2E Fluxos" network and on the shared energy network, and the
 * last step removes them again. Between these, steps open the tab, enlarge the tablet, wait for
 * measured rates, open and regroup rows, and click the Energia row to filter the List tab,
 * checking the menu snapshot's query. The static network id and router positions are written by
 * the placing step and read by the later checks and the removal, so the placing step has to run
 * first.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.Step;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.StepFailure;
import io.github.sylelor.wirelessautomate.client.tablet.FlowsTab;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.capture;
import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.clipCheck;
import static io.github.sylelor.wirelessautomate.client.dev.E2eWorld.onServer;

/** The Fluxos tab: network rows and filtering into the List tab. */
final class E2eFlowsSteps {
    /**
     * Display name given to the network that place creates.
     */
    static final String FLOWS_NETWORK = "E2E Fluxos";
    /**
     * Id of the Fluxos network; null before place runs and after the removal step, and kept across
     * runs while the saved data still has it.
     */
    @Nullable
    private static UUID flowsNetwork;
    /**
     * Router positions, one block above each machine, in placement order; empty until place runs,
     * and the removal step leaves it set so its check can still visit them.
     */
    private static List<BlockPos> flowRouters = List.of();

    private E2eFlowsSteps() {
    }

    /**
     * Appends the steps in the order they run; every step after the first reads the tablet screen
     * that earlier steps opened.
     */
    static void flowsSteps(List<Step> steps) {
        steps.add(machines("Fluxos: máquinas e roteadores", true));
        steps.add(new Step("aba Fluxos", 20000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessageKey("gui.wirelessautomate.tablet.tab.flows"), "aba Fluxos")),
                () -> E2eTabletSteps.tabletScreen().currentTab() == TabletScreen.Tab.FLOWS,
                () -> "aba " + E2eTabletSteps.tabletScreen().currentTab()));

        // Grows the tablet to 470 by 280; the check compares only the width.
        steps.add(new Step("Tablet maior", 20000L,
                () -> E2eTabletSteps.tabletScreen().previewResize(470, 280),
                () -> E2eTabletSteps.tabletScreen().size()[0] == 470,
                () -> "tamanho " + Arrays.toString(E2eTabletSteps.tabletScreen().size())));
        steps.add(measured("Fluxos: os 5 s medidos"));

        // A missing arrow throws StepFailure at once instead of waiting out the step's limit.
        steps.add(new Step("Fluxos: abrir a Energia", 20000L, () -> {
            final int[] c = flows().chevronCenter(ResourceType.ENERGY);
            if (c == null) throw new StepFailure("a Energia não tem a seta");
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> flows().isOpen(ResourceType.ENERGY)
                && flows().rowCenter(ResourceType.ENERGY, E2eWorld.energyNetwork) != null,
                () -> "aberta " + flows().isOpen(ResourceType.ENERGY)));
        steps.add(capture("7c-tablet-fluxos"));
        steps.add(clipCheck("Tablet: Fluxos Por tipo"));

        // Passes only when the view is grouped by network and shows both the Fluxos network's own
        // row (null type) and its item row under it.
        steps.add(new Step("Fluxos: Por rede", 20000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessageKey("gui.wirelessautomate.tablet.flows.by_network"), "Por rede")),
                () -> flows().byNetwork()
                        && flows().rowCenter(null, flowsNetwork) != null
                        && flows().rowCenter(ResourceType.ITEM, flowsNetwork) != null,
                () -> "Por rede " + flows().byNetwork()));
        steps.add(capture("7c-tablet-fluxos-rede"));
        steps.add(clipCheck("Tablet: Fluxos Por rede"));

        // These steps are added only through E2eVariants.escuro; the last one sets the light theme
        // back, so later captures are taken in the light theme.
        E2eVariants.escuro(steps, () -> {
            steps.add(E2eDarkSteps.themeClick("Fluxos: escuro", GuiTheme.DARK));
            steps.add(new Step("Fluxos: Por tipo no escuro", 20000L,
                    () -> E2eUi.click(E2eUi.widget(E2eUi.byMessageKey("gui.wirelessautomate.tablet.flows.by_type"), "Por tipo")),
                    () -> !flows().byNetwork()
                            && flows().rowCenter(ResourceType.ENERGY, E2eWorld.energyNetwork) != null,
                    () -> "Por rede " + flows().byNetwork()));
            steps.add(capture("7c-tablet-fluxos-escuro"));
            steps.add(clipCheck("Tablet: Fluxos no escuro"));
            steps.add(E2eDarkSteps.themeClick("Fluxos: claro de novo", GuiTheme.LIGHT));
        });

        // The Energia row filters the Lista tab and switches to it.
        steps.add(new Step("linha da Energia na rede filtra a Lista", 20000L, () -> {
            // Clicks the row whose presence the "abrir a Energia" check required.
            final int[] c = flows().rowCenter(ResourceType.ENERGY, E2eWorld.energyNetwork);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> {
            // The filter is read back from the menu snapshot: it must hold exactly the Energia
            // type and exactly the shared energy network.
            final TabletSnapshot.Query q =
                    E2eTabletSteps.tabletScreen().getMenu().snapshot().query();
            return E2eTabletSteps.tabletScreen().currentTab() == TabletScreen.Tab.LIST
                    && q.type().equals(Optional.of(ResourceType.ENERGY))
                    && q.networks().equals(List.of(E2eWorld.energyNetwork))
                    // Only checks that some node is listed: both batteries hold energy.
                    && !E2eTabletSteps.tabletScreen().getMenu().snapshot().nodes().isEmpty();
        }, () -> "aba " + E2eTabletSteps.tabletScreen().currentTab() + ", consulta "
                + E2eTabletSteps.tabletScreen().getMenu().snapshot().query()));
        steps.add(capture("7e-tablet-lista-energia"));

        // Back to the minimum size, where the filtered List must still fit.
        steps.add(new Step("Tablet de volta ao mínimo", 20000L,
                () -> E2eTabletSteps.tabletScreen().previewResize(300, 240),
                () -> E2eTabletSteps.tabletScreen().size()[0] == 300,
                () -> "tamanho " + Arrays.toString(E2eTabletSteps.tabletScreen().size())));
        steps.add(clipCheck("Tablet: Lista no mínimo"));
        steps.add(E2eTabletSteps.listClipTooltip("Tablet: Lista no mínimo"));

        // Clears every filter through the List tab, then waits until the snapshot query has
        // neither a type nor a network.
        steps.add(new Step("tirar os filtros", 20000L,
                () -> E2eTabletSteps.tabletScreen().list().clearAll(),
                () -> {
                    final TabletSnapshot.Query q =
                            E2eTabletSteps.tabletScreen().getMenu().snapshot().query();
                    return q.type().isEmpty() && q.networks().isEmpty();
                },
                () -> "consulta " + E2eTabletSteps.tabletScreen().getMenu().snapshot().query()));

        // Same step builder as the first step, now removing the routers and the Fluxos network.
        steps.add(machines("Fluxos: tirar os roteadores", false));
    }

    @Nullable
    static UUID flowsNetworkId() {
        return flowsNetwork;
    }

    /**
     * Shortcut to the tab; any StepFailure from reaching the tablet screen is passed on.
     */
    static FlowsTab flows() throws StepFailure {
        return E2eTabletSteps.tabletScreen().flows();
    }

    /**
     * Does nothing and only waits: the view must be grouped by type and the total rows (null
     * network) for both items and energy must report a measurement.
     */
    static Step measured(String name) {
        return new Step(name, 20000L, () -> {}, () -> !flows().byNetwork()
                && flows().measured(ResourceType.ITEM, null)
                && flows().measured(ResourceType.ENERGY, null),
                () -> "itens " + flows().rowText(ResourceType.ITEM, null)
                        + ", energia " + flows().rowText(ResourceType.ENERGY, null));
    }

    /** Places the Fluxos machines and routers, or removes the routers and the Fluxos network. */
    static Step machines(String name, boolean place) {
        // The player id is read on the client when the step is built, not when it runs.
        final UUID playerId = Minecraft.getInstance().player.getUUID();
        // Both the action and the check run on the server through onServer.
        return new Step(name, 20000L, () -> onServer(server -> {
            if (place) place(server, playerId); else {
                final ServerLevel level = server.overworld();
                for (BlockPos pos : flowRouters)
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                if (flowsNetwork != null) {
                    NetworkSavedData.get(server).remove(flowsNetwork);
                    flowsNetwork = null;
                }
            }
            // onServer takes a function with a result, so the action returns null.
            return null;
        }), () -> onServer(server -> {
            // For each router, "there" means a RouterBlockEntity that NetworkManager holds, and
            // "indexed" means a NodeIndex entry at its position. Both must equal place. For
            // example, during removal a router still held by NetworkManager makes the check false,
            // and the step keeps waiting.
            for (BlockPos pos : flowRouters) {
                final BlockEntity be = server.overworld().getBlockEntity(pos);
                final boolean there = be instanceof RouterBlockEntity router
                        && NetworkManager.get().contains(router);
                final boolean indexed = NodeIndex.get(server)
                        .entry(new NodeIndex.NodeKey(Level.OVERWORLD, pos)) != null;
                if (there != place || indexed != place) return false;
            }
            // With no positions recorded, the step never passes.
            return !flowRouters.isEmpty();
        }), () -> "roteadores dos Fluxos " + flowRouters);
    }

    private static void place(MinecraftServer server, UUID playerId) {
        final ServerLevel level = server.overworld();
        final NetworkSavedData data = NetworkSavedData.get(server);
        // A new network is created only when no id is stored or the saved data no longer knows
        // that id.
        if (flowsNetworkId() == null || data.network(flowsNetworkId()) == null)
            flowsNetwork = data.create(playerId, FLOWS_NETWORK).id();
        // The machines form a small grid west of chest A: source at base, chest 2 blocks west,
        // vanilla chest 4 west, and the two batteries 2 blocks north of source and of chest.
        final BlockPos base = E2eWorld.chestA.offset(-8, 0, 0);
        final BlockPos source = base;
        final BlockPos chest = base.offset(-2, 0, 0);
        final BlockPos full = base.offset(-4, 0, 0);
        final BlockPos battery = base.offset(0, 0, -2);
        final BlockPos store = base.offset(-2, 0, -2);
        final BlockState modChest = ModBlocks.STORAGE.get(StorageKind.CHEST).get().defaultBlockState();
        final BlockState modBattery =
                ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState()
                        .setValue(RouterBlock.TIER, RouterTier.ADVANCED);
        // Builds and fills the machines only when source does not already hold the mod chest, so a
        // repeat run keeps the existing contents.
        if (!level.getBlockState(source).is(modChest.getBlock())) {
            level.setBlockAndUpdate(source, modChest);
            level.setBlockAndUpdate(chest, modChest);
            level.setBlockAndUpdate(full, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(battery, modBattery);
            level.setBlockAndUpdate(store, modBattery);
            ((StorageChestBlockEntity) level.getBlockEntity(source)).storage()
                    .insert(new ItemStack(Items.COBBLESTONE), 20_000L, false);
            final Container container = (Container) level.getBlockEntity(full);
            // Every slot of the vanilla chest gets 64 dirt, so it is full.
            for (int i = 0; i < container.getContainerSize(); i++)
                container.setItem(i, new ItemStack(Items.DIRT, 64));
            final StorageBatteryBlockEntity energy =
                    (StorageBatteryBlockEntity) level.getBlockEntity(battery);
            // The first battery gets 8,000,000 energy.
            energy.store().insert(8_000_000L, false);
        }
        // Routers are placed on every run. The three item routers use the Fluxos network: source
        // extracts while both chests insert. The two battery routers use the shared energy
        // network: the first extracts, and the second both inserts and extracts.
        router(level, source, playerId, flowsNetworkId(), ResourceType.ITEM, PortMode.EXTRACT);
        router(level, chest, playerId, flowsNetworkId(), ResourceType.ITEM, PortMode.INSERT);
        router(level, full, playerId, flowsNetworkId(), ResourceType.ITEM, PortMode.INSERT);
        router(level, battery, playerId, E2eWorld.energyNetwork, ResourceType.ENERGY, PortMode.EXTRACT);
        router(level, store, playerId, E2eWorld.energyNetwork, ResourceType.ENERGY, PortMode.BOTH);
        // Same order as the router calls above.
        flowRouters = List.of(source.above(), chest.above(), full.above(), battery.above(), store.above());
    }

    /**
     * Places a router facing up on the block above the machine, then names it by type. It sets the
     * network and the mode for that type on the UP side and records the player as its placer in
     * NodeIndex.
     */
    private static void router(ServerLevel level, BlockPos machine, UUID playerId, UUID network,
                               ResourceType type, PortMode mode) {
        final BlockPos pos = machine.above();
        level.setBlockAndUpdate(pos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        final RouterBlockEntity router = (RouterBlockEntity) level.getBlockEntity(pos);
        router.setName(type == ResourceType.ITEM ? "E2E Pedregulho" : "E2E Bateria");
        router.setNetworkId(type, network);
        router.setMode(type, Direction.UP, mode);
        NodeIndex.placedBy(router, playerId);
    }

}
