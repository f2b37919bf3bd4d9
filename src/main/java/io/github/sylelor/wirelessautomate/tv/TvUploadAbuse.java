package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Controle de abuso do upload da TV — {@link #STRIKES} estouros da MESMA
 * chave dentro de {@link #WINDOW_MS} → bloqueia a chave por
 * {@code cooldownMs}. Também soma as recusas por chave.
 *
 * Genérico: nada aqui conhece o tipo da chave. Estado só em memória.
 */
public final class TvUploadAbuse<K> {

    public static final int STRIKES = 3;
    /**
     * 10 × 60 × 1000 = 600000 ms, ten minutes.
     */
    public static final long WINDOW_MS = 10L * 60L * 1000L;

    private final Map<K, ArrayDeque<Long>> strikes = new HashMap<>();
    private final Map<K, Long> until = new HashMap<>();
    private final Map<K, Integer> refusals = new LinkedHashMap<>();

    /**
     * Registra um estouro agora (e conta uma recusa). Retorna {@code true}
     * se essa falha disparou o bloqueio ({@code cooldownMs} de cooldown).
     */
    public boolean strike(K key, long now, long cooldownMs) {
        // Counted before the cooldown check, so refusals still grow when the cooldown is off.
        refused(key);
        if (cooldownMs <= 0) return false;          // cooldown desligado
        ArrayDeque<Long> list = strikes.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!list.isEmpty() && now - list.peekFirst() >= WINDOW_MS) list.pollFirst();
        // A strike exactly WINDOW_MS old was dropped above. E.g. strikes at 0 and 1000, then one
        // at 600000: only two remain, no block.
        list.add(now);
        if (list.size() < STRIKES) return false;
        // Blocking resets the strikes, so after the cooldown three fresh ones are needed.
        strikes.remove(key);
        until.put(key, now + cooldownMs);
        return true;
    }

    /**
     * Só soma a contagem de recusas da chave, não mexe nos estouros.
     */
    public void refused(K key) {
        refusals.merge(key, 1, Integer::sum);
    }

    /** ms de cooldown restante (0 = liberado); descarta o bloqueio já vencido. */
    public long cooldownLeft(K key, long now) {
        Long end = until.get(key);
        if (end == null) return 0;
        // The block ends exactly at end.
        if (now >= end) {
            until.remove(key);
            return 0;
        }
        return end - now;
    }

    /** Chave → total de recusas. Só leitura. */
    public Map<K, Integer> refusals() {
        // A live view: later refusals appear in it, keyed in first-refusal order.
        return Collections.unmodifiableMap(refusals);
    }

    public void clear() {
        strikes.clear();
        until.clear();
        refusals.clear();
    }
}
