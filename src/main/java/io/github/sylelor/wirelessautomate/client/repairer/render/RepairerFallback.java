/*
 * Draws each occupied pedestal's crystal as a fixed item model at full brightness, placed by the
 * block's facing, and returns how many were drawn. Stacks are built once on first use, cached
 * statically by kind, and set to zero charge and integrity so they look cracked; kinds without a
 * stack fall back to the cut crystal.
 */
package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlock;
import io.github.sylelor.wirelessautomate.repairer.RepairerView;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * O desenho antigo: os cristais como itens parados sobre os pedestais, usado
 * quando os shaders não estão disponíveis.
 */
final class RepairerFallback {
    /**
     * Slot 0 is never filled, since kind 0 marks an empty pedestal and is skipped before lookup.
     */
    private static ItemStack[] stacks;

    private RepairerFallback() {
    }

    static int render(PoseStack poseStack, MultiBufferSource buffer, RepairerView view,
                      BlockState state, Level level) {
        // Quarter turns make pedestal positions follow the block's rotation.
        int quarter = RepairerGeometry.quarterFrom2D(state.getValue(RepairerBlock.FACING).get2DDataValue());
        int drawn = 0;
        for (int line = 0; line < 8; line++) {
            byte kind = view.kind(line);
            // 0 = pedestal vazio.
            if (kind == 0) {
                continue;
            }
            poseStack.pushPose();
            // Geometry is in sixteenths of a block, hence the division; the height is a fixed
            // 0.575 block.
            poseStack.translate(RepairerGeometry.pedestalX(quarter, line) / 16f,
                    0.575f,
                    RepairerGeometry.pedestalZ(quarter, line) / 16f);
            poseStack.scale(0.22f, 0.22f, 0.22f);
            Minecraft.getInstance().getItemRenderer().renderStatic(stack(kind), ItemDisplayContext.FIXED,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack, buffer, level, 0);
            poseStack.popPose();
            drawn++;
        }
        return drawn;
    }

    // Índices: 1 = cristal de sinal, 2 = cristal cortado, 3 em diante = afinados por tier.
    private static ItemStack stack(byte kind) {
        if (stacks == null) {
            RouterTier[] tiers = RouterTier.values();
            // Room for slots 1 and 2 plus one per tier ordinal, starting at index 3.
            ItemStack[] built = new ItemStack[3 + tiers.length];
            built[1] = cracked(new ItemStack(ModItems.SIGNAL_CRYSTAL.get()));
            built[2] = cracked(new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get()));
            for (RouterTier tier : tiers) {
                DeferredItem<SignalCrystalItem> tuned = ModItems.TUNED_CRYSTALS.get(tier);
                // A tier with no registered tuned item reuses the cut crystal stack.
                built[3 + tier.ordinal()] = tuned == null
                        ? built[2] : cracked(new ItemStack(tuned.get()));
            }
            // Published only once filled, so later calls never see a partial table.
            stacks = built;
        }
        // Kinds at or past the table length, or with an empty slot, get the cut crystal in slot 2.
        return kind < stacks.length && stacks[kind] != null ? stacks[kind] : stacks[2];
    }

    /** Zera a carga e a integridade do cristal, para ele aparecer rachado. */
    private static ItemStack cracked(ItemStack crystal) {
        SignalCrystalItem.setCharge(crystal, 0);
        crystal.set(ModDataComponents.CRYSTAL_INTEGRITY.get(), 0);
        return crystal;
    }

}
