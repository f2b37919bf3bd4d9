package io.github.sylelor.wirelessautomate.item;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Ponte para abrir o guia no cliente. Server-safe (sem imports de client); o lado cliente
 * atribui {@link #open}.
 */
public final class GuideClientHooks {

    /**
     * Abre o guia. Recebe o id da página a abrir, ou {@code null} para abrir no índice.
     * Default no-op.
     */
    public static volatile Consumer<@Nullable String> open = page -> {};

    /**
     * Holder of a static hook only; volatile makes an assignment made on one thread visible to the
     * others.
     */
    private GuideClientHooks() {}
}
