// Stand-in for Minecraft's client singleton: holds the player, level, screen, options, font, window and the client managers; setScreen opens and closes screens for real; nothing is rendered. The host sets player/level/gameMode/connection and calls tick().
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /**
     * Fixed at false, where Minecraft checks whether the platform is macOS.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ToastComponent toasts = new ToastComponent();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private MinecraftServer singleplayerServer;
    private ResourceManager resourceManager = new ClasspathResourceManager("assets");

    public Minecraft(File gameDirectory, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.thread = Thread.currentThread();
        this.window = new Window(width, height);
        this.mainRenderTarget = new MainTarget(width, height);
        this.options = new Options();
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        instance = this;
    }

    /** The client; a default one (1280x800 window) is made on first use if the host made none. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            File dir = new File(System.getProperty("standin.gameDir",
                    new File(System.getProperty("java.io.tmpdir"), "standin-minecraft").getPath()));
            new Minecraft(dir, 1280, 800);
        }
        return instance;
    }

    public static boolean useShaderTransparency() {
        Minecraft mc = getInstance();
        // Omits Minecraft's check that the game renderer is not in panoramic mode.
        return mc.options.graphicsMode().get().getId() >= GraphicsStatus.FABULOUS.getId();
    }

    public void setScreen(@Nullable Screen guiScreen) {
        Screen old = screen;
        // A null screen simply closes the current one and grabs the mouse. Minecraft would instead
        // open the title screen when there is no level, or the death screen when the player is
        // dead.
        if (guiScreen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, guiScreen));
            if (opening.isCanceled()) return;
            guiScreen = opening.getNewScreen();
        }
        if (old != null && guiScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            if (guiScreen != old) guiScreen.added();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** Applies options.guiScale to the window and lays the open screen out again. */
    public void resizeDisplay() {
        // Passes false for the Unicode-font flag, where Minecraft passes its forced-Unicode
        // option.
        int scale = window.calculateScale(options.guiScale().get(), false);
        window.setGuiScale(scale);
        mainRenderTarget.resize(window.getWidth(), window.getHeight(), ON_OSX);
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Host: one client tick — queued tasks, the pick of the block looked at, then the open screen's tick. */
    public void tick() {
        runAllTasks();
        gameRenderer.pick(1.0F);
        if (screen != null) screen.tick();
        gui.tick(false);
        soundManager.tick(false);
    }

    /** Resource packs are not reloaded by the stand-in; the future is already done. */
    public java.util.concurrent.CompletableFuture<Void> reloadResourcePacks() {
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    /** Host: runs the queued tasks. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void tell(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Host: the client's connection (null when not in a world). */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    @Nullable
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Host: the in-process server. */
    public void setSingleplayerServer(@Nullable MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Host: the client resources (by default the class path's assets). */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return modelManager.getAtlas(atlas)::getSprite;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public boolean isPaused() {
        // Always false here. Minecraft reports a pause while a pausing screen is open in
        // singleplayer.
        return false;
    }
}
