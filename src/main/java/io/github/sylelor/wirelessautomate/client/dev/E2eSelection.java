package io.github.sylelor.wirelessautomate.client.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * As escolhas da execução e2e, todas puras, sem conta do Minecraft. Cada opção da linha de comando
 * entra aqui como uma lista de valores separados por vírgula.
 */
final class E2eSelection {

    /** Um perfil da execução: os seletores de captura e de variante, e se as suítes opcionais entram. */
    record Profile(String capture, String variants, boolean optional) {
    }

    /** O rápido: sem captura, sem variante e sem as opcionais. */
    private static final Profile FAST = new Profile("off", "off", false);

    /** O completo: todas as capturas, todas as variantes e as opcionais. */
    private static final Profile FULL = new Profile("todas", "todas", true);

    private E2eSelection() {
    }

    /**
     * Separa o valor de uma opção em nomes, por vírgula, sem caixa e sem espaços em volta. Nulo ou vazio é lista
     * vazia, e significa opção ausente.
     */
    static List<String> parseList(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        // Splitting on commas and dropping blank items turns " Filtro, ,TABLET " into [filtro,
        // tablet], while "," or "  " gives an empty list, the same as an absent option.
        for (String part : raw.split(",")) {
            String item = part.trim().toLowerCase(Locale.ROOT);
            if (!item.isEmpty()) {
                out.add(item);
            }
        }
        return out;
    }

    /** Se o arquivo começa por algum prefixo da lista; {@code todas} pega todos, {@code off} ou lista vazia nenhum. */
    static boolean captureWanted(String mode, String file) {
        List<String> prefixes = parseList(mode);
        // "off" is checked before "todas", so "todas,off" turns capture off.
        if (prefixes.isEmpty() || prefixes.contains("off")) {
            return false;
        }
        if (prefixes.contains("todas")) {
            return true;
        }
        for (String prefix : prefixes) {
            // The prefixes are lowercased but the file name is not, so a file whose name starts
            // with a capital letter never matches a prefix.
            if (file.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Se a variante está na lista ou a lista tem {@code todas}; {@code off} ou lista vazia desliga todas. */
    static boolean variantOn(String mode, String variant) {
        List<String> list = parseList(mode);
        // As with capture, "off" wins over "todas" and over any named variant.
        if (list.isEmpty() || list.contains("off")) {
            return false;
        }
        return list.contains("todas") || list.contains(variant.toLowerCase(Locale.ROOT));
    }

    /** Se a opção pede só o quadro de suítes. */
    static boolean listOnly(String only) {
        return parseList(only).contains("lista");
    }

    /**
     * Escolhe as suítes a rodar, na ordem de {@code available}. Um nome desconhecido em qualquer das duas opções é
     * erro. Sem nomes ou com {@code todas}, entram todas, menos as opcionais quando {@code full} é falso; uma
     * opcional citada pelo nome entra mesmo assim. O que está em {@code skip} sai por último.
     */
    static List<String> selectSuites(String only, String skip, boolean full, List<String> available, Set<String> optional) {
        List<String> wanted = parseList(only);
        List<String> skipped = parseList(skip);
        // Every name is checked before anything is chosen, so a single unknown name aborts the
        // whole selection. "todas" is accepted only here; in skip it is an unknown name.
        for (String name : wanted) {
            if (!name.equals("todas") && !available.contains(name)) {
                throw unknown(name, available);
            }
        }
        for (String name : skipped) {
            if (!available.contains(name)) {
                throw unknown(name, available);
            }
        }
        boolean all = wanted.isEmpty() || wanted.contains("todas");
        List<String> out = new ArrayList<>();
        for (String name : available) {
            // With "todas" or no names, full decides whether the optional suites enter. Otherwise
            // only the named suites enter, optional or not.
            boolean chosen = all ? full || !optional.contains(name) : wanted.contains(name);
            // A name given beside "todas" forces that suite in, so "todas,escuro" with full false
            // adds escuro to the required suites.
            if (all && wanted.contains(name)) {
                chosen = true;
            }
            // Skip is applied last, so a suite that is both named and skipped stays out.
            if (chosen && !skipped.contains(name)) {
                out.add(name);
            }
        }
        return out;
    }

    /** O erro de nome desconhecido, citando as válidas. */
    private static IllegalArgumentException unknown(String name, List<String> available) {
        return new IllegalArgumentException("su\u00edte desconhecida: " + name + "; as v\u00e1lidas: "
                + String.join(", ", available));
    }

    /** Resolve o nome do perfil. Ausente ou desconhecido é o rápido, nunca o lento por engano. */
    static Profile profile(String name) {
        // Only "completo", in any case and with surrounding spaces, gives FULL.
        return name != null && name.trim().equalsIgnoreCase("completo") ? FULL : FAST;
    }
}
