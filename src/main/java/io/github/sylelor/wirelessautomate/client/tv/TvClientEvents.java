/*
 * Hooks client events to drive and reset the TV client caches. Each render frame and each client
 * tick advance the canvas, editor image, timed and uploader systems, and logging in records the
 * dimension and calls TvImageReceiver.sendHave. The stored dimension lets a player clone into the
 * same dimension keep the caches, while a dimension change clears the per-world state. Logging out
 * clears that state plus the picture textures, image receiver and uploader.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvStorageClient;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageReceiver;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.client.tv.render.TvArtCache;
import io.github.sylelor.wirelessautomate.client.tv.render.TvCanvases;
import io.github.sylelor.wirelessautomate.client.tv.render.TvEditorImage;
import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureTextures;
import io.github.sylelor.wirelessautomate.client.tv.render.TvTimed;
import io.github.sylelor.wirelessautomate.tv.TvLoaded;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(
   modid = "wirelessautomate",
   value = {Dist.CLIENT}
)
public final class TvClientEvents {
   // Null while logged out; onClone compares the new player's dimension against it.
   @Nullable
   private static ResourceKey<Level> dimension;

   private TvClientEvents() {
   }

   @SubscribeEvent
   static void onFrame(RenderFrameEvent.Pre event) {
      TvCanvases.onFrame();
      TvEditorImage.onFrame();
   }

   @SubscribeEvent
   static void onClientTick(ClientTickEvent.Post event) {
      TvCanvases.onClientTick();
      TvTimed.onClientTick();
      TvImageUploader.onClientTick();
   }

   @SubscribeEvent
   static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
      dimension = event.getPlayer().level().dimension();
      TvImageReceiver.sendHave();
   }

   @SubscribeEvent
   static void onClone(ClientPlayerNetworkEvent.Clone event) {
      // Dimension changes drop the per-world caches.
      ResourceKey<Level> now = event.getNewPlayer().level().dimension();
      // A null stored dimension never equals the new one, so a clone with no recorded dimension
      // also clears.
      if (!now.equals(dimension)) {
         dimension = now;
         clear();
      }
   }

   @SubscribeEvent
   static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
      dimension = null;
      clear();
      TvPictureTextures.clear();
      TvImageReceiver.clear();
      TvImageUploader.clear();
   }

   // Per-world caches, cleared on both a dimension change and logout.
   private static void clear() {
      TvLoaded.clearClient();
      TvClientValues.clear();
      TvCanvases.clear();
      TvArtCache.clear();
      TvLibraryClient.clear();
      TvStorageClient.clear();
   }
}
