// Stand-in for AE2's IPartItem: the item that places a part, looked up by id.
package appeng.api.parts;

import appeng.standin.AeContent;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IPartItem<P extends IPart> {
    Class<P> getPartClass();

    P createPart();

    @Nullable
    static IPartItem<?> byId(ResourceLocation id) {
        return AeContent.partItem(id);
    }
}
