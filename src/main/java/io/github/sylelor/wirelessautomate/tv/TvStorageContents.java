package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.packet.TvStorageContentsPayload;
import io.github.sylelor.wirelessautomate.packet.TvStorageContentsRequestPayload;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;

import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Lista o conteúdo de um baú de armazenamento ligado à tela.
 */
public final class TvStorageContents {

	private TvStorageContents() {
	}

	/**
	 * Atende o pedido e manda a resposta ao jogador. {@code null} se a tela não
	 * está aberta, o pedido foi recusado ou o baú não está ligado a ela.
	 */
@Nullable
	public static TvStorageContentsPayload handle(@Nullable ServerPlayer player, TvStorageContentsRequestPayload request) {
		TvBlockEntity tv = TvEditing.open(player, request.containerId());
		// Only positions linked to the screen the player has open are read.
		if (tv == null || !TvEditing.allowAction(player) || !tv.hasLink(request.pos()))
			return null;
		var payload = read(player, request);
		// The payload is returned even when the player has no channel for it.
		if (player.connection != null && player.connection.hasChannel(payload))
			PacketDistributor.sendToPlayer(player, payload);
		return payload;
	}

	/**
	 * Lê o baú pedido; se não está carregado ou não é um baú de armazenamento,
	 * a resposta vem vazia e marcada como indisponível.
	 */
	private static TvStorageContentsPayload read(ServerPlayer player, TvStorageContentsRequestPayload request) {
		ServerLevel level = player.server.getLevel(request.pos().dimension());
		// An unknown dimension, an unloaded position, another block entity or a removed chest all
		// give an unavailable answer with total 0.
		if (level== null || !level.isLoaded(request.pos().pos()) ||
				!(level.getBlockEntity(request.pos().pos())instanceof StorageChestBlockEntity chest) ||
				chest.isRemoved()) {
			return new TvStorageContentsPayload(request.containerId(), request.pos(), false, 0, List.of());
		}
		var result = list(chest, request.query());
		return new TvStorageContentsPayload(request.containerId(), request.pos(), true, result.total(), result.items());
	}

	/**
	 * O total de itens que casam com a busca e a lista, cortada em 256.
	 */
	public record Result(int total, List<TvStorageContentsPayload.Entry> items) {
	}

	public static Result list(StorageChestBlockEntity chest, String query) {
		var search = TvItemSearch.parse(query);
		var storage = chest.storage();
		/* soma as quantidades de cada item em todos os slots */
		var totals = new Reference2LongOpenHashMap<Item>();
		for (int slot = 0; slot < storage.slots(); slot++) {
			long count = storage.count(slot);
			// Slots holding the same item are merged into one long count.
			if (count > 0)totals.addTo(storage.key(slot).getItem(), count);
		}
		// Items are sorted by count descending, with ties broken by id text, so the cut keeps the
		// most numerous.
		List<TvStorageContentsPayload.Entry> items = new ArrayList<>(totals.size());
		for (var e : totals.reference2LongEntrySet()) {
			Item item = e.getKey();
			ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
			// An empty search keeps every item.
			if (!search.isEmpty() && !search.matches(item.getDescription().getString(), id.getNamespace(), id.getPath()))continue;
			items.add(new TvStorageContentsPayload.Entry(id, e.getLongValue()));
		}
		/* os mais numerosos primeiro; empates pelo id */
		items.sort(
				Comparator.comparingLong(TvStorageContentsPayload.Entry::count).reversed().thenComparing(entry -> entry.item().toString()));
		// total counts matches after the filter and before the cut: 300 matches give total 300 and
		// 256 entries, which lets the client tell the list was cut.
		int total = items.size();
		if (total > TvStorageContentsPayload.MAX_ITEMS)
			items = new ArrayList<>(items.subList(0, TvStorageContentsPayload.MAX_ITEMS));
		return new Result(total, items);
	}
}
