package io.github.sylelor.wirelessautomate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class StartTest {
    @Test
    void hostFindsAndStartsTheMod() {
        Host host = Host.boot("io.github.sylelor.wirelessautomate");
        assertInstanceOf(WirelessAutomate.class, host.mod());
        assertEquals("wirelessautomate", host.container().getModId());
    }
}
