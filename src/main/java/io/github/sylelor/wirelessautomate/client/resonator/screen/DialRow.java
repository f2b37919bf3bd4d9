/*
 * Draws the tuning row and routes its clicks, wheel turns and tooltips, with each control's
 * enabled state taken from the synced state payload on the menu. In manual mode, step buttons and
 * the wheel go through turn. turn adds a fixed delta to the base read from the pending dial,
 * clamps it with Tuning, records it as pending and sends it through the screen actions. The mode
 * buttons send setAuto only when the mode would actually change, and AUTO needs a tuner. layout
 * must run first, because every hit test and center uses the stored origin.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;
import io.github.sylelor.wirelessautomate.resonator.Tuning;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * The tuning row: [«] [‹] [ field ] [›] [»] and [MANUAL][AUTO].
 *
 * <p>The field shows the dial reading; in manual mode it shows the locally pending value. The
 * four step buttons and the wheel change the dial by a fixed delta, clamped before sending.</p>
 *
 * <p>The AUTO tooltip reports the machine tier and the ceiling from the synced state.</p>
 */
final class DialRow {

	/** The four flanking steps, aligned with the {@code DIAL_BUTTONS} geometry. */
	private static final String[] GLYPHS = { "«", "‹", "›", "»" };
	/**
	 * Parallel to GLYPHS and TIPS by index: coarse and fine steps down, then fine and coarse steps
	 * up.
	 */
	private static final double[] DELTAS = { -1.0, -0.05, 0.05, 1.0 };
	private static final String[] TIPS = { "dial.minus_one", "dial.minus_step", "dial.plus_step", "dial.plus_one" };

	private final ResonatorMenu menu;
	private final ResonatorScreenActions actions;

	private int left;
	private int top;

	/**
	 * Holds the locally sent dial value; the field and each step read their base from it, together
	 * with the synced dial and the current time.
	 */
	private final PendingDial pending = new PendingDial();

	DialRow(final ResonatorMenu menu, final ResonatorScreenActions actions) {
		this.menu = menu;
		this.actions = actions;
	}

	/** Lays out the dial row; the host screen passes its current origin. */
	void layout(final int left, final int top) {
		this.left = left;
		this.top = top;
	}

	void render(final GuiGraphics gg, final Font font, final int mouseX, final int mouseY, final float partialTick) {
		final var state = this.menu.state();
		// Manual needs a synced state; with no state, neither manual nor auto counts as selected.
		final boolean manual = state != null && !state.auto();
		final int dy = this.top + CoreScreenLayout.DIAL.y();
		for (int i = 0; i < GLYPHS.length; i++) {
			final int x = this.left + CoreScreenLayout.DIAL_BUTTONS[i];
			// The step buttons are drawn disabled whenever the row is not in manual mode,
			// including before any state arrives.
			button(gg, font, x, dy, CoreScreenLayout.BUTTON, Component.literal(GLYPHS[i]), false, !manual,
			        hovered(x, dy, CoreScreenLayout.BUTTON, mouseX, mouseY));
		}
		final int fx = this.left + CoreScreenLayout.FIELD_X;
		final int fieldW = CoreScreenLayout.FIELD_W;
		GuiPaint.inset(gg, fx, dy, fieldW, 14);
		if (state != null) {
			// Auto mode shows the synced dial, greyed; manual mode shows the pending base, so a
			// just-sent value appears before the server echoes it.
			final double shown = state.auto() ? state.dial() : this.pending.base(state.dial(), Util.getMillis());
			centered(gg, font, ResonatorText.mhz(shown), fx, dy + 3, fieldW, state.auto() ? GuiPaint.MUTED : GuiPaint.FG);
		}
		final int my = this.top + CoreScreenLayout.MODE.y();
		final int manualX = this.left + CoreScreenLayout.MODE.x();
		final int autoX = this.left + CoreScreenLayout.AUTO_X;
		final boolean auto = state != null && state.auto();
		final boolean tuner = state != null && state.tuner();
		// MANUAL is highlighted in manual mode and disabled only while no state is synced.
		button(gg, font, manualX, my, CoreScreenLayout.MANUAL_W, ResonatorText.key("mode.manual"), manual, state == null,
		        hovered(manualX, my, CoreScreenLayout.MANUAL_W, mouseX, mouseY));
		// AUTO is highlighted in auto mode and disabled without a tuner, which includes the
		// no-state case because tuner is then false.
		button(gg, font, autoX, my, CoreScreenLayout.AUTO_W, ResonatorText.key("mode.auto"), auto, !tuner,
		        hovered(autoX, my, CoreScreenLayout.AUTO_W, mouseX, mouseY));
	}

	/** Hover tooltips for the dial row; {@code null} off a control. */
	@Nullable
	List<Component> tooltip(final int mouseX, final int mouseY) {
		final int dy = this.top + CoreScreenLayout.DIAL.y();
		for (int i = 0; i < GLYPHS.length; i++) {
			if (hovered(this.left + CoreScreenLayout.DIAL_BUTTONS[i], dy, CoreScreenLayout.BUTTON, mouseX, mouseY)) {
				// TIPS is indexed like GLYPHS, so each step button gets its own key.
				return List.of(ResonatorText.key(TIPS[i]));
			}
		}
		if (hovered(this.left + CoreScreenLayout.FIELD_X, dy, CoreScreenLayout.FIELD_W, mouseX, mouseY)) {
			return ResonatorText.tip(ResonatorText.key("dial.tooltip"), ResonatorText.key("dial.tooltip.wheel"));
		}
		final int my = this.top + CoreScreenLayout.MODE.y();
		if (hovered(this.left + CoreScreenLayout.MODE.x(), my, CoreScreenLayout.MANUAL_W, mouseX, mouseY)) {
			return ResonatorText.tip(ResonatorText.key("mode.manual"), ResonatorText.key("mode.manual.tooltip"));
		}
		if (hovered(this.left + CoreScreenLayout.AUTO_X, my, CoreScreenLayout.AUTO_W, mouseX, mouseY)) {
			final var state = this.menu.state();
			final var label = ResonatorText.key("mode.auto");
			if (state == null) {
				return ResonatorText.tip(label, ResonatorText.key("mode.auto.tooltip"));
			}
			if (!state.tuner()) {
				return ResonatorText.warning(label, ResonatorText.key("mode.auto.missing"));
			}
			// The ceiling is synced in permille and shown as a rounded percent, so 875 shows as
			// 88.
			return ResonatorText.tip(label, ResonatorText.key("mode.auto.tooltip"),
			        ResonatorText.key("mode.auto.ceiling", Component.translatable(this.menu.tier().translationKey()),
			                Math.round(state.ceilingPermille() / 10.0)));
		}
		return null;
	}

	/** Step buttons and the mode selector; sounds the click on tap. */
	boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
		// Only the primary button is handled; other buttons fall through to the host screen.
		if (button != 0) {
			return false;
		}
		final var state = this.menu.state();
		final int dy = this.top + CoreScreenLayout.DIAL.y();
		for (int i = 0; i < GLYPHS.length; i++) {
			if (hovered(this.left + CoreScreenLayout.DIAL_BUTTONS[i], dy, CoreScreenLayout.BUTTON, mouseX, mouseY)) {
				// Outside manual mode the step buttons stay silent but still return true, which
				// consumes the click.
				if (state != null && !state.auto()) {
					click();
					this.turn(state, DELTAS[i]);
				}
				return true;
			}
		}
		final int my = this.top + CoreScreenLayout.MODE.y();
		if (hovered(this.left + CoreScreenLayout.MODE.x(), my, CoreScreenLayout.MANUAL_W, mouseX, mouseY)) {
			// MANUAL sends only when switching out of auto, so a click in manual mode plays no
			// sound and sends nothing.
			if (state != null && state.auto()) {
				click();
				this.actions.setAuto(false);
			}
			return true;
		}
		if (hovered(this.left + CoreScreenLayout.AUTO_X, my, CoreScreenLayout.AUTO_W, mouseX, mouseY)) {
			// Without a state or tuner, AUTO swallows the click and does nothing.
			if (state == null || !state.tuner()) {
				return true;
			}
			if (!state.auto()) {
				click();
				this.actions.setAuto(true);
			}
			return true;
		}
		return false;
	}

	/** The wheel over the field steps the dial by 0.05, relative to the pending base. */
	boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollY) {
		final int fx = this.left + CoreScreenLayout.FIELD_X;
		final int fieldW = CoreScreenLayout.FIELD_W;
		if (!hovered(fx, this.top + CoreScreenLayout.DIAL.y(), fieldW, mouseX, mouseY)) {
			return false;
		}
		final var state = this.menu.state();
		// Math.signum turns any wheel amount into one 0.05 step; a zero delta is ignored, but the
		// event is still consumed over the field.
		if (state != null && !state.auto() && scrollY != 0) {
			this.turn(state, Math.signum(scrollY) * 0.05);
		}
		return true;
	}

	private void turn(final ResonatorStatePayload state, final double delta) {
		final long now = Util.getMillis();
		// The step starts from the pending base rather than the last synced dial, and the result
		// is clamped before it is recorded or sent.
		final double next = Tuning.clampDial(this.pending.base(state.dial(), now) + delta);
		// Recording the value before sending lets the next base call, and the drawn field, start
		// from it.
		this.pending.sent(next, now);
		this.actions.setDial(next);
	}

	/** Center of a step button. */
	int[] buttonCenter(final int index) {
		// Adds 7 to reach the middle of a 14px button; every control in the row is 14px tall.
		return new int[] { this.left + CoreScreenLayout.DIAL_BUTTONS[index] + 7, this.top + CoreScreenLayout.DIAL.y() + 7 };
	}

	/** Center of the dial field. */
	int[] fieldCenter() {
		return new int[] { this.left + CoreScreenLayout.FIELD_X + CoreScreenLayout.FIELD_W / 2, this.top + CoreScreenLayout.DIAL.y() + 7 };
	}

	/** MANUAL button center. */
	int[] manualCenter() {
		// Uses a fixed 32px offset from the MANUAL button's left edge rather than half of its
		// width constant.
		return new int[] { this.left + CoreScreenLayout.MODE.x() + 32, this.top + CoreScreenLayout.MODE.y() + 7 };
	}

	/** AUTO button center. */
	int[] autoCenter() {
		return new int[] { this.left + CoreScreenLayout.AUTO_X + CoreScreenLayout.AUTO_W / 2, this.top + CoreScreenLayout.MODE.y() + 7 };
	}

	private static boolean hovered(final int x, final int y, final int w, final double mouseX, final double mouseY) {
		// Fixed 14px height, matching every box drawn in the row; the right and bottom edges are
		// exclusive.
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 14;
	}

	private static void click() {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
	}

	private static void button(final GuiGraphics gg, final Font font, final int x, final int y, final int w,
	        final Component text, final boolean active, final boolean disabled, final boolean hovered) {
		final int fg;
		// The highlighted style wins over disabled, and only the plain style reacts to hover.
		if (active) {
			GuiPaint.box(gg, x, y, w, 14, GuiPaint.SELECTED, GuiPaint.SELECTED);
			fg = GuiPaint.SELECTED_TEXT;
		} else if (disabled) {
			GuiPaint.box(gg, x, y, w, 14, GuiPaint.PANEL, GuiPaint.DISABLED);
			fg = GuiPaint.DISABLED;
		} else {
			GuiPaint.box(gg, x, y, w, 14, GuiPaint.BUTTON, hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
			fg = GuiPaint.FG;
		}
		centered(gg, font, text, x + 1, y + 3, w - 2, fg);
	}

	private static void centered(final GuiGraphics gg, final Font font, final Component text, final int x, final int y, final int w, final int color) {
		final int tw = font.width(text);
		if (tw <= w) {
			// When the text fits, it is centered with any odd pixel going to the right: width 60
			// and text 25 start at offset (60 - 25 + 1) / 2 = 18. Wider text goes to GuiText.draw,
			// which is limited to the field width.
			GuiPaint.text(gg, font, text, x + (w - tw + 1) / 2, y, color);
		} else {
			GuiText.draw(gg, font, text, x, y, w, color);
		}
	}
}
