// The example (the README's start command): boots the mod on the stand-in host, prints what its start
// registered, then puts a router on a chest holding items and another on an empty chest, ticks and prints
// what moved.
package standin.example;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import standin.host.Host;

/**
 * Boots the mod, prints how much it registered, then builds a two-chest item route and prints the
 * chests before and after it runs. main calls printRegistrations before routersOnChests, and only
 * the second changes the world. routersOnChests needs the router block that boot registered. It
 * creates the network before any command names it, so the face commands can join it. The run and
 * contents helpers format commands and read chests for that walkthrough.
 */
public final class Example {
    /**
     * The namespace used to filter registry ids and payload ids and to build the router id; boot
     * gets the package prefix plus this name.
     */
    private static final String MOD = "wirelessautomate";

    private Example() {
    }

    public static void main(String[] args) {
        Host host = Host.boot("io.github.sylelor." + MOD);
        System.out.println("Booted " + host.container().getModId() + " (" + host.mod().getClass().getName() + ")");
        printRegistrations(host);
        routersOnChests(host);
    }

    private static void printRegistrations(Host host) {
        Map<String, Integer> counts = new TreeMap<>();
        // Counts only entries whose namespace is MOD, and registries with none are left out; the
        // TreeMap keeps the printed order sorted by registry id.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            int n = 0;
            for (ResourceLocation id : registry.keySet()) {
                if (MOD.equals(id.getNamespace())) {
                    n++;
                }
            }
            if (n > 0) {
                counts.put(registry.key().location().toString(), n);
            }
        }
        System.out.println("Registry entries of " + MOD + ":");
        counts.forEach((k, v) -> System.out.println("  " + k + ": " + v));
        // Payload types are matched on the namespace of their own id, the same way as registry
        // entries.
        long payloads = NetworkRegistry.all().stream().filter(r -> MOD.equals(r.type().id().getNamespace())).count();
        System.out.println("Payload types: " + payloads);
        for (ModConfig c : host.container().getConfigs()) {
            System.out.println("Config: " + c.getType() + " " + c.getFileName() + " loaded=" + c.getSpec().isLoaded());
        }
        System.out.println("Event subscribers: " + host.subscribers().size());
    }

    private static void routersOnChests(Host host) {
        ResourceLocation routerId = ResourceLocation.fromNamespaceAndPath(MOD, "router");
        // Without a router block there is nothing to place, so the demo stops after the registry
        // summary.
        if (!BuiltInRegistries.BLOCK.containsKey(routerId)) {
            System.out.println("No " + routerId + " registered: nothing to move.");
            return;
        }
        Block router = BuiltInRegistries.BLOCK.get(routerId);
        BlockPos source = new BlockPos(0, 1, 0);
        BlockPos target = new BlockPos(4, 1, 0);
        host.setBlock(source, Blocks.CHEST.defaultBlockState());
        host.setBlock(target, Blocks.CHEST.defaultBlockState());
        // The cast relies on the chest that setBlock just put at source having a container block
        // entity.
        Container from = (Container) host.level().getBlockEntity(source);
        from.setItem(0, new ItemStack(Items.IRON_INGOT, 32));
        from.setItem(1, new ItemStack(Items.COBBLESTONE, 64));
        host.place(source.above(), router);
        host.place(target.above(), router);
        // One network owned by the player; the source's router extracts, the target's inserts.
        NetworkSavedData.get(host.server()).create(host.player().getUUID(), "example");
        // Each router first joins the network, then gets its mode, so extract and insert apply to
        // a router already in the network.
        run(host, "wa face %s item up network example", source.above());
        run(host, "wa face %s item up extract", source.above());
        run(host, "wa face %s item up network example", target.above());
        run(host, "wa face %s item up insert", target.above());
        System.out.println("Before: source " + contents(host, source) + ", target " + contents(host, target));
        // The 200 ticks give the routers time to move the items before the second printout.
        host.tick(200);
        System.out.println("After 200 ticks: source " + contents(host, source) + ", target " + contents(host, target));
    }

    private static void run(Host host, String command, BlockPos router) {
        // The single %s takes the whole "x y z" triple; for source.above() at (0, 2, 0) the line
        // becomes "wa face 0 2 0 item up network example".
        String line = command.formatted(router.getX() + " " + router.getY() + " " + router.getZ());
        System.out.println("/" + line + " -> " + host.command(line));
    }

    private static String contents(Host host, BlockPos pos) {
        Container c = (Container) host.level().getBlockEntity(pos);
        Map<String, Integer> items = new TreeMap<>();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (!s.isEmpty()) {
                // Counts of one item in several slots are summed under its registry path, so
                // stacks of 32 and 16 iron give iron_ingot=48; an empty chest prints {}.
                items.merge(BuiltInRegistries.ITEM.getKey(s.getItem()).getPath(), s.getCount(), Integer::sum);
            }
        }
        return items.toString();
    }
}
