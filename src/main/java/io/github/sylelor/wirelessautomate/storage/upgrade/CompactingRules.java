package io.github.sylelor.wirelessautomate.storage.upgrade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * As regras de compactação: o modo, as formas-alvo gravadas pelo item em que o
 * usuário clicou e a cadeia preferida de cada grupo de variantes.
 */
public record CompactingRules(CompactingMode mode, Set<ResourceLocation> targets, Set<ResourceLocation> preferred) {

    public static final int MAX_TARGETS = 256;

    public static final CompactingRules DEFAULT = new CompactingRules(CompactingMode.OFF, Set.of(), Set.of());

    /**
     * All fields are optional; a missing field reads as OFF or an empty set.
     */
    public static final Codec<CompactingRules> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CompactingMode.CODEC.optionalFieldOf("mode", CompactingMode.OFF).forGetter(CompactingRules::mode),
            Codec.STRING.listOf().optionalFieldOf("targets", List.of())
                    .forGetter(rules -> sorted(rules.targets)),
            Codec.STRING.listOf().optionalFieldOf("preferred", List.of())
                    .forGetter(rules -> sorted(rules.preferred))
    ).apply(instance, (mode, targets, preferred) -> {
        // alvos e preferidas dividem o mesmo teto de entradas
        Set<ResourceLocation> parsedTargets = parse(targets, MAX_TARGETS);
        // Preferred entries only get what the targets leave, so the total stays at most
        // MAX_TARGETS; the earliest names in each list win.
        return new CompactingRules(mode, parsedTargets, parse(preferred, MAX_TARGETS - parsedTargets.size()));
    }));

    public static final StreamCodec<ByteBuf, CompactingRules> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(i -> CompactingMode.ALL[i], CompactingMode::ordinal), CompactingRules::mode,
            idSet(), CompactingRules::targets,
            idSet(), CompactingRules::preferred,
            CompactingRules::new);

    public CompactingRules(CompactingMode mode, Set<ResourceLocation> targets) {
        this(mode, targets, Set.of());
    }

    // ordenada, para a serialização sair estável
    private static List<String> sorted(Set<ResourceLocation> ids) {
        return ids.stream().map(ResourceLocation::toString).sorted().toList();
    }

    /** Lê até {@code limit} ids válidos; os inválidos são ignorados. */
    private static Set<ResourceLocation> parse(List<String> names, int limit) {
        Set<ResourceLocation> parsed = new HashSet<>();
        for (String name : names) {
            // Invalid names are skipped and do not count toward the limit.
            if (parsed.size() >= limit) break;
            ResourceLocation id = ResourceLocation.tryParse(name);
            if (id != null) parsed.add(id);
        }
        return Set.copyOf(parsed);
    }

    private static StreamCodec<ByteBuf, Set<ResourceLocation>> idSet() {
        // Here each set is capped at MAX_TARGETS on its own.
        return ByteBufCodecs.collection(HashSet::new, ResourceLocation.STREAM_CODEC, MAX_TARGETS)
                .<Set<ResourceLocation>>map(Set::copyOf, HashSet::new);
    }

    /** Quantas entradas as regras guardam, somando alvos e preferidas. */
    public int entries() {
        return targets.size() + preferred.size();
    }

    public CompactingRules withMode(CompactingMode newMode) {
        return new CompactingRules(newMode, this.targets, this.preferred);
    }

    /**
     * Grava a alvo da cadeia, tirando antes as formas de todas as variantes do grupo;
     * {@code null} só tira.
     */
    public CompactingRules withTarget(CompactingChain chain, @Nullable Item target) {
        // Clearing every form of every variant leaves at most one target per group.
        Set<ResourceLocation> next = new HashSet<>(this.targets);
        // a variante inteira sai e entra junto
        VariantGroup group = CompactingChains.get().groupOf(chain);
        for (CompactingChain member : group == null ? List.of(chain) : group.chains()) {
            for (Item form : member.forms()) {
                next.remove(BuiltInRegistries.ITEM.getKey(form));
            }
        }
        if (target != null) {
            next.add(BuiltInRegistries.ITEM.getKey(target));
        }
        return new CompactingRules(this.mode, Set.copyOf(next), this.preferred);
    }

    /** Grava a cadeia preferida de um grupo de variantes, trocando a anterior. */
    public CompactingRules withPreferred(VariantGroup group, CompactingChain chain) {
        Set<ResourceLocation> next = new HashSet<>(this.preferred);
        // Removing every member's base keeps one preferred entry per group.
        for (CompactingChain member : group.chains()) {
            next.remove(BuiltInRegistries.ITEM.getKey(member.base()));
        }
        next.add(BuiltInRegistries.ITEM.getKey(chain.base()));
        return new CompactingRules(this.mode, this.targets, Set.copyOf(next));
    }

    /** A preferida do grupo; sem uma gravada, a primeira cadeia. */
    public CompactingChain preferredOf(VariantGroup group) {
        List<CompactingChain> chains = group.chains();
        if (!preferred.isEmpty()) {
            for (int i = 0; i < chains.size(); i++) {
                if (preferred.contains(BuiltInRegistries.ITEM.getKey(chains.get(i).base()))) {
                    return chains.get(i);
                }
            }
        }
        // Assumes the group has at least one chain, as groups built by assemble() always do.
        return chains.get(0);
    }

    /** Tem uma alvo gravada para esta cadeia ou uma variante dela. */
    public boolean hasOwn(CompactingChain chain) {
        return ownLevel(chain) >= 0;
    }

    /** A alvo desta cadeia — a gravada se houver, senão a do modo; -1 sem compactação. */
    public int targetLevel(CompactingChain chain) {
        int own = ownLevel(chain);
        if (own >= 0) {
            return own;
        }
        // COMPRESS aims at the top form, DECOMPRESS at the base.
        return switch (mode) {
            case OFF -> -1;
            case COMPRESS -> chain.forms().length - 1;
            case DECOMPRESS -> 0;
        };
    }

    /** A alvo gravada por qualquer variante do grupo vale para o grupo todo. */
    private int ownLevel(CompactingChain chain) {
        if (targets.isEmpty()) {
            return -1;
        }
        VariantGroup group = CompactingChains.get().groupOf(chain);
        if (group == null) {
            return ownLevelIn(chain);
        }
        List<CompactingChain> chains = group.chains();
        // The first member in base-id order that has a target decides for the whole group.
        for (int i = 0; i < chains.size(); i++) {
            int level = ownLevelIn(chains.get(i));
            if (level >= 0) {
                return level;
            }
        }
        return -1;
    }

    private int ownLevelIn(CompactingChain chain) {
        Item[] forms = chain.forms();
        // With several forms targeted, the lowest level wins.
        for (int level = 0; level < forms.length; level++) {
            if (targets.contains(BuiltInRegistries.ITEM.getKey(forms[level]))) {
                return level;
            }
        }
        return -1;
    }
}
