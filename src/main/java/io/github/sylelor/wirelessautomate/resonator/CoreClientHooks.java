package io.github.sylelor.wirelessautomate.resonator;

import java.util.function.Consumer;

/** Client callback for core changes; a no-op until the client sets it. */
public final class CoreClientHooks {
    private CoreClientHooks() {}

    /**
     * Volatile so a callback set on one thread is seen by callers on another.
     */
    public static volatile Consumer<ResonanceCoreBlockEntity> changed = core -> {};

}
