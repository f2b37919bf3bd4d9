package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.storage.StorageBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The linker's part in the {@linkplain TvBlockEntity Signal Screen}: choosing a screen and linking
 * storages to it, with the chat lines that report each step.
 */
public final class TvLinks {

    private static final String KEY = "item.wirelessautomate.linker.tv.";

    private TvLinks() {
    }

    /** Attunes the stick to a screen, or lifts the attunement when the same screen is chosen again. */
    public static void choose(ServerPlayer player, ItemStack linker, TvBlockEntity tv) {
        ServerLevel level = player.serverLevel();
        GlobalPos current = LinkerItem.tv(linker);
        // The release test comes before the permission check, so a stick can always be released
        // from its own screen.
        if (current != null && current.dimension().equals(level.dimension())
                && current.pos().equals(tv.getBlockPos())) {
            LinkerItem.setTv(linker, null);
            player.displayClientMessage(Component.translatable(KEY + "released",
                    LinkerActions.position(tv.getBlockPos())), true);
            return;
        }
        // Both the screen's edit right and interaction at its position are required.
        if (!tv.canEdit(player) || !level.mayInteract(player, tv.getBlockPos())) {
            player.displayClientMessage(Component.translatable(KEY + "no_permission"), true);
            return;
        }
        LinkerItem.setTv(linker, GlobalPos.of(level.dimension(), tv.getBlockPos()));
        // Choosing a screen clears any router or dock chosen before.
        LinkerItem.setRouter(linker, null);
        LinkerItem.setDock(linker, null);
        player.displayClientMessage(Component.translatable(KEY + "chosen",
                LinkerActions.position(tv.getBlockPos()), tv.links().size(), Config.tvMaxLinks()), true);
    }

    /** The screen this stick is attuned to, while it is loaded and still stands. */
    @Nullable
    public static TvBlockEntity chosen(ServerPlayer player, ItemStack linker) {
        GlobalPos pos = LinkerItem.tv(linker);
        // Null when the stick is unattuned, when the dimension's level is unavailable, or when the
        // block there is no longer a live screen.
        ServerLevel level = pos == null ? null : player.server.getLevel(pos.dimension());
        return level != null && level.isLoaded(pos.pos())
                && level.getBlockEntity(pos.pos()) instanceof TvBlockEntity tv && !tv.isRemoved()
                ? tv : null;
    }

    /**
     * Adds or removes the clicked storage block from the chosen screen's list, and says what
     * happened. The decision table is {@link TvLinkRule#decide}; this performs it.
     */
    public static TvLinkRule.Action toggle(ServerPlayer player, ItemStack linker, BlockPos clicked) {
        TvBlockEntity tv = chosen(player, linker);
        if (tv == null) {
            player.displayClientMessage(Component.translatable(KEY + "missing"), true);
            // A missing screen is reported to callers as NO_PERMISSION, while the player sees the
            // "missing" line.
            return TvLinkRule.Action.NO_PERMISSION;
        }
        ServerLevel level = player.serverLevel();
        // Only a storage block entity whose kind reports loaded counts as a storage.
        boolean loaded = level.getBlockEntity(clicked) instanceof StorageBlockEntity storage && storage.kind().loaded();
        GlobalPos pos = GlobalPos.of(level.dimension(), clicked);
        // Checks rights at the clicked block, not at the screen.
        boolean allowed = tv.canEdit(player) && level.mayInteract(player, clicked);
        TvLinkRule.Action action = TvLinkRule.decide(
                allowed, tv.hasLink(pos), loaded, tv.links().size(), Config.tvMaxLinks());
        switch (action) {
            case LINK -> {
                tv.link(pos);
                // A higher pitch for linking, a lower one for unlinking.
                done(player, level, clicked, "linked", tv, 1.4f);
            }
            case UNLINK -> {
                tv.unlink(pos);
                done(player, level, clicked, "unlinked", tv, 0.8f);
            }
            case FULL -> player.displayClientMessage(
                    Component.translatable(KEY + "full", Config.tvMaxLinks()), true);
            case NOT_A_STORAGE -> player.displayClientMessage(Component.translatable(KEY + "not_a_storage"), true);
            case NO_PERMISSION -> player.displayClientMessage(Component.translatable(KEY + "no_permission"), true);
        }
        return action;
    }

    /** The confirmation line: what was touched, where the screen stands, and how full it is now. */
    private static void done(
            ServerPlayer player, ServerLevel level, BlockPos clicked, String key, TvBlockEntity tv, float pitch) {
        // Runs after link or unlink, so the count shown is the new size.
        player.displayClientMessage(Component.translatable(KEY + key,
                level.getBlockState(clicked).getBlock().getName(),
                LinkerActions.position(tv.getBlockPos()), tv.links().size(), Config.tvMaxLinks()), true);
        // A null player sends the sound to everyone nearby, the clicker included.
        level.playSound(null, clicked, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, pitch);
    }
}
