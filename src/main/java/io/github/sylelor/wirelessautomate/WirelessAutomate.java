/*
 * Wires the mod into the host when it is constructed. Deferred registers and both config specs go
 * on the mod bus, together with listeners for config load and reload, payloads, capabilities,
 * common setup and chunk ticket controllers. Game-bus listeners handle commands, the per-tick
 * update, chunk and login tracking, and the clearing of static state. A server config load runs
 * the balance migration before the network, resonator and image managers hear that values changed.
 * Static state is emptied both before a server starts and after it stops, so a second world in the
 * same process starts clean.
 */
package io.github.sylelor.wirelessautomate;

import io.github.sylelor.wirelessautomate.chunk.RouterChunkLoader;
import io.github.sylelor.wirelessautomate.command.WaCommand;
import io.github.sylelor.wirelessautomate.dock.DockAe2;
import io.github.sylelor.wirelessautomate.dock.DockIndex;
import io.github.sylelor.wirelessautomate.dock.DockRs2;
import io.github.sylelor.wirelessautomate.item.tuner.TunerPending;
import io.github.sylelor.wirelessautomate.menu.IdleNetworkUndo;
import io.github.sylelor.wirelessautomate.menu.MachineClipboard;
import io.github.sylelor.wirelessautomate.menu.MachinePasteUndo;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RouterOwners;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModCreativeTabs;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.registry.ModMenus;
import io.github.sylelor.wirelessautomate.registry.ModRecipes;
import io.github.sylelor.wirelessautomate.registry.ModSounds;
import io.github.sylelor.wirelessautomate.repairer.RepairerCapabilities;
import io.github.sylelor.wirelessautomate.repairer.RepairerManager;
import io.github.sylelor.wirelessautomate.resonator.ResonatorCapabilities;
import io.github.sylelor.wirelessautomate.resonator.ResonatorManager;
import io.github.sylelor.wirelessautomate.resonator.ResonatorMembers;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPorts;
import io.github.sylelor.wirelessautomate.resonator.ResonatorProfile;
import io.github.sylelor.wirelessautomate.storage.StorageCapabilities;
import io.github.sylelor.wirelessautomate.storage.StorageNeighbors;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChains;
import io.github.sylelor.wirelessautomate.tv.TvArtSender;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvImageState;
import io.github.sylelor.wirelessautomate.tv.TvLoaded;
import io.github.sylelor.wirelessautomate.tv.TvManager;
import io.github.sylelor.wirelessautomate.tv.TvPreview;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start: joins the registries, configs, payloads, capabilities, commands and the
 * game-bus handlers to the host.
 */
@Mod(WirelessAutomate.MOD_ID)
public final class WirelessAutomate {
    public static final String MOD_ID = "wirelessautomate";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The host builds this with its mod bus and container. Registers and listeners are added here,
     * before the host fires the registration and config events they wait for.
     */
    public WirelessAutomate(IEventBus modBus, ModContainer container) {
        LOGGER.info("{} starting", MOD_ID);
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModRecipes.SERIALIZERS.register(modBus);
        ModDataComponents.DATA_COMPONENTS.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);

        // The server config is per world: the balance migration of an old world runs when it loads.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Loading passes true and Reloading passes false; that flag only decides whether
        // NetworkManager is notified.
        modBus.addListener(ModConfigEvent.Loading.class, event -> configLoaded(event.getConfig(), true));
        modBus.addListener(ModConfigEvent.Reloading.class, event -> configLoaded(event.getConfig(), false));

        modBus.addListener(RegisterPayloadHandlersEvent.class, ModPayloads::register);
        modBus.addListener(RegisterCapabilitiesEvent.class, WirelessAutomate::registerCapabilities);
        // The RS2 dock hooks in during common setup, after registration has finished.
        modBus.addListener(FMLCommonSetupEvent.class, DockRs2::register);
        modBus.addListener(RegisterTicketControllersEvent.class, RouterChunkLoader::register);

        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(RegisterCommandsEvent.class, WaCommand::register);
        game.addListener(ServerTickEvent.Post.class, WirelessAutomate::serverTick);
        // Both start and stop clear static state, so nothing carries over from a previous world
        // even if the stop event was missed.
        game.addListener(ServerAboutToStartEvent.class, event -> reset());
        game.addListener(ServerStoppedEvent.class, event -> reset());
        // The compacting chains are built once recipes exist at server start, and rebuilt on a
        // whole-server datapack sync.
        game.addListener(ServerStartedEvent.class, event -> CompactingChains.rebuild(event.getServer()));
        game.addListener(OnDatapackSyncEvent.class, WirelessAutomate::datapackSync);
        game.addListener(PlayerEvent.PlayerLoggedInEvent.class, WirelessAutomate::loggedIn);
        game.addListener(PlayerEvent.PlayerLoggedOutEvent.class, WirelessAutomate::loggedOut);
        game.addListener(ChunkEvent.Load.class, WirelessAutomate::chunkLoad);
        game.addListener(ChunkEvent.Unload.class, WirelessAutomate::chunkUnload);
        game.addListener(ChunkWatchEvent.Sent.class, TvArtSender::onChunkSent);
    }

    /**
     * Puts any path in this mod's namespace, for example id("router") gives
     * wirelessautomate:router.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void configLoaded(ModConfig config, boolean firstLoad) {
        // Both specs fire these events, so the identity check keeps the client config from
        // triggering the migration.
        if (config.getSpec() != Config.SPEC) return;
        // Migration runs first, so the managers below read the migrated values when they are told
        // of the change.
        Config.migrateBalance();
        // ConfigReloadListener already tells the engine about file reloads.
        if (firstLoad) NetworkManager.configChanged();
        ResonatorManager.configChanged();
        TvImageState.configChanged();
    }

    /**
     * Storage, resonator, repairer and AE2 dock capabilities are all registered in the same event.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        StorageCapabilities.register(event);
        ResonatorCapabilities.register(event);
        RepairerCapabilities.register(event);
        DockAe2.register(event);
    }

    private static void serverTick(ServerTickEvent.Post event) {
        // Order matters: the network tick runs before storage neighbours, resonators, repairers
        // and screens in each Post tick.
        MinecraftServer server = event.getServer();
        NetworkManager.get().tick(server);
        StorageNeighbors.tick();
        ResonatorManager.tick(server);
        RepairerManager.tick(server);
        TvManager.tick(server);
    }

    /** Recipes were reloaded (a null player means the whole server, after /reload). */
    private static void datapackSync(OnDatapackSyncEvent event) {
        // A sync for a single player (a login) leaves the chains as they are; only a null player
        // rebuilds them.
        if (event.getPlayer() == null) CompactingChains.rebuild(event.getPlayerList().getServer());
    }

    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a ServerPlayer receives the screen image state.
        if (event.getEntity() instanceof ServerPlayer player) TvImageState.onLogin(player);
    }

    /** Drops what was kept for the player between clicks. */
    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Each store is cleared by the player's UUID, so the data a player holds between clicks
        // does not outlive the session.
        UUID id = event.getEntity().getUUID();
        MachineClipboard.forget(id);
        MachinePasteUndo.forget(id);
        IdleNetworkUndo.forget(id);
        TunerPending.forget(id);
        TvPreview.forget(id);
        TvEditing.forget(id);
        TabletMenu.forget(id);
    }

    private static void chunkLoad(ChunkEvent.Load event) {
        // Client-side levels are ignored. The remote index sees every loaded chunk, while the node
        // index is given only full LevelChunk instances.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        RemoteIndex.get().chunkLoaded(level, event.getChunk());
        if (event.getChunk() instanceof LevelChunk chunk) NodeIndex.chunkLoaded(level, chunk);
    }

    private static void chunkUnload(ChunkEvent.Unload event) {
        // Only server-level unloads reach the remote index. It is told that an unload happened,
        // not which chunk it was.
        if (event.getLevel() instanceof ServerLevel) RemoteIndex.chunkUnloaded();
    }

    /** Server-wide state kept in statics starts empty with each server. */
    private static void reset() {
        // Runs on both ServerAboutToStart and ServerStopped, emptying each static store so that no
        // world's state leaks into the next.
        TvManager.reset();
        TvEditing.reset();
        TvLoaded.clearServer();
        ResonatorManager.reset();
        ResonatorPorts.reset();
        ResonatorMembers.reset();
        ResonatorProfile.reset();
        RepairerManager.reset();
        RemoteIndex.reset();
        RouterOwners.reset();
        DockIndex.reset();
        StorageNeighbors.reset();
        CompactingChains.reset();
        MachineClipboard.reset();
        MachinePasteUndo.reset();
        IdleNetworkUndo.reset();
        TunerPending.reset();
        KnownPlayers.clear();
        TabletMenu.reset();
    }
}
