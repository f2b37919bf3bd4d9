package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.range.MachineConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The machine configuration a player copied, kept in memory on the server and
 * keyed by the player, together with the block it came from and a name for it.
 */
public final class MachineClipboard {
    private MachineClipboard() {}

    /** The copied configuration, its block and the name shown for its source. */
    public record Entry(MachineConfig config, ResourceLocation block, Component source) {}

    /**
     * One copy per player, held in memory only. It stays until forget or reset, across panels and
     * routers.
     */
    private static final Map<UUID, Entry> COPIES = new HashMap<>();

    /** Replaces whatever {@code player} had copied. */
    public static void put(UUID player, MachineConfig config, ResourceLocation block,
                           Component source) {
        COPIES.put(player, new Entry(config, block, source));
    }

    /** The copied entry, or null when there is none. */
    @Nullable
    public static Entry get(UUID player) {
        return COPIES.get(player);
    }

    /** The name of what was copied; empty when nothing is. */
    public static Component source(UUID player) {
        Entry entry = COPIES.get(player);
        // An empty component rather than null, so callers can show it directly.
        return entry == null ? Component.empty() : entry.source();
    }

    /** Drops the player's copy. */
    public static void forget(UUID player) {
        COPIES.remove(player);
    }

    /** Drops every copy. */
    public static void reset() {
        COPIES.clear();
    }
}
