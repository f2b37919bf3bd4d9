/*
 * Registers every item of the mod into one DeferredRegister: block items, tools and upgrades,
 * resonator parts and plain materials. Static fields initialise from top to bottom, so declaration
 * order is the registration order, which the creative tab later lists. For that reason ITEMS must
 * come before any field that registers into it. Block items reach ModBlocks only through
 * suppliers, except where a block's id is needed for naming. Items that exist per tier or per
 * storage kind are created in loops and exposed as read-only enum maps.
 */
package io.github.sylelor.wirelessautomate.registry;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.PatternDockItem;
import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.item.GuideItem;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.item.NetworkTabletItem;
import io.github.sylelor.wirelessautomate.item.RangeUpgradeItem;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.resonator.ChargedDustItem;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.ResonatorHeartItem;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's items. Per-tier items sit in maps keyed by tier; a tier without that item has no key
 * (the tier card starts at Advanced, tuned crystals at Elite, charged dust at Allthemodium).
 */
public final class ModItems {

    /**
     * Declared first, because every field below registers into it during class initialisation.
     * Moved any lower, it would still be null when those fields run.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("wirelessautomate");

    // --- Blocks ---
    public static final DeferredItem<RouterBlockItem> ROUTER =
            ITEMS.register("router", () -> new RouterBlockItem(ModBlocks.ROUTER.get(), new Item.Properties()));
    /**
     * Filled by storage() while the class initialises. STORAGE_CHEST reads from this map, so it
     * must stay declared after it.
     */
    public static final Map<StorageKind, DeferredItem<StorageBlockItem>> STORAGE = storage();
    /**
     * The same holder as the CHEST entry of STORAGE, not a second registration.
     */
    public static final DeferredItem<StorageBlockItem> STORAGE_CHEST = STORAGE.get(StorageKind.CHEST);
    /**
     * Registered with its own item class rather than through block(), and its block is looked up
     * inside the supplier.
     */
    public static final DeferredItem<PatternDockItem> PATTERN_DOCK = ITEMS.register("pattern_dock",
            () -> new PatternDockItem(ModBlocks.PATTERN_DOCK.get(), new Item.Properties()));
    public static final DeferredItem<ResonanceCoreItem> RESONANCE_CORE = ITEMS.register("resonance_core",
            () -> new ResonanceCoreItem(ModBlocks.RESONANCE_CORE.get(), new Item.Properties()));
    /**
     * Must be assigned before the static block below, because that block reads this item's id to
     * attach the alias.
     */
    public static final DeferredItem<BlockItem> RESONATOR_CASING = block(ModBlocks.RESONATOR_CASING);

    static {
        // The Casing was the Resonator Glass in older worlds.
        ITEMS.addAlias(ModBlocks.RESONATOR_GLASS, RESONATOR_CASING.getId());
    }
    /**
     * Plain BlockItems with no custom behaviour; each takes its registry name from its block's id.
     */
    public static final DeferredItem<BlockItem> RESONATOR_COLUMN = block(ModBlocks.RESONATOR_COLUMN);
    public static final DeferredItem<BlockItem> RESONATOR_CRADLE = block(ModBlocks.RESONATOR_CRADLE);
    public static final DeferredItem<BlockItem> RESONATOR_ENERGY_PORT = block(ModBlocks.RESONATOR_ENERGY_PORT);
    public static final DeferredItem<BlockItem> RESONATOR_CRYSTAL_PORT = block(ModBlocks.RESONATOR_CRYSTAL_PORT);
    public static final DeferredItem<BlockItem> RESONATOR_TUNER = block(ModBlocks.RESONATOR_TUNER);
    public static final DeferredItem<BlockItem> SIGNAL_SCREEN = block(ModBlocks.SIGNAL_SCREEN);
    public static final DeferredItem<BlockItem> CRYSTAL_REPAIRER = block(ModBlocks.CRYSTAL_REPAIRER);
    public static final DeferredItem<BlockItem> SIGNAL_QUARTZ_ORE = block(ModBlocks.SIGNAL_QUARTZ_ORE);
    public static final DeferredItem<BlockItem> DEEPSLATE_SIGNAL_QUARTZ_ORE = block(ModBlocks.DEEPSLATE_SIGNAL_QUARTZ_ORE);

    // --- Tools and upgrades ---
    public static final DeferredItem<LinkerItem> LINKER =
            ITEMS.register("linker", () -> new LinkerItem(single()));
    /**
     * Like the Linker above it, the Configurator, Tablet and Guide use single(), so each stack
     * holds one item.
     */
    public static final DeferredItem<ConfiguratorItem> CONFIGURATOR =
            ITEMS.register("configurator", () -> new ConfiguratorItem(single()));
    public static final DeferredItem<NetworkTabletItem> NETWORK_TABLET =
            ITEMS.register("network_tablet", () -> new NetworkTabletItem(single()));
    public static final DeferredItem<GuideItem> GUIDE =
            ITEMS.register("guide", () -> new GuideItem(single()));
    /**
     * Filter Card and Range Upgrade keep the default stack size of Item.Properties.
     */
    public static final DeferredItem<FilterCardItem> FILTER_CARD =
            ITEMS.register("filter_card", () -> new FilterCardItem(new Item.Properties()));
    public static final DeferredItem<RangeUpgradeItem> RANGE_UPGRADE =
            ITEMS.register("range_upgrade", () -> new RangeUpgradeItem(new Item.Properties()));
    /**
     * A bare Item with no subclass and default properties.
     */
    public static final DeferredItem<Item> CHUNK_LOADER_UPGRADE = ITEMS.registerSimpleItem("chunk_loader_upgrade");
    /**
     * Crafting and Compacting upgrades share one class, and the Kind argument is the only thing
     * that tells them apart.
     */
    public static final DeferredItem<ChestUpgradeItem> CRAFTING_UPGRADE = ITEMS.register("crafting_upgrade",
            () -> new ChestUpgradeItem(ChestUpgradeItem.Kind.CRAFTING, new Item.Properties()));
    public static final DeferredItem<ChestUpgradeItem> COMPACTING_UPGRADE = ITEMS.register("compacting_upgrade",
            () -> new ChestUpgradeItem(ChestUpgradeItem.Kind.COMPACTING, new Item.Properties()));
    /**
     * The filter compares enum ordinals, so every tier declared before ADVANCED gets no key, and
     * TIER_CORES.get(thatTier) returns null.
     */
    public static final Map<RouterTier, DeferredItem<TierCoreItem>> TIER_CORES = perTier("tier_core",
            tier -> tier.ordinal() >= RouterTier.ADVANCED.ordinal(),
            tier -> new TierCoreItem(tier, new Item.Properties()));

    // --- Resonator ---
    public static final DeferredItem<SignalCrystalItem> SIGNAL_CRYSTAL =
            ITEMS.register("signal_crystal", () -> new SignalCrystalItem(false, new Item.Properties()));
    /**
     * This uses the same class as SIGNAL_CRYSTAL; the two differ only in the boolean, which is
     * true here and false there. The tuned crystals below also pass true, plus a tier.
     */
    public static final DeferredItem<SignalCrystalItem> CUT_SIGNAL_CRYSTAL =
            ITEMS.register("cut_signal_crystal", () -> new SignalCrystalItem(true, new Item.Properties()));
    /**
     * Only tiers whose ordinal is at least ELITE's get a tuned crystal.
     */
    public static final Map<RouterTier, DeferredItem<SignalCrystalItem>> TUNED_CRYSTALS = perTier(
            "tuned_signal_crystal", tier -> tier.ordinal() >= RouterTier.ELITE.ordinal(),
            tier -> new SignalCrystalItem(true, tier, new Item.Properties()));
    /**
     * The ordinal test includes ALLTHEMODIUM and every tier declared after it.
     */
    public static final Map<RouterTier, DeferredItem<ChargedDustItem>> CHARGED_DUSTS = perTier("charged_dust",
            tier -> tier.ordinal() >= RouterTier.ALLTHEMODIUM.ordinal(),
            tier -> new ChargedDustItem(tier, new Item.Properties()));
    /**
     * The predicate is always true, so every RouterTier gets a heart and the map has one key per
     * tier.
     */
    public static final Map<RouterTier, DeferredItem<ResonatorHeartItem>> RESONATOR_HEARTS = perTier(
            "resonator_heart", tier -> true, tier -> new ResonatorHeartItem(tier, new Item.Properties()));

    // --- Materials ---
    public static final DeferredItem<Item> RESONANCE_DUST = ITEMS.registerSimpleItem("resonance_dust");
    /**
     * Plain materials: registerSimpleItem gives each one a bare Item, named by the string passed
     * in.
     */
    public static final DeferredItem<Item> SIGNAL_ALLOY_RAW = ITEMS.registerSimpleItem("signal_alloy_raw");
    public static final DeferredItem<Item> SIGNAL_ALLOY_INGOT = ITEMS.registerSimpleItem("signal_alloy_ingot");
    public static final DeferredItem<Item> RESONANCE_WIRE = ITEMS.registerSimpleItem("resonance_wire");
    public static final DeferredItem<Item> RESONANCE_PLATE = ITEMS.registerSimpleItem("resonance_plate");
    public static final DeferredItem<Item> RESONANCE_COIL = ITEMS.registerSimpleItem("resonance_coil");
    public static final DeferredItem<Item> PHASE_CIRCUIT = ITEMS.registerSimpleItem("phase_circuit");
    public static final DeferredItem<Item> PHASE_MATRIX = ITEMS.registerSimpleItem("phase_matrix");
    public static final DeferredItem<Item> HARMONIC_LENS = ITEMS.registerSimpleItem("harmonic_lens");
    public static final DeferredItem<Item> FIELD_STABILIZER = ITEMS.registerSimpleItem("field_stabilizer");
    public static final DeferredItem<Item> CONDENSED_CORE = ITEMS.registerSimpleItem("condensed_core");
    public static final DeferredItem<Item> ALLOY_FRAME = ITEMS.registerSimpleItem("alloy_frame");

    /**
     * Static holders only; never instantiated.
     */
    private ModItems() {
    }

    /**
     * Returns a new builder on each call, so no two items share one mutable Properties.
     */
    private static Item.Properties single() {
        return new Item.Properties().stacksTo(1);
    }

    /**
     * The item takes its registry id from the block's id, so block and item names always match.
     */
    private static DeferredItem<BlockItem> block(DeferredBlock<? extends Block> block) {
        return ITEMS.registerSimpleBlockItem(block);
    }

    /**
     * Makes one item per StorageKind, named by the path of the matching block's id, so each
     * storage item has the same name as its block.
     */
    private static Map<StorageKind, DeferredItem<StorageBlockItem>> storage() {
        Map<StorageKind, DeferredItem<StorageBlockItem>> map = new EnumMap<>(StorageKind.class);
        for (StorageKind kind : StorageKind.values()) {
            // The block holder is read now only for its id; the block itself is fetched inside the
            // supplier once blocks are registered. ModBlocks.STORAGE must already hold every kind,
            // or getId throws a NullPointerException.
            DeferredBlock<?> block = ModBlocks.STORAGE.get(kind);
            map.put(kind, ITEMS.register(block.getId().getPath(),
                    () -> new StorageBlockItem(ModBlocks.STORAGE.get(kind).get(), new Item.Properties())));
        }
        // Unmodifiable, so callers cannot add or remove entries after class initialisation.
        return Collections.unmodifiableMap(map);
    }

    /** One item per tier that passes {@code has}, registered as {@code <prefix>_<tier>}. */
    private static <I extends Item> Map<RouterTier, DeferredItem<I>> perTier(
            String prefix, Predicate<RouterTier> has, Function<RouterTier, I> factory) {
        // EnumMap iterates in tier declaration order, and the loop registers items in that same
        // order.
        Map<RouterTier, DeferredItem<I>> map = new EnumMap<>(RouterTier.class);
        for (RouterTier tier : RouterTier.values()) {
            if (has.test(tier)) {
                // The id is the prefix, an underscore, then the serialized tier name: prefix
                // tier_core and a tier serialized as x give tier_core_x. The loop variable is
                // captured, so each supplier builds its item with its own tier when the registry
                // fires.
                map.put(tier, ITEMS.register(prefix + "_" + tier.getSerializedName(), () -> factory.apply(tier)));
            }
        }
        // Unmodifiable; tiers that failed the predicate have no key at all, not a null value.
        return Collections.unmodifiableMap(map);
    }
}
