// Stand-in for Minecraft's Item: a registered item kind with its default properties and hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;

    final Map<DataComponentType<?>, Object> defaults;
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    @Nullable private final Item craftingRemainingItem;
    private final boolean canRepair;
    @Nullable private String descriptionId;

    public Item(Properties properties) {
        this.defaults = new LinkedHashMap<>(properties.components);
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.canRepair = properties.canRepair;
    }

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }
    public static int getId(Item item) { return item == null ? 0 : BuiltInRegistries.ITEM.getId(item); }
    public static Item byId(int id) { return BuiltInRegistries.ITEM.byId(id); }

    public Holder.Reference<Item> builtInRegistryHolder() {
        // Throws for an item not yet registered; in Minecraft each item gets its holder when
        // constructed.
        return BuiltInRegistries.ITEM.getResourceKey(this).flatMap(BuiltInRegistries.ITEM::getHolder)
                .orElseThrow(() -> new IllegalStateException("Item not registered: " + this));
    }
    /**
     * Holds only components set through Properties.component; Minecraft also stores stack size,
     * durability and rarity as components.
     */
    public DataComponentMap components() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        for (var e : defaults.entrySet()) putUnchecked(b, e.getKey(), e.getValue());
        return b.build();
    }
    @SuppressWarnings("unchecked")
    private static <T> void putUnchecked(DataComponentMap.Builder b, DataComponentType<T> t, Object v) { b.set(t, (T) v); }

    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }
    public int getMaxDamage(ItemStack stack) { return maxDamage; }
    public boolean canBeDepleted() { return maxDamage > 0; }
    public boolean isRepairable(ItemStack stack) { return canRepair && canBeDepleted(); }
    public Rarity getRarity() { return rarity; }
    @Nullable public Item getCraftingRemainingItem() { return craftingRemainingItem; }
    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem); }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public String getDescriptionId() { return getOrCreateDescriptionId(); }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }
    /**
     * Food is ignored; Minecraft starts eating when the item has food properties.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public void onCraftedBy(ItemStack stack, Level level, Player player) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}
    public boolean isFoil(ItemStack stack) { return false; }
    /**
     * Always false; Minecraft allows enchanting a damageable item that stacks to one.
     */
    public boolean isEnchantable(ItemStack stack) { return false; }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    /**
     * Not clamped to 0..13 as in Minecraft, so damage 20 on a maximum of 10 gives 13 - 26 = -13.
     */
    public int getBarWidth(ItemStack stack) { return Math.round(13.0F - stack.getDamageValue() * 13.0F / Math.max(1, stack.getMaxDamage())); }
    public int getBarColor(ItemStack stack) {
        float f = Math.max(0.0F, ((float) stack.getMaxDamage() - stack.getDamageValue()) / Math.max(1, stack.getMaxDamage()));
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }
    /**
     * Here and in the next method tool rules are fixed, whereas Minecraft reads them from the
     * item's tool component.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }
    public boolean canAttackBlock(BlockState state, Level level, net.minecraft.core.BlockPos pos, Player player) { return true; }
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage(ItemStack stack) { return java.util.Optional.empty(); }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !oldStack.equals(newStack); }
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, Player player) { return false; }
    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.getPath();
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        @Nullable Item craftingRemainingItem;
        boolean canRepair = true;

        public Properties stacksTo(int max) { this.maxStackSize = max; return this; }
        public Properties durability(int max) { this.maxDamage = max; this.maxStackSize = 1; return this; }
        public Properties craftRemainder(Item item) { this.craftingRemainingItem = item; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        /**
         * Ignored here; in Minecraft it makes the item resist fire.
         */
        public Properties fireResistant() { return this; }
        public Properties setNoRepair() { this.canRepair = false; return this; }
        /**
         * Feature flags are ignored; Minecraft records them.
         */
        public Properties requiredFeatures(Object... flags) { return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public <T> Properties component(java.util.function.Supplier<? extends DataComponentType<T>> type, T value) { return component(type.get(), value); }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        @Nullable default HolderLookup.Provider registries() { return null; }
        default float tickRate() { return 20.0F; }
        @Nullable default MapItemSavedData mapData(Object id) { return null; }
        @Nullable default Level level() { return null; }

        static TooltipContext of(@Nullable Level level) {
            // Tick rate stays 20 and map data null; Minecraft reads both from the level.
            return level == null ? EMPTY : new TooltipContext() {
                @Override public HolderLookup.Provider registries() { return level.registryAccess(); }
                @Override public Level level() { return level; }
            };
        }
        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() { @Override public HolderLookup.Provider registries() { return registries; } };
        }
    }
}
