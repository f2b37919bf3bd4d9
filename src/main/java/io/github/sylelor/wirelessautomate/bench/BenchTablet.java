/*
 * Opens a TabletMenu for a fake player and times the tablet's payload polling tick by tick. open
 * builds the menu and, for the two tablet scenarios, opens either range rows or the machines view.
 * sync is then called each tick: it times pollPayloads alone and adds each payload's kind and
 * encoded size to the counters. payloadLine and bytes report those counters, and close drops the
 * menu, after which sync returns 0 and payloadLine returns an empty string. The counters only
 * grow: neither open nor close resets them.
 */
package io.github.sylelor.wirelessautomate.bench;

import com.mojang.authlib.GameProfile;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletHeaderPayload;
import io.github.sylelor.wirelessautomate.packet.TabletLivePayload;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPagePayload;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Exercises the tablet's synchronization path: opens a tablet menu for a fake player and measures
 * the time spent polling its payloads each tick, along with the encoded size and kind of every
 * payload produced.
 */
final class BenchTablet {

    private final BenchScene scene;
    /**
     * Null before open and after close; sync and payloadLine check it before use.
     */
    private @Nullable TabletMenu tablet;
    private long tabletBytes;
    private int tabletHeaders;
    private int tabletPages;
    private int tabletLives;

    BenchTablet(BenchScene scene) {
        this.scene = scene;
    }

    void close() {
        tablet = null;
    }

    void open() {
        // The fake player uses BenchScene.OWNER as its profile id and is placed centered on the
        // origin block, 2 blocks above it.
        FakePlayer player = FakePlayerFactory.get(scene.level,
                new GameProfile(BenchScene.OWNER, "[wa-bench]"));
        player.setPos(BenchScene.ORIGIN.getX() + 0.5, BenchScene.ORIGIN.getY() + 2, BenchScene.ORIGIN.getZ() + 0.5);
        // Built straight on the server side with window id 1, without going through a real menu
        // screen.
        TabletMenu menu = new TabletMenu(1, player.getInventory(), player);
        tablet = menu;
        if (scene.scenario == BenchScenario.TABLET_RANGE) {
            openRangeRows(menu);
        } else if (scene.scenario == BenchScenario.TABLET_MACHINES) {
            openMachines(menu);
        }
    }

    /** Abre a visão por máquinas e, nela, o bloco do barril. */
    private static void openMachines(TabletMenu menu) {
        // Switches to the machines view, then opens the barrel's block entry by its registry key.
        menu.machines(TabletMachinesPayload.Action.MACHINES, Optional.empty());
        menu.machines(TabletMachinesPayload.Action.OPEN_BLOCK,
                Optional.of(BuiltInRegistries.BLOCK.getKey(Blocks.BARREL)));
    }

    /**
     * Abre as linhas de intervalo nos primeiros nós com roteador e pede o agrupamento total do
     * primeiro grupo do primeiro nó.
     */
    private static final int RANGE_ROWS_OPENED = 4;

    /**
     * Only nodes with a router count toward the limit of 4; after that the loop still visits the
     * remaining nodes but skips them. Only the first opened node asks for SHOW_ALL, using its
     * first group's id, and only if it has any group.
     */
    private void openRangeRows(TabletMenu menu) {
        int opened = 0;
        for (BenchScene.Node node : scene.nodes) {
            RouterBlockEntity router = scene.router(node);
            if (router == null || opened >= RANGE_ROWS_OPENED) {
                continue;
            }
            NodeIndex.NodeKey key = NodeIndex.NodeKey.of(scene.level, router.getBlockPos());
            menu.tree(TabletTreePayload.Action.OPEN, key, 0);
            RemoteMachines remotes = router.remoteMachines();
            if (opened == 0 && remotes.groupCount() > 0) {
                menu.tree(TabletTreePayload.Action.SHOW_ALL, key, remotes.groupAt(0).id());
            }
            opened++;
        }
    }

    /** One tick of the tablet: polls the menu payloads and returns the time it took. */
    long sync() {
        TabletMenu menu = tablet;
        if (menu == null) {
            return 0;
        }
        // Only pollPayloads is timed; the encoding and counting below happen outside the measured
        // span.
        long start = System.nanoTime();
        List<CustomPacketPayload> payloads = menu.pollPayloads();
        long nanos = System.nanoTime() - start;
        // Payloads of any other type add 0 bytes, since encodedSize writes nothing for them, and
        // increase none of the counters.
        for (CustomPacketPayload payload : payloads) {
            tabletBytes += encodedSize(payload);
            if (payload instanceof TabletHeaderPayload) {
                tabletHeaders++;
            } else if (payload instanceof TabletPagePayload) {
                tabletPages++;
            } else if (payload instanceof TabletLivePayload) {
                tabletLives++;
            }
        }
        return nanos;
    }

    String payloadLine() {
        TabletMenu menu = tablet;
        if (menu == null) {
            return "";
        }
        // The snapshot is read when the line is built, so the node and row counts show the page as
        // it stands then, not at open.
        TabletSnapshot page = menu.snapshot();
        return String.format(Locale.ROOT,
                "  Tablet: %d cabeçalho(s), %d página(s), %d pacote(s) de estado e vazão depois da abertura;"
                        + " página com %d nós, %d linhas da árvore e %d da visão por máquinas"
                        + " (%d casam, %d no índice visível)",
                tabletHeaders, tabletPages, tabletLives,
                page.nodes().size(), page.rows().rows().size(), page.machineRows().rows().size(),
                page.matchingNodes(), page.totalNodes());
    }

    /** Encodes the payload with its own codec to measure its size for the report. */
    private int encodedSize(CustomPacketPayload payload) {
        // A fresh unpooled buffer per payload, created with the level's registry access for the
        // codecs; its writer index after encoding is the byte size, and it is released right
        // after.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                scene.level.registryAccess());
        if (payload instanceof TabletHeaderPayload header) {
            TabletHeaderPayload.STREAM_CODEC.encode(buf, header);
        } else if (payload instanceof TabletPagePayload page) {
            TabletPagePayload.STREAM_CODEC.encode(buf, page);
        } else if (payload instanceof TabletLivePayload live) {
            TabletLivePayload.STREAM_CODEC.encode(buf, live);
        }
        int size = buf.writerIndex();
        buf.release();
        return size;
    }

    /**
     * Total encoded bytes across every sync since construction.
     */
    long bytes() {
        return tabletBytes;
    }
}
