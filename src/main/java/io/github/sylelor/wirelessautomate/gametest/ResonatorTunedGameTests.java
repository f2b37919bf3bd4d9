/*
 * Game tests for tuned signal crystals: how much a formed resonance core generates from the
 * crystals inserted into it, how wear and cracking change a crystal's name and tooltip, and which
 * crafting grids tune, retune, recast or grind crystals. Core tests run inside
 * ResonatorTestSupport.formed and call tune first, so station and dial agree before generation is
 * read. Recipe tests build a 3x3 grid with craft and compare the assembled stack with a freshly
 * made one through assertNew. Name and tooltip checks read translation keys and arguments, not
 * rendered text.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.resonator.TuneCrystalRecipe;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Os Cristais Afinados de sinal: quanto rendem no Núcleo, o desgaste e as
 * receitas deles.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorTunedGameTests {
    /**
     * Holds only static tests, so it is never instantiated.
     */
    private ResonatorTunedGameTests() {}

    /**
     * Each call makes a new stack of one, looked up per tier in ModItems.TUNED_CRYSTALS, so a test
     * can wear or crack it without touching other stacks.
     */
    private static ItemStack tuned(RouterTier station) {
        return new ItemStack(ModItems.TUNED_CRYSTALS.get(station).get());
    }

    /**
     * Station and dial are both set to 98.0 so they match; every generation test calls this before
     * inserting crystals.
     */
    private static void tune(ResonanceCoreBlockEntity core) {
        core.setStationForTest(98.0);
        core.setDial(98.0);
    }

    /**
     * The expected value comes from CoreMath.perTick with the tier's configured FE per crystal,
     * the summed quarters and the core's own efficiency, so the test follows config changes. The
     * check that it is above zero stops a test passing when expected and actual are both zero.
     */
    private static void assertGeneration(GameTestHelper helper, ResonanceCoreBlockEntity core, int quarters, String what) {
        long expected = CoreMath.perTick(Config.resonatorFePerCrystal(core.tier()), quarters, core.efficiency());
        helper.assertTrue(expected > 0L, "a geração esperada é zero: " + what);
        helper.assertValueEqual(core.generationPerTick(), expected, what);
    }

    @GameTest(template = "empty7")
    public static void afinadoDoTierRendeCheio(GameTestHelper helper) {
        // An Emerald core with four Emerald tuned crystals gives 4 × 8 = 32 quarters.
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core -> {
            tune(core);
            for (int i = 0; i < 4; i++) {
                ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.EMERALD));
            }
            // 8 quartos por cristal, 4 cristais
            assertGeneration(helper, core, 32, "quatro Afinados Esmeralda, 8 quartos cada");
        });
    }

    @GameTest(template = "empty7")
    public static void lapidadoComumRendeUmQuartoNoElite(GameTestHelper helper) {
        // Each full Lapidado yields 2 of the 8 quarters a matching tuned crystal gives, which is
        // the one quarter in the name; three of them sum to 6.
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            tune(core);
            for (int i = 0; i < 3; i++) {
                // The 1_000_000 charge is the full charge that every "full" case in this file
                // uses.
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1_000_000));
            }
            assertGeneration(helper, core, 6, "três Lapidados no Elite, 2 quartos cada");
        });
    }

    @GameTest(template = "empty7")
    public static void afinadoDeTierMenorRendeComoLapidado(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core -> {
            tune(core);
            // o Afinado de tier menor rende como um Lapidado, 2 quartos
            ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.ELITE));
            // Checks the same rule on the item itself: an Elite tuned crystal reports 2 quarters
            // on an Emerald station, matching the core's total of 2.
            helper.assertValueEqual(((SignalCrystalItem) ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get())
                    .yieldQuarters(RouterTier.EMERALD), 2, "quartos do Afinado Elite no Esmeralda");
            assertGeneration(helper, core, 2, "um Afinado Elite no Esmeralda");
        });
    }

    @GameTest(template = "empty7")
    public static void basicoAceitaQualquerCristalCheio(GameTestHelper helper) {
        // A higher tier on a lower core is the opposite case: an Ultimate tuned crystal on a Basic
        // core still yields the full 8.
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            tune(core);
            ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.ULTIMATE));
            assertGeneration(helper, core, 8, "um Afinado Ultimate no Básico");
        });
    }

    @GameTest(template = "empty7")
    public static void rachadoNaoGera(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core -> {
            tune(core);
            ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.EMERALD));
            ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.EMERALD));
            // o rachado mantém a carga mas não gera, o outro sim
            SignalCrystalItem.setIntegrity(core.crystals().get(1), 0);
            helper.assertTrue(SignalCrystalItem.isCracked(core.crystals().get(1)), "o cristal não rachou");
            helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(1)), "o rachado perdeu a carga");
            assertGeneration(helper, core, 8, "só o Afinado íntegro gera");
        });
    }

    @GameTest(template = "empty")
    public static void nomeEDicaDoRachado(GameTestHelper helper) {
        // Read from config, so the test holds whatever the configured maximum integrity is; a new
        // crystal must report exactly that.
        int max = Config.crystalIntegrity();
        ItemStack crystal = tuned(RouterTier.ELITE);

        helper.assertTrue(!SignalCrystalItem.isCracked(crystal), "o cristal novo está rachado");
        helper.assertValueEqual(SignalCrystalItem.integrity(crystal), max, "integridade do cristal novo");

        // a dica diz quanto o cristal ainda dá
        SignalCrystalItem.setIntegrity(crystal, max - 3);
        // With integrity max - 3, the integrity line must carry both numbers as arguments, current
        // then max.
        var lines = tooltip(crystal);
        helper.assertTrue(
                hasLine(lines, "item.wirelessautomate.signal_crystal.tooltip.integrity", max - 3, max),
                "a dica não mostra a integridade: " + lines);
        helper.assertTrue(
                hasLine(lines, "item.wirelessautomate.signal_crystal.tooltip.tuned"),
                "a dica não diz o tier do Afinado: " + lines);
        // Worn but not cracked, the crystal keeps its normal name key; only integrity 0 switches
        // it to the .cracked key.
        helper.assertValueEqual(key(crystal.getHoverName()),
                "item.wirelessautomate.tuned_signal_crystal_elite", "nome do Afinado gasto");

        // rachou: o nome vira "rachado" e a dica manda refazer, citando o n
        SignalCrystalItem.setIntegrity(crystal, 0);
        helper.assertTrue(SignalCrystalItem.isCracked(crystal), "integridade 0 não é rachado");
        helper.assertValueEqual(key(crystal.getHoverName()),
                "item.wirelessautomate.tuned_signal_crystal_elite.cracked", "nome do Afinado rachado");
        helper.assertTrue(
                hasLine(tooltip(crystal), "item.wirelessautomate.signal_crystal.tooltip.cracked",
                        Config.recastCrystals()),
                "a dica do rachado não diz como refazer");

        // o Cristal de Sinal rachado ganha do Opaco no nome
        ItemStack signal = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        // Charge 0 alone would pick the opaque name; with integrity also 0, the cracked key must
        // win.
        SignalCrystalItem.setCharge(signal, 0);
        SignalCrystalItem.setIntegrity(signal, 0);
        helper.assertValueEqual(key(signal.getHoverName()),
                "item.wirelessautomate.signal_crystal.cracked", "o rachado ganha do Opaco no nome");

        // refeito: a integridade cheia some, o componente não suja o item
        SignalCrystalItem.setIntegrity(crystal, max);
        // Restoring full integrity must remove the component entirely, not store max. Otherwise
        // the recast crystal would differ from a fresh one and not stack with it.
        helper.assertTrue(!crystal.has(ModDataComponents.CRYSTAL_INTEGRITY.get()),
                "a integridade cheia não tirou o componente");
        helper.assertTrue(
                ItemStack.isSameItemSameComponents(crystal, tuned(RouterTier.ELITE)),
                "o cristal refeito não empilha com o novo");
        helper.succeed();
    }

    // -- receitas --

    private static ItemStack cracked(ItemStack crystal) {
        // Mutates and returns the same stack, so a call such as cracked(signal()) yields a
        // drained, cracked crystal.
        SignalCrystalItem.setCharge(crystal, 0);
        SignalCrystalItem.setIntegrity(crystal, 0);
        return crystal;
    }

    /**
     * The given stacks fill the grid row by row and the rest is padded with EMPTY up to 9 cells.
     * The result is empty when no crafting recipe matches; otherwise it is the matched recipe's
     * assembled output.
     */
    private static Optional<ItemStack> craft(GameTestHelper helper, ItemStack... slots) {
        var pattern = new ArrayList<>(List.of(slots));
        while (pattern.size() < 9) pattern.add(ItemStack.EMPTY);
        var input = CraftingInput.of(3, 3, pattern);
        var level = helper.getLevel();
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(holder -> holder.value().assemble(input, level.registryAccess()));
    }

    /**
     * A fresh default Signal Crystal, used both as an ingredient and as an expected result.
     */
    private static ItemStack signal() {
        return new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
    }

    /** O resultado tem que ser exatamente o cristal novo, item, componentes e contagem. */
    private static void assertNew(GameTestHelper helper, Optional<ItemStack> result, ItemStack expected, String what) {
        // Checked first so that result.get() below runs only when a recipe matched.
        helper.assertTrue(result.isPresent(), what + ": a receita não casou");
        helper.assertTrue(ItemStack.isSameItemSameComponents(result.get(), expected),
                what + ": saiu " + result.get() + " " + result.get().getComponentsPatch());
        // isSameItemSameComponents ignores stack size, so the count is compared on its own; the
        // dust recipe, for example, must give 4.
        helper.assertValueEqual(result.get().getCount(), expected.getCount(), what + ": contagem");
    }

    @GameTest(template = "empty")
    public static void afinarLapidadoCheio(GameTestHelper helper) {
        var netherite = new ItemStack(Items.NETHERITE_INGOT);
        // o Elite, com e sem desgaste
        assertNew(helper, craft(helper, ResonatorTestSupport.crystal(true, 1_000_000), netherite, netherite),
                tuned(RouterTier.ELITE), "Lapidado + 2 netherite");
        // Integrity 2 on the Lapidado must carry over into the tuned result, which still comes out
        // full.
        ItemStack gasto = ResonatorTestSupport.crystal(true, 1_000_000);
        SignalCrystalItem.setIntegrity(gasto, 2);
        assertTunedWith(helper, craft(helper, netherite, gasto, netherite), RouterTier.ELITE, 2, "Lapidado com integridade 2");
        helper.succeed();
    }

    /** O Afinado que nasceu da receita tem que sair cheio, com a integridade certa. */
    private static void assertTunedWith(GameTestHelper helper, Optional<ItemStack> result, RouterTier station, int integrity, String what) {
        // Expected is a fresh tuned crystal with the same integrity set, so its component patch
        // matches a correctly worn result. Fullness and the integrity value are then read back
        // directly as well.
        ItemStack expected = tuned(station);
        SignalCrystalItem.setIntegrity(expected, integrity);
        assertNew(helper, result, expected, what);
        helper.assertTrue(SignalCrystalItem.isFull(result.get()), what + ": não saiu cheio");
        helper.assertValueEqual(SignalCrystalItem.integrity(result.get()), integrity, what + ": integridade");
    }

    @GameTest(template = "empty")
    public static void afinarRecusaGastoOuRachado(GameTestHelper helper) {
        var netherite = new ItemStack(Items.NETHERITE_INGOT);
        // 999_999 is one short of full, so a Lapidado with partial charge must not tune.
        helper.assertTrue(craft(helper, ResonatorTestSupport.crystal(true, 999_999), netherite, netherite).isEmpty(),
                "um Lapidado de carga parcial foi afinado");
        helper.assertTrue(craft(helper, ResonatorTestSupport.crystal(true, 0), netherite, netherite).isEmpty(),
                "um Opaco foi afinado");
        // o rachado não afina, cheio ou não
        ItemStack brokenFull = ResonatorTestSupport.crystal(true, 1_000_000);
        // Full charge with integrity 0 is still cracked and must be refused, like the drained,
        // cracked case below.
        SignalCrystalItem.setIntegrity(brokenFull, 0);
        helper.assertTrue(craft(helper, brokenFull, netherite, netherite).isEmpty(),
                "um rachado cheio foi afinado");
        helper.assertTrue(craft(helper, cracked(ResonatorTestSupport.crystal(true, 1_000_000)), netherite, netherite).isEmpty(),
                "um rachado foi afinado");
        // A plain Signal Crystal is not an input for the Elite tuning.
        helper.assertTrue(craft(helper, signal(), netherite, netherite).isEmpty(),
                "um Cristal de Sinal foi afinado");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void reafinarDeTierMenor(GameTestHelper helper) {
        // Retuning to Emerald uses two emerald blocks and a nether star. The worn case below puts
        // them in other cells and must still match.
        var emerald = new ItemStack(Items.EMERALD_BLOCK);
        var star = new ItemStack(Items.NETHER_STAR);

        // o Afinado Elite reafina para o Esmeralda
        assertNew(helper, craft(helper, tuned(RouterTier.ELITE), emerald, star, emerald),
                tuned(RouterTier.EMERALD), "Afinado Elite → Esmeralda");

        // o desgaste do Elite passa para o Esmeralda
        ItemStack eliteWorn = tuned(RouterTier.ELITE);
        // Integrity 5 on the Elite crystal must survive into the Emerald result.
        SignalCrystalItem.setIntegrity(eliteWorn, 5);
        assertTunedWith(helper, craft(helper, emerald, eliteWorn, star, emerald), RouterTier.EMERALD, 5,
                "Afinado Elite com integridade 5 → Esmeralda");
        // o Lapidado também afina direto para o Esmeralda
        assertNew(helper, craft(helper, emerald, emerald, star, ResonatorTestSupport.crystal(true, 1_000_000)),
                tuned(RouterTier.EMERALD), "Lapidado → Esmeralda");

        // o do próprio tier não afina, nem volta para um tier menor
        helper.assertTrue(craft(helper, tuned(RouterTier.EMERALD), emerald, star, emerald).isEmpty(),
                "o Afinado Esmeralda foi afinado de novo para o Esmeralda");
        var netherite = new ItemStack(Items.NETHERITE_INGOT);
        // The Elite grid (two netherite ingots) with an Emerald tuned crystal must fail, so tiers
        // never go down.
        helper.assertTrue(craft(helper, tuned(RouterTier.EMERALD), netherite, netherite).isEmpty(),
                "o Afinado Esmeralda voltou para o Elite");

        // sem o Allthemodium, o Ultimate sai do Esmeralda com bloco de netherite e eco,
        // e as receitas que dependem dele não carregam
        assertNew(helper, craft(helper, tuned(RouterTier.EMERALD), new ItemStack(Items.NETHERITE_BLOCK), star, new ItemStack(Items.ECHO_SHARD)),
                tuned(RouterTier.ULTIMATE), "Ultimate sem o ATM");
        // Each of these four recipe ids, built as tuned_signal_crystal_ plus the name, must be
        // absent from the loaded recipes in this test world.
        var recipes = helper.getLevel().getRecipeManager();
        for (String acima : List.of("allthemodium", "vibranium", "unobtainium", "ultimate")) {
            helper.assertTrue(recipes.byKey(WirelessAutomate.id("tuned_signal_crystal_" + acima)).isEmpty(),
                    "a receita com o Allthemodium carregou sem ele: " + acima);
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void refazerRachado(GameTestHelper helper) {
        // The recast grid is one cracked crystal plus exactly n full Signal Crystals. With n of 3
        // it holds 4 stacks, and the checks below make sure that 3 (the cracked crystal and n - 1)
        // and 5 fail.
        int n = Config.recastCrystals();
        List<ItemStack> recipe = new ArrayList<>();
        recipe.add(cracked(tuned(RouterTier.EMERALD)));
        for (int i = 0; i < n; i++) recipe.add(signal());
        assertNew(helper, craft(helper, recipe.toArray(ItemStack[]::new)),
                tuned(RouterTier.EMERALD), "Afinado Esmeralda rachado + " + n + " Cristais de Sinal");

        // a conta em volta, 1 Cristal de Sinal de diferença não refaz
        helper.assertTrue(craft(helper, recipe.subList(0, n).toArray(ItemStack[]::new)).isEmpty(),
                "refez com um Cristal de Sinal a menos");
        // A copy of the list, so adding one more Signal Crystal leaves the base recipe untouched
        // for the cases below.
        var extra = new ArrayList<>(recipe);
        extra.add(signal());
        helper.assertTrue(craft(helper, extra.toArray(ItemStack[]::new)).isEmpty(),
                "refez com um Cristal de Sinal a mais");

        // o Cristal de Sinal tem que estar cheio, e Lapidado não serve
        var spent = new ArrayList<>(recipe);
        // Index 1 is the first Signal Crystal. Replacing it with one at 999_999 charge must break
        // the match.
        spent.set(1, ResonatorTestSupport.crystal(false, 999_999));
        helper.assertTrue(craft(helper, spent.toArray(ItemStack[]::new)).isEmpty(),
                "refez com um Cristal de Sinal gasto");
        var lapidado = new ArrayList<>(recipe);
        // A full Lapidado in place of a Signal Crystal must not count.
        lapidado.set(1, ResonatorTestSupport.crystal(true, 1_000_000));
        helper.assertTrue(craft(helper, lapidado.toArray(ItemStack[]::new)).isEmpty(),
                "refez com um Lapidado");

        // só refaz cristal rachado, um de cada vez
        var intact = new ArrayList<>(recipe);
        // An intact tuned crystal in index 0 must not be recast.
        intact.set(0, tuned(RouterTier.EMERALD));
        helper.assertTrue(craft(helper, intact.toArray(ItemStack[]::new)).isEmpty(),
                "refez um cristal sem rachadura");
        var two = new ArrayList<>(recipe);
        // A second cracked crystal among the Signal Crystals must fail, so only one is recast at a
        // time.
        two.set(1, cracked(signal()));
        helper.assertTrue(craft(helper, two.toArray(ItemStack[]::new)).isEmpty(),
                "refez dois rachados de uma vez");

        // o Cristal de Sinal rachado refaz para o próprio
        var signals = new ArrayList<>(recipe);
        // A cracked Signal Crystal recasts into a fresh Signal Crystal.
        signals.set(0, cracked(signal()));
        assertNew(helper, craft(helper, signals.toArray(ItemStack[]::new)), signal(), "Cristal de Sinal rachado");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void poDeRessonancia(GameTestHelper helper) {
        // Redstone, glowstone and one full Signal Crystal give 4 Resonance Dust; the count is
        // checked by assertNew.
        assertNew(helper,
                craft(helper, new ItemStack(Items.REDSTONE), new ItemStack(Items.GLOWSTONE_DUST), signal()),
                new ItemStack(ModItems.RESONANCE_DUST.get(), 4), "redstone + glowstone + Cristal de Sinal");
        // o Cristal de Sinal tem que estar cheio
        helper.assertTrue(craft(helper, new ItemStack(Items.REDSTONE), new ItemStack(Items.GLOWSTONE_DUST),
                ResonatorTestSupport.crystal(false, 999_999)).isEmpty(),
                "o Pó saiu de um Cristal de Sinal gasto");
        helper.succeed();
    }

    /**
     * A receita de afinar vai para o cliente pelo stream codec do próprio tipo;
     * a volta tem que manter os ingredientes e o resultado.
     */
    @GameTest(template = "empty")
    public static void receitaDeAfinarVoltaPeloStream(GameTestHelper helper) {
        // orElse(null) lets the assertion below report a missing recipe before the cast, since
        // both cases are covered by one check.
        RecipeHolder<?> loaded = helper.getLevel().getRecipeManager()
                .byKey(WirelessAutomate.id("tuned_signal_crystal_emerald")).orElse(null);
        helper.assertTrue(loaded != null && loaded.value() instanceof TuneCrystalRecipe,
                "a receita carregada é a do tipo próprio");
        var recipe = (TuneCrystalRecipe) loaded.value();

        RegistryAccess access = helper.getLevel().registryAccess();
        // The buffer carries registry access so the codec can write registry-backed values. Encode
        // and then decode on the same buffer reads back what was just written.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        TuneCrystalRecipe.STREAM_CODEC.encode(buffer, recipe);
        var back = TuneCrystalRecipe.STREAM_CODEC.decode(buffer);

        // Only the ingredient count and the result are compared. ItemStack.matches also checks
        // count and components.
        helper.assertValueEqual(back.getIngredients().size(), recipe.getIngredients().size(), "ingredientes");
        helper.assertTrue(ItemStack.matches(back.getResultItem(access), recipe.getResultItem(access)), "resultado");

        // e a volta casa com o grid da reafinação Elite → Esmeralda
        var pattern = new ArrayList<>(List.of(tuned(RouterTier.ELITE), new ItemStack(Items.EMERALD_BLOCK),
                new ItemStack(Items.NETHER_STAR), new ItemStack(Items.EMERALD_BLOCK)));
        while (pattern.size() < 9) pattern.add(ItemStack.EMPTY);
        // The decoded copy must still recognise the Elite to Emerald grid, not just look equal.
        helper.assertTrue(back.matches(CraftingInput.of(3, 3, pattern), helper.getLevel()),
                "a volta não casa");
        helper.succeed();
    }

    // -- mensagens --

    private static List<Component> tooltip(ItemStack stack) {
        // Uses an empty context and the normal flag, so only the lines shown without advanced
        // tooltips are collected.
        List<Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines;
    }

    private static String key(Component component) {
        // Non-translatable contents give "", so an assertion reports a mismatch instead of failing
        // on a cast.
        return component.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    /**
     * Uma linha com essa tradução e, se vier, com esses argumentos.
     * Sem argumentos, basta a chave.
     */
    private static boolean hasLine(List<Component> lines, String key, Object... args) {
        for (Component line : lines) {
            // Skips lines that are not translatable or use another key, and keeps looking in later
            // lines.
            if (!(line.getContents() instanceof TranslatableContents t) || !t.getKey().equals(key)) continue;
            if (args.length == 0) return true;
            Object[] got = t.getArgs();
            // A line with the right key but a different argument count is skipped, not rejected,
            // since another line may still match.
            if (got.length != args.length) continue;
            boolean same = true;
            // Arguments are compared by their string form, so an int argument equals a stored
            // Integer of the same value; every argument must match.
            for (int i = 0; i < args.length; i++) same &= String.valueOf(args[i]).equals(String.valueOf(got[i]));
            if (same) return true;
        }
        return false;
    }

}
