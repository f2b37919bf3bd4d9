// Stand-in for Refined Storage's pattern grid: here only its making of blank pattern items of a type.
package com.refinedmods.refinedstorage.common.autocrafting.patterngrid;

import java.util.UUID;

import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.standin.RsContent;

import net.minecraft.world.item.ItemStack;

public final class PatternGridBlockEntity {
    private PatternGridBlockEntity() {
    }

    /** A new pattern item of the type, with a fresh id and no recipe yet. */
    public static ItemStack createPatternStack(PatternType type) {
        ItemStack stack = new ItemStack(RsContent.pattern());
        stack.set(RsContent.patternState(), new PatternState(UUID.randomUUID(), type));
        return stack;
    }
}
