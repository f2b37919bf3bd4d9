package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.packet.TvArtsPayload;
import io.github.sylelor.wirelessautomate.tv.TvArtRef;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvLoaded;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Cliente: cache das artes referenciadas pelas telas, indexado pelo hash
 * de conteúdo. Recebe as artes por {@link TvArtsPayload}.
 *
 * <p>Despejo por gerações: a cada {@value #SWEEP_TICKS} ticks as artes
 * referenciadas por telas carregadas são marcadas com a geração atual e
 * as que ficaram duas gerações sem ser vistas são descartadas.
 */
public final class TvArtCache {
    private TvArtCache() {}

    private static final class Entry {
        final TvPixelArt art;
        int generation;               /* visto pela última vez nesta geração */
        /**
         * Starts at the current generation, so it survives until two sweeps pass without a ref or
         * a re-offer.
         */
        Entry(TvPixelArt art) { this.art = art; this.generation = TvArtCache.generation; }
    }

    /** Ticks entre varreduras. */
    private static final int SWEEP_TICKS = 100;

    /** hash de conteúdo → arte. */
    private static final Long2ObjectOpenHashMap<Entry> ARTS = new Long2ObjectOpenHashMap<>();
    /* telas que ainda referenciam hashes ausentes                      */
    private static final Set<TvBlockEntity> PENDING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /** Varreduras concluídas: o contador de geração do despejo. */
    private static int generation;
    private static int ticks;
    /** Pacotes de artes recebidos; usado em testes. */
    public static int receivedForTests;

    public static void updated(TvBlockEntity tv) {
        if (!tv.layout().pictures().isEmpty()) {
            TvPictureTextures.setServerOff(tv.picturesOff());
        }
        resolve(tv);
        TvCanvases.markDirty(tv.getBlockPos().asLong());
    }

    public static void receive(TvArtsPayload payload) {
        receivedForTests++;
        offer(payload.arts());
        if (PENDING.isEmpty()) return;
        /* cópia: resolve() altera PENDING */
        for (TvBlockEntity tv : new ArrayList<>(PENDING)) {
            // resolve() also drops fully resolved screens. Removed screens are dropped without
            // resolving.
            if (tv.isRemoved() || resolve(tv)) PENDING.remove(tv);
        }
    }

    public static void offer(List<TvPixelArt> arts) {
        for (int i = 0; i < arts.size(); i++) {
            TvPixelArt art = arts.get(i);
            long hash = art.contentHash();
            Entry entry = ARTS.get(hash);
            // Re-offering an art that is already held refreshes its generation.
            if (entry == null) ARTS.put(hash, new Entry(art));
            else entry.generation = generation;
        }
    }

    /** Injeta as artes resolvidas. Refs ausentes ficam de fora e a tela
     * entra nos pendentes. Devolve se todas foram encontradas. */
    private static boolean resolve(TvBlockEntity tv) {
        List<TvArtRef> refs = tv.artRefs();
        // When images already match refs one for one, or there are no refs, nothing is pending.
        if (refs.isEmpty() || tv.layout().images().size() == refs.size()) {
            PENDING.remove(tv);
            return true;
        }
        List<TvPixelArt> found = new ArrayList<>(refs.size());
        for (int i = 0; i < refs.size(); i++) {
            TvPixelArt art = find(refs.get(i));
            if (art != null) found.add(art);
        }
        boolean all = found.size() == refs.size();
        if (all) PENDING.remove(tv); else PENDING.add(tv);
        /* aplica também um resultado parcial quando ele muda o que a tela tem */
        if (found.size() != tv.layout().images().size()) {
            tv.resolveArts(found);
            TvCanvases.markDirty(tv.getBlockPos().asLong());
        }
        return all;
    }

    /**
     * A arte para o ref, pelo hash de conteúdo e pelas dimensões; quando o
     * id/nome do ref diferem, devolve uma cópia com os do ref.
     */
    public static @Nullable TvPixelArt find(TvArtRef ref) {
        Entry entry = ARTS.get(ref.hash());
        // The same hash with other dimensions counts as missing.
        if (entry == null || entry.art.width() != ref.width() || entry.art.height() != ref.height()) return null;
        TvPixelArt art = entry.art;
        // The cached instance stays shared. Only a mismatch of id or name yields a copy.
        return ref.matches(art) ? art : art.copy(ref.id(), ref.name());
    }

    /** Primeira arte do cache com esse id. */
    public static @Nullable TvPixelArt byId(UUID id) {
        // Linear scan. Which match counts as "first" follows the map's iteration order.
        for (var entry : ARTS.values()) if (entry.art.id().equals(id)) return entry.art;
        return null;
    }

    /* ============ despejo por gerações ============ */

    static void onClientTick() {
        // An empty cache does not advance ticks.
        if (ARTS.isEmpty() && PENDING.isEmpty()) return;
        if (++ticks < SWEEP_TICKS) return;
        ticks = 0;
        Minecraft mc = Minecraft.getInstance();
        // ticks has already been reset, so a missing level skips this whole sweep.
        if (mc.level == null) return;
        generation++;                                       /* nova geração  */
        /* vivos = hashes que alguma tela carregada referencia agora */
        for (var tv : TvLoaded.of(mc.level)) {
            var refs = tv.artRefs();
            for (int i = 0; i < refs.size(); i++) {
                Entry e = ARTS.get(refs.get(i).hash());
                if (e != null) e.generation = generation;
            }
        }
        /* descarta o que ficou duas gerações sem ser visto                  */
        ObjectIterator<Entry> it = ARTS.values().iterator();
        while (it.hasNext()) if (generation - it.next().generation >= 2) it.remove();
        PENDING.removeIf(BlockEntity::isRemoved);
    }

    public static void clear() {
        ARTS.clear();
        ARTS.trim();
        PENDING.clear();
        ticks = 0;
    }

    public static int sizeForTests() { return ARTS.size(); }
}
