// Stand-in for Minecraft's LootParams: the values a loot roll (block drops) sees.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import org.jetbrains.annotations.Nullable;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) { this.level = level; this.params = params; }
    public ServerLevel getLevel() { return level; }
    public boolean hasParam(LootContextParam<?> p) { return params.containsKey(p); }
    @SuppressWarnings("unchecked") public <T> T getParameter(LootContextParam<T> p) { T v = (T) params.get(p); if (v == null) throw new NoSuchElementException(p.name().toString()); return v; }
    @SuppressWarnings("unchecked") @Nullable public <T> T getParamOrNull(LootContextParam<T> p) { return (T) params.get(p); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }
        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(LootContextParam<T> p, T v) { params.put(p, v); return this; }
        public <T> Builder withOptionalParameter(LootContextParam<T> p, @Nullable T v) { if (v == null) params.remove(p); else params.put(p, v); return this; }
        /**
         * Luck is dropped here, while Minecraft's builder keeps it for the roll.
         */
        public Builder withLuck(float luck) { return this; }
        @SuppressWarnings("unchecked") public <T> T getParameter(LootContextParam<T> p) { T v = (T) params.get(p); if (v == null) throw new NoSuchElementException(p.name().toString()); return v; }
        @SuppressWarnings("unchecked") @Nullable public <T> T getOptionalParameter(LootContextParam<T> p) { return (T) params.get(p); }
        /**
         * The parameter set is ignored, so missing required or disallowed parameters are not
         * rejected as Minecraft's builder rejects them.
         */
        public LootParams create(Object paramSet) { return new LootParams(level, Map.copyOf(params)); }
    }
}
