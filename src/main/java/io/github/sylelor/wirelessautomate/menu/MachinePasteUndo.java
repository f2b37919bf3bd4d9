package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * <em>Undo</em> for {@link MachineCopyPaste#paste Paste}: holds, per player, the
 * last paste's {@link PasteUndo} together with the panel and router it was made
 * in, so it is only taken back from that same place.
 */
public final class MachinePasteUndo {
	/**
	 * The entry ties the paste to one panel object, its container id and the router's dimension
	 * and position.
	 */
	private record Entry(RouterEditHost host, int containerId,
	                     ResourceKey<Level> dimension, BlockPos pos, PasteUndo paste) {}

	private MachinePasteUndo() {}

	/**
	 * One entry per player, so a new paste replaces the earlier undo.
	 */
	private static final Map<UUID, Entry> LAST = new HashMap<>();

	static void remember(ServerPlayer player, RouterEditHost host, PasteUndo paste) {
		// Throws when no router is being edited.
		RouterBlockEntity router = Objects.requireNonNull(host.editedRouter());
		LAST.put(player.getUUID(), new Entry(host, host.containerId(),
				router.getLevel().dimension(), router.getBlockPos(), paste));
	}

	/**
	 * Returns and clears the held paste, but only when it was made in this panel
	 * and for the router it is still editing.
	 */
	@Nullable
	static PasteUndo take(ServerPlayer player, RouterEditHost host) {
		Entry entry = LAST.get(player.getUUID());
		if (entry == null) return null;
		RouterBlockEntity router = host.editedRouter();
		// Without a router the entry is kept, not cleared.
		if (router == null) return null;
		if (entry.host() != host
				|| entry.containerId() != host.containerId()
				|| !router.getLevel().dimension().equals(entry.dimension())
				|| !router.getBlockPos().equals(entry.pos())) return null;
		LAST.remove(player.getUUID()); // an undo is taken once
		return entry.paste();
	}

	/** Whether the player's held paste was made in this panel. */
	static boolean heldIn(UUID player, RouterEditHost host) {
		Entry entry = LAST.get(player);
		// Checks only the panel, not the router's position as take does.
		return entry != null && entry.host() == host;
	}

	/** Whether the player has a paste undo held. */
	public static boolean has(UUID player) { return LAST.containsKey(player); }

	/** Clears the entry when the panel that recorded it closes. */
	public static void closed(Player player, RouterEditHost host) {
		// Entries are only ever recorded for server players.
		if (!(player instanceof ServerPlayer)) return;
		Entry entry = LAST.get(player.getUUID());
		if (entry != null && entry.host() == host) LAST.remove(player.getUUID());
	}

	/** Clears the player's entry. */
	public static void forget(UUID player) { LAST.remove(player); }

	/** Clears every entry. */
	public static void reset() { LAST.clear(); }
}
