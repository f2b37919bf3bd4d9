// Stand-in for Minecraft's LootTable: a block loot table read from its data JSON (pools of item/alternatives
// entries, match_tool enchantment and survives_explosion conditions, set_count, apply_bonus, copy_state,
// copy_components); the tables loaded by the server's data reload live in this class.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import org.jetbrains.annotations.Nullable;

public class LootTable {
    private static final Map<ResourceLocation, LootTable> LOADED = new HashMap<>();
    private final JsonArray pools;

    private LootTable(JsonObject json) { this.pools = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray(); }

    /** Replaces the loaded tables (ids like {@code ns:blocks/name}) with the given JSON ones. */
    public static synchronized void load(Map<ResourceLocation, JsonElement> tables) {
        LOADED.clear();
        tables.forEach((id, json) -> LOADED.put(id, new LootTable(json.getAsJsonObject())));
    }

    @Nullable public static synchronized LootTable get(ResourceLocation id) { return LOADED.get(id); }

    /** Rolls every pool with the given parameters. */
    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> out = new ArrayList<>();
        RandomSource random = params.getLevel().getRandom();
        for (JsonElement p : pools) {
            JsonObject pool = p.getAsJsonObject();
            // Pool conditions are checked, but pool-level functions and bonus_rolls are never
            // read, unlike Minecraft's pools.
            if (!conditions(pool, params)) continue;
            int rolls = pool.has("rolls") ? number(pool.get("rolls"), random) : 1;
            for (int i = 0; i < rolls; i++) {
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    // The first entry that adds a stack ends the roll, where Minecraft picks among
                    // passing entries by weight.
                    if (entry(e.getAsJsonObject(), params, random, out)) break;
                }
            }
        }
        return out;
    }

    /** Adds the entry's stack when its conditions pass; answers whether it did (for alternatives). */
    private static boolean entry(JsonObject entry, LootParams params, RandomSource random, List<ItemStack> out) {
        if (!conditions(entry, params)) return false;
        String type = entry.has("type") ? entry.get("type").getAsString().replace("minecraft:", "") : "item";
        if (type.equals("alternatives")) {
            for (JsonElement child : entry.getAsJsonArray("children")) {
                if (entry(child.getAsJsonObject(), params, random, out)) return true;
            }
            return false;
        }
        // Entry types other than item and alternatives add nothing here, unlike Minecraft's tag,
        // group or sequence entries.
        if (!type.equals("item")) return false;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
        if (entry.has("functions")) {
            // Function-level conditions are not checked here, unlike Minecraft's.
            for (JsonElement f : entry.getAsJsonArray("functions")) stack = function(f.getAsJsonObject(), stack, params, random);
        }
        if (!stack.isEmpty()) out.add(stack);
        return true;
    }

    private static boolean conditions(JsonObject json, LootParams params) {
        if (!json.has("conditions")) return true;
        for (JsonElement c : json.getAsJsonArray("conditions")) {
            JsonObject cond = c.getAsJsonObject();
            switch (cond.get("condition").getAsString().replace("minecraft:", "")) {
                // Always passes here, while Minecraft keeps the entry with chance one over the
                // explosion radius when that is given.
                case "survives_explosion" -> { }
                case "match_tool" -> { if (!matchTool(cond.getAsJsonObject("predicate"), params)) return false; }
                case "inverted" -> {
                    JsonObject wrap = new JsonObject(); JsonArray one = new JsonArray(); one.add(cond.get("term")); wrap.add("conditions", one);
                    if (conditions(wrap, params)) return false;
                }
                default -> throw new IllegalArgumentException("loot condition not stood in: " + cond);
            }
        }
        return true;
    }

    /** Tool predicate: {@code items} and the {@code minecraft:enchantments} minimum levels. */
    private static boolean matchTool(JsonObject predicate, LootParams params) {
        ItemStack tool = params.getParamOrNull(LootContextParams.TOOL);
        if (tool == null) return false;
        if (predicate.has("items")) {
            // Only one item id string is compared.
            String items = predicate.get("items").getAsString();
            if (!BuiltInRegistries.ITEM.getKey(tool.getItem()).toString().equals(items)) return false;
        }
        if (predicate.has("predicates") && predicate.getAsJsonObject("predicates").has("minecraft:enchantments")) {
            for (JsonElement e : predicate.getAsJsonObject("predicates").getAsJsonArray("minecraft:enchantments")) {
                JsonObject want = e.getAsJsonObject();
                int min = want.has("levels") ? want.getAsJsonObject("levels").get("min").getAsInt() : 1;
                if (enchantment(tool, want.get("enchantments").getAsString()) < min) return false;
            }
        }
        return true;
    }

    private static int enchantment(ItemStack tool, String id) {
        ItemEnchantments enchantments = tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> h : enchantments.keySet()) {
            if (h.unwrapKey().map(k -> k.location().toString().equals(id)).orElse(false)) return enchantments.getLevel(h);
        }
        return 0;
    }

    private static ItemStack function(JsonObject f, ItemStack stack, LootParams params, RandomSource random) {
        switch (f.get("function").getAsString().replace("minecraft:", "")) {
            // The add flag is not read, and the count is always replaced.
            case "set_count" -> stack.setCount(number(f.get("count"), random));
            // A no-op here, while Minecraft drops part of the stack at random by explosion radius.
            case "explosion_decay" -> { }
            // The formula field is not read, so every bonus uses the ore_drops rule.
            case "apply_bonus" -> {
                ItemStack tool = params.getParamOrNull(LootContextParams.TOOL);
                int level = tool == null ? 0 : enchantment(tool, f.get("enchantment").getAsString());
                // ore_drops: the count times a random 1..level+1
                if (level > 0) stack.setCount(stack.getCount() * (Math.max(0, random.nextInt(level + 2) - 1) + 1));
            }
            case "copy_state" -> {
                BlockState state = params.getParamOrNull(LootContextParams.BLOCK_STATE);
                if (state == null) break;
                BlockItemStateProperties props = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
                for (JsonElement name : f.getAsJsonArray("properties")) {
                    for (Property<?> p : state.getProperties()) {
                        if (p.getName().equals(name.getAsString())) props = with(props, state, p);
                    }
                }
                stack.set(DataComponents.BLOCK_STATE, props);
            }
            case "copy_components" -> {
                BlockEntity be = params.getParamOrNull(LootContextParams.BLOCK_ENTITY);
                // Include and exclude filters are not read.
                if (be != null) stack.applyComponents(be.collectComponents());
            }
            default -> throw new IllegalArgumentException("loot function not stood in: " + f);
        }
        return stack;
    }

    private static <T extends Comparable<T>> BlockItemStateProperties with(BlockItemStateProperties props, BlockState state, Property<T> p) {
        return props.with(p, state.getValue(p));
    }

    /** A number provider: a constant or {@code minecraft:uniform} between min and max. */
    private static int number(JsonElement json, RandomSource random) {
        if (json.isJsonPrimitive()) return json.getAsInt();
        JsonObject o = json.getAsJsonObject();
        if (o.has("min") && o.has("max")) {
            int min = (int) o.get("min").getAsFloat(), max = (int) o.get("max").getAsFloat();
            return min + random.nextInt(max - min + 1);
        }
        return (int) o.get("value").getAsFloat();
    }
}
