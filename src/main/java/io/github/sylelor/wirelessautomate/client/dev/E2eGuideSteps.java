/*
 * Builds the ordered list of end-to-end steps that test the guide book. The steps check that the
 * book is given on first login, open it through the item hook, and check that the loaded pages
 * match PAGES. They sweep and capture every spread of the index and of each page, and test index
 * links, the scene controls, the furnace note and the search field. They also test the guide key
 * over an item in the survival inventory, over a chest and in the creative search box. The page
 * run is added again in pt_br. Steps are only queued here and run later, so their lambdas read
 * shared static state in the order the list gives them: the sheet and spread counters, the chest
 * position and screen, and the creative search text.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylelor.wirelessautomate.client.guide.GuideKeys;
import io.github.sylelor.wirelessautomate.client.guide.GuidePages;
import io.github.sylelor.wirelessautomate.client.guide.GuideScreen;
import io.github.sylelor.wirelessautomate.client.guide.SceneView;
import io.github.sylelor.wirelessautomate.item.GuideBook;
import io.github.sylelor.wirelessautomate.item.GuideClientHooks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.lwjgl.glfw.GLFW;

/** The guide book: open by item, read every page, sweep through all spreads, and close - in both languages. */
final class E2eGuideSteps {
	/**
	 * Each page, and the index, gets this many spread steps. A spread step past the page's last
	 * spread passes at once, and spreads after the 16th are never visited.
	 */
	private static final int MAX_SPREADS = 16;
	/**
	 * Number of capture steps in the optional turning-scene series. Frame 0 resets the view and
	 * each later frame drags it by 30, so 23 drags are made in all.
	 */
	private static final int TURN_FRAMES = 24;

	/**
	 * Summed from GuideScreen.visibleSheets() on each spread that passes; it is used only in the
	 * verdict message.
	 */
	private static int checkedSheets;
	/**
	 * Counts the spreads that passed in the current run. The verdict step needs more than
	 * PAGES.size() of them, and with 26 ids that means at least 27.
	 */
	private static int checkedSpreads;

	private E2eGuideSteps() {
	}

	/**
	 * The exact set of page ids GuidePages must load, compared both ways, and the order in which
	 * each page is opened and swept. "index" here is the page opened as index.md, not the
	 * null-page index from openIndex.
	 */
	private static final List<String> PAGES = List.of(
			"index", "getting-started", "router", "upgrade-cards", "networks", "filters", "filter-card", "linker", "configurator", "chunk-loading", "wireless-chest", "wireless-tank", "wireless-battery", "wireless-chemical-tank", "wireless-source-tank", "signal-quartz", "signal-resonator", "crystal-repairer", "network-tablet", "signal-screen", "chemicals", "source", "pattern-dock", "troubleshooting", "recipe-editor", "recipes");

	/**
	 * Entry point. It appends the first-login check, the English page run, the key steps (English
	 * only), and then the Portuguese page run.
	 */
	static void guideSteps(List<DevEndToEnd.Step> steps) {
		// The action does nothing. The check asks the server whether GuideBook.given holds for the
		// server player with the client player's UUID, so the step waits for the first-login
		// delivery.
		steps.add(new DevEndToEnd.Step("livro-guia entregue no primeiro login", 20_000,
				() -> {
				},
				() -> E2eWorld.onServer(server -> GuideBook.given(server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()))),
				() -> "a marca guide_v2_given no jogador"));
		// An empty suffix means the English run. It also selects the navigation and scene steps,
		// the English search words and note label, and capture names without "-pt".
		guidePages(steps, "");
		// The guide-key steps run once, between the two language runs, while the client is still
		// in English.
		keySteps(steps);
		// The Portuguese steps are queued through E2eVariants.pt. Inside, pt_br is set, the pages
		// are run with suffix "-pt", and en_us is set again so any later step sees English.
		E2eVariants.pt(steps, () -> {
			steps.add(E2eSteps.language("pt_br"));
			guidePages(steps, "-pt");
			steps.add(E2eSteps.language("en_us"));
		});
	}

	/**
	 * Re-reads the current screen on each call, because the screen changes between and within
	 * steps. It returns null when something other than the book is shown, so checks test it before
	 * using it.
	 */
	private static GuideScreen book() {
		return Minecraft.getInstance().screen instanceof GuideScreen s ? s : null;
	}

	private static void guidePages(List<DevEndToEnd.Step> steps, String suffix) {
		// The sweep verdict below counts the sheets it checked; each run of the pages starts the count over.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": zerar a contagem", 20_000, () -> {
			checkedSheets = 0;
			checkedSpreads = 0;
		}, () -> true, () -> ""));
		// Opening through the item's client hook, with no page.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": abertura pelo item", 20_000, () -> GuideClientHooks.open.accept(null),
				() -> book() != null, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
		// The index is the book with no page (page() == null), opened at spread 0.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": folha de rosto", 20_000, GuideScreen::openIndex,
				() -> book() != null && book().page() == null && book().spread() == 0,
				() -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
		// The index must still fit with the guide key bound to keys with long names.
		steps.add(longKeyStep(suffix));
		// The loaded pages are exactly the expected list.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": as p\u00e1ginas lidas", 20_000, () -> {
		}, () -> GuidePages.pageIds().containsAll(PAGES) && PAGES.containsAll(GuidePages.pageIds()),
				() -> "p\u00e1ginas " + GuidePages.pageIds()));
		// The index is swept like any other page.
		spreads(steps, null, "abertura" + suffix);
		// Only the English run adds these, so the navigation and scene checks happen once.
		if (suffix.isEmpty()) {
			navigationSteps(steps);
			sceneSteps(steps);
		}
		// The furnace note in the networks scene.
		noteSteps(steps, suffix);
		// The search field of the index.
		searchSteps(steps, suffix);
		// Each page is opened by its file name through the same hook the item uses. The check
		// needs spread 0, so the sweep that follows starts from the first spread.
		for (String page : PAGES) {
			steps.add(new DevEndToEnd.Step("guia" + suffix + ": " + page, 20_000, () -> GuideClientHooks.open.accept(page + ".md"),
					() -> book() != null && page.equals(book().page()) && book().spread() == 0,
					() -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)
							+ (book() == null ? "" : ", p\u00e1gina " + book().page())));
			// Every spread of the page must fit the sheet.
			spreads(steps, page, page + suffix);
		}
		// More spreads than pages were checked: the sweep covered the whole book.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": tudo coube", 20_000, () -> {
		}, () -> checkedSpreads > PAGES.size(),
				() -> checkedSheets + " folhas em " + checkedSpreads + " pares conferidas, nada fora da folha"));
		// Leaves no screen open, so the next step group starts from the world.
		steps.add(new DevEndToEnd.Step("fechar o guia" + suffix, 20_000, () -> Minecraft.getInstance().setScreen(null),
				() -> Minecraft.getInstance().screen == null, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
	}

	/**
	 * The guide key: over an item with a page it opens the book on that page, and the Esc that closes the book
	 * puts the screen below back, open.
	 */
	private static void keySteps(List<DevEndToEnd.Step> steps) {
		// The chest steps rely on the inventory steps having put the router in slot 9 and set
		// survival mode.
		inventoryKeySteps(steps);
		chestSteps(steps);
		// Clear slot 9 again.
		steps.add(new DevEndToEnd.Step("guia: tecla G, limpar o slot", 20_000, () -> E2eWorld.onServer(server -> {
			// The server player is found by the client player's UUID, as in every server-side step
			// here.
			ServerPlayer player = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
			player.getInventory().setItem(9, ItemStack.EMPTY);
			// Sends the whole inventory state to the client; the check reads the client copy of
			// slot 9, which has to see the empty slot.
			player.inventoryMenu.broadcastFullState();
			return null;
		}), () -> Minecraft.getInstance().player.getInventory().getItem(9).isEmpty(),
				() -> "slot 9 " + Minecraft.getInstance().player.getInventory().getItem(9)
						+ ", servidor " + E2eWorld.onServer(server -> server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()).getInventory().getItem(9))));
		// Back to creative for the step that presses the key in the creative search box.
		steps.add(new DevEndToEnd.Step("guia: tecla G, voltar ao criativo", 20_000, () -> E2eWorld.onServer(server -> {
			// Changed on the server; the check waits until the client player reports creative.
			server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()).setGameMode(GameType.CREATIVE);
			return null;
		}), () -> Minecraft.getInstance().player.isCreative(), () -> "criativo"));
		// Needs creative mode, set by the step just above.
		creativeSearchSteps(steps);
	}

	/** The survival inventory: the router in slot 9, the G tooltip line, the G that opens router.md, the Esc. */
	private static void inventoryKeySteps(List<DevEndToEnd.Step> steps) {
		// Survival mode makes the client open the plain InventoryScreen. The router in slot 9
		// gives the hover a page-backed item.
		steps.add(new DevEndToEnd.Step("guia: tecla G, o roteador no invent\u00e1rio", 20_000, () -> E2eWorld.onServer(server -> {
			ServerPlayer player = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
			player.setGameMode(GameType.SURVIVAL);
			player.getInventory().setItem(9, ModItems.ROUTER.get().getDefaultInstance());
			return null;
		}), () -> !Minecraft.getInstance().player.isCreative()
				&& Minecraft.getInstance().player.getInventory().getItem(9).is(ModItems.ROUTER.get()),
				() -> "slot 9 " + Minecraft.getInstance().player.getInventory().getItem(9)));
		// A focused text field keeps the key: the book must not open.
		steps.add(new DevEndToEnd.Step("guia: tecla G com um campo de texto focado n\u00e3o abre", 20_000, () -> {
			// The screen is replaced only when it is not already an inventory.
			if (!(Minecraft.getInstance().screen instanceof InventoryScreen)) {
				Minecraft.getInstance().setScreen(new InventoryScreen(Minecraft.getInstance().player));
			}
		}, () -> {
			Screen current = Minecraft.getInstance().screen;
			// Waits for the inventory and four ticks before doing anything.
			if (!(current instanceof InventoryScreen inventory) || DevEndToEnd.stepTicks < 4) {
				// After tick 4, losing the inventory screen means the key opened something, so the
				// step fails at once instead of waiting for the timeout.
				if (DevEndToEnd.stepTicks > 4 && !(Minecraft.getInstance().screen instanceof InventoryScreen)) {
					return failNow("o livro abriu com um campo de texto focado");
				}
				return false;
			}
			E2eUpgradeCardSteps.hoverSlot(inventory, 0);
			// The tick schedule is: focus the field at 6, press the key at 8, and pass at 16. The
			// eight ticks after the press give a wrongly opened book time to replace the
			// inventory, which the branch above would catch.
			if (DevEndToEnd.stepTicks == 6) {
				// A focused text field, set as the screen's focus.
				EditBox box = new EditBox(Minecraft.getInstance().font, 0, 0, 50, 12, Component.empty());
				box.setFocused(true);
				inventory.setFocused(box);
			}
			if (DevEndToEnd.stepTicks == 8) {
				pressGuideKey();
			}
			if (DevEndToEnd.stepTicks == 16) {
				// Clears the focus so the next step's key press is not swallowed by the leftover
				// field.
				inventory.setFocused(null);
				return true;
			}
			return false;
		}, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
		// The router's tooltip must carry the guide key line; then the key opens the book.
		steps.add(new DevEndToEnd.Step("guia: tecla G, dica e abertura", 20_000, () -> {
			if (!(Minecraft.getInstance().screen instanceof InventoryScreen)) {
				Minecraft.getInstance().setScreen(new InventoryScreen(Minecraft.getInstance().player));
			}
		}, () -> {
			// Success is simply the book appearing; which page it shows is checked by the next
			// step.
			if (Minecraft.getInstance().screen instanceof GuideScreen) {
				return true;
			}
			Screen current = Minecraft.getInstance().screen;
			if (!(current instanceof InventoryScreen inventory) || DevEndToEnd.stepTicks < 4) {
				return false;
			}
			E2eUpgradeCardSteps.hoverSlot(inventory, 0);
			// Done once at tick 8, after the hover has had four ticks to settle.
			if (DevEndToEnd.stepTicks == 8) {
				ItemStack router = Minecraft.getInstance().player.getInventory().getItem(9);
				// Looks for a tooltip line built from the translation key
				// tooltip.wirelessautomate.open_guide. Its rendered text must start with "Aperte "
				// when pt_br is selected, and with "Press " otherwise.
				boolean hint = router.getTooltipLines(Item.TooltipContext.of(Minecraft.getInstance().level), Minecraft.getInstance().player, TooltipFlag.NORMAL).stream()
						.anyMatch(line -> line.getContents() instanceof TranslatableContents t
								&& "tooltip.wirelessautomate.open_guide".equals(t.getKey())
								&& line.getString().startsWith(Minecraft.getInstance().getLanguageManager().getSelected().equals("pt_br") ? "Aperte " : "Press "));
				if (!hint) {
					throw new DevEndToEnd.StepFailure("a dica do roteador n\u00e3o tem a linha da tecla G");
				}
				// Pressed only after the tooltip check, and only on tick 8. The check then returns
				// false until the book shows up on a later call.
				pressGuideKey();
			}
			return false;
		}, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
		// The hovered router must select router.md with an empty search. The parent must be the
		// inventory, because the parent is what the next step's Esc returns to.
		steps.add(new DevEndToEnd.Step("guia: tecla G, abriu em router.md com a busca vazia", 20_000, () -> {
		}, () -> book() != null && "router".equals(book().page()) && book().spread() == 0
				&& book().searchText().isEmpty() && book().parent() instanceof InventoryScreen,
				E2eGuideSteps::bookState));
		// Esc goes back to the inventory instead of closing to the world.
		steps.add(new DevEndToEnd.Step("guia: tecla G, o Esc volta ao invent\u00e1rio", 20_000,
				() -> book().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0),
				() -> Minecraft.getInstance().screen instanceof InventoryScreen,
				() -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
		// The inventory's own close, back to the world, so the chest steps start with no screen.
		steps.add(new DevEndToEnd.Step("guia: tecla G, fechar o invent\u00e1rio", 20_000,
				() -> Minecraft.getInstance().screen.onClose(),
				() -> Minecraft.getInstance().screen == null, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
	}

	/**
	 * Describes the book's page, search text and parent for a failure report, or the current
	 * screen when no book is open.
	 */
	private static String bookState() {
		GuideScreen s = book();
		return s == null ? "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)
				: "p\u00e1gina " + s.page() + ", busca \"" + s.searchText() + "\", volta para "
						+ DevEndToEnd.describe(s.parent());
	}

	/**
	 * Reads the server player's open menu id so the client and server menus can be compared.
	 */
	private static int serverMenuId() throws Exception {
		return E2eWorld.onServer(server -> server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()).containerMenu.containerId);
	}

	/**
	 * Set by the first chest step and used by the later ones to find the block again, including
	 * the removal step.
	 */
	private static BlockPos chest;
	/**
	 * Holds the exact screen object the chest opened. Later checks compare by identity, so a new
	 * screen that looks the same does not pass.
	 */
	private static ContainerScreen chestScreen;

	/**
	 * The book opens from a chest the way it opens from an inventory, and the Esc that closes the book puts
	 * the chest back, with the same menu on the server's side too.
	 */
	private static void chestSteps(List<DevEndToEnd.Step> steps) {
		// Places a chest two blocks along +x from the player, puts a router in its slot 0, and
		// opens it on the server. The position is returned and stored in chest.
		steps.add(new DevEndToEnd.Step("guia: tecla G num ba\u00fa, abrir o ba\u00fa", 20_000, () -> chest = E2eWorld.onServer(server -> {
			ServerPlayer player = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
			ServerLevel level = player.serverLevel();
			BlockPos pos = player.blockPosition().offset(2, 0, 0);
			level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
			ChestBlockEntity be = (ChestBlockEntity) level.getBlockEntity(pos);
			be.setItem(0, ModItems.ROUTER.get().getDefaultInstance());
			player.openMenu(be);
			return pos;
		}), () -> {
			Screen current = Minecraft.getInstance().screen;
			// Passes only once the client screen shows the router in slot 0, meaning the chest
			// contents have arrived. That screen is kept for later comparison.
			if (current instanceof ContainerScreen screen && screen.getMenu().getSlot(0).getItem().is(ModItems.ROUTER.get())) {
				chestScreen = screen;
				return true;
			}
			return false;
		}, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
		steps.add(new DevEndToEnd.Step("guia: tecla G num ba\u00fa abre o livro por cima", 20_000, () -> {
		}, () -> {
			if (book() != null) {
				// Once the book is up, it must show router with an empty search and have the very
				// same chest screen as its parent.
				return "router".equals(book().page()) && book().searchText().isEmpty() && book().parent() == chestScreen;
			}
			// Waits for the stored chest screen and two ticks before hovering.
			if (Minecraft.getInstance().screen != chestScreen || DevEndToEnd.stepTicks < 2) {
				return false;
			}
			Slot slot = chestScreen.getMenu().getSlot(0);
			// Slot coordinates are the slot's top-left corner inside the GUI. Adding 8 puts the
			// mouse in the middle of the 16-pixel slot; for example, a slot at 8,18 with the GUI
			// at 100,50 is hovered at 116,76.
			E2eUi.moveMouse(chestScreen.getGuiLeft() + slot.x + 8, chestScreen.getGuiTop() + slot.y + 8);
			// The mouse keeps being moved on every call, and the key is pressed only on tick 6.
			if (DevEndToEnd.stepTicks == 6) {
				pressGuideKey();
			}
			return false;
		}, E2eGuideSteps::bookState));
		// Esc brings back the open chest, menu id and all, never closes to the world.
		steps.add(new DevEndToEnd.Step("guia: tecla G num ba\u00fa, o Esc volta ao ba\u00fa aberto", 20_000,
				() -> book().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0),
				() -> {
					LocalPlayer player = Minecraft.getInstance().player;
					// Menu id 0 is the player's own inventory menu, so a non-zero id equal on both
					// sides means the chest menu is still open on the client and on the server.
					int id = player.containerMenu.containerId;
					return Minecraft.getInstance().screen == chestScreen && player.containerMenu == chestScreen.getMenu()
							&& id != 0 && serverMenuId() == id;
				},
				() -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen) + ", menu do cliente "
						+ Minecraft.getInstance().player.containerMenu.containerId + ", do servidor " + serverMenuId()));
		// A click on the chest slot must reach the server.
		steps.add(new DevEndToEnd.Step("guia: tecla G num ba\u00fa, um clique no ba\u00fa chega ao servidor", 20_000, () -> {
			Minecraft mc = Minecraft.getInstance();
			// A PICKUP click with button 0 on slot 0 sends a real click packet. The check reads
			// the server menu, which must have the router on the cursor and an empty slot.
			mc.gameMode.handleInventoryMouseClick(chestScreen.getMenu().containerId, 0, 0, ClickType.PICKUP, mc.player);
		}, () -> E2eWorld.onServer(server -> {
			AbstractContainerMenu menu = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()).containerMenu;
			return menu.getCarried().is(ModItems.ROUTER.get()) && menu.getSlot(0).getItem().isEmpty();
		}), () -> "no servidor, na m\u00e3o " + E2eWorld.onServer(server -> server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()).containerMenu.getCarried())));
		// Put the router back and close the chest: the server must be back on the inventory menu.
		steps.add(new DevEndToEnd.Step("guia: tecla G num ba\u00fa, devolver e fechar o ba\u00fa", 20_000, () -> {
			Minecraft mc = Minecraft.getInstance();
			// A second PICKUP puts the router back before the chest is closed.
			mc.gameMode.handleInventoryMouseClick(chestScreen.getMenu().containerId, 0, 0, ClickType.PICKUP, mc.player);
			chestScreen.onClose();
		}, () -> Minecraft.getInstance().screen == null && E2eWorld.onServer(server -> {
			ServerPlayer player = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
			// The server must have gone back to the inventory menu, showing the close reached it,
			// and the router must be back in the chest's slot 0.
			return player.containerMenu == player.inventoryMenu
					&& ((ChestBlockEntity) player.serverLevel().getBlockEntity(chest)).getItem(0).is(ModItems.ROUTER.get());
		}), () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
		steps.add(new DevEndToEnd.Step("guia: tecla G num ba\u00fa, tirar o ba\u00fa", 20_000, () -> E2eWorld.onServer(server -> {
			ServerLevel level = server.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID()).serverLevel();
			((ChestBlockEntity) level.getBlockEntity(chest)).clearContent();
			level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
			// Cleared so no later step can compare against a chest screen that is gone.
			chestScreen = null;
			return null;
		}), () -> Minecraft.getInstance().level.getBlockState(chest).isAir(),
				() -> "bloco " + Minecraft.getInstance().level.getBlockState(chest)));
	}

	/**
	 * The creative search text before the guide key is pressed: the key must type into the box, not open the
	 * book.
	 */
	private static String searchBefore = "";

	/**
	 * Covers a search box that has focus without being the screen's focused child. In that state
	 * the guide key must type a letter instead of opening the book.
	 */
	private static void creativeSearchSteps(List<DevEndToEnd.Step> steps) {
		steps.add(new DevEndToEnd.Step("guia: tecla G na busca do criativo escreve e n\u00e3o abre", 20_000, () -> {
			Minecraft mc = Minecraft.getInstance();
			// A fresh creative inventory with the connection's enabled features and the
			// operator-tab option.
			mc.setScreen(new CreativeModeInventoryScreen(mc.player, mc.player.connection.enabledFeatures(),
					mc.options.operatorItemsTab().get()));
		}, () -> {
			// A book appearing at any tick fails the step at once.
			if (book() != null) {
				return failNow("o livro abriu com a busca do criativo focada");
			}
			Screen current = Minecraft.getInstance().screen;
			if (!(current instanceof CreativeModeInventoryScreen screen) || DevEndToEnd.stepTicks < 2) {
				return false;
			}
			EditBox box = creativeSearch(screen);
			// With the search box hidden, the chat key is pressed for real to bring up the search tab.
			if (DevEndToEnd.stepTicks == 3 && !box.isVisible()) {
				// The chat key's GLFW code doubles as the typed character. For a letter binding
				// the code is the upper-case ASCII letter, so T (84) lowers to 't'.
				int chat = Minecraft.getInstance().options.keyChat.getKey().getValue();
				Minecraft.getInstance().keyboardHandler.keyPress(window(), chat, 0, GLFW.GLFW_PRESS, 0);
				typeChar(Character.toLowerCase((char) chat));
				Minecraft.getInstance().keyboardHandler.keyPress(window(), chat, 0, GLFW.GLFW_RELEASE, 0);
			}
			// The box is focused on its own, without being the screen's focused child: the case under test.
			if (DevEndToEnd.stepTicks == 4 && box.isVisible() && !box.isFocused()) {
				// Sets only the box's own focus flag, which leaves the screen's focused child
				// unchanged.
				box.setFocused(true);
			}
			if (DevEndToEnd.stepTicks == 5) {
				// If the box had become the focused child, the key would be handled like any
				// focused text field, and the special case would not be tested.
				if (screen.getFocused() == box) {
					throw new DevEndToEnd.StepFailure("a busca do criativo virou o filho com foco: o teste n\u00e3o cobre o caso");
				}
				if (!box.isVisible() || !box.isFocused()) {
					throw new DevEndToEnd.StepFailure("a busca do criativo devia estar \u00e0 vista e com foco (\u00e0 vista "
							+ box.isVisible() + ", foco " + box.isFocused() + ", foco da tela " + screen.getFocused() + ")");
				}
				// Start from a known search text.
				box.setValue("");
				E2eUi.type("wireless");
				// Recorded after typing, so the check compares with what the box really holds, for
				// example "wireless" becoming "wirelessg".
				searchBefore = box.getValue();
			}
			// Hover the first item that has a guide page.
			if (DevEndToEnd.stepTicks >= 6 && DevEndToEnd.stepTicks < 9) {
				// For ticks 6 to 8, the mouse is moved to the centre of the first menu slot whose
				// item has a guide page.
				for (Slot slot : screen.getMenu().slots) {
					if (hasPage(slot.getItem())) {
						E2eUi.moveMouse(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
						break;
					}
				}
			}
			if (DevEndToEnd.stepTicks == 9) {
				// On tick 9 the hover is confirmed, so a press with no page-backed item under the
				// mouse cannot pass by accident.
				Slot under = screen.getSlotUnderMouse();
				if (under == null || !hasPage(under.getItem())) {
					throw new DevEndToEnd.StepFailure("nenhum item com p\u00e1gina sob o mouse na busca do criativo");
				}
				pressGuideKey();
			}
			// The key typed exactly one "g" into the box.
			return DevEndToEnd.stepTicks >= 16 && box.getValue().equals(searchBefore + "g");
		}, () -> {
			Screen current = Minecraft.getInstance().screen;
			return current instanceof CreativeModeInventoryScreen screen
					? "busca \"" + creativeSearch(screen).getValue() + "\""
					: "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen);
		}));
		steps.add(new DevEndToEnd.Step("guia: tecla G, fechar o criativo", 20_000,
				() -> Minecraft.getInstance().setScreen(null),
				() -> Minecraft.getInstance().screen == null, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
	}

	/**
	 * Empty stacks never count. Otherwise the item's registry id, as "namespace:path", must map to
	 * a page.
	 */
	private static boolean hasPage(ItemStack stack) {
		return !stack.isEmpty() && GuidePages.pageForItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) != null;
	}

	/**
	 * The creative screen is expected to have exactly one EditBox child, its search box; the first
	 * one found is returned. Finding none throws IllegalStateException, which ends the step.
	 */
	private static EditBox creativeSearch(CreativeModeInventoryScreen screen) {
		for (GuiEventListener child : screen.children()) {
			if (child instanceof EditBox box) {
				return box;
			}
		}
		throw new IllegalStateException("o invent\u00e1rio criativo sem a caixa de busca");
	}

	/**
	 * The native GLFW window handle that the keyboard handler's methods expect.
	 */
	private static long window() {
		return Minecraft.getInstance().getWindow().getWindow();
	}

	/**
	 * The guide key through the keyboard handler, the way GLFW delivers it: press, typed char, release.
	 */
	private static void pressGuideKey() throws DevEndToEnd.StepFailure {
		KeyboardHandler keyboard = Minecraft.getInstance().keyboardHandler;
		// Reads the current binding, so whatever key longKeyStep restored is the one pressed.
		int key = GuideKeys.OPEN_GUIDE.getKey().getValue();
		keyboard.keyPress(window(), key, 0, GLFW.GLFW_PRESS, 0);
		// Uses the same code-to-character conversion as the chat key: G (71) lowers to 'g' (103),
		// the letter the creative step expects in the box.
		typeChar(Character.toLowerCase((char) key));
		keyboard.keyPress(window(), key, 0, GLFW.GLFW_RELEASE, 0);
	}

	// The handler's charTyped is private, so it is called by reflection.
	private static void typeChar(char c) throws DevEndToEnd.StepFailure {
		try {
			// Looked up by name and by the (long window, int codepoint, int modifiers) parameter
			// list. Any lookup or call failure becomes a StepFailure, so the step fails with its
			// reason.
			Method charTyped = KeyboardHandler.class.getDeclaredMethod("charTyped",
					long.class, int.class, int.class);
			charTyped.setAccessible(true);
			charTyped.invoke(Minecraft.getInstance().keyboardHandler, window(), (int) c, 0);
		} catch (ReflectiveOperationException e) {
			throw new DevEndToEnd.StepFailure("sem o charTyped do teclado: " + e);
		}
	}

	/**
	 * The guide bound to one key after another with a long translated name, the index opened under each: it
	 * must fit every time. The old binding is restored afterwards.
	 */
	private static DevEndToEnd.Step longKeyStep(String suffix) {
		// The whole test runs inside the action, so a failure throws before the check is ever
		// polled.
		return new DevEndToEnd.Step("guia" + suffix + ": dica da folha de rosto com teclas de nome longo", 20_000, () -> {
			KeyMapping mapping = GuideKeys.OPEN_GUIDE;
			InputConstants.Key before = mapping.getKey();
			List<String> found = new ArrayList<>();
			try {
				// Four keys whose translated names are long; each binding in turn must leave the
				// index with no problems.
				for (int key : new int[] { GLFW.GLFW_KEY_NUM_LOCK, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_PRINT_SCREEN }) {
					mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(key));
					// Rebuilds KeyMapping's key lookup after the change, so the new binding takes
					// effect and its name is the one the index shows.
					KeyMapping.resetMapping();
					// Reopening the index after each rebinding makes the book lay out with that
					// key's name.
					GuideScreen.openIndex();
					if (book() == null || !book().problems().isEmpty()) {
						// Each problem is recorded with the key's translated name. The loop goes
						// on, so one failure report lists every key that did not fit.
						found.add(mapping.getTranslatedKeyMessage().getString() + ": "
								+ (book() == null ? "sem livro" : String.join(" | ", book().problems())));
					}
				}
			} finally {
				// Runs even when something throws, so the original binding is always put back and
				// later G presses still work.
				mapping.setKey(before);
				KeyMapping.resetMapping();
			}
			if (!found.isEmpty()) {
				throw new DevEndToEnd.StepFailure("n\u00e3o coube: " + String.join("; ", found));
			}
			// Reopened with the restored binding, so the check sees the normal index free of
			// problems.
			GuideScreen.openIndex();
		}, () -> book() != null && book().page() == null && book().problems().isEmpty(),
				() -> "tecla " + GuideKeys.OPEN_GUIDE.getTranslatedKeyMessage().getString());
	}

	/**
	 * Declared to return boolean so it can stand in a check's return expression; it always throws
	 * instead.
	 */
	private static boolean failNow(String message) throws DevEndToEnd.StepFailure {
		throw new DevEndToEnd.StepFailure(message);
	}

	/** The index is a page too: its links open pages, Backspace comes back to it, the right arrow turns it. */
	private static void navigationSteps(List<DevEndToEnd.Step> steps) {
		steps.add(new DevEndToEnd.Step("guia: clique no link do roteador no \u00edndice", 20_000, () -> {
			GuideScreen s = book();
			if (s != null) {
				// Spread 0 holds the router link; turning there first makes the link centre
				// available.
				s.turnTo(0);
			}
			// A missing book also gives a null centre, so both cases report "no router link in
			// view".
			int[] c = s == null ? null : s.linkCenter("router");
			if (c == null) {
				throw new DevEndToEnd.StepFailure("o \u00edndice n\u00e3o tem o link do roteador \u00e0 vista");
			}
			E2eUi.click(s, c[0], c[1]);
		}, () -> book() != null && "router".equals(book().page()) && book().spread() == 0,
				() -> book() == null ? "sem livro" : "p\u00e1gina " + book().page()));
		// Backspace must return from the linked page to the index, at spread 0.
		steps.add(new DevEndToEnd.Step("guia: Backspace volta ao \u00edndice", 20_000,
				() -> book().keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0),
				() -> book() != null && book().page() == null && book().spread() == 0,
				() -> book() == null ? "sem livro" : "p\u00e1gina " + book().page()));
		// From the index at spread 0, the right arrow must give spread 1 while staying on the
		// index.
		steps.add(new DevEndToEnd.Step("guia: seta para a direita vira as folhas", 20_000,
				() -> book().keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0),
				() -> book() != null && book().page() == null && book().spread() == 1,
				() -> book() == null ? "sem livro" : "par " + book().spread()));
		// The icon of an index row opens the same page as its link.
		for (String target : List.of("index", "networks")) {
			steps.add(new DevEndToEnd.Step("guia: o \u00edcone da linha " + target + " no \u00edndice", 20_000, () -> {
				GuideScreen.openIndex();
				GuideScreen s = book();
				// The link is tested before each turn, so the loop stops at the first spread that
				// shows the row, or after trying every spread.
				for (int n = 0; n < s.spreads() && s.linkCenter(target) == null; n++) {
					s.turnTo(n);
				}
				if (s.linkCenter(target) == null) {
					throw new DevEndToEnd.StepFailure("o \u00edndice n\u00e3o tem o link de " + target);
				}
				int[] c = s.iconCenter(target);
				// A null icon centre is reported as the icon leading to another page. The step
				// clicks only an icon that targets the same page as the row's link.
				if (c == null) {
					throw new DevEndToEnd.StepFailure("o \u00edcone da linha de " + target + " leva a outra p\u00e1gina");
				}
				E2eUi.click(s, c[0], c[1]);
			}, () -> book() != null && target.equals(book().page()),
					() -> book() == null ? "sem livro" : "p\u00e1gina " + book().page()));
		}
	}

	/**
	 * The first scene view on the visible spread, or null when there is no book or no scene in
	 * view.
	 */
	private static SceneView scene() {
		return book() == null ? null : book().scenes().firstView();
	}

	private static String sceneState() {
		SceneView v = scene();
		return v == null ? "sem cena \u00e0 vista" : v.state() + ", par " + book().spread();
	}

	/**
	 * The router scene: a drag rotates it and never turns the sheet, a click right after a drag keeps the view,
	 * the wheel zooms, and a double click brings back the page's view.
	 */
	private static void sceneSteps(List<DevEndToEnd.Step> steps) {
		// One-element arrays let the action of the first step store the spread and scene centre,
		// and later steps' lambdas read them. A plain local could not be assigned from inside a
		// lambda.
		int[] spread = { -1 };
		double[] at = new double[2];
		steps.add(new DevEndToEnd.Step("guia: a cena do roteador \u00e0 vista", 20_000, () -> {
			// Moves the mouse out of the way so a hover cannot disturb the scene or the capture.
			E2eUi.moveMouse(0, 0);
			GuideClientHooks.open.accept("router.md");
			GuideScreen s = book();
			// Turns spread by spread until one shows a scene view; the loop stops at the end of
			// the page.
			for (int n = 0; s != null && n < s.spreads() && s.scenes().firstView() == null; n++) {
				s.turnTo(n);
			}
			if (s == null || s.scenes().firstCenter() == null) {
				throw new DevEndToEnd.StepFailure("a p\u00e1gina do roteador n\u00e3o tem cena");
			}
			spread[0] = s.spread();
			// Copies the scene centre so the drag, click and scroll steps all act on the same
			// point.
			System.arraycopy(s.scenes().firstCenter(), 0, at, 0, 2);
		}, () -> {
			// Waits for the scene's home view and six ticks before capturing the starting image.
			if (scene() == null || !scene().isHome() || DevEndToEnd.stepTicks < 6) {
				return false;
			}
			DevEndToEnd.capture(Minecraft.getInstance(), "guia-cena-antes");
			return true;
		}, E2eGuideSteps::sceneState));
		steps.add(new DevEndToEnd.Step("guia: arrastar gira a cena", 20_000, () -> {
			GuideScreen s = book();
			// Presses at the centre, then sends eight drag events of 5,2 each. Step 8 is at centre
			// +40,+16, where the button is released.
			s.mouseClicked(at[0], at[1], GLFW.GLFW_MOUSE_BUTTON_LEFT);
			for (int i = 1; i <= 8; i++) {
				s.mouseDragged(at[0] + i * 5, at[1] + i * 2, GLFW.GLFW_MOUSE_BUTTON_LEFT, 5, 2);
			}
			s.mouseReleased(at[0] + 40, at[1] + 16, GLFW.GLFW_MOUSE_BUTTON_LEFT);
		}, () -> {
			// A drag that turned the sheet or left the page fails the step at once.
			SceneView v = scene();
			// Any turn of the sheet or change of page during the drag fails at once.
			if (v == null || book().spread() != spread[0] || !"router".equals(book().page())) {
				throw new DevEndToEnd.StepFailure("o arrasto na cena n\u00e3o devia virar a folha nem sair da p\u00e1gina: " + sceneState());
			}
			// Passes once the view has left home while zoom is still 1.0, so the drag rotated the
			// scene and did not zoom it.
			if (v.isHome() || v.zoom() != 1.0 || DevEndToEnd.stepTicks < 6) {
				return false;
			}
			DevEndToEnd.capture(Minecraft.getInstance(), "guia-cena-girada");
			return true;
		}, E2eGuideSteps::sceneState));
		// A click right after a drag must not bring back the page's view.
		SceneView.State[] turned = new SceneView.State[1];
		steps.add(new DevEndToEnd.Step("guia: apertar logo depois de arrastar n\u00e3o volta a vista", 20_000, () -> {
			GuideScreen s = book();
			s.mouseClicked(at[0], at[1], GLFW.GLFW_MOUSE_BUTTON_LEFT);
			s.mouseDragged(at[0] + 3, at[1] + 1, GLFW.GLFW_MOUSE_BUTTON_LEFT, 3, 1);
			s.mouseReleased(at[0] + 3, at[1] + 1, GLFW.GLFW_MOUSE_BUTTON_LEFT);
			turned[0] = scene().state();
			// The click comes right after the drag, at the same point. The check requires the view
			// to stay equal to the recorded state, not go home.
			s.mouseClicked(at[0] + 3, at[1] + 1, GLFW.GLFW_MOUSE_BUTTON_LEFT);
			s.mouseReleased(at[0] + 3, at[1] + 1, GLFW.GLFW_MOUSE_BUTTON_LEFT);
		}, () -> scene() != null && !scene().isHome() && scene().state().equals(turned[0]) && DevEndToEnd.stepTicks >= 8,
				E2eGuideSteps::sceneState));
		// Scrolls 2 at the centre. The check wants zoom within 1.0e-6 of 1.21 with the spread
		// unchanged.
		steps.add(new DevEndToEnd.Step("guia: a roda na cena d\u00e1 zoom", 20_000, () -> book().mouseScrolled(at[0], at[1], 0, 2),
				() -> scene() != null && book().spread() == spread[0] && Math.abs(scene().zoom() - 1.21) < 1.0e-6,
				E2eGuideSteps::sceneState));
		steps.add(new DevEndToEnd.Step("guia: clique duplo volta \u00e0 vista da p\u00e1gina", 20_000, () -> {
			GuideScreen s = book();
			// Two click-release pairs at the same point make the double click. The check requires
			// the home view with the spread, page and layout unchanged.
			for (int i = 0; i < 2; i++) {
				s.mouseClicked(at[0], at[1], GLFW.GLFW_MOUSE_BUTTON_LEFT);
				s.mouseReleased(at[0], at[1], GLFW.GLFW_MOUSE_BUTTON_LEFT);
			}
		}, () -> scene() != null && scene().isHome() && book().spread() == spread[0]
				&& "router".equals(book().page()) && book().problems().isEmpty(),
				E2eGuideSteps::sceneState));
	}

	/**
	 * The furnace note in the networks scene: it must be shown in both languages, and hovering it must be
	 * detected.
	 */
	private static void noteSteps(List<DevEndToEnd.Step> steps, String suffix) {
		// Must match the note text exactly in each language, since noteCenter and hoveredNote are
		// looked up by this label.
		String label = suffix.isEmpty() ? "Furnace \u00B7 Extract" : "Fornalha \u00B7 Extrai";
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": a cena das redes \u00e0 vista", 20_000, () -> {
			E2eUi.moveMouse(0, 0);
			GuideClientHooks.open.accept("networks.md");
			GuideScreen s = book();
			// Same search as for the router scene: turn until a spread shows a scene view.
			for (int n = 0; s != null && n < s.spreads() && s.scenes().firstView() == null; n++) {
				s.turnTo(n);
			}
			if (s == null || s.scenes().firstView() == null) {
				throw new DevEndToEnd.StepFailure("a p\u00e1gina das redes n\u00e3o tem cena");
			}
		}, () -> scene() != null && scene().isHome() && book().scenes().noteCenter(label) != null
				&& DevEndToEnd.stepTicks >= 2,
				E2eGuideSteps::sceneState));
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": a dica da anota\u00e7\u00e3o da fornalha", 20_000, () -> {
			double[] c = book().scenes().noteCenter(label);
			// The note centre is a double pair and the mouse takes whole pixels, so it is rounded;
			// 120.6 becomes 121.
			E2eUi.moveMouse((int) Math.round(c[0]), (int) Math.round(c[1]));
		}, () -> {
			// The hover must name this exact note and hold for six ticks before the capture.
			if (book() == null || !label.equals(book().scenes().hoveredNote()) || DevEndToEnd.stepTicks < 6) {
				return false;
			}
			DevEndToEnd.capture(Minecraft.getInstance(), "guia-anotacao" + suffix);
			return true;
		}, () -> book() == null ? "sem livro" : "anota\u00e7\u00e3o sob o mouse: " + book().scenes().hoveredNote()));
		// Optional captures of the turning scene, one per frame.
		if (!suffix.isEmpty() && DevEndToEnd.captureWanted("guia-giro-000")) {
			for (int i = 0; i < TURN_FRAMES; i++) {
				// The loop counter changes each pass, so a fixed copy is taken for the lambda.
				int frame = i;
				// Zero-padded names, from guia-giro-000 to guia-giro-023.
				String file = String.format("guia-giro-%03d", i);
				steps.add(new DevEndToEnd.Step("guia" + suffix + ": " + file, 20_000, () -> {
					E2eUi.moveMouse(0, 0);
					if (frame == 0) {
						// Frame 0 starts from the page's view; every later frame turns the scene a
						// further 30.
						scene().reset();
					} else {
						scene().drag(30, 0);
					}
				}, () -> {
					if (scene() == null || DevEndToEnd.stepTicks < 3) {
						return false;
					}
					DevEndToEnd.capture(Minecraft.getInstance(), file);
					return true;
				}, E2eGuideSteps::sceneState));
			}
		}
	}

	/**
	 * The search field over the index: typing lists the matching pages, Enter opens the marked result, the
	 * down arrow moves the mark, and Esc clears the search before it closes the book.
	 */
	private static void searchSteps(List<DevEndToEnd.Step> steps, String suffix) {
		// The query is per language, but both must put wireless-chest first.
		String query = suffix.isEmpty() ? "chest" : "bau";
		String first = "wireless-chest";
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": digitar na busca", 20_000, () -> {
			E2eUi.moveMouse(0, 0);
			GuideScreen.openIndex();
			// Typed straight into the book one character at a time, the way it receives typed
			// characters.
			for (char c : query.toCharArray()) {
				book().charTyped(c, 0);
			}
		}, () -> {
			GuideScreen s = book();
			// Waits until the search text matches, results exist and six ticks have passed.
			if (s == null || !query.equals(s.searchText()) || s.resultPages().isEmpty() || DevEndToEnd.stepTicks < 6) {
				return false;
			}
			if (!first.equals(s.resultPages().get(0))) {
				throw new DevEndToEnd.StepFailure("o primeiro resultado de \"" + query + "\" devia ser " + first
						+ ": " + s.resultPages());
			}
			if (!s.problems().isEmpty()) {
				throw new DevEndToEnd.StepFailure("n\u00e3o coube: " + String.join(" | ", s.problems()));
			}
			DevEndToEnd.capture(Minecraft.getInstance(), "guia-busca" + suffix);
			return true;
		}, () -> book() == null ? "sem livro" : "busca \"" + book().searchText() + "\": " + book().resultPages()));
		// With no arrow pressed, the marked result is the first one, so Enter must open
		// wireless-chest.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": Enter abre o resultado marcado", 20_000,
				() -> book().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0),
				() -> book() != null && first.equals(book().page()) && book().spread() == 0,
				() -> book() == null ? "sem livro" : "p\u00e1gina " + book().page()));
		// A common word finds more than eight pages; eight presses of the down arrow mark the 9th.
		String common = suffix.isEmpty() ? "router" : "roteador";
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": descer at\u00e9 o 9\u00ba resultado", 20_000, () -> {
			E2eUi.moveMouse(0, 0);
			GuideScreen.openIndex();
			for (char c : common.toCharArray()) {
				book().charTyped(c, 0);
			}
			// Fewer than nine results would make the eight down presses untestable, so the step
			// fails straight away.
			if (book().resultCount() <= 8) {
				throw new DevEndToEnd.StepFailure("a busca \"" + common + "\" devia dar mais de 8 resultados: "
						+ book().resultCount());
			}
			for (int i = 0; i < 8; i++) {
				book().keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
			}
		}, () -> {
			GuideScreen s = book();
			if (s == null || s.resultPages().isEmpty() || DevEndToEnd.stepTicks < 6) {
				return false;
			}
			// Passes only when markedResult() equals the first entry of resultPages() as the list
			// reports it after the eight presses.
			if (!s.resultPages().get(0).equals(s.markedResult())) {
				throw new DevEndToEnd.StepFailure("o 9\u00ba resultado devia estar \u00e0 vista e marcado: "
						+ s.markedResult() + " em " + s.resultPages());
			}
			if (!s.problems().isEmpty()) {
				throw new DevEndToEnd.StepFailure("n\u00e3o coube: " + String.join(" | ", s.problems()));
			}
			DevEndToEnd.capture(Minecraft.getInstance(), "guia-busca-9" + suffix);
			return true;
		}, () -> book() == null ? "sem livro" : "marcado " + book().markedResult() + " em " + book().resultPages()));
		// The text matches no page; the book must stay on the index with that text and no layout
		// problems.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": busca sem resultado", 20_000, () -> {
			GuideScreen.openIndex();
			for (char c : "zzzzqx".toCharArray()) {
				book().charTyped(c, 0);
			}
		}, () -> book() != null && book().page() == null && "zzzzqx".equals(book().searchText())
				&& book().problems().isEmpty(),
				() -> book() == null ? "sem livro" : book().problems().toString()));
		// Esc clears the search first and closes the book second.
		steps.add(new DevEndToEnd.Step("guia" + suffix + ": Esc limpa e depois fecha", 20_000, () -> {
			GuideScreen s = book();
			// The first Esc must empty the search and keep this same book as the screen.
			s.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
			if (!s.searchText().isEmpty() || Minecraft.getInstance().screen != s) {
				throw new DevEndToEnd.StepFailure("o primeiro Esc devia s\u00f3 limpar a busca");
			}
			// The second Esc must close the book; the check wants no screen at all.
			s.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
		}, () -> Minecraft.getInstance().screen == null,
				() -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
	}

	/**
	 * Every spread of `page`, up to MAX_SPREADS: each one is captured and fails the step if anything on it
	 * does not fit the sheet. Spreads past the last one pass at once.
	 */
	private static void spreads(List<DevEndToEnd.Step> steps, String page, String name) {
		// One step per possible spread, so a page's spreads are checked one by one across steps.
		for (int n = 0; n < MAX_SPREADS; n++) {
			// A fixed copy of the loop counter for the lambdas.
			int spread = n;
			// Capture names count from 1, for example guia-router-1 for the first spread of
			// router.
			String file = "guia-" + name + "-" + (n + 1);
			steps.add(new DevEndToEnd.Step("folhas " + file, 20_000, () -> {
				E2eUi.moveMouse(0, 0);
				GuideScreen s = book();
				// Turns only to spreads that exist; a spread beyond the page is left to the check.
				if (s != null && spread < s.spreads()) {
					s.turnTo(spread);
				}
			}, () -> {
				GuideScreen s = book();
				// Objects.equals lets the index, whose page is null, match a null page argument.
				if (s == null || !Objects.equals(page, s.page())) {
					return false;
				}
				// For a page with 3 spreads, the steps for spreads 3 to 15 pass here without
				// counting or capturing.
				if (spread >= s.spreads()) {
					return true; // the page has no such spread
				}
				// Waits six ticks and for the turn to have landed on this spread before judging
				// the layout.
				if (DevEndToEnd.stepTicks < 6 || s.spread() != spread) {
					return false;
				}
				if (!s.problems().isEmpty()) {
					throw new DevEndToEnd.StepFailure("n\u00e3o coube: " + String.join(" | ", s.problems()));
				}
				// Only spreads that passed are counted; the verdict step reads these counters.
				checkedSheets += s.visibleSheets();
				checkedSpreads++;
				DevEndToEnd.capture(Minecraft.getInstance(), file);
				return true;
			}, () -> {
				GuideScreen s = book();
				return s == null ? "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)
						: "par " + s.spread() + " de " + s.spreads() + ", " + s.problems().size() + " problema(s)";
			}));
		}
	}
}
