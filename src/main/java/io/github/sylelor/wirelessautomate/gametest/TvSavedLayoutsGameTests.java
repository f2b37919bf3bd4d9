package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvFont;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvSavedLayouts;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Componentes como layouts salvos: a escala das peças para outra área, a forma no NBT,
 * a aplicação sobre a Tela atual (que mantém o tema) e a biblioteca.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvSavedLayoutsGameTests {

    private TvSavedLayoutsGameTests() {}

    /**
     * A text piece with the given box and font size. Every other style field is fixed, so the
     * scaling checks see only geometry and size move.
     */
    private static TvPiece piece(int x, int y, int w, int h, int size) {
        return new TvPiece(TvPieceType.TEXT, x, y, w, h, 0, "", Optional.empty(), TvFormat.DEFAULT,
                new TvStyle(0xFFFFFFFF, 0, 0, 0, size, TvAlign.LEFT, true, "a", 2, 100,
                        TvFont.MINECRAFT));
    }

    // --- a rotina pura: por eixo, pelo menor fator ---

    @GameTest(template = "empty")
    public static void escalaAsCaixasPorEixoEAFontePeloMenorFator(GameTestHelper helper) {
        // de 96×64 para 192×96: o eixo x dobra, o y cresce 1,5 e a fonte segue o menor fator
        TvPiece p = TvSavedLayouts.scale(List.of(piece(10, 4, 40, 8, 8)), 96, 64, 192, 96).get(0);
        // 96×64 to 192×96 gives factors 2 and 1.5. So x goes 10→20 and width 40→80, y goes 4→6 and
        // height 8→12, and the font goes 8×min(2, 1.5) = 12.
        if (p.x() != 20 || p.y() != 6 || p.width() != 80 || p.height() != 12 || p.style().size() != 12) {
            helper.fail("escala errada: " + p);
        }
        // abaixo de um pixel ninguém some
        TvPiece tiny = TvSavedLayouts.scale(List.of(piece(0, 0, 1, 1, 1)), 96, 64, 32, 32).get(0);
        // 96×64 to 32×32 gives factors 1/3 and 1/2, which would shrink a 1×1 piece of size 1 below
        // one pixel. Width, height and size must each stay at 1 or more.
        if (tiny.width() < 1 || tiny.height() < 1 || tiny.style().size() < 1) {
            helper.fail("encolheu abaixo de um pixel: " + tiny);
        }
        // o mesmo tamanho não mexe em nada
        List<TvPiece> same = List.of(piece(10, 4, 40, 8, 8));
        // Equal source and target areas must return pieces equal to the input.
        if (!same.equals(TvSavedLayouts.scale(same, 96, 64, 96, 64))) {
            helper.fail("a mesma área mudou as peças");
        }
        helper.succeed();
    }

    // --- a forma no NBT: ida e volta, e o componente antigo que lê igual ---

    @GameTest(template = "empty")
    public static void layoutSalvoFazIdaEVoltaEComponenteAntigoLeIgual(GameTestHelper helper) {
        TvLayout layout = TvLayout.of(List.of(piece(1, 2, 30, 8, 8)), TvTheme.DEFAULT,
                new TvBackground(TvBackground.Kind.SOLID, 0xFF112233, 0), true);
        // An area three screens wide gives the stored layout a width of 96, which is checked after
        // the round trip. Scanlines must survive it too.
        TvComponent saved = TvSavedLayouts.of("Meu", layout, new TvArea(3, 2, 0, 0));

        Tag tag = TvComponent.CODEC.encodeStart(NbtOps.INSTANCE, saved).getOrThrow();
        TvComponent back = TvComponent.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        if (!back.equals(saved) || !back.isLayout()
                || back.layout().get().width() != 96 || !back.layout().get().scanlines()) {
            helper.fail("o layout salvo não voltou igual: " + back);
        }
        // sem layout, a chave nem aparece
        TvComponent plain = new TvComponent("antigo", List.of(piece(1, 2, 3, 4, 8)));
        Tag plainTag = TvComponent.CODEC.encodeStart(NbtOps.INSTANCE, plain).getOrThrow();
        // A component without a layout writes no "layout" key and reads back equal. Older
        // components that lack the key therefore load the same.
        if (((CompoundTag) plainTag).contains("layout")
                || !TvComponent.CODEC.parse(NbtOps.INSTANCE, plainTag).getOrThrow().equals(plain)
                || plain.isLayout()) {
            helper.fail("o componente sem layout não leu igual");
        }
        helper.succeed();
    }

    // --- aplicar: trocam as peças, o fundo e as linhas; fica o tema ---

    @GameTest(template = "empty")
    public static void aplicarTrocaPecasFundoELinhasMasMantemOTema(GameTestHelper helper) {
        TvLayout current = TvLayout.of(List.of(), TvTheme.AMBER, TvBackground.DEFAULT, false);
        TvLayout src = TvLayout.of(List.of(piece(0, 0, 96, 64, 8)), TvTheme.DEFAULT,
                new TvBackground(TvBackground.Kind.SOLID, 0xFF000000, 0), true);
        TvComponent saved = TvSavedLayouts.of("m", src, new TvArea(3, 2, 0, 0));

        // Pieces, background and scanlines come from the saved layout, while the theme stays with
        // the current screen. Going from 3 screens wide to 2 scales x by 2/3, so the 96-wide piece
        // becomes 64.
        TvLayout out = TvSavedLayouts.apply(saved, current, new TvArea(2, 2, 0, 0));
        // de 3 telas de largura para 2: a peça de 96 fica com 64
        if (!out.theme().equals(TvTheme.AMBER) || !out.scanlines()
                || out.pieces().get(0).width() != 64) {
            helper.fail("aplicar errado: " + out);
        }
        helper.succeed();
    }

    // --- a biblioteca guarda, substitui pelo nome, e sobrevive à gravação ---

    @GameTest(template = "empty")
    public static void bibliotecaGuardaOLayoutSalvoESubstituiPeloNome(GameTestHelper helper) {
        TvLibrary library = new TvLibrary();
        UUID player = UUID.randomUUID();
        TvLayout layout = TvLayout.of(List.of(piece(1, 2, 30, 8, 8)));
        // The layout is saved twice below under the same name. Both calls must return OK, and the
        // library must then hold one entry, the second replacing the first.
        TvComponent saved = TvSavedLayouts.of("Painel", layout, new TvArea(3, 2, 0, 0));

        // guardar de novo com o mesmo nome substitui
        if (library.saveComponent(player, saved) != TvLibrary.Result.OK
                || library.saveComponent(player, saved) != TvLibrary.Result.OK) {
            helper.fail("não salvou");
        }
        List<TvComponent> all = library.components(player);
        if (all.size() != 1 || !all.get(0).isLayout()) {
            helper.fail("devia ter um só layout, substituído pelo nome: " + all);
        }
        // grava e relê a biblioteca
        TvLibrary reread = TvLibrary.load(library.save(new CompoundTag(),
                helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        // The library was written to NBT and loaded back, and its single entry must still be a
        // layout.
        if (reread.components(player).size() != 1 || !reread.components(player).get(0).isLayout()) {
            helper.fail("o layout salvo não sobreviveu à gravação");
        }
        helper.succeed();
    }
}
