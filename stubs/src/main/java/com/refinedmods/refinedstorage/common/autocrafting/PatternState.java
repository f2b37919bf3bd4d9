// Stand-in for Refined Storage's PatternState: a pattern item's id and type.
package com.refinedmods.refinedstorage.common.autocrafting;

import java.util.UUID;

import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;

public record PatternState(UUID id, PatternType type) {
}
