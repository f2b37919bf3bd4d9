// Stand-in for Refined Storage's DataComponents: the component types of its pattern items.
package com.refinedmods.refinedstorage.common.content;

import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.ProcessingPatternState;
import com.refinedmods.refinedstorage.standin.RsContent;

import net.minecraft.core.component.DataComponentType;

public final class DataComponents {
    public static final DataComponents INSTANCE = new DataComponents();

    private DataComponents() {
    }

    public DataComponentType<PatternState> getPatternState() {
        return RsContent.patternState();
    }

    public DataComponentType<CraftingPatternState> getCraftingPatternState() {
        return RsContent.craftingPatternState();
    }

    public DataComponentType<ProcessingPatternState> getProcessingPatternState() {
        return RsContent.processingPatternState();
    }
}
