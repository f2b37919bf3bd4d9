// Stand-in host part: the client — Minecraft with a client level and local player, the client mod-bus
// events, payloads from the server, menus opened by the server (client menu built from the menu type and
// the extra data, screen from RegisterMenuScreensEvent, slots and data kept in sync), block updates mirrored
// into the client level, and mouse/keyboard input.
package standin.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.buffer.Unpooled;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Drives a client in the same process as ServerSide. setup posts the client registration events
 * and runs the reload listeners. join builds the client level, the local player, the game mode and
 * the payload link, all of which call the server object directly. tick first copies the server
 * player's position and hotbar slot onto the client player. Block changes and menu contents reach
 * the client by direct copying rather than by packets.
 */
final class ClientSide {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.host");

    private final IEventBus modBus;
    private final Minecraft minecraft;
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new HashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private ServerSide server;
    private ClientLevel level;
    private LocalPlayer player;
    private boolean mirrorFailed;
    private float serverYRot;
    private float serverXRot;

    ClientSide(IEventBus modBus) {
        this.modBus = modBus;
        this.minecraft = Minecraft.getInstance();
    }

    Minecraft minecraft() {
        return minecraft;
    }

    Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
        return blockEntityRenderers;
    }

    List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    /** The client mod-bus events of loading, then the client resource reload. */
    void setup() {
        if (minecraft.getResourceManager() == null) {
            minecraft.setResourceManager(new ClasspathResourceManager("assets"));
        }
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        modBus.post(new RegisterMenuScreensEvent(MenuScreens.registry()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(blockEntityRenderers));
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        modBus.post(new RegisterShadersEvent(minecraft.getResourceManager()));
        FMLClientSetupEvent setup = modBus.post(new FMLClientSetupEvent());
        setup.runEnqueuedWork();
        FMLLoadCompleteEvent complete = modBus.post(new FMLLoadCompleteEvent());
        complete.runEnqueuedWork();
        for (PreparableReloadListener l : reloadListeners) {
            ServerSide.runReload(l, minecraft.getResourceManager(), minecraft::execute);
        }
    }

    /** Logs the local player in: client level, connection, game mode and the payload link. */
    void join(ServerSide server) {
        this.server = server;
        ServerPlayer sp = server.player();
        level = new ClientLevel(Level.OVERWORLD, server.server().registryAccess());
        ClientPacketListener connection = new ClientPacketListener(server::command);
        for (NetworkRegistry.Registration<?> r : NetworkRegistry.all()) {
            if (r.serverHandler() != null) {
                connection.addChannel(r.type().id());
            }
        }
        player = new LocalPlayer(minecraft, level, connection, sp.getGameProfile());
        player.moveTo(sp.getX(), sp.getY(), sp.getZ(), 0, 0);
        minecraft.level = level;
        minecraft.player = player;
        sync(sp.inventoryMenu, player.inventoryMenu);
        minecraft.setConnection(connection);
        minecraft.setSingleplayerServer(server.server());
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, new MultiPlayerGameMode.ServerSide() {
            @Override
            public void containerClick(int containerId, int slotId, int button, ClickType type) {
                server.containerClick(containerId, slotId, button, type);
            }

            @Override
            public void containerButtonClick(int containerId, int buttonId) {
                server.containerButtonClick(containerId, buttonId);
            }

            @Override
            public void containerClose(int containerId) {
                server.containerClose(containerId);
            }

            @Override
            public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
                return server.useItemOn(hand, hit);
            }

            @Override
            public InteractionResult useItem(InteractionHand hand) {
                return server.useItem(hand);
            }

            @Override
            public boolean destroyBlock(BlockPos pos) {
                return server.destroyBlock(pos);
            }
        });
        ClientCommandHandler.setRunner(cmd -> {
            server.command(cmd);
            return true;
        });
        NetworkRegistry.setLink(new NetworkRegistry.Link() {
            @Override
            public net.minecraft.core.RegistryAccess registryAccess() {
                return server.server().registryAccess();
            }

            @Override
            public net.minecraft.world.entity.player.Player clientPlayer() {
                return player;
            }

            @Override
            public ServerPlayer serverPlayerOfClient() {
                return server.player();
            }

            @Override
            public boolean hasClient(ServerPlayer p) {
                return p == server.player();
            }

            @Override
            public List<ServerPlayer> players() {
                return server.server().getPlayerList().getPlayers();
            }

            @Override
            public void runOnClient(Runnable task) {
                minecraft.tell(task);
            }

            @Override
            public void runOnServer(Runnable task) {
                server.server().tell(new net.minecraft.server.TickTask(server.server().getTickCount(), task));
            }
        });
        Level.blockUpdateListener = (lvl, pos, oldState, newState, flags) -> {
            if (lvl == server.level()) {
                mirror(pos, newState);
            }
        };
    }

    /** The client has joined the server's world. */
    void loggedIn() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Copies a server block (and its block entity's update tag) into the client level. */
    private void mirror(BlockPos pos, BlockState state) {
        try {
            // The block is set straight from the server's block update rather than from a
            // block-update packet as in the game; the first failure is logged once and later ones
            // are dropped silently.
            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            BlockEntity serverBe = server.level().getBlockEntity(pos);
            BlockEntity clientBe = level.getBlockEntity(pos);
            if (serverBe != null && clientBe != null) {
                var access = server.server().registryAccess();
                clientBe.handleUpdateTag(serverBe.getUpdateTag(access), access);
            }
        } catch (RuntimeException e) {
            if (!mirrorFailed) {
                mirrorFailed = true;
                LOGGER.warn("client level could not mirror the block at {}: {}", pos, e.toString());
            }
        }
    }

    /** The server opened a menu for the player: build the client menu and open its screen, then sync it. */
    void openMenu(ServerPlayer sp, AbstractContainerMenu serverMenu, Component title, RegistryFriendlyByteBuf extra) {
        RegistryFriendlyByteBuf data = null;
        if (extra != null) {
            // getBytes copies the readable bytes without moving extra's reader index, into a new
            // buffer that the client menu type decodes; in the game these bytes come in the
            // open-screen packet instead.
            byte[] bytes = new byte[extra.readableBytes()];
            extra.getBytes(extra.readerIndex(), bytes);
            data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), server.server().registryAccess());
        }
        AbstractContainerMenu clientMenu = serverMenu.getType().create(serverMenu.containerId, player.getInventory(), data);
        if (!MenuScreens.open(clientMenu, minecraft, title)) {
            player.containerMenu = clientMenu;
        }
        sync(serverMenu, clientMenu);
    }

    /** Keeps a client menu a copy of the server menu (slots, carried stack, data slots). */
    private static void sync(AbstractContainerMenu serverMenu, AbstractContainerMenu clientMenu) {
        serverMenu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried,
                    int[] values) {
                List<ItemStack> copies = new ArrayList<>();
                for (ItemStack s : items) {
                    copies.add(s.copy());
                }
                clientMenu.initializeContents(menu.getStateId(), copies, carried.copy());
                for (int i = 0; i < values.length; i++) {
                    clientMenu.setData(i, values[i]);
                }
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                clientMenu.setItem(slot, menu.getStateId(), stack.copy());
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                clientMenu.setCarried(stack.copy());
            }

            @Override
            public void sendDataChange(AbstractContainerMenu menu, int index, int value) {
                clientMenu.setData(index, value);
            }
        });
    }

    /** The client player stands where the server player is and holds the same hotbar slot. */
    private void follow() {
        ServerPlayer sp = server.player();
        // A turn made on the server (a teleport) reaches the client; else the client's own turn reaches the server,
        // as its movement packets do.
        if (sp.getYRot() == serverYRot && sp.getXRot() == serverXRot) {
            sp.setYRot(player.getYRot());
            sp.setXRot(player.getXRot());
        }
        serverYRot = sp.getYRot();
        serverXRot = sp.getXRot();
        // The client takes the server player's position every tick, whereas in the game the client
        // moves itself and sends its position to the server.
        player.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        player.getInventory().selected = sp.getInventory().selected;
    }

    /** A system message from the server, shown on the client's next tick: in the action bar (overlay) or the chat. */
    void systemMessage(Component message, boolean overlay) {
        minecraft.tell(() -> {
            if (overlay) {
                minecraft.gui.setOverlayMessage(message, false);
            } else {
                minecraft.gui.getChat().addMessage(message);
            }
        });
    }

    /** The server closed the player's menu: close the screen without telling the server again. */
    void serverClosedMenu() {
        if (player.containerMenu != player.inventoryMenu || minecraft.screen != null) {
            player.clientSideCloseContainer();
        }
    }

    /** The local player leaves the world. */
    void logout() {
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        NetworkRegistry.setLink(null);
    }

    void tick() {
        follow();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        minecraft.tick();
        level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: frame events, the level stages (nothing drawn), the HUD events, then the open screen. */
    void renderFrame() {
        DeltaTracker delta = new DeltaTracker.DefaultValue(1.0F);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        // Default JOML matrices are identity, so the stage events carry no real camera view or
        // projection, and nothing is drawn at any stage.
        Matrix4f modelView = new Matrix4f();
        Matrix4f projection = new Matrix4f();
        Frustum frustum = new Frustum(modelView, projection);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ALL) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, minecraft.levelRenderer, new PoseStack(),
                    modelView, projection, frame, delta, minecraft.gameRenderer.getMainCamera(), frustum));
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.renderWithTooltip(graphics, (int) mouseX, (int) mouseY, 1.0F);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        frame++;
    }

    private int frame;

    // --- player input

    /** Use key on a block face: the client's interaction event first (cancellable), then the server. */
    InteractionResult rightClickBlock(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(ServerSide.faceCenter(pos, face), face, pos, false);
        minecraft.hitResult = hit;
        server.standNear(pos, face);
        syncHand();
        if (ClientHooks.onClickInput(1, minecraft.options.keyUse, InteractionHand.MAIN_HAND).isCanceled()) {
            return InteractionResult.FAIL;
        }
        InteractionResult r = minecraft.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
        syncHand();
        return r;
    }

    /** Use key in the air. */
    InteractionResult rightClickAir() {
        minecraft.hitResult = null;
        syncHand();
        if (ClientHooks.onClickInput(1, minecraft.options.keyUse, InteractionHand.MAIN_HAND).isCanceled()) {
            return InteractionResult.FAIL;
        }
        InteractionResult r = minecraft.gameMode.useItem(player, InteractionHand.MAIN_HAND);
        syncHand();
        return r;
    }

    private void syncHand() {
        server.player().containerMenu.broadcastChanges();
        server.player().inventoryMenu.broadcastChanges();
        follow();
    }

    private double mouseX;
    private double mouseY;

    private void moveTo(double guiX, double guiY) {
        var w = minecraft.getWindow();
        mouseX = guiX;
        mouseY = guiY;
        minecraft.mouseHandler.setPos(guiX * w.getScreenWidth() / w.getGuiScaledWidth(),
                guiY * w.getScreenHeight() / w.getGuiScaledHeight());
    }

    void click(double x, double y, int button) {
        moveTo(x, y);
        minecraft.mouseHandler.press(button, true);
        minecraft.mouseHandler.press(button, false);
    }

    void scroll(double x, double y, double delta) {
        moveTo(x, y);
        minecraft.mouseHandler.scroll(0, delta);
    }

    void type(String text) {
        text.codePoints().forEach(cp -> minecraft.keyboardHandler.typeChar(cp, 0));
    }

    void key(int keyCode, int modifiers) {
        long window = minecraft.getWindow().getWindow();
        minecraft.keyboardHandler.keyPress(window, keyCode, 0, 1, modifiers);
        minecraft.keyboardHandler.keyPress(window, keyCode, 0, 0, modifiers);
    }

    void closeScreen() {
        if (minecraft.screen != null) {
            minecraft.screen.onClose();
        } else if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
    }
}
