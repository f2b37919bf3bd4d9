/*
 * Block entity for a screen that holds a layout sized to a multi-block area, a list of linked
 * machine positions, an owner, an access list and derived art references. Every layout or area
 * edit is clamped to the area, bumps revision and pushes a block update. Server saves and client
 * update tags share writeShared and readShared but encode the layout differently, and owner and
 * access are kept out of the client copy. Loading registers the entity in TvLoaded and tells
 * TvImageStore whenever its pictures change.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.DataResult;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class TvBlockEntity extends BlockEntity {

	@Nullable
	private UUID owner;
	private TvAccess access = TvAccess.EMPTY;

	private TvArea area = TvArea.SINGLE;
	private TvLayout layout = TvLayout.EMPTY;
	/**
	 * Increased by every changed() call and carried in both the saved and the client tags.
	 */
	private int revision;

	/**
	 * Null means stale: artRefs() rebuilds the list from the layout on its next use.
	 */
	@Nullable
	private List<TvArtRef> artRefs;
	private long artKey;

	private int artsVersion;

	/**
	 * Set on server load when TvImageStore lacks some of the layout's pictures; cleared by
	 * dropMissingPictures.
	 */
	private boolean picturesStale;

	/**
	 * Read from the client tag; true when the layout has pictures and TvImageConfig.enabled() was
	 * false on the writing side.
	 */
	private boolean picturesOff;

	private TvArtSender.@Nullable Feed artFeed;

	// Cap on links read back from NBT, independent of the configured limit.
	private static final int HARD_LINKS = 256;

	private final List<GlobalPos> links = new ArrayList<>();
	/**
	 * Read-only view returned by links(), so changes can only go through link and unlink, which
	 * enforce the limit and send the update.
	 */
	private final List<GlobalPos> linksView = Collections.unmodifiableList(links);

	@Nullable
	private TvFeed feed;

	/**
	 * Cached bounds, reused until the area (compared by reference) or the facing differs.
	 */
	@Nullable
	private AABB renderBox;
	@Nullable
	private TvArea renderBoxArea;
	@Nullable
	private Direction renderBoxFacing;

	public TvBlockEntity(final BlockPos pos, final BlockState state) {
		super(ModBlockEntities.SIGNAL_SCREEN.get(), pos, state);
	}

	@Nullable
	public UUID owner() {
		return owner;
	}

	public void setOwner(final UUID owner) {
		this.owner = owner;
		setChanged();
	}

	public TvAccess access() {
		return access;
	}

	/**
	 * Access is not part of the client tag, so this only marks the chunk as needing a save and
	 * sends no block update.
	 */
	public void setAccess(final TvAccess access) {
		if (access.equals(this.access))
			return;
		this.access = access;
		if (level != null)
			level.blockEntityChanged(worldPosition);
	}

	public TvArea area() {
		return area;
	}

	public TvLayout layout() {
		return layout;
	}

	public int revision() {
		return revision;
	}

	public List<TvArtRef> artRefs() {
		// On the server, freshly built non-empty refs mark the chunk unsaved so that their hashes
		// get written.
		if (artRefs == null) {
			setArtRefs(TvArtRef.of(layout));
			if (level != null && !level.isClientSide && !artRefs.isEmpty())
				level.blockEntityChanged(worldPosition);
		}
		return artRefs;
	}

	public long artKey() {
		// Ensures artKey matches the current refs before it is read.
		artRefs();
		return artKey;
	}

	private void setArtRefs(final List<TvArtRef> refs) {
		this.artRefs = refs;
		this.artKey = TvArtRef.key(refs);
	}

	public void resolveArts(final List<TvPixelArt> arts) {
		// Swaps in the image data without bumping revision, saving or syncing; only artsVersion
		// changes.
		this.layout = layout.withImages(arts);
		this.artsVersion++;
	}

	public int artsVersion() {
		return artsVersion;
	}

	public boolean picturesOff() {
		return picturesOff;
	}

	boolean picturesStale() {
		return picturesStale;
	}

	void dropMissingPictures(final TvImageStore store) {
		picturesStale = false;
		final TvLayout resolved = store.resolve(layout);
		// Reference comparison: getting the same instance back from the store means nothing to
		// prune; otherwise the pruned layout goes through setLayout and is saved and synced.
		if (resolved != layout)
			setLayout(resolved.prunedImages());
	}

	TvArtSender.@Nullable Feed artFeed() {
		return artFeed;
	}

	void setArtFeed(final TvArtSender.@Nullable Feed feed) {
		this.artFeed = feed;
	}

	public List<GlobalPos> links() {
		return linksView;
	}

	public boolean hasLink(final GlobalPos machine) {
		return links.contains(machine);
	}

	public boolean link(final GlobalPos machine) {
		// Duplicates are refused with false, as is any link once the list has reached
		// Config.tvMaxLinks().
		if (links.contains(machine) || links.size() >= Config.tvMaxLinks())
			return false;
		links.add(machine);
		linksChanged();
		return true;
	}

	public boolean unlink(final GlobalPos machine) {
		if (!links.remove(machine))
			return false;
		linksChanged();
		return true;
	}

	/**
	 * Saves and resends to clients without bumping revision.
	 */
	private void linksChanged() {
		setChanged();
		if (level != null) {
			final BlockState state = getBlockState();
			level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
		}
	}

	@Nullable
	public TvFeed feed() {
		return feed;
	}

	TvFeed feedOrCreate() {
		if (feed == null)
			feed = new TvFeed();
		return feed;
	}

	public boolean canEdit(final ServerPlayer player) {
		return canManage(player) || access.includes(player.getUUID());
	}

	public boolean canManage(final ServerPlayer player) {
		// Requires permission level 2 or being the stored owner; with no owner, only the
		// permission check can pass.
		return player.hasPermissions(2) || (owner != null && owner.equals(player.getUUID()));
	}

	public void setArea(final TvArea area) {
		// The call does nothing only when both the area and the clamped layout are unchanged.
		final TvLayout clamped = layout.clampedTo(area);
		if (area.equals(this.area) && clamped.equals(layout))
			return;
		this.area = area;
		this.layout = clamped;

		if (level != null) {
			final BlockState state = getBlockState();
			// EXPANDED records whether the area has more than one cell; it is written only when
			// the state has that property and its value differs.
			final boolean expanded = area.cells() > 1;
			if (state.hasProperty(TvBlock.EXPANDED) && state.getValue(TvBlock.EXPANDED) != expanded)
				level.setBlock(worldPosition, state.setValue(TvBlock.EXPANDED, expanded), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
		}

		changed();
	}

	public void setLayout(final TvLayout layout) {
		setLayout(layout, null);
	}

	public void setLayout(final TvLayout layout, @Nullable final List<TvArtRef> refs) {
		final TvLayout clamped = layout.clampedTo(area);
		if (clamped.equals(this.layout))
			return;
		final boolean sameArts = clamped.images().equals(this.layout.images());
		final boolean samePictures = clamped.pictures().equals(this.layout.pictures());
		this.layout = clamped;
		// Given refs replace the current ones; otherwise refs are dropped for a lazy rebuild, but
		// only when the image list changed.
		if (refs != null)
			setArtRefs(refs);
		else if (!sameArts)
			artRefs = null;
		// Only picture changes, and only with a server present, are reported to the image store.
		if (!samePictures && level != null && level.getServer() != null)
			TvImageStore.get(level.getServer()).screenChanged(this);
		changed();
	}

	private void changed() {
		revision++;
		setChanged();
		if (level != null) {
			final BlockState state = getBlockState();
			level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Moves from the anchor block toward the facing's right by area.rightOf(cell), then upward by
	 * area.upOf(cell).
	 */
	public BlockPos cellPos(final int cell) {
		final Direction facing = getBlockState().getValue(TvBlock.FACING);
		return worldPosition
				.relative(TvBlock.rightOf(facing), area.rightOf(cell))
				.above(area.upOf(cell));
	}

	public AABB renderBox() {
		final Direction facing = getBlockState().getValue(TvBlock.FACING);
		if (renderBox == null || renderBoxArea != area || renderBoxFacing != facing) {
			renderBox = box(worldPosition, facing, area);
			renderBoxArea = area;
			renderBoxFacing = facing;
		}
		return renderBox;
	}

	/**
	 * Joins the unit boxes of cell 0 and the last cell with minmax, giving one box that spans
	 * both.
	 */
	public static AABB box(final BlockPos anchor, final Direction facing, final TvArea area) {
		final Direction right = TvBlock.rightOf(facing);
		final int last = area.cells() - 1;
		final BlockPos one = anchor.relative(right, area.rightOf(0)).above(area.upOf(0));
		final BlockPos other = anchor.relative(right, area.rightOf(last)).above(area.upOf(last));
		return new AABB(one).minmax(new AABB(other));
	}


	@Override
	public void onLoad() {
		super.onLoad();
		TvLoaded.add(this);
		// Server side only, and only when the layout has pictures: registers the screen with the
		// store and flags it stale if any picture is absent.
		if (level != null && !level.isClientSide && level.getServer() != null && !layout.pictures().isEmpty()) {
			final TvImageStore store = TvImageStore.get(level.getServer());
			store.screenChanged(this);
			picturesStale = !store.hasAll(layout);
		}
	}

	@Override
	public void setRemoved() {
		TvLoaded.remove(this);
		super.setRemoved();
	}

	@Override
	public void onChunkUnloaded() {
		TvLoaded.remove(this);
		super.onChunkUnloaded();
	}


	private void writeShared(final CompoundTag tag, final boolean client) {
		tag.putInt("width", area.width());
		tag.putInt("height", area.height());
		tag.putInt("anchor_col", area.anchorCol());
		tag.putInt("anchor_row", area.anchorRow());
		tag.putInt("revision", revision);
		if (client) {
			tag.put("layout", TvArtRef.clientTag(layout, artRefs()));
			// The flag is written only when true; readShared's getBoolean reads its absence as
			// false.
			if (!layout.pictures().isEmpty() && !TvImageConfig.enabled())
				tag.putBoolean("pictures_off", true);
		} else {
			TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).result().ifPresent(nbt -> tag.put("layout", nbt));

			// Hashes are saved only when every image has a ref, matched one to one by count;
			// otherwise the key is left out.
			if (artRefs != null && !artRefs.isEmpty() && artRefs.size() == layout.images().size()) {
				final long[] hashes = new long[artRefs.size()];
				for (int i = 0; i < hashes.length; i++)
					hashes[i] = artRefs.get(i).hash();
				tag.putLongArray(HASHES_KEY, hashes);
			}
		}

		if (!links.isEmpty()) {
			final ListTag list = new ListTag();
			for (final GlobalPos link : links)
				GlobalPos.CODEC.encodeStart(NbtOps.INSTANCE, link).result().ifPresent(list::add);
			tag.put("links", list);
		}
	}

	private static final String HASHES_KEY = "art_hashes";

	private void readShared(final CompoundTag tag) {
		TvArea read = TvArea.SINGLE;
		final int width = tag.getInt("width");
		final int height = tag.getInt("height");
		final int col = tag.getInt("anchor_col");
		final int row = tag.getInt("anchor_row");
		// An area with a size below 1 or an anchor outside it falls back to SINGLE; for example,
		// width 3, height 2, column 1, row 0 is kept, but column 3 is not.
		if (width >= 1 && height >= 1 && col >= 0 && col < width && row >= 0 && row < height)
			read = new TvArea(width, height, col, row);
		this.area = read;
		this.revision = tag.getInt("revision");
		this.picturesOff = tag.getBoolean("pictures_off");

		TvLayout loaded = TvLayout.EMPTY;
		final Tag layoutTag = tag.get("layout");
		if (layoutTag != null) {
			final DataResult<TvLayout> result = TvLayout.CODEC.parse(NbtOps.INSTANCE, layoutTag);
			if (result.result().isPresent()) {
				loaded = result.result().get();
			} else {
				WirelessAutomate.LOGGER.warn("Tela de Sinal em {} com layout ilegível; começa vazia", worldPosition);
			}
		}
		this.layout = loaded;

		// TvArtRef.read on the layout tag is tried first, then the saved hashes; if both give
		// null, artRefs stays null and is rebuilt lazily.
		List<TvArtRef> refs = TvArtRef.read(layoutTag);
		if (refs == null)
			refs = TvArtRef.of(loaded, tag.getLongArray(HASHES_KEY));
		if (refs != null)
			setArtRefs(refs);
		else
			artRefs = null;

		links.clear();
		if (tag.get("links") instanceof final ListTag list) {
			// Stops at HARD_LINKS entries and skips duplicates and any entry that fails to parse.
			for (int i = 0; i < list.size() && links.size() < HARD_LINKS; i++)
				GlobalPos.CODEC.parse(NbtOps.INSTANCE, list.get(i)).result()
						.filter(link -> !links.contains(link))
						.ifPresent(links::add);
		}
	}

	@Override
	protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		writeShared(tag, false);
		if (owner != null)
			tag.putUUID("owner", owner);
		final CompoundTag access = this.access.save();
		if (access != null)
			tag.put("access", access);
	}

	@Override
	protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Pictures are captured before readShared replaces the layout, so the store is told only
		// when they actually changed.
		final List<TvPicture> before = layout.pictures();
		readShared(tag);
		owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
		access = TvAccess.load(tag.get("access"));
		if (level != null && !level.isClientSide && level.getServer() != null && !layout.pictures().equals(before)) {
			final TvImageStore store = TvImageStore.get(level.getServer());
			store.screenChanged(this);
			picturesStale = !store.hasAll(layout);
		}
	}

	@Override
	public boolean onlyOpCanSetNbt() {
		return true;
	}

	@Override
	public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
		final CompoundTag tag = new CompoundTag();
		// The client form has no owner or access, and its layout is whatever TvArtRef.clientTag
		// produces.
		writeShared(tag, true);
		return tag;
	}

	@Override
	@Nullable
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		// create(this) builds the packet from getUpdateTag, so update packets carry the same
		// client form.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
		// Owner and access are not in this tag, so they keep whatever values they had on the
		// client.
		readShared(tag);
		TvClientHooks.changed.accept(this);
	}

	@Override
	public void onDataPacket(final Connection net, final ClientboundBlockEntityDataPacket packet, final HolderLookup.Provider registries) {
		handleUpdateTag(packet.getTag(), registries);
	}
}
