package io.github.sylelor.wirelessautomate.item;

import net.minecraft.world.item.Item;

/** Upgrade de baú: a Mesa (grade de craft) ou a Compactação. Um baú leva no máximo um de cada tipo. */
public class ChestUpgradeItem extends Item {

    public enum Kind {
        CRAFTING,
        COMPACTING
    }

    private final Kind kind;

    public ChestUpgradeItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
