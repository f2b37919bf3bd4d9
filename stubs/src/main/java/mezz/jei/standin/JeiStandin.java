// Stand-in for JEI's runtime: finds @JeiPlugin classes, calls them in JEI's order and keeps what they registered.
package mezz.jei.standin;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IIngredientListOverlay;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class JeiStandin implements IJeiRuntime, IJeiHelpers, IGuiHelper, IIngredientManager,
        IRecipeTransferHandlerHelper, IIngredientListOverlay {

    @Nullable
    private static JeiStandin current;

    private final List<IModPlugin> plugins = new ArrayList<>();
    private final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final List<Info> infos = new ArrayList<>();
    private final List<Ghost<?>> ghosts = new ArrayList<>();
    private final List<Transfer<?, ?>> transfers = new ArrayList<>();
    private final List<ItemStack> ingredients = new ArrayList<>();
    /** The list entry under the mouse (set by whoever moves the mouse), and the search field's focus. */
    @Nullable
    private Object hovered;
    private boolean searchFocused;

    /** One info page: the stack it belongs to and its lines. */
    public record Info(ItemStack stack, List<Component> lines) {
    }

    private record Ghost<T extends Screen>(Class<T> screen, IGhostIngredientHandler<T> handler) {
    }

    private record Transfer<C extends AbstractContainerMenu, R>(IRecipeTransferHandler<C, R> handler, RecipeType<R> type) {
    }

    /** A transfer error as JEI keeps it: its kind and, for the user, a tooltip. */
    public record TransferError(Type getType, @Nullable Component tooltip) implements IRecipeTransferError {
    }

    /** A drawable of a fixed size; an item drawable keeps its stack. */
    public record Drawable(int getWidth, int getHeight, ItemStack stack) implements IDrawable {
    }

    private JeiStandin() {
    }

    /** The running JEI, or null when it has not started. */
    @Nullable
    public static JeiStandin get() {
        return current;
    }

    /**
     * Starts JEI over the given classes when the mod list has "jei": builds every {@code @JeiPlugin}
     * {@link IModPlugin} and calls it in JEI's order. Returns null when JEI is not loaded.
     */
    @Nullable
    public static JeiStandin start(Iterable<Class<?>> classes) {
        if (ModList.get() == null || !ModList.get().isLoaded("jei")) return null;
        JeiStandin jei = new JeiStandin();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(c)) {
                try {
                    Constructor<?> ctor = c.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    jei.plugins.add((IModPlugin) ctor.newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot build JEI plugin " + c.getName(), e);
                }
            }
        }
        jei.run();
        current = jei;
        return jei;
    }

    /** Stops JEI, telling the plugins the runtime is gone. */
    public static void stop() {
        JeiStandin jei = current;
        current = null;
        if (jei != null) jei.plugins.forEach(IModPlugin::onRuntimeUnavailable);
    }

    private void run() {
        Objects.requireNonNull(Items.AIR); // the vanilla items are registered before the list is built
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            if (!stack.isEmpty()) ingredients.add(stack);
        }
        Registrations r = new Registrations();
        for (IModPlugin p : plugins) p.registerCategories(r);
        for (IModPlugin p : plugins) p.registerRecipes(r);
        for (IModPlugin p : plugins) p.registerRecipeTransferHandlers(r);
        for (IModPlugin p : plugins) p.registerRecipeCatalysts(r);
        for (IModPlugin p : plugins) p.registerGuiHandlers(r);
        for (IModPlugin p : plugins) p.onRuntimeAvailable(this);
    }

    /** The registration object handed to every plugin step. */
    private final class Registrations implements IRecipeCategoryRegistration, IRecipeRegistration,
            IRecipeCatalystRegistration, IGuiHandlerRegistration, IRecipeTransferRegistration {
        @Override
        public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
            for (IRecipeCategory<?> category : recipeCategories) {
                if (categories.putIfAbsent(category.getRecipeType(), category) != null) {
                    throw new IllegalArgumentException("duplicate JEI category " + category.getRecipeType());
                }
            }
        }

        @Override
        public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
            recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
        }

        @Override
        public void addItemStackInfo(ItemStack ingredient, Component... descriptionComponents) {
            infos.add(new Info(ingredient.copy(), List.of(descriptionComponents)));
        }

        @Override
        public void addRecipeCatalysts(RecipeType<?> recipeType, ItemStack... stacks) {
            List<ItemStack> list = catalysts.computeIfAbsent(recipeType, t -> new ArrayList<>());
            for (ItemStack s : stacks) list.add(s.copy());
        }

        @Override
        public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
            ghosts.add(new Ghost<>(guiClass, handler));
        }

        @Override
        public IRecipeTransferHandlerHelper getTransferHelper() {
            return JeiStandin.this;
        }

        @Override
        public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                                                                                  RecipeType<R> recipeType) {
            transfers.add(new Transfer<>(handler, recipeType));
        }

        @Override
        public IJeiHelpers getJeiHelpers() {
            return JeiStandin.this;
        }
    }

    // --- what was registered ---

    public List<IRecipeCategory<?>> categories() {
        return List.copyOf(categories.values());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> IRecipeCategory<T> category(RecipeType<T> type) {
        return (IRecipeCategory<T>) categories.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(RecipeType<T> type) {
        return (List<T>) List.copyOf(recipes.getOrDefault(type, List.of()));
    }

    public List<ItemStack> catalysts(RecipeType<?> type) {
        return List.copyOf(catalysts.getOrDefault(type, List.of()));
    }

    public List<Info> infos() {
        return List.copyOf(infos);
    }

    /** Lays out one recipe of a registered category, as JEI does when its page is shown. */
    public <T> RecipeLayout<T> layout(RecipeType<T> type, T recipe, IFocusGroup focuses) {
        IRecipeCategory<T> category = category(type);
        if (category == null) throw new IllegalArgumentException("no JEI category for " + type);
        return new RecipeLayout<>(category, recipe, focuses);
    }

    // --- recipe transfer ---

    /**
     * Moves a recipe into the open menu through the first transfer handler for its type and menu.
     * Null when no handler fits; otherwise the handler's answer (its error is null when allowed).
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <R> TransferResult transfer(AbstractContainerMenu menu, RecipeLayout<R> layout, RecipeType<R> type,
                                       R recipe, Player player, boolean maxTransfer, boolean doTransfer) {
        for (Transfer<?, ?> t : transfers) {
            if (!t.type().equals(type) || !t.handler().getContainerClass().isInstance(menu)) continue;
            var handler = (IRecipeTransferHandler<AbstractContainerMenu, R>) t.handler();
            return new TransferResult(handler.transferRecipe(menu, recipe, layout, player, maxTransfer, doTransfer));
        }
        return null;
    }

    /** A transfer handler's answer. */
    public record TransferResult(@Nullable IRecipeTransferError error) {
        public boolean allowed() {
            return error == null;
        }
    }

    /** True when some transfer handler covers the type on this menu. */
    public boolean hasTransfer(AbstractContainerMenu menu, RecipeType<?> type) {
        return transfers.stream().anyMatch(t -> t.type().equals(type) && t.handler().getContainerClass().isInstance(menu));
    }

    // --- ghost ingredient drag and drop ---

    /**
     * Drags {@code ingredient} from the list onto {@code screen} and drops it at (x, y): the first
     * handler for the screen gives targets, the target under the point takes it. True when taken.
     */
    @SuppressWarnings("unchecked")
    public <I> boolean dropGhost(Screen screen, IIngredientType<I> type, I ingredient, int x, int y) {
        ITypedIngredient<I> typed = ITypedIngredient.of(type, ingredient);
        for (Ghost<?> g : ghosts) {
            if (!g.screen().isInstance(screen)) continue;
            var handler = (IGhostIngredientHandler<Screen>) g.handler();
            try {
                for (IGhostIngredientHandler.Target<I> target : handler.getTargetsTyped(screen, typed, true)) {
                    Rect2i area = target.getArea();
                    if (area.contains(x, y)) {
                        target.accept(ingredient);
                        return true;
                    }
                }
            } finally {
                handler.onComplete();
            }
        }
        return false;
    }

    /** The drop areas the screen offers for an ingredient (no drag is started). */
    @SuppressWarnings("unchecked")
    public <I> List<Rect2i> ghostTargets(Screen screen, IIngredientType<I> type, I ingredient) {
        List<Rect2i> out = new ArrayList<>();
        ITypedIngredient<I> typed = ITypedIngredient.of(type, ingredient);
        for (Ghost<?> g : ghosts) {
            if (g.screen().isInstance(screen)) {
                for (var t : ((IGhostIngredientHandler<Screen>) g.handler()).getTargetsTyped(screen, typed, false)) {
                    out.add(t.getArea());
                }
            }
        }
        return out;
    }

    // --- runtime, helpers and the ingredient list ---

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IIngredientListOverlay getIngredientListOverlay() {
        return this;
    }

    @Override
    public boolean isListDisplayed() {
        return true;
    }

    @Override
    public boolean hasKeyboardFocus() {
        return searchFocused;
    }

    @Override
    @Nullable
    public <T> T getIngredientUnderMouse(IIngredientType<T> ingredientType) {
        return ingredientType.getIngredientClass().isInstance(hovered) ? ingredientType.getIngredientClass().cast(hovered) : null;
    }

    /** Moves the mouse over a list entry (null: off the list). */
    public void hover(@Nullable Object ingredient) {
        hovered = ingredient;
    }

    /** Clicks into (true) or out of (false) the search field. */
    public void focusSearch(boolean focused) {
        searchFocused = focused;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack ingredient) {
        return new Drawable(16, 16, ingredient.copy());
    }

    @Override
    public IDrawable createBlankDrawable(int width, int height) {
        return new Drawable(width, height, ItemStack.EMPTY);
    }

    @Override
    public IRecipeTransferError createInternalError() {
        return new TransferError(IRecipeTransferError.Type.INTERNAL, null);
    }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, tooltipMessage);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> Collection<V> getAllIngredients(IIngredientType<V> ingredientType) {
        return ingredientType == VanillaTypes.ITEM_STACK ? (Collection<V>) getAllItemStacks() : List.of();
    }

    @Override
    public Collection<ItemStack> getAllItemStacks() {
        return List.copyOf(ingredients);
    }

    @Override
    public <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> list) {
        for (V v : list) {
            if (v instanceof ItemStack stack) ingredients.add(stack.copy());
        }
    }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> list) {
        for (V v : list) {
            if (v instanceof ItemStack stack) {
                ingredients.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
            }
        }
    }

    /** True when the ingredient list shows this stack (same item and components). */
    public boolean shows(ItemStack stack) {
        return ingredients.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, stack));
    }
}
