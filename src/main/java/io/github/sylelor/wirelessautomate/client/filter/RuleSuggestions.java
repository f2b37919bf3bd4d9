package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.filter.ComponentCondition;
import io.github.sylelor.wirelessautomate.filter.ComponentQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/** Suggestion candidates for the rule field: scopes and the three stages of a component condition. */
final class RuleSuggestions {

    /**
     * Every suggestion list is cut to this many rows.
     */
    private static final int CAP = 150;

    private List<String> mods;
    private List<String> tags;                                 // item tag ids
    private List<DataComponentType<?>> componentTypes;         // component types that have a codec
    private List<ItemStack> creative;                          // stacks of the creative tabs, built once
    private Map<String, Form> forms;                           // id -> shape of its values
    private final Map<String, List<Object>> samples = new HashMap<>(); // id -> sampled value trees

    /** The shape of a component's value. */
    private enum Form { SCALAR, OBJECT, LIST }

    /** Candidates for a {@code @mod} or {@code #tag} scope. */
    List<TextSuggest.Suggestion> scope(String text) {
        String t = text.strip();
        // 0 means no prefix. "#" searches only tags, "@" only mods, and no prefix searches both.
        char prefix = t.startsWith("#") || t.startsWith("@") ? t.charAt(0) : 0;
        String query = prefix != 0 ? t.substring(1) : t;
        List<TextSuggest.Suggestion> out = new ArrayList<>();
        if (prefix != '#')
            for (String mod : cap(EnchantSearch.search(mods(), m -> m, m -> m, query)))
                out.add(new TextSuggest.Suggestion("@" + mod, "@" + mod, modName(mod), false));
        if (prefix != '@')
            for (String tag : cap(EnchantSearch.search(tags(), s -> s, s -> s, query)))
                out.add(new TextSuggest.Suggestion("#" + tag, "#" + tag,
                        FilterText.tr("rule.suggest.tag").getString(), false));
        return out;
    }

    /**
     * Candidates for the text BEFORE the cursor, by the three stages:
     * <ol>
     *   <li>{@code minecraft:} / part of a resource id / a mod namespace: components of the
     *       player's inventory come first;</li>
     *   <li>after {@code id->}: the leaf paths present in the component's values;</li>
     *   <li>after {@code path op}: the values found under that path.</li>
     * </ol>
     */
    List<TextSuggest.Suggestion> component(String text) {
        ComponentQuery.Parts parts = ComponentQuery.parts(text);
        // No arrow and no operator means the id is still being typed.
        if (!parts.arrow() && parts.op().isEmpty()) return componentIds(parts.id());
        List<Object> trees = samples(parts.id());
        // An arrow with no operator yet means the path stage.
        if (parts.op().isEmpty()) return pathStage(parts.id(), parts.path(), trees);
        return valueStage(parts, trees);
    }

    /** Stage 1: component ids, those in the player's inventory first. A known shape appends
     * "=" for a scalar or "->" otherwise. */
    private List<TextSuggest.Suggestion> componentIds(String text) {
        Set<String> inventory = inventoryComponents();
        Map<String, Form> forms = forms();
        List<String> ids = new ArrayList<>();
        for (DataComponentType<?> type : componentTypes())
            ids.add(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)));
        var found = EnchantSearch.search(ids, s -> s, s -> s, text);
        List<String> ordered = new ArrayList<>();
        // Ids in the inventory come first, then the rest; each group keeps the search order.
        found.stream().filter(inventory::contains).forEach(ordered::add);
        found.stream().filter(id -> !inventory.contains(id)).forEach(ordered::add);
        List<TextSuggest.Suggestion> out = new ArrayList<>();
        for (String id : cap(ordered)) {
            Form form = forms.get(id);
            String where = inventory.contains(id) ? FilterText.tr("rule.suggest.inventory").getString()
                    : modName(id.substring(0, Math.max(0, id.indexOf(':'))));
            String note = form == null ? where
                    : FilterText.tr("rule.form." + form.name().toLowerCase(Locale.ROOT)).getString()
                            + " \u00b7 " + where;
            out.add(new TextSuggest.Suggestion(
                    form == null ? id : id + (form == Form.SCALAR ? "=" : "->"), id, note, form != null));
        }
        return out;
    }

    /** Stage 2: the leaf paths found in the samples; a complete path offers the operators
     * instead. */
    private List<TextSuggest.Suggestion> pathStage(String id, String typed, List<Object> trees) {
        Set<String> paths = new LinkedHashSet<>();
        for (Object tree : trees) {
            paths.addAll(ComponentQuery.leafPaths(tree, 5, 60));
            // Stops taking more trees at 120 distinct paths; the last tree can push the count past
            // it.
            if (paths.size() >= 120) break;
        }
        List<String> all = new ArrayList<>(paths);
        List<TextSuggest.Suggestion> out = new ArrayList<>();
        if (all.contains(typed)) {
            // A complete path: the operator row; no "contains" for numeric leaves.
            boolean numeric = !leaf(trees, typed, 60).isEmpty()
                    && leaf(trees, typed, 60).stream().allMatch(RuleSuggestions::isNumber);
            for (ComponentQuery.Op op : ComponentQuery.Op.values()) {
                // EXISTS is never offered in this row.
                if (op == ComponentQuery.Op.EXISTS) continue;
                if (numeric && op == ComponentQuery.Op.CONTAINS) continue;
                out.add(new TextSuggest.Suggestion(id + "->" + typed + op.token(),
                        op.symbol() + "  " + FilterText
                                .tr("rule.op." + op.name().toLowerCase(Locale.ROOT)).getString(),
                        null, true));
            }
            return out;
        }
        // Completing the path.
        for (String path : cap(EnchantSearch.search(all, s -> s, s -> s, typed)))
            out.add(new TextSuggest.Suggestion(id + "->" + path, path, pathNote(trees, path), true));
        return out;
    }

    /** Stage 3: values found under the path, most frequent first. */
    private List<TextSuggest.Suggestion> valueStage(ComponentQuery.Parts parts, List<Object> trees) {
        // Count each value's occurrences across the samples.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Object tree : trees)
            for (String value : ComponentQuery.leafValues(tree, pathOf(parts.path()), 20))
                counts.merge(value, 1, Integer::sum);
        List<String> values = new ArrayList<>(counts.keySet());
        // List.sort is stable, so equal counts keep their first-seen order from the LinkedHashMap.
        values.sort((a, b) -> counts.get(b) - counts.get(a));
        // This rebuilds the typed text minus the value; without an arrow the operator follows the
        // id directly.
        String base = parts.id() + (parts.arrow() ? "->" + parts.path() : "") + parts.op();
        List<TextSuggest.Suggestion> out = new ArrayList<>();
        for (String value : cap(EnchantSearch.search(values, s -> s, s -> s, parts.value()))) {
            int n = counts.get(value);
            out.add(new TextSuggest.Suggestion(base + value, value,
                    FilterText.tr(n == 1 ? "rule.suggest.item" : "rule.suggest.items", n).getString(), false));
        }
        return out;
    }

    private static List<String> pathOf(String path) {
        // "a.b" gives [a, b]; an empty path gives the root.
        return path.isEmpty() ? List.of() : List.of(path.split("\\."));
    }

    /** The distinct leaf values under a path, across trees (capped). */
    private static List<String> leaf(List<Object> trees, String path, int cap) {
        Set<String> values = new LinkedHashSet<>();
        for (Object tree : trees) {
            values.addAll(ComponentQuery.leafValues(tree, pathOf(path), cap));
            // The cap may be exceeded by the values of the last tree read.
            if (values.size() >= cap) break;
        }
        return new ArrayList<>(values);
    }

    private static boolean isNumber(String text) {
        // "NaN" and "Infinity" parse but are rejected, so only finite values count as numbers.
        try { return Double.isFinite(Double.parseDouble(text)); } catch (NumberFormatException e) { return false; }
    }

    /** The note of a path row: its number range or a sample of its distinct values. */
    private static String pathNote(List<Object> trees, String path) {
        List<String> values = leaf(trees, path, 40);
        if (values.isEmpty()) return "";
        if (values.stream().allMatch(RuleSuggestions::isNumber)) {
            // -Double.MAX_VALUE, not Double.MIN_VALUE, because MIN_VALUE is the smallest positive
            // double.
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (String value : values) {
                double d = Double.parseDouble(value);
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
            return FilterText.tr("rule.suggest.number", ComponentQuery.text(min), ComponentQuery.text(max)).getString();
        }
        // The first three distinct values, in first-seen order.
        return FilterText.tr("rule.suggest.text", String.join(", ", values.subList(0, Math.min(3, values.size())))).getString();
    }

    /**
     * Seeds a component's samples and shape from a preview; they replace any cached ones.
     */
    void previewSamples(String id, List<Object> trees, boolean structured) {
        samples.put(id, trees);
        // forms() is called first so a later lazy build cannot replace this entry.
        forms().put(id, structured ? Form.OBJECT : Form.SCALAR);
    }

    /** The shape each component shows in inventory and creative stacks, cached; at most
     * 8000 stacks are scanned. */
    private Map<String, Form> forms() {
        if (forms == null) {
            Map<String, Form> map = new HashMap<>();
            List<ItemStack> all = new ArrayList<>(inventoryStacks());
            all.addAll(creative());
            int budget = 8000;
            for (ItemStack stack : all) {
                // The budget counts stacks, not components. Inventory stacks come first, so they
                // are scanned before creative ones.
                if (budget-- <= 0) break;
                for (TypedDataComponent<?> typed : stack.getComponents()) {
                    String id = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(typed.type()));
                    Form form = formOf(typed.value());
                    // SCALAR yields to any other shape; between OBJECT and LIST, the first one
                    // seen stays.
                    map.merge(id, form, (a, b) -> a == Form.SCALAR ? b : a); // any object/list wins
                }
            }
            forms = map;
        }
        return forms;
    }

    private static Form formOf(Object value) {
        // Scalar types are tested before Collection; anything unrecognised counts as OBJECT.
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Enum || value instanceof ResourceLocation
                || value instanceof ResourceKey) return Form.SCALAR;
        if (value instanceof Collection) return Form.LIST;
        return Form.OBJECT;
    }

    /** Value trees of a component from inventory, then creative stacks (at most 400),
     * cached per id. */
    private List<Object> samples(String id) {
        // An unknown or unparsable id caches an empty list. Only previewSamples replaces an entry.
        return samples.computeIfAbsent(id, key -> {
            ResourceLocation rl = ResourceLocation.tryParse(key);
            DataComponentType<?> type = rl == null ? null
                    : BuiltInRegistries.DATA_COMPONENT_TYPE.get(rl);
            if (type == null) return List.of();
            List<Object> out = new ArrayList<>();
            List<ItemStack> all = new ArrayList<>(inventoryStacks());
            all.addAll(creative());
            for (ItemStack stack : all) {
                Object value = stack.get(type); // auto-components included
                Object tree = value == null ? null : ComponentCondition.tree(type, value);
                if (tree != null) out.add(tree);
                // Inventory stacks come first, so they are sampled before the 400-tree cap is
                // reached.
                if (out.size() >= 400) break;
            }
            return out;
        });
    }

    private static <T> List<T> cap(List<T> list) {
        return list.size() > CAP ? list.subList(0, CAP) : list;
    }

    private static String modName(String namespace) {
        return ModList.get().getModContainerById(namespace)
                .map(c -> c.getModInfo().getDisplayName()).orElse(namespace);
    }

    private List<String> mods() {
        if (mods == null) {
            // TreeSet dedupes the namespaces and sorts them.
            Set<String> set = new TreeSet<>();
            for (var id : BuiltInRegistries.ITEM.keySet()) set.add(id.getNamespace());
            mods = new ArrayList<>(set);
        }
        return mods;
    }

    private List<String> tags() {
        if (tags == null) {
            Set<String> set = new TreeSet<>();
            BuiltInRegistries.ITEM.getTagNames().forEach(tag -> set.add(tag.location().toString()));
            tags = new ArrayList<>(set);
        }
        return tags;
    }

    private List<DataComponentType<?>> componentTypes() {
        if (componentTypes == null) {
            List<DataComponentType<?>> list = new ArrayList<>();
            for (DataComponentType<?> type : BuiltInRegistries.DATA_COMPONENT_TYPE)
                if (type.codec() != null) list.add(type); // a rule can only read what it can serialize
            componentTypes = list;
        }
        return componentTypes;
    }

    /** Every non-empty stack of the local player's inventory. */
    private static List<ItemStack> inventoryStacks() {
        Player player = Minecraft.getInstance().player;
        List<ItemStack> list = new ArrayList<>();
        // Without a player there are no stacks, so inventory ranking and sampling see nothing.
        if (player == null) return list;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) list.add(stack);
        }
        return list;
    }

    private Set<String> inventoryComponents() {
        Set<String> ids = new HashSet<>();
        for (ItemStack stack : inventoryStacks())
            for (TypedDataComponent<?> typed : stack.getComponents())
                ids.add(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(typed.type())));
        return ids;
    }

    /** Stacks of the creative category tabs, built once. Stays empty without a player,
     * level and connection. */
    private List<ItemStack> creative() {
        if (creative == null) {
            List<ItemStack> list = new ArrayList<>();
            try {
                Minecraft mc = Minecraft.getInstance();
                ClientPacketListener connection = mc.getConnection();
                if (mc.player != null && mc.level != null && connection != null) {
                    // The tab contents are rebuilt for the current features, permission and
                    // registries before display items are read.
                    CreativeModeTabs.tryRebuildTabContents(connection.enabledFeatures(),
                            mc.player.canUseGameMasterBlocks(), mc.level.registryAccess());
                    for (CreativeModeTab tab : CreativeModeTabs.allTabs())
                        if (tab.getType() == CreativeModeTab.Type.CATEGORY) list.addAll(tab.getDisplayItems());
                }
            } catch (RuntimeException ignored) {
                // Suggestions go on without the creative stacks.
            }
            // Cached even when empty, so if the first call found no player, level or connection,
            // creative stacks stay absent for this instance.
            creative = list;
        }
        return creative;
    }
}
