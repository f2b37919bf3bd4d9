/*
 * Draws the eco-crystal socket with the synced eco amount and bonus beside it, and answers a
 * tooltip built from config values. Both render and tooltip do nothing when the menu reports a
 * negative eco slot. layout must supply the origin first.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/**
 * The eco-crystal slot: a socket like the chambers, plus the synced eco amount and bonus as text.
 * Drawn only when the menu has an eco slot.
 */
final class EcoBox {

	private static final int TEXT_GAP = 3;

	private final ResonatorMenu menu;

	private int left;
	private int top;

	EcoBox(final ResonatorMenu menu) {
		this.menu = menu;
	}

	/** Lays out the eco box; the host screen passes its current origin. */
	void layout(final int left, final int top) {
		this.left = left;
		this.top = top;
	}

	void render(final GuiGraphics gg, final Font font) {
		// A negative ecoSlot means the menu has no eco slot; slotCenter makes no such check.
		if (this.menu.ecoSlot() < 0) {
			return;
		}
		GuiPaint.box(gg, this.left + CoreScreenLayout.ECO_BOX.x(), this.top + CoreScreenLayout.ECO_BOX.y(),
		        CoreScreenLayout.ECO_BOX.w(), CoreScreenLayout.ECO_BOX.h(), GuiPaint.INSET, GuiPaint.LINE);
		final Slot slot = this.menu.getSlot(this.menu.ecoSlot());
		final int sx = this.left + slot.x - 1;
		final int sy = this.top + slot.y - 1;
		GuiPaint.slot(gg, sx, sy);
		CrystalSlots.dashed(gg, sx + 4, sy + 4, 10, GuiPaint.alpha(GuiPaint.LINE, 160));
		// Text starts past the 18px socket plus the gap and may use the width up to one gap before
		// the box's right edge.
		final int textX = sx + 18 + TEXT_GAP;
		final int textW = this.left + CoreScreenLayout.ECO_BOX.x() + CoreScreenLayout.ECO_BOX.w() - TEXT_GAP - textX;
		final ResonatorStatePayload state = this.menu.state();
		// Before any state syncs, only the bare label is shown. The bonus is synced in permille
		// and rounded to tenths, so 125 becomes 13.
		final Component value = state == null ? ResonatorText.key("eco.label")
		        : ResonatorText.key("eco.value", ResonatorText.fe(state.eco()),
		                ResonatorText.fe(Math.round(state.ecoBonusPermille() / 10.0)));
		GuiText.draw(gg, font, value, textX, sy + 2, textW, GuiPaint.FG);
		GuiText.draw(gg, font, ResonatorText.key("eco.hint"), textX, sy + 11, textW, GuiPaint.MUTED);
	}

	@Nullable
	List<Component> tooltip(final int mouseX, final int mouseY) {
		// No tooltip without an eco slot, while a stack is carried, or outside the whole eco box.
		if (this.menu.ecoSlot() < 0 || !this.menu.getCarried().isEmpty()
		        || !CoreScreenLayout.ECO_BOX.contains(this.left, this.top, mouseX, mouseY)) {
			return null;
		}
		final var bonus = ResonatorText.key("eco.tooltip.bonus",
		        ResonatorText.loss((int) Math.round(Config.ecoBonus() * 1000)));
		final long max = Config.ecoMax();
		// A positive ecoMax adds the cap line; zero or a negative value leaves it out.
		return max > 0
		        ? ResonatorText.tip(ResonatorText.key("eco.tooltip"), ResonatorText.key("eco.tooltip.burn"),
		                bonus, ResonatorText.key("eco.tooltip.max", ResonatorText.fe(max)),
		                ResonatorText.key("eco.tooltip.kept"))
		        : ResonatorText.tip(ResonatorText.key("eco.tooltip"), ResonatorText.key("eco.tooltip.burn"),
		                bonus, ResonatorText.key("eco.tooltip.kept"));
	}

	/** Screen-space center of the eco slot. */
	int[] slotCenter() {
		final var slot = this.menu.getSlot(this.menu.ecoSlot());
		return new int[] { this.left + slot.x + 8, this.top + slot.y + 8 };
	}
}
