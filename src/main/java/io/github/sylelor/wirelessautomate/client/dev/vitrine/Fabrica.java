/*
 * Sets up the machine and router for each demo scene in a single call. The overloads narrow down
 * to maquina, which places any furnace-style block facing south and fills its input and fuel
 * slots. roteador places an Emerald-tier router on top of that machine, names it and, when a
 * network id is given, joins the router to the network.
 */
package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.dev.E2eWorld;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Quem "monta" a máquina e o roteador das cenas, numa linha. */
final class Fabrica {

    private Fabrica() {}

    /** Uma fornalha virada pro sul, com 64 de minério na entrada. */
    static void fornalha(ServerLevel nivel, BlockPos pos) {
        // With no amount given, the input slot gets 64 raw iron.
        fornalha(nivel, pos, 64);
    }

    static void fornalha(ServerLevel nivel, BlockPos pos, int entrada) {
        maquina(nivel, pos, Blocks.FURNACE, entrada);
    }

    /** A mesma montagem pra qualquer máquina de fornalha. */
    static void maquina(ServerLevel nivel, BlockPos pos, Block bloco, int entrada) {
        // The facing property is set before placement, so every machine in the scene faces south
        // whatever the default state says.
        nivel.setBlockAndUpdate(
                pos, bloco.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
        // The cast assumes the block just placed has a block entity that is a Container, so it has
        // slot 0 for input and slot 1 for fuel.
        var forno = (Container) nivel.getBlockEntity(pos);
        // An amount of zero or less leaves the input slot empty, but the fuel is still added.
        if (entrada > 0) forno.setItem(0, new ItemStack(Items.RAW_IRON, entrada));
        // The fuel is always 16 coal blocks, whatever the input amount.
        forno.setItem(1, new ItemStack(Items.COAL_BLOCK, 16));
    }

    /** Um roteador de Emerald em cima da máquina: nome, e — se há rede — já dentro dela. */
    static void roteador(MinecraftServer servidor, BlockPos maquina, UUID rede, String nome, PortMode modo) {
        // The router always goes into the overworld, so the machine position must also be an
        // overworld position.
        var nivel = servidor.overworld();
        var pos = maquina.above();
        nivel.setBlockAndUpdate(
                pos,
                ModBlocks.ROUTER.get()
                        .defaultBlockState()
                        .setValue(RouterBlock.FACING, Direction.UP)
                        .setValue(RouterBlock.TIER, RouterTier.EMERALD));
        // This reads the block entity of the router that was just placed, so its name and network
        // can be set.
        RouterBlockEntity roteador = E2eWorld.router(servidor, pos);
        roteador.setName(nome);
        // With a null network the router is only named. Otherwise it joins the network and gets
        // the given item mode on its top face.
        if (rede != null) {
            roteador.setNetworkId(rede);
            roteador.setMode(ResourceType.ITEM, Direction.UP, modo);
        }
    }
}
