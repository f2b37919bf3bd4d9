// Stand-in for AE2's MEStorage: storage that keys can be inserted into and extracted from.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import net.minecraft.network.chat.Component;

public interface MEStorage {
    /** Inserts up to {@code amount}; returns how much went (or would go) in. */
    default long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    /** Extracts up to {@code amount}; returns how much came (or would come) out. */
    default long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    /** Adds everything stored to {@code out}. */
    default void getAvailableStacks(KeyCounter out) {
    }

    default Component getDescription() {
        return Component.literal(getClass().getSimpleName());
    }
}
