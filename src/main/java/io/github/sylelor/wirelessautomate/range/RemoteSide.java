package io.github.sylelor.wirelessautomate.range;

import java.util.Locale;

/** Uma face do bloco relativa à sua frente. */
public enum RemoteSide {
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    private static final int DOWN = 0;
    private static final int UP = 1;
    private static final int NORTH = 2;

    /** Faces horizontais em ordem horária vista de cima: norte, leste, sul, oeste (ordinais de Direction). */
    private static final int[] CLOCKWISE = {NORTH, 5, 3, 4};

    /**
     * Quarter turns clockwise from the front: left 1, back 2, right 3. TOP and BOTTOM return
     * before this is used.
     */
    private int offset() {
        return switch (this) {
            case FRONT -> 0;
            case BACK -> 2;
            case LEFT -> 1;
            case RIGHT -> 3;
            default -> -1;
        };
    }

    /** O nome em minúsculas. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Os passos horários do norte até a frente; 0 para uma frente desconhecida. */
    private static int steps(int front) {
        for (int i = 0; i < CLOCKWISE.length; i++) {
            if (CLOCKWISE[i] == front) return i;
        }
        // A front of -1 (no horizontal facing) is treated as north.
        return 0;
    }

    /** A face absoluta desta face vista a partir da frente do bloco. */
    public int toAbsolute(int front) {
        if (this == TOP) return UP;
        if (this == BOTTOM) return DOWN;
        // E.g. front south (3) is 2 steps; LEFT gives CLOCKWISE[(1 + 2) % 4] = 4, west.
        return CLOCKWISE[(offset() + steps(front)) % 4];
    }

    /** A face relativa de uma face absoluta, para o bloco virado para {@code front}. */
    public static RemoteSide fromAbsolute(int front, int absolute) {
        if (absolute == UP) return TOP;
        if (absolute == DOWN) return BOTTOM;
        // Adding 4 keeps Java's negative remainder in range: absolute north (index 0) with front
        // south (2 steps) gives -2, then 2, BACK.
        int index = ((indexInClockwise(absolute) - steps(front)) % 4 + 4) % 4;
        return switch (index) {
            case 0 -> FRONT;
            case 1 -> LEFT;
            case 2 -> BACK;
            default -> RIGHT;
        };
    }

    private static int indexInClockwise(int absolute) {
        for (int i = 0; i < CLOCKWISE.length; i++) {
            if (CLOCKWISE[i] == absolute) return i;
        }
        // Only up, down and the four horizontal ordinals are accepted.
        throw new IllegalArgumentException("Face inválida: " + absolute);
    }

    /** A face relativa de uma face absoluta, tomando o norte como frente. */
    public static RemoteSide fromCanonical(int absolute) {
        return fromAbsolute(NORTH, absolute);
    }

    /** A face absoluta desta face com a frente para o norte. */
    public int canonical() {
        return toAbsolute(NORTH);
    }
}
