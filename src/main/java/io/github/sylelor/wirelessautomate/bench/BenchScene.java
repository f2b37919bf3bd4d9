/*
 * Lays out, builds, feeds and removes the benchmark's grid of router nodes starting at ORIGIN. The
 * constructor only computes positions. build places barrels and routers and wires every router
 * into the network named "bench" owned by OWNER. recycle moves items from inserting barrels back
 * to extracting ones, and teardown empties and removes every block. Even-indexed nodes extract and
 * odd ones insert, and in the range scenarios each node also gets remote barrels linked through a
 * range upgrade. max is the far corner the caller uses to force and release chunks.
 */
package io.github.sylelor.wirelessautomate.bench;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * O campo de nós do banco: barris com um roteador em cima, todos numa rede do dono do banco.
 * Metade extrai e metade insere, e a pedra que começa nos que extraem volta sempre para eles.
 * Nos cenários de alcance cada roteador liga barris em volta.
 */
final class BenchScene {

    /** Canto do banco, longe do ponto de nascer. */
    static final BlockPos ORIGIN = new BlockPos(1_000, 100, 1_000);
    /** O dono das redes e o perfil do jogador falso do tablet. */
    static final UUID OWNER = UUID.nameUUIDFromBytes("[wa-bench]".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /** Distância entre nós. */
    private static final int SPACING = 4;
    /** Barris ligados por alcance a cada roteador. */
    private static final int REMOTES = 4;
    /**
     * Placement sends block changes to clients without neighbour updates.
     */
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS;
    /**
     * Removal also sets UPDATE_KNOWN_SHAPE, which skips neighbour shape updates.
     */
    private static final int REMOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /** Um nó: o barril, o roteador sobre ele e os barris de alcance. */
    record Node(BlockPos machine, BlockPos router, List<BlockPos> remotes, boolean source) {
    }

    /**
     * Kept in index order, which fixes which nodes are sources.
     */
    final ServerLevel level;
    final BenchScenario scenario;
    final List<Node> nodes = new ArrayList<>();
    private final BlockPos max;
    /**
     * Null until build runs.
     */
    private @Nullable UUID network;

    BenchScene(ServerLevel level, BenchScenario scenario, int count) {
        this.level = level;
        this.scenario = scenario;
        boolean range = scenario == BenchScenario.RANGE || scenario == BenchScenario.TABLET_RANGE;
        // Smallest square side that fits count. For example, 10 nodes give a side of 4, so rows of
        // 4 make 3 rows. 0 nodes still give a side of 1 with no nodes placed.
        int side = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        for (int i = 0; i < count; i++) {
            // Node i sits at column i % side and row i / side, SPACING blocks apart. For example,
            // i=5 with side 4 lands at ORIGIN + (4, 0, 4).
            BlockPos machine = ORIGIN.offset((i % side) * SPACING, 0, (i / side) * SPACING);
            List<BlockPos> remotes = new ArrayList<>();
            // The remotes stay within the node's 4-block cell at offset 2. The fourth remote sits
            // on top of the first, so neighbouring nodes never overlap.
            if (range) {
                remotes.add(machine.offset(2, 0, 0));
                remotes.add(machine.offset(0, 0, 2));
                remotes.add(machine.offset(2, 0, 2));
                remotes.add(machine.offset(2, 1, 0));
            }
            // subList keeps at most REMOTES positions. Even indices are sources.
            nodes.add(new Node(machine, machine.above(), remotes.subList(0, Math.min(REMOTES, remotes.size())), i % 2 == 0));
        }
        // For example, 10 nodes with side 4 need (10 + 3) / 4 = 3 rows, giving ORIGIN + (16, 2,
        // 12). The +2 in y covers the router and the raised remote.
        max = ORIGIN.offset(side * SPACING, 2, ((count + side - 1) / side) * SPACING);
    }

    BlockPos max() {
        return max;
    }

    void build() {
        // Reuses the existing "bench" network by name, so repeated builds share one network id.
        NetworkSavedData data = NetworkSavedData.get(level.getServer());
        WaNetwork existing = data.byName(OWNER, "bench");
        network = (existing != null ? existing : data.create(OWNER, "bench")).id();
        BlockState barrel = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
        BlockState router = ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ULTIMATE);
        for (Node node : nodes) {
            level.setBlock(node.machine(), barrel, PLACE_FLAGS);
            for (BlockPos remote : node.remotes()) {
                level.setBlock(remote, barrel, PLACE_FLAGS);
            }
            level.setBlock(node.router(), router, PLACE_FLAGS);
            // If the router entity is missing the node is left unwired, and settled() then keeps
            // reporting the scene as not ready.
            RouterBlockEntity entity = router(node);
            if (entity == null) {
                continue;
            }
            entity.setNetworkId(network);
            entity.setNetworkId(ResourceType.ITEM, network);
            // Sources extract items and sinks insert them, both on the UP side.
            entity.setMode(ResourceType.ITEM, Direction.UP, node.source() ? PortMode.EXTRACT : PortMode.INSERT);
            if (!node.remotes().isEmpty()) {
                // The upgrade is installed before the remotes are linked.
                entity.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
                for (BlockPos remote : node.remotes()) {
                    entity.linkMachine(remote, network);
                }
            }
            // Only sources start with 64 cobblestone in slot 0.
            if (node.source() && level.getBlockEntity(node.machine()) instanceof Container container) {
                container.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
            }
        }
    }

    /** Devolve a pedra dos barris que recebem para os que extraem, para o fluxo não parar. */
    void recycle() {
        List<Container> sources = new ArrayList<>();
        List<Container> sinks = new ArrayList<>();
        for (Node node : nodes) {
            if (level.getBlockEntity(node.machine()) instanceof Container container) {
                (node.source() ? sources : sinks).add(container);
            }
        }
        // With no sources there is nowhere to return items, as with zero nodes.
        if (sources.isEmpty()) {
            return;
        }
        int next = 0;
        for (Container sink : sinks) {
            for (int slot = 0; slot < sink.getContainerSize(); slot++) {
                // Empties every sink slot and adds the count to a source's slot 0 as cobblestone,
                // capped at 64. For example, 60 plus a stack of 10 gives 64, and the other 6 are
                // not kept.
                ItemStack stack = sink.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) {
                    // next advances only on non-empty stacks, spreading them round-robin over the
                    // sources.
                    Container source = sources.get(next++ % sources.size());
                    source.setItem(0, new ItemStack(Items.COBBLESTONE,
                            Math.min(64, source.getItem(0).getCount() + stack.getCount())));
                }
            }
        }
    }

    @Nullable
    RouterBlockEntity router(Node node) {
        return level.getBlockEntity(node.router()) instanceof RouterBlockEntity router ? router : null;
    }

    /**
     * The router goes first. Each barrel is emptied before it is set to air, so removing it leaves
     * no items behind.
     */
    void teardown() {
        BlockState air = Blocks.AIR.defaultBlockState();
        for (Node node : nodes) {
            level.setBlock(node.router(), air, REMOVE_FLAGS);
            for (BlockPos pos : node.remotes()) {
                if (level.getBlockEntity(pos) instanceof Container container) {
                    container.clearContent();
                }
                level.setBlock(pos, air, REMOVE_FLAGS);
            }
            if (level.getBlockEntity(node.machine()) instanceof Container container) {
                container.clearContent();
            }
            level.setBlock(node.machine(), air, REMOVE_FLAGS);
        }
    }
}
