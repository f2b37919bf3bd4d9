/*
 * The Filter Card keeps a resource type and a filter in one data component on a stack that never
 * holds more than one item, and reads back ITEM with an empty filter when the component is absent.
 * A plain use on the server opens the filter editor through CardTarget, which looks up the held
 * stack again on every call, so reads and writes follow whatever card is in that hand at the time.
 * Sneak-use steps the type, but only while the filter has no entries. find picks a card that suits
 * a type for import or export, checking the main hand, then the off hand, then each inventory slot
 * in order.
 */
package io.github.sylelor.wirelessautomate.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.menu.FilterMenu;
import io.github.sylelor.wirelessautomate.menu.FilterTarget;
import io.github.sylelor.wirelessautomate.menu.FilterView;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Filter Card: a filter of one resource type carried as an item. Use opens its editor;
 * sneak-use on a card with no entries switches its type. Slotted into a group's card slots its
 * filter joins that side's filter set.
 */
public class FilterCardItem extends Item {

    /** The card's data: its resource type and filter. */
    public record Contents(ResourceType type, Filter filter) {
        public static final Contents DEFAULT = new Contents(ResourceType.ITEM, Filter.EMPTY);

        /**
         * A stored key that byKey does not recognise decodes as ITEM instead of failing, so such a
         * card still loads; encoding writes the type's key back.
         */
        private static final Codec<ResourceType> TYPE_CODEC = Codec.STRING.xmap(
                key -> Objects.requireNonNullElse(ResourceType.byKey(key), ResourceType.ITEM), ResourceType::key);

        /**
         * Both fields are optional: a missing "type" reads as ITEM and a missing "filter" as
         * Filter.EMPTY, the same values as DEFAULT.
         */
        public static final Codec<Contents> CODEC = RecordCodecBuilder.create(i -> i.group(
                TYPE_CODEC.optionalFieldOf("type", ResourceType.ITEM).forGetter(Contents::type),
                Filter.CODEC.optionalFieldOf("filter", Filter.EMPTY).forGetter(Contents::filter)
        ).apply(i, Contents::new));

        /**
         * The network form is built from the same codec, so a card is sent with the same fields it
         * is saved with.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Contents> STREAM_CODEC =
                ByteBufCodecs.fromCodecWithRegistries(CODEC);
    }

    public FilterCardItem(Properties properties) {
        // Cards never stack, so every card carries its own filter component.
        super(properties.stacksTo(1));
    }

    public static boolean isCard(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof FilterCardItem;
    }

    public static Contents contents(ItemStack stack) {
        // A card that was never written reads as DEFAULT, so callers never see null here.
        Contents c = stack.get(ModDataComponents.FILTER_CARD.get());
        return c != null ? c : Contents.DEFAULT;
    }

    public static void setContents(ItemStack stack, Contents contents) {
        stack.set(ModDataComponents.FILTER_CARD.get(), contents);
    }

    /**
     * A card in the player's inventory that a {@code type} filter can be imported from or
     * exported to: one of that type, or a blank one. The selected hand comes first.
     */
    @Nullable
    public static ItemStack find(Player player, ResourceType type) {
        ItemStack main = player.getMainHandItem();
        // The stack returned is the one held in that slot, so setContents on it changes the
        // player's own card.
        if (fits(main, type)) return main;
        ItemStack off = player.getOffhandItem();
        if (fits(off, type)) return off;
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (fits(stack, type)) return stack;
        }
        return null;
    }

    private static boolean fits(ItemStack stack, ResourceType type) {
        if (!isCard(stack)) return false;
        Contents c = contents(stack);
        // A card of another type still fits when its filter is empty, so any blank card can take
        // an export of any type.
        return c.type() == type || c.filter().isEmpty();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; the menu and every change of the stack happen on the
        // server.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(stack);
        }
        if (player.isShiftKeyDown()) {
            Contents c = contents(stack);
            // Only a card with no entries changes type; with entries it shows a red warning and
            // the stack stays as it was.
            if (c.filter().isEmpty()) {
                ResourceType next = nextType(c.type());
                setContents(stack, new Contents(next, c.filter()));
                player.displayClientMessage(Component.translatable("item.wirelessautomate.filter_card.type",
                        Component.translatable("gui.wirelessautomate.type." + next.key())), true);
            } else {
                player.displayClientMessage(Component.translatable("item.wirelessautomate.filter_card.not_empty")
                        .withStyle(ChatFormatting.RED), true);
            }
            // Sneak-use returns here, so it never also opens the editor.
            return InteractionResultHolder.consume(stack);
        }
        FilterMenu.open(serverPlayer, new CardTarget(player, hand), null);
        return InteractionResultHolder.consume(stack);
    }

    /** The next loaded type that takes cards. */
    private static ResourceType nextType(ResourceType type) {
        ResourceType[] all = ResourceType.values();
        // The walk goes forward through the ordinals with wrap-around, and its last step lands
        // back on the starting type; with three values and a start at ordinal 1, it tries 2, then
        // 0, then 1. If none of these takes cards and is loaded, the starting type is returned
        // unchanged.
        for (int step = 1; step <= all.length; step++) {
            ResourceType next = all[(type.ordinal() + step) % all.length];
            if (next.cards() && LoadedTypes.contains(next)) return next;
        }
        return type;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Contents c = contents(stack);
        // The tooltip shows the type's name and how many entries the filter holds.
        tooltip.add(Component.translatable("item.wirelessautomate.filter_card.tooltip",
                Component.translatable("gui.wirelessautomate.type." + c.type().key()),
                c.filter().entries().size()).withStyle(ChatFormatting.GRAY));
    }

    /** The card in the player's hand as the edited filter. */
    private record CardTarget(Player player, InteractionHand hand) implements FilterTarget {
        /**
         * The hand is read again on each call, so after a swap every method sees the new stack.
         */
        private ItemStack card() {
            return player.getItemInHand(hand);
        }

        @Override
        public ResourceType type() {
            return contents(card()).type();
        }

        @Override
        public Filter filter() {
            return contents(card()).filter();
        }

        @Override
        public void setFilter(Filter filter) {
            // A card swapped out of the hand is never written.
            ItemStack card = card();
            if (isCard(card)) setContents(card, new Contents(contents(card).type(), filter));
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu stays open only for the same player while a card is still in that hand.
            return player == this.player && isCard(card());
        }

        @Override
        public int version() {
            // The hash changes whenever the card's component changes, which gives the menu a cheap
            // way to see an edit; a card with no component hashes to 0.
            return Objects.hashCode(card().get(ModDataComponents.FILTER_CARD.get()));
        }

        @Override
        public FilterView view(Player player) {
            Contents c = contents(card());
            return new FilterView(c.type(), c.filter(), Optional.empty(), Optional.empty(), true, false, false);
        }
    }
}
