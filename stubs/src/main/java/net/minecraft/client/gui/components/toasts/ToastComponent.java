// Stand-in for Minecraft's ToastComponent: the queue of toast popups (kept, never drawn).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Object> queued = new ArrayList<>();

    public void addToast(Object toast) {
        queued.add(toast);
    }

    public void clear() {
        queued.clear();
    }
}
