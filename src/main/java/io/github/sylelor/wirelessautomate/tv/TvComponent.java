package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Componente da TV: um nome, suas peças e imagens, e opcionalmente a
 * disposição que o torna uma vista.
 */
public record TvComponent(
        String name,
        List<TvPiece> pieces,
        Optional<TvComponent.Layout> layout,
        List<TvPicture> pictures
) {
    /**
     * Names are cut to this length in the constructor.
     */
    public static final int MAX_NAME = 32;

    /** Tamanho, fundo e scanlines de uma vista. */
    public record Layout(int width, int height, TvBackground background, boolean scanlines) {
        public static final Codec<Layout> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("width").forGetter(Layout::width),
                Codec.INT.fieldOf("height").forGetter(Layout::height),
                TvBackground.CODEC.optionalFieldOf("background", TvBackground.DEFAULT)
                        .forGetter(Layout::background),
                Codec.BOOL.optionalFieldOf("scanlines", false).forGetter(Layout::scanlines)
        ).apply(i, Layout::new));

        /**
         * Sizes are clamped to at least 1, so a decoded zero or negative size still gives a usable
         * view.
         */
        public Layout {
            width = Math.max(1, width);
            height = Math.max(1, height);
        }
    }

    /**
     * pictures is lenient: a malformed list decodes as empty instead of failing the whole
     * component.
     */
    public static final Codec<TvComponent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(TvComponent::name),
            TvPiece.CODEC.listOf().fieldOf("pieces").forGetter(TvComponent::pieces),
            Layout.CODEC.optionalFieldOf("layout").forGetter(TvComponent::layout),
            TvPicture.CODEC.listOf().lenientOptionalFieldOf("pictures", List.of())
                    .forGetter(TvComponent::pictures)
    ).apply(i, TvComponent::new));

    /**
     * Pieces and pictures become immutable copies, so later changes to the caller's lists do not
     * reach the component. Null elements make List.copyOf throw.
     */
    public TvComponent {
        name = TvText.cut(name, MAX_NAME);
        pieces = List.copyOf(pieces);
        // Guarda no máximo 64 imagens.
        pictures = pictures.size() > 64
                ? List.copyOf(pictures.subList(0, 64)) : List.copyOf(pictures);
    }

    /** Componente sem imagens. */
    public TvComponent(String name, List<TvPiece> pieces, Optional<Layout> layout) {
        this(name, pieces, layout, List.of());
    }

    /** Um componente sem vista explícita. */
    public TvComponent(String name, List<TvPiece> pieces) {
        this(name, pieces, Optional.empty());
    }

    /** O mesmo componente com um novo conjunto de imagens; nome e peças ficam. */
    public TvComponent withPictures(List<TvPicture> pictures) {
        return new TvComponent(name, pieces, layout, pictures);
    }

    /** Só as imagens que a vista alcança: fundo e peças de imagem, sem cópias. */
    public static List<TvPicture> picturesOf(
            List<TvPiece> pieces, Optional<UUID> background, List<TvPicture> known
    ) {
        // Keeps the order of known. Only the background and the images of IMAGE pieces count;
        // other piece types are ignored even if their style names an image.
        if (known.isEmpty()) return List.of();
        List<TvPicture> reachable = new ArrayList<>();
        for (TvPicture picture : known) {
            UUID id = picture.id();
            if (background.filter(id::equals).isPresent() || pieces.stream().anyMatch(piece ->
                    piece.type() == TvPieceType.IMAGE
                            && piece.style().part().image().filter(id::equals).isPresent())) {
                // contains uses equals, so only equal entries collapse. Two pictures sharing an id
                // but differing otherwise both stay.
                if (!reachable.contains(picture)) reachable.add(picture);
            }
        }
        return reachable;
    }

    /** Os hashes das imagens, na ordem da lista. */
    public List<String> pictureHashes() {
        List<String> hashes = new ArrayList<>(pictures.size());
        for (TvPicture picture : pictures) hashes.add(picture.hash());
        return hashes;
    }

    /** Se o componente é uma vista, isto é, se tem disposição. */
    public boolean isLayout() {
        return layout.isPresent();
    }
}
