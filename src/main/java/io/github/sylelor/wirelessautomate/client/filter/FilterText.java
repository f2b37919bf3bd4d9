package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.filter.ItemRule;
import io.github.sylelor.wirelessautomate.menu.FilterView;
import io.github.sylelor.wirelessautomate.network.Chemicals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.Tags;

/** The filter screen's words: translation keys, entry names, kinds, ids and the rule summary. */
final class FilterText {

    /** Whether JEI is present, so ingredients can be dragged in. */
    static final boolean JEI = ModList.get() != null && ModList.get().isLoaded("jei");

    private final FilterScreen screen;
    private final FilterMembers members;

    FilterText(FilterScreen screen, FilterMembers members) {
        this.screen = screen;
        this.members = members;
    }

    static Component tr(String key, Object... args) {
        // Every filter key lives under this prefix.
        return Component.translatable("gui.wirelessautomate.filter." + key, args);
    }

    /** The entry as typed text: a registry id, {@code #tag}, {@code @mod}, or the rule's scope. */
    static String entryId(FilterEntry entry) {
        return switch (entry) {
            case FilterEntry.ItemEntry e -> BuiltInRegistries.ITEM.getKey(e.stack().getItem()).toString();
            case FilterEntry.FluidEntry e -> BuiltInRegistries.FLUID.getKey(e.stack().getFluid()).toString();
            case FilterEntry.TagEntry e -> "#" + e.tag();
            case FilterEntry.ModEntry e -> "@" + e.modId();
            case FilterEntry.ChemicalEntry e -> e.chemical().toString();
            case FilterEntry.RuleEntry e -> e.rule().scope().isEmpty() ? "rule" : "rule " + e.rule().scope();
        };
    }

    /** One line describing every set part of a rule, e.g. "Enchanted, Protection ≥ 2, in #pickaxes". */
    static Component ruleText(ItemRule rule) {
        List<Component> parts = new ArrayList<>();
        for (ItemRule.Property p : ItemRule.Property.values()) {
            Boolean flag = rule.flag(p);
            if (flag != null) {
                Component name = tr("rule.prop." + p.getSerializedName());
                parts.add(flag ? name : tr("rule.text.not", name));
            }
        }
        rule.enchantment().ifPresent(e -> parts.add(tr("rule.text.enchantment", enchantName(e.id()), e.minLevel())));
        rule.durability().ifPresent(d -> parts.add(tr(d.atLeast() ? "rule.text.durability.at_least"
                : "rule.text.durability.below", d.percent())));
        if (!rule.scope().isEmpty()) parts.add(tr("rule.text.scope", rule.scope()));
        if (!rule.component().isEmpty()) parts.add(tr("rule.text.component", rule.component()));
        if (parts.isEmpty()) return tr("rule.empty");
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(parts.get(i));
        }
        return out;
    }

    private static Component enchantName(net.minecraft.resources.ResourceLocation id) {
        var level = Minecraft.getInstance().level;
        if (level != null) {
            var holder = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(net.minecraft.resources.ResourceKey.create(Registries.ENCHANTMENT, id));
            if (holder.isPresent()) return holder.get().value().description();
        }
        return Component.literal(id.toString());
    }

    /** What is being edited: the card, a storage block, or a router face. */
    Component context() {
        FilterView view = screen.view();
        Component type = Component.translatable("gui.wirelessautomate.type." + view.type().key());
        if (view.isCard()) return tr("context.card", type);
        if (view.isStorage()) return tr("context.storage", type);
        return view.face()
                .map(face -> tr("context.face", type, tr("side." + face.getName().toLowerCase(Locale.ROOT))))
                .orElse(type);
    }

    Component entryKind(FilterEntry entry) {
        return tr("kind." + entry.kind());
    }

    Component entryName(FilterEntry entry) {
        return switch (entry) {
            case FilterEntry.ItemEntry e -> e.stack().getHoverName();
            case FilterEntry.FluidEntry e -> e.stack().getHoverName();
            case FilterEntry.TagEntry e -> Component.translatableWithFallback(Tags.getTagTranslationKey(
                    screen.isFluid() ? TagKey.create(Registries.FLUID, e.tag()) : TagKey.create(Registries.ITEM, e.tag())),
                    "#" + e.tag());
            case FilterEntry.ModEntry e -> Component.literal(ModList.get().getModContainerById(e.modId())
                    .map(mod -> mod.getModInfo().getDisplayName()).orElse("@" + e.modId()));
            case FilterEntry.ChemicalEntry e -> Chemicals.name(e.chemical());
            case FilterEntry.RuleEntry e -> ruleText(e.rule());
        };
    }

    /** Name, kind, id, limits and, for tags and mods, the member count. */
    List<FormattedCharSequence> entryTooltip(FilterEntry entry) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        var font = Minecraft.getInstance().font;
        lines.addAll(font.split(entryName(entry), 220));
        lines.add(entryKind(entry).copy().withStyle(ChatFormatting.GRAY).getVisualOrderText());
        lines.add(Component.literal(entryId(entry)).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        if (entry instanceof FilterEntry.TagEntry || entry instanceof FilterEntry.ModEntry) {
            int count = screen.isFluid() ? members.fluidMembers(entry).size()
                    : screen.isChemical() ? -1 : members.itemMembers(entry).size();
            if (count >= 0) lines.add(tr("entry.members", count).copy().withStyle(ChatFormatting.GRAY).getVisualOrderText());
        }
        if (entry.stock() > 0) {
            lines.add(tr(screen.view().isStorage() ? "tooltip.limit" : "tooltip.stock", stockShort(entry.stock()), screen.unit())
                    .copy().withStyle(ChatFormatting.GRAY).getVisualOrderText());
        }
        if (entry.keep() > 0) {
            lines.add(tr("tooltip.keep", stockShort(entry.keep()), screen.unit())
                    .copy().withStyle(ChatFormatting.GRAY).getVisualOrderText());
        }
        return lines;
    }

    /** The line above the inventory: how to add from it. */
    Component inventoryHint() {
        return tr(screen.isChemical() ? "inventory.hint.chemical"
                : screen.isFluid() ? "inventory.hint.fluid" : "inventory.hint");
    }

    /** An amount in a list badge: exact up to 9999, then abbreviated. */
    String stockShort(long amount) {
        return RateFormat.abbreviateAmount(amount);
    }
}
