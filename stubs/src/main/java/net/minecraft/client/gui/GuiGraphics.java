// Stand-in for Minecraft's GuiGraphics: the GUI drawing surface. Nothing is drawn; the pose stack and scissor stack are real, and text calls return the end x as measured by the Font.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final float[] color = {1, 1, 1, 1};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void drawManaged(Runnable drawer) {
        drawer.run();
        flush();
    }

    public void setColor(float r, float g, float b, float a) {
        // The color is only stored and tints nothing, where the game sets the shader color for
        // later draws.
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // Only the stack read by containsPointInScissor changes; the game also enables the render
        // system's scissor test for the top rectangle, so its drawing is clipped there.
        ScreenRectangle rect = new ScreenRectangle(minX, minY, maxX - minX, maxY - minY);
        ScreenRectangle top = scissors.peekLast();
        if (top != null) {
            ScreenRectangle cut = top.intersection(rect);
            rect = cut == null ? new ScreenRectangle(minX, minY, 0, 0) : cut;
        }
        scissors.addLast(rect);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        return scissors.isEmpty() || scissors.peekLast().containsPoint(x, y);
    }

    /**
     * This method and every fill, blit, item, tooltip, word-wrap and centered-string method below
     * have empty bodies, where the game's GuiGraphics draws to the screen.
     */
    public void hLine(int minX, int maxX, int y, int color) {}

    public void vLine(int x, int minY, int maxY, int color) {}

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {}

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {}

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int z, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void drawCenteredString(Font font, String text, int x, int y, int color) {}

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public int drawString(Font font, @Nullable String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        // Returns the end x from the stub Font's widths without drawing anything; null text gives
        // 0, as in the game.
        return text == null ? 0 : x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, @Nullable String text, float x, float y, int color, boolean dropShadow) {
        return text == null ? 0 : (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {}

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {}

    public void blit(ResourceLocation atlas, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {}

    public void blit(ResourceLocation atlas, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {}

    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void blit(ResourceLocation atlas, int x, int y, int blitOffset, float uOffset, float vOffset, int uWidth,
            int vHeight, int textureWidth, int textureHeight) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderItem(ItemStack stack, int x, int y, int seed) {}

    public void renderItem(ItemStack stack, int x, int y, int seed, int guiOffset) {}

    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}

    public void renderFakeItem(ItemStack stack, int x, int y, int seed) {}

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {}

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX,
            int mouseY) {}

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack,
            int mouseX, int mouseY) {}

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY,
            ItemStack stack) {}
}
