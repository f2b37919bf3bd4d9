// Stand-in for Refined Storage's Actor: who inserts or extracts, by name.
package com.refinedmods.refinedstorage.api.storage;

@FunctionalInterface
public interface Actor {
    Actor EMPTY = () -> "Empty";

    String getName();
}
