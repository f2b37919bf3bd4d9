// Stand-in for AE2's IGridNode: one node of a grid; active when powered and given a channel.
package appeng.api.networking;

public interface IGridNode {
    IGrid getGrid();

    boolean isActive();

    boolean isPowered();

    boolean meetsChannelRequirements();

    default boolean isOnline() {
        return isActive();
    }
}
