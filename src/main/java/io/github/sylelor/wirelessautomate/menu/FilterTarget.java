package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.world.entity.player.Player;

/**
 * The filter-editing hooks of a menu; the filter grid displays whatever its {@link #view} exposes.
 */
public interface FilterTarget {
    /** @return the resource family the displayed filter grid uses */
    ResourceType type();

    /** @return the current filter */
    Filter filter();

    /** Replace the filter. */
    void setFilter(Filter filter);

    /** @return whether the player may still use the editing context */
    boolean stillValid(Player player);

    /** A cheap dirty key: equal values mean the filter did not change. */
    int version();

    /** @return the view to display */
    FilterView view(Player player);
}
