/*
 * Game tests for how a Pattern Dock lets go of linked machines that vanish, get replaced or are
 * clicked with a Linker where nothing stands, and for when it keeps them. Each test builds a dock
 * at DOCK in an empty template and places furnaces beside it. It links them either straight
 * through link or through a player whose Linker targets the dock's north side. It then changes the
 * world and waits, via thenWaitUntil, for the dock's queries to reflect the change. Every sequence
 * idles one tick before linking.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockChoice;
import io.github.sylelor.wirelessautomate.dock.DockLinks;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.DockTuner;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * As pontas soltas dos vínculos da Doca: a máquina vinculada e apagada, a trocada por outro bloco,
 * o lado que já levou o primeiro e o Linker que mira onde não há nada. Vale o mesmo com a Doca
 * descarregada: o vínculo não some enquanto ela está descarregada - e quando ela volta e a máquina
 * não, ela sai. Uma máquina num chunk descarregado continua vinculada.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockGoneGameTests {
    /**
     * Prefix of the Linker's dock message keys; linkerOnEmptyPositionUnlinks appends "unlinked" to
     * match the action-bar text.
     */
    private static final String KEY = "item.wirelessautomate.linker.dock.";
    /**
     * All positions are relative to the test structure; the furnaces sit two blocks east of the
     * dock, one row apart along z.
     */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    private static final BlockPos FURNACE_A = new BlockPos(3, 1, 1);
    private static final BlockPos FURNACE_B = new BlockPos(3, 1, 2);
    private static final BlockPos BLAST = new BlockPos(3, 1, 3);
    /**
     * Ordinal of NORTH, used both as the dock side index and as the facing passed to link.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * Registry id the direct links record as the side's block; link passes it for every position,
     * so a side created that way always remembers a plain furnace.
     */
    private static final ResourceLocation FURNACE = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

    private DockGoneGameTests() {}

    /**
     * Sets the dock with the requested tier and casts its block entity; the cast throws
     * ClassCastException if the block entity at DOCK is not a PatternDockBlockEntity.
     */
    private static PatternDockBlockEntity dock(GameTestHelper helper, RouterTier tier) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, tier));
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /**
     * Places the block facing north; setValue throws IllegalArgumentException for a block without
     * AbstractFurnaceBlock.FACING, so stone is placed with setBlock instead.
     */
    private static void place(GameTestHelper helper, BlockPos relative, Block block) {
        helper.setBlock(relative, block.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
    }

    /**
     * The dock works on absolute positions, so the relative one is converted first; a refused link
     * fails the test and names the position.
     */
    private static void link(GameTestHelper helper, PatternDockBlockEntity dock, BlockPos relative) {
        helper.assertTrue(dock.link(NORTH, helper.absolutePos(relative), FURNACE, Direction.NORTH.ordinal()),
                "não vinculou " + relative.toShortString());
    }

    /**
     * Builds a survival player standing at (1.5, 3, 1.5) in test coordinates, two blocks above the
     * dock's centre, holding a Linker.
     */
    private static TestPlayers.MenuPlayer player(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 3, 1.5)));
        ItemStack linker = new ItemStack(ModItems.LINKER.get());
        // The Linker stores the dock by dimension plus absolute position and the north side, so
        // every toggle from this player targets that side.
        LinkerItem.setDock(linker, new DockChoice(
                GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(DOCK)), NORTH));
        player.setItemInHand(InteractionHand.MAIN_HAND, linker);
        return player;
    }

    private static DockLinks.Result toggle(GameTestHelper helper, TestPlayers.MenuPlayer player,
            BlockPos relative) {
        // Goes through DockLinks.toggle as a player click would, using whatever Linker is in the
        // main hand.
        return DockLinks.toggle(player, player.getMainHandItem(), helper.absolutePos(relative));
    }

    /**
     * Two furnaces are linked and A is then removed. Once A leaves, the active count drops from 2
     * to 1 and only B stays linked. The position must also be gone from both RemoteIndex and
     * DockTuner's index. The side must keep its furnace block because B still uses it.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void brokenMachineUnlinks(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        place(helper, FURNACE_A, Blocks.FURNACE);
        place(helper, FURNACE_B, Blocks.FURNACE);
        BlockPos broken = helper.absolutePos(FURNACE_A);
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    link(helper, dock, FURNACE_A);
                    link(helper, dock, FURNACE_B);
                    helper.assertValueEqual(dock.activeCount(), 2, "as ativas antes");
                })
                .thenIdle(2)
                .thenExecute(() -> helper.setBlock(FURNACE_A, Blocks.AIR))
                .thenWaitUntil(() -> helper.assertTrue(dock.machineAt(broken) == null,
                        "a quebrada ficou vinculada"))
                .thenExecute(() -> {
                    helper.assertValueEqual(dock.activeCount(), 1, "a vaga não voltou");
                    helper.assertValueEqual(dock.machineCount(), 1, "as vinculadas");
                    helper.assertFalse(RemoteIndex.get().isIndexed(dock, broken),
                            "ficou no índice das remotas");
                    helper.assertFalse(DockTuner.linked(helper.getLevel(), broken),
                            "ficou no índice das Docas");
                    DockSide side = dock.side(NORTH);
                    helper.assertTrue(side != null && FURNACE.equals(side.block()), "o lado perdeu o bloco");
                    helper.assertTrue(dock.machineAt(helper.absolutePos(FURNACE_B)) != null, "a outra saiu");
                })
                .thenSucceed();
    }

    /**
     * A becomes a blast furnace and B becomes stone, so neither still matches the recorded furnace
     * and both must unlink.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void replacedMachineUnlinks(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        place(helper, FURNACE_A, Blocks.FURNACE);
        place(helper, FURNACE_B, Blocks.FURNACE);
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    link(helper, dock, FURNACE_A);
                    link(helper, dock, FURNACE_B);
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    place(helper, FURNACE_A, Blocks.BLAST_FURNACE);
                    helper.setBlock(FURNACE_B, Blocks.STONE);
                })
                .thenWaitUntil(() -> helper.assertValueEqual(dock.machineCount(), 0, "as trocadas ficaram"))
                .thenExecute(() -> {
                    helper.assertTrue(dock.side(NORTH) == null, "o lado sem máquinas ficou");
                    helper.assertValueEqual(dock.activeCount(), 0, "as vagas");
                })
                .thenSucceed();
    }

    /**
     * The first toggle links the furnace and fixes the side to that block, so the blast furnace is
     * refused with OTHER_BLOCK. After the furnace breaks and the side empties, the same click must
     * link the blast furnace and record its id.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void emptiedSideAcceptsOtherBlock(GameTestHelper helper) {
        dock(helper, RouterTier.BASIC);
        place(helper, FURNACE_A, Blocks.FURNACE);
        place(helper, BLAST, Blocks.BLAST_FURNACE);
        TestPlayers.MenuPlayer player = player(helper);
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    helper.assertValueEqual(toggle(helper, player, FURNACE_A).status(),
                            DockLinks.Status.LINKED, "a fornalha");
                    DockLinks.Result refused = toggle(helper, player, BLAST);
                    helper.assertValueEqual(refused.refusal(), DockLinks.Refusal.OTHER_BLOCK,
                            "o alto-forno antes");
                })
                .thenIdle(2)
                .thenExecute(() -> helper.setBlock(FURNACE_A, Blocks.AIR))
                .thenWaitUntil(() -> helper.assertTrue(
                        ((PatternDockBlockEntity) helper.getBlockEntity(DOCK)).side(NORTH) == null,
                        "o lado guardou o bloco"))
                .thenExecute(() -> {
                    helper.assertValueEqual(toggle(helper, player, BLAST).status(),
                            DockLinks.Status.LINKED, "o alto-forno depois");
                    DockSide side = ((PatternDockBlockEntity) helper.getBlockEntity(DOCK)).side(NORTH);
                    helper.assertTrue(side != null && BuiltInRegistries.BLOCK.getKey(Blocks.BLAST_FURNACE)
                            .equals(side.block()), "o lado não ficou com o alto-forno");
                })
                .thenSucceed();
    }

    /**
     * Same break as in the previous test, but the side holds a pending entry first. The machine
     * unlinks, yet the side survives with its furnace block and its pending items, so the blast
     * furnace is still refused.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pendingKeepsBlockAfterBreak(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        place(helper, FURNACE_A, Blocks.FURNACE);
        place(helper, BLAST, Blocks.BLAST_FURNACE);
        BlockPos broken = helper.absolutePos(FURNACE_A);
        TestPlayers.MenuPlayer player = player(helper);
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    link(helper, dock, FURNACE_A);
                    // side(NORTH) is non-null here only because the link above created it. The
                    // pending entry is three iron ore, an empty second list and the position about
                    // to break.
                    dock.side(NORTH).setPending(List.of(new ItemStack(Items.IRON_ORE, 3)), List.of(), broken);
                })
                .thenIdle(2)
                .thenExecute(() -> helper.setBlock(FURNACE_A, Blocks.AIR))
                .thenWaitUntil(() -> helper.assertTrue(dock.machineAt(broken) == null,
                        "a quebrada ficou vinculada"))
                .thenExecute(() -> {
                    DockSide side = dock.side(NORTH);
                    helper.assertTrue(side != null && FURNACE.equals(side.block()), "o lado soltou o bloco");
                    helper.assertTrue(side.hasPending(), "o pendente saiu");
                    helper.assertValueEqual(toggle(helper, player, BLAST).refusal(),
                            DockLinks.Refusal.OTHER_BLOCK, "o alto-forno com pendente");
                })
                .thenSucceed();
    }

    /**
     * The block is replaced with air and clicked in the same tick, before the dock's own check can
     * run. This shows that a Linker aimed at an empty, still-linked position unlinks it instead of
     * failing.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void linkerOnEmptyPositionUnlinks(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        place(helper, FURNACE_A, Blocks.FURNACE);
        TestPlayers.MenuPlayer player = player(helper);
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> link(helper, dock, FURNACE_A))
                .thenIdle(2)
                .thenExecute(() -> {
                    helper.setBlock(FURNACE_A, Blocks.AIR);
                    helper.assertValueEqual(toggle(helper, player, FURNACE_A).status(),
                            DockLinks.Status.UNLINKED, "o clique no lugar vazio");
                    // The action-bar text must use the "unlinked" key with the block name as its
                    // first argument.
                    Component message = player.actionBar;
                    helper.assertTrue(message != null
                                    && message.getContents() instanceof TranslatableContents translated
                                    && translated.getKey().equals(KEY + "unlinked"),
                            "a mensagem: " + message);
                    // That name must be the furnace's translation, even though the position now
                    // holds air.
                    Object name = ((TranslatableContents) message.getContents()).getArgs()[0];
                    helper.assertTrue(name instanceof Component part
                                    && part.getContents() instanceof TranslatableContents translatedPart
                                    && translatedPart.getKey().equals(Blocks.FURNACE.getDescriptionId()),
                            "o nome na mensagem: " + name);
                    // The click removed the link outright, leaving no linked machine.
                    helper.assertValueEqual(dock.machineCount(), 0, "as vinculadas");
                })
                .thenSucceed();
    }

    /**
     * Runs in its own batch and drives the dock's lifecycle by hand. onChunkUnloaded comes before
     * the furnace is removed. The link must then survive three idle ticks while the dock counts as
     * unloaded, and only onLoad lets the dock drop the missing machine.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_dock_load")
    public static void goneMachineLeavesOnDockLoad(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        place(helper, FURNACE_A, Blocks.FURNACE);
        BlockPos broken = helper.absolutePos(FURNACE_A);
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> link(helper, dock, FURNACE_A))
                .thenIdle(2)
                .thenExecute(() -> {
                    dock.onChunkUnloaded();
                    helper.setBlock(FURNACE_A, Blocks.AIR);
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    helper.assertTrue(dock.machineAt(broken) != null, "saiu com a Doca descarregada");
                    dock.onLoad();
                })
                .thenWaitUntil(() -> helper.assertTrue(dock.machineAt(broken) == null, "ficou depois da carga"))
                .thenSucceed();
    }

    /**
     * Checks that a machine inside an unloaded chunk stays linked, both while unloaded and after
     * it loads again. It also checks that the dock's checks never force that chunk to load. The
     * longer timeout leaves room for the chunk to unload.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void unloadedChunkKeepsMachine(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.ULTIMATE);
        BlockPos dockPos = helper.absolutePos(DOCK);
        // One-element array so the lambdas of later steps can set and read the chosen position.
        BlockPos[] far = new BlockPos[1];
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    // Candidate positions lie exactly reach blocks from the dock, the ULTIMATE
                    // dock radius from Config. The loop stops at the first unloaded one.
                    int reach = Config.dockRadius(RouterTier.ULTIMATE);
                    for (int i = 0; i < 8 && far[0] == null; i++) {
                        // Indices map to offsets: 0 gives (-r, 0), 1 (r, 0), 2 (0, -r), 3 (0, r),
                        // 4 (-r, -r), 5 (-r, r), 6 (r, -r) and 7 (r, r). So with r = 64, i = 5
                        // gives dx = -64 and dz = 64.
                        int dx = (i == 0 || i == 4 || i == 5) ? -reach : (i == 1 || i == 6 || i == 7) ? reach : 0;
                        int dz = (i == 2 || i == 4 || i == 6) ? -reach : (i == 3 || i == 5 || i == 7) ? reach : 0;
                        BlockPos candidate = dockPos.offset(dx, 0, dz);
                        if (!helper.getLevel().isLoaded(candidate)) {
                            far[0] = candidate;
                        }
                    }
                    helper.assertTrue(far[0] != null, "os oito chunks a " + reach + " blocos estão carregados");
                    ChunkPos chunk = new ChunkPos(far[0]);
                    // The chunk is forced only long enough to place the furnace and link it.
                    // Without forcing, the block could not be set in an unloaded chunk.
                    helper.getLevel().setChunkForced(chunk.x, chunk.z, true);
                    helper.getLevel().setBlockAndUpdate(far[0], Blocks.FURNACE.defaultBlockState());
                    // Linked at an absolute position, since far already holds world coordinates.
                    helper.assertTrue(dock.link(NORTH, far[0], FURNACE, Direction.NORTH.ordinal()),
                            "não vinculou");
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    ChunkPos chunk = new ChunkPos(far[0]);
                    // Releasing the force lets the server unload the chunk; the next step waits
                    // until isLoaded reports it gone.
                    helper.getLevel().setChunkForced(chunk.x, chunk.z, false);
                })
                .thenWaitUntil(() -> helper.assertFalse(helper.getLevel().isLoaded(far[0]),
                        "o chunk não descarregou"))
                .thenIdle(5)
                .thenExecute(() -> {
                    // After five more ticks the link must still exist, and the chunk must still be
                    // unloaded, so nothing in the dock loaded it to check the machine.
                    helper.assertTrue(dock.machineAt(far[0]) != null, "a descarga desvinculou a máquina");
                    helper.assertFalse(helper.getLevel().isLoaded(far[0]),
                            "a conferência carregou o chunk");
                    ChunkPos chunk = new ChunkPos(far[0]);
                    // Forcing the chunk again loads it with the furnace still in place, and the
                    // link must survive that load too.
                    helper.getLevel().setChunkForced(chunk.x, chunk.z, true);
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    helper.assertTrue(dock.machineAt(far[0]) != null, "a carga desvinculou a máquina");
                    // Cleanup: removes the far furnace and releases the force so the chunk does
                    // not stay loaded after the test.
                    helper.getLevel().setBlockAndUpdate(far[0], Blocks.AIR.defaultBlockState());
                    ChunkPos chunk = new ChunkPos(far[0]);
                    helper.getLevel().setChunkForced(chunk.x, chunk.z, false);
                })
                .thenSucceed();
    }
}
