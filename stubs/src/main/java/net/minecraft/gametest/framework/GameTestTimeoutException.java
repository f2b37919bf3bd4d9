// Stand-in for Minecraft's GameTestTimeoutException: a test ran past its timeout.
package net.minecraft.gametest.framework;

public class GameTestTimeoutException extends RuntimeException {
    public GameTestTimeoutException(String message) { super(message); }
}
