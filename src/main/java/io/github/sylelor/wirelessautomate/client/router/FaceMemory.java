package io.github.sylelor.wirelessautomate.client.router;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Memória de faces: ao voltar ao mesmo alvo, a face reaparece onde foi deixada. Guarda no máximo
 * {@code limit} entradas, descartando a usada há mais tempo.
 */
final class FaceMemory<S, F> {
    /**
     * Equality comes from the record components, so spot and target must have consistent equals
     * and hashCode.
     */
    private record Key<S>(S spot, Object target) {}

    private final Map<Key<S>, F> faces;

    FaceMemory(int limit) {
        // Ordem de acesso: a entrada mais antiga é a menos usada recentemente.
        faces = new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Key<S>, F> eldest) {
                return size() > limit;
            }
        };
    }

    void put(S spot, Object target, F face) {
        // target must not be null; spot may be.
        faces.put(new Key<>(spot, Objects.requireNonNull(target)), face);
    }

    /** Face lembrada desse spot para esse alvo, se houver. */
    @Nullable F get(S spot, Object target) {
        return faces.get(new Key<>(spot, target));
    }
}
