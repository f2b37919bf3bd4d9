/*
 * Builds a fixed showcase layout around the player's position, through E2eWorld.onServer, and
 * keeps it stocked. showcaseWorld records the base position and clears the position lists, then
 * hands build to the server. build clears a floor area and places chests, furnaces, barrels,
 * storage blocks and routers through router and storage, which record each position in the shared
 * static lists. Every router joins one network named "Vitrine", whose id is kept in network, so
 * build must run before showcaseRangeLink, refillShowcase or any reader of the lists.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * O mundo da vitrine de capturas: uma casa ao norte do jogador com a entrada e as fornalhas, o
 * salão dos tiers, o roteador de alcance e suas máquinas, os armazenamentos, o laboratório e os
 * tanques. As posições seguem as câmeras de {@link E2eShowcase}, relativas a {@link #showBase}.
 */
final class E2eShowcaseWorld {

    /**
     * Player block position when the showcase was built; every placement in build is an offset
     * from it, and negative z offsets run north.
     */
    static BlockPos showBase;
    static BlockPos showInput;
    static BlockPos showFurnace;
    static BlockPos showRange;
    static BlockPos showSourceJar;
    /**
     * Filled in placement order by router and storage, so indexes follow build: showStorage starts
     * with the Wireless Chest, and showTanks holds the two water tanks before the optional Source
     * tank.
     */
    static final List<BlockPos> showRouters = new ArrayList<>();
    static final List<BlockPos> showStorage = new ArrayList<>();
    static final List<BlockPos> showTanks = new ArrayList<>();

    /** The ten machines linked to the range router. */
    private static final List<BlockPos> RANGE_MACHINES = new ArrayList<>();
    /**
     * Id of the owner's "Vitrine" network, reused when it already exists; router and
     * showcaseRangeLink assign it, so it only holds the showcase id after build has run.
     */
    private static UUID network;

    /** Itens variados, para o Baú e o inventário da vitrine. */
    private static final Item[] VARIETY = {
            Items.COBBLESTONE, Items.STONE, Items.DIRT, Items.OAK_LOG, Items.OAK_PLANKS, Items.BIRCH_PLANKS,
            Items.SANDSTONE, Items.GLASS, Items.IRON_ORE, Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT,
            Items.RAW_IRON, Items.RAW_GOLD, Items.RAW_COPPER, Items.COAL, Items.DIAMOND, Items.EMERALD,
            Items.REDSTONE, Items.QUARTZ, Items.AMETHYST_SHARD, Items.GLOWSTONE_DUST, Items.STICK, Items.PAPER,
            Items.BONE_MEAL, Items.BLAZE_POWDER, Items.IRON_NUGGET, Items.GOLD_NUGGET, Items.NETHER_WART};

    private E2eShowcaseWorld() {
    }

    /** A ação do passo "montar a vitrine". */
    static void showcaseWorld() throws Exception {
        // The owner id and base position are read from the client player here, because build only
        // receives the owner UUID and reads showBase.
        Minecraft minecraft = Minecraft.getInstance();
        UUID owner = minecraft.player.getUUID();
        showBase = minecraft.player.blockPosition();
        // The lists are cleared first so that a second run rebuilds them instead of appending
        // duplicate positions.
        showRouters.clear();
        showStorage.clear();
        showTanks.clear();
        RANGE_MACHINES.clear();
        E2eWorld.onServer(server -> {
            build(server, owner);
            return null;
        });
    }

    private static void build(MinecraftServer server, UUID owner) {
        ServerLevel level = server.overworld();
        NetworkSavedData data = NetworkSavedData.get(server);
        // Looking the network up by owner and name keeps reruns from creating another "Vitrine"
        // network each time.
        WaNetwork existing = data.byName(owner, "Vitrine");
        network = (existing != null ? existing : data.create(owner, "Vitrine")).id();
        BlockPos b = showBase;
        // Floor under the whole house, cleared above.
        BlockState floor = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        // Clears a 25 by 30 block area, x from -13 to 11 and z from -26 to 3: polished deepslate
        // at y -1 and air from y 0 to 3, so terrain or an earlier run does not block the layout.
        for (int x = -13; x <= 11; x++) {
            for (int z = -26; z <= 3; z++) {
                level.setBlock(b.offset(x, -1, z), floor, 3);
                for (int y = 0; y < 4; y++) {
                    level.setBlock(b.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // The entrance chest sends its items to the furnace row.
        showInput = b.offset(-8, 0, -13);
        level.setBlock(showInput, Blocks.CHEST.defaultBlockState(), 3);
        // The entrance router extracts items from the chest below it, and the three furnace
        // routers insert them, all on the same network.
        router(level, showInput.above(), RouterTier.ELITE, ResourceType.ITEM, PortMode.EXTRACT);
        for (int z = -12; z <= -10; z++) {
            BlockPos furnace = b.offset(-11, 0, z);
            level.setBlock(furnace, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST), 3);
            router(level, furnace.above(), RouterTier.ADVANCED, ResourceType.ITEM, PortMode.INSERT);
        }
        // The middle of the three furnaces, at z -11, is the one kept for the cameras.
        showFurnace = b.offset(-11, 0, -11);

        // The tier hall: one router of each tier on a chest.
        List<RouterTier> tiers = new ArrayList<>();
        for (RouterTier tier : RouterTier.values()) {
            if (tier.loaded()) tiers.add(tier);
        }
        for (int i = 0; i < tiers.size(); i++) {
            // Centres the row on x 0 with one block between chests: with four loaded tiers, i from
            // 0 to 3 gives x -3, -1, 1 and 3.
            BlockPos chest = b.offset(i * 2 - tiers.size() + 1, 0, -24);
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            router(level, chest.above(), tiers.get(i), ResourceType.ITEM, PortMode.NONE);
        }

        // The range router and the ten machines it links.
        BlockPos rangeChest = b.offset(-8, 0, -20);
        level.setBlock(rangeChest, Blocks.CHEST.defaultBlockState(), 3);
        showRange = rangeChest.above();
        RouterBlockEntity range = router(level, showRange, RouterTier.ELITE, ResourceType.ITEM, PortMode.INSERT);
        // The range upgrade goes in here, but the ten machines below are only placed;
        // showcaseRangeLink links them later.
        range.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
        for (int x = -12; x <= -11; x++) {
            for (int z = -22; z <= -18; z++) {
                BlockPos machine = b.offset(x, 0, z);
                // Two columns of five, z from -22 to -18. Even z (-22, -20, -18) gets a furnace
                // and odd z a barrel, giving six furnaces and four barrels.
                level.setBlock(machine, (z % 2 == 0 ? Blocks.FURNACE : Blocks.BARREL).defaultBlockState(), 3);
                RANGE_MACHINES.add(machine);
            }
        }

        // The storage row: the Wireless Chest first, then a tank and a battery.
        storage(level, b.offset(-4, 0, -16), StorageKind.CHEST, showStorage);
        // The chest storage placed just before this is first in showStorage, and refillShowcase
        // relies on that when it fills index 0.
        storage(level, b.offset(-2, 0, -16), StorageKind.TANK, showStorage);
        storage(level, b.offset(0, 0, -16), StorageKind.BATTERY, showStorage);
        // The chemical tank is placed only when its kind reports loaded, so showStorage holds
        // three or four positions.
        if (StorageKind.CHEMICAL_TANK.loaded()) {
            storage(level, b.offset(2, 0, -16), StorageKind.CHEMICAL_TANK, showStorage);
        }

        // The lab and the tank row only exist with the Source tank (Ars Nouveau).
        showSourceJar = b.offset(9, 0, -16);
        // These two water tanks are placed whatever else is loaded; the Source tank, when present,
        // becomes index 2 of showTanks, which the tank router below reads.
        storage(level, b.offset(7, 0, -5), StorageKind.TANK, showTanks);
        storage(level, b.offset(8, 0, -5), StorageKind.TANK, showTanks);
        if (StorageKind.SOURCE_TANK.loaded()) {
            storage(level, b.offset(9, 0, -5), StorageKind.SOURCE_TANK, showTanks);
            Block jar = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "source_jar"));
            // The jar block is looked up by id and skipped when the registry yields null or air,
            // so without it neither the jar nor the Source routers are placed.
            if (jar != null && jar != Blocks.AIR) {
                level.setBlock(showSourceJar, jar.defaultBlockState(), 3);
                router(level, showSourceJar.above(), RouterTier.ELITE, ResourceType.SOURCE, PortMode.EXTRACT);
                // Source leaves the jar through its extract router and enters the Source tank
                // through this insert router, both on the showcase network.
                RouterBlockEntity tankRouter = router(level, showTanks.get(2).above(), RouterTier.ELITE,
                        ResourceType.SOURCE, PortMode.INSERT);
                tankRouter.setNetworkId(ResourceType.SOURCE, network);
            }
        }

        // The cascade: a column of chests, each with a router passing items down.
        for (int y = 0; y < 3; y++) {
            BlockPos chest = b.offset(-9, y * 2, 2);
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            // Chests sit at y 0, 2 and 4, each with a router; only the top one extracts, and the
            // two below insert.
            router(level, chest.above(), RouterTier.BASIC, ResourceType.ITEM, y == 2 ? PortMode.EXTRACT : PortMode.INSERT);
        }
        // The new containers are stocked right away from the showInput, showStorage and showTanks
        // just set.
        refillShowcase(level);
    }

    /**
     * Places a router facing up with the given tier, joins it to network both overall and for the
     * one resource type, and sets that type's mode on its UP face. The cast assumes a
     * RouterBlockEntity exists at pos right after setBlock, and network must already hold the
     * showcase id.
     */
    private static RouterBlockEntity router(ServerLevel level, BlockPos pos, RouterTier tier, ResourceType type, PortMode mode) {
        level.setBlock(pos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, tier), 3);
        RouterBlockEntity router = (RouterBlockEntity) level.getBlockEntity(pos);
        router.setNetworkId(network);
        router.setNetworkId(type, network);
        router.setMode(type, Direction.UP, mode);
        // Every router is listed in showRouters, whatever its role.
        showRouters.add(pos);
        return router;
    }

    /**
     * Places a storage block of the given kind at ELITE tier and adds its position to the caller's
     * list, which fixes the index order that other methods use.
     */
    private static void storage(ServerLevel level, BlockPos pos, StorageKind kind, List<BlockPos> into) {
        level.setBlock(pos, ModBlocks.STORAGE.get(kind).get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ELITE), 3);
        into.add(pos);
    }

    /** Liga ao roteador de alcance as dez máquinas em volta. */
    static void showcaseRangeLink(MinecraftServer server) {
        // Needs build to have run, since showRange and RANGE_MACHINES come from it; each of the
        // ten positions is linked under the showcase network.
        RouterBlockEntity range = E2eWorld.router(server, showRange);
        for (BlockPos machine : RANGE_MACHINES) {
            range.linkMachine(machine, network);
        }
    }

    /** Repõe os itens da entrada, o Baú e a água dos tanques. */
    static void refillShowcase(ServerLevel level) {
        if (level.getBlockEntity(showInput) instanceof Container input) {
            // Overwrites at most the first nine slots with 64 items each, iron ore in even slots
            // and raw iron in odd ones, so each refill restores the same load.
            for (int slot = 0; slot < Math.min(9, input.getContainerSize()); slot++) {
                input.setItem(slot, new ItemStack(slot % 2 == 0 ? Items.IRON_ORE : Items.RAW_IRON, 64));
            }
        }
        if (!showStorage.isEmpty() && level.getBlockEntity(showStorage.get(0)) instanceof StorageChestBlockEntity chest) {
            for (int i = 0; i < VARIETY.length; i++) {
                ItemStack key = new ItemStack(VARIETY[i]);
                long have = chest.storage().count(key);
                // Targets grow with the index: cobblestone at 0 wants 64, stone wants 128, and
                // nether wart at 28 wants 1,856. Only the missing amount is inserted, and nothing
                // is removed.
                long want = 64L * (i + 1);
                if (have < want) {
                    chest.storage().insert(key, want - have, false);
                }
            }
        }
        for (BlockPos pos : showTanks) {
            if (level.getBlockEntity(pos) instanceof StorageTankBlockEntity tank) {
                FluidStack water = new FluidStack(Fluids.WATER, 1);
                // Only StorageTankBlockEntity instances get water. The 1 mB stack serves only as
                // the key for counting, and the insert tops the tank up to 64,000.
                tank.storage().insert(water, 64_000L - tank.storage().count(water), false);
            }
        }
    }

    /** Enche o inventário do jogador com itens variados, para a tela do filtro ter o que mostrar. */
    static void showcaseInventory(MinecraftServer server, ServerPlayer player) {
        player.getInventory().clearContent();
        for (int i = 0; i < VARIETY.length && i < 36; i++) {
            // The % binds before the +, and with 29 items i*2 stays under 64, so counts run 1, 3,
            // 5 and so on up to 57 in slots 0 to 28.
            player.getInventory().setItem(i, new ItemStack(VARIETY[i], 1 + i * 2 % 64));
        }
    }
}
