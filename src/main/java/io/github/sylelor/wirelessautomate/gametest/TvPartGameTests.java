/*
 * NBT round trips and value limits for TV pieces and styles. Objects are encoded with their codecs
 * through NbtOps, parsed back and compared with equals. The with-methods on TvPartStyle are
 * checked to clamp out-of-range values. A default style is checked to omit the part fields, and an
 * older tag without them is checked to read back as the default part.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.List;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A peça e o estilo da parte: a ida e volta pelo NBT e os cortes dos valores.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvPartGameTests {
    private TvPartGameTests() {}

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void partStyleRoundTripsAndClamps(GameTestHelper helper) {
        // Several fields are moved away from their defaults so the round trip actually carries
        // them through the codec.
        TvPartStyle part = TvPartStyle.DEFAULT
                .withSweep(180)
                .withWindow(5)
                .withOrientation(TvPartStyle.Orientation.VERTICAL)
                .withRange(1.0, 50.0)
                .withReverse(true)
                .withMode(TvPartStyle.GraphMode.COLUMNS)
                .withItem(Optional.of(ResourceLocation.withDefaultNamespace("diamond")));
        TvPiece piece = new TvPiece(TvPieceType.GAUGE, 1, 2, 30, 30, 0, "", Optional.empty(),
                TvFormat.DEFAULT, TvStyle.DEFAULT.withPart(part));

        // getOrThrow throws on an encode or parse error, which fails the test.
        Tag tag = TvPiece.CODEC.encodeStart(NbtOps.INSTANCE, piece).getOrThrow();
        // Comparing the whole piece also covers the type, position, size, format and nested style.
        helper.assertTrue(TvPiece.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow().equals(piece), "ida e volta");

        // 999 is cut to 360 and 99 is cut to 10, so these are the ceilings the with-methods apply.
        helper.assertValueEqual(TvPartStyle.DEFAULT.withSweep(999).sweep(), 360, "abertura cortada");
        helper.assertValueEqual(TvPartStyle.DEFAULT.withWindow(99).window(), 10, "janela cortada");
        helper.succeed();
    }

    /** O Ícone guarda o tipo e a pilha: fluido e item voltam iguais. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void iconKindAndStackRoundTrip(GameTestHelper helper) {
        // The stack tag holds only an id, so the comparison is between tags, not resolved item
        // stacks.
        net.minecraft.nbt.CompoundTag stack = new net.minecraft.nbt.CompoundTag();
        stack.putString("id", "minecraft:diamond_sword");

        // Um fluido, sem pilha.
        TvPartStyle.IconExtra fluid = new TvPartStyle.IconExtra(TvPartStyle.IconKind.FLUID, Optional.empty());
        // Um item, com a pilha da espada de diamante.
        TvPartStyle.IconExtra item = new TvPartStyle.IconExtra(TvPartStyle.IconKind.ITEM, Optional.of(stack));
        // Both extras go through the same path with water as the icon id. Only the kind and the
        // stack differ.
        for (TvPartStyle.IconExtra extra : List.of(fluid, item)) {
            TvPartStyle part = TvPartStyle.DEFAULT.withIcon(
                    Optional.of(ResourceLocation.withDefaultNamespace("water")), extra);
            TvStyle style = TvStyle.DEFAULT.withPart(part);
            Tag tag = TvStyle.CODEC.encodeStart(NbtOps.INSTANCE, style).getOrThrow();
            // Only part is compared, because every other field of the style stays at its default.
            helper.assertTrue(TvStyle.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow().part().equals(part),
                    "o tipo e o item do Ícone voltam");
        }
        // withItem marca o Ícone como item.
        helper.assertTrue(TvPartStyle.DEFAULT.withItem(Optional.of(ResourceLocation.withDefaultNamespace("diamond")))
                .iconKind() == TvPartStyle.IconKind.ITEM, "withItem fica no item");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void defaultPartWritesNothingAndOldNbtReads(GameTestHelper helper) {
        // No padrão, os campos da parte não são gravados.
        CompoundTag style = (CompoundTag) TvStyle.CODEC.encodeStart(NbtOps.INSTANCE, TvStyle.DEFAULT).getOrThrow();
        // The four keys are checked by name on the top-level tag of the encoded default style.
        helper.assertTrue(!style.contains("direction") && !style.contains("sweep")
                && !style.contains("item") && !style.contains("icon"), "o padrão não grava os campos novos");

        // Um estilo sem a parte lê com a parte padrão.
        CompoundTag old = new CompoundTag();
        old.putInt("color", 5);
        helper.assertTrue(TvStyle.CODEC.parse(NbtOps.INSTANCE, old).getOrThrow().part()
                .equals(TvPartStyle.DEFAULT), "o estilo antigo lê com a parte padrão");

        // Uma Seta volta como Seta pelo layout.
        TvLayout layout = TvLayout.of(List.of(new TvPiece(TvPieceType.ARROW, 0, 0, 8, 10, 0, "",
                Optional.empty(), TvFormat.DEFAULT, TvStyle.DEFAULT)));
        Tag tag = TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).getOrThrow();
        helper.assertTrue(TvLayout.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow()
                .pieces().get(0).type() == TvPieceType.ARROW, "a Seta volta como Seta");
        helper.succeed();
    }
}
