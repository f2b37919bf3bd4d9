// Stand-in for AE2's own content that its API reaches: pattern items and component, part items, the pattern provider block.
package appeng.standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import appeng.api.AECapabilities;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.parts.IPartItem;
import appeng.api.stacks.AEItemKey;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

public final class AeContent {
    private static final Map<ResourceLocation, IPartItem<?>> PARTS = new ConcurrentHashMap<>();

    private AeContent() {
    }

    /** Built on first use, so nothing of AE2 exists until a caller needs it. */
    private static final class Lazy {
        /**
         * These are registered when this class is first touched, not during mod loading as AE2
         * registers its content, so a registry already frozen by then keeps them out (see
         * register).
         */
        static final DataComponentType<PatternDetailsHelper.Encoded> ENCODED =
                register(BuiltInRegistries.DATA_COMPONENT_TYPE, "encoded_pattern",
                        DataComponentType.<PatternDetailsHelper.Encoded>builder().build());
        static final Item PROCESSING = register(BuiltInRegistries.ITEM, "processing_pattern", new Item(new Item.Properties().stacksTo(1)));
        static final Item CRAFTING = register(BuiltInRegistries.ITEM, "crafting_pattern", new Item(new Item.Properties().stacksTo(1)));
    }

    /** The pattern provider block, its item and block entity type, registered on first use with their capabilities. */
    private static final class Blocks {
        static final PatternProviderBlock PROVIDER = register(BuiltInRegistries.BLOCK, "pattern_provider",
                new PatternProviderBlock(BlockBehaviour.Properties.of()));
        static final BlockEntityType<PatternProviderBlockEntity> PROVIDER_TYPE = register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                "pattern_provider", new BlockEntityType<>(PatternProviderBlockEntity::new, Set.of(PROVIDER), null));

        static {
            register(BuiltInRegistries.ITEM, "pattern_provider", new BlockItem(PROVIDER, new Item.Properties()));
            registerCapabilities(new RegisterCapabilitiesEvent());
        }
    }

    /** AE2's grid blocks (energy cell, drive, crafting storage, interface), the cell and processor items. */
    private static final class Devices {
        static final AeDeviceBlock ENERGY = device("creative_energy_cell", AeDeviceBlock.Kind.ENERGY);
        static final AeDeviceBlock DRIVE = device("drive", AeDeviceBlock.Kind.DRIVE);
        static final AeDeviceBlock CPU = device("1k_crafting_storage", AeDeviceBlock.Kind.CPU);
        static final AeDeviceBlock INTERFACE = device("interface", AeDeviceBlock.Kind.INTERFACE);
        static final BlockEntityType<AeDeviceBlockEntity> TYPE = register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "device",
                new BlockEntityType<>(AeDeviceBlockEntity::new, Set.of(ENERGY, DRIVE, CPU, INTERFACE), null));

        static {
            // The cell has only a flat capacity of 8192 units and no type limit, unlike AE2's 1k
            // item cell, which holds at most 63 types and spends 8 bytes on each.
            register(BuiltInRegistries.ITEM, "item_storage_cell_1k",
                    new AeCellItem(8192, k -> k instanceof AEItemKey, new Item.Properties().stacksTo(1)));
            register(BuiltInRegistries.ITEM, "engineering_processor", new Item(new Item.Properties()));
            if (net.neoforged.fml.ModList.get().isLoaded("appmek")) {
                Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("appmek", "chemical_storage_cell_1k"),
                        new AeCellItem(8192L * 1000, k -> k instanceof me.ramidzkh.mekae2.ae2.MekanismKey,
                                new Item.Properties().stacksTo(1)));
            }
        }

        private static AeDeviceBlock device(String path, AeDeviceBlock.Kind kind) {
            AeDeviceBlock block = register(BuiltInRegistries.BLOCK, path, new AeDeviceBlock(kind, BlockBehaviour.Properties.of()));
            register(BuiltInRegistries.ITEM, path, new BlockItem(block, new Item.Properties()));
            return block;
        }
    }

    /** Registers AE2's blocks, items and their capabilities, as the loaded AE2 mod would. */
    public static void boot() {
        Blocks.PROVIDER.getClass();
        Devices.TYPE.getClass();
        Lazy.ENCODED.getClass();
    }

    public static BlockEntityType<AeDeviceBlockEntity> deviceType() {
        return Devices.TYPE;
    }

    public static PatternProviderBlock patternProvider() {
        return Blocks.PROVIDER;
    }

    public static BlockEntityType<PatternProviderBlockEntity> patternProviderType() {
        return Blocks.PROVIDER_TYPE;
    }

    /** The capabilities of AE2's blocks here (the host calls this again whenever it re-posts the event). */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, Blocks.PROVIDER_TYPE, (be, ctx) -> be);
        event.registerBlockEntity(AECapabilities.GENERIC_INTERNAL_INV, Blocks.PROVIDER_TYPE,
                (be, side) -> be.getLogic().getReturnInv());
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, Devices.TYPE, (be, ctx) -> be);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, Devices.TYPE,
                (be, side) -> be.kind() == AeDeviceBlock.Kind.DRIVE ? be.driveInventory() : null);
        event.registerBlockEntity(AECapabilities.GENERIC_INTERNAL_INV, Devices.TYPE,
                (be, side) -> be.kind() == AeDeviceBlock.Kind.INTERFACE ? be.interfaceInventory() : null);
        event.registerBlockEntity(AECapabilities.ME_STORAGE, Devices.TYPE,
                (be, side) -> be.kind() == AeDeviceBlock.Kind.INTERFACE ? be.networkStorage() : null);
    }

    /** Registers into a built-in registry when it still takes entries; the value works either way. */
    static <T> T register(Registry<? super T> registry, String path, T value) {
        try {
            // A failed registration is swallowed, so the caller always gets the object back even
            // when it has no ae2 id in the registry.
            Registry.register(registry, ResourceLocation.fromNamespaceAndPath("ae2", path), value);
        } catch (RuntimeException frozenOrTaken) {
            // already registered or frozen: the object still works in memory
        }
        return value;
    }

    public static DataComponentType<PatternDetailsHelper.Encoded> encodedPattern() {
        return Lazy.ENCODED;
    }

    public static Item processingPattern() {
        return Lazy.PROCESSING;
    }

    public static Item craftingPattern() {
        return Lazy.CRAFTING;
    }

    /** Makes a part item known to {@link IPartItem#byId}. */
    public static void registerPart(ResourceLocation id, IPartItem<?> item) {
        PARTS.put(id, item);
    }

    @Nullable
    public static IPartItem<?> partItem(ResourceLocation id) {
        return PARTS.get(id);
    }
}
