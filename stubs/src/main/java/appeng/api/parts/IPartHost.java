// Stand-in for AE2's IPartHost: a block (cable bus) holding parts on its sides and centre.
package appeng.api.parts;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IPartHost {
    /** The part on a side, or the centre (cable) part for null. */
    @Nullable
    IPart getPart(@Nullable Direction side);

    @Nullable
    <T extends IPart> T addPart(IPartItem<T> partItem, @Nullable Direction side, @Nullable Player owner);
}
