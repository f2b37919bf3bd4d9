package io.github.sylelor.wirelessautomate.client.guide;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.guide.layout.SheetOp;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A receita do livro é a real do jogo, lida do {@code RecipeManager} — nunca ícones escritos à mão.
 */
final class GuideRecipes {

    private static final int SLOT = 18;
    private static final int BIG = 26;
    private static final int ARROW_W = 20;
    /** Entre grade, seta e saída. */
    private static final int GAP = 4;
    /**
     * 54 + 4 + 20 + 4 + 26 = 108px: three slots, gap, arrow, gap, result slot.
     */
    private static final int CONTENT_W = SLOT * 3 + GAP + ARROW_W + GAP + BIG;

    /** Slot da grade de artesanato da vanilla: chanfro na borda (escuro em cima/esquerda, claro em baixo/direita). */
    private static final int SLOT_FILL = 0xFFDDD3BF;
    private static final int SLOT_SHADOW = 0xFFBDB19A;
    private static final int SLOT_LIGHT = 0xFFFFFBF3;

    private GuideRecipes() {
    }

    /**
     * Resolve a receita com o {@code Level} atual. Na falta dela, sai uma moldura com o item e o aviso de
     * receita ausente.
     */
    static GuideInk.Ink prepare(SheetOp.RecipeFrame r, @Nullable String selectable, Font font) {
        Level level = Minecraft.getInstance().level;
        Recipe<?> recipe = null;
        if (level != null) {
            // An explicit recipe id takes priority over the item id.
            recipe = r.recipeId() != null ? byId(level.getRecipeManager(), r.recipeId())
                    : forItem(level.getRecipeManager(), level.registryAccess(), r.itemId());
        }
        if (recipe == null) {
            // The fallback frame shows the item id when there is one, otherwise the recipe id.
            String target = r.itemId() != null ? r.itemId() : r.recipeId();
            WirelessAutomate.LOGGER.debug("Livro: receita não encontrada para {}", target);
            return GuideInk.frame(r, GuideInk.stack(target, ""),
                    Component.translatable("gui.wirelessautomate.guide.recipe_missing"), font);
        }
        // recipe is non-null only when level was, so level is set here.
        return craft(r, recipe, level.registryAccess(), selectable);
    }

    @Nullable
    private static Recipe<?> byId(RecipeManager recipes, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        Recipe<?> recipe = recipes.byKey(rl).map(RecipeHolder::value).orElse(null);
        // Only crafting and cooking recipes are kept, since craft lays out only those two shapes.
        // Any other type counts as missing.
        return recipe instanceof CraftingRecipe || recipe instanceof AbstractCookingRecipe ? recipe : null;
    }

    /** Acha a receita do mod a partir do item de saída — a página conhece item, não id de receita. */
    @Nullable
    private static Recipe<?> forItem(RecipeManager recipes, RegistryAccess access, String itemId) {
        ResourceLocation rl = ResourceLocation.tryParse(itemId);
        // Checked first so an id absent from the item registry gives null before any lookup.
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return null;
        Item item = BuiltInRegistries.ITEM.get(rl);
        // Ordem de busca: bancada, alto-forno, fornalha.
        Recipe<?> found = pick(recipes.getAllRecipesFor(RecipeType.CRAFTING), access, item, rl);
        if (found == null) found = pick(recipes.getAllRecipesFor(RecipeType.BLASTING), access, item, rl);
        if (found == null) found = pick(recipes.getAllRecipesFor(RecipeType.SMELTING), access, item, rl);
        return found;
    }

    /** Escolhe uma receita do mod com esse resultado: a de id igual ao do item, senão a de menor id. */
    @Nullable
    private static Recipe<?> pick(List<? extends RecipeHolder<?>> holders, RegistryAccess access, Item item, ResourceLocation itemId) {
        RecipeHolder<?> best = null;
        for (RecipeHolder<?> h : holders) {
            ResourceLocation id = h.id();
            if (!id.getNamespace().equals("wirelessautomate")) continue; // só o que é deste mod
            if (!h.value().getResultItem(access).is(item)) continue;
            if (id.equals(itemId)) return h.value(); // receita com o mesmo id do item tem prioridade
            // Taking the smallest id makes the choice independent of the order the manager lists
            // recipes in.
            if (best == null || id.compareTo(best.id()) < 0) best = h;
        }
        return best == null ? null : best.value();
    }

    private static GuideInk.Craft craft(SheetOp.RecipeFrame r, Recipe<?> recipe, RegistryAccess access, @Nullable String selectable) {
        // Centred in the frame, but never less than 4px from the left edge, where the box border
        // ends. E.g. w = 140 gives (140 - 108) / 2 = 16.
        int gx = r.x() + Math.max(4, (r.w() - CONTENT_W) / 2);
        // Centres the 54px-tall grid vertically.
        int gy = r.y() + (r.h() - SLOT * 3) / 2;

        int[] slotX;
        int[] slotY;
        GuideInk.Item[][] cells = new GuideInk.Item[9][];
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        if (recipe instanceof AbstractCookingRecipe) {
            // Cozimento: o insumo no centro, o ícone da estação logo abaixo, o resultado à direita.
            slotX = new int[]{gx + SLOT};
            // Only one slot shell is drawn for cooking, at the centre.
            slotY = new int[]{gy + SLOT};
            // Cells 4 and 7 are the centre of the 3x3 grid and the one below it. An empty
            // ingredient list leaves the centre with no options.
            cells[4] = options(ingredients.isEmpty() ? Ingredient.EMPTY : ingredients.get(0), gx + SLOT, gy + SLOT, selectable);
            // The +1 offset matches a slot's interior, though no shell is drawn behind the station
            // icon.
            cells[7] = new GuideInk.Item[]{GuideInk.item(gx + SLOT + 1, gy + SLOT * 2 + 1, 16, recipe.getToastSymbol(), selectable)};
        } else {
            slotX = new int[9];
            slotY = new int[9];
            int width = recipe instanceof ShapedRecipe s ? s.getWidth() : 3;
            for (int i = 0; i < 9; i++) {
                int col = i % 3;
                int row = i / 3;
                slotX[i] = gx + col * SLOT;
                slotY[i] = gy + row * SLOT;
                // Shaped: índice pela largura da receita; shapeless: pela ordem da lista.
                int index = recipe instanceof ShapedRecipe s
                        ? (col < s.getWidth() && row < s.getHeight() ? row * width + col : -1)
                        : i;
                // Slots outside the shaped recipe's width or height get -1. E.g. in a 2x2 recipe,
                // grid slot 4 (col 1, row 1) reads ingredient 3, and column 2 reads nothing.
                if (index >= 0 && index < ingredients.size()) {
                    cells[i] = options(ingredients.get(index), slotX[i], slotY[i], selectable);
                }
            }
        }
        // Célula sem ingrediente vira array vazio, nunca null.
        for (int i = 0; i < cells.length; i++) if (cells[i] == null) cells[i] = NO_OPTIONS;

        int arrowX = gx + SLOT * 3 + GAP;
        int bigX = arrowX + ARROW_W + GAP;
        // The result slot is centred on its own 26px height, so it does not follow the grid rows.
        int bigY = r.y() + (r.h() - BIG) / 2;
        // (26 - 16) / 2 = 5px inset centres the 16px icon in the result slot.
        GuideInk.Item result = GuideInk.item(bigX + (BIG - 16) / 2, bigY + (BIG - 16) / 2, 16,
                recipe.getResultItem(access), selectable);

        return new GuideInk.Craft(r.x(), r.y(), r.w(), r.h(), slotX, slotY, cells, result,
                bigX, bigY, arrowX, r.y() + r.h() / 2);
    }

    private static final GuideInk.Item[] NO_OPTIONS = new GuideInk.Item[0];

    private static GuideInk.Item[] options(Ingredient ingredient, int slotX, int slotY, @Nullable String selectable) {
        ItemStack[] stacks = ingredient.getItems();
        GuideInk.Item[] out = new GuideInk.Item[stacks.length];
        for (int i = 0; i < stacks.length; i++) {
            // The +1 places the icon inside the slot's 1px bevel. Each stack the ingredient
            // accepts becomes its own option at the same spot.
            out[i] = GuideInk.item(slotX + 1, slotY + 1, 16, stacks[i], selectable);
        }
        return out;
    }

    /** Relógio em segundos que alterna as opções de cada célula. */
    static long second() {
        // Wall-clock seconds, so the rotation keeps the same pace at any frame rate.
        return Util.getMillis() / 1000L;
    }

    /** A opção à vista neste segundo — a mesma que {@link #hit} aceita, então mostrar e aceitar
     *  não divergem. Sem opções, null. */
    @Nullable
    private static GuideInk.Item shown(GuideInk.Item[] options, long second) {
        // The remainder is always below the length, so the int cast fits. E.g. three options at
        // second 100 show index 1.
        return options.length == 0 ? null : options[(int) (second % options.length)];
    }

    static void draw(GuiGraphics g, Font font, GuideInk.Craft c, long second) {
        for (int i = 0; i < c.slotX().length; i++) {
            slot(g, c.slotX()[i], c.slotY()[i], SLOT);
        }
        slot(g, c.bigX(), c.bigY(), BIG);
        arrow(g, c.arrowX(), c.arrowY());

        for (GuideInk.Item[] options : c.cells()) {
            GuideInk.Item shown = shown(options, second);
            if (shown != null) GuidePainter.item(g, shown.stack(), shown.x(), shown.y(), shown.size());
        }
        GuideInk.Item result = c.result();
        GuidePainter.item(g, result.stack(), result.x(), result.y(), result.size());
        // A contagem do resultado só aparece acima de 1.
        if (result.stack().getCount() > 1) g.renderItemDecorations(font, result.stack(), result.x(), result.y());
    }

    /** Casca de slot no estilo vanilla: sombra em cima/esquerda, luz em baixo/direita. */
    private static void slot(GuiGraphics g, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, SLOT_FILL);
        // The shadow row stops 1px short and the light column starts 1px down. This leaves the
        // top-right and bottom-left corners in the fill colour.
        g.fill(x, y, x + size - 1, y + 1, SLOT_SHADOW);
        g.fill(x, y + 1, x + 1, y + size - 1, SLOT_SHADOW);
        g.fill(x + 1, y + size - 1, x + size, y + size, SLOT_LIGHT);
        g.fill(x + size - 1, y + 1, x + size, y + size - 1, SLOT_LIGHT);
    }

    /** Seta mínima de grade (haste + ponta), não glifo de fonte. */
    private static void arrow(GuiGraphics g, int x, int y) {
        int head = 7;
        // The shaft is 2px tall and runs from x + 2 to where the head starts at ARROW_W - head =
        // 13.
        g.fill(x + 2, y - 1, x + ARROW_W - head, y + 1, GuideInk.BRASS);
        for (int d = 0; d < head; d++) {
            // Each head column loses 1px per side: 14px tall at the base, down to 2px at the tip,
            // matching the shaft.
            int half = head - 1 - d;
            g.fill(x + ARROW_W - head + d, y - half - 1, x + ARROW_W - head + d + 1, y + half + 1, GuideInk.BRASS);
        }
    }

    /**
     * O item sob o cursor — na grade (a opção à vista) ou no resultado; null se nenhum.
     */
    @Nullable
    static GuideInk.Item hit(GuideInk.Craft c, double ux, double uy) {
        long second = second();
        for (GuideInk.Item[] options : c.cells()) {
            GuideInk.Item shown = shown(options, second);
            // Only the option drawn this second is tested, over its 16px icon.
            if (shown != null && !shown.stack().isEmpty()
                    && GuidePainter.inside(ux, uy, shown.x(), shown.y(), 16, 16)) return shown;
        }
        GuideInk.Item result = c.result();
        // The result responds over the whole 26px slot, not just its icon.
        return result.stack().isEmpty() ? null : GuidePainter.inside(ux, uy, c.bigX(), c.bigY(), BIG, BIG) ? result : null;
    }
}
