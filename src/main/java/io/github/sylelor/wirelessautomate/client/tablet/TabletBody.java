package io.github.sylelor.wirelessautomate.client.tablet;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Per-tab body dispatch: routes mouse, tooltip and render callbacks to the
 * active {@link TabletScreen.Tab}'s handler. Pure routing — the delegates own
 * all the logic. The list tab is the {@link TabletList} itself; map, networks
 * and flows have their own tab handlers. Tabs that don't handle a callback get
 * a neutral result ({@code false} for the consume-or-not ones).
 */
final class TabletBody {
	private final TabletList list;
	private final MapTab map;
	private final FlowsTab flows;
	private final NetworksTab networks;

	TabletBody(TabletList list, MapTab map, FlowsTab flows, NetworksTab networks) {
		this.list = list;
		this.map = map;
		this.flows = flows;
		this.networks = networks;
	}

	/** The client font handle for the networks tab's text measurement. */
	private static Font font() {
		// Shared with the list so that every tab measures text with one font.
		return TabletList.font();
	}

	/** Whether the active tab's body consumed a click. */
	boolean mouseClicked(TabletScreen.Tab tab, double mouseX, double mouseY) {
		return switch (tab) {
			// The list tab never consumes a click through this path.
			case LIST -> false;
			case MAP -> map.mouseClicked(mouseX, mouseY);
			case NETWORKS -> networks.mouseClicked(font(), mouseX, mouseY);
			case FLOWS -> flows.mouseClicked(mouseX, mouseY);
		};
	}

	/** Whether the active tab's body consumed a drag. */
	boolean mouseDragged(TabletScreen.Tab tab, double mouseX, double mouseY, double dragX, double dragY) {
		// Only the map tab handles drags and releases.
		return tab == TabletScreen.Tab.MAP && map.mouseDragged(mouseX, mouseY, dragX, dragY);
	}

	/** Whether the active tab's body consumed the release. */
	boolean mouseReleased(TabletScreen.Tab tab, double mouseX, double mouseY) {
		return tab == TabletScreen.Tab.MAP && map.mouseReleased(mouseX, mouseY);
	}

	/** Forwards the wheel to the active tab's body; {@code step} is the
	 * list-scroll direction the networks and flows tabs want. */
	void mouseScrolled(TabletScreen.Tab tab, double mouseX, double mouseY, double scrollY) {
		// Only the sign is kept, so any wheel delta moves one row. For example, scrollY 2.5 gives
		// step -1.
		int step = -(int) Math.signum(scrollY); // wheel up → scroll up
		switch (tab) {
			// The list and map tabs take the raw scrollY rather than the step.
			case LIST -> list.mouseScrolled(mouseX, mouseY, scrollY);
			case MAP -> map.mouseScrolled(mouseX, mouseY, scrollY);
			case NETWORKS -> networks.mouseScrolled(font(), mouseX, mouseY, step);
			case FLOWS -> flows.mouseScrolled(step);
		}
	}

	/** The active tab's body's tooltip for the hovered point, or
	 * {@code null}. */
	@Nullable
	Component tooltip(TabletScreen.Tab tab, int mouseX, int mouseY) {
		return switch (tab) {
			case LIST -> list.tooltip(mouseX, mouseY);
			case MAP -> map.tooltip(mouseX, mouseY);
			case NETWORKS -> networks.tooltip(font(), mouseX, mouseY);
			case FLOWS -> flows.tooltip(mouseX, mouseY);
		};
	}

	/** Draws the active tab body. */
	void render(TabletScreen.Tab tab, GuiGraphics g, Font font, int mouseX, int mouseY) {
		switch (tab) {
			case LIST -> list.render(g, mouseX, mouseY);
			case MAP -> map.render(g, font, mouseX, mouseY);
			case NETWORKS -> networks.render(g, font, mouseX, mouseY);
			case FLOWS -> flows.render(g, font, mouseX, mouseY);
		}
	}
}
