/*
 * Builds a JEI recipe page that shows a 3D miniature of the resonator, its parts list and a
 * wrapped note underneath. setRecipe places seven input slots in a two-column grid beside the
 * view, and most slot counts come from the recipe's bill. A single StructureView is created lazily
 * and shared by drawing and both input handlers, so a drag, a scroll or a layer click changes what
 * the next draw renders. Per-language texts and button geometry are cached in a Texts record that
 * drawButtons and LayerInput both read, so the painted buttons and their click zones come from the
 * same numbers.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBill;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;

import java.util.List;
import java.util.function.Supplier;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Página "Ressonador" do JEI: uma miniatura 3D da estrutura (girar, aproximar e fatiar por camada),
 * a lista de peças ao lado e uma nota de texto abaixo.
 */
final class ResonatorStructureCategory implements IRecipeCategory<ResonatorStructureCategory.Structure> {

    /** Posições e tamanhos da página, em pixels. A nota cresce para baixo conforme o número de linhas. */
    private static final int WIDTH = 160,
            VIEW_Y = 11, VIEW_SIZE = 118,
            SLOTS_X = 123, SLOT_STEP = 19,
            BUTTONS_Y = 133, BUTTON_HEIGHT = 11, BUTTON_GAP = 2,
            NOTE_Y = 148, NOTE_LINES = 3, NOTE_LINE_HEIGHT = 10;

    /**
     * There is one button per layer setting: the first two show a layer number and the last
     * selects the whole structure.
     */
    private static final int BUTTONS = StructureView.LAYERS;

    private static final int TEXT_COLOR = 0xff404040,
            VIEW_FILL = 0xff8b8b8b,
            EDGE_DARK = 0xff373737, EDGE_LIGHT = 0xffffffff,
            BUTTON_FILL = 0xffa0a0a0, BUTTON_SHADE = 0xff555555,
            PRESSED_FILL = 0xff6e6e6e, PRESSED_LIGHT = 0xffaaaaaa,
            PRESSED_DARK = 0xff444444;

    /**
     * Identifies this category, and Structure recipes are matched to the page through it.
     */
    static final RecipeType<Structure> TYPE =
            RecipeType.create("wirelessautomate", "resonator_structure", Structure.class);

    /**
     * The bill is the only recipe data: it supplies part counts for the slots and members for the
     * 3D view.
     */
    record Structure(ResonatorBill bill) {
        static Structure of() { return new Structure(ResonatorBill.of()); }
    }

    /**
     * The casing item is drawn as the category icon, built once in the constructor.
     */
    private final IDrawable icon;

    /**
     * Created from whichever recipe first reaches view(), and every later call returns the same
     * instance, so yaw, pitch, zoom and layer persist between redraws.
     */
    private StructureView view;
    /**
     * Filled lazily by texts() and replaced when the selected language changes.
     */
    private Texts texts;

    ResonatorStructureCategory(IGuiHelper guiHelper) {
        icon = guiHelper.createDrawableItemStack(new ItemStack(ModItems.RESONATOR_CASING.get()));
    }

    @Override
    public RecipeType<Structure> getRecipeType() { return TYPE; }

    @Override
    public Component getTitle() { return Component.translatable("jei.wirelessautomate.resonator.structure.title"); }

    @Override
    public int getWidth() { return WIDTH; }

    /**
     * The note gets at least three 10 px lines below NOTE_Y, e.g. 148 + 3*10 = 178 px, or 148 +
     * 5*10 = 198 px when the note wraps to five lines; calling texts() here can build the cache
     * before any draw.
     */
    @Override
    public int getHeight() { return NOTE_Y + Math.max(NOTE_LINES, texts().note().size()) * NOTE_LINE_HEIGHT; }

    @Override
    public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Structure recipe, IFocusGroup focuses) {
        ResonatorBill bill = recipe.bill();
        // A running slot index that slot() also turns into the slot's grid position.
        int optional = 0;
        slot(builder, optional++, stack(ModItems.RESONATOR_CASING.get(), bill.count(ResonatorLayout.Part.CASING)));
        slot(builder, optional++, stack(ModItems.RESONATOR_COLUMN.get(), bill.count(ResonatorLayout.Part.COLUMN)));
        slot(builder, optional++, stack(ModItems.RESONATOR_CRADLE.get(), bill.count(ResonatorLayout.Part.CRADLE)));
        // The core slot takes a tier-stamped stack from ResonanceCoreItem.withTier with EMERALD
        // instead of a bill count, which matches the EMERALD core that the 3D view draws.
        slot(builder, optional++, ResonanceCoreItem.withTier(ModItems.RESONANCE_CORE.get(), RouterTier.EMERALD));
        slot(builder, optional++, stack(ModItems.RESONATOR_ENERGY_PORT.get(),
                bill.count(ResonatorLayout.Part.ENERGY_PORT)));
        slot(builder, optional++, stack(ModItems.RESONATOR_CRYSTAL_PORT.get(),
                bill.count(ResonatorLayout.Part.CRYSTAL_PORT)));
        // The last slot, index 6, holds the tuner and is the only slot that gets the extra
        // optional tooltip line; it sits at x = 123, y = 11 + 3*19 = 68.
        slot(builder, optional, stack(ModItems.RESONATOR_TUNER.get(),
                bill.count(ResonatorLayout.Part.TUNER)))
                .addRichTooltipCallback((slotView, tooltip) ->
                        tooltip.add(Component.translatable("jei.wirelessautomate.resonator.structure.optional")));
    }

    private static ItemStack stack(Item item, int count) { return new ItemStack(item, count); }

    private static IRecipeSlotBuilder slot(IRecipeLayoutBuilder builder, int optional, ItemStack stack) {
        // Even indices go in the column at x = 123 and odd ones at x = 142, and each pair moves
        // down 19 px, e.g. index 5 gives x = 123 + 1*19 = 142, y = 11 + 2*19 = 49.
        return builder.addInputSlot(SLOTS_X + optional % 2 * SLOT_STEP, VIEW_Y + optional / 2 * SLOT_STEP)
                .setStandardSlotBackground()
                .addItemStack(stack);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, Structure recipe, IFocusGroup focuses) {
        // Both handlers receive the same view that draw uses, so their changes show up on the next
        // frame.
        StructureView v = view(recipe);
        builder.addInputHandler(new ViewInput(v));
        // A supplier is passed instead of the current Texts, so clicks read whatever cache texts()
        // holds at that moment, even after a language change.
        builder.addInputHandler(new LayerInput(v, this::texts));
    }

    private StructureView view(Structure recipe) {
        if (view == null) view = new StructureView(recipe.bill());
        return view;
    }

    @Override
    public void draw(Structure recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        Texts texts = texts();
        // The title is centred over the view width at (118 - width) / 2 and sits 10 px above the
        // view, at y = 1.
        graphics.drawString(font, texts.name(),
                (VIEW_SIZE - font.width(texts.name())) / 2, VIEW_Y - 10, TEXT_COLOR, false);

        // Moldura em relevo da vista: borda escura, borda clara e fundo.
        graphics.fill(0, VIEW_Y, VIEW_SIZE, VIEW_Y + VIEW_SIZE, EDGE_DARK);
        // The light fill starts one pixel in and the fill over it stops one pixel short, which
        // leaves a dark edge at the top and left and a light edge at the right and bottom.
        graphics.fill(1, VIEW_Y + 1, VIEW_SIZE, VIEW_Y + VIEW_SIZE, EDGE_LIGHT);
        graphics.fill(1, VIEW_Y + 1, VIEW_SIZE - 1, VIEW_Y + VIEW_SIZE - 1, VIEW_FILL);

        StructureView v = view(recipe);
        // The 3D view gets the 116 x 116 area inside the one-pixel frame.
        v.draw(graphics, 1, VIEW_Y + 1, VIEW_SIZE - 2, VIEW_SIZE - 2);
        // The current 1-based layer is passed so the matching button is drawn pressed.
        drawButtons(graphics, font, texts, v.layer());

        // Note lines are spaced 10 px apart from y = 148, and getHeight reserves room for all of
        // them.
        int y = NOTE_Y;
        for (FormattedCharSequence line : texts.note()) {
            graphics.drawString(font, line, 0, y, TEXT_COLOR, false);
            y += NOTE_LINE_HEIGHT;
        }
    }

    /**
     * Compares the selected language code with the cached one and rebuilds with the current font
     * only when they differ, so most frames reuse the cache.
     */
    private Texts texts() {
        Minecraft minecraft = Minecraft.getInstance();
        String language = minecraft.getLanguageManager().getSelected();
        if (texts == null || !texts.language().equals(language))
            texts = Texts.of(language, minecraft.font);
        return texts;
    }

    /** Rótulo e botões de camada numa fileira; o botão da camada ativa aparece pressionado. */
    private static void drawButtons(GuiGraphics graphics, Font font, Texts texts, int active) {
        // The label shares the button row, offset 2 px down like the button captions.
        graphics.drawString(font, texts.label(), 0, BUTTONS_Y + 2, TEXT_COLOR, false);
        for (int i = 0; i < BUTTONS; i++) {
            int left = texts.lefts()[i];
            int right = left + texts.widths()[i];
            int bottom = BUTTONS_Y + BUTTON_HEIGHT;
            // The layer is 1-based and i is 0-based, so button i is pressed when the layer equals
            // i + 1; with the default layer 3, the last button is pressed.
            boolean on = i + 1 == active;
            // The first fill shows as the right and bottom edge and the second as the top and left
            // edge: shade under white looks raised, and light under dark looks sunken for the
            // active button.
            graphics.fill(left, BUTTONS_Y, right, bottom, on ? PRESSED_LIGHT : BUTTON_SHADE);
            graphics.fill(left, BUTTONS_Y, right - 1, bottom - 1, on ? PRESSED_DARK : EDGE_LIGHT);
            graphics.fill(left + 1, BUTTONS_Y + 1, right - 1, bottom - 1, on ? PRESSED_FILL : BUTTON_FILL);
            graphics.drawString(font, texts.buttons()[i], texts.textXs()[i], BUTTONS_Y + 2,
                    on ? 0xffffffff : TEXT_COLOR, false);
        }
    }

    /** Cache textual por idioma: rótulos, larguras e quebras de linha não são recalculados por quadro. */
    private record Texts(String language, Component label, Component[] buttons,
                         int[] lefts, int[] widths, int[] textXs, Component name,
                         List<FormattedCharSequence> note) {

        /**
         * Buttons run left to right, starting 4 px after the label, each at least 11 px wide or
         * the caption width plus 6, with a 2 px gap; e.g. a 30 px label puts the first button at
         * 34, a 5 px caption gives width 11 with text at 34 + (11 - 5 + 1) / 2 = 37, and the next
         * button starts at 47.
         */
        static Texts of(String language, Font font) {
            Component label = resolved("jei.wirelessautomate.resonator.structure.layer");
            Component[] buttons = new Component[BUTTONS];
            int[] lefts = new int[BUTTONS];
            int[] widths = new int[BUTTONS];
            int[] textXs = new int[BUTTONS];
            int left = font.width(label) + 4;
            for (int i = 0; i < BUTTONS; i++) {
                // Indices 0 and 1 get the literals 1 and 2, and the last index gets the translated
                // whole-structure label.
                buttons[i] = i < StructureView.LAYERS - 1
                        ? Component.literal(Integer.toString(i + 1))
                        : resolved("jei.wirelessautomate.resonator.structure.all");
                int textWidth = font.width(buttons[i]);
                lefts[i] = left;
                widths[i] = Math.max(11, textWidth + 6);
                textXs[i] = left + (widths[i] - textWidth + 1) / 2;
                left += widths[i] + BUTTON_GAP;
            }
            Component name = resolved("jei.wirelessautomate.resonator.structure.name");
            // The note wraps at the full 160 px page width and is stored as an immutable copy.
            List<FormattedCharSequence> note = List.copyOf(font.split(
                    Component.translatable("jei.wirelessautomate.resonator.structure.note"), WIDTH));
            return new Texts(language, label, buttons, lefts, widths, textXs, name, note);
        }

        /** Resolve a tradução uma vez, guardando o texto pronto. */
        private static Component resolved(String key) {
            // getString resolves against the current language once, so a cached literal only stays
            // correct until texts() sees a language change and rebuilds.
            return Component.literal(Component.translatable(key).getString());
        }
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, Structure recipe,
                           IRecipeSlotsView slots, double mouseX, double mouseY) {
        // The hint appears only inside the view square, which uses the same bounds as ViewInput's
        // area.
        if (mouseX >= 0 && mouseX < VIEW_SIZE && mouseY >= VIEW_Y && mouseY < VIEW_Y + VIEW_SIZE)
            tooltip.add(Component.translatable("jei.wirelessautomate.resonator.structure.hint"));
    }

    /**
     * Both handlers claim only mouse input, so keyboard keys are left to JEI.
     */
    private static boolean isMouse(IJeiUserInput input) {
        return input.getKey().getType() == InputConstants.Type.MOUSE;
    }

    /** A área da vista captura o mouse: arrastar gira a câmera, rolar aproxima. */
    private record ViewInput(StructureView view) implements IJeiInputHandler {
        @Override
        public ScreenRectangle getArea() {
            return new ScreenRectangle(0, VIEW_Y, VIEW_SIZE, VIEW_SIZE);
        }

        @Override
        public boolean handleInput(double mouseX, double mouseY, IJeiUserInput input) {
            // Any mouse press inside the view is claimed, and keyboard input is declined.
            return isMouse(input);
        }

        @Override
        public boolean handleMouseDragged(double mouseX, double mouseY, InputConstants.Key button,
                                          double dragX, double dragY) {
            // Drag deltas rotate the camera, and the event is always reported as handled.
            view.drag(dragX, dragY);
            return true;
        }

        @Override
        public boolean handleMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Only vertical scrolling is used, as zoom steps.
            view.scroll(scrollY);
            return true;
        }
    }

    /** A faixa de botões usa o mesmo cache do desenho para manter clique e caixa sincronizados. */
    private record LayerInput(StructureView view, Supplier<Texts> texts) implements IJeiInputHandler {
        @Override
        public ScreenRectangle getArea() {
            // The area spans the whole row, label included, and handleInput narrows hits to the
            // button spans.
            return new ScreenRectangle(0, BUTTONS_Y, WIDTH, BUTTON_HEIGHT);
        }

        @Override
        public boolean handleInput(double mouseX, double mouseY, IJeiUserInput input) {
            if (!isMouse(input)) return false;
            Texts current = texts.get();
            for (int i = 0; i < BUTTONS; i++) {
                int left = current.lefts()[i];
                // Spans are half-open, so the 2 px gaps and the label fall through to false.
                if (mouseX >= left && mouseX < left + current.widths()[i]) {
                    // simulate só testa o alcance.
                    if (!input.isSimulate()) view.setLayer(i + 1);
                    // True is returned on both simulated and real passes, so JEI sees the click as
                    // claimed either way.
                    return true;
                }
            }
            return false;
        }
    }
}
