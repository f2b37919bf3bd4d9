// Stand-in for Minecraft's InputConstants: GLFW key codes, key objects and the key-down state the host drives.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
            KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;
    public static final int KEY_A = 65, KEY_B = 66, KEY_C = 67, KEY_D = 68, KEY_E = 69, KEY_F = 70, KEY_G = 71,
            KEY_H = 72, KEY_I = 73, KEY_J = 74, KEY_K = 75, KEY_L = 76, KEY_M = 77, KEY_N = 78, KEY_O = 79,
            KEY_P = 80, KEY_Q = 81, KEY_R = 82, KEY_S = 83, KEY_T = 84, KEY_U = 85, KEY_V = 86, KEY_W = 87,
            KEY_X = 88, KEY_Y = 89, KEY_Z = 90;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259,
            KEY_INSERT = 260, KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265,
            KEY_PAGEUP = 266, KEY_PAGEDOWN = 267, KEY_HOME = 268, KEY_END = 269, KEY_NUMPADENTER = 335,
            KEY_LSHIFT = 340, KEY_LCONTROL = 341, KEY_LALT = 342, KEY_LSUPER = 343, KEY_RSHIFT = 344,
            KEY_RCONTROL = 345, KEY_RALT = 346, KEY_RSUPER = 347;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.keys.values()) {
                if (key.name.equals(name)) return key;
            }
        }
        // Only keyboard names are parsed here, and only as numbers; a mouse or scancode name that
        // has not been created yet gives UNKNOWN, where Minecraft parses every type's prefix and
        // throws on a name it cannot read.
        if (name.startsWith("key.keyboard.")) {
            try {
                return Type.KEYSYM.getOrCreate(Integer.parseInt(name.substring(13)));
            } catch (NumberFormatException ignored) {
                // not a numbered key
            }
        }
        return UNKNOWN;
    }

    /** Key state kept by the stand-in: the host (or KeyboardHandler) presses and releases keys. */
    public static boolean isKeyDown(long window, int key) {
        // The window argument is ignored; Minecraft reads the key's state from GLFW for that
        // window.
        return DOWN.contains(key);
    }

    /** Host hook: marks a key (or mouse button) as held or released. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + keyName(this, v), this, v));
        }

        private static String keyName(Type type, int v) {
            if (type == MOUSE) return switch (v) {
                case 0 -> "left";
                case 1 -> "right";
                case 2 -> "middle";
                default -> String.valueOf(v + 1);
            };
            // Codes 32 to 96 become their lowercase character, so space is named by a space and
            // punctuation by its symbol, where Minecraft uses word names such as
            // key.keyboard.space.
            if (v >= 32 && v < 97) return String.valueOf(Character.toLowerCase((char) v));
            return switch (v) {
                case -1 -> "unknown";
                case KEY_ESCAPE -> "escape";
                case KEY_RETURN -> "enter";
                case KEY_TAB -> "tab";
                case KEY_BACKSPACE -> "backspace";
                case KEY_LSHIFT -> "left.shift";
                case KEY_LCONTROL -> "left.control";
                case KEY_LALT -> "left.alt";
                // Keys not listed, such as the arrows, function keys and right-hand modifiers, are
                // named by their number here, where Minecraft gives each one a word name.
                default -> String.valueOf(v);
            };
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
