// Stand-in for Brigadier's Message: a text that can be shown to a command user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
