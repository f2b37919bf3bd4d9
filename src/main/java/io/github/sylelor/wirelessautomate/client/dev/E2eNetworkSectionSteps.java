/*
 * Builds the tablet end-to-end steps for the Networks tab with groups. A second group is created
 * by clicking and typing in the tablet screen, and the item network is added to it so that it sits
 * in two groups. Screenshots and clip checks follow, with dark-theme steps added through
 * E2eVariants.escuro. Later steps click the first group's header and finally delete the second
 * group on the server, then wait for the client menu snapshot to drop it. Every step reads its
 * state through E2eTabletSteps.tabletScreen() and that screen's menu snapshot.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaGroup;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Networks with groups, plus the dark-theme preview. */
final class E2eNetworkSectionSteps {
  private E2eNetworkSectionSteps() {}

  /**
   * Name typed for the new group. The checks match the group by this name, and the server deletes
   * it by this name.
   */
  static final String SECOND_GROUP = "E2E Grupo 2";

  /**
   * Theme that was active before the dark preview. The preview step's action stores it, and the
   * restore step sets it again.
   */
  private static GuiTheme themeBefore = GuiTheme.LIGHT;

  /** Networks with groups: second group, dark theme, the group header chooses the group. */
  static void sectionSteps(List<DevEndToEnd.Step> steps) {
    // The step is done once the menu snapshot lists a group with this name and the screen offers a
    // point for the item network inside a group, which the next step clicks.
    steps.add(
        new DevEndToEnd.Step(
            "redes: segundo grupo",
            20000L,
            () -> {
              E2eUi.click(
                  E2eUi.widget(
                      E2eUi.byMessage(Component.translatable("gui.wirelessautomate.tablet.group.new")),
                      "Novo grupo"));
              E2eUi.type(SECOND_GROUP);
              E2eTabletSteps.tabletScreen().keyPressed(257, 0, 0); // Enter confirms
            },
            () ->
                groupId(SECOND_GROUP) != null
                    && E2eTabletSteps.tabletScreen().groupNetworkCenter(E2eWorld.otherNetwork)
                        != null,
            () -> "grupos " + E2eTabletSteps.tabletScreen().getMenu().snapshot().groups()));
    steps.add(
        new DevEndToEnd.Step(
            "redes: a rede dos itens também no segundo grupo",
            20000L,
            () -> {
              // Clicking this x,y point adds the item network to the new group. The check counts
              // the groups that hold that network and needs exactly 2.
              int[] box = E2eTabletSteps.tabletScreen().groupNetworkCenter(E2eWorld.otherNetwork);
              E2eUi.click(E2eTabletSteps.tabletScreen(), box[0], box[1]);
            },
            () ->
                E2eTabletSteps.tabletScreen().getMenu()
                        .snapshot()
                        .groups()
                        .stream()
                        .filter(g -> g.networks().contains(E2eWorld.otherNetwork))
                        .count()
                    == 2,
            () ->
                "grupos " + E2eTabletSteps.tabletScreen().getMenu().snapshot().groups()));
    // Escolhe a rede dos itens.
    steps.add(chooseNetwork("redes: "));
    steps.add(DevEndToEnd.capture("7p-tablet-redes-grupos"));
    steps.add(DevEndToEnd.clipCheck("Tablet: Redes com grupos"));
    // The dark-theme steps are added from inside the callback given to E2eVariants.escuro.
    E2eVariants.escuro(
        steps,
        () -> {
          steps.add(
              new DevEndToEnd.Step(
                  "redes: tema escuro",
                  20000L,
                  () -> {
                    // Stored when the step runs rather than when the list is built, so the restore
                    // step returns to whatever theme was active at that moment, not to the field's
                    // LIGHT default.
                    themeBefore = GuiThemes.current();
                    GuiThemes.preview(GuiTheme.DARK);
                  },
                  () -> GuiThemes.current() == GuiTheme.DARK,
                  () -> "tema " + GuiThemes.current()));
          steps.add(DevEndToEnd.capture("7p-tablet-redes-grupos-escuro"));
          // Volta ao tema de antes.
          steps.add(
              new DevEndToEnd.Step(
                  "redes: tema de volta",
                  20000L,
                  () -> GuiThemes.preview(themeBefore),
                  () -> GuiThemes.current() == themeBefore,
                  () -> "tema " + GuiThemes.current()));
        });
    // O cabeçalho do primeiro grupo escolhe o grupo.
    steps.add(
        new DevEndToEnd.Step(
            "redes: o cabeçalho escolhe o grupo",
            20000L,
            () -> {
              // The header of the group named E2E Grupo; if it has no row, the step fails with a
              // StepFailure. The check then expects the network point and the group's pause button
              // to be shown.
              int[] c = E2eTabletSteps.tabletScreen().groupRowCenter(groupId("E2E Grupo"));
              if (c == null) {
                throw new DevEndToEnd.StepFailure("sem o cabeçalho do grupo");
              }
              E2eUi.click(E2eTabletSteps.tabletScreen(), c[0], c[1]);
            },
            () ->
                E2eTabletSteps.tabletScreen().groupNetworkCenter(E2eWorld.otherNetwork) != null
                    && E2eUi.find(
                            E2eUi.byMessage(Component.translatable("gui.wirelessautomate.tablet.group.pause")))
                        != null,
            () -> "sem o detalhe do grupo"));
    steps.add(DevEndToEnd.capture("7p-tablet-redes-grupo"));
    steps.add(DevEndToEnd.clipCheck("Tablet: Redes com o grupo escolhido"));
    steps.add(
        new DevEndToEnd.Step(
            "redes: o segundo grupo sai",
            20000L,
            () -> {
              // O servidor é quem apaga o grupo.
              E2eWorld.onServer(
                  server -> {
                    NetworkSavedData data = NetworkSavedData.get(server);
                    // Iterates over a copy so that removeGroup can change the saved groups during
                    // the loop. Every group with this name is removed, duplicates included.
                    for (WaGroup group : List.copyOf(data.groups())) {
                      if (group.name().equals(SECOND_GROUP)) {
                        data.removeGroup(group.id());
                      }
                    }
                    return null;
                  });
            },
            () -> groupId(SECOND_GROUP) == null,
            () -> "segundo grupo ainda na tela"));
  }

  /** Escolhe a rede dos itens na aba Redes. */
  static DevEndToEnd.Step chooseNetwork(String label) {
    return new DevEndToEnd.Step(
        label + "escolher a rede dos itens",
        20000L,
        () -> {
          // Switches to the Networks tab only if another tab is shown, then previews the index of
          // each network whose id matches. With no match nothing is previewed, and the check only
          // waits two ticks and confirms the tab.
          TabletScreen screen = E2eTabletSteps.tabletScreen();
          if (screen.currentTab() != TabletScreen.Tab.NETWORKS) {
            screen.previewTab(TabletScreen.Tab.NETWORKS);
          }
          List<TabletSnapshot.NetworkView> networks =
              screen.getMenu().snapshot().networks();
          for (int i = 0; i < networks.size(); i++) {
            if (networks.get(i).id().equals(E2eWorld.otherNetwork)) {
              screen.previewNetwork(i);
            }
          }
        },
        () ->
            DevEndToEnd.stepTicks >= 2
                && E2eTabletSteps.tabletScreen().currentTab() == TabletScreen.Tab.NETWORKS,
        () -> "aba " + E2eTabletSteps.tabletScreen().currentTab());
  }

  /** Id do grupo com dado nome, lido do menu do tablet. */
  static @Nullable UUID groupId(String name) throws DevEndToEnd.StepFailure {
    // Scans the current snapshot in order. The first group with an equal name wins, and null means
    // there is no such group, which is what the deleting step waits for.
    for (TabletSnapshot.GroupView group :
        E2eTabletSteps.tabletScreen().getMenu().snapshot().groups()) {
      if (group.name().equals(name)) {
        return group.id();
      }
    }
    return null;
  }
}
