package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.serialization.DynamicOps;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvCodecs;
import io.github.sylelor.wirelessautomate.tv.TvFont;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRuleOp;
import io.github.sylelor.wirelessautomate.tv.TvRules;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.github.sylelor.wirelessautomate.tv.TvUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Testes do layout da TV: leitura e escrita sem perda e os limites. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvLayoutGameTests {

    private TvLayoutGameTests() {}

    private static TvPiece plain(
            final TvPieceType type, final int x, final int width, final Optional<TvBinding> binding) {
        // Only type, x, width and binding vary. Y is 0, height is 10, the name is empty, and
        // format and style are the defaults.
        return new TvPiece(type, x, 0, width, 10, 0, "", binding, TvFormat.DEFAULT, TvStyle.DEFAULT);
    }

    private static Tag encode(final TvLayout layout) {
        // getOrThrow turns an encoding error into an exception, which fails the test.
        return TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).getOrThrow();
    }

    /** Ida e volta pelo NBT, sem parâmetro faltando: o que era fica o mesmo. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutRoundTripNoNbt(final GameTestHelper helper) {
        final TvBinding binding = new TvBinding(UUID.randomUUID(), ResourceType.ENERGY, TvMetric.OUT);
        final TvFormat format = new TvFormat(2, false, true, "▲ ", "/s", TvUnit.TICK);
        final TvStyle style = new TvStyle(
                -15654349, -2143005338, -8943463, 2, 12, TvAlign.CENTER, false, "Base");
        final TvLayout layout = TvLayout.of(List.of(
                new TvPiece(TvPieceType.VALUE, 3, 4, 50, 20, 2, "valor", Optional.of(binding), format, style),
                new TvPiece(TvPieceType.TEXT, 5, 6, 60, 22, 1, "texto", Optional.empty(), format, style),
                new TvPiece(TvPieceType.SHAPE, 7, 8, 70, 24, 3, "forma", Optional.empty(), format, style)));
        final TvLayout back = TvLayout.CODEC
                .parse(NbtOps.INSTANCE, encode(layout))
                .getOrThrow();
        // The comparison uses equals, so every field of every piece must match after the round
        // trip.
        helper.assertValueEqual(back, layout, "layout depois da ida e volta");
        helper.succeed();
    }

    /** Uma peça inválida é largada, sem levar o layout inteiro junto. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pecaInvalidaELargadaSemDerrubarOLayout(final GameTestHelper helper) {
        final ListTag list = new ListTag();
        // The unknown type in the middle is dropped and its neighbours survive. So "shape" moves
        // to index 1, and pieces that carry only a type still parse with defaults.
        for (final String type : new String[] {"text", "nao_existe", "shape"}) {
            final CompoundTag piece = new CompoundTag();
            piece.putString("type", type);
            list.add(piece);
        }
        final CompoundTag root = new CompoundTag();
        root.put("pieces", list);

        final TvLayout read = TvLayout.CODEC
                .parse(NbtOps.INSTANCE, root)
                .getOrThrow();
        // Three entries in, two pieces out.
        helper.assertValueEqual(read.pieces().size(), 2, "peças lidas");
        helper.assertValueEqual(read.pieces().get(1).type(), TvPieceType.SHAPE, "a última sobrevive");
        helper.succeed();
    }

    /** Textos e números fora do limite são cortados na leitura. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void textosLongosSaoCortadosNaLeitura(final GameTestHelper helper) {
        final CompoundTag style = new CompoundTag();
        style.putString("text", "a".repeat(300));
        final CompoundTag format = new CompoundTag();
        format.putInt("decimals", 9);
        final CompoundTag piece = new CompoundTag();
        piece.putString("type", "text");
        piece.putString("name", "n".repeat(100));
        piece.putInt("w", 0);
        piece.put("style", style);
        piece.put("format", format);
        final ListTag list = new ListTag();
        list.add(piece);
        final CompoundTag root = new CompoundTag();
        root.put("pieces", list);

        final TvPiece read = TvLayout.CODEC
                .parse(NbtOps.INSTANCE, root)
                .getOrThrow()
                .pieces()
                .get(0);
        // Read limits: style text is capped at 128 characters, the name at 32, and decimals at 3.
        // A width of 0 is raised to 1.
        helper.assertValueEqual(read.style().text().length(), 128, "texto");
        helper.assertValueEqual(read.name().length(), 32, "nome");
        helper.assertValueEqual(read.format().decimals(), 3, "casas");
        helper.assertValueEqual(read.width(), 1, "largura");
        helper.succeed();
    }

    /** Uma ligação usada várias vezes é uma entrada só, na ordem em que aparece. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bindingsDistintosNaOrdem(final GameTestHelper helper) {
        final TvBinding first = new TvBinding(UUID.randomUUID(), ResourceType.ITEM, TvMetric.IN);
        final TvBinding second = new TvBinding(UUID.randomUUID(), ResourceType.FLUID, TvMetric.BALANCE);
        final TvBinding absent = new TvBinding(UUID.randomUUID(), ResourceType.ENERGY, TvMetric.FULL);
        final TvLayout layout = TvLayout.of(List.of(
                plain(TvPieceType.VALUE, 0, 10, Optional.of(first)),
                plain(TvPieceType.VALUE, 10, 10, Optional.of(second)),
                plain(TvPieceType.VALUE, 20, 10, Optional.of(first))));

        helper.assertValueEqual(layout.bindings().size(), 2, "ligações distintas");
        // A binding used twice keeps the index of its first use. An unknown binding returns -1.
        helper.assertValueEqual(layout.bindingIndex(first), 0, "índice da primeira");
        helper.assertValueEqual(layout.bindingIndex(second), 1, "índice da segunda");
        helper.assertValueEqual(layout.bindingIndex(absent), -1, "ligação ausente");
        helper.succeed();
    }

    /** clampedTo traz as peças para dentro da área. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void clampedToTrazAsPecasParaDentro(final GameTestHelper helper) {
        final TvLayout layout = TvLayout.of(List.of(
                plain(TvPieceType.SHAPE, 180, 40, Optional.empty()),
                plain(TvPieceType.SHAPE, 0, 300, Optional.empty())));

        // The assertions imply a usable width of 192 for this area. The first piece (x 180 + width
        // 40 = 220) overflows, so it keeps its width and moves to x 192 - 40 = 152. The second
        // piece is wider than the area, so it stays at x 0 and shrinks to 192.
        final TvLayout clamped = layout.clampedTo(new TvArea(6, 3, 0, 0));
        helper.assertValueEqual(clamped.pieces().get(0).x(), 152, "x da primeira");
        helper.assertValueEqual(clamped.pieces().get(0).width(), 40, "largura da primeira");
        helper.assertValueEqual(clamped.pieces().get(1).x(), 0, "x da segunda");
        helper.assertValueEqual(clamped.pieces().get(1).width(), 192, "largura da segunda");
        helper.succeed();
    }

    private static TvRule rule(final TvRuleOp op, final double value, final Optional<TvBinding> bind) {
        // Every rule built here shares the same fixed colour option and flags, so tests differ
        // only in operator, value and binding.
        return new TvRule(op, value, bind, Optional.of(-16711165), Optional.empty(), true, false);
    }

    private static TvBlockEntity entity(final GameTestHelper helper) {
        // Each call gives a fresh block entity that is not placed in the level, always at the same
        // position and with the screen's default state.
        return new TvBlockEntity(
                helper.absolutePos(new BlockPos(1, 1, 1)), ModBlocks.SIGNAL_SCREEN.get().defaultBlockState());
    }

    /**
     * Layout antigo, escrito antes do tema, do fundo e das regras: lê com os padrões
     * e escreve sem as chaves novas.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutAntigoLeIgualEEscreveSemChavesNovas(final GameTestHelper helper) {
        // Bytes mínimos de um layout antigo: nada de tema, nem linhas de varredura, nem regra.
        final CompoundTag style = new CompoundTag();
        // Only a colour is set here, so every newer key must fall back to its default when read.
        style.putInt("color", -15654349);
        final CompoundTag piece = new CompoundTag();
        piece.putString("type", "shape");
        piece.put("style", style);
        final ListTag list = new ListTag();
        list.add(piece);
        final CompoundTag root = new CompoundTag();
        root.put("pieces", list);

        final TvLayout read =
                TvLayout.CODEC.parse(NbtOps.INSTANCE, root).getOrThrow();

        helper.assertValueEqual(read.theme(), TvTheme.DEFAULT, "tema padrão");
        helper.assertValueEqual(read.background(), TvBackground.DEFAULT, "fundo padrão");
        helper.assertFalse(read.scanlines(), "sem linhas de varredura");
        final TvPiece first = read.pieces().get(0);
        helper.assertFalse(first.hidden(), "visível");
        helper.assertTrue(first.rules().isEmpty(), "sem regras");
        helper.assertValueEqual(first.style().radius(), 0, "raio");
        helper.assertValueEqual(first.style().opacity(), 100, "opacidade");
        helper.assertValueEqual(first.style().font(), TvFont.MINECRAFT, "fonte");

        // E voltando: nenhuma chave nova aparece onde tema, fundo e regras não foram tocados.
        final CompoundTag written = (CompoundTag) encode(read);
        // Default values are left out on write, so an old layout re-saved untouched has the same
        // keys as before.
        helper.assertFalse(
                written.contains("theme") || written.contains("background") || written.contains("scanlines"),
                "o layout não escreve as chaves novas no padrão");
        // The 10 is the NBT type id for compound tags. With a different id, the list comes back
        // empty and getCompound(0) returns an empty tag, so the checks below would pass without
        // testing anything.
        final CompoundTag writtenPiece = written.getList("pieces", 10).getCompound(0);
        helper.assertFalse(
                writtenPiece.contains("hidden") || writtenPiece.contains("rules"),
                "a peça não escreve as chaves novas no padrão");
        final CompoundTag writtenStyle = writtenPiece.getCompound("style");
        helper.assertFalse(
                writtenStyle.contains("radius") || writtenStyle.contains("opacity") || writtenStyle.contains("font"),
                "o estilo não escreve as chaves novas no padrão");
        helper.succeed();
    }

    /**
     * O layout inteiro, com tema, fundo e regras, faz ida e volta pelo NBT, pelo save do bloco e
     * pelo update tag.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layoutCompletoFazIdaEVoltaPeloNbtEPeloUpdateTag(final GameTestHelper helper) {
        final TvBinding bind = new TvBinding(UUID.randomUUID(), ResourceType.FLUID, TvMetric.OUT);
        // Radius 5, opacity 40 and the terminal font all differ from the defaults asserted in the
        // old-layout test, so these keys must actually be written to survive.
        final TvStyle style = TvStyle.DEFAULT
                .withColor(0x03)
                .withBackground(0x02)
                .withRadius(5)
                .withOpacity(40)
                .withFont(TvFont.TERMINAL);
        final TvPiece piece = plain(TvPieceType.VALUE, 0, 30, Optional.empty())
                .withStyle(style)
                .withHidden(true)
                .withRules(List.of(
                        rule(TvRuleOp.GT, 3.5, Optional.of(bind)),
                        rule(TvRuleOp.EQ, 0.0, Optional.empty())));
        // A custom theme, a gradient background and scanlines set to true are all non-default, so
        // every newer layout key is exercised.
        final TvLayout layout = TvLayout.of(
                List.of(piece),
                new TvTheme("Meu", 0x01, 0x02, 0x03, 0x04, 0x05, 0x06),
                new TvBackground(TvBackground.Kind.GRADIENT, 0xFF00_0000, -15654349),
                true);

        // Pelo NBT puro: o parse dele tem de devolver tudo igual.
        final TvLayout back =
                TvLayout.CODEC.parse(NbtOps.INSTANCE, encode(layout)).getOrThrow();
        helper.assertValueEqual(back, layout, "ida e volta pelo NBT");

        // Pelo save do bloco, que é como vai para o disco.
        final RegistryAccess registries = helper.getLevel().registryAccess();
        final TvBlockEntity tv = entity(helper);
        tv.setLayout(layout);
        final TvBlockEntity fromSave = entity(helper);
        // The source and target are separate instances, so the target can only get the layout
        // through the saved tag.
        fromSave.loadWithComponents(tv.saveWithFullMetadata(registries), registries);
        helper.assertValueEqual(fromSave.layout(), layout, "ida e volta pelo save");

        // Pelo update tag, que é o pacote que o servidor manda.
        final TvBlockEntity fromUpdate = entity(helper);
        // The update tag is checked separately because it is built apart from the full save.
        fromUpdate.handleUpdateTag(tv.getUpdateTag(registries), registries);
        helper.assertValueEqual(fromUpdate.layout(), layout, "ida e volta pelo update tag");
        helper.succeed();
    }

    /** Regras além de oito são cortadas, tanto pelo construtor quanto pelo codec. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void regrasAlemDeOitoSaoCortadas(final GameTestHelper helper) {
        // Pelo construtor: a peça em si nunca guarda mais do que o limite.
        final List<TvRule> nine = new ArrayList<>();
        // Nine rules with values 0 through 8, one more than the cap of eight.
        for (int n = 0; n < 9; n++) {
            nine.add(rule(TvRuleOp.LT, n, Optional.empty()));
        }
        final TvPiece piece = plain(TvPieceType.VALUE, 0, 10, Optional.empty()).withRules(nine);
        helper.assertValueEqual(piece.rules().size(), 8, "o construtor corta");

        // Pelo codec: a lista de nove é escrita à mão no NBT.
        final ListTag rules = new ListTag();
        for (final TvRule rule : nine) {
            // Each rule is encoded on its own because the constructor already cut the list to
            // eight. A nine-entry list only reaches the codec when it is built by hand.
            rules.add(TvCodecs.RULE.encodeStart(NbtOps.INSTANCE, rule).getOrThrow());
        }
        final CompoundTag raw = new CompoundTag();
        raw.putString("type", "value");
        raw.put("rules", rules);
        helper.assertValueEqual(
                TvPiece.CODEC.parse(NbtOps.INSTANCE, raw).getOrThrow().rules().size(),
                8,
                "o codec corta");
        helper.succeed();
    }

    /** As ligações das regras entram na mesma lista, depois das ligações das peças. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bindingsIncluemAsDasRegrasDepoisDasDasPecas(final GameTestHelper helper) {
        final TvBinding onPiece = new TvBinding(UUID.randomUUID(), ResourceType.ITEM, TvMetric.IN);
        final TvBinding onRule = new TvBinding(UUID.randomUUID(), ResourceType.FLUID, TvMetric.OUT);
        final TvPiece first = plain(TvPieceType.SHAPE, 0, 10, Optional.empty())
                .withRules(List.of(rule(TvRuleOp.LT, 1, Optional.of(onRule)), rule(TvRuleOp.GT, 2, Optional.of(onPiece))));
        final TvPiece second = plain(TvPieceType.VALUE, 10, 10, Optional.of(onPiece));

        final TvLayout layout = TvLayout.of(List.of(first, second));

        helper.assertValueEqual(layout.bindings().size(), 2, "distintas");
        // onPiece also appears in the first piece's second rule, before the second piece binds it.
        // It still gets index 0, so every piece binding is collected before any rule binding
        // rather than in encounter order.
        helper.assertValueEqual(layout.bindingIndex(onPiece), 0, "a da peça primeiro");
        helper.assertValueEqual(layout.bindingIndex(onRule), 1, "a da regra depois");
        helper.succeed();
    }

    /** Uma regra com ligação própria compara o valor dessa ligação, não o da peça. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void regraComLigacaoPropriaLeOValorDela(final GameTestHelper helper) {
        final TvBinding binding = new TvBinding(UUID.randomUUID(), ResourceType.ITEM, TvMetric.IN);
        final TvRule own = rule(TvRuleOp.GT, 100, Optional.empty());
        final TvRule bound = rule(TvRuleOp.LT, 10, Optional.of(binding));

        // Na peça vale 1: a primeira não bate com ele, a segunda sim.
        final TvRule hit = TvRules.first(List.of(own, bound), OptionalDouble.of(1), b ->
                        b.equals(binding) ? OptionalDouble.of(2) : OptionalDouble.empty())
                .orElseThrow();
        // Identity comparison checks that the same rule instance comes back, not a copy.
        helper.assertTrue(hit == bound, "vale a regra com a ligação própria");

        // Sem valor na ligação, não bate: não cai no da peça por baixo do pano.
        helper.assertTrue(
                TvRules.first(List.of(bound), OptionalDouble.of(1), b -> OptionalDouble.empty())
                        .isEmpty(),
                "sem valor na ligação não bate");
        helper.succeed();
    }

    /** O layout vazio, sem tema, fundo e regras, é o único que não desenha: qualquer estilo novo conta. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void soOLayoutVazioNaoDesenha(final GameTestHelper helper) {
        helper.assertTrue(TvLayout.EMPTY.blank(), "o layout vazio desenha");
        // Lido do NBT, como chega do disco ou do servidor.
        final TvLayout read =
                TvLayout.CODEC.parse(NbtOps.INSTANCE, encode(TvLayout.EMPTY)).getOrThrow();
        helper.assertTrue(read.blank(), "o vazio lido do NBT desenha");

        // Each of these changes on its own makes the layout non-blank: theme, scanlines, a solid
        // background, or a single piece.
        helper.assertFalse(TvLayout.EMPTY.withTheme(TvTheme.AMBER).blank(), "só com tema não desenha");
        helper.assertFalse(TvLayout.EMPTY.withScanlines(true).blank(), "só com as linhas não desenha");
        helper.assertFalse(
                TvLayout.EMPTY
                        .withBackground(new TvBackground(TvBackground.Kind.SOLID, -14667712, 0))
                        .blank(),
                "só com o fundo fixo não desenha");
        helper.assertFalse(
                TvLayout.of(List.of(plain(TvPieceType.SHAPE, 0, 4, Optional.empty())))
                        .blank(),
                "com peça não desenha");
        helper.succeed();
    }
}
