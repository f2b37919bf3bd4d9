package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * O roteador escolhido no tablet e o painel mandado dele: escolha, alvo e o ciclo de envio.
 * Trocar a escolha derruba alvo e painel, e a revalidacao (sumiu, perdeu visibilidade,
 * descarregado) fica perto do dado que ela le.
 */
final class TabletChosenNode {
    /**
     * Fixed for the life of this object; every payload built here carries this container id.
     */
    private final ServerPlayer viewer;
    private final int containerId;

    @Nullable
    private NodeIndex.NodeKey chosen;
    /**
     * Reset to ATTACHED whenever the chosen router changes, so a target never carries over from
     * another router.
     */
    private EditTargetRef targetRef = EditTargetRef.ATTACHED;
    private boolean panelForced;
    @Nullable
    private TabletPanelPayload sentPanel;
    /**
     * The router change version and the network save version seen when the last panel was built; a
     * difference from either makes the next poll due.
     */
    private int panelChangeVersion;
    private int panelDataVersion;
    private long panelTick;
    /** Ultima leitura do roteador, mandada tambem enquanto ele esta descarregado. */
    @Nullable
    private RouterSnapshot lastKnown;

    TabletChosenNode(ServerPlayer viewer, int containerId) {
        this.viewer = viewer;
        this.containerId = containerId;
    }

    @Nullable
    NodeIndex.NodeKey chosen() {
        return chosen;
    }

    EditTargetRef targetRef() {
        return targetRef;
    }

    /** Restaura um alvo guardado, sem revalidar. */
    void restoreTarget(EditTargetRef target) {
        this.targetRef = target;
    }

    /** O BE do nodo editado, se carregado e ainda visivel ao jogador; {@code null} senao. */
    @Nullable
    RouterBlockEntity editedRouter() {
        NodeIndex.Entry entry = chosenEntry();
        return entry == null ? null : TabletNodes.loadedRouter(viewer.server, NodeIndex.get(viewer.server), entry);
    }

    /** A entrada do indice do nodo escolhido, descartada se sumiu ou deixou de ser visivel. */
    private NodeIndex.@Nullable Entry chosenEntry() {
        if (chosen == null) {
            return null;
        }
        MinecraftServer server = viewer.server;
        NodeIndex.Entry entry = NodeIndex.get(server).entry(chosen);
        // Both a missing entry and one the viewer can no longer see give null. Permission level 2
        // counts as operator for visibility.
        return entry instanceof NodeIndex.Entry e && TabletNodes.visible(e, NetworkSavedData.get(server),
                viewer.hasPermissions(2), viewer.getUUID()) ? e : null;
    }

    /**
     * Escolhe um nodo para editar ({@code null} limpa a escolha). Nodo sumido ou invisivel ao
     * jogador limpa a escolha. Em qualquer caso aceito, o proximo painel e forcado.
     *
     * @return {@code true} se o nodo e visivel depois da checagem
     */
    boolean choose(@Nullable NodeIndex.NodeKey key) {
        if (key != null) {
            MinecraftServer server = viewer.server;
            NodeIndex.Entry entry = NodeIndex.get(server).entry(key);
            if (entry == null || !TabletNodes.visible(entry, NetworkSavedData.get(server),
                    viewer.hasPermissions(2), viewer.getUUID())) {
                // A rejected key also drops the current choice, not only the request.
                switchTo(null);
                return false;
            }
        }
        // Choosing the same node again keeps its target and last reading; only the next panel is
        // forced.
        if (!Objects.equals(key, chosen)) {
            switchTo(key);
        }
        panelForced = true;
        return true;
    }

    /**
     * Troca de roteador editado ({@code null} limpa). Derruba o que e do roteador anterior:
     * o alvo, a ultima leitura e o painel mandado.
     */
    private void switchTo(@Nullable NodeIndex.NodeKey key) {
        chosen = key;
        targetRef = EditTargetRef.ATTACHED;
        lastKnown = null;
        sentPanel = null;
        panelForced = true;
    }

    /**
     * O alvo escolhido, revalidado contra o roteador carregado; se o alvo mudou, o proximo
     * painel e forcado. Sem roteador carregado, devolve o alvo guardado.
     */
    EditTarget validTarget() {
        RouterBlockEntity router = editedRouter();
        if (router == null) {
            return targetRef.target();
        }
        EditTargetRef fresh = targetRef.refresh(router);
        if (!fresh.equals(targetRef)) {
            targetRef = fresh;
            panelForced = true;
        }
        return targetRef.target();
    }

    /**
     * O alvo para agir. {@code null} se o alvo era remoto e a revalidacao o fez cair para o
     * atacado, para a acao nao ir parar no alvo errado.
     */
    @Nullable
    EditTarget actionTarget() {
        // Read before validTarget, because validTarget may replace targetRef with its refreshed
        // value.
        boolean wasRemote = !targetRef.target().attached();
        EditTarget target = validTarget();
        return wasRemote && target.attached() ? null : target;
    }

    /**
     * Resolve o alvo pedido pelo cliente no roteador editado.
     *
     * @return {@code true} se o alvo foi aceito
     */
    boolean selectTarget(EditTarget target, @Nullable BlockPos pos, @Nullable ResourceLocation block) {
        RouterBlockEntity router = editedRouter();
        if (router == null) {
            return false;
        }
        EditTargetRef resolved = EditTargetRef.resolve(router, target, pos, block);
        if (resolved == null) {
            return false;
        }
        // Refreshes the stored target first, so the comparison below is against the current ref
        // and not a stale one.
        validTarget();
        if (!resolved.equals(targetRef)) {
            targetRef = resolved;
            panelForced = true;
        }
        return true;
    }

    /** Uma edicao foi aplicada: forca o proximo painel. */
    void editApplied() {
        panelForced = true;
    }

    /**
     * O painel do nodo editado, pronto para ir &mdash; {@code null} enquanto nada mudou. Reavalia
     * quando forcado, a cada 20 ticks (o alcance muda quando o jogador anda), ou quando mudam a
     * versao do roteador ou a do save de redes.
     */
    @Nullable
    TabletPanelPayload poll() {
        if (chosen == null) {
            return null;
        }
        MinecraftServer server = viewer.server;
        NodeIndex.Entry entry = chosenEntry();
        if (entry == null) {
            // Sumiu ou deixou de ser visivel: limpa a escolha e manda um painel vazio.
            chosen = null;
            targetRef = EditTargetRef.ATTACHED;
            lastKnown = null;
            sentPanel = null;
            return new TabletPanelPayload(containerId, Optional.empty(), Optional.empty(),
                    PanelAccess.READ_UNLOADED, -1, 0);
        }
        RouterBlockEntity router = TabletNodes.loadedRouter(server, NodeIndex.get(server), entry);
        long now = server.getTickCount();
        int dataVersion = NetworkSavedData.get(server).version();
        // An unloaded router counts as version 0, so a router that goes from loaded to unloaded
        // makes the poll due unless its version was already 0.
        int changeVersion = router == null ? 0 : router.changeVersion();
        // 20 ticks is one second at the normal tick rate. This periodic rebuild keeps distance and
        // reach current while the player moves.
        boolean due = panelForced || sentPanel == null || now - panelTick >= 20L
                || changeVersion != panelChangeVersion || dataVersion != panelDataVersion;
        if (!due) {
            return null;
        }
        panelForced = false;
        panelTick = now;
        panelChangeVersion = changeVersion;
        panelDataVersion = dataVersion;

        // These defaults are what an unloaded router sends: the last reading, no distance (-1) and
        // range 0.
        PanelAccess access = PanelAccess.READ_UNLOADED;
        int distance = -1;
        int range = 0;
        if (router != null) {
            // lastKnown is refreshed only while the router is loaded; after that, the old reading
            // is what goes out.
            lastKnown = RouterSnapshot.capture(router, viewer, validTarget());
            access = TabletMenu.inReach(viewer, router) ? PanelAccess.EDIT : PanelAccess.READ_OUT_OF_REACH;
            range = Config.TIERS.get(router.tier()).range().get();
            if (router.getLevel() == viewer.level()) {
                // Straight-line distance to the block centre, rounded. An offset of 3 and 4 blocks
                // gives 5. It is left at -1 in another dimension.
                distance = (int) Math.round(Math.sqrt(
                        viewer.position().distanceToSqr(Vec3.atCenterOf(router.getBlockPos()))));
            }
        }
        TabletPanelPayload built = new TabletPanelPayload(
                containerId, Optional.of(chosen), Optional.ofNullable(lastKnown),
                access, distance, range);
        // Even when due, an identical panel in its asSent form is not sent again. The timers above
        // are already reset.
        if (built.asSent().equals(sentPanel)) {
            return null;
        }
        sentPanel = built.asSent();
        return built;
    }
}
