package io.github.sylelor.wirelessautomate.storage.upgrade;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Uma cadeia de compactação: as formas do menor ao maior, o fator de cada
 * nível sobre o anterior e a chave de cada forma.
 */
public record CompactingChain(int id, Item[] forms, int[] factors, ItemStack[] keys) {
    /** Máximo de formas numa cadeia. */
    public static final int MAX_FORMS = 16;

    /** Nível do item na cadeia, ou -1 se ele não é dela. */
    public int levelOf(Item item) {
        // forms, factors and keys are parallel by level. factors[i] units of level i - 1 make one
        // unit of level i, so factors {1, 9} means 9 of forms[0] make one forms[1].
        for (int i = 0; i < forms.length; i++) {
            if (forms[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Level 0 is the smallest form of the chain.
     */
    public Item base() {
        return forms[0];
    }
}
