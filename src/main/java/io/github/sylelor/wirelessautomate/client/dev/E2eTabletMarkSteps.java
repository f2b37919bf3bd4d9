/*
 * Builds the end-to-end sequence that tests multi-selection on the tablet. It copies a furnace
 * router's profile, marks routers A and B and three furnaces, pastes onto those marks and undoes
 * the paste. It then marks the whole furnace type and pastes onto that group. Each helper returns
 * a DevEndToEnd.Step made of a name, the same 20_000 limit, an action, a check that decides when
 * the step is done, and a message for failure. Snapshots taken by one step's action (routers A and
 * B, the furnace group profile, the theme) are read by a later step's check or action, so the
 * order set in markSteps must be kept.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/** Entre seleções: marcar na visão por roteadores, por máquinas (busca, fornalhas), copiar/colar no grupo marcado e o bloco. */
final class E2eTabletMarkSteps {

    private E2eTabletMarkSteps() {}

    /**
     * Registry id of the vanilla furnace, used to find the furnace group header row in the
     * machines list.
     */
    private static final ResourceLocation FURNACE =
            BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);
    /** Índices das três fornalhas marcadas. */
    private static final List<Integer> MARKED = List.of(5, 6, 7);

    /**
     * Presets of routers A and B, recorded by the paste-on-marked action just before it clicks
     * Paste; the undo check compares the live presets against them with equals, so the paste step
     * must run before that undo.
     */
    private static @Nullable RouterPreset aBefore;
    private static @Nullable RouterPreset bBefore;
    /**
     * Theme active when the dark variant starts; the restore step reads this field when it runs,
     * so it puts back whatever theme was current at that moment.
     */
    private static GuiTheme themeBefore = GuiTheme.LIGHT;
    /**
     * Copy of the furnace group profile taken before pasting onto the group; the group undo passes
     * only when the live profile is sameAs this copy again.
     */
    private static MachineConfig groupBefore = new MachineConfig();

    /**
     * Appends the whole marking scenario in order; each step assumes the screen state left by the
     * ones before it: selection mode, the current view and the copied profile.
     */
    static void markSteps(List<DevEndToEnd.Step> steps) {
        // Máquinas: a fonte deste ensaio
        steps.add(E2eTabletMachinesSteps.chooseMachine("marcar: ", 2));
        // Setting the furnace router's west item port to INSERT on the server gives the copied
        // profile a known trait, which the paste check later looks for on router A; the step
        // passes once the snapshot's profile originates at the chosen machine node.
        steps.add(new DevEndToEnd.Step("marcar: copiar o perfil do roteador das fornalhas", 20_000, () -> {
            E2eWorld.onServer(s -> {
                E2eWorld.router(s, E2eTabletMachinesSteps.router)
                        .setMode(ResourceType.ITEM, Direction.WEST, PortMode.INSERT);
                return null;
            });
            // copyCenter gives the button's screen center as {x, y}, or null when the button is
            // not shown.
            int[] copy = E2eTabletSteps.tabletScreen().list().copyCenter();
            if (copy == null) throw new DevEndToEnd.StepFailure("sem o Copiar perfil");
            E2eUi.click(E2eTabletSteps.tabletScreen(), copy[0], copy[1]);
        }, () -> E2eTabletSteps.tabletScreen().getMenu()
                .snapshot().profile()
                .map(p -> p.origin().equals(E2eTabletMachinesSteps.node()))
                .orElse(false),
                () -> "perfil " + E2eTabletSteps.tabletScreen().getMenu()
                        .snapshot().profile()));

        // Por roteadores: A e B na lista, sem marcas
        steps.add(new DevEndToEnd.Step("marcar: Selecionar na visão por roteadores", 20_000, () -> {
            // Enters selection mode, then uses the view toggle with false to leave the machines
            // view; clearAll drops any earlier marks so the counts start from zero.
            E2eTabletSteps.tabletScreen().previewMulti(true, 0);
            int[] back = E2eTabletSteps.tabletScreen().list().machines().viewCenter(false);
            E2eUi.click(E2eTabletSteps.tabletScreen(), back[0], back[1]);
            E2eTabletSteps.tabletScreen().list().clearAll();
        }, () -> !E2eTabletMachinesSteps.page().active()
                && E2eTabletSteps.tabletScreen().getMenu()
                        .snapshot().query().text().isEmpty() // a busca das máquinas não escapa
                && E2eTabletSteps.tabletScreen().getMenu()
                        .snapshot().nodes().stream()
                        .anyMatch(n -> n.key().equals(nodeA()))
                && E2eTabletSteps.tabletScreen().getMenu()
                        .snapshot().nodes().stream()
                        .anyMatch(n -> n.key().equals(nodeB())),
                () -> "ainda em Máquinas ou sem A e B na lista"));
        // Router marks are made by clicking list rows; this check only waits one tick, and the
        // router count appears in the failure message.
        steps.add(markRouter("marcar: o roteador A", E2eTabletMarkSteps::nodeA));
        steps.add(markRouter("marcar: o roteador B", E2eTabletMarkSteps::nodeB));

        // De volta: por máquinas
        steps.add(new DevEndToEnd.Step("marcar: de volta a Máquinas", 20_000, () -> {
            // viewCenter(true) is the toggle back to the machines view; the search is redone
            // afterwards so the furnace rows are listed again before marking.
            int[] machines = E2eTabletSteps.tabletScreen().list().machines().viewCenter(true);
            E2eUi.click(E2eTabletSteps.tabletScreen(), machines[0], machines[1]);
        }, () -> E2eTabletMachinesSteps.page().active(),
                () -> "visão por máquinas não chegou"));
        steps.add(E2eTabletMachinesSteps.search("marcar: "));
        steps.add(markFurnaces("marcar: "));

        steps.add(captureMarked("7q-tablet-marcar-maquinas"));
        steps.add(DevEndToEnd.clipCheck("Tablet: marcar máquinas"));

        E2eVariants.escuro(steps, () -> {
            // As marcas no tema escuro
            steps.add(new DevEndToEnd.Step("marcar: tema escuro", 20_000, () -> {
                // Saved here in the action rather than when the steps are built, so it holds the
                // theme that was current just before the switch to dark.
                themeBefore = GuiThemes.current();
                GuiThemes.preview(GuiTheme.DARK);
            }, () -> GuiThemes.current() == GuiTheme.DARK,
                    () -> "tema " + GuiThemes.current()));
            steps.add(captureMarked("7q-tablet-marcar-maquinas-escuro"));
            steps.add(new DevEndToEnd.Step("marcar: tema de volta", 20_000,
                    () -> GuiThemes.preview(themeBefore),
                    () -> GuiThemes.current() == themeBefore,
                    () -> "tema " + GuiThemes.current()));
        });

        // Colar nos roteadores A e B e nas três fornalhas marcadas
        steps.add(new DevEndToEnd.Step("marcar: Colar nos marcados", 20_000, () -> {
            // Both routers are snapshotted on the server before the click, so the undo check can
            // compare full presets afterwards.
            aBefore = E2eWorld.onServer(s ->
                    RouterPreset.copyOf(E2eWorld.router(s, E2eWorld.routerA)));
            bBefore = E2eWorld.onServer(s ->
                    RouterPreset.copyOf(E2eWorld.router(s, E2eWorld.routerB)));
            clickPaste();
        }, () -> pasted() && E2eWorld.onServer(s -> {
            RemoteMachines remotes =
                    E2eWorld.router(s, E2eTabletMachinesSteps.router).remoteMachines();
            // The paste is judged by three effects: the notice offers paste undo, each of furnaces
            // 5, 6 and 7 now has an exception, and router A's item face at the side matching the
            // copied west port is INSERT.
            return MARKED.stream().allMatch(i -> remotes.machine(i).hasException())
                    && RouterPreset.copyOf(E2eWorld.router(s, E2eWorld.routerA))
                    .face(ResourceType.ITEM, profileSide(s)).mode()
                    == PortMode.INSERT;
        }), () -> "aviso " + PanelNotices.current()));
        steps.add(captureNotice("7r-tablet-colado"));
        // Undo must return A and B to presets equal to the snapshots and leave none of the marked
        // furnaces with an exception.
        steps.add(undo("marcar: Desfazer devolve A, B e as fornalhas",
                () -> E2eWorld.onServer(s -> {
                    RemoteMachines remotes =
                            E2eWorld.router(s, E2eTabletMachinesSteps.router).remoteMachines();
                    return RouterPreset.copyOf(E2eWorld.router(s, E2eWorld.routerA))
                            .equals(aBefore)
                            && RouterPreset.copyOf(E2eWorld.router(s, E2eWorld.routerB))
                            .equals(bBefore)
                            && MARKED.stream().noneMatch(
                            i -> remotes.machine(i).hasException());
                })));

        // A linha-grupo marca um TIPO: as dez fornalhas do bloco
        steps.add(new DevEndToEnd.Step("marcar: o cabeçalho das fornalhas", 20_000, () -> {
            // Selection mode is entered again; one click on the group header must yield exactly 10
            // machine marks, which shows it marks a type rather than a single machine.
            E2eTabletSteps.tabletScreen().previewMulti(true, 0);
            int[] head = scrollTo(
                    () -> E2eTabletSteps.tabletScreen().list().machines().blockCenter(FURNACE));
            if (head == null) throw new DevEndToEnd.StepFailure("sem o cabeçalho das fornalhas");
            E2eUi.click(E2eTabletSteps.tabletScreen(), head[0], head[1]);
        }, () -> E2eTabletSteps.tabletScreen().markCounts()[1] == 10,
                () -> "marcados " + counts()));
        steps.add(new DevEndToEnd.Step("marcar: Colar no bloco", 20_000, () -> {
            // The group profile is copied before the paste so the check can see that it changed
            // and the later undo can see that it came back; machine 2 gaining an exception shows
            // the paste reached the group members.
            groupBefore = E2eWorld.onServer(s -> furnaceProfile(s).copy());
            clickPaste();
        }, () -> pasted() && E2eWorld.onServer(s -> {
            RemoteMachines remotes =
                    E2eWorld.router(s, E2eTabletMachinesSteps.router).remoteMachines();
            return remotes.machine(2).hasException()
                    && !furnaceProfile(s).sameAs(groupBefore);
        }), () -> "aviso " + PanelNotices.current()));
        steps.add(captureNotice("7r-tablet-colado-grupos"));
        steps.add(DevEndToEnd.clipCheck("Tablet: colado no grupo"));
        steps.add(undo("marcar: Desfazer devolve o grupo",
                () -> E2eWorld.onServer(s -> furnaceProfile(s).sameAs(groupBefore))));

        // As marcas não vazam para a próxima suíte
        steps.add(new DevEndToEnd.Step("marcar: sair do Selecionar", 20_000,
                () -> E2eTabletSteps.tabletScreen().previewMulti(false, 0),
                () -> E2eTabletSteps.tabletScreen().markCounts()[0] == 0
                        && E2eTabletSteps.tabletScreen().markCounts()[1] == 0,
                () -> counts()));
    }

    /** As marcas das fornalhas de novo, com a captura em português. */
    static void portugueseSteps(List<DevEndToEnd.Step> steps) {
        // Reopens selection mode and passes only once the Paste-on-marked button is on screen,
        // then marks the three furnaces again for the capture; leaving checks only the machine
        // count.
        steps.add(new DevEndToEnd.Step("pt: marcar: Selecionar", 20_000,
                () -> E2eTabletSteps.tabletScreen().previewMulti(true, 0),
                () -> E2eTabletSteps.tabletScreen().pasteMarkedCenter() != null,
                () -> "sem o Colar nos marcados"));
        steps.add(markFurnaces("pt: marcar: "));
        steps.add(captureMarked("7q-tablet-marcar-maquinas-pt"));
        steps.add(DevEndToEnd.clipCheck("pt: Tablet: marcar máquinas"));
        steps.add(new DevEndToEnd.Step("pt: marcar: sair do Selecionar", 20_000,
                () -> E2eTabletSteps.tabletScreen().previewMulti(false, 0),
                () -> E2eTabletSteps.tabletScreen().markCounts()[1] == 0,
                () -> counts()));
    }

    /** Esquece o perfil copiado. */
    static DevEndToEnd.Step forget() {
        // Clicks Forget and passes when the tablet snapshot no longer holds a copied profile.
        return new DevEndToEnd.Step("marcar: esquecer o perfil", 20_000, () -> {
            int[] forget = E2eTabletSteps.tabletScreen().list().forgetCenter();
            if (forget == null) throw new DevEndToEnd.StepFailure("sem o Esquecer");
            E2eUi.click(E2eTabletSteps.tabletScreen(), forget[0], forget[1]);
        }, () -> E2eTabletSteps.tabletScreen().getMenu()
                .snapshot().profile().isEmpty(),
                () -> "perfil " + E2eTabletSteps.tabletScreen().getMenu()
                        .snapshot().profile());
    }

    /** Marca um roteador na lista, rolando até ele. */
    private static DevEndToEnd.Step markRouter(String name, Supplier<NodeIndex.NodeKey> node) {
        // The node key is fetched when the step runs, not when it is built.
        return new DevEndToEnd.Step(name, 20_000, () -> {
            NodeIndex.NodeKey key = node.get();
            TabletScreen screen = E2eTabletSteps.tabletScreen();
            // A null from scrollTo means the row never came into view within the scroll limits.
            int[] row = scrollTo(() -> screen.nodeRowCenter(key));
            if (row == null)
                throw new DevEndToEnd.StepFailure("o roteador " + key.pos().toShortString() + " fora da vista");
            E2eUi.click(screen, row[0], row[1]);
        }, () -> DevEndToEnd.stepTicks >= 1, () -> counts());
    }

    /** Marca as três fornalhas e confere que o Colar nos marcados aparece. */
    private static DevEndToEnd.Step markFurnaces(String prefix) {
        return new DevEndToEnd.Step(prefix + "três fornalhas", 20_000, () -> {
            // Counting from the total before the clicks lets the step run with other machines
            // already marked; the count is read right after the clicks in the same action and must
            // rise by exactly MARKED.size(), for example from 0 to 3.
            int before = E2eTabletSteps.tabletScreen().markCounts()[1];
            for (int index : MARKED) {
                int[] machine = scrollTo(() -> E2eTabletSteps.tabletScreen().list().machines()
                        .machineCenter(E2eTabletMachinesSteps.node(), index));
                if (machine == null)
                    throw new DevEndToEnd.StepFailure("a fornalha " + index + " fora da vista");
                E2eUi.click(E2eTabletSteps.tabletScreen(), machine[0], machine[1]);
            }
            if (E2eTabletSteps.tabletScreen().markCounts()[1] != before + MARKED.size())
                throw new DevEndToEnd.StepFailure("marcadas " + counts());
        }, () -> E2eTabletSteps.tabletScreen().pasteMarkedCenter() != null,
                () -> counts());
    }

    /** Rola a lista até {@code target} aparecer, ou desiste. */
    private static int @Nullable [] scrollTo(Center target) throws Exception {
        // When the view toggle is missing there is no list position to scroll over, so the target
        // is asked for only once.
        TabletScreen screen = E2eTabletSteps.tabletScreen();
        int[] over = screen.list().machines().viewCenter(false);
        if (over == null) return target.get();
        // Rola 40 px abaixo do botão de visão: primeiro ao topo, depois desce procurando
        int[] scrolled = {over[0], over[1] + 40};
        // If the target is already visible no scrolling happens. Otherwise the first loop scrolls
        // up 40 notches toward the top without re-reading center. The second loop then checks up
        // to 60 times, scrolling down one notch after each miss, so a row that needs more than 59
        // downward notches comes back as null.
        int[] center = target.get();
        for (int i = 0; i < 40 && center == null; i++)
            screen.mouseScrolled(scrolled[0], scrolled[1], 0, 1);
        for (int i = 0; i < 60 && center == null; i++) {
            center = target.get();
            if (center == null) screen.mouseScrolled(scrolled[0], scrolled[1], 0, -1);
        }
        return center;
    }

    /**
     * Shared by both paste steps; the action fails when the Paste-on-marked button is absent,
     * rather than clicking at a missing position.
     */
    private static void clickPaste() throws DevEndToEnd.StepFailure {
        int[] paste = E2eTabletSteps.tabletScreen().pasteMarkedCenter();
        if (paste == null) throw new DevEndToEnd.StepFailure("sem o Colar nos marcados");
        E2eUi.click(E2eTabletSteps.tabletScreen(), paste[0], paste[1]);
    }

    /**
     * True only while the current panel notice offers paste undo; a null notice, whether none was
     * shown or it was cleared, counts as not pasted.
     */
    private static boolean pasted() {
        PanelNoticePayload notice = PanelNotices.current();
        return notice != null && notice.undo() == PanelNoticePayload.Undo.UNDO_PASTE;
    }

    /** O lado relativo do oeste no roteador das fornalhas. */
    private static RelativeSide profileSide(MinecraftServer s) {
        // Presets store faces by side relative to the router's facing and spin, so the absolute
        // west used when the port was set is converted here before router A's face is read.
        RouterBlockEntity r = E2eWorld.router(s, E2eTabletMachinesSteps.router);
        return RelativeSide.fromAbsolute(r.facing(), r.spin(), Direction.WEST);
    }

    /** O perfil do grupo das fornalhas. */
    private static MachineConfig furnaceProfile(MinecraftServer s) {
        RemoteMachines remotes =
                E2eWorld.router(s, E2eTabletMachinesSteps.router).remoteMachines();
        // The furnace group is found through machine 2, the machine chosen at the start, so this
        // is the profile that pasting onto the furnace header changes.
        return remotes.groupOf(remotes.machine(2)).profile();
    }

    /** Tira o cursor e o aviso da tela antes da captura. */
    private static DevEndToEnd.Step captureMarked(String name) {
        // Moving the pointer to the corner and clearing the notice keep hover effects and notices
        // out of the image; the capture runs inside the check, and only once stepTicks reaches 3.
        return new DevEndToEnd.Step("captura " + name, 20_000, () -> {
            E2eUi.moveMouse(0, 0);
            PanelNotices.clear();
        }, () -> {
            if (DevEndToEnd.stepTicks < 3) return false;
            DevEndToEnd.capture(Minecraft.getInstance(), name);
            return true;
        }, () -> "captura");
    }

    /** Captura com o aviso de colado na tela. */
    private static DevEndToEnd.Step captureNotice(String name) {
        // Unlike captureMarked, this keeps the notice: the check captures only after 3 ticks and
        // while the paste notice is still current.
        return new DevEndToEnd.Step("captura " + name, 20_000,
                () -> E2eUi.moveMouse(0, 0),
                () -> {
                    if (DevEndToEnd.stepTicks < 3 || !pasted()) return false;
                    DevEndToEnd.capture(Minecraft.getInstance(), name);
                    return true;
                },
                () -> "aviso " + PanelNotices.current());
    }

    /**
     * Clicks the list's Undo button; the step passes when the supplied check holds, and that check
     * may throw checked exceptions.
     */
    private static DevEndToEnd.Step undo(String name, Check restored) {
        return new DevEndToEnd.Step(name, 20_000, () -> {
            int[] undo = E2eTabletSteps.tabletScreen().list().undoCenter();
            if (undo == null) throw new DevEndToEnd.StepFailure("sem o Desfazer");
            E2eUi.click(E2eTabletSteps.tabletScreen(), undo[0], undo[1]);
        }, restored::ok, () -> "não voltou");
    }

    /**
     * Used in failure messages, so a StepFailure raised while reading the screen becomes the
     * returned text instead of escaping; marks[0] is the router count and marks[1] the machine
     * count.
     */
    private static String counts() {
        try {
            int[] marks = E2eTabletSteps.tabletScreen().markCounts();
            return "roteadores " + marks[0] + ", máquinas " + marks[1];
        } catch (DevEndToEnd.StepFailure e) {
            return e.getMessage();
        }
    }

    /**
     * Routers A and B are keyed by their overworld position, matching the keys in the tablet
     * snapshot's node list.
     */
    private static NodeIndex.NodeKey nodeA() {
        return new NodeIndex.NodeKey(Level.OVERWORLD, E2eWorld.routerA);
    }

    private static NodeIndex.NodeKey nodeB() {
        return new NodeIndex.NodeKey(Level.OVERWORLD, E2eWorld.routerB);
    }

    /**
     * Lets checks throw checked exceptions, which a plain Supplier of Boolean would not allow.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Returns a screen point {x, y}, or null when the target is not visible; it may throw checked
     * exceptions, like Check.
     */
    private interface Center {
        int @Nullable [] get() throws Exception;
    }
}
