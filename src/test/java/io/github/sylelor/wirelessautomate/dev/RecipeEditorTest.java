/*
 * Walks the recipe editor end to end on a host with JEI running. It opens the gallery with /wa
 * recipes, selects the Advanced tier core recipe, and drops an iron ingot into the first grid
 * slot. It then saves, reloads, restores and reloads again. After each step it reads the server's
 * live recipe, the override file on disk and the menu's snapshot. If the override file still
 * exists, the finally restores and reloads, so a failed run does not leave an edited recipe for
 * later tests.
 */
package io.github.sylelor.wirelessautomate.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.recipe.RecipeEditorScreen;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorMenu;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeEditor;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeOverridePack;

import java.nio.file.Files;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.standin.JeiStandin;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class RecipeEditorTest {
    /**
     * The recipe under edit; every check reads this id.
     */
    private static final ResourceLocation RING = WirelessAutomate.id("tier_core_advanced");

    /** J64: /wa recipes opens the gallery; a JEI drop edits the grid, save + reload load it, restore + reload undo it. */
    @Test
    void editSaveReloadAndRestoreARecipe() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        JeiStandin jei = JeiStandin.start(host.classes());
        try {
            host.command("wa recipes");
            // Ticks after the command before the open screen is read.
            host.tick(2);
            RecipeEditorScreen screen = assertInstanceOf(RecipeEditorScreen.class, host.screen());
            // Null when the gallery has no row for the id.
            int[] row = screen.rowCenter(RING);
            assertNotNull(row, "the ring of the Advanced tier is listed");
            host.click(row[0], row[1]);
            assertEquals(RING, screen.selectedId());
            // Before editing, slot 0 rejects iron.
            assertFalse(slot0(host).test(new ItemStack(Items.IRON_INGOT)));

            Rect2i slot = screen.gridSlotArea(0);
            // Drops 2 pixels inside slot 0's area; true means the screen took the ghost item.
            assertTrue(jei.dropGhost(screen, VanillaTypes.ITEM_STACK, new ItemStack(Items.IRON_INGOT), slot.getX() + 2, slot.getY() + 2));
            host.click(screen.saveButton().getX() + 2, screen.saveButton().getY() + 2).tick(2);
            // Saving writes the override file and leaves changes pending until a reload.
            assertEquals(RecipeEditor.State.EDITED, row(screen).state());
            assertTrue(Files.exists(RecipeOverridePack.recipeFile(RING)));
            assertTrue(snapshot(screen).pending() > 0);

            host.click(screen.reloadButton().getX() + 2, screen.reloadButton().getY() + 2).tick(2);
            // After the reload nothing is pending and the server's recipe accepts iron.
            assertEquals(0, snapshot(screen).pending());
            assertTrue(slot0(host).test(new ItemStack(Items.IRON_INGOT)), "the loaded recipe takes the new item");

            host.click(screen.restoreButton().getX() + 2, screen.restoreButton().getY() + 2).tick(2);
            // Restore deletes the override file, and only the next reload brings back the mod's
            // recipe, whose slot 0 takes gold.
            assertFalse(Files.exists(RecipeOverridePack.recipeFile(RING)));
            host.click(screen.reloadButton().getX() + 2, screen.reloadButton().getY() + 2).tick(2);
            assertTrue(slot0(host).test(new ItemStack(Items.GOLD_INGOT)), "restored to the mod's recipe");
            assertEquals(RecipeEditor.State.DEFAULT, row(screen).state());
        } finally {
            JeiStandin.stop();
            host.closeScreen();
            if (Files.exists(RecipeOverridePack.recipeFile(RING))) {
                RecipeEditor.restore(host.server(), RING);
                RecipeEditor.reload(host.server());
            }
        }
    }

    /**
     * Reads ingredient 0 from the server's recipe manager, so it reflects the last reload; it
     * throws if the recipe is missing.
     */
    private static Ingredient slot0(Host host) {
        return host.server().getRecipeManager().byKey(RING).orElseThrow().value().getIngredients().get(0);
    }

    private static RecipeEditorSnapshot snapshot(RecipeEditorScreen screen) {
        return ((RecipeEditorMenu) screen.getMenu()).snapshot();
    }

    /**
     * The gallery row for RING; throws when the snapshot lists none.
     */
    private static RecipeEditorSnapshot.Row row(RecipeEditorScreen screen) {
        return snapshot(screen).rows().stream().filter(r -> r.id().equals(RING)).findFirst().orElseThrow();
    }
}
