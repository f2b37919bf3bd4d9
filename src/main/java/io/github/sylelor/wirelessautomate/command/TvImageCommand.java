/*
 * Builds the operator-only "screen" command subtree that moderates the shared screen-image pool: a
 * paged listing of stored images, removal of one image by hash prefix, and banning or unbanning
 * players. node() wires each literal to a handler. list reads the TvImageStore entries plus the
 * refusal counts kept by TvImageUploads. remove resolves a prefix through TvImageModeration before
 * deleting. ban flips the store's banned set for each selected profile. All text goes through
 * translation keys, and each handler returns a count that Brigadier reports as the command result.
 */
package io.github.sylelor.wirelessautomate.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.github.sylelor.wirelessautomate.tv.TvImageIndex;
import io.github.sylelor.wirelessautomate.tv.TvImageModeration;
import io.github.sylelor.wirelessautomate.tv.TvImageStore;
import io.github.sylelor.wirelessautomate.tv.TvImageUploads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** screen images … — moderation of the shared screen-image pool. */
public final class TvImageCommand {

    /**
     * Prefix for the translation keys the handlers build by appending a suffix such as "header" or
     * "removed"; NOT_FOUND writes out the same prefix in full.
     */
    private static final String KEY = "command.wirelessautomate.tv.images.";
    /**
     * Number of image entries shown per listed page.
     */
    private static final int PAGE = 8;

    /**
     * Thrown by remove when the typed prefix matches no stored hash or the removal returns
     * nothing; the typed text, not a resolved hash, is the message argument.
     */
    private static final DynamicCommandExceptionType NOT_FOUND =
            new DynamicCommandExceptionType(hash -> Component.translatable(
                    "command.wirelessautomate.tv.images.not_found", hash));

    private TvImageCommand() {
    }

    /** OP only (permission level 2). */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The returned "screen" literal is attached by the caller; the requires check gates the
        // whole subtree, so listing, removal and ban all need gamemaster level. "images" without a
        // page shows page 1, and the page argument rejects values below 1 at parse time.
        return Commands.literal("screen")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("images")
                        .executes(context -> list(context.getSource(), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> list(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.literal("image")
                        .then(Commands.literal("remove")
                                .then(Commands.argument("hash", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                hashes(context.getSource().getServer()), builder))
                                        .executes(TvImageCommand::remove)))
                        .then(Commands.literal("ban")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .executes(context -> ban(context, true))))
                        .then(Commands.literal("unban")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .executes(context -> ban(context, false)))));
    }

    /**
     * Tab-completion source for remove: the brief form of each stored hash, in store order.
     * Because the suggestions are shortened, remove has to resolve its argument as a prefix.
     */
    private static List<String> hashes(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (TvImageIndex.Entry entry : TvImageStore.get(server).entries()) {
            out.add(TvImageHash.brief(entry.hash));
        }
        return out;
    }

    /**
     * Entries are copied before reversing so the store's own list keeps its order; the reversal
     * puts the newest first only if the store keeps them oldest first.
     */
    private static int list(CommandSourceStack source, int page) {
        MinecraftServer server = source.getServer();
        TvImageStore store = TvImageStore.get(server);
        List<TvImageIndex.Entry> entries = new ArrayList<>(store.entries());
        Collections.reverse(entries); // newest first
        // Ceiling division with a floor of one page: 17 entries give (17 + 7) / 8 = 3 pages, and 0
        // entries still give 1, so the header reads page 1 of 1.
        int pages = Math.max(1, (entries.size() + PAGE - 1) / PAGE);
        // A page past the end is clamped to the last page instead of showing nothing, e.g. asking
        // for page 5 of 3 shows page 3.
        int shown = Math.min(page, pages);
        source.sendSuccess(() -> Component.translatable(KEY + "header",
                entries.size(), size(store.totalBytes()), shown, pages), false);
    
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(KEY + "empty"), false);
        }
        // Shown page 2 covers indices 8 to 15, capped at the entry count; with no entries the
        // range is 0 to 0 and the body never runs.
        for (int i = (shown - 1) * PAGE; i < Math.min(entries.size(), shown * PAGE); i++) {
            TvImageIndex.Entry entry = entries.get(i);
            // Entries with no recorded author show "?".
            String author = entry.author == null ? "?" : KnownPlayers.name(server, entry.author);
            // The frame count is appended only for multi-frame images, e.g. " · 4q"; a single
            // frame shows just the dimensions.
            String frames = entry.frames > 1 ? " · " + entry.frames + "q" : "";
            source.sendSuccess(() -> Component.translatable(KEY + "line",
                    TvImageHash.brief(entry.hash), entry.width + "×" + entry.height + frames,
                    size(entry.bytes), author, entry.screens(), entry.libraries()), false);
        }
        // Refusal counts and the banned list are printed after every page, whichever page was
        // asked for.
        Map<UUID, Integer> refusals = TvImageUploads.refusals();
        if (!refusals.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(KEY + "refusals",
                    names(server, refusals)), false);
        }
        if (!store.bannedView().isEmpty()) {
            source.sendSuccess(() -> Component.translatable(KEY + "banned_list",
                    names(server, store.bannedView())), false);
        }
        // The command result is the total entry count, not the number of lines shown on this page.
        return entries.size();
    }

    /**
     * Joins "name (count)" pairs with commas; list calls it only after checking that the map is
     * non-empty.
     */
    private static String names(MinecraftServer server, Map<UUID, Integer> counts) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            if (!out.isEmpty()) out.append(", ");
            out.append(KnownPlayers.name(server, entry.getKey())).append(" (").append(entry.getValue()).append(')');
        }
        return out.toString();
    }

    /**
     * Same comma join without counts, used for the banned players.
     */
    private static String names(MinecraftServer server, Collection<UUID> players) {
        StringBuilder out = new StringBuilder();
        for (UUID player : players) {
            if (!out.isEmpty()) out.append(", ");
            out.append(KnownPlayers.name(server, player));
        }
        return out.toString();
    }

    /**
     * Below 1 MiB the size prints in KB with one decimal (1536 bytes gives "1.5 KB"); from there
     * on in MB (3145728 gives "3.0 MB"). Locale.ROOT keeps the decimal separator a dot whatever
     * the server locale.
     */
    static String size(long bytes) {
        return bytes < 1024 * 1024
                ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
                : String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * The argument may be only a prefix; find maps it to a full hash or null, and a null from
     * either find or remove becomes NOT_FOUND. The success line is broadcast to operators and
     * reports how many screens and libraries referred to the removed image.
     */
    private static int remove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String prefix = StringArgumentType.getString(context, "hash");
        MinecraftServer server = context.getSource().getServer();
        String hash = TvImageModeration.find(TvImageStore.get(server), prefix);
        TvImageModeration.Removed removed = hash == null ? null : TvImageModeration.remove(server, hash);
        if (removed == null) throw NOT_FOUND.create(prefix);
        context.getSource().sendSuccess(() -> Component.translatable(
                KEY + "removed", TvImageHash.brief(hash), removed.screens(), removed.libraries()), true);
        return 1;
    }

    /**
     * One handler serves both ban and unban; store.ban and store.unban report whether the banned
     * set changed.
     */
    private static int ban(CommandContext<CommandSourceStack> context, boolean ban)
            throws CommandSyntaxException {
        TvImageStore store = TvImageStore.get(context.getSource().getServer());
        int changed = 0;
        for (GameProfile profile : GameProfileArgument.getGameProfiles(context, "player")) {
            boolean done = ban ? store.ban(profile.getId()) : store.unban(profile.getId());
            // Four outcomes, e.g. banning a player who is already banned picks "already_banned"
            // with done false.
            String key = ban ? (done ? "banned" : "already_banned") : (done ? "unbanned" : "not_banned");
            // Only real changes are broadcast to other operators; no-op replies go to the sender
            // alone.
            context.getSource().sendSuccess(
                    () -> Component.translatable(KEY + key, profile.getName()), done);
            changed += done ? 1 : 0;
        }
        // Result is the number of profiles whose state changed, so 0 when every target was already
        // in the requested state.
        return changed;
    }
}
