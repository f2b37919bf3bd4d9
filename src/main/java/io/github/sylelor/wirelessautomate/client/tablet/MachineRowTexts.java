/*
 * Builds the display texts and pixel widths for every row of the tablet machine page, plus the
 * MachineLines model that arrow navigation reads. prepare rebuilds all arrays only when the page
 * object or the GuiThemes version changes, so it can be called on every frame. Every array is
 * indexed by row number and replaced together, and MachineNav's tooltips read names, seconds,
 * lives and blockName by that same index.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/// Textos prontos das linhas de MÁQUINA, por índice — montados e medidos UMA vez por página
/// nova (ou tema novo).
final class MachineRowTexts {
    private final ListTexts texts;

    MachineRowTexts(ListTexts texts) { this.texts = texts; }

    /**
     * Cache keys for prepare; built starts null, so the first call always rebuilds.
     */
    private @Nullable TabletMachineRows built;
    private int builtTheme = -1;
    /// Tipos das linhas e blocos recolhidos, para a navegação por setas.
    MachineLines lines = new MachineLines(List.of(), new boolean[0]);
    /**
     * Parallel arrays: each text's measured width sits at the same index in the matching W array.
     */
    Component[] names = {};
    int[] nameW = {};
    Component[] seconds = {};
    int[] secondW = {};
    Component[] rates = {};
    int[] rateW = {};
    /**
     * Null for header and "…more" rows, and for machine rows past the end of page.lives().
     */
    TabletRows.MachineLive[] lives = {};
    /// Ícone do bloco nas linhas de cabeçalho; vazio nas demais.
    ItemStack[] icons = {};
    /**
     * Display name of the nearest header at or above each row; empty before the first header.
     */
    private String[] blocks = {};
    Component badge = Component.empty();
    int badgeW;
    Component less = Component.empty();
    int lessW;

    void prepare(Font font, TabletMachineRows page) {
        // Page is compared by reference, so an equal but new snapshot still triggers a rebuild.
        if (page == built && builtTheme == GuiThemes.version()) return;
        built = page;
        builtTheme = GuiThemes.version();
        var rows = page.rows();
        int n = rows.size();
        names = new Component[n];
        nameW = new int[n];
        seconds = new Component[n];
        secondW = new int[n];
        rates = new Component[n];
        rateW = new int[n];
        lives = new TabletRows.MachineLive[n];
        icons = new ItemStack[n];
        blocks = new String[n];
        badge = Component.translatable("gui.wirelessautomate.router.range.machine.exception");
        badgeW = font.width(badge);
        less = TabletText.tr("tree.show_few");
        lessW = font.width(less);
        lines = lines(page);
        // Counts machine rows only, so the i-th machine row takes the i-th live entry. With rows
        // [Block, M, M, Block, M] and two live entries, the third machine gets null and shows as
        // UNLOADED.
        int live = 0;
        // Carried from the last header to the rows below it, for attached-machine names and
        // blocks[].
        String headerBlock = "";
        for (int r = 0; r < n; r++) {
            // Defaults give every row non-null texts, so the width measurement below never sees a
            // missing entry.
            seconds[r] = Component.empty();
            rates[r] = Component.empty();
            icons[r] = ItemStack.EMPTY;
            switch (rows.get(r)) {
                case TabletMachineRows.Block header -> {
                    headerBlock = texts.machineName(header.block());
                    names[r] = Component.literal(headerBlock)
                            .append(Component.literal(" · " + header.machines()).withColor(GuiPaint.MUTED));
                    seconds[r] = TabletText.plural("machines.routers", header.routers());
                    icons[r] = new ItemStack(
                            BuiltInRegistries.BLOCK.get(header.block()).asItem());
                }
                case TabletMachineRows.Machine machine -> {
                    // Nome: o rótulo; sem rótulo, o bloco se conectada, senão #N.
                    var fresh = live < page.lives().size() ? page.lives().get(live) : null;
                    live++;
                    lives[r] = fresh;
                    TabletMachineRows.RouterRef router = page.routers().get(machine.router());
                    var name = routerName(router);
                    // An empty label falls back to the block name for attached machines, else "#"
                    // plus the machine number.
                    names[r] = !machine.label().isEmpty()
                            ? Component.literal(machine.label())
                            : machine.attached()
                            ? Component.literal(headerBlock)
                            : Component.literal("#" + machine.number());
                    var st = fresh == null ? TabletRows.MachineStatus.UNLOADED : fresh.status();
                    // Conectada ganha o aviso de conexão antes do roteador.
                    var sub = TabletText.tr("machines.via", name).copy()
                            .withColor(GuiPaint.MUTED).append(SEPARATOR.copy().withColor(GuiPaint.MUTED));
                    if (machine.attached()) sub = TabletText.tr("machines.attached").copy()
                            .withColor(GuiPaint.MUTED).append(SEPARATOR.copy().withColor(GuiPaint.MUTED)).append(sub);
                    // MOVING and SLEEPING show coordinates; any other state, including UNLOADED
                    // for missing live data, shows colored state text.
                    if (calm(st)) {
                        var pos = BlockPos.of(machine.pos());
                        sub.append(Component.literal(pos.getX() + " " + pos.getY() + " " + pos.getZ())
                                .withColor(GuiPaint.MUTED));
                    } else sub.append(TreeTexts.stateText(st).copy().withColor(TreeTexts.stateColor(st)));
                    seconds[r] = sub;
                    // A rate is shown only while moving with live data; otherwise the rate stays
                    // empty with width 0.
                    if (fresh != null && st == TabletRows.MachineStatus.MOVING)
                        rates[r] = machine.attached() ? nodeRate(fresh) : TreeTexts.rateText(fresh);
                }
                case TabletMachineRows.More more -> names[r] = TabletText.tr("tree.more", more.hidden());
            }
            // Filled for every row kind, so blockName also works for "…more" rows.
            blocks[r] = headerBlock;
            nameW[r] = font.width(names[r]);
            secondW[r] = font.width(seconds[r]);
            rateW[r] = font.width(rates[r]);
        }
    }

    /**
     * Out-of-range indexes give an empty string rather than throwing.
     */
    String blockName(int r) { return r >= 0 && r < blocks.length ? blocks[r] : ""; }

    /// Estados calmos: a segunda linha mostra a posição em vez do estado.
    static boolean calm(TabletRows.MachineStatus status) {
        return status == TabletRows.MachineStatus.MOVING || status == TabletRows.MachineStatus.SLEEPING;
    }

    Component routerName(TabletMachineRows.RouterRef router) {
        if (!router.name().isEmpty()) return Component.literal(router.name());
        return TabletText.tr("router.default", Component.translatable(router.tier().translationKey()));
    }

    /**
     * Shared constant; each use copies it before coloring and appending.
     */
    static final Component SEPARATOR = Component.literal(" · ");

    /// Tipos das linhas da página e blocos recolhidos, para a navegação por setas.
    private static MachineLines lines(TabletMachineRows page) {
        var rows = page.rows();
        var kinds = new ArrayList<MachineLines.Kind>(rows.size());
        boolean[] collapsed = new boolean[rows.size()];
        for (int r = 0; r < rows.size(); r++) switch (rows.get(r)) {
            case TabletMachineRows.Block header -> {
                kinds.add(MachineLines.Kind.BLOCK);
                collapsed[r] = header.collapsed();
            }
            case TabletMachineRows.Machine machine -> kinds.add(MachineLines.Kind.MACHINE);
            case TabletMachineRows.More more -> kinds.add(MachineLines.Kind.MORE);
        }
        return new MachineLines(kinds, collapsed);
    }

    /// Taxa da máquina conectada: cada tipo com valor não nulo, lado a lado; item em /s.
    private static Component nodeRate(TabletRows.MachineLive live) {
        var rate = Component.empty();
        for (var type : LoadedTypes.LIST) {
            long value = live.given(type);
            if (value == 0) continue;
            if (!rate.getSiblings().isEmpty()) rate.append(" ");
            Component part = type == ResourceType.ITEM
                    ? Component.literal(RateFormat.abbreviate(value) + "/s")
                    : ResourceStyle.rate(type, value);
            rate.append(part.copy().withColor(ResourceStyle.color(type)));
        }
        return rate;
    }

    /**
     * One line per nonzero type, each starting with a newline so it stacks under the tooltip text;
     * all zeros add nothing.
     */
    static Component nodeRateTooltip(TabletRows.MachineLive live) {
        var card = Component.empty();
        for (var type : LoadedTypes.LIST)
            if (live.given(type) != 0) card.append("\n").append(
                    TabletText.tr("machines.node_rate", ResourceStyle.rate(type, live.given(type)))
                            .copy().withColor(ResourceStyle.color(type)));
        return card;
    }

}
