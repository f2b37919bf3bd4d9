package io.github.sylelor.wirelessautomate.dock;

/**
 * O estado mostrado pelo ponto do Dock. A ordem dos testes em {@link #of} é a prioridade: o que
 * impede o trabalho ganha do motivo de ter parado.
 */
public final class DockStatus {
    /** Nenhuma recusa. */
    public static final int NO_REFUSAL = 0;
    /** A receita pedia um Crafting Pattern. */
    public static final int CRAFTING_PATTERN = 1;
    /** O padrão misturava tipos de recurso. */
    public static final int MIXED = 2;
    /** Nenhuma máquina roda esse padrão. */
    public static final int NO_MACHINES = 3;
    /** O padrão está pendente. */
    public static final int PENDING = 4;
    /** Todas as máquinas estão lotadas. */
    public static final int ALL_FULL = 5;
    /** Orçamento esgotado. */
    public static final int BUDGET = 6;

    /** Ticks em que o Dock conta como trabalhando depois de um evento. */
    public static final long WORKING_TICKS = 300L;

    public enum State {
        NO_PROVIDER,
        NO_MACHINES,
        PROVIDER_LOCK,
        CRAFTING_PATTERN,
        MIXED,
        PROVIDER_FULL,
        ALL_FULL,
        PENDING,
        WORKING,
        READY,
        FREE
    }

    private DockStatus() {}

    /**
     * NO_REFUSAL, NO_MACHINES, PENDING, ALL_FULL and BUDGET as lastRefusal match no test and fall
     * through. Only the allFull and pending flags give those states.
     */
    public static State of(boolean provider, int machines, boolean lock, int lastRefusal,
                           boolean returnBlocked, boolean allFull, boolean pending, int working) {
        // Neither a provider nor machines means an unused Dock, which takes priority over
        // NO_PROVIDER.
        if (!provider && machines == 0) return State.FREE;
        if (!provider) return State.NO_PROVIDER;
        if (machines == 0) return State.NO_MACHINES;
        if (lock) return State.PROVIDER_LOCK;
        if (lastRefusal == CRAFTING_PATTERN) return State.CRAFTING_PATTERN;
        if (lastRefusal == MIXED) return State.MIXED;
        if (returnBlocked) return State.PROVIDER_FULL;
        if (allFull) return State.ALL_FULL;
        if (pending) return State.PENDING;
        // Any positive working count means WORKING, otherwise READY.
        return working > 0 ? State.WORKING : State.READY;
    }
}
