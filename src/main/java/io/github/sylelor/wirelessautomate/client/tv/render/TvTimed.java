package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvClock;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The displays that change with time — the graph, the clock, the icon, the GIF and a
 * paged pixel art — tracked by position and refreshed on their own intervals, plus the
 * same refreshes mirrored onto the editor.
 */
public final class TvTimed {

    /**
     * All sets are keyed by a position packed into a long. Membership is set only through track,
     * forget and clear, and by pruning when a refresh fails.
     */
    private static final LongOpenHashSet GRAPHING = new LongOpenHashSet();
    private static final LongOpenHashSet CLOCKING = new LongOpenHashSet();
    private static final LongOpenHashSet ICONING = new LongOpenHashSet();
    private static final LongOpenHashSet GIFING = new LongOpenHashSet();
    // Position to the client time (millis) of the art's next page.
    private static final Long2LongOpenHashMap ARTING = new Long2LongOpenHashMap();

    private TvTimed() {
    }

    /** The game ticks between icon refreshes. */
    private static final int ICON_TICKS = 2;

    /**
     * These start values differ from any real step a running game reaches. So the first tick after
     * startup or clear() fires every refresh.
     */
    private static long second = Long.MIN_VALUE;
    private static long iconStep = Long.MIN_VALUE;
    private static int minute = -1;

    // What the open editor shows, so the same steps bump its version.
    private static boolean editorGraph;
    private static boolean editorClock;
    private static boolean editorIcon;
    private static boolean editorGif;
    /**
     * Long.MAX_VALUE means the editor has no paged art waiting.
     */
    private static long editorArtNext = Long.MAX_VALUE;
    /** Bumped on every animation step the editor shows, so its panels redraw. */
    private static int editorVersion;

    /**
     * Each flag adds or removes the position, so a later call fully replaces earlier flags. An
     * artNext of Long.MAX_VALUE removes the art entry.
     */
    static void track(long pos, boolean graph, boolean clock, boolean icon, boolean gif,
            long artNext) {
        if (artNext != Long.MAX_VALUE) {
            ARTING.put(pos, artNext);
        } else {
            ARTING.remove(pos);
        }
        if (gif) {
            GIFING.add(pos);
        } else {
            GIFING.remove(pos);
        }
        if (icon) {
            ICONING.add(pos);
        } else {
            ICONING.remove(pos);
        }
        if (graph) {
            GRAPHING.add(pos);
        } else {
            GRAPHING.remove(pos);
        }
        if (clock) {
            CLOCKING.add(pos);
        } else {
            CLOCKING.remove(pos);
        }
    }

    static void forget(long pos) {
        GRAPHING.remove(pos);
        CLOCKING.remove(pos);
        ICONING.remove(pos);
        GIFING.remove(pos);
        ARTING.remove(pos);
    }

    /**
     * Overwrites all editor flags. The editor art time fires once in animateArts and must be set
     * again for the next page.
     */
    static void editor(boolean graph, boolean clock, boolean icon, boolean gif, long artNext) {
        editorArtNext = artNext;
        editorGraph = graph;
        editorClock = clock;
        editorIcon = icon;
        editorGif = gif;
    }

    /**
     * A GIF changed. Only the tracked screens that actually show this hash are
     * refreshed.
     */
    static void gifChanged(String hash) {
        // The editor is bumped even with no level loaded.
        if (editorGif) {
            editorVersion++;
        }
        if (GIFING.isEmpty() || Minecraft.getInstance().level == null) {
            return;
        }
        long now = Minecraft.getInstance().level.getGameTime();
        for (LongIterator it = GIFING.iterator(); it.hasNext();) {
            TvCanvases.refreshIfShows(it.nextLong(), hash, now);
        }
    }

    public static int editorVersion() {
        return editorVersion;
    }

    /** Marks the sprites of every tracked icon screen that is seen. */
    static void markIconSprites(long now) {
        if (ICONING.isEmpty()) {
            return;
        }
        for (LongIterator it = ICONING.iterator(); it.hasNext();) {
            TvCanvases.markSpritesIfSeen(it.nextLong(), now);
        }
    }

    /** Refreshes each paged art whose next page is due. */
    static void animateArts() {
        if (ARTING.isEmpty() && editorArtNext == Long.MAX_VALUE) {
            return;
        }
        long now = Util.getMillis();
        // One-shot: reset to Long.MAX_VALUE after firing.
        if (editorArtNext <= now) {
            editorArtNext = Long.MAX_VALUE;
            editorVersion++;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (ARTING.isEmpty() || level == null) {
            return;
        }
        long tick = level.getGameTime();
        // A due art that could not be refreshed is dropped rather than re-checked.
        for (ObjectIterator<Long2LongMap.Entry> it = ARTING.long2LongEntrySet().fastIterator();
                it.hasNext();) {
            // A refreshed entry keeps its old time, so it stays due on every call until track
            // stores the next one.
            Long2LongMap.Entry entry = it.next();
            if (entry.getLongValue() <= now && !TvCanvases.refreshIfSeen(entry.getLongKey(), tick)) {
                it.remove();
            }
        }
    }

    public static void onClientTick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        if (!GIFING.isEmpty()) {
            for (LongIterator it = GIFING.iterator(); it.hasNext();) {
                // GIF screens that are not seen this tick stop being tracked.
                if (!TvCanvases.seenGif(it.nextLong(), now)) {
                    it.remove();
                }
            }
        }
        if (editorGif) {
            TvEditorImage.seenPictures();
        }
        // Graphs once per second (20 ticks), icons every ICON_TICKS ticks, clocks once
        // per in-game minute.
        long nowSecond = Math.floorDiv(now, 20);
        if (nowSecond != second) {
            second = nowSecond;
            // The history is sampled in the same step, before the graphs are refreshed.
            TvHistories.sample(now);
            refresh(GRAPHING, now);
            if (editorGraph) {
                editorVersion++;
            }
        }
        long nowStep = Math.floorDiv(now, ICON_TICKS);
        if (nowStep != iconStep) {
            iconStep = nowStep;
            refresh(ICONING, now);
            if (editorIcon) {
                editorVersion++;
            }
        }
        // Clocks follow day time, not game time, so a change of the time of day also triggers a
        // refresh.
        int nowMinute = TvClock.minuteOfDay(level.getDayTime());
        if (nowMinute != minute) {
            minute = nowMinute;
            refresh(CLOCKING, now);
            if (editorClock) {
                editorVersion++;
            }
        }
    }

    private static void refresh(LongOpenHashSet set, long now) {
        if (set.isEmpty()) {
            return;
        }
        for (LongIterator it = set.iterator(); it.hasNext();) {
            if (!TvCanvases.refreshIfSeen(it.nextLong(), now)) {
                // Not refreshed: out until it is tracked again.
                it.remove();
            }
        }
    }

    /** The last art frame painted — for the tests. */
    public static int artFrameForTests() {
        return TvPaintImage.lastArtFrame;
    }

    /**
     * Uploads an art's frame textures, then times frame changes. Returned: total upload
     * nanos, frames uploaded, and the mean nanos per {@code renderType} call.
     */
    public static long[] uploadFramesForTests(TvPixelArt art) {
        // The first pass loads each frame once. The second times 1000 switches cycling through the
        // frames.
        long start = System.nanoTime();
        for (int frame = 0; frame < art.frames(); frame++) {
            TvArtTextures.renderType(art, frame);
        }
        long spent = System.nanoTime() - start;
        long switchStart = System.nanoTime();
        for (int i = 0; i < 1000; i++) {
            TvArtTextures.renderType(art, i % art.frames());
        }
        return new long[] { spent, TvArtTextures.framesForTests(art),
                (System.nanoTime() - switchStart) / 1000L };
    }

    /**
     * Nothing bumps editorVersion for the editor after this until editor() is called again.
     */
    static void editorClosed() {
        editorGraph = false;
        editorClock = false;
        editorIcon = false;
        editorGif = false;
        editorArtNext = Long.MAX_VALUE;
        TvHistories.dropPreview();
    }

    /**
     * Editor flags and editorVersion are left as they are.
     */
    public static void clear() {
        GRAPHING.clear();
        CLOCKING.clear();
        ICONING.clear();
        GIFING.clear();
        ARTING.clear();
        iconStep = Long.MIN_VALUE;
        TvHistories.clear();
        second = Long.MIN_VALUE;
        minute = -1;
    }
}
