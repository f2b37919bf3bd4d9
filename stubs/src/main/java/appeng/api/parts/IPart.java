// Stand-in for AE2's IPart: a cable bus part (terminal, bus...) on one side of a part host.
package appeng.api.parts;

import appeng.api.networking.IGridNode;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface IPart {
    @Nullable
    IGridNode getGridNode();

    /** A right click on the part with an empty hand; true when it did something. */
    default boolean onUseWithoutItem(Player player, Vec3 pos) {
        return false;
    }
}
