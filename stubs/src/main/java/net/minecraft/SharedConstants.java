// Stand-in for Minecraft's SharedConstants: game-wide constants.
package net.minecraft;

public final class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    public static final int MILLIS_PER_TICK = 50;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static final int WORLD_RESOLUTION = 16;
    public static final int MAX_CHAT_LENGTH = 256;
    public static final int MAX_PLAYER_NAME_LENGTH = 16;
    public static final String VERSION_STRING = "1.21.1";
    public static boolean IS_RUNNING_IN_IDE = false;

    private SharedConstants() { }
}
