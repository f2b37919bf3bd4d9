/*
 * Game tests for Config.migrateBalance, which moves a config file from an older balance version to
 * version 6. Each pair of tests fills the shared config with either the old defaults of one
 * version (2, 3, 4 or 5) or with hand-picked owner values. It then sets BALANCE_VERSION to that
 * version, runs the migration, and checks the returned count, the resulting values and the final
 * version. Every migration test makes its edits inside try/finally, so restore() puts the defaults
 * and version 6 back and saves, and then passes the reload count taken at its start to
 * RouterGameTests.succeedAfterReload. The last test only reads two config keys and checks their
 * defaults.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.ConfigReloadListener;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.EnergyBalance;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes das migrações de balanço do config: cada migração troca só os padrões
 * antigos e mantém os valores que o dono mudou na mão.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorBalanceGameTests {

    // Os padrões do balanço 2, como um mundo com versão anterior tinha gravados no arquivo.
    private static final long[] BALANCE2_FE = {128, 1_024, 8_192, 32_768, 262_144, 2_097_152, 134_217_728, 1_073_741_824L};
    /**
     * Both arrays hold one value per router tier, indexed by RouterTier ordinal. Their eight
     * entries cover ordinals 0 to 7, so a ninth tier would make the seeding loops throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final long[] BALANCE2_ENERGY = {1_000, 8_000, 64_000, 512_000, 4_096_000, 32_768_000, 2_097_152_000L, 0};

    /**
     * Each migration test has a batch of its own, so it does not run alongside another test that
     * rewrites the same global config values. The large tick timeout leaves room until
     * succeedAfterReload ends the test.
     */
    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance3")
    public static void migracao3TrocaOPadraoAntigo(GameTestHelper helper) {
        // The reload count is read before anything is changed, and it is handed to
        // succeedAfterReload only after restore has run.
        int reloadsBefore = ConfigReloadListener.fileReloads();
        try {
            // Simula um mundo criado com o balanço 2.
            for (RouterTier tier : RouterTier.values()) {
                // FE per crystal and the energy rate get the balance 2 defaults for every tier.
                // The rate entry is cast to LongValue because a long is set on it.
                Config.RESONATOR_FE_PER_CRYSTAL.get(tier).set(BALANCE2_FE[tier.ordinal()]);
                ((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates().get(ResourceType.ENERGY.rateKey()))
                        .set(BALANCE2_ENERGY[tier.ordinal()]);
            }
            // The assertions below expect a file marked as version 2 to be carried all the way to
            // 6, so the later migration steps run in the same call.
            Config.BALANCE_VERSION.set(2);

            // migrateBalance returns the number of migrated values. Eight tiers times two keys
            // means 16 values were written, and exactly 15 are expected to be migrated.
            helper.assertValueEqual(Config.migrateBalance(), 15, "valores migrados");

            // After migration each tier must hold the current defaults from CoreMath and
            // ResourceType, looked up by ordinal just like the seeded arrays.
            for (RouterTier tier : RouterTier.values()) {
                int i = tier.ordinal();
                helper.assertValueEqual(Config.RESONATOR_FE_PER_CRYSTAL.get(tier).get(),
                        CoreMath.defaultFePerCrystal(i), "FE por cristal, " + tier);
                helper.assertValueEqual(((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates()
                                .get(ResourceType.ENERGY.rateKey())).get(),
                        ResourceType.ENERGY.defaultRate(i), "energia do roteador, " + tier);
            }
            helper.assertValueEqual(Config.BALANCE_VERSION.get(), 6, "versão");
        } finally {
            // restore runs even when an assertion throws, so a failing test does not leave old
            // defaults or a lowered version in the shared config for the next batch.
            restore();
        }
        // Success is reported only after the finally block, once the defaults have been put back
        // and saved.
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    /**
     * Checks the other half of the rule: values that an owner changed by hand survive the same
     * migration from version 2.
     */
    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance3_dono")
    public static void migracao3MantemOQueODonoMudou(GameTestHelper helper) {
        int reloadsBefore = ConfigReloadListener.fileReloads();
        // The entries are kept as handles so the same config values can be read back after the
        // migration.
        var eliteCrystal = Config.RESONATOR_FE_PER_CRYSTAL.get(RouterTier.ELITE);
        var basicEnergy = (ModConfigSpec.LongValue) Config.TIERS.get(RouterTier.BASIC).rates()
                .get(ResourceType.ENERGY.rateKey());
        try {
            // 12,345 and 777 appear nowhere in the balance 2 arrays, so they cannot be mistaken
            // for old defaults and must be left as they are.
            eliteCrystal.set(12_345L);
            basicEnergy.set(777L);
            Config.BALANCE_VERSION.set(2);
            // The returned count is not checked here; only the kept values and the final version
            // matter.
            Config.migrateBalance();
            helper.assertValueEqual(eliteCrystal.get(), 12_345L, "FE por cristal do dono");
            helper.assertValueEqual(basicEnergy.get(), 777L, "energia do dono");
            helper.assertValueEqual(Config.BALANCE_VERSION.get(), 6, "versão");
        } finally {
            restore();
        }
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance4")
    public static void migracao4TrocaOUnobtainiumAntigo(GameTestHelper helper) {
        int reloadsBefore = ConfigReloadListener.fileReloads();
        var unobtainium = Config.RESONATOR_FE_PER_CRYSTAL.get(RouterTier.UNOBTAINIUM);
        var elite = Config.RESONATOR_FE_PER_CRYSTAL.get(RouterTier.ELITE);
        try {
            // Um mundo com o balanço 3 em que o dono não mexeu no Unobtainium:
            // a migração troca o valor antigo pelo novo.
            unobtainium.set(184_000_000L);
            // Elite gets an owner value in the same file, so a single run checks both replacing
            // and keeping.
            elite.set(12_345L);
            Config.BALANCE_VERSION.set(3);
            // A count of 1 means only the Unobtainium entry, which held the old 184,000,000, is
            // replaced (by 10,700,000). Elite's 12,345 is left alone.
            helper.assertValueEqual(Config.migrateBalance(), 1, "valores migrados");
            helper.assertValueEqual(unobtainium.get(), 10_700_000L, "FE por cristal, Unobtainium");
            helper.assertValueEqual(elite.get(), 12_345L, "FE por cristal do dono");
            helper.assertValueEqual(Config.BALANCE_VERSION.get(), 6, "versão");
        } finally {
            restore();
        }
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance4_dono")
    public static void migracao4MantemOUnobtainiumDoDono(GameTestHelper helper) {
        int reloadsBefore = ConfigReloadListener.fileReloads();
        var unobtainium = Config.RESONATOR_FE_PER_CRYSTAL.get(RouterTier.UNOBTAINIUM);
        try {
            // 99,000,000 is not the old 184,000,000, so the migration from version 3 treats it as
            // the owner's choice and the count must be 0.
            unobtainium.set(99_000_000L);
            Config.BALANCE_VERSION.set(3);
            helper.assertValueEqual(Config.migrateBalance(), 0, "valores migrados");
            helper.assertValueEqual(unobtainium.get(), 99_000_000L, "FE por cristal do dono");
        } finally {
            restore();
        }
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    // Os padrões antigos do balanço 4: energia do roteador e capacidade da Bateria.
    private static final long[] BALANCE4_ENERGY = {
            1_000, 32_768, 64_000, 2_097_152, 67_108_864, 134_217_728, 4_294_967_296L, 0};
    /**
     * Like BALANCE4_ENERGY, this array holds one Bateria capacity per tier in ordinal order, eight
     * entries in all.
     */
    private static final long[] BALANCE4_BATTERY = {
            1_000_000, 8_000_000, 64_000_000, 512_000_000, 4_096_000_000L, 32_768_000_000L, 262_144_000_000L, 0};

    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance5")
    public static void migracao5TrocaOPadraoAntigoDoRoteadorEDaBateria(GameTestHelper helper) {
        int reloadsBefore = ConfigReloadListener.fileReloads();
        try {
            for (RouterTier tier : RouterTier.values()) {
                ((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates().get(ResourceType.ENERGY.rateKey()))
                        .set(BALANCE4_ENERGY[tier.ordinal()]);
                // STORAGE_CAPACITY is looked up first by storage kind and then by tier.
                Config.STORAGE_CAPACITY.get(StorageKind.BATTERY).get(tier).set(BALANCE4_BATTERY[tier.ordinal()]);
            }
            Config.BALANCE_VERSION.set(4);
            // 16 values are written (energy and battery for eight tiers), and 14 are expected to
            // be migrated.
            helper.assertValueEqual(Config.migrateBalance(), 14, "valores migrados");

            for (RouterTier tier : RouterTier.values()) {
                int i = tier.ordinal();
                // Here the expected energy rate and battery capacity come from EnergyBalance
                // rather than from the ResourceType defaults used by the version 2 test.
                helper.assertValueEqual(((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates()
                                .get(ResourceType.ENERGY.rateKey())).get(),
                        EnergyBalance.routerEnergy(i), "energia do roteador, " + tier);
                helper.assertValueEqual(Config.STORAGE_CAPACITY.get(StorageKind.BATTERY).get(tier).get(),
                        EnergyBalance.batteryCapacity(i), "capacidade da Bateria, " + tier);
            }
            helper.assertValueEqual(Config.BALANCE_VERSION.get(), 6, "versão");
        } finally {
            restore();
        }
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance5_dono")
    public static void migracao5MantemOQueODonoMudou(GameTestHelper helper) {
        int reloadsBefore = ConfigReloadListener.fileReloads();
        var basicEnergy = (ModConfigSpec.LongValue) Config.TIERS.get(RouterTier.BASIC).rates()
                .get(ResourceType.ENERGY.rateKey());
        var eliteBattery = Config.STORAGE_CAPACITY.get(StorageKind.BATTERY).get(RouterTier.ELITE);
        try {
            // 777 and 123,456,789 appear in neither balance 4 array, so both must survive the
            // migration to 6.
            basicEnergy.set(777L);
            eliteBattery.set(123_456_789L);
            Config.BALANCE_VERSION.set(4);
            Config.migrateBalance();
            helper.assertValueEqual(basicEnergy.get(), 777L, "energia do dono");
            helper.assertValueEqual(eliteBattery.get(), 123_456_789L, "capacidade do dono");
            helper.assertValueEqual(Config.BALANCE_VERSION.get(), 6, "versão");
        } finally {
            restore();
        }
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    // Os padrões antigos do balanço 5: vazões de fluido e Source e capacidades dos armazéns.
    private static final long[] BALANCE5_FLUID = {
            2_000, 16_000, 128_000, 1_024_000, 8_192_000, 65_536_000, 524_288_000L, 0};
    /**
     * Each of these old balance 5 arrays also has eight entries indexed by tier ordinal.
     */
    private static final long[] BALANCE5_SOURCE = {
            100, 800, 6_400, 51_200, 409_600, 3_276_800, 26_214_400L, 0};
    private static final long[] BALANCE5_CHEST = {
            32_768, 262_144, 2_097_152, 16_777_216, 134_217_728, 1_073_741_824L, 8_589_934_592L, 0};
    private static final long[] BALANCE5_TANK = {
            256_000, 2_048_000, 16_384_000, 131_072_000, 1_048_576_000L, 8_388_608_000L, 67_108_864_000L, 0};
    private static final long[] BALANCE5_SOURCE_TANK = {
            10_000, 80_000, 640_000, 5_120_000, 40_960_000, 327_680_000, 2_621_440_000L, 0};

    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance6")
    public static void migracao6TrocaAsVazoesEAsCapacidadesAntigas(GameTestHelper helper) {
        int reloadsBefore = ConfigReloadListener.fileReloads();
        try {
            for (RouterTier tier : RouterTier.values()) {
                int i = tier.ordinal();
                ((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates().get(ResourceType.FLUID.rateKey()))
                        .set(BALANCE5_FLUID[i]);
                ((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates().get(ResourceType.SOURCE.rateKey()))
                        .set(BALANCE5_SOURCE[i]);
                Config.STORAGE_CAPACITY.get(StorageKind.CHEST).get(tier).set(BALANCE5_CHEST[i]);
                Config.STORAGE_CAPACITY.get(StorageKind.TANK).get(tier).set(BALANCE5_TANK[i]);
                // The chemical tank is seeded with the same old values as the fluid tank,
                // BALANCE5_TANK.
                Config.STORAGE_CAPACITY.get(StorageKind.CHEMICAL_TANK).get(tier).set(BALANCE5_TANK[i]);
                Config.STORAGE_CAPACITY.get(StorageKind.SOURCE_TANK).get(tier).set(BALANCE5_SOURCE_TANK[i]);
            }
            Config.BALANCE_VERSION.set(5);
            // 48 values are written (six keys for eight tiers), and 42 are expected to be
            // migrated.
            helper.assertValueEqual(Config.migrateBalance(), 42, "valores migrados");

            for (RouterTier tier : RouterTier.values()) {
                int i = tier.ordinal();
                // Rates are read back through the tier's rate helper. Chemical is checked against
                // its default even though this test did not seed it.
                helper.assertValueEqual(Config.TIERS.get(tier).rate(ResourceType.FLUID),
                        ResourceType.FLUID.defaultRate(i), "fluido, " + tier);
                helper.assertValueEqual(Config.TIERS.get(tier).rate(ResourceType.CHEMICAL),
                        ResourceType.CHEMICAL.defaultRate(i), "químico, " + tier);
                helper.assertValueEqual(Config.TIERS.get(tier).rate(ResourceType.SOURCE),
                        ResourceType.SOURCE.defaultRate(i), "Source, " + tier);
                // Every storage kind must end at its default capacity, not only the four kinds
                // seeded above.
                for (StorageKind kind : StorageKind.values()) {
                    helper.assertValueEqual(Config.STORAGE_CAPACITY.get(kind).get(tier).get(),
                            kind.defaultCapacity(tier), kind + ", " + tier);
                }
            }
            helper.assertValueEqual(Config.BALANCE_VERSION.get(), 6, "versão");
        } finally {
            restore();
        }
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    @GameTest(template = "empty", timeoutTicks = 1_000_000, batch = "wirelessautomate_config_balance6_dono")
    public static void migracao6MantemOQueODonoMudou(GameTestHelper helper) {
        int reloadsBefore = ConfigReloadListener.fileReloads();
        var basicFluid = (ModConfigSpec.LongValue) Config.TIERS.get(RouterTier.BASIC).rates()
                .get(ResourceType.FLUID.rateKey());
        var eliteChest = Config.STORAGE_CAPACITY.get(StorageKind.CHEST).get(RouterTier.ELITE);
        try {
            // 777 and 123,456,789 match none of the balance 5 arrays above, so both must survive
            // the migration.
            basicFluid.set(777L);
            eliteChest.set(123_456_789L);
            Config.BALANCE_VERSION.set(5);
            Config.migrateBalance();
            helper.assertValueEqual(basicFluid.get(), 777L, "fluido do dono");
            helper.assertValueEqual(eliteChest.get(), 123_456_789L, "capacidade do dono");
            helper.assertValueEqual(Config.BALANCE_VERSION.get(), 6, "versão");
        } finally {
            restore();
        }
        RouterGameTests.succeedAfterReload(helper, reloadsBefore);
    }

    /**
     * Only reads two keys and compares them with their defaults. It changes nothing, so it can
     * share the general config batch and use a short timeout.
     */
    @GameTest(template = "empty", timeoutTicks = 300, batch = "wirelessautomate_config")
    public static void chavesNovasTemPadrao(GameTestHelper helper) {
        helper.assertValueEqual(Config.crystalIntegrity(), 8, "integridade");
        helper.assertValueEqual(Config.recastCrystals(), 4, "cristais para refazer");
        helper.succeed();
    }

    /** Devolve ao padrão os valores que os testes de migração mexem, marca a versão e salva. */
    private static void restore() {
        // For every tier, resets FE per crystal, the energy, fluid and Source rates, and the
        // capacity of every storage kind, which covers every key the migration tests write.
        for (RouterTier tier : RouterTier.values()) {
            Config.RESONATOR_FE_PER_CRYSTAL.get(tier).set(CoreMath.defaultFePerCrystal(tier.ordinal()));
            ((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates().get(ResourceType.ENERGY.rateKey()))
                    .set(ResourceType.ENERGY.defaultRate(tier.ordinal()));
            // Fluid and Source share one loop because both go back to their own ResourceType
            // default rate.
            for (ResourceType type : new ResourceType[]{ResourceType.FLUID, ResourceType.SOURCE}) {
                ((ModConfigSpec.LongValue) Config.TIERS.get(tier).rates().get(type.rateKey()))
                        .set(type.defaultRate(tier.ordinal()));
            }
            for (StorageKind kind : StorageKind.values()) {
                Config.STORAGE_CAPACITY.get(kind).get(tier).set(kind.defaultCapacity(tier));
            }
        }
        // Version 6 is the value every migration test expects at its end, so a later
        // migrateBalance call starts from the current balance.
        Config.BALANCE_VERSION.set(6);
        Config.SPEC.save();
    }
}
