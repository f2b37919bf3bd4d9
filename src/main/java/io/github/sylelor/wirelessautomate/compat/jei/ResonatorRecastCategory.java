/*
 * Defines the JEI category for recasting, in which a spent, cracked crystal and a stack of Signal
 * Crystals give back a fresh copy of the same crystal. `Recast.of` builds one recipe from a
 * crystal item. `setRecipe` lays out two inputs and an output, and `createRecipeExtras` places a
 * plus sign and an arrow between them. `draw` renders a wrapped note under the slots. The note is
 * cached on the category instance and rebuilt only when the language or `Config.recastCrystals`
 * differs from the values it was built with.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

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

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Recast: a cracked crystal plus Signal Crystals gives the crystal back whole.
 */
final class ResonatorRecastCategory implements IRecipeCategory<ResonatorRecastCategory.Recast> {

    static final RecipeType<Recast> TYPE = RecipeType.create(
            "wirelessautomate", "resonator_recast", Recast.class);

    private static final int WIDTH = 176;
    private static final int HEIGHT = 74;
    private static final String KEY = "jei.wirelessautomate.resonator.recast.";

    /**
     * Built once in the constructor from a cut crystal with charge and integrity set to zero, so
     * the icon shows the cracked state.
     */
    private final IDrawable icon;
    // Cached; rebuilt only when the language or the recast count changes.
    private List<FormattedCharSequence> note = List.of();
    private String noteLanguage;
    /**
     * Compared against `Config.recastCrystals` in `draw`. The value -1 marks that no note has been
     * built yet.
     */
    private int noteCrystals = -1;

    /**
     * The icon stack is configured the same way as the cracked input in `Recast.of`.
     */
    ResonatorRecastCategory(IGuiHelper gui) {
        ItemStack cracked = new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(cracked, 0);
        SignalCrystalItem.setIntegrity(cracked, 0);
        this.icon = gui.createDrawableItemStack(cracked);
    }

    @Override
    public RecipeType<Recast> getRecipeType() {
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
    public void setRecipe(IRecipeLayoutBuilder builder, Recast recipe, IFocusGroup focuses) {
        // All slots sit on row 6. The gaps at x 46 and 86 are left for the plus sign and arrow
        // widgets.
        builder.addInputSlot(26, 6).addItemStack(recipe.cracked());
        builder.addInputSlot(62, 6).addItemStack(recipe.signals());
        builder.addOutputSlot(118, 6).addItemStack(recipe.full());
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, Recast recipe, IFocusGroup focuses) {
        builder.addRecipePlusSignWidget().setPosition(46, 9);
        builder.addRecipeArrowWidget().setPosition(86, 6);
    }

    @Override
    public void draw(Recast recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        String language = JeiText.language();
        int crystals = Config.recastCrystals();
        // The text is split to 8 pixels less than the category width. It is rebuilt only when the
        // cached language or count differs, so ordinary frames reuse the old lines.
        if (!Objects.equals(language, noteLanguage) || crystals != noteCrystals) {
            noteLanguage = language;
            noteCrystals = crystals;
            note = JeiText.split(Component.translatable(KEY + "note", crystals), WIDTH - 8);
        }
        // Drawn from y 28, below the slot row.
        JeiText.drawCentered(graphics, note, WIDTH, 28);
    }

    record Recast(ItemStack cracked, ItemStack signals, ItemStack full) {

        /**
         * The signal count is clamped to at least one, so a configured 0 or a negative value still
         * shows 1 crystal, while 4 shows 4. The output is a new, untouched stack of the same item.
         */
        static Recast of(Item crystal) {
            ItemStack cracked = new ItemStack(crystal);
            SignalCrystalItem.setCharge(cracked, 0);
            SignalCrystalItem.setIntegrity(cracked, 0);
            ItemStack signals = new ItemStack(ModItems.SIGNAL_CRYSTAL.get(),
                    Math.max(1, Config.recastCrystals()));
            return new Recast(cracked, signals, new ItemStack(crystal));
        }
    }
}
