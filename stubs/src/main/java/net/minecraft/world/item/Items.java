// Stand-in for Minecraft's Items: the vanilla items the mod names, plus the rest of a vanilla-sized item set, registered under minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item BIRCH_PLANKS = block(Blocks.BIRCH_PLANKS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item SANDSTONE = block(Blocks.SANDSTONE);
    public static final Item SMOOTH_SANDSTONE = block(Blocks.SMOOTH_SANDSTONE);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item COAL_BLOCK = block(Blocks.COAL_BLOCK);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item GOLD_BLOCK = block(Blocks.GOLD_BLOCK);
    public static final Item COPPER_BLOCK = block(Blocks.COPPER_BLOCK);
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK);
    public static final Item EMERALD_BLOCK = block(Blocks.EMERALD_BLOCK);
    public static final Item NETHERITE_BLOCK = block(Blocks.NETHERITE_BLOCK);
    public static final Item RAW_IRON_BLOCK = block(Blocks.RAW_IRON_BLOCK);
    public static final Item RAW_GOLD_BLOCK = block(Blocks.RAW_GOLD_BLOCK);
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item CRYING_OBSIDIAN = block(Blocks.CRYING_OBSIDIAN);
    public static final Item SNOW_BLOCK = block(Blocks.SNOW_BLOCK);
    public static final Item HONEY_BLOCK = block(Blocks.HONEY_BLOCK);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item WHITE_TERRACOTTA = block(Blocks.WHITE_TERRACOTTA);
    public static final Item DRAGON_EGG = block(Blocks.DRAGON_EGG);
    public static final Item MELON = block(Blocks.MELON);
    public static final Item SEA_LANTERN = block(Blocks.SEA_LANTERN);
    public static final Item GILDED_BLACKSTONE = block(Blocks.GILDED_BLACKSTONE);
    public static final Item DEEPSLATE_BRICKS = block(Blocks.DEEPSLATE_BRICKS);
    public static final Item POLISHED_DEEPSLATE = block(Blocks.POLISHED_DEEPSLATE);
    public static final Item POLISHED_DEEPSLATE_SLAB = block(Blocks.POLISHED_DEEPSLATE_SLAB);
    public static final Item POLISHED_DEEPSLATE_WALL = block(Blocks.POLISHED_DEEPSLATE_WALL);
    public static final Item QUARTZ_BRICKS = block(Blocks.QUARTZ_BRICKS);
    public static final Item QUARTZ_PILLAR = block(Blocks.QUARTZ_PILLAR);
    public static final Item CHISELED_QUARTZ_BLOCK = block(Blocks.CHISELED_QUARTZ_BLOCK);
    public static final Item SMOOTH_QUARTZ_SLAB = block(Blocks.SMOOTH_QUARTZ_SLAB);
    public static final Item SHORT_GRASS = block(Blocks.SHORT_GRASS);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item LANTERN = block(Blocks.LANTERN);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item BLAST_FURNACE = block(Blocks.BLAST_FURNACE);
    public static final Item SMOKER = block(Blocks.SMOKER);
    public static final Item HOPPER = block(Blocks.HOPPER);
    public static final Item DROPPER = block(Blocks.DROPPER);
    public static final Item BREWING_STAND = block(Blocks.BREWING_STAND);
    public static final Item CRAFTER = block(Blocks.CRAFTER);
    public static final Item CAULDRON = block(Blocks.CAULDRON);
    public static final Item COMPOSTER = block(Blocks.COMPOSTER);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item ENCHANTING_TABLE = block(Blocks.ENCHANTING_TABLE);
    public static final Item LECTERN = block(Blocks.LECTERN);
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item COMPARATOR = block(Blocks.COMPARATOR);

    public static final Item STICK = item("stick", 64);
    public static final Item COAL = item("coal", 64);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item IRON_NUGGET = item("iron_nugget", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item GOLD_NUGGET = item("gold_nugget", 64);
    public static final Item COPPER_INGOT = item("copper_ingot", 64);
    public static final Item NETHERITE_INGOT = item("netherite_ingot", 64);
    public static final Item RAW_IRON = item("raw_iron", 64);
    public static final Item RAW_GOLD = item("raw_gold", 64);
    public static final Item RAW_COPPER = item("raw_copper", 64);
    public static final Item REDSTONE = item("redstone", 64);
    public static final Item GLOWSTONE_DUST = item("glowstone_dust", 64);
    public static final Item QUARTZ = item("quartz", 64);
    public static final Item AMETHYST_SHARD = item("amethyst_shard", 64);
    public static final Item ECHO_SHARD = item("echo_shard", 64);
    public static final Item NETHER_STAR = item("nether_star", 64);
    public static final Item NETHER_WART = item("nether_wart", 64);
    public static final Item ENDER_EYE = item("ender_eye", 64);
    public static final Item PAPER = item("paper", 64);
    public static final Item CLOCK = item("clock", 64);
    public static final Item COMPASS = item("compass", 64);
    public static final Item RECOVERY_COMPASS = item("recovery_compass", 64);
    public static final Item GLASS_BOTTLE = item("glass_bottle", 64);
    public static final Item BUCKET = item("bucket", 16);
    public static final Item BLAZE_POWDER = item("blaze_powder", 64);
    public static final Item BONE_MEAL = item("bone_meal", 64);
    public static final Item POTION = item("potion", 1);
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).craftRemainder(GLASS_BOTTLE)));
    public static final Item BOOK = item("book", 64);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new PickaxeItem(1, new Item.Properties().durability(131)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(2, new Item.Properties().durability(250)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(3, new Item.Properties().durability(1561)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));

    private static Item block(Block block) {
        BlockItem item = new BlockItem(block, new Item.Properties());
        item.registerBlocks(Item.BY_BLOCK, item);
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), item);
    }
    private static Item item(String name, int stack) { return register(name, new Item(new Item.Properties().stacksTo(stack))); }
    private static Item register(String name, Item item) { return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item); }

    // The rest of the vanilla item set (colours, woods, tools, armour, ores, copper), as plain items or block items,
    // so the registry holds about as many types as the game's.
    static {
        String[] colours = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
        for (String c : colours) for (String k : new String[] {"wool", "carpet", "terracotta", "glazed_terracotta", "concrete", "concrete_powder", "stained_glass", "stained_glass_pane", "bed", "banner", "candle", "shulker_box", "dye"}) extra(c + "_" + k);
        for (String w : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped"})
            for (String k : new String[] {"planks", "slab", "stairs", "fence", "fence_gate", "door", "trapdoor", "button", "pressure_plate", "sign", "hanging_sign"}) extra(w + "_" + k);
        for (String w : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"}) {
            for (String k : new String[] {"%s_log", "%s_wood", "stripped_%s_log", "stripped_%s_wood", "%s_leaves", "%s_boat", "%s_chest_boat"}) extra(k.formatted(w));
            if (!w.equals("mangrove")) extra(w + "_sapling");
        }
        for (String w : new String[] {"crimson", "warped"}) for (String k : new String[] {"%s_stem", "%s_hyphae", "stripped_%s_stem", "stripped_%s_hyphae"}) extra(k.formatted(w));
        // Each tool named here that was not registered above becomes a plain Item with stack size
        // 1 and no durability or mining tier, unlike Minecraft's damageable tools, which have a
        // tier.
        for (String m : new String[] {"wooden", "stone", "iron", "golden", "diamond", "netherite"}) for (String k : new String[] {"sword", "shovel", "pickaxe", "axe", "hoe"}) extra(m + "_" + k);
        // These armour pieces likewise become plain Items stacking to 1, with no durability or
        // armour values, unlike Minecraft's armour.
        for (String m : new String[] {"leather", "chainmail", "iron", "golden", "diamond", "netherite"}) for (String k : new String[] {"helmet", "chestplate", "leggings", "boots"}) extra(m + "_" + k);
        for (String o : new String[] {"coal", "iron", "copper", "gold", "redstone", "emerald", "lapis", "diamond"}) { extra(o + "_ore"); extra("deepslate_" + o + "_ore"); }
        for (String w : new String[] {"", "waxed_"}) for (String a : new String[] {"", "exposed_", "weathered_", "oxidized_"})
            for (String k : new String[] {"copper", "cut_copper", "cut_copper_stairs", "cut_copper_slab"}) { String n = w + a + k; extra(n.equals("copper") ? "copper_block" : n.equals("waxed_copper") ? "waxed_copper_block" : n); }
    }
    private static void extra(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        if (BuiltInRegistries.ITEM.containsKey(id)) return;
        Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
        int stack = name.matches(".*_(bed|boat|shulker_box|sword|shovel|pickaxe|axe|hoe|helmet|chestplate|leggings|boots)") ? 1 : name.matches(".*_(sign|banner)") ? 16 : 64;
        // A name with no block registered under the same id becomes a plain Item rather than a
        // BlockItem, whereas in Minecraft names such as wool, planks, logs and ores are block
        // items that place their block.
        if (block != null) block(block); else item(name, stack);
    }

    /** Loads the class, registering every vanilla item above. */
    public static void bootstrap() {}
}
