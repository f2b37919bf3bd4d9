/*
 * Builds the Base tab of the TV editor form: layout picker, theme dropdown, background kind with
 * the rows that kind needs, scanline and grid toggles, a six-color palette with swatches, and
 * save/remove controls for named themes. Layout edits go through ctx.doc().changeLayout with a
 * label naming what changed. The theme list is the presets followed by the library's saved themes,
 * and the current theme is found by comparing colors, not names. structure gives a value that
 * differs per background kind, matching the switch in build that adds different rows per kind.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The Base tab: the background, the theme and the grid. */
final class TvBasePanel {
	/**
	 * Parallel arrays: ROLES[i] is the role passed to color and withColor, ROLE_KEYS[i] the label
	 * suffix of its row, so both must keep the same length and order.
	 */
	private static final int[] ROLES = {1, 2, 3, 4, 5, 6};
	private static final String[] ROLE_KEYS = {"bg", "card", "text", "muted", "high", "low"};

	private static final int DOT = 10;

	private TvBasePanel() {
	}

	/**
	 * One plus the kind's ordinal, so the value is never 0 and differs for each background kind.
	 */
	static int structure(final TvEditorDoc doc) {
		return 1 + doc.draft().background().kind().ordinal();
	}

	static void build(final TvForm form, final TvPropsCtx ctx) {
		form.hint("base.hint", TvPropsCtx.key("base.hint"));
		TvLayoutPicker.add(form, ctx);

		form.label("base.theme.title", TvPropsCtx.key("base.theme"));
		// current returns null when the colors match no preset or saved theme, and the none label
		// covers that case; choosing an entry replaces the whole theme.
		form.wideDropdown("base.theme", TvBasePanel::themes, TvBasePanel::themeName, () -> current(ctx),
				chosen -> ctx.doc().changeLayout(l -> l.withTheme(chosen), "theme")).none(TvPropsCtx.key("base.custom"));

		form.label("base.bg.title", TvPropsCtx.key("base.background"));
		// The offered kinds come from backgrounds, and choosing goes through chooseBackground,
		// which for TILED does not change the layout itself.
		form.wideDropdown("base.bg.kind", () -> backgrounds(ctx), kind -> TvPropsCtx.key("base.bg." + kind.getSerializedName()),
				() -> ctx.doc().draft().background().kind(), kind -> chooseBackground(ctx, kind));
		final TvBackground background = ctx.doc().draft().background();
		// SOLID edits only top, GRADIENT edits top and bottom, TILED gets the mosaic rows, and
		// THEME adds nothing.
		switch (background.kind()) {
			case SOLID -> TvColorPicker.add(form, ctx, "base.bg.top", TvPropsCtx.key("base.bg.fill"),
					() -> ctx.doc().draft().background().top(), v -> setTop(ctx, v), false, true);
			case GRADIENT -> {
				TvColorPicker.add(form, ctx, "base.bg.top", TvPropsCtx.key("base.bg.top"),
						() -> ctx.doc().draft().background().top(), v -> setTop(ctx, v), false, true);
				TvColorPicker.add(form, ctx, "base.bg.bottom", TvPropsCtx.key("base.bg.bottom"),
						() -> ctx.doc().draft().background().bottom(), v -> setBottom(ctx, v), false, true);
			}
			case TILED -> TvBaseMosaic.build(form, ctx);
			default -> {
			}
		}
		// Added for every kind, not only TILED.
		TvBaseMosaic.usage(form, ctx);
		form.toggle("base.scanlines", TvPropsCtx.key("base.scanlines"),
				() -> ctx.doc().draft().scanlines(), on -> ctx.doc().changeLayout(l -> l.withScanlines(on), "scanlines"));
		form.toggle("base.grid", TvPropsCtx.key("base.grid"),
				() -> ctx.doc().gridVisible(), on -> ctx.doc().setGrid(on));

		form.skip(2);
		form.label("base.palette.title", TvPropsCtx.key("base.palette"));
		for (int i = 0; i < ROLES.length; i++) {
			final int role = ROLES[i];
			final int y = form.inline("base.color" + role, TvPropsCtx.key("base.role." + ROLE_KEYS[i]));
			// Hex field for one theme color; only a complete, non-zero value is applied.
			form.add(new TvTextField(form.font, "base.color" + role, 56, y, 50, 9,
					text -> text.matches("#?[0-9a-fA-F]*"), Component.literal("#RRGGBB"),
					() -> TvColor.hex(ctx.theme().color(role)), text -> {
						final Integer parsed = TvColor.fromHex(text);
						if (parsed != null && parsed != 0)
							ctx.doc().changeLayout(l -> l.withTheme(l.theme().withColor(role, parsed)), "theme.color." + role);
					}));
			// Sits at x 110, just right of the hex field that spans 56 to 106.
			form.add(new Dot(y + 1, role, ctx));
			form.endRow(11);
		}

		form.text("base.theme_name", TvPropsCtx.key("base.theme_name"), 24, null,
				TvPropsCtx.key("base.theme_name.hint"), () -> ctx.doc().themeName(), name -> ctx.doc().setThemeName(name));
		// saveTheme ignores a name that is blank after stripping.
		form.add(new TvControls.Button(form.font, "base.theme.save", 0, form.y(), 120,
				TvPropsCtx.key("base.save_theme"), () -> saveTheme(ctx)));
		form.endRow(11);
		// Only enabled on a saved theme of your own.
		form.add(new RemoveTheme(form.font, form.y(), ctx));
		form.endRow(11);
	}

	private static List<TvTheme> themes() {
		// A fresh list, so appending the saved themes leaves PRESETS untouched.
		final List<TvTheme> all = new ArrayList<>(TvTheme.PRESETS);
		all.addAll(TvLibraryClient.themes());
		return all;
	}

	@Nullable
	private static TvTheme current(final TvPropsCtx ctx) {
		// The first color match wins, so a preset is picked over a saved theme with the same
		// colors.
		for (final TvTheme theme : themes())
			if (theme.sameColors(ctx.theme()))
				return theme;
		return null;
	}

	private static Component themeName(final TvTheme theme) {
		// Presets get a translated name; saved themes show their stored name as typed.
		return TvTheme.PRESETS.contains(theme) ? TvEditorText.readyName(theme.name()) : Component.literal(theme.name());
	}

	private static List<TvBackground.Kind> backgrounds(final TvPropsCtx ctx) {
		// TILED is last in KINDS, so the sublist drops only it: with four kinds, subList(0, 3)
		// leaves THEME, SOLID and GRADIENT.
		return TvBaseMosaic.available(ctx.doc().draft()) ? KINDS : KINDS.subList(0, KINDS.size() - 1);
	}

	/**
	 * Order matters: backgrounds relies on TILED being the last entry.
	 */
	private static final List<TvBackground.Kind> KINDS = List.of(
			TvBackground.Kind.THEME, TvBackground.Kind.SOLID, TvBackground.Kind.GRADIENT, TvBackground.Kind.TILED);

	/** Tiled starts the mosaic painter; the other kinds replace the background right away. */
	private static void chooseBackground(final TvPropsCtx ctx, final TvBackground.Kind kind) {
		if (kind == TvBackground.Kind.TILED) {
			TvBaseMosaic.start(ctx);
			return;
		}
		// The TILED case cannot be reached after the early return, but an enum switch expression
		// must cover every constant.
		final TvBackground next = switch (kind) {
			case SOLID -> new TvBackground(kind, TvColor.theme(2), 0);
			case GRADIENT -> new TvBackground(kind, TvColor.theme(1), TvColor.theme(2));
			case TILED, THEME -> TvBackground.DEFAULT;
		};
		ctx.doc().changeLayout(l -> l.withBackground(next), "background");
	}

	private static void setTop(final TvPropsCtx ctx, final int value) {
		// Kind and bottom are read from the layout handed to the change, not from an earlier copy.
		ctx.doc().changeLayout(l -> l.withBackground(new TvBackground(l.background().kind(), value, l.background().bottom())), "background.top");
	}

	private static void setBottom(final TvPropsCtx ctx, final int value) {
		ctx.doc().changeLayout(l -> l.withBackground(new TvBackground(l.background().kind(), l.background().top(), value)), "background.bottom");
	}

	private static void saveTheme(final TvPropsCtx ctx) {
		final String name = ctx.doc().themeName().strip();
		if (name.isEmpty())
			return;
		final TvTheme now = ctx.theme();
		// Copies the six current colors under the stripped name.
		ctx.actions().saveTheme(new TvTheme(name, now.bg(), now.card(), now.text(), now.muted(), now.high(), now.low()));
	}

	@Nullable
	private static String mineNamed(final TvPropsCtx ctx) {
		// Searches saved themes only, never presets, so RemoveTheme is enabled just for a library
		// theme.
		for (final TvTheme theme : TvLibraryClient.themes())
			if (theme.sameColors(ctx.theme()))
				return theme.name();
		return null;
	}

	/** A swatch of one theme color. */
	private static final class Dot extends TvControl {
		private final int role;
		private final TvPropsCtx ctx;
		private int shown;

		Dot(final int y, final int role, final TvPropsCtx ctx) {
			super("base.dot" + role, 110, y, DOT, DOT);
			this.role = role;
			this.ctx = ctx;
			refresh();
		}

		@Override
		void refresh() {
			// Forces full alpha, so a color stored without an alpha byte still draws opaque.
			shown = ctx.theme().color(role) | 0xFF000000;
		}

		@Override
		void render(final GuiGraphics g, final int mouseX, final int mouseY) {
			g.fill(ax + 1, ay + 1, ax + w - 1, ay + h - 1, shown);
			// A 1 px frame around the fill, corners left open.
			g.fill(ax + 1, ay, ax + w - 1, ay + 1, GuiPaint.BUTTON_BORDER);
			g.fill(ax + 1, ay + h - 1, ax + w - 1, ay + h, GuiPaint.BUTTON_BORDER);
			g.fill(ax, ay + 1, ax + 1, ay + h - 1, GuiPaint.BUTTON_BORDER);
			g.fill(ax + w - 1, ay + 1, ax + w, ay + h - 1, GuiPaint.BUTTON_BORDER);
		}
	}

	/** Removes the saved theme matching the current colors; a second click confirms. */
	private static final class RemoveTheme extends TvControl {
		private final Font font;
		private final TvPropsCtx ctx;
		private final TvEditorPaint.Label normal;
		private final TvEditorPaint.Label confirm;
		private final ArmedClick armed = new ArmedClick();
		/**
		 * Whether a saved theme matches the current colors; recomputed on each refresh.
		 */
		private boolean on;

		RemoveTheme(final Font font, final int y, final TvPropsCtx ctx) {
			super("base.theme.remove", 0, y, 120, 11);
			this.font = font;
			this.ctx = ctx;
			normal = TvEditorPaint.label(font, TvPropsCtx.key("base.remove_theme"), w - 4);
			confirm = TvEditorPaint.label(font, TvPropsCtx.key("base.remove_theme.armed"), w - 4);
			refresh();
		}

		@Override
		void refresh() {
			// Disarming when nothing matches keeps a pending confirmation from carrying over to a
			// later match.
			on = mineNamed(ctx) != null;
			if (!on)
				armed.disarm();
		}

		@Override
		void render(final GuiGraphics g, final int mouseX, final int mouseY) {
			// While armed, the label switches to the confirm text.
			final boolean confirming = on && armed.armed(System.currentTimeMillis());
			TvEditorPaint.button(g, font, ax, ay, w, h,
					confirming ? confirm : normal, contains(mouseX, mouseY), on);
		}

		@Override
		boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
			if (!contains(mouseX, mouseY))
				return false;
			// The name is looked up again at click time, so it reflects the colors now rather than
			// at the last refresh.
			final String name = mineNamed(ctx);
			if (on && name != null && armed.click(System.currentTimeMillis()))
				ctx.actions().removeTheme(name);
			// Any click inside is consumed, even when the button is disabled.
			return true;
		}
	}
}
