package io.github.sylelor.wirelessautomate.tv;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Limita quantos pedidos cada jogador pode fazer numa janela de 20 ticks.
 */
public final class TvRateGate {

	/** Pedidos permitidos por janela, por padrão. */
	public static final int PER_SECOND = 10;
	/** O tamanho da janela, em ticks. */
	private static final long WINDOW_TICKS = 20;

	private final int limit;
	/// Por jogador: o início da janela e os pedidos contados nela.
	private final Map<UUID, long[]> windows = new HashMap<>();

	public TvRateGate() {
		this(PER_SECOND);
	}

	public TvRateGate(int perSecond) {
		limit = perSecond;
	}

	/**
	 * Diz se o próximo pedido do jogador passa, e o conta se passar.
	 */
	public boolean allow(UUID player, long gameTime) {
		// A player's first request opens a window at its own time.
		long[] window = windows.computeIfAbsent(player, id -> new long[]{gameTime, 0});
		/* o tempo andou para trás ou a janela acabou: começa de novo */
		if (gameTime < window[0] || gameTime - window[0] >= WINDOW_TICKS) {
			window[0] = gameTime;
			window[1] = 0;
		}
		// Refused requests are not counted. A limit of 0 or less refuses everything.
		if (window[1] >= limit)return false;
		window[1]++;
		return true;
	}

	/**
	 * Esquece a contagem do jogador.
	 */
	public void forget(UUID player) {
		windows.remove(player);
	}

	/// Esquece todas as contagens.
	public void clear() {
		windows.clear();
	}
}
