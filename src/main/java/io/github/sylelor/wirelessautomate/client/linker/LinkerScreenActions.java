package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.menu.LinkerMenu;

import net.minecraft.client.Minecraft;

/**
 * What the Linker screen's buttons do. Requests go to the server as menu button clicks; the
 * server answers by opening the screen again with the new state. A preview only changes the
 * local snapshot.
 */
final class LinkerScreenActions {
    private final LinkerMenu menu;
    private final boolean preview;
    private final Runnable refresh;

    LinkerScreenActions(LinkerMenu menu, boolean preview, Runnable refresh) {
        this.menu = menu;
        this.preview = preview;
        this.refresh = refresh;
    }

    void link() {
        send(LinkerMenu.LINK);
    }

    void clear() {
        send(LinkerMenu.CLEAR);
    }

    /** Switches between linking and unlinking; the view follows at once. */
    void setUnlink(boolean unlink) {
        if (menu.snapshot().unlink() == unlink) return;
        menu.applySnapshot(menu.snapshot().withUnlink(unlink));
        send(unlink ? LinkerMenu.SHOW_UNLINK : LinkerMenu.SHOW_LINK);
        refresh.run();
    }

    private void send(int button) {
        Minecraft minecraft = Minecraft.getInstance();
        if (preview || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }
}
