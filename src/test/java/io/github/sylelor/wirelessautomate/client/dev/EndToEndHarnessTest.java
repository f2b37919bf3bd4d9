package io.github.sylelor.wirelessautomate.client.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class EndToEndHarnessTest {
    /**
     * J69: "filtro" is selected by name; its script (the opening steps every suite starts with, the suite marker,
     * then the suite's own steps) is driven tick by tick on the host as DevEndToEnd does, to the suite's end: the
     * tag search finds "#c:stones", the enchantment names fit, and "Back" is found by its tooltip.
     */
    @Test
    void selectedSuiteRunsOnTheHost() throws Exception {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        List<String> names = E2eSuites.ALL.stream().map(E2eSuites.Suite::nome).toList();
        assertEquals(List.of("filtro"), E2eSelection.selectSuites("filtro", "", false, names, Set.of()));
        assertThrows(IllegalArgumentException.class, () -> E2eSelection.selectSuites("nada", "", false, names, Set.of()));

        List<DevEndToEnd.Step> steps = new ArrayList<>();
        E2eRouterSteps.openingSteps(steps);
        steps.add(DevEndToEnd.suiteMarker("filtro"));
        int opening = steps.size();
        E2eSuites.ALL.get(names.indexOf("filtro")).passos().accept(steps);
        assertTrue(steps.size() > opening, "the suite adds its steps after its marker");
        try {
            guiScale(host, 2);
            run(host, steps);
        } finally {
            host.closeScreen(); // the suite leaves router B open
            guiScale(host, 0);
        }
    }

    /** "afinador" runs to its end: the camera aims at the furnace, clicks propose and apply, aiming away dismisses. */
    @Test
    void tunerSuiteRunsToItsEnd() throws Exception {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        // The ground of the dev world under the suite's camera, for the look away from the furnace.
        BlockPos feet = host.player().blockPosition();
        for (int x = -2; x <= 6; x++) {
            for (int z = 2; z <= 12; z++) {
                host.setBlock(feet.offset(x, -1, z), Blocks.DIRT.defaultBlockState());
            }
        }
        List<DevEndToEnd.Step> steps = new ArrayList<>();
        E2eTunerSteps.tunerSteps(steps);
        run(host, steps);
    }

    /** "tablet" runs at GUI scale 2 to its first real-client step (the tree capture moves the mouse): the copied-profile list cuts no text. */
    @Test
    void tabletSuiteRunsToItsMouseStep() throws Exception {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        List<DevEndToEnd.Step> steps = new ArrayList<>();
        E2eRouterSteps.openingSteps(steps);
        // B unnamed as in the fresh dev world (the rename types after the name an earlier test left)
        // and with no routers but the suite's (other tests leave theirs in the index)
        steps.add(new DevEndToEnd.Step("B sem nome", 1_000, () -> E2eWorld.onServer(server -> {
            E2eWorld.router(server, E2eWorld.routerB).setName("");
            ServerLevel level = server.overworld();
            for (BlockPos far : NodeIndex.get(server).entries().stream().map(e -> e.key().pos())
                    .filter(p -> !p.closerThan(E2eWorld.routerB, 24)).toList()) {
                level.setBlockAndUpdate(far, Blocks.AIR.defaultBlockState());
                NodeIndex.chunkLoaded(level, level.getChunkAt(far));
            }
            return null;
        }), () -> ((RouterMenu) ((RouterScreen) host.screen()).getMenu()).snapshot().name().isEmpty(), () -> ""));
        E2eRouterSteps.networkSteps(steps); // its prerequisite, as E2eScript adds it
        steps.add(E2eSteps.close("fechar B"));
        steps.add(DevEndToEnd.suiteMarker("tablet"));
        E2eSuites.ALL.stream().filter(s -> s.nome().equals("tablet")).findFirst().orElseThrow().passos().accept(steps);
        int mouse = steps.stream().map(DevEndToEnd.Step::name).toList().indexOf("captura 7l-tablet-arvore com os baús movendo");
        try {
            guiScale(host, 2);
            run(host, steps.subList(0, mouse));
        } finally {
            host.closeScreen();
            guiScale(host, 0);
        }
    }

    /** Sets the GUI scale option as the dev client has it (2 on its 1280x800 window; 0 is automatic). */
    private static void guiScale(Host host, int scale) {
        host.minecraft().options.guiScale().set(scale);
        host.minecraft().resizeDisplay();
    }

    /** J04/J69: the "roteador" suite renames router B from its screen and changes its networks, on the host. */
    @Test
    void routerSuiteRunsPastItsNetworkSteps() throws Exception {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        // As in the fresh world the harness is made for: the network list holds only the suite's networks.
        NetworkSavedData data = NetworkSavedData.get(host.server());
        data.networks().stream().filter(n -> !n.name().startsWith("E2E ")).map(WaNetwork::id).toList().forEach(data::remove);
        List<DevEndToEnd.Step> steps = new ArrayList<>();
        E2eRouterSteps.openingSteps(steps);
        steps.add(DevEndToEnd.suiteMarker(E2eSuites.ROTEADOR));
        int opening = steps.size();
        E2eSuites.ALL.stream().filter(s -> s.nome().equals(E2eSuites.ROTEADOR)).findFirst().orElseThrow().passos().accept(steps);
        List<DevEndToEnd.Step> network = new ArrayList<>();
        E2eRouterSteps.networkSteps(network);
        try {
            run(host, steps.subList(0, opening + network.size()));
        } finally {
            host.closeScreen();
        }
    }

    /** J69: "vinculador" runs to its end; its Ctrl + click waits for the server's "linked" message in the action bar. */
    @Test
    void linkerSuiteRunsToItsEnd() throws Exception {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        NetworkSavedData data = NetworkSavedData.get(host.server());
        data.networks().stream().filter(n -> !n.name().startsWith("E2E ")).map(WaNetwork::id).toList().forEach(data::remove);
        List<DevEndToEnd.Step> steps = new ArrayList<>();
        E2eRouterSteps.openingSteps(steps);
        E2eRouterSteps.networkSteps(steps);
        steps.add(E2eSteps.close("fechar B"));
        steps.add(DevEndToEnd.suiteMarker("vinculador"));
        E2eLinkerSteps.linkerSteps(steps);
        try {
            guiScale(host, 2);
            run(host, steps);
        } finally {
            host.closeScreen();
            guiScale(host, 0);
        }
    }

    /** Drives the steps as DevEndToEnd's client tick does, a frame after each tick: the action once, then the check each tick until the limit. */
    private static void run(Host host, List<DevEndToEnd.Step> steps) throws Exception {
        for (DevEndToEnd.Step step : steps) {
            DevEndToEnd.stepTicks = 0;
            DevEndToEnd.stepStart = System.currentTimeMillis();
            step.action().run();
            int limit = (int) Math.min(2_000, step.timeoutMs() / 50);
            while (!step.check().done()) {
                if (DevEndToEnd.stepTicks++ > limit) {
                    fail(step.name() + ": " + step.describe().get());
                }
                host.tick().renderFrame();
                // As DevEndToEnd's client tick does: the peak item rate of an open router screen.
                if (host.screen() instanceof RouterScreen router) {
                    DevEndToEnd.maxItemRate = Math.max(DevEndToEnd.maxItemRate,
                            ((RouterMenu) router.getMenu()).throughput()[ResourceType.ITEM.ordinal()]);
                }
            }
        }
    }
}
