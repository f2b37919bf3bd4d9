package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.menu.CompactingPanel;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.CompactingRulePayload;
import io.github.sylelor.wirelessautomate.packet.CompactingStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.ItemStorageHandler;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageWatch;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChainGraph;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChain;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChains;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A compactação do Baú: como o item entra, pelo funil, pelo roteador e pela mesa, até
 * onde pode ir, a troca com o filtro, a descer na hora, e o índice das cadeias.
 *
 * <p><b>Compactar</b> é a entrada pôr os lingotes do item no bloco do item, e
 * <b>descompactar</b> é o bloco voltar a ser lingote quando a mesa pede mais do
 * que há.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ChestCompactingGameTests {

    private static final BlockPos A = new BlockPos(0, 1, 0);
    /**
     * B is two blocks off A on both axes, so the two machines and the routers above them are not
     * adjacent.
     */
    private static final BlockPos B = new BlockPos(2, 1, 2);

    /**
     * DEFAULT with the mode set to COMPRESS. In these tests it packs iron ingots into blocks,
     * while DEFAULT alone leaves them as they are.
     */
    private static final CompactingRules COMPRESS =
            CompactingRules.DEFAULT.withMode(CompactingMode.COMPRESS);

    static StorageChestBlockEntity chest(GameTestHelper helper, BlockPos pos,
                                         RouterTier tier) {
        helper.setBlock(pos, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
                .setValue(RouterBlock.TIER, tier));
        return (StorageChestBlockEntity) helper.getBlockEntity(pos);
    }

    /** Bota o upgrade de compactação, com as regras, no primeiro slot do Baú. */
    static void putUpgrade(StorageChestBlockEntity chest, CompactingRules rules) {
        ItemStack stack = new ItemStack(ModItems.COMPACTING_UPGRADE.get());
        // The rules go on the item as a data component before it is placed in slot 0; rulesOf
        // reads them back from there.
        stack.set(ModDataComponents.COMPACTING_RULES.get(), rules);
        chest.upgrades().setUpgrade(0, stack);
    }

    /** A cadeia de um item no índice do servidor. */
    private static CompactingChain chainOf(Item item) {
        // Returns null for an item with no chain; callers here pass only items that have one.
        return CompactingChains.get().chainOf(item);
    }

    /** Quanto de um item o Baú guarda. */
    static long count(StorageChestBlockEntity chest, Item item) {
        return chest.storage().count(new ItemStack(item));
    }

    private static void assertCounts(GameTestHelper helper, StorageChestBlockEntity chest,
                                     long blocks, long ingots) {
        helper.assertValueEqual(count(chest, Items.IRON_BLOCK), blocks, "blocos de ferro");
        helper.assertValueEqual(count(chest, Items.IRON_INGOT), ingots,
                "lingotes de ferro");
    }

    private static UUID newNetwork(GameTestHelper helper, String name) {
        return NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), name).id();
    }

    /** Um roteador Elite em cima da máquina, com a porta de itens virada para ela. */
    private static RouterBlockEntity router(GameTestHelper helper, BlockPos machine,
                                            UUID network, PortMode mode) {
        // The router sits right above the machine, and both its facing and its item port mode use
        // Direction.UP.
        BlockPos routerPos = machine.above();
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ELITE));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        router.setNetworkId(network);
        router.setNetworkId(ResourceType.ITEM, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
        return router;
    }

    /** Um baú vanilla com os lingotes em pilhas de até 64. */
    private static ChestBlockEntity vanillaWithIngots(GameTestHelper helper, BlockPos pos,
                                                      int ingots) {
        helper.setBlock(pos, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(pos);
        // Fills from slot 0 in stacks of 64; for example, 90 ingots go in as 64 + 26. Callers keep
        // the total within the 27 slots of a single chest, which is 1728 ingots.
        int left = ingots;
        int slot = 0;
        while (left > 0) {
            int stack = Math.min(64, left);
            chest.setItem(slot, new ItemStack(Items.IRON_INGOT, stack));
            left -= stack;
            slot++;
        }
        return chest;
    }

    /**
     * Adds up iron ingots across every slot, so how they were split into stacks does not matter.
     */
    private static int vanillaIngots(ChestBlockEntity chest) {
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(Items.IRON_INGOT)) {
                total += chest.getItem(i).getCount();
            }
        }
        return total;
    }

    /**
     * assertTrue throws while a router is not yet registered, so thenWaitUntil retries each tick
     * until all of them are.
     */
    private static void waitRegistered(GameTestHelper helper, RouterBlockEntity... routers) {
        for (RouterBlockEntity router : routers) {
            helper.assertTrue(NetworkManager.get().contains(router),
                    "roteador não registrado");
        }
    }

    // ==================== o índice do servidor: achar a cadeia ====================

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void indiceAchaPepitaLingoteBloco(GameTestHelper helper) {
        // Nugget at level 0, ingot at 1, block at 2. The factors at index 1 and 2 are both 9, as 9
        // nuggets make an ingot and 9 ingots make a block.
        CompactingChain chain = CompactingChains.get().chainOf(Items.IRON_INGOT);
        helper.assertTrue(chain != null, "o lingote de ferro tem cadeia");
        helper.assertTrue(chain.levelOf(Items.IRON_NUGGET) == 0, "pepita na base");
        helper.assertTrue(chain.levelOf(Items.IRON_INGOT) == 1, "lingote no nível 1");
        helper.assertTrue(chain.levelOf(Items.IRON_BLOCK) == 2, "bloco no nível 2");
        helper.assertTrue(chain.factors()[1] == 9 && chain.factors()[2] == 9,
                "fatores 9");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void indiceAchaCruEBlocoCru(GameTestHelper helper) {
        // Raw iron and its block form their own chain. The ingot is not in it (levelOf < 0), since
        // raw iron becomes an ingot only by smelting.
        CompactingChain chain = CompactingChains.get().chainOf(Items.RAW_IRON);
        helper.assertTrue(chain != null && chain.levelOf(Items.RAW_IRON_BLOCK) == 1,
                "cru e bloco cru");
        helper.assertTrue(chain.levelOf(Items.IRON_INGOT) < 0,
                "cru não vira lingote (fundir fica de fora)");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void indiceIgnoraOQueNaoVolta(GameTestHelper helper) {
        // These blocks are crafted from parts but cannot be crafted back, so the index gives them
        // no chain.
        helper.assertTrue(CompactingChains.get().chainOf(Items.WHITE_WOOL) == null,
                "lã não volta");
        helper.assertTrue(CompactingChains.get().chainOf(Items.SANDSTONE) == null,
                "arenito não volta");
        helper.assertTrue(CompactingChains.get().chainOf(Items.SNOW_BLOCK) == null,
                "neve não volta");
        helper.succeed();
    }

    // ==================== a compactação: o item que entra vira bloco ====================

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void compactaNaEntradaPeloHandler(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        putUpgrade(chest, COMPRESS);
        // The handler is the hopper's way in; every insert in these tests goes into its last slot.
        ItemStorageHandler handler = chest.handler();

        // 100 lingotes em duas pilhas, pelo caminho do funil.
        helper.assertTrue(handler.insertItem(handler.getSlots() - 1,
                        new ItemStack(Items.IRON_INGOT, 64), false).isEmpty(),
                "primeira pilha");
        // insertItem returns what was not accepted, so an empty stack means all 36 went in.
        helper.assertTrue(handler.insertItem(handler.getSlots() - 1,
                        new ItemStack(Items.IRON_INGOT, 36), false).isEmpty(),
                "o resto");

        // 100 ingots become 11 blocks (99 ingots) plus 1 ingot too few for another block.
        helper.startSequence()
                .thenWaitUntil(() -> assertCounts(helper, chest, 11L, 1L))
                .thenSucceed();
    }

    /**
     * Da origem ao estoque, pelo roteador de verdade: os lingotes saem do baú
     * vanilla e entram no Baú já convertidos em blocos.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void compactaNaEntradaPeloRoteador(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-compactacao-roteador");

        // 90 ingots go into the source as 64 + 26. All must leave it and arrive as exactly 10
        // blocks.
        ChestBlockEntity source = vanillaWithIngots(helper, A, 90);
        StorageChestBlockEntity chest = chest(helper, B, RouterTier.ELITE);
        putUpgrade(chest, COMPRESS);

        RouterBlockEntity from = router(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity to = router(helper, B, network, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, from, to))
                .thenWaitUntil(() -> {
                    helper.assertValueEqual(vanillaIngots(source), 0,
                            "a origem esvaziou");
                    assertCounts(helper, chest, 10L, 0L); // 90 = 10 blocos, 0 sobra
                })
                .thenSucceed();
    }

    /** O alvo específico do item vence o alvo global. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void alvoEspecificoVenceOGlobal(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);

        // O alvo global é o bloco; o do ferro é o lingote.
        putUpgrade(chest, COMPRESS.withTarget(chainOf(Items.IRON_INGOT),
                Items.IRON_INGOT));
        // The two blocks go straight into storage. Iron's own ingot target beats the global block
        // target, so they end as 2 × 9 = 18 ingots.
        chest.storage().insert(new ItemStack(Items.IRON_BLOCK), 2L, false);

        // Os blocos entram direto no armazenamento e descem a 18 lingotes.
        helper.startSequence()
                .thenWaitUntil(() -> assertCounts(helper, chest, 0L, 18L))
                .thenSucceed();
    }

    /** A descompactação para antes de estourar a capacidade do Baú. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void descompactarParaNaCapacidade(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.BASIC);
        long cap = chest.capacity();
        // The test needs more than the 30 units left free below.
        helper.assertTrue(cap > 30, "o Baú Básico tem capacidade");
        // Lotar o Baú com uma tranqueira que não vai a blocos, e 4 blocos de ferro.
        // Os 4 blocos são 36 lingotes a mais.
        chest.storage().insert(new ItemStack(Items.COBBLESTONE), cap - 30, false);
        // The chest now holds cap - 26 units and has 26 free. Each block unpacked adds 8 units
        // net, since 9 ingots replace 1 block. Three blocks fit and bring the total to cap - 2; a
        // fourth would reach cap + 6. So the wait expects 1 block and 27 ingots.
        chest.storage().insert(new ItemStack(Items.IRON_BLOCK), 4L, false);

        putUpgrade(chest, CompactingRules.DEFAULT.withTarget(chainOf(Items.IRON_INGOT),
                Items.IRON_INGOT));

        helper.startSequence()
                .thenWaitUntil(() -> assertCounts(helper, chest, 1L, 27L))
                .thenExecute(() -> helper.assertTrue(chest.storage().total() <= cap,
                        "dentro da capacidade"))
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void semUpgradeNaoMexe(GameTestHelper helper) {
        // With no upgrade, the 100 ingots must stay as they are after two idle ticks.
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 100L, false);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> assertCounts(helper, chest, 0L, 100L))
                .thenSucceed();
    }

    /** O upgrade posto sem regra recebe as regras padrão, e elas não compactam. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void upgradeNovoNaoMexe(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        // An upgrade item with no COMPACTING_RULES component. The chest must fill in DEFAULT
        // rules, which do not pack the ingots.
        chest.upgrades().setUpgrade(0,
                new ItemStack(ModItems.COMPACTING_UPGRADE.get())); // só o item, sem regra
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 100L, false);

        helper.startSequence()
                .thenIdle(3)
                .thenExecute(() -> {
                    helper.assertTrue(chest.compacting().rules() != null,
                            "as regras padrão aplicadas");
                    assertCounts(helper, chest, 0L, 100L);
                })
                .thenSucceed();
    }

    /** O limite do filtro conta a cadeia em <b>unidades básicas</b>, não em formas. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void limiteDoFiltroContaACadeia(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        // A whitelist that caps the iron ingot at 100. Both the storage's insert and the handler's
        // insert must honour it.
        chest.setFilter(new Filter(Filter.ListMode.WHITELIST, false, java.util.List.of(
                new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 100L))));
        putUpgrade(chest, COMPRESS);

        ItemStorageHandler handler = chest.handler();
        helper.assertTrue(handler.insertItem(handler.getSlots() - 1,
                        new ItemStack(Items.IRON_INGOT, 64), false).isEmpty(),
                "primeira pilha");
        helper.assertTrue(handler.insertItem(handler.getSlots() - 1,
                        new ItemStack(Items.IRON_INGOT, 36), false).isEmpty(),
                "até o limite");

        // 100 ingots pack into 11 blocks (99 ingots) and 1 loose ingot. The limit of 100 is met
        // because the chain is counted in ingots (11 × 9 + 1 = 100), not as 12 items.
        helper.startSequence()
                .thenWaitUntil(() -> assertCounts(helper, chest, 11L, 1L))
                .thenExecute(() -> {
                    helper.assertValueEqual(chest.storage().stockCount(
                                    new ItemStack(Items.IRON_INGOT), false), 100L,
                            "a cadeia vale 100 lingotes");
                    // Mais um lingote é recusado.
                    helper.assertValueEqual(chest.storage().insert(
                            new ItemStack(Items.IRON_INGOT), 1L, true), 0L,
                            "o 101º é recusado");
                    // A entrada pelo handler, a do funil, tem o mesmo portão.
                    helper.assertValueEqual(handler.insertItem(handler.getSlots() - 1,
                            new ItemStack(Items.IRON_INGOT), true).getCount(), 1,
                            "o funil também é recusado");
                })
                .thenSucceed();
    }

    /** O mesmo limite no roteador: ele para e deixa o resto no baú de origem. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void limiteDoRoteadorContaACadeia(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-compactacao-estoque");
        ChestBlockEntity source = vanillaWithIngots(helper, A, 200);
        StorageChestBlockEntity chest = chest(helper, B, RouterTier.ELITE);
        putUpgrade(chest, COMPRESS);

        RouterBlockEntity from = router(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity to = router(helper, B, network, PortMode.INSERT);
        to.setFilter(ResourceType.ITEM, Direction.UP,
                new Filter(Filter.ListMode.WHITELIST, false, java.util.List.of(
                        new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT),
                                100L))));

        ItemStack ingot = new ItemStack(Items.IRON_INGOT);
        // The router moves ingots until the chest's iron chain is worth 100 ingots, then stops.
        // That leaves 100 of the 200 in the source.
        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, from, to))
                .thenWaitUntil(() -> helper.assertValueEqual(
                        chest.storage().stockCount(ingot, false), 100L,
                        "estoque no Baú"))
                // Janela em que ele poderia tentar andar pra frente, e não anda.
                .thenIdle(20)
                .thenExecute(() -> {
                    helper.assertValueEqual(chest.storage().stockCount(ingot, false),
                            100L, "parou no estoque");
                    helper.assertValueEqual(vanillaIngots(source), 100,
                            "o resto na origem");
                    assertCounts(helper, chest, 11L, 1L);
                })
                .thenSucceed();
    }

    /** A mesa pede 3: o bloco desce na hora. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void descerNaHoraParaAMesa(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        putUpgrade(chest, COMPRESS);
        chest.storage().insert(new ItemStack(Items.IRON_BLOCK), 2L, false);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // Two blocks and no loose ingots, so asking for 3 ingots unpacks one whole
                    // block. unpackFor takes nothing out, which leaves 1 block and 9 ingots.
                    helper.assertTrue(chest.compacting().unpackFor(
                            new ItemStack(Items.IRON_INGOT), 3L), "desceu");
                    assertCounts(helper, chest, 1L, 9L); // 1 bloco e 9 lingotes
                })
                // Alguns ticks depois, a compactação não desfez a descida.
                .thenIdle(3)
                .thenExecute(() -> assertCounts(helper, chest, 1L, 9L))
                .thenSucceed();
    }

    /** Item com componente não converte: com nome, o bloco seria outro item para o jogador. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void itemComComponenteNaoCompacta(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        putUpgrade(chest, COMPRESS);

        // The custom name adds a component to the stack. A block made from these would lose the
        // name, so the 9 stay ingots.
        ItemStack named = new ItemStack(Items.IRON_INGOT);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("lingote com nome"));
        chest.storage().insert(named, 9L, false);

        helper.startSequence()
                .thenIdle(3)
                .thenExecute(() -> {
                    helper.assertValueEqual(chest.storage().count(named), 9L,
                            "os lingotes com nome");
                    helper.assertValueEqual(count(chest, Items.IRON_BLOCK), 0L,
                            "nenhum bloco");
                })
                .thenSucceed();
    }

    /**
     * A conversão não respeita o filtro: o filtro barra a entrada, não a conversão
     * que o Baú faz com as próprias unidades.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void conversaoIgnoraOFiltro(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        // Lingote com limite 0, e um bloco só.
        chest.setFilter(new Filter(Filter.ListMode.WHITELIST, false, java.util.List.of(
                new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 0L),
                new FilterEntry.ItemEntry(new ItemStack(Items.IRON_BLOCK), 1L))));
        putUpgrade(chest, COMPRESS);

        // A entrada direta segue a regra do filtro: o 2º bloco é recusado.
        helper.assertValueEqual(chest.storage().insert(new ItemStack(Items.IRON_BLOCK),
                1L, false), 1L, "o primeiro bloco");
        // insert returns the amount accepted. In simulation the block limit of 1 is already used,
        // so it returns 0.
        helper.assertValueEqual(chest.storage().insert(new ItemStack(Items.IRON_BLOCK),
                1L, true), 0L, "o filtro recusa outro bloco");

        // E a compactação entra mesmo assim: é o Baú convertendo as próprias unidades.
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 9L, false);
        // The 9 ingots pack into a second block even though the filter allows 0 ingots and 1
        // block, ending at 2 blocks and 0 ingots.
        helper.startSequence()
                .thenWaitUntil(() -> assertCounts(helper, chest, 2L, 0L))
                .thenSucceed();
    }

    /** A conversão é do Baú consigo mesmo: não conta no vigia. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void conversaoNaoContaNoVigia(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        // The watch starts before the upgrade and the insert, so it sees the ingots arrive and
        // would see any block the conversion produced.
        StorageWatch watch = chest.startWatch();
        watch.watchItem(Items.IRON_BLOCK);
        watch.watchItem(Items.IRON_INGOT);
        putUpgrade(chest, COMPRESS);

        // 9 ingots make exactly one block with none left over.
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 9L, false);
        helper.startSequence()
                .thenWaitUntil(() -> assertCounts(helper, chest, 1L, 0L))
                .thenExecute(() -> {
                    // O lingote entrou; o bloco saiu da conversão, e não "entrou".
                    helper.assertValueEqual(watch.totalIn(), 9L, "entraram 9");
                    helper.assertValueEqual(watch.totalOut(), 0L, "nada saiu");
                    helper.assertValueEqual(watch.itemIn(Items.IRON_INGOT), 9L,
                            "os 9 lingotes");
                    helper.assertValueEqual(watch.itemIn(Items.IRON_BLOCK), 0L,
                            "o bloco da conversão não conta");
                })
                .thenSucceed();
    }

    /**
     * O que entrou logo antes da recarga do índice é convertido na geração nova, e o
     * que tem alvo próprio fica como está.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void recargaDoIndiceConverteAsSujasNaGeracaoNova(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        // Gold goes in before the upgrade. Its chain's own target is the ingot, so it must stay as
        // 9 ingots through the rebuild.
        chest.storage().insert(new ItemStack(Items.GOLD_INGOT), 9L, false);
        // O ouro com alvo próprio no lingote.
        putUpgrade(chest, COMPRESS.withTarget(chainOf(Items.GOLD_INGOT), Items.GOLD_INGOT));

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // The iron goes in and the index is rebuilt in the same tick. The chain was
                    // marked under the old generation, and it must still convert under the new
                    // one.
                    int before = CompactingChains.get().generation();
                    chest.storage().insert(new ItemStack(Items.IRON_INGOT), 9L, false);
                    CompactingChains.rebuild(helper.getLevel().getServer());
                    helper.assertTrue(CompactingChains.get().generation() != before,
                            "geração nova");
                })
                .thenWaitUntil(() -> assertCounts(helper, chest, 1L, 0L))
                .thenExecute(() -> {
                    // O ouro não entrou na conta de ferro nem virou bloco algum.
                    helper.assertValueEqual(count(chest, Items.GOLD_INGOT), 9L,
                            "o ouro intacto");
                    helper.assertValueEqual(count(chest, Items.GOLD_BLOCK), 0L,
                            "nenhum bloco de ouro");
                })
                .thenSucceed();
    }

    /**
     * O par cuja verificação lança, uma exceção ou um {@code LinkageError}, é pulado,
     * e o resto monta a cadeia inteira.
     */
    @GameTest(template = "empty")
    public static void parQueLancaEPuladoEORestoMonta(GameTestHelper helper) {
        // A montagem do teste não pode trocar o índice do servidor.
        CompactingChains current = CompactingChains.get();
        // The pairs go into a fresh graph, and assemble is called instead of rebuild, so get()
        // must still return the index saved in current.
        ChainGraph<Item> graph = CompactingChains.newGraph();
        // The verifier below throws for the gold and copper pairs. Only iron's nugget to ingot to
        // block survives, giving a chain of 3 forms.
        java.util.List<CompactingChains.Pair> pairs = java.util.List.of(
                new CompactingChains.Pair(Items.IRON_NUGGET, Items.IRON_INGOT, 9),
                new CompactingChains.Pair(Items.GOLD_NUGGET, Items.GOLD_INGOT, 9),
                new CompactingChains.Pair(Items.IRON_INGOT, Items.IRON_BLOCK, 9),
                new CompactingChains.Pair(Items.COPPER_INGOT, Items.COPPER_BLOCK, 9));
        // NoClassDefFoundError is a LinkageError, not an Exception. linkPairs skips a pair on
        // either kind of throw, which is why skipped is 2.
        int skipped = CompactingChains.linkPairs(pairs, p -> {
            if (p.small() == Items.GOLD_NUGGET) {
                throw new IllegalStateException("receita quebrada do teste");
            }
            if (p.small() == Items.COPPER_INGOT) {
                throw new NoClassDefFoundError("classe sumida do teste");
            }
            return true;
        }, graph);
        helper.assertValueEqual(skipped, 2, "pares pulados");

        CompactingChains built = CompactingChains.assemble(graph);
        helper.assertTrue(built.chainOf(Items.GOLD_NUGGET) == null,
                "o par que lançou entrou");
        helper.assertTrue(built.chainOf(Items.COPPER_BLOCK) == null,
                "o par do LinkageError entrou");
        CompactingChain iron = built.chainOf(Items.IRON_INGOT);
        helper.assertTrue(iron != null && iron.forms().length == 3,
                "a cadeia do ferro não montou inteira");
        helper.assertTrue(CompactingChains.get() == current,
                "o índice do servidor foi trocado");
        helper.succeed();
    }

    /**
     * Uma cadeia de mais de dezesseis formas fica fora do índice; a de dezesseis
     * entra e atravessa o codec do estado.
     */
    @GameTest(template = "empty")
    public static void cadeiaAcimaDoTetoDeFormasFicaDeFora(GameTestHelper helper) {
        // Duas cadeias de itens reais que não têm cadeia nenhuma. A maior passa do
        // teto (17 formas) e a outra chega nele exatamente (16).
        java.util.List<Item> items = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .stream().filter(
                        item -> item != Items.AIR
                                && CompactingChains.get().chainOf(item) == null)
                .limit(33).toList();
        // 17 items linked by 16 steps make one chain of 17 forms, one over the cap; the other 16
        // items make a chain of exactly 16. Only items with no chain yet are taken, and links join
        // neighbours within one list only, so the two chains stay apart and don't merge with real
        // ones.
        java.util.List<Item> longer = items.subList(0, 17);
        java.util.List<Item> exact = items.subList(17, items.size());
        ChainGraph<Item> graph = CompactingChains.newGraph();
        for (java.util.List<Item> chain : java.util.List.of(longer, exact)) {
            for (int i = 0; i + 1 < chain.size(); i++) {
                // Each step uses a factor of 9, like the real iron chain.
                graph.link(chain.get(i), chain.get(i + 1), 9);
            }
        }
        CompactingChains built = CompactingChains.assemble(graph);
        helper.assertTrue(built.chainOf(longer.get(0)) == null,
                "a cadeia acima do teto entrou");
        CompactingChain kept = built.chainOf(exact.get(0));
        helper.assertTrue(kept != null && kept.forms().length == 16,
                "a cadeia do teto ficou de fora");

        // A cadeia do teto passa pelo codec do estado.
        RegistryFriendlyByteBuf buf =
                new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        // The row carries all 16 forms of the kept chain, so the codec is tested at the cap.
        CompactingStatePayload state = new CompactingStatePayload(5, CompactingMode.COMPRESS,
                java.util.List.of(
                        new CompactingStatePayload.Row(java.util.List.of(kept.forms()), 0,
                                false)));
        CompactingStatePayload.STREAM_CODEC.encode(buf, state);
        helper.assertValueEqual(CompactingStatePayload.STREAM_CODEC.decode(buf), state,
                "o estado depois do codec");
        helper.succeed();
    }

    // ==================== a mesa: regras, estado e alcance ====================

    static net.minecraft.server.level.ServerPlayer playerAt(GameTestHelper helper,
                                                            StorageChestBlockEntity chest) {
        net.minecraft.server.level.ServerPlayer player = TestPlayers.inLevel(helper);
        // Stands the player on the block above the chest, in reach of it. payloadInvalidoEIgnorado
        // later moves the player 200 up to go out of reach.
        player.moveTo(net.minecraft.world.phys.Vec3.atCenterOf(chest.getBlockPos().above()));
        player.getInventory().clearContent();
        return player;
    }

    static StorageListMenu<ItemStack> open(net.minecraft.server.level.ServerPlayer player,
                                           StorageChestBlockEntity chest, int containerId) {
        // Setting containerMenu makes this menu the one handle checks the payload's container id
        // against.
        StorageListMenu<ItemStack> menu =
                new StorageListMenu<>(containerId, player.getInventory(), chest);
        player.containerMenu = menu;
        return menu;
    }

    static CompactingRules rulesOf(StorageChestBlockEntity chest) {
        // Reads back from upgrade slot 0. A stack without the component counts as DEFAULT.
        return chest.upgrades().upgrade(0)
                .getOrDefault(ModDataComponents.COMPACTING_RULES.get(),
                        CompactingRules.DEFAULT);
    }

    /** O alvo e o modo entram pelo payload do painel. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void regraPeloPayloadMudaOAlvo(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        putUpgrade(chest, CompactingRules.DEFAULT);
        // O ouro fica sem alvo próprio, para ver que a regra é por cadeia.
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 9L, false);
        chest.storage().insert(new ItemStack(Items.GOLD_INGOT), 9L, false);
        net.minecraft.server.level.ServerPlayer player = playerAt(helper, chest);
        open(player, chest, 77);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // DEFAULT rules leave the 9 ingots alone. The payload then gives iron's chain
                    // its own block target while gold keeps none.
                    assertCounts(helper, chest, 0L, 9L);
                    // Container id 77 must match the open menu; the same payload with 79 is
                    // refused in payloadInvalidoEIgnorado.
                    helper.assertTrue(CompactingPanel.handle(player,
                                    CompactingRulePayload.target(77,
                                            CompactingRulePayload.Kind.TARGET,
                                            Items.IRON_BLOCK)),
                            "alvo aceito");
                    helper.assertTrue(rulesOf(chest).hasOwn(chainOf(Items.IRON_INGOT)),
                            "a regra própria no slot");
                })
                .thenWaitUntil(() -> assertCounts(helper, chest, 1L, 0L))
                .thenExecute(() -> {
                    // Os 9 lingotes do ouro ficam: a compactação é por cadeia.
                    helper.assertValueEqual(count(chest, Items.GOLD_INGOT), 9L,
                            "o ouro intacto");
                    // O modo também entra pelo payload.
                    helper.assertTrue(CompactingPanel.handle(player,
                            CompactingRulePayload.mode(77,
                                    CompactingMode.COMPRESS.ordinal())), "modo aceito");
                })
                .thenWaitUntil(() -> helper.assertValueEqual(
                        count(chest, Items.GOLD_BLOCK), 1L, "o ouro compactado"))
                .thenExecute(() -> {
                    helper.assertTrue(CompactingPanel.handle(player,
                                    CompactingRulePayload.target(77,
                                            CompactingRulePayload.Kind.CLEAR,
                                            // Qualquer forma da cadeia serve para limpar.
                                            Items.IRON_NUGGET)),
                            "limpar aceito por qualquer forma");
                    helper.assertTrue(!rulesOf(chest).hasOwn(chainOf(Items.IRON_INGOT)),
                            "sem alvo próprio");
                })
                .thenSucceed();
    }

    /** O payload malformado não destrava estado nenhum. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void payloadInvalidoEIgnorado(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        StorageChestBlockEntity other = chest(helper, new BlockPos(6, 1, 6), RouterTier.ELITE);
        putUpgrade(chest, COMPRESS);
        CompactingRules before = rulesOf(chest);
        net.minecraft.server.level.ServerPlayer player = playerAt(helper, chest);
        open(player, chest, 78);

        // Payloads que não podem mudar nada.
        helper.assertTrue(!CompactingPanel.handle(player,
                        CompactingRulePayload.target(78, CompactingRulePayload.Kind.TARGET,
                                Items.STONE)), "item fora de qualquer cadeia");
        helper.assertTrue(!CompactingPanel.handle(player,
                        CompactingRulePayload.target(78, CompactingRulePayload.Kind.CLEAR,
                                Items.STONE)), "limpar fora de qualquer cadeia");
        helper.assertTrue(!CompactingPanel.handle(player,
                        CompactingRulePayload.of(78, CompactingRulePayload.Kind.TARGET)),
                "alvo sem item");
        // The mode travels as the enum ordinal; 99 and -1 fall outside it.
        helper.assertTrue(!CompactingPanel.handle(player, CompactingRulePayload.mode(78, 99)),
                "modo acima do enum");
        helper.assertTrue(!CompactingPanel.handle(player, CompactingRulePayload.mode(78, -1)),
                "modo negativo");
        helper.assertTrue(!CompactingPanel.handle(player,
                        CompactingRulePayload.target(79, CompactingRulePayload.Kind.TARGET,
                                Items.IRON_BLOCK)), "outro containerId");
        // With no player, handle returns false instead of acting.
        helper.assertTrue(!CompactingPanel.handle(null,
                        CompactingRulePayload.of(78, CompactingRulePayload.Kind.WATCH)),
                "sem jogador");
        // Every refused payload above must leave the rules equal to the snapshot taken before
        // them.
        helper.assertValueEqual(rulesOf(chest), before, "as regras de antes");

        // Outro Baú, sem o upgrade.
        net.minecraft.server.level.ServerPlayer visitor = playerAt(helper, other);
        open(visitor, other, 80);
        // The visitor has the other chest open with the matching id 80. It is refused only because
        // that chest has no upgrade.
        helper.assertTrue(!CompactingPanel.handle(visitor,
                        CompactingRulePayload.target(80, CompactingRulePayload.Kind.TARGET,
                                Items.IRON_BLOCK)), "Baú sem o upgrade");

        helper.assertValueEqual(rulesOf(chest), before, "o primeiro Baú intacto");
        // E fora do alcance, até um payload perfeito não encosta no estado.
        player.moveTo(net.minecraft.world.phys.Vec3.atCenterOf(chest.getBlockPos().above(200)));
        // 200 blocks above the chest, the same payload that is accepted in range must be refused.
        helper.assertTrue(!CompactingPanel.handle(player,
                CompactingRulePayload.target(78, CompactingRulePayload.Kind.TARGET,
                        Items.IRON_BLOCK)), "fora de alcance");
        helper.assertValueEqual(rulesOf(chest), before, "as regras depois do alcance");
        helper.succeed();
    }

    /**
     * Uma lista já acima do teto (257 alvos perdidos e o bloco de ferro) ainda pode
     * encolher: limpar o ferro passa e tira uma entrada.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void listaAcimaDoTetoAindaEncolhe(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        java.util.Set<net.minecraft.resources.ResourceLocation> over = alvosDeModSumido(257);
        over.add(net.minecraft.resources.ResourceLocation.withDefaultNamespace("iron_block"));
        putUpgrade(chest, new CompactingRules(CompactingMode.OFF, java.util.Set.copyOf(over)));
        net.minecraft.server.level.ServerPlayer player = playerAt(helper, chest);
        open(player, chest, 84);

        helper.assertTrue(CompactingPanel.handle(player,
                        CompactingRulePayload.target(84, CompactingRulePayload.Kind.CLEAR,
                                Items.IRON_BLOCK)), "limpar o ferro acima do teto recusado");
        helper.assertValueEqual(rulesOf(chest).entries(), 257, "entradas depois de limpar o ferro");
        helper.succeed();
    }

    /** {@code n} alvos de um mod que não está no mundo. */
    private static java.util.Set<net.minecraft.resources.ResourceLocation> alvosDeModSumido(int n) {
        java.util.Set<net.minecraft.resources.ResourceLocation> alvos = new java.util.HashSet<>();
        for (int i = 0; i < n; i++) {
            alvos.add(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("modsumido", "alvo_" + i));
        }
        return alvos;
    }

    /**
     * O teto de 256 alvos: o payload não passa dele, o item no teto atravessa o
     * codec, e um salvo com mais alvos é lido cortado no teto.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void alvoAlemDoTetoERecusado(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        // 255 ids under a namespace not present in the world. With IRON_BLOCK added by the
        // payload, the set reaches the cap of 256.
        java.util.Set<net.minecraft.resources.ResourceLocation> filler = alvosDeModSumido(255);
        // 255 alvos de um mod que não está no mundo.
        putUpgrade(chest, new CompactingRules(CompactingMode.OFF, java.util.Set.copyOf(filler)));
        net.minecraft.server.level.ServerPlayer player = playerAt(helper, chest);
        open(player, chest, 83);

        // O 256º ainda entra.
        helper.assertTrue(CompactingPanel.handle(player,
                        CompactingRulePayload.target(83, CompactingRulePayload.Kind.TARGET,
                                Items.IRON_BLOCK)), "o 256º alvo recusado");
        CompactingRules full = rulesOf(chest);
        helper.assertValueEqual(full.targets().size(), 256,
                "alvos no teto");

        // O 257º não.
        helper.assertTrue(!CompactingPanel.handle(player,
                        CompactingRulePayload.target(83, CompactingRulePayload.Kind.TARGET,
                                Items.GOLD_BLOCK)), "o 257º alvo aceito");
        // The refused 257th target must leave the rules exactly as they were at 256.
        helper.assertValueEqual(rulesOf(chest), full, "as regras mudaram com a recusa");

        // Trocar o alvo de uma cadeia que já está no teto é o mesmo slot, e passa.
        helper.assertTrue(CompactingPanel.handle(player,
                        CompactingRulePayload.target(83, CompactingRulePayload.Kind.TARGET,
                                Items.IRON_INGOT)), "trocar o alvo da mesma cadeia no teto");

        // O item com as regras no teto atravessa o codec inteiro.
        ItemStack upgrade = chest.upgrades().upgrade(0);
        net.minecraft.network.RegistryFriendlyByteBuf buf =
                new net.minecraft.network.RegistryFriendlyByteBuf(
                        io.netty.buffer.Unpooled.buffer(), helper.getLevel().registryAccess());
        // Encodes the whole upgrade stack, rules component included, with the rules at the cap.
        // matches then compares the decoded stack with the original.
        net.minecraft.world.item.ItemStack.STREAM_CODEC.encode(buf, upgrade);
        helper.assertTrue(net.minecraft.world.item.ItemStack.matches(
                        net.minecraft.world.item.ItemStack.STREAM_CODEC.decode(buf), upgrade),
                "o item não voltou do codec");

        // Um salvo com mais alvos que o teto é lido cortado no teto.
        com.google.gson.JsonArray targets = new com.google.gson.JsonArray();
        // 300 saved ids, 44 over the cap. The codec reads them and keeps 256 instead of failing.
        for (int i = 0; i < 300; i++) {
            targets.add("modsumido:antigo_" + i);
        }
        com.google.gson.JsonObject saved = new com.google.gson.JsonObject();
        saved.add("targets", targets);
        CompactingRules capped = CompactingRules.CODEC
                .parse(com.mojang.serialization.JsonOps.INSTANCE, saved).getOrThrow();
        helper.assertValueEqual(capped.targets().size(), 256,
                "a leitura passou do teto");
        helper.succeed();
    }

    /**
     * Sem painel aberto nenhum estado é montado, o primeiro {@code WATCH} manda o
     * estado, e depois só uma cadeia nova no Baú manda outro.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void semPainelNaoMandaEstado(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        putUpgrade(chest, CompactingRules.DEFAULT);
        net.minecraft.server.level.ServerPlayer player = playerAt(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 81);

        // sentStates is read after the menu opens, so only sends caused by the steps below are
        // counted.
        int base = io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots.sentStates();
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 9L, false);
        menu.broadcastChanges();
        // Sem WATCH, as mudanças não montam estado.
        chest.storage().insert(new ItemStack(Items.GOLD_INGOT), 9L, false);
        menu.broadcastChanges();
        helper.assertValueEqual(io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots
                .sentStates(), base, "sem WATCH nada é montado");

        // WATCH asks for the state. The send happens on the next broadcastChanges, giving base +
        // 1.
        helper.assertTrue(CompactingPanel.handle(player,
                        CompactingRulePayload.of(81, CompactingRulePayload.Kind.WATCH)),
                "WATCH aceito");
        menu.broadcastChanges();
        helper.assertValueEqual(io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots
                .sentStates(), base + 1, "o primeiro estado");

        // Sem cadeia nova, o estado não é mandado de novo.
        menu.broadcastChanges();
        // Iron's chain is already in the chest, so 5 more ingots must not send again. Copper below
        // brings a chain the chest did not hold, and that sends one.
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 5L, false);
        menu.broadcastChanges();
        helper.assertValueEqual(io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots
                .sentStates(), base + 1, "mais do que já havia não muda o estado");
        chest.storage().insert(new ItemStack(Items.COPPER_INGOT), 1L, false);
        menu.broadcastChanges();
        helper.assertValueEqual(io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots
                .sentStates(), base + 2, "uma cadeia nova no Baú");

        // After UNWATCH, diamonds and emeralds are new to the chest, so only the UNWATCH explains
        // the count staying at base + 2.
        CompactingPanel.handle(player, CompactingRulePayload.of(81,
                CompactingRulePayload.Kind.UNWATCH));
        chest.storage().insert(new ItemStack(Items.DIAMOND), 9L, false);
        chest.storage().insert(new ItemStack(Items.EMERALD), 9L, false);
        menu.broadcastChanges();
        helper.assertValueEqual(io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots
                .sentStates(), base + 2, "fechado, nada mais");
        helper.succeed();
    }

    /** O estado e as três ações do painel atravessam o codec como saíram. */
    @GameTest(template = "empty")
    public static void payloadsIdaEVoltaPeloCodec(GameTestHelper helper) {
        net.minecraft.network.RegistryFriendlyByteBuf buf =
                new net.minecraft.network.RegistryFriendlyByteBuf(
                        io.netty.buffer.Unpooled.buffer(), helper.getLevel().registryAccess());
        // Row holds the forms, a target index and a flag. Index 2 points at IRON_BLOCK, the third
        // form.
        CompactingStatePayload state = new CompactingStatePayload(5, CompactingMode.COMPRESS,
                java.util.List.of(
                        new CompactingStatePayload.Row(java.util.List.of(Items.IRON_NUGGET,
                                Items.IRON_INGOT, Items.IRON_BLOCK), 2, true),
                        // Uma linha sem alvo: -1.
                        new CompactingStatePayload.Row(
                                java.util.List.of(Items.GOLD_INGOT, Items.GOLD_BLOCK),
                                -1, false)));
        CompactingStatePayload.STREAM_CODEC.encode(buf, state);
        helper.assertValueEqual(CompactingStatePayload.STREAM_CODEC.decode(buf), state,
                "estado depois do codec");
        // The same buffer is reused. Zero readable bytes shows decode read exactly what encode
        // wrote; a leftover byte would shift every later decode.
        helper.assertValueEqual(buf.readableBytes(), 0, "bytes sobrando do estado");

        for (CompactingRulePayload rule : java.util.List.of(
                CompactingRulePayload.of(5, CompactingRulePayload.Kind.WATCH),
                CompactingRulePayload.mode(5, 2),
                CompactingRulePayload.target(5, CompactingRulePayload.Kind.TARGET,
                        Items.IRON_BLOCK))) {
            CompactingRulePayload.STREAM_CODEC.encode(buf, rule);
            helper.assertValueEqual(CompactingRulePayload.STREAM_CODEC.decode(buf), rule,
                    "regra depois do codec");
        }
        helper.assertValueEqual(buf.readableBytes(), 0, "bytes sobrando das regras");
        helper.succeed();
    }

    /**
     * Regras trocadas e o índice recarregado no meio do teste: a compactação percebe
     * e converte sozinha.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void recargaPercebidaPeloPainelConverteSozinha(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        putUpgrade(chest, CompactingRules.DEFAULT); // sem alvo
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 9L, false);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    assertCounts(helper, chest, 0L, 9L); // sem alvo, ninguém compacta
                    // The rules are set on compacting directly and the index is rebuilt in the
                    // same tick. The 9 ingots must still pack into one block.
                    chest.compacting().setRules(COMPRESS);
                    // A recarga do índice move a geração.
                    CompactingChains.rebuild(helper.getLevel().getServer());
                    chest.compacting().version();
                })
                .thenWaitUntil(() -> assertCounts(helper, chest, 1L, 0L))
                .thenSucceed();
    }

    /** O id de uma geração velha não alcança a cadeia nova. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void markChainDescartaIdDeGeracaoVelha(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, A, RouterTier.ELITE);
        putUpgrade(chest, CompactingRules.DEFAULT); // começa sem alvo
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 9L, false);
        chest.storage().insert(new ItemStack(Items.GOLD_INGOT), 9L, false);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // The id is read before the rebuild, so afterwards it belongs to an old
                    // generation. markChain must not reach the new chain with it, nor with
                    // 100_000.
                    int staleId = chainOf(Items.GOLD_INGOT).id();
                    chest.compacting().setRules(
                            COMPRESS.withTarget(chainOf(Items.GOLD_INGOT), Items.GOLD_INGOT));
                    CompactingChains.rebuild(helper.getLevel().getServer());
                    chest.compacting().markChain(staleId);
                    chest.compacting().markChain(100_000); // id que nem existe
                })
                .thenWaitUntil(() -> assertCounts(helper, chest, 1L, 0L))
                .thenExecute(() -> {
                    // O ouro tem alvo próprio no lingote e fica como está.
                    helper.assertValueEqual(count(chest, Items.GOLD_INGOT), 9L,
                            "o ouro com alvo próprio fica");
                    // Iron still packs into one block under COMPRESS. Gold keeps its 9 ingots
                    // because its own target is the ingot.
                    helper.assertValueEqual(count(chest, Items.GOLD_BLOCK), 0L,
                            "nenhum bloco de ouro");
                })
                .thenSucceed();
    }
}
