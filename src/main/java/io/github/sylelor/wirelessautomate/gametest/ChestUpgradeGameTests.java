/*
 * In-world game tests for the storage chest's upgrade slots, its crafting grid and the compacting
 * rules those upgrades carry. Most tests use the chest helper to put a basic-tier chest at a fixed
 * relative position. They then fill its upgrades and grid and break, remove, save or encode it.
 * The drop tests look for the dropped chest item in a box around the broken block and discard it.
 * They then re-place it with the place helper at a second position, which checks that upgrades and
 * grid survive as item components. The compacting tests work on the iron ingot chain's rules and
 * codecs directly.
 */
package io.github.sylelor.wirelessautomate.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestUpgrades;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChain;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChains;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes no mundo de um Baú com upgrades: aceitação dos slots, drop ao quebrar, recolocação,
 * remoção sem drop, gravação e leitura, e as regras de Compactação com seus codecs.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ChestUpgradeGameTests {

    /**
     * Relative position of the chest under test. TARGET_POS sits three blocks along x so that the
     * re-placed chest never lands on the original spot.
     */
    private static final BlockPos CHEST_POS = new BlockPos(1, 2, 1);
    private static final BlockPos TARGET_POS = new BlockPos(4, 2, 1);

    /**
     * O contrato dos slots: 1 Mesa, 1 Compactação, e nada mais.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void acceptsOneOfEachKind(GameTestHelper helper) {
        // The returned entity is the live one in the level, so changes to its upgrades below are
        // what the later asserts and breaks see.
        StorageChestBlockEntity chest = chest(helper, CHEST_POS);
        ChestUpgrades upgrades = chest.upgrades();
        ItemStack mesa = new ItemStack(ModItems.CRAFTING_UPGRADE.get());
        ItemStack compactacao = new ItemStack(ModItems.COMPACTING_UPGRADE.get());

        helper.assertTrue(upgrades.accepts(0, mesa), "o slot 0 recusou a Mesa");
        upgrades.setUpgrade(0, mesa);
        // Offering the same kind back to the slot that already holds it must still pass, so
        // acceptance cannot simply reject any kind already present.
        helper.assertTrue(upgrades.accepts(0, mesa), "o slot 0 recusou recolocar a Mesa que já tem");
        // Kinds are unique across slots: once slot 0 holds the crafting upgrade, slot 1 must
        // refuse a second one even though it is empty.
        helper.assertFalse(upgrades.accepts(1, mesa), "o slot 1 aceitou uma segunda Mesa");
        helper.assertTrue(upgrades.accepts(1, compactacao), "o slot 1 recusou a Compactação");
        helper.assertFalse(upgrades.accepts(0, new ItemStack(Items.STONE)), "o slot aceitou pedra");
        helper.assertTrue(upgrades.has(ChestUpgradeItem.Kind.CRAFTING), "a Mesa não foi achada");
        helper.assertFalse(upgrades.has(ChestUpgradeItem.Kind.COMPACTING), "a Compactação apareceu sem estar no Baú");
        helper.succeed();
    }

    /**
     * Os upgrades saem do Baú dentro do item que cai, a grade vai junto, e os dois voltam
     * intactos quando o item é posto de novo.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void upgradesAndGridTravelInTheDrop(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, CHEST_POS);
        chest.upgrades().setUpgrade(0, new ItemStack(ModItems.CRAFTING_UPGRADE.get()));
        chest.upgrades().setUpgrade(1, new ItemStack(ModItems.COMPACTING_UPGRADE.get()));
        chest.upgrades().grid().set(4, new ItemStack(Items.IRON_INGOT));

        BlockPos absolute = helper.absolutePos(CHEST_POS);
        // Passing true runs the block's normal drops, which is the path that should pack upgrades
        // and grid into the item.
        helper.getLevel().destroyBlock(absolute, true);

        // Only chest items are matched, so other items in the inflated box cannot break the count
        // of one.
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(absolute).inflate(2.0),
                entity -> entity.getItem().is(ModBlocks.STORAGE_CHEST.get().asItem()));
        helper.assertValueEqual(drops.size(), 1, "um Baú no chão");
        // The stack is copied before the entity is discarded, so later placing works on a stack
        // independent of the removed entity.
        ItemStack dropped = drops.get(0).getItem().copy();
        drops.get(0).discard();

        helper.assertTrue(dropped.has(ModDataComponents.STORAGE_UPGRADES.get()), "o item não leva os upgrades");
        helper.assertTrue(dropped.has(ModDataComponents.STORAGE_CRAFT_GRID.get()), "o item não leva a grade");

        // Placing the dropped item is what tests the component round trip: the new block entity
        // must rebuild upgrades and grid from the stack.
        place(helper, dropped, TARGET_POS);

        ChestUpgrades placed = ((StorageChestBlockEntity) helper.getBlockEntity(TARGET_POS)).upgrades();
        helper.assertTrue(placed.upgrade(0).is(ModItems.CRAFTING_UPGRADE.get()), "a Mesa não voltou");
        helper.assertTrue(placed.upgrade(1).is(ModItems.COMPACTING_UPGRADE.get()), "a Compactação não voltou");
        helper.assertTrue(placed.grid().get(4).is(Items.IRON_INGOT), "o lingote da grade não voltou");
        helper.succeed();
    }

    /**
     * Um Baú sem upgrades e sem nada na grade cai como item puro, sem componentes.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void emptyChestDropsWithoutComponents(GameTestHelper helper) {
        // The entity is not needed; the test only needs an untouched chest, so the drop must carry
        // neither component.
        chest(helper, CHEST_POS);

        BlockPos absolute = helper.absolutePos(CHEST_POS);
        helper.getLevel().destroyBlock(absolute, true);

        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(absolute).inflate(2.0),
                entity -> entity.getItem().is(ModBlocks.STORAGE_CHEST.get().asItem()));
        helper.assertValueEqual(drops.size(), 1, "um Baú no chão");
        ItemStack dropped = drops.get(0).getItem();
        helper.assertFalse(dropped.has(ModDataComponents.STORAGE_UPGRADES.get()),
                "componente de upgrades à toa");
        helper.assertFalse(dropped.has(ModDataComponents.STORAGE_CRAFT_GRID.get()),
                "componente de grade à toa");
        drops.get(0).discard();
        helper.succeed();
    }

    /**
     * Quebrar com a mão vazia no criativo conserva os upgrades de um Baú vazio.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void creativeBreakKeepsUpgradesOfEmptyChest(GameTestHelper helper) {
        breakByHandKeepsUpgrades(helper, GameType.CREATIVE);
    }

    /**
     * Quebrar sem ferramenta na sobrevivência conserva os upgrades de um Baú vazio.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void survivalBreakWithoutToolKeepsUpgradesOfEmptyChest(GameTestHelper helper) {
        breakByHandKeepsUpgrades(helper, GameType.SURVIVAL);
    }

    /**
     * Shared body for the creative and survival tests. It breaks through the player's game mode
     * rather than the level, so the player-driven break path is covered.
     */
    private static void breakByHandKeepsUpgrades(GameTestHelper helper, GameType mode) {
        StorageChestBlockEntity chest = chest(helper, CHEST_POS);
        chest.upgrades().setUpgrade(0, new ItemStack(ModItems.CRAFTING_UPGRADE.get()));
        chest.upgrades().grid().set(4, new ItemStack(Items.IRON_INGOT, 3));
        // Precondition: upgrades and grid items do not count as contents, so the chest still
        // reports empty. This lets the test show that an empty chest does not lose its upgrades.
        helper.assertTrue(chest.isEmptyContents(), "o Baú do teste tem conteúdo");

        // TestPlayers.inLevel is expected to give a server player in this test's level, whose game
        // mode can then be switched.
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.setGameMode(mode);
        // An empty main hand makes the survival case a break without a tool.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPos absolute = helper.absolutePos(CHEST_POS);
        // destroyBlock returns false when the break is refused, so a failed break is caught here
        // before looking for drops.
        helper.assertTrue(player.gameMode.destroyBlock(absolute), "não quebrou o Baú");
        helper.assertBlockNotPresent(ModBlocks.STORAGE_CHEST.get(), CHEST_POS);

        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(absolute).inflate(2.0),
                entity -> entity.getItem().is(ModBlocks.STORAGE_CHEST.get().asItem()));
        helper.assertValueEqual(drops.size(), 1, "um Baú no chão");
        ItemStack dropped = drops.get(0).getItem().copy();
        drops.get(0).discard();
        place(helper, dropped, TARGET_POS);

        ChestUpgrades placed = ((StorageChestBlockEntity) helper.getBlockEntity(TARGET_POS)).upgrades();
        helper.assertTrue(placed.upgrade(0).is(ModItems.CRAFTING_UPGRADE.get()), "a Mesa sumiu");
        // The count is checked as well as the item, so a grid slot that came back with one ingot
        // instead of three fails.
        helper.assertTrue(placed.grid().get(4).is(Items.IRON_INGOT)
                && placed.grid().get(4).getCount() == 3, "os lingotes da grade sumiram");
        helper.succeed();
    }

    /**
     * Removido sem drop do bloco, o Baú espalha no chão os upgrades e o que estava na grade.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void removalWithoutDropSpillsUpgrades(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, CHEST_POS);
        chest.upgrades().setUpgrade(1, new ItemStack(ModItems.COMPACTING_UPGRADE.get()));
        chest.upgrades().grid().set(0, new ItemStack(Items.GOLD_INGOT, 5));

        // Setting air replaces the block without the block's own item drop, so anything on the
        // ground must come from the chest spilling its upgrades and grid.
        helper.setBlock(CHEST_POS, Blocks.AIR);

        AABB around = new AABB(helper.absolutePos(CHEST_POS)).inflate(2.0);
        int upgrades = 0;
        int gold = 0;
        // Every entity in the box is taken and discarded, and counts are summed, so split stacks
        // still add up and nothing lingers in the test area.
        for (ItemEntity drop : helper.getLevel().getEntitiesOfClass(ItemEntity.class, around, entity -> true)) {
            if (drop.getItem().is(ModItems.COMPACTING_UPGRADE.get())) {
                upgrades += drop.getItem().getCount();
            } else if (drop.getItem().is(Items.GOLD_INGOT)) {
                gold += drop.getItem().getCount();
            }
            drop.discard();
        }
        helper.assertValueEqual(upgrades, 1, "o upgrade no chão");
        helper.assertValueEqual(gold, 5, "os lingotes da grade no chão");
        helper.succeed();
    }

    /**
     * Gravar e ler de novo. A chave `upgrades` só é gravada quando há algo dentro.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void upgradesSaveAndLoad(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper, CHEST_POS);

        // A fresh chest with no upgrades and an empty grid must not write the key at all, not even
        // an empty entry.
        helper.assertFalse(chest.saveWithoutMetadata(helper.getLevel().registryAccess()).contains("upgrades"),
                "upgrades gravado vazio");

        chest.upgrades().setUpgrade(1, new ItemStack(ModItems.COMPACTING_UPGRADE.get()));
        chest.upgrades().grid().set(0, new ItemStack(Items.GOLD_INGOT, 3));

        // With one upgrade and one grid stack set, both the upgrades key and the craft_grid key
        // must appear.
        CompoundTag tag = chest.saveWithoutMetadata(helper.getLevel().registryAccess());
        helper.assertTrue(tag.contains("upgrades"), "upgrades não foi salvo");
        helper.assertTrue(tag.contains("craft_grid"), "craft_grid não foi salvo");

        // A second entity built from the same position and state, loaded only from the tag, proves
        // the data comes from the saved tag and not from shared state.
        StorageChestBlockEntity copy = new StorageChestBlockEntity(chest.getBlockPos(), chest.getBlockState());
        copy.loadWithComponents(tag, helper.getLevel().registryAccess());

        helper.assertTrue(copy.upgrades().upgrade(0).isEmpty(), "o slot 0 ganhou algo");
        helper.assertTrue(copy.upgrades().upgrade(1).is(ModItems.COMPACTING_UPGRADE.get()),
                "a Compactação não foi lida");
        helper.assertTrue(copy.upgrades().grid().get(0).is(Items.GOLD_INGOT)
                && copy.upgrades().grid().get(0).getCount() == 3, "a grade não foi lida");
        helper.succeed();
    }

    /**
     * As regras por cadeia, no objeto: modo global, alvo próprio por cadeia, e a viagem
     * pelos codecs.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void compactingRulesPickTheTarget(GameTestHelper helper) {
        CompactingChain iron = CompactingChains.get().chainOf(Items.IRON_INGOT);
        helper.assertTrue(iron != null, "a cadeia do ferro não existe");
        // Index of the last form in the chain. For a chain of n forms the compress target is n - 1
        // and the decompress target is 0.
        int top = iron.forms().length - 1;

        // Padrão: ninguém mexe.
        helper.assertValueEqual(CompactingRules.DEFAULT.targetLevel(iron), -1, "o padrão mexeu");

        // Só o modo global: Compactar vai à ponta da cadeia, Descompactar à base.
        helper.assertValueEqual(CompactingRules.DEFAULT.withMode(CompactingMode.COMPRESS).targetLevel(iron), top, "Compactar");
        helper.assertValueEqual(CompactingRules.DEFAULT.withMode(CompactingMode.DECOMPRESS).targetLevel(iron), 0, "Descompactar");

        // Alvo próprio vence o global.
        CompactingRules own = CompactingRules.DEFAULT
                .withMode(CompactingMode.COMPRESS)
                .withTarget(iron, Items.IRON_INGOT);
        helper.assertTrue(own.hasOwn(iron), "a cadeia ficou sem alvo próprio");
        // The chain's own target is the plain ingot, so the expected level is the ingot's level
        // even though the global mode says compress to the top.
        helper.assertValueEqual(own.targetLevel(iron), iron.levelOf(Items.IRON_INGOT), "o alvo não venceu o global");

        // Tirar o alvo volta ao global.
        CompactingRules back = own.withTarget(iron, null);
        helper.assertFalse(back.hasOwn(iron), "o alvo não saiu");
        helper.assertValueEqual(back.targetLevel(iron), top, "não voltou ao global");

        // Codec e stream codec: a regra viaja idêntica.
        CompactingRules decoded = CompactingRules.CODEC
                .parse(NbtOps.INSTANCE, CompactingRules.CODEC.encodeStart(NbtOps.INSTANCE, own).getOrThrow())
                .getOrThrow();
        helper.assertValueEqual(decoded, own, "o codec não voltou igual");

        // Encode and decode share one heap buffer, so the decode reads exactly the bytes the
        // encode just wrote, in order.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CompactingRules.STREAM_CODEC.encode(buf, own);
        helper.assertValueEqual(CompactingRules.STREAM_CODEC.decode(buf), own, "o stream codec não voltou igual");
        helper.succeed();
    }

    /**
     * Id que não existe é ignorado, tanto no JSON quanto num item salvo: a regra sobrevive e
     * o item não é apagado.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void unknownTargetIdIsIgnored(GameTestHelper helper) {
        CompactingChain iron = CompactingChains.get().chainOf(Items.IRON_INGOT);

        // The id names no registered item, yet parsing must still succeed with getOrThrow rather
        // than failing the whole rule.
        JsonElement json = JsonParser.parseString("{\"mode\":\"compress\",\"targets\":[\"modsumido:bloco\"]}");
        CompactingRules rules = CompactingRules.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        helper.assertValueEqual(rules.mode(), CompactingMode.COMPRESS, "o modo");
        helper.assertFalse(rules.hasOwn(iron), "o id sumido virou alvo");
        // With no own target, the level falls back to the global compress mode, so it equals the
        // top index as in the earlier test.
        helper.assertValueEqual(rules.targetLevel(iron), iron.forms().length - 1, "o id sumido mudou o alvo");

        // Um Upgrade de Compactação salvo com um id sumido, o mesmo id escrito com maiúsculas
        // (inválido) e um id que existe: só o inválido cai; o item fica inteiro.
        RegistryOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // Hand-built NBT in the shape of a saved stack: id, count and a components compound
        // holding the compacting rules.
        CompoundTag saved = new CompoundTag();
        saved.putString("id", "wirelessautomate:compacting_upgrade");
        saved.putInt("count", 1);
        CompoundTag stored = new CompoundTag();
        stored.putString("mode", "compress");
        ListTag targets = new ListTag();
        // Three ids: an unknown but well-formed one, the same with uppercase letters that
        // ResourceLocation rejects, and a real item.
        for (String id : new String[] {"modsumido:bloco", "ModSumido:Bloco", "minecraft:iron_ingot"}) {
            targets.add(StringTag.valueOf(id));
        }
        stored.put("targets", targets);
        CompoundTag components = new CompoundTag();
        components.put("wirelessautomate:compacting_rules", stored);
        saved.put("components", components);

        ItemStack upgrade = ItemStack.CODEC.parse(ops, saved).getOrThrow();
        helper.assertTrue(upgrade.is(ModItems.COMPACTING_UPGRADE.get()), "o item sumiu");
        CompactingRules read = upgrade.get(ModDataComponents.COMPACTING_RULES.get());
        helper.assertTrue(read != null, "o componente sumiu");
        helper.assertValueEqual(read.mode(), CompactingMode.COMPRESS, "o modo não voltou");
        // The unknown well-formed id is kept in the stored targets even though it resolves to no
        // chain target, so the data survives; only the malformed id is dropped.
        Set<ResourceLocation> readTargets = read.targets();
        helper.assertValueEqual(readTargets, Set.of(
                ResourceLocation.parse("modsumido:bloco"),
                ResourceLocation.parse("minecraft:iron_ingot")),
                "os alvos ruins não sumiram");

        // Gravar e ler de novo dá o mesmo item.
        ItemStack again = ItemStack.CODEC.parse(ops,
                ItemStack.CODEC.encodeStart(ops, upgrade).getOrThrow()).getOrThrow();
        helper.assertTrue(ItemStack.matches(upgrade, again), "o item não fez a viagem de ida e volta");
        helper.succeed();
    }

    private static StorageChestBlockEntity chest(GameTestHelper helper, BlockPos pos) {
        // TIER is set explicitly to BASIC on the chest's default state, so every test starts with
        // the same tier.
        helper.setBlock(pos, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        // The cast assumes the placed block's entity is a storage chest entity; the
        // ClassCastException would fail the test otherwise.
        return (StorageChestBlockEntity) helper.getBlockEntity(pos);
    }

    /**
     * Places a chest item the way a click would. It puts stone under the target, aims the hit at
     * the top face of that stone, and the context then places the block one above it, at pos.
     */
    private static void place(GameTestHelper helper, ItemStack stack, BlockPos pos) {
        // A solid block under the target gives the click a surface to hit.
        helper.setBlock(pos.below(), Blocks.STONE);
        BlockPos floor = helper.absolutePos(pos).below();
        // The hit point is the top center of the floor block, facing UP, so the placement position
        // resolves to the block above, which is pos.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        ((BlockItem) stack.getItem()).place(
                new BlockPlaceContext(helper.getLevel(), null, InteractionHand.MAIN_HAND, stack, hit));
        // Fails the test if placement was refused.
        helper.assertBlockPresent(ModBlocks.STORAGE_CHEST.get(), pos);
    }

    /**
     * Private constructor: the class only holds static tests.
     */
    private ChestUpgradeGameTests() {
    }
}
