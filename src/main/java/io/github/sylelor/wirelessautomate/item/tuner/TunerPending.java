package io.github.sylelor.wirelessautomate.item.tuner;

import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * As propostas do Afinador do Configurador em espera, uma por jogador, e o último clique de cada
 * jogador para filtrar rajadas.
 */
public final class TunerPending {
  /** Duração da proposta, em ticks. */
  public static final int WINDOW = 200;

  /** Intervalo, em ticks, que um clique precisa superar desde o anterior para contar. */
  public static final int HOLD_GAP = 5;

  /** Ticks depois da proposta antes que um clique possa confirmá-la. */
  public static final int CONFIRM_DELAY = 6;

  /** A proposta presa à dimensão, à posição e ao bloco em que foi feita. */
  public record Proposal(
      ResourceKey<Level> dimension,
      BlockPos machine,
      Block block,
      long created,
      long until,
      Map<ResourceType, PortMode[]> modes) {
    /** Ainda é a mesma máquina, no mesmo bloco, naquela dimensão, dentro da janela. */
    public boolean matches(Level level, BlockPos pos, Block now) {
      // The window end is inclusive. The block is compared by identity, so a block swapped at the
      // same position drops the match.
      return dimension == level.dimension()
          && machine.equals(pos)
          && block == now
          && level.getGameTime() <= until;
    }

    /** Passou o suficiente desde a proposta para ela poder ser confirmada. */
    public boolean confirmable(Level level) {
      // Created at tick 1000, the proposal becomes confirmable at tick 1006.
      return level.getGameTime() >= created + CONFIRM_DELAY;
    }
  }

  /**
   * One map entry per player UUID, kept until forget, leave or reset.
   */
  private static final Map<UUID, Proposal> PENDING = new HashMap<>();
  private static final Object2LongOpenHashMap<UUID> LAST_ATTEMPT = new Object2LongOpenHashMap<>();
  /**
   * The sentinel is the map's default, so a player's first click always counts.
   */
  private static final long NEVER = Long.MIN_VALUE;

  static {
    LAST_ATTEMPT.defaultReturnValue(NEVER);
  }

  private TunerPending() {}

  public static void put(UUID player, Proposal proposal) {
    PENDING.put(player, proposal);
  }

  @Nullable
  public static Proposal get(UUID player) {
    return PENDING.get(player);
  }

  /** Remove. Retorna se havia pendência. */
  public static boolean forget(UUID player) {
    return PENDING.remove(player) != null;
  }

  /**
   * Registra o clique, mesmo o barrado, e diz se ele conta: o primeiro, o que vem depois de
   * {@link #HOLD_GAP} ou o de um relógio que voltou.
   */
  public static boolean attempt(UUID player, long now) {
    // The new time is stored even for a rejected click, so clicks repeated every few ticks keep
    // pushing the gap back.
    long previous = LAST_ATTEMPT.put(player, now);
    // With previous = 100, a click at 105 is rejected, since 5 is not above HOLD_GAP, and one at
    // 106 counts. A time below previous counts as well.
    return previous == NEVER || now - previous > HOLD_GAP || now < previous;
  }

  public static void leave(UUID player) {
    PENDING.remove(player);
    // Both maps are cleared for the player.
    LAST_ATTEMPT.removeLong(player);
  }

  public static void reset() {
    PENDING.clear();
    LAST_ATTEMPT.clear();
  }
}
