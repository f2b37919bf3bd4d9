package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.dock.render.DockClock;
import io.github.sylelor.wirelessautomate.dock.DockWork;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * GIF da animação da Doca: um ciclo de repouso, um de trabalho e a repetição contínua do trabalho,
 * gravados com um relógio virtual que avança um tique por quadro.
 */
final class E2eDockGif {
    private E2eDockGif() {}

    /** Quadros de cada fase congelada (repouso e trabalho), um por tique. */
    static final int FRAMES = 2 * 20 * 3;
    /** Quadros da repetição contínua do trabalho, com eventos alternando Leste e Norte. */
    static final int CONTINUOUS = 2 * 20 * 6;

    /**
     * Event sides taken in turn: East, North, East.
     */
    private static final int[] SIDES = {Direction.EAST.ordinal(), Direction.NORTH.ordinal()};

    // 50 ms por tique.
    private static final long TICK_NS = 50_000_000L;
    /** Meio tique: o relógio fica no meio de cada tique. */
    private static final long OFFSET_NS = TICK_NS / 2;

    private static final int SETTLE_FRAMES = 3;

    // Voláteis: o relógio é lido de outras threads pelo Util.timeSource.
    private static volatile long held = -1;
    /**
     * Subtracted from System.nanoTime() while nothing is held, so the clock resumes from the last
     * held value.
     */
    private static volatile long offset;

    /** Relógio entregue às outras threads enquanto a gravação corre; -1 fora dela. */
    private static volatile long others = -1;
    /** Thread que vê o relógio virtual que avança. */
    private static Thread render;
    private static boolean installed;
    private static boolean recording;
    private static boolean done;
    private static int frame;
    private static int settle;
    private static long baseNs;
    private static float[] angle;
    private static Supplier<DockWork> work;
    private static int ticks;
    /** Tique em que a gravação contínua começa; -1 até ser calculado. */
    private static long loopAt = -1;
    private static int nextEvent;

    /** Etapa que grava os quadros com o relógio virtual, olhando no ângulo dado. */
    static DevEndToEnd.Step record(float[] lookAngle, Supplier<DockWork> dock) {
        return new DevEndToEnd.Step("Doca GIF: gravar " + total() + " quadros com o relógio virtual", 900_000, () -> {
            angle = lookAngle;
            work = dock;
            start();
        }, () -> done, () -> "quadro " + frame + " de " + total());
    }

    private static int total() {
        return 2 * FRAMES + CONTINUOUS;
    }

    private static void start() {
        Minecraft.getInstance().mouseHandler.releaseMouse();

        if (!installed) {
            installed = true;
            offset = 0;
            // Installed once: the time source and the frame listener stay in place between
            // recordings.
            Util.timeSource = E2eDockGif::now;
            NeoForge.EVENT_BUS.addListener(E2eDockGif::onFrame);
        }
        // Only this thread sees the clock advance; the others get the value frozen just below.
        render = Thread.currentThread();
        // As outras threads ficam no instante atual enquanto a gravação corre.
        others = now();
        // Two whole ticks ahead, on a tick edge: 1,234,567,890 ns gives 24 + 2 = 26 ticks, or
        // 1,300,000,000 ns, held at 1,325,000,000.
        baseNs = (now() / TICK_NS + 2) * TICK_NS;
        frame = 0;
        ticks = 0;
        loopAt = -1;
        nextEvent = 0;
        done = false;
        pose(0);
        hold(baseNs + OFFSET_NS);
        settle = SETTLE_FRAMES;
        recording = true;
        WirelessAutomate.LOGGER.info("Doca: GIF com o relógio virtual, {} quadros", total());
    }

    /** Congela o relógio da Doca no quadro dado; depois das duas fases congeladas, solta o relógio. */
    private static void pose(int frame) {
        if (frame >= 2 * FRAMES) {
            DockClock.release();
            return;
        }
        DockClock.workForTests = frame >= FRAMES;
        // Frame 135 gives the work phase at 15 × 0.05 = 0.75 s.
        DockClock.freezeForTests = frame % FRAMES * 0.05;
    }

    /** Nome do arquivo do quadro, como "doca-gif-trabalho-015". */
    private static String name(int frame) {
        if (frame >= 2 * FRAMES) {
            // Frame 250 gives "doca-gif-continuo-010".
            return String.format(Locale.ROOT, "doca-gif-continuo-%03d", frame - 2 * FRAMES);
        }
        return String.format(Locale.ROOT, "doca-gif-%s-%03d",
                frame >= FRAMES ? "trabalho" : "repouso", frame % FRAMES);
    }

    /** Dispara os eventos da repetição contínua; diz se a gravação contínua já começou. */
    private static boolean continuous() {
        long now = Minecraft.getInstance().level.getGameTime();
        if (loopAt < 0) {
            // Computed once: loopStart of the tick 40 ahead, plus 120.
            loopAt = DockWork.loopStart(now + 40) + 120;
        }
        // Events fall at loopAt - 20, + 80 and + 180. The next one, + 280, is past the 240-tick
        // window, so there are three events in all, at most one per call.
        long at = loopAt - 20 + nextEvent * 100L;
        if (now >= at && at < loopAt + CONTINUOUS) {
            // Stamped with the scheduled tick even when the frame arrives late.
            work.get().event(at, SIDES[nextEvent % SIDES.length]);
            WirelessAutomate.LOGGER.info("Doca GIF: evento {} no tick {} (laço de {})",
                    nextEvent, at, DockWork.loopStart(at));
            nextEvent++;
        }
        return now >= loopAt;
    }

    private static long now() {
        long off = others;
        if (off >= 0 && Thread.currentThread() != render) {
            return off;
        }
        long local = held;
        return local >= 0 ? local : System.nanoTime() - offset;
    }

    private static void hold(long ns) {
        // Never moves back: it takes the larger of the target and the current time.
        held = Math.max(ns, now());
    }

    static void release() {
        if (held < 0) {
            return;
        }
        // O relógio real continua do último valor entregue.
        long last = held;
        // For example, held 1.5 s and nanoTime 1.2 s give an offset of -0.3 s, so now() continues
        // from 1.5 s.
        offset = System.nanoTime() - last;
        held = -1;
        others = -1;
        recording = false;
    }

    private static void onFrame(RenderFrameEvent.Post event) {
        if (!recording) {
            return;
        }
        E2eRepairerSteps.look(angle);
        if (settle > 0) {
            settle--;
            return;
        }
        // Before loopAt no frame is captured, but the clock still advances one tick per pass, so
        // ticks can run ahead of frame.
        if (frame < 2 * FRAMES || continuous()) {
            DevEndToEnd.capture(Minecraft.getInstance(), name(frame));
            frame++;
        }
        if (frame >= total()) {
            release();
            done = true;
            return;
        }
        pose(frame);
        ticks++;
        hold(baseNs + ticks * TICK_NS + OFFSET_NS);
        settle = SETTLE_FRAMES;
    }
}
