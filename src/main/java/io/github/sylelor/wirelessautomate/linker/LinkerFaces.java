package io.github.sylelor.wirelessautomate.linker;

import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.List;

/**
 * Which {@linkplain RemoteSide sides} of the linker are marked, stored as one bit per side.
 * {@link #absoluteMask(int)} turns the marks into absolute indices for a given front.
 */
public record LinkerFaces(int mask) {

	private static final RemoteSide[] SIDES = RemoteSide.values();
	/**
	 * One bit per side. With four sides, for example, this would be 0b1111, which is 15.
	 */
	private static final int FULL = (1 << SIDES.length) - 1;

	/** All sides marked. */
	public static final LinkerFaces ALL = new LinkerFaces(FULL);
	/** No side marked. */
	public static final LinkerFaces NONE = new LinkerFaces(0);

	/** Keeps only the bits of existing sides. */
	public LinkerFaces {
		// Stray high bits would break isAll and record equality. This way, of(-1) equals ALL.
		mask &= FULL;
	}

	public static LinkerFaces of(int mask) {
		return new LinkerFaces(mask);
	}

	public boolean isAll() {
		return mask == FULL;
	}

	public boolean isEmpty() {
		return mask == 0;
	}

	public boolean contains(RemoteSide side) {
		return (mask & bit(side)) != 0;
	}

	/** Flips the mark on this side. */
	public LinkerFaces toggle(RemoteSide side) {
		return new LinkerFaces(mask ^ bit(side));
	}

	/** The marked sides, in declaration order. */
	public List<RemoteSide> marked() {
		List<RemoteSide> list = new ArrayList<>();
		for (RemoteSide side : SIDES) {
			if (contains(side)) {
				list.add(side);
			}
		}
		return list;
	}

	/**
	 * Bitmask of the marked sides, each turned by {@link RemoteSide#toAbsolute(int)} relative to
	 * {@code front}.
	 */
	public int absoluteMask(int front) {
		int absolute = 0;
		for (RemoteSide side : marked()) {
			// Two sides that turn to the same absolute index merge into one bit.
			absolute |= 1 << side.toAbsolute(front);
		}
		return absolute;
	}

	private static int bit(RemoteSide side) {
		// Bits follow declaration order, so reordering RemoteSide changes what a stored mask
		// means.
		return 1 << side.ordinal();
	}

}
