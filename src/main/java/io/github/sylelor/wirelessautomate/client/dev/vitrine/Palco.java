package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.dev.E2eUi;
import io.github.sylelor.wirelessautomate.client.dev.E2eWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A base das cenas: abre a vitrine, segura os chunks em volta, monta as praças e confere que o
 * piso chegou inteiro, no servidor e no cliente.
 */
final class Palco {

    /** Hora do dia pra vitrine: fim de tarde. */
    private static final long FIM_DE_TARDE = 11_800;

    /**
     * Set only by abrir; base() before that step throws.
     */
    private static BlockPos origem;

    /** Cada praça montada (x, y do piso, z, meio-largura x, meio-largura z): as células que
     *  o piso deve ter — a conta é a MESMA nos dois lados. */
    private static final List<int[]> PRACAS = new ArrayList<>();

    /** Raio, em chunks, segurado em volta da sentinela. */
    private static final int RAIO_CHUNKS = 8;

    /** Centro dos chunks segurados pela cena anterior, soltos quando a próxima monta. */
    private static BlockPos segurado;

    private Palco() {}

    /** A base de cada ponto: 80 blocos a leste por ponto. */
    static BlockPos base(int indice) {
        // Each index moves only along x: index 2 is 160 blocks east of the origin, same y and z.
        return origem.offset(indice * 80, 0, 0);
    }

    /** Guarda a origem, esconde o HUD, limpa toasts e chat, esvazia os inventários e acerta a hora. */
    static DevEndToEnd.Step abrir() {
        return Passos.agir("abrir a vitrine", () -> {
            var jogo = Minecraft.getInstance();
            origem = jogo.player.blockPosition();
            jogo.options.hideGui = true;
            jogo.getToasts().clear();
            jogo.gui.getChat().clearMessages(false);
            E2eWorld.onServer(servidor -> {
                servidor.getPlayerList().getPlayers().forEach(p -> p.getInventory().clearContent());
                servidor.overworld().setDayTime(FIM_DE_TARDE);
                return null;
            });
        });
    }

    /** Segura os chunks em volta da sentinela, espera carregarem, monta a obra, confere o piso
     *  no servidor e só volta quando a sentinela aparece no cliente. */
    static DevEndToEnd.Step montar(String nome, Consumer<ServerLevel> obra, Supplier<BlockPos> sentinela) {
        // 0 = segurando, 1 = pronto pra montar, 2 = montado.
        var fase = new int[1];
        return Passos.ate(
                "montar " + nome,
                () -> {
                    fase[0] = 0;
                    // Cleared on entry so the floor checks count only the squares this scene
                    // builds.
                    PRACAS.clear();
                    E2eWorld.onServer(servidor -> {
                        if (segurado != null) forcar(servidor.overworld(), segurado, false);
                        segurado = sentinela.get();
                        // With RAIO_CHUNKS 8 this forces a 17 × 17 block of chunks, 289 in all.
                        forcar(servidor.overworld(), segurado, true);
                        return null;
                    });
                },
                () -> {
                    if (fase[0] == 0) {
                        // Phase 0 only polls; it returns false even when ready, so building
                        // happens on a later check.
                        fase[0] = E2eWorld.onServer(servidor -> carregados(servidor.overworld(), sentinela.get()))
                                ? 1
                                : 0;
                        return false;
                    }
                    if (fase[0] == 1) {
                        E2eWorld.onServer(servidor -> {
                            // Inventário vazio também na hora de montar, não só no passo "abrir".
                            servidor.getPlayerList().getPlayers().forEach(p -> p.getInventory()
                                    .clearContent());
                            obra.accept(servidor.overworld());
                            return null;
                        });
                        // Marked built before the floor check, so the build runs once even while
                        // the check keeps waiting for the client.
                        fase[0] = 2;
                        // PRACAS is filled by praca() inside obra, so this counts exactly the
                        // squares just built.
                        int faltam = E2eWorld.onServer(servidor -> faltas(servidor.overworld()));
                        if (faltam > 0) throw new DevEndToEnd.StepFailure("faltam " + faltam
                                + " células do piso no servidor");
                    }
                    // Reached only in phases 1 and 2: the step ends when the sentinel is no longer
                    // air on the client.
                    return !Minecraft.getInstance().level.getBlockState(sentinela.get()).isAir();
                });
    }

    /** Força (ou solta) os chunks num raio de RAIO_CHUNKS em volta do centro. */
    private static void forcar(ServerLevel nivel, BlockPos centro, boolean ligado) {
        for (int x = -RAIO_CHUNKS; x <= RAIO_CHUNKS; x++) {
            for (int z = -RAIO_CHUNKS; z <= RAIO_CHUNKS; z++) {
                // Shift by 4 turns block into chunk coordinates and floors negatives: x = -1 gives
                // chunk -1.
                nivel.setChunkForced((centro.getX() >> 4) + x, (centro.getZ() >> 4) + z, ligado);
            }
        }
    }

    private static boolean carregados(ServerLevel nivel, BlockPos centro) {
        for (int x = -RAIO_CHUNKS; x <= RAIO_CHUNKS; x++) {
            for (int z = -RAIO_CHUNKS; z <= RAIO_CHUNKS; z++) {
                // getChunkNow returns null for a chunk not yet loaded without requesting it, so
                // this only polls.
                if (nivel.getChunkSource().getChunkNow((centro.getX() >> 4) + x, (centro.getZ() >> 4) + z)
                        == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int faltas(ServerLevel nivel) {
        return faltas(nivel::getBlockState);
    }

    private static int faltasCliente() {
        return faltas(Minecraft.getInstance().level::getBlockState);
    }

    /** Conta as células vazias do piso de todas as praças montadas, pelo leitor de blocos dado. */
    private static int faltas(Function<BlockPos, BlockState> leitor) {
        int faltam = 0;
        for (var p : PRACAS) {
            for (int dx = -p[3]; dx <= p[3]; dx++) {
                for (int dz = -p[4]; dz <= p[4]; dz++) {
                    // Only air counts as missing; any other block fills the cell. A square with
                    // half-widths 5 and 5 has 11 × 11 = 121 cells.
                    faltam += leitor.apply(new BlockPos(p[0] + dx, p[1], p[2] + dz)).isAir() ? 1 : 0;
                }
            }
        }
        return faltam;
    }

    /** Preenche a caixa de a até b com o estado dado. */
    static void caixa(ServerLevel nivel, BlockPos a, BlockPos b, net.minecraft.world.level.block.state.BlockState estado) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            // UPDATE_CLIENTS sends the change without neighbour updates, so placed blocks do not
            // react to each other.
            nivel.setBlock(p, estado, Block.UPDATE_CLIENTS);
        }
    }

    /** Uma praça: piso polido com uma faixa de arenito liso a duas células da borda, e um
     *  poste com lanterna em cada canto. */
    static void praca(ServerLevel nivel, BlockPos centro, int meioX, int meioZ) {
        // Registered before placing, with the same coordinates faltas() reads back on both sides.
        PRACAS.add(new int[] {centro.getX(), centro.getY(), centro.getZ(), meioX, meioZ});
        for (int dx = -meioX; dx <= meioX; dx++) {
            for (int dz = -meioZ; dz <= meioZ; dz++) {
                // Distance to the nearest edge. With half-widths 5: dx 3, dz 0 gives min(2, 5) =
                // 2, the sandstone ring; 0, 1 and 3 or more stay deepslate.
                int folga = Math.min(meioX - Math.abs(dx), meioZ - Math.abs(dz));
                var estado = folga <= 1
                        ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                        : (folga == 2
                                ? Blocks.SMOOTH_SANDSTONE.defaultBlockState()
                                : Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                nivel.setBlock(centro.offset(dx, 0, dz), estado, Block.UPDATE_CLIENTS);
            }
        }
        for (int sx : new int[] {-1, 1}) {
            for (int sz : new int[] {-1, 1}) {
                // One cell in from each corner, starting one block above the floor: wall, wall,
                // lantern on top.
                var poste = centro.offset(sx * (meioX - 1), 1, sz * (meioZ - 1));
                nivel.setBlock(poste, Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState(), Block.UPDATE_CLIENTS);
                nivel.setBlock(poste.above(), Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState(), Block.UPDATE_CLIENTS);
                nivel.setBlock(poste.above(2), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Passos pra fotografar o chão de cima: câmera acima do centro, espera o piso inteiro no
     *  cliente, uma pausa e a foto. */
    static void chao(List<DevEndToEnd.Step> lista, String cena, Supplier<BlockPos> centro, double altura) {
        // Eye above the centre of the block, at the given height.
        Supplier<double[]> olho = () -> new double[] {
            centro.get().getX() + 0.5, centro.get().getY() + altura, centro.get().getZ() + 0.5
        };
        // O olhar aponta direto pra baixo, pro centro.
        lista.add(Passos.ate(
                "chão visto de cima",
                () -> Camera.saltar(olho.get(), new double[] {olho.get()[0], centro.get().getY(),
                    olho.get()[2]}),
                () -> Camera.em(olho.get())));
        // Same PRACAS as the server check, read from the client level.
        lista.add(Passos.ate("o piso inteiro no cliente", () -> faltasCliente() == 0));
        lista.add(Passos.esperar(1_500));
        lista.add(Gravador.foto("chao-" + cena));
    }

    /** Clica no bloco, espaçando os cliques, até a condição de aberto valer. */
    static DevEndToEnd.Step usar(String nome, Supplier<BlockPos> pos, DevEndToEnd.Check aberto) {
        long[] ultimo = new long[1];
        return Passos.ate(nome, () -> ultimo[0] = 0, () -> {
            if (aberto.done()) return true;
            // 1,5 s entre cliques.
            long agora = System.nanoTime();
            // Clicks again every 1.5 s until the open condition holds, in case a click did not
            // take.
            if (agora - ultimo[0] > 1_500_000_000L) {
                ultimo[0] = agora;
                E2eUi.useOn(pos.get());
            }
            return false;
        });
    }
}
