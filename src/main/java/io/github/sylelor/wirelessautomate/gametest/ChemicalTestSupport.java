package io.github.sylelor.wirelessautomate.gametest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.RelativeSide;
import mekanism.api.Upgrade;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.interfaces.ISideConfiguration;
import mekanism.common.tile.interfaces.IUpgradeTile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * O apoio dos testes de químico: pilhas de químico pelo id, o tanque de teste e a máquina de
 * entrada dupla de {@link ChemicalTestTanks}, guardados por posição absoluta até o reset.
 */
public final class ChemicalTestSupport {

    private static final Map<BlockPos, Tank> TANKS = new ConcurrentHashMap<>();
    private static final Map<BlockPos, DockMachine> MACHINES = new ConcurrentHashMap<>();

    private ChemicalTestSupport() {}

    /** Uma pilha de químico (um {@code ChemicalStack}, visto como Object pelo resto do mod). */
    public static Object chemical(ResourceLocation id, long amount) {
        Chemical chemical = MekanismAPI.CHEMICAL_REGISTRY.get(id);
        if (chemical == null) throw new IllegalArgumentException("químico desconhecido: " + id);
        return new ChemicalStack(chemical, amount);
    }

    /** O pedido de químico de uma oferta à Doca: uma pilha só. */
    public static List<Object> chemicalOrder(ResourceLocation id, long amount) {
        return List.of(chemical(id, amount));
    }

    /** Se a pilha é esse químico nessa quantidade. */
    public static boolean isChemical(@Nullable Object stack, ResourceLocation id, long amount) {
        return stack instanceof ChemicalStack s && !s.isEmpty() && id.equals(s.getTypeRegistryName())
                && s.getAmount() == amount;
    }

    // ---- the tank ----

    static Tank tank(BlockPos pos) {
        return TANKS.computeIfAbsent(pos.immutable(), p -> new Tank());
    }

    /** Esquece o tanque da posição. */
    public static void reset(BlockPos pos) {
        TANKS.remove(pos.immutable());
    }

    /** O tanque passa a mentir: aceita na simulação e recusa de verdade. */
    public static void tankLying(BlockPos pos) {
        tank(pos).lying = true;
    }

    /** Quantas inserções de verdade o tanque recusou. */
    public static int tankRefusals(BlockPos pos) {
        return tank(pos).refusals;
    }

    /** Quanto desse químico o tanque da posição guarda. */
    public static long amount(ServerLevel level, BlockPos pos, ResourceLocation id) {
        Tank tank = TANKS.get(pos.immutable());
        return tank == null ? 0L : amountOf(tank.stack, id);
    }

    private static long amountOf(ChemicalStack stack, ResourceLocation id) {
        return !stack.isEmpty() && id.equals(stack.getTypeRegistryName()) ? stack.getAmount() : 0L;
    }

    // ---- the dock machine ----

    static DockMachine dockMachine(BlockPos pos) {
        return MACHINES.computeIfAbsent(pos.immutable(), p -> new DockMachine());
    }

    public static void resetDockMachine(BlockPos pos) {
        MACHINES.remove(pos.immutable());
    }

    public static ItemStack dockMachineItem(BlockPos pos) {
        return dockMachine(pos).items.getStackInSlot(0);
    }

    /** O químico na entrada de trás. */
    public static long dockMachineInput(BlockPos pos, ResourceLocation id) {
        return amountOf(dockMachine(pos).input.stack, id);
    }

    /** O químico na entrada de cima (só existe depois de {@link #dockMachineSelectiveTop}). */
    public static long dockMachineTop(BlockPos pos, ResourceLocation id) {
        DockMachine machine = dockMachine(pos);
        return machine.top == null ? 0L : amountOf(machine.top.stack, id);
    }

    public static long dockMachineOutput(BlockPos pos) {
        return dockMachine(pos).output.stack.getAmount();
    }

    public static void fillDockMachineOutput(BlockPos pos, ResourceLocation id, long amount) {
        dockMachine(pos).output.stack = (ChemicalStack) chemical(id, amount);
    }

    /** A entrada de trás mente: aceita na simulação e não guarda nada. */
    public static void dockMachineLying(BlockPos pos, boolean lying) {
        dockMachine(pos).input.lying = lying;
    }

    /** Dá à máquina uma entrada de cima que só aceita esse químico. */
    public static void dockMachineSelectiveTop(BlockPos pos, ResourceLocation id) {
        Tank top = new Tank();
        top.only = MekanismAPI.CHEMICAL_REGISTRY.get(id);
        dockMachine(pos).top = top;
    }

    /** A saída passa a aceitar de volta o que a volta não conseguiu entregar. */
    public static void dockMachineTakesBack(BlockPos pos) {
        dockMachine(pos).output.insertable = true;
    }

    /** A saída entrega no máximo {@code perCall} por retirada. */
    public static void dockMachineStingy(BlockPos pos, long perCall) {
        dockMachine(pos).output.extractLimit = perCall;
    }

    // ---- real Mekanism machines ----

    /**
     * Configures the sides of a Mekanism machine for automation through its side configuration:
     * items in at the top, out at the bottom, energy accepted on every side.
     */
    public static void mekanismSides(@Nullable BlockEntity be) {
        if (!(be instanceof ISideConfiguration machine)) {
            throw new IllegalArgumentException("não é uma máquina do Mekanism com lados: " + be);
        }
        ConfigInfo items = machine.getConfig().getConfig(TransmissionType.ITEM);
        items.setDataType(DataType.INPUT, RelativeSide.TOP);
        items.setDataType(DataType.OUTPUT, RelativeSide.BOTTOM);
        machine.getConfig().getConfig(TransmissionType.ENERGY).setDataType(DataType.INPUT, RelativeSide.values());
    }

    /**
     * Installs upgrades in a Mekanism machine (pairs of name and count) through its upgrade
     * component; names Mekanism does not know install nothing. Returns how many went in.
     */
    public static int mekanismUpgrades(@Nullable BlockEntity be, Object... pairs) {
        if (!(be instanceof IUpgradeTile machine) || !machine.supportsUpgrades()) {
            throw new IllegalArgumentException("não é uma máquina do Mekanism com upgrades: " + be);
        }
        int installed = 0;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            for (Upgrade upgrade : Upgrade.values()) {
                if (upgrade.name().equals(pairs[i]) && machine.supportsUpgrade(upgrade)) {
                    installed += machine.getComponent().addUpgrades(upgrade, (Integer) pairs[i + 1]);
                }
            }
        }
        return installed;
    }

    /** One tank of one chemical, unbounded. */
    static final class Tank implements IChemicalHandler {
        ChemicalStack stack = ChemicalStack.EMPTY;
        boolean lying;
        boolean insertable = true;
        long extractLimit = Long.MAX_VALUE;
        int refusals;
        @Nullable Chemical only;

        @Override public int getChemicalTanks() { return 1; }
        @Override public ChemicalStack getChemicalInTank(int tank) { return stack; }
        @Override public void setChemicalInTank(int tank, ChemicalStack value) { stack = value.copy(); }
        @Override public long getChemicalTankCapacity(int tank) { return Long.MAX_VALUE; }
        @Override public boolean isValid(int tank, ChemicalStack value) {
            return only == null || value.is(only);
        }

        @Override public ChemicalStack insertChemical(int tank, ChemicalStack value, Action action) {
            if (value.isEmpty()) return value;
            if (!insertable || !isValid(tank, value) || (!stack.isEmpty() && !ChemicalStack.isSameChemical(stack, value))) {
                return value;
            }
            if (action.execute()) {
                if (lying) {
                    refusals++;
                    return value;
                }
                stack = stack.isEmpty() ? value.copy() : stack.copyWithAmount(stack.getAmount() + value.getAmount());
            }
            return ChemicalStack.EMPTY;
        }

        @Override public ChemicalStack extractChemical(int tank, long amount, Action action) {
            long moved = Math.min(Math.min(amount, extractLimit), stack.getAmount());
            if (stack.isEmpty() || moved <= 0) return ChemicalStack.EMPTY;
            ChemicalStack out = stack.copyWithAmount(moved);
            if (action.execute()) {
                stack = moved == stack.getAmount() ? ChemicalStack.EMPTY : stack.copyWithAmount(stack.getAmount() - moved);
            }
            return out;
        }
    }

    /** The dual-input machine: an item slot and chemical tanks by side. */
    static final class DockMachine {
        final ItemStackHandler items = new ItemStackHandler(1);
        final Tank input = new Tank();
        final Tank output = new Tank();
        @Nullable Tank top;

        DockMachine() {
            // The output only gives, unless the test lets it take back.
            output.insertable = false;
        }

        /** Back (south) is the input, below the output, on top the selective tank when there is one. */
        @Nullable IChemicalHandler chemicalSide(@Nullable Direction side) {
            if (side == Direction.SOUTH) return input;
            if (side == Direction.DOWN) return output;
            if (side == Direction.UP) return top;
            return null;
        }
    }
}
