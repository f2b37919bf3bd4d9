// Stand-in for Minecraft's ResourceManager: resources of one pack type (assets or data) by id.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();
    List<Resource> getResourceStack(ResourceLocation id);
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);

    enum Empty implements ResourceManager {
        INSTANCE;
        @Override public Set<String> getNamespaces() { return Set.of(); }
        @Override public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }
        @Override public List<Resource> getResourceStack(ResourceLocation id) { return List.of(); }
        @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return Map.of(); }
        @Override public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) { return Map.of(); }
    }
}
