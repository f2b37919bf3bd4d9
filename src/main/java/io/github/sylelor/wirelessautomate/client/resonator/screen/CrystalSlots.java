/*
 * Draws the resonator screen's chamber strip and answers its hover tooltips, reading slots, the
 * synced state payload and the catalyst stack from the shared menu. The host screen calls layout
 * with its origin before render, renderBar and tooltip, which all offset menu slot coordinates by
 * that origin. layout also forwards the origin to the integrity bars and catalyst text this class
 * owns. Chamber tooltips branch on wear: a cracked crystal stops after its integrity lines, a dull
 * one reports whether its recharge round is reached, and a charged one shows charge plus a
 * yield-weighted share of generation.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;
import io.github.sylelor.wirelessautomate.resonator.CrystalCharge;
import io.github.sylelor.wirelessautomate.resonator.RechargeRank;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The chamber strip of the resonator screen: slot sockets, recharge bars and chamber tooltips.
 *
 * <p>Hover shows integrity, charge, and the per-tick share as a ×multiplier and its FE/t figure.</p>
 */
final class CrystalSlots {

	/** Width of the recharge bar under a chamber. */
	private static final int BAR_W = 13;

	private final ResonatorMenu menu;
	private final IntegrityBars integrity;

	private final CatalystText catalyst;

	/**
	 * Screen origin from the last layout call; every socket, hit box and center below adds it to
	 * the menu slot's own x and y.
	 */
	private int left;
	private int top;

	CrystalSlots(final ResonatorMenu menu) {
		this.menu = menu;
		this.integrity = new IntegrityBars(menu);
		this.catalyst = new CatalystText(menu);
	}

	/** Lays out the chamber panel; the host screen passes its current origin. */
	void layout(final int left, final int top) {
		this.left = left;
		this.top = top;
		this.integrity.layout(left, top);
		this.catalyst.layout(left, top);
	}

	void render(final GuiGraphics gg, final Font font, final int mouseX, final int mouseY, final float partialTick) {
		final int chambers = this.menu.chambers();
		// Singular key for exactly one chamber; otherwise the count is passed into the plural key,
		// including zero.
		final var header = chambers == 1
		        ? ResonatorText.key("crystals.one")
		        : ResonatorText.key("crystals.many", chambers);
		GuiText.draw(gg, font, header, this.left + CoreScreenLayout.CRYSTALS_LABEL.x(),
		        this.top + CoreScreenLayout.CRYSTALS_LABEL.y(), CoreScreenLayout.CRYSTALS_LABEL.w(), GuiPaint.MUTED);
		// Runs over indices 0 through chambers inclusive, one past the chamber count, so the slot
		// at index chambers gets a socket too. An empty socket gets a dashed 10px square inset 4px
		// from its corner.
		for (int i = 0; i <= chambers; i++) {
			final var slot = this.menu.getSlot(i);
			final int sx = this.left + slot.x - 1;
			final int sy = this.top + slot.y - 1;
			GuiPaint.slot(gg, sx, sy);
			if (!slot.hasItem()) {
				dashed(gg, sx + 4, sy + 4, 10, GuiPaint.alpha(GuiPaint.LINE, 160));
			}
		}
		this.integrity.render(gg);
		this.catalyst.render(gg, font);
	}

	/** The 13px recharge bar under a charging chamber. */
	void renderBar(final GuiGraphics gg, final Slot slot) {
		final ResonatorStatePayload state = this.menu.state();
		// Returns early without a synced state, for a slot from any container other than slot 0's,
		// or for a chamber outside the current recharge round.
		if (state == null || slot.container != this.menu.getSlot(0).container
		        || !this.recharging(slot.index)) {
			return;
		}
		final int x = slot.x + 2;
		final int y = slot.y + 13;
		// Progress scaled to the 13px width and capped there. For example, recharge 30 of 60 ticks
		// gives round(6.5) = 7 lit pixels, and zero or negative rechargeTicks gives an empty bar.
		final int filled = state.rechargeTicks() <= 0 ? 0
		        : Math.min(BAR_W, Math.round((float) BAR_W * state.recharge() / state.rechargeTicks()));
		final var pose = gg.pose();
		pose.pushPose();
		// Pushes the bar forward in depth so it draws over the item in the slot; the push/pop pair
		// keeps the shift from reaching later drawing.
		pose.translate(0, 0, 300);
		gg.fill(x, y, x + BAR_W, y + 2, GuiPaint.RING);
		gg.fill(x, y, x + filled, y + 1, GuiPaint.BRASS);
		pose.popPose();
	}

	/**
	 * Hover tooltips for the chamber slots; {@code null} off a slot. The catalyst slot is answered
	 * by {@link #catalyst}.
	 */
	@Nullable
	List<Component> tooltip(final int mouseX, final int mouseY) {
		// No tooltip while the cursor carries a stack.
		if (!this.menu.getCarried().isEmpty()) {
			return null;
		}
		for (int i = 0; i <= this.menu.chambers(); i++) {
			final var slot = this.menu.getSlot(i);
			final int sx = this.left + slot.x - 1;
			final int sy = this.top + slot.y - 1;
			// The 18px hit box matches the socket drawn one pixel up and left of the slot
			// position.
			if (mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18) {
				// The index equal to redstoneSlot belongs to the catalyst, whose tooltip comes
				// from the catalyst text rather than the chamber lines.
				return i == this.menu.redstoneSlot() ? this.catalyst.tooltip() : this.chamberTip(i, slot.getItem());
			}
		}
		return null;
	}

	@Nullable
	private List<Component> chamberTip(final int index, final ItemStack crystal) {
		if (crystal.isEmpty()) {
			return ResonatorText.tip(ResonatorText.key("chamber.empty"), ResonatorText.key("chamber.accepts"));
		}
		final var state = this.menu.state();
		// Without a synced state, or for a non-crystal item, the chamber shows no tooltip.
		if (state == null || !(crystal.getItem() instanceof SignalCrystalItem signal)) {
			return null;
		}
		final List<Component> lines = new ArrayList<>();
		lines.add(crystal.getHoverName());
		// A cracked crystal gets only its name and the cracked lines; any other crystal gets its
		// integrity line and continues.
		if (this.integrity.addLines(lines, crystal)) {
			return lines;
		}
		if (SignalCrystalItem.isDull(crystal)) {
			if (!this.recharging(index)) {
				// Dull, but outside the round the current catalyst count recharges.
				lines.add(ResonatorText.muted(ResonatorText.key("chamber.waiting")));
			} else {
				final int percent = state.rechargeTicks() <= 0 ? 0
				        : (int) Math.min(100L, (long) state.recharge() * 100 / state.rechargeTicks());
				lines.add(ResonatorText.muted(ResonatorText.key("chamber.recharging", percent)));
				final boolean fedCatalyst = this.menu.getSlot(this.menu.redstoneSlot()).hasItem();
				lines.add(fedCatalyst ? ResonatorText.muted(ResonatorText.key("chamber.with_redstone"))
				        : ResonatorText.accent(ResonatorText.key("chamber.no_redstone")));
			}
			return lines;
		}
		// Reached only by crystals that are neither cracked nor dull, so they show charge and
		// their yield share.
		lines.add(ResonatorText.muted(ResonatorText.key("chamber.charge", CrystalCharge.percent(SignalCrystalItem.charge(crystal)))));
		final int quarters = signal.yieldQuarters(this.menu.tier());
		lines.add(ResonatorText.muted(ResonatorText.key("chamber.yield", multiplier(quarters),
		        ResonatorText.fe(this.share(state.generation(), quarters)))));
		return lines;
	}

	/** Whether the chamber sits within the round the current catalyst count recharges. */
	private boolean recharging(final int index) {
		// An empty catalyst slot has count 0, which is raised to 1, so one round is always paid.
		final int paid = Math.max(1, this.menu.getSlot(this.menu.redstoneSlot()).getItem().getCount());
		int rank = 0;
		// rank counts the rechargeable chambers before index. A chamber that is not itself
		// rechargeable never matches and ends as false.
		for (int i = 0; i < this.menu.chambers(); i++) {
			if (SignalCrystalItem.isRechargeable(this.menu.getSlot(i).getItem())) {
				if (i == index) {
					return RechargeRank.includes(rank, paid);
				}
				rank++;
			}
		}
		return false;
	}

	/** This chamber's FE/t slice of the generation, weighted by yield among active crystals. */
	private long share(final long generation, final int quarters) {
		// Sums yield quarters over every crystal that is neither dull nor cracked. With generation
		// 300, this crystal at 4 quarters and a sum of 12, the share is round(300 * 4 / 12) = 100
		// FE/t; a zero sum gives 0.
		int sum = 0;
		for (int i = 0; i < this.menu.chambers(); i++) {
			final var stack = this.menu.getSlot(i).getItem();
			if (stack.getItem() instanceof SignalCrystalItem s && !SignalCrystalItem.isDull(stack)
			        && !SignalCrystalItem.isCracked(stack)) {
				sum += s.yieldQuarters(this.menu.tier());
			}
		}
		return sum <= 0 ? 0 : Math.round((double) generation * quarters / sum);
	}

	private static String multiplier(final int quarters) {
		// Quarters become a multiplier: 8 gives "2", 6 gives "1.5", 5 gives "1.25".
		return quarters % 4 == 0 ? Integer.toString(quarters / 4) : Double.toString(quarters / 4.0);
	}

	/** A dashed square outline, drawn in empty sockets. */
	static void dashed(final GuiGraphics gg, final int x, final int y, final int size, final int color) {
		// Steps by 2 so the edges alternate lit and dark pixels. The top and right edges light
		// even offsets, and the bottom and left edges light odd ones. For size 10, the top row
		// lights x+0, 2, 4, 6 and 8, and the bottom row lights x+1 through x+9.
		for (int i = 0; i < size; i += 2) {
			gg.fill(x + i, y, x + i + 1, y + 1, color);
			gg.fill(x + i + 1, y + size - 1, x + i + 2, y + size, color);
			gg.fill(x, y + i + 1, x + 1, y + i + 2, color);
			gg.fill(x + size - 1, y + i, x + size, y + i + 1, color);
		}
	}

	/** Screen-space center of a slot. */
	int[] slotCenter(final int index) {
		final var slot = this.menu.getSlot(index);
		// Adds 8 to reach the middle of the 16px item area at the slot position.
		return new int[] { this.left + slot.x + 8, this.top + slot.y + 8 };
	}
}
