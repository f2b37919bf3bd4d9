/*
 * Builds the step list for the Armilar showcase, and the steps run in the order they are appended.
 * The first steps lay out the plaza and place the structure with its core removed, then put the
 * core back while recording. Later steps set the crystals and an off-station dial, tune it through
 * the resonator screen with cursor clicks, and finally drain the energy port across one
 * conjunction. World changes run on the integrated server through E2eWorld.onServer or
 * server.execute, while wait conditions read the client level or screen, so each wait also covers
 * the sync back to the client. Every recording starts through gravar and is closed by a later
 * Gravador.parar step.
 */
package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.dev.E2eResonatorSteps;
import io.github.sylelor.wirelessautomate.client.dev.E2eWorld;
import io.github.sylelor.wirelessautomate.client.resonator.render.ArmilarSpec;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBlueprint;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * A Armilar montando, fora de sintonia, em sintonia e na vazão até a conjunção.
 */
final class CenaArmilar {

  /**
   * Scene name; it is also the prefix of every recording name, such as "armilar-montagem".
   */
  static final String NOME = "armilar";

  /**
   * Tier passed to placeArmilar when the structure is built.
   */
  private static final RouterTier TIER = RouterTier.EMERALD;

  /**
   * DISTANCIA and RUMO are shared by the opening shot, balanco and baixa, ELEVACAO only by the
   * opening shot and balanco, and BALANCO is the sway amplitude in degrees added to RUMO.
   */
  private static final double DISTANCIA = 13.4375;
  private static final double ELEVACAO = 34d;
  private static final double RUMO = 38d;
  private static final double BALANCO = 22d;
  /**
   * Field of view for most shots; CAMPO_PERTO is the wider value used only for the close tuning
   * take, and the original field is restored in the last step.
   */
  private static final int CAMPO = 30;
  private static final int CAMPO_PERTO = 68;
  /** Distância da câmera na cena da sintonia. */
  private static final double PERTO_CAMERA = 5.4d;

  /** A estação do teste, o dial fora dela e o dial perto dela. */
  private static final double ESTACAO = 98d;
  /**
   * FORA sits 1.3 below ESTACAO and PERTO sits 1.1 below it; starting from PERTO, the plus clicks
   * in part C must bring the dial into tune.
   */
  private static final double FORA = 96.7d;
  private static final double PERTO = 96.9d;

  /**
   * Holds the core's block state between its removal in part A and its reinsertion; it is null
   * until the removal step has run, so the reinsertion step must come after it in the same run.
   */
  private static BlockState nucleoEstado;

  private CenaArmilar() {}

  /**
   * Positions are wrapped in suppliers so they are computed when each step runs, not when the list
   * is built; y picks the base through Palco.base.
   */
  static void passos(List<DevEndToEnd.Step> steps, int y) {
    Supplier<BlockPos> base = () -> Palco.base(y);
    Supplier<BlockPos> core = () -> E2eResonatorSteps.core(base.get());
    // Ponto de alvo da câmera: o centro da Armilar, a 1,875 acima da base.
    Supplier<double[]> alvo =
        () -> new double[] {
          base.get().getX() + 2.5,
          base.get().getY() + 1.875,
          base.get().getZ() + 2.5
        };

    // 0. Praça.
    steps.add(Palco.montar(NOME, nivel -> {
      BlockPos o = base.get();
      Palco.praca(nivel, base.get().offset(2, -1, 2), 96, 96);
    }, () -> base.get().below()));
    // The floor uses the same centre as the plaza, one block below the base and offset by 2 on x
    // and z.
    Palco.chao(steps, NOME, () -> base.get().offset(2, -1, 2), 110.0);
    steps.add(
        Passos.ate(
            "câmera na praça",
            () -> {
              // The field of view is set before the jump; the wait condition checks only the
              // camera position.
              Camera.campo(CAMPO);
              Camera.saltar(Camera.orbita(alvo.get(), DISTANCIA, RUMO, ELEVACAO), alvo.get());
            },
            () -> Camera.em(Camera.orbita(alvo.get(), DISTANCIA, RUMO, ELEVACAO))));
    steps.add(Passos.esperar(1500));

    // A. Montagem: a Armilar sem o Núcleo, e o Núcleo posto por último durante a gravação.
    steps.add(Passos.ate("Armilar sem o Núcleo", () -> E2eWorld.onServer(s -> {
      // placeArmilar builds the whole structure, then the core position is read and cleared, so
      // the recording can show the core arriving last.
      E2eResonatorSteps.placeArmilar(s.overworld(), base.get(), TIER);
      // Guarda o estado do Núcleo e o tira, para recolocá-lo depois.
      nucleoEstado = s.overworld().getBlockState(core.get());
      s.overworld().setBlockAndUpdate(core.get(), Blocks.AIR.defaultBlockState());
      return null;
    }), () -> !Minecraft.getInstance().level
        .getBlockState(E2eResonatorSteps.energyPort(base.get())).isAir()));
    steps.add(Passos.esperar(1500));
    // The montage take sways with balanco; the core returns 900 ms after the move starts and the
    // take stops 2700 ms later.
    gravar(steps, NOME + "-montagem", 3600, t -> balanco(alvo.get(), t));
    steps.add(Passos.esperar(900));
    steps.add(Passos.agir("o Núcleo, a última peça", () -> E2eWorld.onServer(s -> {
      s.overworld().setBlockAndUpdate(core.get(), nucleoEstado);
      return null;
    })));
    steps.add(Passos.esperar(2700));
    steps.add(Gravador.parar());
    steps.add(
        Passos.ate(
            "Armilar formada",
            () -> {
              // Passes only once the reinserted block is a ResonanceCoreBlock whose FORMED
              // property is true on the client.
              BlockState s = Minecraft.getInstance().level.getBlockState(core.get());
              return s.getBlock() instanceof ResonanceCoreBlock
                  && s.getValue(ResonatorPartBlock.FORMED);
            }));
    // Throws if any expected part is missing, which stops the scene before the tuning parts.
    steps.add(Passos.agir("conferir as peças da Armilar", () -> conferir(base.get())));
    steps.add(Passos.esperar(2500));

    // B. Fora de sintonia.
    steps.add(
        Passos.ate(
            "cristais fora de sintonia",
            () -> E2eWorld.onServer(
                s -> {
                  // For example, with four chambers, indices 0 and 2 get a whole crystal and
                  // indices 1 and 3 get a cut one.
                  ResonanceCoreBlockEntity entidade = core(s, core.get());
                  // Alterna cristal inteiro e cristal cortado entre as câmaras.
                  for (int i = 0; i < entidade.chambers(); i++) {
                    entidade.setCrystalAt(
                        i,
                        new ItemStack(i % 2 == 0 ? ModItems.SIGNAL_CRYSTAL.get() : ModItems.CUT_SIGNAL_CRYSTAL.get()));
                  }
                  // The station is set before the dial, so the dial at 96.7 is read against 98 and
                  // stays out of tune.
                  entidade.setStationForTest(ESTACAO);
                  entidade.setDial(FORA);
                  return null;
                }),
                () -> {
                  // Assumes the core block entity already exists on the client; the check needs
                  // four chambers, a nonzero last chamber (the last crystal has synced) and an
                  // untuned view.
                  ResonanceCoreBlockEntity c =
                      (ResonanceCoreBlockEntity) Minecraft.getInstance()
                          .level
                          .getBlockEntity(core.get());
                  ChamberView v = c.clientView();
                  return v.chambers().length == 4 && v.chambers()[3] != 0 && !v.tuned();
                }));
    steps.add(Passos.esperar(3000));
    // One full low orbit lasting 8000 ms while the crystals sit out of tune.
    gravar(steps, NOME + "-fora", 8000, t -> baixa(alvo.get(), t));
    steps.add(Passos.esperar(8000));
    steps.add(Gravador.parar());
    // C. A afinação.
    steps.add(Passos.agir("dial perto da estação", () -> dial(core.get(), PERTO)));
    steps.add(Passos.esperar(1500));
    steps.add(Passos.agir("campo aberto para chegar perto", () -> Camera.campo(CAMPO_PERTO)));
    gravar(steps, NOME + "-sintonia", 11000, t -> volta(alvo.get(), t));
    steps.add(Passos.esperar(1500));
    // The check also compares the menu position with the core, so the clicks act on this core's
    // menu and not on some other resonator.
    steps.add(Palco.usar("abrir o Núcleo", core, () ->
        Minecraft.getInstance().screen instanceof ResonatorScreen s
            && s.getMenu().state() != null && s.getMenu().pos().equals(core.get())));
    steps.add(Cursor.centralizar());
    // Um clique grande de "+" e depois dois pequenos.
    Cursor.tocar(steps, () -> tela().dialBigPlusCenter(), 500, 450);
    for (int i = 0; i < 2; i++) Cursor.tocar(steps, () -> tela().dialPlusCenter(), 320, 380);
    // Tuning is confirmed from the screen's menu state, not from the world.
    steps.add(Passos.ate("em sintonia", () -> tela().getMenu().state().tuned()));
    steps.add(Passos.esperar(1100));
    steps.add(Passos.agir("fechar a tela", () -> tela().keyPressed(256, 0, 0)));
    steps.add(Passos.esperar(3800));
    steps.add(Gravador.parar());
    // D. Vazão e conjunção.
    steps.add(Passos.agir("campo de volta ao fechado", () -> Camera.campo(CAMPO)));
    // extrair ignores t and drains the port again on each call for 9000 ms.
    steps.add(Passos.durante("vazão", 9000, t -> extrair(base.get())));
    // Espera a fase logo antes da conjunção para a gravação começar nela.
    steps.add(
        Passos.ate(
            "antes da conjunção",
            () -> {
              // Draining continues while waiting, so the port never fills up before the take
              // starts.
              extrair(base.get());
              // Game time is in ticks, so multiplying by .05 gives seconds at 20 ticks per second;
              // the wait ends when tau falls in [-1.0, -0.9).
              double t = ArmilarSpec.tau(Minecraft.getInstance().level.getGameTime() * .05);
              return t >= -1.0 && t < -.9;
            }));
    // Uma conjunção inteira na mesma tomada.
    long ciclo = Math.round(5235.987755982989);
    gravar(steps, NOME + "-conjuncao", ciclo, t -> baixa(alvo.get(), t));
    steps.add(Passos.durante("conjunção", ciclo, t -> extrair(base.get())));
    steps.add(Gravador.parar());
    steps.add(Passos.agir("campo de visão de volta", Camera::restaurarCampo));
  }

  // ===========================================================================================
  // A câmera
  // ===========================================================================================
  private static void gravar(List<DevEndToEnd.Step> s, String nome, long ms,
                             DoubleFunction<double[][]> rota) {
    // rota.apply(0) returns {position, target}; the camera jumps to the path start and waits there
    // before the 400 ms pause, the recorder start and the move. The caller must add the matching
    // Gravador.parar.
    s.add(Passos.ate("câmera no começo de " + nome,
        () -> Camera.saltar(rota.apply(0)[0], rota.apply(0)[1]),
        () -> Camera.em(rota.apply(0)[0])));
    s.add(Passos.esperar(400));
    s.add(Gravador.iniciar(nome));
    s.add(Camera.mover(ms, rota));
  }

  /**
   * The heading swings by sin(2πt): at t = 0.25 it is 38 + 22 = 60, at t = 0.75 it is 16, and at t
   * = 0 and t = 1 it is back at 38.
   */
  private static double[][] balanco(double[] alvo, double t) {
    return new double[][] {
        Camera.orbita(alvo, DISTANCIA, RUMO + BALANCO * Math.sin(2 * Math.PI * t), ELEVACAO), alvo
    };
  }

  private static double[][] baixa(double[] alvo, double t) {
    // Uma volta inteira, de baixo, com a mira um pouco acima do centro.
    double[] m = {alvo[0], alvo[1] + 1.6, alvo[2]};
    // At t = 0 the heading is 38, at t = 0.5 it is 218 and at t = 1 it is 398, the same as 38, so
    // the loop closes; the elevation of -10 puts the camera below the aim point.
    return new double[][] {Camera.orbita(m, DISTANCIA, RUMO + 360 * t, -10), m};
  }

  /** Meia volta de perto, suavizada, com a mira um pouco acima do centro. */
  private static double[][] volta(double[] alvo, double t) {
    // With k = 0 the heading is -40 and with k = 1 it is 40, at radius 5.4 and elevation 12.
    double[] mira = {alvo[0], alvo[1] + 1.2, alvo[2]};
    double k = Passos.suave(t);
    return new double[][] {
        Camera.orbita(mira, PERTO_CAMERA, -40 + 80 * k, 12), mira
    };
  }

  // ===========================================================================================
  // Helpers
  // ===========================================================================================

  /** A montagem, conferida posição por posição contra o desenho. */
  private static void conferir(BlockPos base) {
    var desenho = ResonatorBlueprint.expected(ResonatorLayout.Face.SOUTH);
    // The blueprint is a 5×5×5 array indexed x, y, z from the base, and its AIR cells are skipped;
    // the blocks are read from the client level, so this checks what the client sees.
    int faltam = 0;
    int total = 0;
    for (int x = 0; x < 5; x++)
      for (int y = 0; y < 5; y++)
        for (int z = 0; z < 5; z++) {
          if (desenho[x][y][z] == ResonatorLayout.Part.AIR) continue;
          total++;
          if (Minecraft.getInstance().level.getBlockState(base.offset(x, y, z)).isAir()) faltam++;
        }
    if (faltam > 0) throw new IllegalStateException("faltam " + faltam + " de " + total + " peças da Armilar");
  }

  /**
   * Only valid while a ResonatorScreen is open, which the step that opens the core waits for; any
   * other screen makes the cast throw.
   */
  private static ResonatorScreen tela() {
    return (ResonatorScreen) Minecraft.getInstance().screen;
  }

  private static void dial(BlockPos core, double mhz) {
    // execute queues the change on the server thread and returns before the dial moves, so the
    // steps after it pause instead of reading the value at once.
    var s = Minecraft.getInstance().getSingleplayerServer();
    s.execute(() -> core(s, core).setDial(mhz));
  }

  /** Esvazia a porta de energia da Armilar. */
  private static void extrair(BlockPos origem) {
    var s = Minecraft.getInstance().getSingleplayerServer();
    s.execute(() -> {
      var energia = s.overworld()
          .getCapability(
              Capabilities.EnergyStorage.BLOCK,
              E2eResonatorSteps.energyPort(origem),
              null);
      // Extracts up to Integer.MAX_VALUE with simulate false, which empties the port; if the
      // position exposes no energy capability, nothing happens.
      if (energia != null) energia.extractEnergy(Integer.MAX_VALUE, false);
    });
  }

  /**
   * Casts whatever block entity is at the position, so the caller must pass the core position.
   */
  private static ResonanceCoreBlockEntity core(MinecraftServer s, BlockPos p) {
    return (ResonanceCoreBlockEntity) s.overworld().getBlockEntity(p);
  }

}
