/*
 * Game tests for the signal screen's menu, each one built by withScreen: it places a north-facing
 * screen with two stone blocks behind it, waits for the block entity, sets its owner, then runs
 * the test body. The body opens the menu through a simulated bare-hand click and sends size
 * requests straight to TvEditing.handleSize, as a client packet would. Any request that must be
 * refused is checked by the area staying TvArea.SINGLE. The network-list test writes networks into
 * the server's saved data and removes them in a finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TvSizePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvEditing;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O menu: quem abre, se o tamanho chega válido, se o pedido de tamanho é do menu
 * aberto (e dentro do alcance da tela), e qual é a lista de redes que ele
 * recebe na abertura.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvMenuGameTests {
    /** A tela testada, virada ao norte; atrás dela ficam dois blocos de pedra. */
    private static final BlockPos A = new BlockPos(1, 1, 1);

    private TvMenuGameTests() {}

    /**
     * The stone goes at A.south() and A.south().west(), behind the screen's cell and behind the
     * cell a two-wide screen would take at A.west(). The owner is set before the body runs, so
     * ownership checks during the click see it.
     */
    private static void withScreen(GameTestHelper helper, UUID owner, Consumer<TvBlockEntity> body) {
        helper.setBlock(A.south(), Blocks.STONE);
        helper.setBlock(A.south().west(), Blocks.STONE);
        helper.setBlock(A, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH));
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        helper.getBlockEntity(A) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(A);
                    tv.setOwner(owner);
                    body.accept(tv);
                })
                .thenSucceed();
    }

    /**
     * Simulates an empty-hand right-click on the north face at the block's centre. Positions are
     * made absolute because the test structure sits at an offset in the world.
     */
    private static void click(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        BlockPos pos = helper.absolutePos(A);
        helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    /** Abre o menu pelo clique do jogador e devolve o menu aberto. */
    private static TvMenu opened(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        // Standing at the screen's centre keeps the player within the menu's reach, which is
        // checked again in menuInvalidoLonge.
        player.setPos(helper.absoluteVec(Vec3.atCenterOf(A)));
        click(helper, player);
        helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
        return (TvMenu) player.containerMenu;
    }

    /**
     * Uses the open menu's containerId so the handler can match the request to that menu. Column
     * and row pick a cell inside the w by h area.
     */
    private static void size(TestPlayers.MenuPlayer player, TvMenu menu, int w, int h, int col, int row) {
        TvEditing.handleSize(player, new TvSizePayload(menu.containerId, w, h, col, row));
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void donoAbreOutroNao(GameTestHelper helper) {
        // Both players come from the same factory, and only the first one's UUID becomes the
        // owner.
        TestPlayers.MenuPlayer owner = TestPlayers.menuOpener(helper);
        TestPlayers.MenuPlayer other = TestPlayers.menuOpener(helper);
        withScreen(helper, owner.getUUID(), tv -> {
            opened(helper, owner);
            click(helper, other);
            helper.assertFalse(other.containerMenu instanceof TvMenu, "outro jogador abriu a tela");
            // A non-null actionBar means a message reached the refused player.
            helper.assertTrue(other.actionBar != null, "sem aviso de quem é a Tela");
        });
    }

    /** O caminho comum: o menu manda o pedido do tamanho e ele chega. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void tamanhoValidoAplica(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            // A 2 by 1 area anchored at column 0, row 0. With nothing at A.west(), the request is
            // accepted and the area changes.
            size(player, menu, 2, 1, 0, 0);
            helper.assertValueEqual(tv.area(), new TvArea(2, 1, 0, 0), "área");
        });
    }

    /** Um bloco no caminho: o pedido não mexe em nada e o jogador é avisado. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void tamanhoComProblemaRecusa(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            // Placed after opening, so the menu is already open and only the size request meets
            // the torch.
            helper.setBlock(A.west(), Blocks.TORCH); // uma tocha onde a tela cresceria
            size(player, menu, 2, 1, 0, 0);
            helper.assertValueEqual(tv.area(), TvArea.SINGLE, "a área mudou com a tocha na frente");
            helper.assertTrue(player.actionBar != null, "sem aviso do problema");
        });
    }

    /** Pedidos brutos fora dos limites são recusados. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void tamanhoForaDosLimitesRecusa(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            // Each request is wrong on one axis. Column 2 is out of range for width 2, which
            // allows columns 0 and 1, and row 1 is out of range for height 1. If any of them were
            // accepted, the final check would no longer see SINGLE.
            size(player, menu, 0, 1, 0, 0);  // largura zero
            size(player, menu, 99, 1, 0, 0); // mais largura que o teto
            size(player, menu, 1, 99, 0, 0); // altura absurda
            size(player, menu, 2, 1, 2, 0);  // coluna fora da largura
            size(player, menu, 2, 1, -1, 0); // coluna negativa
            size(player, menu, 2, 1, 0, 1);  // linha fora da altura
            // This request is valid apart from its container id, so it only tests that the id must
            // match the open menu.
            TvEditing.handleSize(player,
                    new TvSizePayload(menu.containerId + 1, 2, 1, 0, 0)); // id de outro menu
            helper.assertValueEqual(tv.area(), TvArea.SINGLE, "a área mudou com um pedido inválido");
        });
    }

    /** O menu vale enquanto o jogador está perto da tela que o abriu. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void menuInvalidoLonge(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        withScreen(helper, player.getUUID(), tv -> {
            TvMenu menu = opened(helper, player);
            helper.assertTrue(menu.stillValid(player), "perto, o menu devia valer");
            // Twenty blocks east of the screen. The size request that follows must be refused even
            // though the menu is still the player's containerMenu.
            player.setPos(helper.absoluteVec(Vec3.atCenterOf(A.offset(20, 0, 0))));
            helper.assertFalse(menu.stillValid(player), "a 20 blocos, o menu devia cair");
            size(player, menu, 2, 1, 0, 0);
            helper.assertValueEqual(tv.area(), TvArea.SINGLE, "aplicou de longe");
        });
    }

    /** A lista de redes: a do jogador e a pública, e não a privada de outro. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void listaDeRedesSoAsQueUsa(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        // The saved data belongs to the server, not to this test structure, which is why the names
        // are distinct and are removed at the end.
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        WaNetwork own = data.create(player.getUUID(), "teste-tv-lista-propria");
        WaNetwork foreignPublic = data.create(UUID.randomUUID(), "teste-tv-lista-publica").withPublic(true);
        // update writes the public version of the network back into the saved data.
        data.update(foreignPublic);
        WaNetwork foreign = data.create(UUID.randomUUID(), "teste-tv-lista-privada");
        withScreen(helper, player.getUUID(), tv -> {
            // The finally block runs even when an assertion throws, so failed runs leave no test
            // networks behind.
            try {
                opened(helper, player);
                helper.assertTrue(player.openData != null, "a abertura não escreveu os dados");
                // Rebuilds the menu from openData, the data written when the menu opened, the way
                // the client side would read it. The container id 1 is arbitrary here.
                TvMenu client = new TvMenu(1, player.getInventory(), player.openData);
                List<UUID> ids = client.networks().stream().map(TvMenu.NetworkChoice::id).toList();
                helper.assertTrue(ids.contains(own.id()), "faltou a rede própria");
                helper.assertTrue(ids.contains(foreignPublic.id()), "faltou a rede pública");
                helper.assertFalse(ids.contains(foreign.id()), "veio a rede privada de outro");
                helper.assertValueEqual(client.area(), TvArea.SINGLE, "área na abertura");
                // The position is compared in absolute coordinates, since the menu carries the
                // world position.
                helper.assertValueEqual(client.pos(), helper.absolutePos(A), "posição na abertura");
                helper.assertValueEqual(client.maxArts(), Config.tvMaxArts(), "teto de artes na abertura");
                helper.assertValueEqual(client.maxImagePixels(), Config.tvMaxImagePixels(),
                        "teto de pixels na abertura");
            } finally {
                data.remove(own.id());
                data.remove(foreignPublic.id());
                data.remove(foreign.id());
            }
        });
    }
}
