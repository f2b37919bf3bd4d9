// Stand-in for authlib's GameProfile: a player's id and name (plus properties).
package com.mojang.authlib;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    /**
     * A plain string map here; authlib's getProperties returns a PropertyMap multimap of Property
     * values.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    public GameProfile(UUID id, String name) { this.id = Objects.requireNonNull(id, "Profile ID must not be null"); this.name = Objects.requireNonNull(name, "Profile name must not be null"); }
    public UUID getId() { return id; }
    public String getName() { return name; }
    public Map<String, String> getProperties() { return properties; }
    @Override public boolean equals(Object o) { return this == o || o instanceof GameProfile p && p.id.equals(id) && p.name.equals(name); }
    @Override public int hashCode() { return 31 * id.hashCode() + name.hashCode(); }
    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
