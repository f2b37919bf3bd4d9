/*
 * Builds the end-to-end steps for the recipe editor. They clear any filter card override, open the
 * editor with the wa recipes command, raise the filter card result from 2 to 4, save and reload,
 * then restore and reload back to 2. Finally they select the tank and the elite ring to check tag
 * slots and the ring shape, and close the screen. Server facts are read through E2eWorld.onServer:
 * the loaded result count and whether the override file exists. Client facts come from the open
 * RecipeEditorScreen, which recipeScreen() fetches anew on each call and which fails the step if
 * another screen is open. Each step assumes the state the previous one left.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.recipe.RecipeEditorScreen;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeDraft;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeEditor;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeOverridePack;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeSlot;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Os passos do editor de receitas: a galeria que o {@code /wa recipes} abre, a
 * edição do Cartão de Filtro com o {@code +}, o salvar, o recarregar e o
 * restaurar, e a escolha do Tanque e do anel do Elite.
 */
final class E2eRecipeSteps {
    private E2eRecipeSteps() {
    }

    /** A receita do Cartão de Filtro, que sem override dá 2. */
    private static final ResourceLocation FILTER_CARD_RECIPE =
            WirelessAutomate.id("filter_card");

    /**
     * The steps are appended in a fixed order; restore only makes sense after save, and every
     * reload check counts on the preceding edit.
     */
    static void recipeEditorSteps(List<DevEndToEnd.Step> steps) {
        steps.add(new DevEndToEnd.Step("Receitas: sem override do Cartão de Filtro",
                30000L, () -> E2eWorld.onServer(server -> {
            // tira um override que tenha sobrado antes
            if (Files.exists(RecipeOverridePack.recipeFile(FILTER_CARD_RECIPE))) {
                // Restore is followed by a reload so the server's loaded recipe returns to the
                // default, which the check reads as a count of 2.
                RecipeEditor.restore(server, FILTER_CARD_RECIPE);
                RecipeEditor.reload(server);
            }
            return null;
        }), () -> E2eWorld.onServer(server -> loadedCount(server, FILTER_CARD_RECIPE) == 2),
                () -> E2eWorld.onServer(server -> "carregada dá " + loadedCount(server, FILTER_CARD_RECIPE))));
        steps.add(new DevEndToEnd.Step("Receitas: abrir por /wa recipes", 20000L,
                () -> {
                    Minecraft mc = Minecraft.getInstance();
                    // The command is only sent with no screen open, because the check needs the
                    // screen that opens to be the recipe editor.
                    if (mc.screen != null) {
                        throw new DevEndToEnd.StepFailure(
                                "ainda há uma tela aberta: " + DevEndToEnd.describe(mc.screen));
                    }
                    mc.player.connection.sendCommand("wa recipes");
                },
                () -> {
                    Screen screen = Minecraft.getInstance().screen;
                    // Opening alone is not enough: the snapshot must already hold a row for the
                    // filter card.
                    return screen instanceof RecipeEditorScreen re && recipeRow(re, FILTER_CARD_RECIPE) != null;
                },
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(DevEndToEnd.clipCheck("Receitas: lista"));
        steps.add(DevEndToEnd.capture("recipes-1-lista"));

        steps.add(new DevEndToEnd.Step("Receitas: escolher o Cartão de Filtro", 20000L,
                () -> {
                    RecipeEditorScreen screen = recipeScreen();
                    // A null centre means the row is not in the list or not laid out, and the step
                    // fails at once.
                    int[] at = screen.rowCenter(FILTER_CARD_RECIPE);
                    if (at == null) {
                        throw new DevEndToEnd.StepFailure("o Cartão de Filtro não está na lista");
                    }
                    E2eUi.click(screen, at[0], at[1]);
                },
                () -> FILTER_CARD_RECIPE.equals(recipeScreen().selectedId())
                        && recipeScreen().draft().count() == 2,
                () -> "escolhida " + recipeScreen().selectedId()
                        + ", rascunho " + recipeScreen().draft()));

        steps.add(new DevEndToEnd.Step("Receitas: + duas vezes", 20000L,
                () -> {
                    // Both clicks happen in one action; from the starting count of 2 the check
                    // expects 4, one per click.
                    E2eUi.click(recipeScreen().plusButton());
                    E2eUi.click(recipeScreen().plusButton());
                },
                () -> recipeScreen().draft().count() == 4,
                () -> "quantidade " + recipeScreen().draft().count()));
        steps.add(new DevEndToEnd.Step("Receitas: salvar", 20000L,
                () -> E2eUi.click(recipeScreen().saveButton()),
                () -> {
                    RecipeEditorScreen screen = recipeScreen();
                    RecipeEditorSnapshot.Row row = recipeRow(screen, FILTER_CARD_RECIPE);
                    // Saving must mark the row EDITED with count 4, match the draft, leave changes
                    // pending with the reload button visible, and write the override file, all
                    // without clipped text.
                    return row != null && row.state() == RecipeEditor.State.EDITED
                            && row.current().count() == 4
                            && screen.draft().equals(row.current())
                            && screen.getMenu().snapshot().pending() > 0
                            && screen.reloadButton().visible
                            && Files.exists(RecipeOverridePack.recipeFile(FILTER_CARD_RECIPE))
                            && GuiText.clipCount() == 0;
                },
                () -> "linha " + recipeRow(recipeScreen(), FILTER_CARD_RECIPE)
                        + ", pendentes " + recipeScreen().getMenu().snapshot().pending()
                        + ", " + GuiText.clipCount() + " texto(s) cortado(s)"));
        steps.add(DevEndToEnd.capture("recipes-2-editada"));

        // After reload nothing may be pending, the server must produce 4, and the row may no
        // longer be divergent.
        steps.add(new DevEndToEnd.Step("Receitas: recarregar, o Cartão de Filtro dá 4",
                30000L, () -> E2eUi.click(recipeScreen().reloadButton()),
                () -> recipeScreen().getMenu().snapshot().pending() == 0
                        && E2eWorld.onServer(server -> loadedCount(server, FILTER_CARD_RECIPE) == 4)
                        && !recipeRow(recipeScreen(), FILTER_CARD_RECIPE).divergent(),
                () -> "pendentes " + recipeScreen().getMenu().snapshot().pending()
                        + ", carregada dá " + E2eWorld.onServer(server -> loadedCount(server, FILTER_CARD_RECIPE))));
        // Waits for new frames so the capture shows the reloaded state.
        steps.add(frames());
        steps.add(DevEndToEnd.capture("recipes-3-aplicada"));

        // Restore must set the row back to DEFAULT, reset the draft to 2 and delete the override
        // file. The loaded count is only checked after the next reload, since changes are still
        // pending here.
        steps.add(new DevEndToEnd.Step("Receitas: restaurar", 20000L,
                () -> E2eUi.click(recipeScreen().restoreButton()),
                () -> {
                    RecipeEditorSnapshot.Row row = recipeRow(recipeScreen(), FILTER_CARD_RECIPE);
                    return row != null && row.state() == RecipeEditor.State.DEFAULT
                            && recipeScreen().draft().count() == 2
                            && recipeScreen().getMenu().snapshot().pending() > 0
                            && recipeScreen().reloadButton().visible
                            && !Files.exists(RecipeOverridePack.recipeFile(FILTER_CARD_RECIPE));
                },
                () -> "linha " + recipeRow(recipeScreen(), FILTER_CARD_RECIPE)));
        steps.add(new DevEndToEnd.Step("Receitas: recarregar, o Cartão de Filtro volta a 2",
                30000L, () -> E2eUi.click(recipeScreen().reloadButton()),
                () -> recipeScreen().getMenu().snapshot().pending() == 0
                        && E2eWorld.onServer(server -> loadedCount(server, FILTER_CARD_RECIPE) == 2),
                () -> "pendentes " + recipeScreen().getMenu().snapshot().pending()
                        + ", carregada dá " + E2eWorld.onServer(server -> loadedCount(server, FILTER_CARD_RECIPE))));

        // The tank's draft must contain at least one TAG slot; its capture shows how a tag slot is
        // drawn.
        final ResourceLocation tank = WirelessAutomate.id("storage_tank");
        steps.add(new DevEndToEnd.Step(
                "Receitas: escolher o Tanque (slot de tag)", 20000L,
                () -> {
                    RecipeEditorScreen screen = recipeScreen();
                    int[] at = screen.rowCenter(tank);
                    if (at == null) {
                        throw new DevEndToEnd.StepFailure("o Tanque não está na lista");
                    }
                    E2eUi.click(screen, at[0], at[1]);
                },
                () -> tank.equals(recipeScreen().selectedId())
                        && recipeScreen().draft().slots().stream().anyMatch(
                        s -> s.kind() == RecipeSlot.Kind.TAG)
                        && GuiText.clipCount() == 0,
                () -> "escolhida " + recipeScreen().selectedId()
                        + ", " + GuiText.clipCount() + " texto(s) cortado(s)"));
        steps.add(frames());
        steps.add(DevEndToEnd.capture("recipes-4-tag"));
        // The elite ring's draft must have RING shape with the slot at index 4 empty, and the +
        // button hidden.
        final ResourceLocation ring = WirelessAutomate.id("tier_core_elite");
        steps.add(new DevEndToEnd.Step(
                "Receitas: escolher o anel do Elite", 20000L,
                () -> {
                    RecipeEditorScreen screen = recipeScreen();
                    int[] at = screen.rowCenter(ring);
                    if (at == null) {
                        throw new DevEndToEnd.StepFailure("o anel do Elite não está na lista");
                    }
                    E2eUi.click(screen, at[0], at[1]);
                },
                () -> ring.equals(recipeScreen().selectedId())
                        && recipeScreen().draft().shape() == RecipeDraft.Shape.RING
                        && recipeScreen().draft().slots().get(4).isEmpty()
                        && !recipeScreen().plusButton().visible
                        && GuiText.clipCount() == 0,
                () -> "escolhida " + recipeScreen().selectedId()
                        + ", rascunho " + recipeScreen().draft()
                        + ", " + GuiText.clipCount() + " texto(s) cortado(s)"));
        steps.add(frames());
        steps.add(DevEndToEnd.capture("recipes-5-anel"));
        steps.add(E2eSteps.close("Receitas: fechar"));
    }

    /**
     * Has no action. It finishes once more than 500 ms of wall-clock time have passed since
     * DevEndToEnd.stepStart, and its failure text is empty.
     */
    private static DevEndToEnd.Step frames() {
        return new DevEndToEnd.Step("Receitas: esperar quadros novos",
                20000L, () -> {
        },
                () -> System.currentTimeMillis() - DevEndToEnd.stepStart > 500,
                () -> "");
    }

    /**
     * Re-reads the current screen on every call, so a closed or replaced editor fails the step
     * with the screen's description.
     */
    private static RecipeEditorScreen recipeScreen() throws DevEndToEnd.StepFailure {
        if (Minecraft.getInstance().screen instanceof RecipeEditorScreen re) {
            return re;
        }
        throw new DevEndToEnd.StepFailure("o editor de receitas não está aberto (tela "
                + DevEndToEnd.describe(Minecraft.getInstance().screen) + ")");
    }

    /**
     * Returns the first snapshot row with the given id, or null when none matches.
     */
    private static RecipeEditorSnapshot.@Nullable Row recipeRow(RecipeEditorScreen screen,
                                                                ResourceLocation id) {
        return screen.getMenu().snapshot().rows().stream()
                .filter(r -> r.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Looks the recipe up by key and returns its result item count. A missing recipe gives 0,
     * which fails the equality checks instead of throwing.
     */
    private static int loadedCount(MinecraftServer server, ResourceLocation id) {
        return server.getRecipeManager().byKey(id)
                .map(holder -> holder.value().getResultItem(server.registryAccess()).getCount())
                .orElse(0);
    }
}
