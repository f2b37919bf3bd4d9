/*
 * Keeps an index of image files stored under the world's data folder, records which screen blocks
 * and player libraries use each image, and deletes files left unused past a grace period. get()
 * loads or creates this saved data on the overworld and attaches it to the server, which rescans
 * the folder and registers library references, then marks it as the store that the static tick()
 * sweeps. Reads go through loaded(), which returns cached bytes or starts a background read whose
 * result is applied on the server thread by cached(). New images need writeFile() followed by
 * added(). Entries, screen references and banned players are persisted by save() and load().
 */
package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Pasta de IMAGENS da Tela de Sinal (SavedData do overworld): lembra o hash/tamanho/autor de
 * cada arquivo, reconstroi do disco o que falta no indice e guarda QUEM esta usando, pra
 * apagar o que ficou sem uso alem do prazo.
 */
public final class TvImageStore extends SavedData {
    /**
     * Key under which the overworld data storage keeps this data.
     */
    public static final String DATA_NAME = "wirelessautomate_tv_images";
    /**
     * A fresh store gets fromDisk false and one built by load() gets true, which only changes the
     * warning text in recover(); the registries argument is not used.
     */
    public static final Factory<TvImageStore> FACTORY = new Factory<>(
            () -> new TvImageStore(false), (tag, registries) -> load(tag));

    /** Tempo SEM um bloco ou biblioteca usar a imagem antes de a limpeza apagar. */
    public static final long GRACE_MS = 600000L;
    /** Intervalo entre varreduras. */
    static final long CLEANUP_MS = 300000L;
    /**
     * At most this many removals per tick; the rest of the queue waits in doomed for later ticks.
     */
    private static final int CLEANUP_BATCH = 8;
    /** Cache de leitura em memoria (LRU), limitado em bytes. */
    private static final long CACHE_BYTES = 64L * 1024 * 1024;
    /** Leituras do disco em andamento ao mesmo tempo. */
    private static final int MAX_LOADING = 4;
    /**
     * Both writeFile() and remove() give their temporary files this suffix, so recover() deletes
     * any left behind.
     */
    private static final String TEMP_EXT = ".tmp";

    /**
     * Every timestamp here comes through now(), so tests can swap this supplier to move the grace
     * and sweep timers.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    private static long now() {
        return clock.getAsLong();
    }

    /**
     * Screens are keyed by dimension plus position, so equal coordinates in different dimensions
     * stay separate.
     */
    private final TvImageIndex<GlobalPos> index = new TvImageIndex<>();
    /**
     * Insertion order is kept, so save() writes players in the order they were banned.
     */
    private final Set<UUID> banned = new LinkedHashSet<>();
    /** {@code true} se o indice veio do save; {@code false} se e um indice novo. */
    private final boolean fromDisk;

    /**
     * Null until attach(); while null, loaded() never starts a read.
     */
    @Nullable private MinecraftServer server;
    /**
     * Null until attach(); file(), writeFile() and remove() dereference it, so they need an
     * attached store.
     */
    @Nullable private Path dir;
    /** Proxima varredura de imagens sem uso. */
    private long nextCleanup;
    /**
     * Hashes picked by the last scan; each one is checked again before removal because its use can
     * change in between.
     */
    private final ArrayDeque<String> doomed = new ArrayDeque<>();

    /**
     * Access order (the true flag) makes get() move a hit to the end, so iteration starts at the
     * least recently used image.
     */
    private final LinkedHashMap<String, byte[]> cache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the lengths of the arrays in cache; it has to be adjusted on every put and removal.
     */
    private long cacheBytes;
    /**
     * Reserved bytes per hash with a read in flight, taken from the index entry and released in
     * cached().
     */
    private final Map<String, Long> loading = new HashMap<>();
    private long loadingBytes;
    /** Limite de bytes em leitura ao mesmo tempo. */
    private static final long MAX_LOADING_BYTES = 32L * 1024 * 1024;
    /**
     * Hashes whose read failed; loaded() skips them until added() or remove() clears the mark.
     */
    private final Set<String> unreadable = new HashSet<>();

    public static boolean dedicatedForTests;
    /**
     * The store last returned by get(); tick() sweeps only this one.
     */
    @Nullable private static TvImageStore active;

    private TvImageStore(boolean fromDisk) {
        this.fromDisk = fromDisk;
    }

    /** Carrega o save, vincula ao servidor (recuperando do disco) e marca como ativo. */
    public static TvImageStore get(MinecraftServer server) {
        // Runs load() when a saved tag exists, otherwise creates an empty store.
        TvImageStore store = server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
        // Attaching only when the server differs keeps recover() and library registration from
        // running on every get().
        if (store.server != server) {
            store.attach(server);
        }
        active = store;
        return store;
    }

    private void attach(MinecraftServer server) {
        this.server = server;
        // Resolves to data/wirelessautomate/images inside the world folder.
        this.dir = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("wirelessautomate").resolve("images");
        // Recovery runs first, so rescued entries are already in the index when the library
        // references are set.
        recover();
        long now = now();
        for (var library : TvLibrary.get(server).pictureRefs().entrySet()) {
            index.setLibrary(library.getKey(), library.getValue(), now);
        }
        // Primeira limpeza so depois de CLEANUP_MS.
        this.nextCleanup = now + CLEANUP_MS;
    }

    /** Varre a pasta: apaga temporarios e readmite arquivos fora do indice com nome e header validos. */
    private void recover() {
        // No folder yet means nothing was ever written, so there is nothing to rescue.
        if (dir == null || !Files.isDirectory(dir)) {
            return;
        }
        int rescued = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // A leftover from an interrupted write or removal; it is deleted and never
                // indexed.
                if (name.endsWith(TEMP_EXT)) {
                    Files.deleteIfExists(file);
                    continue;
                }
                // A file is only considered when it is named hash.ext with a known extension and a
                // valid hash; a name without a dot gets an empty hash and a null format and is
                // skipped.
                int dot = name.lastIndexOf('.');
                TvImageFormat format = dot < 0 ? null : TvImageFormat.byExt(name.substring(dot + 1));
                String hash = dot < 0 ? "" : name.substring(0, dot);
                // Hashes already in the index are skipped, so only files the index lacks are read.
                if (format == null || !TvImageHash.valid(hash) || index.contains(hash)) {
                    continue;
                }
                byte[] body;
                long modified;
                try {
                    body = Files.readAllBytes(file);
                    modified = Files.getLastModifiedTime(file).toMillis();
                } catch (IOException e) {
                    WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para ler a imagem {}", file, e);
                    continue;
                }
                // The header is checked against the hard size and frame limits; a rejected file
                // stays on disk but is not indexed.
                var read = TvImageHeader.read(body, TvPicture.HARD_SIZE, TvPicture.HARD_FRAMES);
                if (!read.ok()) continue;  // header invalido: ignora
                TvImageHeader.Info info = read.info();
                // A rescued entry has no author and uses the file's modification time as its
                // creation time; the true flag marks it recovered, which cleanup() never removes.
                index.add(new TvImageIndex.Entry(hash, info.format(), info.width(),
                                info.height(), info.frames(), body.length, null,
                                modified),
                        true, now());
                rescued++;
            }
        } catch (IOException e) {
            WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para ler a pasta de imagens {}", dir, e);
        }
        // Marks dirty only when something was rescued, so the new entries get written to the save.
        if (rescued > 0) {
            WirelessAutomate.LOGGER.warn(
                    "Tela de Sinal: {}; {} imagens recuperadas da pasta (não saem pela "
                            + "limpeza até voltarem a ser usadas)",
                    fromDisk ? "arquivos de imagem fora do índice" : "o índice das imagens não leu",
                    rescued);
            setDirty();
        }
    }

    // --- consultas ---

    public boolean contains(String hash) {
        return index.contains(hash);
    }

    @Nullable
    public TvImageIndex.Entry entry(String hash) {
        return index.get(hash);
    }

    public java.util.Collection<TvImageIndex.Entry> entries() {
        return index.entries();
    }

    public long totalBytes() {
        return index.totalBytes();
    }

    public long bytesOf(UUID author) {
        return index.bytesOf(author);
    }

    /** Imagem do indice pelo hash, ou {@code null}. */
    @Nullable
    public TvPicture picture(String hash) {
        TvImageIndex.Entry entry = index.get(hash);
        // Builds a fresh picture from the index entry on each call; a missing author becomes an
        // empty Optional.
        return entry == null ? null
                : new TvPicture(entry.hash, entry.format, entry.width, entry.height,
                        entry.frames, Optional.ofNullable(entry.author));
    }

    // --- resolucao de imagens ---

    public TvLayout resolve(TvLayout layout) {
        List<TvPicture> pictures = layout.pictures();
        if (pictures.isEmpty()) {
            // Sem imagens: devolve o mesmo layout.
            return layout;
        }
        List<TvPicture> resolved = resolve(pictures);
        // Nada mudou: devolve o MESMO layout.
        return resolved.equals(pictures) ? layout : layout.withPictures(resolved);
    }

    /** Troca cada imagem pela versao do indice; as que nao estao mais no indice saem. */
    public java.util.List<TvPicture> resolve(java.util.List<TvPicture> pictures) {
        if (pictures.isEmpty()) {
            return pictures;
        }
        // Order is kept and missing images are dropped: for [a, b, c] with b gone from the index
        // the result is [a, c], each rebuilt from its entry.
        java.util.List<TvPicture> resolved = new java.util.ArrayList<>(pictures.size());
        for (TvPicture pic : pictures) {
            TvPicture known = picture(pic.hash());
            if (known != null) {
                resolved.add(known);
            }
        }
        return resolved;
    }

    /** {@code true} se todas as imagens do layout estao no indice. */
    public boolean hasAll(TvLayout layout) {
        // A layout with no pictures counts as complete.
        for (TvPicture pic : layout.pictures()) {
            if (!index.contains(pic.hash())) return false;
        }
        return true;
    }

    // --- uso: blocos e bibliotecas ---

    private static GlobalPos key(Level level, BlockPos pos) {
        // The position is copied to an immutable one because it becomes a map key in the index.
        return GlobalPos.of(level.dimension(), pos.immutable());
    }

    /** Registra as imagens usadas pela tela. */
    public void screenChanged(TvBlockEntity tv) {
        // A block entity not yet placed in a level has no key, so nothing is recorded.
        if (tv.getLevel() == null) return;
        // The screen's whole set of hashes is replaced; the save is marked dirty only when the
        // index reports a change.
        if (index.setScreen(key(tv.getLevel(), tv.getBlockPos()), tv.layout().pictureHashes(),
                now())) {
            setDirty();
        }
    }

    /** Tela removida: suas imagens deixam de contar como usadas por ela. */
    public void screenRemoved(Level level, BlockPos pos) {
        if (index.removeScreen(key(level, pos), now())) {
            setDirty();
        }
    }

    /** Atualiza as imagens usadas pela biblioteca do jogador. */
    public void libraryChanged(UUID bibliotecario, Collection<String> usadas) {
        if (index.setLibrary(bibliotecario, usadas, now())) {
            setDirty();
        }
    }

    /** Rele a biblioteca do jogador e atualiza o uso. */
    public static void syncLibrary(MinecraftServer server, UUID player) {
        get(server).libraryChanged(player, TvLibrary.get(server).pictureHashes(player));
    }

    // --- banidos ---

    public boolean banned(UUID player) {
        return banned.contains(player);
    }

    public boolean ban(UUID player) {
        // Banning twice returns false and does not mark the save dirty; unban behaves the same
        // way.
        boolean added = banned.add(player);
        if (added) setDirty();
        return added;
    }

    public boolean unban(UUID player) {
        boolean removed = banned.remove(player);
        if (removed) setDirty();
        return removed;
    }

    public Set<UUID> bannedView() {
        // Read-only view that still reflects later bans and unbans.
        return Collections.unmodifiableSet(banned);
    }

    // --- arquivo + indice ---

    private Path file(String hash, TvImageFormat format) {
        return dir.resolve(hash + "." + format.ext());
    }

    /** Grava o arquivo (temp + move atomico). */
    boolean writeFile(String hash, TvImageFormat format, byte[] body) {
        Path tmp = null;
        try {
            Files.createDirectories(dir);
            Path target = file(hash, format);
            // Nome temporario unico: duas gravacoes do mesmo hash nao colidem.
            tmp = dir.resolve(hash + "." + UUID.randomUUID() + TEMP_EXT);
            // The full body goes to the temp file first and is then moved atomically onto the
            // target, so the final name never points at a partly written file; an existing file
            // with the same hash is replaced.
            Files.write(tmp, body);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            // tmp is still null when creating the folder failed; otherwise the partial temp file
            // is removed.
            if (tmp != null) {
                try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            }
            WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para gravar a imagem {}", hash, e);
            return false;
        }
    }

    /** Registra no indice a imagem gravada. */
    void added(String hash, TvImageHeader.Info info, int bytes, UUID author) {
        // Uploaded entries are not marked recovered and take the current time as creation time.
        index.add(new TvImageIndex.Entry(hash, info.format(), info.width(), info.height(),
                info.frames(), bytes, author, now()), false, now());
        unreadable.remove(hash);  // arquivo regravado: pode ser lido de novo
        setDirty();
    }

    public boolean remove(String hash) {
        // The index entry goes first so loaded() cannot start a new read. The file is then deleted
        // off-thread after being moved aside, and a failed move or delete is only logged.
        TvImageIndex.Entry entry = index.remove(hash);
        // Returns true whenever an entry existed, even if the file was already gone or could not
        // be moved.
        if (entry == null) {
            return false;
        }
        // The cached copy is dropped and its length subtracted so cacheBytes matches the cache
        // contents.
        byte[] evicted = cache.remove(hash);
        if (evicted != null) cacheBytes -= evicted.length;
        unreadable.remove(hash);
        setDirty();
        Path target = file(hash, entry.format);
        // The trash name ends in TEMP_EXT, so if the background delete fails, the next recover()
        // removes it.
        Path trash = dir.resolve(hash + "." + UUID.randomUUID() + TEMP_EXT);
        try {
            Files.move(target, trash, StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchFileException e) {
            return true;
        } catch (IOException e) {
            WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para apagar a imagem {}",
                    target, e);
            return true;
        }
        Util.ioPool().execute(() -> {
            try {
                Files.deleteIfExists(trash);
            } catch (IOException e) {
                WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para apagar a imagem {}",
                        trash, e);
            }
        });
        return true;
    }

    // --- cache de leitura (main apenas; o IO roda em Util.ioPool()) ---

    /** Bytes do arquivo, ou {@code null} enquanto a leitura e disparada em segundo plano. */
    public byte @Nullable [] loaded(String hash) {
        byte[] body = cache.get(hash);  // access-order: LRU
        if (body != null) {
            return body;
        }
        TvImageIndex.Entry entry = index.get(hash);
        // Null without starting a read when the image is not indexed, the store is not attached,
        // an earlier read failed, or a read is already in flight.
        if (entry == null || server == null || unreadable.contains(hash)
                || loading.containsKey(hash)) {
            return null;
        }
        // Limita as leituras em andamento; uma sozinha passa mesmo se for grande.
        if (!loading.isEmpty()
                && (loading.size() >= MAX_LOADING
                        || loadingBytes + entry.bytes > MAX_LOADING_BYTES)) {
            return null;
        }
        // The bytes are reserved before the task is queued, so later calls see the slot as taken.
        loading.put(hash, entry.bytes);
        loadingBytes += entry.bytes;
        Path source = file(hash, entry.format);
        MinecraftServer owner = server;  // o resultado volta a thread do servidor
        Util.ioPool().execute(() -> {
            byte[] read;
            try {
                read = Files.readAllBytes(source);
            } catch (IOException e) {
                WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para ler a imagem {}",
                        source, e);
                read = null;
            }
            byte[] done = read;
            // The result goes back through the server's executor, so loading, cache and unreadable
            // are only changed on the server thread.
            owner.execute(() -> cached(hash, done));
        });
        return null;
    }

    private void cached(String hash, byte @Nullable [] body) {
        // The slot is released first, so both the failed and the successful path free it.
        Long reserved = loading.remove(hash);
        if (reserved != null) loadingBytes -= reserved;
        if (body == null) {
            // Falha de leitura: nao tenta ler de novo ate a imagem ser regravada.
            unreadable.add(hash);
            return;
        }
        if (!index.contains(hash)) {
            return;  // removida durante a leitura: nao guarda
        }
        cache.put(hash, body);
        cacheBytes += body.length;
        // Evicts from the least recently used end until the total fits: at 62 MiB plus a new 5 MiB
        // image (67 MiB), old entries go until it is at most 64 MiB; if only the new one is left,
        // the total may stay above the limit.
        Iterator<Map.Entry<String, byte[]>> eldest = cache.entrySet().iterator();
        while (cacheBytes > CACHE_BYTES && eldest.hasNext()) {
            Map.Entry<String, byte[]> victim = eldest.next();
            if (!victim.getKey().equals(hash)) {  // o acabado de chegar nunca sai
                cacheBytes -= victim.getValue().length;
                eldest.remove();
            }
        }
    }

    public int loadingForTests() {
        return loading.size();
    }

    public boolean unreadable(String hash) {
        return unreadable.contains(hash);
    }

    // --- limpeza ---

    public static void tick() {
        // Does nothing until get() has set an active store.
        TvImageStore store = active;
        if (store != null) {
            store.cleanup(now());
        }
    }

    /**
     * A new scan runs only once the queue is empty and the interval has passed; a scan takes at
     * most 256 expired hashes, handled 8 per tick.
     */
    private void cleanup(long now) {
        if (doomed.isEmpty()) {
            if (now < nextCleanup) {
                return;
            }
            nextCleanup = now + CLEANUP_MS;
            doomed.addAll(index.expired(now, GRACE_MS, 256));
        }
        for (int i = 0; i < CLEANUP_BATCH && !doomed.isEmpty(); i++) {
            String hash = doomed.poll();
            TvImageIndex.Entry entry = index.get(hash);
            // Checked again because a screen or library may use the image since the scan;
            // recovered entries are never removed here.
            if (entry == null || entry.uses() != 0 || entry.recovered()) continue;
            if (now - entry.unusedSince() < GRACE_MS) continue;  // ainda dentro do prazo
            remove(hash);
        }
    }

    public static void reset() {
        // Only the static state is reset; store instances already created keep their data.
        active = null;
        clock = System::currentTimeMillis;
        dedicatedForTests = false;
    }

    public static void setClockForTests(@Nullable LongSupplier testClock) {
        // Passing null restores the system clock.
        clock = testClock == null ? System::currentTimeMillis : testClock;
    }

    public boolean putForTests(byte[] body, UUID author) {
        // Follows the same path as an upload: the header is checked, the hash comes from the body,
        // the file is written, then indexed.
        var read = TvImageHeader.read(body, TvPicture.HARD_SIZE, TvPicture.HARD_FRAMES);
        String hash = TvImageHash.of(body);
        if (!read.ok() || !writeFile(hash, read.info().format(), body)) return false;
        added(hash, read.info(), body.length, author);
        return true;
    }

    public void cleanupNowForTests() {
        // Long.MIN_VALUE forces a scan right away, and the loop drains the queue batch by batch.
        nextCleanup = Long.MIN_VALUE;
        doomed.clear();
        cleanup(now());
        while (!doomed.isEmpty()) {
            cleanup(now());
        }
    }

    // --- persistencia ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", 1);
        ListTag images = new ListTag();
        for (TvImageIndex.Entry entry : index.entries()) {
            CompoundTag ct = new CompoundTag();
            ct.putString("hash", entry.hash);
            ct.putString("format", entry.format.ext());
            ct.putInt("w", entry.width);
            ct.putInt("h", entry.height);
            ct.putInt("frames", entry.frames);
            ct.putLong("bytes", entry.bytes);
            // Recovered entries have no author, so the key is simply left out.
            if (entry.author != null) {
                ct.putUUID("author", entry.author);
            }
            ct.putLong("created", entry.created);
            // Saved so that load() can restore it after re-registering the screens.
            ct.putLong("unused", entry.unusedSince());
            // Written only when true; a missing key reads back as false in load().
            if (entry.recovered()) {
                ct.putBoolean("recovered", true);
            }
            images.add(ct);
        }
        tag.put("images", images);

        ListTag screens = new ListTag();
        for (var screen : index.screens().entrySet()) {
            CompoundTag ct = new CompoundTag();
            // The dimension is stored as its id string and the position as a packed long; load()
            // reverses both.
            ct.putString("dim", screen.getKey().dimension().location().toString());
            ct.putLong("pos", screen.getKey().pos().asLong());
            ListTag hashes = new ListTag();
            for (String hash : screen.getValue()) {
                hashes.add(StringTag.valueOf(hash));
            }
            ct.put("hashes", hashes);
            screens.add(ct);
        }
        tag.put("screens", screens);

        ListTag bannedList = new ListTag();
        for (UUID player : banned) {
            // UUIDs are stored as int arrays, the type load() asks for.
            bannedList.add(NbtUtils.createUUID(player));
        }
        tag.put("banned", bannedList);
        return tag;
    }

    private static TvImageStore load(CompoundTag tag) {
        TvImageStore store = new TvImageStore(true);
        long now = now();
        // getList gives an empty list when the key is missing or has another type, so such a tag
        // yields an empty index.
        ListTag images = tag.getList("images", Tag.TAG_COMPOUND);
        // O tempo sem uso salvo e restaurado DEPOIS das telas, que o recalculam ao registrar.
        Map<String, Long> unused = new LinkedHashMap<>();
        for (int i = 0; i < images.size(); i++) {
            CompoundTag ct = images.getCompound(i);
            String hash = ct.getString("hash");
            TvImageFormat format = TvImageFormat.byExt(ct.getString("format"));
            if (!TvImageHash.valid(hash) || format == null) continue;  // entrada invalida e ignorada
            store.index.add(new TvImageIndex.Entry(hash, format,
                    ct.getInt("w"), ct.getInt("h"),
                    Math.max(1, ct.getInt("frames")), ct.getLong("bytes"),
                    ct.hasUUID("author") ? ct.getUUID("author") : null,
                    ct.getLong("created")), ct.getBoolean("recovered"), now);
            unused.put(hash, ct.getLong("unused"));
        }
        ListTag screens = tag.getList("screens", Tag.TAG_COMPOUND);
        for (int i = 0; i < screens.size(); i++) {
            CompoundTag ct = screens.getCompound(i);
            // A malformed dimension id drops that whole screen.
            ResourceLocation dimId = ResourceLocation.tryParse(ct.getString("dim"));
            if (dimId == null) continue;
            ListTag hashes = ct.getList("hashes", Tag.TAG_STRING);
            List<String> refs = new ArrayList<>(hashes.size());
            for (int j = 0; j < hashes.size(); j++) {
                refs.add(hashes.getString(j));
            }
            // Registering the screen recomputes use and unused time, which is why the saved times
            // are applied afterwards.
            store.index.setScreen(GlobalPos.of(
                    ResourceKey.create(Registries.DIMENSION, dimId), BlockPos.of(ct.getLong("pos"))),
                    refs, now);
        }
        unused.forEach(store.index::restoreUnusedSince);
        ListTag bannedList = tag.getList("banned", Tag.TAG_INT_ARRAY);
        for (Tag t : bannedList) {
            try {
                // Entries that are not valid UUIDs are skipped instead of failing the whole load.
                store.banned.add(NbtUtils.loadUUID(t));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return store;
    }
}
