/*
 * Defines the JEI category for recharging a spent crystal. The dull crystal and a catalyst go in,
 * a full crystal comes out, and a catalyst slot cycles the Resonance Cores. Each Recharge carries
 * the parallel core and catalyst lists from ResonatorJei. `setRecipe` narrows them to the current
 * focus using `matches`. `draw` reads the tier of the core currently shown and writes that tier's
 * catalyst line above a footer. Text is cached on the instance: `refreshText` rebuilds the footer
 * and empties the per-tier cache when the language or `Config.rechargeTicks` changes, and
 * `catalystNames` fills a tier's entry on first use.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CoreCatalyst;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Recharging a spent crystal with a Resonance Core and one of the catalysts that core accepts.
 */
final class ResonatorRechargeCategory implements IRecipeCategory<ResonatorRechargeCategory.Recharge> {

    static final RecipeType<Recharge> TYPE = RecipeType.create(
            "wirelessautomate", "resonator_recharge", Recharge.class);

    private static final int WIDTH = 176;
    private static final int HEIGHT = 92;
    private static final int TEXT_Y = 28;
    /**
     * The slot name is what `draw` passes to `findSlotByName` to learn which core is on screen.
     */
    private static final String CORE_SLOT = "core";
    private static final String KEY = "jei.wirelessautomate.resonator.recharge.";

    private final IDrawable icon;
    // Cached text: catalyst lines per shown tier, cleared with the footer when the language or
    // the recharge time changes.
    private final Map<RouterTier, List<FormattedCharSequence>> catalystLines = new EnumMap<>(RouterTier.class);
    private List<FormattedCharSequence> footer = List.of();
    private String textLanguage;
    /**
     * The value -1 marks that no footer has been built yet.
     */
    private long textTicks = -1;

    /**
     * The icon is always the basic tier core, whatever tiers are loaded.
     */
    ResonatorRechargeCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemStack(
                ResonanceCoreItem.withTier(ModItems.RESONANCE_CORE.get(), RouterTier.BASIC));
    }

    @Override
    public RecipeType<Recharge> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable(KEY + "title");
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recharge recipe, IFocusGroup focuses) {
        // Narrow the core/catalyst pairs to the focused core or catalyst.
        List<ItemStack> cores = new ArrayList<>();
        List<ItemStack> catalysts = new ArrayList<>();
        // Only item-stack focuses are collected. Each one is unwrapped to its ItemStack for
        // `matches`.
        List<ItemStack> focused = focuses.getItemStackFocuses()
                .map(focus -> focus.getTypedValue().getIngredient())
                .toList();
        // Index i of cores pairs with index i of catalysts, and kept pairs are copied together so
        // the new lists stay aligned. For example, a focus on redstone keeps only the pairs whose
        // catalyst is redstone.
        for (int i = 0; i < recipe.cores().size(); i++) {
            if (matches(focused, recipe.cores().get(i), recipe.catalysts().get(i))) {
                cores.add(recipe.cores().get(i));
                catalysts.add(recipe.catalysts().get(i));
            }
        }
        // No pair matches the focus: show every pair rather than empty slots.
        if (cores.isEmpty()) {
            cores.addAll(recipe.cores());
            catalysts.addAll(recipe.catalysts());
        }

        // The dull input, catalyst and output take x 16, 52 and 106 on row 6, leaving room for the
        // plus sign at 36 and the arrow at 76.
        builder.addInputSlot(16, 6).addItemStack(recipe.dull());
        builder.addInputSlot(52, 6).addItemStacks(catalysts);
        builder.addOutputSlot(106, 6).addItemStack(recipe.full());

        // One slot cycling the matching cores.
        builder.addSlot(RecipeIngredientRole.CATALYST, 150, 6)
                .setSlotName(CORE_SLOT)
                .addItemStacks(cores);
    }

    /**
     * True when a focused core has this pair's tier or a focused catalyst is this pair's catalyst,
     * or when no core or catalyst is focused at all.
     */
    private static boolean matches(List<ItemStack> focused, ItemStack core, ItemStack catalyst) {
        // Focused stacks that are neither a core nor a catalyst are skipped, so a focus on the
        // crystal alone leaves `pairFocus` false and every pair passes. A core focus matches by
        // tier rather than by stack equality. A catalyst focus matches by item. When a relevant
        // focus exists but none of the focused stacks fits this pair, the result is false.
        boolean pairFocus = false;
        for (ItemStack stack : focused) {
            boolean isCore = stack.getItem() instanceof ResonanceCoreItem;
            if (!isCore && !CoreCatalyst.isCatalyst(stack.getItem())) {
                continue;
            }
            pairFocus = true;
            if (isCore
                    ? ResonanceCoreItem.tierOf(stack) == ResonanceCoreItem.tierOf(core)
                    : stack.is(catalyst.getItem())) {
                return true;
            }
        }
        return !pairFocus;
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, Recharge recipe, IFocusGroup focuses) {
        // The animation length is Config.rechargeTicks after clamping: 5 becomes 20, 200 stays
        // 200, and any value above the int maximum becomes Integer.MAX_VALUE.
        builder.addRecipePlusSignWidget().setPosition(36, 9);
        // At least 20 ticks, clamped to int range.
        builder.addAnimatedRecipeArrowWidget((int) Math.min(Integer.MAX_VALUE, Math.max(20, Config.rechargeTicks())))
                .setPosition(76, 6);
    }

    @Override
    public void draw(Recharge recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        // Refreshed first so that a language or time change empties the catalyst cache before it
        // is read. When the core slot shows nothing, the basic tier is used.
        refreshText();
        // Tier of the core the core slot is showing right now.
        RouterTier shown = slots.findSlotByName(CORE_SLOT)
                .flatMap(view -> view.getDisplayedItemStack())
                .map(ResonanceCoreItem::tierOf)
                .orElse(RouterTier.BASIC);

        // The cache is keyed by tier only. Every recipe ResonatorJei registers carries copies of
        // the same pair lists, so a line built from one recipe also fits the others.
        List<FormattedCharSequence> catalyst = catalystLines.computeIfAbsent(shown, tier -> JeiText.split(
                Component.translatable(KEY + "catalyst",
                        Component.translatable(tier.translationKey()),
                        catalystNames(recipe, tier)),
                WIDTH - 8));
        // The returned y places the footer 4 pixels below the catalyst text.
        int y = JeiText.drawCentered(graphics, catalyst, WIDTH, TEXT_Y);
        JeiText.drawCentered(graphics, footer, WIDTH, y + 4);
    }

    /**
     * Returns early when neither the language nor the tick count has changed.
     */
    private void refreshText() {
        String language = JeiText.language();
        long ticks = Config.rechargeTicks();
        if (Objects.equals(language, textLanguage) && ticks == textTicks) {
            return;
        }
        textLanguage = language;
        textTicks = ticks;
        catalystLines.clear();

        // The time is shown in seconds as ticks divided by 20, so 100 ticks reads as 5. The note
        // lines follow it, and the whole footer is stored as an unmodifiable copy.
        List<FormattedCharSequence> footer = new ArrayList<>(JeiText.split(
                Component.translatable(KEY + "time", JeiText.decimal(ticks / 20.0)), WIDTH - 8));
        footer.addAll(JeiText.split(Component.translatable(KEY + "note"), WIDTH - 8));
        this.footer = List.copyOf(footer);
    }

    /** The catalysts paired with the given tier, joined with the "or" translation. */
    private static Component catalystNames(Recharge recipe, RouterTier tier) {
        // Names are nested from the left, so catalysts A, B and C become or(or(A, B), C). A tier
        // with no pairs gets an empty component.
        Component joined = null;
        for (int i = 0; i < recipe.cores().size(); i++) {
            if (ResonanceCoreItem.tierOf(recipe.cores().get(i)) != tier) {
                continue;
            }
            Component name = recipe.catalysts().get(i).getHoverName();
            joined = joined == null
                    ? name : Component.translatable(KEY + "or", joined, name);
        }
        return joined == null ? Component.empty() : joined;
    }

    record Recharge(ItemStack dull, ItemStack full, List<ItemStack> cores, List<ItemStack> catalysts) {

        /**
         * The dull crystal has only its charge set to zero and its integrity left as is. The full
         * crystal has only its integrity set, for example a configured 10 shows 9.
         */
        static Recharge of(Item crystal, List<ItemStack> cores, List<ItemStack> catalysts) {
            ItemStack dull = new ItemStack(crystal);
            SignalCrystalItem.setCharge(dull, 0);
            // The recharged crystal shows one point of integrity below the configured value.
            ItemStack full = new ItemStack(crystal);
            SignalCrystalItem.setIntegrity(full, Config.crystalIntegrity() - 1);
            return new Recharge(dull, full, cores, catalysts);
        }
    }
}
