package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Uma máquina só, com um tanque E um cofre: itens entram por cima, fluido pelos lados.
 * Os campos seguem acesso de pacote, para as provas do pacote {@code gametest}.
 */
@EventBusSubscriber(modid = "wirelessautomate")
public final class TestDualMachine {
    /**
     * While test machines are enabled, every melon block in the world gets the capabilities below.
     */
    public static final Block BLOCK = Blocks.MELON;

    /**
     * Keyed by position and kept until reset, even if the block is removed. Concurrent because
     * capability lookups may come from threads other than the test's.
     */
    private static final Map<BlockPos, Dual> MACHINES = new ConcurrentHashMap<>();

    private TestDualMachine() {}

    @SubscribeEvent
    static void register(final RegisterCapabilitiesEvent event) {
        // Só registra quando as máquinas de teste estão ligadas.
        if (!TestMachines.enabled()) return;
        // Items only through the top face; any other face, or no face, exposes no item handler.
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> side == Direction.UP ? at(pos).items : null, BLOCK);
        // Fluid only through the four horizontal faces; a null side gives no handler.
        event.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> side != null && side.getAxis().isHorizontal()
                        ? at(pos).tank : null, BLOCK);
    }

    static Dual at(final BlockPos pos) {
        // immutable() is needed because a mutable BlockPos used as a key could change after being
        // stored and the entry would be lost.
        return MACHINES.computeIfAbsent(pos.immutable(), key -> new Dual());
    }

    static void profile(final DockSide side) {
        // Itens e fluido são inseridos pelas faces de cima e de trás.
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.FLUID, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.FLUID, RemoteSide.TOP).setMode(PortMode.INSERT);
    }

    /**
     * Zera a máquina de uma posição, para um teste seguinte no mesmo lugar não herdar o
     * conteúdo do anterior.
     */
    static void reset(final BlockPos pos) {
        MACHINES.remove(pos.immutable());
    }

    static final class Dual {
        /**
         * A single slot.
         */
        final ItemStackHandler items = new ItemStackHandler(1);
        /**
         * Holds 4000 mB, four buckets.
         */
        final FluidTank tank = new FluidTank(4000) {
            @Override
            public int fill(final FluidStack resource, final IFluidHandler.FluidAction action) {
                // While lying, a simulated fill reports the normal amount but an executed fill
                // takes nothing. Callers that trust the simulation see a transfer that never
                // happens.
                return lying && action.execute() ? 0 : super.fill(resource, action);
            }
        };
        /** Ligado, o tanque aceita na simulação mas recusa o enchimento de verdade. */
        volatile boolean lying;
    }
}
