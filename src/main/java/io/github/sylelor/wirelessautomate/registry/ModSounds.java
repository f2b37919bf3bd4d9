/*
 * Declares the mod's Armilar sound events in one deferred register under the mod namespace. Each
 * holder field is created through armilar(), which adds the name prefix and supplies a
 * variable-range event that is built only when the register fires. ARMILAR_IDS repeats the bare
 * names as plain strings.
 */
package io.github.sylelor.wirelessautomate.registry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sound events of the Armilar theme, each registered as {@code armilar.<name>}.
 */
public final class ModSounds {

    private static final String MOD_ID = "wirelessautomate";

    /**
     * Declared before the holder fields because static initializers run in text order and
     * armilar() registers into this register; if it sat below them, class loading would reach a
     * null register.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, MOD_ID);

    // --- The Armilar ---
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_ASSEMBLE = armilar("assemble");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_SUN_LOOP = armilar("sun_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_TUNE_LOCK = armilar("tune_lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_TUNE_LOST = armilar("tune_lost");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_CONJ_CHARGE = armilar("conj_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_CONJ_BURST = armilar("conj_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_CONJ_ARC = armilar("conj_arc");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_CONJ_IMPACT = armilar("conj_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_FLOW_LOOP = armilar("flow_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_FULL_LOOP = armilar("full_loop");

    // --- Crystal repair + crystals ---
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_RECHARGE_GRAIN = armilar("recharge_grain");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_RECHARGE_DONE = armilar("recharge_done");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_CRYSTAL_CRACK = armilar("crystal_crack");
    /**
     * Any name added to this group must also be added to ARMILAR_IDS, which repeats every name by
     * hand.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMILAR_CRYSTAL_DULL = armilar("crystal_dull");

    /** Every name above, without the {@code armilar.} prefix. */
    public static final List<String> ARMILAR_IDS = List.of(
            "assemble", "sun_loop", "tune_lock", "tune_lost",
            "conj_charge", "conj_burst", "conj_arc", "conj_impact", "flow_loop", "full_loop",
            "recharge_grain", "recharge_done", "crystal_crack", "crystal_dull");

    private ModSounds() {
    }

    /**
     * Returns a holder that resolves only after the register has run; the supplier is stored here,
     * not called.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> armilar(final String name) {
        // The dotted id is both the registry path and the sound event location, so "crystal_dull"
        // becomes wirelessautomate:armilar.crystal_dull.
        final String id = "armilar." + name;
        // Variable range means the audible distance grows with the volume the sound is played at,
        // instead of being a fixed range.
        return SOUND_EVENTS.register(id, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath(MOD_ID, id)));
    }
}
