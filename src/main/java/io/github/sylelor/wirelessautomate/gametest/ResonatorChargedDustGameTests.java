package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CoreCatalyst;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBatch;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Testes do Pó Carregado: qual núcleo aceita qual pó, como a recarga o gasta,
 * como ele é gravado e lido, e as receitas que o produzem.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorChargedDustGameTests {

    /** A Porta de Cristais. */
    private static final BlockPos CRYSTAL_PORT = ResonatorTestSupport.ORIGIN.offset(0, 0, 2);

    /**
     * Menus here are built directly rather than opened by a player, so any fixed container id
     * works.
     */
    private static final int CONTAINER_ID = 1;

    private ResonatorChargedDustGameTests() {}

    /** Pó carregado do {@code tier}. */
    private static ItemStack charged(RouterTier tier, int count) {
        return new ItemStack(ModItems.CHARGED_DUSTS.get(tier).get(), count);
    }

    /** Pó simples. */
    private static ItemStack dust(int count) {
        return new ItemStack(ModItems.RESONANCE_DUST.get(), count);
    }

    /** A capability de itens da Porta de Cristais, pela face oeste. */
    private static IItemHandler port(GameTestHelper helper) {
        IItemHandler items = helper.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, helper.absolutePos(CRYSTAL_PORT), Direction.WEST);
        // assertTrue throws when it fails, so this method never returns null.
        helper.assertTrue(items != null, "a Porta de Cristais sem capability");
        return items;
    }

    /** Roda uma batelada de recarga com os ticks configurados. */
    private static void recharge(GameTestHelper helper, ResonanceCoreBlockEntity core) {
        // Config.rechargeTicks() is clamped before the cast so a value above Integer.MAX_VALUE
        // doesn't wrap to a negative tick count.
        ResonatorBatch.run(helper.getLevel(), core, (int) Math.min(Config.rechargeTicks(), Integer.MAX_VALUE));
    }

    /**
     * Usa {@code stack} no núcleo como um jogador faria e devolve a chave da
     * mensagem na barra de ação, ou {@code null} se não houve mensagem.
     */
    private static String click(GameTestHelper helper, ResonanceCoreBlockEntity core, ItemStack stack) {
        TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        core.getBlockState().useItemOn(
                stack, helper.getLevel(), player, InteractionHand.MAIN_HAND,
                ResonatorTestSupport.hit(core.getBlockPos()));
        // Yields a key only when the action-bar message is translatable. No message, or a literal
        // one, gives null.
        return player.actionBar != null
                && player.actionBar.getContents() instanceof TranslatableContents text
                ? text.getKey() : null;
    }

    /** Só o Pó Carregado do próprio tier entra no Ultimate — pelo slot, pela Porta e pelo clique. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void ultimateSoAceitaOPoCarregadoDele(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            // In these tests, the Port slot whose index equals the chamber count is the one that
            // takes catalyst.
            int slot = core.chambers();
            ResonatorMenu menu = new ResonatorMenu(
                    CONTAINER_ID, TestPlayers.inLevel(helper).getInventory(), core);
            IItemHandler items = port(helper);

            // Nada que não seja o Pó Carregado do Ultimate entra: nem pela regra,
            // nem pelo menu, nem pela Porta de Cristais.
            ItemStack[] refused = {new ItemStack(Items.REDSTONE, 3), dust(3),
                    charged(RouterTier.ALLTHEMODIUM, 3), charged(RouterTier.UNOBTAINIUM, 3)};
            for (ItemStack stack : refused) {
                String name = stack.getItem().toString();
                helper.assertTrue(!CoreCatalyst.accepts(RouterTier.ULTIMATE, stack),
                        "a regra aceita " + name);
                helper.assertTrue(!menu.getSlot(menu.redstoneSlot()).mayPlace(stack),
                        "o menu aceita " + name);
                // insertItem returns what it didn't take, so a count of 3 means the Port took
                // nothing.
                helper.assertValueEqual(items.insertItem(slot, stack, false).getCount(), 3,
                        "a Porta pôs " + name);
                // E pelo clique.
                ItemStack hand = stack.copy();
                helper.assertValueEqual(click(helper, core, hand),
                        "block.wirelessautomate.resonance_core.needs_charged_dust",
                        "a mensagem com " + name);
                helper.assertValueEqual(hand.getCount(), 3, "o clique gastou " + name);
            }
            // redstone() is the stored catalyst count, so it stays 0 only if every gate refused.
            helper.assertValueEqual(core.redstone(), 0, "algum recusado entrou");

            // O pó do próprio tier entra por todos os portões.
            ItemStack own = charged(RouterTier.ULTIMATE, 2);
            helper.assertTrue(menu.getSlot(menu.redstoneSlot()).mayPlace(own),
                    "o menu recusa o Pó Carregado");
            // Copied because own is copied again for the click. The Port takes 2, the click takes
            // 2, and redstone() reaches 4.
            helper.assertValueEqual(items.insertItem(slot, own.copy(), false).getCount(), 0,
                    "a Porta recusou");
            ItemStack hand = own.copy();
            helper.assertTrue(click(helper, core, hand) == null, "o clique deu mensagem");
            helper.assertValueEqual(hand.getCount(), 0, "o clique não gastou");
            helper.assertValueEqual(core.redstone(), 4, "Pó Carregado no Núcleo");
            // Items are registry singletons, so identity comparison is enough.
            helper.assertTrue(core.catalyst().item() == ModItems.CHARGED_DUSTS
                    .get(RouterTier.ULTIMATE).get(), "o catalisador não é o Pó Carregado");
        });
    }

    /** O núcleo Allthemodium aceita o pó do Allthemodium e mais nada, pelo slot e pela Porta. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void allthemodiumSoAceitaOPoCarregadoDele(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ALLTHEMODIUM, core -> {
            // Pó simples, redstone e pó de outro tier são recusados.
            helper.assertValueEqual(core.addCatalyst(dust(1)), 0, "o Pó entrou no Allthemodium");
            helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE)), 0,
                    "a redstone entrou");
            helper.assertValueEqual(core.addCatalyst(charged(RouterTier.VIBRANIUM, 1)), 0,
                    "o do Vibranium entrou");

            helper.assertValueEqual(
                    port(helper).insertItem(core.chambers(), charged(RouterTier.ALLTHEMODIUM, 5), false)
                            .getCount(), 0, "a Porta recusou o do Allthemodium");
            // All 5 came from the single Port insertion.
            helper.assertValueEqual(core.redstone(), 5, "Pó Carregado no Núcleo");
        });
    }

    /**
     * Abaixo do Allthemodium não há Pó Carregado: o núcleo o recusa e segue
     * aceitando o pó simples.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void abaixoDoAllthemodiumRecusaOPoCarregado(GameTestHelper helper) {
        // Confere a ordem dos tiers de que a comparação abaixo depende.
        helper.assertValueEqual(2, RouterTier.ELITE.ordinal(), "a posição do Elite");
        helper.assertValueEqual(4, RouterTier.ALLTHEMODIUM.ordinal(),
                "a do Allthemodium");

        // Só do Allthemodium para cima há Pó Carregado registrado; abaixo, o
        // núcleo recusa o carregado e aceita o pó simples.
        for (RouterTier tier : RouterTier.values()) {
            // Tiers at ordinal 4 (Allthemodium) or above have a Charged Dust. Elite, at 2, and
            // everything else below 4 have none.
            boolean charged = tier.ordinal() >= RouterTier.ALLTHEMODIUM.ordinal();
            helper.assertValueEqual(ModItems.CHARGED_DUSTS.containsKey(tier), charged,
                    "Pó Carregado de " + tier);
            if (!charged) {
                // The Allthemodium dust stands in here because charged(tier, ...) would find no
                // entry for a lower tier.
                helper.assertTrue(!CoreCatalyst.accepts(tier, charged(RouterTier.ALLTHEMODIUM, 1)),
                        "o Núcleo " + tier + " aceita Pó Carregado");
                helper.assertTrue(CoreCatalyst.accepts(tier, dust(1)),
                        "o Núcleo " + tier + " recusa o Pó");
            }
        }

        // Na Esmeralda, o clique com o pó do Allthemodium pede o pó simples e
        // nada entra.
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core -> {
            String message = click(helper, core, charged(RouterTier.ALLTHEMODIUM, 1));
            helper.assertValueEqual(message,
                    "block.wirelessautomate.resonance_core.needs_dust", "a mensagem na Esmeralda");
            helper.assertValueEqual(core.redstone(), 0, "o Pó Carregado entrou na Esmeralda");
        });
    }

    /**
     * Uma recarga gasta um Pó Carregado, e o catalisador e a contagem
     * sobrevivem a gravar e ler o NBT.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void recargaGastaOPoCarregado(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));
            // 2 accepted. One recharge should spend 1 and leave 1.
            helper.assertValueEqual(core.addCatalyst(charged(RouterTier.ULTIMATE, 2)), 2,
                    "Pó Carregado que entrou");

            recharge(helper, core);

            helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(0)),
                    "a recarga não encheu o cristal");
            helper.assertValueEqual(core.redstone(), 1, "a recarga não gastou um Pó Carregado");
            helper.assertTrue(core.catalyst().item() == ModItems.CHARGED_DUSTS
                    .get(RouterTier.ULTIMATE).get(), "o catalisador mudou");

            // O catalisador tem de sobreviver à gravação junto com a contagem.
            RegistryAccess registries = helper.getLevel().registryAccess();
            // The catalyst is saved under "catalyst" as the item's registry id.
            CompoundTag saved = core.saveWithoutMetadata(registries);
            helper.assertValueEqual(saved.getString("catalyst"),
                    "wirelessautomate:charged_dust_ultimate", "o NBT");
            // Zeroing the count before loading proves the 1 read back comes from the tag and not
            // the old field.
            core.setRedstoneForTest(0);
            core.loadWithComponents(saved, registries);
            helper.assertValueEqual(core.redstone(), 1, "a contagem lida");
            helper.assertTrue(core.catalyst().item() == ModItems.CHARGED_DUSTS
                    .get(RouterTier.ULTIMATE).get(), "o Pó Carregado lido");
        });
    }

    /**
     * Oito pós e um lingote de netherita dão oito Pós Carregados do Ultimate;
     * as receitas com os ids de Pó Carregado não carregam sem o ATM.
     */
    @GameTest(template = "empty")
    public static void receitaDoUltimateSemOAllthemodium(GameTestHelper helper) {
        // Nine entries fill the 3x3 grid: eight dusts in indices 0 to 7 and the ingot at index 8.
        List<ItemStack> grade = new ArrayList<>();
        for (int i = 0; i < 8; i++) grade.add(dust(1));
        grade.add(new ItemStack(Items.NETHERITE_INGOT));
        CraftingInput input = CraftingInput.of(3, 3, grade);
        RecipeManager manager = helper.getLevel().getRecipeManager();

        // With no matching recipe, out is EMPTY and the assertion below fails with that stack in
        // its message.
        ItemStack out = manager.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(holder -> holder.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        // This recipe matches even though the id charged_dust_ultimate is asserted absent below,
        // so it is registered under another id.
        helper.assertTrue(out.is(ModItems.CHARGED_DUSTS.get(RouterTier.ULTIMATE).get())
                        && out.getCount() == 8, "saiu " + out);

        // Com um lingote de ferro no lugar da netherita, nenhuma receita casa.
        grade.set(8, new ItemStack(Items.IRON_INGOT));
        helper.assertTrue(manager.getRecipeFor(RecipeType.CRAFTING,
                        CraftingInput.of(3, 3, grade), helper.getLevel()).isEmpty(),
                "o lingote de ferro casou");

        // Sem o ATM, as receitas com esses ids não são carregadas.
        for (String id : List.of("charged_dust_allthemodium", "charged_dust_vibranium",
                "charged_dust_unobtainium", "charged_dust_ultimate")) {
            // These ids are expected to be missing from the recipe manager in this environment.
            helper.assertTrue(manager.byKey(WirelessAutomate.id(id)).isEmpty(),
                    "carregou sem o ATM: " + id);
        }
        // This test has no formed callback, so it must report success itself.
        helper.succeed();
    }

    /**
     * Um Ultimate gravado com pó simples como catalisador não aceita mais pó nem
     * Pó Carregado, gasta o pó antigo na recarga e, vazio, aceita o Pó Carregado.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void poAntigoNoUltimateGastaAteAcabar(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));

            // Grava pó simples como catalisador do Ultimate.
            RegistryAccess registries = helper.getLevel().registryAccess();
            // The core's saved state is rewritten so an Ultimate holds plain dust as catalyst,
            // with a count of 1.
            CompoundTag tag = core.saveWithoutMetadata(registries);
            tag.putInt("redstone", 1);
            tag.putString("catalyst", "wirelessautomate:resonance_dust");
            core.loadWithComponents(tag, registries);
            helper.assertTrue(core.catalyst().item() == ModItems.RESONANCE_DUST.get(),
                    "o Pó gravado");

            // Enquanto houver pó antigo nada mais entra; a recarga o gasta.
            helper.assertValueEqual(core.addCatalyst(dust(1)), 0, "entrou mais Pó no Ultimate");
            helper.assertValueEqual(core.addCatalyst(charged(RouterTier.ULTIMATE, 1)), 0,
                    "misturou com o Pó");
            recharge(helper, core);
            helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(0)),
                    "o Pó antigo não recarregou");
            // The single plain dust is spent by the one recharge: 1 - 1 = 0.
            helper.assertValueEqual(core.redstone(), 0, "o Pó antigo não acabou");
            // Once the count is empty, the Ultimate's own Charged Dust is accepted again, all 3.
            helper.assertValueEqual(core.addCatalyst(charged(RouterTier.ULTIMATE, 3)), 3,
                    "o Pó Carregado não entrou depois do Pó");
        });
    }
}
