package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TvValuesPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageWatch;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvManager;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStorageMetric;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A Tela lendo armazenamento pelo mundo: a quantidade ao vivo, a leitura que
 * não carrega chunk, e os contadores da
 * {@link io.github.sylelor.wirelessautomate.storage.StorageWatch}.
 *
 * <p>Os testes acionam o amostrador direto, sem esperar o relógio.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvStorageFeedGameTests {
    private static final BlockPos TV = new BlockPos(1, 1, 1);
    private static final BlockPos CHEST = new BlockPos(0, 1, 3);
    private static final BlockPos BATTERY = new BlockPos(2, 1, 3);
    private static final ResourceLocation DIAMOND = BuiltInRegistries.ITEM.getKey(Items.DIAMOND);

    /** Marca de tempo crescente, uma nova para cada amostra. */
    private static long at;

    private TvStorageFeedGameTests() {
    }

    /**
     * Pieces are placed 12 apart in x by tv().
     */
    private static TvPiece value(int x, TvBinding binding) {
        return new TvPiece(TvPieceType.VALUE, x, 0, 10, 10, 0, "", Optional.of(binding),
                TvFormat.DEFAULT, TvStyle.DEFAULT);
    }

    /** Tela virada para o norte (olhando para -Z) com as leituras dadas. */
    private static TvBlockEntity tv(GameTestHelper helper, List<GlobalPos> links,
            TvBinding... bindings) {
        // This block entity is built directly and never placed in the level. The TV position and
        // facing are set only through its constructor.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(TV),
                ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                        .setValue(TvBlock.FACING, Direction.NORTH));
        tv.setOwner(UUID.randomUUID());
        for (GlobalPos link : links) {
            tv.link(link);
        }

        TvPiece[] pieces = new TvPiece[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            pieces[i] = value(i * 12, bindings[i]);
        }
        tv.setLayout(TvLayout.of(List.of(pieces)));
        return tv;
    }

    private static GlobalPos pos(GameTestHelper helper, BlockPos relative) {
        return GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(relative));
    }

    private static TvBinding stored(GlobalPos pos, TvStorageMetric metric, Item item) {
        // A null item becomes an empty Optional, which reads the whole storage instead of one
        // item.
        return TvBinding.storage(ResourceType.ITEM, pos, metric,
                item == null ? Optional.empty() : Optional.of(BuiltInRegistries.ITEM.getKey(item)));
    }

    /** Um jogador a 10 blocos da Tela, no eixo Z. */
    private static ServerPlayer near(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.menuOpener(helper);
        // The player stands 10 blocks from the TV along +Z.
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(TV)).add(0, 0, 10));
        return player;
    }

    /** Aciona o amostrador da Tela com {@code player} por perto e devolve os
     *  valores do feed. */
    private static double[] visit(TvBlockEntity tv, ServerPlayer player) {
        // The pre-increment gives every sample a stamp strictly greater than the last. This holds
        // across all tests, because at is static. The report carries empty lists, so only the TV's
        // storage bindings produce values.
        TvManager.sampleForTests(tv, new FlowSampler.Report(at += 1,
                List.of(), FlowSampler.Report.EMPTY.withoutNetwork(), List.of()), List.of(player));
        return tv.feed().values();
    }

    private static StorageChestBlockEntity chest(GameTestHelper helper) {
        helper.setBlock(CHEST, ModBlocks.STORAGE_CHEST.get().defaultBlockState());
        return helper.getBlockEntity(CHEST);
    }

    /** A Tela lê a quantidade, a capacidade e a fração do Baú, no total e só
     *  de um item. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void leQuantidadeCapacidadeEFracaoDoBau(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.DIAMOND), 8192, false);
        chest.storage().insert(new ItemStack(Items.GOLD_INGOT), 100, false);

        GlobalPos pos = pos(helper, CHEST);
        TvBlockEntity tv = tv(helper, List.of(pos),
                stored(pos, TvStorageMetric.STORED, null),
                stored(pos, TvStorageMetric.CAPACITY, null),
                stored(pos, TvStorageMetric.FILL, null),
                stored(pos, TvStorageMetric.STORED, Items.DIAMOND),
                stored(pos, TvStorageMetric.FILL, Items.DIAMOND));

        double[] values = visit(tv, near(helper));
        // 8292 is 8192 diamonds plus 100 gold ingots.
        helper.assertValueEqual(values[0], 8292.0, "o total do Ba\u00fa");
        helper.assertValueEqual(values[1], (double) chest.capacity(), "a capacidade");
        // The fraction is stored/capacity for the whole chest, and for one item it is that item's
        // count over the same capacity.
        helper.assertValueEqual(values[2], 8292.0 / chest.capacity(), "a fra\u00e7\u00e3o do total");
        helper.assertValueEqual(values[3], 8192.0, "s\u00f3 os diamantes");
        helper.assertValueEqual(values[4], 8192.0 / chest.capacity(), "a fra\u00e7\u00e3o dos diamantes");
        // An empty stale array means no value is flagged old.
        helper.assertTrue(tv.feed().stale().length == 0, "nada \u00e9 antigo com o chunk carregado");

        // Ler quantidade não liga a vigia.
        helper.assertTrue(chest.watch() == null, "ler quantidade n\u00e3o liga a vigia");
        helper.succeed();
    }

    /** A Tela lê a carga da Bateria e a fração da capacidade. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void leACargaDaBateria(GameTestHelper helper) {
        helper.setBlock(BATTERY, ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState());
        StorageBatteryBlockEntity battery = helper.getBlockEntity(BATTERY);
        battery.store().insert(5000L, false);

        GlobalPos pos = pos(helper, BATTERY);
        TvBlockEntity tv = tv(helper, List.of(pos),
                TvBinding.storage(ResourceType.ENERGY, pos, TvStorageMetric.STORED, Optional.empty()),
                TvBinding.storage(ResourceType.ENERGY, pos, TvStorageMetric.FILL, Optional.empty()));

        double[] values = visit(tv, near(helper));
        helper.assertValueEqual(values[0], 5000.0, "a carga");
        helper.assertValueEqual(values[1], 5000.0 / battery.capacity(), "a fra\u00e7\u00e3o");
        helper.succeed();
    }

    /** Sem ligação, ou com o bloco trocado, a leitura vira traço (NaN). */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void desligadoOuBlocoTrocadoViraTraco(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.DIAMOND), 10, false);
        GlobalPos pos = pos(helper, CHEST);
        TvBinding binding = stored(pos, TvStorageMetric.STORED, null);

        // Sem ligação: NaN.
        TvBlockEntity unlinked = tv(helper, List.of(), binding);
        ServerPlayer player = near(helper);
        // The chest exists and holds 10 diamonds, but the TV is not linked to it, so the read
        // still gives NaN.
        helper.assertTrue(Double.isNaN(visit(unlinked, player)[0]), "sem liga\u00e7\u00e3o deveria ser NaN");

        // Ligado: normal.
        TvBlockEntity linked = tv(helper, List.of(pos), binding);
        helper.assertValueEqual(visit(linked, player)[0], 10.0, "ligado");

        // O Baú não está mais lá: NaN.
        helper.setBlock(CHEST, Blocks.STONE);
        helper.assertTrue(Double.isNaN(visit(linked, player)[0]), "o bloco trocado deveria virar NaN");
        helper.succeed();
    }

    /** Um ID de item que não existe vira traço; um item que existe mas o Baú
     *  não tem é zero. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bauComItemInexistenteViraTracoEItemAusenteEZero(GameTestHelper helper) {
        chest(helper);
        GlobalPos pos = pos(helper, CHEST);
        // An id from a namespace that is not registered gives NaN. A registered item the chest
        // lacks, checked next, gives 0.
        TvBinding ghost = TvBinding.storage(ResourceType.ITEM, pos, TvStorageMetric.STORED,
                Optional.of(ResourceLocation.fromNamespaceAndPath("mod_que_nao_existe", "item")));
        TvBlockEntity tv = tv(helper, List.of(pos), ghost,
                stored(pos, TvStorageMetric.STORED, Items.DIAMOND));

        double[] values = visit(tv, near(helper));
        // ID desconhecido: NaN.
        helper.assertTrue(Double.isNaN(values[0]), "item que n\u00e3o existe deveria ser NaN");
        // ID CONHECIDO que o Baú não tem: zero de verdade, e lido.
        helper.assertValueEqual(values[1], 0.0, "item que o Ba\u00fa n\u00e3o tem \u00e9 0");
        helper.succeed();
    }

    /** Um Baú em outra dimensão: lido ao vivo com o chunk carregado; com o
     *  chunk descarregado a Tela mostra o último número, marcado como antigo,
     *  sem carregar o chunk. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void bauEmOutraDimensaoELeNoChunkDescarregadoMostraOUltimoNumero(GameTestHelper helper) {
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "o servidor de teste n\u00e3o tem o Nether");

        // Longe da origem, com um x que varia com a posição do teste, para
        // cada teste ter o seu próprio chunk.
        BlockPos far = new BlockPos(4000 + (helper.absolutePos(TV).getX() & 0xFF) * 16, 70, 4000);
        ChunkPos chunk = new ChunkPos(far);
        // Forcing the chunk loads it for setBlock and keeps it loaded until the first read.
        nether.setChunkForced(chunk.x, chunk.z, true);
        // Flag 3 combines block update and client notification.
        nether.setBlock(far, ModBlocks.STORAGE_CHEST.get().defaultBlockState(), 3);
        ((StorageChestBlockEntity) nether.getBlockEntity(far))
                .storage().insert(new ItemStack(Items.DIAMOND), 77, false);

        GlobalPos pos = GlobalPos.of(Level.NETHER, far);
        TvBinding binding = stored(pos, TvStorageMetric.STORED, null);
        TvBlockEntity tv = tv(helper, List.of(pos), binding);

        // Carregado: o número ao vivo.
        ServerPlayer player = near(helper);
        helper.assertValueEqual(visit(tv, player)[0], 77.0, "o Ba\u00fa do Nether");
        helper.assertTrue(tv.feed().stale().length == 0, "carregado n\u00e3o \u00e9 antigo");

        // Solta o chunk e espera que descarregue.
        nether.setChunkForced(chunk.x, chunk.z, false);
        // Releasing the force does not unload at once, so the check is repeated each tick within
        // the 300-tick timeout.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertFalse(nether.isLoaded(far), "o chunk ainda est\u00e1 carregado"))
                .thenExecute(() -> {
                    // Descarregado: o último número, marcado como antigo.
                    double[] values = visit(tv, player);
                    helper.assertValueEqual(values[0], 77.0, "o \u00faltimo n\u00famero");
                    // There is one binding, so stale holds one long, and bit 0 marks value 0 as
                    // the last known number.
                    helper.assertTrue(tv.feed().stale().length == 1 && (tv.feed().stale()[0] & 1L) == 1L,
                            "o \u00faltimo n\u00famero tem de vir marcado como antigo");
                    // Reading an unloaded position must not load its chunk.
                    helper.assertFalse(nether.isLoaded(far), "ler n\u00e3o pode carregar o chunk");

                    // O marcador sobrevive à ida e volta pelo payload.
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                            helper.getLevel().registryAccess());
                    // Encoding and then decoding the same buffer checks that the stale bits
                    // survive the payload codec.
                    TvValuesPayload.STREAM_CODEC.encode(buf,
                            new TvValuesPayload(tv.getBlockPos(), 1, values, tv.feed().stale()));
                    TvValuesPayload back = TvValuesPayload.STREAM_CODEC.decode(buf);
                    helper.assertTrue(back.stale().length == 1 && back.stale()[0] == 1L,
                            "o payload perdeu o bit");

                    // Com o chunk de volta, a leitura volta a ser ao vivo.
                    nether.getChunk(chunk.x, chunk.z);
                    helper.assertTrue(nether.isLoaded(far), "o chunk n\u00e3o voltou");
                    ((StorageChestBlockEntity) nether.getBlockEntity(far))
                            .storage().insert(new ItemStack(Items.DIAMOND), 3, false);
                    // 80 is the earlier 77 plus the 3 inserted while the chunk was back.
                    helper.assertValueEqual(visit(tv, player)[0], 80.0, "voltou ao vivo");
                    helper.assertTrue(tv.feed().stale().length == 0, "ao vivo n\u00e3o \u00e9 antigo");
                }).thenSucceed();
    }

    /** Os contadores da vigia somam só o que passou de verdade, sem as
     *  operações simuladas. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void contadoresSomamSoOReal(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        GlobalPos pos = pos(helper, CHEST);
        helper.assertTrue(chest.watch() == null, "o Ba\u00fa nasce sem vigia");

        // Sem Tela lendo taxa, o Baú não tem vigia.
        chest.storage().insert(new ItemStack(Items.DIAMOND), 5, false);
        helper.assertTrue(chest.watch() == null, "sem Tela o Ba\u00fa n\u00e3o conta nada");

        TvBlockEntity tv = tv(helper, List.of(pos),
                stored(pos, TvStorageMetric.IN, Items.DIAMOND),
                stored(pos, TvStorageMetric.OUT, null));
        // One visit with an IN or OUT binding and a nearby player creates the watch.
        visit(tv, near(helper));
        StorageWatch watch = chest.watch();
        helper.assertTrue(watch != null, "a taxa deveria ligar a vigia");

        chest.storage().insert(new ItemStack(Items.DIAMOND), 100, false);
        chest.storage().insert(new ItemStack(Items.GOLD_INGOT), 50, false);
        // Só simulado: o inventário não passou de verdade, não pode contar.
        chest.storage().insert(new ItemStack(Items.DIAMOND), 10, true);
        chest.storage().extract(new ItemStack(Items.DIAMOND), 30, false);
        chest.storage().extract(new ItemStack(Items.GOLD_INGOT), 1000, true);

        // The total in is 100 diamonds plus 50 gold. The simulated 10 diamonds and the simulated
        // 1000-gold extract are excluded from both totals.
        helper.assertValueEqual(watch.totalIn(), 150L, "entrou no total (sem a simulada)");
        helper.assertValueEqual(watch.totalOut(), 30L, "saiu no total (sem a simulada)");
        helper.assertValueEqual(watch.itemIn(Items.DIAMOND), 100L, "diamantes que entraram");
        helper.assertValueEqual(watch.itemOut(Items.DIAMOND), 30L, "diamantes que sa\u00edram");
        // Gold entered the chest but reads 0 here, because per-item counters exist only for the
        // diamond bound by IN.
        helper.assertValueEqual(watch.itemIn(Items.GOLD_INGOT), 0L, "o ouro n\u00e3o \u00e9 vigiado");
        helper.succeed();
    }

    /** As taxas de entrada e saída da Bateria vêm da janela da vigia e chegam
     *  ao feed, junto com o saldo. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aTaxaVemDaJanelaEChegaAoFeed(GameTestHelper helper) {
        helper.setBlock(BATTERY, ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState());
        StorageBatteryBlockEntity battery = helper.getBlockEntity(BATTERY);
        GlobalPos pos = pos(helper, BATTERY);
        TvBlockEntity tv = tv(helper, List.of(pos),
                TvBinding.storage(ResourceType.ENERGY, pos, TvStorageMetric.IN, Optional.empty()),
                TvBinding.storage(ResourceType.ENERGY, pos, TvStorageMetric.OUT, Optional.empty()),
                TvBinding.storage(ResourceType.ENERGY, pos, TvStorageMetric.BALANCE, Optional.empty()));
        ServerPlayer player = near(helper);

        visit(tv, player);
        StorageWatch watch = battery.watch();
        helper.assertTrue(watch != null, "a vigia n\u00e3o ligou");

        // Exatamente 20 ticks depois: a taxa sai em carga POR SEGUNDO, então a
        // quantidade só é número redondo com o intervalo conhecido.
        long now = helper.getLevel().getServer().getTickCount();
        battery.store().insert(1000, false);
        battery.store().extract(250, false);
        // The sample comes exactly 20 ticks (one second) after now, so 1000 in and 250 out read
        // directly as per-second rates. The balance is 1000 - 250 = 750.
        watch.sample(now + 20);

        double[] values = visit(tv, player);
        helper.assertValueEqual(values[0], 1000.0, "entra por segundo");
        helper.assertValueEqual(values[1], 250.0, "sai por segundo");
        helper.assertValueEqual(values[2], 750.0, "o saldo");
        helper.succeed();
    }

    /** Sem ninguém perto, ou sem taxa lida, o armazenamento fica sem vigia. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void semNinguemPertoOuSemTaxaNaoHaVigia(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        GlobalPos pos = pos(helper, CHEST);

        // Taxa lida sem jogador nenhum perto: a vigia não liga.
        TvBlockEntity rate = tv(helper, List.of(pos), stored(pos, TvStorageMetric.IN, null));
        // An empty player list means nobody is near, so a rate binding alone must not create a
        // watch.
        TvManager.sampleForTests(rate, new FlowSampler.Report(at += 1, List.of(),
                FlowSampler.Report.EMPTY.withoutNetwork(), List.of()), List.of());
        helper.assertTrue(chest.watch() == null, "ningu\u00e9m perto n\u00e3o pode ligar a vigia");

        // Quantidade e fração não são taxa: lê uma vez e não ligam nada.
        TvBlockEntity amount = tv(helper, List.of(pos),
                stored(pos, TvStorageMetric.STORED, null),
                stored(pos, TvStorageMetric.FILL, Items.DIAMOND));
        visit(amount, near(helper));
        helper.assertTrue(chest.watch() == null, "quantidade e fra\u00e7\u00e3o n\u00e3o ligam a vigia");
        helper.succeed();
    }

    /** Sem renovação, a vigia vence e solta o armazenamento. */
    @GameTest(template = "empty", timeoutTicks = 100,
            batch = "wirelessautomate_tv_sweep")
    public static void vigiaSoltaQuandoNinguemRenova(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        TvBlockEntity tv = tv(helper, List.of(pos(helper, CHEST)),
                stored(pos(helper, CHEST), TvStorageMetric.IN, null));

        visit(tv, near(helper));
        helper.assertTrue(chest.watch() != null, "a vigia n\u00e3o ligou");
        // The check is ">= 1" because watches from other tests may also be registered.
        helper.assertTrue(TvManager.watchedStoragesForTests() >= 1, "o armazenamento deveria estar vigiado");

        // Antes de vencer, a vigia continua.
        long now = helper.getLevel().getServer().getTickCount();
        // now+10 is before the lease ends and now+1000 is after it, and nothing renews the lease
        // in between.
        TvManager.sweepForTests(now + 10);
        helper.assertTrue(chest.watch() != null, "o arrendamento ainda vale");

        // Sem ninguém renovar, a vigia cai sozinha e solta o Baú.
        TvManager.sweepForTests(now + 1000L);
        helper.assertTrue(chest.watch() == null, "a vigia vencida deveria soltar");

        // Solto, o Baú não volta a ter vigia ao receber itens.
        chest.storage().insert(new ItemStack(Items.DIAMOND), 5, false);
        helper.assertTrue(chest.watch() == null, "solta, o Ba\u00fa n\u00e3o conta de novo");
        helper.succeed();
    }
}
