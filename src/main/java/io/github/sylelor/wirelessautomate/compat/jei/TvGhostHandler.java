/*
 * Offers the TV screen's ghost slot as a JEI drop target, and the screen's editor both decides
 * which ingredients fit and receives the dropped one. It keeps no drag state, so onComplete has
 * nothing to undo.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.client.tv.TvScreen;

import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;

/**
 * Arrastar ingredientes do JEI até o slot fantasma da TV. O editor da tela decide se aceita
 * o ingrediente.
 */
final class TvGhostHandler implements IGhostIngredientHandler<TvScreen> {

    @Override
    public <I> List<Target<I>> getTargetsTyped(TvScreen screen,
            ITypedIngredient<I> ingredient, boolean doStart) {
        int[] at = screen.ghostBounds();
        // A missing drop zone or a rejected ingredient returns no targets, so the slot takes no
        // part in the drag.
        if (at == null || !screen.editor().ghostAccepts(ingredient.getIngredient()))
            return List.of();
        // The bounds are read as x, y, width, height and captured once by the target.
        Rect2i area = new Rect2i(at[0], at[1], at[2], at[3]);
        return List.of(new Target<>() {
            @Override public Rect2i getArea() { return area; }
            @Override public void accept(I ing) { screen.editor().acceptGhostIngredient(ing); }
        });
    }

    @Override
    public void onComplete() { }
}
