/*
 * Registers the mod's client-side pieces during client startup: item model properties, links from
 * common code to client handlers, menu screens, resource reload listeners, block entity renderers
 * and shaders. Each static method handles one mod-bus event, and they share no state. The setup
 * work only assigns static fields on other classes and registers with item and event registries.
 * Event order comes from the loader, not from the order of the methods here.
 */
package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.dock.DockScreen;
import io.github.sylelor.wirelessautomate.client.dock.render.PatternDockRenderer;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.client.fx.FxShaders;
import io.github.sylelor.wirelessautomate.client.fx.FxWarmup;
import io.github.sylelor.wirelessautomate.client.guide.GuidePages;
import io.github.sylelor.wirelessautomate.client.guide.GuideScreen;
import io.github.sylelor.wirelessautomate.client.linker.LinkerScreen;
import io.github.sylelor.wirelessautomate.client.recipe.RecipeEditorScreen;
import io.github.sylelor.wirelessautomate.client.repairer.RepairerScreen;
import io.github.sylelor.wirelessautomate.client.repairer.render.CrystalShader;
import io.github.sylelor.wirelessautomate.client.repairer.render.PlasmaShader;
import io.github.sylelor.wirelessautomate.client.repairer.render.RepairerRenderer;
import io.github.sylelor.wirelessautomate.client.repairer.render.RibbonShader;
import io.github.sylelor.wirelessautomate.client.resonator.ResonatorProjection;
import io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarRenderer;
import io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarSounds;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageScalarScreen;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.client.tv.TvClientValues;
import io.github.sylelor.wirelessautomate.client.tv.TvPreviewValues;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorAck;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvStorageClient;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageReceiver;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.client.tv.render.TvArtCache;
import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureTextures;
import io.github.sylelor.wirelessautomate.client.tv.render.TvRenderer;
import io.github.sylelor.wirelessautomate.item.GuideClientHooks;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.menu.LinkerMenu;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.registry.ModMenus;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvClientHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The mod bus carries the registration and lifecycle events handled here, and Dist.CLIENT keeps
 * this class from being loaded on a dedicated server, where the screen and renderer classes it
 * refers to do not exist.
 */
@EventBusSubscriber(modid = "wirelessautomate", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    private ClientSetup() {}

    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        // Client setup runs alongside other mods' setup, so the property registrations and static
        // field writes are deferred to the main thread through enqueueWork.
        event.enqueueWork(() -> {
            // Model overrides compare against this float, so a router whose tier ordinal is 2
            // reports 2.0 and matches any override whose tier threshold is 2 or less.
            ItemProperties.register(ModItems.ROUTER.get(), WirelessAutomate.id("tier"),
                    (stack, level, entity, seed) ->
                            RouterBlockItem.tierOf(stack).ordinal());
            // Every storage kind has its own item, and each gets the same tier property so all of
            // them can switch models by tier.
            for (StorageKind kind : StorageKind.values()) {
                ItemProperties.register(ModItems.STORAGE.get(kind).get(), WirelessAutomate.id("tier"),
                        (stack, level, entity, seed) ->
                                StorageBlockItem.tierOf(stack).ordinal());
            }
            ItemProperties.register(ModItems.RESONANCE_CORE.get(), WirelessAutomate.id("tier"),
                    (stack, level, entity, seed) ->
                            ResonanceCoreItem.tierOf(stack).ordinal());
            // The pattern dock's tier is read through StorageBlockItem.tierOf, not through a
            // dock-specific reader.
            ItemProperties.register(ModItems.PATTERN_DOCK.get(), WirelessAutomate.id("tier"),
                    (stack, level, entity, seed) ->
                            StorageBlockItem.tierOf(stack).ordinal());
            // The tuned crystals are copied into a new list so the plain and cut crystals can be
            // appended without changing the collection held in ModItems.
            List<DeferredItem<SignalCrystalItem>> crystals = new ArrayList<>(ModItems.TUNED_CRYSTALS.values());
            crystals.add(ModItems.SIGNAL_CRYSTAL);
            crystals.add(ModItems.CUT_SIGNAL_CRYSTAL);
            for (DeferredItem<SignalCrystalItem> crystal : crystals) {
                // Dull and cracked are reported as 0 or 1, so an override threshold of 1 picks the
                // worn model only when the flag is set.
                ItemProperties.register(crystal.get(), WirelessAutomate.id("dull"),
                        (stack, level, entity, seed) -> SignalCrystalItem.isDull(stack) ? 1.0F : 0.0F);
                ItemProperties.register(crystal.get(), WirelessAutomate.id("cracked"),
                        (stack, level, entity, seed) -> SignalCrystalItem.isCracked(stack) ? 1.0F : 0.0F);
            }
            // Common-side classes call through these static fields. Setting them here connects
            // those calls to client handlers without the common classes naming any client class.
            ResonanceCoreBlock.projectionHook = ResonatorProjection::toggle;
            ArmilarSounds.install();
            TvClientHooks.changed = TvArtCache::updated;
            TvClientHooks.arts = TvArtCache::receive;
            TvClientHooks.imageData = TvImageReceiver::receive;
            TvClientHooks.imageReply = TvImageUploader::onReply;
            // The payload reports whether images are enabled, and the negation passes "server off"
            // to the texture store, so enabled=false turns server images off.
            TvClientHooks.imageState = payload -> TvPictureTextures.setServerOff(!payload.enabled());
            TvClientHooks.values = TvClientValues::receive;
            TvClientHooks.library = TvLibraryClient::receive;
            TvClientHooks.storageContents = TvStorageClient::receive;
            TvClientHooks.layoutAck = TvEditorAck::receive;
            TvClientHooks.preview = TvPreviewValues::receive;
            // The guide item reaches the guide screen through this hook.
            GuideClientHooks.open = GuideScreen::open;
        });
    }

    /**
     * When the server opens one of these menu types, the client builds the screen from the factory
     * registered for it.
     */
    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.ROUTER.get(),
                (menu, inventory, title) -> new RouterScreen(menu, inventory, title));
        event.register(ModMenus.STORAGE_LIST.get(),
                (menu, inventory, title) -> new StorageListScreen(menu, inventory, title));
        event.register(ModMenus.STORAGE_SCALAR.get(),
                (menu, inventory, title) -> new StorageScalarScreen(menu, inventory, title));
        event.register(ModMenus.FILTER.get(),
                (menu, inventory, title) -> new FilterScreen(menu, inventory, title));
        event.register(ModMenus.NETWORK_TABLET.get(),
                (menu, inventory, title) -> new TabletScreen(menu, inventory, title));
        event.register(ModMenus.RECIPE_EDITOR.get(),
                (menu, inventory, title) -> new RecipeEditorScreen(menu, inventory, title));
        event.register(ModMenus.RESONATOR.get(),
                (menu, inventory, title) -> new ResonatorScreen(menu, inventory, title));
        event.register(ModMenus.CRYSTAL_REPAIRER.get(),
                (menu, inventory, title) -> new RepairerScreen(menu, inventory, title));
        event.register(ModMenus.PATTERN_DOCK.get(),
                (menu, inventory, title) -> new DockScreen(menu, inventory, title));
        event.register(ModMenus.SIGNAL_SCREEN.get(),
                (menu, inventory, title) -> new TvScreen(menu, inventory, title));
        event.register(ModMenus.LINKER.get(),
                (menu, inventory, title) -> new LinkerScreen(menu, inventory, title));
    }

    /**
     * Reload listeners run on every resource reload, including the first load. This lets guide
     * pages and effect warm-up reread resources when resource packs change.
     */
    @SubscribeEvent
    static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(GuidePages.RELOAD);
        event.registerReloadListener(FxWarmup.RELOAD);
    }

    /**
     * Each block entity type gets a renderer factory, which is called with the renderer context
     * when renderers are created.
     */
    @SubscribeEvent
    static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.RESONANCE_CORE.get(), ArmilarRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CRYSTAL_REPAIRER.get(), RepairerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SIGNAL_SCREEN.get(), TvRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.PATTERN_DOCK.get(), PatternDockRenderer::new);
    }

    /**
     * Each shader class registers its own programs with this event.
     */
    @SubscribeEvent
    static void registerShaders(RegisterShadersEvent event) {
        PlasmaShader.register(event);
        RibbonShader.register(event);
        CrystalShader.register(event);
        FxShaders.register(event);
    }
}
