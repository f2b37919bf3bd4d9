package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** A mesma linha de passos que {@code DevEndToEnd} sabe rodar, falada para a câmera. */
public final class Vitrine {

    /** Pasta onde as fotos caem, lida de {@code WA_VITRINE}. */
    public static final String DIR = System.getenv("WA_VITRINE");

    /** Nome de uma cena só para rodar; vazio ou ausente roda todas. */
    private static final String SO = System.getenv("WA_VITRINE_ONLY");

    private Vitrine() {}

    private record Cena(String nome, BiConsumer<List<DevEndToEnd.Step>, Integer> passos) {}

    /** A ordem da viagem. */
    private static final List<Cena> CENAS = List.of(
            new Cena("roteador", CenaRoteador::passos),
            new Cena("filtro", CenaFiltro::passos),
            new Cena("bau", CenaBau::passos),
            new Cena("doca", CenaDoca::passos),
            new Cena("tela", CenaTela::passos),
            new Cena("armilar", CenaArmilar::passos));

    public static List<DevEndToEnd.Step> passos() {
        List<DevEndToEnd.Step> lista = new ArrayList<>();
        lista.add(Palco.abrir());
        int clareira = 0;
        for (Cena cena : CENAS) {
            // When WA_VITRINE_ONLY is set and not blank, only the scene with exactly that name
            // runs; an unknown name leaves just the opening step.
            if (SO != null && !SO.isBlank() && !SO.equals(cena.nome())) continue;
            // The index counts only scenes that run, so a single scene picked by name always
            // receives 0.
            cena.passos().accept(lista, clareira++);
        }
        return lista;
    }
}
