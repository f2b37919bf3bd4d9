// Stand-in for Minecraft's Language: the translation table (loads every assets/<ns>/lang/en_us.json on the class path).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;

    /**
     * The instance is built lazily on first call here. This stub's loadDefault reads en_us.json
     * from every namespace on the class path, whereas Minecraft's default language reads only the
     * minecraft namespace file.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) synchronized (Language.class) { if (instance == null) instance = loadDefault(); l = instance; }
        return l;
    }
    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);
    public abstract boolean has(String key);
    public abstract boolean isDefaultRightToLeft();
    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, s) -> { parts.add(FormattedCharSequence.forward(s, style)); return Optional.empty(); }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }
    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) { return texts.stream().map(this::getVisualOrder).toList(); }

    /** A language answering from a fixed map. */
    public static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            public boolean has(String key) { return copy.containsKey(key); }
            public boolean isDefaultRightToLeft() { return false; }
        };
    }
    /**
     * Values are stored exactly as written here, while Minecraft's loader also rewrites %d and %f
     * style format specifiers to %s.
     */
    public static void loadFromJson(InputStream in, java.util.function.BiConsumer<String, String> out) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) out.accept(e.getKey(), e.getValue().getAsString());
    }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : Language.class.getClassLoader();
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        Path assets = Paths.get(url.toURI());
                        try (Stream<Path> ns = Files.list(assets)) {
                            for (Path dir : ns.toList()) {
                                Path f = dir.resolve("lang").resolve(DEFAULT + ".json");
                                if (Files.isRegularFile(f)) try (InputStream in = Files.newInputStream(f)) { loadFromJson(in, table::put); }
                            }
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        String path = url.getPath();
                        String jar = path.substring("file:".length(), path.indexOf('!'));
                        try (JarFile jf = new JarFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                            for (var e : java.util.Collections.list(jf.entries())) {
                                if (e.getName().matches("assets/[^/]+/lang/" + DEFAULT + "\\.json")) try (InputStream in = jf.getInputStream(e)) { loadFromJson(in, table::put); }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // an unreadable root simply contributes no translations
                }
            }
        } catch (IOException ignored) {
        }
        return fromMap(table);
    }
}
