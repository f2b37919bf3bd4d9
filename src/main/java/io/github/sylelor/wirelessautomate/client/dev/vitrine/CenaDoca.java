package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.dev.E2eWorld;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;

/**
 * Cena da Doca de padrões: uma rede do AE2 com autocraft de lingotes, o pedido
 * feito pelo terminal e a tela da própria Doca ligada aos altos-fornos do mundo.
 */
final class CenaDoca {
    static final String NOME = "doca";
    /**
     * Used both for the Pattern Provider's position and as the Doca side the furnaces link to and
     * route through, so changing it moves both together.
     */
    private static final Direction LADO = Direction.EAST;
    private static final Direction FACE_TERMINAL = Direction.SOUTH;
    private static final long IR_MS = 420;
    private static final long DEPOIS_MS = 260;
    /** Quantidade de lingotes pedida ao autocraft. */
    private static final int PEDIDO = 9;

    private CenaDoca() {}

    static void passos(List<DevEndToEnd.Step> lista, int indice) {
        // Positions are suppliers, so each step reads Palco.base(indice) when it runs rather than
        // when the list is built.
        Supplier<BlockPos> doca = () -> Palco.base(indice);
        /** O Pattern Provider fica ao lado leste da Doca. */
        Supplier<BlockPos> provedor = () -> doca.get().relative(LADO);
        /** O cabo que leva o terminal. */
        Supplier<BlockPos> cabo = () -> doca.get().offset(1, 0, 1);
        /** Onde a camera olha: a fila de equipamentos. */
        Supplier<double[]> alvo = () -> new double[] {
                doca.get().getX() + 3.0, doca.get().getY() + 0.7, doca.get().getZ() + 0.6 };

        // The offset (6, 0, 1) is the last furnace of the row placed by montar (x = 6, z = 1).
        lista.add(Palco.montar("doca", nivel -> montar(nivel, doca.get()),
                () -> doca.get().offset(6, 0, 1)));

        /* Nao filma rede quebrada: espera a rede ativa e com o padrao do lingote. */
        lista.add(Passos.ate("a rede do AE2 ativa e com o padrão",
                () -> E2eWorld.onServer(s -> Ae2Rede.ativo(s.overworld(), provedor.get())
                        && Ae2Rede.pronta(s.overworld(), provedor.get(), Items.IRON_INGOT))));
        /* Poe o minerio na rede. */
        lista.add(Passos.agir("minério na rede", () -> E2eWorld.onServer(s -> {
            // 64 raw iron is more than the PEDIDO ingots that are ordered, so the autocraft never
            // runs short.
            Ae2Rede.estoque(s.overworld(), provedor.get(), Items.RAW_IRON, 64);
            return null;
        })));

        Palco.chao(lista, "doca", () -> doca.get().offset(3, -1, 0), 26);

        Supplier<double[][]> longe = () -> new double[][] {
                Camera.orbita(alvo.get(), 7.4, 40, 20), alvo.get() };
        Supplier<double[][]> perto = () -> new double[][] {
                Camera.orbita(alvo.get(), 5.6, 26, 16), alvo.get() };
        /* Perto da propria Doca. */
        Supplier<double[][]> junto = () -> new double[][] {
                Camera.orbita(new double[] { doca.get().getX() + 0.5,
                                doca.get().getY() + 0.5, doca.get().getZ() + 0.5 },
                        4.4, 24, 26), alvo.get() };
        // Jumps the camera, then waits until it actually sits at the far point before the pause
        // and the recording start.
        lista.add(Passos.ate("câmera na Doca",
                () -> Camera.saltar(longe.get()[0], longe.get()[1]),
                () -> Camera.em(longe.get()[0])));
        lista.add(Passos.esperar(1200));
        lista.add(Gravador.iniciar("doca"));

        lista.add(Camera.mover(1800,
                t -> Camera.entre(longe.get(), perto.get(), t)));
        lista.add(Passos.esperar(500));

        // Order matters: the order is placed first, then the camera returns to the world, then the
        // Doca screen opens, and only then is the terminal reopened to show the finished ingots.
        pedido(lista, cabo);
        mundo(lista, perto, junto);
        /* A tela da propria Doca vem depois do pedido. */
        telaDaDoca(lista, doca);
        // The terminal was closed in mundo, so it must be reopened before the ingots can be
        // pointed at.
        lista.add(abrirTerminal(cabo));
        lista.add(Passos.ate("os lingotes prontos",
                () -> Ae2Telas.aberta("MEStorageScreen") && Ae2Telas.temEspaco(Items.IRON_INGOT)));
        lista.add(Cursor.centralizar());
        lista.add(Cursor.ir(() -> Ae2Telas.espaco(Items.IRON_INGOT), 500));
        lista.add(Passos.esperar(1700));
        lista.add(Gravador.parar());
    }

    /**
     * O pedido dos lingotes pelo terminal do AE2: quantidade, confirmacao e
     * status do crafting, com o cursor conduzindo cada clique.
     */
    private static void pedido(List<DevEndToEnd.Step> lista, Supplier<BlockPos> cabo) {
        lista.add(abrirTerminal(cabo));
        lista.add(Passos.ate("o terminal com o lingote craftável",
                () -> Ae2Telas.aberta("MEStorageScreen") && Ae2Telas.temEspaco(Items.IRON_INGOT)));
        lista.add(Cursor.centralizar());
        /* Dois cliques no lingote abrem a tela de quantidade. */
        Cursor.tocar(lista, () -> Ae2Telas.espaco(Items.IRON_INGOT), 2, 600, 260);
        lista.add(Passos.ate("a tela de quantidade", () -> Ae2Telas.aberta("CraftAmountScreen")));
        /* Apaga o valor que a tela traz e digita a quantidade. */
        lista.add(Passos.agir("digitar a quantidade", () -> {
            net.minecraft.client.gui.screens.Screen tela = net.minecraft.client.Minecraft.getInstance().screen;
            // Three backspaces clear the prefilled amount only if it has at most three characters.
            for (int i = 0; i < 3; i++) tela.keyPressed(259 /* BACKSPACE */, 0, 0);
            // Character.forDigit returns a character only for 0–9, so PEDIDO must stay a single
            // digit for this to type anything.
            tela.charTyped(Character.forDigit(PEDIDO, 10), 0);
        }));
        /* Pausa antes de ir aos botoes. */
        lista.add(Passos.esperar(500));
        Cursor.tocar(lista, () -> Ae2Telas.botao("Next"), IR_MS, DEPOIS_MS);
        lista.add(Passos.ate("a tela de confirmação com o Start pronto",
                () -> Ae2Telas.aberta("CraftConfirmScreen") && Ae2Telas.temBotao("Start")));
        Cursor.tocar(lista, () -> Ae2Telas.botao("Start"), IR_MS, DEPOIS_MS);
        // After Start, the screen either closes or goes back to the storage screen; both count as
        // the order having gone through.
        lista.add(Passos.ate("o pedido seguiu",
                () -> net.minecraft.client.Minecraft.getInstance().screen == null
                        || Ae2Telas.aberta("MEStorageScreen")));
        Cursor.tocar(lista, () -> Ae2Telas.botao("Crafting Status"), IR_MS, DEPOIS_MS);
        lista.add(Passos.ate("a tela de status do crafting",
                () -> Ae2Telas.aberta("CraftingStatusScreen")));
        /* Tempo para ler o status. */
        lista.add(Passos.esperar(1700));
    }

    /**
     * A volta pro mundo: fecha o terminal e aproxima a camera da Doca.
     */
    private static void mundo(List<DevEndToEnd.Step> lista, Supplier<double[][]> perto,
                               Supplier<double[][]> junto) {
        lista.add(Passos.agir("fechar o terminal", () -> {
            if (net.minecraft.client.Minecraft.getInstance().screen != null) {
                // 256 is the Escape key code, which closes the open screen; the null check lets
                // the step pass when nothing is open.
                net.minecraft.client.Minecraft.getInstance().screen.keyPressed(256, 0, 0);
            }
        }));
        lista.add(Passos.ate("terminal fechado",
                () -> net.minecraft.client.Minecraft.getInstance().screen == null));
        lista.add(Camera.mover(2800,
                t -> Camera.entre(perto.get(), junto.get(), t)));
        lista.add(Passos.esperar(2800));
    }

    /**
     * A tela da propria Doca: abre, aponta o cursor para uma das linhas e
     * fecha direto pro mundo.
     */
    private static void telaDaDoca(List<DevEndToEnd.Step> lista, Supplier<BlockPos> doca) {
        lista.add(Palco.usar("abrir a Doca", doca,
                () -> net.minecraft.client.Minecraft.getInstance().screen
                        instanceof io.github.sylelor.wirelessautomate.client.dock.DockScreen));
        lista.add(Cursor.centralizar());
        lista.add(Cursor.ir(() -> ((io.github.sylelor.wirelessautomate.client.dock.DockScreen)
                net.minecraft.client.Minecraft.getInstance().screen).rowCenter(2), 600));
        lista.add(Passos.esperar(1500));
        lista.add(Passos.agir("fechar a tela", () ->
                net.minecraft.client.Minecraft.getInstance().screen.keyPressed(256, 0, 0)));
        lista.add(Passos.ate("tela fechada",
                () -> net.minecraft.client.Minecraft.getInstance().screen == null));
        lista.add(Passos.esperar(400));
    }

    /**
     * Pede ao servidor que abra o terminal no cabo, repetindo a cada 1,5 s
     * ate a tela aparecer.
     */
    private static DevEndToEnd.Step abrirTerminal(Supplier<BlockPos> cabo) {
        // Each call gets its own timestamp, reset to 0 when the step starts.
        long[] ultimo = new long[1];
        return Passos.ate("abrir o terminal", () -> ultimo[0] = 0, () -> {
            if (Ae2Telas.aberta("MEStorageScreen")) return true;
            long agora = System.nanoTime();
            // The server request is sent at most once every 1.5 s; between attempts the check only
            // polls the screen.
            if (agora - ultimo[0] <= 1_500_000_000L) return false;
            ultimo[0] = agora;
            E2eWorld.onServer(s -> {
                // The UUID is read from the client player and looked up in the server's player
                // list, so a client player must exist.
                java.util.UUID id = net.minecraft.client.Minecraft.getInstance()
                        .player.getUUID();
                Ae2Rede.abrir(s.overworld(), cabo.get(), FACE_TERMINAL,
                        s.getPlayerList().getPlayer(id));
                return null;
            });
            return false;
        });
    }

    private static void montar(ServerLevel nivel, net.minecraft.core.BlockPos b) {
        // Fails early, because every block below comes from AE2.
        if (!Ae2Rede.presente())
            throw new IllegalStateException("a cena da Doca precisa do AE2 carregado");
        Palco.praca(nivel, b.offset(3, -1, 1), 10, 8);
        /* A Doca, no nivel ELITE. */
        nivel.setBlockAndUpdate(b, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(io.github.sylelor.wirelessautomate.block.RouterBlock.TIER,
                        io.github.sylelor.wirelessautomate.block.RouterTier.ELITE));

        /* A rede: Pattern Provider a leste, o cabo do terminal, o drive com a
        celula, a celula de energia criativa e um armazenamento de crafting 1k. */
        BlockPos provedor = b.relative(LADO);
        Ae2Rede.bloco(nivel, provedor, "pattern_provider");
        /* O padrao de fundir o minerio em lingote. */
        Ae2Rede.padrao(nivel, provedor, Items.RAW_IRON, Items.IRON_INGOT);
        // This must be the same spot as the cabo supplier and the same FACE_TERMINAL face that
        // abrirTerminal opens.
        Ae2Rede.cabo(nivel, b.offset(1, 0, 1), FACE_TERMINAL);
        Ae2Rede.bloco(nivel, b.offset(0, 0, 1), "drive");
        Ae2Rede.celula(nivel, b.offset(0, 0, 1));
        Ae2Rede.bloco(nivel, b.offset(2, 0, 1), "creative_energy_cell");
        Ae2Rede.bloco(nivel, b.offset(1, 1, 1), "1k_crafting_storage");

        /* A fila: nove altos-fornos ligados ao lado leste da Doca; itens
        entram por cima e saem por baixo. */
        var dock = (io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity)
                nivel.getBlockEntity(b);
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(net.minecraft.world.level.block.Blocks.BLAST_FURNACE);
        /* Agrupa as ligacoes numa unica alteracao. */
        dock.batchChanges(() -> {
            // x 4..6 by z -1..1 gives a 3×3 block of nine furnaces, starting four blocks east of
            // the Doca.
            for (int x = 4; x <= 6; x++) for (int z = -1; z <= 1; z++) {
                BlockPos pos = b.offset(x, 0, z);
                Fabrica.maquina(nivel, pos, net.minecraft.world.level.block.Blocks.BLAST_FURNACE, 0);
                dock.link(LADO.ordinal(), pos, id, -1);
            }
        });
        // Configured after the batch, once the east side holds the links: items are inserted at
        // the top and extracted at the bottom.
        var rota = dock.side(LADO.ordinal()).profile();
        rota.face(io.github.sylelor.wirelessautomate.network.ResourceType.ITEM,
                        io.github.sylelor.wirelessautomate.range.RemoteSide.TOP)
                .setMode(io.github.sylelor.wirelessautomate.network.PortMode.INSERT);
        rota.face(io.github.sylelor.wirelessautomate.network.ResourceType.ITEM,
                        io.github.sylelor.wirelessautomate.range.RemoteSide.BOTTOM)
                .setMode(io.github.sylelor.wirelessautomate.network.PortMode.EXTRACT);
    }
}
