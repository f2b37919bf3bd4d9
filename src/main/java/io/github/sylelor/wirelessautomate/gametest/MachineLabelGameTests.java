/*
 * Game tests that label the targets a router block entity works with: a linked remote machine, a
 * group of machines, and the attached target. Labels are set either by calling renameTarget on the
 * router or by handing a RenameTargetPayload to the ModPayloads rename handler as a player with
 * the router's menu open. Each test builds a router with RangeTestSupport, waits until it is
 * loaded, and then runs every check inside one executed step. The checks read results from the
 * block entity, from a RouterSnapshot, after stream codec round trips, and after saving into and
 * loading from a fresh block entity. Tests that open a menu get their player through a one-element
 * array and remove that player in a finally block, so a failed assertion does not leave the player
 * in the level.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.RenameTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.netty.buffer.Unpooled;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The operator's labels on linked machines, on groups and on the attached
 * target, in the real game: set directly and through the real
 * {@link ModPayloads#handleRenameTarget} handler.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class MachineLabelGameTests {

    /**
     * Registry key of the vanilla furnace, computed once when the class loads. group() sends it as
     * the block field with an empty position, while machine payloads send a position and an empty
     * block.
     */
    private static final Optional<ResourceLocation> FURNACE_BLOCK =
            Optional.of(BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE));

    /**
     * The range upgrade goes in before the two links. renameByPayload later shows that group
     * renames are refused without it. The attached-target test needs a router that never had the
     * upgrade, so it does not call this.
     */
    private static void linkTwo(GameTestHelper helper, RouterBlockEntity router) {
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
        RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
        RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
    }

    /**
     * Builds a MACHINE payload that carries both the list index and the machine's absolute
     * position. The refusal at 156 shows the handler rejects a position that does not belong to a
     * linked machine, even when the index is valid.
     */
    private static RenameTargetPayload machine(RouterMenu menu, int index, BlockPos pos, String name) {
        return new RenameTargetPayload(menu.containerId, EditTarget.Kind.MACHINE, index,
                Optional.of(pos), Optional.empty(), name);
    }

    /**
     * Builds a GROUP payload, where the int is a group id rather than a machine index, and no
     * position is sent.
     */
    private static RenameTargetPayload group(RouterMenu menu, int id, String name) {
        return new RenameTargetPayload(menu.containerId, EditTarget.Kind.GROUP, id,
                Optional.empty(), FURNACE_BLOCK, name);
    }

    /**
     * The labels survive an NBT round trip, and a machine never named comes
     * back empty.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void labelNbtRoundTrip(GameTestHelper helper) {
        // The router and its machines are built at setup time, outside the sequence. Anything that
        // reads links or groups waits for waitLoaded first.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkTwo(helper, router);
                    BlockPos furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);
                    BlockPos barrel = helper.absolutePos(RangeTestSupport.BARREL);

                    // Looked up after linkTwo has run, because the index exists only once
                    // FURNACE_A is linked.
                    int furnaceIndex = router.remoteMachines().index(furnace);
                    // The name has padding on both sides, and 89 expects it back as "Forno do
                    // ferro". So renameTarget trims the name before storing it and returns true
                    // because the label really changed.
                    helper.assertTrue(router.renameTarget(EditTarget.machine(furnaceIndex), "  Forno do ferro "),
                            "rótulo não mudou");
                    helper.assertTrue(router.renameTarget(EditTarget.group(RangeTestSupport.groupOf(router, furnace)), "Fornos"),
                            "nome do grupo não mudou");

                    RegistryAccess registries = helper.getLevel().registryAccess();
                    // Saves with full metadata and loads into a new block entity at the same
                    // position and state. Everything asserted on the copy must therefore have
                    // travelled through the tag.
                    CompoundTag tag = router.saveWithFullMetadata(registries);
                    RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
                    copy.loadWithComponents(tag, registries);

                    // The index is looked up again on the copy by position instead of reusing
                    // furnaceIndex, so the check does not rely on the list order surviving the
                    // round trip.
                    RemoteMachine loaded = copy.remoteMachines().machine(copy.remoteMachines().index(furnace));
                    helper.assertValueEqual(loaded.label(), "Forno do ferro", "rótulo depois da ida e volta");
                    helper.assertValueEqual(copy.remoteMachines().group(RangeTestSupport.groupOf(copy, furnace)).name(),
                            "Fornos", "nome do grupo depois da ida e volta");

                    // The barrel was never labelled and must load as "", not as a copy of the
                    // furnace's label.
                    RemoteMachine plain = copy.remoteMachines().machine(copy.remoteMachines().index(barrel));
                    helper.assertValueEqual(plain.label(), "", "a máquina sem rótulo ganhou um");
                    // The barrel is saved on its own from the original router. An unlabelled
                    // machine writes no "label" key, and loading a tag without that key gives "",
                    // so a missing label and an empty label mean the same thing in both
                    // directions.
                    CompoundTag plainTag = router.remoteMachines().machine(router.remoteMachines().index(barrel))
                            .save(registries);
                    helper.assertFalse(plainTag.contains("label"), "a chave label foi gravada vazia");
                    helper.assertValueEqual(RemoteMachine.load(plainTag, registries).label(), "",
                            "sem a chave não lê vazio");
                })
                .thenSucceed();
    }

    /**
     * The packet, through the real handler: name, clear, read back on the
     * snapshot, and refusal of bad targets.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void renameByPayload(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkTwo(helper, router);
                    // openMenu returns the menu and hands the player back through this array. The
                    // player is read out before the try so that finally can remove it.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    // Everything after the menu opens runs inside try, so removePlayer in finally
                    // runs even when an assertion throws.
                    try {
                        RegistryAccess registries = helper.getLevel().registryAccess();
                        BlockPos furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);
                        BlockPos barrel = helper.absolutePos(RangeTestSupport.BARREL);
                        // The index and group id are captured once, before any rename. The checks
                        // after the refusals reuse them to show that nothing moved.
                        int index = router.remoteMachines().index(furnace);
                        int groupId = RangeTestSupport.groupOf(router, furnace);

                        // Nomear pela mensagem.
                        helper.assertTrue(ModPayloads.handleRenameTarget(player, machine(menu, index, furnace, "Forno 1")),
                                "não rotulou");
                        // The handler's true result alone is not enough: the label must actually
                        // be on the router's machine list.
                        helper.assertValueEqual(router.remoteMachines().machine(index).label(),
                                "Forno 1", "rótulo");

                        // Nomear o grupo.
                        helper.assertTrue(ModPayloads.handleRenameTarget(player, group(menu, groupId, "Fornos")),
                                "não nomeou o grupo");
                        // Group names are stored per group id, separately from the labels of the
                        // machines in the group.
                        helper.assertValueEqual(router.remoteMachines().group(groupId).name(),
                                "Fornos", "nome do grupo");

                        // O snapshot leva os nomes, também depois do codec.
                        RouterSnapshot snapshot = RouterSnapshot.capture(router, player);
                        // capture copies the labels into the snapshot's range view under the same
                        // index and group id as on the router.
                        helper.assertValueEqual(snapshot.range().machine(index).label(),
                                "Forno 1", "rótulo no snapshot");
                        helper.assertValueEqual(snapshot.range().group(groupId).name(),
                                "Fornos", "grupo no snapshot");
                        // A fresh heap buffer from Unpooled. encode writes into it and decode
                        // reads the same bytes back from the start.
                        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
                        RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                        RouterSnapshot decoded = RouterSnapshot.STREAM_CODEC.decode(buf);
                        helper.assertValueEqual(decoded.range().machine(index).label(),
                                "Forno 1", "rótulo depois do codec");
                        // After the codec, an unlabelled machine still decodes as "". The label is
                        // only added on encode when one is set.
                        helper.assertValueEqual(decoded.range().machine(router.remoteMachines().index(barrel)).label(),
                                "", "a máquina sem rótulo ganhou um no codec");

                        // Recusas: nome grande demais, uma máquina que não está
                        // vinculada, sem posição, um grupo que não existe, outro menu.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player,
                                machine(menu, index, furnace, "x".repeat(33))), "aceitou mais de 32 caracteres");
                        // A valid index paired with FURNACE_B, which is not linked. The mismatch
                        // must be refused, not resolved by the index alone.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player,
                                machine(menu, index, helper.absolutePos(RangeTestSupport.FURNACE_B), "Errado")),
                                "aceitou uma posição que não está vinculada");
                        // A MACHINE payload with no position is refused even though its index
                        // points at a real machine.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player,
                                new RenameTargetPayload(menu.containerId, EditTarget.Kind.MACHINE, index,
                                        Optional.empty(), Optional.empty(), "Sem posição")), "aceitou sem posição");
                        // Group id 999 does not exist among this router's groups, so the handler
                        // returns false instead of creating one.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player, group(menu, 999, "Nenhum")),
                                "aceitou um grupo que não existe");
                        // containerId + 1 is not the menu this player has open, so the payload is
                        // refused before its GROUP target is even considered.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player,
                                new RenameTargetPayload(menu.containerId + 1, EditTarget.Kind.GROUP, groupId,
                                        Optional.empty(), FURNACE_BLOCK, "Outro menu")), "aceitou outro menu");
                        // The five refusals are checked only after all of them have run, so any
                        // one of them changing a value fails here.
                        helper.assertValueEqual(router.remoteMachines().machine(index).label(),
                                "Forno 1", "uma recusa mudou o rótulo");
                        helper.assertValueEqual(router.remoteMachines().group(groupId).name(),
                                "Fornos", "uma recusa mudou o nome do grupo");

                        // O nome do grupo só muda com o Upgrade de Alcance.
                        router.setRangeUpgrade(ItemStack.EMPTY);
                        // With the range upgrade removed, a group rename is refused and the name
                        // set earlier stays.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player, group(menu, groupId, "Sem upgrade")),
                                "renomeou o grupo sem o Upgrade de Alcance");
                        // The stored group name is still the earlier one, so the refusal changed
                        // nothing, not just returned false.
                        helper.assertValueEqual(router.remoteMachines().group(groupId).name(),
                                "Fornos", "o grupo mudou sem o upgrade");
                        // The upgrade is put back so the remaining steps run in the same state as
                        // the earlier ones.
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());

                        // Branco tira o rótulo e a chave.
                        helper.assertTrue(ModPayloads.handleRenameTarget(player, machine(menu, index, furnace, "  ")),
                                "não tirou o rótulo");
                        // A name of only spaces trims to empty. It clears the label, and the
                        // handler still returns true because the label changed.
                        helper.assertValueEqual(router.remoteMachines().machine(index).label(), "", "rótulo não saiu");
                        // Clearing removes the "label" key from the machine's saved tag instead of
                        // writing an empty string.
                        helper.assertFalse(router.remoteMachines().machine(index).save(registries).contains("label"),
                                "a chave label ficou");

                        // E o próprio payload volta igual pelo fio.
                        RenameTargetPayload payload = machine(menu, index, furnace, "Ida e volta");
                        // Round-trips the payload itself. The decoded value must equal the
                        // original under its equals, so every field has to survive the wire.
                        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
                        RenameTargetPayload.STREAM_CODEC.encode(out, payload);
                        helper.assertValueEqual(RenameTargetPayload.STREAM_CODEC.decode(out),
                                payload, "codec do payload");
                    } finally {
                        // Runs whether the checks passed or threw.
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Builds an ATTACHED payload: index 0 with no position and no block, since there is only one
     * attached target.
     */
    private static RenameTargetPayload attached(RouterMenu menu, String name) {
        return new RenameTargetPayload(menu.containerId, EditTarget.Kind.ATTACHED, 0,
                Optional.empty(), Optional.empty(), name);
    }

    /**
     * The attached target takes a name with no Upgrade de Alcance installed,
     * and the name travels on the snapshot and in the router's NBT.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void attachedAcceptsNameWithoutRangeUpgrade(GameTestHelper helper) {
        // No linkTwo is called in this test, so the router never receives the range upgrade.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Precondition: without the upgrade active, a successful rename below proves
                    // that attached-target names do not depend on it.
                    helper.assertFalse(router.rangeActive(), "o teste precisa do roteador sem o Upgrade de Alcance");

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        RegistryAccess registries = helper.getLevel().registryAccess();
                        // A new router starts with an empty attached label.
                        helper.assertValueEqual(router.attachedLabel(), "", "nasceu com nome");
                        // Taken before the rename so that 230 can show the rename bumped the
                        // version the screen watches.
                        int version = router.changeVersion();

                        // Nomear pela mensagem, sem o upgrade.
                        helper.assertTrue(ModPayloads.handleRenameTarget(player, attached(menu, "  Cofre do topo ")),
                                "não nomeou a presa");
                        // The padded "  Cofre do topo " is stored trimmed, just as machine labels
                        // are.
                        helper.assertValueEqual(router.attachedLabel(), "Cofre do topo", "nome da presa");
                        helper.assertTrue(router.changeVersion() != version, "a versão da tela não subiu");
                        // Sending the name already stored returns false: a rename that changes
                        // nothing counts as not applied.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player, attached(menu, "Cofre do topo")),
                                "o mesmo nome mudou de novo");

                        // O snapshot leva o nome, também depois do codec.
                        RouterSnapshot snapshot = RouterSnapshot.capture(router, player);
                        helper.assertValueEqual(snapshot.attachedLabel(), "Cofre do topo", "nome da presa no snapshot");
                        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
                        RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                        RouterSnapshot decoded = RouterSnapshot.STREAM_CODEC.decode(buf);
                        helper.assertValueEqual(decoded.attachedLabel(), "Cofre do topo", "nome da presa depois do codec");
                        // The whole decoded snapshot must equal the original, not just its
                        // attached label.
                        helper.assertTrue(decoded.equals(snapshot), "o snapshot mudou no codec");

                        // O nome também viaja pelo codec do corpo.
                        RegistryFriendlyByteBuf body = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
                        // BODY_CODEC is a separate codec from STREAM_CODEC, and the attached label
                        // has to be carried by it as well.
                        RouterSnapshot.BODY_CODEC.encode(body, snapshot);
                        helper.assertValueEqual(RouterSnapshot.BODY_CODEC.decode(body).attachedLabel(),
                                "Cofre do topo", "nome da presa no corpo");

                        // E o nome tem que contar: dois snapshots com o mesmo
                        // corpo e outro nome não podem passar como iguais.
                        RouterSnapshot nameless = new RouterSnapshot(
                                snapshot.pos(), snapshot.name(), snapshot.tier(), snapshot.facing(),
                                snapshot.attachedFront(), snapshot.networks(), snapshot.powered(),
                                snapshot.machine(), snapshot.machineState(), snapshot.faces(),
                                snapshot.chunkLoad(), snapshot.range(), snapshot.dimension());
                        // The 13-argument constructor takes no attached label, so nameless matches
                        // snapshot in every other field. sameBody must still report them as
                        // different.
                        helper.assertFalse(nameless.sameBody(snapshot), "o nome da presa não conta no corpo");

                        // Recusas: nome grande demais, outro menu.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player,
                                attached(menu, "x".repeat(33))), "aceitou mais de 32 letras");
                        // Another menu id is refused for the attached target too.
                        helper.assertFalse(ModPayloads.handleRenameTarget(player,
                                new RenameTargetPayload(menu.containerId + 1, EditTarget.Kind.ATTACHED, 0,
                                        Optional.empty(), Optional.empty(), "Outro menu")), "aceitou outro menu");
                        // Neither refusal touched the stored name.
                        helper.assertValueEqual(router.attachedLabel(), "Cofre do topo", "uma recusa mudou o nome");

                        // Longe do roteador o menu deixa de valer e a mensagem é recusada.
                        player.moveTo(Vec3.atCenterOf(router.getBlockPos()).add(0, 40, 0));
                        // The player was moved 40 blocks above the router's centre. At that
                        // distance the menu is no longer valid, and the handler refuses both a new
                        // name and an empty one.
                        helper.assertFalse(menu.stillValid(player), "o menu valia longe do roteador");
                        helper.assertFalse(ModPayloads.handleRenameTarget(player, attached(menu, "Longe")),
                                "nomeou a presa de longe");
                        helper.assertFalse(ModPayloads.handleRenameTarget(player, attached(menu, "")),
                                "apagou o nome da presa de longe");
                        // Confirms that neither refused message from far away touched the stored
                        // name.
                        helper.assertValueEqual(router.attachedLabel(), "Cofre do topo", "o nome mudou de longe");

                        // Moved back to just above the router, so the menu is valid again for the
                        // checks that follow.
                        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
                        helper.assertTrue(menu.stillValid(player), "o menu não voltou a valer perto");

                        // Trocar o bloco não apaga o nome.
                        helper.setBlock(new BlockPos(1, 1, 1), Blocks.FURNACE);
                        // Placing a furnace at relative position (1, 1, 1) leaves the attached
                        // label unchanged.
                        helper.assertValueEqual(router.attachedLabel(), "Cofre do topo", "trocar o bloco apagou o nome");

                        // O nome volta igual pelo NBT.
                        CompoundTag tag = router.saveWithFullMetadata(registries);
                        // The label is saved under the key "attached_label".
                        helper.assertValueEqual(tag.getString("attached_label"), "Cofre do topo", "NBT do roteador");
                        RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
                        copy.loadWithComponents(tag, registries);
                        // The fresh copy reads the label back from that key.
                        helper.assertValueEqual(copy.attachedLabel(), "Cofre do topo", "nome depois da ida e volta");

                        // Branco tira o nome e a chave do NBT.
                        helper.assertTrue(ModPayloads.handleRenameTarget(player, attached(menu, "  ")), "não apagou");
                        // A blank name clears the attached label and returns true.
                        helper.assertValueEqual(router.attachedLabel(), "", "o nome não saiu");
                        CompoundTag old = router.saveWithFullMetadata(registries);
                        // Once cleared, the key is left out of the saved tag entirely.
                        helper.assertFalse(old.contains("attached_label"), "a chave attached_label ficou vazia");
                        RouterBlockEntity oldCopy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
                        oldCopy.loadWithComponents(old, registries);
                        // A router tag without the key must load with an empty label.
                        helper.assertValueEqual(oldCopy.attachedLabel(), "", "o formato antigo sem a chave não lê vazio");

                        // renameTarget direto também nomeia a presa.
                        helper.assertTrue(router.renameTarget(EditTarget.ATTACHED_TARGET, "Direto"), "renameTarget da presa");
                        // The direct call reaches the attached target through
                        // EditTarget.ATTACHED_TARGET and returns true when the name changes.
                        helper.assertValueEqual(router.attachedLabel(), "Direto", "nome por renameTarget");

                        // E o próprio pacote volta igual na ida e volta do codec.
                        RenameTargetPayload payload = attached(menu, "Ida e volta");
                        // The same wire round trip as in renameByPayload, this time for the
                        // ATTACHED shape.
                        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
                        RenameTargetPayload.STREAM_CODEC.encode(out, payload);
                        helper.assertValueEqual(RenameTargetPayload.STREAM_CODEC.decode(out), payload, "codec do payload");
                    } finally {
                        // Runs whether the checks passed or threw.
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Renomear não suja as rotas; desvincular suja.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void renameDoesNotDirtyRoutes(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // Read at setup time. isDirty is checked against this id together with ResourceType.ITEM.
        UUID network = router.networkId(ResourceType.ITEM);
        BlockPos furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);

        // The second thenWaitUntil retries its assertion until the item network stops being dirty
        // after linking, or the 300-tick timeout fails the test. This gives the later checks a
        // clean baseline.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> linkTwo(helper, router))
                .thenWaitUntil(() -> helper.assertFalse(NetworkManager.get().isDirty(network, ResourceType.ITEM),
                        "as rotas não assentaram"))
                .thenExecute(() -> {
                    // Taken before renaming so that 336 can show the renames bumped it.
                    int version = router.changeVersion();
                    int index = router.remoteMachines().index(furnace);
                    helper.assertTrue(router.renameTarget(EditTarget.machine(index), "Forno"), "rótulo não mudou");
                    helper.assertTrue(router.renameTarget(EditTarget.group(RangeTestSupport.groupOf(router, furnace)), "Fornos"),
                            "nome do grupo não mudou");
                    // Sending the same label a second time returns false, as the no-change rule
                    // requires.
                    helper.assertFalse(router.renameTarget(EditTarget.machine(index), "Forno"),
                            "o mesmo rótulo mudou de novo");
                    helper.assertTrue(router.changeVersion() != version, "a versão da tela não subiu");
                    // The screen version changed but the item network stayed clean, so renaming
                    // touches the display only and not routing.
                    helper.assertFalse(NetworkManager.get().isDirty(network, ResourceType.ITEM),
                            "renomear sujou as rotas");

                    // Contraprova: desvincular suja as rotas.
                    helper.assertTrue(router.unlinkMachine(index, null) >= 0, "não desvinculou");
                    // Unlinking must mark the network dirty. Without this counter-check, the clean
                    // result at 337 could come from isDirty never becoming true at all.
                    helper.assertTrue(NetworkManager.get().isDirty(network, ResourceType.ITEM),
                            "desvincular não sujou as rotas (o teste não prova nada)");
                })
                .thenSucceed();
    }

    /**
     * The snapshot carries the router's dimension, through both codecs.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void snapshotCarriesTheDimension(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkTwo(helper, router);
                    // A player placed in the test level, passed to capture here without opening a
                    // menu.
                    ServerPlayer player = TestPlayers.inLevel(helper);
                    RegistryAccess registries = helper.getLevel().registryAccess();

                    RouterSnapshot snapshot = RouterSnapshot.capture(router, player);
                    // capture records the dimension of the level the router is in.
                    helper.assertValueEqual(snapshot.dimension(), helper.getLevel().dimension(), "dimensão no snapshot");

                    // A dimensão passa pelo codec.
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
                    RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                    RouterSnapshot decoded = RouterSnapshot.STREAM_CODEC.decode(buf);
                    helper.assertValueEqual(decoded.dimension(), snapshot.dimension(), "dimensão depois do codec");
                    // Full equality after STREAM_CODEC, so the dimension travels with every other
                    // field.
                    helper.assertTrue(decoded.equals(snapshot), "o snapshot mudou no codec");

                    // Pelo codec do corpo também, e outra dimensão dá outro corpo.
                    RouterSnapshot nether = new RouterSnapshot(
                            snapshot.pos(), snapshot.name(), snapshot.tier(), snapshot.facing(), snapshot.attachedFront(),
                            snapshot.networks(), snapshot.powered(), snapshot.machine(), snapshot.machineState(),
                            snapshot.faces(), snapshot.chunkLoad(), snapshot.range(), Level.NETHER);
                    RegistryFriendlyByteBuf netherBuf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
                    RouterSnapshot.BODY_CODEC.encode(netherBuf, nether);
                    RouterSnapshot back = RouterSnapshot.BODY_CODEC.decode(netherBuf);
                    // BODY_CODEC carries a dimension other than the test level's.
                    helper.assertValueEqual(back.dimension(), Level.NETHER, "o Nether depois do codec do corpo");
                    // A different dimension must make sameBody false, even though every other
                    // field matches the captured snapshot.
                    helper.assertFalse(back.sameBody(snapshot), "outra dimensão deu o mesmo corpo");
                })
                .thenSucceed();
    }
}
