// Stand-in host part: the integrated server — one MinecraftServer (overworld used), its start and tick
// events on NeoForge.EVENT_BUS, the host's player, and the server end of the player's actions.
package standin.host;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class ServerSide {
    /**
     * The game sends the chunks within the server's view distance, but this stub uses this fixed
     * radius, so sendChunksAround covers a 5 by 5 square of chunks: a player at block x 37 is in
     * chunk 2 (37 >> 4) and gets chunk columns 0 to 4.
     */
    private static final int VIEW = 2;
    private final Host host;
    private final IEventBus modBus;
    private final ModContainer container;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private ClientSide client;
    /** Saves of each config spec already answered with a reload (the file watcher's part). */
    private final java.util.Map<net.neoforged.fml.config.ModConfig, Integer> savesSeen = new java.util.HashMap<>();

    ServerSide(Host host, IEventBus modBus, ModContainer container) {
        this.host = host;
        this.modBus = modBus;
        this.container = container;
    }

    MinecraftServer server() {
        return server;
    }

    ServerLevel level() {
        return level;
    }

    ServerPlayer player() {
        return player;
    }

    void start() {
        RegistryAccess access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        server = MinecraftServer.createTemporary(access);
        server.setResourceManager(new ClasspathResourceManager("data"));
        level = server.overworld();
        server.addTickListener(new MinecraftServer.TickListener() {
            @Override
            public void serverPre(MinecraftServer s) {
                // The hasTime supplier is always true in this stub, unlike the game loop, where it
                // turns false once the tick's time budget is spent; a handler that stops work
                // early on it never does so here, and tick() passes the same constant to
                // tickServer.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, s));
            }

            @Override
            public void serverPost(MinecraftServer s) {
                for (ServerPlayer p : List.copyOf(s.getPlayerList().getPlayers())) {
                    NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
                    p.tick();
                    NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
                }
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, s));
                reloadSavedConfigs();
            }

            @Override
            public void levelPre(ServerLevel l) {
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, l));
            }

            @Override
            public void levelPost(ServerLevel l) {
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, l));
            }
        });
        PlayerList.onJoin = p -> {
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(p.getServer().getPlayerList(), p));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        };
        PlayerList.onLeave = p -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));

        ModEvents.loadConfigs(modBus, container, true);
        reloadSavedConfigs(); // what the files hold now is the loaded state
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.INTEGRATED, Commands.createValidationContext(access)));
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(access));
        for (PreparableReloadListener l : reload.getListeners()) {
            runReload(l, server.getResourceManager(), server::execute);
        }
        server.runAllTasks();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(access, false, false));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        for (ServerLevel l : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(l));
            for (TicketController c : RegisterTicketControllersEvent.controllers()) {
                c.validate(l);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        player = new ServerPlayer(server, level, Host.playerProfile(), ClientInformation.createDefault());
        player.moveTo(0.5, 1, 0.5, 0, 0);
    }

    /** The host's player joins (login events), once the client side is connected. */
    void addPlayer() {
        server.getPlayerList().op(player.getGameProfile());
        // The player's connection: payloads and system messages sent on it reach the host's client side.
        net.minecraft.server.network.ServerGamePacketListenerImpl.clientSink = (p, packet) -> {
            if (packet instanceof net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, payload);
            } else if (packet instanceof ServerPlayer.SystemMessage m) {
                client.systemMessage(m.message(), m.overlay());
            }
        };
        server.getPlayerList().placeNewPlayer(new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND),
                player, net.minecraft.server.network.CommonListenerCookie.createInitial(player.getGameProfile(), false));
        sendChunksAround(player);
    }

    /** The chunks around the player are sent to it (the stand-in's view distance is small). */
    void sendChunksAround(ServerPlayer p) {
        int cx = p.blockPosition().getX() >> 4;
        int cz = p.blockPosition().getZ() >> 4;
        for (int x = cx - VIEW; x <= cx + VIEW; x++) {
            for (int z = cz - VIEW; z <= cz + VIEW; z++) {
                LevelChunk chunk = level.getChunk(x, z);
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(p, chunk, level));
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(p, chunk, level));
            }
        }
    }

    /** Unloads or reloads a chunk of the level (the level keeps chunks near players, spawn and tickets); posts the chunk events when it changed. */
    boolean setChunkLoaded(int x, int z, boolean loaded) {
        boolean was = level.hasChunk(x, z);
        LevelChunk chunk = level.getChunk(x, z);
        level.setChunkLoaded(x, z, loaded);
        boolean now = level.hasChunk(x, z);
        if (was && !now) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
        }
        if (loaded && !was && now) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
            NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, chunk, level));
        }
        return now == loaded;
    }

    /** Runs a reload listener to the end (background and game work in this thread). */
    static void runReload(PreparableReloadListener listener, net.minecraft.server.packs.resources.ResourceManager rm,
            java.util.concurrent.Executor game) {
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        // The game runs a listener's preparation on a background executor and its apply step on
        // the server thread, and the barrier holds until every listener has prepared; here both
        // executors run inline and the barrier passes at once, so each listener finishes before
        // the next one starts.
        listener.reload(barrier, rm, Runnable::run, Runnable::run).join();
    }

    void join(ClientSide client) {
        this.client = client;
        ServerPlayer.menuOpenListener = (p, menu, title, extra) -> {
            if (p == player) {
                client.openMenu(p, menu, title, extra);
            }
        };
        ServerPlayer.menuCloseListener = p -> {
            if (p == player) {
                client.serverClosedMenu();
            }
        };
    }

    void tick() {
        server.tickServer(() -> true);
    }

    /**
     * The game's config file watcher: a loaded config whose spec was saved since the last look
     * (its file written) is read again and ModConfigEvent.Reloading is posted on the mod bus.
     */
    private void reloadSavedConfigs() {
        for (var config : container.getConfigs()) {
            if (!(config.getSpec() instanceof net.neoforged.neoforge.common.ModConfigSpec spec) || !spec.isLoaded()) continue;
            // FML watches the config files themselves, so an edit made outside the game also
            // triggers a reload; here only a save counted by the spec does, checked after each
            // server tick, and the first look at a config only records its count.
            Integer seen = savesSeen.put(config, spec.saveCount());
            if (seen != null && seen != spec.saveCount()) {
                modBus.post(new net.neoforged.fml.event.config.ModConfigEvent.Reloading(config));
            }
        }
    }

    /** Stops the server as the game does (events, then levels unload). */
    void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.getPlayerList().remove(player);
        for (ServerLevel l : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        }
        server.close();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Stands the player close to the face that is clicked, so reach checks pass. */
    void standNear(BlockPos pos, Direction face) {
        BlockPos stand = pos.relative(face).relative(face.getAxis().isVertical() ? Direction.SOUTH : face);
        player.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0, 0);
    }

    InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        // The player steps up to a block out of his reach; one within reach is used from where he stands.
        if (!player.canInteractWithBlock(hit.getBlockPos(), 1.0)) {
            standNear(hit.getBlockPos(), hit.getDirection());
        }
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        if (event.getUseBlock() == TriState.FALSE && event.getUseItem() == TriState.FALSE) {
            return InteractionResult.PASS;
        }
        InteractionResult r = player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
        player.containerMenu.broadcastChanges();
        return r;
    }

    InteractionResult useItem(InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = CommonHooks.onRightClickItem(player, hand);
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResult r = player.gameMode.useItem(player, level, player.getItemInHand(hand), hand);
        player.containerMenu.broadcastChanges();
        return r;
    }

    boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        return player.gameMode.destroyBlock(pos);
    }

    void containerClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType type) {
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, button, type, player);
            player.containerMenu.broadcastChanges();
        }
    }

    void containerButtonClick(int containerId, int buttonId) {
        if (player.containerMenu.containerId == containerId && player.containerMenu.clickMenuButton(player, buttonId)) {
            player.containerMenu.broadcastChanges();
        }
    }

    void containerClose(int containerId) {
        if (player.containerMenu != player.inventoryMenu && player.containerMenu.containerId == containerId) {
            player.doCloseContainer();
        }
    }

    int command(String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = CommandSourceStack.forPlayer(player);
        return server.getCommands().performPrefixedCommand(source, cmd);
    }

    static Vec3 faceCenter(BlockPos pos, Direction face) {
        return Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
    }
}
