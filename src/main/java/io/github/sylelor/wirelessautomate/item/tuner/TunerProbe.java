package io.github.sylelor.wirelessautomate.item.tuner;

import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.Sources;
import io.github.sylelor.wirelessautomate.storage.StorageBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A sonda do Afinador: lê cada face de uma máquina, tipo a tipo, e entrega as leituras à
 * {@link TunerPlan}. Nada é movido: só simulações e perguntas de validade.
 *
 * <p>Um slot vazio que aceita todas as sondas é guarda (entra e sai, aberto); um que aceita só
 * algumas é entrada restrita; um que recusa tudo é saída fraca. Um slot ocupado que aceita o próprio
 * conteúdo é guarda (aberto se aceita todas as sondas) ou entrada restrita; um que o recusa e deixa
 * tirar é saída de verdade.
 */
public final class TunerProbe {
  private static final Direction[] DIRECTIONS = Direction.values();

  private TunerProbe() {}

  /** Os modos propostos por tipo, em índices absolutos de face; vazio quando nada se configura. */
  public static Map<ResourceType, PortMode[]> analyze(ServerLevel level, BlockPos pos, int front, ServerPlayer player) {
    BlockState state = level.getBlockState(pos);
    BlockEntity entity = level.getBlockEntity(pos);
    List<ResourceType> types = new ArrayList<>();
    List<TunerPlan.Face[]> read = new ArrayList<>();
    List<ItemStack> itemProbes = itemProbes();
    List<FluidStack> fluidProbes = List.of(new FluidStack(Fluids.WATER, 1000), new FluidStack(Fluids.LAVA, 1000));
    for (ResourceType type : LoadedTypes.LIST) {
      TunerPlan.Face[] faces = new TunerPlan.Face[TunerPlan.FACES];
      boolean any = false;
      for (int i = 0; i < TunerPlan.FACES; i++) {
        Direction side = DIRECTIONS[i];
        TunerPlan.Face face = switch (type) {
          case ITEM -> {
            IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, entity, side);
            yield h == null ? TunerPlan.Face.NOTHING : items(h, itemProbes);
          }
          case FLUID -> {
            IFluidHandler h = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, state, entity, side);
            yield h == null ? TunerPlan.Face.NOTHING : fluids(h, fluidProbes);
          }
          case ENERGY -> {
            IEnergyStorage h = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, state, entity, side);
            yield h == null ? TunerPlan.Face.NOTHING : energy(h);
          }
          case CHEMICAL -> opaque(level, pos, state, entity, side, Chemicals.capability(), "chemical");
          case SOURCE -> opaque(level, pos, state, entity, side, Sources.capability(), "source");
        };
        faces[i] = face;
        any |= face.any();
      }
      if (any) {
        types.add(type);
        read.add(faces);
      }
    }
    Map<ResourceType, PortMode[]> modes = new LinkedHashMap<>();
    if (types.isEmpty()) return modes;
    boolean[] scalar = new boolean[types.size()];
    for (int t = 0; t < scalar.length; t++) scalar[t] = scalar(types.get(t));
    PortMode[][] decided = TunerPlan.decide(read.toArray(new TunerPlan.Face[0][]), scalar,
        entity instanceof StorageBlockEntity, front);
    for (int t = 0; t < decided.length; t++) {
      if (decided[t] != null) modes.put(types.get(t), decided[t]);
    }
    return modes;
  }

  /** Tipos medidos por quantidade sem pilhas: uma face que dá e recebe conta como entrada numa máquina. */
  static boolean scalar(ResourceType type) {
    return type == ResourceType.ENERGY || type == ResourceType.SOURCE;
  }

  /** Itens diferentes o bastante para separar entradas restritas de slots livres. */
  static List<ItemStack> itemProbes() {
    return List.of(new ItemStack(Items.COBBLESTONE), new ItemStack(Items.COAL), new ItemStack(Items.IRON_ORE));
  }

  /** A leitura de itens de uma face. */
  public static TunerPlan.Face items(IItemHandler handler, List<ItemStack> probes) {
    Reading r = new Reading();
    int all = (1 << probes.size()) - 1;
    for (int slot = 0; slot < handler.getSlots(); slot++) {
      int mask = 0;
      for (int i = 0; i < probes.size(); i++) {
        if (handler.isItemValid(slot, probes.get(i))) mask |= 1 << i;
      }
      ItemStack content = handler.getStackInSlot(slot);
      boolean full = !content.isEmpty();
      boolean own = full && handler.isItemValid(slot, content);
      boolean extractable = full && !handler.extractItem(slot, 1, true).isEmpty();
      r.slot(full, mask, all, own, extractable);
    }
    return r.face();
  }

  /** A leitura de fluidos de uma face, com a mesma regra dos itens. */
  static TunerPlan.Face fluids(IFluidHandler handler, List<FluidStack> probes) {
    Reading r = new Reading();
    int all = (1 << probes.size()) - 1;
    for (int tank = 0; tank < handler.getTanks(); tank++) {
      int mask = 0;
      for (int i = 0; i < probes.size(); i++) {
        if (handler.isFluidValid(tank, probes.get(i))) mask |= 1 << i;
      }
      FluidStack content = handler.getFluidInTank(tank);
      boolean full = !content.isEmpty();
      boolean own = full && handler.isFluidValid(tank, content);
      boolean extractable = full && !handler.drain(content.copyWithAmount(1), IFluidHandler.FluidAction.SIMULATE).isEmpty();
      r.slot(full, mask, all, own, extractable);
    }
    return r.face();
  }

  /** A energia: recebe, dá, ou os dois; sem nenhum, a face está lá mas não tem papel. */
  public static TunerPlan.Face energy(IEnergyStorage storage) {
    boolean in = storage.canReceive(), out = storage.canExtract();
    TunerPlan.Role role = in && out ? TunerPlan.Role.BOTH
        : in ? TunerPlan.Role.IN : out ? TunerPlan.Role.OUT : TunerPlan.Role.NONE;
    return new TunerPlan.Face(role, role == TunerPlan.Role.BOTH, "energy", false, true);
  }

  /** Químicos e Source não têm sonda: a capability presente vale como guarda aberta. */
  private static TunerPlan.Face opaque(ServerLevel level, BlockPos pos, BlockState state, @Nullable BlockEntity entity,
      Direction side, @Nullable BlockCapability<Object, @Nullable Direction> cap, String signature) {
    if (cap == null) return TunerPlan.Face.NOTHING;
    Object handler = level.getCapability(cap, pos, state, entity, side);
    if (handler == null) return TunerPlan.Face.NOTHING;
    if ("chemical".equals(signature) && Chemicals.tanks(handler) == 0) {
      return new TunerPlan.Face(TunerPlan.Role.NONE, false, signature, false, true);
    }
    return new TunerPlan.Face(TunerPlan.Role.BOTH, true, signature);
  }

  /** Junta a leitura slot a slot de uma face. */
  private static final class Reading {
    boolean in, out, realOut, open = true;
    final List<Object> signature = new ArrayList<>();

    void slot(boolean full, int mask, int all, boolean own, boolean extractable) {
      signature.add(full ? (own ? "s" : "o") + mask : "e" + mask);
      if (!full) {
        if (mask == 0) {
          // Um slot vazio que recusa tudo só pode ser uma saída, por ora sem nada.
          out = true;
          open = false;
        } else {
          in = true;
          if (mask == all) out = true; else open = false;
        }
      } else if (own) {
        in = true;
        if (mask == all) out = true; else open = false;
      } else if (extractable) {
        out = true;
        realOut = true;
        open = false;
      }
    }

    TunerPlan.Face face() {
      TunerPlan.Role role = in && out ? TunerPlan.Role.BOTH
          : in ? TunerPlan.Role.IN : out ? TunerPlan.Role.OUT : TunerPlan.Role.NONE;
      boolean weak = role == TunerPlan.Role.OUT && !realOut;
      return new TunerPlan.Face(role, role == TunerPlan.Role.BOTH && open, List.copyOf(signature), weak, true);
    }
  }
}
