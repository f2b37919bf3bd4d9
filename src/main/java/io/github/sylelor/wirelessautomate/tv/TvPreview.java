package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.packet.TvPreviewPayload;
import io.github.sylelor.wirelessautomate.packet.TvPreviewValuesPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/// Prévia ao vivo do editor da tela: o cliente assina uma lista de ligações e
/// o servidor manda os valores lidos sempre que mudam.
final public class TvPreview {
	/// As assinaturas ativas, por jogador.
	final private static Map<UUID, State> STATES = new HashMap<>();
	/// Limita quantas assinaturas cada jogador pode mandar por segundo.
	final private static TvRateGate GATE = new TvRateGate();

	private TvPreview() {
	}

	private static final class State {

		final int containerId;
		final int version;
		final List<TvBinding> bindings;
		/// A amostra já lida, para não ler a mesma duas vezes.
		long readSample = Long.MIN_VALUE;

		/// Os últimos valores enviados, na ordem das ligações.
		double @ Nullable [] sent;

		State(int containerId, int version, List<TvBinding> bindings) {
			this.containerId = containerId;
			this.version = version;
			this.bindings = bindings;
		}
	}

	/// Registra a lista de ligações do jogador; uma lista vazia cancela a
	/// assinatura.
	public static void handle(@Nullable ServerPlayer player, TvPreviewPayload payload) {
		if (TvEditing.open(player, payload.containerId()) == null)return;
		// A refused request leaves the previous subscription as it was.
		if (!GATE.allow(player.getUUID(), player.level().getGameTime()))return;
		if (payload.bindings().isEmpty()) {
			STATES.remove(player.getUUID());
			return;
		}
		// Bindings past the limit are dropped silently. The limit never goes above 256, whatever
		// the config says.
		int max = Math.min(Config.tvMaxBindings(), TvPreviewPayload.MAX_BINDINGS);
		List<TvBinding> bindings = new ArrayList<>(Math.min(payload.bindings().size(), max));
		for (TvBinding binding : payload.bindings()) {
			if (bindings.size() >= max)break;
			bindings.add(binding);
		}
		// A new subscription replaces the old one with readSample and sent reset, so the next
		// sample is sent even when the values are equal.
		STATES.put(player.getUUID(), new State(payload.containerId(), payload.version(), List.copyOf(bindings)));
	}

	/// Uma vez por tick do servidor; só lê a rede se há quem assine.
	static void tick(MinecraftServer server) {
		if (STATES.isEmpty())return;
		tick(server, NetworkManager.get().flows().report());
	}

	public static void tickForTests(MinecraftServer server, FlowSampler.Report report) {
		tick(server, report);
	}

	private static void tick(MinecraftServer server, FlowSampler.Report report) {
		NetworkSavedData data = NetworkSavedData.get(server);
		// The iterator allows entries to be removed during the loop.
		Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			State state = e.getValue();
			ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
			/* saiu do jogo ou fechou a tela: a assinatura deixa de existir */
			if (!(player != null &&
			   player.containerMenu instanceof TvMenu menu && menu.containerId ==
			  state.containerId)) {
				it.remove();
				continue;
			}
			// Each sample is read once; ticks between samples send nothing.
			if (report.sampledAt() == state.readSample)continue;
			state.readSample = report.sampledAt();
			/* tipos não carregados viram NaN */
			double[] values = new double[state.bindings.size()];
			for (int i = 0; i < values.length; i++) {
				TvBinding binding = state.bindings.get(i);
				values[i] = LoadedTypes.contains(binding.type())?
					TvManager.read(binding, report, data, player.getUUID(), server, menu.tv()) : Double.NaN;
			}
			// Arrays.equals treats NaN as equal to NaN, so a type that stays unloaded doesn't
			// resend.
			if (state.sent != null && Arrays.equals(values, state.sent))continue;
			state.sent = values;
			/* só manda a quem conhece o canal */
			var payload = new TvPreviewValuesPayload(state.containerId, state.version, values);
			// sent is updated even when the player lacks the channel, so the same values are not
			// tried again.
			if (player.connection != null && player.connection.hasChannel(payload))
				PacketDistributor.sendToPlayer(player, payload);
		}
	}

	public static double @ Nullable [] sentForTests(UUID player) {
		State state = STATES.get(player);
		return state == null? null : state.sent;
	}

	public static boolean activeForTests(UUID player) {
		return STATES.containsKey(player);
	}

	/// Desfaz todas as assinaturas.
	static void dropIdle() {
		// Gate counts are kept.
		if (!STATES.isEmpty())STATES.clear();
	}

	/// Esquece a assinatura e a contagem do jogador.
	public static void forget(UUID player) {
		STATES.remove(player);
		GATE.forget(player);
	}

	/// Zera tudo, ao recarregar um mundo.
	public static void reset() {
		STATES.clear();
		GATE.clear();
	}
}
