/*
 * Builds and inspects the end-to-end test world on the integrated server. setUpWorld works out
 * positions on the client thread from where the player stands. It then uses onServer to create or
 * reuse three networks for the player, place a chest with a router above it at two spots, and put
 * 64 stone in the first chest. The public static fields are shared state that later steps read, so
 * they hold nothing useful until setUpWorld has run. count and serverNetworksText take the server
 * and read its state directly, while networkNames and serverNetworks wrap their work in onServer.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * O mundo do ponta a ponta no servidor integrado: dois baús com um roteador cada, e as três redes
 * do jogador. Os campos só valem depois do passo "preparar".
 */
public final class E2eWorld {

    /**
     * Each router sits one block above its chest, and chestB is four blocks south of chestA.
     */
    public static BlockPos routerA;
    public static BlockPos routerB;
    public static BlockPos chestA;
    public static BlockPos chestB;
    /**
     * These ids are assigned inside the server task, before place runs, because place writes
     * mainNetwork into both routers.
     */
    public static UUID mainNetwork;
    public static UUID otherNetwork;
    public static UUID energyNetwork;

    private E2eWorld() {
    }

    /** A ação do passo "preparar": monta os baús e roteadores ao lado do jogador. */
    public static void setUpWorld() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        // The UUID is read on the client thread, and the server task only uses this captured
        // value.
        UUID player = minecraft.player.getUUID();
        // Four blocks east of the player, so neither chest nor router is under the player's feet.
        BlockPos base = minecraft.player.blockPosition().offset(4, 0, 0);
        // Example: a player at (10, 64, 5) gives chestA (14, 64, 5), chestB (14, 64, 9) and
        // routers at (14, 65, 5) and (14, 65, 9).
        chestA = base;
        chestB = base.offset(0, 0, 4);
        routerA = chestA.above();
        routerB = chestB.above();
        onServer(server -> {
            NetworkSavedData data = NetworkSavedData.get(server);
            // mainNetwork must be set before the place calls below, or the routers would get a
            // null id.
            mainNetwork = network(data, player, "E2E Principal");
            otherNetwork = network(data, player, "E2E Outra");
            energyNetwork = network(data, player, "E2E Energia");
            ServerLevel level = server.overworld();
            place(level, chestA, routerA);
            place(level, chestB, routerB);
            ((Container) level.getBlockEntity(chestA)).setItem(0, new ItemStack(Items.STONE, 64));
            return null;
        });
    }

    /** A rede do jogador com esse nome, criada quando falta (uma segunda passagem reaproveita). */
    private static UUID network(NetworkSavedData data, UUID owner, String name) {
        // Looks up by owner and name, so running the setup again returns the same ids instead of
        // making duplicates.
        WaNetwork existing = data.byName(owner, name);
        return (existing != null ? existing : data.create(owner, name)).id();
    }

    private static void place(ServerLevel level, BlockPos chest, BlockPos router) {
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        // Clears the chest so one kept from an earlier run starts empty, before the first chest is
        // seeded with stone.
        if (level.getBlockEntity(chest) instanceof Container container) {
            container.clearContent();
        }
        level.setBlock(router, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.BASIC), 3);
        // The cast assumes the router block places a RouterBlockEntity; any other entity here
        // throws ClassCastException.
        RouterBlockEntity entity = (RouterBlockEntity) level.getBlockEntity(router);
        // Sets both the general network id and the id for every resource type, so each type starts
        // on mainNetwork.
        entity.setNetworkId(mainNetwork);
        for (ResourceType type : ResourceType.values()) {
            entity.setNetworkId(type, mainNetwork);
        }
    }

    /** Roda no thread do servidor e espera a resposta. */
    public static <T> T onServer(Function<MinecraftServer, T> task) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        // Already on the server thread, the task runs inline. Queuing it and then joining would
        // block the very thread that has to run it.
        if (server.isSameThread()) {
            return task.apply(server);
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> {
            try {
                // Any Throwable, errors included, is carried through the future instead of being
                // lost on the server thread.
                result.complete(task.apply(server));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // Blocks the calling thread until the server has run the task.
            return result.join();
        } catch (CompletionException e) {
            // Rethrows the task's own RuntimeException or Error, so callers see it unwrapped. Only
            // checked causes stay wrapped in the CompletionException.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    /** O roteador do servidor nessa posição. */
    public static RouterBlockEntity router(MinecraftServer server, BlockPos pos) {
        // A position with no block entity gives null, since casting null succeeds.
        return (RouterBlockEntity) server.overworld().getBlockEntity(pos);
    }

    /** Quantos desse item há no recipiente da posição. */
    public static int count(MinecraftServer server, BlockPos pos, Item item) {
        // A Container block entity is read slot by slot. Otherwise the item handler capability is
        // used, and 0 comes back when neither exists.
        ServerLevel level = server.overworld();
        BlockEntity entity = level.getBlockEntity(pos);
        int total = 0;
        if (entity instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.is(item)) {
                    total += stack.getCount();
                }
            }
            return total;
        }
        // The null side asks for the block's handler without a face.
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (handler != null) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStackInSlot(i);
                if (stack.is(item)) {
                    total += stack.getCount();
                }
            }
        }
        return total;
    }

    /** Os nomes das redes, como o servidor os tem. */
    public static String networkNames(List<UUID> ids) {
        // Names keep the order of ids, and an id the server doesn't know is printed as the raw
        // UUID.
        return onServer(server -> {
            NetworkSavedData data = NetworkSavedData.get(server);
            List<String> names = new ArrayList<>();
            for (UUID id : ids) {
                WaNetwork network = data.network(id);
                names.add(network == null ? String.valueOf(id) : network.name());
            }
            return names.toString();
        });
    }

    /** As redes das faces do roteador no servidor. */
    public static String serverNetworks(BlockPos router) {
        return onServer(server -> serverNetworksText(server, router));
    }

    /** As redes de cada tipo e face do roteador, em texto. */
    public static String serverNetworksText(MinecraftServer server, BlockPos pos) {
        RouterBlockEntity router = router(server, pos);
        // A missing router gives a message instead of throwing, so the result can go straight into
        // a failure report.
        if (router == null) {
            return "sem roteador em " + pos.toShortString();
        }
        NetworkSavedData data = NetworkSavedData.get(server);
        StringBuilder out = new StringBuilder();
        for (ResourceType type : ResourceType.values()) {
            out.append(type.name().toLowerCase()).append('{');
            for (Direction side : Direction.values()) {
                // The output reads like "item{down=E2E Principal up=- north=- ...}", with types in
                // enum order and sides in Direction order.
                UUID id = router.faceNetwork(type, side);
                WaNetwork network = id == null ? null : data.network(id);
                // There are three cases: "-" for no network, the raw UUID for an id the server
                // doesn't know, and the network's name otherwise.
                out.append(side.getName()).append('=').append(id == null ? "-" : network == null ? id : network.name()).append(' ');
            }
            out.append("} ");
        }
        // trim drops the trailing space left after the last type.
        return out.toString().trim();
    }
}
