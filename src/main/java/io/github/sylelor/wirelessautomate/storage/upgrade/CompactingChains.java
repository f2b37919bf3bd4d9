package io.github.sylelor.wirelessautomate.storage.upgrade;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * As cadeias de compactação do servidor, achadas nas receitas de crafting carregadas
 * e expostas aqui como um índice imutável.
 */
public final class CompactingChains {

    /** Ordena as cadeias pelo id do item base. */
    private static final Comparator<CompactingChain> BY_BASE =
            Comparator.comparing(chain -> BuiltInRegistries.ITEM.getKey(chain.base()).toString());

    /** Contador das gerações; cresce a cada índice criado. */
    private static int generationCounter;

    /**
     * Starts as an empty index, so get() never returns null before the first rebuild.
     */
    private static CompactingChains instance = empty();

    /** Forma → cadeia. */
    private final Reference2ObjectOpenHashMap<Item, CompactingChain> index;
    /** ID da cadeia → cadeia. */
    private final CompactingChain[] byId;
    /** ID da cadeia → grupo de variantes. */
    private final VariantGroup[] groups;
    /** Quantos grupos há. */
    private int groupCount;
    /** A identidade deste índice. */
    private final int generation;

    /**
     * groupCount is not final because linkVariantsForTest adds groups to a live index.
     */
    private CompactingChains(Reference2ObjectOpenHashMap<Item, CompactingChain> index,
                             CompactingChain[] byId, VariantGroup[] groups, int groupCount, int generation) {
        this.index = index;
        this.byId = byId;
        this.groups = groups;
        this.groupCount = groupCount;
        this.generation = generation;
    }

    private static CompactingChains empty() {
        // Every empty index also takes a fresh generation, so reset() is told apart from any
        // earlier index.
        return new CompactingChains(new Reference2ObjectOpenHashMap<>(), new CompactingChain[0], new VariantGroup[0], 0, ++generationCounter);
    }

    /** A instância corrente. */
    public static CompactingChains get() {
        return instance;
    }

    /** A cadeia de uma forma, ou {@code null} — o item não participa de nenhuma. */
    public @Nullable CompactingChain chainOf(Item item) {
        return index.get(item);
    }

    /** A cadeia de um ID, ou {@code null} para ID fora do índice. */
    public @Nullable CompactingChain byId(int id) {
        // Ids are positions in byId, so a negative id or one past the end gives null.
        return id >= 0 && id < byId.length ? byId[id] : null;
    }

    /** O grupo de variantes da cadeia, ou {@code null} se a cadeia não é deste índice. */
    public @Nullable VariantGroup groupOf(CompactingChain chain) {
        int id = chain.id();
        // The identity check rejects a chain from an older index that happens to share this id.
        return id >= 0 && id < byId.length && byId[id] == chain ? groups[id] : null;
    }

    public int size() {
        return byId.length;
    }

    /** Quantos grupos de variantes há. */
    public int groupCount() {
        return groupCount;
    }

    /** A identidade deste índice: troca sempre que um índice novo é criado. */
    public int generation() {
        return generation;
    }

    /** Esvazia o índice. */
    public static void reset() {
        instance = empty();
    }

    /**
     * Junta duas cadeias do índice atual, e os grupos a que já pertencem, num só
     * grupo de variantes. Os grupos são remendados in-place.
     */
    public static void linkVariantsForTest(CompactingChain first, CompactingChain second) {
        CompactingChains chains = instance;
        // Both chains must be the current index's own objects, compared by identity, not just by
        // id.
        if (first == second || chains.byId(first.id()) != first || chains.byId(second.id()) != second) {
            throw new IllegalArgumentException("as duas cadeias precisam ser do índice atual e diferentes");
        }
        // Compares the factor arrays by content, element by element.
        if (!Arrays.equals(first.factors(), second.factors())) {
            throw new IllegalArgumentException("variantes precisam ter as mesmas formas e fatores");
        }

        // The set merges both existing groups; when they are already the same group, its members
        // appear once.
        Set<CompactingChain> members = new HashSet<>();
        Set<VariantGroup> replaced = new HashSet<>();
        for (CompactingChain chain : List.of(first, second)) {
            VariantGroup group = chains.groups[chain.id()];
            if (group == null) {
                members.add(chain);
            } else {
                members.addAll(group.chains());
                replaced.add(group);
            }
        }

        List<CompactingChain> sorted = new ArrayList<>(members);
        sorted.sort(BY_BASE);
        // Takes an id no group uses, counts the replaced groups out, and points every member at
        // the new group, in place, without changing the generation.
        int id = chains.groupCount;
        for (VariantGroup group : chains.groups) if (group != null && group.id() >= id) id = group.id() + 1;
        VariantGroup joined = new VariantGroup(id, List.copyOf(sorted));
        chains.groupCount += 1 - replaced.size();
        for (CompactingChain chain : sorted) {
            chains.groups[chain.id()] = joined;
        }
    }

    /**
     * Um par candidato: um {@code big} se desfaz em {@code n} de {@code small}, e
     * {@code n} de {@code small} voltam a um {@code big}.
     */
    public record Pair(Item small, Item big, int n) {}

    /** Uma receita de compactar com os ingredientes não vazios já separados. */
    public record Forward(CraftingRecipe recipe, List<Ingredient> filled) {
        public static Forward of(CraftingRecipe recipe) {
            // Nine is the most non-empty slots a crafting grid holds.
            List<Ingredient> filled = new ArrayList<>(9);
            for (Ingredient ingredient : recipe.getIngredients()) {
                if (!ingredient.isEmpty()) {
                    filled.add(ingredient);
                }
            }
            return new Forward(recipe, filled);
        }
    }

    /** A conferência de um par candidato. */
    @FunctionalInterface
    public interface PairCheck {
        boolean confirms(Pair pair);
    }

    /** Reconstrói o índice a partir das receitas de crafting carregadas e o publica. */
    public static void rebuild(MinecraftServer server) {
        long start = System.nanoTime();
        RecipeManager manager = server.getRecipeManager();
        ServerLevel level = server.overworld();

        Map<Pair, List<CraftingRecipe>> backs = new HashMap<>();
        List<Pair> candidates = new ArrayList<>();
        Map<Item, List<Forward>> forwards = new HashMap<>();
        List<RecipeHolder<CraftingRecipe>> all = manager.getAllRecipesFor(RecipeType.CRAFTING);
        int skipped = 0;
        // uma receita que lança ao ser lida fica de fora sem derrubar as outras
        for (RecipeHolder<CraftingRecipe> holder : all) {
            try {
                collect(holder.value(), server, backs, candidates, forwards);
            } catch (RuntimeException | LinkageError e) {
                skipped++;
                WirelessAutomate.LOGGER.warn("Compactação: a receita {} lançou ao ser lida e ficou de fora", holder.id(), e);
            }
        }
        ChainGraph<Item> graph = newGraph();
        // Every candidate has a backs entry from collect(); a missing forwards entry makes
        // confirms() return false.
        skipped += linkPairs(candidates, pair -> confirms(pair, backs.get(pair), forwards.get(pair.big()), level), graph);
        CompactingChains built = assemble(graph);

        // Published in one assignment at the end, so a throw during the build leaves the old index
        // in place.
        instance = built;
        WirelessAutomate.LOGGER.info("Compactação: {} cadeias e {} grupos de variantes de {} receitas em {} ms ({} receitas ou pares pulados)",
                built.size(), built.groupCount(), all.size(),
                (System.nanoTime() - start) / 1_000_000L, skipped);
    }

    /** Um grafo vazio, com itens ordenados pelo id e pares comparados pelo namespace. */
    public static ChainGraph<Item> newGraph() {
        // The second function is true only when both items share a registry namespace.
        return new ChainGraph<>(
                Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item)),
                (small, big) -> BuiltInRegistries.ITEM.getKey(small).getNamespace()
                        .equals(BuiltInRegistries.ITEM.getKey(big).getNamespace()));
    }

    /**
     * Encaixa uma receita na coleta: as de 4 ou 9 ingredientes que dão 1 peça viram
     * receitas de compactar, e as de um ingrediente que dão 4 ou 9 viram pares
     * candidatos. Receitas especiais e resultados com componentes ficam de fora.
     */
    private static void collect(CraftingRecipe recipe, MinecraftServer server,
            Map<Pair, List<CraftingRecipe>> backs, List<Pair> candidates,
            Map<Item, List<Forward>> forwards) {
        if (recipe.isSpecial()) return;
        Forward forward = Forward.of(recipe);
        List<Ingredient> filled = forward.filled();
        ItemStack result = recipe.getResultItem(server.registryAccess());
        int n = result.getCount();
        // Only plain results count; a result carrying components cannot be compared item for item.
        if (!result.isComponentsPatchEmpty()) return;

        // Packing: 4 or 9 inputs into one piece, filed under the result, which is the big form.
        if (n == 1 && (filled.size() == 4 || filled.size() == 9)) {
            forwards.computeIfAbsent(result.getItem(), k -> new ArrayList<>(2)).add(forward);
        } else if ((n == 4 || n == 9) && filled.size() == 1) {
            // cada item aceito pelo ingrediente é um candidato próprio
            for (ItemStack big : filled.get(0).getItems()) {
                if (big.isComponentsPatchEmpty()) {
                    // Unpacking yields the small form; the ingredient's item is the big form.
                    Pair pair = new Pair(result.getItem(), big.getItem(), n);
                    List<CraftingRecipe> found = backs.get(pair);
                    // A pair enters candidates only on first sight, so candidates keeps first-seen
                    // order with no repeats; later recipes for the same pair join its list.
                    if (found == null) {
                        found = new ArrayList<>(1);
                        backs.put(pair, found);
                        candidates.add(pair);
                    }
                    found.add(recipe);
                }
            }
        }
    }

    /**
     * Liga no grafo os candidatos que a conferência aprova. Um par cuja conferência
     * lança fica de fora e é contado no retorno.
     */
    public static int linkPairs(List<Pair> candidates, PairCheck check, ChainGraph<Item> graph) {
        int skipped = 0;
        for (Pair pair : candidates) {
            boolean confirmed;
            try {
                confirmed = check.confirms(pair);
            } catch (RuntimeException | LinkageError e) {
                skipped++;
                WirelessAutomate.LOGGER.warn("Compactação: conferir {} × {} → {} lançou e o par ficou de fora", pair.n(),
                        BuiltInRegistries.ITEM.getKey(pair.small()), BuiltInRegistries.ITEM.getKey(pair.big()), e);
                continue;
            }
            // A check that returns false is dropped without being counted as skipped.
            if (confirmed) {
                graph.link(pair.small(), pair.big(), pair.n());
            }
        }
        return skipped;
    }

    /**
     * Confere no motor que o par desce (1 {@code big} numa grade 1×1 dá {@code n} de
     * {@code small}) e sobe ({@code n} de {@code small} na grade 2×2 ou 3×3 dão 1
     * {@code big}).
     */
    public static boolean confirms(Pair pair, @Nullable List<CraftingRecipe> backs,
            @Nullable List<Forward> forwards, Level level) {
        // With no recipe in either direction the pair cannot be confirmed.
        if (backs == null || forwards == null) return false;
        // Runs the actual recipe, matches and assemble, rather than trusting the ingredient lists
        // alone.
        CraftingInput down = CraftingInput.of(1, 1, List.of(new ItemStack(pair.big())));
        boolean back = false;
        for (CraftingRecipe recipe : backs) {
            if (recipe.matches(down, level) && gives(recipe, down, level, pair.small(), pair.n())) {
                back = true;
                break;
            }
        }
        if (!back) return false;
        ItemStack smallStack = new ItemStack(pair.small());
        // collect() only admits n of 4 or 9, so this is a 2×2 or 3×3 grid completely filled with
        // small.
        int side = pair.n() == 9 ? 3 : 2;
        CraftingInput up = CraftingInput.of(side, side, Collections.nCopies(pair.n(), smallStack));
        for (Forward forward : forwards) {
            // acceptsAll is the cheap filter: exactly n non-empty ingredients, each taking the
            // small item.
            if (acceptsAll(forward.filled(), smallStack, pair.n())
                    && forward.recipe().matches(up, level)
                    && gives(forward.recipe(), up, level, pair.big(), 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Monta o índice a partir do grafo: uma cadeia por cadeia do grafo (as de mais de
     * 16 formas ficam de fora) e os grupos de variantes entre elas.
     */
    public static CompactingChains assemble(ChainGraph<Item> graph) {
        Reference2ObjectOpenHashMap<Item, CompactingChain> index = new Reference2ObjectOpenHashMap<>();
        List<CompactingChain> chains = new ArrayList<>();
        // em paralelo às cadeias: fatores e tags específicas de cada forma
        List<VariantGroups.Shape> shapes = new ArrayList<>();
        for (ChainGraph.Chain<Item> chain : graph.chains()) {
            Item[] forms = chain.forms().toArray(Item[]::new);
            // At most 16 forms per chain.
            if (forms.length > CompactingChain.MAX_FORMS) {
                WirelessAutomate.LOGGER.warn("Compactação: a cadeia de {} tem {} formas (o teto é {}) e ficou de fora",
                        BuiltInRegistries.ITEM.getKey(forms[0]), forms.length, CompactingChain.MAX_FORMS);
                continue;
            }
            ItemStack[] keys = new ItemStack[forms.length];
            List<Set<String>> tags = new ArrayList<>(forms.length);
            for (int i = 0; i < forms.length; i++) {
                keys[i] = new ItemStack(forms[i]);
                tags.add(specificTags(forms[i]));
            }

            // The id is the position in chains, which byId() and groupOf() rely on; skipped chains
            // leave no gap.
            CompactingChain built = new CompactingChain(chains.size(), forms, chain.factors(), keys);
            chains.add(built);
            shapes.add(new VariantGroups.Shape(chain.factors(), tags));
            for (Item form : forms) {
                index.put(form, built);
            }
        }

        // Indexed by chain id; a chain that VariantGroups.of puts in no group keeps null here.
        VariantGroup[] groups = new VariantGroup[chains.size()];
        // shapes runs parallel to chains, so the indices returned are chain ids.
        List<int[]> grouped = VariantGroups.of(shapes);
        for (int g = 0; g < grouped.size(); g++) {
            List<CompactingChain> members = new ArrayList<>(grouped.get(g).length);
            for (int id : grouped.get(g)) {
                members.add(chains.get(id));
            }
            // Sorting by base id keeps member order stable, and preferredOf falls back to the
            // first member.
            members.sort(BY_BASE);
            VariantGroup group = new VariantGroup(g, List.copyOf(members));
            for (CompactingChain member : members) {
                groups[member.id()] = group;
            }
        }
        return new CompactingChains(index, chains.toArray(CompactingChain[]::new), groups, grouped.size(), ++generationCounter);
    }

    /** As tags do item que {@link VariantGroups#specific} aceita. */
    private static Set<String> specificTags(Item item) {
        Set<String> out = new HashSet<>();
        item.builtInRegistryHolder().tags().forEach(tag -> {
            String name = tag.location().toString();
            if (VariantGroups.specific(name)) out.add(name);
        });
        return out;
    }

    /** São exatamente {@code n} ingredientes, e todos aceitam a pilha dada. */
    private static boolean acceptsAll(List<Ingredient> filled, ItemStack probe, int n) {
        // A 9-slot recipe cannot take the 4 copies of a 2×2 grid, and the reverse.
        if (filled.size() != n) return false;
        for (Ingredient ingredient : filled) {
            if (!ingredient.test(probe)) return false;
        }
        return true;
    }

    /** Resultado de item puro e contagem exata: a receita realmente entrega esta troca. */
    private static boolean gives(CraftingRecipe recipe, CraftingInput input, Level level,
                                 Item item, int count) {
        ItemStack out = recipe.assemble(input, level.registryAccess());
        // The count must be exact: a recipe giving 8 instead of 9 does not confirm the pair.
        return out.is(item) && out.getCount() == count && out.isComponentsPatchEmpty();
    }
}
