// Stand-in for JEI's recipe layout: one recipe laid out by its category, with slots, widgets and input handlers.
package mezz.jei.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.placement.IPlaceable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class RecipeLayout<T> implements IRecipeSlotsView {
    private final IRecipeCategory<T> category;
    private final T recipe;
    private final List<Slot> slots = new ArrayList<>();
    private final List<Widget> widgets = new ArrayList<>();
    private final List<IJeiInputHandler> inputs = new ArrayList<>();
    /** Which of each slot's stacks is shown (JEI cycles them over time). */
    private int cycle;

    RecipeLayout(IRecipeCategory<T> category, T recipe, IFocusGroup focuses) {
        this.category = category;
        this.recipe = recipe;
        category.setRecipe((role, x, y) -> {
            Slot slot = new Slot(role, x, y);
            slots.add(slot);
            return slot;
        }, recipe, focuses);
        category.createRecipeExtras(new IRecipeExtrasBuilder() {
            @Override
            public IPlaceable<?> addRecipeArrowWidget() {
                return add(new Widget("arrow", 24, 17, 0));
            }

            @Override
            public IPlaceable<?> addAnimatedRecipeArrowWidget(int ticksPerCycle) {
                return add(new Widget("animated_arrow", 24, 17, ticksPerCycle));
            }

            @Override
            public IPlaceable<?> addRecipePlusSignWidget() {
                return add(new Widget("plus", 13, 13, 0));
            }

            @Override
            public void addInputHandler(IJeiInputHandler inputHandler) {
                inputs.add(inputHandler);
            }
        }, recipe, focuses);
    }

    private Widget add(Widget w) {
        widgets.add(w);
        return w;
    }

    public IRecipeCategory<T> category() {
        return category;
    }

    public T recipe() {
        return recipe;
    }

    public List<Slot> slots() {
        return List.copyOf(slots);
    }

    public List<Widget> widgets() {
        return List.copyOf(widgets);
    }

    public List<IJeiInputHandler> inputHandlers() {
        return List.copyOf(inputs);
    }

    @Override
    public List<IRecipeSlotView> getSlotViews() {
        return List.copyOf(slots);
    }

    /** Shows the next stack of every slot that holds several. */
    public void cycle() {
        cycle++;
    }

    /** Draws the recipe as JEI does (the stand-in's GuiGraphics draws nothing). */
    public void draw(GuiGraphics graphics, double mouseX, double mouseY) {
        // Only the category's own draw runs here; JEI also draws the recipe background, the slot
        // contents and the widgets around it.
        category.draw(recipe, this, graphics, mouseX, mouseY);
    }

    /** The tooltip lines at a point: the hovered slot's callbacks, else the category's. */
    public List<FormattedText> tooltip(double mouseX, double mouseY) {
        List<FormattedText> lines = new ArrayList<>();
        ITooltipBuilder builder = lines::add;
        for (Slot s : slots) {
            if (mouseX >= s.x && mouseX < s.x + 18 && mouseY >= s.y && mouseY < s.y + 18) {
                // Only the stack's name is added here, while JEI puts the stack's full tooltip
                // lines, such as lore and the mod name, before the slot callbacks.
                s.getDisplayedItemStack().ifPresent(stack -> lines.add(stack.getHoverName()));
                for (IRecipeSlotRichTooltipCallback cb : s.tooltips) cb.onRichTooltip(s, builder);
                return lines;
            }
        }
        category.getTooltip(builder, recipe, this, mouseX, mouseY);
        return lines;
    }

    /** A click (or key) at a point, given to the first input handler whose area holds it. */
    public boolean click(double mouseX, double mouseY, InputConstants.Key key, boolean simulate) {
        IJeiUserInput input = new IJeiUserInput() {
            @Override
            public InputConstants.Key getKey() {
                return key;
            }

            @Override
            public double getMouseX() {
                return mouseX;
            }

            @Override
            public double getMouseY() {
                return mouseY;
            }

            @Override
            public boolean isSimulate() {
                return simulate;
            }
        };
        for (IJeiInputHandler h : inputs) {
            if (inside(h.getArea(), mouseX, mouseY) && h.handleInput(mouseX, mouseY, input)) return true;
        }
        return false;
    }

    public boolean drag(double mouseX, double mouseY, InputConstants.Key key, double dragX, double dragY) {
        for (IJeiInputHandler h : inputs) {
            if (inside(h.getArea(), mouseX, mouseY) && h.handleMouseDragged(mouseX, mouseY, key, dragX, dragY)) return true;
        }
        return false;
    }

    public boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (IJeiInputHandler h : inputs) {
            if (inside(h.getArea(), mouseX, mouseY) && h.handleMouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    private static boolean inside(ScreenRectangle area, double x, double y) {
        return x >= area.left() && x < area.right() && y >= area.top() && y < area.bottom();
    }

    /** One laid-out slot: its role, place, name, stacks and tooltip callbacks. */
    public final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final int x;
        private final int y;
        private final List<ItemStack> stacks = new ArrayList<>();
        private final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();
        @Nullable
        private String name;
        private boolean background;

        Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public boolean hasStandardBackground() {
            return background;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            stacks.add(stack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> list) {
            stacks.addAll(list);
            return this;
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String slotName) {
            this.name = slotName;
            return this;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            background = true;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
            tooltips.add(callback);
            return this;
        }

        @Override
        public Stream<ItemStack> getItemStacks() {
            return stacks.stream();
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            // Shows stack number cycle mod count, so after three cycle() calls over two stacks the
            // second one shows; JEI limits the cycle to stacks that match a focus, while focuses
            // play no part here.
            return stacks.isEmpty() ? Optional.empty() : Optional.of(stacks.get(cycle % stacks.size()));
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public Optional<String> getSlotName() {
            return Optional.ofNullable(name);
        }
    }

    /** A placed widget (arrow, animated arrow, plus sign). */
    public static final class Widget implements IPlaceable<Widget> {
        private final String kind;
        private final int width;
        private final int height;
        private final int ticks;
        private int x;
        private int y;

        Widget(String kind, int width, int height, int ticks) {
            this.kind = kind;
            this.width = width;
            this.height = height;
            this.ticks = ticks;
        }

        @Override
        public Widget setPosition(int xPos, int yPos) {
            x = xPos;
            y = yPos;
            return this;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        public String kind() {
            return kind;
        }

        public int ticks() {
            return ticks;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }
    }
}
