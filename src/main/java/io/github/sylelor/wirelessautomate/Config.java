/*
 * Declares the per-world server config in one static pass. A builder walks nested sections: tiers
 * with per-resource rates, storage capacities by kind and tier, network limits, guide, resonator,
 * repairer and signal screen. Each defined value is kept in a static field or an unmodifiable
 * enum-keyed map. Getters go through read, so code that runs before the file is loaded sees the
 * declared defaults. migrateBalance runs after a load: it compares stored values with tables of
 * older defaults, rewrites only those still at an old default, then stamps CURRENT_BALANCE and
 * saves.
 */
package io.github.sylelor.wirelessautomate;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockReach;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RangeTiers;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.EnergyBalance;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvImageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuração do servidor (por mundo): números de cada tier, armazéns, ressonador, reparador,
 * acesso às redes e tetos da Tela de Sinal.
 */
public final class Config {

    /** The balance the defaults below belong to; {@link #migrateBalance()} always ends here. */
    public static final int CURRENT_BALANCE = 6;

    /**
     * Assigned last in the static block, after every define, so the built spec holds every value
     * declared above.
     */
    public static final ModConfigSpec SPEC;

    /**
     * A fresh file gets CURRENT_BALANCE as its default, so migrateBalance returns at once for it.
     * The range 0..CURRENT_BALANCE rejects stored versions from the future.
     */
    public static final ModConfigSpec.IntValue BALANCE_VERSION;
    /**
     * One entry per RouterTier. Both this map and each tier's rates map are unmodifiable, so the
     * set of config values is fixed once the spec is built.
     */
    public static final Map<RouterTier, TierValues> TIERS;
    /**
     * Outer key is the storage kind and inner key is the router tier. Every kind gets an entry for
     * every tier, so the two get calls in storageCapacity find a value for any enum pair.
     */
    public static final Map<StorageKind, Map<RouterTier, ModConfigSpec.LongValue>> STORAGE_CAPACITY;

    public static final ModConfigSpec.IntValue MAX_MEMBERS_PER_NETWORK;
    public static final ModConfigSpec.IntValue MAX_TEAMS_PER_NETWORK;
    public static final ModConfigSpec.IntValue MAX_NETWORKS_PER_PLAYER;
    public static final ModConfigSpec.IntValue MAX_GROUPS_PER_PLAYER;
    public static final ModConfigSpec.BooleanValue GIVE_GUIDE_ON_FIRST_JOIN;

    /**
     * FE each crystal yields, per core tier. repairCostFactor multiplies this per-tier value to
     * price a repair.
     */
    public static final Map<RouterTier, ModConfigSpec.LongValue> RESONATOR_FE_PER_CRYSTAL;
    /**
     * Indexed by tier ordinal. The validator accepts only positive Integer elements. A list
     * shorter than the tier count is allowed, and crystalLifeTicks(int) falls back to CoreMath's
     * default for the missing ordinals.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> CRYSTAL_LIFE_MINUTES;
    public static final ModConfigSpec.LongValue CRYSTAL_LIFE_TICKS;
    public static final ModConfigSpec.LongValue RECHARGE_TICKS;
    public static final ModConfigSpec.IntValue CRYSTAL_INTEGRITY;
    public static final ModConfigSpec.IntValue RECAST_CRYSTALS;
    public static final ModConfigSpec.LongValue ECO_MAX;
    public static final ModConfigSpec.DoubleValue ECO_BONUS;
    public static final ModConfigSpec.IntValue INTERFERENCE_RADIUS;
    public static final ModConfigSpec.DoubleValue INTERFERENCE_PENALTY;
    public static final ModConfigSpec.DoubleValue INTERFERENCE_MAX;

    public static final ModConfigSpec.IntValue REPAIR_COST_FACTOR;
    public static final ModConfigSpec.LongValue REPAIR_TICKS;

    public static final ModConfigSpec.IntValue TV_MAX_WIDTH;
    public static final ModConfigSpec.IntValue TV_MAX_HEIGHT;
    public static final ModConfigSpec.IntValue TV_MAX_ELEMENTS;
    public static final ModConfigSpec.IntValue TV_MAX_BINDINGS;
    public static final ModConfigSpec.IntValue TV_MAX_LINKS;
    public static final ModConfigSpec.IntValue TV_MAX_LAYOUT_BYTES;
    public static final ModConfigSpec.IntValue TV_MAX_IMAGE_PIXELS;
    public static final ModConfigSpec.IntValue TV_MAX_ARTS;
    public static final ModConfigSpec.IntValue TV_MAX_COMPONENTS;
    public static final ModConfigSpec.IntValue TV_MAX_THEMES;
    public static final ModConfigSpec.IntValue TV_VIEW_DISTANCE;

    // Wireless range between routers, in blocks; 0 = no limit.
    private static final int[] RANGE = {64, 128, 256, 512, 1024, 2048, 4096, 0};

    /** The numbers of one router tier. {@code rates} is keyed by {@link ResourceType#rateKey()}. */
    public record TierValues(ModConfigSpec.IntValue range, ModConfigSpec.BooleanValue crossDimension,
                             ModConfigSpec.IntValue machineRadius, ModConfigSpec.IntValue maxMachines,
                             Map<String, ModConfigSpec.LongValue> rates) {
        /** The rate of {@code type} per tick (per second for items), read through {@link #read}. */
        public long rate(ResourceType type) {
            // A rate key with no entry gives 0 rather than throwing.
            ModConfigSpec.LongValue value = rates.get(type.rateKey());
            return value == null ? 0L : read(value);
        }
    }

    static {
        // Every push is matched by a pop, and the push order forms the file paths, such as
        // tiers.<tier name>.rates.<rate key>. A missing pop would nest every later section inside
        // the previous one.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        BALANCE_VERSION = builder
                .comment("Versão do balanço gravada neste arquivo. Ao carregar, os padrões antigos que o dono não mudou",
                        "passam para os do balanço atual (" + CURRENT_BALANCE + "). Não mexa.")
                .defineInRange("balanceVersion", CURRENT_BALANCE, 0, CURRENT_BALANCE);

        builder.push("tiers");
        Map<RouterTier, TierValues> tiers = new EnumMap<>(RouterTier.class);
        // Default tables are indexed by ordinal, so reordering RouterTier changes which defaults
        // each tier gets.
        for (RouterTier tier : RouterTier.values()) {
            int i = tier.ordinal();
            builder.push(tier.getSerializedName());
            // at clamps the ordinal to the table, so a tier past the end of RANGE reuses the last
            // entry, which means no limit.
            ModConfigSpec.IntValue range = builder
                    .comment("Alcance sem fio entre roteadores, em blocos (0 = sem limite).")
                    .defineInRange("range", at(RANGE, i), 0, Integer.MAX_VALUE);
            // Defaults to true for VIBRANIUM and for every tier with a higher ordinal, and to
            // false for the tiers before it.
            ModConfigSpec.BooleanValue crossDimension = builder
                    .comment("Se o roteador fala com roteadores de outras dimensões.")
                    .define("crossDimension", i >= RouterTier.VIBRANIUM.ordinal());
            ModConfigSpec.IntValue machineRadius = builder
                    .comment("Raio das máquinas vinculadas com o Upgrade de Alcance (0 = sem alcance).")
                    .defineInRange("machineRadius", RangeTiers.defaultRadius(i), 0, RangeTiers.MAX_RADIUS);
            ModConfigSpec.IntValue maxMachines = builder
                    .comment("Máquinas vinculadas com o Upgrade de Alcance, no máximo.")
                    .defineInRange("maxMachines", RangeTiers.defaultMaxMachines(i), 0, RangeTiers.MAX_MACHINES);
            // The comment is attached to the rates section that push opens. Items are counted per
            // second while every other resource is counted per tick.
            builder.comment("Vazão por tipo de recurso (itens por segundo; o resto por tick; 0 = sem limite no último tier).")
                    .push("rates");
            // LinkedHashMap keeps ResourceType declaration order, which is also the order the keys
            // are written to the file.
            Map<String, ModConfigSpec.LongValue> rates = new LinkedHashMap<>();
            for (ResourceType type : ResourceType.values()) {
                rates.put(type.rateKey(), builder.defineInRange(type.rateKey(), type.defaultRate(i), 0L, Long.MAX_VALUE));
            }
            // Closes rates. The pop at the end of the loop closes the tier section.
            builder.pop();
            tiers.put(tier, new TierValues(range, crossDimension, machineRadius, maxMachines,
                    Collections.unmodifiableMap(rates)));
            builder.pop();
        }
        TIERS = Collections.unmodifiableMap(tiers);
        builder.pop();

        // Section keys come from the enum names in lower case, for example CHEMICAL_TANK becomes
        // storage.chemical_tank.<tier name>.
        builder.comment("Capacidade dos armazéns por tipo e tier.").push("storage");
        Map<StorageKind, Map<RouterTier, ModConfigSpec.LongValue>> capacity = new EnumMap<>(StorageKind.class);
        for (StorageKind kind : StorageKind.values()) {
            builder.push(kind.name().toLowerCase(Locale.ROOT));
            Map<RouterTier, ModConfigSpec.LongValue> perTier = new EnumMap<>(RouterTier.class);
            for (RouterTier tier : RouterTier.values()) {
                // Each default comes from StorageKind.defaultCapacity for this tier, with no upper
                // bound.
                perTier.put(tier, builder.defineInRange(tier.getSerializedName(), kind.defaultCapacity(tier),
                        0L, Long.MAX_VALUE));
            }
            capacity.put(kind, Collections.unmodifiableMap(perTier));
            builder.pop();
        }
        STORAGE_CAPACITY = Collections.unmodifiableMap(capacity);
        builder.pop();

        builder.push("network");
        MAX_MEMBERS_PER_NETWORK = builder
                .comment("Jogadores convidados por rede, no máximo (0 = sem limite).")
                .defineInRange("maxMembersPerNetwork", 0, 0, 10_000);
        MAX_TEAMS_PER_NETWORK = builder
                .comment("Times por rede, no máximo (0 = sem limite).")
                .defineInRange("maxTeamsPerNetwork", 0, 0, 10_000);
        MAX_NETWORKS_PER_PLAYER = builder
                .comment("Redes de cada jogador, no máximo (0 = sem limite).")
                .defineInRange("maxNetworksPerPlayer", 0, 0, 10_000);
        MAX_GROUPS_PER_PLAYER = builder
                .comment("Grupos de redes de cada jogador, no máximo (0 = sem limite).")
                .defineInRange("maxGroupsPerPlayer", 0, 0, 10_000);
        builder.pop();

        builder.push("guide");
        GIVE_GUIDE_ON_FIRST_JOIN = builder
                .comment("Dar o guia a cada jogador no primeiro ingresso.")
                .define("giveOnFirstJoin", true);
        builder.pop();

        builder.push("resonator");
        builder.comment("FE que cada cristal entrega, por tier do Núcleo.").push("fePerCrystal");
        Map<RouterTier, ModConfigSpec.LongValue> fe = new EnumMap<>(RouterTier.class);
        for (RouterTier tier : RouterTier.values()) {
            fe.put(tier, builder.defineInRange(tier.getSerializedName(),
                    CoreMath.defaultFePerCrystal(tier.ordinal()), 0L, Long.MAX_VALUE));
        }
        RESONATOR_FE_PER_CRYSTAL = Collections.unmodifiableMap(fe);
        builder.pop();
        // Builds the default list with one entry per tier in ordinal order, taken from
        // CoreMath.defaultLifeMinutes.
        List<Integer> lifeMinutes = new ArrayList<>();
        for (RouterTier tier : RouterTier.values()) lifeMinutes.add(CoreMath.defaultLifeMinutes(tier.ordinal()));
        CRYSTAL_LIFE_MINUTES = builder
                .comment("Vida de um cristal em cada tier do Núcleo, em minutos, um valor por tier na ordem dos tiers.")
                .defineList("crystalLifeMinutes", lifeMinutes, o -> o instanceof Integer n && n > 0);
        // Used only by crystalLifeTicks(boolean). The per-tier list above is read separately by
        // crystalLifeTicks(int).
        CRYSTAL_LIFE_TICKS = builder
                .comment("Vida base do Cristal de Sinal, em ticks; o Lapidado dura o dobro.")
                .defineInRange("crystalLifeTicks", 12_000L, 1L, Long.MAX_VALUE);
        RECHARGE_TICKS = builder
                .comment("Ticks para a redstone recarregar um cristal Opaco.")
                .defineInRange("rechargeTicks", 600L, 1L, Long.MAX_VALUE);
        CRYSTAL_INTEGRITY = builder
                .comment("Recargas que um cristal aguenta antes de rachar.")
                .defineInRange("crystalIntegrity", 8, 1, 1_000);
        RECAST_CRYSTALS = builder
                .comment("Cristais cheios que refazem um cristal rachado na bancada.")
                .defineInRange("recastCrystals", 4, 1, 8);
        ECO_MAX = builder
                .comment("Teto do Eco do Núcleo Ultimate (0 = sem teto).")
                .defineInRange("ecoMax", 0L, 0L, Long.MAX_VALUE);
        ECO_BONUS = builder
                .comment("Bônus de geração por ponto de Eco (0.05 = +5%).")
                .defineInRange("ecoBonus", 0.05d, 0.0d, 10.0d);
        INTERFERENCE_RADIUS = builder
                .comment("Raio em que dois Ressonadores se atrapalham, em blocos (0 = desligado).")
                .defineInRange("interferenceRadius", 16, 0, 256);
        INTERFERENCE_PENALTY = builder
                .comment("Perda de geração por vizinho dentro do raio (0.1 = -10%).")
                .defineInRange("interferencePenalty", 0.1d, 0.0d, 1.0d);
        INTERFERENCE_MAX = builder
                .comment("Perda máxima por interferência (0.5 = -50%).")
                .defineInRange("interferenceMax", 0.5d, 0.0d, 1.0d);
        builder.pop();

        builder.push("repairer");
        REPAIR_COST_FACTOR = builder
                .comment("Custo de um reparo: FE por cristal do tier vezes este fator.")
                .defineInRange("costFactor", 2, 0, 1_000);
        REPAIR_TICKS = builder
                .comment("Ticks de um reparo.")
                .defineInRange("repairTicks", 200L, 1L, 1_000_000L);
        builder.pop();

        builder.push("signalScreen");
        TV_MAX_WIDTH = builder.comment("Largura máxima da Tela, em blocos.").defineInRange("maxWidth", 16, 1, 64);
        TV_MAX_HEIGHT = builder.comment("Altura máxima da Tela, em blocos.").defineInRange("maxHeight", 16, 1, 64);
        TV_MAX_ELEMENTS = builder.comment("Peças num layout, no máximo.").defineInRange("maxElements", 128, 1, 512);
        TV_MAX_BINDINGS = builder.comment("Ligações a valores ao vivo num layout, no máximo.")
                .defineInRange("maxBindings", 64, 1, 256);
        TV_MAX_LINKS = builder.comment("Armazéns ligados a uma Tela, no máximo.").defineInRange("maxLinks", 16, 1, 256);
        TV_MAX_LAYOUT_BYTES = builder.comment("Tamanho de um layout salvo, em bytes.")
                .defineInRange("maxLayoutBytes", 131_072, 1_024, 262_144);
        TV_MAX_IMAGE_PIXELS = builder.comment("Pixels das pixel arts de um layout somados, no máximo.")
                .defineInRange("maxImagePixels", 131_072, 64, 4_194_304);
        TV_MAX_ARTS = builder.comment("Pixel arts na biblioteca de cada jogador.").defineInRange("maxArts", 32, 1, 64);
        TV_MAX_COMPONENTS = builder.comment("Componentes na biblioteca de cada jogador.")
                .defineInRange("maxComponents", 32, 1, 64);
        TV_MAX_THEMES = builder.comment("Temas na biblioteca de cada jogador.").defineInRange("maxThemes", 32, 1, 64);
        TV_VIEW_DISTANCE = builder.comment("Distância, em blocos, até onde os jogadores recebem os valores das Telas.")
                .defineInRange("viewDistance", 64, 8, 512);
        // Called before the pop, so the entries defined by TvImageConfig sit inside the
        // signalScreen section.
        TvImageConfig.define(builder);
        builder.pop();

        SPEC = builder.build();
    }

    private Config() {
    }

    /**
     * Clamps the index into the table. With an 8-entry table, i = 10 reads index 7 and i = -1
     * reads index 0.
     */
    private static int at(int[] table, int i) {
        return table[Math.max(0, Math.min(i, table.length - 1))];
    }

    private static long at(long[] table, int i) {
        return table[Math.max(0, Math.min(i, table.length - 1))];
    }

    /** The value, or its default while the spec is not loaded yet (client tooltips, JEI at start-up). */
    public static <T> T read(ModConfigSpec.ConfigValue<T> value) {
        // The ternary avoids reading a spec that is not loaded yet. Callers therefore get a usable
        // number at any time, though a value the owner changed only appears once the file has
        // loaded.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static int machineRadius(RouterTier tier) {
        return read(TIERS.get(tier).machineRadius());
    }

    public static int maxMachines(RouterTier tier) {
        return read(TIERS.get(tier).maxMachines());
    }

    /**
     * The dock takes the range numbers of the router tier above its own; the last tier has none above
     * and reads {@link DockReach}'s ultimate values ({@code -1}).
     */
    private static int dockNext(RouterTier tier) {
        // Example: a tier with ordinal 2 uses ordinal 3's numbers. The last tier gets -1, and the
        // lambdas passed to DockReach index RouterTier.values() with whatever ordinal DockReach
        // hands them.
        return tier.ordinal() + 1 < RouterTier.values().length ? tier.ordinal() + 1 : -1;
    }

    public static int dockRadius(RouterTier tier) {
        return DockReach.radius(dockNext(tier), i -> machineRadius(RouterTier.values()[i]), DockReach.ULTIMATE_RADIUS);
    }

    public static int dockMaxMachines(RouterTier tier) {
        return DockReach.max(dockNext(tier), i -> maxMachines(RouterTier.values()[i]), DockReach.ULTIMATE_MACHINES);
    }

    public static long storageCapacity(StorageKind kind, RouterTier tier) {
        return read(STORAGE_CAPACITY.get(kind).get(tier));
    }

    public static long resonatorFePerCrystal(RouterTier tier) {
        return read(RESONATOR_FE_PER_CRYSTAL.get(tier));
    }

    /** Base life of a crystal: the cut one lasts twice as long. */
    public static long crystalLifeTicks(boolean cut) {
        // Reads the single base value. A cut crystal doubles it through CoreMath.mulSat instead of
        // a plain multiplication.
        long base = read(CRYSTAL_LIFE_TICKS);
        return cut ? CoreMath.mulSat(base, 2L) : base;
    }

    /** Crystal life in a core of this tier ordinal, from {@link #CRYSTAL_LIFE_MINUTES}. */
    public static long crystalLifeTicks(int tierOrdinal) {
        List<? extends Integer> minutes = read(CRYSTAL_LIFE_MINUTES);
        // Uses the configured entry only when the ordinal is inside the list and the entry is not
        // null; otherwise it uses CoreMath's default minutes. Example: a list of 3 entries and
        // ordinal 5 falls back to the default.
        int m = tierOrdinal >= 0 && tierOrdinal < minutes.size() && minutes.get(tierOrdinal) != null
                ? minutes.get(tierOrdinal) : CoreMath.defaultLifeMinutes(tierOrdinal);
        // The cast to long comes before the multiplication, so a large minute count cannot
        // overflow int.
        return (long) m * CoreMath.TICKS_PER_MINUTE;
    }

    public static long rechargeTicks() {
        return read(RECHARGE_TICKS);
    }

    public static int crystalIntegrity() {
        return read(CRYSTAL_INTEGRITY);
    }

    public static int recastCrystals() {
        return read(RECAST_CRYSTALS);
    }

    public static long ecoMax() {
        return read(ECO_MAX);
    }

    public static double ecoBonus() {
        return read(ECO_BONUS);
    }

    public static int interferenceRadius() {
        return read(INTERFERENCE_RADIUS);
    }

    public static double interferencePenalty() {
        return read(INTERFERENCE_PENALTY);
    }

    public static double interferenceMax() {
        return read(INTERFERENCE_MAX);
    }

    public static int repairCostFactor() {
        return read(REPAIR_COST_FACTOR);
    }

    public static long repairTicks() {
        return read(REPAIR_TICKS);
    }

    public static int tvMaxWidth() {
        return read(TV_MAX_WIDTH);
    }

    public static int tvMaxHeight() {
        return read(TV_MAX_HEIGHT);
    }

    public static int tvMaxElements() {
        return read(TV_MAX_ELEMENTS);
    }

    public static int tvMaxBindings() {
        return read(TV_MAX_BINDINGS);
    }

    public static int tvMaxLinks() {
        return read(TV_MAX_LINKS);
    }

    public static int tvMaxLayoutBytes() {
        return read(TV_MAX_LAYOUT_BYTES);
    }

    public static int tvMaxImagePixels() {
        return read(TV_MAX_IMAGE_PIXELS);
    }

    public static int tvMaxArts() {
        return read(TV_MAX_ARTS);
    }

    public static int tvMaxComponents() {
        return read(TV_MAX_COMPONENTS);
    }

    public static int tvMaxThemes() {
        return read(TV_MAX_THEMES);
    }

    public static int tvViewDistance() {
        return read(TV_VIEW_DISTANCE);
    }

    // ---- Balance migration ----
    // The old defaults of each earlier balance, one entry per tier ordinal. A step replaces a value
    // only while it still equals the old default, so values the owner changed survive.

    private static final long[] BALANCE2_FE = {128, 1_024, 8_192, 32_768, 262_144, 2_097_152, 134_217_728, 1_073_741_824L};
    private static final long[] BALANCE2_ENERGY = {1_000, 8_000, 64_000, 512_000, 4_096_000, 32_768_000, 2_097_152_000L, 0};
    private static final long BALANCE3_UNOBTAINIUM_FE = 184_000_000L;
    private static final long[] BALANCE4_ENERGY = {1_000, 32_768, 64_000, 2_097_152, 67_108_864, 134_217_728, 4_294_967_296L, 0};
    private static final long[] BALANCE4_BATTERY = {
            1_000_000, 8_000_000, 64_000_000, 512_000_000, 4_096_000_000L, 32_768_000_000L, 262_144_000_000L, 0};
    private static final long[] BALANCE5_FLUID = {2_000, 16_000, 128_000, 1_024_000, 8_192_000, 65_536_000, 524_288_000L, 0};
    private static final long[] BALANCE5_SOURCE = {100, 800, 6_400, 51_200, 409_600, 3_276_800, 26_214_400L, 0};
    private static final long[] BALANCE5_CHEST = {
            32_768, 262_144, 2_097_152, 16_777_216, 134_217_728, 1_073_741_824L, 8_589_934_592L, 0};
    private static final long[] BALANCE5_TANK = {
            256_000, 2_048_000, 16_384_000, 131_072_000, 1_048_576_000L, 8_388_608_000L, 67_108_864_000L, 0};
    private static final long[] BALANCE5_SOURCE_TANK = {
            10_000, 80_000, 640_000, 5_120_000, 40_960_000, 327_680_000, 2_621_440_000L, 0};

    /**
     * Brings the file from {@link #BALANCE_VERSION} up to {@link #CURRENT_BALANCE}, one step per
     * version, and saves it when anything changed.
     *
     * @return how many values were rewritten
     */
    public static int migrateBalance() {
        // Reads the stored version directly, not through read, because this runs once the file is
        // loaded.
        int version = BALANCE_VERSION.get();
        // Nothing is stamped or saved on this path, so an up-to-date file is left untouched.
        if (version >= CURRENT_BALANCE) return 0;
        int changed = 0;
        // Files older than balance 2 hold the balance 2 defaults, so they start at that step.
        for (int v = Math.max(version, 2); v < CURRENT_BALANCE; v++) {
            for (RouterTier tier : RouterTier.values()) {
                int i = tier.ordinal();
                // Each case rewrites only the values whose defaults changed in that version, and
                // default covers steps with nothing to do. Steps run in ascending order, so a
                // value first moved in step 2 can then match step 4's old table.
                switch (v) {
                    case 2 -> {
                        changed += replace(RESONATOR_FE_PER_CRYSTAL.get(tier), at(BALANCE2_FE, i),
                                CoreMath.defaultFePerCrystal(i));
                        changed += replace(rate(tier, ResourceType.ENERGY), at(BALANCE2_ENERGY, i),
                                ResourceType.ENERGY.defaultRate(i));
                    }
                    case 3 -> {
                        // Balance 3 differs from balance 2 only in this one tier's FE per crystal.
                        if (tier == RouterTier.UNOBTAINIUM) {
                            changed += replace(RESONATOR_FE_PER_CRYSTAL.get(tier), BALANCE3_UNOBTAINIUM_FE,
                                    CoreMath.defaultFePerCrystal(i));
                        }
                    }
                    case 4 -> {
                        changed += replace(rate(tier, ResourceType.ENERGY), at(BALANCE4_ENERGY, i),
                                ResourceType.ENERGY.defaultRate(i));
                        // The new battery default comes from EnergyBalance, not from
                        // StorageKind.defaultCapacity.
                        changed += replace(STORAGE_CAPACITY.get(StorageKind.BATTERY).get(tier), at(BALANCE4_BATTERY, i),
                                EnergyBalance.batteryCapacity(i));
                    }
                    case 5 -> {
                        changed += replace(rate(tier, ResourceType.FLUID), at(BALANCE5_FLUID, i),
                                ResourceType.FLUID.defaultRate(i));
                        changed += replace(rate(tier, ResourceType.SOURCE), at(BALANCE5_SOURCE, i),
                                ResourceType.SOURCE.defaultRate(i));
                        // The chest, tank and source tank compare against their own old tables
                        // through capacity.
                        changed += capacity(StorageKind.CHEST, tier, at(BALANCE5_CHEST, i));
                        changed += capacity(StorageKind.TANK, tier, at(BALANCE5_TANK, i));
                        // The chemical tank is compared against the same old table as the plain
                        // tank.
                        changed += capacity(StorageKind.CHEMICAL_TANK, tier, at(BALANCE5_TANK, i));
                        changed += capacity(StorageKind.SOURCE_TANK, tier, at(BALANCE5_SOURCE_TANK, i));
                    }
                    default -> {
                    }
                }
            }
        }
        // The version is stamped even when no value changed, so later loads return early at the
        // version check.
        BALANCE_VERSION.set(CURRENT_BALANCE);
        // Saving is skipped while the spec is not loaded, and the new version then stays in memory
        // only.
        if (SPEC.isLoaded()) SPEC.save();
        WirelessAutomate.LOGGER.info("Config balance {} -> {}: {} values migrated", version, CURRENT_BALANCE, changed);
        return changed;
    }

    /**
     * May return null if the rate key is missing; replace treats null as no change.
     */
    private static ModConfigSpec.LongValue rate(RouterTier tier, ResourceType type) {
        return TIERS.get(tier).rates().get(type.rateKey());
    }

    /**
     * Compares with the old value and writes the kind's current default capacity for this tier.
     */
    private static int capacity(StorageKind kind, RouterTier tier, long old) {
        return replace(STORAGE_CAPACITY.get(kind).get(tier), old, kind.defaultCapacity(tier));
    }

    /** Sets {@code current} when the value still holds the old default; 1 if it did. */
    private static int replace(ModConfigSpec.LongValue value, long old, long current) {
        // Skips the value when it is absent, when the default did not change between versions, or
        // when the owner set something else. Example: a stored 1000 with old 1000 and current 2000
        // becomes 2000 and returns 1; a stored 1500 stays and returns 0.
        if (value == null || old == current || value.get() != old) return 0;
        value.set(current);
        return 1;
    }
}
