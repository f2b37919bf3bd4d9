package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.client.linker.LinkerOpenClient;
import io.github.sylelor.wirelessautomate.client.tuner.TunerProposal;
import io.github.sylelor.wirelessautomate.item.tuner.ConfiguratorTuner;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;
import io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots;
import io.github.sylelor.wirelessautomate.menu.CompactingPanel;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * The one place every payload of the mod is registered, with the handler of each side. The
 * groups of their own areas (dock, range, tablet, resonator, signal screen) register themselves
 * through their {@code register(PayloadRegistrar)}.
 */
public final class ModPayloads {

    /** Protocol version; a client and a server of different versions refuse each other. */
    public static final String VERSION = "1";

    private ModPayloads() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);
        DockPayloads.register(registrar);
        RangePayloads.register(registrar);
        TabletPayloads.register(registrar);
        ResonatorPayloads.register(registrar);
        TvPayloads.register(registrar);
        FilterPayloads.register(registrar);
        registerRouterEdits(registrar);
        registerStorage(registrar);
        registerLinker(registrar);
    }

    /** Router screen edits (attached, group and machine targets) and the notices they answer with. */
    private static void registerRouterEdits(PayloadRegistrar registrar) {
        registrar.playToServer(SelectTargetPayload.TYPE, SelectTargetPayload.STREAM_CODEC,
                (payload, ctx) -> handleSelectTarget(serverPlayer(ctx), payload));
        registrar.playToServer(SetFacePayload.TYPE, SetFacePayload.STREAM_CODEC,
                (payload, ctx) -> handleSetFace(serverPlayer(ctx), payload));
        registrar.playToServer(SetNetworkPayload.TYPE, SetNetworkPayload.STREAM_CODEC,
                (payload, ctx) -> handleSetNetwork(serverPlayer(ctx), payload));
        registrar.playToServer(FaceActionPayload.TYPE, FaceActionPayload.STREAM_CODEC,
                (payload, ctx) -> handleFaceAction(serverPlayer(ctx), payload));
        registrar.playToServer(RenameRouterPayload.TYPE, RenameRouterPayload.STREAM_CODEC,
                (payload, ctx) -> handleRename(serverPlayer(ctx), payload));
        registrar.playToServer(RenameTargetPayload.TYPE, RenameTargetPayload.STREAM_CODEC,
                (payload, ctx) -> handleRenameTarget(serverPlayer(ctx), payload));
        registrar.playToServer(RevertMachinePayload.TYPE, RevertMachinePayload.STREAM_CODEC,
                (payload, ctx) -> handleRevertMachine(serverPlayer(ctx), payload));
        registrar.playToServer(RevertGroupPayload.TYPE, RevertGroupPayload.STREAM_CODEC,
                (payload, ctx) -> handleRevertGroup(serverPlayer(ctx), payload));
        registrar.playToServer(UnlinkMachinePayload.TYPE, UnlinkMachinePayload.STREAM_CODEC,
                (payload, ctx) -> handleUnlinkMachine(serverPlayer(ctx), payload));
        registrar.playToServer(UpdateMachinePayload.TYPE, UpdateMachinePayload.STREAM_CODEC,
                (payload, ctx) -> handleUpdateMachine(serverPlayer(ctx), payload));
        registrar.playToServer(ClearIdleNetworksPayload.TYPE, ClearIdleNetworksPayload.STREAM_CODEC,
                (payload, ctx) -> handleClearIdleNetworks(serverPlayer(ctx), payload));
        registrar.playToClient(PanelNoticePayload.TYPE, PanelNoticePayload.STREAM_CODEC,
                (payload, ctx) -> PanelNotices.show(payload));
    }

    /** Storage screens (list clicks, contents) and chest upgrades: the crafting grid filled from JEI and the compacting rules. */
    private static void registerStorage(PayloadRegistrar registrar) {
        registrar.playToServer(ChestCraftFillPayload.TYPE, ChestCraftFillPayload.STREAM_CODEC,
                (payload, ctx) -> ChestUpgradeSlots.handleFill(serverPlayer(ctx), payload));
        registrar.playToServer(CompactingRulePayload.TYPE, CompactingRulePayload.STREAM_CODEC,
                (payload, ctx) -> CompactingPanel.handle(serverPlayer(ctx), payload));
        registrar.playToClient(CompactingStatePayload.TYPE, CompactingStatePayload.STREAM_CODEC,
                CompactingPanel::onState);
        registrar.playToServer(StorageActionPayload.TYPE, StorageActionPayload.STREAM_CODEC,
                (payload, ctx) -> StorageListMenu.handle(serverPlayer(ctx), payload));
        registrar.playToClient(StorageViewPayload.TYPE, StorageViewPayload.STREAM_CODEC, StorageListMenu::onView);
    }

    /** The linker's OPEN mode list and the configurator's tuner proposal. */
    private static void registerLinker(PayloadRegistrar registrar) {
        registrar.playToClient(LinkerOpenListPayload.TYPE, LinkerOpenListPayload.STREAM_CODEC,
                (payload, ctx) -> LinkerOpenClient.show(payload));
        registrar.playToServer(LinkerOpenPickPayload.TYPE, LinkerOpenPickPayload.STREAM_CODEC, (payload, ctx) -> {
            ServerPlayer player = serverPlayer(ctx);
            if (player != null) LinkerOpen.pick(player, payload.machine(), payload.router());
        });
        registrar.playToClient(ConfiguratorProposalPayload.TYPE, ConfiguratorProposalPayload.STREAM_CODEC,
                (payload, ctx) -> TunerProposal.receive(payload));
        registrar.playToServer(ConfiguratorCancelPayload.TYPE, ConfiguratorCancelPayload.STREAM_CODEC,
                (payload, ctx) -> ConfiguratorTuner.discard(serverPlayer(ctx), payload.machine()));
    }

    /** The sending player, or null when the context's player is not a server player. */
    @Nullable
    static ServerPlayer serverPlayer(IPayloadContext ctx) {
        return ctx.player() instanceof ServerPlayer player ? player : null;
    }
}
