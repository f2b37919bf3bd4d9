// Stand-in for Minecraft's CollisionContext: who is asking for a shape (no entity here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() { };
    static CollisionContext empty() { return EMPTY; }
    default boolean isDescending() { return false; }
}
