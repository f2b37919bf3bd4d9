/*
 * Builds ordered lists of end-to-end steps that drive range copy and paste on the router screen.
 * The steps select a machine through the server, hover and click the copy and paste buttons, press
 * key combinations, and click Undo and the footer's forget button. Each step pairs an action with
 * a condition that reads both sides: the router's remote machines through E2eWorld.onServer, and
 * the client menu snapshot for the clipboard text. Steps depend on the clipboard, exception and
 * notice left by earlier ones, so they must run in the order they are added.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.menu.MachineClipboard;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Os passos de ponta a ponta do copiar e colar de máquinas no alcance do roteador: o {@code ⧉}, o
 * {@code ⎘}, o desfazer, as teclas {@code Ctrl+C}/{@code Ctrl+V} e o {@code ✕} que esquece a cópia.
 */
final class E2eRangeCopySteps {
	private static final int CTRL = 2; // modificador Ctrl do GLFW

	private E2eRangeCopySteps() {
	}

	/**
	 * An empty suffix marks the base run, and only that run adds the dark-theme steps and uses
	 * real Shift+Ctrl+V. The suffix is also appended to every capture name, so each variant writes
	 * its own images.
	 */
	static void copySteps(List<DevEndToEnd.Step> steps, String label, String suffix, UUID player) {
		String prefix = label + "copiar: ";

		// The suppliers are read when the step runs, so the chest position is taken from
		// E2eRangeSteps at that moment, not when the list is built.
		steps.add(selectStep(prefix + "escolher o primeiro baú", player, () -> E2eRangeSteps.rangeChestA, RangeRowButtons.Action.COPY));
		// Waiting two ticks after moving the mouse gives the screen time to register the hover
		// before the tooltip capture that follows.
		steps.add(new DevEndToEnd.Step(prefix + "o mouse no ⧉", 20000L,
				() -> moveTo(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.COPY), "o ⧉"),
				() -> DevEndToEnd.stepTicks >= 2, () -> "⧉"));
		steps.add(E2eRangeReplaceSteps.hoverCapture(prefix + "dica do ⧉", "range-q1-copiar-dica" + suffix,
				() -> E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.COPY) != null));
		// Success needs the server clipboard to hold a chest, plus the client footer's forget
		// button and the row's paste button, which only appear once something is copied.
		steps.add(new DevEndToEnd.Step(prefix + "o ⧉ copia o baú", 20000L,
				() -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.COPY), "o ⧉"),
				() -> copied(player, Blocks.CHEST) && E2eRouterSteps.routerScreen().footerCenter(true) != null
						&& E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.PASTE) != null,
				() -> "cópia " + clipboard()));
		steps.add(E2eRangeSteps.rangeClipCheck(prefix + "rodapé"));
		steps.add(DevEndToEnd.capture("range-q2-copia-rodape" + suffix));
		// Only the base run adds the dark variant, and the theme is switched back to light so
		// later captures keep the light look.
		if (suffix.isEmpty()) {
			E2eVariants.escuro(steps, () -> {
				steps.add(E2eDarkSteps.themeClick(prefix + "tema escuro", GuiTheme.DARK));
				steps.add(E2eRangeSteps.rangeClipCheck(prefix + "rodapé no escuro"));
				steps.add(DevEndToEnd.capture("range-q2-copia-rodape-escuro"));
				steps.add(E2eDarkSteps.themeClick(prefix + "de volta ao tema claro", GuiTheme.LIGHT));
			});
		}

		/* O {@code ⎘} cola a cópia do baú na fornalha como exceção, com o aviso de desfazer. */
		steps.add(selectStep(prefix + "escolher a fornalha", player, () -> E2eRangeSteps.rangeFurnace, RangeRowButtons.Action.PASTE));
		steps.add(new DevEndToEnd.Step(prefix + "o mouse no ⎘", 20000L,
				() -> moveTo(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.PASTE), "o ⎘"),
				() -> DevEndToEnd.stepTicks >= 2, () -> "⎘"));
		steps.add(E2eRangeReplaceSteps.hoverCapture(prefix + "dica do ⎘", "range-q3-colar-dica" + suffix,
				() -> E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.PASTE) != null));
		// The paste is checked on the server: the furnace's effective back item mode becomes
		// EXTRACT, it is flagged as an exception, and the notice offers the machine-paste undo.
		steps.add(new DevEndToEnd.Step(prefix + "o ⎘ cola na fornalha, como exceção", 20000L,
				() -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.PASTE), "o ⎘"),
				() -> furnaceBack() == PortMode.EXTRACT && furnaceException() && pasteUndoShown(),
				() -> "aviso " + PanelNotices.current() + ", fornalha " + furnace()));
		steps.add(E2eRangeSteps.rangeClipCheck(prefix + "aviso do colar"));
		steps.add(DevEndToEnd.capture("range-q4-colado-aviso" + suffix));

		/* O desfazer do aviso restaura a fornalha ao perfil. */
		steps.add(new DevEndToEnd.Step(prefix + "Desfazer volta a fornalha ao perfil", 20000L,
				() -> E2eRouterSteps.clickPanel(E2eRouterSteps.panel().undoCenter(), "Desfazer"),
				() -> furnaceBack() == PortMode.NONE && !furnaceException() && !pasteUndoShown(),
				() -> "aviso " + PanelNotices.current() + ", fornalha " + furnace()));

		// Keys is true only in the base run, which picks the keyboard form of the group paste
		// inside keySteps.
		keySteps(steps, prefix, suffix.isEmpty(), player);
	}

	/** Os passos do teclado: {@code Ctrl+V} cola na fornalha, {@code Shift+Ctrl+V} (ou Shift + clique
	 * no {@code ⎘}) cola no grupo dela, {@code Ctrl+C} copia a fornalha e o {@code ✕} esquece a cópia. */
	private static void keySteps(List<DevEndToEnd.Step> steps, String prefix, boolean keys, UUID player) {
		// 86 is the GLFW key code for V, and this shortcut must produce the same result as the ⎘
		// button did.
		steps.add(new DevEndToEnd.Step(prefix + "Ctrl+V cola na fornalha", 20000L, () -> press(86, CTRL),
				() -> furnaceBack() == PortMode.EXTRACT && furnaceException() && pasteUndoShown(),
				() -> "fornalha " + furnace()));
		steps.add(new DevEndToEnd.Step(prefix + (keys ? "Shift + Ctrl+V" : "Shift + clique no ⎘") + " cola no grupo da fornalha", 20000L,
				() -> {
					// Clearing first means pasteUndoShown can only pass on a notice raised by this
					// group paste, not one left by the previous Ctrl+V.
					PanelNotices.clear();
					if (keys) press(86, CTRL | GLFW.GLFW_MOD_SHIFT);
					else {
						/* Simula o Shift segurado durante o clique no {@code ⎘}. */
						RangeRowButtons.e2eShift = true;
						// The finally resets the flag even if the click throws, so Shift is not
						// left held for later steps.
						try {
							E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.PASTE), "o ⎘");
						} finally {
							RangeRowButtons.e2eShift = false;
						}
					}
				},
				() -> furnaceProfileBack() == PortMode.EXTRACT && !furnaceException() && pasteUndoShown(),
				() -> "fornalha " + furnace()));
		// Undoing the group paste sets the profile back to NONE while the furnace's own exception
		// comes back, which the condition checks.
		steps.add(new DevEndToEnd.Step(prefix + "Desfazer volta o perfil do grupo", 20000L,
				() -> E2eRouterSteps.clickPanel(E2eRouterSteps.panel().undoCenter(), "Desfazer"),
				() -> furnaceProfileBack() == PortMode.NONE && furnaceException() && !pasteUndoShown(),
				() -> "fornalha " + furnace()));
		/* Antes de copiar, a fornalha volta ao perfil no servidor. */
		steps.add(new DevEndToEnd.Step(prefix + "Ctrl+C copia a fornalha", 20000L, () -> {
			// Reverting on the server first is what lets the copy condition require that the
			// furnace has no exception.
			E2eWorld.onServer(server -> {
				RouterBlockEntity router = E2eWorld.router(server, E2eRangeSteps.rangeRouter);
				router.revertToProfile(router.remoteMachines().index(E2eRangeSteps.rangeFurnace));
				return null;
			});
			// 67 is the GLFW key code for C.
			press(67, CTRL);
		},
				() -> copied(player, Blocks.FURNACE) && !furnaceException(),
				() -> "cópia " + clipboard()));
		// The condition reads only the client: an empty snapshot clipboard, no footer forget
		// button and no paste button on the row.
		steps.add(new DevEndToEnd.Step(prefix + "o ✕ do rodapé esquece a cópia", 20000L,
				() -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().footerCenter(true), "o ✕ da cópia"),
				() -> clipboard() == null
						&& E2eRouterSteps.routerScreen().footerCenter(true) == null
						&& E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.PASTE) == null,
				() -> "cópia " + clipboard()));
		/* Limpa o aviso e fecha o grupo dos baús se ele ainda estiver aberto. */
		steps.add(new DevEndToEnd.Step(prefix + "sem o aviso e com os baús fechados", 20000L,
				() -> {
					PanelNotices.clear();
					// The arrow is clicked only when the first chest's row is visible, that is,
					// while the chest group is open. If the arrow is missing or the group is
					// already closed, nothing is clicked.
					int[] arrow = E2eRouterSteps.routerScreen().rangeArrowPoint(E2eRangeSteps.rangeGroup(Blocks.CHEST));
					if (arrow != null && E2eRouterSteps.routerScreen().rangeRowCenter(
							EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeChestA))) != null)
						E2eUi.click(E2eRouterSteps.routerScreen(), arrow[0], arrow[1]);
				},
				() -> PanelNotices.current() == null
						&& E2eRouterSteps.routerScreen().rangeRowCenter(
						EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeChestA))) == null,
				() -> "aviso " + PanelNotices.current()));
	}

	/** Copiar e colar pelo teclado sem o upgrade: a cópia aparece no visor e o {@code ✕} a esquece. */
	static void noUpgradeSteps(List<DevEndToEnd.Step> steps, String label, UUID player) {
		// Without the upgrade the range list is not shown, so the copy can only show up in the
		// footer. The step also waits at least four ticks.
		String prefix = label + "sem upgrade: ";
		steps.add(new DevEndToEnd.Step(prefix + "Ctrl+C copia a presa", 20000L, () -> press(67, CTRL),
				() -> copied(player, Blocks.CHEST) && E2eRouterSteps.routerScreen().footerCenter(true) != null
						&& !E2eRouterSteps.routerScreen().rangeListShown() && DevEndToEnd.stepTicks >= 4,
				() -> "cópia " + clipboard()));
		steps.add(E2eRangeSteps.rangeClipCheck(prefix + "cópia no visor"));
		steps.add(DevEndToEnd.capture("range-q8-sem-upgrade-copia"));
		// This paste is judged only by the notice carrying the range "pasted" key, not by any
		// machine state.
		steps.add(new DevEndToEnd.Step(prefix + "Ctrl+V cola na presa", 20000L, () -> press(86, CTRL),
				() -> noticeHas("pasted"),
				() -> "aviso " + PanelNotices.current()));
		steps.add(new DevEndToEnd.Step(prefix + "o ✕ do visor esquece a cópia", 20000L,
				() -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().footerCenter(true), "o ✕ da cópia no visor"),
				() -> clipboard() == null && E2eRouterSteps.routerScreen().footerCenter(true) == null,
				() -> "cópia " + clipboard()));
		// Leaves no notice behind for whatever steps follow.
		steps.add(new DevEndToEnd.Step(prefix + "sem o aviso", 20000L, PanelNotices::clear, () -> PanelNotices.current() == null,
				() -> "aviso"));
	}

	/** Escolhe pelo servidor a máquina na posição dada e espera o alvo e o botão aparecerem na tela. */
	private static DevEndToEnd.Step selectStep(
			String displayName, UUID player, Supplier<BlockPos> chest, RangeRowButtons.Action button) {
		// The server resolves the machine's index in the router, then sends the selection with id,
		// index and position. The client must then show that target and the expected button for
		// two ticks.
		return new DevEndToEnd.Step(displayName, 20000L,
				() -> E2eWorld.onServer(server -> {
					BlockPos pos = chest.get();
					int at = E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines().index(pos);
					E2eRangeSteps.selectOnServer(server, player, id -> SelectTargetPayload.machine(id, at, pos));
					return null;
				}),
				() -> E2eRangeSteps.rangeTargetIs(EditTarget.machine(E2eRangeSteps.rangeMachine(chest.get())))
						&& E2eRouterSteps.routerScreen().rangeButtonCenter(button) != null
						&& DevEndToEnd.stepTicks >= 2,
				() -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target());
	}

	/** Confere a cópia do bloco no servidor e a cópia mostrada pelo menu do cliente. */
	private static boolean copied(UUID player, Block block) throws Exception {
		// The block's registry key must equal the entry's block on the server, and the client
		// snapshot must also show a copy; a missing entry counts as false.
		boolean server = E2eWorld.onServer(s -> {
			MachineClipboard.Entry entry = MachineClipboard.get(player);
			return entry != null && entry.block().equals(BuiltInRegistries.BLOCK.getKey(block));
		});
		return server && clipboard() != null;
	}

	private static @Nullable String clipboard() throws DevEndToEnd.StepFailure {
		Component snapshot = E2eRouterSteps.routerScreen().getMenu().snapshot().clipboard();
		// An empty snapshot text becomes null, so callers test for null to mean no copy.
		return snapshot.getString().isEmpty() ? null : snapshot.getString();
	}

	private static void press(int key, int mods) throws DevEndToEnd.StepFailure {
		// The key is sent as a press followed by a release, with scancode 0 and the same
		// modifiers, so the screen sees one full keystroke.
		E2eRouterSteps.routerScreen().keyPressed(key, 0, mods);
		E2eRouterSteps.routerScreen().keyReleased(key, 0, mods);
	}

	static boolean pasteUndoShown() {
		PanelNoticePayload notice = PanelNotices.current();
		// Only a notice whose undo is the machine paste counts; other notices and no notice both
		// give false.
		return notice != null && notice.undo() == PanelNoticePayload.Undo.UNDO_MACHINE_PASTE;
	}

	static boolean noticeHas(String key) {
		PanelNoticePayload notice = PanelNotices.current();
		// The given key is appended to the range notice prefix and searched for anywhere in the
		// message tree.
		return notice != null && has(notice.message(), "gui.wirelessautomate.panel.notice.range." + key);
	}

	/** Procura a chave de tradução na mensagem e, recursivamente, nas partes dela. */
	private static boolean has(Component message, String key) {
		// The search is depth-first and returns on the first match, so a key nested inside any
		// sibling part is found too.
		if (message.getContents() instanceof TranslatableContents t && t.getKey().equals(key)) return true;
		for (Component part : message.getSiblings()) if (has(part, key)) return true;
		return false;
	}

	private static RangeView.MachineView furnace() throws DevEndToEnd.StepFailure {
		return E2eRangeSteps.rangeView().machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace));
	}

	private static boolean furnaceException() throws Exception {
		return E2eWorld.onServer(server -> {
			RemoteMachines machines = E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines();
			// A furnace that the router no longer holds as a machine counts as having no
			// exception.
			RemoteMachine machine = machines.machine(machines.index(E2eRangeSteps.rangeFurnace));
			return machine != null && machine.hasException();
		});
	}

	/** O modo efetivo de itens no lado de trás da fornalha, lido no servidor. */
	private static PortMode furnaceBack() throws Exception {
		return E2eWorld.onServer(server -> {
			RemoteMachines machines = E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines();
			RemoteMachine machine = machines.machine(machines.index(E2eRangeSteps.rangeFurnace));
			// This reads the machine's effective settings, whereas profileBack reads the group
			// profile, so the two can differ while an exception is set.
			return machines.effective(machine).face(ResourceType.ITEM, RemoteSide.BACK).mode();
		});
	}

	/** O mesmo lado, lido no perfil do grupo da fornalha. */
	private static PortMode furnaceProfileBack() throws Exception {
		return E2eWorld.onServer(server -> profileBack(server));
	}

	/**
	 * The furnace's group is looked up from its machine entry, and the back item mode is read from
	 * that group's profile.
	 */
	private static PortMode profileBack(MinecraftServer server) {
		RemoteMachines machines = E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines();
		return machines.groupOf(machines.machine(machines.index(E2eRangeSteps.rangeFurnace))).profile()
				.face(ResourceType.ITEM, RemoteSide.BACK).mode();
	}

	private static void moveTo(int @Nullable [] point, String what) throws DevEndToEnd.StepFailure {
		// A missing point fails the step with a message naming what was looked for, rather than
		// moving the mouse blindly.
		if (point == null) throw new DevEndToEnd.StepFailure("não achei " + what + " na tela do roteador");
		E2eUi.moveMouse(point[0], point[1]);
	}
}
