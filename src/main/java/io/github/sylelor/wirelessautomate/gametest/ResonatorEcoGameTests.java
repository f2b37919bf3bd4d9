package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CoreEco;
import io.github.sylelor.wirelessautomate.resonator.CoreInventory;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * O Eco do Ressonador: cada Afinado Ultimate rachado queimado soma um ao Eco, e cada ponto dá +5% à
 * geração, só no tier Ultimate.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorEcoGameTests {
    /** Id de janela do menu usado nos testes. */
    private static final int CONTAINER_ID = 46;

    /** Posição da Porta de Cristais na estrutura formada. */
    private static final BlockPos CRYSTAL_PORT = ResonatorTestSupport.ORIGIN.offset(0, 0, 2);

    private ResonatorEcoGameTests() {
    }

    /** Uma pilha de Afinados do tier dado. */
    private static ItemStack tuned(RouterTier tier, int count) {
        return new ItemStack(ModItems.TUNED_CRYSTALS.get(tier).get(), count);
    }

    /** Zera carga e integridade: o cristal fica rachado. */
    private static ItemStack cracked(ItemStack stack) {
        // Zero charge and zero integrity make the crystal count as cracked, the only state the Eco
        // accepts.
        SignalCrystalItem.setCharge(stack, 0);
        SignalCrystalItem.setIntegrity(stack, 0);
        return stack;
    }

    /** Põe o núcleo a gerar e devolve a geração base. */
    private static long generating(final GameTestHelper helper, final ResonanceCoreBlockEntity core) {
        // Station and dial are set to the same value so the core generates. The assertion below
        // fails the test if the base is zero, since a zero base would hide the Eco factor.
        core.setStationForTest(98.0);
        core.setDial(98.0);
        ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.ULTIMATE, 1));
        final long base = core.generationPerTick();
        helper.assertTrue(base > 0, "a geração base é zero");
        return base;
    }

    /** A geração máxima sem o Eco. */
    private static long baseMax(final ResonanceCoreBlockEntity core) {
        // Maximum output from the chamber count and the configured FE per crystal for this tier,
        // without any Eco factor.
        return CoreMath.maxOutput(core.chambers(), Config.resonatorFePerCrystal(core.tier()));
    }

    /**
     * Queimar um rachado soma um, e o crescimento aparece na geração, na geração máxima e no buffer.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void queimarSomaUmEFatorSobe(final GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            final long base = generating(helper, core);
            // The Eco slot comes right after the chambers and the catalyst, so with N chambers it
            // is N + 1 and the last slot of the N + 2.
            final int eco = CoreInventory.ecoSlot(core.tier());
            helper.assertValueEqual(eco, core.chambers() + 1, "slot do Eco");
            helper.assertValueEqual(core.inventory().getContainerSize(), core.chambers() + 2,
                    "câmaras, catalisador e Eco");

            // Setting the item in the Eco slot burns it at once, which is why the slot reads empty
            // right after.
            core.inventory().setItem(eco, cracked(tuned(RouterTier.ULTIMATE, 1)));

            helper.assertValueEqual(core.eco().value(), 1L, "Eco depois de queimar um");
            helper.assertTrue(core.inventory().getItem(eco).isEmpty(), "o slot do Eco guardou o cristal");
            // Geração, geração máxima e buffer sobem juntos:
            helper.assertValueEqual(core.generationPerTick(), CoreEco.apply(base, 1L, 0.05d, 0L),
                    "geração com +5%");
            helper.assertTrue(core.generationPerTick() > base, "a geração não subiu");
            // The maximum output gets the same factor as generation, starting from the value
            // computed without the Eco.
            final long max = CoreEco.apply(baseMax(core), 1L, 0.05d, 0L);
            helper.assertValueEqual(core.maxOutput(), max, "geração máxima com o Eco");
            // The buffer holds 200 ticks of the maximum output, with a saturating multiply so a
            // huge Eco cannot overflow it.
            helper.assertValueEqual(core.capacity(), CoreMath.mulSat(max, 200L), "o buffer acompanha");
        });
    }

    /**
     * Só o Afinado Ultimate rachado vale: o inteiro, o rachado de outro tier e os cristais comuns são
     * recusados, tanto pelo núcleo quanto pelo menu.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void soAfinadoUltimateRachadoVale(final GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            final int eco = CoreInventory.ecoSlot(core.tier());
            // The intact Ultimate, a cracked crystal of another tier and the plain crystals must
            // all be refused, even though they are cracked.
            final List<ItemStack> recusados = List.of(
                    tuned(RouterTier.ULTIMATE, 1),
                    cracked(tuned(RouterTier.UNOBTAINIUM, 1)),
                    cracked(new ItemStack(ModItems.SIGNAL_CRYSTAL.get())),
                    cracked(new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get())));
            for (final ItemStack stack : recusados) {
                helper.assertTrue(!core.inventory().canPlaceItem(eco, stack), "o Eco aceita " + stack);
                // burn returns the number of crystals consumed, so 0 means the stack was refused.
                helper.assertValueEqual(core.eco().burn(stack, false), 0, "queimou " + stack);
            }
            helper.assertValueEqual(core.eco().value(), 0L, "Eco com cristal errado");

            // Pelo menu: clique no slot do Eco e Shift + clique no inventário.
            final ServerPlayer player = ResonatorTestSupport.survivor(helper);
            final ResonatorMenu menu = new ResonatorMenu(CONTAINER_ID, player.getInventory(), core);
            // Menu clicks act through the player's open container; the finally block puts back the
            // inventory menu so the player is not left in a menu tied to this core.
            player.containerMenu = menu;
            try {
                helper.assertValueEqual(menu.ecoSlot(), eco, "slot do Eco no menu");
                helper.assertValueEqual(menu.inventoryStart(), eco + 1,
                        "o inventário vem depois do Eco");
                helper.assertTrue(!menu.getSlot(eco).mayPlace(tuned(RouterTier.ULTIMATE, 1)),
                        "o menu aceita o Afinado inteiro");

                // Um clique com a pilha no cursor queima um.
                menu.setCarried(cracked(tuned(RouterTier.ULTIMATE, 3)));
                // A left click (button 0) with a stack of three on the cursor burns only one
                // crystal, so two stay on the cursor.
                menu.clicked(eco, 0, ClickType.PICKUP, player);
                helper.assertValueEqual(core.eco().value(), 1L, "um clique queima um");
                helper.assertValueEqual(menu.getCarried().getCount(), 2, "sobra no cursor");

                // Shift + clique no inventário manda a pilha inteira ao Eco.
                menu.setCarried(ItemStack.EMPTY);
                // Slot 9 is the first main-inventory slot, and the menu's inventoryStart is
                // expected to map to it; emptying it proves the whole stack went to the Eco.
                player.getInventory().setItem(9, cracked(tuned(RouterTier.ULTIMATE, 2)));
                menu.quickMoveStack(player, menu.inventoryStart());
                // One crystal from the click plus two from the Shift-click gives 3.
                helper.assertValueEqual(core.eco().value(), 3L, "Shift + clique queima a pilha");
                helper.assertTrue(player.getInventory().getItem(9).isEmpty(),
                        "a pilha ficou no inventário");
            } finally {
                menu.setCarried(ItemStack.EMPTY);
                player.containerMenu = player.inventoryMenu;
            }
        });
    }

    /**
     * O teto do Eco: ao chegar nele, queimar para, o slot recusa e a geração não passa dele. Baixar o teto
     * limita o Eco que conta na geração.
     */
    @GameTest(template = "empty7", timeoutTicks = 200, batch = "wirelessautomate_config_eco")
    public static void tetoDoEcoMax(final GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            final long before = Config.ECO_MAX.get();
            try {
                Config.ECO_MAX.set(2L);
                final long base = generating(helper, core);

                // Three crystals are offered but the cap is 2, so burn returns 2 and the third is
                // not consumed.
                helper.assertValueEqual(core.eco().burn(cracked(tuned(RouterTier.ULTIMATE, 3)), false), 2,
                        "queimou além do teto");
                helper.assertValueEqual(core.eco().value(), 2L, "Eco no teto");
                helper.assertTrue(!core.inventory().canPlaceItem(
                        CoreInventory.ecoSlot(core.tier()), cracked(tuned(RouterTier.ULTIMATE, 1))),
                        "o slot aceita no teto");
                // With an Eco of 2, the factor is 2 × 5% = +10% on the base.
                helper.assertValueEqual(core.generationPerTick(), CoreEco.apply(base, 2L, 0.05d, 0L),
                        "geração com +10%");

                // Um teto menor limita a geração, mas o Eco guardado continua o mesmo.
                Config.ECO_MAX.set(1L);
                // The core caches generation, so changing ECO_MAX alone is not seen; without this
                // call the value computed under the old cap of 2 would still be read.
                core.invalidateGeneration();
                helper.assertValueEqual(core.generationPerTick(), CoreEco.apply(base, 1L, 0.05d, 0L),
                        "o teto menor limita o Eco guardado");
                // The cap only limits the Eco that counts for generation; the stored value stays
                // at 2 and is not trimmed.
                helper.assertValueEqual(core.eco().value(), 2L, "o teto menor apagou o Eco");
            } finally {
                // Restore the cap even when an assertion fails, or every later test would run with
                // a cap of 1.
                Config.ECO_MAX.set(before);
            }
        });
    }

    /** Um Eco em {@link Long#MAX_VALUE} satura geração e buffer sem estourar, e não queima mais. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void ecoSatura(final GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            generating(helper, core);
            // O Eco chega pelo item.
            core.applyComponentsFromItemStack(withEco(Long.MAX_VALUE));

            helper.assertValueEqual(core.eco().value(), Long.MAX_VALUE, "Eco do item");
            helper.assertValueEqual(core.generationPerTick(), Long.MAX_VALUE, "geração saturada");
            helper.assertValueEqual(core.capacity(), Long.MAX_VALUE, "buffer saturado");

            // No máximo, não queima mais.
            helper.assertValueEqual(core.eco().burn(cracked(tuned(RouterTier.ULTIMATE, 1)), false), 0,
                    "queimou com o Eco no máximo");
            helper.assertValueEqual(core.eco().value(), Long.MAX_VALUE, "o Eco passou do máximo");
        });
    }

    private static ItemStack withEco(final long eco) {
        final ItemStack stack = new ItemStack(ModItems.RESONANCE_CORE.get());
        stack.set(ModDataComponents.RESONATOR_ECO.get(), eco);
        return stack;
    }

    /**
     * O Eco acompanha o núcleo: no NBT do bloco, no item que cai ao quebrar, e de volta ao mundo ao ser
     * colocado.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void quebrarEColocarPreservaOEco(final GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            core.eco().burn(cracked(tuned(RouterTier.ULTIMATE, 7)), false);

            // O Eco vai ao NBT do bloco sob a chave "eco".
            final CompoundTag tag = core.saveWithoutMetadata(helper.getLevel().registryAccess());
            helper.assertValueEqual(tag.getLong("eco"), 7L, "chave eco no NBT");

            // O item que cai ao quebrar carrega o Eco como componente.
            final List<ItemStack> drops = Block.getDrops(core.getBlockState(), helper.getLevel(),
                    core.getBlockPos(), core);
            final ItemStack item = drops.stream()
                    .filter(stack -> stack.is(ModItems.RESONANCE_CORE.get()))
                    .findFirst().orElse(ItemStack.EMPTY);
            helper.assertValueEqual(item.get(ModDataComponents.RESONATOR_ECO.get()), 7L, "Eco no item quebrado");

            // E ao ser colocado de volta, lê o item.
            final BlockPos loose = new BlockPos(0, 1, 0);
            final BlockState state = ModBlocks.RESONANCE_CORE.get().defaultBlockState()
                    .setValue(RouterBlock.TIER, RouterTier.ULTIMATE);
            helper.setBlock(loose, state);
            final ResonanceCoreBlockEntity placed = ResonatorTestSupport.core(helper, loose);
            helper.assertTrue(placed != null, "o Núcleo colocado sem block entity");
            // This stands in for placing the block from the dropped item, which copies its
            // components into the new entity.
            placed.applyComponentsFromItemStack(item);
            helper.assertValueEqual(placed.eco().value(), 7L, "Eco de volta ao colocar");

            // Um núcleo novo lê o Eco do NBT.
            final ResonanceCoreBlockEntity reloaded = new ResonanceCoreBlockEntity(helper.absolutePos(loose),
                    state);
            reloaded.loadWithComponents(tag, helper.getLevel().registryAccess());
            helper.assertValueEqual(reloaded.eco().value(), 7L, "Eco lido do NBT");

            // Ao ir ao item como componente, o Eco sai do NBT próprio.
            final CompoundTag custom = placed.saveCustomOnly(helper.getLevel().registryAccess());
            // Keys covered by item components are stripped from the custom tag; if "eco" stayed,
            // the dropped item would carry the Eco both as a component and in block NBT.
            placed.removeComponentsFromTag(custom);
            helper.assertTrue(!custom.contains("eco"), "o Eco foi duas vezes ao item");
        });
    }

    /** A Porta simulada não queima; a de verdade queima, e o cristal errado fica de fora. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void portaEntregaAoEco(final GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            // The Crystal Port exposes the core's own slots, so its slot count matches the core
            // inventory.
            final IItemHandler items = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                    helper.absolutePos(CRYSTAL_PORT), Direction.WEST);
            helper.assertTrue(items != null, "a Porta de Cristais sem capability");

            final int eco = CoreInventory.ecoSlot(core.tier());
            helper.assertValueEqual(items.getSlots(), core.chambers() + 2, "câmaras, catalisador e Eco");
            // A simulated insert reports the whole stack as accepted but must burn nothing; the
            // Eco check below depends on that.
            helper.assertValueEqual(
                    items.insertItem(eco, cracked(tuned(RouterTier.ULTIMATE, 3)), true).getCount(), 0,
                    "simulado: o Eco aceita a pilha");
            helper.assertValueEqual(core.eco().value(), 0L, "a simulação queimou");

            // Inserir de verdade pela Porta queima a pilha no Eco.
            final ItemStack sobra = ItemHandlerHelper.insertItem(items,
                    cracked(tuned(RouterTier.ULTIMATE, 3)), false);
            helper.assertTrue(sobra.isEmpty(), "a Porta não entregou ao Eco");
            helper.assertValueEqual(core.eco().value(), 3L, "Eco pela Porta");
            for (int i = 0; i < core.chambers(); i++) {
                helper.assertTrue(core.crystals().get(i).isEmpty(), "o rachado entrou numa câmara");
            }
            // O slot do Eco fica sempre vazio e nada sai dele.
            helper.assertTrue(items.getStackInSlot(eco).isEmpty(), "o slot do Eco mostra um cristal");
            helper.assertTrue(items.extractItem(eco, 1, false).isEmpty(),
                    "saiu algo do Eco");
            // Afinado rachado de outro tier não vale.
            helper.assertTrue(!items.isItemValid(eco, cracked(tuned(RouterTier.UNOBTAINIUM, 1))),
                    "o Eco aceita o Afinado de outro tier");
        });
    }

    /**
     * Fora do Ultimate não há slot do Eco: nem o núcleo, nem a Porta, nem o menu aceitam o rachado, e um
     * Eco vindo do item não muda a geração.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void naoUltimateRecusa(final GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core -> {
            // Outside Ultimate, ecoSlot returns -1 and the inventory has only the chambers plus
            // the catalyst.
            helper.assertValueEqual(CoreInventory.ecoSlot(core.tier()), -1, "slot do Eco fora do Ultimate");
            helper.assertValueEqual(core.inventory().getContainerSize(), core.chambers() + 1,
                    "sem o slot do Eco");
            final ItemStack fuel = cracked(tuned(RouterTier.ULTIMATE, 1));
            helper.assertValueEqual(core.eco().burn(fuel, false), 0, "o Esmeralda queimou");

            // A Porta não tem o slot do Eco.
            final IItemHandler items = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                    helper.absolutePos(CRYSTAL_PORT), Direction.WEST);
            helper.assertValueEqual(items.getSlots(), core.chambers() + 1, "a Porta com o slot do Eco");
            // A remainder of 1 means the Port accepted nothing, because no slot takes the cracked
            // crystal outside Ultimate.
            helper.assertValueEqual(ItemHandlerHelper.insertItem(items, fuel.copy(), false).getCount(), 1,
                    "a Porta aceitou o rachado");

            final ServerPlayer player = ResonatorTestSupport.survivor(helper);
            final ResonatorMenu menu = new ResonatorMenu(CONTAINER_ID, player.getInventory(), core);
            helper.assertValueEqual(menu.ecoSlot(), -1, "o menu com o slot do Eco");
            helper.assertValueEqual(menu.inventoryStart(), core.chambers() + 1, "início do inventário");

            // O Eco do item fica guardado, mas não muda a geração.
            final long base = generating(helper, core);
            // The Eco from the item is stored even on Emerald, but generation ignores it, so the
            // base value must stay the same.
            core.applyComponentsFromItemStack(withEco(10L));
            helper.assertValueEqual(core.generationPerTick(), base, "o Eco valeu fora do Ultimate");
            helper.assertValueEqual(core.eco().value(), 10L, "o Eco do item");
        });
    }
}
