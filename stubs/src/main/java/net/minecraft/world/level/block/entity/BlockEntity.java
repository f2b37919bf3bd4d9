// Stand-in for Minecraft's BlockEntity: per-position data of a block, saved to NBT, with data components.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type; this.worldPosition = pos.immutable(); this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    @Nullable public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    @Deprecated public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; invalidateCapabilities(); }
    public void clearRemoved() { remove = false; }
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public void invalidateCapabilities() { if (level instanceof net.minecraft.server.level.ServerLevel sl) sl.invalidateCapabilities(worldPosition); }
    public boolean triggerEvent(int id, int param) { return false; }
    public boolean onlyOpCanSetNbt() { return false; }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    public void setChanged() { if (level != null) setChanged(level, worldPosition, blockState); }
    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        level.blockEntityChanged(pos);
        if (!state.isAir()) level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }

    // --- NBT
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        if (tag.contains("components")) {
            DataComponentMap.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("components")).result().ifPresent(m -> this.components = m);
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
    }
    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (!components.isEmpty()) {
            DataComponentMap.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), components).result().ifPresent(t -> tag.put("components", t));
        }
        if (persistentData != null && !persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }
    public final CompoundTag saveWithId(HolderLookup.Provider registries) { CompoundTag t = saveWithoutMetadata(registries); saveId(t); return t; }
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag t = saveWithoutMetadata(registries);
        saveMetadata(t);
        return t;
    }
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) { CompoundTag t = new CompoundTag(); saveAdditional(t, registries); return t; }
    public final CompoundTag saveCustomAndMetadata(HolderLookup.Provider registries) { CompoundTag t = saveCustomOnly(registries); saveMetadata(t); return t; }
    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) throw new RuntimeException(getClass() + " is missing a mapping!");
        tag.putString("id", id.toString());
    }
    private void saveMetadata(CompoundTag tag) {
        saveId(tag);
        tag.putInt("x", worldPosition.getX()); tag.putInt("y", worldPosition.getY()); tag.putInt("z", worldPosition.getZ());
    }
    public static BlockPos getPosFromTag(CompoundTag tag) { return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")); }
    @Nullable public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> t = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        // An unknown id gives null silently here; Minecraft also logs it.
        if (t == null) return null;
        BlockEntity be = t.create(pos, state);
        // Minecraft catches and logs a failure while loading and then returns null; here an
        // exception from loadWithComponents propagates to the caller.
        if (be != null) be.loadWithComponents(tag, registries);
        return be;
    }
    public void removeComponentsFromTag(CompoundTag tag) {}

    // --- client sync (the host's client side reads these)
    @Nullable public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        if (!tag.isEmpty()) loadWithComponents(tag, registries);
    }
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }

    // --- data components
    protected void applyImplicitComponents(DataComponentInput input) {}
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {}
    public final void applyComponentsFromItemStack(ItemStack stack) { applyComponents(stack.getPrototype(), stack.getComponentsPatch()); }
    public final void applyComponents(DataComponentMap prototype, DataComponentPatch patch) {
        Set<DataComponentType<?>> used = new HashSet<>();
        used.add(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        DataComponentMap all = merged(prototype, patch);
        applyImplicitComponents(new DataComponentInput() {
            @Override public <T> T get(DataComponentType<T> t) { used.add(t); return all.get(t); }
            @Override public <T> T getOrDefault(DataComponentType<? extends T> t, T d) { used.add(t); return all.getOrDefault(t, d); }
        });
        DataComponentMap.Builder rest = DataComponentMap.builder();
        for (var e : patch.entrySet()) if (!used.contains(e.getKey()) && e.getValue().isPresent()) setRaw(rest, e.getKey(), e.getValue().get());
        this.components = rest.build();
    }
    private static DataComponentMap merged(DataComponentMap prototype, DataComponentPatch patch) {
        DataComponentMap.Builder b = DataComponentMap.builder();
        for (TypedDataComponent<?> t : prototype) setRaw(b, t.type(), t.value());
        for (var e : patch.entrySet()) if (e.getValue().isPresent()) setRaw(b, e.getKey(), e.getValue().get());
        DataComponentMap m = b.build();
        if (patch.entrySet().stream().noneMatch(e -> e.getValue().isEmpty())) return m;
        DataComponentMap.Builder b2 = DataComponentMap.builder();
        for (TypedDataComponent<?> t : m) {
            var p = patch.get(t.type());
            if (p == null || p.isPresent()) setRaw(b2, t.type(), t.value());
        }
        return b2.build();
    }
    @SuppressWarnings("unchecked") private static <T> void setRaw(DataComponentMap.Builder b, DataComponentType<T> t, Object v) { b.set(t, (T) v); }
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        for (TypedDataComponent<?> t : components) setRaw(b, t.type(), t.value());
        collectImplicitComponents(b);
        return b.build();
    }
    public DataComponentMap components() { return components; }
    public void setComponents(DataComponentMap components) { this.components = components; }

    public interface DataComponentInput {
        @Nullable <T> T get(DataComponentType<T> type);
        <T> T getOrDefault(DataComponentType<? extends T> type, T fallback);
    }
}
