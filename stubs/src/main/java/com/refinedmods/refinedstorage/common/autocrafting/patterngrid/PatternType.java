// Stand-in for Refined Storage's PatternType: what kind of recipe a pattern encodes.
package com.refinedmods.refinedstorage.common.autocrafting.patterngrid;

public enum PatternType {
    CRAFTING, PROCESSING, STONECUTTER, SMITHING_TABLE
}
