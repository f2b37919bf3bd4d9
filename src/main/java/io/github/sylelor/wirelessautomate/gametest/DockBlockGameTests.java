/*
 * Game tests that place a pattern dock in an empty template and exercise it through its block
 * entity and static helpers, with furnaces as the linked machine type. Every test gets its dock
 * from the private dock helper, which sets the block at DOCK with a chosen tier and returns the
 * block entity. The tests then link and unlink machines, round-trip the entity through NBT, raise
 * its tier with tryUpgrade or a tier card, break the block and query RemoteIndex. Positions handed
 * to the dock are absolute (helper.absolutePos), while helper block assertions take the relative
 * DOCK.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockMachine;
import io.github.sylelor.wirelessautomate.dock.DockPendingLot;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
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
 * Game tests da Doca contra o motor. Usam fornalhas como máquina conhecida.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockBlockGameTests {
    /** Dentro da plataforma do template, no Y correto. */
    private static final BlockPos DOCK = new BlockPos(2, 1, 2);

    /**
     * Side indices are Direction ordinals, 0 to 5, which is why placedDockReadsTier loops over six
     * sides and sideRoundTrip checks SOUTH's ordinal separately.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * Registry key passed to link as the block type of the machine; sideRoundTrip expects a link
     * with a different key (chest) on a side that already holds furnaces to fail.
     */
    private static final ResourceLocation FURNACE = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

    /**
     * Holder for static test methods only; never instantiated.
     */
    private DockBlockGameTests() {}

    /**
     * Overwrites whatever stands at DOCK with a dock whose TIER property is set, then casts the
     * block entity; the cast assumes the pattern dock block creates a PatternDockBlockEntity.
     */
    private static PatternDockBlockEntity dock(GameTestHelper helper, RouterTier tier) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState().setValue(RouterBlock.TIER, tier));
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /** O bloco nasce no tier certo e sem lados vinculados. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void placedDockReadsTier(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.ELITE);
        // Waits until the block state reports ELITE before reading the entity, then expects
        // side(i) to return null for each of the six sides, so an unlinked side is absent rather
        // than an empty object.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertBlockProperty(DOCK, RouterBlock.TIER, RouterTier.ELITE))
                .thenExecute(() -> {
                    helper.assertTrue(dock.tier() == RouterTier.ELITE, "tier lido: " + dock.tier());
                    for (int side = 0; side < 6; side++) {
                        helper.assertTrue(dock.side(side) == null, "lado " + side + " existe sem vínculo");
                    }
                })
                .thenSucceed();
    }

    /**
     * Vínculo e save andam juntos: o save tem de devolver cada lado, a face da máquina, o perfil, o cursor e o lote
     * pendente.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void sideRoundTrip(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        BlockPos first = helper.absolutePos(new BlockPos(4, 1, 2));
        BlockPos second = helper.absolutePos(new BlockPos(4, 1, 4));

        // The first machine records the EAST ordinal as its front and the second records -1; both
        // values must come back unchanged after the reload below.
        helper.assertTrue(dock.link(NORTH, first, FURNACE, Direction.EAST.ordinal()), "não vinculou a primeira");
        helper.assertTrue(dock.link(NORTH, second, FURNACE, -1), "não vinculou a segunda");
        // Linking the same position again on the same side must return false, so no duplicate
        // machine is added; the later machines().size() == 2 check depends on this.
        helper.assertFalse(dock.link(NORTH, second, FURNACE, -1), "vinculou duas vezes a mesma");
        helper.assertFalse(dock.link(NORTH, helper.absolutePos(new BlockPos(0, 1, 0)),
                BuiltInRegistries.BLOCK.getKey(Blocks.CHEST), -1), "vinculou um bloco que não é o do lado");

        // Mutates the live side after linking: the ITEM/TOP port mode becomes INSERT, the cursor
        // becomes 1, and a pending lot of 150 cobblestone is bound to the first machine. 150 is
        // above one stack, and the reload check reads it back as a total through count(...) ==
        // 150L.
        DockSide side = dock.side(NORTH);
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.setCursor(1);
        side.setPending(List.of(new ItemStack(Items.COBBLESTONE, 150)), List.of(), first);

        // The copy is a fresh entity at the same position and state that is never placed in the
        // level, so anything it shows after loadWithComponents came through the saved tag.
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        CompoundTag tag = dock.saveWithoutMetadata(registries);
        PatternDockBlockEntity copy = new PatternDockBlockEntity(dock.getBlockPos(), dock.getBlockState());
        copy.loadWithComponents(tag, registries);

        DockSide loaded = copy.side(NORTH);
        helper.assertTrue(loaded != null, "o lado norte não voltou");
        helper.assertTrue(FURNACE.equals(loaded.block()), "bloco do lado: " + loaded.block());
        helper.assertTrue(loaded.machines().size() == 2, "máquinas: " + loaded.machines().size());

        // machines() keeps link order: index 0 is the first linked position and index 1 the
        // second.
        DockMachine a = loaded.machines().get(0);
        DockMachine b = loaded.machines().get(1);
        helper.assertTrue(a.pos().equals(first) && a.front() == Direction.EAST.ordinal(),
                "primeira: " + a.pos() + " " + a.front());
        helper.assertTrue(b.pos().equals(second) && b.front() == -1, "segunda: " + b.pos() + " " + b.front());
        // machineAt looks machines up by position and must hand back the very same DockMachine
        // object held in the side's list after loading (identity, not equality).
        helper.assertTrue(copy.machineAt(second) == b, "a segunda não está no mapa por posição");

        helper.assertTrue(loaded.profile().face(ResourceType.ITEM, RemoteSide.TOP).mode() == PortMode.INSERT,
                "o perfil não voltou");
        helper.assertTrue(loaded.cursor() == 1, "cursor: " + loaded.cursor());
        // After the reload the lot sits only on machine a: b has no pending lot and the side's
        // loose() is null.
        helper.assertTrue(a.pending() != null && a.pending().items().size() == 1
                        && a.pending().count(Items.COBBLESTONE) == 150L && b.pending() == null && loaded.loose() == null,
                "pendente: " + (a.pending() == null ? null : a.pending().items()));
        helper.assertTrue(copy.side(Direction.SOUTH.ordinal()) == null, "apareceu um lado sul");

        // O pendente de fluido também volta, preso à máquina certa.
        side.setPending(List.of(), List.of(new FluidStack(Fluids.WATER, 1000)), second);
        PatternDockBlockEntity fluidCopy = new PatternDockBlockEntity(dock.getBlockPos(), dock.getBlockState());
        fluidCopy.loadWithComponents(dock.saveWithoutMetadata(registries), registries);
        DockPendingLot fluidLot = fluidCopy.machineAt(second).pending();
        helper.assertTrue(fluidCopy.machineAt(first).pending() == null && fluidLot != null
                        && fluidLot.items().isEmpty() && fluidLot.amount(Fluids.WATER) == 1000L,
                "o pendente de fluido não voltou");
        helper.succeed();
    }

    /**
     * O cartão de tier sobe a Doca no mesmo lugar: o mesmo block entity continua e as máquinas vinculadas ficam. A
     * regra vem do tier de origem do próprio cartão, então um cartão Básico → Ultimate não sobe uma Doca Avançada.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void upgradeCardRaisesTierInPlace(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        BlockPos machine = helper.absolutePos(new BlockPos(4, 1, 2));
        dock.link(NORTH, machine, FURNACE, -1);
        BlockPos absolute = helper.absolutePos(DOCK);

        // tryUpgrade takes the target tier and then the card's origin tier. BASIC to ADVANCED
        // succeeds; a card whose origin is BASIC is then refused on the now ADVANCED dock, even
        // though its target ULTIMATE is higher.
        helper.assertTrue(PatternDockBlock.tryUpgrade(helper.getLevel(), absolute, RouterTier.ADVANCED, RouterTier.BASIC),
                "tryUpgrade não subiu o Básico");
        helper.assertBlockProperty(DOCK, RouterBlock.TIER, RouterTier.ADVANCED);
        helper.assertFalse(PatternDockBlock.tryUpgrade(helper.getLevel(), absolute, RouterTier.ULTIMATE, RouterTier.BASIC),
                "o cartão Básico → Ultimate subiu um Avançado");

        // Survival mode lets the card use consume the stack. card(ELITE, ADVANCED) is an Advanced
        // to Elite card, matching the dock's current tier after the first upgrade.
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.setGameMode(GameType.SURVIVAL);
        ItemStack card = TierCoreItem.card(RouterTier.ELITE, RouterTier.ADVANCED);
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        // Calls useOn directly with a hit on the dock's top face at its centre, instead of going
        // through player interaction.
        InteractionResult result = card.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false)));

        helper.assertTrue(result.consumesAction(), "o cartão Avançado → Elite não subiu a Doca: " + result);
        helper.assertBlockProperty(DOCK, RouterBlock.TIER, RouterTier.ELITE);
        helper.assertTrue(card.isEmpty(), "o cartão não foi gasto");
        // The entity must be the same object as before, so the upgrade only changes the block
        // state in place, and the linked furnace must still be found by position.
        PatternDockBlockEntity after = (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
        helper.assertTrue(after == dock, "o block entity mudou");
        helper.assertTrue(after.machineAt(machine) != null, "o vínculo sumiu");
        helper.succeed();
    }

    /**
     * O cartão mostra na dica o alcance da Doca antes e depois (raio e máquinas). O teste recompõe a frase pelas
     * mesmas chaves de tradução.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void upgradeCardTooltipShowsDockReach(GameTestHelper helper) {
        // Builds the Basic to Advanced card's tooltip and rebuilds the expected dock line from the
        // same translation keys. The dock line wraps two change components, radius 6 to 12 and
        // machines 8 to 16, each number passed through grouped(). Plain strings are compared, and
        // contains() ignores the line's position in the tooltip.
        ItemStack card = TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC);
        List<Component> lines = new ArrayList<>();
        card.getItem().appendHoverText(card, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        List<String> texts = lines.stream().map(Component::getString).toList();

        String key = "item.wirelessautomate.tier_core.";
        String expected = Component.translatable(key + "dock",
                Component.translatable(key + "change", TierCoreItem.grouped(6), TierCoreItem.grouped(12)),
                Component.translatable(key + "change", TierCoreItem.grouped(8), TierCoreItem.grouped(16))).getString();
        helper.assertTrue(texts.contains(expected), "sem a linha da Doca (" + expected + "): " + texts);
        helper.succeed();
    }

    /**
     * Quebrar a Doca devolve o item com o tier dela.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void brokenDockKeepsTier(GameTestHelper helper) {
        dock(helper, RouterTier.EMERALD);
        BlockPos absolute = helper.absolutePos(DOCK);
        // Breaks the dock with drops enabled and collects dock items within two blocks of it;
        // exactly one must appear.
        helper.getLevel().destroyBlock(absolute, true);

        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(absolute).inflate(2),
                entity -> entity.getItem().is(ModBlocks.PATTERN_DOCK.get().asItem()));
        helper.assertTrue(drops.size() == 1, "Docas no chão: " + drops.size());
        RouterTier tier = StorageBlockItem.tierOf(drops.get(0).getItem());
        // The drop is discarded before the tier assertion, so the item entity is removed even when
        // that assertion throws.
        drops.get(0).discard();
        helper.assertTrue(tier == RouterTier.EMERALD, "o item caiu no tier " + tier);
        helper.succeed();
    }

    /**
     * Quebrar a Doca derruba o lote pendente inteiro.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pendingDropsOnBreak(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        BlockPos machine = helper.absolutePos(new BlockPos(4, 1, 2));
        dock.link(NORTH, machine, FURNACE, -1);
        // Binds a pending lot of 70 iron ore and 3 coal to the furnace. The block is then
        // destroyed with drops off, so the dock item itself is not dropped, yet the test expects
        // the whole pending lot on the ground.
        dock.side(NORTH).setPending(
                List.of(new ItemStack(Items.IRON_ORE, 70), new ItemStack(Items.COAL, 3)), List.of(), machine);

        BlockPos absolute = helper.absolutePos(DOCK);
        helper.getLevel().destroyBlock(absolute, false);
        // Counts are summed over every matching item entity, so the check holds however the 70 ore
        // are split into stacks.
        int ore = 0;
        int coal = 0;
        for (ItemEntity entity : helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(absolute).inflate(2))) {
            if (entity.getItem().is(Items.IRON_ORE)) {
                ore += entity.getItem().getCount();
                entity.discard();
            } else if (entity.getItem().is(Items.COAL)) {
                coal += entity.getItem().getCount();
                entity.discard();
            }
        }
        helper.assertTrue(ore == 70 && coal == 3, "no chão: " + ore + " minérios e " + coal + " carvões");
        helper.succeed();
    }

    /**
     * Raio e máximo de máquinas por tier vêm do config, com os valores padrão.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void dockReachFromConfig(GameTestHelper helper) {
        // Checks the default config values for three tiers: Basic 6/8, Emerald 24/48, Ultimate
        // 96/256 (radius/max machines). The tooltip test's 6 and 8 rely on the Basic values here.
        helper.assertTrue(Config.dockRadius(RouterTier.BASIC) == 6
                        && Config.dockMaxMachines(RouterTier.BASIC) == 8,
                "Básico: " + Config.dockRadius(RouterTier.BASIC) + "/" + Config.dockMaxMachines(RouterTier.BASIC));
        helper.assertTrue(Config.dockRadius(RouterTier.EMERALD) == 24
                        && Config.dockMaxMachines(RouterTier.EMERALD) == 48,
                "Esmeralda: " + Config.dockRadius(RouterTier.EMERALD) + "/" + Config.dockMaxMachines(RouterTier.EMERALD));
        helper.assertTrue(Config.dockRadius(RouterTier.ULTIMATE) == 96
                        && Config.dockMaxMachines(RouterTier.ULTIMATE) == 256,
                "Ultimate: " + Config.dockRadius(RouterTier.ULTIMATE) + "/" + Config.dockMaxMachines(RouterTier.ULTIMATE));
        helper.succeed();
    }

    /**
     * O vínculo entra no {@link RemoteIndex} só dentro do raio, sai com o chunk descarregado, volta no onLoad e
     * acompanha a subida de tier e o desvínculo.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void dockIndexesMachinesInReach(GameTestHelper helper) {
        PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
        // near is 3 blocks east of the dock and far is 10, inside and outside the Basic radius of
        // 6 that dockReachFromConfig expects.
        BlockPos near = helper.absolutePos(DOCK.east(3));
        BlockPos far = helper.absolutePos(DOCK.east(10));
        RemoteIndex index = RemoteIndex.get();

        // Waits for the block to be present and idles one tick before linking.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertBlockPresent(ModBlocks.PATTERN_DOCK.get(), DOCK))
                .thenIdle(1)
                .thenExecute(() -> {
                    dock.link(NORTH, near, FURNACE, -1);
                    // The out-of-reach machine is still linked, but it is marked inactive and kept
                    // out of the index; the in-reach one is active and indexed.
                    dock.link(NORTH, far, FURNACE, -1);
                    helper.assertTrue(index.listenersAt(helper.getLevel(), near).contains(dock),
                            "a máquina no alcance não está no índice");
                    helper.assertFalse(index.listenersAt(helper.getLevel(), far).contains(dock),
                            "a máquina fora do raio entrou no índice");
                    helper.assertTrue(dock.machineAt(near).active() && !dock.machineAt(far).active(), "marca de ativa errada");

                    // onChunkUnloaded must drop the dock's index entries and onLoad must register
                    // them again.
                    dock.onChunkUnloaded();
                    helper.assertFalse(index.isIndexed(dock, near), "ficou no índice com o chunk descarregado");
                    dock.onLoad();
                    helper.assertTrue(index.isIndexed(dock, near), "o onLoad não registrou de novo");

                    // Raises the dock to ELITE with a null origin tier; the return value is not
                    // checked, but the far machine is then expected to be in the index.
                    PatternDockBlock.tryUpgrade(helper.getLevel(), helper.absolutePos(DOCK), RouterTier.ELITE, null);
                    helper.assertTrue(index.listenersAt(helper.getLevel(), far).contains(dock),
                            "o tier subiu e a máquina de longe não entrou");

                    // Unlinking near keeps the side and its block key because far remains;
                    // unlinking far, the last machine, removes the side (side(NORTH) becomes null)
                    // and its index entry.
                    dock.unlink(NORTH, near);
                    helper.assertFalse(index.listenersAt(helper.getLevel(), near).contains(dock),
                            "a máquina desvinculada ficou no índice");
                    helper.assertTrue(dock.side(NORTH).block() != null, "o lado esqueceu o bloco com uma máquina");
                    dock.unlink(NORTH, far);
                    helper.assertTrue(dock.side(NORTH) == null, "o lado vazio continuou existindo");
                    helper.assertFalse(index.isIndexed(dock, far), "ficou no índice sem máquinas");
                })
                .thenSucceed();
    }

}
