package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.resonator.CoreEcoState;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Chamber integrity bars, the 16px strip under each crystal.
 *
 * <p>The bar is OK-colored above half integrity and WARN-colored at or below half; a cracked
 * crystal gets a full DANGER bar. The numbers come from
 * {@link io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem} and {@link Config}
 * only.</p>
 */
final class IntegrityBars {

	private final ResonatorMenu menu;

	private int left;
	private int top;

	IntegrityBars(final ResonatorMenu menu) {
		this.menu = menu;
	}

	/** Lays out the integrity bars; the host screen passes its current origin. */
	void layout(final int left, final int top) {
		this.left = left;
		this.top = top;
	}

	void render(final GuiGraphics gg) {
		// Read once per frame and shared by all chambers.
		final int max = Config.crystalIntegrity();
		for (int i = 0; i < this.menu.chambers(); i++) {
			final Slot slot = this.menu.getSlot(i);
			final var stack = slot.getItem();
			if (!(stack.getItem() instanceof SignalCrystalItem)) {
				continue;
			}
			final int sx = this.left + slot.x;
			// 18px below the slot origin puts the bar just under the socket.
			final int sy = this.top + slot.y + CoreScreenLayout.INTEGRITY_DY;
			if (SignalCrystalItem.isCracked(stack)) {
				gg.fill(sx, sy, sx + CoreScreenLayout.INTEGRITY_W, sy + CoreScreenLayout.INTEGRITY_H, GuiPaint.DANGER);
			} else {
				final int integrity = SignalCrystalItem.integrity(stack);
				gg.fill(sx, sy, sx + CoreScreenLayout.INTEGRITY_W, sy + CoreScreenLayout.INTEGRITY_H, GuiPaint.alpha(GuiPaint.MUTED, 110));
				// A non-positive max draws a full bar rather than dividing by zero. Example:
				// integrity 30 of 100 gives round(4.8) = 5 px.
				final int filled = max <= 0 ? 16 : Math.round(16f * integrity / max);
				// Doubling avoids integer-division rounding. With max 101, integrity 50 is WARN
				// and 51 is OK.
				gg.fill(sx, sy, sx + filled, sy + CoreScreenLayout.INTEGRITY_H, 2 * integrity > max ? GuiPaint.OK : GuiPaint.WARN);
			}
		}
	}

	/**
	 * Tooltip fragment for the wear state; {@code true} when the cracked branch owns the tooltip,
	 * the screen then adds no body lines.
	 */
	boolean addLines(final List<Component> lines, final ItemStack crystal) {
		if (SignalCrystalItem.isCracked(crystal)) {
			lines.add(ResonatorText.accent(ResonatorText.key("chamber.cracked", Config.recastCrystals())));
			// The eco hint appears only when the menu has an eco slot and the crystal counts as
			// eco fuel.
			if (this.menu.ecoSlot() >= 0 && CoreEcoState.isFuel(crystal)) {
				lines.add(ResonatorText.muted(ResonatorText.key("chamber.cracked.eco")));
			}
			return true;
		}
		// Returning false tells the caller to go on with the dull or charge lines.
		lines.add(ResonatorText.muted(ResonatorText.key("chamber.integrity", SignalCrystalItem.integrity(crystal), Config.crystalIntegrity())));
		return false;
	}
}
