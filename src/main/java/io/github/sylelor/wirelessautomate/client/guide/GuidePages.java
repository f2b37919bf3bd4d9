package io.github.sylelor.wirelessautomate.client.guide;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideDoc;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideHeader;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideParser;
import io.github.sylelor.wirelessautomate.client.guide.layout.GuideLayout;
import io.github.sylelor.wirelessautomate.client.guide.layout.GuideMetrics;
import io.github.sylelor.wirelessautomate.client.guide.layout.Sheet;
import io.github.sylelor.wirelessautomate.client.guide.layout.TextMeasure;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * As páginas do livro, lidas como recurso e parseadas no cliente.
 *
 * <p>Cada página é um arquivo {@code .md} em {@code assets/wirelessautomate/guide/<lang>/}.
 */
public final class GuidePages {
    /**
     * Invalida o cache quando o pack de recursos recarrega.
     */
    public static final ResourceManagerReloadListener RELOAD = manager -> clear();
    private static final String FALLBACK = "en_us";

    /**
     * Tudo o que foi lido para uma língua.
     */
    private record Loaded(@Nullable String language, Map<String, GuideDoc> docs, List<String> order,
                          Map<String, String> itemPages) {

        static final Loaded EMPTY = new Loaded(null, Map.of(), List.of(), Map.of());
    }

    /**
     * Replaced as a whole, so readers on other threads see one complete Loaded. The caches below
     * are not volatile.
     */
    private static volatile Loaded loaded = Loaded.EMPTY;
    private static final Map<String, List<Sheet>> SHEETS = new HashMap<>();
    private static @Nullable GuideIndex index;
    private static @Nullable FontMeasure measure;
    private static @Nullable List<GuideSearch.Page> searchPages;

    private GuidePages() {
    }

    public static void clear() {
        loaded = Loaded.EMPTY;
        SHEETS.clear();
        index = null;
        searchPages = null;
        measure = null;
    }

    /**
     * Carrega as páginas da língua escolhida, se ainda não estiverem carregadas.
     */
    static void ensure() {
        Minecraft mc = Minecraft.getInstance();
        String want = mc.getLanguageManager().getSelected();
        // EMPTY has a null language, so the first call always loads.
        if (want.equals(loaded.language)) {
            return;
        }
        // Drops sheets, index and search data built for the previous language.
        clear();
        ResourceManager rm = mc.getResourceManager();
        measure = new FontMeasure(mc.font, rm);

        // Base inglesa primeiro, traduzida por cima. Contraparte que falta cai na inglesa.
        Map<String, GuideDoc> read = new HashMap<>();
        // Later puts overwrite: a page in the chosen language replaces the English one with the
        // same id, and pages only in English remain.
        load(rm, FALLBACK, read);
        if (!FALLBACK.equals(want)) {
            load(rm, want, read);
        }
        // Ordem: grupo, depois posição entre irmãs, depois o id.
        List<String> ids = new ArrayList<>(read.keySet());
        // Group order first. Inside a group, the parentless page comes first, then position, then
        // id as a tie-break.
        ids.sort(Comparator.<String>comparingInt(id -> GuideIndex.groupOrder(read.get(id).group()))
                .thenComparingInt(id -> position(read.get(id).header()))
                .thenComparing(id -> id));
        Map<String, GuideDoc> sorted = new LinkedHashMap<>();
        Map<String, String> items = new HashMap<>();
        for (String id : ids) {
            GuideDoc doc = read.get(id);
            sorted.put(id, doc);
            for (String item : doc.header().itemIds()) {
                // A primeira página na ordem fica com o item.
                items.putIfAbsent(item, id);
            }
        }
        loaded = new Loaded(want, sorted, List.copyOf(ids), items);
    }

    /**
     * Página sem pai vem antes das outras do grupo.
     */
    private static int position(GuideHeader h) {
        // MIN_VALUE places a top-level page ahead of every position its children may have.
        return h.parent().isEmpty() ? Integer.MIN_VALUE : h.position();
    }

    private static void load(ResourceManager rm, String lang, Map<String, GuideDoc> out) {
        String folder = "guide/" + lang;
        Map<ResourceLocation, Resource> found = rm.listResources(folder,
                loc -> loc.getNamespace().equals("wirelessautomate") && loc.getPath().endsWith(".md"));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            String path = e.getKey().getPath();
            // "guide/pt_br/wires/relay.md" gives the id "wires/relay"; subfolders stay in the id.
            String id = path.substring(folder.length() + 1, path.length() - ".md".length());
            try (Reader reader = e.getValue().openAsReader()) {
                GuideDoc doc = GuideParser.parse(IOUtils.toString(reader));
                for (String w : doc.warnings()) {
                    WirelessAutomate.LOGGER.warn("Livro: {}/{}.md, {}", lang, id, w);
                }
                out.put(id, doc);
            } catch (IOException ex) {
                // An unreadable file is skipped and the rest still load.
                WirelessAutomate.LOGGER.warn("Livro: não deu para ler {}", e.getKey(), ex);
            }
        }
    }

    /**
     * Ids das páginas, na ordem da lista.
     */
    public static List<String> pageIds() {
        // Only this getter calls ensure; the others read whatever is loaded.
        ensure();
        return loaded.order;
    }

    static boolean exists(String id) {
        return loaded.docs.containsKey(id);
    }

    /**
     * Título da página, ou o id se não houver.
     */
    static String title(String id) {
        GuideDoc doc = loaded.docs.get(id);
        return doc == null || doc.title().isEmpty() ? id : doc.title();
    }

    /**
     * Grupo da página, ou vazio.
     */
    static String group(String id) {
        GuideDoc doc = loaded.docs.get(id);
        return doc == null ? "" : doc.group();
    }

    /**
     * Página do item, ou {@code null}.
     */
    public static @Nullable String pageForItem(String itemId) {
        return loaded.itemPages.get(itemId);
    }

    static List<Sheet> sheets(String id) {
        // Paginadas na primeira consulta e guardadas.
        List<Sheet> s = SHEETS.get(id);
        // Unknown ids are cached as an empty list too. The sheet is 232 × 280, the same size
        // GuideInk checks. measure is null until ensure has run.
        if (s == null) {
            GuideDoc doc = loaded.docs.get(id);
            s = doc == null ? List.of()
                    : GuideLayout.paginate(doc, GuideMetrics.SHEET_W, GuideMetrics.SHEET_H, measure);
            SHEETS.put(id, s);
        }
        return s;
    }

    /**
     * Corpo pesquisável, montado uma vez.
     */
    static List<GuideSearch.Page> searchPages() {
        if (searchPages == null) {
            List<GuideSearch.Page> built = new ArrayList<>(loaded.order.size());
            for (String id : loaded.order) {
                built.add(GuideSearch.page(id, title(id), GuideSearch.textOf(loaded.docs.get(id))));
            }
            searchPages = List.copyOf(built);
        }
        return searchPages;
    }

    /**
     * A medida usada nas folhas. Só existe depois de {@link #ensure()}.
     */
    static TextMeasure measure() {
        // Null before ensure and after clear.
        return measure;
    }

    /**
     * Índice, montado na primeira consulta.
     */
    static GuideIndex index() {
        if (index == null) {
            // Built from the current order and docs. clear is the only place that rebuilds it.
            index = GuideIndex.build(loaded.order, loaded.docs, measure);
        }
        return index;
    }

    /**
     * Id da página a que o alvo do link leva, ou {@code null} se não existir.
     */
    static @Nullable String resolve(String target) {
        // Tira âncora, namespace e extensão.
        String t = target;
        // "wires/relay.md#setup" gives "wires/relay", and "wirelessautomate:relay" gives "relay".
        int hash = t.indexOf('#');
        if (hash >= 0) {
            t = t.substring(0, hash);
        }
        t = t.substring(t.lastIndexOf(':') + 1);
        if (t.endsWith(".md")) {
            t = t.substring(0, t.length() - ".md".length());
        }
        if (loaded.docs.containsKey(t)) {
            return t;
        }
        // "../router.md" or "./router.md" still reach a top-level page by its name.
        t = t.substring(t.lastIndexOf('/') + 1);
        return loaded.docs.containsKey(t) ? t : null;
    }
}
