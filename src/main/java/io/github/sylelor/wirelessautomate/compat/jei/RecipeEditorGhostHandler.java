/*
 * Lets items dragged from JEI be dropped as ghost items onto the recipe editor's 3x3 grid. When
 * JEI asks for drop targets, only item stacks get any, and only while screen.canEditGrid() is
 * true. Each target covers one grid cell, with the area reported by gridSlotArea, and dropping on
 * it calls setGhost for that cell.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.client.recipe.RecipeEditorScreen;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

/** Itens soltos do JEI viram fantasmas na grade 3x3 do editor de receitas,
 *  quando a grade pode ser editada. */
final class RecipeEditorGhostHandler implements IGhostIngredientHandler<RecipeEditorScreen> {

    @Override
    public <I> List<Target<I>> getTargetsTyped(final RecipeEditorScreen screen,
                                               final ITypedIngredient<I> ingredient, final boolean doStart) {
        if (!(ingredient.getIngredient() instanceof ItemStack) || !screen.canEditGrid()) return List.of();
        final var targets = new ArrayList<Target<I>>(9);
        for (int i = 0; i < 9; i++) {
            // The loop variable is not effectively final, so a copy is captured for the anonymous
            // target.
            final int slot = i;
            // The cell area is read once when the targets are built. If the grid moves later, JEI
            // sees the new position only after it asks for targets again.
            final var area = screen.gridSlotArea(slot);
            targets.add(new Target<>() {
                @Override
                public Rect2i getArea() {
                    return area;
                }

                @Override
                public void accept(final I value) {
                    // A drop that is not an ItemStack is ignored rather than cast.
                    if (value instanceof ItemStack stack) screen.setGhost(slot, stack);
                }
            });
        }
        return targets;
    }

    /**
     * Targets hold no state of their own, so nothing needs clearing when the drag ends.
     */
    @Override
    public void onComplete() {
    }
}
