package io.github.sylelor.wirelessautomate.tv;

/**
 * What one linker click on a storage means, decided without a world; {@link TvLinks#toggle}
 * performs the outcome.
 */
public final class TvLinkRule {

    public enum Action {
        LINK,
        UNLINK,
        NO_PERMISSION,
        NOT_A_STORAGE,
        FULL
    }

    private TvLinkRule() {
    }

    /**
     * @param allowed   the clicker may edit the screen and interact at the clicked block
     * @param linked    the screen already lists the clicked storage
     * @param storage   the clicked block is a loaded storage
     */
    public static Action decide(boolean allowed, boolean linked, boolean storage, int links, int max) {
        // Order matters: permission first, then an existing link unlinks even when the block is no
        // longer storage or the list is full.
        if (!allowed) {
            return Action.NO_PERMISSION;
        }
        if (linked) {
            return Action.UNLINK;
        }
        if (!storage) {
            return Action.NOT_A_STORAGE;
        }
        // The count is taken before adding. With 8 links and a max of 8 the result is FULL.
        return links >= max ? Action.FULL : Action.LINK;
    }
}
