package io.github.sylelor.wirelessautomate.storage.upgrade;

import java.util.List;

/** Um grupo de variantes: cadeias que compactam juntas, ordenadas pelo id da base. */
public record VariantGroup(int id, List<CompactingChain> chains) {}
