/*
 * Keeps world-wide saved data that gives each player UUID a shelf of reusable TV items: components
 * and themes keyed by their stripped name, pixel arts keyed by their id, and a picture bin mapping
 * image hash to display name. Each mutating method checks its input, creates the player's shelf on
 * demand, applies the caps (count limits from Config, a per-player component byte budget and
 * MAX_PICTURES), calls drop so a shelf left empty is removed, and calls setDirty so save writes
 * the change. A running byte total per shelf is kept in step with the component map by
 * putComponent, removeComponent and renameComponent. save and load turn the shelves into a list of
 * per-player NBT compounds and back.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.DynamicOps;

import io.github.sylelor.wirelessautomate.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Per-player storage of reusable components, themes, pixel art and pictures. */
public final class TvLibrary extends SavedData {

	/**
	 * Key of this data in the overworld's data storage; changing it would orphan previously saved
	 * libraries.
	 */
	public static final String DATA_NAME = "wirelessautomate_tv_library";

	public static final SavedData.Factory<TvLibrary> FACTORY =
			new SavedData.Factory<>(TvLibrary::new, TvLibrary::load);

	/**
	 * A single instance serves the whole server: on first access the factory either loads the
	 * stored tag through load or creates an empty library with the constructor.
	 */
	public static TvLibrary get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
	}

	public enum Result { OK, FULL, INVALID, TOO_BIG, MISSING, EXISTS, TOO_MANY_PICTURES }

	/** Cap on the summed encoded size of one player's stored components. */
	public static final int MAX_COMPONENT_BYTES_PER_PLAYER = 256 * 1024;

	/** Cap on the pictures stored in one player's bin. */
	public static final int MAX_PICTURES = 64;

	/** One shelf row: a stored image's content hash and its display name. */
	public record PictureEntry(String hash, String name) {}

	/** Encoded NBT size of a component. */
	private static int sizeOf(TvComponent component) {
		// Measures the component exactly as save would encode it; getOrThrow throws if the codec
		// cannot encode it.
		return sizeOf(TvComponent.CODEC.encodeStart(NbtOps.INSTANCE, component).getOrThrow());
	}

	private static int sizeOf(Tag tag) {
		// The result never exceeds Integer.MAX_VALUE, so callers can sum sizes in int.
		return (int) Math.min((long) tag.sizeInBytes(), Integer.MAX_VALUE);
	}

	/** A player's stored items. {@code bytes} mirrors the components' summed sizes so the cap
	 *  never re-measures siblings. */
	private static final class Shelf {
		/**
		 * Invariant: sizes has the same keys as components, and bytes equals the sum of the values
		 * in sizes.
		 */
		final Map<String, TvComponent> components = new LinkedHashMap<>();
		final Map<String, Integer> sizes = new HashMap<>();
		int bytes;
		final Map<String, TvTheme> themes = new LinkedHashMap<>();
		/**
		 * Keyed by the art's own id, so saving an art with an existing id replaces it rather than
		 * adding one.
		 */
		final Map<java.util.UUID, TvPixelArt> arts = new LinkedHashMap<>();
		// hash -> display name
		final Map<String, String> pictures = new LinkedHashMap<>();

		/**
		 * sizes and bytes are left out because they follow components.
		 */
		boolean isEmpty() {
			return components.isEmpty() && themes.isEmpty() && arts.isEmpty() && pictures.isEmpty();
		}
	}

	/** player -> their stored shelf. */
	private final Map<UUID, Shelf> shelves = new LinkedHashMap<>();

	private static void putComponent(Shelf shelf, String name, TvComponent component, int size) {
		// Map.put returns the size previously stored under this name, so a replacement only adds
		// the difference: old 100 bytes, new 150 bytes gives bytes += 50.
		final var prev = shelf.sizes.put(name, size);
		shelf.bytes += size - (prev == null ? 0 : prev);
		shelf.components.put(name, component);
	}

	private static void removeComponent(Shelf shelf, String name) {
		final var prev = shelf.sizes.remove(name);
		// A name that was not stored subtracts nothing.
		shelf.bytes -= prev == null ? 0 : prev;
		shelf.components.remove(name);
	}

	/**
	 * Each returns an unmodifiable copy in insertion order, or an empty list for a player with no
	 * shelf.
	 */
	public List<TvComponent> components(UUID player) { final var s = shelves.get(player); return s == null ? List.of() : List.copyOf(s.components.values()); }
	public List<TvTheme> themes(UUID player) { final var s = shelves.get(player); return s == null ? List.of() : List.copyOf(s.themes.values()); }
	public List<TvPixelArt> arts(UUID player) { final var s = shelves.get(player); return s == null ? List.of() : List.copyOf(s.arts.values()); }

	/** The stored pictures, hashes and names ready for a shelf row. */
	public List<PictureEntry> pictures(UUID player) {
		final var s = shelves.get(player);
		if (s == null || s.pictures.isEmpty()) return List.of();
		final var out = new ArrayList<PictureEntry>(s.pictures.size());
		for (final var e : s.pictures.entrySet()) out.add(new PictureEntry(e.getKey(), e.getValue()));
		return out;
	}

	/** Every picture hash the player holds, including those inside stored components. */
	public List<String> pictureHashes(UUID player) { final var s = shelves.get(player); return s == null ? List.of() : held(s); }

	/** The bin's hashes plus those still held by stored components, without duplicates. */
	private static List<String> held(Shelf shelf) {
		// Bin hashes come first in bin order, followed by any extra hashes from components;
		// contains is a linear scan, so the cost grows with the square of the hash count.
		final var out = new ArrayList<String>(shelf.pictures.keySet());
		for (final var c : shelf.components.values()) for (final var pic : c.pictures()) if (!out.contains(pic.hash())) out.add(pic.hash());
		return out;
	}

	/** Whether the hash is in the player's picture bin. */
	public boolean hasPicture(UUID player, String hash) {
		final var s = shelves.get(player); return s != null && s.pictures.containsKey(hash);
	}

	public Result addPicture(UUID player, String hash, String name) {
		// The hash is checked before any shelf is created, so an invalid request leaves the
		// library untouched.
		if (!TvImageHash.valid(hash)) return Result.INVALID;
		final var shelf = shelves.computeIfAbsent(player, k -> new Shelf());
		if (shelf.pictures.containsKey(hash)) return Result.EXISTS;
		// The cap is checked only after the duplicate check, so an existing hash reports EXISTS
		// even when the bin is full.
		if (shelf.pictures.size() >= MAX_PICTURES) { drop(player, shelf); return Result.FULL; }
		shelf.pictures.put(hash, pictureName(name));
		setDirty();
		return Result.OK;
	}

	/** Strips and cuts a name, falling back to a default label when nothing is left. */
	static String pictureName(String name) {
		final var clean = TvText.cut(name.strip(), TvLibraryPicture.MAX_NAME);
		return clean.isEmpty() ? "Imagem" : clean;
	}

	public Result renamePicture(UUID player, String hash, String to) {
		final var shelf = shelves.get(player);
		if (shelf == null || !shelf.pictures.containsKey(hash)) return Result.MISSING;
		// A blank new name is rejected here, so a rename never falls back to the default label.
		if (to.strip().isEmpty()) return Result.INVALID;
		shelf.pictures.put(hash, pictureName(to));
		setDirty();
		return Result.OK;
	}

	/** Removes from the bin only; stored components keep their copies. */
	public Result removePicture(UUID player, String hash) {
		final var shelf = shelves.get(player);
		// Map.remove returns null when the hash was absent, which covers the missing case in one
		// step.
		if (shelf == null || shelf.pictures.remove(hash) == null) return Result.MISSING;
		// If the picture was the shelf's last item, the shelf itself is removed.
		drop(player, shelf);
		setDirty();
		return Result.OK;
	}

	/** Strips a hash from the bin and from every stored component on every shelf. Returns who actually changed. */
	public List<UUID> removePictureEverywhere(String hash) {
		final var affected = new ArrayList<UUID>();
		// Iterates over a copy of the entries because drop may remove shelves from the map during
		// the loop.
		for (final var e : new ArrayList<>(shelves.entrySet())) {
			final var shelf = e.getValue();
			boolean changed = shelf.pictures.remove(hash) != null;
			// Iterates over a copy so putComponent can write into the component map inside the
			// loop.
			for (final var c : new ArrayList<>(shelf.components.values())) {
				final var kept = without(c.pictures(), hash);
				if (kept == null) continue;
				final var replaced = c.withPictures(kept);
				// The component is re-measured because its picture list is part of the encoded
				// size, which keeps bytes accurate.
				putComponent(shelf, replaced.name(), replaced, sizeOf(replaced));
				changed = true;
			}
			if (changed) { affected.add(e.getKey()); drop(e.getKey(), shelf); }
		}
		// The library is marked dirty only when at least one shelf changed.
		if (!affected.isEmpty()) setDirty();
		return affected;
	}

	@Nullable
	private static List<TvPicture> without(List<TvPicture> pictures, String hash) {
		// Removes every picture with this hash; null means no match, so the caller leaves
		// that component untouched.
		final var kept = new ArrayList<TvPicture>(pictures);
		// removeIf reports whether anything matched, which chooses between the new list and null.
		return kept.removeIf(p -> p.hash().equals(hash)) ? kept : null;
	}

	/** Every hash still held, per player. */
	public Map<UUID, List<String>> pictureRefs() {
		final var out = new HashMap<UUID, List<String>>();
		for (final var e : shelves.entrySet()) {
			final var held = held(e.getValue());
			// Players holding no hashes are left out of the map entirely.
			if (!held.isEmpty()) out.put(e.getKey(), held);
		}
		return out;
	}

	public Result saveArt(UUID player, TvPixelArt art) {
		final var name = art.name().strip();
		if (name.isEmpty()) return Result.INVALID;
		final var shelf = shelves.computeIfAbsent(player, k -> new Shelf());
		// The count cap applies only to new ids; replacing an existing art is allowed even at the
		// limit.
		if (!shelf.arts.containsKey(art.id()) && shelf.arts.size() >= Config.tvMaxArts()) {
			drop(player, shelf); return Result.FULL;
		}
		// same instance when the name needed no stripping
		shelf.arts.put(art.id(), name.equals(art.name()) ? art : art.withName(name));
		setDirty();
		return Result.OK;
	}

	public Result renameArt(UUID player, UUID id, String to) {
		final var shelf = shelves.get(player);
		if (shelf == null || !shelf.arts.containsKey(id)) return Result.MISSING;
		// The new name is stripped but not cut to a length here.
		final var clean = to.strip();
		if (clean.isEmpty()) return Result.INVALID;
		shelf.arts.put(id, shelf.arts.get(id).withName(clean));
		setDirty();
		return Result.OK;
	}

	public Result removeArt(UUID player, UUID id) {
		final var shelf = shelves.get(player);
		if (shelf == null || shelf.arts.remove(id) == null) return Result.MISSING;
		drop(player, shelf);
		setDirty();
		return Result.OK;
	}

	public Result saveComponent(UUID player, TvComponent component) {
		final var name = component.name().strip();
		// A component needs a non-blank name and between one and Config.tvMaxElements() pieces.
		if (name.isEmpty() || component.pieces().isEmpty()) return Result.INVALID;
		if (component.pieces().size() > Config.tvMaxElements()) return Result.INVALID;
		final var shelf = shelves.computeIfAbsent(player, k -> new Shelf());
		// Overwriting a component of the same name does not count toward the limit.
		if (!shelf.components.containsKey(name) && shelf.components.size() >= Config.tvMaxComponents()) {
			drop(player, shelf); return Result.FULL;
		}
		// the cap counts the other components plus this one's new size
		final var stored = new TvComponent(name, component.pieces(), component.layout(), component.pictures());
		final int size = sizeOf(stored);
		// Example: bytes 250000, an existing entry of 20000 under this name and a new size of
		// 40000 give others 230000, and 230000 + 40000 = 270000 exceeds 262144, so the result is
		// FULL and nothing changes.
		final int others = shelf.bytes - shelf.sizes.getOrDefault(name, 0);
		if (others + size > MAX_COMPONENT_BYTES_PER_PLAYER) {
			// When the shelf was created just for this call it is still empty, and drop removes it
			// again.
			drop(player, shelf);
			return Result.FULL;
		}
		putComponent(shelf, name, stored, size);
		setDirty();
		return Result.OK;
	}

	public Result saveTheme(UUID player, TvTheme theme) {
		final var name = theme.name().strip();
		if (name.isEmpty()) return Result.INVALID;
		final var shelf = shelves.computeIfAbsent(player, k -> new Shelf());
		if (!shelf.themes.containsKey(name) && shelf.themes.size() >= Config.tvMaxThemes()) {
			drop(player, shelf); return Result.FULL;
		}
		// A copy is stored under the stripped name so the key matches the theme's own name.
		shelf.themes.put(name, new TvTheme(name, theme.bg(), theme.card(), theme.text(), theme.muted(), theme.high(), theme.low()));
		setDirty();
		return Result.OK;
	}

	public Result renameComponent(UUID player, String from, String to) {
		final var shelf = shelves.get(player);
		final var name = TvText.cut(to.strip(), TvComponent.MAX_NAME);
		if (shelf == null || !shelf.components.containsKey(from)) return Result.MISSING;
		if (name.isEmpty()) return Result.INVALID;
		// renaming onto another entry would overwrite it
		if (!name.equals(from) && shelf.components.containsKey(name)) return Result.EXISTS;
		// only the name moves, but the name is part of the encoded size, so it is re-measured
		final var old = shelf.components.get(from);
		final var renamed = new TvComponent(name, old.pieces(), old.layout(), old.pictures());
		final int size = sizeOf(renamed);
		// bytes is updated before sizes is rebuilt so the old size can still be found under from.
		// Example: old 120, new 125 gives bytes += 5.
		rebuild(shelf.components, from, name, renamed);
		shelf.bytes += size - shelf.sizes.getOrDefault(from, 0);
		// Rebuilding sizes with the same key swap keeps its keys matching components.
		rebuild(shelf.sizes, from, name, size);
		setDirty();
		return Result.OK;
	}

	public Result renameTheme(UUID player, String from, String to) {
		final var shelf = shelves.get(player);
		final var name = TvText.cut(to.strip(), TvTheme.MAX_NAME);
		if (shelf == null || !shelf.themes.containsKey(from)) return Result.MISSING;
		if (name.isEmpty()) return Result.INVALID;
		if (!name.equals(from) && shelf.themes.containsKey(name)) return Result.EXISTS;
		final var old = shelf.themes.get(from);
		// Themes have no byte tracking, so only the key and the stored name change.
		rebuild(shelf.themes, from, name, new TvTheme(name, old.bg(), old.card(), old.text(), old.muted(), old.high(), old.low()));
		setDirty();
		return Result.OK;
	}

	public Result removeComponent(UUID player, String name) {
		final var shelf = shelves.get(player);
		if (shelf == null || !shelf.components.containsKey(name)) return Result.MISSING;
		// The helper is used so bytes and sizes stay in step with the removal.
		removeComponent(shelf, name);
		drop(player, shelf);
		setDirty();
		return Result.OK;
	}

	public Result removeTheme(UUID player, String name) {
		final var shelf = shelves.get(player);
		if (shelf == null || shelf.themes.remove(name) == null) return Result.MISSING;
		drop(player, shelf);
		setDirty();
		return Result.OK;
	}

	/** Removes a shelf that has become empty. */
	private void drop(UUID player, Shelf shelf) {
		// Removing empty shelves keeps save from writing players who have nothing stored.
		if (shelf.isEmpty()) shelves.remove(player);
	}

	/** Swaps a key in place, keeping iteration order. */
	private static <V> void rebuild(Map<String, V> map, String from, String to, V value) {
		// The map is copied and refilled so the renamed entry keeps its position. When from equals
		// to, only the value is replaced; callers return EXISTS beforehand so to never collides
		// with another key.
		final var copy = new LinkedHashMap<>(map);
		map.clear();
		for (final var e : copy.entrySet()) {
			if (e.getKey().equals(from)) map.put(to, value); else map.put(e.getKey(), e.getValue());
		}
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		final var players = new ListTag();
		for (final var e : shelves.entrySet()) {
			final var pt = new CompoundTag();
			pt.putUUID("player", e.getKey());
			final var comps = new ListTag();
			for (final var c : e.getValue().components.values()) comps.add(TvComponent.CODEC.encodeStart(NbtOps.INSTANCE, c).getOrThrow());
			final var themes = new ListTag();
			for (final var t : e.getValue().themes.values()) themes.add(TvCodecs.THEME.encodeStart(NbtOps.INSTANCE, t).getOrThrow());
			pt.put("components", comps);
			pt.put("themes", themes);
			if (!e.getValue().arts.isEmpty()) {
				final var arr = new ListTag();
				for (final var a : e.getValue().arts.values()) arr.add(TvPixelArt.CODEC.encodeStart(NbtOps.INSTANCE, a).getOrThrow());
				pt.put("arts", arr);
			}
			if (!e.getValue().pictures.isEmpty()) {
				final var arr = new ListTag();
				for (final var p : e.getValue().pictures.entrySet()) {
					final var item = new CompoundTag();
					// Each picture becomes a small compound holding its hash and display name, the
					// shape load reads back.
					item.putString("hash", p.getKey());
					item.putString("name", p.getValue());
					arr.add(item);
				}
				pt.put("pictures", arr);
			}
			players.add(pt);
		}
		tag.put("players", players);
		return tag;
	}

	// safe parsing: one bad element only drops itself
	public static TvLibrary load(CompoundTag tag, HolderLookup.Provider registries) {
		final var lib = new TvLibrary();
		// Elements that are not compounds are skipped, and a missing list reads as empty.
		final var players = tag.getList("players", Tag.TAG_COMPOUND);
		for (int i = 0; i < players.size(); i++) {
			final var pt = players.getCompound(i);
			// An entry without a player UUID is dropped entirely.
			if (!pt.hasUUID("player")) continue;
			final var shelf = new Shelf();
			final var comps = pt.getList("components", Tag.TAG_COMPOUND);
			for (int j = 0; j < comps.size(); j++) {
				final var el = comps.get(j);
				TvComponent.CODEC.parse(NbtOps.INSTANCE, el).result()
						.ifPresent(c -> putComponent(shelf, c.name(), c, sizeOf(el)));
			}
			final var themes = pt.getList("themes", Tag.TAG_COMPOUND);
			for (int j = 0; j < themes.size(); j++) {
				TvCodecs.THEME.parse(NbtOps.INSTANCE, themes.get(j)).result()
						.ifPresent(t -> shelf.themes.put(t.name(), t));
			}
			final var arts = pt.getList("arts", Tag.TAG_COMPOUND);
			for (int j = 0; j < arts.size(); j++) {
				TvPixelArt.CODEC.parse(NbtOps.INSTANCE, arts.get(j)).result()
						.ifPresent(a -> shelf.arts.putIfAbsent(a.id(), a));
			}
			final var pics = pt.getList("pictures", Tag.TAG_COMPOUND);
			// Reading stops once MAX_PICTURES entries are kept. Invalid hashes are skipped, the
			// first occurrence of a hash wins, and each name passes through pictureName.
			for (int j = 0; j < pics.size() && shelf.pictures.size() < MAX_PICTURES; j++) {
				final var item = pics.getCompound(j);
				final var hash = item.getString("hash");
				if (TvImageHash.valid(hash)) shelf.pictures.putIfAbsent(hash, pictureName(item.getString("name")));
			}
			// Empty shelves are not kept, matching drop's rule. A repeated player UUID replaces
			// the shelf read earlier.
			if (!shelf.isEmpty()) lib.shelves.put(pt.getUUID("player"), shelf);
		}
		return lib;
	}
}
