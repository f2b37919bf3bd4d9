// Stand-in for Minecraft's Ingredient: an item predicate over listed items and item tags.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(Stream.empty());
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ItemStack.OPTIONAL_LIST_STREAM_CODEC.map(l -> Ingredient.of(l.stream()), i -> Arrays.asList(i.getItems()));
    private static final Codec<Value> VALUE_CODEC = Codec.STRING.comapFlatMap(Ingredient::readValue, Value::write);
    private static final Codec<Value> VALUE_OBJECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.<Value>create(i -> i.group(
            Codec.STRING.optionalFieldOf("item", "").forGetter(v -> v instanceof ItemValue iv ? BuiltInRegistries.ITEM.getKey(iv.item().getItem()).toString() : ""),
            Codec.STRING.optionalFieldOf("tag", "").forGetter(v -> v instanceof TagValue tv ? tv.tag().location().toString() : "")
    ).apply(i, (item, tag) -> item.isEmpty() ? new TagValue(TagKey.create(Registries.ITEM, ResourceLocation.parse(tag))) : new ItemValue(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item))))));
    private static final Codec<List<Value>> VALUES_CODEC = Codec.withAlternative(VALUE_OBJECT_CODEC.listOf(), VALUE_OBJECT_CODEC.xmap(List::of, l -> l.get(0)));
    public static final Codec<Ingredient> CODEC = VALUES_CODEC.xmap(l -> new Ingredient(l.stream()), i -> Arrays.asList(i.values));
    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(i -> i.values.length == 0 ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined") : DataResult.success(i));
    public static final Codec<List<Ingredient>> LIST_CODEC = CODEC.listOf();
    public static final Codec<List<Ingredient>> LIST_CODEC_NONEMPTY = CODEC_NONEMPTY.listOf();

    private final Value[] values;
    @Nullable private ItemStack[] itemStacks;

    protected Ingredient(Stream<? extends Value> values) { this.values = values.toArray(Value[]::new); }

    public static Ingredient of() { return EMPTY; }
    public static Ingredient of(ItemLike... items) { return of(Arrays.stream(items).map(ItemStack::new)); }
    public static Ingredient of(ItemStack... stacks) { return of(Arrays.stream(stacks)); }
    public static Ingredient of(Stream<ItemStack> stacks) {
        Ingredient i = new Ingredient(stacks.filter(s -> !s.isEmpty()).map(ItemValue::new));
        return i.values.length == 0 ? EMPTY : i;
    }
    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(Stream.of(new TagValue(tag))); }
    private static DataResult<Value> readValue(String s) {
        if (s.startsWith("#")) return DataResult.success(new TagValue(TagKey.create(Registries.ITEM, ResourceLocation.parse(s.substring(1)))));
        return DataResult.success(new ItemValue(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(s)))));
    }

    public ItemStack[] getItems() {
        if (itemStacks == null) {
            List<ItemStack> l = new ArrayList<>();
            for (Value v : values) l.addAll(v.getItems());
            itemStacks = l.toArray(ItemStack[]::new);
        }
        return itemStacks;
    }
    @Override public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack s : getItems()) if (s.is(stack.getItem())) return true;
        return false;
    }
    public boolean isEmpty() { return values.length == 0; }
    public boolean hasNoItems() { return getItems().length == 0; }
    public boolean isSimple() { return true; }
    public Value[] getValues() { return values; }
    @Override public boolean equals(Object o) { return o instanceof Ingredient i && Arrays.equals(i.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }

    public interface Value {
        List<ItemStack> getItems();
        String write();
    }
    public record ItemValue(ItemStack item) implements Value {
        @Override public List<ItemStack> getItems() { return List.of(item); }
        @Override public String write() { return BuiltInRegistries.ITEM.getKey(item.getItem()).toString(); }
        @Override public boolean equals(Object o) { return o instanceof ItemValue v && v.item.getItem() == item.getItem() && v.item.getCount() == item.getCount(); }
        @Override public int hashCode() { return item.getItem().hashCode(); }
    }
    public record TagValue(TagKey<Item> tag) implements Value {
        @Override public List<ItemStack> getItems() {
            List<ItemStack> l = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) l.add(new ItemStack(h));
            // An empty tag gives one air stack here, and air counts as an empty stack; Minecraft
            // puts in a barrier stack named after the tag.
            if (l.isEmpty()) l.add(new ItemStack(Items.AIR));
            return l;
        }
        @Override public String write() { return "#" + tag.location(); }
    }
}
