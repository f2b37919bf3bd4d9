package standin.example;

import standin.host.Host;

/** Boots the mod on the stand-in host and prints what its start registered. */
public final class Example {
    public static void main(String[] args) {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        System.out.println("started " + host.container().getModId());
    }
}
