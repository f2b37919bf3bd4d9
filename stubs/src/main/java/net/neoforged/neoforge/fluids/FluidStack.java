// Stand-in for NeoForge's FluidStack: a fluid, an amount in mB and data components; a real value type.
package net.neoforged.neoforge.fluids;

import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, new PatchedDataComponentMap(DataComponentMap.EMPTY));

    private static final Codec<Holder<Fluid>> FLUID_NON_EMPTY = BuiltInRegistries.FLUID.holderByNameCodec()
            .validate(h -> h.value() == Fluids.EMPTY ? DataResult.error(() -> "Fluid must not be minecraft:empty")
                    : DataResult.success(h));

    /** Non-empty stacks: {id, amount, components}. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            FLUID_NON_EMPTY.fieldOf("id").forGetter(FluidStack::getFluidHolder),
            Codec.INT.validate(n -> n > 0 ? DataResult.success(n) : DataResult.error(() -> "amount must be positive: " + n))
                    .fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(FluidStack::getComponentsPatch))
            .apply(i, FluidStack::new));

    /** Like {@link #CODEC} but an empty stack is written as an empty value. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = Codec.either(Codec.unit(EMPTY), CODEC).xmap(
            e -> e.map(l -> EMPTY, r -> r), s -> s.isEmpty() ? com.mojang.datafixers.util.Either.left(EMPTY)
                    : com.mojang.datafixers.util.Either.right(s));

    /**
     * Writes the fluid as its resource location, whereas NeoForge's codec writes the fluid's
     * registry holder, so bytes written by one are not read by the other; the leading amount and
     * the trailing component patch keep the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buf) {
            int amount = buf.readVarInt();
            if (amount <= 0) {
                return EMPTY;
            }
            Fluid fluid = BuiltInRegistries.FLUID.get(buf.readResourceLocation());
            DataComponentPatch patch = DataComponentPatch.STREAM_CODEC.decode(buf);
            return new FluidStack(BuiltInRegistries.FLUID.wrapAsHolder(fluid), amount, patch);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getAmount());
            buf.writeResourceLocation(BuiltInRegistries.FLUID.getKey(stack.getFluid()));
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buf) {
            FluidStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) {
                throw new io.netty.handler.codec.DecoderException("Empty FluidStack not allowed");
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
            if (stack.isEmpty()) {
                throw new io.netty.handler.codec.EncoderException("Empty FluidStack not allowed");
            }
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    private final Fluid fluid;
    private int amount;
    private final PatchedDataComponentMap components;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, new PatchedDataComponentMap(DataComponentMap.EMPTY));
    }

    public FluidStack(Holder<Fluid> fluid, int amount) {
        this(fluid.value(), amount);
    }

    public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch patch) {
        this(fluid.value(), amount, PatchedDataComponentMap.fromPatch(DataComponentMap.EMPTY, patch));
    }

    private FluidStack(Fluid fluid, int amount, PatchedDataComponentMap components) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components;
    }

    public static FluidStack parseOptional(HolderLookup.Provider lookup, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(lookup, tag).orElse(EMPTY);
    }

    /**
     * The lookup is ignored and plain NBT ops are used, unlike NeoForge, which parses with
     * registry-aware ops built from the lookup.
     */
    public static Optional<FluidStack> parse(HolderLookup.Provider lookup, Tag tag) {
        return CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    /**
     * The lookup is unused here; NeoForge encodes with registry-aware ops built from it.
     */
    public Tag save(HolderLookup.Provider lookup) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty FluidStack");
        }
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    /**
     * The prefix is ignored and a fresh tag is returned, unlike NeoForge, which encodes into the
     * given prefix.
     */
    public Tag save(HolderLookup.Provider lookup, Tag prefix) {
        return save(lookup);
    }

    public Tag saveOptional(HolderLookup.Provider lookup) {
        return isEmpty() ? new CompoundTag() : save(lookup);
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public Holder<Fluid> getFluidHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(getFluid());
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public boolean is(Holder<Fluid> holder) {
        return getFluid() == holder.value();
    }

    public boolean is(TagKey<Fluid> tag) {
        return getFluidHolder().is(tag);
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) {
            throw new UnsupportedOperationException("Cannot modify the empty stack");
        }
        this.amount = amount;
    }

    public void grow(int by) {
        setAmount(amount + by);
    }

    public void shrink(int by) {
        grow(-by);
    }

    public void limitSize(int max) {
        if (!isEmpty() && amount > max) {
            setAmount(max);
        }
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components.copy());
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) {
            return EMPTY;
        }
        FluidStack c = copy();
        c.setAmount(amount);
        return c;
    }

    public FluidStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        FluidStack c = copy();
        setAmount(0);
        return c;
    }

    public DataComponentMap getComponents() {
        return components;
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch();
    }

    public boolean isComponentsPatchEmpty() {
        return getComponentsPatch().isEmpty();
    }

    public void applyComponents(DataComponentPatch patch) {
        components.applyPatch(patch);
    }

    public <T> T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return components.getOrDefault(type, fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        return components.set(type, value);
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    /**
     * A custom name component wins here, and otherwise the key comes from the fluid's own registry
     * id; NeoForge takes the name from the fluid's FluidType, so still and flowing variants of one
     * fluid share a name there but not here.
     */
    public Component getHoverName() {
        Component custom = components.get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("fluid_type." + id.getNamespace() + "." + id.getPath());
    }

    /**
     * Derived from the fluid's registry id, whereas NeoForge asks the fluid's FluidType for its
     * description id.
     */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return "fluid_type." + id.getNamespace() + "." + id.getPath();
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (!isSameFluid(a, b)) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return Objects.equals(a.getComponentsPatch(), b.getComponentsPatch());
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        return a == b || (a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b));
    }

    public static int hashFluidAndComponents(FluidStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        return 31 * stack.getFluid().hashCode() + stack.getComponentsPatch().hashCode();
    }

    @Override
    public String toString() {
        return getAmount() + " " + (isEmpty() ? "minecraft:empty" : BuiltInRegistries.FLUID.getKey(fluid));
    }
}
