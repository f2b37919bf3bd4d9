package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.network.Chemicals;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Os blocos de químico dos testes da Doca: um tanque sem fundo e uma máquina de entrada dupla.
 * Só existem com {@code -Dwirelessautomate.dockChemicalTests} e com a capacidade de químico do
 * Mekanism disponível; o estado de cada um fica em {@link ChemicalTestSupport}.
 */
@EventBusSubscriber(modid = "wirelessautomate", bus = EventBusSubscriber.Bus.MOD)
public final class ChemicalTestTanks {

    /** O tanque de químico, pelas seis faces. */
    public static final Block BLOCK = Blocks.HONEY_BLOCK;
    /** A máquina: item e químico por cima, químico por trás (sul), saída por baixo. */
    public static final Block DOCK_MACHINE_BLOCK = Blocks.BIRCH_PLANKS;

    private ChemicalTestTanks() {}

    /** Se os blocos de químico estão ligados nesta execução. */
    public static boolean enabled() {
        return Boolean.getBoolean("wirelessautomate.dockChemicalTests") && Chemicals.capability() != null;
    }

    @SubscribeEvent
    static void register(RegisterCapabilitiesEvent event) {
        if (!enabled()) return;
        BlockCapability<Object, Direction> chemical = Chemicals.capability();
        event.registerBlock(chemical, (level, pos, state, be, side) -> ChemicalTestSupport.tank(pos), BLOCK);
        event.registerBlock(chemical, (level, pos, state, be, side) ->
                ChemicalTestSupport.dockMachine(pos).chemicalSide(side), DOCK_MACHINE_BLOCK);
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) ->
                side == Direction.UP ? ChemicalTestSupport.dockMachine(pos).items : null, DOCK_MACHINE_BLOCK);
    }
}
