package io.github.sylelor.wirelessautomate.tv;

/**
 * Relações possíveis entre o valor lido e o limite da regra.
 */
public enum TvRuleOp {

	LT("lt"),
	GT("gt"),
	EQ("eq"),
	;

	/// A tolerância relativa da igualdade.
	private static final double EPSILON = 1e-9;

	private final String id;

	TvRuleOp(String id) {
		this.id = id;
	}

	/**
	 * Compara {@code actual} com {@code reference}, nessa ordem.
	 */
	public boolean test(double actual, double reference) {
		return switch (this) {
			case LT -> actual < reference;
			case GT -> actual > reference;
			// The tolerance is absolute, 1e-9, for magnitudes up to 1 and relative above that. 1e6
			// and 1e6 + 0.0005 are equal, since the tolerance there is 0.001.
			case EQ ->
				Math.abs(actual - reference) <= EPSILON * Math.max(1.0, Math.max(Math.abs(actual), Math.abs(reference)));
		};
	}

	public String id() {
		return id;
	}
}
