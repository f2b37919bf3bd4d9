package io.github.sylelor.wirelessautomate.tv;

import java.util.Optional;

/**
 * Comportamento condicional de uma peça: quando o valor casa com a condição,
 * muda a cor, o fundo, pisca ou esconde a peça.
 */
public record TvRule(
	TvRuleOp op,
	double value,

	/// A ligação lida pela regra; vazia usa o valor da própria peça.
	Optional<TvBinding> bind,

	Optional<Integer> color,

	Optional<Integer> background,

	boolean blink,

	boolean hide) {

	/** A condição casa quando o valor compara com o limite segundo {@code op}. */
	public boolean matches(double actual) {
		// A NaN value never matches, because every comparison with NaN is false, the EQ tolerance
		// included.
		return op.test(actual, value);
	}

	/// O máximo de regras por peça.
	public static final int MAX_PER_PIECE = 8;
}
