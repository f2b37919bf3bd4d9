package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBatch;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBlueprint;
import io.github.sylelor.wirelessautomate.resonator.ResonatorGeneration;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared setup for the resonator game tests: a layout builder for the 5×5×5
 * shell, access to the controller, and helpers for players, crystals and commands.
 */
final class ResonatorTestSupport {

    static final BlockPos ORIGIN = new BlockPos(1, 1, 1);
    static final BlockPos CORE = ORIGIN.offset(2, 0, 4);
    static final BlockPos ENERGY_PORT = ORIGIN.offset(4, 0, 2);
    static final BlockPos CRYSTAL_PORT = ORIGIN.offset(0, 0, 2);
    static final BlockPos TUNER = ORIGIN.offset(2, 0, 0);

    /**
     * The layouts the builder can place: the full build with the Tuner, or the
     * same build with casing in the Tuner's cell.
     */
    enum Layout {
        ARMILAR,
        SEM_SINTONIZADOR
    }

    private ResonatorTestSupport() {}

    static BlockPos build(GameTestHelper helper, BlockPos origin, Layout layout, RouterTier tier) {
        return build(helper, origin, ResonatorLayout.Face.SOUTH, layout, tier);
    }

    /** Builds the cube in the given orientation. */
    static BlockPos build(GameTestHelper helper, BlockPos origin, ResonatorLayout.Face front, Layout layout, RouterTier tier) {
        return build(helper, origin, front, layout, tier, pos -> false);
    }

    /** Builds the cube, leaving {@code skip}'s cells to the placing test. */
    static BlockPos build(GameTestHelper helper, BlockPos origin, ResonatorLayout.Face front, Layout layout, RouterTier tier, Predicate<BlockPos> skip) {
        BlockPos corePos = coreOf(origin, front);
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    // The skip predicate is tested on absolute positions, so a test can leave
                    // specific world cells empty and place them itself later.
                    if (!skip.test(at(corePos, front, x, y, z))) {
                        place(helper, corePos, front, layout, tier, x, y, z);
                    }
                }
            }
        }
        return corePos;
    }

    /** Where the core lands when the 5×5×5 shell occupies {@code origin}. */
    static BlockPos coreOf(BlockPos origin, ResonatorLayout.Face front) {
        int[] min = ResonatorBlueprint.origin(0, 0, 0, front);
        // Subtracting the blueprint's minimum corner puts that corner on origin. A minimum of (-2,
        // _, -4) puts the core at origin + (2, 0, 4), which is CORE. Y is not shifted, so the core
        // sits on origin's layer.
        return new BlockPos(origin.getX() - min[0], origin.getY(), origin.getZ() - min[2]);
    }

    /** The absolute position of a builder coordinate of the shell at {@code corePos}. */
    static BlockPos at(BlockPos corePos, ResonatorLayout.Face front, int lx, int ly, int lz) {
        int[] w = ResonatorLayout.world(front, corePos.getX(), corePos.getY(), corePos.getZ(), lx, ly, lz);
        return new BlockPos(w[0], w[1], w[2]);
    }

    private static void place(GameTestHelper helper, BlockPos corePos, ResonatorLayout.Face front, Layout layout, RouterTier tier, int lx, int ly, int lz) {
        BlockPos pos = at(corePos, front, lx, ly, lz);
        switch (ResonatorLayout.expected(lx, ly, lz)) {
            case CASING -> helper.setBlock(pos, ModBlocks.RESONATOR_CASING.get());
            case COLUMN -> helper.setBlock(pos, ModBlocks.RESONATOR_COLUMN.get());
            case CRADLE -> helper.setBlock(pos, ModBlocks.RESONATOR_CRADLE.get());
            // The core takes the tier and faces the shell's local south, turned by the front face.
            case CORE -> helper.setBlock(pos, ModBlocks.RESONANCE_CORE.get().defaultBlockState()
                    .setValue(RouterBlock.TIER, tier)
                    .setValue(ResonatorPartBlock.FACING, direction(front, ResonatorLayout.Face.SOUTH)));
            case ENERGY_PORT -> part(helper, pos, ModBlocks.RESONATOR_ENERGY_PORT.get(), direction(front, ResonatorLayout.Face.EAST));
            case CRYSTAL_PORT -> part(helper, pos, ModBlocks.RESONATOR_CRYSTAL_PORT.get(), direction(front, ResonatorLayout.Face.WEST));
            case TUNER -> {
                if (layout == Layout.ARMILAR) {
                    part(helper, pos, ModBlocks.RESONATOR_TUNER.get(), direction(front, ResonatorLayout.Face.NORTH));
                } else {
                    helper.setBlock(pos, ModBlocks.RESONATOR_CASING.get());
                }
            }
            // Any other cell kind places nothing.
            default -> { }
        }
    }

    /** Converts a builder face into the shipped {@link Direction}. */
    static Direction direction(ResonatorLayout.Face front, ResonatorLayout.Face local) {
        // Relies on Face declaring its constants in the same order as Direction (DOWN, UP, NORTH,
        // SOUTH, WEST, EAST), since it maps by ordinal; reordering either enum turns every part
        // the wrong way.
        return Direction.values()[ResonatorLayout.toWorld(front, local).ordinal()];
    }

    private static void part(GameTestHelper helper, BlockPos pos, Block block, Direction facing) {
        BlockState state = block.defaultBlockState().setValue(ResonatorPartBlock.FACING, facing);
        helper.setBlock(pos, state);
    }

    static ResonanceCoreBlockEntity core(GameTestHelper helper, BlockPos corePos) {
        // Null when no core entity stands at corePos; assertFormed counts that as a failure, not
        // as "not formed".
        return helper.getBlockEntity(corePos) instanceof ResonanceCoreBlockEntity core ? core : null;
    }

    /** Builds a full formed controller of {@code tier} and hands it to {@code body}. */
    static void formed(GameTestHelper helper, RouterTier tier, Consumer<ResonanceCoreBlockEntity> body) {
        formed(helper, Layout.ARMILAR, tier, body);
    }

    /**
     * Builds the controller, waits until it reports formed, then runs
     * {@code body} with it and succeeds.
     */
    static void formed(GameTestHelper helper, Layout layout, RouterTier tier, Consumer<ResonanceCoreBlockEntity> body) {
        BlockPos corePos = build(helper, ORIGIN, layout, tier);
        // The wait is retried every tick until the core reports formed or the test times out; body
        // receives the core only after that.
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, corePos, true))
                .thenExecute(() -> body.accept(core(helper, corePos)))
                .thenSucceed();
    }

    /**
     * Generates energy for exactly {@code ticks}: a batch every 20 ticks, then
     * one batch for the remainder, without advancing the server's ticks.
     */
    static void run(ServerLevel level, ResonanceCoreBlockEntity core, int ticks) {
        // Counting from 1 puts each full batch right after the 20th, 40th, … generation tick. With
        // 45 ticks there are 45 generation ticks, batches of 20 after ticks 20 and 40, then a
        // batch of 5. Zero ticks does nothing; ticks must not be negative.
        for (int done = 1; done <= ticks; done++) {
            ResonatorGeneration.tickAndNotify(core);
            if (done % 20 == 0) {
                ResonatorBatch.run(level, core, 20);
            }
        }
        // Only a partial last interval needs its own batch; a multiple of 20 was already covered
        // inside the loop.
        if (ticks % 20 != 0) {
            ResonatorBatch.run(level, core, ticks % 20);
        }
    }

    /** Asserts the formed state of the controller at {@code corePos}. */
    static void assertFormed(GameTestHelper helper, BlockPos corePos, boolean formed) {
        ResonanceCoreBlockEntity core = core(helper, corePos);
        helper.assertTrue(core != null && core.formed() == formed,
                formed ? "não montou" : "não desmontou");
    }

    /** A survival player of the test level. */
    static ServerPlayer survivor(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /** Gives the player a heart of {@code tier} in the first free slot after the hotbar. */
    static <P extends Player> P withHeart(P player, RouterTier tier) {
        Inventory inventory = player.getInventory();
        // Slots 0 to 8 are the hotbar and are skipped. Exactly one heart is placed. A full main
        // inventory throws instead of dropping the item.
        for (int slot = 9; slot < inventory.items.size(); slot++) {
            if (inventory.items.get(slot).isEmpty()) {
                inventory.items.set(slot, new ItemStack(ModItems.RESONATOR_HEARTS.get(tier).get()));
                return player;
            }
        }
        throw new IllegalStateException("inventário cheio");
    }

    /** A hit on the center of {@code absolute}, as the player looks at the block. */
    static BlockHitResult hit(BlockPos absolute) {
        // The hit always reports the east face and not-inside, whatever side the player stands on.
        return new BlockHitResult(Vec3.atCenterOf(absolute), Direction.EAST, absolute, false);
    }

    /** A cut or uncut crystal with the given charge. */
    static ItemStack crystal(boolean cut, int charge) {
        ItemStack stack = new ItemStack(cut ? ModItems.CUT_SIGNAL_CRYSTAL.get() : ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(stack, charge);
        return stack;
    }

    /** Runs {@code command} at op level and returns the chat lines it produced. */
    static List<Component> commandLines(GameTestHelper helper, String command) {
        List<Component> lines = new ArrayList<>();
        CommandSource sink = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { lines.add(message); }
            // Accepting both success and failure collects error feedback too, not only success
            // lines.
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            // Keeps the command's feedback out of the admin broadcast, so only the sink receives
            // it.
            @Override public boolean shouldInformAdmins() { return false; }
        };
        CommandSourceStack source = helper.getLevel().getServer().createCommandSourceStack()
                .withSource(sink)
                .withPermission(2)
                .withLevel(helper.getLevel());
        // Lines are read right after this returns, so only output sent during execution is
        // captured.
        helper.getLevel().getServer().getCommands().performPrefixedCommand(source, command);
        return lines;
    }

    /** The translatable line with the given key, or {@code null}. */
    static TranslatableContents line(List<Component> lines, String key) {
        for (Component component : lines) {
            // Returns the first match only; literal and other non-translatable lines are ignored.
            if (component.getContents() instanceof TranslatableContents contents && contents.getKey().equals(key)) {
                return contents;
            }
        }
        return null;
    }

    /** Asserts the controller takes the whole crystal stack. */
    static void assertInserted(GameTestHelper helper, ResonanceCoreBlockEntity core, ItemStack stack) {
        // insertCrystal returns what it refused, so an empty remainder means the whole stack went
        // in.
        helper.assertTrue(core.insertCrystal(stack).isEmpty(), "o cristal não entrou");
    }
}
