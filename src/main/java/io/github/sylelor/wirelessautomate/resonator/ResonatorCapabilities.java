/*
 * Registers block capability providers on the resonator port blocks: an energy handler and a
 * bulk-energy view on the energy port, and an item handler on the crystal port. Each provider asks
 * ResonatorPorts.core for the core wired to the queried position and returns null when there is
 * none, so only ports claimed by a formed core answer.
 */
package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Exposes the core through its port shell. A port with no wired core exposes nothing. */
public final class ResonatorCapabilities {

    private ResonatorCapabilities() {}

    /**
     * Each lambda runs when a capability is looked up, so the result follows whichever core
     * currently owns that port.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, entity, side) -> {
                    ResonanceCoreBlockEntity core = ResonatorPorts.core(level, pos);
                    // core.flow().indexOf(pos) gives this port's entry in the core's energy flow,
                    // and both energy views are built with that same index.
                    return core == null
                            ? null
                            : new ResonatorPorts.CoreEnergyHandler(
                                    core, core.flow().indexOf(pos));
                },
                ModBlocks.RESONATOR_ENERGY_PORT.get());
        event.registerBlock(
                BulkEnergy.BLOCK,
                (level, pos, state, entity, side) -> {
                    ResonanceCoreBlockEntity core = ResonatorPorts.core(level, pos);
                    return core == null
                            ? null
                            : new ResonatorPorts.CoreEnergy(core, core.flow().indexOf(pos));
                },
                ModBlocks.RESONATOR_ENERGY_PORT.get());
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, entity, side) -> {
                    ResonanceCoreBlockEntity core = ResonatorPorts.core(level, pos);
                    // Crystal ports all get an item view of the core itself, with no per-port
                    // index.
                    return core == null ? null : new ResonatorPorts.CoreItems(core);
                },
                ModBlocks.RESONATOR_CRYSTAL_PORT.get());
    }
}
