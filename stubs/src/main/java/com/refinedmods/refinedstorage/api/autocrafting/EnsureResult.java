// Stand-in for Refined Storage's EnsureResult: what asking the network to autocraft a resource did.
package com.refinedmods.refinedstorage.api.autocrafting;

public enum EnsureResult {
    TASK_CREATED, TASK_ALREADY_RUNNING, MISSING_RESOURCES, CANCELLED
}
