/*
 * Declares the image settings under an images table of a NeoForge config spec and turns their
 * current values into one TvImageLimits snapshot. define must run against the builder first,
 * because every static field stays null until it does and limits, enabled and the value accessors
 * all read those fields. limits reads each value through Config.read, reduces the uploaders string
 * to an ops-only flag, and removes the world cap unless the server counts as dedicated. The
 * accessors hand out the spec values themselves to callers that need the handle rather than a
 * snapshot.
 */
package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.Config;

import java.util.Arrays;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The TOML settings behind the image pipeline, read into a
 * {@link TvImageLimits}.
 */
public final class TvImageConfig {
    /**
     * Spec handles assigned by define; each stays null until define has run.
     */
    private static ModConfigSpec.BooleanValue enabled;
    private static ModConfigSpec.ConfigValue<String> uploaders;
    private static ModConfigSpec.LongValue bytesPerMinute;
    private static ModConfigSpec.IntValue maxFileBytes;
    private static ModConfigSpec.IntValue maxSize;
    private static ModConfigSpec.IntValue maxFrames;
    private static ModConfigSpec.LongValue maxWorldBytes;
    private static ModConfigSpec.LongValue maxBytesPerPlayer;
    private static ModConfigSpec.IntValue maxPerScreen;
    private static ModConfigSpec.IntValue abuseCooldownMinutes;

    private TvImageConfig() {
    }

    public static void define(ModConfigSpec.Builder builder) {
        // Every key below lives inside the images table; the pop at the end must stay paired with
        // this push, or later definitions elsewhere would land inside this table.
        builder.push("images");
        enabled = builder
                .comment("Imagens enviadas pelos jogadores (PNG, JPG e GIF) na peça Imagem e no fundo em "
                        + "mosaico da Tela de Sinal. Desligado, nenhum envio é aceito, nenhuma imagem vai "
                        + "aos clientes e as Telas mostram um quadro neutro no lugar delas. A imagem nunca "
                        + "vem de um link: é sempre um arquivo enviado e guardado no mundo (data/"
                        + "wirelessautomate/images).")
                .define("enabled", true);
        // The spec only accepts all or ops; limits turns on the ops-only flag for the exact string
        // ops and nothing else.
        uploaders = builder
                .comment("Quem pode enviar imagens: all (todos) ou ops (só operadores).")
                .defineInList("uploaders", "all", Arrays.asList("all", "ops"));
        // Default 32 MiB, accepted range 1 MiB to 1 GiB, all in long arithmetic.
        bytesPerMinute = builder
                .comment("Bytes de imagem que cada jogador pode enviar por minuto (o arquivo inteiro "
                        + "conta no começo do envio). Quem bate no limite 3 vezes em 10 minutos fica "
                        + "abuseCooldownMinutes sem enviar.")
                .defineInRange("uploadBytesPerMinute", 32L * 1024 * 1024, 1L * 1024 * 1024,
                        1024L * 1024 * 1024);
        // Default 8 MiB within 64 KiB to 32 MiB; the upper bound fits comfortably in an int.
        maxFileBytes = builder
                .comment("Tamanho máximo de um arquivo de imagem, em bytes.")
                .defineInRange("maxFileBytes", 8 * 1024 * 1024, 64 * 1024, 32 * 1024 * 1024);
        maxSize = builder
                .comment("Maior lado de uma imagem, em pixels. Uma imagem de 1024 × 1024 ocupa uns 5,3 MB "
                        + "de memória de vídeo em cada cliente que a vê.")
                .defineInRange("maxSize", 1024, 64, 2048);
        maxFrames = builder
                .comment("Quadros de um GIF animado, no máximo.")
                .defineInRange("maxFrames", 240, 1, 1000);
        // The L suffix keeps 4 × 1024³ and the 1 TiB ceiling in long arithmetic; as int they would
        // overflow. Zero is allowed as the no-cap value, which checkSpace skips.
        maxWorldBytes = builder
                .comment("Teto, em bytes, de todas as imagens do mundo somadas, num servidor dedicado (0 = "
                        + "sem teto). No single-player e em LAN não há teto. Acima dele, envio novo é "
                        + "recusado com aviso.")
                .defineInRange("maxWorldBytes", 4L * 1024 * 1024 * 1024, 0L, 1024L * 1024 * 1024 * 1024);
        // Default 0 means no quota: checkSpace only tests the player total when this is above 0.
        maxBytesPerPlayer = builder
                .comment("Cota, em bytes, das imagens que cada jogador enviou (0 = sem cota, o padrão).")
                .defineInRange("maxBytesPerPlayer", 0L, 0L, 1024L * 1024 * 1024 * 1024);
        maxPerScreen = builder
                .comment("Imagens enviadas distintas num layout de Tela, no máximo.")
                .defineInRange("maxPerScreen", 8, 1, 64);
        // The upper bound 7 × 24 × 60 = 10080 minutes is one week; 0 is allowed.
        abuseCooldownMinutes = builder
                .comment("Minutos sem enviar imagens para quem bate no limite por minuto 3 vezes em 10 "
                        + "minutos (0 desliga a trava). Os operadores online recebem um aviso e o log ganha "
                        + "uma linha; ninguém é expulso.")
                .defineInRange("abuseCooldownMinutes", 60, 0, 7 * 24 * 60);
        builder.pop();
    }

    /**
     * Everything the upload path needs, in one read. The world cap only
     * applies on a dedicated server, or when {@code dedicatedForTests} makes
     * the server count as one.
     */
    public static TvImageLimits limits(MinecraftServer server) {
        // Arguments are positional and several share a type, so their order must match the
        // TvImageLimits components; swapping, say, maxFileBytes and maxSize would compile and
        // silently mix the limits.
        TvImageLimits limits = new TvImageLimits(
                Config.read(enabled),
                "ops".equals(Config.read(uploaders)),
                Config.read(bytesPerMinute),
                Config.read(maxFileBytes),
                Config.read(maxSize),
                Config.read(maxFrames),
                Config.read(maxWorldBytes),
                Config.read(maxBytesPerPlayer),
                Config.read(maxPerScreen),
                Config.read(abuseCooldownMinutes));
        // Single-player and LAN run on an integrated server, where isDedicatedServer is false, so
        // they lose the cap. withoutWorldCap sets maxWorldBytes to 0, which checkSpace reads as
        // unlimited.
        boolean bounded = server.isDedicatedServer() || TvImageStore.dedicatedForTests;
        return bounded ? limits : limits.withoutWorldCap();
    }

    /**
     * Reads only the on/off switch, without building the whole limits snapshot.
     */
    public static boolean enabled() {
        return Config.read(enabled);
    }

    /**
     * Returns the spec value objects themselves, not their current values.
     */
    public static ModConfigSpec.BooleanValue enabledValue() {
        return enabled;
    }

    public static ModConfigSpec.ConfigValue<String> uploadersValue() {
        return uploaders;
    }

    public static ModConfigSpec.LongValue bytesPerMinuteValue() {
        return bytesPerMinute;
    }

    public static ModConfigSpec.LongValue maxWorldBytesValue() {
        return maxWorldBytes;
    }

    public static ModConfigSpec.LongValue maxBytesPerPlayerValue() {
        return maxBytesPerPlayer;
    }
}
