/*
 * Boots the host with the mod's package and checks in one test that startup joined every part: the
 * mod instance and its container's id, the block registered as "router" being both a RouterBlock
 * and the very object ModBlocks.ROUTER holds, the router menu, at least one payload type in the
 * mod's namespace, the loaded config spec and the /wa command root.
 */
package io.github.sylelor.wirelessautomate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModMenus;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class StartTest {
    @Test
    void startJoinsRegistriesPayloadsConfigsAndCommands() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        assertInstanceOf(WirelessAutomate.class, host.mod());
        assertEquals("wirelessautomate", host.container().getModId());
        assertInstanceOf(RouterBlock.class, BuiltInRegistries.BLOCK.get(WirelessAutomate.id("router")));
        assertEquals(ModBlocks.ROUTER.get(), BuiltInRegistries.BLOCK.get(WirelessAutomate.id("router")));
        assertNotNull(ModMenus.ROUTER.get());
        assertTrue(NetworkRegistry.all().stream().anyMatch(r -> r.type().id().getNamespace().equals("wirelessautomate")));
        // Exactly two configs are expected, so adding or dropping one changes this number.
        assertEquals(2, host.container().getConfigs().size());
        assertTrue(Config.SPEC.isLoaded());
        assertTrue(host.command("wa profile") > 0, "the /wa root is registered");
    }
}
