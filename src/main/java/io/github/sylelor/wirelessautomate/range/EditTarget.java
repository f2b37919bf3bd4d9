/*
 * Names what a range edit acts on: the attached collection, a group by id or a machine by index,
 * with the kind choosing how id is read.
 */
package io.github.sylelor.wirelessautomate.range;

public record EditTarget(Kind kind, int id) {
    public enum Kind { ATTACHED, GROUP, MACHINE }

    /**
     * The attached kind carries no id of its own, so this one shared value always uses zero.
     */
    public static final EditTarget ATTACHED_TARGET = new EditTarget(Kind.ATTACHED, 0);

    public static EditTarget group(int id) {
        return new EditTarget(Kind.GROUP, id);
    }

    public static EditTarget machine(int index) {
        return new EditTarget(Kind.MACHINE, index);
    }

    /** Whether this target is the attached collection. */
    public boolean attached() {
        return kind == Kind.ATTACHED;
    }
}
