package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RangeLinks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.jetbrains.annotations.Nullable;

/**
 * Tunar a face de uma máquina ligada a um Dock: monta a proposta e aplica os modos no perfil do
 * lado do Dock em que a máquina está.
 */
public final class DockTuner {
    private static final String KEY = "item.wirelessautomate.configurator.tuner.";

    private DockTuner() {}

    public record Target(PatternDockBlockEntity dock, DockMachine machine) {
        /** A frente da máquina. */
        public int front() {
            return machine.front();
        }
    }

    /**
     * O primeiro Dock acessível ao player que tem a máquina tocada num lado configurado, ou null.
     */
    @Nullable
    public static Target find(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Docks can overlap at one position. The first that passes the access checks and has the
        // machine on a configured side wins.
        for (PatternDockBlockEntity dock : DockIndex.get().at(level, pos)) {
            if (!accessible(player, level, dock)) continue;
            DockMachine machine = dock.machineAt(pos);
            if (machine != null && dock.side(machine.side()) != null) return new Target(dock, machine);
        }
        return null;
    }

    /** A máquina está ligada em algum Dock. */
    public static boolean linked(ServerLevel level, BlockPos pos) {
        for (PatternDockBlockEntity dock : DockIndex.get().at(level, pos)) {
            // Unlike find, this ignores the player's access and level checks. Only a removed Dock
            // is skipped.
            if (!dock.isRemoved() && dock.machineAt(pos) != null) return true;
        }
        return false;
    }

    private static boolean accessible(ServerPlayer player, ServerLevel level, PatternDockBlockEntity dock) {
        BlockPos at = dock.getBlockPos();
        // The Dock must be in the same level with its position loaded, and the player must pass
        // both the edit and the click checks.
        return !dock.isRemoved()
                && dock.getLevel() == level
                && level.isLoaded(at)
                && RangeLinks.mayEdit(player, at)
                && RangeLinks.clickAllowed(player, InteractionHand.MAIN_HAND, at);
    }

    /** O texto da proposta para o lado do Dock do alvo. */
    public static Component proposal(Target target, Component faces) {
        return Component.translatable(KEY + "proposal_dock", faces, DockLinks.sideName(target.machine().side()));
    }

    /** Aplica os modos propostos na face da máquina do alvo e relata o que mudou. O alvo já é a máquina tocada. */
    public static Component apply(Target target, Map<ResourceType, PortMode[]> modes) {
        int side = target.machine().side();
        DockSide dockSide = target.dock().side(side);
        Component name = DockLinks.sideName(side);
        // The side can lose its configuration between find and apply, so this reports "unchanged"
        // instead of failing.
        if (dockSide == null) return Component.translatable(KEY + "unchanged_dock", name);
        // applyModes returns a bit mask of changed faces. Example: 0b101 counts as 2 faces.
        int count = Integer.bitCount(DockLinks.applyModes(dockSide.profile(), modes, target.front()));
        if (count == 0) return Component.translatable(KEY + "unchanged_dock", name);
        // Saves only when at least one face changed.
        target.dock().saveChanged();
        return Component.translatable(KEY + "applied_dock", name,
                Component.translatable(KEY + (count == 1 ? "faces.one" : "faces"), count));
    }
}
