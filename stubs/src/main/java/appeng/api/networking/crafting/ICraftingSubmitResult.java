// Stand-in for AE2's ICraftingSubmitResult: whether a crafting job started, else why not.
package appeng.api.networking.crafting;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSubmitResult {
    default boolean successful() {
        return errorCode() == null;
    }

    @Nullable
    CraftingSubmitErrorCode errorCode();

    static ICraftingSubmitResult of(@Nullable CraftingSubmitErrorCode code) {
        return () -> code;
    }
}
