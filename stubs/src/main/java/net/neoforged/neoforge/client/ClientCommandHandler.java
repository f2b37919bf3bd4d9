// Stand-in for NeoForge's ClientCommandHandler: runs a command typed on the client; the host decides where
// it goes (its own client commands, else the server as the local player).
package net.neoforged.neoforge.client;

import java.util.function.Predicate;

public final class ClientCommandHandler {
    private static volatile Predicate<String> runner = command -> false;

    private ClientCommandHandler() {
    }

    /** Runs the command line (without the leading '/'); false when nothing took it. */
    public static boolean runCommand(String command) {
        return runner.test(command.startsWith("/") ? command.substring(1) : command);
    }

    /** Set by the host. */
    public static void setRunner(Predicate<String> newRunner) {
        runner = newRunner;
    }
}
