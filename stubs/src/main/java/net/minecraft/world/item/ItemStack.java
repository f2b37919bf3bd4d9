// Stand-in for Minecraft's ItemStack: an item, a count and data components (the item's defaults plus a patch).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class ItemStack implements DataComponentHolder {
    private static final Object REMOVED = new Object();
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    public static final Codec<Holder<Item>> ITEM_NON_AIR_CODEC = BuiltInRegistries.ITEM.holderByNameCodec()
            .validate(h -> h.value() == Items.AIR ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(h));
    /**
     * Count is not range-checked here; Minecraft accepts only 1 to 99.
     */
    public static final MapCodec<ItemStack> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ITEM_NON_AIR_CODEC.fieldOf("id").forGetter(ItemStack::getItemHolder),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new));
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();
    /**
     * No extra checks, unlike Minecraft's strict codec, which also rejects a count above the stack
     * limit.
     */
    public static final Codec<ItemStack> STRICT_CODEC = CODEC;
    /**
     * Any input the full codec rejects decodes as EMPTY here; Minecraft maps only an empty map to
     * EMPTY.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.withAlternative(CODEC, Codec.unit(() -> EMPTY));
    public static final Codec<ItemStack> SINGLE_ITEM_CODEC = ITEM_NON_AIR_CODEC.xmap(h -> new ItemStack(h.value()), ItemStack::getItemHolder);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
            DataComponentPatch patch = DataComponentPatch.STREAM_CODEC.decode(buf);
            ItemStack s = new ItemStack(item, count);
            s.applyComponents(patch);
            return s;
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) { buf.writeVarInt(0); return; }
            buf.writeVarInt(stack.getCount());
            buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack s = OPTIONAL_STREAM_CODEC.decode(buf);
            if (s.isEmpty()) throw new io.netty.handler.codec.DecoderException("Empty ItemStack not allowed");
            return s;
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) throw new io.netty.handler.codec.EncoderException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = new StreamCodec<>() {
        // Builds an ArrayList; Minecraft decodes into a NonNullList.
        @Override public List<ItemStack> decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            List<ItemStack> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) l.add(OPTIONAL_STREAM_CODEC.decode(buf));
            return l;
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, List<ItemStack> list) {
            buf.writeVarInt(list.size());
            for (ItemStack s : list) OPTIONAL_STREAM_CODEC.encode(buf, s);
        }
    };

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
    private int popTime;

    private ItemStack(Void unused) { this.item = null; }
    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count, DataComponentPatch components) { this(item.value(), count); applyComponents(components); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }
    private ItemStack(ItemLike item, int count, Map<DataComponentType<?>, Object> patch) { this(item, count); this.patch.putAll(patch); }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public Stream<TagKey<Item>> getTags() { return getItem().builtInRegistryHolder().tags(); }
    /**
     * Always true; Minecraft checks the item's required features against the flags.
     */
    public boolean isItemEnabled(FeatureFlagSet flags) { return true; }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public void grow(int n) { setCount(getCount() + n); }
    public void shrink(int n) { grow(-n); }
    /**
     * Always shrinks; Minecraft skips this for an entity with infinite materials.
     */
    public void consume(int n, @Nullable net.minecraft.world.entity.LivingEntity e) { shrink(n); }
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack r = copyWithCount(take);
        shrink(take);
        return r;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack r = copy();
        setCount(0);
        return r;
    }
    /**
     * The pop time is not copied, unlike Minecraft.
     */
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, patch); }
    public ItemStack copyWithCount(int n) { if (isEmpty()) return EMPTY; ItemStack r = copy(); r.setCount(n); return r; }
    public ItemStack transmuteCopy(ItemLike to, int n) { if (isEmpty()) return EMPTY; return new ItemStack(to, n, patch); }

    public int getMaxStackSize() {
        Integer v = get(DataComponents.MAX_STACK_SIZE);
        return v != null ? v : (isEmpty() ? 64 : item.getMaxStackSize(this));
    }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }
    /**
     * The unbreakable component is not considered here as it is in Minecraft.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getDamageValue() { Integer v = get(DataComponents.DAMAGE); return v == null ? 0 : v; }
    public void setDamageValue(int v) { set(DataComponents.DAMAGE, Math.max(0, Math.min(v, getMaxDamage()))); }
    public int getMaxDamage() { Integer v = get(DataComponents.MAX_DAMAGE); return v != null ? v : (isEmpty() ? 0 : item.getMaxDamage(this)); }
    public boolean isBarVisible() { return !isEmpty() && getItem().isBarVisible(this); }
    public int getBarWidth() { return getItem().getBarWidth(this); }
    public int getBarColor() { return getItem().getBarColor(this); }
    /**
     * A glint override component is not consulted here, unlike Minecraft.
     */
    public boolean hasFoil() { return !isEmpty() && (getItem().isFoil(this) || isEnchanted()); }
    public boolean isEnchanted() { ItemEnchantments e = get(DataComponents.ENCHANTMENTS); return e != null && !e.isEmpty(); }
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments e = getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        set(DataComponents.ENCHANTMENTS, e.with(enchantment, level));
    }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    /**
     * Enchanting does not raise rarity here; in Minecraft an enchanted common or uncommon stack
     * shows as rare and a rare one as epic.
     */
    public Rarity getRarity() { Rarity r = get(DataComponents.RARITY); return r != null ? r : getItem().getRarity(); }

    // --- data components
    @Override public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        if (!isEmpty()) {
            Map<DataComponentType<?>, Object> all = new LinkedHashMap<>(item.defaults);
            for (var e : patch.entrySet()) { if (e.getValue() == REMOVED) all.remove(e.getKey()); else all.put(e.getKey(), e.getValue()); }
            for (var e : all.entrySet()) setRaw(b, e.getKey(), e.getValue());
        }
        return b.build();
    }
    @SuppressWarnings("unchecked") private static <T> void setRaw(DataComponentMap.Builder b, DataComponentType<T> t, Object v) { b.set(t, (T) v); }
    public DataComponentMap getPrototype() { return isEmpty() ? DataComponentMap.EMPTY : item.components(); }
    public DataComponentPatch getComponentsPatch() {
        if (isEmpty() || patch.isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        for (var e : patch.entrySet()) {
            if (e.getValue() == REMOVED) b.remove(e.getKey()); else setRaw(b, e.getKey(), e.getValue());
        }
        return b.build();
    }
    @SuppressWarnings("unchecked") private static <T> void setRaw(DataComponentPatch.Builder b, DataComponentType<T> t, Object v) { b.set(t, (T) v); }
    public boolean isComponentsPatchEmpty() { return patch.isEmpty(); }

    @SuppressWarnings("unchecked")
    @Override @Nullable public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Object v = patch.get(type);
        if (v == REMOVED) return null;
        if (v != null) return (T) v;
        return (T) item.defaults.get(type);
    }
    @Override public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    @Override public boolean has(DataComponentType<?> type) { return get(type) != null; }
    @Nullable public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) get(type);
        if (value == null) { remove(type); return old; }
        if (Objects.equals(value, item.defaults.get(type))) patch.remove(type); else patch.put(type, value);
        return old;
    }
    @Nullable public <T> T set(Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) { return set(type.get(), value); }
    @Nullable public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) get(type);
        if (item.defaults.containsKey(type)) patch.put(type, REMOVED); else patch.remove(type);
        return old;
    }
    @Nullable public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) { return remove(type.get()); }
    @Nullable public <T, U> T update(DataComponentType<T> type, T fallback, U arg, java.util.function.BiFunction<T, U, T> f) { return set(type, f.apply(getOrDefault(type, fallback), arg)); }
    @Nullable public <T> T update(DataComponentType<T> type, T fallback, java.util.function.UnaryOperator<T> f) { return set(type, f.apply(getOrDefault(type, fallback))); }
    public void applyComponents(DataComponentPatch p) {
        if (this == EMPTY) return;
        for (var e : p.entrySet()) {
            if (e.getValue().isPresent()) setRaw(e.getKey(), e.getValue().get()); else remove(e.getKey());
        }
    }
    public void applyComponents(DataComponentMap map) {
        if (this == EMPTY) return;
        for (TypedDataComponent<?> t : map) setRaw(t.type(), t.value());
    }
    @SuppressWarnings("unchecked") private <T> void setRaw(DataComponentType<T> t, Object v) { set(t, (T) v); }

    // --- comparisons
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }
    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }
    public static int hashItemAndComponents(@Nullable ItemStack s) {
        if (s == null || s.isEmpty()) return 0;
        return 31 * s.getItem().hashCode() + s.patch.hashCode();
    }
    public static int hashStackList(List<ItemStack> list) { int h = 0; for (ItemStack s : list) h = h * 31 + hashItemAndComponents(s); return h; }

    // --- names and tooltips
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    /**
     * Only brackets are added; Minecraft also colours by rarity, italicises a custom name and
     * attaches a hover event.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }
    /**
     * Only the name, the item's own lines and, when advanced, the id appear; Minecraft adds
     * component lines such as enchantments, attributes and durability.
     */
    public List<Component> getTooltipLines(Item.TooltipContext ctx, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        if (!isEmpty()) getItem().appendHoverText(this, ctx, lines, flag);
        if (flag.isAdvanced() && !isEmpty()) lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag, ctx));
        return lines;
    }
    public Optional<TooltipComponent> getTooltipImage() { return getItem().getTooltipImage(this); }

    // --- use
    public InteractionResult useOn(UseOnContext ctx) {
        // No adventure-mode placement check or usage statistic happens here, unlike Minecraft.
        if (isEmpty()) return InteractionResult.PASS;
        return getItem().useOn(ctx);
    }
    public InteractionResult onItemUseFirst(UseOnContext ctx) { return isEmpty() ? InteractionResult.PASS : getItem().onItemUseFirst(this, ctx); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) { if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected); }
    /**
     * The amount is ignored; Minecraft uses it for the crafted statistic.
     */
    public void onCraftedBy(Level level, Player player, int amount) { getItem().onCraftedBy(this, level, player); }
    public int getPopTime() { return popTime; }
    public void setPopTime(int t) { popTime = t; }

    // --- NBT
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encode(this, registries.createSerializationContext(NbtOps.INSTANCE), prefix).getOrThrow();
    }
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // A failed parse is dropped silently; Minecraft logs an error.
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
