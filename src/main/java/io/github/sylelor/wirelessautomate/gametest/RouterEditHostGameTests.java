package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.router.ModeCycle;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.RouterEditHost;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.FaceActionPayload;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.packet.SetNetworkPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * O caminho de rede pela janela fora do menu de acesso: de uma face para
 * todas, limpar, colar e o modo pelo clique na roseta.
 *
 * <p>O host é um menu de teste que dá crédito de edição por um interruptor —
 * basta pra provar que os handlers seguram com qualquer implementação.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RouterEditHostGameTests {
    /** id fixo: o payload carrega o id do container que a janela acredita ter. */
    private static final int CONTAINER_ID = 77;

    /**
     * Host sem slot nenhum; conta quantas edições foram aplicadas por ele.
     */
    private static final class TestHost extends AbstractContainerMenu implements RouterEditHost {
        private final RouterBlockEntity router;
        /**
         * Read by canEdit. The tests set it to false to check that each handler refuses the
         * payload and leaves the router unchanged.
         */
        boolean allowed = true;
        /**
         * Counts editApplied calls, one per accepted edit as seen by the first test's check.
         */
        int applied;

        TestHost(int id, RouterBlockEntity router) {
            // A null menu type is enough here because the host is assigned straight into
            // containerMenu and never opened through a registered type.
            super(null, id);
            this.router = router;
        }

        @Override
        public int containerId() {
            // The payloads are built with CONTAINER_ID, which this returns, so they match this
            // host.
            return containerId;
        }

        @Override
        public RouterBlockEntity editedRouter() {
            return router;
        }

        @Override
        public boolean canEdit(ServerPlayer player) {
            return allowed;
        }

        // o alvo é sempre a máquina presa; a escolha de outro alvo é recusada
        @Override
        public EditTargetRef targetRef() {
            return EditTargetRef.ATTACHED;
        }

        @Override
        public EditTarget actionTarget() {
            return EditTarget.ATTACHED_TARGET;
        }

        @Override
        public EditTarget validTarget() {
            return EditTarget.ATTACHED_TARGET;
        }

        @Override
        public boolean selectTarget(EditTarget target, @Nullable BlockPos pos, @Nullable ResourceLocation block) {
            // Every target change is refused, so the host stays on the attached machine.
            return false;
        }

        @Override
        public void editApplied() {
            applied++;
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // There are no slots, so shift-click moves nothing.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // Always valid, whatever the player's position.
            return true;
        }
    }

    @GameTest(template = "empty")
    public static void facePayloadsWorkThroughAnyHost(GameTestHelper helper) {
        // The router facing UP sits on this chest, and the chest becomes its attached machine.
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.CHEST);
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        ServerPlayer player = TestPlayers.inLevel(helper);
        // Stands the player one block above the router, next to it.
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));

        TestHost host = new TestHost(CONTAINER_ID, router);
        // The handlers find the host through player.containerMenu. The finally block puts the
        // inventory menu back so the test host doesn't outlive this test.
        player.containerMenu = host;
        try {
            // o Set de face passa pelo contrato: o teste não conhece a classe do menu
            helper.assertTrue(ModPayloads.handleSetFace(player, new SetFacePayload(
                    CONTAINER_ID, ResourceType.ITEM, Direction.UP, PortMode.INSERT, 7, RedstoneMode.LOW)),
                    "recusou o SetFace pelo host");
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT, "modo");
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).priority(), 7, "prioridade");

            // rede de face: o mesmo contrato fecha na rede certa
            WaNetwork network = NetworkSavedData.get(player.server).create(player.getUUID(), "host-teste");
            helper.assertTrue(ModPayloads.handleSetNetwork(player, new SetNetworkPayload(
                            CONTAINER_ID, ResourceType.ITEM, Direction.UP, Optional.of(network.id()))),
                    "recusou o SetNetwork pelo host");
            helper.assertTrue(Objects.equals(router.faceNetwork(ResourceType.ITEM, Direction.UP), network.id()),
                    "a rede da face não mudou");

            // cada aceite avisou o host
            helper.assertTrue(host.applied >= 2, "o host não foi avisado das edições");

            // sem crédito de edição, o pacote morre para qualquer host
            host.allowed = false;
            // EXTRACT differs from the INSERT already on the face, so an unchanged mode afterwards
            // shows the payload was dropped.
            helper.assertFalse(ModPayloads.handleSetFace(player, new SetFacePayload(
                    CONTAINER_ID, ResourceType.ITEM, Direction.UP, PortMode.EXTRACT, 0, RedstoneMode.IGNORE)),
                    "aceitou com canEdit falso");
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT,
                    "a face mudou sem permissão");
        } finally {
            player.containerMenu = player.inventoryMenu;
        }
        helper.succeed();
    }

    /**
     * O ciclo no clique na roseta é {@link ModeCycle}; e cada passo vai pelo
     * contrato de host como qualquer outro Set de face.
     */
    @GameTest(template = "empty")
    public static void faceClicksWalkTheModesThroughTheHost(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.CHEST);
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        player.containerMenu = new TestHost(CONTAINER_ID, router);
        try {
            // a face de baixo do roteador começa vazia
            PortMode mode = router.face(ResourceType.ITEM, Direction.DOWN).mode();
            // The DOWN item face of a new router holds no mode yet.
            helper.assertValueEqual(mode, PortMode.NONE, "modo inicial");
            // cada clique nessa face: próximo do ciclo, Set de face pelo host
            PortMode[] walk = {
                    PortMode.EXTRACT, PortMode.INSERT, PortMode.BOTH, PortMode.NONE, PortMode.EXTRACT};
            // The walk is NONE → EXTRACT → INSERT → BOTH → NONE, and the final EXTRACT shows the
            // cycle wraps around.
            for (PortMode expected : walk) {
                PortMode next = ModeCycle.next(mode);
                helper.assertValueEqual(next, expected, "ordem do ciclo");
                helper.assertTrue(ModPayloads.handleSetFace(player, new SetFacePayload(
                        CONTAINER_ID, ResourceType.ITEM, Direction.DOWN, next, 0, RedstoneMode.IGNORE)),
                        "recusou o modo " + next);
                // Reread from the router, so the next step starts from the server's state and not
                // from the value just sent.
                mode = router.face(ResourceType.ITEM, Direction.DOWN).mode();
                helper.assertValueEqual(mode, expected, "modo no servidor");
            }
            // o clique direito: volta um modo
            helper.assertValueEqual(ModeCycle.previous(mode), PortMode.NONE, "o clique direito volta");
        } finally {
            player.containerMenu = player.inventoryMenu;
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void faceActionClearsOneTypeOrAllTypes(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.CHEST);
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        TestHost host = new TestHost(CONTAINER_ID, router);
        player.containerMenu = host;
        try {
            // duas faces de item e uma de fluido: o limpar de um tipo mira só os
            // itens, o de todos cruza os tipos
            router.configureFace(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT, 3, RedstoneMode.LOW);
            router.configureFace(ResourceType.ITEM, Direction.DOWN, PortMode.INSERT, 0, RedstoneMode.IGNORE);
            router.configureFace(ResourceType.FLUID, Direction.UP, PortMode.BOTH, 0, RedstoneMode.IGNORE);

            // Captured before the clear: one clear that touches two item faces must raise the
            // version by exactly 1.
            int version = router.changeVersion();
            // limpar um tipo mexe em várias faces, mas conta como uma mudança só
            helper.assertTrue(ModPayloads.handleFaceAction(player,
                            FaceActionPayload.clear(CONTAINER_ID, ResourceType.ITEM, false)),
                    "o Limpar não mudou nada");
            helper.assertValueEqual(router.changeVersion(), version + 1, "uma mudança só");
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.NONE,
                    "item em cima");
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.DOWN).mode(), PortMode.NONE,
                    "item embaixo");
            // Clear resets the mode only. Priority 3 from configureFace survives.
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).priority(), 3,
                    "só o modo muda");

            // o outro tipo ficou, e o limpar repetido não muda nada
            helper.assertValueEqual(router.face(ResourceType.FLUID, Direction.UP).mode(), PortMode.BOTH,
                    "o outro tipo não podia mudar");
            // With the all-types flag set, the FLUID face is cleared too, even though the payload
            // still names ITEM.
            helper.assertTrue(ModPayloads.handleFaceAction(player,
                            FaceActionPayload.clear(CONTAINER_ID, ResourceType.ITEM, true)),
                    "o Limpar de todos não mudou nada");
            helper.assertValueEqual(router.face(ResourceType.FLUID, Direction.UP).mode(), PortMode.NONE, "fluido");
            // Everything is already NONE, so a repeated clear reports no change.
            helper.assertFalse(ModPayloads.handleFaceAction(player,
                            FaceActionPayload.clear(CONTAINER_ID, ResourceType.ITEM, true)),
                    "limpou o que já estava limpo");

            // sem o crédito de edição, o pacote morre para todo host
            router.configureFace(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
            // canEdit is refused on a face that was just set to EXTRACT. A false return then can
            // only mean the payload was dropped, because a clear with nothing to clear also
            // returns false.
            host.allowed = false;
            helper.assertFalse(ModPayloads.handleFaceAction(player,
                            FaceActionPayload.clear(CONTAINER_ID, ResourceType.ITEM, true)),
                    "aceitou com canEdit falso");
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.EXTRACT,
                    "limpou sem permissão");
        } finally {
            player.containerMenu = player.inventoryMenu;
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void faceActionPastesTheWholeFace(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.CHEST);
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos);
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        TestHost host = new TestHost(CONTAINER_ID, router);
        player.containerMenu = host;
        try {
            WaNetwork network = NetworkSavedData.get(player.server).create(player.getUUID(), "colar-teste");
            // Every field is given a non-default value (INSERT, 9, HIGH, a network), so each
            // pasted field is checked separately.
            router.configureFace(ResourceType.ITEM, Direction.UP, PortMode.INSERT, 9, RedstoneMode.HIGH);
            router.setFaceNetwork(ResourceType.ITEM, Direction.UP, network.id());

            // colar na própria face não cola
            helper.assertFalse(ModPayloads.handleFaceAction(player,
                            FaceActionPayload.paste(CONTAINER_ID, ResourceType.ITEM, Direction.UP, Direction.UP)),
                    "colou a face nela mesma");

            // do copiado daquela face, para o outro lado: modo, prioridade, redstone e rede
            helper.assertTrue(ModPayloads.handleFaceAction(player, FaceActionPayload.paste(
                            CONTAINER_ID, ResourceType.ITEM, Direction.UP, Direction.NORTH)),
                    "recusou o Colar");
            FaceConfig pasted = router.face(ResourceType.ITEM, Direction.NORTH);
            helper.assertValueEqual(pasted.mode(), PortMode.INSERT, "modo");
            helper.assertValueEqual(pasted.priority(), 9, "prioridade");
            helper.assertValueEqual(pasted.redstone(), RedstoneMode.HIGH, "redstone");
            helper.assertTrue(Objects.equals(pasted.network(), network.id()), "rede");
            // o outro tipo não é tocado
            helper.assertValueEqual(router.face(ResourceType.FLUID, Direction.NORTH).mode(), PortMode.NONE,
                    "o outro tipo não podia mudar");

            // sem o crédito de edição, o pacote morre para todo host
            host.allowed = false;
            // EAST is still empty, so the paste would change it if the host allowed edits.
            helper.assertFalse(ModPayloads.handleFaceAction(player,
                            FaceActionPayload.paste(CONTAINER_ID, ResourceType.ITEM, Direction.UP, Direction.EAST)),
                    "colou com canEdit falso");
        } finally {
            player.containerMenu = player.inventoryMenu;
        }
        helper.succeed();
    }
}
