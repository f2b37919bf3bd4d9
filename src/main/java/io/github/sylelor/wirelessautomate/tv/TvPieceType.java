package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * The kinds of widget a TV screen can hold, stored by their serialized names.
 */
public enum TvPieceType implements StringRepresentable {

	VALUE("value"),
	TEXT("text"),
	SHAPE("shape"),
	ICON("icon"),
	BAR("bar"),
	GAUGE("gauge"),
	GRAPH("graph"),
	ARROW("arrow"),
	IMAGE("image");

	/**
	 * Saved data refers to these serialized names, so changing an id breaks stored pieces.
	 */
	public static final Codec<TvPieceType> CODEC = StringRepresentable.fromEnum(TvPieceType::values);

	private final String id;

	TvPieceType(String id) {
		this.id = id;
	}

	@Override
	public String getSerializedName() {
		return id;
	}

	/** Whether the widget can be bound to a value. */
	public boolean bindable() {
		// Only VALUE, BAR, GAUGE, GRAPH and ARROW are bindable. A new constant is bindable unless
		// it is listed here.
		return this != TEXT && this != SHAPE && this != ICON && this != IMAGE;
	}
}
