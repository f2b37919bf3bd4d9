// Stand-in for Minecraft's KeyMapping (with NeoForge's conflict context): a named key binding with real pressed/click state, rebinding and the global key -> mapping lookup.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = key;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        synchronized (ALL) {
            return List.copyOf(MAP.getOrDefault(key, List.of()));
        }
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping m : boundTo(key)) if (m.conflictContext.isActive()) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping m : boundTo(key)) m.setDown(held);
    }

    public static void setAll() {
        synchronized (ALL) {
            for (KeyMapping m : ALL.values()) {
                // The window handle is fixed at 1L, where Minecraft passes its real window.
                // Non-KEYSYM and unbound mappings are set to released here, while Minecraft leaves
                // them unchanged.
                m.setDown(m.key.getType() == InputConstants.Type.KEYSYM && m.key.getValue() != -1
                        && InputConstants.isKeyDown(1L, m.key.getValue()));
            }
        }
    }

    public static void releaseAll() {
        synchronized (ALL) {
            for (KeyMapping m : ALL.values()) m.release();
        }
    }

    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
        }
    }

    public boolean isDown() {
        // Key modifiers are not checked here, unlike NeoForge, which also requires the mapping's
        // KeyModifier to be active.
        return isDown && conflictContext.isActive();
    }

    public String getCategory() {
        return category;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Rebinds the key; call resetMapping() afterwards so the lookup sees it. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    public boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return keyCode != InputConstants.UNKNOWN && keyCode.equals(key) && conflictContext.isActive();
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    public void setDown(boolean value) {
        isDown = value;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Categories and names are compared as raw strings. Minecraft orders categories by its
        // fixed sort order and compares translated names.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
