// Stand-in for NeoForge's ClientHooks: client-side hooks the mod calls (posting input events).
package net.neoforged.neoforge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** Posts the interaction-key event (0 attack, 1 use, 2 pick) and returns it. */
    public static InputEvent.InteractionKeyMappingTriggered onClickInput(int button, KeyMapping keyBinding,
            InteractionHand hand) {
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, keyBinding, hand));
    }

    public static boolean onMouseScroll(double deltaX, double deltaY, double mouseX, double mouseY) {
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(deltaX, deltaY, false, false, false,
                mouseX, mouseY)).isCanceled();
    }
}
