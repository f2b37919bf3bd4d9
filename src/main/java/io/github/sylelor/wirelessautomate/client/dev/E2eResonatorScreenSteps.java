/*
 * Builds end-to-end steps for the Resonator screen. A second, Ultimate-tier Core is placed 24
 * blocks from the Elite one, and the server sets worn and cracked crystals, Eco and catalyst on
 * the two Cores. Each Core's screen is then opened, chosen spots are hovered and captured, and the
 * Elite is put back to its earlier state. Positions sit in one-element arrays, so the lambdas,
 * built all at once, read them only when each step runs. origin[0] must already hold the Elite's
 * origin, and second[0] is filled by the first step here. Setup runs on the server through
 * E2eWorld.onServer, while most waits read the client level, so a condition holds only once the
 * change has reached the client.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * End-to-end steps for the Resonator screen: a second, Ultimate-tier Core placed beside the Elite one,
 * with screen captures of both.
 */
final class E2eResonatorScreenSteps {
    /**
     * Distance along negative X from the Elite's origin to the Ultimate's origin.
     */
    private static final int APART = 24;
    private static final int ECO = 10;
    /**
     * Chamber indices: WORN is chamber 0 and CRACKED is chamber 2, in each crystal array the steps
     * touch.
     */
    private static final int WORN = 0;
    private static final int WORN_INTEGRITY = 5;
    private static final int CRACKED = 2;
    /**
     * Used twice: as the interval between retries in open, and as the least number of step ticks
     * crackedChamberSteps waits before it passes.
     */
    private static final int OPEN_RETRY_TICKS = 40;

    private E2eResonatorScreenSteps() {}

    /**
     * Appends the steps in run order: build the Ultimate, dress both Cores, take the captures
     * (again in Portuguese inside the pt variant), restore the Elite and move the camera back.
     */
    static void screenSteps(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] origin) {
        // Holder written by the first step's action and read by later lambdas, because a lambda
        // cannot capture a local that is reassigned.
        BlockPos[] second = new BlockPos[1];
        // Allowed 60 seconds, since the wait needs the whole Ultimate structure to form on the
        // client and its interference to show on the Elite.
        list.add(new DevEndToEnd.Step("Ressonador: segundo Núcleo, Ultimate, a " + APART + " blocos", 60_000,
                () -> E2eWorld.onServer(server -> {
                    ServerLevel level = server.overworld();
                    // The Ultimate origin is the Elite origin shifted by APART on X. With APART
                    // 24, an origin at x=100 gives x=76.
                    second[0] = origin[0].offset(-APART, 0, 0);
                    // Clearing before placing the Armilar leaves no stale blocks from an earlier
                    // run at the second site.
                    E2eResonatorSteps.clear(level, second[0]);
                    E2eResonatorSteps.placeArmilar(level, second[0], RouterTier.ULTIMATE);
                    return null;
                }), () -> formed(E2eResonatorSteps.core(second[0]))
                    && E2eWorld.onServer(server -> elite(server.overworld(), origin).interference().lossPermille() > 0),
                () -> "interferência no Elite"));
        list.add(new DevEndToEnd.Step("Ressonador: cristal gasto e rachado no Elite", 20_000,
                () -> E2eWorld.onServer(server -> {
                    ResonanceCoreBlockEntity elite = elite(server.overworld(), origin);
                    ItemStack worn = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
                    // Integrity 5 gives a worn but uncracked crystal; cracked() below drops
                    // integrity to 0.
                    SignalCrystalItem.setIntegrity(worn, WORN_INTEGRITY);
                    elite.setCrystalAt(WORN, worn);
                    elite.setCrystalAt(CRACKED, cracked(new ItemStack(ModItems.SIGNAL_CRYSTAL.get())));
                    return null;
                }), () -> view(origin[0]).chambers()[CRACKED] == 5, () -> "rachado no cliente"));
        list.add(new DevEndToEnd.Step("Ressonador: Eco e cristais no Ultimate", 20_000,
                () -> E2eWorld.onServer(server -> {
                    ResonanceCoreBlockEntity ultimate = (ResonanceCoreBlockEntity) server.overworld()
                            .getBlockEntity(E2eResonatorSteps.core(second[0]));
                    // Station and dial are both set to 98.0 before the crystals go in.
                    ultimate.setStationForTest(98.0);
                    ultimate.setDial(98.0);
                    // Burns one stack of ECO (10) cracked tuned crystals. The wait then expects
                    // the Eco value to equal ECO exactly.
                    ultimate.eco().burn(cracked(new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ULTIMATE).get(),
                            ECO)), false);
                    // Three tuned crystals are inserted through insertCrystal, which picks the
                    // chambers itself, unlike setCrystalAt on the Elite.
                    for (int i = 0; i < 3; i++) {
                        ultimate.insertCrystal(new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ULTIMATE).get()));
                    }
                    ultimate.setCatalyst(ModItems.CHARGED_DUSTS.get(RouterTier.ULTIMATE).get(), 20);
                    return null;
                }), ()
                -> E2eWorld.onServer(server -> ((ResonanceCoreBlockEntity) server.overworld()
                        .getBlockEntity(E2eResonatorSteps.core(second[0]))).eco().value() == ECO), () -> "Eco no Ultimate"));
        // The first pass has an empty suffix, so only this pass can add the dark-theme captures.
        shots(list, playerId, origin, second, "");
        // The language is switched to pt_br for the suffixed captures and back to en_us
        // afterwards, so later steps see English again.
        E2eVariants.pt(list, () -> {
            list.add(E2eSteps.language("pt_br"));
            shots(list, playerId, origin, second, "-pt");
            list.add(E2eSteps.language("en_us"));
        });
        // Removes the Ultimate and puts a fresh crystal in chamber 0 and an uncharged one in
        // chamber 2. The wait needs chamber 2 to read 3 on the client and the Elite's interference
        // loss to be back at 0.
        list.add(new DevEndToEnd.Step("Ressonador: o Elite como antes, sem o Ultimate", 20_000,
                () -> E2eWorld.onServer(server -> {
                    ServerLevel level = server.overworld();
                    E2eResonatorSteps.clear(level, second[0]);
                    ResonanceCoreBlockEntity elite = elite(level, origin);
                    elite.setCrystalAt(WORN, new ItemStack(ModItems.SIGNAL_CRYSTAL.get()));
                    ItemStack dull = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
                    // Charge 0 with full integrity gives a dull crystal rather than a cracked one.
                    SignalCrystalItem.setCharge(dull, 0);
                    elite.setCrystalAt(CRACKED, dull);
                    return null;
                }), ()
                -> view(origin[0]).chambers()[CRACKED] == 3
                        && E2eWorld.onServer(server -> elite(server.overworld(), origin).interference()
                        .lossPermille() == 0), () -> "Elite sem interferência"));
        // Ends with the camera on the Elite side view, as it stood before these steps.
        list.add(E2eResonatorSteps.camera("Ressonador: câmera de volta", playerId, () -> origin[0],
                E2eResonatorSteps.SIDE_VIEW));
    }

    /**
     * Adds the capture steps for both Cores. The suffix is added to step names and image names so
     * the English and Portuguese images stay apart.
     */
    private static void shots(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] origin, BlockPos[] second,
                              String suffix) {
        // Dark captures are taken only on the unsuffixed pass and only when E2eVariants.darkOn()
        // holds.
        boolean withDark = suffix.isEmpty() && E2eVariants.darkOn();
        list.add(E2eResonatorSteps.camera("Ressonador: câmera no Elite" + suffix, playerId, () -> origin[0],
                E2eResonatorSteps.SIDE_VIEW));
        // The Elite screen counts as ready only once its synced state reports interference above
        // zero.
        list.add(open("Ressonador: abrir o Elite" + suffix, () -> E2eResonatorSteps.core(origin[0]),
                state -> state.interferencePermille() > 0));
        // Hovers the interference area and then the cracked chamber's slot, so each image can show
        // what appears on hover there.
        hovered(list, "ressonador-tela-interferencia" + suffix, ResonatorScreen::interferenceCenter);
        hovered(list, "ressonador-tela-rachado" + suffix, screen -> screen.coreSlotCenter(CRACKED));
        if (withDark) {
            list.add(E2eDarkSteps.themeClick("Ressonador: tema escuro no Elite", GuiTheme.DARK));
            hovered(list, "ressonador-tela-interferencia-escuro", ResonatorScreen::interferenceCenter);
            hovered(list, "ressonador-tela-rachado-escuro", screen -> screen.coreSlotCenter(CRACKED));
            list.add(E2eDarkSteps.themeClick("Ressonador: tema claro no Elite", GuiTheme.LIGHT));
        }
        // The screen is closed before the camera moves, so the next open step starts with no
        // screen.
        list.add(E2eSteps.close("Ressonador: fechar o Elite" + suffix));
        list.add(E2eResonatorSteps.camera("Ressonador: câmera no Ultimate" + suffix, playerId, () -> second[0],
                E2eResonatorSteps.SIDE_VIEW));
        // The Ultimate screen counts as ready once its synced Eco equals ECO.
        list.add(open("Ressonador: abrir o Ultimate" + suffix, () -> E2eResonatorSteps.core(second[0]),
                state -> state.eco() == ECO));
        hovered(list, "ressonador-tela-eco" + suffix, ResonatorScreen::ecoSlotCenter);
        if (withDark) {
            list.add(E2eDarkSteps.themeClick("Ressonador: tema escuro no Ultimate", GuiTheme.DARK));
            hovered(list, "ressonador-tela-eco-escuro", ResonatorScreen::ecoSlotCenter);
            list.add(E2eDarkSteps.themeClick("Ressonador: tema claro no Ultimate", GuiTheme.LIGHT));
        }
        list.add(E2eSteps.close("Ressonador: fechar o Ultimate" + suffix));
    }

    /** Cracked crystals in the Elite's first and last chambers with redstone applied, then a capture of the Armilar. */
    static void crackedChamberSteps(List<DevEndToEnd.Step> list, BlockPos[] origin) {
        // Puts cracked crystals in chamber 0 and the last chamber, and sets redstone 14 as the
        // catalyst. The wait expects codes 5 and 6 for the two chambers and a negative
        // rechargeStart.
        list.add(new DevEndToEnd.Step("Ressonador: rachados na câmara, com catalisador", 20_000,
                () -> E2eWorld.onServer(server -> {
                    ResonanceCoreBlockEntity elite = elite(server.overworld(), origin);
                    elite.setCrystalAt(WORN, cracked(new ItemStack(ModItems.SIGNAL_CRYSTAL.get())));
                    // The last index comes from elite.chambers(), so this keeps working if the
                    // chamber count changes.
                    elite.setCrystalAt(elite.chambers() - 1,
                            cracked(new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get())));
                    elite.setRedstone(14);
                    return null;
                }), () -> {
            ChamberView view = view(origin[0]);
            // Besides the chamber codes, the wait needs at least OPEN_RETRY_TICKS step ticks, so
            // the view has time to settle before the capture.
            return view.chambers()[0] == 5
                    && view.chambers()[view.chambers().length - 1] == 6
                    && view.rechargeStart() < 0 && DevEndToEnd.stepTicks >= OPEN_RETRY_TICKS;
        }, () -> "rachados no cliente, recarga " + view(origin[0]).rechargeStart()));
        list.add(DevEndToEnd.capture("armilar-rachado"));
    }

    /**
     * Uses the block at pos, then waits until a ResonatorScreen for that exact position has a
     * non-null state that passes ready.
     */
    private static DevEndToEnd.Step open(String name, Supplier<BlockPos> pos, Predicate<ResonatorStatePayload> ready) {
        return new DevEndToEnd.Step(name, 20_000, () -> E2eUi.useOn(pos.get()), () -> {
            // If no screen is open, the use is repeated every OPEN_RETRY_TICKS ticks (at 40, 80
            // and so on), skipping tick 0 when the action has just run.
            if (Minecraft.getInstance().screen == null && DevEndToEnd.stepTicks > 0
                    && DevEndToEnd.stepTicks % OPEN_RETRY_TICKS == 0) {
                E2eUi.useOn(pos.get());
            }
            Screen currentScreen = Minecraft.getInstance().screen;
            // Comparing the menu position with pos keeps a screen left open for the other Core
            // from counting as a pass.
            return currentScreen instanceof ResonatorScreen screen
                    && screen.getMenu().state() != null
                    && screen.getMenu().pos().equals(pos.get())
                    && ready.test(screen.getMenu().state());
        }, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    /**
     * Adds two steps: a hover-and-capture step, then DevEndToEnd.clipCheck on the same image name.
     */
    private static void hovered(List<DevEndToEnd.Step> list, String name, Function<ResonatorScreen, int[]> at) {
        // The action moves the mouse to the point returned by at, read as {x, y}. It fails at once
        // if the open screen is not a ResonatorScreen.
        list.add(new DevEndToEnd.Step("captura " + name, 20_000, () -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof ResonatorScreen screen) {
                int[] point = at.apply(screen);
                E2eUi.moveMouse(point[0], point[1]);
                return;
            }
            throw new DevEndToEnd.StepFailure("sem a tela do Núcleo: "
                    + DevEndToEnd.describe(Minecraft.getInstance().screen));
        }, () -> {
            // Waits 8 step ticks after the mouse moves so the hover has time to draw before the
            // capture.
            if (DevEndToEnd.stepTicks < 8) {
                return false;
            }
            DevEndToEnd.capture(Minecraft.getInstance(), name);
            return true;
        }, () -> name + ".png"));
        list.add(DevEndToEnd.clipCheck(name));
    }

    /**
     * Changes the given stack in place, setting charge and integrity to 0, and returns that same
     * stack so calls can be nested.
     */
    static ItemStack cracked(ItemStack stack) {
        SignalCrystalItem.setCharge(stack, 0);
        SignalCrystalItem.setIntegrity(stack, 0);
        return stack;
    }

    /**
     * Reads the client level, so it reports what the client has received, not the server's state.
     */
    private static boolean formed(BlockPos pos) {
        BlockState state = Minecraft.getInstance().level.getBlockState(pos);
        // hasProperty comes first because getValue throws when the block there has no FORMED
        // property, for example before the structure exists.
        return state.hasProperty(ResonatorPartBlock.FORMED) && state.getValue(ResonatorPartBlock.FORMED);
    }

    /**
     * Looks up the Core of the Elite at origin[0] on the server and casts it. This expects a
     * ResonanceCoreBlockEntity at that position.
     */
    private static ResonanceCoreBlockEntity elite(ServerLevel level, BlockPos[] origin) {
        return (ResonanceCoreBlockEntity) level.getBlockEntity(E2eResonatorSteps.core(origin[0]));
    }

    /**
     * Returns the client-side chamber view of the Core at origin, which the waits use to confirm
     * what the client has received.
     */
    private static ChamberView view(BlockPos origin) {
        return ((ResonanceCoreBlockEntity) Minecraft.getInstance().level
                .getBlockEntity(E2eResonatorSteps.core(origin))).clientView();
    }
}
