package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;

/** Counts reloads of the mod's config files and tells the engine to re-read what depends on them. */
@EventBusSubscriber(modid = "wirelessautomate", bus = EventBusSubscriber.Bus.MOD)
public final class ConfigReloadListener {

    private static volatile int fileReloads;

    private ConfigReloadListener() {}

    /** How many config file reloads were seen. */
    public static int fileReloads() {
        return fileReloads;
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        if (!WirelessAutomate.MOD_ID.equals(event.getConfig().getModId())) return;
        fileReloads++;
        NetworkManager.configChanged();
    }
}
