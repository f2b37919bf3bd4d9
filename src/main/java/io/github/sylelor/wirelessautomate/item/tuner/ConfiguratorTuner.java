package io.github.sylelor.wirelessautomate.item.tuner;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.dock.DockTuner;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;
import io.github.sylelor.wirelessautomate.menu.TabletClick;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ConfiguratorProposalPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.MachineNames;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Afinador do Configurador: o primeiro clique numa máquina analisa e propõe modos por face; um segundo
 * clique na mesma máquina, passado {@link TunerPending#CONFIRM_DELAY}, aplica a proposta em lote.
 */
public final class ConfiguratorTuner {
  /** Raiz comum dos textos do Afinador. */
  private static final String KEY = "item.wirelessautomate.configurator.tuner.";

  /** Direções globais por índice. */
  private static final Direction[] DIRECTIONS = Direction.values();

  /** Ordem dos lados na descrição da proposta. */
  private static final RemoteSide[] TEXT_ORDER = {
    RemoteSide.TOP, RemoteSide.FRONT, RemoteSide.BACK, RemoteSide.LEFT, RemoteSide.RIGHT, RemoteSide.BOTTOM
  };

  private ConfiguratorTuner() {}

  /** Roteador que alcança a máquina; {@code index < 0} é a máquina anexa. */
  record Reach(RouterBlockEntity router, int index) {
    boolean attached() {
      return index < 0;
    }

    /** A frente da máquina alcançada; -1 se a remota não existe mais. */
    int front() {
      if (attached()) return router.attachedFront();
      RemoteMachine machine = router.remoteMachines().machine(index);
      return machine == null ? -1 : machine.front();
    }
  }

  /** Trata o clique do Afinador num bloco; {@code null} quando o clique é ignorado. */
  @Nullable
  public static Component click(ServerPlayer player, BlockPos pos, boolean wholeGroup) {
    ServerLevel level = player.serverLevel();
    // Cliques em rajada não contam.
    boolean fresh = TunerPending.attempt(player.getUUID(), level.getGameTime());
    if (!fresh || !level.isLoaded(pos)) return null;
    // Proteção e modo aventura recusam com mensagem.
    if (!player.mayBuild() || !level.mayInteract(player, pos)) return refuse(player, pos, "protected");

    Reach reach = reach(player, level, pos);
    // Sem roteador que alcance a máquina, tenta a dock.
    DockTuner.Target dock = reach != null ? null : DockTuner.find(player, level, pos);
    if (reach == null && dock == null) {
      // The refusal says why: nothing links to the block at all, only a dock does, or routers do
      // but none is reachable by this player.
      if (TabletClick.attachedRouters(level, pos).isEmpty()
          && RemoteIndex.get().routersAt(level, pos).isEmpty()) {
        return refuse(player, pos, DockTuner.linked(level, pos) ? "no_access_dock" : "not_linked");
      }
      return refuse(player, pos, "no_access");
    }
    Block block = level.getBlockState(pos).getBlock();
    TunerPending.Proposal pending = TunerPending.get(player.getUUID());
    // A proposal for another dimension, position or block, or one past its window, falls through
    // and is replaced by a fresh analysis.
    if (pending != null && pending.matches(level, pos, block)) {
      // Dentro da carência o clique não confirma nem avisa; a proposta segue.
      if (!pending.confirmable(level)) return null;
      // The proposal is forgotten and the client border cleared before applying, so a failing
      // apply cannot be confirmed twice.
      TunerPending.forget(player.getUUID());
      send(player, ConfiguratorProposalPayload.clear(pos));
      return show(
          player,
          reach != null ? apply(reach, pending.modes(), wholeGroup) : DockTuner.apply(dock, pending.modes()));
    }

    int front = reach != null ? reach.front() : dock.front();
    Map<ResourceType, PortMode[]> modes;
    // Uma falha na análise vira recusa, com o id do bloco e a pilha no log.
    try {
      modes = TunerProbe.analyze(level, pos, front, player);
    } catch (RuntimeException error) {
      WirelessAutomate.LOGGER.warn(
          "Afinador: a análise de {} em {} falhou",
          BuiltInRegistries.BLOCK.getKey(block),
          pos.toShortString(),
          error);
      return refuse(player, pos, "failed");
    }
    if (modes.isEmpty()) return refuse(player, pos, "nothing");
    long now = level.getGameTime();
    // With now = 1000, the proposal can be confirmed from tick 1006 through tick 1200 inclusive.
    TunerPending.put(
        player.getUUID(),
        new TunerPending.Proposal(
            level.dimension(), pos.immutable(), block, now, now + TunerPending.WINDOW, modes));
    send(
        player,
        new ConfiguratorProposalPayload(
            pos.immutable(), faces(modes), TunerPending.WINDOW));
    Component faces = describe(modes, front);
    return show(
        player,
        dock != null
            ? DockTuner.proposal(dock, faces)
            : Component.translatable(KEY + "proposal", faces));
  }

  /** Mostra a mensagem na barra de ação e a devolve. */
  private static Component show(ServerPlayer player, Component message) {
    player.displayClientMessage(message, true);
    return message;
  }

  /** Clique no ar: cancela a proposta pendente. */
  public static void useInAir(ServerPlayer player) {
    long now = player.serverLevel().getGameTime();
    boolean fresh = TunerPending.attempt(player.getUUID(), now);
    TunerPending.Proposal pending = TunerPending.get(player.getUUID());
    // A held or repeated click in the air still refreshes the burst gap but only cancels on a
    // counted click.
    if (fresh && pending != null) cancel(player);
  }

  /** Cancela a pendência e apaga a borda no cliente. */
  public static void cancel(ServerPlayer player) {
    TunerPending.Proposal pending = TunerPending.get(player.getUUID());
    if (pending == null) {
      return;
    }
    TunerPending.forget(player.getUUID());
    send(player, ConfiguratorProposalPayload.clear(pending.machine()));
  }

  /** Esquece a proposta do jogador se ela for para a máquina em {@code machine}. */
  public static void discard(@Nullable ServerPlayer player, BlockPos machine) {
    if (player == null) return;
    TunerPending.Proposal pending = TunerPending.get(player.getUUID());
    // Unlike cancel, this sends no clear packet to the client.
    if (pending != null && pending.machine().equals(machine)) TunerPending.forget(player.getUUID());
  }

  /** O primeiro roteador candidato que tem {@code pos} como máquina anexa ou remota. */
  @Nullable
  static Reach reach(ServerPlayer player, ServerLevel level, BlockPos pos) {
    for (RouterBlockEntity router : LinkerOpen.candidates(player, pos, InteractionHand.MAIN_HAND)) {
      // The attached machine is checked before the remote list, and the first candidate router
      // that has the position wins.
      if (pos.equals(router.machinePos())) return new Reach(router, -1);
      int index = router.remoteMachines().index(pos);
      if (index >= 0) return new Reach(router, index);
    }
    return null;
  }

  private static Component refuse(ServerPlayer player, BlockPos pos, String reason) {
    // Any refusal drops the player's pending proposal; the clear packet goes out only if one
    // existed.
    if (TunerPending.forget(player.getUUID())) {
      send(player, ConfiguratorProposalPayload.clear(pos));
    }
    return show(player, Component.translatable(KEY + reason));
  }

  /** Grava a proposta nas faces da máquina, ou do grupo inteiro, e descreve o resultado. */
  static Component apply(Reach reach, Map<ResourceType, PortMode[]> modes, boolean wholeGroup) {
    RouterBlockEntity router = reach.router();
    RemoteMachines remotes = router.remoteMachines();
    int front = reach.front();
    // The one-element arrays let the batch lambda write results that are read after it returns.
    int[] changed = new int[1];
    // network[1]: alguma face foi aberta; network[0]: alguma face aberta já tem rede.
    boolean[] network = new boolean[2];
    Component[] where = new Component[1];
    router.batchChanges(() -> {
      final EditTarget target;
      if (wholeGroup) {
        // This runs inside the batch and before the attached group is read.
        if (reach.attached()) router.ensureAttachedMember();
        MachineGroup machineGroup = reach.attached()
            ? remotes.attachedGroup()
            : remotes.groupOf(remotes.machine(reach.index()));
        // Leaving where[0] null turns into the no_group or no_group_remote message below.
        if (machineGroup == null) return;
        target = EditTarget.group(machineGroup.id());
        where[0] = MachineNames.group(machineGroup);
      } else if (reach.attached()) {
        target = EditTarget.ATTACHED_TARGET;
        where[0] = router.attachedLabel().isEmpty()
            ? Component.translatable("gui.wirelessautomate.router.range.attached.row")
            : Component.literal(router.attachedLabel());
      } else {
        target = EditTarget.machine(reach.index());
        where[0] = MachineNames.machine(
            remotes, remotes.machine(reach.index()).pos());
      }
      for (Map.Entry<ResourceType, PortMode[]> entry : modes.entrySet()) {
        ResourceType type = entry.getKey();
        PortMode[] faces = entry.getValue();
        for (int i = 0; i < faces.length; i++) {
          // On the attached machine alone, index i is used as the absolute Direction. For a remote
          // machine or a group, i is turned into a side relative to the front and then into its
          // canonical direction.
          Direction side = reach.attached() && !wholeGroup
              ? DIRECTIONS[i]
              : DIRECTIONS[RemoteSide.fromAbsolute(front, i).canonical()];
          // Lê o estado atual para manter prioridade e redstone.
          FaceConfig current = router.face(target, type, side);
          // Null entries are faces the proposal leaves alone. Equal modes are skipped, so the
          // count covers only real changes, and priority and redstone stay as they were.
          if (faces[i] == null || current.mode() == faces[i]) continue;
          router.configureFace(target, type, side, faces[i], current.priority(), current.redstone());
          changed[0] |= 1 << i;
          if (faces[i] != PortMode.NONE) {
            network[1] = true;
            // The face is read again after the write to see whether the opened face already sits
            // on a network.
            network[0] |= router.face(target, type, side).network() != null;
          }
        }
      }
    });
    if (where[0] == null) {
      return Component.translatable(KEY + (reach.attached() ? "no_group" : "no_group_remote"));
    }
    String group = wholeGroup ? "_group" : "";
    int count = Integer.bitCount(changed[0]);
    if (count == 0) {
      return Component.translatable(KEY + "unchanged" + group, where[0]);
    }
    MutableComponent message = Component.translatable(
        KEY + "applied" + group,
        where[0],
        Component.translatable(KEY + (count == 1 ? "faces.one" : "faces"), count));
    // The network hint is shown only when something was opened and none of the opened faces has a
    // network.
    if (network[1] && !network[0]) {
      message.append(Component.translatable(KEY + "choose_network"));
    }
    return message;
  }

  /** As faces abertas da proposta, em pares (tipo, face), para o pacote do cliente. */
  private static List<ConfiguratorProposalPayload.Face> faces(Map<ResourceType, PortMode[]> modes) {
    List<ConfiguratorProposalPayload.Face> faces = new ArrayList<>();
    for (var entry : modes.entrySet()) {
      PortMode[] byFace = entry.getValue();
      // Slot is the index into the mode array, and faces that are null or NONE are not sent.
      for (int slot = 0; slot < byFace.length; slot++) {
        if (byFace[slot] != null && byFace[slot] != PortMode.NONE) {
          faces.add(new ConfiguratorProposalPayload.Face(slot, entry.getKey(), byFace[slot]));
        }
      }
    }
    return faces;
  }

  /** Descreve a proposta em texto, pelos lados relativos à frente da máquina. */
  public static Component describe(Map<ResourceType, PortMode[]> modes, int front) {
    MutableComponent text = Component.empty();
    // The type name is added only when the proposal covers more than one resource type.
    boolean named = modes.size() > 1;
    boolean first = true;
    for (var entry : modes.entrySet()) {
      MutableComponent faces = Component.empty();
      boolean firstFace = true;
      for (RemoteSide side : TEXT_ORDER) {
        // TEXT_ORDER holds sides relative to the machine, so each one is mapped through the front
        // to index the absolute mode array.
        PortMode mode = entry.getValue()[side.toAbsolute(front)];
        if (mode == null || mode == PortMode.NONE) continue;
        if (!firstFace) faces.append(" · ");
        firstFace = false;
        faces.append(Component.translatable(
            KEY + "face",
            Component.translatable("gui.wirelessautomate.router.side." + side.key()),
            Component.translatable("gui.wirelessautomate.router.mode." + modeKey(mode))));
      }
      if (!first) text.append("; ");
      first = false;
      text.append(named
          ? Component.translatable(
              KEY + "type",
              Component.translatable(
                  "gui.wirelessautomate.router.type." + entry.getKey().key()),
              faces)
          : faces);
    }
    return text;
  }

  private static String modeKey(PortMode mode) {
    return switch (mode) {
      case EXTRACT -> "extract";
      case INSERT -> "insert";
      case BOTH -> "both";
      case NONE -> "none";
    };
  }

  private static void send(ServerPlayer player, ConfiguratorProposalPayload payload) {
    // Jogadores falsos e clientes sem o canal do mod não recebem o pacote.
    if (player instanceof FakePlayer) return;
    if (player.connection != null && player.connection.hasChannel(payload)) {
      PacketDistributor.sendToPlayer(player, payload);
    }
  }
}
