// Stand-in for JEI's RecipeType: a recipe category's id and recipe class (value type).
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String nameSpace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(nameSpace, path), recipeClass);
    }

    /** A type whose recipes are generic holders (the class is erased). */
    @SuppressWarnings("unchecked")
    public static <T> RecipeType<T> createFromVanilla(String nameSpace, String path) {
        // JEI's createFromVanilla takes a vanilla recipe type and records RecipeHolder's class;
        // this stub takes a namespace and path and records Object.
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(nameSpace, path), (Class<T>) (Class<?>) Object.class);
    }

    public ResourceLocation getUid() {
        return uid;
    }

    public Class<? extends T> getRecipeClass() {
        return recipeClass;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecipeType<?> other && uid.equals(other.uid) && recipeClass == other.recipeClass;
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "RecipeType[" + uid + "]";
    }
}
