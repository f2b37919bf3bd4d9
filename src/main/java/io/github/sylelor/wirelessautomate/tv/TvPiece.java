/*
 * Describes one widget on a TV screen and how it is saved. Every instance passes through the
 * compact constructor, including those built by decoding and by the with methods. That constructor
 * keeps width and height at least 1, cuts the name to MAX_NAME and caps the rules. The codec fills
 * any missing field with a default and reads rules one at a time, so one bad rule loses only
 * itself.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.NbtOps;

/**
 * One widget on a screen: its type, box, group, name, optional binding, format, style,
 * visibility and rules.
 */
public record TvPiece(
		TvPieceType type,
		int x,
		int y,
		int width,
		int height,
		int group,
		String name,
		Optional<TvBinding> binding,
		TvFormat format,
		TvStyle style,
		boolean hidden,
		List<TvRule> rules) {

	/** Longest name kept. */
	public static final int MAX_NAME = 32;

	/** Reads rules one by one, dropping any that fail to parse instead of the whole list. */
	private static final Codec<List<TvRule>> LENIENT_RULES = Codec.PASSTHROUGH.listOf()
			.xmap(values -> {
				// The capacity is only a size hint. Every rule that parses is added here, and the
				// cap is applied afterwards by capRules.
				List<TvRule> read = new ArrayList<>(Math.min(values.size(),TvRule.MAX_PER_PIECE));
				for (Dynamic<?> value : values) {
					// A rule that fails to parse gives an empty result and is skipped. For
					// example, three entries whose middle one is malformed decode to a two-rule
					// list.
					TvCodecs.RULE.parse(value).result().ifPresent(read::add);
				}
				return read;
			},
					rules -> {
						// Each rule is encoded to NBT and wrapped in a Dynamic, which PASSTHROUGH
						// then converts into the outer format. A rule that cannot encode throws
						// here instead of being dropped.
						List<Dynamic<?>> out = new ArrayList<>(rules.size());
						for (TvRule rule : rules) {
							out.add(new Dynamic<>(NbtOps.INSTANCE,
									TvCodecs.RULE.encodeStart(NbtOps.INSTANCE,rule).getOrThrow()));
						}
						return out;
					});

	/**
	 * Missing fields decode as x, y and group 0, w and h 1, an empty name, no binding, not hidden
	 * and no rules. A malformed hidden value becomes false rather than an error.
	 */
	public static final Codec<TvPiece> CODEC = RecordCodecBuilder.create(i -> i.group(
			TvPieceType.CODEC.fieldOf("type").forGetter(TvPiece::type),
			Codec.INT.optionalFieldOf("x",0).forGetter(TvPiece::x),
			Codec.INT.optionalFieldOf("y",0).forGetter(TvPiece::y),
			Codec.INT.optionalFieldOf("w",1).forGetter(TvPiece::width),
			Codec.INT.optionalFieldOf("h",1).forGetter(TvPiece::height),
			Codec.INT.optionalFieldOf("group",0).forGetter(TvPiece::group),
			Codec.STRING.optionalFieldOf("name","").forGetter(TvPiece::name),
			TvBinding.CODEC.optionalFieldOf("bind").forGetter(TvPiece::binding),
			TvFormat.CODEC.optionalFieldOf("format",TvFormat.DEFAULT).forGetter(TvPiece::format),
			TvStyle.CODEC.optionalFieldOf("style",TvStyle.DEFAULT).forGetter(TvPiece::style),
			Codec.BOOL.lenientOptionalFieldOf("hidden",false).forGetter(TvPiece::hidden),
			// A broken rule list falls back to no rules rather than failing the piece.
			LENIENT_RULES.xmap(TvPiece::capRules,r -> r).lenientOptionalFieldOf("rules",List.of())
					.forGetter(TvPiece::rules)
	).apply(i,(type,x,y,w,h,group,name,binding,format,style,hidden,rules) ->
			new TvPiece(type,x,y,w,h,group,name,binding,format,style,hidden,rules)));

	/**
	 * Width -3 becomes 1, while x and y are kept unchanged even when negative.
	 */
	public TvPiece {
		width = Math.max(1,width);
		height = Math.max(1,height);
		name = TvText.cut(name,MAX_NAME);
		rules = capRules(rules);
	}

	/**
	 * Builds a visible piece with no rules.
	 */
	public TvPiece(TvPieceType type, int x, int y, int width, int height, int group,
			String name, Optional<TvBinding> binding, TvFormat format, TvStyle style) {
		this(type,x,y,width,height,group,name,binding,format,style,false,List.of());
	}

	/** Keeps at most eight rules, as an immutable copy. */
	private static List<TvRule> capRules(List<TvRule> rules) {
		// Keeps the first MAX_PER_PIECE rules in their order. List.copyOf rejects null elements
		// and detaches the result from the subList view.
		return List.copyOf(rules.size() > TvRule.MAX_PER_PIECE ? rules.subList(0,TvRule.MAX_PER_PIECE) : rules);
	}

	/**
	 * Each with method rebuilds through the canonical constructor, so a new box of width 0 still
	 * comes out 1 wide.
	 */
	public TvPiece withBox(int x, int y, int width, int height) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}

	public TvPiece withStyle(TvStyle style) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}

	public TvPiece withFormat(TvFormat format) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}

	public TvPiece withBinding(Optional<TvBinding> binding) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}

	/**
	 * A name longer than MAX_NAME is cut here as well.
	 */
	public TvPiece withName(String name) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}

	public TvPiece withGroup(int group) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}

	public TvPiece withHidden(boolean hidden) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}

	/**
	 * Any rules past the cap are dropped.
	 */
	public TvPiece withRules(List<TvRule> rules) {
		return new TvPiece(type,x,y,width,height,group,name,binding,format,style,hidden,rules);
	}
}
