package io.github.sylelor.wirelessautomate.bench;

import java.util.Locale;

/** Os cenários do banco, pelo nome que {@code WA_BENCH} usa. */
enum BenchScenario {
    /** Roteadores em barris, todos numa rede, passando itens em roda. */
    ROUTERS("roteadores"),
    /** Roteadores com alcance, cada um ligado a barris em volta. */
    RANGE("alcance"),
    /** Docas com 32 fornalhas recebendo pedidos a cada tick. */
    DOCK("doca"),
    /** Docas alimentadas por uma rede AE2 com CPU de fabricação. */
    DOCK_AE2("doca-ae2"),
    /** Jaulas de ressonador formadas. */
    RESONATORS("ressonador"),
    /** Jaulas com bateria e dreno de energia. */
    RESONATORS_POWER("ressonador-energia"),
    /** Jaulas quebradas e refeitas no meio da medição. */
    RESONATORS_BREAK("ressonador-quebra"),
    /** O tablet aberto na árvore de alcance. */
    TABLET_RANGE("tablet-alcance"),
    /** O tablet aberto na visão por máquinas. */
    TABLET_MACHINES("tablet-maquinas");

    public final String id;

    BenchScenario(String id) {
        this.id = id;
    }

    boolean resonators() {
        return this == RESONATORS || this == RESONATORS_POWER || this == RESONATORS_BREAK;
    }

    boolean dock() {
        return this == DOCK || this == DOCK_AE2;
    }

    boolean tablet() {
        return this == TABLET_RANGE || this == TABLET_MACHINES;
    }

    /** Os nós de roteador que o cenário monta (as docas e jaulas vêm à parte). */
    boolean routers() {
        return this == ROUTERS || this == RANGE || tablet();
    }

    static BenchScenario byId(String id) {
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (BenchScenario scenario : values()) {
            if (scenario.id.equals(wanted)) {
                return scenario;
            }
        }
        throw new IllegalArgumentException("cenário desconhecido: " + id);
    }
}
