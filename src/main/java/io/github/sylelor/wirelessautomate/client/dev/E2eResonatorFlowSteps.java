/*
 * Appends the resonator's flow test steps to a DevEndToEnd step list: energy leaving the Port, a
 * full buffer, high flow with close-up beam captures, recharge, and crystal states. Setup lambdas
 * change the world through E2eWorld.onServer, while done checks read the client-side ChamberView,
 * so each wait also confirms that the change reached the client. origin is read lazily through
 * origin[0] when each step runs, so it can be filled in after this list is built. Single-element
 * seen arrays share state between a step's setup and its check, and steps must run in list order
 * because each relies on the world left by the one before.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.resonator.render.ResonatorRenderer;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;

/** Os passos de FLUXO do Ressonador, chamados junto dos de
 *  {@link E2eResonatorSteps}. */
final class E2eResonatorFlowSteps {

    /**
     * A flow band at or above this value counts as high flow in highFlowSteps.
     */
    private static final int HIGH_BAND = 6;

    /**
     * The chamber that receives the uncharged crystal used to start a recharge.
     */
    private static final int RECHARGE_CHAMBER = 0;
    private static final int SETTLE_TICKS = 40;
    private static final int FLASH_DELAY_TICKS = 4;

    private E2eResonatorFlowSteps() {}

    static void flowSteps(List<DevEndToEnd.Step> list, UUID playerId,
                          BlockPos[] origin) {
        // A value of 0 means flow has not yet been seen. The array lets the lambdas write to it.
        long[] seen = new long[1]; // stepTicks do primeiro quadro com fluxo

        list.add(new DevEndToEnd.Step("Ressonador: energia saindo pela Porta", 20_000L, () -> {
            // The GUI is hidden for the captures that follow and shown again only by the final
            // step of flowSteps.
            Minecraft.getInstance().options.hideGui = true;
            seen[0] = 0L;
        }, () -> {
            // Emptying the Port on every poll keeps energy moving, so the client sees a non-zero
            // flow band.
            drain(origin);
            if (seen[0] == 0L && band(origin) > 0) {
                seen[0] = DevEndToEnd.stepTicks;
            }
            // Example: flow first seen at stepTicks 12 finishes the step at 42, giving 30 ticks of
            // steady flow before the capture.
            return seen[0] != 0L && DevEndToEnd.stepTicks >= seen[0] + 30;
        }, () -> "faixa de vazão no cliente"));

        list.add(new DevEndToEnd.Step("captura ressonador-camara-fluxo", 20_000L,
                () -> {}, () -> {
            DevEndToEnd.capture(Minecraft.getInstance(), "ressonador-camara-fluxo");
            return true;
        }, () -> "ressonador-camara-fluxo.png, faixa " + band(origin)));

        // Called in this order because each group relies on the world state left by the previous
        // group: full buffer, then high flow, then recharge.
        fullSteps(list, origin);
        highFlowSteps(list, playerId, origin);
        rechargeSteps(list, playerId, origin);

        list.add(new DevEndToEnd.Step("Ressonador: a mão de volta", 20_000L,
                () -> Minecraft.getInstance().options.hideGui = false, () -> true, () -> "mão"));
    }

    // ----- buffer cheio ------------------------------------------------------

    private static void fullSteps(List<DevEndToEnd.Step> list, BlockPos[] origin) {
        // Redstone 64 with station and dial on the same value drives the buffer to full. The check
        // also needs band 0 (nothing leaving) and at least 20 ticks in the step.
        list.add(new DevEndToEnd.Step("Ressonador: buffer cheio", 80_000, () -> E2eWorld.onServer(server -> {
            var core = (ResonanceCoreBlockEntity) server.overworld()
                    .getBlockEntity(E2eResonatorSteps.core(origin[0]));
            core.setRedstone(64);
            // Fixa a estacao e o dial no mesmo alvo
            core.setStationForTest(98.0);
            core.setDial(98.0);
            return null;
        }), () -> view(origin).full() && band(origin) == 0 && DevEndToEnd.stepTicks >= 20,
                                                () -> "cheio " + view(origin).full() + ", faixa " + band(origin)));
        // FLASH_DELAY_TICKS * 10 is a 40-tick wait.
        list.add(DevEndToEnd.wait("a pressão assentar", FLASH_DELAY_TICKS * 10));
        list.add(DevEndToEnd.capture("ressonador-camara-cheio"));
    }

    // ----- vazão alta --------------------------------------------------------

    private static void highFlowSteps(List<DevEndToEnd.Step> list, UUID playerId,
                                      BlockPos[] origin) {
        long[] seen = new long[1];

        // Draining again on each poll, this waits for a band of at least HIGH_BAND, then 30 more
        // ticks, the same way as the first flow step.
        list.add(new DevEndToEnd.Step("Ressonador: vazão alta pela Porta", 60_000,
                () -> seen[0] = 0L, () -> {
            drain(origin);
            if (seen[0] == 0L && band(origin) >= HIGH_BAND) {
                seen[0] = DevEndToEnd.stepTicks;
            }
            return seen[0] != 0L && DevEndToEnd.stepTicks >= seen[0] + 30;
        }, () -> "faixa " + band(origin)));
        list.add(new DevEndToEnd.Step("captura ressonador-camara-fluxo-alto", 20_000L,
                () -> {}, () -> {
            DevEndToEnd.capture(Minecraft.getInstance(), "ressonador-camara-fluxo-alto");
            return true;
        }, () -> "ressonador-camara-fluxo-alto.png, faixa " + band(origin)));

        // Two rounds of both frameTime variants, each draining the Port during measurement so the
        // flow stays up while the frame is timed.
        for (int i = 0; i < 2; i++) {
            list.add(E2eResonatorSteps.frameTime(true, " com conduto", () -> drain(origin)));
            list.add(E2eResonatorSteps.frameTime(false, " com conduto", () -> drain(origin)));
        }
        list.add(E2eResonatorSteps.camera("Ressonador: câmera perto do raio", playerId, () -> origin[0],
                E2eResonatorSteps.CLOSE_VIEW));
        // Capturas do raio de perto com a faixa forcada
        list.add(forcedBand("Ressonador: o raio de perto, faixa 7", 7));
        // The next step leaves the band forced at 7 and waits until stepTicks reaches 17 for a
        // second close-up frame.
        list.add(DevEndToEnd.capture("ressonador-raio-perto"));
        // Segundo instante com a mesma faixa forcada
        list.add(new DevEndToEnd.Step("Ressonador: o raio de perto, outro instante", 20_000,
                () -> {}, () -> DevEndToEnd.stepTicks >= 10 + 7, () -> "faixa forçada 7"));
        list.add(DevEndToEnd.capture("ressonador-raio-perto-2"));
        // forceBandForTests stays set across steps, so each forcedBand call replaces the previous
        // band.
        list.add(forcedBand("Ressonador: o raio de perto, faixa 5", 5));
        list.add(DevEndToEnd.capture("ressonador-raio-perto-5"));
        list.add(forcedBand("Ressonador: o raio de perto, faixa 4", 4));
        list.add(DevEndToEnd.capture("ressonador-raio-perto-4"));
        // Volta a faixa real (-1) antes de mover a camera
        list.add(new DevEndToEnd.Step("Ressonador: a vazão real de volta", 20_000L,
                () -> ResonatorRenderer.forceBandForTests = -1, () -> true, () -> "vazão real"));
        // Comes after forceBandForTests is reset to -1, so this view shows the real flow again.
        list.add(E2eResonatorSteps.camera("Ressonador: câmera na janela de novo", playerId, () -> origin[0],
                E2eResonatorSteps.WINDOW_VIEW));
    }

    /** Forca a faixa do render e espera 3 s antes da captura. */
    private static DevEndToEnd.Step forcedBand(String name, int band) {
        // The forced band is not cleared when this step ends. Only the explicit reset step in
        // highFlowSteps sets it back to -1.
        return new DevEndToEnd.Step(name, 20_000L,
                () -> ResonatorRenderer.forceBandForTests = band,
                () -> DevEndToEnd.stepTicks >= 3 * 20, () -> "faixa forçada " + band);
    }

    // ----- recarga -----------------------------------------------------------

    private static void rechargeSteps(List<DevEndToEnd.Step> list, UUID playerId,
                                      BlockPos[] origin) {
        long[] seen = new long[1];
        // Integer half of the recharge time, for example 200 ticks gives 100 and 201 gives 100.
        long half = Config.rechargeTicks() / 2;

        // The step's limit grows with rechargeTicks(), so longer configured recharges still fit in
        // the step.
        list.add(new DevEndToEnd.Step("Ressonador: Opaco em recarga", Config.rechargeTicks() * 50 + 30_000,
                () -> {
            seen[0] = 0L;
            E2eWorld.onServer(server -> {
                var core = (ResonanceCoreBlockEntity) server.overworld()
                        .getBlockEntity(E2eResonatorSteps.core(origin[0]));
                // An uncharged crystal in chamber 0 together with redstone 14 is the setup this
                // step uses to start a recharge. The check then waits until the client reports a
                // rechargeStart and half the recharge time has passed.
                core.setCrystalAt(RECHARGE_CHAMBER, dull());
                core.setRedstone(14);
                return null;
            });
        }, () -> {
            if (seen[0] == 0L && view(origin).rechargeStart() >= 0) {
                seen[0] = DevEndToEnd.stepTicks;
            }
            // Recarga vista no cliente + meio tempo de recarga
            return seen[0] != 0L && DevEndToEnd.stepTicks >= seen[0] + half;
        }, () -> "recarga no cliente"));
        list.add(DevEndToEnd.capture("ressonador-camara-recarga"));
        // instrumentacao do quadro com recarga
        for (int i = 0; i < 2; i++) {
            // recharging runs during each timed frame so a recharge stays active for the
            // measurement.
            list.add(E2eResonatorSteps.frameTime(true, " com recarga", () -> recharging(origin)));
            list.add(E2eResonatorSteps.frameTime(false, " com recarga", () -> recharging(origin)));
        }
        list.add(E2eResonatorSteps.camera("Ressonador: câmera perto da recarga", playerId, () -> origin[0],
                E2eResonatorSteps.CLOSE_VIEW));
        list.add(DevEndToEnd.wait("a recarga de perto", 10));
        list.add(DevEndToEnd.capture("ressonador-camara-recarga-perto"));
        // Reuses seen: it is reset to 0, then set once the client reports no recharge, and the
        // step ends FLASH_DELAY_TICKS later.
        list.add(new DevEndToEnd.Step("Ressonador: o fim da recarga", Config.rechargeTicks() * 50 + 30_000,
                () -> seen[0] = 0L, () -> {
            if (seen[0] == 0L && view(origin).rechargeStart() < 0) {
                seen[0] = DevEndToEnd.stepTicks;
            }
            return seen[0] != 0L && DevEndToEnd.stepTicks >= seen[0] + FLASH_DELAY_TICKS;
        }, () -> "fim da recarga no cliente"));
        list.add(DevEndToEnd.capture("ressonador-camara-recarga-fim"));

        // Redstone 0 plus an uncharged crystal in the last chamber (chambers() - 1). The check
        // passes once the client shows no recharge running.
        list.add(new DevEndToEnd.Step("Ressonador: Opaco de novo, sem redstone", 20_000L,
                () -> E2eWorld.onServer(server -> {
            var core = (ResonanceCoreBlockEntity) server.overworld()
                    .getBlockEntity(E2eResonatorSteps.core(origin[0]));
            core.setRedstone(0);
            core.setCrystalAt(core.chambers() - 1, dull());
            return null;
        }), () -> view(origin).rechargeStart() < 0, () -> "recarga parada no cliente"));
        list.add(DevEndToEnd.wait("o Opaco cair", SETTLE_TICKS));
        list.add(DevEndToEnd.capture("ressonador-camara-cristais"));

        // Puts a cracked crystal in chamber 0 and waits until the client view reports the value 5
        // for that chamber with no recharge running.
        list.add(new DevEndToEnd.Step("Ressonador: um rachado ao lado do Opaco", 20_000L,
                () -> E2eWorld.onServer(server -> {
            ((ResonanceCoreBlockEntity) server.overworld()
                    .getBlockEntity(E2eResonatorSteps.core(origin[0]))).setCrystalAt(0,
                    E2eResonatorScreenSteps.cracked(new ItemStack(ModItems.SIGNAL_CRYSTAL.get())));
            return null;
        }), () -> view(origin).chambers()[0] == 5 && view(origin).rechargeStart() < 0,
                                                                            () -> "rachado no cliente"));
        list.add(DevEndToEnd.wait("o rachado assentar", SETTLE_TICKS / 2));
        list.add(DevEndToEnd.capture("ressonador-cristais-estados"));

        // Tuned crystals of two tiers go in chambers 1 and 2. The check waits until the client
        // reports a positive tier for both.
        list.add(new DevEndToEnd.Step("Ressonador: Afinados de dois tiers", 20_000L,
                () -> E2eWorld.onServer(server -> {
            var core = (ResonanceCoreBlockEntity) server.overworld()
                    .getBlockEntity(E2eResonatorSteps.core(origin[0]));
            core.setCrystalAt(1, new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get()));
            core.setCrystalAt(2, new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ULTIMATE).get()));
            return null;
        }), () -> view(origin).tierAt(1) > 0 && view(origin).tierAt(2) > 0,
                                                        () -> "Afinados no cliente"));
        list.add(DevEndToEnd.wait("os Afinados assentarem", SETTLE_TICKS / 2));
        list.add(DevEndToEnd.capture("ressonador-cristais-afinados"));

        // The cracked-chamber steps are appended last and start from the crystal layout left by
        // the steps above.
        E2eResonatorScreenSteps.crackedChamberSteps(list, origin);
    }

    // ----- Helpers -----------------------------------------------------------

    /** Mantem uma recarga em curso: sem recarga ativa no cliente, poe um
     *  Opaco na camara 0 se o cristal dali nao for recarregavel. */
    private static void recharging(BlockPos[] origin) throws Exception {
        // When the client already shows a recharge, the server is left untouched.
        if (view(origin).rechargeStart() >= 0) return;
        E2eWorld.onServer(server -> {
            var core = (ResonanceCoreBlockEntity) server.overworld()
                    .getBlockEntity(E2eResonatorSteps.core(origin[0]));
            // Only a crystal that cannot be recharged is replaced, so a recharge already under way
            // in chamber 0 is not reset.
            if (!SignalCrystalItem.isRechargeable(core.crystals().get(0))) {
                core.setCrystalAt(0, dull());
            }
            return null;
        });
    }

    /**
     * A fresh signal crystal with its charge set to 0.
     */
    private static ItemStack dull() {
        var stack = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(stack, 0);
        return stack;
    }

    /**
     * Pulls up to Integer.MAX_VALUE from the energy capability at the Port's position with
     * simulate false, emptying it. With no capability there, nothing happens.
     */
    private static void drain(BlockPos[] origin) throws Exception {
        E2eWorld.onServer(server -> {
            var storage = server.overworld().getCapability(Capabilities.EnergyStorage.BLOCK,
                                                           E2eResonatorSteps.energyPort(origin[0]), null);
            if (storage != null) storage.extractEnergy(Integer.MAX_VALUE, false);
            return null;
        });
    }

    /** O ChamberView que o render vai ler, do lado do cliente. */
    private static ChamberView view(BlockPos[] origin) {
        // Reads the client level, so the result reflects what has been synced rather than the
        // server state.
        var level = Minecraft.getInstance().level;
        return ((ResonanceCoreBlockEntity) level.getBlockEntity(E2eResonatorSteps.core(origin[0]))).clientView();
    }

    /**
     * Highest flow band across all entries, or 0 when there are none or all are non-positive.
     * Example: flows {2, 6, 3} gives 6.
     */
    private static int band(BlockPos[] origin) {
        int best = 0;
        for (byte band : view(origin).flows()) best = Math.max(best, band);
        return best;
    }
}
