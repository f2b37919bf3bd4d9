/*
 * Upgrade card item that raises a tiered block in place to the card's fixed target tier. The
 * origin tier travels in the stack's custom data under "origin": card writes it, origin reads it
 * back, and a stack without one is a legacy card. getName and appendHoverText show origin and
 * target, plus the item rate, dock radius and dock machine count, either as the target's values or
 * as the change from the origin's. useOn checks the clicked block's tier with acceptsCard, hands
 * the raise to the core, dock or router's own tryUpgrade or rewrites the state of any other tiered
 * block, and spends one card only when the raise succeeds.
 */
package io.github.sylelor.wirelessautomate.item;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * O Cartão de Upgrade: leva um bloco com tier (roteador, armazenamento, doca, núcleo) do tier de
 * origem ao tier deste item, no lugar. Cartões antigos não têm origem e sobem qualquer tier abaixo
 * do destino.
 */
public class TierCoreItem extends Item {
    /**
     * Prefix of every translation key used here; suffixes such as "upgrades_from", "legacy",
     * "items", "dock", "change", "only", "refused.router" and "refused.storage" are appended to
     * it.
     */
    private static final String KEY = "item.wirelessautomate.tier_core.";

    /**
     * Target tier, fixed when the item is built; each card item instance stands for exactly one
     * target.
     */
    private final RouterTier tier;

    public TierCoreItem(RouterTier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    /** O tier de destino. */
    public RouterTier tier() {
        return tier;
    }

    /** Um cartão de {@code origin} (ou antigo, sem origem) para {@code target}; vazio se o tier não tem cartão. */
    public static ItemStack card(RouterTier target, @Nullable RouterTier origin) {
        // A target with no registered card gives EMPTY, so the get below never runs on a missing
        // key.
        if (!ModItems.TIER_CORES.containsKey(target)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(ModItems.TIER_CORES.get(target).get());
        // A null origin writes no custom data at all, which is how a legacy card is made; origin()
        // then reads it back as null.
        if (origin != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("origin", origin.getSerializedName());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** O tier de origem do cartão, ou {@code null} num cartão antigo. */
    public static @Nullable RouterTier origin(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // The stored name is matched against each tier's serialized name; a name no tier produces
        // falls through to null, so the stack is treated as legacy.
        String name = data.copyTag().getString("origin");
        for (RouterTier tier : RouterTier.values()) {
            if (tier.getSerializedName().equals(name)) return tier;
        }
        return null;
    }

    /** Um número com separador de milhar. */
    public static String grouped(long value) {
        // Locale.ROOT fixes the separator whatever the client's language, e.g. 1234567 becomes
        // "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    private static Component name(RouterTier tier) {
        return Component.translatable(tier.translationKey());
    }

    @Override
    public Component getName(ItemStack stack) {
        RouterTier origin = origin(stack);
        Component base = super.getName(stack);
        // A legacy card reads "<name> (<target>)"; a card with an origin reads "<name> (<origin> →
        // <target>)".
        return origin == null
                ? base.copy().append(" (").append(name(tier)).append(")")
                : base.copy().append(" (").append(name(origin)).append(" → ").append(name(tier)).append(")");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RouterTier origin = origin(stack);
        if (origin != null) {
            tooltip.add(Component.translatable(KEY + "upgrades_from", name(origin), name(tier)).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable(KEY + "legacy", name(tier)).withStyle(ChatFormatting.GRAY));
        }
        // A legacy card passes 0 as the origin value, but value() ignores it when origin is null
        // and shows only the target.
        tooltip.add(Component.translatable(KEY + "items", value(origin,
                Config.TIERS.get(tier).rate(ResourceType.ITEM),
                origin == null ? 0 : Config.TIERS.get(origin).rate(ResourceType.ITEM))).withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable(KEY + "dock",
                value(origin, Config.dockRadius(tier), origin == null ? 0 : Config.dockRadius(origin)),
                value(origin, Config.dockMaxMachines(tier), origin == null ? 0 : Config.dockMaxMachines(origin)))
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** O valor do destino, ou a mudança desde a origem. */
    private static Object value(@Nullable RouterTier origin, long target, long from) {
        // A plain grouped string for legacy cards; otherwise the "change" message with the origin
        // and target values as its two arguments.
        return origin == null ? grouped(target) : Component.translatable(KEY + "change", grouped(from), grouped(target));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // PASS leaves blocks without the tier property to their normal use.
        if (!state.hasProperty(RouterBlock.TIER)) {
            return InteractionResult.PASS;
        }
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        RouterTier origin = origin(stack);
        Block block = state.getBlock();
        if (!state.getValue(RouterBlock.TIER).acceptsCard(origin, tier)) {
            // A legacy card at or above its target just passes; a card from another tier is refused.
            if (origin == null) {
                return InteractionResult.PASS;
            }
            // The refusal is shown only on the server and only to a real player; the router, the
            // core and dock (sharing "only"), and every other tiered block each get their own
            // message, with the origin tier's name as text.
            if (player != null && !level.isClientSide) {
                String key = block instanceof RouterBlock ? "refused.router"
                        : block instanceof ResonanceCoreBlock || block instanceof PatternDockBlock ? "only" : "refused.storage";
                player.displayClientMessage(Component.translatable(KEY + key, name(origin).getString())
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // Each tryUpgrade reports whether the tier actually rose; false turns into FAIL below and
        // the card is kept.
        boolean raised;
        if (block instanceof ResonanceCoreBlock) {
            raised = ResonanceCoreBlock.tryUpgrade(level, pos, tier, origin, player);
        } else if (block instanceof PatternDockBlock) {
            raised = PatternDockBlock.tryUpgrade(level, pos, tier, origin);
        } else if (block instanceof RouterBlock) {
            raised = RouterBlock.tryUpgrade(level, pos, tier, origin);
        } else {
            // Storage blocks change only the tier of the state; the block entity stays.
            if (!level.isClientSide) {
                // Only the server writes the block; raised is still true on the client, so both
                // sides return success and shrink the stack the same way.
                level.setBlock(pos, state.setValue(RouterBlock.TIER, tier), Block.UPDATE_ALL);
            }
            raised = true;
        }
        if (!raised) {
            return InteractionResult.FAIL;
        }
        // A null player also uses up the card; only a player with infinite materials keeps it.
        if (player == null || !player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
