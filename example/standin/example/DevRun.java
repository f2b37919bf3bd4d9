// Runs the mod's dev end-to-end walkthrough (WA_E2E, WA_E2E_ONLY=<suite>) on the stand-in host as the dev client
// would: a 1280x800 window at GUI scale 2 and the player on the ground at y=-60, as in the dev superflat world; a
// tick then a frame until the harness writes its report (WA_E2E_DIR, default e2e/), which is then printed.
package standin.example;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import standin.host.Host;

public final class DevRun {
    private DevRun() {
    }

    public static void main(String[] args) throws Exception {
        Path report = Path.of(System.getenv().getOrDefault("WA_E2E_DIR", "e2e"), "e2e-relatorio.txt");
        Files.deleteIfExists(report);
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        var player = host.player();
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                host.setBlock(new BlockPos(x, -61, z), Blocks.DIRT.defaultBlockState());
            }
        }
        player.teleportTo(player.serverLevel(), player.getX(), -60, player.getZ(), 0, 0);
        host.tick();
        host.minecraft().options.guiScale().set(2);
        host.minecraft().resizeDisplay();
        long end = System.currentTimeMillis() + 600_000L;
        while (!Files.exists(report) && System.currentTimeMillis() < end) {
            host.tick();
            host.renderFrame();
        }
        System.out.println(Files.exists(report) ? Files.readString(report) : "no report within 10 minutes");
        System.exit(0);
    }
}
