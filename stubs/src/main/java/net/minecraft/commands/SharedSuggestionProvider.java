// Stand-in for Minecraft's SharedSuggestionProvider: a command source that can list suggestions, plus suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();
    boolean hasPermission(int level);

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String rem = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String v : values) if (matchesSubStr(rem, v.toLowerCase(Locale.ROOT))) builder.suggest(v);
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) { return suggest(values.toList(), builder); }
    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) { return suggest(java.util.Arrays.asList(values), builder); }
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> values, SuggestionsBuilder builder) {
        String rem = builder.getRemaining().toLowerCase(Locale.ROOT);
        // Matches either the full id or the path of any namespace; Minecraft matches the full id
        // only when the input has a colon, and otherwise the namespace, or the path only for the
        // minecraft namespace.
        for (ResourceLocation v : values) if (matchesSubStr(rem, v.toString()) || matchesSubStr(rem, v.getPath())) builder.suggest(v.toString());
        return builder.buildFuture();
    }
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }
}
