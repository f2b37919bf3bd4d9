/*
 * Drives the Signal Screen as a player would on a booted host and checks both the block entity and
 * the client-side caches. Most tests build a stone wall, place a screen on it with the item, and
 * then click the GUI, send payloads from the client and tick, or call server handlers directly.
 * Linked storage chests sit a few blocks away and are filled through their storage before being
 * linked. Many checks are handed to the mod's game test classes through assertPassed. The shared
 * steps are screenOnWall, which places the screen and returns its position, and tv, which reads
 * the block entity again each time.
 */
package io.github.sylelor.wirelessautomate.tv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.client.tv.TvClientValues;
import io.github.sylelor.wirelessautomate.client.tv.TvPreviewValues;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvCodeNotice;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorLayout;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorProbe;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvRect;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvStorageClient;
import io.github.sylelor.wirelessautomate.gametest.TvAccessGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvAreaGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvArtGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvCodeGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvEditGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvFeedGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvImageCapGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvImageGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvLibraryGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvPixelArtGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvPreviewGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvSavedLayoutsGameTests;
import io.github.sylelor.wirelessautomate.gametest.TvStorageFeedGameTests;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvAccessActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvStorageContentsPayload;
import io.github.sylelor.wirelessautomate.packet.TvStorageContentsRequestPayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** J38–J47, J62: the Signal Screen placed, sized, linked, browsed and moderated as a player would. */
class TvJobsTest {
    /**
     * An instance field, so Host.boot runs for each test instance; under JUnit's default lifecycle
     * that is once per test method.
     */
    private final Host host = Host.boot("io.github.sylelor.wirelessautomate");

    /**
     * The assertion sits inside the loop, so the first failing game test stops the run and the
     * methods after it in the list are not tried.
     */
    private void assertPassed(Class<?> holder, String... methods) {
        for (String method : methods) {
            GameTestInfo info = host.gameTest(holder, method);
            assertTrue(info.hasSucceeded(), method + ": " + info.getError());
        }
    }

    /** A stone wall three wide; the player puts a screen on the middle stone's north face. */
    private BlockPos screenOnWall(BlockPos wall) {
        // Three stone blocks at dx -1, 0 and 1, so the screen has wall on both sides of the middle
        // block.
        for (int dx = -1; dx <= 1; dx++) {
            host.setBlock(wall.offset(dx, 0, 0), Blocks.STONE.defaultBlockState());
        }
        // Using the screen item on the middle stone's north face places the screen one block
        // north, at wall.north().
        host.useItemOn(new ItemStack(ModItems.SIGNAL_SCREEN.get()), wall, Direction.NORTH);
        BlockPos pos = wall.north();
        // The check here gives a clear message if placement fails; tv otherwise just casts
        // whatever block entity is at the position.
        assertInstanceOf(TvBlockEntity.class, host.level().getBlockEntity(pos), "no screen was placed");
        return pos;
    }

    /**
     * Reads the block entity again on each call, so every assertion sees the current state rather
     * than a stale copy.
     */
    private TvBlockEntity tv(BlockPos pos) {
        return (TvBlockEntity) host.level().getBlockEntity(pos);
    }

    @Test
    void j38OwnerOpensTheScreenAndAppliesAWiderSize() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 300));
        // The player who placed the screen becomes its owner.
        assertEquals(host.player().getUUID(), tv(pos).owner());
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        assertInstanceOf(TvMenu.class, host.player().containerMenu);
        // Size tab: width "+" at (56, 41), then Apply at (8, 166).
        host.click(screen.getGuiLeft() + 56 + 7, screen.getGuiTop() + 41 + 7);
        host.click(screen.getGuiLeft() + 8 + 36, screen.getGuiTop() + 166 + 8);
        host.tick(2);
        // One press of width "+" followed by Apply gives a width of 2 once the two ticks have
        // passed, with the height still 1.
        assertEquals(2, tv(pos).area().width());
        assertEquals(1, tv(pos).area().height());
        host.closeScreen();
    }

    @Test
    void j38AreaRulesAndMenuChecks() {
        assertPassed(TvAreaGameTests.class, "faltaParede", "tochaNaFrenteBloqueia", "outraTelaSobrepoe", "tamanhoAcimaDoTeto");
        assertPassed(io.github.sylelor.wirelessautomate.gametest.TvMenuGameTests.class,
                "donoAbreOutroNao", "tamanhoForaDosLimitesRecusa", "menuInvalidoLonge");
    }

    @Test
    void j39LayoutSaveChecksOwnerAreaBytesAndRate() {
        assertPassed(TvEditGameTests.class, "donoSalvaERevisaoSobe", "quemNaoEDonoNemOperadorERecusado",
                "caixaForaDaAreaECortada", "acimaDoTetoERecusado", "layoutAcimaDoTetoDeBytesERecusado", "salvarAcimaDeDoisPorSegundoEBarradoEAvisado",
                "layoutAcimaDe256KbNaoCabeNoPacote");
        assertPassed(TvCodeGameTests.class, "layoutLegivelDeIdaEVolta", "arteVoltaIgualELixoNaoLe");
    }

    @Test
    void j39j40SavedStorageLayoutSendsLiveValuesToTheClient() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 390));
        BlockPos chestPos = new BlockPos(-356, 10, 388);
        host.place(chestPos, ModItems.STORAGE_CHEST.get());
        ((StorageChestBlockEntity) host.level().getBlockEntity(chestPos)).storage().insert(new ItemStack(Items.IRON_INGOT), 40, false);
        GlobalPos at = GlobalPos.of(host.level().dimension(), chestPos);
        // The link must succeed first; the layout below binds this same position.
        assertTrue(tv(pos).link(at));
        host.openMenu(pos);
        TvMenu menu = assertInstanceOf(TvMenu.class, host.player().containerMenu);
        // Builds a STORAGE layout for the screen's current area, bound to the chest's items, and
        // wraps it with TvLayout.of for sending.
        TvLayout layout = TvLayout.of(TvLayouts.build(TvLayouts.Kind.STORAGE, tv(pos).area(), key -> key, null,
                new TvLayouts.Storage(at, ResourceType.ITEM), List.of()));
        // The revision is read before sending, so a save shows as a higher revision afterwards.
        int revision = tv(pos).revision();
        PacketDistributor.sendToServer(new TvLayoutPayload(menu.containerId, layout));
        host.tick(2);
        assertTrue(tv(pos).revision() > revision, "the layout was not saved");
        // The menu is closed before the 45 ticks, and the values are then read from TvClientValues
        // by screen position, revision and binding index.
        host.closeScreen();
        host.tick(45);
        int bound = tv(pos).layout().bindings().size();
        assertTrue(bound > 0);
        boolean stored = false;
        // Every binding index is checked, since any one of them may carry the stored count; one
        // value of exactly 40.0 is enough.
        for (int i = 0; i < bound; i++) {
            stored |= TvClientValues.value(pos.asLong(), tv(pos).revision(), i) == 40.0;
        }
        assertTrue(stored, "the chest's 40 items did not reach the client");
    }

    @Test
    void j39InventoryKeyOnTheSizeTabAsksBeforeDroppingADraft() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 600));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        // Opens the Edit tab and adds a text piece, which must mark the editor dirty, before
        // moving to the Size tab.
        int[] at = screen.tabCenter(TvScreen.Tab.EDIT);
        host.click(at[0], at[1]);
        at = screen.editor().probe().paletteCenter(TvPieceType.TEXT);
        host.click(at[0], at[1]);
        assertTrue(screen.editor().dirty(), "the text piece did not make a draft");
        at = screen.tabCenter(TvScreen.Tab.SIZE);
        host.click(at[0], at[1]);
        // E is pressed while the Size tab shows a dirty draft; the screen must stay open and
        // return to the Edit tab instead of closing.
        host.key(GLFW.GLFW_KEY_E);
        assertInstanceOf(TvScreen.class, host.screen(), "E closed the screen and dropped the draft");
        assertEquals(TvScreen.Tab.EDIT, screen.currentTab());
        host.closeScreen();
    }

    @Test
    void j39SavedLayoutsEchoLeavesNoExtraUndoStep() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 660));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        int[] at = screen.tabCenter(TvScreen.Tab.EDIT);
        host.click(at[0], at[1]);
        TvEditorProbe probe = screen.editor().probe();
        at = probe.paletteCenter(TvPieceType.TEXT);
        host.click(at[0], at[1]);
        // The undo depth is taken after the piece is added and before Save, so the server's reply
        // must not add another undo entry or leave the draft dirty.
        int undo = probe.undoSize();
        at = probe.barCenter("SAVE");
        host.click(at[0], at[1]);
        host.tick(3);
        assertFalse(screen.editor().dirty(), "the echo left the draft dirty");
        assertEquals(undo, probe.undoSize(), "the server's echo became an undo step");
        host.closeScreen();
    }

    @Test
    void j45ClientUploadsAPictureThroughTheHashHandshake() throws IOException, InterruptedException {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 420));
        host.openMenu(pos);
        // A 16 by 16 ARGB image with one colored pixel, encoded as PNG in memory to serve as the
        // upload's bytes.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(5, 6, 0xFF5599DD);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        AtomicReference<TvImageUploader.Outcome> outcome = new AtomicReference<>();
        // The uploader reports through a callback; outcome::set stores the result so the loop
        // below can see when it arrives.
        TvImageUploader.upload(png.toByteArray(), "upload", outcome::set);
        // The upload reads and hashes on the IO pool: ticks with a pause, as a server's 50 ms tick gives it time.
        for (int i = 0; i < 2000 && outcome.get() == null; i++) {
            // At most 2000 rounds, each one tick plus a 5 ms sleep, so the test waits about 10
            // seconds of sleep before failing.
            host.tick();
            Thread.sleep(5);
        }
        assertNotNull(outcome.get(), "the upload never finished");
        assertTrue(outcome.get().ok(), "refused: " + outcome.get().refusal());
        // The hash the client reported must be present in the server's image store.
        assertTrue(TvImageStore.get(host.server()).contains(outcome.get().hash()));
        host.closeScreen();
    }

    @Test
    void j40LiveValuesReachNearbyViewers() {
        assertPassed(TvFeedGameTests.class, "telaRecebeOFluxoReal", "mandaSoParaQuemEstaPerto", "semAcessoViraNan");
        assertPassed(TvStorageFeedGameTests.class, "leQuantidadeCapacidadeEFracaoDoBau",
                "bauEmOutraDimensaoELeNoChunkDescarregadoMostraOUltimoNumero");
    }

    @Test
    void j41LinkerChoosesTheScreenAndTogglesAStorage() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 330));
        BlockPos chest = new BlockPos(-356, 10, 328);
        host.place(chest, ModItems.STORAGE_CHEST.get());
        GlobalPos at = GlobalPos.of(host.level().dimension(), chest);
        // Using the linker on the screen chooses it; each right-click on the chest then toggles
        // the link, on first and off second.
        host.useItemOn(new ItemStack(ModItems.LINKER.get()), pos, Direction.NORTH);
        host.rightClick(chest, Direction.UP);
        assertTrue(tv(pos).hasLink(at), "the storage was not linked");
        host.rightClick(chest, Direction.UP);
        assertFalse(tv(pos).hasLink(at), "a second click did not unlink");
    }

    @Test
    void j41LinkRules() {
        assertPassed(io.github.sylelor.wirelessautomate.gametest.TvLinkGameTests.class,
                "escolherATelaEsqueceORoteadorEViceVersa", "telaEmOutraDimensaoLiga", "recusasNaActionBar");
    }

    @Test
    void j42DesignerPreviewGetsTheDraftsNumbers() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 510));
        BlockPos chestPos = new BlockPos(-356, 10, 508);
        host.place(chestPos, ModItems.STORAGE_CHEST.get());
        ((StorageChestBlockEntity) host.level().getBlockEntity(chestPos)).storage().insert(new ItemStack(Items.GOLD_INGOT), 25, false);
        GlobalPos at = GlobalPos.of(host.level().dimension(), chestPos);
        assertTrue(tv(pos).link(at));
        // The layout is set on the block entity directly, with no packet; the STORED binding for
        // the chest's items must be part of it.
        tv(pos).setLayout(TvLayout.of(TvLayouts.build(TvLayouts.Kind.STORAGE, tv(pos).area(), key -> key, null,
                new TvLayouts.Storage(at, ResourceType.ITEM), List.of())));
        TvBinding stored = TvBinding.storage(ResourceType.ITEM, at, TvStorageMetric.STORED, Optional.empty());
        assertTrue(tv(pos).layout().bindings().contains(stored));
        // The open editor's draft asks the server for its bindings' numbers.
        assertInstanceOf(TvScreen.class, host.openMenu(pos));
        // 45 ticks let the open editor's draft request its numbers and receive them; the binding
        // must then read the 25 gold ingots.
        host.tick(45);
        assertEquals(25.0, TvPreviewValues.value(stored), 1e-9);
        host.closeScreen();
    }

    @Test
    void j42PreviewOfMoreThan256BindingsAsksOnce() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 630));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        int id = screen.getMenu().containerId;
        GlobalPos at = GlobalPos.of(host.level().dimension(), new BlockPos(-356, 10, 628));
        List<TvBinding> many = new ArrayList<>();
        // 300 storage bindings, one per block stacked upward from the same position, so there are
        // more than 256 in a single request.
        for (int i = 0; i < 300; i++) {
            many.add(TvBinding.storage(ResourceType.ITEM, GlobalPos.of(at.dimension(), at.pos().above(i)),
                    TvStorageMetric.STORED, Optional.empty()));
        }
        TvPreviewValues.request(id, many);
        // The version is read after the first request, so any change caused by the identical
        // second request shows as a difference.
        int version = TvPreviewValues.version();
        TvPreviewValues.request(id, many);
        assertEquals(version, TvPreviewValues.version(), "the same question was asked again");
        host.closeScreen();
    }

    @Test
    void j42PreviewNumbersFollowTheEditorsAccess() {
        assertPassed(TvPreviewGameTests.class, "acessoDeQuemEditaDecideOsNumeros", "segueMandandoSoQuandoMuda",
                "paraAoFecharOMenu", "tetoDeLigacoes");
    }

    @Test
    void j43LibrarySavesRenamesRemovesWithinCaps() {
        assertPassed(TvLibraryGameTests.class, "salvarRenomearERemoverPeloMenu", "cotaDeBytesPorJogadorRecusaComoCheia",
                "acaoSemOMenuAbertoERecusada", "removerImagemTiraTodasAsCopiasDoComponente");
        assertPassed(TvSavedLayoutsGameTests.class, "aplicarTrocaPecasFundoELinhasMasMantemOTema");
    }

    @Test
    void j44PixelArtsSavedAndSentNearbyOnce() {
        assertPassed(TvPixelArtGameTests.class, "salvarRenomearERemoverArtePeloMenu", "tetoDePixelsDaTela");
        assertPassed(TvArtGameTests.class, "pacoteDeArtesVaiPertoUmaVezPorMudanca", "pacoteDeArtesNaoVaiAQuemEstaLonge",
                "aberturaDoMenuMandaAsArtes");
    }

    @Test
    void j44PixelArtSaveEndsTheSavingStateWhenTheReplyArrives() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 510));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        int[] at = screen.tabCenter(TvScreen.Tab.EDIT);
        // click returns the host, so the tick chains; that one tick lets the Edit tab open before
        // the Arts tab is clicked.
        host.click(at[0], at[1]).tick();
        at = screen.editor().probe().leftTabCenter("ARTS");
        host.click(at[0], at[1]);
        at = screen.editor().pixel().artsButtonCenter("NEW");
        host.click(at[0], at[1]);
        at = screen.editor().pixel().buttonCenter("SAVE");
        host.click(at[0], at[1]);
        // Saving is set right after the click; one tick later the reply has arrived, so saving
        // must be off and the pixel editor closed.
        assertTrue(screen.editor().pixel().saving(), "saving until the reply");
        host.tick();
        assertFalse(screen.editor().pixel().saving(), "the reply arrived but the editor still waits");
        assertFalse(screen.editor().pixel().isOpen(), "a confirmed save closes the pixel editor");
        host.closeScreen();
    }

    @Test
    void j45PictureUploadHandshakeCapsAndDelivery() {
        assertPassed(TvImageGameTests.class, "envioCompletoGuardaOArquivoEEntraNaBiblioteca", "envioRepetidoNaoPedeOsBytes",
                "limitePorMinutoETravaAutomatica", "bytesQueNaoBatemComODeclaradoSaoRecusados", "desligadoRecusaTudo");
    }

    @Test
    void j43ComponentSavedRenamedAndRemovedReachesTheClientLibrary() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 450));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        int id = screen.getMenu().containerId;
        // Pieces of a CLOCK layout, built with null in the argument that takes a TvLayouts.Storage
        // in the storage tests.
        var pieces = TvLayouts.build(TvLayouts.Kind.CLOCK, tv(pos).area(), key -> key, null, null, List.of());
        // The library is opened before saveComponent is sent; both are handled within the
        // following two ticks, after which the client library must list Relogio.
        PacketDistributor.sendToServer(TvLibraryActionPayload.open(id));
        PacketDistributor.sendToServer(TvLibraryActionPayload.saveComponent(id, new TvComponent("Relogio", pieces)));
        host.tick(2);
        assertTrue(TvLibraryClient.components().stream().anyMatch(c -> c.name().equals("Relogio")), "not in the client library");
        // Renames Relogio to Hora, then removes Hora, checking the client library two ticks after
        // each step.
        PacketDistributor.sendToServer(TvLibraryActionPayload.rename(id, TvLibraryActionPayload.Kind.COMPONENT, "Relogio", "Hora"));
        host.tick(2);
        assertTrue(TvLibraryClient.components().stream().anyMatch(c -> c.name().equals("Hora")));
        PacketDistributor.sendToServer(TvLibraryActionPayload.remove(id, TvLibraryActionPayload.Kind.COMPONENT, "Hora"));
        host.tick(2);
        assertTrue(TvLibraryClient.components().stream().noneMatch(c -> c.name().equals("Hora")));
        host.closeScreen();
    }

    @Test
    void j43ClickingARowWhileTheNameFieldIsOpenActsOnThatRow() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 690));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        int id = screen.getMenu().containerId;
        var pieces = TvLayouts.build(TvLayouts.Kind.CLOCK, tv(pos).area(), key -> key, null, null, List.of());
        PacketDistributor.sendToServer(TvLibraryActionPayload.open(id));
        // Two components saved from the same pieces, so removing one can be told apart from
        // removing the other.
        PacketDistributor.sendToServer(TvLibraryActionPayload.saveComponent(id, new TvComponent("Alfa", pieces)));
        PacketDistributor.sendToServer(TvLibraryActionPayload.saveComponent(id, new TvComponent("Beta", pieces)));
        host.tick(2);
        int[] at = screen.tabCenter(TvScreen.Tab.EDIT);
        host.click(at[0], at[1]).tick();
        TvEditorProbe probe = screen.editor().probe();
        // With false this targets Alfa's row, which opens the name field; with true it targets
        // Alfa's remove button.
        at = probe.componentButton("Alfa", false);
        host.click(at[0], at[1]);
        assertTrue(probe.componentNaming(), "the rename field did not open");
        // The first click on Alfa's remove button closes the field and arms Alfa, the second removes it.
        at = probe.componentButton("Alfa", true);
        host.click(at[0], at[1]);
        assertFalse(probe.componentNaming(), "the field stayed open");
        at = probe.componentButton("Alfa", true);
        host.click(at[0], at[1]);
        host.tick(2);
        // Alfa gone and Beta kept shows that the clicks acted on Alfa's row, not on another row.
        assertTrue(TvLibraryClient.components().stream().noneMatch(c -> c.name().equals("Alfa")), "Alfa was not removed");
        assertTrue(TvLibraryClient.components().stream().anyMatch(c -> c.name().equals("Beta")), "Beta was removed");
        host.closeScreen();
    }

    @Test
    void j46OwnerManagesAccessAndTheAnswerReachesTheClientMenu() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 480));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        TvMenu client = screen.getMenu();
        assertTrue(client.manage(), "the owner cannot manage the list");
        // The access version is read before the request, so a rise shows that an answer reached
        // the open client menu.
        int version = client.accessVersion();
        // The owner cannot invite himself: the refusal comes back to the open menu.
        PacketDistributor.sendToServer(new TvAccessActionPayload(client.containerId, TvAccessActionPayload.Action.ADD_PLAYER,
                Optional.empty(), host.player().getGameProfile().getName()));
        host.tick(2);
        assertTrue(client.accessVersion() > version, "no access answer reached the client");
        assertTrue(client.accessNotice().contains("owner"), client.accessNotice());
        // The owner's own name is refused: the notice mentions the owner and the screen's access
        // list stays empty.
        assertTrue(tv(pos).access().isEmpty());
        host.closeScreen();
    }

    @Test
    void j46AccessListOwnerOnly() {
        assertPassed(TvAccessGameTests.class, "convidadoEditaComoODono", "removidoENaoConvidadoNaoEditam",
                "soODonoMexeNaLista", "asAcoesTemLimitePorSegundo");
    }

    @Test
    void j45EditorBarKeepsItsToolsAndLeavesPicturesImportReachable() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 540));
        TvScreen screen = assertInstanceOf(TvScreen.class, host.openMenu(pos));
        int[] edit = screen.tabCenter(TvScreen.Tab.EDIT);
        host.click(edit[0], edit[1]);
        assertEquals(TvScreen.Tab.EDIT, screen.currentTab());
        TvEditorProbe probe = screen.editor().probe();
        // The bar's rectangle is worked out from the screen's left, top, width and height; each
        // listed tool's center must fall inside it.
        TvRect bar = TvEditorLayout.of(screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize(), screen.getYSize()).buttons();
        for (String tool : List.of("UNDO", "REDO", "GROUP", "UNGROUP", "SAVE_COMPONENT", "DUPLICATE", "REMOVE", "SAVE")) {
            int[] c = probe.barCenter(tool);
            assertTrue(bar.contains(c[0], c[1]), tool + " at " + c[0] + "," + c[1] + " is outside the bar " + bar);
        }
        // Import with text that is no picture answers with the "not a picture" notice.
        host.minecraft().keyboardHandler.setClipboard("not a picture");
        // With plain text in the clipboard, choosing Pictures and then Import must set the notice
        // kind to INVALID.
        int[] pictures = probe.librarySegmentCenter("PICTURES");
        host.click(pictures[0], pictures[1]);
        int[] importButton = probe.picturesButtonCenter("IMPORT");
        host.click(importButton[0], importButton[1]);
        assertEquals(TvCodeNotice.Kind.INVALID, TvCodeNotice.current());
        host.closeScreen();
    }

    @Test
    void j47EditorBrowsesALinkedChestsItems() {
        BlockPos pos = screenOnWall(new BlockPos(-360, 10, 360));
        BlockPos chestPos = new BlockPos(-356, 10, 358);
        host.place(chestPos, ModItems.STORAGE_CHEST.get());
        var chest = (StorageChestBlockEntity) host.level().getBlockEntity(chestPos);
        // Three item kinds with counts 50, 200 and 10, so the reply has three entries with
        // distinct counts.
        chest.storage().insert(new ItemStack(Items.IRON_INGOT), 50, false);
        chest.storage().insert(new ItemStack(Items.REDSTONE), 200, false);
        chest.storage().insert(new ItemStack(Items.COBBLESTONE), 10, false);
        GlobalPos at = GlobalPos.of(host.level().dimension(), chestPos);
        assertTrue(tv(pos).link(at));
        host.openMenu(pos);
        TvMenu menu = assertInstanceOf(TvMenu.class, host.player().containerMenu);

        // The version is read before the request, so a rise shows the reply reached the client
        // editor.
        int version = TvStorageClient.version();
        PacketDistributor.sendToServer(new TvStorageContentsRequestPayload(menu.containerId, at, ""));
        host.tick(2);
        assertTrue(TvStorageClient.version() > version, "no answer reached the editor");

        // The handler is also called directly so the reply can be inspected: the empty query lists
        // all 3 kinds, and the first entry is redstone, which has the largest count at 200.
        TvStorageContentsPayload all = TvStorageContents.handle(host.player(), new TvStorageContentsRequestPayload(menu.containerId, at, ""));
        assertNotNull(all);
        assertEquals(3, all.total());
        assertEquals(Items.REDSTONE, net.minecraft.core.registries.BuiltInRegistries.ITEM.get(all.items().get(0).item()));
        // The query "iron" leaves only the iron ingots, so the total is 1.
        assertEquals(1, TvStorageContents.handle(host.player(), new TvStorageContentsRequestPayload(menu.containerId, at, "iron")).total());
        // A storage not linked to the screen is not read.
        assertEquals(null, TvStorageContents.handle(host.player(),
                new TvStorageContentsRequestPayload(menu.containerId, GlobalPos.of(at.dimension(), chestPos.east()), "")));
        host.closeScreen();
    }

    @Test
    void j62OperatorListsRemovesAndBansScreenImages() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(3, 4, 0xFF12AB34);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        TvImageStore store = TvImageStore.get(host.server());
        // Stores the PNG under the player's id; TvImageHash.of over the same bytes gives the key
        // that contains checks.
        assertTrue(store.putForTests(png.toByteArray(), host.player().getUUID()));
        String hash = TvImageHash.of(png.toByteArray());
        assertTrue(store.contains(hash));

        // Commands return their count; the listing reports at least the one stored image.
        assertTrue(host.command("wa screen images") >= 1);
        // Removal by the short hash returns 1 and drops the image; the same command again returns
        // 0 because nothing is left to remove.
        assertEquals(1, host.command("wa screen image remove " + TvImageHash.brief(hash)));
        assertFalse(store.contains(hash));
        assertEquals(0, host.command("wa screen image remove " + TvImageHash.brief(hash)));

        // Ban and unban by player name each return 1 and switch banned for that player's id.
        assertEquals(1, host.command("wa screen image ban " + host.player().getGameProfile().getName()));
        assertTrue(store.banned(host.player().getUUID()));
        assertEquals(1, host.command("wa screen image unban " + host.player().getGameProfile().getName()));
        assertFalse(store.banned(host.player().getUUID()));
    }
}
