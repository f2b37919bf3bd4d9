package io.github.sylelor.wirelessautomate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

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

    public WirelessAutomate(IEventBus modBus, ModContainer container) {
        LOGGER.info("{} starting", MOD_ID);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
