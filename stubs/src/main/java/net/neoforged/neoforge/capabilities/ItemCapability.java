// Stand-in for NeoForge's ItemCapability: an item-stack capability key with its providers by item.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Keys are shared by name, so create with a name already taken returns the first instance whatever
 * classes are passed; getCapability asks the item's providers in registration order and returns
 * the first non-null handler, or null for an empty stack.
 */
public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> byItem = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (ItemCapability<T, C>) ALL.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public static List<ItemCapability<?, ?>> getAll() {
        return List.copyOf(ALL.values());
    }

    /** The handler the stack's item providers give, or null. */
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        List<ICapabilityProvider<ItemStack, C, T>> providers;
        synchronized (this) {
            providers = byItem.get(stack.getItem());
        }
        if (providers != null) {
            for (ICapabilityProvider<ItemStack, C, T> p : providers) {
                T found = p.getCapability(stack, context);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    synchronized void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        byItem.computeIfAbsent(item, b -> new ArrayList<>()).add(provider);
    }

    synchronized boolean isRegistered(Item item) {
        return byItem.containsKey(item);
    }

    public synchronized void clearProviders() {
        byItem.clear();
    }
}
