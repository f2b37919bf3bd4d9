package io.github.sylelor.wirelessautomate.client.repairer;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;
import io.github.sylelor.wirelessautomate.repairer.RepairerSlots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the Repairer's screen says: the status line, and the tooltips
 * ({@link #inputLines} on a worked slot, {@link #emptySlotTooltip} on an
 * empty one, {@link #energyTooltip} on the gauge). All of it is read from the
 * state the menu mirrors from the server.
 */
final class RepairerText {

    /**
     * Status codes. status picks one, and statusLine and statusColor map it to text and colour.
     */
    static final int IDLE = 0;
    static final int RUNNING = 1;
    /** Energy is below the cost of the next repair. */
    static final int NO_ENERGY = 2;
    /** The feed slot holds fewer crystals than the next repair needs. */
    static final int NO_CRYSTALS = 3;
    /** An input is blocked because its output has no room. */
    static final int OUTPUT_FULL = 4;

    private static final String PREFIX = "gui.wirelessautomate.repairer.";

    private final RepairerMenu menu;

    private int left, top;
    /// Values the status line was last fitted for; it is re-fitted only when
    /// one of them changes.
    private int shownStatus = -1;
    private int shownRunning = -1, shownNeeded = -1;
    private long shownCost = -1;
    private @Nullable GuiText.Fitted statusText;

    RepairerText(RepairerMenu menu) {
        this.menu = menu;
    }

    /**
     * Every screen key sits under PREFIX; args fill the translation's placeholders.
     */
    static MutableComponent key(String key, Object... args) {
        return Component.translatable(PREFIX + key, args);
    }

    /** A tooltip line in the muted tooltip colour. */
    static Component muted(Component line) {
        // copy gives a fresh component, so recolouring never touches the line passed in.
        return line.copy().withColor(GuiPaint.TOOLTIP_MUTED);
    }

    /** A tooltip line in the accent tooltip colour. */
    static Component accent(Component line) {
        return line.copy().withColor(GuiPaint.TOOLTIP_ACCENT);
    }

    void layout(int x, int y) {
        left = x;
        top = y;
    }

    /** Number of inputs with a running repair (`ends > 0`) that are not blocked. */
    static int running(@Nullable RepairerStatePayload state) {
        int running = 0;
        if (state != null) {
            // Only the eight input slots, 0 to 7, carry repair state.
            for (int i = 0; i < 8; i++) {
                if (state.ends()[i] > 0 && !state.blocked()[i]) running++;
            }
        }
        return running;
    }

    /// The status read off the state the server sent. Priority:
    /// output-full → crystals → energy → running → idle.
    static int status(RepairerMenu menu) {
        RepairerStatePayload state = menu.state();
        if (state == null) return IDLE;
        boolean waiting = false;
        for (int i = 0; i < 8; i++) {
            // Any blocked input wins at once, before the rest of the loop runs.
            if (state.blocked()[i]) return OUTPUT_FULL;
            // An item placed in an input that has not started yet.
            waiting |= state.ends()[i] == 0 && menu.getSlot(i).hasItem();
        }
        // Crystals and energy are only reported while some input is waiting to start. Repairs that
        // are already running never raise them.
        if (waiting && menu.getSlot(8).getItem().getCount() < state.needed()) {
            return NO_CRYSTALS;
        }
        // Energy is compared with cost0, the cost of the next repair.
        if (waiting && state.energy() < state.cost0()) return NO_ENERGY;
        return running(state) > 0 ? RUNNING : IDLE;
    }

    /// Whether the machine lacks power: the no-energy status, or an empty
    /// buffer with nothing running.
    static boolean powerless(RepairerMenu menu) {
        RepairerStatePayload state = menu.state();
        if (state == null) return false;
        // An empty buffer counts as powerless only with nothing running, so a repair that has
        // already started keeps the accent colour.
        return status(menu) == NO_ENERGY || (state.energy() <= 0 && running(state) == 0);
    }

    void render(GuiGraphics g, Font font) {
        int status = status(menu);
        RepairerStatePayload state = menu.state();
        int running = running(state);
        int needed = state == null ? 0 : state.needed();
        long cost = state == null ? 0 : state.cost0();
        // The -1 sentinels and the null check force the first fit. Later frames re-fit only when
        // the status or a value quoted in the line changes.
        if (statusText == null || status != shownStatus
                || running != shownRunning || needed != shownNeeded || cost != shownCost) {
            shownStatus = status;
            shownRunning = running;
            shownNeeded = needed;
            shownCost = cost;
            // The width is reduced by 18 because the text starts 14 pixels in and stops 4 short of
            // the right edge.
            statusText = GuiText.fit(font, statusLine(status, running, needed, cost), RepairerLayout.STATUS.w() - 18);
        }

        int x = left + RepairerLayout.STATUS.x(), y = top + RepairerLayout.STATUS.y();
        // An inset panel with a coloured status dot and the status text.
        GuiPaint.inset(g, x, y, RepairerLayout.STATUS.w(), RepairerLayout.STATUS.h());
        GuiPaint.dot(g, x + 4, y + 4, statusColor(status));
        GuiText.draw(g, font, statusText, x + 14, y + 3, GuiPaint.FG);
    }

    private static Component statusLine(int status, int running, int needed, long cost) {
        return switch (status) {
            // Quoted as the number running out of the 8 inputs.
            case RUNNING -> key("status.running", running, 8);
            case NO_ENERGY -> key("status.no_energy", TierCoreItem.grouped(cost));
            case NO_CRYSTALS -> key("status.no_crystals", needed);
            case OUTPUT_FULL -> key("status.output_full");
            default -> key("status.idle");
        };
    }

    private static int statusColor(int status) {
        return switch (status) {
            case RUNNING -> GuiPaint.OK;
            case NO_ENERGY -> GuiPaint.DANGER;
            case NO_CRYSTALS, OUTPUT_FULL -> GuiPaint.WARN;
            default -> GuiPaint.MUTED;
        };
    }

    /** Tooltip for an empty slot: its name and what it accepts, or null for other slots. */
    @Nullable List<Component> emptySlotTooltip(int index) {
        RepairerStatePayload state = menu.state();
        int needed = state == null ? 0 : state.needed();
        if (RepairerSlots.isInput(index)) {
            return List.of(
                    key("slot.input"),
                    muted(key("slot.input.accepts")));
        }
        if (index == 8) {
            return List.of(
                    key("slot.feed"),
                    muted(key("slot.feed.accepts", needed)));
        }
        if (RepairerSlots.isOutput(index)) {
            return List.of(key("slot.output"));
        }
        // Null for any other slot, including the player inventory.
        return null;
    }

    /** Extra tooltip lines for a filled input slot, at the level's game time `tick`. */
    List<Component> inputLines(int line, long tick) {
        var lines = new ArrayList<Component>(2);
        RepairerStatePayload state = menu.state();
        // Before any state arrives the list is empty, not null.
        if (state == null) return lines;

        // A blocked input is reported before its progress.
        if (state.blocked()[line]) {
            lines.add(accent(key("slot.input.blocked")));
        } else if (state.ends()[line] > 0) {
            // Progress 0..1000 shown as a percentage.
            lines.add(muted(key("slot.input.running", menu.progress(line, tick) / 10)));
            lines.add(muted(key("slot.input.locked")));
        } else {
            // Not started yet, so the line quotes the crystals one repair needs.
            lines.add(muted(key("slot.input.waiting", state.needed())));
        }
        return lines;
    }

    /** The energy gauge tooltip: stored amount and capacity, or null before any state arrives. */
    @Nullable List<Component> energyTooltip() {
        RepairerStatePayload state = menu.state();
        if (state == null) return null;
        return List.of(
                key("energy.tooltip",
                        TierCoreItem.grouped(state.energy()),
                        TierCoreItem.grouped(state.capacity())),
                muted(key("energy.tooltip.hint")));
    }
}
