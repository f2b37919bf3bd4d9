/*
 * Holds validated, immutable pixel art. The constructor checks sizes, palette, pixels, frames and
 * fps through TvPixels.problem and throws if any is invalid. It then clones both arrays and forces
 * palette entry 0 to 0. The codec works through Stored, where pixels are packed and mode is an
 * int. Decoding validates the data and returns a DataResult error instead of throwing. equals and
 * hashCode are written by hand because arrays would otherwise compare by identity.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.UUIDUtil;

/**
 * Immutable pixel art: a palette and one or more frames of palette indices, with an id and a
 * name. Arrays are copied on construction.
 */
public record TvPixelArt(UUID id, String name, int width, int height, int[] palette, byte[] pixels,
		int frames, int fps, TvPixels.Mode mode) {

	/** Longest name kept. */
	public static final int MAX_NAME = 32;

	/**
	 * Mirrors the saved shape: palette as an IntStream, pixels as a packed ByteBuffer and mode as
	 * an int.
	 */
	private record Stored(UUID id,String name,int width,int height,IntStream palette,
			ByteBuffer pixels,int frames,int fps,int mode) {
		DataResult<TvPixelArt> art() {
			int[] colors = palette.toArray();
			byte[] packed = new byte[pixels.remaining()];
			// duplicate() lets the copy read the bytes without moving the decoded buffer's
			// position.
			pixels.duplicate().get(packed);
			if (!TvPixels.validSize(width,height)) {
				return DataResult.error(() -> "pixel art de tamanho inválido: " + width + " × " + height);
			}
			// Mode.of yields null for an unknown value, and the next check rejects that.
			TvPixels.Mode loop = TvPixels.Mode.of(mode);
			if (frames < 1 || frames > TvPixels.MAX_FRAMES || loop == null) {
				return DataResult.error(() -> "pixel art com quadros ou modo inválidos: "
					+ frames + ", " + mode);
			}
			// Dimensions and frame count are checked before this, so the expected count rests on
			// valid values. A null result means the packed data does not hold exactly that many
			// pixels.
			byte[] indices = TvPixels.unpack(packed,width * height * frames);
			String problem = indices == null ? "pixels gravados a mais ou a menos"
				: TvPixels.problem(width,height,colors,indices,frames,fps);
			if (problem != null) {
				return DataResult.error(() -> "pixel art inválida: " + problem);
			}
			return DataResult.success(new TvPixelArt(id,name,width,height,colors,indices,frames,fps,loop));
		}

		/**
		 * Mode is written as its ordinal and read back through Mode.of.
		 */
		static Stored of(TvPixelArt art) {
			return new Stored(art.id,art.name,art.width,art.height,IntStream.of(art.palette),
				ByteBuffer.wrap(TvPixels.pack(art.pixels)),art.frames,art.fps,art.mode.ordinal());
		}
	}

	// Stored form: palette as ints, pixels packed by TvPixels, validated when decoded.
	private static final Codec<Stored> STORED = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("id").forGetter(Stored::id),
			Codec.STRING.optionalFieldOf("name","").forGetter(Stored::name),
			Codec.INT.fieldOf("w").forGetter(Stored::width),
			Codec.INT.fieldOf("h").forGetter(Stored::height),
			Codec.INT_STREAM.fieldOf("palette").forGetter(Stored::palette),
			Codec.BYTE_BUFFER.fieldOf("pixels").forGetter(Stored::pixels),
			Codec.INT.optionalFieldOf("frames",1).forGetter(Stored::frames),
			Codec.INT.optionalFieldOf("fps",TvPixels.DEFAULT_FPS).forGetter(Stored::fps),
			Codec.INT.optionalFieldOf("mode",0).forGetter(Stored::mode)
		).apply(i,Stored::new));

	public static final Codec<TvPixelArt> CODEC = STORED.comapFlatMap(Stored::art,Stored::of);

	public TvPixelArt {
		Objects.requireNonNull(id,"id");
		Objects.requireNonNull(mode,"mode");
		// A missing name becomes empty and a long one is cut.
		name = TvText.cut(name == null ? "" : name,MAX_NAME);
		// The caller's arrays are checked as given, before any copy is made.
		String problem = TvPixels.problem(width,height,palette,pixels,frames,fps);
		if (problem != null) throw new IllegalArgumentException(problem);
		palette = palette.clone();
		// Only the copy is changed, so entry 0 is always stored as 0 whatever the caller passed.
		palette[0] = 0;
		pixels = pixels.clone();
		// A still picture has no use for fps or mode. Resetting them lets two stills that differ
		// only there compare equal and get the same contentHash.
		if (frames == 1) {
			fps = TvPixels.DEFAULT_FPS;
			mode = TvPixels.Mode.LOOP;
		}
	}

	public TvPixelArt(UUID id,String name,int width,int height,int[] palette,byte[] pixels) {
		this(id,name,width,height,palette,pixels,1,TvPixels.DEFAULT_FPS,TvPixels.Mode.LOOP);
	}

	/** The palette index at (x, y) of the first frame. */
	public int pixel(int x,int y) {
		// Reads only the first frame, row-major. With width 4, (1, 2) reads index 9.
		return pixels[y * width + x];
	}

	/** Frames are contiguous, row-major inside a frame, and never padded. */
	public int pixelCount() {
		return width * height * frames;
	}

	public boolean animated() {
		return frames > 1;
	}

	public int frameOffset(int frame) {
		// For 4 × 3 art, frame 2 starts at index 24.
		return frame * width * height;
	}

	public int frameAt(long millis) {
		return TvPixels.frameAt(millis,frames,fps,mode);
	}

	/** A hash of the picture itself, without its id or name. */
	public long contentHash() {
		// Because id and name are left out, a copy made with copy() keeps the same content hash.
		return TvPixels.hash(width,height,palette,pixels,frames,fps,mode);
	}

	public TvPixelArt withName(String name) {
		return new TvPixelArt(id,name,width,height,palette,pixels,frames,fps,mode);
	}

	/** The same picture under a new id and name. */
	public TvPixelArt copy(UUID id,String name) {
		return new TvPixelArt(id,name,width,height,palette,pixels,frames,fps,mode);
	}

	@Override
	public boolean equals(Object other) {
		// Compares the arrays by their contents, so two instances holding equal pixels are equal.
		return other instanceof TvPixelArt art
			&& art.width == width && art.height == height
			&& art.id.equals(id) && art.frames == frames && art.fps == fps && art.mode == mode
			&& art.name.equals(name)
			&& Arrays.equals(art.palette,palette) && Arrays.equals(art.pixels,pixels);
	}

	@Override
	public int hashCode() {
		// Mixes the array hashes in by content, to match equals.
		return Objects.hash(id,name,width,height,frames,fps,mode)
			* 31 * 31
			+ Arrays.hashCode(palette) * 31
			+ Arrays.hashCode(pixels);
	}

	@Override
	public String toString() {
		return "TvPixelArt[" + id + ", " + name + ", " + width + " × " + height
			+ (frames > 1 ? ", " + frames + " quadros" : "") + "]";
	}
}
