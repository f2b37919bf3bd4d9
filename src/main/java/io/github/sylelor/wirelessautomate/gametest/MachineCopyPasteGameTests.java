/*
 * Game tests for copying and pasting remote machine settings on a router with a range upgrade.
 * Each test builds a router with linked furnaces, opens a router menu for a server player and
 * selects a machine, group or the attached block through the select-target payload. It then copies
 * into a per-player clipboard, pastes, and checks the resulting exceptions, group profiles, face
 * networks, notices and Undo. Most steps go through the payload handlers, which report only true
 * or false. Direct `MachineCopyPaste` calls are used where the test needs the `Pasted` details or
 * the Undo notice. Clipboard and Undo are kept per player UUID, so every test forgets both in its
 * `finally` block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.MachineClipboard;
import io.github.sylelor.wirelessautomate.menu.MachineCopyPaste;
import io.github.sylelor.wirelessautomate.menu.MachinePasteUndo;
import io.github.sylelor.wirelessautomate.menu.RouterEditHost;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.MachineCopyPayload;
import io.github.sylelor.wirelessautomate.packet.MachinePastePayload;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.RangePayloads;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * The tests are registered under the mod's namespace. With the class prefix turned off, `template
 * = "empty"` names one shared structure rather than a per-class one.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class MachineCopyPasteGameTests {
    /** A host whose router and target the test can switch, without a server player. */
    private static final class SwitchingHost extends AbstractContainerMenu implements RouterEditHost {
        /**
         * Nullable and assignable, so a test can point the same host at a second router and check
         * that the Undo is bound to the router it was made on.
         */
        @Nullable
        RouterBlockEntity router;
        /**
         * Both `actionTarget` and `validTarget` return this field, so assigning it decides what a
         * copy or paste acts on.
         */
        EditTarget target = EditTarget.ATTACHED_TARGET;

        /**
         * Takes the router it edits first; a test may swap it later by assigning the field.
         */
        SwitchingHost(RouterBlockEntity router) {
            // No menu type, and container id 53, the same id the other tests here pass in their
            // payloads for the open menu.
            super(null, 53);
            this.router = router;
        }

        /**
         * Exposes the protected `containerId` inherited from `AbstractContainerMenu` through the
         * host interface.
         */
        @Override public int containerId() { return this.containerId; }
        @Nullable
        @Override public RouterBlockEntity editedRouter() { return this.router; }
        /**
         * Allows every player to edit, so the test needs no ownership or permission setup for the
         * player it creates.
         */
        @Override public boolean canEdit(ServerPlayer player) { return true; }
        @Override public EditTargetRef targetRef() { return EditTargetRef.ATTACHED; }
        @Override public EditTarget actionTarget() { return this.target; }
        @Override public EditTarget validTarget() { return this.target; }
        /**
         * Refuses selection through the interface. The test switches targets by assigning `target`
         * directly instead.
         */
        @Override public boolean selectTarget(EditTarget target, @Nullable BlockPos position, @Nullable ResourceLocation block) { return false; }
        /**
         * The host has no slots, so shift-click moves nothing. Both this method and `stillValid`
         * are required by `AbstractContainerMenu`.
         */
        @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
        @Override public boolean stillValid(Player player) { return true; }
    }

    /** The translation key of a notice's message, or empty. */
    private static String key(PanelNoticePayload notice) {
        // A message without translatable contents yields an empty string. A failing assertion then
        // reports a readable value instead of throwing a cast error.
        return notice.message().getContents() instanceof TranslatableContents contents
                ? contents.getKey() : "";
    }

    /**
     * Converts the template-relative position to an absolute one, then asks the router's remote
     * machines for its index. `EditTarget.machine` and the select payload both take that index.
     */
    private static int index(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return router.remoteMachines().index(helper.absolutePos(relative));
    }

    /**
     * Looked up again on every call, so assertions read the machine as it stands after the latest
     * paste or Undo.
     */
    private static RemoteMachine machine(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return router.remoteMachines().machine(index(helper, router, relative));
    }

    /** Selects a machine through the select-target payload. */
    private static void selectMachine(GameTestHelper helper, ServerPlayer player, RouterBlockEntity router, BlockPos relative) {
        // Sends the machine index together with its absolute position. The test fails if the
        // handler rejects the selection.
        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                SelectTargetPayload.machine(53, index(helper, router, relative), helper.absolutePos(relative))),
                "não escolheu " + relative);
    }

    /**
     * The group payload carries the group's block id as well as its index, read from the router at
     * the moment of selection.
     */
    private static void selectGroup(GameTestHelper helper, ServerPlayer player, RouterBlockEntity router, int group) {
        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                SelectTargetPayload.group(53, group, router.remoteMachines().group(group).block())),
                "não escolheu o grupo " + group);
    }

    /**
     * Selects the block the router is attached to, which the tests call the "presa".
     */
    private static void selectAttached(GameTestHelper helper, ServerPlayer player) {
        helper.assertTrue(ModPayloads.handleSelectTarget(player, SelectTargetPayload.attached(53)), "não escolheu a presa");
    }

    /**
     * The `false` flag means copy. The same payload with `true` forgets the clipboard, as the
     * first test shows.
     */
    private static boolean copy(ServerPlayer player) {
        return RangePayloads.handleMachineCopy(player, new MachineCopyPayload(53, false));
    }

    /** Gives the machine an exception with the given item mode on its top face. */
    private static void exceptionUp(GameTestHelper helper, RouterBlockEntity router, BlockPos relative, PortMode mode) {
        // Configuring a single machine target, rather than its group, gives that furnace its own
        // exception for items on its top face, with redstone ignored.
        router.configureFace(EditTarget.machine(index(helper, router, relative)), ResourceType.ITEM, Direction.UP,
                mode, 0, RedstoneMode.IGNORE);
    }

    /**
     * Tests write with `Direction.UP` and read back through `RemoteSide.TOP`, so this reads the
     * face that `exceptionUp` and `profile(..., Direction.UP, ...)` set.
     */
    private static PortMode upOf(MachineConfig config) {
        return config.face(ResourceType.ITEM, RemoteSide.TOP).mode();
    }

    /**
     * Clipboard and Undo are stored per player UUID outside the level. Forgetting both here stops
     * a test that fails midway from leaving a copy or an Undo for the next test.
     */
    private static void cleanUp(ServerPlayer player) {
        MachineClipboard.forget(player.getUUID());
        MachinePasteUndo.forget(player.getUUID());
    }

    /**
     * Copy and paste between machines of one group, plus the copy's name in the menu snapshot.
     */
    @GameTest(template = "empty")
    public static void pasteMachineOnMachine(GameTestHelper helper) {
        // Builds a router with the furnaces used below in the empty template.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // Waits until the router has loaded before the body runs once; the test passes only if no
        // assertion in the body fails.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Every test here installs the range upgrade before linking machines.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);

                    // `openMenu` creates the player and hands it back through this one-element
                    // array, while its return value is the menu.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // The first poll brings the snapshot up to date, so the clipboard name can
                        // be read before anything is copied.
                        menu.pollSnapshot();
                        helper.assertTrue(menu.snapshot().clipboard().getString().isEmpty(),
                                "cópia antes de copiar");
                        // Copy the furnace that carries the exception; the menu snapshot
                        // shows the copy's name.
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        // The clipboard entry holds the copied configuration. Its INSERT on the
                        // top face shows that A's exception was copied rather than the group
                        // profile.
                        MachineClipboard.Entry entry = MachineClipboard.get(player.getUUID());
                        helper.assertTrue(entry != null
                                        && upOf(entry.config()) == PortMode.INSERT,
                                "a cópia não é a exceção");
                        // A poll after the copy returns a new snapshot because the clipboard name
                        // changed.
                        RouterSnapshot snapshot = menu.pollSnapshot();
                        helper.assertTrue(snapshot != null && !snapshot.clipboard().getString().isEmpty(),
                                "o nome da cópia não foi no snapshot");
                        helper.assertTrue(snapshot.clipboard().getContents()
                                        instanceof TranslatableContents name
                                        && name.getKey().equals("gui.wirelessautomate.router.range.machine.name"),
                                "nome da cópia: " + snapshot.clipboard());
                        // The snapshot survives the stream codec unchanged.
                        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                                helper.getLevel().registryAccess());
                        // A round trip through a fresh buffer: encode, then decode from the same
                        // buffer and compare with `equals`.
                        RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                        helper.assertTrue(RouterSnapshot.STREAM_CODEC.decode(buf).equals(snapshot),
                                "snapshot pelo codec");
                        // Nothing changed since the previous poll, so polling again yields no
                        // snapshot.
                        helper.assertTrue(menu.pollSnapshot() == null, "snapshot de novo sem mudança");

                        // Paste on the furnace without an exception.
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        // `paste(53, false)` pastes on the selected machine only. The whole-group
                        // variant passes `true`, as in the group test.
                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "não colou");

                        // B, which had no exception, now holds one equal to A's.
                        RemoteMachine b = machine(helper, router, RangeTestSupport.FURNACE_B);
                        helper.assertTrue(b.hasException()
                                        && upOf(b.exception()) == PortMode.INSERT,
                                "B sem a exceção de A");
                        // A paste that changed something leaves an Undo for the player.
                        helper.assertTrue(MachinePasteUndo.has(player.getUUID()), "sem Desfazer");

                        // Copy the furnaces' group profile and paste it on B.
                        int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                        // Copying while a group is selected copies that group's profile rather
                        // than a machine's settings.
                        selectGroup(helper, player, router, furnaces);
                        helper.assertTrue(copy(player), "não copiou o perfil");
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        // Called directly to get the `Pasted` record, with its notice and counts,
                        // which the payload handler reduces to a boolean.
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, false);
                        helper.assertTrue(pasted != null && pasted.changed(), "não colou o perfil");
                        // The pasted configuration equals B's group profile, so B needs no
                        // exception and the one it had is removed.
                        helper.assertFalse(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "a exceção igual ao perfil ficou");
                        helper.assertValueEqual(key(pasted.notice(53)),
                                "gui.wirelessautomate.panel.notice.range.pasted", "aviso");
                        helper.assertValueEqual(pasted.notice(53).undo(),
                                PanelNoticePayload.Undo.UNDO_MACHINE_PASTE, "Desfazer do aviso");

                        // Forget erases the copy name from the snapshot too.
                        helper.assertTrue(RangePayloads.handleMachineCopy(player, new MachineCopyPayload(53, true)),
                                "não esqueceu");
                        helper.assertTrue(MachineClipboard.get(player.getUUID()) == null, "a cópia ficou");
                        // Forgetting changes the snapshot, so this poll returns a snapshot with an
                        // empty clipboard name.
                        snapshot = menu.pollSnapshot();
                        helper.assertTrue(snapshot != null && snapshot.clipboard().getString().isEmpty(),
                                "o snapshot ficou com a cópia");
                        // With the clipboard gone, the paste handler reports failure.
                        helper.assertFalse(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "colou sem cópia");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Pasting on an attached machine alone in its group changes the group's
     * profile instead of adding an exception; the group keeps its block.
     */
    @GameTest(template = "empty")
    public static void pasteOnLoneAttachedChangesProfile(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    // Sets EXTRACT on the top face in the profile of A's group, not as an
                    // exception, so the copy below carries that profile.
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.UP, PortMode.EXTRACT);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        // The attached block is a chest in a group of its own, as the assertions
                        // below show.
                        selectAttached(helper, player);
                        RemoteMachines remotes = router.remoteMachines();
                        // Copied so that later changes to the live profile cannot alter the value
                        // compared after Undo.
                        MachineConfig before = remotes.attachedGroup().profile().copy();

                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, false);
                        helper.assertTrue(pasted != null && pasted.changed(), "não colou na presa");
                        helper.assertValueEqual(pasted.notice(53).undo(),
                                PanelNoticePayload.Undo.UNDO_MACHINE_PASTE, "Desfazer do aviso");
                        // The attached machine is the only member of its group. That is the case
                        // in which a paste rewrites the profile instead of adding an exception.
                        helper.assertValueEqual(remotes.memberCount(remotes.attached().group()), 1,
                                "a presa não está só");
                        helper.assertFalse(remotes.attached().hasException(), "virou exceção");
                        helper.assertValueEqual(upOf(remotes.attachedGroup().profile()), PortMode.EXTRACT,
                                "o perfil do grupo da presa");
                        // The profile took the furnace's settings, yet the group stays keyed to
                        // the chest block.
                        helper.assertTrue(remotes.attachedGroup().block()
                                        .equals(BuiltInRegistries.BLOCK.getKey(Blocks.CHEST)),
                                "o grupo da presa mudou de bloco");

                        // Undo through the payload restores the whole previous profile, checked
                        // with `sameAs` against the saved copy.
                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.undo(53)),
                                "não desfez");
                        helper.assertTrue(remotes.attachedGroup().profile().sameAs(before),
                                "o perfil antigo não voltou");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Pasting on the whole group sets its profile; exceptions equal to it are
     * dropped, differing ones stay and are counted in the notice.
     */
    @GameTest(template = "empty")
    public static void pasteWholeGroupCountsExceptions(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    // A and B get different exceptions: A's matches what will be pasted (INSERT),
                    // B's does not (EXTRACT).
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_B, PortMode.EXTRACT);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        // `true` pastes on the whole group of the selected machine, replacing its
                        // profile.
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, true);
                        helper.assertTrue(pasted != null && pasted.changed(), "não colou no grupo");

                        int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                        helper.assertValueEqual(
                                upOf(router.remoteMachines().group(furnaces).profile()), PortMode.INSERT, "perfil do grupo");

                        // A's exception now equals the group profile and is removed.
                        helper.assertFalse(machine(helper, router, RangeTestSupport.FURNACE_A).hasException(),
                                "a exceção igual ficou");
                        // B's exception differs from the new profile and stays; `exceptionsKept`
                        // counts it, giving 1.
                        helper.assertTrue(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "a exceção diferente saiu");
                        helper.assertValueEqual(pasted.exceptionsKept(), 1, "exceções mantidas");
                        // With an exception kept, the notice message carries two sibling parts,
                        // which this test takes as the kept count being shown.
                        helper.assertValueEqual(pasted.notice(53).message().getSiblings().size(),
                                2, "partes do aviso");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * A paste carries no face onto another player's private network: that face
     * gets no network, while the player's own network comes along.
     */
    @GameTest(template = "empty")
    public static void pasteKeepsForbiddenNetwork(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // Network data is server-wide saved data, so the networks made here are removed in
        // `finally`.
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    // One network owned by the player, one owned by a random UUID that stands for
                    // another player.
                    WaNetwork own = data.create(player.getUUID(), "Própria " + player.getUUID());
                    WaNetwork foreign = data.create(UUID.randomUUID(), "Privada " + player.getUUID());
                    try {
                        // A's index is needed to aim `setFaceNetwork` at A alone.
                        int a = index(helper, router, RangeTestSupport.FURNACE_A);
                        // A's top face on the foreign network, its bottom face on the player's own.
                        router.setFaceNetwork(EditTarget.machine(a), ResourceType.ITEM, Direction.UP, foreign.id());
                        router.setFaceNetwork(EditTarget.machine(a), ResourceType.ITEM, Direction.DOWN, own.id());

                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, false);
                        helper.assertTrue(pasted != null && pasted.changed(), "não colou");

                        // The paste gives B an exception holding the copied faces.
                        MachineConfig b = machine(helper, router, RangeTestSupport.FURNACE_B).exception();
                        helper.assertTrue(b != null, "B sem exceção");
                        // The top face pointed at the other player's network in the copy; after
                        // the paste it has no network on B.
                        helper.assertTrue(b.face(ResourceType.ITEM, RemoteSide.TOP).network() == null,
                                "a rede proibida entrou");
                        helper.assertTrue(Objects.equals(b.face(ResourceType.ITEM, RemoteSide.BOTTOM).network(),
                                        own.id()),
                                "a rede própria não entrou");
                        // One face, the top, kept the network it had before instead of taking the
                        // copied one.
                        helper.assertValueEqual(pasted.keptFaces(), 1, "faces com a rede de antes");
                    } finally {
                        cleanUp(player);
                        // Removed even when an assertion fails, so later tests see no leftover
                        // networks.
                        data.remove(own.id());
                        data.remove(foreign.id());
                    }
                })
                .thenSucceed();
    }

    /**
     * Undo works once. When the target's configuration has changed since the
     * paste, it is refused with a notice and the change stays.
     */
    @GameTest(template = "empty")
    public static void pasteUndoAndRefusedWhenChanged(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    // The menu is not kept in a variable; later steps reach it through
                    // `player.containerMenu`.
                    RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "não colou");
                        helper.assertTrue(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "B sem exceção");

                        // Undo removes the exception the paste gave B.
                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.undo(53)),
                                "não desfez");
                        helper.assertFalse(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "o Desfazer não voltou B");
                        // The Undo is used up by the first call, so a second one fails.
                        helper.assertFalse(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.undo(53)),
                                "desfez duas vezes");

                        // Paste again, then change the configuration and undo.
                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "não colou de novo");
                        // Changing B after the paste makes the stored Undo stale.
                        exceptionUp(helper, router, RangeTestSupport.FURNACE_B, PortMode.BOTH);
                        // Called directly to see the notice: a refused Undo still returns one,
                        // with the refusal key.
                        PanelNoticePayload notice = MachineCopyPaste.undo(player, (RouterMenu) player.containerMenu);
                        helper.assertTrue(notice != null, "sem aviso do Desfazer");
                        helper.assertValueEqual(key(notice), "gui.wirelessautomate.panel.notice.range.paste_undo_refused",
                                "aviso do Desfazer recusado");

                        RemoteMachine b = machine(helper, router, RangeTestSupport.FURNACE_B);
                        // The later change (BOTH on the top face) survives the refused Undo.
                        helper.assertTrue(b.hasException() && upOf(b.exception()) == PortMode.BOTH,
                                "o Desfazer apagou a mudança de depois");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Pasting the same thing twice does not destroy the first Undo. The second paste
     * changes nothing, and its notice still offers the Undo.
     */
    @GameTest(template = "empty")
    public static void pasteTwiceKeepsFirstUndo(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "não colou");

                        // B already matches the clipboard, so the second paste changes nothing and
                        // the handler returns false.
                        helper.assertFalse(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "o segundo colar mudou algo");
                        // A paste that changes nothing leaves the earlier Undo in place.
                        helper.assertTrue(MachinePasteUndo.has(player.getUUID()),
                                "o segundo colar apagou o Desfazer");

                        // The direct call shows that even an unchanged paste offers the existing
                        // Undo in its notice.
                        MachineCopyPaste.Pasted again = MachineCopyPaste.paste(player, (RouterMenu) player.containerMenu, false);
                        helper.assertTrue(again != null && !again.changed()
                                        && again.notice(53).undo() == PanelNoticePayload.Undo.UNDO_MACHINE_PASTE,
                                "o aviso do colar igual perdeu o Desfazer");

                        // The kept Undo goes back to B's state before the first paste, which had
                        // no exception.
                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.undo(53)),
                                "não desfez");
                        helper.assertFalse(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "o Desfazer não voltou B");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /** Logging out forgets the copy and the Undo. */
    @GameTest(template = "empty")
    public static void clipboardForgottenOnLogout(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        // The first copy holds A without an exception.
                        helper.assertTrue(copy(player), "não copiou");
                        // A second copy replaces the first.
                        exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);
                        // The second copy holds A with the INSERT exception and replaces the
                        // first.
                        helper.assertTrue(copy(player), "não copiou de novo");

                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        helper.assertTrue(RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "não colou");
                        helper.assertTrue(MachinePasteUndo.has(player.getUUID()), "sem Desfazer");

                        // Removing the player triggers logout handling, which should drop both
                        // stored entries.
                        RangeTestSupport.removePlayer(helper, player);
                        helper.assertTrue(MachineClipboard.get(player.getUUID()) == null, "a cópia ficou depois do logout");
                        helper.assertFalse(MachinePasteUndo.has(player.getUUID()), "o Desfazer ficou depois do logout");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Pasting on an attached block that has no member creates the member with
     * the pasted profile, and Undo brings the empty profile back.
     */
    @GameTest(template = "empty")
    public static void pasteOnAttachedWithoutMember(GameTestHelper helper) {
        // A chest with an advanced router; the chest is the attached block and is not a member
        // yet.
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        // Facing east, for the blast-furnace test places its replacement furnace facing south.
        helper.setBlock(RangeTestSupport.FURNACE_A,
                Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    // The profile of A's group gets EXTRACT on top, and A shows it without an
                    // exception.
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.UP, PortMode.EXTRACT);
                    RemoteMachines remotes = router.remoteMachines();
                    // The attached chest starts without a member entry.
                    helper.assertTrue(remotes.attached() == null, "a presa nasceu com membro");

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectAttached(helper, player);
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, false);
                        helper.assertTrue(pasted != null && pasted.changed(), "não colou na presa");
                        // `undo()` on `Pasted` reports that this paste recorded an Undo even
                        // though it had to create the member.
                        helper.assertTrue(pasted.undo(), "colar na presa sem membro sem Desfazer");
                        // The paste created the attached block's member.
                        helper.assertTrue(remotes.attached() != null, "o membro não nasceu");
                        helper.assertValueEqual(upOf(remotes.attachedGroup().profile()), PortMode.EXTRACT,
                                "perfil colado");

                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.undo(53)),
                                "não desfez");
                        // Undo brings back the default profile the attached block showed before.
                        helper.assertTrue(remotes.attachedGroup().profile().isDefault(),
                                "o perfil vazio não voltou");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Pasting on an attached block with no member puts it in the configured chest group.
     * Undo returns to what the attached block showed and leaves the group's profile alone.
     */
    @GameTest(template = "empty")
    public static void pasteOnAttachedJoiningConfiguredGroupUndoesToShown(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(RangeTestSupport.FURNACE_A,
                Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        // A chest placed where B normally sits, so linking it creates a configured chest group.
        helper.setBlock(RangeTestSupport.FURNACE_B, Blocks.CHEST);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.UP, PortMode.EXTRACT);
                    // The chest group's profile gets INSERT on the bottom face; the check after
                    // Undo looks for this value.
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_B, Direction.DOWN, PortMode.INSERT);
                    RemoteMachines remotes = router.remoteMachines();
                    helper.assertTrue(remotes.attached() == null, "a presa nasceu com membro");

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectAttached(helper, player);
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, false);
                        helper.assertTrue(pasted != null && pasted.changed(), "não colou na presa");
                        // Without a member, the attached chest joins the existing chest group of
                        // the linked chest.
                        helper.assertTrue(remotes.attached() != null
                                        && remotes.attached().group() == machine(helper, router, RangeTestSupport.FURNACE_B).group(),
                                "a presa não entrou no grupo do baú");
                        // What the attached block shows now has EXTRACT on top, taken from the
                        // copy.
                        helper.assertValueEqual(upOf(remotes.effectiveAttached()), PortMode.EXTRACT,
                                "presa colada");

                        helper.assertTrue(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.undo(53)),
                                "não desfez");
                        // Undo returns the attached block to what it showed before the paste, the
                        // default configuration.
                        helper.assertTrue(remotes.effectiveAttached().isDefault(),
                                "o Desfazer não voltou ao que a presa mostrava");
                        // The chest group's own profile keeps INSERT on the bottom, so Undo did
                        // not overwrite the group.
                        helper.assertValueEqual(remotes.attachedGroup().profile()
                                        .face(ResourceType.ITEM, RemoteSide.BOTTOM).mode(),
                                PortMode.INSERT, "o perfil do grupo mudou");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * A paste does not take a face off another player's private network: the
     * target's face keeps that network and is counted as kept.
     */
    @GameTest(template = "empty")
    public static void pasteDoesNotLeaveForeignNetwork(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    WaNetwork own = data.create(player.getUUID(), "Própria " + player.getUUID());
                    WaNetwork foreign = data.create(UUID.randomUUID(), "Alheia " + player.getUUID());
                    try {
                        // A's top face is on the player's own network, so the copy carries that
                        // network.
                        router.setFaceNetwork(EditTarget.machine(index(helper, router, RangeTestSupport.FURNACE_A)),
                                ResourceType.ITEM, Direction.UP, own.id());
                        // B's top face is on the foreign network; the paste must keep it there.
                        router.setFaceNetwork(EditTarget.machine(index(helper, router, RangeTestSupport.FURNACE_B)),
                                ResourceType.ITEM, Direction.UP, foreign.id());

                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, false);
                        // Only a non-null result is required; whether anything changed is not
                        // asserted.
                        helper.assertTrue(pasted != null, "recusou o colar");

                        MachineConfig b = machine(helper, router, RangeTestSupport.FURNACE_B).exception();
                        // B's top face still points at the foreign network after the paste.
                        helper.assertTrue(b != null
                                        && Objects.equals(b.face(ResourceType.ITEM, RemoteSide.TOP).network(),
                                foreign.id()),
                                "o colar tirou a face da rede alheia");
                        // That one face, B's top, counts as kept.
                        helper.assertValueEqual(pasted.keptFaces(), 1, "faces com a rede de antes");
                        // The kept face adds a second part to the notice message.
                        helper.assertValueEqual(pasted.notice(53).message().getSiblings().size(), 2, "partes do aviso");
                    } finally {
                        cleanUp(player);
                        data.remove(own.id());
                        data.remove(foreign.id());
                    }
                })
                .thenSucceed();
    }

    /**
     * The Undo belongs to the menu that was open. Another menu is refused
     * without taking it away; closing the open menu forgets it.
     */
    @GameTest(template = "empty")
    public static void pasteUndoOtherMenuAndClose(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        helper.assertTrue(RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "não colou");

                        // Id 54 is not the open menu, so the Undo is refused.
                        helper.assertFalse(
                                RangePayloads.handleMachinePaste(player, MachinePastePayload.undo(54)),
                                "desfez de outro menu");
                        // A refused Undo from another menu neither removes the stored Undo nor
                        // changes B.
                        helper.assertTrue(MachinePasteUndo.has(player.getUUID()), "o outro menu apagou o Desfazer");
                        helper.assertTrue(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "o outro menu desfez");

                        // Closing the menu on the server side forgets the player's Undo.
                        menu.removed(player);
                        helper.assertFalse(MachinePasteUndo.has(player.getUUID()), "o Desfazer ficou depois de fechar");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * After the pasted machine has moved to another group, the Undo is refused
     * with a notice and the machine keeps its exception.
     */
    @GameTest(template = "empty")
    public static void pasteUndoRefusedInAnotherGroup(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_B);
                        helper.assertTrue(RangePayloads.handleMachinePaste(player, MachinePastePayload.paste(53, false)),
                                "não colou");
                        // Saved so the regroup below can be detected.
                        int groupBefore = machine(helper, router, RangeTestSupport.FURNACE_B).group();

                        // Replace B with a blast furnace and update it, which moves it
                        // to another group.
                        helper.setBlock(RangeTestSupport.FURNACE_B,
                                Blocks.BLAST_FURNACE.defaultBlockState()
                                        .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
                        // `updateReplaced` with B's index and no second argument regroups B after
                        // the block swap. A non-empty result means some machine moved.
                        RemoteMachines.Regroup regroup = router.updateReplaced(
                                List.of(index(helper, router, RangeTestSupport.FURNACE_B)), null);
                        helper.assertFalse(regroup.isEmpty(), "o Atualizar não mudou o grupo");
                        RemoteMachine b = machine(helper, router, RangeTestSupport.FURNACE_B);
                        // The error message prints the group and exception state to show which of
                        // the two conditions failed.
                        helper.assertTrue(b.group() != groupBefore && b.hasException(),
                                "B no grupo " + b.group() + " com exceção " + b.hasException());

                        // An Undo for a machine that changed group is refused and returns the
                        // refusal notice.
                        PanelNoticePayload notice = MachineCopyPaste.undo(player, menu);
                        helper.assertTrue(notice != null, "sem aviso do Desfazer");
                        helper.assertValueEqual(key(notice), "gui.wirelessautomate.panel.notice.range.paste_undo_refused",
                                "aviso do Desfazer");
                        // B keeps the exception it got from the paste.
                        helper.assertTrue(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "o Desfazer mexeu na máquina do outro grupo");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /**
     * A paste that changes nothing (the profile already matches) creates no member,
     * no group and no Undo.
     */
    @GameTest(template = "empty")
    public static void pasteSameOnAttachedWithoutMemberCreatesNothing(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(RangeTestSupport.FURNACE_A,
                Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RemoteMachines remotes = router.remoteMachines();
                    // The group count is taken before anything is pasted, for comparison
                    // afterwards.
                    int groups = remotes.groups().size();

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // The copy matches what the attached block already shows.
                        selectMachine(helper, player, router, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(copy(player), "não copiou");
                        selectAttached(helper, player);
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, menu, false);
                        // The message includes the `Pasted` record so a failure shows what the
                        // paste reported.
                        helper.assertTrue(pasted != null && !pasted.changed(),
                                "o colar igual mudou: " + pasted);
                        // An unchanged paste creates no member for the attached block.
                        helper.assertTrue(remotes.attached() == null, "o membro nasceu num colar sem mudança");
                        helper.assertValueEqual(remotes.groups().size(), groups, "grupos");
                        // Nor does it record an Undo.
                        helper.assertFalse(MachinePasteUndo.has(player.getUUID()), "Desfazer sem mudança");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

    /** The Undo is bound to the router it was made on. */
    @GameTest(template = "empty")
    public static void pasteUndoRefusedOnAnotherRouter(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // A second router, placed only to be given to the host as the wrong router.
        BlockPos otherPos = new BlockPos(3, 1, 3);
        helper.setBlock(otherPos, ModBlocks.ROUTER.get());
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Read after loading, inside the body, when the block entity exists.
                    RouterBlockEntity other = (RouterBlockEntity) helper.getBlockEntity(otherPos);
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    exceptionUp(helper, router, RangeTestSupport.FURNACE_A, PortMode.INSERT);

                    // A player without an open router menu; the switching host stands in for the
                    // menu.
                    ServerPlayer player = TestPlayers.inLevel(helper);
                    SwitchingHost host = new SwitchingHost(router);
                    try {
                        // Targets are changed by assigning the host's field, because the host's
                        // `selectTarget` refuses.
                        host.target = EditTarget.machine(index(helper, router, RangeTestSupport.FURNACE_A));
                        helper.assertTrue(MachineCopyPaste.copy(player, host), "não copiou");
                        host.target = EditTarget.machine(index(helper, router, RangeTestSupport.FURNACE_B));
                        MachineCopyPaste.Pasted pasted = MachineCopyPaste.paste(player, host, false);
                        helper.assertTrue(pasted != null && pasted.changed(), "não colou");

                        // On another router the Undo gives no notice and changes nothing.
                        host.router = other;
                        helper.assertTrue(MachineCopyPaste.undo(player, host) == null, "desfez noutro roteador");
                        helper.assertTrue(MachinePasteUndo.has(player.getUUID()), "o outro roteador apagou o Desfazer");
                        helper.assertTrue(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "o outro roteador desfez");

                        // Pointing the host back at the original router makes the same stored Undo
                        // usable again.
                        host.router = router;
                        helper.assertTrue(MachineCopyPaste.undo(player, host) != null, "não desfez de volta");
                        helper.assertFalse(machine(helper, router, RangeTestSupport.FURNACE_B).hasException(),
                                "o Desfazer não voltou B");
                    } finally {
                        cleanUp(player);
                    }
                })
                .thenSucceed();
    }

}
