// Stand-in for Ars Nouveau's ISourceCap: a block's Source store as the Source capability exposes it.
package com.hollingsworth.arsnouveau.api.source;

public interface ISourceCap {
    int getSource();

    int getSourceCapacity();

    /** Adds up to {@code source}; returns what was (or would be) accepted. */
    int receiveSource(int source, boolean simulate);

    /** Removes up to {@code source}; returns what was (or would be) removed. */
    int extractSource(int source, boolean simulate);

    boolean canAcceptSource();

    boolean canProvideSource();
}
