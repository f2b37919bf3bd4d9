package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockPendingContents;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Quebrar uma Doca não pode apagar o pendente dela. O que não saiu volta estampado no próprio item
 * da Doca, e colocá-la de novo devolve tudo do jeito que estava.
 *
 * <p>Mexe no mundo de verdade: quebra o bloco, junta o item do chão e o coloca de novo.
 */
@GameTestHolder("wirelessautomate") @PrefixGameTestTemplate(false) public final class DockBreakGameTests {
    /** Onde a Doca vai morar primeiro... */
    private static final BlockPos DOCK = new BlockPos(2, 1, 2);
    /** ...e onde vai morar depois de guardada na mão. */
    private static final BlockPos PLACED = new BlockPos(5, 1, 5);

    /**
     * Sides are addressed by Direction ordinal, the same int compared against
     * DockPendingContents.Side.side() below.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    private static final int SOUTH = Direction.SOUTH.ordinal();

    /** A fábrica que recebe os pedidos. */
    private static final ResourceLocation FURNACE = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

    private DockBreakGameTests() {}

    /** Coloca uma Doca de elite e devolve a block entity dela. */
    private static PatternDockBlockEntity dock(GameTestHelper helper) {
        // The tier is set so the drop can be compared with a fresh ELITE Dock item in
        // dockWithoutPendingStacks.
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ELITE));
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /** Junta as Docas caídas num raio de dois blocos e as tira do mundo. */
    static List<net.minecraft.world.item.ItemStack> takeDocks(GameTestHelper helper, BlockPos relative) {
        // This only picks up Dock items, inside the block's box grown by two in every direction.
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(helper.absolutePos(relative)).inflate(2),
                e -> e.getItem().is(ModBlocks.PATTERN_DOCK.get().asItem())
        );
        // The copies are taken before discard, so the stacks stay valid once the entities are
        // gone.
        List<net.minecraft.world.item.ItemStack> stacks = drops.stream().map(e -> e.getItem().copy()).toList();
        // Removing the entities keeps a later takeDocks or onGround call from finding the same
        // drops again.
        drops.forEach(net.minecraft.world.entity.Entity::discard);
        return stacks;
    }

    /** Quanto daquele item caiu no chão da arena, na vizinhança onde a Doca estava. */
    private static int onGround(GameTestHelper helper, BlockPos relative, net.minecraft.world.item.Item item) {
        // The counts of every matching entity are summed, so a drop split into several entities
        // still counts in full. 0 means none fell.
        int sum = 0;
        for (ItemEntity entity : helper.getLevel().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(helper.absolutePos(relative)).inflate(2),
                e -> e.getItem().is(item)
        )) {
            sum += entity.getItem().getCount();
        }
        return sum;
    }

    /**
     * Coloca uma Doca de novo. Um bloco de chão embaixo e o clique no topo dele, como num tabuleiro
     * qualquer.
     */
    static PatternDockBlockEntity place(GameTestHelper helper, ItemStack stack, BlockPos relative) {
        // This stone block gives the simulated click a face to hit. Without it there is nothing to
        // place against.
        helper.setBlock(relative.below(), Blocks.STONE);
        BlockPos floor = helper.absolutePos(relative).below();
        // The hit point is the centre of the floor's top face, with Direction.UP. Placement lands
        // one block above the floor, which is relative itself.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);

        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(helper.getLevel(), null, InteractionHand.MAIN_HAND, stack, hit));

        // This fails with a clear message if placement was refused, before the cast below can
        // throw.
        helper.assertBlockPresent(ModBlocks.PATTERN_DOCK.get(), relative);
        return (PatternDockBlockEntity) helper.getBlockEntity(relative);
    }

    /**
     * This sums every line with that item, so 150 cobblestone matches whether it was stored as one
     * line or several.
     */
    private static long count(List<DockPendingContents.ItemLine> lines, net.minecraft.world.item.Item item) {
        long sum = 0;
        for (DockPendingContents.ItemLine line : lines) {
            if (line.item().is(item)) sum += line.count();
        }
        return sum;
    }

    /**
     * O ciclo inteiro de um jogador. Dois lados com pendência: um de itens e um de líquido.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pendingGoesInItemAndComesBack(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper);
        BlockPos north = helper.absolutePos(new BlockPos(2, 1, 0));
        BlockPos south = helper.absolutePos(new BlockPos(2, 1, 4));
        dock.link(NORTH, north, FURNACE, -1);
        dock.link(SOUTH, south, FURNACE, -1);

        // Pendência de itens na Norte e de água na Sul.
        dock.side(NORTH).setPending(List.of(new ItemStack(Items.COBBLESTONE, 150), new ItemStack(Items.COAL, 3)), List.of(), north);
        // The south side holds only fluid, so its component entry must have no items.
        dock.side(SOUTH).setPending(List.of(), List.of(new FluidStack(Fluids.WATER, 1000)), south);

        // Quebra com drops: nenhum item pendente pode cair solto no chão.
        helper.getLevel().destroyBlock(helper.absolutePos(DOCK), true);

        // A pending item dropped as an entity would show here. 0 proves it went into the
        // component.
        helper.assertValueEqual(onGround(helper, DOCK, Items.COBBLESTONE), 0, "pedregulho no chão");
        helper.assertValueEqual(onGround(helper, DOCK, Items.COAL), 0, "carvão no chão");

        // O que cai é só a Doca, com o pendente no componente.
        List<net.minecraft.world.item.ItemStack> docks = takeDocks(helper, DOCK);
        helper.assertValueEqual(docks.size(), 1, "Docas no chão");
        net.minecraft.world.item.ItemStack item = docks.getFirst();

        // A null here means the pending was lost on the break.
        DockPendingContents contents = item.get(ModDataComponents.PATTERN_DOCK_PENDING.get());
        // There is one entry per side that held pending, so two here.
        helper.assertTrue(contents != null && contents.sides().size() == 2, "componente: " + contents);
        for (DockPendingContents.Side side : contents.sides()) {
            helper.assertTrue(side.block().equals(FURNACE), "o bloco do lado: " + side.block());
            // The order of sides in the component is not assumed. Any side that is not north has
            // to be south.
            if (side.side() == NORTH) {
                helper.assertTrue(side.items().size() == 2
                        && count(side.items(), Items.COBBLESTONE) == 150
                        && count(side.items(), Items.COAL) == 3
                        && side.fluids().isEmpty(), "Norte: " + side);
            } else {
                helper.assertTrue(side.side() == SOUTH
                        && side.items().isEmpty()
                        && side.fluids().size() == 1
                        && side.fluids().getFirst().fluid().is(Fluids.WATER)
                        && side.fluids().getFirst().amount() == 1000, "Sul: " + side);
            }
        }

        // A dica do item avisa do pendente.
        List<Component> tooltip = new ArrayList<>();
        item.getItem().appendHoverText(item, Item.TooltipContext.of(helper.getLevel()), tooltip, TooltipFlag.NORMAL);
        // Both sides are resolved strings of the same key, so the check holds in any language.
        helper.assertTrue(tooltip.stream().anyMatch(line -> line.getString().equals(Component.translatable("block.wirelessautomate.pattern_dock.pending").getString())),
                "a dica sem o pendente: " + tooltip);

        // Coloca o item de novo e o pendente volta aos lados.
        PatternDockBlockEntity placed = place(helper, item, PLACED);
        DockSide placedNorth = placed.side(NORTH);
        DockSide placedSouth = placed.side(SOUTH);
        // The restored side keeps the block id but no machines, and the pending sits in loose().
        helper.assertTrue(placedNorth != null && FURNACE.equals(placedNorth.block()) && placedNorth.machines().isEmpty()
                && placedNorth.loose() != null
                && placedNorth.loose().count(Items.COBBLESTONE) == 150
                && placedNorth.loose().count(Items.COAL) == 3, "Norte recolocado");
        helper.assertTrue(placedSouth != null && FURNACE.equals(placedSouth.block())
                && placedSouth.loose() != null
                && placedSouth.loose().amount(Fluids.WATER) == 1000, "Sul recolocado");

        // O lado com pendente não aceita outro bloco.
        helper.assertFalse(placed.link(NORTH, helper.absolutePos(new BlockPos(5, 1, 3)),
                BuiltInRegistries.BLOCK.getKey(Blocks.BLAST_FURNACE), -1), "o lado com pendente aceitou outro bloco");
        helper.succeed();
    }

    /**
     * Quebrar na sobrevivência, pela loot, também guarda o pendente de líquido.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void survivalBreakKeepsPendingFluid(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper);
        BlockPos south = helper.absolutePos(new BlockPos(2, 1, 4));
        dock.link(SOUTH, south, FURNACE, -1);
        dock.side(SOUTH).setPending(List.of(), List.of(new FluidStack(Fluids.LAVA, 250)), south);

        ServerPlayer player = TestPlayers.inLevel(helper);
        player.setGameMode(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));

        // This returns false when the break is refused, so the Dock would then still be standing.
        helper.assertTrue(player.gameMode.destroyBlock(helper.absolutePos(DOCK)), "não quebrou a Doca");

        List<net.minecraft.world.item.ItemStack> docks = takeDocks(helper, DOCK);
        helper.assertValueEqual(docks.size(), 1, "Docas no chão");
        DockPendingContents contents = docks.getFirst().get(ModDataComponents.PATTERN_DOCK_PENDING.get());
        // Only the south side was linked, so there is exactly one entry, carrying the 250 lava.
        helper.assertTrue(contents != null && contents.sides().size() == 1
                && contents.sides().getFirst().fluids().getFirst().fluid().is(Fluids.LAVA)
                && contents.sides().getFirst().fluids().getFirst().amount() == 250, "componente: " + contents);

        helper.succeed();
    }

    /** Sem pendência nenhuma, a Doca volta limpa e empilha com uma nova. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void dockWithoutPendingStacks(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper);
        dock.link(NORTH, helper.absolutePos(new BlockPos(2, 1, 0)), FURNACE, -1);

        helper.getLevel().destroyBlock(helper.absolutePos(DOCK), true);

        List<net.minecraft.world.item.ItemStack> docks = takeDocks(helper, DOCK);
        helper.assertValueEqual(docks.size(), 1, "Docas no chão");
        net.minecraft.world.item.ItemStack item = docks.getFirst();
        // With nothing pending, no component is added at all.
        helper.assertFalse(item.has(ModDataComponents.PATTERN_DOCK_PENDING.get()), "a Doca sem pendente ganhou o componente");
        // The drop must match a fresh ELITE Dock including its components, or the two would not
        // stack.
        helper.assertTrue(ItemStack.isSameItemSameComponents(item,
                        StorageBlockItem.withTier(ModBlocks.PATTERN_DOCK.get().asItem(), RouterTier.ELITE)), "não empilha com uma Doca nova");
        helper.succeed();
    }

    /**
     * Sem o Mekanism, um químico cru do componente não some: fica guardado no lado e volta no NBT e
     * no componente.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rawChemicalKeptWithoutMekanism(GameTestHelper helper) {
        // This only applies when Mekanism is absent. Otherwise the id below would resolve to a
        // real chemical.
        if (Chemicals.LOADED) {
            // Com o Mekanism presente o teste não se aplica.
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);

        net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
        entry.putString("id", "mekanism:hydrogen");
        entry.putLong("amount", 100);

        // Aplica o componente do item, como ao colocar a Doca.
        ItemStack item = StorageBlockItem.withTier(ModBlocks.PATTERN_DOCK.get().asItem(), RouterTier.ELITE);
        item.set(ModDataComponents.PATTERN_DOCK_PENDING.get(),
                new DockPendingContents(List.of(new DockPendingContents.Side(NORTH, FURNACE,
                        List.of(), List.of(), List.of(entry)))));
        // This is the same entry point used when a Dock item is placed.
        dock.applyComponentsFromItemStack(item);

        // O lado guarda o bloco, mas a entrada crua não conta como pendente que o segura.
        DockSide side = dock.side(NORTH);
        helper.assertTrue(side != null && FURNACE.equals(side.block()), "o lado não guardou o bloco");
        // The raw entry does not make the side hold pending.
        helper.assertFalse(side.hasPending(), "a entrada crua segura o lado");
        // The raw entry is still kept, and the Dock as a whole still reports pending.
        helper.assertTrue(side.keepsPending() && dock.hasPending(), "a entrada crua sumiu");

        // Volta no NBT da block entity e no componente.
        net.minecraft.nbt.CompoundTag saved = dock.saveWithoutMetadata(helper.getLevel().registryAccess());
        // 10 is the NBT type id of a compound tag. Index 0 is the only side written.
        net.minecraft.nbt.ListTag pending = saved.getList("sides", 10).getCompound(0)
                .getCompound("loose_pending").getList("chemicals", 10);
        // The whole tag is compared, so id and amount must come back unchanged.
        helper.assertTrue(pending.size() == 1 && entry.equals(pending.getCompound(0)),
                "NBT: " + pending);

        // This is the component the Dock would put on its item, read back from the block entity.
        DockPendingContents back = dock.collectComponents().get(ModDataComponents.PATTERN_DOCK_PENDING.get());
        helper.assertTrue(back != null && back.sides().size() == 1
                && back.sides().getFirst().chemicals().equals(List.of(entry)),
                "componente: " + back);

        helper.succeed();
    }
}
