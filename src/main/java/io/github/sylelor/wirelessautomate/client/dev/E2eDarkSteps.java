/*
 * Builds the client end-to-end steps that walk the mod's screens in the dark GUI theme: router B,
 * its filter, the tablet, the storage chest, the battery and the recipe editor. Each
 * DevEndToEnd.Step pairs an action with a condition polled until it holds or the 20_000 limit runs
 * out, plus a text describing the state on failure. Steps run in list order and share state: the
 * player's hand, position and current theme carry from one step to the next. darkSteps assembles
 * the sequence from the private builders below, and darkShot adds a screenshot and a clip check
 * after each screen is shown.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.ClientConfig;
import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.GuiPalette;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.dock.DockScreen;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.client.recipe.RecipeEditorScreen;
import io.github.sylelor.wirelessautomate.client.repairer.RepairerScreen;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageScalarScreen;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Steps do e2e cliente que percorrem as telas no tema escuro. */
final class E2eDarkSteps {
  private E2eDarkSteps() {}

  static void darkSteps(List<DevEndToEnd.Step> steps) {
    // The player id is read once, when the list is built, so a client player must already exist;
    // the server-side actions look the player up again by this id on each run.
    UUID playerId = Minecraft.getInstance().player.getUUID();

    steps.add(handStep("Escuro: mão vazia", playerId, ItemStack.EMPTY));
    // A one-slot array shared by the two teleport steps: the first stores the position before
    // moving, and the return step's supplier reads it later, once that first step has run.
    Vec3[] deskBHome = new Vec3[1];
    // The destination is the router block's X and Z centre, shifted 2 blocks along Z and 1 down; a
    // router at (10, 64, 20) gives (10.5, 63, 22.5).
    steps.add(teleport("Escuro: ir até o roteador B", playerId, deskBHome,
        () -> new Vec3(E2eWorld.routerB.getX() + 0.5, E2eWorld.routerB.getY() - 1,
            E2eWorld.routerB.getZ() + 2.5)));
    steps.add(E2eSteps.open("Escuro: abrir B", () -> E2eWorld.routerB));
    // O clique no botão do tema alterna claro↔escuro.
    steps.add(themeClick("Escuro: clicar no botão do tema", GuiTheme.DARK));
    darkShot(steps, "escuro-roteador");
    // Abrir o filtro pelo mesmo botão Editar usado no e2e do roteador.
    steps.add(new DevEndToEnd.Step("Escuro: abrir o filtro", 20_000, () -> E2eRouterSteps.clickPanel(
            E2eRouterSteps.panel().editCenter(), "Editar"),
        () -> Minecraft.getInstance().screen instanceof FilterScreen,
        () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    darkShot(steps, "escuro-filtro");
    // The back button is found by its tooltip text, not by position.
    steps.add(new DevEndToEnd.Step("Escuro: voltar ao roteador", 20_000,
        () -> E2eUi.click(E2eUi.widget(E2eUi.byTooltip(
            Component.translatable("gui.wirelessautomate.filter.back.tooltip")), "Voltar")),
        () -> Minecraft.getInstance().screen instanceof RouterScreen,
        () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    steps.add(E2eSteps.close("Escuro: fechar B"));
    // keep is null so the return trip does not overwrite the saved position it is heading to.
    steps.add(teleport("Escuro: voltar", playerId, null, () -> deskBHome[0]));

    steps.add(
        handStep("Escuro: Tablet na mão", playerId, new ItemStack(ModItems.NETWORK_TABLET.get())));
    // The tablet opens on use with nothing targeted, so the step uses the item in the air.
    steps.add(useInAir("Escuro: abrir o Tablet", TabletScreen.class));
    darkShot(steps, "escuro-tablet");
    steps.add(E2eSteps.close("Escuro: fechar o Tablet"));
    steps.add(handStep("Escuro: mão vazia de novo", playerId, ItemStack.EMPTY));

    steps.add(new DevEndToEnd.Step("Escuro: abrir o Baú", 20_000,
        () -> E2eUi.useOn(E2eStorageSteps.storageB),
        () -> Minecraft.getInstance().screen instanceof StorageListScreen,
        () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    darkShot(steps, "escuro-bau");
    // Primeiro o texto na busca, depois a cor dele em cada um dos dois temas.
    steps.add(new DevEndToEnd.Step("Escuro: digitar na busca do Baú", 20_000,
        () -> editBox().setValue("diamante"),
        () -> "diamante".equals(editBox().getValue()),
        () -> "campo \"" + editBox().getValue() + "\""));
    // The next four steps toggle light then dark, and after each click they check the text colour.
    // The chest is left in dark for the screenshot.
    steps.add(themeClick("Escuro: campo de texto, clicar no botão (claro)", GuiTheme.LIGHT));
    steps.add(inkCheck("Escuro: texto do campo no claro", GuiTheme.LIGHT));
    steps.add(themeClick("Escuro: campo de texto, clicar no botão (escuro)", GuiTheme.DARK));
    steps.add(inkCheck("Escuro: texto do campo no escuro", GuiTheme.DARK));
    darkShot(steps, "escuro-bau-texto");
    steps.add(E2eSteps.close("Escuro: fechar o Baú"));

    // The battery screen also has to report that its menu data arrived, so the capture shows
    // filled values.
    steps.add(new DevEndToEnd.Step("Escuro: abrir a Bateria", 20_000,
        () -> E2eUi.useOn(E2eStorageSteps.batteryPos), () -> {
          Screen s = Minecraft.getInstance().screen;
          return s instanceof StorageScalarScreen
              && ((StorageScalarScreen) s).getMenu().received();
        }, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    darkShot(steps, "escuro-bateria");
    steps.add(E2eSteps.close("Escuro: fechar a Bateria"));

    // Basta abrir o editor de receitas no escuro.
    steps.add(new DevEndToEnd.Step("Escuro: abrir o editor de receitas", 20_000,
        () -> Minecraft.getInstance().player.connection.sendCommand("wa recipes"),
        () -> Minecraft.getInstance().screen instanceof RecipeEditorScreen,
        () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    darkShot(steps, "escuro-receitas");
    // Um clique a mais devolve o tema ao claro.
    steps.add(themeClick("Escuro: clicar de novo, volta ao claro", GuiTheme.LIGHT));
    steps.add(E2eSteps.close("Escuro: fechar o editor de receitas"));
  }

  private static DevEndToEnd.Step teleport(String name, UUID playerId, Vec3 @Nullable [] keep,
      Supplier<Vec3> dest) {
    // When keep is given, the position is saved before dest is read. For the return step this
    // order matters, because dest reads that saved slot.
    return new DevEndToEnd.Step(name, 20_000, () -> {
      if (keep != null) {
        keep[0] = Minecraft.getInstance().player.position();
      }
      Vec3 at = dest.get();
      E2eWorld.onServer(server -> {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // The teleport runs on the server thread with a fixed facing of yaw 180 and pitch 30.
        player.teleportTo(player.serverLevel(), at.x, at.y, at.z, 180f, 30f);
        return null;
      });
    }, () -> Minecraft.getInstance().player.position().distanceTo(dest.get()) < 0.5,
        () -> "distância " + Minecraft.getInstance().player.position().distanceTo(dest.get()));
  }

  static DevEndToEnd.Step handStep(String name, UUID playerId, ItemStack stack) {
    // A copy goes to the server player, so the stack passed in is never the one placed in the
    // hand.
    return new DevEndToEnd.Step(name, 20_000, () -> E2eWorld.onServer(server -> {
      server.getPlayerList().getPlayer(playerId).setItemInHand(InteractionHand.MAIN_HAND,
          stack.copy());
      return null;
    }), () -> ItemStack.isSameItem(Minecraft.getInstance().player.getMainHandItem(), stack),
        () -> "na mão " + Minecraft.getInstance().player.getMainHandItem());
  }

  private static DevEndToEnd.Step useInAir(String name, Class<? extends Screen> expected) {
    return new DevEndToEnd.Step(name, 20_000, () -> {
      var mc = Minecraft.getInstance();
      // Uses the main-hand item with no block target, then waits for a screen of the expected
      // class.
      mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
    }, () -> expected.isInstance(Minecraft.getInstance().screen),
        () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
  }

  // O tema antes do clique, guardado entre o clique e sua verificação para a mensagem de falha.
  private static String themeBefore = "";

  /** Clica no botão do tema da tela de frente e confirma o tema novo nas duas fontes. */
  static DevEndToEnd.Step themeClick(String name, GuiTheme expected) {
    // The button is located when the step runs, and the click lands 5 pixels inside its top-left
    // corner. The condition needs both the live theme and the saved config to equal expected.
    return new DevEndToEnd.Step(name, 20_000, () -> {
      Screen s = Minecraft.getInstance().screen;
      int[] at = themeButton(s);
      themeBefore = GuiThemes.current() + "/" + ClientConfig.THEME.get() + " em " + at[0] + ","
          + at[1];
      E2eUi.click(s, at[0] + 5, at[1] + 5);
    }, () -> GuiThemes.current() == expected && ClientConfig.THEME.get() == expected, () -> "tema "
        + GuiThemes.current() + ", config " + ClientConfig.THEME.get() + ", antes do clique "
        + themeBefore + ", tela " + DevEndToEnd.describe(Minecraft.getInstance().screen));
  }

  /** O primeiro campo de texto da tela de frente. */
  private static EditBox editBox() throws DevEndToEnd.StepFailure {
    // Scans the screen's children in order and returns the first EditBox. It is called again on
    // each poll, so it always finds the field of the screen now shown.
    Screen s = Minecraft.getInstance().screen;
    if (s != null) {
      for (GuiEventListener child : s.children()) {
        if (child instanceof EditBox edit) {
          return edit;
        }
      }
    }
    // A null screen or a screen with no text field throws StepFailure instead of returning null.
    throw new DevEndToEnd.StepFailure("sem campo de texto na tela " + DevEndToEnd.describe(s));
  }

  /**
   * A cor do texto do campo bate com a da paleta do tema. Lida por reflexão do campo textColor de
   * EditBox.
   */
  private static DevEndToEnd.Step inkCheck(String name, GuiTheme theme) {
    // The expected colour is taken from the palette when the step is built, not when it runs.
    int expected = GuiPalette.of(theme).fg();
    // The action is empty: the colour was set by the previous theme click, and this step only
    // waits for it.
    return new DevEndToEnd.Step(name, 20_000, () -> {
    }, () -> {
      // The private field is read by reflection; getDeclaredField throws if no field with that
      // exact name exists on EditBox.
      Field f = EditBox.class.getDeclaredField("textColor");
      f.setAccessible(true);
      return f.getInt(editBox()) == expected;
    }, () -> {
      Field f = EditBox.class.getDeclaredField("textColor");
      f.setAccessible(true);
      return "cor do campo " + Integer.toHexString(f.getInt(editBox()))
          + ", esperada " + Integer.toHexString(expected);
    });
  }

  /**
   * Each supported screen type reports its own theme button position. Any other screen, or null
   * (which no instanceof matches), ends in StepFailure.
   */
  private static int[] themeButton(@Nullable Screen s) throws DevEndToEnd.StepFailure {
    if (s instanceof RouterScreen r) {
      return new int[] {r.themeX(), r.themeY()};
    }
    if (s instanceof TabletScreen t) {
      return new int[] {t.themeX(), t.themeY()};
    }
    if (s instanceof FilterScreen f) {
      return new int[] {f.themeX(), f.themeY()};
    }
    if (s instanceof StorageListScreen b) {
      return new int[] {b.themeX(), b.themeY()};
    }
    if (s instanceof StorageScalarScreen sc) {
      return new int[] {sc.themeX(), sc.themeY()};
    }
    if (s instanceof RecipeEditorScreen re) {
      return new int[] {re.themeX(), re.themeY()};
    }
    if (s instanceof ResonatorScreen rz) {
      return new int[] {rz.themeX(), rz.themeY()};
    }
    if (s instanceof RepairerScreen ro) {
      return new int[] {ro.themeX(), ro.themeY()};
    }
    if (s instanceof DockScreen dk) {
      return new int[] {dk.themeX(), dk.themeY()};
    }
    if (s instanceof TvScreen tv) {
      return new int[] {tv.themeX(), tv.themeY()};
    }
    throw new DevEndToEnd.StepFailure("sem botão do tema na tela " + DevEndToEnd.describe(s));
  }

  /**
   * Captura a tela de frente e exige o tema escuro nela. Move o cursor para fora do widget e
   * aguarda ao menos 6 ticks antes de disparar a captura; o tema é conferido depois dela.
   */
  private static void darkShot(List<DevEndToEnd.Step> steps, String name) {
    steps.add(new DevEndToEnd.Step("captura " + name, 20_000,
        // Move o cursor para fora do botão de tema: o widget perde o hover e o tooltip começa a sumir.
        () -> E2eUi.moveMouse(0, 0),
        () -> {
          // Until 6 ticks have passed in this step the condition is false, and nothing is
          // captured.
          if (DevEndToEnd.stepTicks < 6) {
            return false;
          }
          // From then on, each poll captures again until the theme is DARK or the step runs out of
          // time.
          DevEndToEnd.capture(Minecraft.getInstance(), name);
          return GuiThemes.current() == GuiTheme.DARK;
        },
        () -> "tema " + GuiThemes.current()));
    // The clip check is added right after the capture and uses the same name.
    steps.add(DevEndToEnd.clipCheck(name));
  }
}
