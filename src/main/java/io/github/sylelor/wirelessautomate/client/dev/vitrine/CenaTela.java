/*
 * Builds a showcase scene and queues the steps that record it. The wall has three screens; one of
 * them is a panel linked to a battery network. The build step puts up the quartz wall and saves
 * two pixel arts and a stats component to the owner's library. It also creates the network, the
 * two storage blocks with their routers, and the three screens with their layouts. The recorded
 * steps then open the panel, insert that component from the library and drag it to (82, 30). After
 * saving, they close the screen. Positions come from suppliers over Palco.base(indice), so they
 * are worked out when each step runs; the step list itself runs in the order it is built.
 */
package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.dev.E2eWorld;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvCodes;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * A Tela: uma parede com três telas — o painel ligado a uma bateria, uma arte e um ícone.
 * No painel, o editor insere o componente "Battery stats", arrasta e salva.
 */
final class CenaTela {

    static final String NOME = "tela";

    /**
     * Shared height of every screen area and of the art layouts, so each art is laid out at the
     * same height as its screen.
     */
    private static final int ALTURA = 4;
    /**
     * X offsets and widths of the three screens, measured from the base; every screen sits one
     * block up, at z offset 0.
     */
    private static final int PAINEL_X = 11;
    private static final int PAINEL_L = 7;
    private static final int ARTE_X = 3;
    private static final int ARTE_L = 8;
    private static final int ICONE_X = -6;
    private static final int ICONE_L = 4;
    private static final int BATERIA_X = 14;

    /**
     * Cursor travel time and pause after each click, passed to Cursor.tocar.
     */
    private static final long IR_MS = 380;
    private static final long DEPOIS_MS = 220;

    private CenaTela() {}

    /**
     * Steps are only queued here; every supplier reads the base again when its step runs.
     */
    static void passos(List<DevEndToEnd.Step> lista, int indice) {
        Supplier<BlockPos> base = () -> Palco.base(indice);
        Supplier<BlockPos> painel = () -> base.get().offset(PAINEL_X, 1, 0);
        lista.add(Palco.montar(NOME, nivel -> montar(nivel, base.get()), () -> base.get().offset(PAINEL_X, 1, 0)));
        Palco.chao(lista, NOME, () -> base.get().offset(1, -1, -6), 30);

        // A tomada da parede inteira.
        Supplier<double[][]> aberta = () -> {
            BlockPos b = base.get();
            // In each pair, the first row is the point Camera.em checks for arrival after
            // Camera.saltar, and the second is the other point passed to saltar.
            return new double[][]{
                    { b.getX() + 1.5, b.getY() + 2.4, b.getZ() - 12.5 },
                    { b.getX() + 1.5, b.getY() + 3.0, b.getZ() + 0.8 },
            };
        };
        // O close do painel.
        Supplier<double[][]> junto = () -> {
            BlockPos b = base.get();
            return new double[][]{
                    { b.getX() + PAINEL_X + 3.5, b.getY() + 3.0, b.getZ() - 4.6 },
                    { b.getX() + PAINEL_X + 3.5, b.getY() + 3.0, b.getZ() + 0.5 },
            };
        };

        // Jumps the camera and holds this step until it is at the wide shot's first point.
        lista.add(Passos.ate("câmera na parede", () -> Camera.saltar(aberta.get()[0], aberta.get()[1]),
                () -> Camera.em(aberta.get()[0])));
        // Longa pausa antes de gravar.
        lista.add(Passos.esperar(20000));

        // Recording starts only after the long wait, so the settling time is not captured.
        lista.add(Gravador.iniciar(NOME));
        // Vem da parede inteira até o painel.
        lista.add(Camera.mover(2800, t -> Camera.entre(aberta.get(), junto.get(), t)));
        lista.add(Passos.esperar(2600));
        // Done only when a TvScreen is open for exactly the panel's position, not for some other
        // screen.
        lista.add(Palco.usar("abrir a Tela do painel", painel,
                () -> Minecraft.getInstance().screen instanceof TvScreen tela
                        && tela.getMenu().pos().equals(painel.get())));
        lista.add(Cursor.centralizar());

        // Aba de edição.
        Cursor.tocar(lista, () -> tela().tabCenter(TvScreen.Tab.EDIT), IR_MS, DEPOIS_MS);

        // Componentes da biblioteca.
        Cursor.tocar(lista, () -> editor().probe().leftTabCenter("COMPONENTS"), IR_MS, DEPOIS_MS);
        // The component was saved on the server during the build, so this waits until the client
        // library lists it before clicking.
        lista.add(Passos.ate("componente na biblioteca",
                () -> TvLibraryClient.components().stream().anyMatch(c -> c.name().equals("Battery stats"))));
        // A contagem de ANTES diz qual peça é a nova.
        int[] antes = new int[1];
        // The count is taken when the step runs, not when the list is built. The piece at index
        // antes[0] is then treated as the inserted one.
        lista.add(Passos.agir("peças de antes", () -> antes[0] = editor().draft().pieces().size()));
        Cursor.tocar(lista, () -> editor().probe().componentCenter("Battery stats"), IR_MS, DEPOIS_MS);
        lista.add(Passos.ate("componente inserido", () -> editor().draft().pieces().size() > antes[0]));
        // Arrasta a peça nova até (82, 30) da tela.
        lista.add(Cursor.arrastar(() -> editor().probe().pieceCenter(antes[0]), () -> {
            // The drop point is the piece's current centre plus its distance to (82, 30) in canvas
            // pixels. For example, a piece at x 10 with scale 2 is moved right by round(72 * 2) =
            // 144 pixels.
            TvPiece cartao = editor().draft().pieces().get(antes[0]);
            int[] de = editor().probe().pieceCenter(antes[0]);
            float escala = editor().probe().canvasScale();
            return new int[]{ de[0] + Math.round((82 - cartao.x()) * escala),
                              de[1] + Math.round((30 - cartao.y()) * escala) };
        }, 900));
        lista.add(Passos.esperar(220));

        // Salva e espera o editor ficar limpo.
        Cursor.tocar(lista, () -> editor().probe().barCenter("SAVE"), IR_MS, 500);
        // Waits for the dirty flag to clear before closing.
        lista.add(Passos.ate("salvo", () -> !editor().dirty()));

        // Fecha e volta à tomada da parede inteira.
        Cursor.tocar(lista, () -> tela().closeCenter(), IR_MS, DEPOIS_MS);
        // Waits until no screen is open before the camera moves back along the reverse of the
        // opening move.
        lista.add(Passos.ate("tela fechada", () -> Minecraft.getInstance().screen == null));
        lista.add(Camera.mover(2400, t -> Camera.entre(junto.get(), aberta.get(), t)));
        lista.add(Passos.esperar(3400));
        lista.add(Gravador.parar());
    }

    /**
     * A null screen casts to null. Any other screen type throws ClassCastException, so this is
     * used only while the TvScreen is open.
     */
    private static TvScreen tela() {
        return (TvScreen) Minecraft.getInstance().screen;
    }

    private static TvEditorTab editor() {
        return tela().editor();
    }

    /**
     * A parede: o painel ligado à bateria, a tela da arte e a do ícone, e o componente de
     * estatísticas salvo na biblioteca.
     */
    private static void montar(ServerLevel nivel, BlockPos b) {
        MinecraftServer servidor = nivel.getServer();
        // The owner is the first player in the list; get(0) throws if nobody is online.
        UUID dono = servidor.getPlayerList().getPlayers().get(0).getUUID();

        Palco.praca(nivel, b.offset(1, -1, -6), 17, 12);
        // Parede de quartzo com pilares e lanternas.
        Palco.caixa(nivel, b.offset(-10, 0, 1), b.offset(12, 5, 1), Blocks.QUARTZ_BRICKS.defaultBlockState());
        Palco.caixa(nivel, b.offset(-10, 6, 1), b.offset(12, 6, 1), Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState());
        // Each of these x offsets gets a pillar, a chiselled cap and a lantern on top.
        for (int x : new int[]{12, 4, -5, -10}) {
            Palco.caixa(nivel, b.offset(x, 0, 0), b.offset(x, 5, 0), Blocks.QUARTZ_PILLAR.defaultBlockState());
            nivel.setBlock(b.offset(x, 6, 0), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(), 2);
            nivel.setBlock(b.offset(x, 7, 0), Blocks.LANTERN.defaultBlockState(), 2);
        }
        Palco.caixa(nivel, b.offset(-9, 0, 0), b.offset(11, 0, 0), Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState());

        // Both arts must exist on disk, or the build fails through arte.
        TvPixelArt cena = arte("arte-vitrine.txt");
        TvPixelArt icone = arte("icone-vitrine.txt");
        TvLibrary biblioteca = TvLibrary.get(servidor);
        biblioteca.saveArt(dono, cena);
        biblioteca.saveArt(dono, icone);

        // bateria builds the network and returns the battery's position, which becomes the
        // dimension-qualified link target.
        GlobalPos bateria = GlobalPos.of(nivel.dimension(), bateria(nivel, b, dono));

        // O PAINEL principal: liga à bateria e recebe o layout com o ícone.
        tela(nivel, b, PAINEL_X, PAINEL_L, dono).link(bateria);
        // This second call finds the entity made by the previous line and does not rebuild it, so
        // the link and the layout land on the same screen.
        tela(nivel, b, PAINEL_X, PAINEL_L, dono).setLayout(TelaPainel.painel(icone, bateria));

        // O componente vai para a biblioteca, onde a aba Editar o encontra.
        biblioteca.saveComponent(dono, TelaPainel.estatisticas(bateria));

        // Each art is laid out at its screen's width and ALTURA, matching the area given to that
        // screen.
        tela(nivel, b, ARTE_X, ARTE_L, dono).setLayout(TelaPainel.arte(cena, ARTE_L, ALTURA));
        tela(nivel, b, ICONE_X, ICONE_L, dono).setLayout(TelaPainel.arte(icone, ICONE_L, ALTURA));
    }

    /**
     * The screen block is placed only if no TvBlockEntity is there. Owner and area are therefore
     * set only on creation, and an existing screen is reused as it is.
     */
    private static TvBlockEntity tela(ServerLevel nivel, BlockPos b, int x, int largura, UUID dono) {
        BlockPos pos = b.offset(x, 1, 0);
        if (!(nivel.getBlockEntity(pos) instanceof TvBlockEntity)) {
            nivel.setBlockAndUpdate(pos, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState()
                    .setValue(TvBlock.FACING, Direction.NORTH));
            TvBlockEntity nova = (TvBlockEntity) nivel.getBlockEntity(pos);
            nova.setOwner(dono);
            nova.setArea(TvArea.grown(largura, ALTURA, TvArea.Grow.UP_RIGHT));
        }
        return (TvBlockEntity) nivel.getBlockEntity(pos);
    }

    /**
     * Uma rede com a bateria e um cofre três blocos abaixo, cada um com um roteador em cima:
     * o da bateria extrai energia, o do cofre insere.
     */
    private static BlockPos bateria(ServerLevel nivel, BlockPos b, UUID dono) {
        // Each call creates a new network named "Screen Wall". The battery is then filled to
        // capacity * 62 / 100 (1000 gives 620), multiplying first so the integer division does not
        // lose the percentage.
        MinecraftServer servidor = nivel.getServer();
        UUID rede = NetworkSavedData.get(servidor).create(dono, "Screen Wall").id();

        BlockPos bateria = b.offset(BATERIA_X, 0, 0);
        // The second storage block goes three blocks below the battery.
        BlockPos cofre = bateria.below(3);
        for (BlockPos pos : new BlockPos[]{ bateria, cofre }) {
            // Both blocks are battery storage. The lower one is ULTIMATE tier and the battery is
            // EMERALD, whose capacity is used for the fill. The identity check works because the
            // loop walks these same two objects.
            nivel.setBlockAndUpdate(pos, ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState()
                    .setValue(RouterBlock.TIER, pos == cofre ? RouterTier.ULTIMATE : RouterTier.EMERALD));
        }
        // A bateria começa com 62% da capacidade.
        long capacidade = Config.storageCapacity(StorageKind.BATTERY, RouterTier.EMERALD);
        ((StorageBatteryBlockEntity) nivel.getBlockEntity(bateria)).store().insert(capacidade * 62 / 100, false);

        // Each storage block gets an EMERALD router above it, facing up and on the same network.
        // Its UP energy face extracts for the battery and inserts for the lower block.
        for (BlockPos maquina : new BlockPos[]{ bateria, cofre }) {
            nivel.setBlockAndUpdate(maquina.above(), ModBlocks.ROUTER.get().defaultBlockState()
                    .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.EMERALD));
            RouterBlockEntity roteador = E2eWorld.router(servidor, maquina.above());
            roteador.setNetworkId(rede);
            roteador.setMode(ResourceType.ENERGY, Direction.UP,
                    maquina == bateria ? PortMode.EXTRACT : PortMode.INSERT);
        }
        // Returns the battery, not the lower block, as the panel's link target.
        return bateria;
    }

    /** Carrega uma arte de Vitrine.DIR/entrada, gerada pelo script arte_vitrine.py. */
    private static TvPixelArt arte(String arquivo) {
        try {
            TvCodes.Read<TvPixelArt> lida = TvCodes.readArt(
                    Files.readString(Path.of(Vitrine.DIR, "entrada", arquivo)));
            if (lida.value() == null)
                throw new DevEndToEnd.StepFailure(arquivo + " não lê: " + lida.error());
            return lida.value();
        } catch (Exception e) {
            throw new IllegalStateException("falta " + arquivo + " em " + Vitrine.DIR
                    + "/entrada (scripts/curseforge/arte_vitrine.py)", e);
        }
    }
}
