package io.github.sylelor.wirelessautomate.filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Parsed form of the item-component query on a filter card: one or more {@code ;}-separated
 * {@link ComponentQuery} conditions, all of which must hold. Each condition is evaluated against the
 * component's JSON tree ({@link #tree}), and the result is memoized per gate on the last seen component
 * value. A stack lacking the component fails every condition, {@code !=} included. A query that does
 * not parse builds a single {@code (null, null)} gate, which never passes.
 */
public final class ComponentCondition {

    // --- Parsed state -----------------------------------------------------------------------

    private final Single[] all; // ANDed component gates

    private ComponentCondition(Single[] all) {
        this.all = all;
    }

    /** The gate for {@code query}; unregistered component ids build an always-false gate. */
    static ComponentCondition of(String query) {
        var comps = ComponentQuery.parseAll(query);
        // A query that does not parse still yields one gate. It has no type and no query, so every
        // stack fails rather than every stack passing.
        if (comps == null) return new ComponentCondition(new Single[] {new Single(null, null)});
        var singles = new Single[comps.size()];
        for (int i = 0; i < singles.length; i++) {
            var comp = comps.get(i);
            var id = ResourceLocation.tryParse(comp.id());
            // An id that is malformed or not in the registry leaves type null, and the gate then
            // always fails.
            var type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            singles[i] = new Single(type, comp);
        }
        return new ComponentCondition(singles);
    }

    /** A stack passes only if it satisfies every gate (AND). */
    boolean test(ItemStack stack) {
        for (var single : all) if (!single.test(stack)) return false;
        return true;
    }

    // --- Evaluation ---------------------------------------------------------------------------

    /** One ANDed component gate. {@code type == null} or {@code query == null} never passes. */
    private static final class Single {
        @Nullable private final DataComponentType<?> type;
        @Nullable private final ComponentQuery query;

        @Nullable private Object lastValue;
        private boolean lastResult;

        private Single(@Nullable DataComponentType<?> type, @Nullable ComponentQuery query) {
            this.type = type;
            this.query = query;
        }

        boolean test(ItemStack stack) {
            if (type == null || query == null) return false;
            var value = stack.get(type);
            if (value == null) return false;
            // A bare presence check is already settled by the non-null value, so it skips encoding
            // and the cache.
            if (query.op() == ComponentQuery.Op.EXISTS && query.path().isEmpty()) return true;
            // lastValue and lastResult are read and written together under this lock, so no caller
            // sees a result paired with another value.
            synchronized (this) {
                // re-evaluate only when the component value instance changed
                if (value != lastValue) {
                    var tree = ComponentCondition.tree(type, value);
                    // A value the codec cannot encode counts as a failure, and that failure is
                    // cached for this instance too.
                    lastResult = tree != null && query.test(tree);
                    lastValue = value;
                }
                return lastResult;
            }
        }
    }

    // --- Tree plumbing ------------------------------------------------------------------------

    /** The component value encoded as a plain tree through the component's codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    public static Object tree(DataComponentType<?> type, Object value) {
        var codec = (Codec) type.codec();
        if (codec == null) return null; // component without a persistent codec: no JSON shape
        // An encode error gives an empty result, which becomes null here rather than throwing.
        var json = (JsonElement) codec.encodeStart((DynamicOps) JsonOps.INSTANCE, value).result().orElse(null);
        return json == null ? null : plain(json);
    }

    /** Gson tree, converted to the plain node model {@link ComponentQuery} walks. */
    @Nullable
    private static Object plain(JsonElement el) {
        if (el instanceof JsonObject obj) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (var entry : obj.entrySet()) {
                var child = plain(entry.getValue());
                // JsonNull children are dropped, so a null field reads as missing and `!=` holds
                // on it.
                if (child != null) map.put(entry.getKey(), child);
            }
            return map;
        }
        if (el instanceof JsonArray arr) {
            List<Object> list = new ArrayList<>(arr.size());
            for (var child : arr) {
                var plain = plain(child);
                if (plain != null) list.add(plain);
            }
            return list;
        }
        if (el instanceof JsonPrimitive p) {
            if (p.isBoolean()) return p.getAsBoolean();
            // Numbers stay as Number, and comparisons go through doubleValue().
            return p.isNumber() ? p.getAsNumber() : p.getAsString();
        }
        return null; // JsonNull: treated as absent
    }
}
