/*
 * Builds a four-node tablet-alcance bench scene in the host's level without the bench runner, then
 * checks each stage: every router is in NetworkManager after five ticks, a BenchTablet opened and
 * synced for 40 ticks has sent bytes and reports a four-node page, and cobblestone reached the
 * non-source machines. Teardown must leave air at every router position, and the scene's chunks
 * are forced before building and released at the end.
 */
package io.github.sylelor.wirelessautomate.bench;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.network.NetworkManager;

import net.minecraft.world.Container;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class BenchTest {
    /** J70: a tiny tablet-range scene builds, its routers join and move stone, the tablet syncs pages; teardown clears it. */
    @Test
    void tinyTabletRangeSceneRunsAndTearsDown() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        assertFalse(BenchRun.enabled(), "no WA_BENCH: the bench stays off in a normal run");
        BenchScene scene = new BenchScene(host.level(), BenchScenario.byId("tablet-alcance"), 4);
        // Chunks are forced before the scene is built and released only after teardown, as the
        // bench's own run does.
        force(host, scene, true);
        scene.build();
        host.tick(5);
        for (BenchScene.Node node : scene.nodes) {
            assertTrue(NetworkManager.get().contains(scene.router(node)), "router " + node.router() + " joined");
        }
        BenchTablet tablet = new BenchTablet(scene);
        tablet.open();
        for (int i = 0; i < 40; i++) {
            host.tick();
            tablet.sync();
        }
        assertTrue(tablet.bytes() > 0, "the tablet sent its pages");
        assertTrue(tablet.payloadLine().contains("página com 4 nós"), tablet.payloadLine());
        int moved = 0;
        for (BenchScene.Node node : scene.nodes) {
            if (!node.source()) {
                // Only non-source nodes are counted, so any stone found there was carried by the
                // network.
                moved += ((Container) host.level().getBlockEntity(node.machine())).countItem(Items.COBBLESTONE);
            }
        }
        assertTrue(moved > 0, "stone reached the inserting barrels");
        tablet.close();
        scene.teardown();
        for (BenchScene.Node node : scene.nodes) {
            assertTrue(host.level().getBlockState(node.router()).isAir());
        }
        force(host, scene, false);
    }

    /** Holds (or lets go of) the scene's chunks, as BenchRun does. */
    private static void force(Host host, BenchScene scene, boolean forced) {
        // Block coordinates become chunk coordinates by >> 4 (x 100 gives chunk 6, x −1 gives −1),
        // widened by one chunk on each side of the scene's span.
        for (int x = (BenchScene.ORIGIN.getX() >> 4) - 1; x <= (scene.max().getX() >> 4) + 1; x++) {
            for (int z = (BenchScene.ORIGIN.getZ() >> 4) - 1; z <= (scene.max().getZ() >> 4) + 1; z++) {
                host.level().setChunkForced(x, z, forced);
            }
        }
    }
}
