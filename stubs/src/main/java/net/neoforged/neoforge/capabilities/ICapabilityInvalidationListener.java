// Stand-in for NeoForge's ICapabilityInvalidationListener: told when capabilities at a position may have changed.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityInvalidationListener {
    /** Returns false once the listener is no longer valid, so it is dropped. */
    boolean onInvalidate();
}
