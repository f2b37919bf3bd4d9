// Stand-in for Refined Storage's NetworkComponent: one service of a network (storage, autocrafting...).
package com.refinedmods.refinedstorage.api.network;

public interface NetworkComponent {
}
