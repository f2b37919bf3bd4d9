package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Peças reutilizadas pelos testes de upgrade, alcance e vínculo. */
final class RangeTestSupport {
    /** ID de menu usado ao abrir o do roteador num teste. */
    static final int CONTAINER_ID = 53;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private RangeTestSupport() {
    }

    /** Um upgrade de alcance válido para os testes. */
    static ItemStack rangeUpgrade() {
        // Each call builds a new stack, so tests can hand it to slots or inventories without
        // sharing one instance.
        return new ItemStack(ModItems.RANGE_UPGRADE.get());
    }

    /** Coloca uma caixa no lugar e um roteador com tier definido em cima dela. */
    static RouterBlockEntity chestWithRouter(GameTestHelper helper, RouterTier tier) {
        // The chest goes at (1, 1, 1) and the router one block up at (1, 2, 1). CHEST and ROUTER
        // below repeat these positions and must stay in step with them.
        BlockPos chestPos = new BlockPos(1, 1, 1);
        helper.setBlock(chestPos, Blocks.CHEST);
        // Facing and tier are set on the state before placement, so the block entity is created
        // with the requested tier.
        helper.setBlock(
                chestPos.above(),
                ModBlocks.ROUTER.get()
                        .defaultBlockState()
                        .setValue(RouterBlock.FACING, Direction.UP)
                        .setValue(RouterBlock.TIER, tier));
        // The cast only holds while the router block creates a RouterBlockEntity at that position.
        return (RouterBlockEntity) helper.getBlockEntity(chestPos.above());
    }

    /**
     * Abre o menu do roteador com um jogador de teste, posto acima dele.
     *
     * <p>O menu vira o container aberto do jogador, que é devolvido em {@code out[0]}.
     */
    static RouterMenu openMenu(GameTestHelper helper, RouterBlockEntity router, ServerPlayer[] out) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        // The player is put one block above the router, at the centre of that block.
        player.moveTo(net.minecraft.world.phys.Vec3.atCenterOf(router.getBlockPos().above()));
        // The snapshot is captured for this router and this player when the menu is built.
        RouterMenu menu = new RouterMenu(CONTAINER_ID, player.getInventory(), router, RouterSnapshot.capture(router, player));
        // The menu becomes the player's open container, so clicks made through the player reach
        // it.
        player.containerMenu = menu;
        // Java returns a single value, so the player comes back through the array, which must have
        // at least one slot.
        out[0] = player;
        return menu;
    }

    /* Os testes de vínculo usam estes lugares e montam uma rede no roteador. */

    /** Primeira fornalha, virada para leste. */
    static final BlockPos FURNACE_A = new BlockPos(0, 1, 0);
    /** Segunda fornalha, virada para sul. */
    static final BlockPos FURNACE_B = new BlockPos(2, 1, 0);
    /** Barril, virado para cima. */
    static final BlockPos BARREL = new BlockPos(0, 1, 2);
    /** Roteador, sobre a caixa. */
    static final BlockPos ROUTER = new BlockPos(1, 2, 1);

    /** Roteador Avançado no lugar, numa rede, com três máquinas a volta. */
    static RouterBlockEntity routerWithMachines(GameTestHelper helper) {
        RouterBlockEntity router = chestWithRouter(helper, RouterTier.ADVANCED);
        // A random owner UUID gives each test its own new network.
        router.setNetworkId(NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "alcance")
                .id());

        // The three machines sit at y = 1, the chest's level, one level below the router.
        helper.setBlock(FURNACE_A, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        helper.setBlock(FURNACE_B, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
        helper.setBlock(BARREL, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP));
        return router;
    }

    /** Confere que o roteador já está registrado no gerenciador de redes. */
    static void waitLoaded(GameTestHelper helper, RouterBlockEntity router) {
        // This checks once and fails at once; it does not wait or retry.
        helper.assertTrue(NetworkManager.get().contains(router), "roteador não registrado");
    }

    /** Vincula a máquina da posição relativa ao roteador; o teste falha se não vincular. */
    static void link(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        // linkMachine takes an absolute position, so the test-relative one is converted first.
        helper.assertTrue(router.linkMachine(helper.absolutePos(relative)), "não vinculou " + relative);
    }

    /** Vincula uma máquina ao roteador e o bota na rede dele. */
    static void linkInNetwork(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        link(helper, router, relative);
        // The router's item network is read back after the link. A null id fails the test before
        // setNetworkId is reached.
        UUID network = router.networkId(ResourceType.ITEM);
        helper.assertTrue(network != null, "o roteador não está numa rede");
        // This sets the same id again, now that the machine is linked.
        router.setNetworkId(network);
    }

    /**
     * Troca o bloco de uma posição com o upgrade de alcance fora do roteador,
     * e depois o devolve.
     */
    static void swapUnseen(GameTestHelper helper, RouterBlockEntity router, BlockPos relative, BlockState state) {
        // The upgrade is removed before the block change and put back after it. Whatever
        // removeRangeUpgrade returned is restored unchanged.
        ItemStack saved = router.removeRangeUpgrade();
        helper.setBlock(relative, state);
        router.setRangeUpgrade(saved);
    }

    /** Cartão de filtro de itens vazio. */
    static ItemStack itemCard() {
        ItemStack card = new ItemStack(ModItems.FILTER_CARD.get());
        // The resource type is set to ITEM explicitly, with an empty filter.
        FilterCardItem.setContents(card, new FilterCardItem.Contents(ResourceType.ITEM, Filter.EMPTY));
        return card;
    }

    /** Grupo ao qual a máquina da posição absoluta pertence. */
    static int groupOf(RouterBlockEntity router, BlockPos absolute) {
        RemoteMachines remotes = router.remoteMachines();
        // The position must be absolute, the same form linkMachine received.
        return remotes.machine(remotes.index(absolute)).group();
    }

    /** Caixa afastada, acima do roteador. */
    static final BlockPos REMOTE_CHEST = new BlockPos(1, 6, 1);
    /** Caixa embaixo do roteador. */
    static final BlockPos CHEST = new BlockPos(1, 1, 1);

    /** Roteador Avançado sozinho numa rede, sem máquina e sem upgrade de alcance. */
    static RouterBlockEntity rangeRouter(GameTestHelper helper) {
        RouterBlockEntity router = chestWithRouter(helper, RouterTier.ADVANCED);
        // Same setup as routerWithMachines, with no machines placed.
        router.setNetworkId(NetworkSavedData.get(helper.getLevel().getServer()).create(UUID.randomUUID(), "motor").id());
        return router;
    }

    /** Inventário do bloco na posição relativa. */
    static Container container(GameTestHelper helper, BlockPos relative) {
        // The cast only holds when the block entity at the position implements Container.
        return (Container) helper.getBlockEntity(relative);
    }

    /** Total de itens num inventário, somando as pilhas. */
    static int count(GameTestHelper helper, BlockPos relative) {
        Container container = container(helper, relative);
        int sum = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            // Every slot counts, whatever the item; empty slots add zero.
            sum += container.getItem(slot).getCount();
        }
        return sum;
    }

    /** Configura, para itens, uma face do perfil do grupo da máquina. */
    static void profile(GameTestHelper helper, RouterBlockEntity router, BlockPos relative, Direction side, PortMode mode) {
        int group = groupOf(router, helper.absolutePos(relative));
        // This edits the group profile, so every machine in that group gets the change. Redstone
        // is set to IGNORE.
        router.configureFace(EditTarget.group(group), ResourceType.ITEM, side, mode, 0, RedstoneMode.IGNORE);
    }

    /** Diz se a máquina vinculada tem porta remota de itens na face. */
    static boolean remotePort(GameTestHelper helper, RouterBlockEntity router, BlockPos relative, Direction face) {
        // The port is looked up by absolute position and limited to the ITEM resource.
        return NetworkManager.get().hasRemotePort(router, helper.absolutePos(relative), ResourceType.ITEM, face);
    }

    /** Total de um item num inventário. */
    static int countOf(GameTestHelper helper, BlockPos relative, Item item) {
        Container container = container(helper, relative);
        int sum = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            // Only stacks of the given item are counted.
            if (stack.is(item)) {
                sum += stack.getCount();
            }
        }
        return sum;
    }

    /** Alicate de vínculo. */
    static ItemStack machinesLinker() {
        return new ItemStack(ModItems.LINKER.get());
    }

    /** Jogador com o alicate na mão, parado acima do roteador. */
    static ServerPlayer linkerPlayer(GameTestHelper helper, ItemStack linker) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        // (1.5, 3, 1.5) is the centre of column x = 1, z = 1 at y = 3, directly above the router
        // at (1, 2, 1).
        player.moveTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 3, 1.5)));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, linker);
        return player;
    }

    /** Fecha o menu do jogador e o tira da lista de jogadores do servidor. */
    static void removePlayer(GameTestHelper helper, ServerPlayer player) {
        // Assigning inventoryMenu switches the open container directly, without going through
        // closeContainer.
        player.containerMenu = player.inventoryMenu;
        // The test player leaves the server's player list, so it does not outlive the test.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    /** Clica com o item da mão no bloco da posição do teste, agachado ou não. */
    static void click(GameTestHelper helper, ServerPlayer player, BlockPos relative, boolean sneak) {
        // Sneaking lasts only for this click and is cleared at the end.
        player.setShiftKeyDown(sneak);
        BlockPos absolute = helper.absolutePos(relative);
        ItemStack stack = player.getMainHandItem();
        // The hit is on the top face, aimed at the block's centre, and is not marked as inside the
        // block.
        net.minecraft.world.item.context.UseOnContext context = new net.minecraft.world.item.context.UseOnContext(
                player,
                net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.atCenterOf(absolute),
                        Direction.UP,
                        absolute,
                        false));
        // useOn só roda se onItemUseFirst não consumir o clique.
        if (!stack.onItemUseFirst(context).consumesAction()) {
            stack.useOn(context);
        }
        player.setShiftKeyDown(false);
    }

    /** Alterna o vínculo da posição com o alicate da mão do jogador. */
    static RangeLinks.Result toggle(GameTestHelper helper, ServerPlayer player, BlockPos relative) {
        // The link is toggled through RangeLinks directly, with no block click.
        return RangeLinks.toggle(player, player.getMainHandItem(), helper.absolutePos(relative));
    }

    /** Todo lado de todo recurso do perfil do grupo está na rede esperada. */
    static void assertProfileNetwork(
            GameTestHelper helper,
            RouterBlockEntity router,
            BlockPos relative,
            @org.jetbrains.annotations.Nullable UUID expected,
            String what) {
        // The profile belongs to the machine's group, not to the machine alone.
        MachineConfig profile = router.remoteMachines().group(groupOf(router, helper.absolutePos(relative))).profile();
        for (ResourceType resource : LoadedTypes.LIST) {
            for (RemoteSide side : RemoteSide.values()) {
                UUID actual = profile.face(resource, side).network();
                // With Objects.equals, a null expected value requires every face of every loaded
                // resource to have no network.
                helper.assertTrue(
                        Objects.equals(actual, expected),
                        what + " (" + resource + ", " + side + "): esperava " + expected + ", veio " + actual);
            }
        }
    }

    /** Cria uma rede e a põe como ativa do jogador. */
    static UUID activeNetworkOf(GameTestHelper helper, ServerPlayer player, String name) {
        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
        // The new network is owned by the player and then made that player's active network.
        UUID id = data.create(player.getUUID(), name).id();
        data.setActiveNetwork(player.getUUID(), id);
        return id;
    }
}
