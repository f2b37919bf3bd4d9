package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * O Roteador: monta uma linha de fundição, abre a tela de um roteador, põe uma face em
 * Extrai e escolhe a rede da linha na lista.
 */
final class CenaRoteador {

    /**
     * Used as the recording name passed to Gravador and Palco.montar.
     */
    static final String NOME = "roteador";

    private static final Direction FACE = Direction.UP;

    private static final long IR_MS = 330;
    private static final long DEPOIS_MS = 200;

    // A rede da "Smelting Line" — guardada para achar a linha dela na lista.
    private static final UUID[] REDE = new UUID[1];

    private CenaRoteador() {}

    static void passos(List<DevEndToEnd.Step> lista, int indice) {
        Supplier<BlockPos> base = () -> Palco.base(indice);
        // This is the fourth furnace, built outside the network with mode NONE, so the panel has a
        // face and a network to set.
        Supplier<BlockPos> foco = () -> base.get().offset(1, 0, 0);   // o roteador, no meio da linha
        lista.add(Palco.montar(NOME, nivel -> montar(nivel, base.get()), () -> foco.get().above()));
        // The floor patch uses the same offset and 14×9 size as the plaza laid in montar.
        Palco.chao(lista, NOME, () -> base.get().offset(-2, -1, 3), 30);
        // Salta para a tomada antes de se mexer.
        lista.add(Passos.ate("câmera chegando ao roteador",
                () -> Camera.saltar(afastada(base.get(), 1)[0], afastada(base.get(), 1)[1]),
                () -> Camera.em(afastada(base.get(), 1)[0])));
        // Runs before Gravador.iniciar, so this wait is never recorded.
        lista.add(Passos.esperar(1800));   // o mundo assentar

        lista.add(Gravador.iniciar(NOME));
        // Aproxima ANTES de abrir.
        lista.add(Camera.mover(700, t -> afastada(base.get(), 1 - Passos.suave(t))));
        lista.add(Passos.esperar(750));

        // Passes only when a RouterScreen is open for this exact router, not just any screen.
        lista.add(Palco.usar("abrir o roteador", () -> foco.get().above(),
                () -> Minecraft.getInstance().screen instanceof RouterScreen tela
                        && tela.getMenu().snapshot().pos().equals(foco.get().above())));
        lista.add(Cursor.centralizar());

        // O PAINEL. Escolhe a face e põe em Extrai.
        Cursor.tocar(lista, () -> tela().previewViewFaceCenter(FACE), IR_MS, DEPOIS_MS);
        // The next check reads the menu snapshot, so it passes only once the ITEM port of FACE
        // reports EXTRACT there.
        Cursor.tocar(lista, () -> tela().previewFaceCenter(FACE), IR_MS, DEPOIS_MS);
        lista.add(Passos.ate("modo Extrai",
                () -> tela().getMenu().snapshot().face(ResourceType.ITEM, FACE).mode() == PortMode.EXTRACT));

        // AS REDES. Abre a lista.
        Cursor.tocar(lista, () -> tela().previewNetworkCenter(), IR_MS, DEPOIS_MS);
        lista.add(Passos.ate("lista de redes", () -> tela().networkListShown()));
        // Seleciona "Smelting Line" — a rede da linha montada.
        Cursor.tocar(lista, () -> {
            // The row index comes from the snapshot order, so the panel rows must follow that
            // order. If REDE[0] is not listed, the step fails with this exception.
            List<RouterSnapshot.NetworkEntry> redes = tela().getMenu().snapshot().networks();
            for (int i = 0; i < redes.size(); i++)
                if (redes.get(i).id().equals(REDE[0]))
                    return tela().panel().networkRowCenter(i);
            throw new IllegalStateException("a rede da fábrica não está na lista");
        }, IR_MS, 500);

        // Fecha e recua pela linha.
        lista.add(Passos.agir("fechar a tela", () -> tela().keyPressed(256, 0, 0)));
        // The key code 256 above is Escape in GLFW. The camera waits until the screen is gone
        // before it moves.
        lista.add(Passos.ate("tela fechada", () -> Minecraft.getInstance().screen == null));
        // Ends on a wide shot along the line, from the close framing of perto.
        lista.add(Camera.mover(1600, t -> Camera.entre(perto(base.get()),
                new double[][]{
                        { base.get().getX() - 2.5, base.get().getY() + 3.2, base.get().getZ() + 9.5 },
                        { base.get().getX() - 1.5, base.get().getY() + 1.3, base.get().getZ() },
                }, t)));
        lista.add(Passos.esperar(1700));
        lista.add(Gravador.parar());
    }

    /** A tomada junto ao roteador. */
    private static double[][] perto(BlockPos base) {
        return new double[][]{
                { base.getX() + 4.4, base.getY() + 2.5, base.getZ() + 3.6 },
                { base.getX() + 1.5, base.getY() + 1.4, base.getZ() + 0.5 },
        };
    }

    /** A tomada de perto, recuada k vezes. */
    private static double[][] afastada(BlockPos base, double k) {
        // k = 0 gives perto. Each unit of k moves only the eye by (1.8, 0.6, 2.0) while the look
        // point stays fixed. The approach passes k = 1 − suave(t), so it ends exactly on perto.
        double[][] p = perto(base);
        return new double[][]{
                { p[0][0] + 1.8 * k, p[0][1] + 0.6 * k, p[0][2] + 2.0 * k },
                p[1],
        };
    }

    private static RouterScreen tela() {
        return (RouterScreen) Minecraft.getInstance().screen;
    }

    /**
     * A linha de fundição: o baú de entrada, três fornalhas na rede, uma quarta fora dela
     * e o baú de saída, cada um com o seu roteador.
     */
    private static void montar(ServerLevel nivel, BlockPos b) {
        MinecraftServer servidor = nivel.getServer();
        Palco.praca(nivel, b.offset(-2, -1, 3), 14, 9);
        Palco.caixa(nivel, b.offset(-10, 0, -3), b.offset(6, 2, -3), Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        Palco.caixa(nivel, b.offset(-10, 3, -3), b.offset(6, 3, -3), Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState());
        // Five lanterns at x = -10, -6, -2, 2, 6, one row above the slab course.
        for (int x = -10; x <= 6; x += 4)
            nivel.setBlock(b.offset(x, 4, -3), Blocks.LANTERN.defaultBlockState(), 2);

        // The first online player owns the networks. With no player online, get(0) throws.
        UUID dono = servidor.getPlayerList().getPlayers().get(0).getUUID();
        NetworkSavedData redes = NetworkSavedData.get(servidor);
        UUID fabrica = redes.create(dono, "Smelting Line").id();
        redes.create(dono, "Storage");   // uma a mais, para a lista mostrar MAIS DE UMA
        // Written on the server while montar runs; the network-selection step reads it later, so
        // montar must run first.
        REDE[0] = fabrica;

        // A entrada começa com ferro bruto.
        BlockPos entrada = b.offset(-8, 0, 0);
        // The chest block must exist before its block entity is cast to Container and filled.
        nivel.setBlockAndUpdate(entrada, Blocks.CHEST.defaultBlockState());
        ((Container) nivel.getBlockEntity(entrada)).setItem(0, new ItemStack(Items.RAW_IRON, 64));
        Fabrica.roteador(servidor, entrada, fabrica, "Input", PortMode.EXTRACT);
        for (int x : new int[]{-5, -3, -1}) {
            Fabrica.fornalha(nivel, b.offset(x, 0, 0));
            Fabrica.roteador(servidor, b.offset(x, 0, 0), fabrica, "Furnace", PortMode.INSERT);
        }
        Fabrica.fornalha(nivel, b.offset(1, 0, 0));   // a 4ª fica FORA da rede
        Fabrica.roteador(servidor, b.offset(1, 0, 0), null, "Furnace", PortMode.NONE);
        BlockPos saida = b.offset(4, 0, 0);
        nivel.setBlockAndUpdate(saida, Blocks.CHEST.defaultBlockState());
        Fabrica.roteador(servidor, saida, fabrica, "Output", PortMode.INSERT);
    }
}
