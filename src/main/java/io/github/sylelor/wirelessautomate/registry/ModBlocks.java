/*
 * Registers the mod's blocks in one deferred block register. Every block except the two ores takes
 * fresh properties from machine(). Storage blocks are made in a loop, one per StorageKind, and
 * kept in an unmodifiable map by kind. An alias lets an older casing id load as the current casing
 * block.
 */
package io.github.sylelor.wirelessautomate.registry;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorCasingBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorColumnBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorCradleBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvBlock;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's blocks. Every storage kind has its own block, registered as {@code storage_<kind>}. */
public final class ModBlocks {

    /**
     * Static fields run in text order, so this register must stay above every field that registers
     * on it, STORAGE included, or they would see it as null.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("wirelessautomate");

    public static final DeferredBlock<RouterBlock> ROUTER =
            BLOCKS.register("router", () -> new RouterBlock(machine()));

    public static final Map<StorageKind, DeferredBlock<StorageBlock>> STORAGE = storage();
    /**
     * Same holder as the CHEST entry of STORAGE, not a second registration.
     */
    public static final DeferredBlock<StorageBlock> STORAGE_CHEST = STORAGE.get(StorageKind.CHEST);

    public static final DeferredBlock<PatternDockBlock> PATTERN_DOCK =
            BLOCKS.register("pattern_dock", () -> new PatternDockBlock(machine()));

    public static final DeferredBlock<ResonanceCoreBlock> RESONANCE_CORE =
            BLOCKS.register("resonance_core", () -> new ResonanceCoreBlock(machine()));
    public static final DeferredBlock<ResonatorCasingBlock> RESONATOR_CASING =
            BLOCKS.register("resonator_casing", () -> new ResonatorCasingBlock(machine()));
    /** The Casing's id in older worlds. */
    static final ResourceLocation RESONATOR_GLASS = ResourceLocation.fromNamespaceAndPath("wirelessautomate", "resonator_glass");

    static {
        // This block must follow RESONATOR_CASING, because calling getId() on a field not yet set
        // would throw. The alias makes saved blocks with the resonator_glass id load as casings.
        BLOCKS.addAlias(RESONATOR_GLASS, RESONATOR_CASING.getId());
    }

    public static final DeferredBlock<ResonatorColumnBlock> RESONATOR_COLUMN =
            BLOCKS.register("resonator_column", () -> new ResonatorColumnBlock(machine()));
    public static final DeferredBlock<ResonatorCradleBlock> RESONATOR_CRADLE =
            BLOCKS.register("resonator_cradle", () -> new ResonatorCradleBlock(machine()));
    public static final DeferredBlock<ResonatorPartBlock> RESONATOR_ENERGY_PORT = BLOCKS.register(
            "resonator_energy_port", () -> new ResonatorPartBlock(ResonatorPartBlock.Kind.ENERGY_PORT, machine()));
    public static final DeferredBlock<ResonatorPartBlock> RESONATOR_CRYSTAL_PORT = BLOCKS.register(
            "resonator_crystal_port", () -> new ResonatorPartBlock(ResonatorPartBlock.Kind.CRYSTAL_PORT, machine()));
    public static final DeferredBlock<ResonatorPartBlock> RESONATOR_TUNER = BLOCKS.register(
            "resonator_tuner", () -> new ResonatorPartBlock(ResonatorPartBlock.Kind.TUNER, machine()));

    public static final DeferredBlock<TvBlock> SIGNAL_SCREEN =
            BLOCKS.register("signal_screen", () -> new TvBlock(machine()));
    public static final DeferredBlock<RepairerBlock> CRYSTAL_REPAIRER =
            BLOCKS.register("crystal_repairer", () -> new RepairerBlock(machine()));

    /**
     * Destroy time 3.0, explosion resistance 3.0; requiresCorrectToolForDrops makes it drop
     * nothing unless it is broken with a tool that counts as correct.
     */
    public static final DeferredBlock<Block> SIGNAL_QUARTZ_ORE = BLOCKS.register("signal_quartz_ore",
            () -> new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    /**
     * Slower to break than the stone ore, 4.5 against 3.0, with the same resistance and the
     * deepslate sound.
     */
    public static final DeferredBlock<Block> DEEPSLATE_SIGNAL_QUARTZ_ORE = BLOCKS.register(
            "deepslate_signal_quartz_ore", () -> new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE)));

    private ModBlocks() {
    }

    /** Metal machines: mined with a pickaxe, not see-through so neighbours still render. */
    private static BlockBehaviour.Properties machine() {
        // A new Properties object per call, so no two blocks share one; 2.0 is destroy time and
        // 6.0 explosion resistance.
        return BlockBehaviour.Properties.of().strength(2.0F, 6.0F).sound(SoundType.METAL).noOcclusion();
    }

    private static Map<StorageKind, DeferredBlock<StorageBlock>> storage() {
        Map<StorageKind, DeferredBlock<StorageBlock>> map = new EnumMap<>(StorageKind.class);
        for (StorageKind kind : StorageKind.values()) {
            // Locale.ROOT keeps ids stable on any system locale, so CHEMICAL_TANK always becomes
            // storage_chemical_tank. Each iteration has its own kind variable, so each supplier
            // builds its own kind.
            map.put(kind, BLOCKS.register("storage_" + kind.name().toLowerCase(Locale.ROOT),
                    () -> new StorageBlock(kind, machine())));
        }
        // Callers get a read-only view, so no storage block can be added or swapped afterwards;
        // the EnumMap keeps StorageKind declaration order.
        return Collections.unmodifiableMap(map);
    }
}
