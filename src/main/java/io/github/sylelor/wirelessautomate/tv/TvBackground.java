/*
 * Immutable description of a screen background: a kind, two integers top and bottom, an optional
 * image id, a scale and an opacity, with a codec that falls back to DEFAULT for bad or missing
 * fields instead of failing.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.StringRepresentable;

public record TvBackground(Kind kind, int top, int bottom, Optional<UUID> image, int scale, int opacity) {

	public static final int MIN_SCALE = 1;
	public static final int MAX_SCALE = 8;

	public enum Kind implements StringRepresentable {
		THEME("theme"), SOLID("solid"), GRADIENT("gradient"), TILED("tiled");

		public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

		private final String id;

		Kind(final String id) {
			this.id = id;
		}

		@Override
		public String getSerializedName() {
			return id;
		}
	}

	public static final TvBackground DEFAULT = new TvBackground(Kind.THEME, 0, 0, Optional.empty(), 2, 100);

	/**
	 * Each field uses lenientOptionalFieldOf, so a missing or undecodable value takes DEFAULT's
	 * value rather than failing the whole record; image simply stays empty.
	 */
	public static final Codec<TvBackground> CODEC = RecordCodecBuilder.create(in -> in.group(
			Kind.CODEC.lenientOptionalFieldOf("kind", DEFAULT.kind).forGetter(TvBackground::kind),
			Codec.INT.lenientOptionalFieldOf("top", DEFAULT.top).forGetter(TvBackground::top),
			Codec.INT.lenientOptionalFieldOf("bottom", DEFAULT.bottom).forGetter(TvBackground::bottom),
			UUIDUtil.CODEC.lenientOptionalFieldOf("image").forGetter(TvBackground::image),
			Codec.INT.lenientOptionalFieldOf("scale", DEFAULT.scale).forGetter(TvBackground::scale),
			Codec.INT.lenientOptionalFieldOf("opacity", DEFAULT.opacity).forGetter(TvBackground::opacity))
			.apply(in, TvBackground::new));

	/**
	 * Runs for every construction, decoded ones included, so scale goes through TvText.clamp with
	 * bounds 1..8 and opacity with bounds 0..100.
	 */
	public TvBackground {
		scale = TvText.clamp(scale, MIN_SCALE, MAX_SCALE);
		opacity = TvText.clamp(opacity, 0, 100);
	}

	/**
	 * Shorthand with no image, scale 2 and opacity 100, the same values DEFAULT uses.
	 */
	public TvBackground(final Kind kind, final int top, final int bottom) {
		this(kind, top, bottom, Optional.empty(), 2, 100);
	}

	public static TvBackground tiled(final UUID image, final int scale, final int opacity) {
		return new TvBackground(Kind.TILED, 0, 0, Optional.of(image), scale, opacity);
	}
}
