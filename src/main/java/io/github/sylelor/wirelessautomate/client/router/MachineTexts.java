/*
 * Builds the text and colours for machine and group entries in the router range screen, used by
 * MachineRow for row names and tooltips. All keys share the "gui.wirelessautomate.router." prefix
 * added by tr. Names fall back from custom label to group name to block name, numbered by position
 * within the group.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.menu.RangeView;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class MachineTexts {
    private MachineTexts() {}

    static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.router." + key, args);
    }

    public static Component groupName(RangeView.GroupView group) {
        if (!group.name().isEmpty()) return Component.literal(group.name());
        return RouterBlock.machineName(BuiltInRegistries.BLOCK.get(group.block()));
    }

    /**
     * Gives the 1-based ordinal among machines of the same group over indexes 0..index, e.g.
     * groups [0,1,0,0] at index 3 give 3. Returns 0 for an unknown index; each call is linear in
     * index.
     */
    public static int number(RangeView view, int index) {
        RangeView.MachineView machine = view.machine(index);
        if (machine == null) return 0;
        int n = 0;
        for (int i = 0; i <= index; i++) {
            if (view.machines().get(i).group() == machine.group()) n++;
        }
        return n;
    }

    public static Component machineName(RangeView view, int index) {
        RangeView.MachineView machine = view.machine(index);
        if (machine != null && !machine.label().isEmpty()) return Component.literal(machine.label());
        return blockName(view, index);
    }

    /**
     * A missing machine or group shows "?" but keeps the ordinal.
     */
    public static Component blockName(RangeView view, int index) {
        RangeView.MachineView machine = view.machine(index);
        RangeView.GroupView group = machine == null ? null : view.group(machine.group());
        Component name = group == null ? Component.literal("?") : groupName(group);
        return tr("range.machine.name", name, number(view, index));
    }

    /**
     * Exactly 1 uses the singular key; any other count goes into the plural key.
     */
    public static Component distance(RangeView.MachineView machine) {
        return machine.distance() == 1 ? tr("range.distance.one") : tr("range.distance", machine.distance());
    }

    public static Component exceptions(RangeView.GroupView group) {
        return group.exceptions() == 1 ? tr("range.group.exceptions.one") : tr("range.group.exceptions", group.exceptions());
    }

    public static int stateColor(RangeView.MachineState state) {
        return switch (state) {
            case LOADED -> GuiPaint.OK;
            case UNLOADED -> GuiPaint.WARN;
            case MISSING -> GuiPaint.DANGER;
            case REPLACED -> GuiPaint.BRASS;
            case OUT_OF_RANGE, OVER_LIMIT -> GuiPaint.MUTED;
        };
    }

    /**
     * The key comes from the lowercase enum name, matching the pattern MachineRow.suffix uses.
     */
    public static Component stateText(RangeView.MachineState state) {
        return tr("range.machine.state." + state.name().toLowerCase(Locale.ROOT));
    }
}
