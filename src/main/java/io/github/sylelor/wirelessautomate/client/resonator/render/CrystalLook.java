package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.resources.ResourceLocation;

final class CrystalLook {
    // Chamber codes from which a crystal reads as dull and as cracked.
    private static final byte DULL = 3;
    /**
     * Same thresholds as DULL_MIN and CRACKED_MIN in ArmilarSoundTriggers; both sets must change
     * together.
     */
    private static final byte CRACKED = 5;

    /** Filament level of a cracked crystal. */
    private static final double CRACKED_FILAMENT = 0.35;

    /** The crystal textures. */
    enum Tex {
        SINAL("sinal"), LAPIDADO("lapidado"), FAIXA("faixa"), OPACO("opaco"), RACHADO("rachado");
        private final ResourceLocation texture;
        Tex(String nome) { this.texture = WirelessAutomate.id("textures/armilar/cristal_" + nome + ".png"); }
        ResourceLocation texture() { return texture; }
    }

    private CrystalLook() {}

    /** Whether the chamber holds no crystal. */
    static boolean empty(byte code) { return code <= 0; }

    /**
     * Also true for cracked codes (5 and up), so callers test cracked first.
     */
    static boolean dull(byte code) { return code >= DULL; }

    static boolean cracked(byte code) { return code >= CRACKED; }

    /** Whether the crystal is cut: even, non-empty codes. */
    static boolean cut(byte code) { return code > 0 && code % 2 == 0; }

    /** The texture of the live crystal; null with the chamber empty. */
    static Tex liveTex(byte code) {
        return empty(code) ? null : cut(code) ? Tex.LAPIDADO : Tex.SINAL;
    }

    /** The body texture: cracked, dull or live; null with the chamber empty. */
    static Tex bodyTex(byte code) {
        if (empty(code)) return null;
        // Cracked is tested before dull because every cracked code also reads as dull.
        return cracked(code) ? Tex.RACHADO : dull(code) ? Tex.OPACO : liveTex(code);
    }

    /** Brightness of the crystal's filament. */
    static double filament(byte code) {
        // Cracked gives 0.35 and dull gives 0; the order matters for the same reason.
        return empty(code) ? 0 : cracked(code) ? CRACKED_FILAMENT : dull(code) ? 0 : 1;
    }

    /** Whether the crystal shows its star: present and not dull. */
    static boolean star(byte code) {
        // False for cracked codes too, since dull covers every code from 3 up.
        return !empty(code) && !dull(code);
    }
}
