package io.github.sylelor.wirelessautomate.preset;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Optional;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Compara o que uma configuração espera de um Roteador com o que ele tem e aponta a
 * primeira diferença.
 */
public final class ProfileDiff {

    private ProfileDiff() {}

    /** Em que a face difere. */
    public enum What {
        MODE,
        NETWORK,
        FILTER,
        PRIORITY,
        REDSTONE,
    }

    /** Resultado da comparação; {@code side} é o lado do roteador onde a diferença foi achada. */
    public record ProfileMatch(boolean equal, @Nullable ResourceType type, @Nullable RemoteSide side,
                               @Nullable What what) {

        /**
         * EQUAL leaves type, side and what null; read them only when equal is false.
         */
        public static final ProfileMatch EQUAL = new ProfileMatch(true, null, null, null);

        public static ProfileMatch differs(ResourceType type, RemoteSide side, What what) {
            return new ProfileMatch(false, type, side, what);
        }

        @Nullable
        public ResourceType type() {
            return type;
        }

        @Nullable
        public RemoteSide side() {
            return side;
        }

        @Nullable
        public What what() {
            return what;
        }
    }

    /**
     * Percorre os tipos e, dentro de cada tipo, os lados em ordem fixa, e devolve a primeira
     * face que difere.
     */
    public static Optional<ProfileMatch> firstDifference(RouterPreset profile, RouterPreset node,
                                                         Direction facing, int spin, int machineFront) {
        // Types form the outer loop and sides the inner one, both in fixed order. The first
        // mismatch wins, so changing either order changes which difference is reported.
        for (ResourceType type : LoadedTypes.LIST) {
            for (RemoteSide side : SIDES) {
                // The remote side becomes an absolute direction through machineFront, then a
                // router-relative side through facing and spin. Both presets are read at that same
                // relative side.
                RelativeSide dir = RelativeSide.fromAbsolute(facing, spin, DIRECTIONS[side.toAbsolute(machineFront)]);
                What what = difference(profile.face(type, dir), node.face(type, dir));
                if (what != null) {
                    return Optional.of(ProfileMatch.differs(type, side, what));
                }
            }
        }
        return Optional.empty();
    }

    /** Atalho que lê o estado e a orientação direto da entidade. */
    public static Optional<ProfileMatch> firstDifference(RouterPreset profile, RouterBlockEntity router) {
        // copyOf snapshots the router's current state, so both sides are compared as presets.
        return firstDifference(profile, RouterPreset.copyOf(router),
                router.facing(), router.spin(), router.attachedFront());
    }

    /** A primeira diferença, ou {@link ProfileMatch#EQUAL} se não houver. */
    public static ProfileMatch match(RouterPreset profile, RouterBlockEntity router) {
        return firstDifference(profile, router).orElse(ProfileMatch.EQUAL);
    }

    /**
     * Ordem fixa: modo, rede, filtro, prioridade, redstone. {@code null} = iguais; rede
     * ausente no esperado casa com qualquer uma.
     */
    private static @Nullable What difference(FaceConfig expected, FaceConfig actual) {
        // Checks run in What order, and each face reports only its first mismatch.
        if (expected.mode() != actual.mode()) {
            return What.MODE;
        }
        // A null expected network matches any actual network, null included.
        if (expected.network() != null && !expected.network().equals(actual.network())) {
            return What.NETWORK;
        }
        // expected.filter() must not be null, since equals is called on it.
        if (!expected.filter().equals(actual.filter())) {
            return What.FILTER;
        }
        if (expected.priority() != actual.priority()) {
            return What.PRIORITY;
        }
        if (expected.redstone() != actual.redstone()) {
            return What.REDSTONE;
        }
        return null;
    }

    /** Cacheado: {@code values()} copia o array a cada chamada. */
    private static final RemoteSide[] SIDES = RemoteSide.values();

    /** Cache de {@link Direction#values()}, indexado pelo ordinal da direção absoluta. */
    private static final Direction[] DIRECTIONS = Direction.values();
}
