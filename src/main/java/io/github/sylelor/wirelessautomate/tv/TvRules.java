package io.github.sylelor.wirelessautomate.tv;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Function;

/**
 * Avaliação das regras de uma peça.
 */
public final class TvRules {

	private TvRules() {
	}

	/**
	 * A primeira regra que casa. {@code own} é o valor da própria peça;
	 * {@code byBinding} lê o valor das regras que têm ligação própria.
	 */
	public static Optional<TvRule> first(List<TvRule> rules, OptionalDouble own, Function<TvBinding, OptionalDouble> byBinding) {
		for (TvRule rule : rules) {
			// A rule with its own binding ignores the piece's value. An empty value skips only
			// that rule, and the first match wins, so order matters.
			OptionalDouble value = rule.bind().isPresent()? byBinding.apply(rule.bind().get()) : own;
			if (value.isPresent() && rule.matches(value.getAsDouble()))return Optional.of(rule);
		}
		return Optional.empty();
	}
}
