/*
 * Builds an ordered list of end-to-end steps that test image pieces and tiled backgrounds on a TV
 * screen block, from small layouts on an existing screen up to a 32 × 32 screen tiled with a 128 ×
 * 128 noise art. Each step pairs an action (often run on the server through E2eWorld.onServer)
 * with a client-side condition that is polled, plus a description of what was awaited. The static
 * fields carry state between steps: the first step saves the layout and player pose that the
 * cleanup step restores, big() sets base for anchor(), target() and eye(), and MEASURED collects
 * repaint timings. The steps only work in the order they are added.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.tv.render.TvArtCache;
import io.github.sylelor.wirelessautomate.client.tv.render.TvCanvases;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Toda a sequência de imagens da Tela do teste ponta a ponta, incluindo o mosaico 128 × 128. */
final class E2eTvImageSteps {

  /**
   * SIZE is the big screen's side in blocks; LIFT and SOUTH move base up and toward +z from the
   * origin.
   */
  private static final int SIZE = 32, LIFT = 24, SOUTH = 40;
  private static final double CAMERA_DISTANCE = 30;
  /**
   * Depth into the anchor block's z column where the camera aims, so the view centres on the
   * screen face rather than the block edge.
   */
  private static final double FRONT = 0.8125;
  /**
   * REPAINTS is how many timed repaint steps run; AWAY is how many blocks along +x the player
   * moves so the screen's chunk leaves the client.
   */
  private static final int REPAINTS = 3, AWAY = 1024;
  /**
   * Yaw and pitch of zero, which face the player straight toward +z at the north-facing screen.
   */
  private static final float[] LOOK = {0f, 0f};

  /**
   * Set when the first step runs and read again by the cleanup step; these are shared by every
   * list built by imageSteps.
   */
  private static TvLayout original = TvLayout.EMPTY;
  private static BlockPos base = BlockPos.ZERO;
  private static Vec3 savedPos = Vec3.ZERO;
  private static final float[] savedLook = new float[2];
  /**
   * Gets one "x.xxx ms" entry per passing repaint step, comma-separated.
   */
  private static final StringBuilder MEASURED = new StringBuilder();
  /**
   * Snapshot of TvArtCache.receivedForTests, so the reload check counts only packets that arrive
   * after the cache is cleared.
   */
  private static int receivedBefore;

  private E2eTvImageSteps() {}

  static void imageSteps(List<DevEndToEnd.Step> steps, java.util.UUID playerId,
      Supplier<BlockPos> tv, Supplier<BlockPos> origin) {
    // Built once while the list is made, so every layout below refers to the same art ids.
    TvPixelArt logo = logo(), tile = tile();
    steps.add(new DevEndToEnd.Step(
        "Imagem: guardar o layout da Tela e o lugar do jogador", 20000L,
        () -> {
          // Runs when the step executes, not when the list is built, so it saves the layout the
          // screen actually had then.
          original = entity(tv.get()).layout();
          savedPos = Minecraft.getInstance().player.position();
          savedLook[0] = Minecraft.getInstance().player.getYRot();
          savedLook[1] = Minecraft.getInstance().player.getXRot();
        }, () -> true, () -> ""));
    // Four logo pieces with scales 3, 0, 2 and 1 and different alignments; the last is also drawn
    // at opacity 50.
    steps.add(set(tv, "Imagem: alinhada, esticada e cortada", () -> TvLayout.of(List.of(
            image(logo, 4, 4, 56, 56, 3, TvAlign.CENTER, TvPartStyle.VAlign.MIDDLE, 100),
            image(logo, 66, 4, 28, 56, 0, TvAlign.LEFT, TvPartStyle.VAlign.TOP, 100),
            image(logo, 98, 4, 26, 26, 2, TvAlign.RIGHT, TvPartStyle.VAlign.BOTTOM, 100),
            image(logo, 98, 34, 26, 26, 1, TvAlign.LEFT, TvPartStyle.VAlign.TOP, 50)),
        TvTheme.GRAPHITE, TvBackground.DEFAULT, false, List.of(logo))));
    steps.add(E2eTvSteps.hideGui(playerId, true));
    steps.add(E2eTvSteps.view("tela-imagem", playerId,
        E2eTvSteps::worldEye, E2eTvSteps::worldTarget));
    // The card is listed before the logo image, and both arts go in the art list because the
    // background refers to tile by id.
    steps.add(set(tv, "Imagem: fundo em mosaico", () -> TvLayout.of(List.of(
            card(), image(logo, 38, 12, 52, 40, 2, TvAlign.CENTER,
                TvPartStyle.VAlign.MIDDLE, 100)),
        TvTheme.GRAPHITE, TvBackground.tiled(tile.id(), 2, 60), true, List.of(logo, tile))));
    steps.add(E2eTvSteps.view("tela-mosaico", playerId,
        E2eTvSteps::worldEye, E2eTvSteps::worldTarget));

    TvPixelArt noise = noise();
    steps.add(big(playerId, origin, noise));
    steps.add(E2eTvSteps.view("tela-mosaico-32x32", playerId,
        E2eTvImageSteps::eye, E2eTvImageSteps::target));
    // Clears earlier text so the report lists only the REPAINTS timings that follow.
    steps.add(new DevEndToEnd.Step("Imagem: zerar a medida", 20000L,
        () -> MEASURED.setLength(0), () -> true, () -> ""));
    for (int i = 1; i <= REPAINTS; i++) steps.add(repaint(i, noise));
    // The condition always passes; the step exists to show the collected timings in its
    // description.
    steps.add(new DevEndToEnd.Step(
        "Imagem: redesenho da Tela 32 × 32 com mosaico 128 × 128 em escala 1", 20000L,
        () -> {}, () -> true, () -> "redesenhos " + MEASURED));
    reloadSteps(steps, playerId, noise);
    steps.add(E2eTvSteps.hideGui(playerId, false));
    // Removes the anchor before clearing the wall, then restores the original layout and returns
    // the player to the saved position and view.
    steps.add(new DevEndToEnd.Step("Imagem: parede e Tela grande fora, layout de volta", 20000L,
        () -> E2eWorld.onServer(server -> {
          ServerLevel level = server.overworld();
          level.setBlockAndUpdate(anchor(), Blocks.AIR.defaultBlockState());
          wall(level, Blocks.AIR.defaultBlockState());
          ((TvBlockEntity) level.getBlockEntity(tv.get())).setLayout(original);
          ServerPlayer player = server.getPlayerList().getPlayer(playerId);
          player.teleportTo(level, savedPos.x, savedPos.y, savedPos.z,
              savedLook[0], savedLook[1]);
          return null;
        }),
        () -> { E2eRepairerSteps.look(savedLook);
          return Minecraft.getInstance().level.getBlockState(anchor()).isAir()
              && entity(tv.get()).layout().equals(original)
              && Minecraft.getInstance().player.position().distanceToSqr(savedPos) < 1e-2; },
        () -> "Tela grande e jogador no cliente"));
    // After the big screen is gone, no art textures should be left on the client.
    steps.add(new DevEndToEnd.Step("Imagem: texturas das artes soltas", 20000L, () -> {},
        () -> TvCanvases.artTexturesForTests() == 0,
        () -> TvCanvases.artTexturesForTests() + " textura(s) de arte"));
  }

  private static void reloadSteps(List<DevEndToEnd.Step> steps, java.util.UUID playerId,
      TvPixelArt noise) {
    // Passes once the client no longer holds a block entity at the anchor, that is, once the chunk
    // has been dropped.
    steps.add(new DevEndToEnd.Step(
        "Imagem: longe, o chunk da Tela grande sai do cliente", 20000L,
        () -> teleport(playerId, eye().add(AWAY, 0, 0)),
        () -> Minecraft.getInstance().level.getBlockEntity(anchor()) == null,
        () -> "a Tela grande no cliente"));
    // Clearing the cache and then reading the counter makes receivedBefore the baseline for the
    // next step.
    steps.add(new DevEndToEnd.Step("Imagem: o cliente esquece as artes", 20000L, () -> {
      TvArtCache.clear();
      receivedBefore = TvArtCache.receivedForTests;
    }, () -> TvArtCache.sizeForTests() == 0,
        () -> TvArtCache.sizeForTests() + " arte(s)"));
    // Painting counters are reset before the return trip, so paintsForTests >= 1 can only come
    // from painting the reloaded screen.
    steps.add(new DevEndToEnd.Step(
        "Imagem: de volta, a arte chega pelo pacote e o mosaico aparece", 20000L, () -> {
          TvCanvases.paintsForTests = 0;
          teleport(playerId, eye());
        }, () -> {
          // Passes only when the screen has reloaded with the noise art in its layout, at least
          // one new art packet has arrived, it has been painted, and the step has run for at least
          // 10 ticks.
          E2eRepairerSteps.look(LOOK);
          BlockEntity loaded = Minecraft.getInstance().level.getBlockEntity(anchor());
          return loaded instanceof TvBlockEntity big
              && big.layout().image(noise.id()) != null
              && TvArtCache.receivedForTests > receivedBefore
              && TvCanvases.paintsForTests >= 1 && DevEndToEnd.stepTicks >= 10;
        },
        () -> "pacotes " + (TvArtCache.receivedForTests - receivedBefore)
            + ", redesenhos " + TvCanvases.paintsForTests));
    steps.add(E2eTvSteps.view("tela-mosaico-recarregado", playerId,
        E2eTvImageSteps::eye, E2eTvImageSteps::target));
  }

  /**
   * Moves the player on the server so that its eye lands on the given point, facing LOOK.
   */
  private static void teleport(java.util.UUID playerId, Vec3 eye) throws Exception {
    // Subtracts the standing eye height of 1.62 to get the feet position that teleportTo expects.
    Vec3 feet = eye.subtract(0, 1.62, 0);
    E2eWorld.onServer(server -> {
      net.minecraft.server.level.ServerPlayer player =
          server.getPlayerList().getPlayer(playerId);
      // Flying is turned on and synced with onUpdateAbilities before the move, because the target
      // points are in open air.
      player.getAbilities().flying = true;
      player.onUpdateAbilities();
      player.teleportTo(server.overworld(), feet.x, feet.y, feet.z,
          LOOK[0], LOOK[1]);
      return null;
    });
  }

  /**
   * Reads the client copy of the block entity; conditions compare against it to confirm that
   * server changes have reached the client.
   */
  private static TvBlockEntity entity(BlockPos pos) {
    return (TvBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
  }

  /**
   * Builds a step that sets a layout on the server and waits until the client's layout equals it.
   */
  private static DevEndToEnd.Step set(Supplier<BlockPos> tv, String name,
      Supplier<TvLayout> layout) {
    // The layout is made lazily on the server, and the array keeps it for the condition to compare
    // against.
    TvLayout[] applied = new TvLayout[1];
    return new DevEndToEnd.Step(name, 20000L,
        () -> E2eWorld.onServer(server -> {
          applied[0] = layout.get();
          ((TvBlockEntity) server.overworld().getBlockEntity(tv.get()))
              .setLayout(applied[0]);
          return null;
        }),
        () -> entity(tv.get()).layout().equals(applied[0]),
        () -> "layout no cliente");
  }

  /**
   * Sets base first, because anchor() and the wall both depend on it, then places a stone wall and
   * puts a north-facing screen one block in front of it.
   */
  private static DevEndToEnd.Step big(java.util.UUID playerId,
      Supplier<BlockPos> origin, TvPixelArt noise) {
    return new DevEndToEnd.Step(
        "Imagem: Tela 32 × 32 com o mosaico do ruído 128 × 128", 20000L,
        () -> E2eWorld.onServer(server -> {
          ServerLevel level = server.overworld();
          base = origin.get().offset(0, LIFT, SOUTH);
          wall(level, Blocks.STONE.defaultBlockState());
          level.setBlockAndUpdate(anchor(),
              ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                  .setValue(TvBlock.FACING, Direction.NORTH));
          TvBlockEntity big = (TvBlockEntity) level.getBlockEntity(anchor());
          big.setOwner(playerId);
          // Grows the screen to 32 × 32 around the anchor; the condition checks for width 32 and
          // the single noise image on the client.
          big.setArea(TvArea.grown(SIZE, SIZE, TvArea.Grow.CENTER));
          big.setLayout(noiseLayout(noise, 0));
          return null;
        }),
        () -> {
          BlockEntity loaded = Minecraft.getInstance().level.getBlockEntity(anchor());
          return loaded instanceof TvBlockEntity big
              && big.area().width() == 32 && big.layout().images().size() == 1;
        }, () -> "Tela grande no cliente");
  }

  /**
   * Each repaint resets the paint counters, then sets a layout whose label reads "mosaico n", so a
   * changed layout is sure to arrive.
   */
  private static DevEndToEnd.Step repaint(int n, TvPixelArt noise) {
    return new DevEndToEnd.Step(
        "Imagem: redesenho " + n + " do mosaico", 20000L, () -> {
          TvCanvases.paintsForTests = 0;
          TvCanvases.paintNanosForTests = 0;
          TvCanvases.maxPaintNanosForTests = 0;
          E2eWorld.onServer(server -> {
            ((TvBlockEntity) server.overworld().getBlockEntity(anchor()))
                .setLayout(noiseLayout(noise, n));
            return null;
          });
        },
        () -> {
          E2eRepairerSteps.look(LOOK);
          // The timing is recorded only once the new layout is on the client and painted; for
          // example, maxPaintNanosForTests of 4500000 appends "4.500 ms", with ", " before it if
          // MEASURED is not empty.
          if (entity(anchor()).layout().equals(noiseLayout(noise, n))
              && TvCanvases.paintsForTests >= 1 && DevEndToEnd.stepTicks >= 10) {
            MEASURED.append(String.format(Locale.ROOT, "%s%.3f ms",
                MEASURED.length() == 0 ? "" : ", ", TvCanvases.maxPaintNanosForTests / 1e6));
            return true;
          }
          return false;
        },
        () -> TvCanvases.paintsForTests + " redesenho(s), maior "
            + String.format(Locale.ROOT, "%.3f ms", TvCanvases.maxPaintNanosForTests / 1e6));
  }

  /**
   * The label spans SIZE * 8 = 256 units wide and 32 high at (16, 16); the noise tiles the
   * background at scale 1 and opacity 100.
   */
  private static TvLayout noiseLayout(TvPixelArt noise, int n) {
    TvPiece label = new TvPiece(TvPieceType.TEXT, 16, 16, SIZE * 8, 32, 0, "",
        Optional.empty(), TvFormat.DEFAULT,
        TvStyle.DEFAULT.withText("mosaico " + n).withSize(32)
            .withColor(TvColor.theme(3)));
    return TvLayout.of(List.of(label), TvTheme.GRAPHITE,
        TvBackground.tiled(noise.id(), 1, 100), false, List.of(noise));
  }

  /**
   * Fills x from -16 to 15 and y from 0 to 31 at base's z, a 32 × 32 wall behind the screen; only
   * UPDATE_CLIENTS is used as the update flag.
   */
  private static void wall(ServerLevel level, BlockState state) {
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int x = -16; x < 16; x++)
      for (int y = 0; y < SIZE; y++)
        level.setBlock(pos.set(base.getX() + x, base.getY() + y, base.getZ()), state, Block.UPDATE_CLIENTS);
  }

  /**
   * base + (0, 15, -1): the middle column, row 15 of the wall's 0 to 31, one block north of the
   * wall.
   */
  private static BlockPos anchor() { return base.offset(0, SIZE / 2 - 1, -1); }
  private static Vec3 target() {
    // y of base + 16 is the wall's vertical middle.
    return new Vec3(base.getX(), base.getY() + SIZE / 2.0,
        base.getZ() - 1 + FRONT);
  }
  /**
   * The camera sits CAMERA_DISTANCE = 30 blocks north of the target and looks toward +z.
   */
  private static Vec3 eye() { return target().add(0, 0, -CAMERA_DISTANCE); }

  /**
   * Every image piece gets a 1-unit border in theme colour 4, and its part style names the art by
   * id with the given scale and vertical alignment.
   */
  private static TvPiece image(TvPixelArt art, int x, int y, int w, int h, int scale,
      TvAlign align, TvPartStyle.VAlign valign, int opacity) {
    TvStyle style = TvStyle.DEFAULT.withAlign(align).withOpacity(opacity)
        .withBorder(TvColor.theme(4), 1)
        .withPart(TvPartStyle.DEFAULT.withImage(Optional.of(art.id()), scale, valign));
    return new TvPiece(TvPieceType.IMAGE, x, y, w, h, 0, "", Optional.empty(),
        TvFormat.DEFAULT, style);
  }

  /**
   * The card covers (34, 8) to (94, 56), so the 52 × 40 logo at (38, 12) sits inset by 4 on each
   * side.
   */
  private static TvPiece card() {
    return new TvPiece(TvPieceType.SHAPE, 34, 8, 60, 48, 0, "", Optional.empty(),
        TvFormat.DEFAULT,
        TvStyle.DEFAULT.withBackground(TvColor.theme(2)).withRadius(4));
  }

  /**
   * Each '.' becomes palette index 0, and each digit becomes its palette index.
   */
  private static TvPixelArt logo() {
    String[] rows = {
        "................",
        "..1111....1111..",
        ".122221..122221.",
        "1223322112222221",
        "1233332222222221",
        "1233322222222221",
        "1232222222222221",
        "1222222222222221",
        ".12222222222221.",
        "..122222222221..",
        "...1222222221...",
        "....12222221....",
        ".....122221.....",
        "......1221......",
        ".......11.......",
        "................" };
    // Only indices 1 to 3 get colours; the other entries stay 0.
    int[] palette = new int[16];
    palette[1] = 0xFF2A0A12; palette[2] = 0xFFE0304A; palette[3] = 0xFFFFC0C8;
    // nameUUIDFromBytes gives the same UUID for the same bytes, so the art id is the same on every
    // run.
    return fromRows(java.util.UUID.nameUUIDFromBytes("e2e-logo".getBytes()), "Coração", rows, palette);
  }

  private static TvPixelArt tile() {
    // An 8 × 8 tile; each half is made of two 4-pixel blocks of colours 1 and 2 with a colour-3
    // dot.
    String[] rows = {"11112222", "11112222", "11312222", "11112222",
        "22221111", "22221111", "22221131", "22221111"};
    int[] palette = new int[16];
    palette[1] = 0xFF16304F; palette[2] = 0xFF1F4470; palette[3] = 0xFF8FD3FF;
    return fromRows(java.util.UUID.nameUUIDFromBytes("e2e-tile".getBytes()), "Ladrilho", rows, palette);
  }

  private static TvPixelArt noise() {
    int[] palette = new int[16];
    // Each colour channel is a multiple of i masked to 0 to 255; for example, i = 1 gives
    // 0xFF255B35.
    for (int i = 1; i < 16; i++)
      palette[i] = 0xFF000000 | (i * 37 & 0xFF) << 16 | (i * 91 & 0xFF) << 8 | i * 53 & 0xFF;
    byte[] pixels = new byte[128 * 128];
    // The fixed seed gives the same pixels on every run, and 1 + nextInt(15) yields indices 1 to
    // 15, never 0.
    Random random = new Random(128L);
    for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (1 + random.nextInt(15));
    return new TvPixelArt(java.util.UUID.nameUUIDFromBytes("e2e-noise".getBytes()), "Ruído",
        128, 128, palette, pixels);
  }

  /**
   * Width comes from the first row, so a shorter later row throws from charAt; pixels are stored
   * row-major at y * w + x.
   */
  private static TvPixelArt fromRows(java.util.UUID id, String name, String[] rows, int[] palette) {
    int w = rows[0].length();
    byte[] pixels = new byte[w * rows.length];
    for (int y = 0; y < rows.length; y++)
      for (int x = 0; x < w; x++) {
        char c = rows[y].charAt(x);
        // For example, row 1 of the logo, "..1111....1111..", gives index 1 at x = 2 and index 0
        // at x = 0.
        pixels[y * w + x] = (byte) (Character.isDigit(c) ? c - '0' : 0);
      }
    return new TvPixelArt(id, name, w, rows.length, palette, pixels);
  }
}
