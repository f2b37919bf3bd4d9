// Stand-in for Minecraft's ChatComponent: the client chat log, kept as a list of messages.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {}

    public void addMessage(Component message) {
        // Messages are kept newest first with no cap, where the game trims its chat to 100
        // messages.
        messages.add(0, message);
    }

    public List<Component> getMessages() {
        return List.copyOf(messages);
    }

    public List<String> getRecentChat() {
        return recentChat;
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        messages.clear();
        if (clearSentMsgHistory) recentChat.clear();
    }
}
