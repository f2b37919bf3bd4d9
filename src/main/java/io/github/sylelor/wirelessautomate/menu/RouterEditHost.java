package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A menu through which a router's edit targets are selected and edited.
 */
public interface RouterEditHost {

    int containerId();

    @Nullable RouterBlockEntity editedRouter();

    boolean canEdit(ServerPlayer player);

    EditTargetRef targetRef();

    /**
     * May be null, unlike validTarget.
     */
    @Nullable EditTarget actionTarget();

    EditTarget validTarget();

    boolean selectTarget(EditTarget target, @Nullable BlockPos pos, @Nullable ResourceLocation id);

    /**
     * Implementations that do not override this filter from NEAR.
     */
    default FilterOrigin filterOrigin() {
        return FilterOrigin.NEAR;
    }

    /** Called after an edit was applied; does nothing by default. */
    default void editApplied() {}
}
