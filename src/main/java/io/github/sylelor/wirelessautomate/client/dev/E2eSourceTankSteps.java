/*
 * Builds end-to-end steps for the Source tank. sourceTankSteps places two Source tanks with
 * routers on the main network and waits until all 5,000 Source has moved from the first tank to
 * the second. It then hands the second position to scalarSourceSteps, which opens that tank's
 * screen, checks the amount shown, captures it and closes it. Positions live in static fields that
 * are set when the first step runs, so later steps read them through suppliers rather than when
 * the list is built.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.storage.StorageScalarScreen;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageSourceTankBlockEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** O Tanque de Source (com o Ars Nouveau): a tela do tanque e a Source indo de um tanque a outro. */
final class E2eSourceTankSteps {

    /** Source put in the first tank, and expected in the second at the end. */
    private static final long SOURCE = 5_000L;

    /**
     * Both stay BlockPos.ZERO until the first step's action runs, which fixes them relative to
     * E2eWorld.chestA.
     */
    private static BlockPos from = BlockPos.ZERO;
    private static BlockPos to = BlockPos.ZERO;

    private E2eSourceTankSteps() {
    }

    /** A suíte "source": dois tanques com roteador na rede principal, a Source passa de um ao outro. */
    static void sourceTankSteps(List<DevEndToEnd.Step> steps) {
        // Setup is done once NetworkManager contains both routers: the extract router above from
        // and the insert router above to, sharing the main network for Source.
        steps.add(new DevEndToEnd.Step("Source: montar os tanques", 20_000L, () -> {
            // Two blocks west of chest A, clear of the other suites' blocks.
            from = E2eWorld.chestA.offset(-2, 0, 0);
            to = E2eWorld.chestA.offset(-2, 0, 2);
            E2eWorld.onServer(server -> {
                ServerLevel level = server.overworld();
                place(level, from);
                place(level, to);
                // Only the first tank is filled, so 5,000 in the second can only arrive through
                // the routers.
                tank(server, from).store().set(SOURCE);
                router(level, from.above(), PortMode.EXTRACT);
                router(level, to.above(), PortMode.INSERT);
                return null;
            });
        }, () -> E2eWorld.onServer(server -> NetworkManager.get().contains(E2eWorld.router(server, from.above()))
                && NetworkManager.get().contains(E2eWorld.router(server, to.above()))),
                () -> "tanques em " + from.toShortString() + " e " + to.toShortString()));
        // This step does nothing itself and passes only when the second tank holds exactly 5,000
        // and the first is empty; a partial transfer does not pass.
        steps.add(new DevEndToEnd.Step("Source: passa de um tanque ao outro", 30_000L, () -> {},
                () -> E2eWorld.onServer(server -> tank(server, to).store().stored() == SOURCE
                        && tank(server, from).store().stored() == 0L),
                () -> E2eWorld.onServer(server -> "origem " + tank(server, from).store().stored()
                        + ", destino " + tank(server, to).store().stored())));
        // A supplier is passed because to is only set when the first step runs; passing the
        // field's value now would hand over BlockPos.ZERO.
        scalarSourceSteps(steps, () -> to);
    }

    /** Abre a tela do Tanque de Source da posição e confere a quantidade mostrada. */
    static void scalarSourceSteps(List<DevEndToEnd.Step> steps, Supplier<BlockPos> pos) {
        // A one-element array lets the setup lambda record the amount that the screen check later
        // compares against.
        long[] stored = new long[1];
        steps.add(new DevEndToEnd.Step("Source: preparar o tanque", 20_000L, () -> E2eWorld.onServer(server -> {
            ServerLevel level = server.overworld();
            // An existing Source tank is kept with its contents, as after the transfer above;
            // otherwise a new one is placed and filled with 5,000.
            if (!(level.getBlockEntity(pos.get()) instanceof StorageSourceTankBlockEntity)) {
                place(level, pos.get());
                tank(server, pos.get()).store().set(SOURCE);
            }
            stored[0] = tank(server, pos.get()).store().stored();
            return null;
        }), () -> Minecraft.getInstance().level.getBlockEntity(pos.get()) instanceof StorageSourceTankBlockEntity,
                () -> "tanque em " + pos.get().toShortString()));
        // Passes only after the menu has received its data and shows exactly the amount recorded
        // during preparation.
        steps.add(new DevEndToEnd.Step("Source: abrir a tela", 20_000L,
                () -> E2eUi.useOn(pos.get()),
                () -> Minecraft.getInstance().screen instanceof StorageScalarScreen screen
                        && screen.getMenu().received()
                        && screen.getMenu().stored() == stored[0],
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen) + ", esperado " + stored[0]));
        // capture, clipCheck and close come after the screen check, so the image is taken with the
        // confirmed amount on screen.
        steps.add(DevEndToEnd.capture("source-1-tela"));
        steps.add(DevEndToEnd.clipCheck("tela do Tanque de Source"));
        steps.add(E2eSteps.close("Source: fechar"));
    }

    private static void place(ServerLevel level, BlockPos pos) {
        level.setBlockAndUpdate(pos, ModBlocks.STORAGE.get(StorageKind.SOURCE_TANK).get()
                .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ELITE));
    }

    /**
     * Unlike the showcase routers, this one joins E2eWorld.mainNetwork and sets only the Source
     * mode on its UP face.
     */
    private static void router(ServerLevel level, BlockPos pos, PortMode mode) {
        level.setBlockAndUpdate(pos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ELITE));
        RouterBlockEntity router = (RouterBlockEntity) level.getBlockEntity(pos);
        router.setNetworkId(E2eWorld.mainNetwork);
        router.setNetworkId(ResourceType.SOURCE, E2eWorld.mainNetwork);
        router.setMode(ResourceType.SOURCE, Direction.UP, mode);
    }

    /**
     * The cast assumes a Source tank at pos; a different block entity there throws
     * ClassCastException.
     */
    private static StorageSourceTankBlockEntity tank(MinecraftServer server, BlockPos pos) {
        return (StorageSourceTankBlockEntity) server.overworld().getBlockEntity(pos);
    }
}
