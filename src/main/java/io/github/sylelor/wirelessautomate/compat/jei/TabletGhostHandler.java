/*
 * Offers the tablet's ghost slot as a JEI drop target for item stacks only, using the bounds the
 * screen reports. When a drag starts, the screen is flagged as dragging and remembered, so
 * onComplete can clear that flag and drop the reference.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;

import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

/**
 * Arrastar itens do JEI até o slot fantasma do Tablet. Só aceita ItemStack, e só quando a tela
 * expõe uma zona ({@code null} caso contrário).
 */
final class TabletGhostHandler implements IGhostIngredientHandler<TabletScreen> {

    /**
     * The screen whose drag flag was set, or null when no drag is in progress.
     */
    private TabletScreen dragging;

    @Override
    public <I> List<Target<I>> getTargetsTyped(TabletScreen screen,
            ITypedIngredient<I> ingredient, boolean doStart) {
        // Read as x, y, width, height for the Rect2i below, and null means the screen offers no
        // drop zone.
        int[] at = screen.ghostBounds();
        if (at == null || !(ingredient.getIngredient() instanceof ItemStack))
            return List.of();
        // Only the call that begins a drag sets the flag, and other calls just list targets.
        if (doStart) {
            dragging = screen;
            screen.ghostDragging(true);
        }
        Rect2i area = new Rect2i(at[0], at[1], at[2], at[3]);
        return List.of(new Target<>() {
            @Override public Rect2i getArea() { return area; }
            @Override public void accept(I ing) { screen.acceptGhost(ing); }
        });
    }

    @Override
    public void onComplete() {
        if (dragging != null) {
            dragging.ghostDragging(false);
            dragging = null;
        }
    }
}
