/*
 * Gives an accent- and case-insensitive substring search: fold decomposes each char to NFD, keeps
 * its first (base) char and lowercases with ROOT. find expects the query already folded and
 * returns indexOf's result, -1 when absent.
 */
package io.github.sylelor.wirelessautomate.client.router;

import java.text.Normalizer;
import java.util.Locale;

public final class NetworkSearch {
    private NetworkSearch() {}

    public static String fold(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            String decomposed = Normalizer.normalize(String.valueOf(text.charAt(i)), Normalizer.Form.NFD);
            out.append(decomposed.charAt(0));
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    public static int find(String name, String foldedQuery) {
        return fold(name).indexOf(foldedQuery);
    }
}
