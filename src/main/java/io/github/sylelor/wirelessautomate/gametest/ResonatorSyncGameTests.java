/*
 * Game tests for how the resonance core passes its state from server to client through the update
 * tag. Most tests take a formed EMERALD core and change its dial, crystals or redstone. They then
 * either decode the tag through tagView or compare syncCount before and after, to pin down which
 * changes send a tag and which stay silent. Other tests check that ChamberView survives an NBT
 * save and load and hands out copies of its arrays. Two tests run as step sequences with idle
 * ticks so the recharge start can be compared across batches, and the last checks the signal
 * crystal's durability bar.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// O update tag do Núcleo — o caminho do servidor pro cliente.
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorSyncGameTests {

    /**
     * Private constructor, since the class only holds static test methods that GameTestHolder
     * registers.
     */
    private ResonatorSyncGameTests() {}

    /// A View carrega tudo: as câmaras, a faixa, a lâmpada, a origem e o início
    /// da recarga.
    @GameTest(template = "empty7")
    public static void updateTagTemAsCamarasEAFaixa(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            // Station and dial are set to the same value so the view below must report the lamp as
            // tuned.
            core.setStationForTest(98.0);
            core.setDial(98.0);
            // Each insertion fills the next chamber in order, so the expected chamber array lists
            // one code per crystal in insertion order and 0 for the fourth chamber, which stays
            // empty.
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));

            ChamberView view = tagView(helper, core);
            helper.assertTrue(Arrays.equals(view.chambers(), new byte[]{1, 2, 4, 0}),
                    "c\u00e2maras erradas: " + Arrays.toString(view.chambers()));
            helper.assertTrue(view.band() == 7, "faixa "
                    + view.band() + ", esperava 7");
            helper.assertTrue(view.tuned(), "a l\u00e2mpada n\u00e3o acendeu em sintonia");
            // Only checks that a formation time was recorded, not its exact value.
            helper.assertTrue(view.formedAt() >= 0, "sem o tempo da montagem");

            // ORIGIN is relative to the test structure; absolutePos turns it into the world
            // coordinates the tag carries.
            BlockPos origin = helper.absolutePos(ResonatorTestSupport.ORIGIN);
            helper.assertTrue(Arrays.equals(view.origin(), new int[]{origin.getX(), origin.getY(), origin.getZ()}),
                    "origem errada: " + Arrays.toString(view.origin()));
            // A recharge start of -1 means no recharge is running, and no redstone has been added
            // yet.
            helper.assertTrue(view.rechargeStart() == -1L, "recarga sem redstone");

            // Adding redstone with a zero-charge crystal present must stamp the recharge start
            // with the current game time, within this same tick.
            core.addRedstone(3);
            ChamberView recharging = tagView(helper, core);
            helper.assertTrue(recharging.rechargeStart() == helper.getLevel().getGameTime(),
                    "a recarga n\u00e3o come\u00e7ou agora: " + recharging.rechargeStart());
        });
    }

    /// A View volta inteira do NBT.
    @GameTest(template = "empty7")
    public static void viewVaiEVoltaDoNbt(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            core.addRedstone(1);
            // The view is built straight from the core rather than from the tag, so the round trip
            // below tests save and load on their own.
            ChamberView view = ChamberView.of(core, 100L);

            CompoundTag tag = new CompoundTag();
            view.save(tag);
            helper.assertTrue(view.equals(ChamberView.load(tag)), "a view n\u00e3o voltou igual do NBT");
            // Loading a compound with no keys must give EMPTY, so missing data falls back to the
            // empty view rather than a half-filled one.
            helper.assertTrue(ChamberView.load(new CompoundTag()).equals(ChamberView.EMPTY), "sem c\u00e2maras n\u00e3o \u00e9 EMPTY");

            // O array devolvido entrega uma cópia — mexer nele não muda a view —,
            // e a recarga do EMPTY não é de 0 ticks.
            view.chambers()[0] = 9;
            // These writes into the returned arrays, including those of the shared EMPTY constant,
            // must not reach the views; the asserts below prove each accessor returns a copy.
            view.origin()[0] = 9;
            ChamberView.EMPTY.origin()[0] = 9;
            helper.assertTrue(view.equals(ChamberView.load(tag)), "a view mudou pelo array devolvido");
            helper.assertTrue(ChamberView.EMPTY.origin()[0] == 0,
                    "o EMPTY mudou pelo array devolvido");
            // EMPTY must still report a positive recharge length, even though it has no chambers.
            helper.assertTrue(ChamberView.EMPTY.rechargeTicks() > 0, "o EMPTY tem recarga de 0 ticks");
        });
    }

    /// O update tag carrega o TIER do Cristal Afinado de cada câmara.
    @GameTest(template = "empty7")
    public static void viewTemOTierDoAfinado(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            ChamberView plain = ChamberView.of(core, -1);
            CompoundTag plainTag = new CompoundTag();
            plain.save(plainTag);
            // With no tuned crystal the tiers key is left out of the tag entirely, and tierAt
            // gives 0 for any chamber, even index 7.
            helper.assertTrue(!plainTag.contains("tiers"), "a chave tiers foi sem nenhum Afinado");
            helper.assertTrue(plain.tierAt(0) == 0 && plain.tierAt(7) == 0, "tier sem Afinado");

            // Um Afinado ELITE entra na câmara seguinte à do Cristal de Sinal.
            ResonatorTestSupport.assertInserted(helper, core, new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get()));
            ChamberView view = ChamberView.of(core, -1);
            helper.assertTrue(view.tierAt(0) == 0, "o Cristal de Sinal ganhou tier " + view.tierAt(0));
            // The tier is stored as ordinal plus one, which leaves 0 free for chambers without a
            // tuned crystal; ELITE therefore shows as its ordinal plus one.
            helper.assertTrue(view.tierAt(1) == RouterTier.ELITE.ordinal() + 1, "tier do Afinado "
                    + view.tierAt(1) + ", esperava " + (RouterTier.ELITE.ordinal() + 1));
            // Equality must take tiers into account, or two views differing only in tier would
            // compare equal.
            helper.assertTrue(!view.equals(plain), "a view com Afinado \u00e9 igual \u00e0 sem");

            CompoundTag tag = new CompoundTag();
            view.save(tag);
            helper.assertTrue(view.equals(ChamberView.load(tag)), "a view com tier n\u00e3o voltou igual do NBT");
            // A second view built from the unchanged core must equal the first, so building a view
            // is repeatable.
            helper.assertTrue(view.equals(ChamberView.of(core, -1)),
                    "a view do N\u00facleo agora n\u00e3o confere");

            // Mexer no array devolvido não muda a view.
            view.tiers()[1] = 9;
            helper.assertTrue(view.tierAt(1) == RouterTier.ELITE.ordinal() + 1, "o tier mudou pelo array devolvido");
        });
    }

    /// A montagem manda um update tag só, já com a origem.
    @GameTest(template = "empty7")
    public static void montagemMandaUmaUpdateTag(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            // Disassembling first makes revalidate do a fresh formation; the baseline count is
            // read after disassembly so its own sync is not counted.
            ResonatorFormation.disassemble(helper.getLevel(), core);
            helper.assertTrue(!core.formed(), "n\u00e3o desmontou");
            int before = core.syncCount();

            ResonatorFormation.revalidate(helper.getLevel(), core);
            helper.assertTrue(core.formed(), "n\u00e3o montou de novo");
            // Formation must send exactly one tag, and that tag already carries the origin, so no
            // second send is needed to fill it in.
            helper.assertTrue(core.syncCount() == before + 1,
                    "a montagem mandou " + (core.syncCount() - before) + " update tags, esperava 1");
            BlockPos origin = helper.absolutePos(ResonatorTestSupport.ORIGIN);
            int[] sent = tagView(helper, core).origin();
            helper.assertTrue(Arrays.equals(sent, new int[]{origin.getX(), origin.getY(), origin.getZ()}),
                    "origem errada: " + Arrays.toString(sent));
        });
    }

    /// Em silêncio o lote não manda o update tag.
    @GameTest(template = "empty7")
    public static void loteSemMudancaNaoManda(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            core.setStationForTest(98.0);
            core.setDial(98.0);
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            // Flushes any change left pending by the insertions, so the baseline below counts only
            // what the batches send.
            core.syncIfChanged();
            int before = core.syncCount();

            // Cinco lotes de 20 ticks.
            for (int i = 0; i < 5; i++) {
                // Five batches of 20 ticks make 100 ticks; the energy check below proves the
                // batches really ran, which gives the unchanged count its meaning.
                ResonatorTestSupport.run(helper.getLevel(), core, 20);
            }
            helper.assertTrue(core.energy() > 0, "o lote não gerou");
            helper.assertTrue(core.syncCount() == before, "lote sem mudança mandou o update tag");
        });
    }

    /// Mudar de faixa MANDA.
    @GameTest(template = "empty7")
    public static void mudarDeFaixaManda(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            core.setStationForTest(98.0);
            core.setDial(98.0);
            int before = core.syncCount();

            // Moving from 98.0 to 97.0 changes the band, which must send one tag.
            core.setDial(97.0);
            helper.assertTrue(core.syncCount() == before + 1, "a faixa mudou e n\u00e3o mandou");

            // Sem mudar faixa nem lâmpada, não manda nada.
            core.setDial(97.05);
            helper.assertTrue(core.syncCount() == before + 1, "mandou sem mudar de faixa nem de l\u00e2mpada");
        });
    }

    /// Cruzar o limiar da lâmpada MANDA.
    @GameTest(template = "empty7")
    public static void lampadaManda(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            core.setStationForTest(98.0);
            // Fora da sintonia, perto o bastante pra cruzar.
            core.setDial(97.7);
            int before = core.syncCount();

            core.setDial(97.8);
            helper.assertTrue(core.syncCount() == before + 1, "a l\u00e2mpada acendeu e n\u00e3o mandou");
        });
    }

    /// Pôr ou tirar um cristal manda; começar a recarga também, uma vez só.
    @GameTest(template = "empty7")
    public static void cristalNovoManda(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            int before = core.syncCount();

            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            helper.assertTrue(core.syncCount() == before + 1, "o cristal novo n\u00e3o mandou");

            // takeLastCrystal removes the crystal inserted just above, and removal counts as a
            // change that sends.
            helper.assertTrue(!core.takeLastCrystal().isEmpty(), "n\u00e3o tirou o cristal");
            helper.assertTrue(core.syncCount() == before + 2, "tirar o cristal n\u00e3o mandou");

            // A crystal with zero charge is what lets redstone start a recharge; the count is read
            // again here because the insertion itself sent.
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            int dull = core.syncCount();
            // addRedstone returns how much it accepted; the first 3 start the recharge and send
            // once, while the next 2 continue the same recharge and send nothing.
            helper.assertTrue(core.addRedstone(3) == 3, "a redstone n\u00e3o entrou");
            helper.assertTrue(core.syncCount() == dull + 1, "a recarga come\u00e7ou e n\u00e3o mandou");
            // A mesma recarga seguindo não manda de novo.
            helper.assertTrue(core.addRedstone(2) == 2, "a redstone n\u00e3o entrou de novo");
            helper.assertTrue(core.syncCount() == dull + 1, "a mesma recarga mandou de novo");
        });
    }

    /// O início da recarga fica parado entre os lotes enquanto o progresso anda,
    /// sem mandar o update tag.
    @GameTest(template = "empty7")
    public static void recargaEstavelEntreLotes(GameTestHelper helper) {
        // The structure is built by hand because this test must wait ticks between steps; one-slot
        // arrays carry values between the step lambdas, which cannot reassign captured locals.
        BlockPos corePos = ResonatorTestSupport.build(helper, ResonatorTestSupport.ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.EMERALD);
        int[] count = new int[1];
        long[] start = new long[1];
        int[] progress = new int[1];
        // Sequence: wait until formed, start a recharge and record count, start and progress, idle
        // 25 ticks, then compare.
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() ->  {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    core.setStationForTest(98.0);
                    core.setDial(98.0);
                    ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
                    core.addRedstone(3);
                    count[0] = core.syncCount();
                    start[0] = tagView(helper, core).rechargeStart();
                    progress[0] = core.rechargeProgress();
                    helper.assertTrue(start[0] >= 0, "a recarga não começou");
                })
                .thenIdle(25)
                .thenExecute(() ->  {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    // The dial moves slightly without changing band or lamp, and the sync count
                    // must not move despite the recharge running in between.
                    core.setDial(98.05);
                    helper.assertTrue(core.syncCount() == count[0],
                            "a recarga em curso mandou o update tag sem mudança");
                    long now = tagView(helper, core).rechargeStart();
                    // Across the 25 idle ticks the recharge start sent in the tag must stay fixed
                    // while the progress value grows.
                    helper.assertTrue(now == start[0], "o início da recarga andou: "
                            + start[0] + " → " + now);
                    helper.assertTrue(core.rechargeProgress() > progress[0], "a recarga não andou entre os lotes: "
                            + progress[0] + " → " + core.rechargeProgress());
                })
                .thenSucceed();
    }

    /// Pedir o update tag de novo não muda o início da recarga nem manda a câmara.
    @GameTest(template = "empty7")
    public static void updateTagRepetidoNaoMudaARecarga(GameTestHelper helper) {
        // Same hand-built setup as above, since this test also needs idle ticks between steps.
        BlockPos corePos = ResonatorTestSupport.build(helper, ResonatorTestSupport.ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.EMERALD);
        int[] count = new int[1];
        long[] start = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() ->  {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    // Cristal sem carga e redstone: a recarga começa.
                    ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
                    core.addRedstone(3);
                    count[0] = core.syncCount();
                    // syncedRechargeStart is the start the core has stored, which the tag must
                    // repeat unchanged.
                    start[0] = core.syncedRechargeStart();
                    helper.assertTrue(start[0] >= 0, "a recarga não começou");
                    // Building the tag five times in the same tick, and five more times after 3
                    // idle ticks, must give the same start each time and leave the stored start
                    // and the sync count alone.
                    for (int i = 0; i < 5; i++) {
                        assertTagKeepsRecharge(helper, core, count[0], start[0]);
                    }
                })
                .thenIdle(3)
                .thenExecute(() ->  {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    for (int i = 0; i < 5; i++) {
                        assertTagKeepsRecharge(helper, core, count[0], start[0]);
                    }
                })
                .thenSucceed();
    }

    /// O update tag leva o mesmo início, sem mudar o guardado nem mandar a câmara.
    private static void assertTagKeepsRecharge(GameTestHelper helper, ResonanceCoreBlockEntity core,
            int count, long start) {
        // Decodes a fresh tag and checks three things: the start sent, the start stored on the
        // core, and that no sync was counted.
        long sent = tagView(helper, core).rechargeStart();
        helper.assertTrue(sent == start, "o update tag levou outro início: " + start + " → " + sent);
        helper.assertTrue(core.syncedRechargeStart() == start,
                "o update tag mudou o início guardado: " + start + " → " + core.syncedRechargeStart());
        helper.assertTrue(core.syncCount() == count, "o update tag mandou a câmara");
    }

    /// O clarão marca só quando a lâmpada acende, não na chegada já sintonizada.
    @GameTest(template = "empty7")
    public static void claraoSoNaTransicao(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.EMERALD, core ->  {
            RegistryAccess registries = helper.getLevel().registryAccess();
            core.setStationForTest(98.0);
            core.setDial(98.0);
            // Feeding the core its own update tag plays the client side on the same entity;
            // arriving already tuned must leave tunedAt at -1.
            core.handleUpdateTag(core.getUpdateTag(registries), registries);
            helper.assertTrue(core.clientView().tuned() && core.tunedAt() == -1,
                    "a chegada j\u00e1 sintonizada marcou");

            // Detuning to 96.0 and retuning to 98.0 makes a real off-to-on transition, which must
            // set tunedAt to the current game time.
            core.setDial(96.0);
            core.handleUpdateTag(core.getUpdateTag(registries), registries);

            core.setDial(98.0);
            core.handleUpdateTag(core.getUpdateTag(registries), registries);
            helper.assertTrue(core.tunedAt() == helper.getLevel().getGameTime(),
                    "a l\u00e2mpada acendeu e n\u00e3o marcou");
        });
    }

    /// A barra do Cristal de Sinal: cheio e Opaco SEM barra; pela metade, com
    /// barra de largura 7.
    @GameTest(template = "empty")
    public static void barraDoCristal(GameTestHelper helper) {
        // Full and dull crystals show no bar; half of 1000000 must give width 7, which is half of
        // the full width 13 rounded up.
        ItemStack full = ResonatorTestSupport.crystal(false, 1000000);
        ItemStack dull = ResonatorTestSupport.crystal(true, 0);
        ItemStack half = ResonatorTestSupport.crystal(false, 500000);
        helper.assertTrue(!full.isBarVisible(), "o cristal cheio tem barra");
        helper.assertTrue(!dull.isBarVisible(), "o Opaco tem barra");
        helper.assertTrue(half.isBarVisible(), "o cristal pela metade n\u00e3o tem barra");
        helper.assertTrue(half.getBarWidth() == 7, "largura " + half.getBarWidth() + ", esperava 7");
        helper.assertTrue(half.getBarColor() == 15753278, "cor errada da barra");

        // Um Cristal de Sinal novo é cheio: largura 13.
        helper.assertTrue(new ItemStack(ModItems.SIGNAL_CRYSTAL.get()).getBarWidth() == 13, "cheio n\u00e3o \u00e9 13");
        helper.succeed();
    }

    /**
     * Reads the tag the same way a client would, through getUpdateTag and ChamberView.load, so
     * asserts see exactly what would be sent.
     */
    private static ChamberView tagView(GameTestHelper helper, ResonanceCoreBlockEntity core) {
        return ChamberView.load(core.getUpdateTag(helper.getLevel().registryAccess()));
    }
}
