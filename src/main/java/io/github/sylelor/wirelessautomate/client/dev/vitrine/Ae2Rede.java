/*
 * Places AE2 blocks and parts in a server level and reads grid state, for a scripted showcase.
 * Blocks and items are looked up by path in the "ae2" namespace of the built-in registries. The
 * steps build a cable with a crafting terminal, load a processing pattern into a provider, put a
 * storage cell in a drive, add stock to the grid and check readiness. Every grid access goes
 * through `no`, which returns the first node the block exposes on any side.
 */
package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Mecânica de rede AE2 do roteiro da vitrine: o que o jogador faz com as mãos
 * (painel, terminal, célula, padrão) sem ninguém pedir ao motor.
 */
final class Ae2Rede {

    private Ae2Rede() {
    }

    private static ResourceLocation ae2(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("ae2", caminho);
    }

    private static Block bloco(String caminho) {
        return BuiltInRegistries.BLOCK.get(ae2(caminho));
    }

    static boolean presente() {
        // When AE2 is absent the block registry returns its default, air, for the unknown id, so
        // this comparison tells whether the mod is loaded.
        return bloco("pattern_provider") != Blocks.AIR;
    }

    static void bloco(ServerLevel nivel, BlockPos pos, String caminho) {
        nivel.setBlockAndUpdate(pos, bloco(caminho).defaultBlockState());
    }

    /** O cabo Fluix e um terminal de crafting num dos lados, colocados com a API de partes. */
    static void cabo(ServerLevel nivel, BlockPos pos, Direction lado) {
        // The cable bus block has to be placed first so that its block entity exists and can be
        // cast to IPartHost.
        bloco(nivel, pos, "cable_bus");
        IPartHost host = (IPartHost) nivel.getBlockEntity(pos);
        // A null side puts the cable in the centre of the bus, and the terminal goes on the face
        // given by lado.
        host.addPart(IPartItem.byId(ae2("fluix_glass_cable")), null, null);
        host.addPart(IPartItem.byId(ae2("crafting_terminal")), lado, null);
    }

    /** O padrão entra no inventário de padrões do provedor, achado por reflexão. */
    static void padrao(ServerLevel nivel, BlockPos provedor, Item entrada, Item saida) {
        // Encodes a one-to-one processing pattern: one entrada in, one saida out.
        ItemStack padrao = PatternDetailsHelper.encodeProcessingPattern(
            List.of(new GenericStack(AEItemKey.of(entrada), 1)),
            List.of(new GenericStack(AEItemKey.of(saida), 1)));
        try {
            // getLogic and then getPatternInv are looked up by name on the runtime classes, and
            // any reflection failure becomes an IllegalStateException.
            Object logica = nivel.getBlockEntity(provedor).getClass().getMethod("getLogic")
                .invoke(nivel.getBlockEntity(provedor));
            InternalInventory padroes = (InternalInventory) logica.getClass()
                .getMethod("getPatternInv").invoke(logica);
            padroes.addItems(padrao);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("sem o inventário de padrões do provedor", e);
        }
    }

    /** Uma célula 1k nova entra no primeiro espaço do drive. */
    static void celula(ServerLevel nivel, BlockPos drive) {
        IItemHandler itens = nivel.getCapability(Capabilities.ItemHandler.BLOCK, drive, null);
        // Passing false means a real insertion into slot 0, not a simulation.
        itens.insertItem(0, new ItemStack(BuiltInRegistries.ITEM.get(ae2("item_storage_cell_1k"))), false);
    }

    /** O bloco tem um nó de rede e ele está ativo. */
    static boolean ativo(ServerLevel nivel, BlockPos pos) {
        IGridNode no = no(nivel, pos);
        return no != null && no.isActive();
    }

    static void estoque(ServerLevel nivel, BlockPos pos, Item item, long quantidade) {
        // This dereferences the node without a check, so the block must already host a grid node.
        // MODULATE commits the insertion.
        no(nivel, pos).getGrid().getStorageService().getInventory()
            .insert(AEItemKey.of(item), quantidade, Actionable.MODULATE, IActionSource.empty());
    }

    static boolean pronta(ServerLevel nivel, BlockPos pos, Item item) {
        IGridNode no = no(nivel, pos);
        ICraftingService crafting = no.getGrid().getCraftingService();
        // The item is ready only if the grid has a pattern for it and at least one crafting CPU.
        return crafting.isCraftable(AEItemKey.of(item)) && !crafting.getCpus().isEmpty();
    }

    /** Clique na parte do cabo abre o terminal como o jogador. */
    static void abrir(ServerLevel nivel, BlockPos cabo, Direction lado, Player jogador) {
        IPart terminal = ((IPartHost) nivel.getBlockEntity(cabo)).getPart(lado);
        // The player's hit point is taken as the centre of the cable block.
        terminal.onUseWithoutItem(jogador, Vec3.atCenterOf(cabo));
    }

    private static IGridNode no(ServerLevel nivel, BlockPos pos) {
        IInWorldGridNodeHost host = nivel.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, null);
        if (host == null) {
            return null;
        }

        // Sides are checked in Direction.values() order: down, up, north, south, west, east. This
        // returns null if there is no host or no side has a node.
        for (Direction lado : Direction.values()) {
            IGridNode no = host.getGridNode(lado);
            if (no != null) {
                return no;
            }
        }

        return null;
    }
}
