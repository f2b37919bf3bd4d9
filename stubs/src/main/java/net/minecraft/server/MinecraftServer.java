// Stand-in for Minecraft's MinecraftServer: levels, players, recipes, commands, a task queue and the tick loop.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements CommandSource, AutoCloseable {
    private final Path worldDir;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final RecipeManager recipeManager;
    private final Commands commands = new Commands(Commands.CommandSelection.ALL);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<TickListener> tickListeners = new ArrayList<>();
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private boolean running = true;

    /** Host hook around the tick: the host posts ServerTickEvent.Pre/Post and LevelTickEvent.Pre/Post here. */
    public interface TickListener {
        default void serverPre(MinecraftServer server) {}
        default void serverPost(MinecraftServer server) {}
        default void levelPre(ServerLevel level) {}
        default void levelPost(ServerLevel level) {}
    }

    public MinecraftServer(Path worldDir, RegistryAccess registryAccess) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir;
        this.profileCache = new GameProfileCache(getFile("usercache.json"));
        this.registryAccess = registryAccess;
        this.playerList = new PlayerList(this);
        this.recipeManager = new RecipeManager(registryAccess);
        for (ResourceKey<Level> k : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(k, new ServerLevel(this, k));
    }
    /** A server with a fresh temporary world folder. */
    public static MinecraftServer createTemporary(RegistryAccess registryAccess) {
        try { return new MinecraftServer(Files.createTempDirectory("standin-world"), registryAccess); }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    public void addTickListener(TickListener l) { tickListeners.add(l); }
    public void removeTickListener(TickListener l) { tickListeners.remove(l); }

    /** One server tick: queued tasks, then each level (scheduled ticks, block entity tickers, entities) between the listeners. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        tickCount++;
        // This stub runs queued tasks inside the tick, while Minecraft runs them between ticks in
        // its server loop.
        runAllTasks();
        for (TickListener l : List.copyOf(tickListeners)) l.serverPre(this);
        boolean levelsRun = tickRateManager.runsNormally();
        tickRateManager.tick();
        for (ServerLevel level : getAllLevels()) {
            // While the tick rate is frozen, this stub skips every level and its level listeners,
            // while Minecraft still calls each level's tick, which then runs only what may run
            // while frozen, such as players.
            if (!levelsRun) continue;
            for (TickListener l : List.copyOf(tickListeners)) l.levelPre(level);
            level.tick(hasTimeLeft);
            for (TickListener l : List.copyOf(tickListeners)) l.levelPost(level);
        }
        for (TickListener l : List.copyOf(tickListeners)) l.serverPost(this);
    }
    public void tickServer() { tickServer(() -> true); }
    /** Runs the queued tasks that are due (tasks queued meanwhile wait for the next call). */
    public void runAllTasks() {
        List<Runnable> now = new ArrayList<>();
        Runnable r;
        while ((r = tasks.poll()) != null) now.add(r);
        runningTask = true;
        try {
            for (Runnable t : now) {
                // A TickTask waits here until the tick count reaches its tick, while Minecraft's
                // shouldRun runs it whenever the tick has time left.
                if (t instanceof TickTask tt && tt.getTick() > tickCount) tasks.add(t); else t.run();
            }
        } finally { runningTask = false; }
    }
    private boolean runningTask;
    /** Runs at once on the server thread outside a task, else queues for the next tick (as Minecraft's event loop). */
    public void execute(Runnable task) { if (isSameThread() && !runningTask) task.run(); else tasks.add(task); }
    public void tell(TickTask task) { tasks.add(task); }
    public void executeIfPossible(Runnable task) { if (isSameThread()) task.run(); else execute(task); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public Thread getRunningThread() { return serverThread; }
    public int getTickCount() { return tickCount; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public boolean isRunning() { return running; }
    /**
     * This stub ignores wait, while Minecraft's halt(true) also joins the server thread.
     */
    public void halt(boolean wait) { running = false; }
    @Override public void close() { saveEverything(); running = false; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    @Nullable public GameProfileCache getProfileCache() { return profileCache; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ResourceManager getResourceManager() { return resourceManager; }
    /** Sets the server's data resources and loads them as a data pack reload does (tags, recipes). */
    public void setResourceManager(ResourceManager rm) {
        resourceManager = rm;
        List<net.minecraft.resources.ResourceLocation> failed = ServerResources.reload(this, rm);
        if (!failed.isEmpty()) org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).warn("Recipes that failed to load: {}", failed);
    }
    private net.minecraft.server.packs.repository.PackRepository packRepository;
    public net.minecraft.server.packs.repository.PackRepository getPackRepository() {
        if (packRepository == null) packRepository = new net.minecraft.server.packs.repository.PackRepository(getWorldPath(LevelResource.DATAPACK_DIR));
        return packRepository;
    }
    /** Reloads the data of the given packs as /reload does: the classpath data plus the selected world folder packs; recipes and tags anew. */
    public java.util.concurrent.CompletableFuture<Void> reloadResources(java.util.Collection<String> packIds) {
        var repo = getPackRepository();
        repo.setSelected(packIds);
        var rm = new net.minecraft.server.packs.resources.ClasspathResourceManager("data");
        for (String id : repo.getSelectedIds()) if (repo.folder(id) != null) rm.withFolderPack(id, repo.folder(id).resolve("data"));
        recipeManager.replaceRecipes(List.of());
        setResourceManager(rm);
        // This stub completes the reload at once and synchronously, while Minecraft's reload runs
        // in the background and its future completes later.
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }
    public Commands getCommands() { return commands; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    /**
     * This stub returns the world folder, while Minecraft's server directory is the folder the
     * server runs from.
     */
    public Path getServerDirectory() { return worldDir; }
    public Path getFile(String name) { return worldDir.resolve(name); }
    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public int getOperatorUserPermissionLevel() { return 4; }
    public int getFunctionCompilationLevel() { return 2; }
    public int getProfilePermissions(GameProfile profile) { return playerList.getPermissionLevel(profile); }
    public String getMotd() { return "stand-in"; }
    public boolean saveEverything() { for (ServerLevel l : getAllLevels()) l.save(); return true; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // This stub always places the source at the origin, while Minecraft places the server's
        // source at the overworld's shared spawn position.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }
    /**
     * This stub drops the message, while Minecraft's server writes it to its log.
     */
    @Override public void sendSystemMessage(Component message) {}
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
}
