package io.github.sylelor.wirelessautomate.filter;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jetbrains.annotations.Nullable;

/**
 * A rule entry: tri-state property flags, an optional enchantment with a minimum level, an
 * optional durability bound, a scope ({@code @mod} or {@code #tag}, blank for any) and the
 * {@code ;}-joined component query. Every set part must hold.
 *
 * @param required  bit {@code 1 << ordinal} of each property that must be true
 * @param forbidden bit of each property that must be false
 */
public record ItemRule(int required, int forbidden, Optional<Enchant> enchantment,
                       Optional<Durability> durability, String scope, String component) {

    public static final ItemRule EMPTY = new ItemRule(0, 0, Optional.empty(), Optional.empty(), "", "");

    /** Mod ids are lowercase namespaces. */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");

    /** Item properties a rule can require or forbid. Ordinals are stored as bits. */
    public enum Property implements StringRepresentable {
        ENCHANTED,
        DAMAGED,
        DAMAGEABLE,
        NAMED,
        STACKABLE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        boolean test(ItemStack stack) {
            return switch (this) {
                case ENCHANTED -> stack.isEnchanted();
                case DAMAGED -> stack.isDamaged();
                case DAMAGEABLE -> stack.isDamageableItem();
                case NAMED -> stack.has(DataComponents.CUSTOM_NAME);
                case STACKABLE -> stack.getMaxStackSize() > 1;
            };
        }
    }

    /** The item carries enchantment {@code id} at {@code minLevel} or more. */
    public record Enchant(ResourceLocation id, int minLevel) {
        static final Codec<Enchant> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("id").forGetter(Enchant::id),
                Codec.INT.optionalFieldOf("min_level", 1).forGetter(Enchant::minLevel)
        ).apply(i, Enchant::new));
    }

    /** Remaining durability in percent: at least {@code percent}, or below it. */
    public record Durability(boolean atLeast, int percent) {
        static final Codec<Durability> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("at_least").forGetter(Durability::atLeast),
                Codec.INT.fieldOf("percent").forGetter(Durability::percent)
        ).apply(i, Durability::new));
    }

    public static final Codec<ItemRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("required", 0).forGetter(ItemRule::required),
            Codec.INT.optionalFieldOf("forbidden", 0).forGetter(ItemRule::forbidden),
            Enchant.CODEC.optionalFieldOf("enchantment").forGetter(ItemRule::enchantment),
            Durability.CODEC.optionalFieldOf("durability").forGetter(ItemRule::durability),
            Codec.STRING.optionalFieldOf("scope", "").forGetter(ItemRule::scope),
            Codec.STRING.optionalFieldOf("component", "").forGetter(ItemRule::component)
    ).apply(i, ItemRule::new));

    public ItemRule {
        scope = scope.strip();
        component = component.strip();
    }

    /** {@code null} unset, {@code true} required, {@code false} forbidden. */
    @Nullable
    public Boolean flag(Property property) {
        int bit = 1 << property.ordinal();
        return (required & bit) != 0 ? Boolean.TRUE : (forbidden & bit) != 0 ? Boolean.FALSE : null;
    }

    public ItemRule withFlag(Property property, @Nullable Boolean value) {
        int bit = 1 << property.ordinal();
        int req = required & ~bit, forb = forbidden & ~bit;
        if (Boolean.TRUE.equals(value)) req |= bit;
        else if (Boolean.FALSE.equals(value)) forb |= bit;
        return new ItemRule(req, forb, enchantment, durability, scope, component);
    }

    public ItemRule withEnchantment(Optional<Enchant> enchantment) {
        return new ItemRule(required, forbidden, enchantment, durability, scope, component);
    }

    public ItemRule withDurability(Optional<Durability> durability) {
        return new ItemRule(required, forbidden, enchantment, durability, scope, component);
    }

    public ItemRule withScope(String scope) {
        return new ItemRule(required, forbidden, enchantment, durability, scope, component);
    }

    public ItemRule withComponent(String component) {
        return new ItemRule(required, forbidden, enchantment, durability, scope, component);
    }

    /** Nothing set: such a rule is not accepted as an entry. */
    public boolean isEmpty() {
        return required == 0 && forbidden == 0 && enchantment.isEmpty() && durability.isEmpty()
                && scope.isEmpty() && component.isEmpty();
    }

    /** Blank, {@code @modid} or {@code #namespace:tag}. */
    public boolean validScope() {
        if (scope.isEmpty()) return true;
        String rest = scope.substring(1);
        return switch (scope.charAt(0)) {
            case '@' -> NAMESPACE.matcher(rest).matches();
            case '#' -> !rest.isEmpty() && ResourceLocation.tryParse(rest) != null;
            default -> false;
        };
    }

    /** Blank, or every {@code ;}-separated condition parses. */
    public boolean validComponent() {
        return component.isEmpty() || ComponentQuery.parseAll(component) != null;
    }

    public boolean isValid() {
        return !isEmpty() && validScope() && validComponent();
    }

    /** The rule as a stack test; an invalid part matches nothing. */
    public Predicate<ItemStack> compile() {
        List<Predicate<ItemStack>> parts = new ArrayList<>();
        for (Property p : Property.values()) {
            Boolean want = flag(p);
            if (want != null) parts.add(stack -> p.test(stack) == want);
        }
        enchantment.ifPresent(e -> parts.add(stack -> enchantLevel(stack, e.id()) >= Math.max(1, e.minLevel())));
        durability.ifPresent(d -> parts.add(stack -> {
            if (!stack.isDamageableItem()) return false;
            // Remaining durability as a share of the maximum, in whole percent rounded down.
            int max = stack.getMaxDamage();
            long left = (long) (max - stack.getDamageValue()) * 100 / max;
            return d.atLeast() ? left >= d.percent() : left < d.percent();
        }));
        if (!validScope() || !validComponent()) return stack -> false;
        if (!scope.isEmpty()) {
            String rest = scope.substring(1);
            if (scope.charAt(0) == '@') {
                parts.add(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(rest));
            } else {
                TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(rest));
                parts.add(stack -> stack.is(tag));
            }
        }
        if (!component.isEmpty()) {
            ComponentCondition condition = ComponentCondition.of(component);
            parts.add(condition::test);
        }
        return stack -> {
            if (stack.isEmpty()) return false;
            for (Predicate<ItemStack> part : parts) if (!part.test(stack)) return false;
            return true;
        };
    }

    /** The level of enchantment {@code id} on the stack, 0 when absent. */
    private static int enchantLevel(ItemStack stack, ResourceLocation id) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments == null) return 0;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            if (holder.unwrapKey().map(k -> k.location().equals(id)).orElse(false)) {
                return enchantments.getLevel(holder);
            }
        }
        return 0;
    }
}
