// Stand-in for Refined Storage's Action: whether an operation is done or only simulated.
package com.refinedmods.refinedstorage.api.core;

public enum Action {
    EXECUTE, SIMULATE
}
