/*
 * Adds a JEI category for the Crystal Repairer: a drained crystal plus signal crystals gives the
 * same crystal back. registerCategory, registerRecipes and registerCatalysts are the registration
 * hooks. The recipes are one Repair for the signal crystal, one for the cut crystal, and one for
 * each loaded tuned crystal. setRecipe and createRecipeExtras lay out two inputs, an output, a
 * plus sign and an arrow. draw renders a wrapped note beneath them with the config-driven crystal
 * count, cost and duration, rebuilt only when its inputs change.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.repairer.RepairerCosts;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Aba "Crystal Repairer": cristal gasto + cristais de sinal → cristal reparado. */
final class CrystalRepairerCategory implements IRecipeCategory<CrystalRepairerCategory.Repair> {

    /**
     * A display-only recipe with three stacks: the worn input, the signal crystals fed in, and the
     * result.
     */
    record Repair(ItemStack cracked, ItemStack feed, ItemStack repaired) {
        static Repair of(final Item crystal) {
            final var cracked = new ItemStack(crystal);
            // Charge and integrity are both set to 0 to show a fully worn input. The output is a
            // fresh stack of the same item with whatever data a new stack carries.
            SignalCrystalItem.setCharge(cracked, 0);
            SignalCrystalItem.setIntegrity(cracked, 0);
            final var feed = new ItemStack(ModItems.SIGNAL_CRYSTAL.get(),
                    Math.max(1, Config.recastCrystals()));
            final var repaired = new ItemStack(crystal);
            return new Repair(cracked, feed, repaired);
        }
    }

    /**
     * The same TYPE ties the recipe list, the catalyst and this category together.
     */
    static final RecipeType<Repair> TYPE = RecipeType.create("wirelessautomate",
            "crystal_repairer", Repair.class);

    private static final int WIDTH = 176;
    private static final int HEIGHT = 84;
    private static final String KEY = "jei.wirelessautomate.crystal_repairer.";

    private final IDrawable icon;
    /**
     * The note and the four fields after it form a cache keyed on language, crystal count, cost
     * and ticks. The null language and the -1 values make sure the first draw builds the note.
     */
    private List<FormattedCharSequence> note = List.of();
    /** Nota em cache; refeita quando o idioma ou as configs mudam. */
    private String noteLanguage;
    private int noteCrystals = -1;
    private long noteCost = -1;
    private long noteTicks = -1;

    CrystalRepairerCategory(final IGuiHelper helper) {
        this.icon = helper.createDrawableItemStack(new ItemStack(ModItems.CRYSTAL_REPAIRER.get()));
    }

    static void registerCategory(final IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new CrystalRepairerCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    static void registerRecipes(final IRecipeRegistration registration) {
        final var recipes = new ArrayList<Repair>();
        recipes.add(Repair.of(ModItems.SIGNAL_CRYSTAL.get()));
        recipes.add(Repair.of(ModItems.CUT_SIGNAL_CRYSTAL.get()));
        for (final var entry : ModItems.TUNED_CRYSTALS.entrySet()) {
            // Tuned crystals whose key reports loaded() false get no repair entry.
            if (entry.getKey().loaded()) recipes.add(Repair.of(entry.getValue().get()));
        }
        registration.addRecipes(TYPE, recipes);
    }

    static void registerCatalysts(final IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalysts(TYPE, new ItemStack(ModItems.CRYSTAL_REPAIRER.get()));
    }

    @Override
    public RecipeType<Repair> getRecipeType() {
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
    public void setRecipe(final IRecipeLayoutBuilder builder, final Repair recipe, final IFocusGroup focuses) {
        // The slots sit at x 26, 62 and 118. The plus sign at x 46 falls between the two inputs,
        // and the arrow at x 86 falls between the feed and the output.
        builder.addInputSlot(26, 6).addItemStack(recipe.cracked());
        builder.addInputSlot(62, 6).addItemStack(recipe.feed());
        builder.addOutputSlot(118, 6).addItemStack(recipe.repaired());
    }

    @Override
    public void createRecipeExtras(final IRecipeExtrasBuilder builder, final Repair recipe,
                                   final IFocusGroup focuses) {
        builder.addRecipePlusSignWidget().setPosition(46, 9);
        builder.addRecipeArrowWidget().setPosition(86, 6);
    }

    @Override
    public void draw(final Repair recipe, final IRecipeSlotsView slots, final GuiGraphics graphics,
                     final double mouseX, final double mouseY) {
        final var language = JeiText.language();
        final int crystals = Config.recastCrystals();
        final long ticks = Config.repairTicks();
        // Cost depends on the repaired item, but the cache belongs to the single category
        // instance. Paging between recipes with different costs therefore rebuilds the note each
        // time the cost changes.
        final long cost = RepairerCosts.of(recipe.repaired());
        if (!Objects.equals(language, noteLanguage) || crystals != noteCrystals
                || cost != noteCost || ticks != noteTicks) {
            noteLanguage = language;
            noteCrystals = crystals;
            noteCost = cost;
            noteTicks = ticks;
            // Dividing ticks by 20.0 gives seconds, so 100 ticks shows as "5" and 30 ticks as
            // "1.5" with the locale's separator. Lines wrap at WIDTH-8, which is 168 pixels.
            note = JeiText.split(Component.translatable(KEY + "note", crystals,
                    TierCoreItem.grouped(cost), JeiText.decimal(ticks / 20.0)), WIDTH - 8);
        }
        // The note starts at y 28, below the slot row, and each line is centred across the
        // 176-pixel width.
        JeiText.drawCentered(graphics, note, WIDTH, 28);
    }
}
