/*
 * Game tests for what keeps a stored picture alive and for picture data in saved components and
 * config reloads. The first test swaps the store clock for a hand-moved AtomicLong. It saves a
 * component and a saved layout that both use pictures, then syncs the library so the store counts
 * those uses. Cleanup after the clock has advanced must then spare both pictures, and after both
 * entries are removed and synced again a second cleanup removes them. The second test round-trips
 * components through the NBT codec. The third flips the image config off and on and counts the
 * broadcasts TvImageState sends. The two tests in the shared batch change process-wide state,
 * restore it in finally, and succeed only after that.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvImageConfig;
import io.github.sylelor.wirelessautomate.tv.TvImageFormat;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.github.sylelor.wirelessautomate.tv.TvImageState;
import io.github.sylelor.wirelessautomate.tv.TvImageStore;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvSavedLayouts;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A biblioteca de componentes segura a imagem, e a carga do mundo enxerga onde
 * cada uma está sendo usada.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvImageHoldGameTests {
    private static final BlockPos A = new BlockPos(1, 1, 1);
    /**
     * Batch shared by the clock test and the config test, both of which change state outside the
     * test structure.
     */
    private static final String CONFIG = "wirelessautomate_config_tv";

    private TvImageHoldGameTests() {
    }

    /**
     * A 32×32 top-aligned image piece referencing the given picture id, the same builder used by
     * the delivery tests.
     */
    private static TvPiece image(UUID id) {
        return new TvPiece(TvPieceType.IMAGE, 0, 0, 32, 32, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(Optional.of(id), 0,
                        TvPartStyle.VAlign.TOP)));
    }

    /**
     * A imagem de um componente ou layout salvo conta como uso na biblioteca, de
     * ponta a ponta: o componente ou layout leva a referência, a carga do mundo
     * enxerga a fotografia, e nada passa do prazo enquanto um dos dois estiver de
     * pé. Quando os dois saem, a imagem sai depois do prazo.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void componenteELayoutSalvoSeguramAImagem(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        UUID id = player.getUUID();
        MinecraftServer server = helper.getLevel().getServer();
        // The store reads time from this counter from here until the finally block, so cleanup
        // only sees time move when addAndGet is called.
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        TvImageStore.setClockForTests(now::get);
        try {
            TvImageStore store = TvImageStore.get(server);
            TvLibrary library = TvLibrary.get(server);
            byte[] inComponent = TvImageGameTests.png(12, 12, 41);
            byte[] inLayout = TvImageGameTests.png(12, 12, 42);
            store.putForTests(inComponent, id);
            store.putForTests(inLayout, id);
            TvPicture a = store.picture(TvImageHash.of(inComponent));
            TvPicture b = store.picture(TvImageHash.of(inLayout));
            // Built from a PNG that is never put into the store, so it stands for a picture the
            // store does not have.
            TvPicture missing = new TvPicture(TvImageHash.of(TvImageGameTests.png(4, 4, 43)), TvImageFormat.PNG, 4, 4,
                    1, Optional.empty());
            TvComponent component = new TvComponent("Com imagem", List.of(image(a.id()), image(missing.id())),
                    Optional.empty(), List.of(a, missing));
            // The component's pictures pass through store.resolve before saving; after syncLibrary
            // the saved list is checked to hold only picture a.
            helper.assertValueEqual(library.saveComponent(id,
                    component.withPictures(store.resolve(component.pictures()))), TvLibrary.Result.OK,
                    "o componente salvo");
            TvLayout screen = TvLayout.of(List.of(image(b.id())), TvTheme.DEFAULT, TvBackground.DEFAULT, false,
                    List.of(), List.of(b));
            // Wrapping the layout as a component keeps the layout's picture list, checked on the
            // next line to be just b.
            TvComponent saved = TvSavedLayouts.of("Layout com imagem", screen, TvArea.SINGLE);
            helper.assertValueEqual(saved.pictures(), List.of(b), "o layout salvo leva a imagem que usa");
            helper.assertValueEqual(library.saveComponent(id, saved), TvLibrary.Result.OK, "o layout salvo");
            // The sync makes each picture count one library use, as the entry checks below
            // confirm.
            TvImageStore.syncLibrary(server, id);
            helper.assertValueEqual(library.components(id).stream()
                    .filter(c -> c.name().equals("Com imagem")).findFirst().orElseThrow().pictures(), List.of(a),
                    "a imagem que o armazém não tem saiu");
            helper.assertTrue(library.pictureRefs().get(id).containsAll(List.of(a.hash(), b.hash())),
                    "a recontagem da carga do mundo vê as duas");
            helper.assertValueEqual(store.entry(a.hash()).libraries(), 1, "o componente conta como uso");
            helper.assertValueEqual(store.entry(b.hash()).libraries(), 1, "o layout salvo conta como uso");
            // Both pictures survive this cleanup only because each still has one library use.
            now.addAndGet(600001L);
            store.cleanupNowForTests();
            helper.assertTrue(store.contains(a.hash()) && store.contains(b.hash()),
                    "a limpeza não apaga o que um componente ou layout salvo usa");
            // Removing both entries and syncing again drops the uses to zero, so the next cleanup
            // after another clock jump deletes both pictures.
            library.removeComponent(id, "Com imagem");
            library.removeComponent(id, "Layout com imagem");
            TvImageStore.syncLibrary(server, id);
            now.addAndGet(600001L);
            store.cleanupNowForTests();
            helper.assertFalse(store.contains(a.hash()) || store.contains(b.hash()),
                    "sem componente nem layout, sai depois do prazo");
        } finally {
            // Runs even when an assertion throws, so the hand-moved clock is not left installed
            // for later tests.
            TvImageStore.setClockForTests(null);
        }
        helper.succeed();
    }

    /**
     * The two-argument constructor is given no picture list; its encoded tag must parse back with
     * an empty list, and the second half compares the whole parsed record with the original using
     * equals.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void componenteAntigoLeSemImagens(GameTestHelper helper) {
        // Um componente salvo sem a chave de imagens tem de continuar lendo; com
        // imagens, faz ida e volta.
        TvComponent old = new TvComponent("Antigo", List.of(image(UUID.randomUUID())));
        CompoundTag encoded = (CompoundTag) TvComponent.CODEC.encodeStart(NbtOps.INSTANCE, old).getOrThrow();
        helper.assertTrue(TvComponent.CODEC.parse(NbtOps.INSTANCE, encoded).getOrThrow().pictures().isEmpty(),
                "o componente sem a chave lê sem imagens");
        byte[] png = TvImageGameTests.png(8, 8, 44);
        // Made from the hash alone and never stored; the codec round trip does not involve the
        // store.
        TvPicture picture = new TvPicture(TvImageHash.of(png), TvImageFormat.PNG, 8, 8, 1, Optional.empty());
        TvComponent with = new TvComponent("Novo", List.of(image(picture.id())), Optional.empty(), List.of(picture));
        CompoundTag tag = (CompoundTag) TvComponent.CODEC.encodeStart(NbtOps.INSTANCE, with).getOrThrow();
        helper.assertValueEqual(TvComponent.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(), with,
                "ida e volta com a imagem");
        helper.succeed();
    }

    /**
     * Desligar as imagens manda o aviso na hora, e religá-las manda o aviso de
     * novo. Recarregar a config sem mudar o valor não manda nada.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void recargaDaConfigDesligaAsImagensNaHora(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        byte[] png = TvImageGameTests.png(16, 16, 45);
        TvPicture picture = new TvPicture(TvImageHash.of(png), TvImageFormat.PNG, 16, 16, 1, Optional.empty());
        // A block entity built without being placed, used only to read its update tag while images
        // are off.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(A),
                ((TvBlock) ModBlocks.SIGNAL_SCREEN.get()).defaultBlockState()
                        .setValue(TvBlock.FACING, Direction.NORTH));
        tv.setLayout(TvLayout.of(List.of(image(picture.id())), TvTheme.DEFAULT, TvBackground.DEFAULT, false,
                List.of(), List.of(picture)));
        // The broadcast counter is cumulative, so counts are checked against this baseline.
        int before = TvImageState.broadcastsForTests();
        try {
            // The new value takes effect only after configChanged and a tick; the broadcast count
            // must then rise by exactly one.
            TvImageConfig.enabledValue().set(false);
            TvImageState.configChanged();
            TvImageState.tick(server);
            helper.assertFalse(TvImageState.sentForTests(), "o aviso de desligadas foi aos clientes");
            helper.assertValueEqual(TvImageState.broadcastsForTests(), before + 1, "uma vez");
            // O update tag tem de dizer a mesma coisa que o aviso.
            helper.assertTrue(tv.getUpdateTag(helper.getLevel().registryAccess())
                    .getBoolean("pictures_off"), "e o update tag também diz");
            // A reload with the value unchanged and another tick must leave the count at before +
            // 1.
            TvImageState.configChanged();
            TvImageState.tick(server);
            helper.assertValueEqual(TvImageState.broadcastsForTests(), before + 1, "recarregar sem mudar não manda de novo");
        } finally {
            // Re-enabling runs in finally so the config is restored even if a check above fails;
            // the assertions after the block expect this to be the second broadcast.
            TvImageConfig.enabledValue().set(true);
            TvImageState.configChanged();
            TvImageState.tick(server);
        }
        helper.assertTrue(TvImageState.sentForTests(), "religadas: o aviso volta");
        helper.assertValueEqual(TvImageState.broadcastsForTests(), before + 2, "o segundo aviso");
        helper.succeed();
    }

}
