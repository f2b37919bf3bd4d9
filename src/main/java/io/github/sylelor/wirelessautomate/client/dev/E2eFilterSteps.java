/*
 * Builds the ordered end-to-end steps that drive the item filter of router B's UP face. They open
 * the filter from the router panel, add a tag through the Tags tab, inspect an item, draft an
 * enchantment rule with suggestions and invalid input, add an enchanted-pickaxe rule, resize the
 * window and go back to the router. Each Step built here gets a name, a 20_000 limit, an action, a
 * check and a message supplier. Checks read the client screen and, through E2eWorld.onServer, the
 * server-side filter. Each step relies on the screen state the previous one left, so the order in
 * which they are added matters.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.filter.ItemRule;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import org.lwjgl.glfw.GLFW;

/**
 * End-to-end steps for the filter screen: tag entries, rules with
 * enchantment suggestions, and the window size.
 */
final class E2eFilterSteps {

    /**
     * Tag text as it appears in the candidate list. The search types only the part after "#c:"
     * ("stones"), and hasTag drops the leading '#' to parse it as c:stones.
     */
    private static final String TAG_RULE = "#c:stones";

    private E2eFilterSteps() {}

    /**
     * The order is required: tag steps leave the filter screen open, rule steps work on that
     * screen, and the resize steps end on the router, whose check expects two entries (the tag and
     * the rule).
     */
    static void filterSteps(List<DevEndToEnd.Step> out) {
        filterTagSteps(out);
        filterRuleSteps(out);
        filterResizeSteps(out);
    }

    // --- filter: tag entries and the item inspector ------------------------------

    private static void filterTagSteps(List<DevEndToEnd.Step> out) {
        // The check passes only when the filter view targets routerB and face UP, so a filter
        // screen opened for another router or face does not count.
        out.add(new DevEndToEnd.Step("abrir filtro (Editar)", 20_000,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.panel().editCenter(), "Editar"),
                () -> Minecraft.getInstance().screen instanceof FilterScreen s
                        && s.getMenu().view().router().equals(Optional.of(E2eWorld.routerB))
                        && s.getMenu().view().face().equals(Optional.of(Direction.UP)),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // The check also requires the tag search box to be focused and visible, because the next
        // step types without clicking into it first.
        out.add(new DevEndToEnd.Step("filtro: aba Tags", 20_000,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.tab.tags")), "aba Tags")),
                () -> filterScreen().tab() == FilterScreen.Tab.TAGS
                        && filterScreen().tagSearchBox().isFocused()
                        && filterScreen().tagSearchBox().isVisible(),
                () -> "aba " + filterScreen().tab()));
        // Types "stones" and waits for "#c:stones" among the candidates; the failure message adds
        // the search text, the focused widget and the item registry's tag count to tell an empty
        // search from an empty registry.
        out.add(new DevEndToEnd.Step("filtro: buscar a tag", 20_000,
                () -> E2eUi.type(TAG_RULE.substring("#c:".length())),
                () -> filterScreen().candidateLabels().contains(TAG_RULE),
                () -> "linhas " + filterScreen().candidateLabels()
                        + ", busca '" + filterScreen().tagSearchBox().getValue()
                        + "', foco " + filterScreen().getFocused()
                        + ", tags do registro " + BuiltInRegistries.ITEM.getTags().count()));
        out.add(new DevEndToEnd.Step("filtro: marcar a tag", 20_000,
                () -> {
                    // The row is looked up from the current label list, so the click follows
                    // whatever order the search produced; the previous step's check guarantees the
                    // label is present.
                    int index = filterScreen().candidateLabels().indexOf(TAG_RULE);
                    int[] row = filterScreen().candidateCenter(index);
                    E2eUi.click(Minecraft.getInstance().screen, row[0], row[1]);
                },
                () -> filterScreen().checkedLabels().equals(List.of(TAG_RULE))
                        && E2eUi.find(E2eUi.byMessage(Component.translatable(
                                "gui.wirelessautomate.filter.tags.add.action")))
                        instanceof AbstractWidget add && add.active,
                () -> "marcadas " + filterScreen().checkedLabels()));
        // Passes only when both the server filter and the client view hold the c:stones tag entry,
        // so a change that stayed on the client fails.
        out.add(new DevEndToEnd.Step("filtro: adicionar a tag", 20_000,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.tags.add.action")),
                        "Adicionar")),
                () -> E2eWorld.onServer(srv -> hasTag(E2eWorld.router(srv, E2eWorld.routerB)
                                .face(ResourceType.ITEM, Direction.UP).filter().entries()))
                        && hasTag(filterScreen().getMenu().view().filter().entries()),
                // The server-side filter is read through onServer.
                () -> "filtro no servidor: " + E2eWorld.onServer(srv ->
                        E2eWorld.router(srv, E2eWorld.routerB)
                                .face(ResourceType.ITEM, Direction.UP).filter().entries().toString())));
        out.add(DevEndToEnd.capture("4-filtro"));
        // Calls inspect directly with a diamond pickaxe stack instead of placing an item through
        // the UI; the candidates must then include the #minecraft:pickaxes tag and the
        // "@minecraft" label.
        out.add(new DevEndToEnd.Step("filtro: inspecionar uma picareta", 20_000,
                () -> filterScreen().inspect(new ItemStack(Items.DIAMOND_PICKAXE)),
                () -> filterScreen().candidateLabels().contains("#minecraft:pickaxes")
                        && filterScreen().candidateLabels().contains("@minecraft"),
                () -> "tags " + filterScreen().candidateLabels()));
        out.add(DevEndToEnd.capture("4b-filtro-inspetor"));
    }

    // --- filter: rules and enchantment suggestions -------------------------------

    private static void filterRuleSteps(List<DevEndToEnd.Step> out) {
        // Besides the tab, the check waits for the "yes" button to exist, since the scope-rule
        // steps click it later.
        out.add(new DevEndToEnd.Step("filtro: aba Regra", 20_000,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.filter.tab.rule")), "aba Regra")),
                () -> filterScreen().tab() == FilterScreen.Tab.RULE
                        && E2eUi.find(E2eUi.byMessage(Component.translatable(
                                "gui.wirelessautomate.filter.rule.yes"))) != null,
                () -> "aba " + filterScreen().tab()));

        // One predicate serves both the check and the uncheck steps, so the same toggle is clicked
        // twice.
        Predicate<AbstractWidget> enchantToggle = w -> w instanceof FlatButton
                && w.getMessage().equals(Component.translatable("gui.wirelessautomate.filter.rule.enchantment"));
        enchantmentSteps(out, enchantToggle);
        scopeRuleSteps(out, enchantToggle);
    }

    private static void enchantmentSteps(List<DevEndToEnd.Step> out, Predicate<AbstractWidget> enchantToggle) {
        // Checking the toggle must create an enchantment in the draft right away, before any name
        // is chosen, and show the enchantment box.
        out.add(new DevEndToEnd.Step("filtro: marcar Encantamento", 20_000,
                () -> E2eUi.click(E2eUi.widget(enchantToggle, "Encantamento")),
                () -> filterScreen().ruleDraft().enchantment().isPresent()
                        && filterScreen().enchantBox().visible,
                () -> "rascunho " + filterScreen().ruleDraft()));
        // Clicking 4 pixels right and 3 down from the box's corner lands inside its text area;
        // with the field empty, more than five suggestions count as the full list.
        out.add(new DevEndToEnd.Step("filtro: focar o encantamento lista todos", 20_000,
                () -> {
                    EditBox box = filterScreen().enchantBox();
                    E2eUi.click(Minecraft.getInstance().screen, box.getX() + 4, box.getY() + 3);
                },
                () -> filterScreen().suggestionLabels().size() > 5,
                () -> "sugestões " + filterScreen().suggestionLabels()));
        out.add(DevEndToEnd.capture("filtro-regra-lista"));
        // enchantmentName resolves Protection's displayed name from the client registry, so the
        // check holds whatever language the client uses.
        out.add(new DevEndToEnd.Step("filtro: digitar prot no encantamento", 20_000,
                () -> E2eUi.type("prot"),
                () -> filterScreen().enchantBox().getValue().equals("prot")
                        && filterScreen().suggestionLabels().contains(enchantmentName(Enchantments.PROTECTION)),
                () -> "campo '" + filterScreen().enchantBox().getValue()
                        + "', sugestões " + filterScreen().suggestionLabels()));
        out.add(DevEndToEnd.capture("filtro-regra-sugestoes"));
        out.add(DevEndToEnd.clipCheck("filtro: sugestões"));
        // The check shows which match Enter picked: the draft id must be Protection, the
        // suggestion list closed and the field showing the full name.
        out.add(new DevEndToEnd.Step("filtro: escolher com Enter", 20_000,
                () -> filterScreen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0),
                () -> filterScreen().ruleDraft().enchantment()
                                .map(en -> en.id().equals(Enchantments.PROTECTION.location())).orElse(false)
                        && filterScreen().suggestionLabels().isEmpty()
                        && filterScreen().enchantBox().getValue()
                                .equals(enchantmentName(Enchantments.PROTECTION)),
                () -> "rascunho " + filterScreen().ruleDraft()
                        + ", campo '" + filterScreen().enchantBox().getValue() + "'"));
        // Level 37 lies above Protection's vanilla maximum of 4, so the check shows the draft
        // keeps a level outside the normal range; the id must still be Protection.
        out.add(new DevEndToEnd.Step("filtro: nível 37", 20_000,
                () -> {
                    EditBox level = filterScreen().levelBox();
                    E2eUi.click(Minecraft.getInstance().screen, level.getX() + 4, level.getY() + 3);
                    E2eUi.type("37");
                },
                () -> filterScreen().ruleDraft().enchantment()
                                .map(en -> en.minLevel() == 37
                                        && en.id().equals(Enchantments.PROTECTION.location()))
                                .orElse(false)
                        && filterScreen().levelBox().getValue().equals("37"),
                () -> "rascunho " + filterScreen().ruleDraft()
                        + ", nível '" + filterScreen().levelBox().getValue() + "'"));
        out.add(DevEndToEnd.capture("filtro-regra-nivel"));
        out.add(DevEndToEnd.clipCheck("filtro: regra com nível"));
        // Ends with the enchantment box focused again; the check requires no suggestions, field
        // "zzz", level "0" and an inactive Add rule button.
        out.add(new DevEndToEnd.Step("filtro: encantamento e nível inválidos", 20_000,
                () -> {
                    EditBox box = filterScreen().enchantBox();
                    E2eUi.click(Minecraft.getInstance().screen, box.getX() + 4, box.getY() + 3);
                    E2eUi.type("zzz");
                    EditBox level = filterScreen().levelBox();
                    E2eUi.click(Minecraft.getInstance().screen, level.getX() + 4, level.getY() + 3);
                    E2eUi.type("0");
                    E2eUi.click(Minecraft.getInstance().screen, box.getX() + 4, box.getY() + 3);
                    E2eUi.type("zzz");
                },
                () -> filterScreen().suggestionLabels().isEmpty()
                        && filterScreen().enchantBox().getValue().equals("zzz")
                        && filterScreen().levelBox().getValue().equals("0")
                        && E2eUi.find(E2eUi.byMessage(Component.translatable(
                                "gui.wirelessautomate.filter.rule.add")))
                        instanceof AbstractWidget add && !add.active,
                () -> "campo '" + filterScreen().enchantBox().getValue()
                        + "', nível '" + filterScreen().levelBox().getValue()
                        + "', sugestões " + filterScreen().suggestionLabels()));
        out.add(DevEndToEnd.capture("filtro-regra-invalido"));
        // Esc must leave the filter screen open, restore Protection's name in the field and keep
        // level 37 in the draft, so the invalid text never replaced the draft.
        out.add(new DevEndToEnd.Step("filtro: Esc volta o encantamento", 20_000,
                () -> filterScreen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0),
                () -> Minecraft.getInstance().screen instanceof FilterScreen
                        && filterScreen().enchantBox().getValue()
                                .equals(enchantmentName(Enchantments.PROTECTION))
                        && filterScreen().ruleDraft().enchantment()
                                .map(en -> en.minLevel() == 37).orElse(false),
                () -> "campo '" + filterScreen().enchantBox().getValue()
                        + "', rascunho " + filterScreen().ruleDraft()));
    }

    private static void scopeRuleSteps(List<DevEndToEnd.Step> out, Predicate<AbstractWidget> enchantToggle) {
        // Unchecking must clear the draft's enchantment and hide the box, so the rule added next
        // carries no enchantment condition.
        out.add(new DevEndToEnd.Step("filtro: desmarcar Encantamento", 20_000,
                () -> E2eUi.click(E2eUi.widget(enchantToggle, "Encantamento")),
                () -> filterScreen().ruleDraft().enchantment().isEmpty()
                        && !filterScreen().enchantBox().visible,
                () -> "rascunho " + filterScreen().ruleDraft()));
        // Sets Enchanted to yes and types the pickaxes scope; the check only waits for Add rule to
        // become active.
        out.add(new DevEndToEnd.Step("filtro: regra Encantado em picaretas", 20_000,
                () -> {
                    E2eUi.click(E2eUi.widget(E2eUi.byMessage(Component.translatable(
                            "gui.wirelessautomate.filter.rule.yes")), "Sim de Encantado"));
                    EditBox scope = filterScreen().scopeBox();
                    E2eUi.click(Minecraft.getInstance().screen, scope.getX() + 4, scope.getY() + 3);
                    E2eUi.type("#minecraft:pickaxes");
                },
                () -> E2eUi.find(E2eUi.byMessage(Component.translatable(
                        "gui.wirelessautomate.filter.rule.add")))
                        instanceof AbstractWidget add && add.active,
                () -> "Adicionar regra ativo"));
        out.add(DevEndToEnd.capture("4c-filtro-regra"));
        // Passes when the server filter holds the enchanted-pickaxe rule and the screen has
        // returned to the ENTRY tab.
        out.add(new DevEndToEnd.Step("filtro: adicionar a regra", 20_000,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byMessage(Component.translatable(
                        "gui.wirelessautomate.filter.rule.add")), "Adicionar regra")),
                () -> E2eWorld.onServer(srv -> hasPickaxeRule(
                                E2eWorld.router(srv, E2eWorld.routerB)
                                        .face(ResourceType.ITEM, Direction.UP).filter()))
                        && filterScreen().tab() == FilterScreen.Tab.ENTRY,
                () -> "filtro no servidor: " + E2eWorld.onServer(srv ->
                        E2eWorld.router(srv, E2eWorld.routerB)
                                .face(ResourceType.ITEM, Direction.UP).filter().entries().toString())));
    }

    // --- filter: the window grows, shrinks, and returns -------------------------------

    private static void filterResizeSteps(List<DevEndToEnd.Step> out) {
        // Holds the original width and height, filled when the first resize step runs rather than
        // when the list is built; an array lets the lambdas write to it.
        int[] filterSize = new int[2];
        out.add(new DevEndToEnd.Step("filtro: aumentar a janela", 20_000,
                () -> {
                    filterSize[0] = filterScreen().panelWidth();
                    filterSize[1] = filterScreen().panelHeight();
                    // The check needs both dimensions larger, the inventory following the panel
                    // and the screen still centered.
                    E2eUi.dragGrip(filterScreen(), 40, 36);
                },
                () -> filterScreen().panelWidth() > filterSize[0]
                        && filterScreen().panelHeight() > filterSize[1]
                        && filterScreen().inventoryFollows()
                        && E2eUi.centered(filterScreen()),
                () -> "tamanho " + filterScreen().panelWidth() + "x" + filterScreen().panelHeight()));
        out.add(DevEndToEnd.capture("4d-filtro-maior"));
        // Drags back by half the size difference, so the math assumes each dragged pixel changes
        // the size by two. Example: width 176 grown to 256 gives (176 - 256) / 2 = -40. Integer
        // division truncates odd differences toward zero, and the check then demands exact
        // equality.
        out.add(new DevEndToEnd.Step("filtro: tamanho de volta", 20_000,
                () -> E2eUi.dragGrip(filterScreen(),
                        (filterSize[0] - filterScreen().panelWidth()) / 2,
                        (filterSize[1] - filterScreen().panelHeight()) / 2),
                () -> filterScreen().panelWidth() == filterSize[0]
                        && filterScreen().panelHeight() == filterSize[1]
                        && filterScreen().inventoryFollows()
                        && E2eUi.centered(filterScreen()),
                () -> "tamanho " + filterScreen().panelWidth() + "x" + filterScreen().panelHeight()));
        // filterSize 2 on routerB's UP item face confirms the router snapshot holds both the tag
        // entry and the rule added earlier.
        out.add(new DevEndToEnd.Step("voltar ao roteador", 20_000,
                () -> E2eUi.click(E2eUi.widget(E2eUi.byTooltip(
                        Component.translatable("gui.wirelessautomate.filter.back.tooltip")), "Voltar")),
                () -> Minecraft.getInstance().screen instanceof RouterScreen s
                        && s.getMenu().snapshot().pos().equals(E2eWorld.routerB)
                        && s.getMenu().snapshot().face(ResourceType.ITEM, Direction.UP).filterSize() == 2,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    }

    /**
     * Reads the enchantment from the client level's registry and returns its description text, the
     * same string the suggestion list and field display; missing registry or key throws.
     */
    private static String enchantmentName(ResourceKey<Enchantment> key) {
        return Minecraft.getInstance().level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(key).value().description().getString();
    }

    /** The enchanted-pickaxe rule the GUI built, observed in server state. */
    private static boolean hasPickaxeRule(Filter filter) {
        // Boolean.TRUE.equals treats a missing ENCHANTED flag as not set, so only rules marked yes
        // with the exact "#minecraft:pickaxes" scope are kept.
        java.util.List<FilterEntry> rules = filter.entries().stream()
                .filter(e -> e instanceof FilterEntry.RuleEntry rule
                        && Boolean.TRUE.equals(rule.rule().flag(ItemRule.Property.ENCHANTED))
                        && rule.rule().scope().equals("#minecraft:pickaxes"))
                .toList();
        // A whitelist built from just those rules must reject both an unenchanted diamond pickaxe
        // and a bare enchanted book, in addition to at least one such rule existing.
        Filter only = new Filter(Filter.ListMode.WHITELIST, false, rules);
        return !rules.isEmpty()
                && !only.testItem(new ItemStack(Items.DIAMOND_PICKAXE))
                && !only.testItem(new ItemStack(Items.ENCHANTED_BOOK));
    }

    /**
     * Checks and message suppliers call this instead of casting; any other screen raises a
     * StepFailure that names the current screen.
     */
    static FilterScreen filterScreen() throws DevEndToEnd.StepFailure {
        if (!(Minecraft.getInstance().screen instanceof FilterScreen screen)) {
            throw new DevEndToEnd.StepFailure("tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
        }
        return screen;
    }

    // --- Predicates ---------------------------------------------------------

    private static boolean hasTag(List<FilterEntry> entries) {
        // Drops the leading '#' from "#c:stones" and parses c:stones for comparison with each
        // TagEntry's tag.
        ResourceLocation tag = ResourceLocation.parse(TAG_RULE.substring(1));
        return entries.stream().anyMatch(e -> e instanceof FilterEntry.TagEntry t && t.tag().equals(tag));
    }

}
