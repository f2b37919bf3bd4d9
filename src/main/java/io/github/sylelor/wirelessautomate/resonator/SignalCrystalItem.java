package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * O cristal de sinal: puro, lapidado ou inscrito com um tier. Integridade e carga vivem em
 * componentes do stack; ausência do componente é o valor pleno.
 */
public class SignalCrystalItem extends Item {

    /** A barra da carga: largura cheia e cor fixa. */
    private static final float BAR_WIDTH = 13F;
    /**
     * RGB colour of the charge bar.
     */
    private static final int BAR_COLOR = 0xF0603E;

    private final boolean cut;
    private final @Nullable RouterTier tuned;

    public SignalCrystalItem(boolean cut, Properties properties) {
        this(cut, null, properties);
    }

    /**
     * @param tuned a inscrição: {@code null} é o cristal puro.
     */
    public SignalCrystalItem(boolean cut, @Nullable RouterTier tuned, Properties properties) {
        super(properties);
        this.cut = cut;
        this.tuned = tuned;
    }

    public boolean isCut() {
        return cut;
    }

    /** O tier inscrito, {@code null} se ainda é o cristal puro. */
    public @Nullable RouterTier tunedTier() {
        return tuned;
    }

    /** A categoria do cristal: 0 puro, 1 lapidado, 2 inscrito. */
    public int kind() {
        if (tuned != null) {
            return CoreMath.KIND_TUNED;
        }

        return cut ? CoreMath.KIND_CUT : CoreMath.KIND_SIGNAL;
    }

    public int yieldQuarters(RouterTier coreTier) {
        // An uninscribed crystal passes -1 as its tuned tier index.
        return CoreMath.yieldQuarters(kind(), tuned == null ? -1 : tuned.ordinal(), coreTier.ordinal());
    }

    /** Integridade atual, lida do componente; ausência é integridade máxima. */
    public static int integrity(ItemStack stack) {
        int max = Config.crystalIntegrity();
        Integer valor = stack.get(ModDataComponents.CRYSTAL_INTEGRITY.get());
        // The stored value is clamped on every read against the current config maximum, so
        // lowering that maximum still yields an in-range value.
        return valor == null ? max : CrystalIntegrity.clamp(valor, max);
    }

    /** Grava a integridade. No máximo, o componente é removido. */
    public static void setIntegrity(ItemStack stack, int integrity) {
        int max = Config.crystalIntegrity();
        int valor = CrystalIntegrity.clamp(integrity, max);
        // A crystal at full integrity carries no component. It then matches a fresh crystal's
        // components, and isCracked reads it as intact.
        if (valor == max) {
            stack.remove(ModDataComponents.CRYSTAL_INTEGRITY.get());
        } else {
            stack.set(ModDataComponents.CRYSTAL_INTEGRITY.get(), valor);
        }
    }

    /** Trincado: cristal com componente de integridade abaixo do limite de trinca. */
    public static boolean isCracked(ItemStack stack) {
        // A stack without the component is at full integrity and never cracked.
        return stack.getItem() instanceof SignalCrystalItem
                && stack.has(ModDataComponents.CRYSTAL_INTEGRITY.get())
                && CrystalIntegrity.isCracked(integrity(stack));
    }

    /** Carga atual em milionésimos: ausência do componente é carga plena. */
    public static int charge(ItemStack stack) {
        // Charge is in millionths, where 1,000,000 is full. The absent component means full
        // charge.
        return stack.getOrDefault(ModDataComponents.CRYSTAL_CHARGE.get(), CrystalCharge.FULL);
    }

    /** Grava a carga clampada; plena remove o componente. */
    public static void setCharge(ItemStack stack, int charge) {
        int valor = CrystalCharge.clamp(charge);
        // A full charge removes the component, following the same rule as integrity.
        if (valor == CrystalCharge.FULL) {
            stack.remove(ModDataComponents.CRYSTAL_CHARGE.get());
        } else {
            stack.set(ModDataComponents.CRYSTAL_CHARGE.get(), valor);
        }
    }

    public static boolean isDull(ItemStack stack) {
        return stack.getItem() instanceof SignalCrystalItem && CrystalCharge.isDull(charge(stack));
    }

    /** Recarregável: apagado e não trincado. */
    public static boolean isRechargeable(ItemStack stack) {
        return isDull(stack) && !isCracked(stack);
    }

    public static boolean isFull(ItemStack stack) {
        return stack.getItem() instanceof SignalCrystalItem && charge(stack) == CrystalCharge.FULL;
    }

    public boolean isBarVisible(ItemStack stack) {
        int carga = charge(stack);
        // The bar is hidden at 0, at full charge and for cracked crystals.
        return carga > 0 && carga < CrystalCharge.FULL && !isCracked(stack);
    }

    public int getBarWidth(ItemStack stack) {
        // 250,000 gives round(3.25) = 3, and 500,000 gives round(6.5) = 7.
        return Math.round(BAR_WIDTH * charge(stack) / (float) CrystalCharge.FULL);
    }

    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    /** Trincado e apagado ganham nome próprio. */
    @Override
    public Component getName(ItemStack stack) {
        // Cracked takes precedence over dull when both apply.
        if (isCracked(stack)) {
            return Component.translatable(getDescriptionId() + ".cracked");
        }

        return isDull(stack) ? Component.translatable(getDescriptionId() + ".dull") : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        if (tuned != null) {
            lines.add(Component.translatable("item.wirelessautomate.signal_crystal.tooltip.tuned",
                    Component.translatable(tuned.translationKey())).withStyle(ChatFormatting.GRAY));
        }

        // Trincado mostra só o aviso, sem integridade nem carga.
        if (isCracked(stack)) {
            lines.add(Component.translatable("item.wirelessautomate.signal_crystal.tooltip.cracked",
                    Config.recastCrystals()).withStyle(ChatFormatting.RED));
            // A cracked crystal shows only the warning, with no integrity or charge lines.
            return;
        }

        // A integridade só aparece quando o cristal já perdeu algo.
        int max = Config.crystalIntegrity();
        int integridade = integrity(stack);
        // Integrity appears only once the crystal has lost some.
        if (integridade < max) {
            lines.add(Component.translatable("item.wirelessautomate.signal_crystal.tooltip.integrity",
                    integridade, max).withStyle(ChatFormatting.GRAY));
        }

        // Carga: apagado ou a porcentagem.
        int carga = charge(stack);
        if (CrystalCharge.isDull(carga)) {
            lines.add(Component.translatable("item.wirelessautomate.signal_crystal.tooltip.dull")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable("item.wirelessautomate.signal_crystal.tooltip.charge",
                    CrystalCharge.percent(carga)).withStyle(ChatFormatting.GRAY));
        }

        // The yield note appears only on cut crystals that are not inscribed.
        if (cut && tuned == null) {
            lines.add(Component.translatable("item.wirelessautomate.cut_signal_crystal.tooltip.yield")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
