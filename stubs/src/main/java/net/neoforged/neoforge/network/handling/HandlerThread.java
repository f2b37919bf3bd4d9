// Stand-in for NeoForge's HandlerThread: where payload handlers run (main thread or network thread).
package net.neoforged.neoforge.network.handling;

public enum HandlerThread {
    MAIN,
    NETWORK
}
