package io.github.sylelor.wirelessautomate.item;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.ConfiguratorWheelScreen;
import io.github.sylelor.wirelessautomate.item.tuner.ConfiguratorTuner;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.preset.PresetApplier;
import io.github.sylelor.wirelessautomate.preset.PresetPaste;
import io.github.sylelor.wirelessautomate.preset.ProfileSource;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Configurator. Shift + use on a router copies its setup, use on another router pastes it
 * (only the chosen resource type, or every type when none is chosen); use on a machine runs the
 * tuner ({@link ConfiguratorTuner}: first click proposes, a later one applies; with Shift, for the
 * whole group). In the air it drops a pending proposal; with Shift it opens the type wheel.
 */
public class ConfiguratorItem extends Item {
    private static final String KEY = "item.wirelessautomate.configurator.";

    public ConfiguratorItem(Properties properties) {
        super(properties);
    }

    /** The type pasted; null pastes every type. */
    @Nullable
    public static ResourceType type(ItemStack stack) {
        return stack.get(ModDataComponents.CONFIGURATOR_TYPE.get());
    }

    public static void setType(ItemStack stack, @Nullable ResourceType type) {
        if (type == null) {
            stack.remove(ModDataComponents.CONFIGURATOR_TYPE.get());
        } else {
            stack.set(ModDataComponents.CONFIGURATOR_TYPE.get(), type);
        }
    }

    /** The choices of the type: every loaded type, then "all types" (null). */
    public static List<ResourceType> types() {
        return LoadedTypes.LIST;
    }

    /** The block id of the machine whose router was copied; null while nothing is copied. */
    @Nullable
    public static ResourceLocation machine(ItemStack stack) {
        ProfileSource source = stack.get(ModDataComponents.PROFILE_SOURCE.get());
        return source == null ? null : source.machine();
    }

    /** Whether a use on this block is the Configurator's own (a router, or a block with a capability). */
    public static boolean actsOn(InteractionHand hand, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof RouterBlockEntity
                || RangeLinks.isMachine(level, pos, LoadedTypes.LIST);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!actsOn(context.getHand(), level, pos)) return InteractionResult.PASS;
        if (level.isClientSide || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        boolean shift = player.isSecondaryUseActive();
        if (level.getBlockEntity(pos) instanceof RouterBlockEntity router) {
            if (shift) {
                copy(player, stack, router);
            } else {
                paste(player, stack, router);
            }
        } else {
            ConfiguratorTuner.click(player, pos, shift);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isSecondaryUseActive()) {
            // The wheel lives on the client; its choice reaches the server as a cycle payload.
            if (level.isClientSide) ConfiguratorWheelScreen.open();
        } else if (player instanceof ServerPlayer server) {
            ConfiguratorTuner.useInAir(server);
        }
        return InteractionResultHolder.success(stack);
    }

    /** Keeps the router's setup and the block it serves on the stack. */
    static void copy(ServerPlayer player, ItemStack stack, RouterBlockEntity router) {
        RouterPreset preset = PresetPaste.copy(player, router);
        stack.set(ModDataComponents.PRESET.get(), preset);
        stack.set(ModDataComponents.PROFILE_SOURCE.get(), new ProfileSource(router.name(),
                PresetPaste.machine(player.serverLevel(), router),
                new NodeIndex.NodeKey(player.level().dimension(), router.getBlockPos())));
        player.displayClientMessage(Component.translatable(KEY + "copied", RangeLinks.routerName(router)), true);
    }

    /** Pastes the kept setup; networks the player may not use or leave stay as they were. */
    static void paste(ServerPlayer player, ItemStack stack, RouterBlockEntity router) {
        RouterPreset preset = stack.get(ModDataComponents.PRESET.get());
        if (preset == null) {
            player.displayClientMessage(Component.translatable(KEY + "empty"), true);
            return;
        }
        if (!RangeLinks.mayEdit(player, router.getBlockPos())) {
            player.displayClientMessage(Component.translatable(KEY + "protected"), true);
            return;
        }
        ResourceType only = type(stack);
        PresetApplier.Checked checked = PresetPaste.paste(player, router, preset, only);
        MutableComponent text = Component.translatable(KEY + "pasted", RangeLinks.routerName(router),
                only == null ? Component.translatable(KEY + "type.all")
                        : Component.translatable("gui.wirelessautomate.router.type." + only.key()));
        if (!checked.kept().isEmpty()) {
            text.append(" \u00b7 ").append(Component.translatable(KEY + "kept", checked.kept().size()));
        }
        player.displayClientMessage(text, true);
    }

    /** Steps the type of the Configurator in the main hand; "all types" sits after the last type. */
    public static void cycleType(@Nullable ServerPlayer player, int direction) {
        if (player == null || direction == 0) return;
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof ConfiguratorItem)) return;
        List<ResourceType> types = types();
        ResourceType current = type(stack);
        int at = current == null ? types.size() : Math.max(0, types.indexOf(current));
        int next = Math.floorMod(at + direction, types.size() + 1);
        ResourceType chosen = next == types.size() ? null : types.get(next);
        setType(stack, chosen);
        player.displayClientMessage(Component.translatable(KEY + "type",
                chosen == null ? Component.translatable(KEY + "type.all")
                        : Component.translatable("gui.wirelessautomate.router.type." + chosen.key())), true);
    }
}
