/*
 * Installs a hook so each core change notification adds a sound box for that core unless one
 * already holds it. Every client tick runs each box, stores its assembly time under the core's
 * dimension and position when it changed, and disposes and drops boxes whose tick returns false.
 * The assembly map outlives the boxes, so a box recreated at the same position starts from the
 * last heard assembly time. Logging out disposes every box and clears both the list and the map.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.resonator.CoreClientHooks;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Keeps one sound box per tracked resonance core on the client, ticks them and
 * disposes of them when they stop ticking or the player logs out.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class ArmilarSounds {
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {}

    private static final List<ArmilarSoundBox> BOXES = new ArrayList<>();

    /** Last assembly time heard per core position, so a recreated box does not replay the assembly. */
    private static final Map<Key, Long> ASSEMBLED = new HashMap<>();

    /** Per event, how many plays were counted; read by tests. */
    private static final int[] PLAYED = new int[ArmilarSoundTriggers.Event.values().length];

    private ArmilarSounds() {}

    /** Routes core change notifications to track(). */
    public static void install() {
        CoreClientHooks.changed = ArmilarSounds::track;
    }

    private static void track(ResonanceCoreBlockEntity core) {
        // Compared by identity, so repeated notifications for a tracked core add nothing.
        for (ArmilarSoundBox box : BOXES) if (box.core() == core) return;
        // Long.MIN_VALUE / 2 equals ArmilarSoundTriggers.NEVER, meaning no assembly heard yet; a
        // core without a level or an unknown position starts from it.
        long assembled = core.getLevel() == null ? Long.MIN_VALUE / 2
                : ASSEMBLED.getOrDefault(new Key(core.getLevel().dimension(), core.getBlockPos()), Long.MIN_VALUE / 2);
        BOXES.add(new ArmilarSoundBox(core, assembled));
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Walks backward so removing index i does not shift boxes still to be visited.
        for (int i = BOXES.size() - 1; i >= 0; i--) {
            ArmilarSoundBox box = BOXES.get(i);
            if (box.tick(mc)) {
                if (box.assembledChanged()) remember(box);
            } else {
                box.dispose();
                BOXES.remove(i);
            }
        }
    }

    private static void remember(ArmilarSoundBox box) {
        long assembledFor = box.assembledFor();
        // The sentinel is not stored, and a core without a level has no dimension to key on.
        if (assembledFor == Long.MIN_VALUE / 2 || box.core().getLevel() == null) return;
        ASSEMBLED.put(new Key(box.core().getLevel().dimension(), box.core().getBlockPos()), assembledFor);
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        for (ArmilarSoundBox box : BOXES) box.dispose();
        BOXES.clear();
        // Clearing the map lets a later session replay assembly sounds.
        ASSEMBLED.clear();
    }

    /** Counts one play of the event. */
    static void played(ArmilarSoundTriggers.Event event) {
        PLAYED[event.ordinal()]++;
    }

    public static int playedForTests(String event) {
        // An unknown event name makes valueOf throw IllegalArgumentException.
        return PLAYED[ArmilarSoundTriggers.Event.valueOf(event).ordinal()];
    }

    public static boolean loopActiveForTests(BlockPos core, String loop) {
        for (ArmilarSoundBox box : BOXES) {
            // Matches by position alone, so the first box at that position in any dimension
            // answers.
            if (box.core().getBlockPos().equals(core)) {
                return box.loopActive(ArmilarSoundBox.Loop.valueOf(loop));
            }
        }
        return false;
    }
}
