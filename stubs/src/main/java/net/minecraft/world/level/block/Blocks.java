// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Registers each block under the minecraft namespace as its static fields initialise; many are a
 * plain Block where vanilla has a dedicated class, so the oak log and quartz pillar have no axis,
 * the slabs and wall are full cubes, and grass, torch, lantern, honey, dragon egg, crying
 * obsidian, copper and the crafting and enchanting tables lack their vanilla behaviour.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new AirBlock(Properties.of().noCollission().air().replaceable()));
    public static final Block STONE = plain("stone", 1.5F, true);
    public static final Block DIRT = plain("dirt", 0.5F, false);
    public static final Block COBBLESTONE = plain("cobblestone", 2.0F, true);
    public static final Block OAK_PLANKS = plain("oak_planks", 2.0F, false);
    public static final Block BIRCH_PLANKS = plain("birch_planks", 2.0F, false);
    public static final Block OAK_LOG = plain("oak_log", 2.0F, false);
    public static final Block SANDSTONE = plain("sandstone", 0.8F, true);
    public static final Block SMOOTH_SANDSTONE = plain("smooth_sandstone", 2.0F, true);
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block IRON_ORE = plain("iron_ore", 3.0F, true);
    public static final Block COAL_BLOCK = plain("coal_block", 5.0F, true);
    public static final Block IRON_BLOCK = plain("iron_block", 5.0F, true);
    public static final Block GOLD_BLOCK = plain("gold_block", 3.0F, true);
    public static final Block COPPER_BLOCK = plain("copper_block", 3.0F, true);
    public static final Block DIAMOND_BLOCK = plain("diamond_block", 5.0F, true);
    public static final Block EMERALD_BLOCK = plain("emerald_block", 5.0F, true);
    public static final Block NETHERITE_BLOCK = plain("netherite_block", 50.0F, true);
    public static final Block RAW_IRON_BLOCK = plain("raw_iron_block", 5.0F, true);
    public static final Block RAW_GOLD_BLOCK = plain("raw_gold_block", 5.0F, true);
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block OBSIDIAN = plain("obsidian", 50.0F, true);
    public static final Block CRYING_OBSIDIAN = plain("crying_obsidian", 50.0F, true);
    /**
     * Passes false, so no correct tool is needed, where vanilla's snow block needs a shovel to
     * drop.
     */
    public static final Block SNOW_BLOCK = plain("snow_block", 0.2F, false);
    public static final Block HONEY_BLOCK = register("honey_block", new Block(Properties.of().noOcclusion()));
    public static final Block WHITE_WOOL = plain("white_wool", 0.8F, false);
    public static final Block WHITE_TERRACOTTA = plain("white_terracotta", 1.25F, true);
    public static final Block DRAGON_EGG = register("dragon_egg", new Block(Properties.of().strength(3.0F, 9.0F).noOcclusion()));
    public static final Block MELON = plain("melon", 1.0F, false);
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().strength(0.3F).lightLevel(s -> 15)));
    public static final Block GILDED_BLACKSTONE = plain("gilded_blackstone", 1.5F, true);
    public static final Block DEEPSLATE_BRICKS = plain("deepslate_bricks", 3.5F, true);
    public static final Block POLISHED_DEEPSLATE = plain("polished_deepslate", 3.5F, true);
    public static final Block POLISHED_DEEPSLATE_SLAB = plain("polished_deepslate_slab", 3.5F, true);
    public static final Block POLISHED_DEEPSLATE_WALL = plain("polished_deepslate_wall", 3.5F, true);
    public static final Block QUARTZ_BRICKS = plain("quartz_bricks", 0.8F, true);
    public static final Block QUARTZ_PILLAR = plain("quartz_pillar", 0.8F, true);
    public static final Block CHISELED_QUARTZ_BLOCK = plain("chiseled_quartz_block", 0.8F, true);
    public static final Block SMOOTH_QUARTZ_SLAB = plain("smooth_quartz_slab", 2.0F, true);
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().noCollission().instabreak().replaceable()));
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission().instabreak().lightLevel(s -> 14)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 14)));
    public static final Block LANTERN = register("lantern", new Block(Properties.of().strength(3.5F).lightLevel(s -> 15).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().strength(2.5F)));
    /**
     * No light level is set, so a lit furnace gives no light here; in vanilla, lit furnaces, blast
     * furnaces and smokers emit 13.
     */
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new BlastFurnaceBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block SMOKER = register("smoker", new SmokerBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block HOPPER = register("hopper", new HopperBlock(Properties.of().strength(3.0F, 4.8F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block DROPPER = register("dropper", new DropperBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(Properties.of().strength(0.5F).noOcclusion()));
    public static final Block CRAFTER = register("crafter", new CrafterBlock(Properties.of().strength(1.5F, 3.5F)));
    public static final Block CAULDRON = register("cauldron", new CauldronBlock(Properties.of().strength(2.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new LayeredCauldronBlock(Properties.ofFullCopy(CAULDRON)));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new CauldronBlock(Properties.ofFullCopy(CAULDRON).lightLevel(s -> 15)));
    public static final Block COMPOSTER = register("composter", new ComposterBlock(Properties.of().strength(0.6F).noOcclusion()));
    public static final Block CRAFTING_TABLE = plain("crafting_table", 2.5F, false);
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block LECTERN = register("lectern", new LecternBlock(Properties.of().strength(2.5F)));
    public static final Block PISTON = register("piston", new net.minecraft.world.level.block.piston.PistonBaseBlock(Properties.of().strength(1.5F)));
    public static final Block COMPARATOR = register("comparator", new ComparatorBlock(Properties.of().instabreak()));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new CarvedPumpkinBlock(Properties.of().strength(1.0F)));

    /**
     * strength(float) sets hardness and explosion resistance alike, so stone resists at 1.5 and
     * obsidian at 50, where vanilla gives 6 and 1200.
     */
    private static Block plain(String name, float strength, boolean pickaxe) {
        Properties p = Properties.of().strength(strength);
        if (pickaxe) p.requiresCorrectToolForDrops();
        return register(name, new Block(p));
    }
    private static Block register(String name, Block block) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block); }
    /** Loads the class, registering every vanilla block above. */
    public static void bootstrap() {}
}
