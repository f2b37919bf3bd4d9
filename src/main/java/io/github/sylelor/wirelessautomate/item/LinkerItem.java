package io.github.sylelor.wirelessautomate.item;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.dock.DockChoice;
import io.github.sylelor.wirelessautomate.dock.DockLinks;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.linker.LinkerArea;
import io.github.sylelor.wirelessautomate.linker.LinkerFaces;
import io.github.sylelor.wirelessautomate.linker.LinkerMode;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;
import io.github.sylelor.wirelessautomate.menu.LinkerMenu;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvLinks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The Linker. In {@link LinkerMode#LINK} a click on a router, dock side or Signal Screen chooses it
 * and a click on a machine (or storage, for a screen) links or unlinks it; Shift + click marks the
 * corners of an area, and a use in the air opens the area screen while one is marked. In
 * {@link LinkerMode#OPEN} a click on a machine opens the panel of the router that sees it.
 * Everything it remembers lives in item components.
 */
public class LinkerItem extends Item {
    private static final String KEY = "item.wirelessautomate.linker.";

    public LinkerItem(Properties properties) {
        super(properties);
    }

    // --- What the stack remembers. ---

    @Nullable
    public static GlobalPos router(ItemStack stack) {
        return stack.get(ModDataComponents.LINKER_ROUTER.get());
    }

    public static void setRouter(ItemStack stack, @Nullable GlobalPos pos) {
        set(stack, ModDataComponents.LINKER_ROUTER.get(), pos);
    }

    @Nullable
    public static GlobalPos tv(ItemStack stack) {
        return stack.get(ModDataComponents.LINKER_TV.get());
    }

    public static void setTv(ItemStack stack, @Nullable GlobalPos pos) {
        set(stack, ModDataComponents.LINKER_TV.get(), pos);
    }

    @Nullable
    public static DockChoice dock(ItemStack stack) {
        return stack.get(ModDataComponents.LINKER_DOCK.get());
    }

    public static void setDock(ItemStack stack, @Nullable DockChoice choice) {
        set(stack, ModDataComponents.LINKER_DOCK.get(), choice);
    }

    /** The mode; a fresh Linker links. */
    public static LinkerMode mode(ItemStack stack) {
        LinkerMode mode = stack.get(ModDataComponents.LINKER_MODE.get());
        return mode == null ? LinkerMode.LINK : mode;
    }

    public static void setMode(ItemStack stack, LinkerMode mode) {
        set(stack, ModDataComponents.LINKER_MODE.get(), mode == LinkerMode.LINK ? null : mode);
    }

    @Nullable
    public static LinkerArea area(ItemStack stack) {
        return stack.get(ModDataComponents.LINKER_AREA.get());
    }

    public static void setArea(ItemStack stack, @Nullable LinkerArea area) {
        set(stack, ModDataComponents.LINKER_AREA.get(), area);
    }

    /** The marked sides by name, e.g. "Top, Back". */
    public static Component facesNames(LinkerFaces faces) {
        MutableComponent text = Component.empty();
        boolean first = true;
        for (RemoteSide side : faces.marked()) {
            if (!first) text.append(", ");
            first = false;
            text.append(Component.translatable("gui.wirelessautomate.router.side." + side.key()));
        }
        return text;
    }

    private static <T> void set(ItemStack stack, net.minecraft.core.component.DataComponentType<T> type,
                                @Nullable T value) {
        if (value == null) {
            stack.remove(type);
        } else {
            stack.set(type, value);
        }
    }

    // --- Use. ---

    /** Runs before the block's own use, so a click on a chest links it instead of opening it. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        BlockPos pos = context.getClickedPos();
        LinkerMode mode = mode(stack);
        if (player.isSecondaryUseActive()) {
            // Shift + click marks the area's corners; in Open mode it keeps its vanilla meaning.
            if (mode != LinkerMode.LINK) return InteractionResult.PASS;
            markCorner(player, stack, pos);
            return InteractionResult.SUCCESS;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (mode == LinkerMode.OPEN) {
            if (entity instanceof RouterBlockEntity router) {
                RouterMenu.open(player, router);
                return InteractionResult.SUCCESS;
            }
            if (!RangeLinks.isMachine(level, pos, LoadedTypes.LIST)) return InteractionResult.PASS;
            LinkerOpen.click(player, stack, pos);
            return InteractionResult.SUCCESS;
        }
        if (entity instanceof RouterBlockEntity router) {
            RangeLinks.choose(player, stack, router);
        } else if (entity instanceof PatternDockBlockEntity dock) {
            DockLinks.choose(player, stack, dock, context.getClickedFace().ordinal());
        } else if (entity instanceof TvBlockEntity tv) {
            TvLinks.choose(player, stack, tv);
        } else if (dock(stack) != null) {
            DockLinks.toggle(player, stack, pos);
        } else if (tv(stack) != null) {
            TvLinks.toggle(player, stack, pos);
        } else if (router(stack) != null || RangeLinks.isMachine(level, pos, LoadedTypes.LIST)) {
            // With nothing chosen, a machine still answers with the "choose a router" line.
            RangeLinks.toggle(player, stack, pos);
        } else {
            return InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * In the air: with Shift, lets go of the chosen target; without, opens the area screen when an
     * area is marked, or repeats what is chosen.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide || !(player instanceof ServerPlayer server)) {
            return InteractionResultHolder.success(stack);
        }
        if (server.isSecondaryUseActive()) {
            LinkerActions.release(server, stack);
        } else if (mode(stack) == LinkerMode.LINK && area(stack) != null) {
            LinkerMenu.open(server, hand);
        } else {
            showChosen(server, stack);
        }
        return InteractionResultHolder.success(stack);
    }

    /** Says which target the Linker holds, or how to choose one. */
    static void showChosen(ServerPlayer player, ItemStack stack) {
        if (router(stack) != null) {
            RouterBlockEntity router = RangeLinks.chosen(player, stack);
            player.displayClientMessage(router != null ? RangeLinks.chosenText(router)
                    : Component.translatable(KEY + "range.router_missing"), true);
        } else if (dock(stack) != null) {
            DockLinks.showChosen(player, stack);
        } else if (tv(stack) != null) {
            TvBlockEntity tv = TvLinks.chosen(player, stack);
            player.displayClientMessage(tv == null ? Component.translatable(KEY + "tv.missing")
                    : Component.translatable(KEY + "tv.chosen", LinkerActions.position(tv.getBlockPos()),
                    tv.links().size(), io.github.sylelor.wirelessautomate.Config.tvMaxLinks()), true);
        } else {
            player.displayClientMessage(Component.translatable(KEY + "hint.choose"), true);
        }
    }

    /**
     * The first Shift + click starts an area, the second closes it; a click after a closed area, or
     * in another dimension, starts a new one.
     */
    static void markCorner(ServerPlayer player, ItemStack stack, BlockPos pos) {
        LinkerArea area = area(stack);
        var dimension = player.level().dimension();
        if (area == null || area.complete() || !area.dimension().equals(dimension)) {
            setArea(stack, new LinkerArea(dimension, pos.immutable(), Optional.empty()));
            player.displayClientMessage(Component.translatable(KEY + "area.first", LinkerActions.position(pos)), true);
            return;
        }
        LinkerArea closed = new LinkerArea(dimension, area.first(), Optional.of(pos.immutable()));
        setArea(stack, closed);
        player.displayClientMessage(Component.translatable(KEY + "area.second", LinkerActions.position(pos),
                closed.volume()), true);
    }

    /** Shift + wheel: steps the mode of the Linker in the main hand. */
    public static void cycleMode(@Nullable ServerPlayer player, int direction) {
        if (player == null || direction == 0) return;
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof LinkerItem)) return;
        LinkerMode mode = mode(stack).cycle(direction);
        setMode(stack, mode);
        player.displayClientMessage(Component.translatable(KEY + "mode",
                Component.translatable(KEY + "mode." + mode.getSerializedName())), true);
    }
}
