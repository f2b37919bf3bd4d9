package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import io.github.sylelor.wirelessautomate.ClientConfig;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.compat.sodium.SodiumSprites;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Owns the canvas every TV renders into.
 *
 * <h3>Quality</h3>
 * Sharpness is chosen from how many screen pixels each block of the TV covers, measured
 * through {@link TvBudget#screenPixelsPerBlock}, capped by the configured pixels per block
 * and the largest texture the GPU supports.
 *
 * <h3>Memory</h3>
 * Every canvas's texture counts against the configured VRAM budget. {@link #evaluate}
 * rebalances the sizes of the screens in view against it, and a paint that would not fit
 * is halved until it does. Canvases that have gone unseen for a while are released by the
 * sweep in {@link #onClientTick}.
 *
 * <h3>Dirty queue and frame budget</h3>
 * Repainting is funnelled through one queue and spent against one budget, in
 * {@link #onFrame}: at most {@link #MAX_PER_FRAME} paints and about
 * {@link #FRAME_PIXELS} texels per frame, so a large queue drains across several frames.
 */
public final class TvCanvases {
  /** Paints spent on any one frame. */
  private static final int MAX_PER_FRAME = 8;
  /**
   * Texels painted on any one frame, across every screen being repainted. Counted at the
   * texels rather than at the paints, because a paint's cost is its texels. The first
   * paint of a frame always goes through, so a single huge TV is never deferred forever.
   */
  private static final long FRAME_PIXELS = 8_000_000L;
  /**
   * Relative cost of a texel a screen does not already own. Painting into a texture that
   * has to be allocated first costs more than overwriting the same memory.
   */
  private static final int ALLOC_WEIGHT = 2;

  /** Ticks between quality re-evaluations. */
  private static final int EVAL_TICKS = 10;
  /** Ticks since a screen was last rendered for it to still count as seen. */
  private static final int SEEN_TICKS = 20;
  /** Ticks between sweeps that free what has left view. */
  private static final int SWEEP_TICKS = 100;
  /**
   * Ticks a screen must go unseen before its textures are freed. This is what keeps a
   * player walking a corridor from allocating and freeing on every step: the sweep only
   * gives back screens that have been gone for a while.
   */
  private static final int IDLE_TICKS = 200;

  private static final long MB = 1024L * 1024L;

  /** Keyed by block position. */
  private static final Long2ObjectOpenHashMap<TvCanvas> CANVASES = new Long2ObjectOpenHashMap<>();
  /** What {@link #onFrame} works through, in the order things wanted it. Holds positions,
   * not canvases, so a screen removed with a paint still queued is skipped by looking it
   * up rather than by the queue knowing about it. */
  private static final LongArrayFIFOQueue DIRTY = new LongArrayFIFOQueue();
  /** Positions currently in {@link #DIRTY}, so a screen is queued at most once. */
  private static final LongOpenHashSet QUEUED = new LongOpenHashSet();
  /** Positions whose content blinks. Only these are visited when the blink slot rolls
   * over. */
  private static final LongOpenHashSet BLINKING = new LongOpenHashSet();
  /**
   * Slots handed back by released canvases. {@link #slot} reuses them rather than
   * counting up, so {@link #IDS} does not grow without bound.
   */
  private static final IntArrayFIFOQueue FREE_SLOTS = new IntArrayFIFOQueue();
  /**
   * Texture id per slot, created once and reused. A slot is never freed while its canvas
   * is alive, so two canvases cannot hold the same one.
   */
  private static final List<ResourceLocation> IDS = new ArrayList<>();

  /**
   * {@link #evaluate}'s working set, each array indexed the same as {@link #evalCanvases}.
   * The loop fills them in, {@link TvBudget#fit} and {@link TvBudget#choose} read them
   * back. There is no {@code new} in the middle of evaluating every screen in view.
   */
  private static TvCanvas[] evalCanvases = new TvCanvas[16];
  private static int[] evalWidths = new int[16];
  private static int[] evalHeights = new int[16];
  private static int[] evalCurrent = new int[16];
  private static int[] evalFitted = new int[16];
  /** Screen pixels per block. {@code double} because the Vec3s it is computed from are. */
  private static double[] evalScreen = new double[16];
  private static final int[] CHOSEN = new int[TvBudget.MAX_RESIZES];

  /** Configured pixels per block, read on the tick. */
  private static int quality = ClientConfig.TV_PIXELS_PER_BLOCK.getDefault();
  /** Bytes currently owned, as the sum of what each {@link TvCanvas} owns. Never measured
   * from the GPU. */
  private static long allocatedBytes;
  /** Ticks since the last idle sweep. One counter for the whole renderer. */
  private static int ticks;
  /** The current blink slot, to notice the half second rolling over. {@link TvPaintMath}
   * derives it from the game clock rather than counting, so it survives both frames and
   * ticks being skipped by a hitch. */
  private static long blinkSlot = Long.MIN_VALUE;
  /** Language the separators below were derived from. A change is caught by polling
   * rather than by listening for it. */
  private static String language = "";
  private static char decimalSep = '.';
  private static char groupSep = ',';

  public static long paintsForTests;
  public static long paintNanosForTests;
  public static long maxPaintNanosForTests;
  /** Set by tests to measure the time between frames. */
  public static boolean measureFramesForTests;
  public static long maxFrameNanosForTests;
  /** Time spent inside {@link #onFrame} itself, separate from the gap before it. */
  public static long maxFrameWorkNanosForTests;
  private static long lastFrameNanos;

  private TvCanvases() {}

  /** Queue a screen for repaint. Deduplicated by position, so a screen rendered several
   * times before it is painted is queued only once. */
  public static void markDirty(final long pos) {
    // add returns false when the position is already queued, so DIRTY never holds duplicates.
    if (QUEUED.add(pos))
      DIRTY.enqueue(pos);
  }

  /**
   * The screen's current image, or {@code null} before the first paint of this content --
   * drawing before that would show whatever the texture held last.
   */
  @Nullable
  public static RenderType image(final TvBlockEntity tv, final long gameTime) {
    final long pos = tv.getBlockPos().asLong();
    TvCanvas canvas = CANVASES.get(pos);
    if (canvas == null) {
      // A fresh canvas has painted() false, so the null return below holds until its first paint
      // lands.
      final int slot = slot();
      canvas = new TvCanvas(slot, IDS.get(slot), tv);
      CANVASES.put(pos, canvas);
      markDirty(pos);
    } else if (canvas.tv != tv) {
      // The same position holding a different block entity: repaint for the new one.
      canvas.tv = tv;
      markDirty(pos);
    } else if (canvas.revision != tv.revision())
      markDirty(pos); // The screen changed since the last copy of its content.
    canvas.lastWanted = gameTime;
    return canvas.painted() ? canvas.renderType : null;
  }

  private static int slot() {
    // Reused slots keep their texture id, so a released slot is handed out again before IDS grows.
    if (!FREE_SLOTS.isEmpty())
      return FREE_SLOTS.dequeueInt();
    final int slot = IDS.size();
    IDS.add(WirelessAutomate.id("tv/" + slot));
    return slot;
  }

  /** Repaint the screens waiting on a redraw, within what a frame allows. */
  public static void onFrame() {
    TvPictureTextures.onFrame();
    if (measureFramesForTests) {
      final long now = System.nanoTime();
      // The first frame has nothing to measure against.
      if (lastFrameNanos != 0)
        maxFrameNanosForTests = Math.max(maxFrameNanosForTests, now - lastFrameNanos);
      lastFrameNanos = now;
    }
    if (SodiumSprites.AVAILABLE && Minecraft.getInstance().level != null)
      TvTimed.markIconSprites(Minecraft.getInstance().level.getGameTime());
    // On the frame and before the early return, so a clip animates while the player stands
    // still looking at it.
    TvTimed.animateArts();
    // The common case every frame, with no budget to compute and nothing to allocate.
    if (DIRTY.isEmpty())
      return;
    final long frameStart = System.nanoTime();
    final Minecraft mc = Minecraft.getInstance();

    separators(mc);
    // MB is a long, so the product is computed in long. A budget of 2048 would overflow an int,
    // while 512 gives 536870912 bytes.
    final long budget = ClientConfig.TV_VRAM_BUDGET_MB.get() * MB;
    // Camera position, for how large each screen is on screen.
    final Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
    // Saved before the first paint and restored after the last, since painting changes
    // them.
    Matrix4f projection = null;
    VertexSorting sorting = null;
    long pixels = 0;

    int painted = 0;
    while (painted < MAX_PER_FRAME && !DIRTY.isEmpty()) {
      // Peeked rather than dequeued, so a paint that does not fit this frame's budget stays at the
      // head.
      final long pos = DIRTY.firstLong();
      final TvCanvas canvas = CANVASES.get(pos);
      // Swept while it was waiting, or removed since it asked: drop it.
      if (canvas == null || canvas.tv.isRemoved()) {
        DIRTY.dequeueLong();
        QUEUED.remove(pos);
        if (canvas != null) {
          release(mc, canvas);
          CANVASES.remove(pos);
        }
        // Forget the rest too: a screen returning to these coordinates is a new one, and
        // must not be blinking because the last thing in this place was.
        BLINKING.remove(pos);
        TvTimed.forget(pos);
        continue;
      }
      // Sized at first use rather than when queued.
      if (canvas.wantedPpb == 0)
        canvas.wantedPpb = TvBudget.desired(screenPpb(mc, canvas.tv, camera), quality,
            canvas.tv.area().width(), canvas.tv.area().height(), RenderSystem.maxSupportedTextureSize());
      // Texels this paint costs; the canvas's own bytes are not charged against it.
      final long cost = withinBudget(canvas, budget);
      // The first paint of a frame always goes through, so a single huge screen is never
      // deferred.
      if (painted > 0 && pixels + cost > FRAME_PIXELS) break;
      DIRTY.dequeueLong();
      QUEUED.remove(pos);
      // Captured only once something is about to be painted, so a frame that drops or defers
      // everything touches no render state.
      if (projection == null) {
        projection = RenderSystem.getProjectionMatrix();
        sorting = RenderSystem.getVertexSorting();
      }
      final long before = canvas.bytes;
      final long start = System.nanoTime();
      canvas.paint(mc, decimalSep, groupSep);
      final long spent = System.nanoTime() - start;
      // Track the change in what this canvas owns.
      allocatedBytes += canvas.bytes - before;
      // Updated on every paint, since the new content may have stopped blinking.
      if (canvas.blinking) BLINKING.add(pos);
      else BLINKING.remove(pos);
      TvTimed.track(pos, canvas.graphing, canvas.clocking,
          canvas.iconing, canvas.gifing, canvas.artNext);
      paintsForTests++;
      paintNanosForTests += spent;
      maxPaintNanosForTests = Math.max(maxPaintNanosForTests, spent);
      pixels += cost;
      painted++;
    }

    if (projection != null) {
      // Restore what painting changed, and rebind the main target.
      RenderSystem.setProjectionMatrix(projection, sorting);
      mc.getMainRenderTarget().bindWrite(true);
    }
    maxFrameWorkNanosForTests = Math.max(maxFrameWorkNanosForTests, System.nanoTime() - frameStart);
  }

  /**
   * What a paint may keep, with {@code wantedPpb} halved until it fits the budget.
   *
   * @return texels the paint will write, weighted by {@link #ALLOC_WEIGHT} if the screen
   *     does not already own a texture that size
   */
  private static long withinBudget(final TvCanvas canvas, final long budget) {
    final TvArea area = canvas.tv.area();
    final int w = area.width();
    final int h = area.height();
    // The largest this screen may be on its own, from the maximum texture size.
    final int cap = TvBudget.maxPpb(w, h, RenderSystem.maxSupportedTextureSize());
    // The screen's own bytes are given back by the paint, so they do not count against it.
    final long others = allocatedBytes - canvas.bytes;
    int wanted = Math.min(canvas.wantedPpb, cap);
    // Halve until it fits or reaches 4.
    while (wanted > 4 && others + TvBudget.bytes(w, h, wanted) > budget)
      wanted /= 2;
    canvas.wantedPpb = wanted;
    // What is about to be written, and in the worst case allocated.
    final long pixels = (long) w * h * wanted * wanted;
    // A paint reuses the texture only when both the size and the byte count already match. A 3x2
    // screen at 16 pixels per block writes 3*2*16*16 = 1536 texels, which is charged as 3072 when
    // the texture has to be allocated.
    final boolean allocates = wanted != canvas.ppb || canvas.bytes != TvBudget.bytes(w, h, wanted);
    return allocates ? pixels * ALLOC_WEIGHT : pixels;
  }

  /**
   * The screen's pixels per block as seen from the camera this frame, through
   * {@link TvBudget#screenPixelsPerBlock}.
   */
  private static double screenPpb(final Minecraft mc, final TvBlockEntity tv, final Vec3 camera) {
    final AABB box = tv.renderBox();
    final double dx = (box.minX + box.maxX) / 2.0 - camera.x;
    final double dy = (box.minY + box.maxY) / 2.0 - camera.y;
    final double dz = (box.minZ + box.maxZ) / 2.0 - camera.z;
    final double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // The angle to the horizontal facing only.
    double cosine = 1.0;
    final BlockState state = tv.getBlockState();
    // Without the distance check, a camera at the box centre would divide by zero. Then, like a
    // block with no FACING, the cosine stays 1. Only X and Z of the facing enter, but the distance
    // is full 3D, so height lowers the result: 3 blocks out and 4 up gives 3 / 5 = 0.6 when the
    // facing lines up.
    if (distance > 1e-6 && state.hasProperty(TvBlock.FACING)) {
      final Direction facing = state.getValue(TvBlock.FACING);
      cosine = (facing.getStepX() * dx + facing.getStepZ() * dz) / distance;
    }
    return TvBudget.screenPixelsPerBlock(mc.getWindow().getHeight(), distance,
        mc.options.fov().get(), cosine);
  }

  public static void onClientTick() {
    TvArtTextures.onClientTick();
    TvPictureTextures.onClientTick();
    TvArtCache.onClientTick();
    final boolean showOthers = ClientConfig.TV_SHOW_OTHERS_IMAGES.get();
    if (showOthers != TvPaintImage.showOthers) {
      TvPaintImage.showOthers = showOthers;
      // Before repainting, so the repaint reads it.
      TvPictureTextures.changed();
      markAllPictures();
    }
    if (CANVASES.isEmpty()) return;
    final Minecraft mc = Minecraft.getInstance();

    final int configured = ClientConfig.TV_PIXELS_PER_BLOCK.get();
    final boolean qualityChanged = configured != quality;
    quality = configured;

    // A quality change resizes every canvas, and a language change repaints every canvas
    // with the new separators.
    if (qualityChanged) {
      for (final TvCanvas canvas : CANVASES.values())
        canvas.wantedPpb = 0; // Sized again on the next paint.
    }
    // separators is called first so that the language is always polled. With the operands swapped,
    // a quality change would short-circuit it and leave the separators stale until a later tick.
    if (separators(mc) || qualityChanged)
      for (final long pos : CANVASES.keySet())
        markDirty(pos);
    if (mc.level == null) return;
    final long now = mc.level.getGameTime();
    // Re-evaluated on a timer rather than whenever something changes: budget pressure
    // moves continuously while the player does.
    if (++ticks % EVAL_TICKS == 0)
      evaluate(mc, now);
    blink(now);
    // The counter returns to 0 only at 100. Since 100 is a multiple of EVAL_TICKS, evaluation
    // keeps landing every tenth tick across the reset.
    if (ticks < SWEEP_TICKS) return;

    // Free what has gone unseen for longer than IDLE_TICKS.
    ticks = 0;
    final ObjectIterator<Long2ObjectMap.Entry<TvCanvas>> iterator =
        CANVASES.long2ObjectEntrySet().fastIterator();
    while (iterator.hasNext()) {
      final TvCanvas canvas = iterator.next().getValue();
      // Swept too if the clock moved backwards.
      if (now - canvas.lastWanted <= IDLE_TICKS && now >= canvas.lastWanted) continue;
      release(mc, canvas);
      // Forget its blinking and timers as well.
      BLINKING.remove(canvas.tv.getBlockPos().asLong());
      TvTimed.forget(canvas.tv.getBlockPos().asLong());
      // Removed through the iterator, because removing from CANVASES directly during the loop
      // would break the iteration.
      iterator.remove();
    }
  }

  /** Repaint whatever blinks, once per half-second slot. The slot is derived from the game
   * clock, so a frame stall feeds this one wrong moment rather than drifting it. */
  private static void blink(final long now) {
    final long slot = TvPaintMath.blinkSlot(now);
    if (slot == blinkSlot) return;
    blinkSlot = slot;
    if (BLINKING.isEmpty()) return;
    final var pending = BLINKING.iterator();
    while (pending.hasNext()) {
      final long pos = pending.nextLong();
      final TvCanvas canvas = CANVASES.get(pos);
      // Swept since it started blinking.
      if (canvas == null) {
        // Removed through the iterator, so pruning happens during the same pass.
        pending.remove();
        continue;
      }
      // Only screens seen recently.
      if (now - canvas.lastWanted <= SEEN_TICKS) markDirty(pos);
    }
  }

  /** The one place quality is rebalanced against the budget, among the screens seen
   * recently. */
  private static void evaluate(final Minecraft mc, final long now) {
    final Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
    final int maxTexture = RenderSystem.maxSupportedTextureSize();
    int count = 0;
    long evaluatedBytes = 0;
    for (final TvCanvas canvas : CANVASES.values()) {
      // Only screens seen recently, already painted, and not waiting on a new size.
      if (now - canvas.lastWanted > SEEN_TICKS || canvas.ppb == 0 || canvas.wantedPpb != canvas.ppb)
        continue;
      // Doubles all six arrays together, 16 to 32 to 64, so they keep sharing one index.
      if (count == evalCanvases.length)
        grow(count * 2);
      final TvArea area = canvas.tv.area();
      final double screen = screenPpb(mc, canvas.tv, camera);
      evalCanvases[count] = canvas;
      evalWidths[count] = area.width();
      evalHeights[count] = area.height();
      evalCurrent[count] = canvas.ppb;
      evalScreen[count] = screen;
      evalFitted[count] = TvBudget.target(canvas.ppb, screen, quality, area.width(), area.height(), maxTexture);
      evaluatedBytes += canvas.bytes;
      count++;
    }
    if (count == 0) return;

    final long budget = ClientConfig.TV_VRAM_BUDGET_MB.get() * MB;
    // What the rest of the budget is occupying.
    final long rest = allocatedBytes - evaluatedBytes;
    // Clamped at 0 when screens out of evaluation already take more than the budget.
    final long room = Math.max(0, budget - rest);
    // Fit the evaluated screens into the room left, all of them together.
    TvBudget.fit(count, evalWidths, evalHeights, evalScreen, evalFitted, room);
    // choose writes the indices of the screens to resize into CHOSEN, which has room for two, and
    // returns how many it wrote.
    final int chosen = TvBudget.choose(count, evalWidths, evalHeights, evalCurrent, evalFitted,
        allocatedBytes, budget, CHOSEN);
    for (int k = 0; k < chosen; k++) {
      final TvCanvas canvas = evalCanvases[CHOSEN[k]];
      canvas.wantedPpb = evalFitted[CHOSEN[k]];
      markDirty(canvas.tv.getBlockPos().asLong());
    }
    // Dropped so released canvases are not kept alive by the working set.
    java.util.Arrays.fill(evalCanvases, 0, count, null);
  }

  private static void grow(final int size) {
    evalCanvases = Arrays.copyOf(evalCanvases, size);
    evalWidths = Arrays.copyOf(evalWidths, size);
    evalHeights = Arrays.copyOf(evalHeights, size);
    evalCurrent = Arrays.copyOf(evalCurrent, size);
    evalFitted = Arrays.copyOf(evalFitted, size);
    evalScreen = Arrays.copyOf(evalScreen, size);
  }

  /** Pick up a locale change and repaint against it. Returns whether it was a real change
   * -- the first call after boot is not one: nothing was painted yet and this must not be
   * read as a settings change that needs every screen repainted. */
  private static boolean separators(final Minecraft mc) {
    final String code = mc.getLanguageManager().getSelected();
    if (code.equals(language))
      return false;
    // The initial language is empty, so the first real code counts as no change.
    final boolean changed = !language.isEmpty();
    language = code;
    // Cached per language.
    final DecimalFormatSymbols symbols =
        DecimalFormatSymbols.getInstance(Locale.forLanguageTag(code.replace('_', '-')));
    decimalSep = symbols.getDecimalSeparator();
    groupSep = symbols.getGroupingSeparator();
    return changed;
  }

  private static void release(final Minecraft mc, final TvCanvas canvas) {
    // Read before canvas.release, so the total drops by what the canvas owned going in.
    allocatedBytes -= canvas.bytes;
    canvas.release(mc);
    // Handed back only after the canvas is released, so the next canvas to take this slot starts
    // from a released texture.
    FREE_SLOTS.enqueue(canvas.slot);
  }

  /** Mark a screen for repaint if it was seen recently. Returns whether it has a canvas. */
  static boolean refreshIfSeen(final long pos, final long now) {
    final TvCanvas canvas = CANVASES.get(pos);
    if (canvas == null) return false;
    if (now - canvas.lastWanted <= SEEN_TICKS) markDirty(pos);
    return true;
  }

  /** Mark a recently seen screen's sprites for Sodium, without repainting it. */
  static void markSpritesIfSeen(final long pos, final long now) {
    final TvCanvas canvas = CANVASES.get(pos);
    if (canvas == null || now - canvas.lastWanted > SEEN_TICKS) return;
    for (final TextureAtlasSprite sprite : canvas.sprites)
      SodiumSprites.mark(sprite);
  }

  public static int blinkingForTests() {
    return BLINKING.size();
  }

  public static long allocatedBytesForTests() {
    return allocatedBytes;
  }

  public static void clear() {
    final Minecraft mc = Minecraft.getInstance();
    for (final TvCanvas canvas : CANVASES.values())
      release(mc, canvas);
    // Every canvas is released first, so allocatedBytes and FREE_SLOTS account for each one before
    // the map is emptied.
    CANVASES.clear();
    // Without this the backing arrays keep the table's high-water mark.
    CANVASES.trim();
    DIRTY.clear();
    QUEUED.clear();
    BLINKING.clear();
    TvTimed.clear();
    // Reset so the first tick after clearing counts as a new slot and repaints anything that
    // blinks.
    blinkSlot = Long.MIN_VALUE;
    allocatedBytes = 0;
    ticks = 0;
    TvArtTextures.sweep();
    TvPictureTextures.sweep();
  }

  /** Keep the arts of every screen that still exists. */
  static void keepArts() {
    for (final TvCanvas canvas : CANVASES.values()) {
      // Skipped so a removed screen no longer holds its arts in memory.
      if (canvas.tv.isRemoved()) continue;
      TvArtTextures.keep(canvas.tv.layout());
    }
  }

  /** {@link #keepArts} for pictures. */
  static void keepPictures() {
    for (final TvCanvas canvas : CANVASES.values()) {
      if (canvas.tv.isRemoved()) continue;
      TvPictureTextures.keep(canvas.tv.layout());
    }
  }

  /** Queue every screen whose layout shows this picture. */
  static void markPicture(final String hash) {
    for (final TvCanvas canvas : CANVASES.values()) {
      final var pictures = canvas.tv.layout().pictures();
      for (int i = 0; i < pictures.size(); i++)
        if (pictures.get(i).hash().equals(hash)) { // By hash, not slot.
          markDirty(canvas.tv.getBlockPos().asLong());
          break;
        }
    }
  }

  /** Queue every screen whose layout has pictures. */
  static void markAllPictures() {
    for (final TvCanvas canvas : CANVASES.values())
      if (!canvas.tv.layout().pictures().isEmpty())
        markDirty(canvas.tv.getBlockPos().asLong());
  }

  /** Tell the picture textures that a recently seen screen's layout is in view. Returns
   * whether the screen has a canvas. */
  static boolean seenGif(final long pos, final long now) {
    final TvCanvas canvas = CANVASES.get(pos);
    if (canvas == null) return false;
    if (now - canvas.lastWanted <= SEEN_TICKS) TvPictureTextures.seen(canvas.tv.layout());
    return true;
  }

  /** Queue a recently seen screen if its layout shows this picture. */
  static void refreshIfShows(final long pos, final String hash, final long now) {
    final TvCanvas canvas = CANVASES.get(pos);
    if (canvas == null || now - canvas.lastWanted > SEEN_TICKS) return;
    final var pictures = canvas.tv.layout().pictures();
    for (int i = 0; i < pictures.size(); i++)
      if (pictures.get(i).hash().equals(hash)) {
        markDirty(pos);
        return;
      }
  }

  public static int artTexturesForTests() {
    return TvArtTextures.countForTests();
  }

}
