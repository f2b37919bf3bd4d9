package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.client.tv.TvIcons;
import io.github.sylelor.wirelessautomate.compat.sodium.SodiumSprites;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemStack;

/**
 * Draws an icon part: the item icon scaled to fill the part and centred in it,
 * or the flat icon when there is no item stack.
 */
final class TvPaintIcon {
    /** An item icon's own size — the scale is relative to it. */
    private static final float ITEM_SIZE = 16f;

    /** The empty result of {@link #collected} when no animated sprite was drawn. */
    static final TextureAtlasSprite[] NO_SPRITES = new TextureAtlasSprite[0];
    /** The animated sprites drawn since {@link #beginCollect}, for Sodium. */
    private static final ArrayList<TextureAtlasSprite> COLLECTED = new ArrayList<>();

    private TvPaintIcon() {}

    /** @return whether the drawn icon is animated. */
    static boolean paint(GuiGraphics g, TvPiece piece, TvPartStyle part) {
        // Nothing is drawn without an item or a present icon, and that counts as not animated.
        if (part.item().isEmpty() || !TvIcons.present(part)) return false;
        float side = Math.min(piece.width(), piece.height());
        // The scale is relative to the 16 px item: a 32 px side draws at 2x.
        float k = side / ITEM_SIZE;
        // Pushed and popped around the draw so the translate and scale do not leak into later
        // pieces.
        g.pose().pushPose();
        // Centres the square of the shorter side in the piece; the icon then draws at the local
        // origin.
        g.pose().translate(piece.x() + (piece.width() - side) / 2f,
            piece.y() + (piece.height() - side) / 2f, 0);
        g.pose().scale(k, k, 1f);
        ItemStack stack = TvIcons.stack(part);
        if (stack.isEmpty()) {
            TvIcons.drawFlat(g, Minecraft.getInstance().font, part, 0, 0);
        } else {
            g.renderItem(stack, 0, 0);
        }
        g.pose().popPose();
        boolean animated = TvIcons.animated(part);
        // Sprites are gathered only when the Sodium hook is available; the return value reports
        // animation regardless.
        if (animated && SodiumSprites.AVAILABLE) {
            TextureAtlasSprite sprite = TvIcons.sprite(part);
            if (sprite != null) COLLECTED.add(sprite);
        }
        return animated;
    }

    /** Starts a new collection of animated sprites. */
    static void beginCollect() {
        // COLLECTED is shared and static; without this call, sprites from earlier passes keep
        // accumulating.
        COLLECTED.clear();
    }

    /** A copy of the sprites collected since {@link #beginCollect}. */
    static TextureAtlasSprite[] collected() {
        // A new array each call, so a later clear leaves earlier results intact; the shared empty
        // array is zero length and cannot be changed.
        return COLLECTED.isEmpty() ? NO_SPRITES : COLLECTED.toArray(NO_SPRITES);
    }

    /** Whether any piece in the layout is an item icon. */
    static boolean has(TvLayout layout) {
        for (TvPiece piece : layout.pieces()) {
            // Only ICON pieces with an item set and the ITEM kind count.
            if (piece.type() == TvPieceType.ICON
                && piece.style().part().item().isPresent()
                && piece.style().part().iconKind() == TvPartStyle.IconKind.ITEM) {
                return true;
            }
        }
        return false;
    }
}
