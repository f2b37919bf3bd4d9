/*
 * Builds the ordered list of end-to-end steps that drive the Tablet's tree view over one elite
 * router linked to twelve machines: a source chest, a sink chest and ten furnaces. The static
 * positions, the furnace list and the furnace group id are filled by the setUp step on the server
 * side, and every later step and helper reads them, so setUp must run before any other step. The
 * helpers read the client's copy of the server page (rows, furnaceRows, live, panelTarget) and the
 * screen coordinates of tree parts (center), so each step can click where a player would and then
 * wait for the result. treeSteps fixes the order: setup, search and open, choose and highlight,
 * captures, theme and keyboard checks, show-all, arrows, reopen, rename, close, map, the
 * Portuguese variant and finally tearDown.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.client.tablet.ListTree;
import io.github.sylelor.wirelessautomate.client.tablet.TabletList;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Os passos do Tablet sobre um roteador com muitas máquinas (o 7l): a árvore, o "mais N", as setas,
 * fechar e reabrir, renomear, o mapa com as máquinas do roteador, o tema escuro e o português.
 */
final class E2eTabletTreeSteps {

    /**
     * Holds only static step builders, so it is never instantiated.
     */
    private E2eTabletTreeSteps() {}

    /**
     * Used both as the router's name in setUp and as the search text in openTreeSteps, so the
     * search finds exactly this router; renameSteps restores the same literal afterwards.
     */
    private static final String NAME = "E2E Arvore";

    /** As fornalhas ligadas ao roteador. */
    private static final int FURNACES = 10;

    /** O índice da primeira fornalha: a origem e o destino vêm antes dela. */
    private static final int FIRST_FURNACE = 2;

    /** A máquina configurada sem rede. */
    private static final int EXCEPTION = 2;

    /**
     * Every position stays at BlockPos.ZERO until the setUp step assigns it on the server; node()
     * and the removal in tearDown read these values, so they only point at real blocks after setUp
     * has run.
     */
    private static BlockPos chest = BlockPos.ZERO;
    private static BlockPos router = BlockPos.ZERO;
    private static BlockPos source = BlockPos.ZERO;
    private static BlockPos sink = BlockPos.ZERO;
    /**
     * Cleared and refilled by setUp; entry i is linked after the source and the sink, so it
     * becomes machine index i + FIRST_FURNACE (furnaces.get(0) is machine 2, furnaces.get(5) is
     * machine 7).
     */
    private static final List<BlockPos> furnaces = new ArrayList<>();

    /**
     * Saved by the dark-theme steps just before switching to DARK and read again when the theme is
     * put back.
     */
    private static GuiTheme themeBefore = GuiTheme.LIGHT;
    /**
     * Stays -1 until setUp reads the group of the first furnace; showAllSteps and furnaceGroupRow
     * look up the More line and the Group row by this id.
     */
    private static int furnaceGroup = -1;

    /**
     * Appends all steps in their run order; the player's UUID is read here, while the list is
     * being built, so a client player must already exist at that moment and is the one setUp looks
     * up on the server.
     */
    static void treeSteps(List<DevEndToEnd.Step> list) {
        UUID playerId = Minecraft.getInstance().player.getUUID();

        list.add(setUp(playerId));
        openTreeSteps(list, "árvore: ");
        // Index 2 is the first furnace, because the source and the sink take indices 0 and 1.
        list.add(chooseMachine("árvore: ", 2));
        // Clicks the eye on machine 2 and passes once the highlight is lit at furnaces.get(0),
        // which is that same machine; the failure text reports how many highlights are lit.
        list.add(new DevEndToEnd.Step("árvore: o Olho acende a máquina", 20000L, () -> {
            int[] c = center(TabletList.TreePart.EYE, ListTree.Kind.MACHINE, 2);
            if (c == null) throw new DevEndToEnd.StepFailure("sem o Olho da fornalha #1");
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> HighlightRenderer.isLit(Level.OVERWORLD, furnaces.get(0)),
                () -> "acesas " + HighlightRenderer.count()));

        // Captured while items are flowing, so the source row shows a live MOVING status rather
        // than an idle one.
        list.add(flowingCapture("7l-tablet-arvore"));
        list.add(DevEndToEnd.clipCheck("Tablet: árvore"));
        list.add(E2eTabletSteps.listClipTooltip("Tablet: árvore"));

        // A mesma árvore no tema escuro.
        E2eVariants.escuro(list, () -> {
            // themeBefore is stored inside the action, at run time, so the restore step below puts
            // back whatever theme was active when this step ran.
            list.add(new DevEndToEnd.Step("árvore: tema escuro", 20000L, () -> {
                themeBefore = GuiThemes.current();
                GuiThemes.preview(GuiTheme.DARK);
            }, () -> GuiThemes.current() == GuiTheme.DARK, () -> "tema " + GuiThemes.current()));
            list.add(flowingCapture("7l-tablet-arvore-escuro"));
            list.add(new DevEndToEnd.Step("árvore: tema de volta", 20000L,
                    () -> GuiThemes.preview(themeBefore),
                    () -> GuiThemes.current() == themeBefore,
                    () -> "tema " + GuiThemes.current()));
        });

        // O ↓ desce para a máquina seguinte e o Enter a escolhe, sem mouse.
        list.add(new DevEndToEnd.Step("árvore: ↓ e Enter escolhem a máquina seguinte", 20000L, () -> {
            // From machine 2, one Down press moves to the next row and Enter selects it; the check
            // expects machine 3, the furnace that setUp renamed.
            TabletScreen screen = E2eTabletSteps.tabletScreen();
            screen.keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
            screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        }, () -> EditTarget.machine(3).equals(panelTarget()), () -> "alvo " + panelTarget()));

        // The order matters: showAllSteps ends with 8 furnaces on the page, and arrowSteps and
        // reopenSteps both check for exactly 8.
        showAllSteps(list);
        arrowSteps(list);
        reopenSteps(list);
        renameSteps(list);

        // The toggle on the router node (kind NODE, id 0) now closes the router, so the check
        // waits for the server page to carry no rows at all.
        list.add(new DevEndToEnd.Step("árvore: o ▸ fecha o roteador", 20000L, () -> {
            int[] c = center(TabletList.TreePart.TOGGLE, ListTree.Kind.NODE, 0);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> rows().isEmpty(), () -> "linhas " + rows().size()));

        // mapSteps checks that the router is still the chosen node in the list, even though its
        // tree was just closed.
        mapSteps(list);

        // The Portuguese run is added only through E2eVariants.pt and ends by switching back to
        // en_us and reopening the Tablet, which tearDown needs.
        E2eVariants.pt(list, () -> portugueseSteps(list));

        // tearDown is last, so it reads the router position set by setUp and still has a Tablet
        // screen open.
        list.add(tearDown());
    }

    /**
     * O renomear na lista: dois cliques no nome abrem a caixa, o jogador digita o nome e o Enter salva
     * no servidor. No fim os nomes voltam.
     */
    private static void renameSteps(List<DevEndToEnd.Step> list) {
        // The last argument shifts both clicks 6 pixels above the centre of the line; the attached
        // row is renamed through kind ATTACHED with id 0.
        renameStep(list, "roteador", "E2E Arvore Casa", ListTree.Kind.NODE, 0, 6);
        renameStep(list, "presa", "Fornalha Mestra", ListTree.Kind.ATTACHED, 0, 6);
        // Restores both names directly on the server, then waits until the client's snapshot shows
        // this router named "E2E Arvore" with an empty attached label again.
        list.add(new DevEndToEnd.Step("renomear: os nomes voltam", 20000L, () -> E2eWorld.onServer(server -> {
            E2eWorld.router(server, router).setName("E2E Arvore");
            E2eWorld.router(server, router).setAttachedLabel("");
            return null;
        }), () -> E2eTabletSteps.tabletScreen().getMenu().snapshot().nodes().stream()
                        .anyMatch(n -> n.key().equals(node()) && "E2E Arvore".equals(n.name())
                                && n.attachedLabel().isEmpty()),
                () -> "nomes não voltaram"));
    }

    /** Um nome: dois cliques abrem a caixa, o teclado compõe o nome e o Enter manda pro servidor. */
    private static void renameStep(List<DevEndToEnd.Step> list, String what, String name,
                                   ListTree.Kind kind, int id, int dy) {
        // This local boolean shadows the static router position, which is why the server check
        // below names the field as E2eTabletTreeSteps.router; true compares the router's name,
        // false its attached label.
        boolean router = kind == ListTree.Kind.NODE;
        list.add(new DevEndToEnd.Step("renomear: dois cliques no nome (" + what + ")", 20000L, () -> {
            int[] c = center(TabletList.TreePart.LINE, kind, id);
            if (c == null) throw new DevEndToEnd.StepFailure("sem a linha do " + what);
            // Two clicks at the same point are the double click that opens the name box; the check
            // also waits at least 3 ticks so the box is observed after the clicks have been
            // handled.
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1] - dy);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1] - dy);
        }, () -> E2eTabletSteps.tabletScreen().list().renaming() && DevEndToEnd.stepTicks >= 3,
                () -> "a caixa do nome não abriu"));

        // 40 backspaces apagam o nome que já veio na caixa antes de digitar o novo.
        list.add(new DevEndToEnd.Step("renomear: digitar o nome (" + what + ")", 20000L, () -> {
            // The new name is typed only after the old one is erased, and the step simply waits 3
            // ticks because nothing is sent to the server until Enter.
            for (int i = 0; i < 40; i++) E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            E2eUi.type(name);
        }, () -> DevEndToEnd.stepTicks >= 3, () -> ""));
        // The capture shows the box with the new name typed in but not yet saved.
        list.add(DevEndToEnd.capture("7s-tablet-renomear-" + what));

        // O Enter salva: a caixa fecha e o nome chega ao servidor.
        list.add(new DevEndToEnd.Step("renomear: Enter salva (" + what + ")", 20000L,
                () -> E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0), () -> {
                    // The box must close first; only then does the check ask the server whether
                    // the field selected by the boolean router now equals the typed name.
                    if (E2eTabletSteps.tabletScreen().list().renaming()) return false;
                    return E2eWorld.onServer(server -> {
                        RouterBlockEntity be = E2eWorld.router(server, E2eTabletTreeSteps.router);
                        return name.equals(router ? be.name() : be.attachedLabel());
                    });
                }, () -> "o servidor não recebeu o nome"));
    }

    /** Abre as máquinas do roteador no mapa, escolhe uma fornalha e confere o arrastar e o Centralizar. */
    private static void mapSteps(List<DevEndToEnd.Step> list) {
        // Machine 7 is the sixth furnace (furnaces.get(5)), chosen so that it only appears on the
        // map after zooming.
        int machine = FIRST_FURNACE + 5;

        // A aba do mapa mostra as máquinas do roteador escolhido na árvore.
        list.add(new DevEndToEnd.Step("mapa: abrir a aba com as máquinas do roteador", 20000L, () -> {
            TabletScreen screen = E2eTabletSteps.tabletScreen();
            // Passes once the router is the chosen node and the first furnace has a centre on the
            // map, which means its machines are drawn.
            screen.previewTab(TabletScreen.Tab.MAP);
        }, () -> node().equals(E2eTabletSteps.tabletScreen().list().chosen())
                        && E2eTabletSteps.tabletScreen().mapMachineCenter(FIRST_FURNACE) != null,
                () -> "sem as máquinas no mapa"));

        // Aproxima em cima da primeira fornalha até a fornalha escolhida aparecer.
        list.add(new DevEndToEnd.Step("mapa: aproximar", 20000L, () -> {
            // Scrolls up by 1.0 with the mouse over the first furnace, so the zoom is centred
            // there; the check needs at least 2 ticks and machine 7 visible.
            int[] c = E2eTabletSteps.tabletScreen().mapMachineCenter(FIRST_FURNACE);
            E2eTabletSteps.tabletScreen().mouseScrolled(c[0], c[1], 0.0, 1.0);
        }, () -> DevEndToEnd.stepTicks >= 2 && E2eTabletSteps.tabletScreen().mapMachineCenter(machine) != null,
                () -> "sem a fornalha no mapa"));

        // Clicar na fornalha a põe como alvo do painel.
        list.add(new DevEndToEnd.Step("mapa: clicar na fornalha a põe como alvo", 20000L, () -> {
            // Clicking machine 7 on the map must make it the panel's target, and the check waits
            // at least 4 ticks after that.
            int[] c = E2eTabletSteps.tabletScreen().mapMachineCenter(machine);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> EditTarget.machine(machine).equals(panelTarget()) && DevEndToEnd.stepTicks >= 4,
                () -> "alvo " + panelTarget()));

        list.add(DevEndToEnd.capture("7n-tablet-mapa-maquinas"));
        list.add(DevEndToEnd.clipCheck("Tablet: mapa com as máquinas"));

        // A paleta do mapa no escuro.
        E2eVariants.escuro(list, () -> {
            // The theme saved here is restored by the last map step, and only when the dark
            // variant is on.
            list.add(new DevEndToEnd.Step("mapa: tema escuro", 20000L, () -> {
                themeBefore = GuiThemes.current();
                GuiThemes.preview(GuiTheme.DARK);
            }, () -> GuiThemes.current() == GuiTheme.DARK, () -> "tema " + GuiThemes.current()));
            list.add(DevEndToEnd.capture("7n-tablet-mapa-maquinas-escuro"));
        });

        // Clicar no vazio larga o roteador e o mapa não desenha mais as máquinas dele.
        list.add(new DevEndToEnd.Step("mapa: clicar no vazio larga o roteador, sem ponto nem linha", 20000L,
                () -> {
                    // mapEmptyPoint gives a point with nothing drawn, so the click deselects; the
                    // check expects no chosen node and zero machines drawn.
                    int[] c = E2eTabletSteps.tabletScreen().mapEmptyPoint();
                    E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
                }, () -> DevEndToEnd.stepTicks >= 2 && E2eTabletSteps.tabletScreen().list().chosen() == null
                        && E2eTabletSteps.tabletScreen().mapMachinesDrawn() == 0,
                () -> "escolhido " + E2eTabletSteps.tabletScreen().list().chosen()
                        + ", desenha " + E2eTabletSteps.tabletScreen().mapMachinesDrawn()));

        // Arrastar no vazio move o mapa e faz aparecer o Centralizar.
        list.add(new DevEndToEnd.Step("mapa: arrastar move o mapa e o Centralizar aparece", 20000L, () -> {
            // A full press, drag and release is sent by hand; the drag deltas (30, -20) match the
            // offset between the press point and the release point.
            TabletScreen screen = E2eTabletSteps.tabletScreen();
            int[] c = screen.mapEmptyPoint();
            screen.mouseClicked(c[0], c[1], 0);
            screen.mouseDragged(c[0] + 30, c[1] - 20, 0, 30.0, -20.0);
            screen.mouseReleased(c[0] + 30, c[1] - 20, 0);
        }, () -> DevEndToEnd.stepTicks >= 2 && E2eTabletSteps.tabletScreen().mapPan()[0] != 0
                        && E2eTabletSteps.tabletScreen().list().chosen() == null
                        && E2eUi.find(E2eUi.byMessage(Component.translatable("gui.wirelessautomate.tablet.map.recenter")))
                        != null,
                () -> "pan " + Arrays.toString(E2eTabletSteps.tabletScreen().mapPan())));
        list.add(DevEndToEnd.capture("7n-tablet-mapa-arrastado"));
        list.add(DevEndToEnd.clipCheck("Tablet: mapa arrastado"));

        // O Centralizar volta o mapa ao jogador.
        list.add(new DevEndToEnd.Step("mapa: o Centralizar volta ao jogador", 20000L,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(Component.translatable("gui.wirelessautomate.tablet.map.recenter")),
                        "Centralizar")),
                () -> E2eTabletSteps.tabletScreen().mapPan()[0] == 0 && E2eTabletSteps.tabletScreen().mapPan()[1] == 0,
                () -> "pan " + Arrays.toString(E2eTabletSteps.tabletScreen().mapPan())));

        // The theme is restored only if the dark variant ran, because themeBefore is only set
        // there; the step then returns to the List tab that later steps click in.
        list.add(new DevEndToEnd.Step("mapa: tema de volta e a Lista", 20000L, () -> {
            if (E2eVariants.darkOn()) GuiThemes.preview(themeBefore);
            E2eTabletSteps.tabletScreen().previewTab(TabletScreen.Tab.LIST);
        }, () -> (!E2eVariants.darkOn() || GuiThemes.current() == themeBefore)
                && E2eTabletSteps.tabletScreen().currentTab() == TabletScreen.Tab.LIST,
                () -> "tema " + GuiThemes.current()));
    }

    /**
     * O "mais N": a vista mostra 8 fornalhas e esconde as outras 2. Clicar nele mostra as 10, e o
     * Mostrar menos volta às 8.
     */
    private static void showAllSteps(List<DevEndToEnd.Step> list) {
        // Scrolls with direction -1 until the More line of the furnace group is visible, then
        // clicks it; passes when all 10 furnaces are on the page instead of 8.
        list.add(new DevEndToEnd.Step("árvore: Mostrar todas", 20000L, () -> {
            int[] c = scrollUntil(-1, () -> center(TabletList.TreePart.LINE, ListTree.Kind.MORE, furnaceGroup));
            if (c == null) throw new DevEndToEnd.StepFailure("sem o \"mais N\"");
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> furnaceRows() == FURNACES, () -> "fornalhas na página " + furnaceRows()));

        // Rola até o Mostrar menos do grupo ficar na vista.
        list.add(new DevEndToEnd.Step("árvore: rolar até o grupo", 20000L,
                () -> scrollUntil(1, () -> center(TabletList.TreePart.FEW, ListTree.Kind.GROUP, furnaceGroup)),
                () -> center(TabletList.TreePart.FEW, ListTree.Kind.GROUP, furnaceGroup) != null,
                () -> "sem o Mostrar menos na vista"));
        list.add(DevEndToEnd.capture("7m-tablet-mostrar-todas"));
        list.add(DevEndToEnd.clipCheck("Tablet: mostrar todas"));

        // Clicking the group's FEW part should bring the page back to 8 furnaces, matching the 8
        // shown with 2 hidden when the tree first opens.
        list.add(new DevEndToEnd.Step("árvore: Mostrar menos", 20000L, () -> {
            int[] c = center(TabletList.TreePart.FEW, ListTree.Kind.GROUP, furnaceGroup);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> furnaceRows() == 8, () -> "fornalhas na página " + furnaceRows()));
    }

    /**
     * As setas do teclado: ← ← recolhe o grupo das fornalhas, → o abre, e com o foco na busca as setas
     * andam no texto sem mexer na árvore.
     */
    private static void arrowSteps(List<DevEndToEnd.Step> list) {
        // The check requires no furnace rows on the page and the furnace Group row marked
        // collapsed; source and sink rows are not counted by furnaceRows.
        list.add(new DevEndToEnd.Step("árvore: ← ← recolhe o grupo", 20000L, () -> {
            TabletScreen screen = E2eTabletSteps.tabletScreen();
            screen.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
            screen.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
        }, () -> furnaceRows() == 0 && furnaceGroupRow().collapsed(),
                () -> "linhas " + rows().size()));
        // One Right press must bring back exactly the 8 default furnaces, not all 10, with the
        // group no longer collapsed.
        list.add(new DevEndToEnd.Step("árvore: → abre o grupo", 20000L, () -> {
            E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
        }, () -> furnaceRows() == 8 && !furnaceGroupRow().collapsed(),
                () -> "linhas " + rows().size()));

        // Com o foco na busca, as setas andam no texto e a árvore fica como estava.
        list.add(new DevEndToEnd.Step("árvore: na busca, ← anda no texto e não mexe na árvore", 20000L,
                () -> {
                    // Clicks 4 pixels inside the search box's top-left corner to focus it; the
                    // check waits 20 ticks so any late change to the tree would show, and requires
                    // 8 furnaces, an expanded group and the box still focused.
                    TabletScreen screen = E2eTabletSteps.tabletScreen();
                    E2eUi.click(screen, screen.searchBox().getX() + 4, screen.searchBox().getY() + 4);
                    screen.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
                    screen.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
                }, () -> DevEndToEnd.stepTicks >= 20 && furnaceRows() == 8 && !furnaceGroupRow().collapsed()
                        && E2eTabletSteps.tabletScreen().searchBox().isFocused(),
                () -> "linhas " + rows().size()));
    }

    /** Fechar e reabrir o Tablet mantém o roteador aberto na árvore. */
    private static void reopenSteps(List<DevEndToEnd.Step> list) {
        // Closes through onClose and waits until Minecraft has no screen at all, so the reopen
        // below starts from the game view.
        list.add(new DevEndToEnd.Step("árvore: fechar o Tablet com o roteador aberto", 20000L,
                () -> E2eTabletSteps.tabletScreen().onClose(), () -> Minecraft.getInstance().screen == null,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        list.add(openTablet("árvore: reabrir o Tablet"));
        // The action does nothing; this step only checks that the reopened page still holds 8
        // furnaces, an Attached second row and a visible router toggle.
        list.add(new DevEndToEnd.Step("árvore: o roteador continua aberto", 20000L,
                () -> {},
                () -> furnaceRows() == 8 && rows().get(1) instanceof TabletRows.Attached
                        && center(TabletList.TreePart.TOGGLE, ListTree.Kind.NODE, 0) != null,
                () -> "linhas " + rows().size()));
    }

    /** Rola a lista, com o mouse sobre a primeira máquina visível, até a área aparecer; null se não
     *  aparecer ou se nenhuma máquina estiver na vista. */
    private static int @Nullable [] scrollUntil(int direction, Center area) throws Exception {
        // Returns the area's centre, or null when the area never appears within 20 scrolls or no
        // machine is visible to hold the mouse over.
        TabletScreen screen = E2eTabletSteps.tabletScreen();
        // Finds the first visible machine line among indices 0 to 11 (the twelve linked machines)
        // to scroll over; for example, if machines 0 and 1 are already off screen, machine 2
        // becomes the anchor.
        int[] at = null;
        for (int m = 0; m < 12 && at == null; m++) {
            at = center(TabletList.TreePart.LINE, ListTree.Kind.MACHINE, m);
        }
        int[] c = area.get();
        // The area is checked before each scroll, so no scrolling happens when it is already
        // visible; direction is passed as the vertical scroll amount.
        for (int i = 0; i < 20 && c == null && at != null; i++) {
            screen.mouseScrolled(at[0], at[1], 0.0, direction);
            c = area.get();
        }
        return c;
    }

    /** A captura com os baús movendo: a origem é enchida e o destino esvaziado a cada tick, até a
     *  origem aparecer movendo itens e sem aviso no painel. */
    private static DevEndToEnd.Step flowingCapture(String file) {
        // The action moves the mouse to (0, 0) and clears any panel notice before the step starts
        // checking.
        return new DevEndToEnd.Step("captura " + file + " com os baús movendo", 20000L, () -> {
            E2eUi.moveMouse(0, 0);
            PanelNotices.clear();
        }, () -> {
            // The check refills the first 4 source slots with 64 cobblestone and empties the sink
            // each time it runs, so the router always has items to move.
            E2eWorld.onServer(server -> {
                // The casts rely on setUp having placed chests at source and sink.
                Container from = (Container) server.overworld().getBlockEntity(source);
                Container to = (Container) server.overworld().getBlockEntity(sink);
                for (int i = 0; i < 4; i++) from.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
                to.clearContent();
                return null;
            });
            // Machine 0 is the source; the capture is taken only after 25 ticks, while it reports
            // MOVING with a nonzero item amount given and no notice on the panel.
            TabletRows.MachineLive live = live(0);
            if (DevEndToEnd.stepTicks < 25 || live == null
                    || live.status() != TabletRows.MachineStatus.MOVING
                    || live.given(ResourceType.ITEM) == 0 || PanelNotices.current() != null) return false;
            // The capture is taken inside the check, right before it returns true, so it happens
            // once at the moment every condition holds.
            DevEndToEnd.capture(Minecraft.getInstance(), file);
            return true;
        }, () -> "origem " + live(0));
    }

    /**
     * Builds the world on the server: three south-facing chests at x offsets 3, 5 and 7 from
     * chestB, the router on top of the first chest, and ten south-facing furnaces in a row 3
     * blocks north, at x offsets -2 to 7. It then configures the elite router and records the
     * furnace group, and the step passes once the node index lists the router with 12 remote
     * machines, the 2 chests plus the 10 furnaces.
     */
    private static DevEndToEnd.Step setUp(UUID playerId) {
        return new DevEndToEnd.Step("árvore: preparar", 20000L, () -> E2eWorld.onServer(server -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = player.serverLevel();
            // The chest at this position only carries the router; the source and sink chests are
            // the ones wired into the network.
            chest = E2eWorld.chestB.offset(3, 0, 0);
            router = chest.above();
            source = E2eWorld.chestB.offset(5, 0, 0);
            sink = E2eWorld.chestB.offset(7, 0, 0);
            furnaces.clear();
            for (BlockPos pos : List.of(chest, source, sink)) {
                level.setBlockAndUpdate(pos,
                        Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH));
            }
            for (int i = 0; i < FURNACES; i++) {
                // i - 2 runs from -2 for i = 0 to 7 for i = 9, so the ten furnaces sit side by
                // side.
                BlockPos pos = E2eWorld.chestB.offset(i - 2, 0, -3);
                furnaces.add(pos);
                level.setBlockAndUpdate(pos,
                        Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
            }
            // The router is placed facing UP at the ELITE tier, and the block entity fetched below
            // belongs to this placement.
            level.setBlockAndUpdate(router, ModBlocks.ROUTER.get().defaultBlockState()
                    .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ELITE));
            RouterBlockEntity r = E2eWorld.router(server, router);
            r.setName(NAME);
            r.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
            // A ordem de ligar dá os índices: a origem é 0, o destino 1 e as fornalhas vêm a partir de 2.
            r.linkMachine(source);
            r.linkMachine(sink);
            for (BlockPos pos : furnaces) r.linkMachine(pos);
            // Machine 0 extracts items from its up face and machine 1 inserts them into its up
            // face, both on the main network, which gives flowingCapture its flow.
            r.configureFace(EditTarget.machine(0), ResourceType.ITEM, Direction.UP,
                    PortMode.EXTRACT, 0, RedstoneMode.IGNORE, E2eWorld.mainNetwork);
            r.configureFace(EditTarget.machine(1), ResourceType.ITEM, Direction.UP,
                    PortMode.INSERT, 0, RedstoneMode.IGNORE, E2eWorld.mainNetwork);
            // Machine 3, the second furnace, gets its own label, and it is the machine that the
            // Down and Enter step expects to select.
            r.renameTarget(EditTarget.machine(3), "Fundição 2");
            // A primeira fornalha tem a face configurada sem rede.
            r.configureFace(EditTarget.machine(EXCEPTION), ResourceType.ITEM, Direction.UP,
                    PortMode.INSERT, 0, RedstoneMode.IGNORE);
            // Sets the router's own north face to insert items, separate from the linked machines'
            // faces.
            r.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.INSERT);
            // Read after all links are made, so the group id is the one the server uses when
            // grouping the furnaces on the page.
            furnaceGroup = r.remoteMachines().machine(FIRST_FURNACE).group();
            // Registers the router in the node index for this player, and the check below reads
            // that index entry.
            NodeIndex.placedBy(r, playerId);
            return null;
        }), () -> E2eWorld.onServer(server -> {
            // 12 = source + sink + FURNACES; the entry is null until the index knows the router.
            NodeIndex.Entry entry = NodeIndex.get(server).entry(node());
            return (entry != null && entry.remotes().total() == 12);
        }), () -> "máquinas no índice");
    }

    /** Acha o roteador pela busca e abre a árvore dele. */
    private static void openTreeSteps(List<DevEndToEnd.Step> list, String label) {
        // clearAll first removes any earlier search or selection; the search box is then focused
        // and NAME is typed like a player would.
        list.add(new DevEndToEnd.Step(label + "achar o roteador pela busca", 20000L, () -> {
            TabletScreen screen = E2eTabletSteps.tabletScreen();
            screen.list().clearAll();
            screen.setFocused(screen.searchBox());
            E2eUi.type(NAME);
        }, () -> {
            // The snapshot is read before the suggestion check; while suggestions are open, Esc is
            // pressed and false is returned so the next check sees a clear tree.
            TabletSnapshot s = E2eTabletSteps.tabletScreen().getMenu().snapshot();
            // O Esc fecha as sugestões da busca, que ficam por cima da árvore.
            if (E2eTabletSteps.tabletScreen().list().suggestionsOpen()) {
                E2eTabletSteps.tabletScreen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                return false;
            }
            // Passes only when the server has the query, exactly one node matches with 12 machines
            // linked, and that node's toggle is visible.
            return s.query().text().equals(NAME)
                    && s.nodes().size() == 1 && s.nodes().getFirst().linked() == 12
                    && center(TabletList.TreePart.TOGGLE, ListTree.Kind.NODE, 0) != null;
        }, () -> "nós " + E2eTabletSteps.tabletScreen().getMenu().snapshot().nodes().size()));

        // The check requires 8 furnaces shown with a More row hiding 2, a Group as the first row,
        // the Attached row second, and the first furnace's line on screen.
        list.add(new DevEndToEnd.Step(label + "o ▸ abre o roteador", 20000L, () -> {
            int[] c = center(TabletList.TreePart.TOGGLE, ListTree.Kind.NODE, 0);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> furnaceRows() == 8
                        && rows().stream().anyMatch(r -> r instanceof TabletRows.More m && m.hidden() == 2)
                        && rows().getFirst() instanceof TabletRows.Group
                        && rows().get(1) instanceof TabletRows.Attached
                        && center(TabletList.TreePart.LINE, ListTree.Kind.MACHINE, FIRST_FURNACE) != null,
                () -> "linhas " + rows()));
    }

    /**
     * Clicks the machine's line in the tree; passes when the router is the chosen node, the panel
     * targets that machine, and at least 4 ticks have passed.
     */
    private static DevEndToEnd.Step chooseMachine(String label, int index) {
        return new DevEndToEnd.Step(label + "escolher a máquina " + index, 20000L, () -> {
            int[] c = center(TabletList.TreePart.LINE, ListTree.Kind.MACHINE, index);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> node().equals(E2eTabletSteps.tabletScreen().list().chosen())
                        && EditTarget.machine(index).equals(panelTarget()) && DevEndToEnd.stepTicks >= 4,
                () -> "alvo " + panelTarget());
    }

    /**
     * Os passos da árvore em português: tira a busca, fecha, troca a língua, repete e volta ao inglês.
     */
    private static void portugueseSteps(List<DevEndToEnd.Step> list) {
        // The search is cleared first so the server holds an empty query before the Tablet is
        // closed and the language changes.
        list.add(clearSearch("árvore: "));
        list.add(E2eSteps.close("árvore: fechar o Tablet"));
        list.add(E2eSteps.language("pt_br"));

        list.add(openTablet("pt: árvore: abrir o Tablet"));
        openTreeSteps(list, "pt: árvore: ");
        // Uses FIRST_FURNACE, the same machine 2 that the English run chose.
        list.add(chooseMachine("pt: árvore: ", FIRST_FURNACE));
        list.add(flowingCapture("7l-tablet-arvore-pt"));
        list.add(DevEndToEnd.clipCheck("pt: Tablet: árvore"));
        list.add(E2eTabletSteps.listClipTooltip("pt: Tablet: árvore"));

        // Closes the router's tree so the page is empty before the search is cleared again.
        list.add(new DevEndToEnd.Step("pt: árvore: fechar o roteador", 20000L, () -> {
            int[] c = center(TabletList.TreePart.TOGGLE, ListTree.Kind.NODE, 0);
            E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
        }, () -> rows().isEmpty(), () -> "linhas " + rows().size()));

        list.add(clearSearch("pt: árvore: "));
        list.add(E2eSteps.close("pt: árvore: fechar o Tablet"));
        list.add(E2eSteps.language("en_us"));
        // Reopens the Tablet in English so the steps after this variant, and tearDown, find a
        // Tablet screen.
        list.add(openTablet("árvore: abrir o Tablet de novo"));
    }

    /** Tira a busca e espera o servidor confirmar a busca vazia. */
    private static DevEndToEnd.Step clearSearch(String label) {
        // Clears the search on the client and passes only when the server's snapshot reports an
        // empty query.
        return new DevEndToEnd.Step(label + "tirar a busca", 20000L,
                () -> E2eTabletSteps.tabletScreen().list().clearAll(),
                () -> E2eTabletSteps.tabletScreen().getMenu().snapshot().query().text().isEmpty(),
                () -> "busca ainda no servidor");
    }

    /**
     * The check passes only once the current screen is a TabletScreen; the failure text names
     * whatever screen is open instead.
     */
    private static DevEndToEnd.Step openTablet(String name) {
        // Abre o Tablet como o botão direito: usando o item da mão principal.
        return new DevEndToEnd.Step(name, 20000L, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
        }, () -> Minecraft.getInstance().screen instanceof TabletScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    private static DevEndToEnd.Step tearDown() {
        // Clears the client's search and highlights first, then undoes setUp on the server: the
        // range upgrade is removed, machines are unlinked one at a time from index 0 until none
        // remain, both chests are emptied, and every placed block is removed. The check waits for
        // the router's entry to leave the node index and for the search query to be empty.
        return new DevEndToEnd.Step("árvore: limpar", 20000L, () -> {
            E2eTabletSteps.tabletScreen().list().clearAll();
            HighlightRenderer.clear();
            E2eWorld.onServer(server -> {
                ServerLevel level = server.overworld();
                RouterBlockEntity r = E2eWorld.router(server, router);
                r.removeRangeUpgrade();
                while (!r.remoteMachines().machines().isEmpty()) r.unlinkMachine(0, null);
                ((Container) level.getBlockEntity(source)).clearContent();
                ((Container) level.getBlockEntity(sink)).clearContent();
                // The router is removed before the chests and furnaces that setUp placed.
                level.removeBlock(router, false);
                for (BlockPos pos : List.of(chest, source, sink)) level.removeBlock(pos, false);
                for (BlockPos pos : furnaces) level.removeBlock(pos, false);
                return null;
            });
        }, () -> E2eWorld.onServer(server -> NodeIndex.get(server).entry(node()) == null)
                && E2eTabletSteps.tabletScreen().getMenu().snapshot().query().text().isEmpty(),
                () -> "roteador ainda no índice");
    }

    /**
     * The key is built from the current router position, so before setUp it points at
     * BlockPos.ZERO.
     */
    private static NodeIndex.NodeKey node() {
        return new NodeIndex.NodeKey(Level.OVERWORLD, router);
    }

    /** O centro de uma parte da árvore na tela, onde o jogador clica. */
    private static int @Nullable [] center(TabletList.TreePart part, ListTree.Kind kind, int id)
            throws DevEndToEnd.StepFailure {
        // Returns null when that part of this router's tree is not on screen; callers that do not
        // check for null rely on an earlier step having made it visible.
        return E2eTabletSteps.tabletScreen().list().treeCenter(part, node(), kind, id);
    }

    /** As linhas na página do servidor. */
    private static List<TabletRows.Row> rows() throws DevEndToEnd.StepFailure {
        // These are the rows of the page the server sent in the last snapshot, not what the list
        // happens to draw.
        return E2eTabletSteps.tabletScreen().getMenu().snapshot().rows().rows();
    }

    /** Quantas fornalhas estão na página (nenhuma com o grupo recolhido). */
    private static long furnaceRows() throws DevEndToEnd.StepFailure {
        // Counts machine rows with index FIRST_FURNACE or higher, so the source and sink never
        // count: 0 with the group collapsed, 8 by default, 10 after Mostrar todas.
        return rows().stream()
                .filter(r -> r instanceof TabletRows.Machine m && m.index() >= FIRST_FURNACE).count();
    }

    /**
     * Throws a step failure instead of returning null, so arrow checks fail with a clear message
     * when the group row is not on the page.
     */
    private static TabletRows.Group furnaceGroupRow() throws DevEndToEnd.StepFailure {
        for (TabletRows.Row row : rows()) {
            if (row instanceof TabletRows.Group group && group.id() == furnaceGroup) return group;
        }
        throw new DevEndToEnd.StepFailure("sem o grupo das fornalhas na página");
    }

    /**
     * The lives list runs parallel to the machine rows in page order, so the counter is the
     * position of the matching machine among machine rows only; for rows Group, Attached, Machine
     * 0, Machine 1, Machine 2, index 2 maps to lives.get(2). Returns null if the machine is not on
     * the page or lives is shorter.
     */
    private static TabletRows.@Nullable MachineLive live(int index) throws DevEndToEnd.StepFailure {
        TabletRows page = E2eTabletSteps.tabletScreen().getMenu().snapshot().rows();
        int machine = 0;
        for (TabletRows.Row row : page.rows()) {
            if (row instanceof TabletRows.Machine m) {
                if (m.index() == index) {
                    return machine < page.lives().size() ? page.lives().get(machine) : null;
                }
                machine++;
            }
        }
        return null;
    }

    /**
     * Null when no panel is open or its snapshot is empty; otherwise the router snapshot's edit
     * target, which the steps compare with EditTarget.machine.
     */
    private static @Nullable EditTarget panelTarget() throws DevEndToEnd.StepFailure {
        TabletPanelPayload panel = E2eTabletSteps.tabletScreen().panel();
        return panel == null ? null : panel.snapshot().map(RouterSnapshot::target).orElse(null);
    }

    /**
     * A supplier that may throw, so scrollUntil can retry a center lookup after each scroll.
     */
    private interface Center {
        int @Nullable [] get() throws Exception;
    }
}
