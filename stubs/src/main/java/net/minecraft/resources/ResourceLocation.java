// Stand-in for Minecraft's ResourceLocation: a namespace:path identifier value.
package net.minecraft.resources;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.serialization.Codec;
import net.minecraft.ResourceLocationException;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString).stable();
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(ResourceLocation::parse, ResourceLocation::toString);
    public static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(Component.translatable("argument.id.invalid"));

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }
    public static ResourceLocation withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }
    public static ResourceLocation parse(String id) { return bySeparator(id, NAMESPACE_SEPARATOR); }
    public static ResourceLocation bySeparator(String id, char sep) {
        int i = id.indexOf(sep);
        return i >= 0 ? fromNamespaceAndPath(i == 0 ? DEFAULT_NAMESPACE : id.substring(0, i), id.substring(i + 1)) : withDefaultNamespace(id);
    }
    public static ResourceLocation tryParse(String id) { return tryBySeparator(id, NAMESPACE_SEPARATOR); }
    public static ResourceLocation tryBySeparator(String id, char sep) {
        if (id == null) return null;
        int i = id.indexOf(sep);
        String ns = i > 0 ? id.substring(0, i) : DEFAULT_NAMESPACE, path = i >= 0 ? id.substring(i + 1) : id;
        return isValidNamespace(ns) && isValidPath(path) ? new ResourceLocation(ns, path) : null;
    }
    public static ResourceLocation tryBuild(String namespace, String path) { return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null; }
    public static DataResult<ResourceLocation> read(String id) {
        try { return DataResult.success(parse(id)); } catch (ResourceLocationException e) { return DataResult.error(() -> "Not a valid resource location: " + id + " " + e.getMessage()); }
    }
    public static ResourceLocation read(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowedInResourceLocation(reader.peek())) reader.skip();
        String s = reader.getString().substring(start, reader.getCursor());
        try { return parse(s); } catch (ResourceLocationException e) { reader.setCursor(start); throw ERROR_INVALID.createWithContext(reader); }
    }

    public static boolean isAllowedInResourceLocation(char c) { return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-'; }
    public static boolean validPathChar(char c) { return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.'; }
    public static boolean validNamespaceChar(char c) { return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.'; }
    public static boolean isValidPath(String path) { for (int i = 0; i < path.length(); i++) if (!validPathChar(path.charAt(i))) return false; return true; }
    public static boolean isValidNamespace(String ns) { for (int i = 0; i < ns.length(); i++) if (!validNamespaceChar(ns.charAt(i))) return false; return true; }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public ResourceLocation withPath(String newPath) { return fromNamespaceAndPath(namespace, newPath); }
    public ResourceLocation withPath(java.util.function.UnaryOperator<String> f) { return withPath(f.apply(path)); }
    public ResourceLocation withPrefix(String prefix) { return withPath(prefix + path); }
    public ResourceLocation withSuffix(String suffix) { return withPath(path + suffix); }
    public String toDebugFileName() { return toString().replace('/', '_').replace(':', '_'); }
    public String toLanguageKey() { return namespace + "." + path; }
    public String toShortLanguageKey() { return namespace.equals(DEFAULT_NAMESPACE) ? path : toLanguageKey(); }
    public String toLanguageKey(String type) { return type + "." + toLanguageKey(); }
    public String toLanguageKey(String type, String suffix) { return type + "." + toLanguageKey() + "." + suffix; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
