/*
 * Game tests for each way a router or storage block's tier is raised: a tier card used on a placed
 * block, a router plus card at the crafting table, and the 3×3 ring recipes that make cards and
 * also raise a block held in their centre. Each test builds its scene in the empty structure at
 * fixed relative positions. It runs items through the real item code or recipe manager and fails
 * through helper assertions or a thrown GameTestAssertException. Shared helpers find the single
 * ring recipe of a tier, fill its grid around a chosen centre, craft while requiring a given
 * recipe id and exactly one output item, and compare cards or data components. The cost test
 * climbs from Basic, crafting the block and the card side by side and tallying the ring items each
 * path uses. The codec test sends a ring recipe through JSON and the network codec, and feeds
 * malformed JSON to confirm it is rejected.
 */
package io.github.sylelor.wirelessautomate.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.recipe.TierUpgradeRecipe;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageContents;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Os jeitos de subir um tier: o cartão usado na máquina, o cartão ou o bloco na bancada, e as
 * receitas de anel que fazem os cartões. Tudo na estrutura {@code empty}.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TierUpgradeGameTests {

    /** Toda receita carregada tem de atravessar o {@code STREAM_CODEC} de ida e volta. */
    @GameTest(template = "empty")
    public static void recipesEncodeForNetwork(final GameTestHelper helper) {
        // Every loaded recipe is checked, not only this mod's rings, so any recipe that cannot be
        // sent to clients fails here.
        final MinecraftServer server = helper.getLevel().getServer();
        for (final RecipeHolder<?> recipe : server.getRecipeManager().getRecipes()) {
            // Each recipe gets a fresh buffer, so leftover bytes from one round trip cannot
            // disturb the next. The registry-aware buffer lets codecs that refer to registry
            // entries resolve them.
            final RegistryFriendlyByteBuf friendly = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), server.registryAccess());
            try {
                // Only the absence of an exception is checked. The decoded value is discarded and
                // not compared with the original.
                RecipeHolder.STREAM_CODEC.encode(friendly, recipe);
                RecipeHolder.STREAM_CODEC.decode(friendly);
            } catch (final RuntimeException failure) {
                // The log line keeps the stack trace, which the failure message loses because it
                // only appends the exception's toString.
                WirelessAutomate.LOGGER.error("Receita não codifica: {}", recipe.id(), failure);
                helper.fail("Receita não codifica: " + recipe.id() + ": " + failure);
                // Returning right after fail stops at the first broken recipe, so succeed is never
                // reached for a failing run.
                return;
            }
        }
        helper.succeed();
    }

    /**
     * Relative position (1,1,1) in the test structure. The router sits one block above it at
     * (1,2,1).
     */
    private static final BlockPos MACHINE = new BlockPos(1, 1, 1);
    private static final BlockPos ROUTER = MACHINE.above();

    /** Prefixo das chaves de tradução do cartão. */
    private static final String KEY = "item.wirelessautomate.tier_core.";

    /** Fornalha embaixo, roteador do tier dado em cima, virado para ela. */
    private static RouterBlockEntity router(final GameTestHelper helper, final RouterTier tier) {
        // Calling this again replaces both blocks, so each call yields a newly created block
        // entity at the requested tier. legacyCardStillJumps relies on this reset.
        helper.setBlock(MACHINE, Blocks.FURNACE);
        helper.setBlock(ROUTER, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, tier));
        // The cast assumes the router block creates a RouterBlockEntity. A different block entity
        // type would throw ClassCastException.
        return (RouterBlockEntity) helper.getBlockEntity(ROUTER);
    }

    /** Usa o cartão na mão principal sobre o topo do bloco em {@code pos}. */
    private static InteractionResult use(
            final GameTestHelper helper, final ServerPlayer player, final ItemStack card, final BlockPos pos) {
        // UseOnContext takes its stack from the player's hand, so the item sees this same card
        // object. That is why the caller's card.isEmpty() and getCount() reflect whether it was
        // spent.
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        // The hit result needs world coordinates, so the relative position is converted before
        // aiming at the block's centre on its top face.
        final BlockPos target = helper.absolutePos(pos);
        final UseOnContext context = new UseOnContext(
                player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(target), Direction.UP, target, false));
        // Item.useOn is called directly, skipping the player interaction pipeline. The returned
        // result is what the tests assert on.
        return card.getItem().useOn(context);
    }

    /** Jogador em sobrevivência, para o cartão ser gasto de verdade. */
    private static ServerPlayer survivor(final GameTestHelper helper) {
        final ServerPlayer player = TestPlayers.inLevel(helper);
        // Survival mode makes the count checks meaningful for the card after use.
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static String name(final RouterTier tier) {
        // The tier's translation key is resolved to plain text, so tests can search names and
        // tooltips for it.
        return Component.translatable(tier.translationKey()).getString();
    }

    private static List<String> tooltip(final ItemStack card) {
        final List<Component> lines = new ArrayList<>();
        // An empty tooltip context and the normal flag build the plain tooltip. The lines are then
        // flattened to strings for contains checks.
        card.getItem().appendHoverText(card, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    /**
     * O cartão Básico → Elite, na mão, em cima do roteador Básico: sobe, gasta o cartão e
     * preserva a configuração. O block entity é o mesmo objeto, antes e depois.
     */
    @GameTest(template = "empty")
    public static void cardWithOriginOnClick(final GameTestHelper helper) {
        // The north item face is set to EXTRACT to give the router a non-default setting that must
        // survive the upgrade.
        final RouterBlockEntity before = router(helper, RouterTier.BASIC);
        before.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);

        final ServerPlayer player = survivor(helper);
        // card(destination, origin): Elite is the destination and Basic the origin, which matches
        // this router.
        final ItemStack card = TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC);
        final InteractionResult result = use(helper, player, card, ROUTER);

        // consumesAction is true for the success-type results, so any accepting result passes this
        // check.
        helper.assertTrue(result.consumesAction(), "o cartão Básico → Elite não subiu o Básico: " + result);
        helper.assertBlockProperty(ROUTER, RouterBlock.TIER, RouterTier.ELITE);
        helper.assertTrue(card.isEmpty(), "o cartão não foi gasto");

        final RouterBlockEntity after = (RouterBlockEntity) helper.getBlockEntity(ROUTER);
        // Reference equality proves the tier changed on the existing block entity, not by
        // replacing it.
        helper.assertTrue(before == after, "o block entity mudou");
        helper.assertTrue(
                after.face(ResourceType.ITEM, Direction.NORTH).mode() == PortMode.EXTRACT,
                "a face configurada mudou");
        helper.succeed();
    }

    /** O cartão que parte do Básico recusa o Avançado e não é gasto. */
    @GameTest(template = "empty")
    public static void cardWithOriginRefusesOtherTier(final GameTestHelper helper) {
        // An Advanced router does not match the card's Basic origin.
        router(helper, RouterTier.ADVANCED);

        final ServerPlayer player = survivor(helper);
        final ItemStack card = TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC);
        final InteractionResult result = use(helper, player, card, ROUTER);

        // A wrong origin must give FAIL. In legacyCardStillJumps, a legacy card used above its
        // destination gives PASS, so the two kinds of refusal are told apart by result.
        helper.assertTrue(result == InteractionResult.FAIL, "resultado: " + result);
        helper.assertBlockProperty(ROUTER, RouterBlock.TIER, RouterTier.ADVANCED);
        // The card was created with count 1, so a count still at 1 means nothing was taken.
        helper.assertTrue(card.getCount() == 1, "o cartão recusado foi gasto");
        helper.succeed();
    }

    /**
     * O mesmo cartão sobe o Baú Básico, mantendo o conteúdo, e é recusado pelo Baú Avançado.
     */
    @GameTest(template = "empty")
    public static void cardWithOriginOnStorage(final GameTestHelper helper) {
        // The two chests sit apart at different relative positions. Their tier is set through the
        // same RouterBlock.TIER property the router uses.
        final BlockPos basic = new BlockPos(0, 1, 0);
        final BlockPos advanced = new BlockPos(2, 1, 2);
        helper.setBlock(basic, ModBlocks.STORAGE_CHEST.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.BASIC));
        helper.setBlock(advanced, ModBlocks.STORAGE_CHEST.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        final StorageChestBlockEntity chest = (StorageChestBlockEntity) helper.getBlockEntity(basic);
        // 1000 cobblestone gives a known count to compare after the upgrade.
        chest.storage().insert(new ItemStack(Items.COBBLESTONE), 1000L, false);

        final ServerPlayer player = survivor(helper);
        final InteractionResult up = use(helper, player, TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC), basic);
        helper.assertTrue(up.consumesAction(), "não subiu o Baú Básico: " + up);
        helper.assertBlockProperty(basic, RouterBlock.TIER, RouterTier.ELITE);
        // The block entity is fetched again after the upgrade, and its stored count must still be
        // exactly 1000.
        final StorageChestBlockEntity upgraded = (StorageChestBlockEntity) helper.getBlockEntity(basic);
        helper.assertTrue(upgraded.storage().count(new ItemStack(Items.COBBLESTONE)) == 1000L,
                "conteúdo perdido");

        // A fresh card is needed because the first one was consumed on the Basic chest.
        final ItemStack card = TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC);
        final InteractionResult refused = use(helper, player, card, advanced);
        helper.assertTrue(refused == InteractionResult.FAIL, "Baú Avançado: " + refused);
        helper.assertBlockProperty(advanced, RouterBlock.TIER, RouterTier.ADVANCED);
        helper.assertTrue(card.getCount() == 1, "o cartão recusado foi gasto");
        helper.succeed();
    }

    /**
     * O cartão antigo, sem origem, sobe qualquer tier abaixo do destino, mas não faz descer.
     */
    @GameTest(template = "empty")
    public static void legacyCardStillJumps(final GameTestHelper helper) {
        // One survival player is reused. Each use puts a new card in its main hand.
        final ServerPlayer player = survivor(helper);

        // A legacy card has null as its origin. It is tried on Basic, then on a freshly placed
        // Advanced router, and must reach Elite from both.
        router(helper, RouterTier.BASIC);
        helper.assertTrue(
                use(helper, player, TierCoreItem.card(RouterTier.ELITE, null), ROUTER).consumesAction(),
                "o cartão antigo não subiu o Básico");
        helper.assertBlockProperty(ROUTER, RouterBlock.TIER, RouterTier.ELITE);

        router(helper, RouterTier.ADVANCED);
        helper.assertTrue(
                use(helper, player, TierCoreItem.card(RouterTier.ELITE, null), ROUTER).consumesAction(),
                "o cartão antigo não subiu o Avançado");
        helper.assertBlockProperty(ROUTER, RouterBlock.TIER, RouterTier.ELITE);

        // Num roteador acima do destino o cartão passa sem ser gasto.
        router(helper, RouterTier.EMERALD);
        final ItemStack down = TierCoreItem.card(RouterTier.ELITE, null);
        final InteractionResult result = use(helper, player, down, ROUTER);
        // PASS, not FAIL, is the required result when a legacy card meets a router already above
        // its destination.
        helper.assertTrue(result == InteractionResult.PASS, "o cartão antigo desceu: " + result);
        helper.assertBlockProperty(ROUTER, RouterBlock.TIER, RouterTier.EMERALD);
        helper.assertTrue(down.getCount() == 1, "o cartão foi gasto");
        helper.succeed();
    }

    /**
     * O nome traz a origem e o destino; o tooltip traz a linha de origem e a mudança de itens.
     * O cartão antigo traz a linha legacy e só o valor do destino.
     */
    @GameTest(template = "empty")
    public static void cardNameAndTooltip(final GameTestHelper helper) {
        final ItemStack card = TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC);
        // origin reads the origin tier stored on the card. Objects.equals also copes with a null
        // origin.
        helper.assertTrue(Objects.equals(TierCoreItem.origin(card), RouterTier.BASIC), "origem");

        // Only the presence of both tier names is checked, not their order.
        final String hover = card.getHoverName().getString();
        helper.assertTrue(hover.contains(name(RouterTier.BASIC)) && hover.contains(name(RouterTier.ELITE)),
                "nome: " + hover);

        final List<String> texts = tooltip(card);
        // Expected lines are built from the same translation keys and arguments as the card, so
        // the test does not depend on any language file's wording. upgrades_from takes the origin,
        // then the destination.
        final String from = Component.translatable(KEY + "upgrades_from",
                Component.translatable(RouterTier.BASIC.translationKey()),
                Component.translatable(RouterTier.ELITE.translationKey())).getString();
        // The two-tier item line nests a change component with two grouped values. The legacy
        // card's line carries only grouped(2048L), the destination's value. Both go through
        // TierCoreItem.grouped, so number formatting matches the card's own.
        final String items = Component.translatable(KEY + "items",
                Component.translatable(KEY + "change", TierCoreItem.grouped(32L), TierCoreItem.grouped(2048L))).getString();
        helper.assertTrue(texts.contains(from), "sem upgrades_from: " + texts);
        helper.assertTrue(texts.contains(items), "sem a linha de itens com a mudança: " + texts);

        final ItemStack legacy = TierCoreItem.card(RouterTier.ELITE, null);
        // Passing null as the origin makes a legacy card, and origin must report null back.
        helper.assertTrue(TierCoreItem.origin(legacy) == null, "cartão antigo com origem");
        final List<String> old = tooltip(legacy);
        final String legacyLine = Component.translatable(KEY + "legacy",
                Component.translatable(RouterTier.ELITE.translationKey())).getString();
        helper.assertTrue(old.contains(legacyLine), "sem legacy: " + old);
        // A legacy card must not also show the origin line built for the Basic → Elite card.
        helper.assertTrue(!old.contains(from), "cartão antigo com upgrades_from: " + old);
        final String oldItems = Component.translatable(KEY + "items", TierCoreItem.grouped(2048L)).getString();
        helper.assertTrue(old.contains(oldItems), "cartão antigo sem o valor do destino: " + old);
        helper.succeed();
    }

    /**
     * Na bancada, roteador + cartão: a receita respeita a origem do cartão e o roteador
     * resultante mantém o nome dado.
     */
    @GameTest(template = "empty")
    public static void benchUsesOrigin(final GameTestHelper helper) {
        // The custom name gives the router item a visible property that the crafted output must
        // carry over.
        final ItemStack basic = RouterBlockItem.withTier(ModItems.ROUTER.get(), RouterTier.BASIC);
        basic.set(DataComponents.CUSTOM_NAME, Component.literal("Fornalha 1"));

        // A 2-wide by 1-tall grid: the router in the left slot and the card in the right.
        final CraftingInput input = CraftingInput.of(2, 1, List.of(
                basic, TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC)));
        // getRecipeFor returns the matching crafting recipe. orElseThrow turns a missing match
        // into a test failure with a readable message.
        final RecipeHolder<CraftingRecipe> holder = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> new GameTestAssertException("roteador Básico + cartão Básico → Elite não casou"));
        // The output comes from assemble on the actual inputs, which is where the name and tier
        // are set.
        final ItemStack out = holder.value().assemble(input, helper.getLevel().registryAccess());

        helper.assertTrue(RouterBlockItem.tierOf(out) == RouterTier.ELITE, "tier: " + out);
        helper.assertTrue(out.getHoverName().getString().equals("Fornalha 1"), "nome perdido");

        // O cartão que parte do Básico não casa com um roteador Avançado.
        final CraftingInput advanced = CraftingInput.of(2, 1, List.of(
                RouterBlockItem.withTier(ModItems.ROUTER.get(), RouterTier.ADVANCED),
                TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC)));
        // An Advanced router with this card must match no crafting recipe at all, not just give a
        // different output.
        helper.assertTrue(helper.getLevel().getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, advanced, helper.getLevel()).isEmpty(),
                "cartão Básico → Elite subiu um roteador Avançado");

        // O cartão antigo, sem origem, ainda sobe o Básico.
        final CraftingInput legacy = CraftingInput.of(2, 1, List.of(
                RouterBlockItem.withTier(ModItems.ROUTER.get(), RouterTier.BASIC),
                TierCoreItem.card(RouterTier.ELITE, null)));
        // A card with no origin must still be accepted together with a Basic router.
        helper.assertTrue(helper.getLevel().getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, legacy, helper.getLevel()).isPresent(),
                "o cartão antigo não subiu o roteador Básico");
        helper.succeed();
    }

    // ---------------- as receitas de anel ----------------

    /** O anel de um tier, exigindo que ele seja único. */
    static RecipeHolder<CraftingRecipe> ringHolder(final GameTestHelper helper, final RouterTier tier) {
        // Every crafting recipe is scanned. Finding two rings for one tier, or none, throws,
        // because later helpers rely on exactly one ring id per tier.
        RecipeHolder<CraftingRecipe> found = null;
        for (final RecipeHolder<CraftingRecipe> holder : helper.getLevel().getRecipeManager()
                .getAllRecipesFor(RecipeType.CRAFTING)) {
            // The pattern match binds the recipe as a TierUpgradeRecipe so its tier can be
            // compared.
            if (holder.value() instanceof TierUpgradeRecipe ring && ring.tier() == tier) {
                if (found != null) {
                    throw new GameTestAssertException("dois anéis para " + tier + ": " + found.id() + ", " + holder.id());
                }
                found = holder;
            }
        }
        if (found == null) {
            throw new GameTestAssertException("sem anel para " + tier);
        }
        return found;
    }

    /** O anel ao redor de {@code center}, com cada borda no primeiro item do seu ingrediente. */
    static CraftingInput ringGrid(final RecipeHolder<CraftingRecipe> holder, final ItemStack center) {
        // The grid is read in row-major order, with index 4 as the centre. Every other index must
        // have an ingredient listing at least one item, or getItems()[0] throws.
        final List<Ingredient> ingredients = holder.value().getIngredients();
        final List<ItemStack> items = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            // Edge slots get a one-item copy of the ingredient's first listed item. The centre
            // stack is inserted as is, not copied, so callers can check later that crafting left
            // it unchanged.
            items.add(i == 4 ? center : ingredients.get(i).getItems()[0].copyWithCount(1));
        }
        return CraftingInput.of(3, 3, items);
    }

    /**
     * Monta a grade e exige que ela case com a receita {@code id} e dê exatamente um item.
     */
    static ItemStack craft(
            final GameTestHelper helper, final CraftingInput input, final ResourceLocation id) {
        // Matching goes through the recipe manager, not the given holder, so the check also proves
        // that no other recipe wins this grid.
        final RecipeHolder<CraftingRecipe> holder = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> new GameTestAssertException("a grade não casou com " + id + ": " + input.items()));
        // A grid matched by some other recipe fails here, even if that recipe would give a valid
        // item.
        if (!holder.id().equals(id)) {
            throw new GameTestAssertException("casou com " + holder.id() + ", esperado " + id);
        }
        final ItemStack out = holder.value().assemble(input, helper.getLevel().registryAccess());
        // An empty result or a stack larger than one both fail, so every caller receives exactly
        // one item.
        if (out.isEmpty() || out.getCount() != 1) {
            throw new GameTestAssertException(id + " deu " + out);
        }
        return out;
    }

    /** Se alguma receita de crafting casa com a grade. */
    static boolean crafts(final GameTestHelper helper, final CraftingInput input) {
        // True when any crafting recipe matches. Negative checks therefore fail if any recipe, not
        // only a ring, accepts the grid.
        return helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel()).isPresent();
    }

    /** Um cartão com o tier de destino certo e a origem certa. */
    static void assertCard(
            final GameTestHelper helper, final ItemStack out, final RouterTier from, final RouterTier to, final String what) {
        // core.tier() is the destination. The origin goes through Objects.equals, so passing null
        // as from expects a legacy card. The message prints the actual origin to help diagnosis.
        helper.assertTrue(
                out.getItem() instanceof TierCoreItem core
                        && core.tier() == to
                        && Objects.equals(TierCoreItem.origin(out), from),
                what + ": " + out + " origem " + TierCoreItem.origin(out));
    }

    // ---------------- os anéis sem outros mods ----------------

    /** O anel de cada tier com os itens da vanilla, e {@code center} no meio. */
    private static CraftingInput vanillaRing(final RouterTier tier, final ItemStack center) {
        // Hard-coded rings in row-major order, with null at index 4 where the centre goes.
        final ItemLike[] ring = switch (tier) {
            case ADVANCED -> new ItemLike[] {
                Items.GOLD_INGOT, Items.DIAMOND, Items.GOLD_INGOT,
                Items.DIAMOND, null, Items.DIAMOND,
                Items.GOLD_INGOT, Items.DIAMOND, Items.GOLD_INGOT
            };
            case ELITE -> new ItemLike[] {
                Items.NETHERITE_INGOT, Items.OBSIDIAN, Items.NETHERITE_INGOT,
                Items.OBSIDIAN, null, Items.OBSIDIAN,
                Items.NETHERITE_INGOT, Items.OBSIDIAN, Items.NETHERITE_INGOT
            };
            case EMERALD -> new ItemLike[] {
                Items.EMERALD_BLOCK, Items.NETHER_STAR, Items.EMERALD_BLOCK,
                Items.CRYING_OBSIDIAN, null, Items.CRYING_OBSIDIAN,
                Items.EMERALD_BLOCK, Items.ENDER_EYE, Items.EMERALD_BLOCK
            };
            case ULTIMATE -> new ItemLike[] {
                Items.ECHO_SHARD, Items.DRAGON_EGG, Items.ECHO_SHARD,
                Items.NETHERITE_BLOCK, null, Items.NETHERITE_BLOCK,
                Items.ECHO_SHARD, Items.NETHERITE_BLOCK, Items.ECHO_SHARD
            };
            // Any tier without a hard-coded ring ends the test with an assertion exception.
            default -> throw new GameTestAssertException("anel do " + tier + " só na run do ATM");
        };
        final List<ItemStack> items = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            // ring[4] is never read, because index 4 always takes the centre. So the null entry
            // never reaches ItemStack.
            items.add(i == 4 ? center : new ItemStack(ring[i]));
        }
        return CraftingInput.of(3, 3, items);
    }

    /** O centro de um cartão novo. */
    private static ItemStack redstone() {
        return new ItemStack(Items.REDSTONE);
    }

    /** O item do roteador num tier. */
    static ItemStack routerItem(final RouterTier tier) {
        return RouterBlockItem.withTier(ModItems.ROUTER.get(), tier);
    }

    /** Redstone no centro de cada anel dá o cartão de um degrau, partindo do tier anterior. */
    @GameTest(template = "empty")
    public static void stepCardRecipe(final GameTestHelper helper) {
        // Only tiers that are loaded and have a registered card are crafted. The recipe id comes
        // from the serialized name: ELITE gives tier_core_elite.
        for (final RouterTier tier : RouterTier.values()) {
            if (tier.loaded() && ModItems.TIER_CORES.containsKey(tier)) {
                final ItemStack out = craft(helper, vanillaRing(tier, redstone()),
                        WirelessAutomate.id("tier_core_" + tier.getSerializedName()));
                // A card made from redstone starts one step down: its origin is the tier before
                // the ring's tier.
                assertCard(helper, out, tier.previous(), tier, "cartão de um degrau do " + tier);
            }
        }

        // Ultimate is checked on its own, expecting an Emerald origin, so it is covered even if
        // the loop's conditions skip it.
        assertCard(helper, craft(helper, vanillaRing(RouterTier.ULTIMATE, redstone()),
                WirelessAutomate.id("tier_core_ultimate")),
                RouterTier.EMERALD, RouterTier.ULTIMATE, "Ultimate sem o ATM");
        helper.succeed();
    }

    /**
     * Um cartão do degrau de baixo no centro estende o destino e mantém a origem; um cartão de
     * dois degraus abaixo ou sem origem não casa.
     */
    @GameTest(template = "empty")
    public static void jumpCardRecipe(final GameTestHelper helper) {
        // A centre card one step below keeps its origin and takes the ring's tier as its
        // destination. An Advanced card with Basic origin in the Elite ring gives Basic → Elite.
        assertCard(helper, craft(helper, vanillaRing(RouterTier.ELITE,
                        TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC)),
                        WirelessAutomate.id("tier_core_elite")),
                RouterTier.BASIC, RouterTier.ELITE, "Básico → Elite");
        assertCard(helper, craft(helper, vanillaRing(RouterTier.EMERALD,
                        TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC)),
                        WirelessAutomate.id("tier_core_emerald")),
                RouterTier.BASIC, RouterTier.EMERALD, "Básico → Esmeralda");
        assertCard(helper, craft(helper, vanillaRing(RouterTier.ULTIMATE,
                        TierCoreItem.card(RouterTier.EMERALD, RouterTier.ADVANCED)),
                        WirelessAutomate.id("tier_core_ultimate")),
                RouterTier.ADVANCED, RouterTier.ULTIMATE, "Avançado → Ultimate");

        // An Advanced card is two steps below Emerald, so no recipe may accept it.
        helper.assertFalse(crafts(helper, vanillaRing(RouterTier.EMERALD,
                        TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC))),
                "o anel do Esmeralda estendeu um cartão dois degraus abaixo");
        // A legacy card has no origin to keep, so the ring refuses it even when it is one step
        // below.
        helper.assertFalse(crafts(helper, vanillaRing(RouterTier.ELITE,
                        TierCoreItem.card(RouterTier.ADVANCED, null))),
                "o anel do Elite estendeu um cartão antigo");
        helper.succeed();
    }

    // ---------------- o bloco na receita direta ----------------

    /**
     * O roteador do degrau de baixo no centro sobe um degrau com todos os componentes
     * preservados, e o item do centro não muda.
     */
    @GameTest(template = "empty")
    public static void directRecipeKeepsRouterData(final GameTestHelper helper) {
        final ItemStack advanced = routerItem(RouterTier.ADVANCED);
        // The custom name and block entity data give the router item components that the ring must
        // copy unchanged.
        advanced.set(DataComponents.CUSTOM_NAME, Component.literal("Fornalha 1"));

        final CompoundTag data = new CompoundTag();
        data.putString("id", WirelessAutomate.id("router").toString());
        // An extra key in the block entity data shows whether the data is copied whole or rebuilt.
        data.putString("marca", "teste");
        advanced.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));

        // vanillaRing places this exact stack in the centre, so the check that follows can see
        // whether crafting changed it.
        final ItemStack elite = craft(helper, vanillaRing(RouterTier.ELITE, advanced),
                WirelessAutomate.id("tier_core_elite"));

        helper.assertTrue(elite.is(ModItems.ROUTER.get()), "resultado: " + elite);
        helper.assertTrue(RouterBlockItem.tierOf(elite) == RouterTier.ELITE, "tier: " + elite);
        // The block state component is skipped, so the tier check above covers the tier itself.
        assertSameComponents(helper, advanced, elite);
        // The centre must still be a single Advanced router: assemble must build a new stack, not
        // change the input.
        helper.assertTrue(advanced.getCount() == 1
                && RouterBlockItem.tierOf(advanced) == RouterTier.ADVANCED,
                "o item do centro mudou");

        // A router two steps below the ring, or already at the ring's tier, must not match any
        // recipe.
        helper.assertFalse(crafts(helper, vanillaRing(RouterTier.ELITE, routerItem(RouterTier.BASIC))),
                "o anel do Elite subiu um roteador Básico (dois degraus)");
        helper.assertFalse(crafts(helper, vanillaRing(RouterTier.ELITE, routerItem(RouterTier.ELITE))),
                "o anel do Elite aceitou um roteador Elite");
        helper.succeed();
    }

    /**
     * Os mesmos componentes nos dois itens, nos dois sentidos, exceto o estado de bloco.
     */
    static void assertSameComponents(
            final GameTestHelper helper, final ItemStack before, final ItemStack after) {
        // Two passes with the pair swapped. A component present on only one side fails, because
        // get returns null there and that differs from the present value.
        for (final ItemStack[] pair : new ItemStack[][] {{before, after}, {after, before}}) {
            for (final TypedDataComponent<?> component : pair[0].getComponents()) {
                final DataComponentType<?> type = component.type();
                // Block state is excluded. Every other component type must be equal in both
                // stacks.
                if (type == DataComponents.BLOCK_STATE) {
                    continue;
                }
                helper.assertTrue(Objects.equals(pair[1].get(type), component.value()),
                        "componente " + type + " mudou: " + component.value() + " × " + pair[1].get(type));
            }
        }
    }

    /**
     * Um Baú Avançado quebrado, com conteúdo e filtro, sobe pela receita direta e, posto de
     * volta, devolve o conteúdo e o filtro. Os outros tipos de armazenamento carregados também.
     */
    @GameTest(template = "empty")
    public static void directRecipeKeepsStorageContents(final GameTestHelper helper) {
        // Relative (0,2,0). The block below it is turned into stone later, so the upgraded chest
        // can be placed back here.
        final BlockPos pos = new BlockPos(0, 2, 0);
        helper.setBlock(pos, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        final StorageChestBlockEntity chest = (StorageChestBlockEntity) helper.getBlockEntity(pos);
        // 4321 is a distinctive count, used both to pick out the right drop and to check the
        // contents after placing the chest again.
        chest.storage().insert(new ItemStack(Items.COBBLESTONE), 4321L, false);

        // A blacklist filter with one dirt entry gives the chest a non-empty filter that must
        // survive breaking, crafting and placing.
        final Filter filter = new Filter(Filter.ListMode.BLACKLIST, false,
                List.of(new FilterEntry.ItemEntry(new ItemStack(Items.DIRT), 0L)));
        chest.setFilter(filter);

        final BlockPos absolute = helper.absolutePos(pos);
        // Passing true makes the broken block drop its item, which should carry the contents and
        // filter as components.
        helper.getLevel().destroyBlock(absolute, true);
        // The search box is the block's space grown by two in every direction. The predicate
        // requires the chest item with a contents component totalling 4321, so no other item can
        // match.
        final List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(absolute).inflate(2.0),
                entity -> entity.getItem().is(ModItems.STORAGE_CHEST.get())
                        && entity.getItem().get(ModDataComponents.STORAGE_CONTENTS.get()) != null
                        && entity.getItem().get(ModDataComponents.STORAGE_CONTENTS.get()).total() == 4321L
        );
        helper.assertTrue(drops.size() == 1, "um Baú no chão: " + drops.size());
        // The stack is copied before its entity is removed, so the test keeps a usable stack and
        // no loose drop stays in the level.
        final ItemStack dropped = drops.get(0).getItem().copy();
        drops.get(0).discard();

        final ItemStack elite = craft(helper, vanillaRing(RouterTier.ELITE, dropped),
                WirelessAutomate.id("tier_core_elite"));
        helper.assertTrue(StorageBlockItem.tierOf(elite) == RouterTier.ELITE, "tier: " + elite);
        // The contents component must equal the dropped one. Whatever it points to stays the same
        // through the upgrade.
        helper.assertTrue(Objects.equals(elite.get(ModDataComponents.STORAGE_CONTENTS.get()),
                dropped.get(ModDataComponents.STORAGE_CONTENTS.get())), "referência ao conteúdo mudou");
        helper.assertTrue(Objects.equals(elite.get(ModDataComponents.STORAGE_FILTER.get()), filter), "filtro mudou");

        // Põe o Elite de volta no mesmo lugar, sobre um chão de pedra.
        helper.setBlock(pos.below(), Blocks.STONE);
        // The hit lands on the top face of the stone floor, half a block above its centre.
        // Placement then targets the block above the floor, which is the chest's old position. The
        // context has a null player.
        final BlockPos floor = absolute.below();
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0), Direction.UP, floor, false);
        ((BlockItem) elite.getItem())
                .place(new BlockPlaceContext(helper.getLevel(), null, InteractionHand.MAIN_HAND, elite, hit));

        // The placed chest's block entity must rebuild the 4321 cobblestone and the blacklist
        // filter from the crafted item's components.
        helper.assertBlockProperty(pos, RouterBlock.TIER, RouterTier.ELITE);
        final StorageChestBlockEntity placed = (StorageChestBlockEntity) helper.getBlockEntity(pos);
        helper.assertTrue(placed.storage().count(new ItemStack(Items.COBBLESTONE)) == 4321L,
                "o conteúdo não voltou");
        helper.assertTrue(Objects.equals(placed.filter(), filter),
                "o filtro não voltou");

        // Every other loaded storage kind is checked through item components only, without placing
        // it. The chest is skipped because it was just covered through the world.
        for (final StorageKind kind : StorageKind.values()) {
            if (kind != StorageKind.CHEST && kind.loaded()) {
                directStorage(helper, kind);
            }
        }
        helper.succeed();
    }

    /**
     * O item de um tipo de armazenamento sobe do Avançado ao Elite pela receita direta com os
     * componentes preservados.
     */
    static void directStorage(final GameTestHelper helper, final StorageKind kind) {
        // The contents and an empty filter are set so the item has non-default components to
        // compare after crafting.
        final ItemStack item = StorageBlockItem.withTier(ModItems.STORAGE.get(kind).get(), RouterTier.ADVANCED);
        item.set(ModDataComponents.STORAGE_CONTENTS.get(),
                new StorageContents(UUID.randomUUID(), 1, 9876L));
        item.set(ModDataComponents.STORAGE_FILTER.get(), Filter.EMPTY);

        // The grid comes from the loaded Elite ring's own ingredients, not vanillaRing, yet it
        // must still resolve to tier_core_elite.
        final ItemStack out = craft(helper, ringGrid(ringHolder(helper, RouterTier.ELITE), item),
                WirelessAutomate.id("tier_core_elite"));
        helper.assertTrue(out.is(ModItems.STORAGE.get(kind).get())
                && StorageBlockItem.tierOf(out) == RouterTier.ELITE, kind + ": " + out);
        assertSameComponents(helper, item, out);
    }

    // ---------------- o mesmo anel, três receitas ----------------

    @GameTest(template = "empty")
    public static void sameRingThreeRecipes(final GameTestHelper helper) {
        // The checks live in sameRing. This test only adds the success call.
        sameRing(helper);
        helper.succeed();
    }

    /**
     * Cada anel carregado aceita no centro a Redstone, o cartão do degrau de baixo que parte do
     * Básico e o roteador do degrau de baixo.
     */
    static void sameRing(final GameTestHelper helper) {
        for (final RouterTier tier : RouterTier.values()) {
            // Tiers with no step below are skipped, since none of the three centres exists for
            // them.
            final RouterTier below = tier.previous();
            if (tier.loaded() && ModItems.TIER_CORES.containsKey(tier) && below != null) {
                // The grid uses the loaded ring's own ingredients, so the check works whichever
                // items the ring actually lists.
                final RecipeHolder<CraftingRecipe> ring = ringHolder(helper, tier);
                assertCard(helper, craft(helper, ringGrid(ring, redstone()), ring.id()), below, tier,
                        "Redstone no " + tier);
                // When the step below is Basic, a card ending there with a Basic origin would not
                // rise at all, so only redstone and the block are tried.
                if (below != RouterTier.BASIC) {
                    assertCard(helper,
                            craft(helper, ringGrid(ring, TierCoreItem.card(below, RouterTier.BASIC)), ring.id()),
                            RouterTier.BASIC, tier, "cartão que pula no " + tier);
                }
                // The block path must raise the router exactly to the ring's tier.
                final ItemStack block = craft(helper, ringGrid(ring, routerItem(below)), ring.id());
                helper.assertTrue(RouterBlockItem.tierOf(block) == tier, "bloco no " + tier + ": " + block);
            }
        }
    }

    // ---------------- o mesmo custo pelos dois caminhos ----------------

    @GameTest(template = "empty")
    public static void sameCostBothWays(final GameTestHelper helper) {
        sameCost(helper);
        helper.succeed();
    }

    /**
     * Subir o bloco degrau a degrau custa o mesmo que juntar o cartão degrau a degrau, mais a
     * Redstone do primeiro cartão; e o cartão final sobe o Básico direto ao destino.
     */
    static void sameCost(final GameTestHelper helper) {
        for (final RouterTier target : RouterTier.values()) {
            if (target.loaded() && ModItems.TIER_CORES.containsKey(target)) {
                // bench tallies the ring items used to raise the block. cardCost tallies those
                // used to build the card. Both are counted per item.
                final Map<Item, Integer> bench = new HashMap<>();
                final Map<Item, Integer> cardCost = new HashMap<>();
                ItemStack block = routerItem(RouterTier.BASIC);
                ItemStack card = ItemStack.EMPTY;
                // Climbs one ring at a time from the tier after Basic. The output of each step
                // becomes the next centre, and the loop stops once the target is reached.
                for (RouterTier tier = RouterTier.BASIC.next(); tier != null; tier = tier.next()) {
                    final RecipeHolder<CraftingRecipe> ring = ringHolder(helper, tier);
                    final CraftingInput benchGrid = ringGrid(ring, block);
                    // The carried block is not counted, only the eight edge slots.
                    add(bench, benchGrid, false);
                    block = craft(helper, benchGrid, ring.id());
                    // Only the first card step counts its centre, the redstone. Later steps carry
                    // the previous card, which was already paid for.
                    final boolean first = card.isEmpty();
                    final CraftingInput cardGrid = ringGrid(ring, first ? redstone() : card);
                    add(cardCost, cardGrid, first);
                    card = craft(helper, cardGrid, ring.id());
                    if (tier == target) {
                        break;
                    }
                }
                helper.assertTrue(RouterBlockItem.tierOf(block) == target, "bancada até " + target + ": " + block);
                assertCard(helper, card, RouterTier.BASIC, target, "cartão até " + target);
                // Example, if the rings use vanillaRing's items, with Elite as target: bench is
                // {gold 4, diamond 4, netherite 4, obsidian 4}. cardCost is the same plus one
                // redstone, so both maps must be equal after the merge.
                final Map<Item, Integer> expected = new HashMap<>(bench);
                expected.merge(Items.REDSTONE, 1, Integer::sum);
                helper.assertTrue(expected.equals(cardCost),
                        "custo até " + target + ": bancada " + bench + " + Redstone × cartão " + cardCost);
                // The finished card, with origin Basic, must raise a Basic router straight to the
                // target at the table.
                final CraftingInput use = CraftingInput.of(2, 1, List.of(routerItem(RouterTier.BASIC), card));
                final RecipeHolder<CraftingRecipe> holder = helper.getLevel().getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, use, helper.getLevel())
                        .orElseThrow(() -> new GameTestAssertException("o cartão Básico → " + target
                                + " não subiu o Básico"));
                helper.assertTrue(RouterBlockItem.tierOf(holder.value()
                                .assemble(use, helper.getLevel().registryAccess())) == target,
                        "cartão até " + target + " na bancada");
            }
        }
    }

    /** Soma os itens da grade ao custo; o centro só conta com {@code withCenter}. */
    private static void add(final Map<Item, Integer> cost, final CraftingInput grid, final boolean withCenter) {
        // Each non-empty slot counts once, since ring grids hold one item per slot. merge adds to
        // any count already tallied for that item.
        for (int i = 0; i < 9; i++) {
            final ItemStack stack = grid.getItem(i);
            if (!stack.isEmpty() && (withCenter || i != 4)) {
                cost.merge(stack.getItem(), 1, Integer::sum);
            }
        }
    }

    // ---------------- nenhum cartão sem origem ----------------

    /**
     * Nenhuma receita dá cartão sem origem, só os anéis dão cartão, e nenhum centro aceito pelo
     * anel monta um cartão sem origem.
     */
    @GameTest(template = "empty")
    public static void noCardWithoutOrigin(final GameTestHelper helper) {
        for (final RecipeHolder<CraftingRecipe> holder : helper.getLevel().getRecipeManager()
                .getAllRecipesFor(RecipeType.CRAFTING)) {
            // getResultItem is the recipe's nominal result, not an assembled one. It is checked
            // for cards without an origin and for cards made by anything other than a ring.
            final ItemStack result = holder.value().getResultItem(helper.getLevel().registryAccess());
            helper.assertFalse(result.getItem() instanceof TierCoreItem && TierCoreItem.origin(result) == null,
                    "cartão sem origem em " + holder.id());
            helper.assertFalse(result.getItem() instanceof TierCoreItem
                            && !(holder.value() instanceof TierUpgradeRecipe),
                    "cartão fora das receitas de anel: " + holder.id());
            if (holder.value() instanceof TierUpgradeRecipe ring) {
                // No null check on the tier below: ringCodec shows the codec refusing a ring for a
                // tier with no step below.
                final RouterTier below = ring.tier().previous();
                // Candidate centres are redstone and the router one step down, plus, when that
                // tier has a card, a bare card item and a card with an origin.
                final List<ItemStack> centers = new ArrayList<>(List.of(redstone(), routerItem(below)));
                if (ModItems.TIER_CORES.containsKey(below)) {
                    // A new card stack carries no origin component, so the ring must never turn it
                    // into a card without an origin.
                    centers.add(new ItemStack(ModItems.TIER_CORES.get(below).get()));
                    final RouterTier origin = below.previous();
                    if (origin != null) {
                        centers.add(TierCoreItem.card(below, origin));
                    }
                }
                for (final ItemStack center : centers) {
                    // assemble is called without first checking matches. Even grids the ring would
                    // refuse must not produce a card without an origin.
                    final ItemStack out = ring.assemble(ringGrid(holder, center), helper.getLevel().registryAccess());
                    helper.assertFalse(out.getItem() instanceof TierCoreItem && TierCoreItem.origin(out) == null,
                            "assemble de " + holder.id() + " com " + center
                                    + " deu cartão sem origem");
                }
            }
        }
        helper.succeed();
    }

    /** O anel não deixa sobra na grade, seja qual for o centro. */
    @GameTest(template = "empty")
    public static void ringLeavesNothing(final GameTestHelper helper) {
        // The Elite ring is tried with each kind of centre: redstone, an Advanced router and a
        // Basic → Advanced card.
        final RecipeHolder<CraftingRecipe> holder = ringHolder(helper, RouterTier.ELITE);
        for (final ItemStack center : List.of(redstone(), routerItem(RouterTier.ADVANCED),
                TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC))) {
            final CraftingInput grid = ringGrid(holder, center);
            // craft first proves the grid matches the ring, so the leftovers are taken from a real
            // match.
            craft(helper, grid, holder.id());
            // Every slot must be empty: no container item returned and no copy of the centre left
            // behind.
            for (final ItemStack left : holder.value().getRemainingItems(grid)) {
                helper.assertTrue(left.isEmpty(), "sobrou " + left + " com " + center + " no centro");
            }
        }
        helper.succeed();
    }

    // ---------------- os textos do cartão ----------------

    /** As mensagens de recusa trazem o nome do tier, sem artigo antes dele. */
    @GameTest(template = "empty")
    public static void cardTexts(final GameTestHelper helper) {
        // Every tier except Ultimate is used as the tier name in the messages.
        for (final RouterTier origin : RouterTier.values()) {
            if (origin != RouterTier.ULTIMATE) {
                final String tier = name(origin);
                for (final String key : List.of("refused.router", "refused.storage", "only")) {
                    // The strings resolve through whichever language table is active where the
                    // test runs.
                    final String text = Component.translatable(KEY + key, tier).getString();
                    helper.assertTrue(text.contains(tier), key + " sem o tier: " + text);
                    // Only the exact text " a " or " um " right before the tier name fails the
                    // check.
                    helper.assertFalse(text.contains(" a " + tier) || text.contains(" um " + tier),
                            key + " com artigo antes do tier: " + text);
                }
            }
        }
        helper.succeed();
    }

    // ---------------- o codec do anel ----------------

    /**
     * O anel sai em JSON com tier, padrão e chave; atravessa a rede intacto; e o codec recusa
     * padrões com o centro ocupado, sem o buraco do centro ou de um tier sem degrau abaixo.
     */
    @GameTest(template = "empty")
    public static void ringCodec(final GameTestHelper helper) {
        // RegistryOps over JSON lets the key's item references encode and parse through the
        // registries.
        final RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE,
                helper.getLevel().registryAccess());
        final TierUpgradeRecipe elite = (TierUpgradeRecipe) ringHolder(helper, RouterTier.ELITE).value();
        // getOrThrow throws if encoding fails, and the result must be a JSON object.
        final JsonObject encoded = TierUpgradeRecipe.MAP_CODEC.codec().encodeStart(ops, elite).getOrThrow()
                .getAsJsonObject();
        // The encoded form must keep the tier, pattern and key fields. The tier is written as its
        // serialized name, "elite".
        helper.assertTrue(encoded.get("tier").getAsString().equals("elite") && encoded.has("pattern")
                && encoded.has("key"), "JSON reescrito: " + encoded);

        // A network round trip. The decoded copy must keep its tier, report an Advanced → Elite
        // card as its result, and still match a vanilla Elite ring with redstone.
        final RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        TierUpgradeRecipe.STREAM_CODEC.encode(buf, elite);
        final TierUpgradeRecipe synced = TierUpgradeRecipe.STREAM_CODEC.decode(buf);
        helper.assertTrue(synced.tier() == RouterTier.ELITE, "tier no cliente");
        assertCard(helper, synced.getResultItem(helper.getLevel().registryAccess()), RouterTier.ADVANCED,
                RouterTier.ELITE, "resultado no cliente");
        helper.assertTrue(synced.matches(vanillaRing(RouterTier.ELITE, redstone()), helper.getLevel()),
                "não casa no cliente");

        // The shared key maps N to netherite ingot and O to obsidian, and every JSON case below
        // reuses it.
        final String key = "\"key\": {\"N\": {\"item\": \"minecraft:netherite_ingot\"}, \"O\": {\"item\": \"minecraft:obsidian\"}}";
        // The three rejected cases: an Elite pattern whose last row is blank, an Elite pattern
        // whose centre is filled, and a Basic-tier ring with the open centre.
        for (final String bad : List.of("{\"tier\": \"elite\", \"pattern\": [\"NON\", \"O O\", \"   \"], " + key + "}",
                "{\"tier\": \"elite\", \"pattern\": [\"NON\", \"OOO\", \"NON\"], " + key + "}",
                "{\"tier\": \"basic\", \"pattern\": [\"NON\", \"O O\", \"NON\"], " + key + "}")) {
            final DataResult<TierUpgradeRecipe> result = TierUpgradeRecipe.MAP_CODEC.codec()
                    .parse(ops, JsonParser.parseString(bad));
            helper.assertTrue(result.isError(), "aceitou " + bad);
        }
        // The same key with the open-centre pattern must parse. Its step() must accept redstone,
        // the centre that makes a new card.
        final DataResult<TierUpgradeRecipe> good = TierUpgradeRecipe.MAP_CODEC.codec()
                .parse(ops,
                        JsonParser.parseString("{\"tier\": \"elite\", \"pattern\": [\"NON\", \"O O\", \"NON\"], " + key + "}"));
        helper.assertTrue(good.isSuccess() && good.getOrThrow().step().test(redstone()),
                "padrão do step: " + good);
        helper.succeed();
    }
}
