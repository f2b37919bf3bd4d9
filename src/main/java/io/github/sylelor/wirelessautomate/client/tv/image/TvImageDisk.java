package io.github.sylelor.wirelessautomate.client.tv.image;

import io.github.sylelor.wirelessautomate.ClientConfig;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.github.sylelor.wirelessautomate.tv.TvImageHeader;
import io.github.sylelor.wirelessautomate.tv.TvPicture;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** Cache em disco das imagens da Tela, um arquivo por hash, em
 *  {@code wirelessautomate/image-cache}.
 *
 *  <p>Passando do limite da config, apaga as menos usadas primeiro.</p> */
public final class TvImageDisk {

    /** Uma thread só para o disco, fora da thread principal. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "Wireless Automate imagens");
        // It is a daemon, so a pending disk task does not keep the game from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private static final long MB = 1024 * 1024;

    /** Em ordem de acesso: a menos recente primeiro. */
    private static final LinkedHashMap<String, Long> FILES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * FILES, total and scanned are used only inside tasks run on IO, one at a time. Any new access
     * to them must also go through IO.
     */
    private static long total;
    private static boolean scanned;
    private static volatile @Nullable Path dir;

    private TvImageDisk() {
    }

    private static Path dir() {
        Path path = dir;
        // resolvido na primeira chamada
        if (path == null) {
            path = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("wirelessautomate").resolve("image-cache");
            dir = path;
        }
        return path;
    }

    private static void scan() {
        if (scanned) {
            return;
        }
        // This is set first, so a failed listing is not retried and the cache counts only what was
        // read.
        scanned = true;
        final Path folder = dir();
        if (!Files.isDirectory(folder)) {
            return;
        }
        final List<Object[]> found = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
            for (final Path file : files) {
                final String name = file.getFileName().toString();
                // nome que não é hash válido fica de fora da conta
                if (TvImageHash.valid(name)) {
                    found.add(new Object[] {name, Files.size(file), Files.getLastModifiedTime(file).toMillis()});
                }
            }
        } catch (final IOException notRead) {
            // segue com o que deu para ler
            WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para ler o cache de imagens {}", folder, notRead);
        }
        // Files with the oldest modification time go first, so they head the access order and are
        // evicted first. read() renews that time.
        found.sort(Comparator.comparingLong(f -> (Long) f[2]));
        for (final Object[] file : found) {
            FILES.put((String) file[0], (Long) file[1]);
            total += (Long) file[1];
        }
    }

    /** Os bytes guardados para o hash. {@code null}: não está no cache ou
     *  não deu para ler. */
    public static CompletableFuture<byte @Nullable []> read(final String imageHash) {
        return CompletableFuture.supplyAsync(() -> {
            scan();
            // o get põe no fim da ordem de acesso
            if (!TvImageHash.valid(imageHash) || FILES.get(imageHash) == null) {
                return null;
            }
            final Path file = dir().resolve(imageHash);
            try {
                final byte[] bytes = Files.readAllBytes(file);
                // marca o arquivo como usado agora
                Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
                return bytes;
            } catch (final IOException gone) {
                // não deu para ler: sai da conta
                final Long lost = FILES.remove(imageHash);
                total -= lost == null ? 0L : lost;
                return null;
            }
        }, IO);
    }

    /** Grava só se o hash bater com os bytes e o cabeçalho passar; o
     *  resultado diz se gravou. */
    public static CompletableFuture<Boolean> verifyAndStore(final String imageHash, final byte[] bytes) {
        return CompletableFuture.supplyAsync(() -> {
            // The bytes are checked against the hash and the header before any write. write()
            // itself checks only the name.
            if (!TvImageHash.valid(imageHash) || !TvImageHash.of(bytes).equals(imageHash)
                    || !TvImageHeader.read(bytes, TvPicture.HARD_SIZE, TvPicture.HARD_FRAMES).ok()) {
                return false;
            }
            write(imageHash, bytes);
            return true;
        }, IO);
    }

    /** Grava sem conferir o hash. */
    public static void store(final String imageHash, final byte[] bytes) {
        IO.execute(() -> write(imageHash, bytes));
    }

    private static void write(final String imageHash, final byte[] bytes) {
        scan();
        if (!TvImageHash.valid(imageHash)) {
            return;
        }
        if (FILES.containsKey(imageHash)) {
            FILES.get(imageHash); // visto de novo: o get põe no fim da ordem de acesso
            return;
        }
        final Path folder = dir();
        try {
            Files.createDirectories(folder);
            // The data goes to a temp file and is moved atomically, so the hash name never points
            // at a partial file.
            final Path temp = folder.resolve(imageHash + ".tmp");
            Files.write(temp, bytes);
            Files.move(temp, folder.resolve(imageHash),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException notWritten) {
            WirelessAutomate.LOGGER.warn(
                    "Tela de Sinal: não deu para guardar a imagem {} no cache", imageHash, notWritten);
            return;
        }
        FILES.put(imageHash, (long) bytes.length);
        total += bytes.length;

        // passou do limite: apaga as menos usadas
        final long cap = ClientConfig.TV_IMAGE_CACHE_MB.get() * MB;
        final Iterator<java.util.Map.Entry<String, Long>> it = FILES.entrySet().iterator();
        // The loop stops once total is at or under the cap, or when the entries run out. A single
        // new file bigger than the cap stays.
        while (total > cap && it.hasNext()) {
            final java.util.Map.Entry<String, Long> oldest = it.next();
            // a que acabou de entrar fica
            if (oldest.getKey().equals(imageHash)) {
                continue;
            }
            // A file that cannot be deleted stays in FILES and in total.
            try {
                Files.deleteIfExists(folder.resolve(oldest.getKey()));
            } catch (final IOException ignored) {
                continue;
            }
            total -= oldest.getValue();
            it.remove();
        }
    }

    /** Hashes no cache, no máximo {@code limit}. Mais nova primeiro. */
    public static CompletableFuture<List<String>> recent(final int limit) {
        return CompletableFuture.supplyAsync(() -> {
            scan();
            final List<String> all = new ArrayList<>(FILES.keySet());
            // Access order puts the oldest first; reversing it puts the most recently used first.
            Collections.reverse(all);
            // subList is copied, so the result is detached from all.
            return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
        }, IO);
    }

    /** Se o hash está no cache. */
    public static CompletableFuture<Boolean> hasForTests(final String imageHash) {
        return CompletableFuture.supplyAsync(() -> {
            scan();
            return FILES.containsKey(imageHash);
        }, IO);
    }
}
