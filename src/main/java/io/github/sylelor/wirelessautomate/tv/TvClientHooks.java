package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.packet.TvArtsPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageDataPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageReplyPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageStatePayload;
import io.github.sylelor.wirelessautomate.packet.TvLayoutAckPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryPayload;
import io.github.sylelor.wirelessautomate.packet.TvPreviewValuesPayload;
import io.github.sylelor.wirelessautomate.packet.TvStorageContentsPayload;
import io.github.sylelor.wirelessautomate.packet.TvValuesPayload;

import java.util.function.Consumer;

/**
 * Ganchos do cliente para os eventos da TV. Sem consumidor ligado, os eventos
 * são descartados.
 */
public final class TvClientHooks {
    /** O bloco da TV mudou. */
    public static volatile Consumer<TvBlockEntity> changed = tv -> { };
    /** Uma resposta de valores chegou. */
    public static volatile Consumer<TvValuesPayload> values = pkt -> { };
    /** Artes de pixels da TV chegaram. */
    public static volatile Consumer<TvArtsPayload> arts = pkt -> { };
    /** Um fragmento de dados de imagem chegou. */
    public static volatile Consumer<TvImageDataPayload> imageData = pkt -> { };
    /** Resposta a um pedido de imagem. */
    public static volatile Consumer<TvImageReplyPayload> imageReply = pkt -> { };
    /** Estado de uma imagem chegou. */
    public static volatile Consumer<TvImageStatePayload> imageState = pkt -> { };
    /** Confirmação de uma disposição enviada. */
    public static volatile Consumer<TvLayoutAckPayload> layoutAck = pkt -> { };
    /** Biblioteca da TV chegou. */
    public static volatile Consumer<TvLibraryPayload> library = pkt -> { };
    /** Valores para o preview chegaram. */
    public static volatile Consumer<TvPreviewValuesPayload> preview = pkt -> { };
    /** Conteúdo de uma gaveta chegou. */
    public static volatile Consumer<TvStorageContentsPayload> storageContents = pkt -> { };

    /**
     * Only static hooks live here, so the class is never instantiated. Each hook starts as a
     * no-op, so events fired before a consumer is set are dropped. Each hook is volatile, so a
     * consumer assigned on one thread is seen by the thread that fires the next event.
     */
    private TvClientHooks() {
    }
}
