// Stand-in for JEI's ITypedIngredient: one ingredient value with its type.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    /** A typed ingredient holding {@code value}. */
    static <T> ITypedIngredient<T> of(IIngredientType<T> type, T value) {
        return new ITypedIngredient<>() {
            @Override
            public IIngredientType<T> getType() {
                return type;
            }

            @Override
            public T getIngredient() {
                return value;
            }
        };
    }
}
