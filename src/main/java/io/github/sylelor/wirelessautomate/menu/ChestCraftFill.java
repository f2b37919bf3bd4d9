package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.packet.ChestCraftFillPayload;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestCompacting;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Preenchimento da grade do upgrade de crafting vindo da lista de estoque
 * ({@link ChestCraftFillPayload}): o cliente manda, por slot, as alternativas
 * aceitas; aqui cada slot recebe a primeira alternativa que o estoque tem.
 */
final class ChestCraftFill {
	private ChestCraftFill() {}

	/**
	 * The payload is rejected unless the player's open menu is the same storage list (same
	 * containerId), still valid, and has upgrade slots.
	 */
	static boolean handle(@Nullable ServerPlayer player, ChestCraftFillPayload payload) {
		// Só vale para a lista de estoque aberta, com os slots de upgrade presentes.
		if (player == null || !(player.containerMenu instanceof StorageListMenu<?> menu)
			|| menu.containerId != payload.containerId()
			|| !menu.stillValid(player)
			|| menu.upgradeSlots() == null) {
			return false;
		}
		return menu.upgradeSlots().fill(player, payload.slots(), payload.maxTransfer());
	}

	/**
	 * @param alternatives uma lista de alternativas por slot da grade; vazio = slot
	 *                     sem item. Precisa ter exatamente 9 entradas.
	 */
	static boolean fill(ServerPlayer player, StorageChestBlockEntity chest, List<List<ItemStack>> alternatives, boolean max) {
		// These checks run before returnGrid, so a rejected request leaves the grid untouched.
		if (alternatives.size() != 9 || !chest.upgrades().has(ChestUpgradeItem.Kind.CRAFTING)) {
			return false;
		}
		for (List<ItemStack> slot : alternatives) {
			// One slot with more than 16 alternatives rejects the whole request.
			if (slot.size() > ChestCraftFillPayload.MAX_ALTERNATIVES) {
				return false; // alternativas demais
			}
		}
		// Devolve a grade atual antes de remontá-la.
		chest.returnGrid(player);
		Source source = new Source(chest, player.getInventory());
		ItemStack[] chosen = new ItemStack[9];
		for (int i = 0; i < chosen.length; i++) {
			// choose sees the slots picked before it. A later slot wanting the same item needs one
			// more than is already reserved. Example: 2 planks and three plank slots: the first
			// two get planks, and the third falls to its next alternative or stays empty.
			chosen[i] = choose(source, alternatives.get(i), chosen);
		}
		// Quantos por slot: um, ou com max uma fatia do total em estoque para
		// cada slot que repete o mesmo item.
		int[] want = new int[chosen.length];
		for (int i = 0; i < chosen.length; i++) {
			want[i] = chosen[i] == null ? 0 : max ? perSlot(source, chosen[i], chosen) : 1;
		}
		// Monta a grade.
		NonNullList<ItemStack> grid = chest.upgrades().grid();
		boolean placed = false;
		for (int i = 0; i < want.length; i++) {
			if (want[i] <= 0) {
				continue;
			}
			ItemStack stack = source.take(chosen[i], want[i]);
			if (!stack.isEmpty()) {
				grid.set(i, stack);
				placed = true;
			}
		}
		// The grid is returned even when nothing is placed, and the method still reports true.
		if (placed) {
			chest.upgrades().changed();
		}
		return true;
	}

	/** Primeira alternativa que cubra os slots onde já está reservada, mais este. */
	@Nullable
	private static ItemStack choose(Source source, List<ItemStack> alternatives, ItemStack[] chosen) {
		for (ItemStack alternative : alternatives) {
			if (alternative.isEmpty()) {
				continue;
			}
			ItemStack key = alternative.copyWithCount(1);
			// needed counts this slot as well as the earlier ones.
			int needed = reserved(chosen, key) + 1;
			if (source.available(key, needed) >= needed) {
				return key;
			}
		}
		return null;
	}

	private static int reserved(ItemStack[] chosen, ItemStack key) {
		int reserved = 0;
		for (ItemStack slot : chosen) {
			if (slot != null && ItemStack.isSameItemSameComponents(slot, key)) {
				reserved++;
			}
		}
		return reserved;
	}

	/** Quantidade máxima por slot que cabe no estoque, dividida entre os slots que repetem o item. */
	private static int perSlot(Source source, ItemStack key, ItemStack[] chosen) {
		int slots = reserved(chosen, key);
		int cap = key.getMaxStackSize();
		long available = source.available(key, (long) slots * cap);
		// Example: 3 slots, cap 64, 100 available gives 33 each. The result is at least 1, since
		// choose already found one per slot.
		return (int) Math.max(1, Math.min(cap, available / slots));
	}

	/**
	 * Fontes do preenchimento. Chest primeiro; o que faltar vem do inventário do
	 * jogador, limitado aos 36 slots de hotbar + inventário.
	 */
	private static final class Source {
		private final ItemStorage storage;
		private final ChestCompacting compacting;
		private final boolean unpack;
		private final Inventory inventory;

		Source(StorageChestBlockEntity chest, Inventory inventory) {
			this.storage = chest.storage();
			this.compacting = chest.compacting();
			this.unpack = chest.upgrades().has(ChestUpgradeItem.Kind.COMPACTING);
			this.inventory = inventory;
		}

		/** Quanto o chest mais o inventário cobrem, descompactando o necessário. */
		long available(ItemStack key, long want) {
			long inChest = storage.count(key);
			// Unpacking happens only when the chest falls short, and the count is read again
			// afterwards.
			if (inChest < want && unpack) {
				compacting.unpackFor(key, want);
				inChest = storage.count(key);     // pode ter descompactado menos
			}
			return inChest + inInventory(key);
		}

		private int inInventory(ItemStack key) {
			int total = 0;
			// Only slots 0 to 35 (hotbar and main inventory) are used; armor and offhand are never
			// touched.
			for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
				ItemStack item = inventory.getItem(slot);
				if (!item.isEmpty() && ItemStack.isSameItemSameComponents(item, key)) {
					total += item.getCount();
				}
			}
			return total;
		}

		/** Retira até {@code want} no total; devolve a pilha do que conseguiu. */
		ItemStack take(ItemStack key, int want) {
			if (storage.count(key) < want && unpack) {
				compacting.unpackFor(key, want);
			}
			// The chest is drained first, then inventory slots in order.
			int got = (int) storage.extract(key, want, false);
			for (int slot = 0; slot < Inventory.INVENTORY_SIZE && got < want; slot++) {
				ItemStack item = inventory.getItem(slot);
				if (!item.isEmpty() && ItemStack.isSameItemSameComponents(item, key)) {
					int move = Math.min(want - got, item.getCount());
					item.shrink(move);
					got += move;
					inventory.setChanged();
				}
			}
			// This can return fewer than want. Nothing taken gives EMPTY, and the grid slot is
			// left as is.
			return got <= 0 ? ItemStack.EMPTY : key.copyWithCount(got);
		}
	}
}
