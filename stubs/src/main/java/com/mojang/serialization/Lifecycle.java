// Stand-in for DataFixerUpper's Lifecycle: stability marker of a codec or registry entry (carried only).
package com.mojang.serialization;

public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("stable"), EXPERIMENTAL = new Lifecycle("experimental");
    private final String name;
    private Lifecycle(String name) { this.name = name; }
    public static Lifecycle stable() { return STABLE; }
    public static Lifecycle experimental() { return EXPERIMENTAL; }
    public Lifecycle add(Lifecycle other) { return this == EXPERIMENTAL || other == EXPERIMENTAL ? EXPERIMENTAL : STABLE; }
    @Override public String toString() { return name; }
}
