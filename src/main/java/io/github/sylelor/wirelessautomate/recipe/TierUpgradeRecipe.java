package io.github.sylelor.wirelessautomate.recipe;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.registry.ModRecipes;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;

/**
 * Upgrade de tier: um anel 3×3 com um item no centro. No livro de receitas a
 * receita aparece com o ingrediente do passo no centro e o Cartão de Upgrade
 * deste tier (com origem no tier anterior) como resultado.
 * <p>
 * Na montagem, o centro pode ser o ingrediente do passo (vira o cartão deste
 * tier), um Cartão de Upgrade cujo tier sobe um degrau até este (vira o cartão
 * deste tier, mantendo a origem) ou um roteador/armazenamento cujo tier sobe
 * um degrau até este (volta o mesmo item com o tier novo).
 * <p>
 * O anel precisa ocupar a grade 3×3 inteira, com o centro vazio.
 */
public class TierUpgradeRecipe extends ShapedRecipe {
    /** Passo padrão: redstone. A receita pode trocar pelo campo "step". */
    private static final Ingredient DEFAULT_STEP = Ingredient.of(Items.REDSTONE);

    /**
     * Row-major index of the middle slot in a 3×3 grid: row 1, column 1 gives 1 * 3 + 1 = 4.
     */
    public static final int CENTER = 4;

    private final RouterTier tier;
    /** O anel em volta do centro (3×3, centro vazio). */
    private final ShapedRecipePattern ring;
    /** Ingrediente do centro que gera o cartão deste tier. */
    private final Ingredient step;

    /**
     * The parent gets a pattern with the step in the center and the step card as result, for
     * recipe-book display only; matching and assembling go through result instead.
     */
    public TierUpgradeRecipe(CraftingBookCategory category, RouterTier tier, ShapedRecipePattern ring, Ingredient step) {
        // Sem grupo no livro de receitas.
        super("", category, withCenter(ring, step), stepCard(tier));
        this.tier = tier;
        this.ring = ring;
        this.step = step;
    }

    /** O anel + o item do passo no centro: o pattern de uma 3×3 fixa. */
    private static ShapedRecipePattern withCenter(ShapedRecipePattern ring, Ingredient step) {
        NonNullList<Ingredient> ingredients = NonNullList.withSize(9, Ingredient.EMPTY);

        // A ring that is not 3×3 adds nothing, so only the step sits in the center. Validate
        // rejects such rings when the map codec decodes, but the stream codec does not call it.
        if (ring.width() == 3 && ring.height() == 3) {
            for (int i = 0; i < 9; i++) {
                ingredients.set(i, ring.ingredients().get(i));
            }
        }

        ingredients.set(CENTER, step);
        return new ShapedRecipePattern(3, 3, ingredients, Optional.empty());
    }

    /** Cartão deste tier com origem no tier anterior; vazio se o tier não tem cartão ou não tem anterior. */
    private static ItemStack stepCard(RouterTier tier) {
        RouterTier previous = tier.previous();
        // The first tier has no previous tier, so it shows an empty result.
        return ModItems.TIER_CORES.containsKey(tier) && previous != null
                ? TierCoreItem.card(tier, previous)
                : ItemStack.EMPTY;
    }

    public RouterTier tier() {
        return tier;
    }

    public Ingredient step() {
        return step;
    }

    /**
     * Resultado para a grade: exige 3×3, tier carregado, um item válido no
     * centro e o anel casando em volta dele.
     */
    private ItemStack result(CraftingInput input) {
        // While the tier is not loaded, this recipe matches nothing.
        if (input.width() != 3 || input.height() != 3 || !tier.loaded()) {
            return ItemStack.EMPTY;
        }

        ItemStack center = input.getItem(CENTER);

        if (center.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack out = fromCenter(center);

        if (out.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // O anel é conferido com o centro vazio; o centro já foi validado acima.
        List<ItemStack> around = new ArrayList<>(input.items());
        // The ring's own center is empty, so the center slot is blanked before matching. Otherwise
        // a card or router in the center would fail the ring check.
        around.set(CENTER, ItemStack.EMPTY);
        return ring.matches(CraftingInput.of(3, 3, around)) ? out : ItemStack.EMPTY;
    }

    /**
     * Item central → o que ele vira: o passo vira o cartão deste tier; um
     * cartão de um degrau abaixo vira o cartão deste tier com a mesma origem;
     * um roteador ou armazenamento de um degrau abaixo volta com o tier novo.
     */
    private ItemStack fromCenter(ItemStack center) {
        // The step is tested first. If the step ingredient also accepts a card or router, this
        // branch wins and the card's origin is dropped.
        if (step.test(center)) {
            return stepCard(tier);
        }

        if (center.getItem() instanceof TierCoreItem core) {
            RouterTier origin = TierCoreItem.origin(center);
            // A card with no origin, or whose origin is not below its own tier, yields nothing.
            // The new card keeps the old origin.
            return origin != null && origin.ordinal() < core.tier().ordinal() && core.tier().stepsTo(tier)
                    ? TierCoreItem.card(tier, origin)
                    : ItemStack.EMPTY;
        }

        // Storage items share the router's tier lookup and copy path.
        if (center.getItem() instanceof RouterBlockItem || center.getItem() instanceof StorageBlockItem) {
            return RouterBlockItem.tierOf(center).stepsTo(tier)
                    ? RouterUpgradeRecipe.withTier(center, tier)
                    : ItemStack.EMPTY;
        }

        return ItemStack.EMPTY;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Matching builds the full result and throws it away; assemble builds it again.
        return !result(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result(input);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.TIER_UPGRADE.get();
    }

    /**
     * Runs only from the map codec: the tier must have a card, the ring must fill 3×3 after empty
     * edges are trimmed, and its center must be a space.
     */
    private static DataResult<TierUpgradeRecipe> validate(TierUpgradeRecipe recipe) {
        if (!ModItems.TIER_CORES.containsKey(recipe.tier)) {
            return DataResult.error(() -> "tier_upgrade: o tier " + recipe.tier.getSerializedName()
                    + " não tem Cartão de Upgrade");
        }
        if (recipe.ring.width() != 3 || recipe.ring.height() != 3) {
            return DataResult.error(() -> "tier_upgrade: o anel precisa ocupar a grade 3×3 inteira"
                    + " (veio " + recipe.ring.width() + "×" + recipe.ring.height() + " depois de tirar as bordas vazias)");
        }
        // The center must be free because withCenter overwrites it with the step.
        if (!recipe.ring.ingredients().get(CENTER).isEmpty()) {
            return DataResult.error(() -> "tier_upgrade: o centro do pattern precisa ser um espaço");
        }
        return DataResult.success(recipe);
    }

    /** A forma do arquivo: categoria, tier, o pattern do anel e o passo opcional. */
    public static final MapCodec<TierUpgradeRecipe> MAP_CODEC = RecordCodecBuilder.<TierUpgradeRecipe>mapCodec(instance -> instance.group(
            CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
            RouterTier.CODEC.fieldOf("tier").forGetter(TierUpgradeRecipe::tier),
            ShapedRecipePattern.MAP_CODEC.forGetter(r -> r.ring),
            Ingredient.CODEC_NONEMPTY.optionalFieldOf("step", DEFAULT_STEP).forGetter(TierUpgradeRecipe::step)
    ).apply(instance, TierUpgradeRecipe::new)).validate(TierUpgradeRecipe::validate);

    /**
     * Field order must follow the constructor's parameters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TierUpgradeRecipe> STREAM_CODEC = StreamCodec.composite(
            CraftingBookCategory.STREAM_CODEC, ShapedRecipe::category,
            RouterTier.STREAM_CODEC, TierUpgradeRecipe::tier,
            ShapedRecipePattern.STREAM_CODEC, r -> r.ring,
            Ingredient.CONTENTS_STREAM_CODEC, TierUpgradeRecipe::step,
            TierUpgradeRecipe::new
    );

    public static final class Serializer implements RecipeSerializer<TierUpgradeRecipe> {
        @Override
        public MapCodec<TierUpgradeRecipe> codec() {
            return MAP_CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, TierUpgradeRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
