// Stand-in for NeoForge's ICapabilityProvider: answers a capability query for an object (block entity, stack).
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    /** The handler, or null for none. */
    T getCapability(O object, C context);
}
