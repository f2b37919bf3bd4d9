/*
 * Game test that checks ProfileSides against a direct calculation for every router facing, spin,
 * machine front and side. For each facing, spin and front it builds a frame with
 * ProfileSource.frameOf and asserts the frame is valid. For each relative side it then compares
 * ProfileSides.toRemote on that frame with RemoteSide.fromAbsolute on the side's absolute
 * direction, and at the end it checks the case count.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.preset.ProfileSides;
import io.github.sylelor.wirelessautomate.preset.ProfileSource;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Confere o {@link ProfileSides} contra o {@link RemoteSide#fromAbsolute} em
 * todos os 720 casos de orientação (facing, giro, frente da máquina e lado).
 * Frente -1 significa máquina sem frente, tratada como Norte.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ProfileSidesGameTests {

  /**
   * The -1 entry sits next to the four horizontal directions, so five fronts are tried for each
   * facing and spin.
   */
  private static final int[] FRONTS = {-1, Direction.NORTH.ordinal(), Direction.SOUTH.ordinal(),
      Direction.WEST.ordinal(), Direction.EAST.ordinal()};

  private ProfileSidesGameTests() {}

  @GameTest(template = "empty", timeoutTicks = 20)
  public static void everyRouterOrientationMapsToTheSourceMachineSides(final GameTestHelper helper) {
    int cases = 0;
    for (final Direction facing : Direction.values()) {
      for (int spin = 0; spin < 4; spin++) {
        for (final int front : FRONTS) {
          final int frame = ProfileSource.frameOf(facing, spin, front);
          helper.assertTrue(ProfileSides.valid(frame),
              "sem quadro: facing " + facing + ", giro " + spin + ", frente " + front);
          // The frame was built from the raw -1, so swapping in North here checks that frameOf
          // treats -1 the same way.
          final int machineFront = front < 0 ? Direction.NORTH.ordinal() : front;
          for (final RelativeSide side : RelativeSide.values()) {
            final RemoteSide expected = RemoteSide.fromAbsolute(machineFront,
                side.toAbsolute(facing, spin).ordinal());
            final RemoteSide actual = RemoteSide.values()[ProfileSides.toRemote(side.ordinal(), frame)];
            helper.assertTrue(expected == actual, "facing " + facing + ", giro " + spin + ", frente " + front
                + ", lado " + side + ": esperado " + expected + ", veio " + actual);
            cases++;
          }
        }
      }
    }
    // 6 facings × 4 spins × 5 fronts × 6 sides = 720.
    helper.assertTrue(cases == 6 * 4 * 5 * 6, "casos: " + cases);
    helper.succeed();
  }
}
