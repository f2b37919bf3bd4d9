package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockStatus;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.menu.DockMenu;
import io.github.sylelor.wirelessautomate.packet.DockStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A tela da Doca: abrir pelo clique, estado na abertura e depois só com mudança, a contagem
 * trabalhando/fora do alcance e a ida e volta pelo pacote.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockMenuGameTests {
    /**
     * The furnaces placed at DOCK.east(2) land at x = 4, inside the template.
     */
    private static final BlockPos DOCK = new BlockPos(2, 1, 2);
    /**
     * The server menu and the client menu rebuilt from openData use the same container id.
     */
    private static final int CONTAINER_ID = 1;
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * The furnace's registry key is passed as the machine id when linking.
     */
    private static final ResourceLocation FURNACE =
            BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

    private DockMenuGameTests() {}

    /** Põe uma Doca básica e dá posse dela ao teste. */
    private static void dock(GameTestHelper helper, Consumer<PatternDockBlockEntity> body) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        // Waits until the block entity exists, then runs the whole body in a single tick and
        // succeeds.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        helper.getBlockEntity(DOCK) instanceof PatternDockBlockEntity, "sem a Doca"))
                .thenExecute(() -> body.accept((PatternDockBlockEntity) helper.getBlockEntity(DOCK)))
                .thenSucceed();
    }

    /** Abre o menu sem passar pelo clique. */
    private static DockMenu openMenu(ServerPlayer player, PatternDockBlockEntity dock) {
        DockMenu menu = new DockMenu(CONTAINER_ID, player.getInventory(), dock);
        // Assigning containerMenu directly skips the open path, so no openData is written.
        player.containerMenu = menu;
        return menu;
    }

    /** Fecha o menu e devolve o jogador ao inventário. */
    private static void close(ServerPlayer player) {
        // removed() runs before the swap so the menu sees the close. After this, pollState returns
        // null.
        player.containerMenu.removed(player);
        player.containerMenu = player.inventoryMenu;
    }

    // ===== abertura =====

    /** O caminho de verdade: clique direito com a mão vazia, como a sobrevivência. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cliqueAbreOMenu(GameTestHelper helper) {
        dock(helper, dock -> {
            TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
            // The player stands on the block east of the Dock so the click is in reach.
            player.moveTo(Vec3.atBottomCenterOf(dock.getBlockPos().east()));
            try {
                dock.getBlockState().useWithoutItem(helper.getLevel(), player, ResonatorTestSupport.hit(dock.getBlockPos()));
                helper.assertTrue(player.containerMenu instanceof DockMenu menu
                                && menu.pos().equals(dock.getBlockPos()),
                        "o clique não abriu o menu: " + player.containerMenu);
                // e o menu do cliente sai dos dados que a abertura escreveu
                helper.assertTrue(player.openData != null, "a abertura não escreveu os dados");
                // The client menu is rebuilt only from the bytes the open wrote; it carries the
                // position and no slots.
                DockMenu client = new DockMenu(CONTAINER_ID, player.getInventory(), player.openData);
                helper.assertValueEqual(client.pos(), dock.getBlockPos(), "posição no cliente");
                helper.assertValueEqual(client.slots.size(), 0, "slots no cliente");
            } finally {
                close(player);
            }
        });
    }

    /** Estado na abertura, e depois só quando a fiação muda — com intervalo mínimo entre envios. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void estadoNaAberturaEDepoisSoComMudanca(GameTestHelper helper) {
        dock(helper, dock -> {
            ServerPlayer player = TestPlayers.inLevel(helper);
            try {
                DockMenu menu = openMenu(player, dock);

                // a abertura sempre manda
                DockStatePayload first = menu.pollState(0);
                helper.assertTrue(first != null, "o primeiro estado não saiu");
                // There is one line per Direction, six in all.
                helper.assertValueEqual(first.lines().size(), 6, "linhas");
                helper.assertValueEqual(first.total(), 0, "total");
                helper.assertValueEqual(first.max(), Config.dockMaxMachines(RouterTier.BASIC), "máximo");
                helper.assertValueEqual(first.radius(), Config.dockRadius(RouterTier.BASIC), "raio");
                for (DockStatePayload.Line line : first.lines()) {
                    helper.assertTrue(line.block() == null && line.linked() == 0
                                    && line.state() == DockStatus.State.FREE.ordinal(),
                            "lado novo não está livre: " + line);
                }

                // a mesma fiação de novo não manda nada
                helper.assertTrue(menu.pollState(5) == null, "saiu de novo dentro do intervalo");
                helper.assertTrue(menu.pollState(20) == null, "saiu sem mudar");

                // um vínculo muda a fiação
                BlockPos furnace = helper.absolutePos(DOCK.east(2));
                helper.getLevel().setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState());
                helper.assertTrue(dock.link(NORTH, furnace, FURNACE, -1), "não vinculou");

                // dentro do intervalo segura o estado; depois manda
                helper.assertTrue(menu.pollState(25) == null, "saiu antes do intervalo");
                DockStatePayload linked = menu.pollState(40L);
                helper.assertTrue(linked != null, "o vínculo não saiu");
                DockStatePayload.Line north = linked.lines().get(NORTH);
                helper.assertTrue(Objects.equals(north.block(), FURNACE)
                                && north.linked() == 1 && north.outOfReach() == 0 && north.unloaded() == 0,
                        "lado Norte: " + north);
                helper.assertValueEqual(north.machine().getString(),
                        Blocks.FURNACE.getName().getString(), "nome");
                // sem AE2 não há provedor e o estado avisa
                helper.assertTrue(north.provider() == null, "provedor sem AE2: " + north.provider());
                helper.assertValueEqual(north.state(), DockStatus.State.NO_PROVIDER.ordinal(), "estado");
                helper.assertValueEqual(linked.total(), 1, "total");

                // e depois disso, parada de novo até a fiação mudar
                helper.assertTrue(menu.pollState(4 * 20L) == null, "saiu de novo sem mudar");
            } finally {
                close(player);
            }
        });
    }

    /** "Trabalhando" e "fora do alcance" são o mesmo relógio, lido pelos dois lados. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void contaTrabalhandoEForaDoAlcance(GameTestHelper helper) {
        dock(helper, dock -> {
            ServerPlayer player = TestPlayers.inLevel(helper);
            try {
                DockMenu menu = openMenu(player, dock);
                BlockPos near = helper.absolutePos(DOCK.east(2));
                // radius + 2 blocks east puts this furnace outside the BASIC radius.
                BlockPos far = helper.absolutePos(DOCK.east(Config.dockRadius(RouterTier.BASIC) + 2));
                dock.link(NORTH, near, FURNACE, -1);
                dock.link(NORTH, far, FURNACE, -1);

                // Worked numbers at tick 1000: the near furnace was active 10 ticks ago and counts
                // as working. The far one was last active 301 ticks ago, one past 300.
                long now = 1000L;
                dock.machineAt(near).setLastActive(now - 10L);
                dock.machineAt(far).setLastActive(now - 300L - 1L);

                DockStatePayload state = menu.pollState(now);
                DockStatePayload.Line north = state.lines().get(NORTH);
                helper.assertTrue(north.linked() == 2 && north.working() == 1 && north.outOfReach() == 1,
                        "lado Norte: " + north);
            } finally {
                close(player);
            }
        });
    }

    /** Ida e volta pelo codec da rede, nos mesmos bytes com que o pacote sai. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void idaEVoltaPeloPacote(GameTestHelper helper) {
        dock(helper, dock -> {
            ServerPlayer player = TestPlayers.inLevel(helper);
            try {
                DockMenu menu = openMenu(player, dock);
                dock.link(NORTH, helper.absolutePos(DOCK.east(2)), FURNACE, -1);
                DockStatePayload state = menu.pollState(0);

                // The payload codec needs a registry-aware buffer, so it is built with the level's
                // registry access.
                RegistryFriendlyByteBuf buf =
                        new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
                DockStatePayload.STREAM_CODEC.encode(buf, state);
                DockStatePayload back = DockStatePayload.STREAM_CODEC.decode(buf);
                helper.assertTrue(state.equals(back), "a ida e volta mudou o estado: " + state + " → " + back);
                // Zero bytes left means decode consumed exactly what encode wrote.
                helper.assertValueEqual(buf.readableBytes(), 0, "sobrou no pacote");
            } finally {
                close(player);
            }
        });
    }

    /** Com a tela fechada não sai pacote nenhum e o estado não é montado. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nadaComATelaFechada(GameTestHelper helper) {
        dock(helper, dock -> {
            ServerPlayer player = TestPlayers.inLevel(helper);
            DockMenu menu = openMenu(player, dock);
            helper.assertTrue(menu.pollState(0) != null, "o primeiro estado não saiu");
            close(player);
            // The wiring changes after the close. Even at tick 200, a closed menu sends nothing.
            dock.link(NORTH, helper.absolutePos(DOCK.east(2)), FURNACE, -1);
            helper.assertTrue(menu.pollState(200) == null, "saiu com a tela fechada");
            // do lado do cliente o menu não tem Doca viva: não monta estado algum
            DockMenu client = new DockMenu(CONTAINER_ID, dock.getBlockPos());
            helper.assertTrue(client.pollState(0) == null, "o menu do cliente montou estado");
        });
    }
}
