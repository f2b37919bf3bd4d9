package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * What a fresh panel remembers between routers: the resource type shown last, and the face last held per
 * router position and target.
 */
final class PanelMemory
{
    /** A router's position in a dimension. */
    private record Spot(ResourceKey<Level> dimension, BlockPos pos)
    {
    }

    /** The resource type shown last, restored while it is still loaded ({@link LoadedTypes}). */
    @Nullable
    private static ResourceType lastType;
    private static final int REMEMBERED_FACES = 64;
    /** The face held last, per router spot and target, bounded to {@link #REMEMBERED_FACES} entries. */
    private static final FaceMemory<Spot, Direction> lastFaces = new FaceMemory<>(REMEMBERED_FACES);

    private PanelMemory()
    {
    }

    static void remember(PanelModel model)
    {
        var s = model.snapshot();
        // Static, so the type and faces carry over from one panel to the next.
        lastType = model.type();
        lastFaces.put(new Spot(s.dimension(), s.pos()), s.target(), model.face());
    }

    /** Applies the remembered type and face for {@code snapshot}'s router to the panel. */
    static void recall(PanelModel model, RouterSnapshot snapshot)
    {
        // A remembered type that is no longer in LoadedTypes.LIST is ignored and the panel keeps
        // its own type.
        if (lastType != null && LoadedTypes.LIST.contains(lastType)) model.setType(lastType);
        Direction face = lastFaces.get(new Spot(snapshot.dimension(), snapshot.pos()), snapshot.target());
        // With no remembered face for this router and target, the panel's face is left unchanged.
        if (face != null) model.setFace(face);
    }
}
