package io.github.sylelor.wirelessautomate.compat.ae2;

import appeng.api.stacks.AEKey;

import io.github.sylelor.wirelessautomate.compat.appmek.AppMekDock;
import io.github.sylelor.wirelessautomate.network.Chemicals;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * AE2 conversion for keys that are neither items nor fluids: chemicals become AppMek
 * chemical stacks. Without chemicals and AppMek loaded the conversion always declines.
 */
public final class Ae2Chemicals {

    /**
     * This is evaluated once at class load. Both chemical support and AppMek are required. A
     * missing mod list counts as not loaded.
     */
    public static final boolean LOADED = Chemicals.LOADED
            && ModList.get() != null
            && ModList.get().isLoaded("appmek");

    private Ae2Chemicals() {
    }

    /** A chemical stack for {@code what}, or null when it is not a chemical / cannot convert. */
    @Nullable
    public static Object chemical(AEKey what, long amount) {
        return LOADED ? AppMekDock.chemical(what, amount) : null;
    }

    /** The AE2 key for a chemical stack, reusing {@code known} when it still matches. */
    @Nullable
    public static AEKey key(Object obj, @Nullable AEKey known) {
        return LOADED ? AppMekDock.key(obj, known) : null;
    }
}
