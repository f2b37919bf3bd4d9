/*
 * Holds per-player tablet menu state and three per-player rate limiters in static maps keyed by
 * player uuid, so they outlive any single menu. Limiters are created on a player's first request
 * of each kind, and each request takes one unit only when one is available. forget drops one
 * player's entries and reset drops everyone's.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.network.RateLimiter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The tablet's per-player server state, kept apart from the menu so it survives
 * reopening. Cleared with the world, or per player on {@link #forget}.
 */
final class TabletPlayers {
    private static final Map<UUID, RateLimiter> FORCED_LIMITS = new HashMap<>();
    private static final Map<UUID, RateLimiter> BULK_LIMITS = new HashMap<>();
    private static final Map<UUID, RateLimiter> SUGGEST_LIMITS = new HashMap<>();
    private static final Map<UUID, TabletMenu.State> STATES = new HashMap<>();

    private TabletPlayers() {
    }

    /**
     * Also clears KnownPlayers, which forget leaves alone.
     */
    static void reset() {
        STATES.clear();
        FORCED_LIMITS.clear();
        BULK_LIMITS.clear();
        SUGGEST_LIMITS.clear();
        KnownPlayers.clear();
    }

    static void forget(UUID player) {
        STATES.remove(player);
        FORCED_LIMITS.remove(player);
        BULK_LIMITS.remove(player);
        SUGGEST_LIMITS.remove(player);
    }

    static @Nullable TabletMenu.State saved(UUID player) {
        return STATES.get(player);
    }

    static void save(UUID player, TabletMenu.State state) {
        STATES.put(player, state);
    }

    static boolean takeForced(UUID player, long now) {
        return take(FORCED_LIMITS.computeIfAbsent(player, p -> new RateLimiter(10)), now);
    }

    static boolean takeBulk(UUID player, long now) {
        return take(BULK_LIMITS.computeIfAbsent(player, p -> new RateLimiter(4)), now);
    }

    static boolean takeSuggest(UUID player, long now) {
        return take(SUGGEST_LIMITS.computeIfAbsent(player, p -> new RateLimiter(10)), now);
    }

    /**
     * Checks before consuming, so a refused request leaves the limiter unchanged and the call
     * answers false.
     */
    private static boolean take(RateLimiter limiter, long now) {
        if (limiter.available(now) < 1) return false;
        limiter.consume(1);
        return true;
    }
}
