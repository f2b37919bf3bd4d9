package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.packet.TvLayoutAckPayload;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The TV editor's reception point for {@link TvLayoutAckPayload}: routes acks for the
 * open editor's menu to its listener.
 */
public final class TvEditorAck {

    /**
     * -1 with a null listener means no editor is attached. Being static, only one editor can
     * listen at a time.
     */
    private static int containerId = -1;

    @Nullable
    private static Consumer<TvLayoutAckPayload.Result> listener;

    private TvEditorAck() {
    }

    /**
     * Routes future acks for the given menu to the listener.
     */
    static void listen(final int container, final Consumer<TvLayoutAckPayload.Result> onAck) {
        // A later call replaces the previous listener and container.
        containerId = container;
        listener = onAck;
    }

    /**
     * Detaches on editor close, so acks for a menu that is gone are dropped.
     */
    static void stop() {
        listener = null;
        containerId = -1;
    }

    static boolean isOpen(final int container) {
        return listener != null && containerId == container;
    }

    /**
     * Entry point for the payload handler; ignores acks for menus that are not open.
     */
    public static void receive(final TvLayoutAckPayload payload) {
        // Both checks are needed, because an ack for an older menu must not reach the current
        // listener.
        if (listener != null && payload.containerId() == containerId) {
            listener.accept(payload.result());
        }
    }
}
