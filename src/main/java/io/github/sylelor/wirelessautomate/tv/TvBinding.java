/*
 * Describes where a screen value comes from: a network resource metric, a block position with a
 * storage metric, or a clock metric. Which of these applies is inferred from which nullable part
 * is set. Serialization goes through a flat Raw record that holds a source tag, a metric string
 * and optional ids, and the metric string is parsed by the codec that the tag selects. Encoding
 * always succeeds; decoding fails when the tag's required part is missing or the metric name is
 * unknown.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JavaOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

public record TvBinding(@Nullable UUID network, ResourceType type, TvMetric metric,
		@Nullable TvBinding.Storage storage, @Nullable TvClockMetric clock) {

	/**
	 * Maps ResourceType by its key; an unknown key yields a DataResult error naming the key
	 * instead of null.
	 */
	private static final Codec<ResourceType> TYPE_CODEC = Codec.STRING.comapFlatMap(
			key -> {
				final ResourceType type = ResourceType.byKey(key);
				return type == null ? DataResult.error(() -> "tipo desconhecido: " + key) : DataResult.success(type);
			},
			ResourceType::key);

	/**
	 * source defaults to NETWORK and type to ITEM when absent; metric is the only required field,
	 * so a missing metric fails decoding.
	 */
	private static final Codec<Raw> RAW = RecordCodecBuilder.create(in -> in.group(
			Source.CODEC.optionalFieldOf("source", Source.NETWORK).forGetter(Raw::source),
			UUIDUtil.CODEC.optionalFieldOf("network").forGetter(Raw::network),
			TYPE_CODEC.optionalFieldOf("type", ResourceType.ITEM).forGetter(Raw::type),
			Codec.STRING.fieldOf("metric").forGetter(Raw::metric),
			GlobalPos.CODEC.optionalFieldOf("pos").forGetter(Raw::pos),
			ResourceLocation.CODEC.optionalFieldOf("item").forGetter(Raw::item))
			.apply(in, Raw::new));

	public static final Codec<TvBinding> CODEC = RAW.flatXmap(TvBinding::fromRaw, binding -> DataResult.success(binding.raw()));

	/**
	 * Storage and clock are exclusive; with neither set, the binding counts as a network one.
	 */
	public TvBinding {
		if (storage != null && clock != null)
			throw new IllegalArgumentException("uma ligação tem uma fonte só");
	}

	public TvBinding(final UUID network, final ResourceType type, final TvMetric metric) {
		this(network, type, metric, null, null);
	}

	public static TvBinding storage(final ResourceType type, final GlobalPos pos, final TvStorageMetric metric, final Optional<ResourceLocation> item) {
		// Storage and clock bindings still carry TvMetric.IN in metric; rate(), fraction() and
		// raw() read their own metric instead.
		return new TvBinding(null, type, TvMetric.IN, new Storage(pos, metric, item), null);
	}

	public static TvBinding clock(final TvClockMetric metric) {
		return new TvBinding(null, ResourceType.ITEM, TvMetric.IN, null, metric);
	}

	public enum Source implements StringRepresentable {
		NETWORK("network"), STORAGE("storage"), CLOCK("clock");

		public static final Codec<Source> CODEC = StringRepresentable.fromEnum(Source::values);

		private final String id;

		Source(final String id) {
			this.id = id;
		}

		@Override
		public String getSerializedName() {
			return id;
		}
	}

	/**
	 * Storage takes precedence over clock, and clock over network, though the constructor already
	 * keeps the first two from both being set.
	 */
	public Source source() {
		return storage != null ? Source.STORAGE : clock != null ? Source.CLOCK : Source.NETWORK;
	}

	public boolean rate() {
		return switch (source()) {
			case NETWORK -> metric.rate();
			case STORAGE -> storage.metric().rate();
			case CLOCK -> false;
		};
	}

	public boolean fraction() {
		return switch (source()) {
			case NETWORK -> metric.fraction();
			case STORAGE -> storage.metric() == TvStorageMetric.FILL;
			case CLOCK -> false;
		};
	}

	private record Raw(Source source, Optional<UUID> network, ResourceType type, String metric,
			Optional<GlobalPos> pos, Optional<ResourceLocation> item) {
	}

	/**
	 * Writes only the parts that belong to the current source, so an encoded binding has pos and
	 * item only for storage, and network only for network.
	 */
	private Raw raw() {
		return switch (source()) {
			case NETWORK -> new Raw(Source.NETWORK, Optional.ofNullable(network), type, metric.getSerializedName(), Optional.empty(), Optional.empty());
			case STORAGE -> new Raw(Source.STORAGE, Optional.empty(), type, storage.metric().getSerializedName(),
					Optional.of(storage.pos()), storage.item());
			case CLOCK -> new Raw(Source.CLOCK, Optional.empty(), type, clock.getSerializedName(), Optional.empty(), Optional.empty());
		};
	}

	private static DataResult<TvBinding> fromRaw(final Raw raw) {
		return switch (raw.source()) {
			case NETWORK -> {
				// The network id is required only for this source; storage and clock entries
				// ignore it.
				if (raw.network().isEmpty())
					yield DataResult.error(() -> "ligação a rede sem rede");
				yield TvMetric.CODEC.parse(JavaOps.INSTANCE, raw.metric()).map(metric -> new TvBinding(raw.network().get(), raw.type(), metric));
			}
			case STORAGE -> {
				if (raw.pos().isEmpty())
					yield DataResult.error(() -> "ligação a armazenamento sem posição");
				yield TvStorageMetric.CODEC.parse(JavaOps.INSTANCE, raw.metric())
						.map(metric -> storage(raw.type(), raw.pos().get(), metric, raw.item()));
			}
			// The stored type is dropped here: clock() always rebuilds with ResourceType.ITEM.
			case CLOCK -> TvClockMetric.CODEC.parse(JavaOps.INSTANCE, raw.metric()).map(TvBinding::clock);
		};
	}

	public record Storage(GlobalPos pos, TvStorageMetric metric, Optional<ResourceLocation> item) {
	}
}
