// Stand-in host: plays FML's and Minecraft's part for the tests and the example. It finds the @Mod class and
// the @EventBusSubscriber classes, builds the mod with a real net.neoforged.bus event bus, posts the mod-bus
// events, runs a server with one level and a player, and a client side (Minecraft) that receives payloads,
// menus and block updates. Its methods act as a player would. One host per JVM: boot() returns it again.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

public final class Host {
    private static Host booted;

    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<Class<?>> classes;
    private ModContainer container;
    private Object mod;
    private final List<Class<?>> subscribers = new ArrayList<>();
    private ServerSide server;
    private ClientSide client;

    private Host(List<Class<?>> classes) {
        this.classes = classes;
    }

    /**
     * Finds the mod's classes under the given package on the class path and starts the mod, its server and
     * client. The mod's registers are static, so a JVM boots once: later calls return the same host.
     */
    public static synchronized Host boot(String rootPackage) {
        return boot(rootPackage, new String[0]);
    }

    /**
     * Boots with other mods (jei, ae2, refinedstorage, mekanism, appmek, ftbteams...) marked loaded before the
     * mod's classes start; on a second call they are added to the running host's list.
     */
    public static synchronized Host boot(String rootPackage, String... loadedMods) {
        for (String id : loadedMods) {
            ModList.get().setLoaded(id, true);
        }
        if (booted != null) {
            return booted;
        }
        Host host = new Host(scan(rootPackage));
        booted = host;
        try {
            host.start();
        } catch (RuntimeException | Error e) {
            booted = null;
            throw e;
        }
        return host;
    }

    /** The booted host, or null. */
    public static synchronized Host get() {
        return booted;
    }

    private void start() {
        // The game registers its own content before any mod loads.
        net.minecraft.server.Bootstrap.bootStrap();
        Class<?> modClass = null;
        for (Class<?> c : classes) {
            Mod m;
            try {
                m = c.getAnnotation(Mod.class);
            } catch (LinkageError e) {
                continue;
            }
            if (m != null) {
                modClass = c;
                container = new ModContainer(m.value(), modBus);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("no @Mod class found");
        }
        ModList.get().add(container);
        mod = construct(modClass);
        subscribers.addAll(Subscribers.register(classes, container.getModId(), Dist.CLIENT, modBus));
        ModEvents.registries(modBus);
        ModEvents.loadConfigs(modBus, container, false);
        ModEvents.common(modBus);
        client = new ClientSide(modBus);
        client.setup();
        server = new ServerSide(this, modBus, container);
        server.start();
        client.join(server);
        server.join(client);
        server.addPlayer();
        client.loggedIn();
    }

    private Object construct(Class<?> c) {
        try {
            for (Constructor<?> k : c.getDeclaredConstructors()) {
                k.setAccessible(true);
                Class<?>[] p = k.getParameterTypes();
                Object[] args = new Object[p.length];
                boolean ok = true;
                for (int i = 0; i < p.length; i++) {
                    if (p[i] == IEventBus.class) {
                        args[i] = modBus;
                    } else if (p[i] == ModContainer.class) {
                        args[i] = container;
                    } else if (p[i] == Dist.class) {
                        args[i] = Dist.CLIENT;
                    } else {
                        ok = false;
                    }
                }
                if (ok) {
                    return k.newInstance(args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException("cannot start " + c.getName(), t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start " + c.getName(), e);
        }
        throw new IllegalStateException(c.getName() + " has no (IEventBus, ModContainer, Dist) constructor");
    }

    // --- what was started

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    public Object mod() {
        return mod;
    }

    public List<Class<?>> classes() {
        return classes;
    }

    /** The @EventBusSubscriber classes that were subscribed. */
    public List<Class<?>> subscribers() {
        return Collections.unmodifiableList(subscribers);
    }

    public MinecraftServer server() {
        return server.server();
    }

    public ServerLevel level() {
        return server.level();
    }

    public ServerPlayer player() {
        return server.player();
    }

    public RegistryAccess registryAccess() {
        return server.server().registryAccess();
    }

    public Minecraft minecraft() {
        return client.minecraft();
    }

    /** Says whether another mod (jei, ae2, refinedstorage, mekanism, ...) counts as loaded. */
    public Host setModLoaded(String modId, boolean loaded) {
        ModList.get().setLoaded(modId, loaded);
        return this;
    }

    /** Posts ModConfigEvent.Reloading for each loaded config of the mod, as after the files changed on disk. */
    public Host reloadConfigs() {
        for (var config : container.getConfigs()) {
            if (config.getSpec().isLoaded()) {
                modBus.post(new net.neoforged.fml.event.config.ModConfigEvent.Reloading(config));
            }
        }
        return this;
    }

    // --- time

    /** One game tick: the server (with its tick events) and then the client. */
    public Host tick() {
        server.tick();
        client.tick();
        return this;
    }

    public Host tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        return this;
    }

    /** Draws one frame of the open screen (nothing is really drawn) between the frame events. */
    public Host renderFrame() {
        client.renderFrame();
        return this;
    }

    /** Runs one of the mod's game tests (holder class, method name) on a fresh area of the level, ticking the server. */
    public net.minecraft.gametest.framework.GameTestInfo gameTest(Class<?> holder, String method) {
        String suffix = "." + method.toLowerCase(java.util.Locale.ROOT);
        for (var fn : net.minecraft.gametest.framework.GameTestRunner.testFunctions(holder)) {
            String name = fn.testName().toLowerCase(java.util.Locale.ROOT);
            if (name.endsWith(suffix) || name.equals(suffix.substring(1))) {
                return new net.minecraft.gametest.framework.GameTestRunner(server(), level()).run(fn);
            }
        }
        throw new IllegalArgumentException("no game test " + method + " in " + holder.getName());
    }

    // --- the world, as a player would change it

    /** Sets a block directly (as a command would). */
    public Host setBlock(BlockPos pos, BlockState state) {
        level().setBlockAndUpdate(pos, state);
        return this;
    }

    /**
     * The player places the item (a block item) at {@code pos}, sneaking so that a container below does not open:
     * clicks the top of the block below, or the spot itself over air.
     */
    public InteractionResult place(BlockPos pos, ItemLike item) {
        BlockPos clicked = level().getBlockState(pos.below()).isAir() ? pos : pos.below();
        return sneaking(() -> useItemOn(new ItemStack(item), clicked, Direction.UP));
    }

    /** Runs a player action while the player sneaks (secondary use: blocks are not used, items are). */
    public <T> T sneaking(java.util.function.Supplier<T> action) {
        player().setShiftKeyDown(true);
        minecraft().player.setShiftKeyDown(true);
        try {
            return action.get();
        } finally {
            player().setShiftKeyDown(false);
            minecraft().player.setShiftKeyDown(false);
        }
    }

    /** The player holds the stack in the main hand and right-clicks the face of the block at {@code pos}. */
    public InteractionResult useItemOn(ItemStack stack, BlockPos pos, Direction face) {
        player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        return client.rightClickBlock(pos, face);
    }

    /** The player right-clicks the face of the block with whatever is in the main hand. */
    public InteractionResult rightClick(BlockPos pos, Direction face) {
        return client.rightClickBlock(pos, face);
    }

    /** The player holds the stack and right-clicks in the air. */
    public InteractionResult useItem(ItemStack stack) {
        player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        return client.rightClickAir();
    }

    /**
     * Unloads ({@code false}) or reloads a chunk of the level, posting the chunk events; false when the level
     * kept it as it was (chunks near the player, the spawn or a ticket stay loaded).
     */
    public boolean setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        return server.setChunkLoaded(chunkX, chunkZ, loaded);
    }

    /** Stops the server (stopping/stopped events); the host cannot be used afterwards. */
    public void stopServer() {
        client.logout();
        server.stop();
    }

    /** The player breaks the block. */
    public boolean breakBlock(BlockPos pos) {
        return server.destroyBlock(pos);
    }

    /** Right-clicks the block with an empty hand and returns the screen that opened (or null). */
    public Screen openMenu(BlockPos pos) {
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        client.rightClickBlock(pos, Direction.UP);
        return screen();
    }

    // --- the client's screen

    public Screen screen() {
        return client.minecraft().screen;
    }

    /** Clicks (press and release) at GUI coordinates on the open screen. */
    public Host click(double x, double y, int button) {
        client.click(x, y, button);
        return this;
    }

    public Host click(double x, double y) {
        return click(x, y, 0);
    }

    /** Scrolls the mouse wheel at GUI coordinates (on the screen, or in game when none is open). */
    public Host scroll(double x, double y, double delta) {
        client.scroll(x, y, delta);
        return this;
    }

    /** Types the text into the open screen, one character at a time. */
    public Host type(String text) {
        client.type(text);
        return this;
    }

    /** Presses and releases a key (GLFW key code). */
    public Host key(int keyCode) {
        client.key(keyCode, 0);
        return this;
    }

    public Host key(int keyCode, int modifiers) {
        client.key(keyCode, modifiers);
        return this;
    }

    /** Closes the open screen as Esc would. */
    public Host closeScreen() {
        client.closeScreen();
        return this;
    }

    /** Runs a command line (with or without '/') as the player; returns the command's result. */
    public int command(String line) {
        return server.command(line);
    }

    // --- class path scan

    static List<Class<?>> scan(String rootPackage) {
        String folder = rootPackage.replace('.', '/');
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = Host.class.getClassLoader();
        Map<String, Boolean> seen = new LinkedHashMap<>();
        try {
            for (var url : Collections.list(loader.getResources(folder))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path base = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String name = base.relativize(p).toString().replace(java.io.File.separatorChar, '/');
                        if (!name.endsWith(".class") || name.matches(".*\\$[0-9].*")) {
                            continue;
                        }
                        String cls = rootPackage + "." + name.substring(0, name.length() - 6).replace('/', '.');
                        if (seen.put(cls, true) != null || standin.mixin.MixinAgent.inMixinPackage(cls)) {
                            continue;
                        }
                        try {
                            found.add(Class.forName(cls, false, loader));
                        } catch (ClassNotFoundException | LinkageError e) {
                            // a class the host cannot load is skipped, as FML skips what it cannot read
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** A fixed profile for the host's player. */
    static GameProfile playerProfile() {
        return new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000001"), "Player");
    }
}
