/*
 * Draws the two text lines beside the catalyst slot of the resonator screen and builds that slot's
 * tooltip. layout sets the screen origin before render uses it. Both render and tooltip read the
 * stack in the menu's redstone slot. They compare it with what the menu's current tier accepts,
 * and an empty slot falls back to the tier's expected item.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CatalystRule;
import io.github.sylelor.wirelessautomate.resonator.CoreCatalyst;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

final class CatalystText {
    private final ResonatorMenu menu;
    private int left;
    private int top;

    CatalystText(ResonatorMenu menu) {
        this.menu = menu;
    }

    void layout(int x, int y) {
        this.left = x;
        this.top = y;
    }

    void render(GuiGraphics g, Font font) {
        // Text starts 4 px right of the slot and runs to the right edge of the crystals label.
        // With the layout values that is x 212 to 342, so 130 px wide.
        int textX = left + CoreScreenLayout.REDSTONE_SLOT.x() + CoreScreenLayout.REDSTONE_SLOT.w() + 4;
        int textW = CoreScreenLayout.CRYSTALS_LABEL.x() + CoreScreenLayout.CRYSTALS_LABEL.w()
                - (CoreScreenLayout.REDSTONE_SLOT.x() + CoreScreenLayout.REDSTONE_SLOT.w() + 4);
        int textY = top + CoreScreenLayout.REDSTONE_SLOT.y();

        ItemStack held = held();
        // A stack is old when it is non-empty and the current tier does not accept it, so an empty
        // slot is never old.
        boolean old = old(held);
        // Rejected redstone gets its own label. Otherwise the label names the held item, or the
        // expected item when the slot is empty.
        Component label = old && held.is(Items.REDSTONE)
                ? ResonatorText.key("catalyst.old_redstone") : name(held.isEmpty() ? expected() : held.getItem());
        GuiText.draw(g, font, label, textX, textY, textW, GuiPaint.MUTED);

        GuiText.draw(g, font, ResonatorText.key(old ? "catalyst.old" : "redstone.hint"),
                textX, textY + 10, textW, old ? GuiPaint.WARN : GuiPaint.MUTED);
    }

    @Nullable
    List<Component> tooltip() {
        ResonatorStatePayload state = menu.state();
        // No tooltip is shown until the menu has a state payload, because the recharge time comes
        // from it.
        if (state == null) {
            return null;
        }
        ItemStack held = held();
        List<Component> lines = new ArrayList<>();
        lines.add((held.isEmpty() ? expected() : held.getItem()).getDescription());
        lines.add(ResonatorText.muted(ResonatorText.key("redstone.tooltip.time", seconds(state.rechargeTicks()))));
        if (old(held)) {
            lines.add(ResonatorText.accent(ResonatorText.key("catalyst.old.tooltip", accepted())));
        } else {
            lines.add(ResonatorText.muted(ResonatorText.key("catalyst.accepts", accepted())));
        }
        return lines;
    }

    private ItemStack held() {
        return menu.getSlot(menu.redstoneSlot()).getItem();
    }

    private boolean old(ItemStack held) {
        return !held.isEmpty() && !CoreCatalyst.accepts(menu.tier(), held);
    }

    private static Component name(Item item) {
        return item == Items.REDSTONE ? ResonatorText.key("redstone") : item.getDescription();
    }

    private Item expected() {
        RouterTier tier = menu.tier();
        // Tiers whose ordinal needs a charged catalyst expect that tier's charged dust. Among the
        // rest, ordinals 0 and 1 expect redstone and higher ones resonance dust.
        if (CatalystRule.needsCharged(tier.ordinal())) {
            return ModItems.CHARGED_DUSTS.get(tier).get();
        }
        return tier.ordinal() < 2 ? Items.REDSTONE : ModItems.RESONANCE_DUST.get();
    }

    private Component accepted() {
        // The two lowest tiers list both redstone and resonance dust. Higher tiers list only the
        // expected item.
        if (menu.tier().ordinal() < 2) {
            return ResonatorText.key("catalyst.either",
                    Items.REDSTONE.getDescription(), ModItems.RESONANCE_DUST.get().getDescription());
        }
        return expected().getDescription();
    }

    /**
     * Converts at 20 ticks per second. Whole values print without decimals (40 gives "2"), and the
     * rest print one decimal in the root locale (30 gives "1.5").
     */
    static String seconds(int ticks) {
        return ticks % 20 == 0 ? Integer.toString(ticks / 20)
                : String.format(Locale.ROOT, "%.1f", ticks / 20.0);
    }
}
