// Stand-in for Minecraft's ShapedRecipePattern: a width x height grid of ingredients, matched plain or mirrored.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Optional<Data> data;
    private final int ingredientCount;
    private final boolean symmetrical;

    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = Data.MAP_CODEC.flatXmap(ShapedRecipePattern::unpack,
            p -> p.data.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Cannot encode unpacked recipe")));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = new StreamCodec<>() {
        @Override public ShapedRecipePattern decode(RegistryFriendlyByteBuf buf) {
            int w = buf.readVarInt(), h = buf.readVarInt();
            NonNullList<Ingredient> l = NonNullList.withSize(w * h, Ingredient.EMPTY);
            for (int i = 0; i < l.size(); i++) l.set(i, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
            return new ShapedRecipePattern(w, h, l, Optional.empty());
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ShapedRecipePattern p) {
            buf.writeVarInt(p.width); buf.writeVarInt(p.height);
            for (Ingredient i : p.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, i);
        }
    };

    public ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Optional<Data> data) {
        this.width = width; this.height = height; this.ingredients = ingredients; this.data = data;
        int n = 0;
        for (Ingredient i : ingredients) if (!i.isEmpty()) n++;
        this.ingredientCount = n;
        boolean sym = true;
        for (int y = 0; y < height && sym; y++) for (int x = 0; x < width / 2; x++)
            if (!ingredients.get(x + y * width).equals(ingredients.get(width - 1 - x + y * width))) { sym = false; break; }
        this.symmetrical = sym;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... pattern) { return of(key, List.of(pattern)); }
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> pattern) { return unpack(new Data(key, pattern)).getOrThrow(); }
    /**
     * Unlike the game, this accepts a key symbol that the pattern never uses. The game rejects
     * such a key.
     */
    private static DataResult<ShapedRecipePattern> unpack(Data data) {
        List<String> rows = data.pattern();
        if (rows.isEmpty()) return DataResult.error(() -> "Empty pattern");
        int full = rows.get(0).length();
        for (String row : rows) if (row.length() != full) return DataResult.error(() -> "Pattern must be rectangular");
        rows = shrink(rows);
        int h = rows.size();
        if (h == 0) return DataResult.error(() -> "Empty pattern");
        int w = rows.get(0).length();
        NonNullList<Ingredient> l = NonNullList.withSize(w * h, Ingredient.EMPTY);
        for (int y = 0; y < h; y++) {
            String row = rows.get(y);
            for (int x = 0; x < w; x++) {
                char c = row.charAt(x);
                if (c == ' ') continue;
                Ingredient i = data.key().get(c);
                if (i == null) return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                l.set(x + y * w, i);
            }
        }
        return DataResult.success(new ShapedRecipePattern(w, h, l, Optional.of(data)));
    }

    /** The pattern without its empty edge rows and columns. */
    private static List<String> shrink(List<String> rows) {
        int top = rows.size(), bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int y = 0; y < rows.size(); y++) {
            String row = rows.get(y);
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) == ' ') continue;
                top = Math.min(top, y); bottom = y; left = Math.min(left, x); right = Math.max(right, x);
            }
        }
        if (bottom < 0) return List.of();
        List<String> out = new java.util.ArrayList<>();
        for (int y = top; y <= bottom; y++) out.add(rows.get(y).substring(left, right + 1));
        return out;
    }

    public boolean matches(CraftingInput input) {
        if (input.ingredientCount() != ingredientCount) return false;
        if (input.width() == width && input.height() == height) {
            if (!symmetrical && matches(input, true)) return true;
            return matches(input, false);
        }
        return false;
    }
    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            Ingredient i = mirrored ? ingredients.get(width - x - 1 + y * width) : ingredients.get(x + y * width);
            ItemStack s = input.getItem(x, y);
            if (!i.test(s)) return false;
        }
        return true;
    }
    public int width() { return width; }
    public int height() { return height; }
    public NonNullList<Ingredient> ingredients() { return ingredients; }
    public Optional<Data> data() { return data; }

    public record Data(Map<Character, Ingredient> key, List<String> pattern) {
        private static final Codec<Character> SYMBOL = Codec.STRING.comapFlatMap(
                s -> s.length() == 1 && s.charAt(0) != ' ' ? DataResult.success(s.charAt(0)) : DataResult.error(() -> "Invalid key entry: '" + s + "'"), String::valueOf);
        /**
         * This codec puts no size limit on the pattern. The game's codec rejects more than three
         * rows or more than three columns, and this stub accepts both.
         */
        public static final MapCodec<Data> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.unboundedMap(SYMBOL, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Data::key),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern)
        ).apply(i, Data::new));
    }
}
