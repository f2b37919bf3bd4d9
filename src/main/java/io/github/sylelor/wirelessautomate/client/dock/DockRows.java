/*
 * Measures and paints the six rows of a dock panel. `update` turns each side's line of a received
 * payload into an immutable `Row` of pre-fitted texts and their widths. It skips the work when the
 * payload reference has not changed. `render` and `tipAt` then read those cached rows on every
 * frame. Until the first `update` with a non-null payload, the rows are null: separators are still
 * drawn, but no row content and no tooltip.
 */
package io.github.sylelor.wirelessautomate.client.dock;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.dock.DockColors;
import io.github.sylelor.wirelessautomate.dock.DockStatus;
import io.github.sylelor.wirelessautomate.packet.DockStatePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * As seis linhas de um painel, medidas uma vez por estado recebido e pintadas a cada quadro.
 */
final class DockRows {

    /**
     * Prefix shared by every translation key this class and the screen build through `key`.
     */
    private static final String KEY = "gui.wirelessautomate.pattern_dock.";

    /**
     * Cached `values()` arrays, indexed by the state ordinal sent in the payload and by the side
     * number.
     */
    private static final DockStatus.State[] STATES = DockStatus.State.values();
    private static final Direction[] DIRECTIONS = Direction.values();

    /** Sombra nas bordas inferior e direita da etiqueta do lado. */
    private static final int TAG_SHADE = 0x38000000;
    /** A sombrinha da letra branca sobre a cor viva do lado. */
    private static final int TAG_TEXT_SHADOW = 0x59000000;
    private static final int TAG_TEXT = 0xFFFFFFFF;

    /** Uma anotação: já franzida e com a largura que sai na tela. */
    private record Note(GuiText.Fitted text, int width) {}

    /** Uma linha pronta: já franzida, já medida. */
    private record Row(
            int side,
            DockStatus.State state,
            ItemStack icon,
            GuiText.Fitted tag,
            int tagWidth,
            GuiText.Fitted name,
            @Nullable GuiText.Fitted count,
            int countWidth,
            GuiText.Fitted status,
            int statusWidth,
            List<Note> notes,
            List<FormattedCharSequence> tip) {

        /**
         * A free side gets greyed-out styling in `renderRow`.
         */
        boolean free() {
            return state == DockStatus.State.FREE;
        }
    }

    /**
     * Indexed by screen row, not by side; `update` maps one to the other through
     * `DockColors.ORDER`.
     */
    private final Row[] rows = new Row[DockLayout.ROWS];
    /**
     * The payload the rows were last measured for, compared by reference, not with equals.
     */
    @Nullable
    private DockStatePayload shown;

    static MutableComponent key(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    /** O nome do lado, na mesma palavra da face em jogo. */
    static Component sideName(int side) {
        // `side` indexes `Direction.values()`, so a number outside its range throws
        // `ArrayIndexOutOfBoundsException`.
        return key("side." + DIRECTIONS[side].getSerializedName());
    }

    /** Reconstrói só quando o painel disse outra coisa; as referências iguais poupam a medição. */
    void update(@Nullable DockStatePayload state, Font font) {
        // A null payload keeps the old rows on screen. A new object with the same content is still
        // measured again.
        if (state == null || state == shown) return;
        shown = state;
        for (int row = 0; row < DockLayout.ROWS; row++) {
            int side = DockColors.ORDER[row];
            // `lines()` is indexed by side, so row `r` shows the line for side `ORDER[r]`.
            rows[row] = measure(side, state.lines().get(side), font);
        }
    }

    /** Força a remedição no próximo {@code update}. */
    void invalidate() {
        shown = null;
    }

    private static Row measure(int side, DockStatePayload.Line line, Font font) {
        // An ordinal the client doesn't know, such as -1 or `STATES.length`, is shown as READY
        // rather than failing.
        DockStatus.State state = line.state() >= 0 && line.state() < STATES.length
                ? STATES[line.state()]
                : DockStatus.State.READY;

        // A null block means nothing is coupled on that side: empty icon, no count, and a name
        // that is a dash when FREE, otherwise the "no_machine" text.
        ItemStack icon = line.block() != null
                ? new ItemStack(BuiltInRegistries.BLOCK.get(line.block()))
                : ItemStack.EMPTY;

        var tag = GuiText.fit(font, sideName(side), DockLayout.TAG_W - 4);
        int tagWidth = shownWidth(font, tag);
        GuiText.Fitted count = null;
        int countWidth = 0;
        if (line.block() != null) {
            // The count may take at most half the text width. Its width then shrinks the name:
            // with `TEXT_W` = 244 and a count 40 wide, `nameWidth` leaves 244 - 40 - 8 = 196.
            count = GuiText.fit(font, key("count", line.linked(), line.working()),
                    DockLayout.TEXT_W / 2);
            countWidth = shownWidth(font, count);
        }

        Component machine = line.block() != null ? line.machine()
                : state == DockStatus.State.FREE ? Component.literal("—") : key("no_machine");
        var name = GuiText.fit(font, machine, DockLayout.nameWidth(countWidth));

        var status = GuiText.fit(font, key("state." + stateKey(state)), DockLayout.TEXT_W - DockLayout.SIGN_TEXT);
        // Second-line budget: 244 minus the 10-pixel sign slot is 234, then minus the status
        // width.
        int line2 = DockLayout.TEXT_W - DockLayout.SIGN_TEXT;
        int statusWidth = shownWidth(font, status);
        line2 -= statusWidth;

        List<Component> raw = new ArrayList<>(2);
        if (line.unloaded() > 0) raw.add(key("unloaded", line.unloaded()));
        if (line.outOfReach() > 0) raw.add(key("out_of_reach", line.outOfReach()));
        // Cada anotação gasta o vão e o sinal antes do texto, e se franze no que sobra.
        List<Note> notes = new ArrayList<>(raw.size());
        int left = line2;
        for (Component note : raw) {
            // Worked example: status 60 wide leaves 174. The first note gets 174 - 18 = 156, and
            // if it shows 100 wide, 56 remain. The second note gets 38. The `max` keeps a used-up
            // budget from going negative.
            left -= DockLayout.GAP + DockLayout.SIGN_TEXT;
            var fitted = GuiText.fit(font, note, Math.max(0, left));
            int noteWidth = shownWidth(font, fitted);
            notes.add(new Note(fitted, noteWidth));
            left -= noteWidth;
        }

        // `renderRow` walks the same gap, sign and width sequence, so the stored widths must match
        // what this loop subtracted.
        return new Row(side, state, icon, tag, tagWidth, name, count, countWidth, status, statusWidth,
                List.copyOf(notes), tip(font, side, line, state, raw));
    }

    /** A largura que de fato sai na tela. */
    private static int shownWidth(Font font, GuiText.Fitted text) {
        // Takes the smaller of the fitted budget and the width the font really draws, so later
        // positions never use a width larger than the budget.
        return Math.min(text.width(), font.width(text.shown()));
    }

    /**
     * A dica da linha: o lado, o que está acoplado nele, a dica do estado e as anotações.
     */
    private static List<FormattedCharSequence> tip(
            Font font, int side, DockStatePayload.Line line, DockStatus.State state, List<Component> notes) {
        // Components appended to a bold head inherit its bold style, so the separator and provider
        // clear it explicitly.
        MutableComponent head = key("tip_side", sideName(side)).withStyle(ChatFormatting.BOLD);
        head.append(Component.literal(" · ").withStyle(s -> s.withBold(false)));
        head.append(line.provider() == null
                ? key("nothing_attached").withStyle(s -> s.withBold(false))
                : line.provider().copy().withStyle(s -> s.withBold(false)));

        // Each part is wrapped to `TIP_W` (220 px) separately, so the side, the state hint and the
        // notes each start a new line.
        List<FormattedCharSequence> out = new ArrayList<>(font.split(head, DockLayout.TIP_W));
        out.addAll(font.split(key("state." + stateKey(state) + ".hint"), DockLayout.TIP_W));
        if (!notes.isEmpty()) {
            MutableComponent all = Component.empty();
            for (int i = 0; i < notes.size(); i++) {
                // Notes are joined with " · " into a single component passed as the argument of
                // the "notes" key.
                if (i > 0) all.append(" · ");
                all.append(notes.get(i));
            }
            out.addAll(font.split(key("notes", all), DockLayout.TIP_W));
        }
        return List.copyOf(out);
    }

    /** O nome do estado como chave: {@code NO_MACHINES} vira {@code no_machines}. */
    static String stateKey(DockStatus.State state) {
        return state.name().toLowerCase(Locale.ROOT);
    }

    /** A dica da linha sob o cursor, já franzida; {@code null} fora de linha. */
    @Nullable
    List<FormattedCharSequence> tipAt(int left, int top, double mouseX, double mouseY) {
        // `rowAt` expects coordinates relative to the window, hence the subtraction of the panel
        // origin.
        int row = DockLayout.rowAt(mouseX - left, mouseY - top);
        return row >= 0 && rows[row] != null ? rows[row].tip() : null;
    }

    /** Pinta o recesso e as seis linhas. */
    void render(GuiGraphics g, Font font, int left, int top, int mouseX, int mouseY) {
        GuiPaint.inset(g, left + DockLayout.ROWS_X, top + DockLayout.ROWS_Y,
                DockLayout.ROWS_W, DockLayout.ROWS_H);

        int hovered = DockLayout.rowAt(mouseX - left, mouseY - top);
        for (int row = 0; row < DockLayout.ROWS; row++) {
            int y = top + DockLayout.rowTop(row);
            // Separator above every row but the first; it is drawn even for rows not yet measured.
            if (row > 0) {
                g.fill(left + DockLayout.ROWS_X + 1, y, left + DockLayout.ROWS_X + DockLayout.ROWS_W,
                        y + 1, GuiPaint.LINE);
            }
            Row line = rows[row];
            if (line == null) continue;
            if (row == hovered) {
                g.fill(left + DockLayout.ROWS_X + 1, y + 1, left + DockLayout.ROWS_X + DockLayout.ROWS_W,
                        y + DockLayout.ROW_H, GuiPaint.ROW_HOVER);
            }
            renderRow(g, font, line, left, y);
        }
    }

    private static void renderRow(GuiGraphics g, Font font, Row line, int left, int y) {
        boolean free = line.free();

        // O nome do lado numa etiqueta pequena, na cor do lado.
        int tagX = left + DockLayout.TAG_X;
        int tagY = y + DockLayout.TAG_DY;
        // Free sides use the disabled fill and skip both the shade and the text shadow.
        int fill = free ? GuiPaint.DISABLED : DockColors.side(line.side());
        g.fill(tagX, tagY, tagX + DockLayout.TAG_W, tagY + DockLayout.TAG_H, GuiPaint.BUTTON_BORDER);
        g.fill(tagX + 1, tagY + 1, tagX + DockLayout.TAG_W - 1, tagY + DockLayout.TAG_H - 1, fill);
        if (!free) {
            // Escurece a borda inferior e direita.
            g.fill(tagX + 1, tagY + DockLayout.TAG_H - 3, tagX + DockLayout.TAG_W - 1, tagY + DockLayout.TAG_H - 1, TAG_SHADE);
            g.fill(tagX + DockLayout.TAG_W - 3, tagY + 1, tagX + DockLayout.TAG_W - 1, tagY + DockLayout.TAG_H - 3, TAG_SHADE);
        }
        // Centres the label in the 42×21 tag: with a 9-pixel line height, the text sits (21 - 9) /
        // 2 = 6 pixels below the tag top.
        int tagTextX = tagX + (DockLayout.TAG_W - line.tagWidth()) / 2;
        int tagTextY = tagY + (DockLayout.TAG_H - 9) / 2;
        // The shadow is drawn first, one pixel down-right, so the main text covers it.
        if (!free) GuiPaint.text(g, font, line.tag().shown(), tagTextX + 1, tagTextY + 1, TAG_TEXT_SHADOW);
        GuiText.draw(g, font, line.tag(), tagTextX, tagTextY, free ? GuiPaint.PANEL : TAG_TEXT);

        if (!line.icon().isEmpty()) g.renderItem(line.icon(), left + DockLayout.ICON_X, y + DockLayout.ICON_DY);

        int textX = left + DockLayout.NAME_X;
        GuiText.draw(g, font, line.name(), textX, y + DockLayout.LINE1_DY, free ? GuiPaint.MUTED : GuiPaint.FG);
        // A contagem, alinhada à direita.
        if (line.count() != null) {
            // Right-aligned: starts `countWidth` pixels left of `RIGHT` (323 relative to the
            // panel).
            GuiText.draw(g, font, line.count(), left + DockLayout.RIGHT - line.countWidth(), y + DockLayout.LINE1_DY,
                    GuiPaint.MUTED);
        }

        int y2 = y + DockLayout.LINE2_DY;
        int signal = DockLayout.signal(line.state());
        sign(g, signal, textX, y2, signalColor(signal));
        GuiText.draw(g, font, line.status(), textX + DockLayout.SIGN_TEXT, y2,
                signal == DockLayout.SIGNAL_IDLE ? GuiPaint.MUTED : GuiPaint.FG);

        // Notes start right after the status and advance by gap, sign slot and measured width, the
        // same way `measure` consumed the budget.
        int x = textX + DockLayout.SIGN_TEXT + line.statusWidth();
        for (Note note : line.notes()) {
            x += DockLayout.GAP;
            sign(g, DockLayout.SIGNAL_WARN, x, y2, GuiPaint.WARN);
            GuiText.draw(g, font, note.text(), x + DockLayout.SIGN_TEXT, y2, GuiPaint.MUTED);
            x += DockLayout.SIGN_TEXT + note.width();
        }
    }

    private static int signalColor(int signal) {
        // The default branch covers `SIGNAL_IDLE` and any other value.
        return switch (signal) {
            case DockLayout.SIGNAL_OK -> GuiPaint.OK;
            case DockLayout.SIGNAL_WARN -> GuiPaint.WARN;
            case DockLayout.SIGNAL_ERROR -> GuiPaint.DANGER;
            default -> GuiPaint.MUTED;
        };
    }

    /** O sinal: losango no ok, anel no aviso, triângulo no erro, ponto no ocioso. */
    static void sign(GuiGraphics g, int signal, int x, int y, int color) {
        // Each shape is built from filled rectangles inside a 7×7 box, matching `DockLayout.SIGN`.
        switch (signal) {
            case DockLayout.SIGNAL_OK -> {
                g.fill(x + 2, y, x + 5, y + 7, color);
                g.fill(x + 1, y + 1, x + 6, y + 6, color);
                g.fill(x, y + 2, x + 7, y + 5, color);
            }
            case DockLayout.SIGNAL_WARN -> {
                g.fill(x + 2, y, x + 5, y + 1, color);
                g.fill(x + 1, y + 1, x + 6, y + 2, color);
                g.fill(x, y + 2, x + 2, y + 5, color);
                g.fill(x + 5, y + 2, x + 7, y + 5, color);
                g.fill(x + 1, y + 5, x + 6, y + 6, color);
                g.fill(x + 2, y + 6, x + 5, y + 7, color);
            }
            case DockLayout.SIGNAL_ERROR -> {
                g.fill(x + 3, y, x + 4, y + 1, color);
                g.fill(x + 2, y + 1, x + 5, y + 3, color);
                g.fill(x + 1, y + 3, x + 6, y + 5, color);
                g.fill(x, y + 5, x + 7, y + 7, color);
            }
            // IDLE and any unknown signal draw a dot offset one pixel into the box.
            default -> GuiPaint.dot(g, x + 1, y + 1, color);
        }
    }
}
