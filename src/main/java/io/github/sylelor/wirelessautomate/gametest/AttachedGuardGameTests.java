/*
 * Places an advanced router facing up on top of a chosen block and checks when that block becomes
 * the router's attached member under a range upgrade. routerOn builds the fixture, and each test
 * then joins a network by a different path: a network-wide id, a face edit, a legacy saved key, or
 * a linked machine. Each test creates its own network in NetworkSavedData. Every test asserts on
 * remoteMachines(): a stone beneath must yield no attached member and no groups, while a chest
 * beneath must yield one. The last test saves and reloads the attached member with its group key
 * removed.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With a range upgrade, a block under the router that is not a machine (a
 * stone) gets no attached member and no groups, neither from a network-wide
 * assignment nor from a face edit; a real machine there still does.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class AttachedGuardGameTests {
    /**
     * Coordinates relative to the test structure; the router always sits one block above this
     * spot.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 1, 1);

    /**
     * The ground block is placed before the router, so it is already present when the router block
     * and its entity are created.
     */
    private static RouterBlockEntity routerOn(GameTestHelper helper, Block ground) {
        helper.setBlock(MACHINE, ground);
        helper.setBlock(MACHINE.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // The cast assumes the router block at this position has created a RouterBlockEntity; a
        // different entity type would throw ClassCastException.
        return (RouterBlockEntity) helper.getBlockEntity(MACHINE.above());
    }

    /** A stone has no container: there is nothing to pull and nothing to push. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rangeWallGetsNoGroupFromNetworkAll(GameTestHelper helper) {
        RouterBlockEntity router = routerOn(helper, Blocks.STONE);
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
        // Precondition: without an active range the stone checks below would exercise the plain
        // path instead of the range path.
        helper.assertTrue(router.rangeActive(), "o alcance não vale");

        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        // The owner UUID is random, so each run gets a fresh network unrelated to the router's
        // position.
        UUID network = data.create(UUID.randomUUID(), "parede").id();
        // Whole-router assignment: the network-wide path that must not create an attached member
        // for the stone.
        router.setNetworkId(network);

        RemoteMachines remotes = router.remoteMachines();
        helper.assertTrue(remotes.attached() == null, "a pedra virou membro presa");
        helper.assertValueEqual(remotes.groups().size(), 0, "grupos criados para a pedra");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rangeWallGetsNoGroupFromFaceEdit(GameTestHelper helper) {
        RouterBlockEntity router = routerOn(helper, Blocks.STONE);
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());

        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        UUID network = data.create(UUID.randomUUID(), "face").id();
        // The face path: the port mode is set first, then the face is bound to the network on that
        // same resource and side.
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        router.setFaceNetwork(ResourceType.ITEM, Direction.NORTH, network);

        RemoteMachines remotes = router.remoteMachines();
        helper.assertTrue(remotes.attached() == null, "a pedra virou membro presa");
        helper.assertValueEqual(remotes.groups().size(), 0, "grupos criados para a pedra");
        // attachedCanHold must also be false, not just the member list empty, for a stone beneath
        // the router.
        helper.assertFalse(router.attachedCanHold(), "a pedra do alcance guarda cartão");
        helper.succeed();
    }

    /** A draft from an old save (the single {@code network} key) does not turn the stone into a member. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rangeWallGetsNoMemberFromLegacyDraft(GameTestHelper helper) {
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        RouterBlockEntity router = routerOn(helper, Blocks.STONE);
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());

        UUID network = NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "antiga").id();
        // Round-trips the router through NBT, injecting the single legacy network key, and loads
        // it back into the same entity.
        CompoundTag tag = router.saveWithoutMetadata(registries);
        tag.putUUID("network", network);
        router.loadWithComponents(tag, registries);

        RemoteMachines remotes = router.remoteMachines();
        helper.assertTrue(remotes.attached() == null, "o rascunho antigo fez da pedra membro presa");
        helper.assertValueEqual(remotes.groups().size(), 0, "grupos criados para a pedra");
        helper.succeed();
    }

    /**
     * The list hides the stone and begins at the first machine that is really
     * there; a machine placed under the router shows up again.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rangeWallHidesAttachedAndOpensOnFirstMachine(GameTestHelper helper) {
        RouterBlockEntity router = routerOn(helper, Blocks.STONE);
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());

        // linkMachine takes world coordinates, so the chest two blocks east is converted with
        // absolutePos.
        BlockPos chest = helper.absolutePos(MACHINE.east(2));
        helper.setBlock(MACHINE.east(2), Blocks.CHEST);
        helper.assertTrue(router.linkMachine(chest), "o baú não vinculou");

        // Asked to open on the attached target, the menu must skip it and land on machine 0, the
        // chest linked just above.
        EditTargetRef opened = RouterMenu.skipHiddenAttached(router,
                EditTargetRef.ATTACHED);
        helper.assertTrue(opened.target().equals(EditTarget.machine(0)),
                "a tela abre na presa: " + opened);

        RouterSnapshot snapshot = RouterSnapshot.capture(router,
                TestPlayers.inLevel(helper), opened.target());
        helper.assertFalse(snapshot.range().attachedShown(),
                "a pedra aparece na lista");

        // Swapping the stone for a barrel in place, with no relinking, makes the attached entry
        // visible again in a new snapshot.
        helper.setBlock(MACHINE, Blocks.BARREL);
        helper.assertTrue(RouterSnapshot.capture(router, TestPlayers.inLevel(helper),
                        EditTarget.ATTACHED_TARGET).range().attachedShown(),
                "o barril preso não aparece na lista");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rangeMachineGetsGroupFromNetworkAll(GameTestHelper helper) {
        // Control case: the same network-wide path with a chest beneath must produce an attached
        // member.
        RouterBlockEntity router = routerOn(helper, Blocks.CHEST);
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());

        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        UUID network = data.create(UUID.randomUUID(), "baú").id();
        router.setNetworkId(network);

        helper.assertTrue(router.remoteMachines().attached() != null,
                "o baú não virou membro presa");
        helper.succeed();
    }

    /**
     * A saved attached member without its group key is dropped on load
     * instead of joining group 0.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void attachedWithoutGroupKeyIsDropped(GameTestHelper helper) {
        HolderLookup.Provider registries = helper.getLevel().registryAccess();

        RouterBlockEntity router = routerOn(helper, Blocks.CHEST);
        // Setting a face mode alone, with no network, is enough to create the attached member, and
        // it lands in group 0.
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        helper.assertTrue(router.remoteMachines().attached() != null,
                "a escrita não criou o membro presa");
        helper.assertValueEqual(router.remoteMachines().attached().group(), 0,
                "o primeiro grupo não é o 0");

        CompoundTag tag = router.saveWithoutMetadata(registries);
        // Edits the nested attached compound inside the saved tag, so only the group key is
        // missing on load.
        tag.getCompound("attached").remove("group");

        // A fresh entity at the same position and state, so nothing already held in memory by the
        // original router affects the load.
        RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(),
                router.getBlockState());
        copy.loadWithComponents(tag, registries);
        helper.assertTrue(copy.remoteMachines().attached() == null,
                "a presa sem grupo entrou no grupo 0");
        helper.succeed();
    }

    /**
     * Static test holder; never instantiated.
     */
    private AttachedGuardGameTests() { }
}
