package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.packet.TvPreviewPayload;
import io.github.sylelor.wirelessautomate.packet.TvPreviewValuesPayload;
import io.github.sylelor.wirelessautomate.tv.TvBinding;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;

/*Client side of the preview protocol: asks the server for the current values of a menu's bindings*/
public final class TvPreviewValues {
    private TvPreviewValues() {}

    /*An unanswered question is re-sent after this long*/
    private static final long RETRY_MS = 1_500;

    /**
     * askedVersion identifies the current question. version counts every change to the asked list
     * or its values, for callers that redraw on change.
     */
    private static List<TvBinding> asked = List.of();
    private static int containerId = -1;
    private static int askedVersion;
    private static double[] values = new double[0];
    private static boolean answered;
    private static long sentAt;
    private static int version;

    public static void request(int menuId, List<TvBinding> bindings) {
        /*At most 256 bindings are asked for*/
        List<TvBinding> list = bindings.size() > TvPreviewPayload.MAX_BINDINGS ? bindings.subList(0, TvPreviewPayload.MAX_BINDINGS) : bindings;
        // The identity test is a shortcut before the element-by-element comparison.
        if (menuId == containerId && (list == asked || list.equals(asked))) {
            /*Same question: only re-sent while it stays unanswered*/
            if (!answered && !asked.isEmpty() && System.currentTimeMillis() - sentAt >= RETRY_MS)
                send(menuId, asked);
            return;
        }
        /*Nothing asked before and nothing to ask: just remember the menu*/
        if (bindings.isEmpty() && asked.isEmpty()) {
            containerId = menuId;
            return;
        }
        // The list is copied so that later changes to the caller's list cannot change what is
        // stored as asked.
        send(menuId, List.copyOf(list));
    }

    private static void send(int menuId, List<TvBinding> list) {
        // The payload carries askedVersion + 1, and the counter is only advanced once sending is
        // certain. That way the reply's version matches only if the question was actually sent.
        TvPreviewPayload payload = new TvPreviewPayload(menuId, askedVersion + 1, list);
        /*Nothing is recorded unless the connection has the preview channel*/
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null || !connection.hasChannel(payload))
            return;
        askedVersion++;
        containerId = menuId;
        asked = list;
        values = new double[0];
        // An empty question counts as answered, so it is never retried.
        answered = list.isEmpty();
        sentAt = System.currentTimeMillis();
        version++;
        PacketDistributor.sendToServer(payload);
    }

    public static void receive(TvPreviewValuesPayload payload) {
        /*Routed by question: a reply to one we already abandoned must not overwrite the current one's values*/
        if (payload.containerId() != containerId || payload.version() != askedVersion)
            return;
        values = payload.values();
        answered = true;
        version++;
    }

    /*The value at the binding's index in the asked list, or NaN when it isn't known*/
    public static double value(TvBinding binding) {
        if (asked.isEmpty())
            return Double.NaN;
        int index = asked.indexOf(binding);
        // Duplicate bindings all read the value of the first match. A reply shorter than the
        // question yields NaN for the missing entries.
        return index >= 0 && index < values.length ? values[index] : Double.NaN;
    }

    public static int version() {
        return version;
    }

    public static void stop() {
        // askedVersion is kept. Together with the -1 container, this ensures that replies to
        // questions asked before stopping are ignored.
        asked = List.of();
        containerId = -1;
        values = new double[0];
        answered = false;
        version++;
    }
}
