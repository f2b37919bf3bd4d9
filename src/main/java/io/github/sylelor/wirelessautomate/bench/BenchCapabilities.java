package io.github.sylelor.wirelessautomate.bench;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Capacidades só do banco: um bloco comum que, com o banco ligado, vira dreno de energia sem
 * fundo, para a porta de energia das jaulas ter onde despejar.
 */
@EventBusSubscriber(modid = "wirelessautomate", bus = EventBusSubscriber.Bus.MOD)
final class BenchCapabilities {

    /** Com o banco ligado, todo bloco destes aceita qualquer energia por qualquer face. */
    static final Block ENERGY_SINK = Blocks.CRYING_OBSIDIAN;

    /** Aceita tudo e não guarda nada. */
    private static final IEnergyStorage SINK = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return Math.max(0, amount);
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    private BenchCapabilities() {
    }

    @SubscribeEvent
    static void register(RegisterCapabilitiesEvent event) {
        if (!BenchRun.enabled()) {
            return;
        }
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> SINK, ENERGY_SINK);
    }
}
