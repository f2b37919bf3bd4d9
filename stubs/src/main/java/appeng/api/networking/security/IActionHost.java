// Stand-in for AE2's IActionHost: a machine acting on a grid through one of its nodes.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface IActionHost {
    @Nullable
    IGridNode getActionableNode();
}
