/*
 * Lays out a centred panel that lists choices, showing at most eight rows at a time from a scroll
 * offset into the list. init sets the row count, clamps the scroll offset and centres the panel.
 * rowAt turns a mouse point into an absolute choice index, and both the hover highlight in render
 * and the pick in mouseClicked use it. A left click on a row sends the machine position and that
 * choice's router to the server, unless in preview, and then closes the screen. The layout fields
 * are only set in init, so render and the click handlers depend on init having run first.
 */
package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;
import io.github.sylelor.wirelessautomate.packet.LinkerOpenPickPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The linker open chooser: one row per choice, showing its name, entry kind and distance.
 * Clicking a row sends the pick back as a {@link LinkerOpenPickPayload} and closes the screen.
 *
 * <p>{@link #rowCenter(int)} exposes the row layout as panel pixels.
 */
public final class LinkerOpenScreen extends Screen {
    /**
     * Panel width in pixels. HEAD is the title band height, ROW the height of each row, and PAD
     * the inner margin.
     */
    private static final int W = 230;
    private static final int HEAD = 24;
    private static final int ROW = 16;
    private static final int PAD = 8;
    private static final int MAX_ROWS = 8;

    /**
     * Stored as given and indexed as scroll plus row, so the list must not shrink while the screen
     * is open.
     */
    private final BlockPos machine;
    private final List<LinkerOpen.Choice> choices;
    /** Read-only preview: rows render, a click closes without sending. */
    private final boolean preview;
    /** First visible row; the list scrolls when there are more choices than {@link #MAX_ROWS}. */
    private int scroll;
    /**
     * Set by init and zero until it runs.
     */
    private int left;
    private int top;
    private int rows;

    public LinkerOpenScreen(BlockPos machine, List<LinkerOpen.Choice> choices) {
        this(machine, choices, false);
    }

    public LinkerOpenScreen(BlockPos machine, List<LinkerOpen.Choice> choices, boolean preview) {
        super(Component.translatable("gui.wirelessautomate.linker.open.title"));
        this.machine = machine;
        this.choices = choices;
        this.preview = preview;
    }

    @Override
    protected void init() {
        // With 3 choices, rows is 3. With 20 choices, rows is 8 and scroll may range from 0 to 12.
        rows = Math.min(choices.size(), MAX_ROWS);
        // Clamped again on every init, such as after a resize, so scroll plus rows never runs past
        // the end of the list.
        scroll = Mth.clamp(scroll, 0, Math.max(0, choices.size() - rows));
        left = (width - W) / 2;
        top = (height - panelH()) / 2;
    }

    private int panelH() {
        // The extra 14 pixels below the rows hold the hint line drawn at rows*ROW+4. For 8 rows
        // this gives 24+128+8+14=174.
        return HEAD + rows * ROW + PAD + 14;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Row index under (mouseX, mouseY) in absolute index terms, or -1 for the chrome. */
    private int rowAt(double mouseX, double mouseY) {
        // The side margins and the title band count as chrome. Points below the last row are
        // rejected by the range check further down.
        if (mouseX < left + PAD || mouseX >= left + W - PAD || mouseY < top + HEAD) {
            return -1;
        }
        // For example, mouseY at top+24+37 gives row 2, since 37/16 truncates to 2. The check
        // above keeps the value from going negative.
        int row = (int) (mouseY - top - HEAD) / ROW;
        return row < 0 || row >= rows ? -1 : scroll + row;
    }

    /** The panel pixel at the centre of visible row {@code index}. */
    public int[] rowCenter(int index) {
        // The index counts visible rows and does not add scroll. Row 0 is centred at top+32.
        return new int[] {left + W / 2, top + HEAD + index * ROW + ROW / 2};
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button picks. Other buttons, and clicks on the chrome, fall through to the
        // default Screen handling.
        int row = button == 0 ? rowAt(mouseX, mouseY) : -1;
        if (row >= 0) {
            if (!preview) {
                PacketDistributor.sendToServer(
                        new LinkerOpenPickPayload(machine, choices.get(row).router()));
            }
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel step moves one row by the sign of scrollY, so a positive value moves toward
        // the first choice. It uses the same clamp range as init.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, Math.max(0, choices.size() - rows));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No background behind the panel.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GuiText.beginFrame();
        GuiPaint.panel(g, left, top, W, panelH(), GuiPaint.ACCENT);
        GuiText.draw(g, font, title, left + PAD, top + PAD, W - PAD * 2, GuiPaint.FG);
        g.fill(left + PAD, top + HEAD - 4, left + W - PAD, top + HEAD - 3, GuiPaint.LINE);

        // The value is an absolute index, so it is compared against scroll+i and not against i.
        int hover = rowAt(mouseX, mouseY);
        for (int i = 0; i < rows; i++) {
            int index = scroll + i;
            LinkerOpen.Choice choice = choices.get(index);
            int rowTop = top + HEAD + i * ROW;
            if (index == hover) {
                GuiPaint.box(g, left + PAD, rowTop, W - PAD * 2, ROW - 1,
                        GuiPaint.BUTTON, GuiPaint.BUTTON_HOVER_BORDER);
            }
            // Chip coloured by entry kind: attached or remote.
            boolean attached = choice.kind() == LinkerOpen.Kind.ATTACHED;
            g.fill(left + PAD + 4, rowTop + 4, left + PAD + 9, rowTop + ROW - 7,
                    attached ? GuiPaint.ACCENT : GuiPaint.RING);
            Component kind = Component.translatable(attached
                    ? "gui.wirelessautomate.linker.open.attached"
                    : "gui.wirelessautomate.linker.open.remote");
            Component distance = Component.translatable(
                    "gui.wirelessautomate.linker.open.distance", choice.distance());
            // Both widths are measured first so the name's width can leave room for them:
            // 230-16-14-kindW-distW-14. The distance ends 4 pixels inside the right margin, and
            // the kind sits 6 pixels to its left.
            int distW = font.width(distance);
            int kindW = font.width(kind);
            GuiText.draw(g, font, Component.literal(choice.name()),
                    left + PAD + 14, rowTop + 4,
                    W - PAD * 2 - 14 - kindW - distW - 14, GuiPaint.FG);
            GuiPaint.text(g, font, kind,
                    left + W - PAD - 4 - distW - 6 - kindW, rowTop + 4, GuiPaint.MUTED);
            GuiPaint.text(g, font, distance,
                    left + W - PAD - 4 - distW, rowTop + 4, GuiPaint.MUTED);
        }

        GuiText.draw(g, font, Component.translatable("gui.wirelessautomate.linker.open.hint"),
                left + PAD, top + HEAD + rows * ROW + 4, W - PAD * 2, GuiPaint.DISABLED);
        Component clipped = GuiText.clipAt(mouseX, mouseY);
        if (clipped != null) {
            setTooltipForNextRenderPass(clipped);
        }
    }

    /**
     * Replaces the current screen with a non-preview chooser. LinkerOpenClient calls it with the
     * machine and choices from the payload.
     */
    static void show(BlockPos machine, List<LinkerOpen.Choice> choices) {
        Minecraft.getInstance().setScreen(new LinkerOpenScreen(machine, choices));
    }
}
