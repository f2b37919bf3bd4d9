/*
 * Builds and carries the state for the signal screen editor on both sides of the connection. On
 * the server, `open` gathers everything into one Data record: the networks the player can use, the
 * linked positions with their storage kind, the first binding's network and type, the size and
 * image limits, and an access view that is filled only for managers. It writes that record into
 * the open-menu buffer. The buffer-taking constructor reads it back, so `Data.write` and
 * `Data.read` must stay field-for-field in the same order. Only the server instance holds the
 * TvBlockEntity, and later access and suggestion payloads replace the cached state and bump
 * version counters.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;
import io.github.sylelor.wirelessautomate.packet.TvAccessPayload;
import io.github.sylelor.wirelessautomate.registry.ModMenus;
import io.github.sylelor.wirelessautomate.storage.StorageBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvAccessActions;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvArtSender;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvImageConfig;
import io.github.sylelor.wirelessautomate.tv.TvImageLimits;
import io.github.sylelor.wirelessautomate.tv.TvImageStore;
import io.github.sylelor.wirelessautomate.tv.TvPictureSender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/// Server-built menu for the signal screen editor. Candidates are filtered by
/// `WaNetwork#canUse`, sorted once here, then copied into the menu data that
/// is sent to the client when the menu opens.
public class TvMenu extends AbstractContainerMenu implements SuggestionsMenu {
    /// Upper bound on the networks sent to and read by the client.
    public static final int MAX_NETWORKS = 256;

    /**
     * Upper bound on the linked positions that `open` collects and that `Data.read` accepts from
     * the buffer.
     */
    public static final int MAX_LINKS = 64;
    /**
     * Squared reach of 8 blocks (64), compared against `distanceToSqr` so no square root is
     * needed.
     */
    private static final double REACH_SQ = 8.0 * 8.0;

    public record NetworkChoice(UUID id, String name, int color) {
        /**
         * Wire order is id, then name, then color; names are capped at 64 characters by
         * `stringUtf8(64)`.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NetworkChoice> STREAM_CODEC = StreamCodec.composite(UUIDUtil.STREAM_CODEC, NetworkChoice::id,
                ByteBufCodecs.stringUtf8(64), NetworkChoice::name,
                ByteBufCodecs.INT, NetworkChoice::color, NetworkChoice::new);
    }

    /// One linked position of the screen. `kind` is the storage machine
    /// kind's serialized name, blank when the target is not loaded or is not
    /// a storage block.
    public record LinkChoice(GlobalPos pos, String kind) {
        /**
         * The kind string is capped at 32 characters, and it may be empty when `linkKind` found no
         * loaded storage block.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LinkChoice> STREAM_CODEC = StreamCodec.composite(
                GlobalPos.STREAM_CODEC, LinkChoice::pos,
                ByteBufCodecs.stringUtf8(32), LinkChoice::kind,
                LinkChoice::new);
    }

    /// Image-upload rules for the open editor, computed on the server from the
    /// image limits, the player's op status and the upload ban list.
    public record ImageRules(boolean enabled, boolean canUpload, int maxFileBytes, int maxSize,
                             int maxFrames, int maxPerScreen) {
        /**
         * Writes the two flags first and then the four limits as varints; the decoder reads them
         * back in the same order into the constructor.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ImageRules> STREAM_CODEC = StreamCodec.of((b, r) -> {
            b.writeBoolean(r.enabled).writeBoolean(r.canUpload);
            b.writeVarInt(r.maxFileBytes).writeVarInt(r.maxSize).writeVarInt(r.maxFrames).writeVarInt(r.maxPerScreen);
        }, b -> new ImageRules(b.readBoolean(), b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt()));

        /**
         * Upload is allowed only if images are enabled, the ops-only rule passes (any player when
         * it is off, otherwise permission level 2 or higher), and the player's UUID is not on the
         * store's ban list. For example, enabled with opsOnly on and a level-0 player gives
         * canUpload false while enabled stays true.
         */
        static ImageRules of(ServerPlayer player) {
            TvImageLimits limits = TvImageConfig.limits(player.server);
            boolean canUpload = limits.enabled()
                    && (!limits.opsOnly() || player.hasPermissions(2))
                    && !TvImageStore.get(player.server).banned(player.getUUID());
            return new ImageRules(limits.enabled(), canUpload, limits.maxFileBytes(),
                    limits.maxSize(), limits.maxFrames(), limits.maxPerScreen());
        }
    }

    /**
     * The record fields appear in the same order that `write` emits them, and `read` consumes them
     * in that order.
     */
    private record Data(BlockPos pos, TvArea area, int maxWidth, int maxHeight,
                        int maxLayoutBytes, int maxArts, int maxImagePixels,
                        ImageRules images,
                        @Nullable UUID currentNetwork, String currentType,
                        List<NetworkChoice> networks, List<LinkChoice> links,
                        boolean manage, TabletSnapshot.AccessView access) {
        /**
         * Mirrors `write` step by step; any change to one method needs the same change in the
         * other, or every later field is misread.
         */
        static Data read(RegistryFriendlyByteBuf buf) {
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            // The four varints are width, height, anchor column and anchor row, matching the order
            // in `write`.
            TvArea area = new TvArea(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
            int maxWidth = buf.readVarInt();
            int maxHeight = buf.readVarInt();
            int maxLayoutBytes = buf.readVarInt();
            int maxArts = buf.readVarInt();
            int maxImagePixels = buf.readVarInt();
            ImageRules images = ImageRules.STREAM_CODEC.decode(buf);
            // A presence flag comes before the UUID because the current network is null when the
            // screen has no binding.
            UUID current = buf.readBoolean() ? UUIDUtil.STREAM_CODEC.decode(buf) : null;
            String type = buf.readUtf(32);
            // The count is clamped before any list is allocated. For example, a stated count of
            // 300 allocates and decodes only 256 entries.
            int count = Math.min(buf.readVarInt(), MAX_NETWORKS);
            List<NetworkChoice> networks = new ArrayList<>(count);
            for (int i = 0; i < count; i++) networks.add(NetworkChoice.STREAM_CODEC.decode(buf));
            int linkCount = Math.min(buf.readVarInt(), MAX_LINKS);
            List<LinkChoice> links = new ArrayList<>(linkCount);
            for (int i = 0; i < linkCount; i++) links.add(LinkChoice.STREAM_CODEC.decode(buf));
            boolean manage = buf.readBoolean();
            // The access view only rides along when the viewer may manage
            // the screen.
            TabletSnapshot.AccessView access = manage
                    ? TabletSnapshot.AccessView.read(buf)
                    : TabletSnapshot.AccessView.EMPTY;
            return new Data(pos, area, maxWidth, maxHeight, maxLayoutBytes, maxArts, maxImagePixels,
                    images, current, type, networks, links, manage, access);
        }

        /**
         * Serialized by `open` through `data::write` into the buffer that the client constructor
         * reads.
         */
        void write(RegistryFriendlyByteBuf buf) {
            BlockPos.STREAM_CODEC.encode(buf, pos);
            buf.writeVarInt(area.width()).writeVarInt(area.height());
            buf.writeVarInt(area.anchorCol()).writeVarInt(area.anchorRow());
            buf.writeVarInt(maxWidth).writeVarInt(maxHeight).writeVarInt(maxLayoutBytes).writeVarInt(maxArts)
                    .writeVarInt(maxImagePixels);
            ImageRules.STREAM_CODEC.encode(buf, images);
            buf.writeBoolean(currentNetwork != null);
            if (currentNetwork != null) UUIDUtil.STREAM_CODEC.encode(buf, currentNetwork);
            buf.writeUtf(currentType, 32);
            buf.writeVarInt(networks.size());
            for (NetworkChoice choice : networks) NetworkChoice.STREAM_CODEC.encode(buf, choice);
            buf.writeVarInt(links.size());
            for (LinkChoice link : links) LinkChoice.STREAM_CODEC.encode(buf, link);
            buf.writeBoolean(manage);
            // The access view is written only when `manage` is true, which matches the conditional
            // read in `read`.
            if (manage) access.write(buf);
        }

        @Nullable
        public java.util.UUID currentNetwork() {
            return currentNetwork;
        }
    }

    /**
     * Snapshot taken when the menu opened; it is never replaced, unlike `access`.
     */
    private final Data data;
    @Nullable
    private final TvBlockEntity tv;
    /**
     * Starts as the view sent at open time and is replaced by `applyAccess`.
     */
    private TabletSnapshot.AccessView access;
    /**
     * Incremented on each `applyAccess`, so a caller can detect a new payload by comparing
     * counters.
     */
    private int accessVersion;
    /**
     * Stays empty until the first access payload arrives.
     */
    private String accessNotice = "";
    private String accessArg = "";
    /// Latest network suggestions delivered to this menu.
    @Nullable
    private NetworkSuggestionsPayload suggestions;
    /**
     * Incremented on each `applySuggestions`, even when the payload repeats an earlier one.
     */
    private int suggestionsVersion;

    /**
     * Builds the menu from the buffer filled by `Data.write`, without any block entity.
     */
    public TvMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extra) {
        this(containerId, Data.read(extra), null);
    }

    private TvMenu(int containerId, Data data, @Nullable TvBlockEntity tv) {
        super(ModMenus.SIGNAL_SCREEN.get(), containerId);
        this.data = data;
        this.tv = tv;
        this.access = data.access;
    }

    /**
     * Everything sent to the client is computed here, once, before the menu opens.
     */
    public static void open(ServerPlayer player, TvBlockEntity tv) {
        List<NetworkChoice> networks = new ArrayList<>();
        for (WaNetwork network : NetworkSavedData.get(player.server).networks())
            if (network.canUse(player))
                networks.add(new NetworkChoice(network.id(), network.name(), network.color()));
        // Sorts case-insensitively by name and breaks ties by id, so "alpha" comes before "Beta"
        // and two networks with the same name keep a fixed order.
        networks.sort(Comparator.comparing(NetworkChoice::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(NetworkChoice::id));
        // Truncation happens after sorting, so the first 256 names in sort order survive; the new
        // list copies the `subList` view.
        if (networks.size() > MAX_NETWORKS) networks = new ArrayList<>(networks.subList(0, MAX_NETWORKS));
        List<LinkChoice> links = new ArrayList<>();
        // Links keep the order of `tv.links()`, and any beyond the 64th are dropped.
        for (GlobalPos link : tv.links()) {
            if (links.size() >= MAX_LINKS) break;
            links.add(new LinkChoice(link, linkKind(player.server, link)));
        }
        // Only the first binding sets the current network and type; an empty layout gives a null
        // network and an empty type.
        TvBinding first = tv.layout().bindings().isEmpty() ? null : tv.layout().bindings().get(0);
        // The access view is built once here; viewers without manage get
        // the empty view.
        boolean manage = tv.canManage(player);
        Data data = new Data(tv.getBlockPos(), tv.area(), Config.tvMaxWidth(), Config.tvMaxHeight(),
                Config.tvMaxLayoutBytes(), Config.tvMaxArts(), Config.tvMaxImagePixels(),
                ImageRules.of(player),
                first == null ? null : first.network(), first == null ? "" : first.type().key(),
                networks,
                links, manage,
                manage ? TvAccessActions.view(player.server, tv) : TabletSnapshot.AccessView.EMPTY);
        // Art and pictures are sent before `openMenu` runs.
        TvArtSender.sendOnOpen(player, tv);
        TvPictureSender.sendOnOpen(player, tv);
        // The server-side menu shares the same Data and keeps the block entity, while
        // `data::write` fills the buffer sent to the client.
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new TvMenu(id, data, tv),
                        Component.translatable("container.wirelessautomate.signal_screen")),
                data::write);
    }

    /**
     * Returns blank when the dimension is absent, the position is not loaded, or the block entity
     * is not a storage block; the loaded check comes before any block entity is read.
     */
    private static String linkKind(MinecraftServer server, GlobalPos link) {
        ServerLevel level = server.getLevel(link.dimension());
        return level != null && level.isLoaded(link.pos())
                && level.getBlockEntity(link.pos()) instanceof StorageBlockEntity storage
                ? storage.kind().getSerializedName() : "";
    }

    public BlockPos pos() {
        return data.pos;
    }

    public TvArea area() {
        return data.area;
    }

    public int maxWidth() {
        return data.maxWidth;
    }

    public int maxHeight() {
        return data.maxHeight;
    }

    public int maxLayoutBytes() {
        return data.maxLayoutBytes;
    }

    public int maxArts() {
        return data.maxArts;
    }

    public int maxImagePixels() {
        return data.maxImagePixels;
    }

    public ImageRules imageRules() {
        return data.images;
    }

    public List<NetworkChoice> networks() {
        return data.networks;
    }

    public List<LinkChoice> links() {
        return data.links;
    }

    @Nullable
    public UUID currentNetwork() {
        return data.currentNetwork;
    }

    public String currentType() {
        return data.currentType;
    }

    public boolean manage() {
        return data.manage;
    }

    /**
     * May differ from the open-time view once an access payload has been applied.
     */
    public TabletSnapshot.AccessView access() {
        return access;
    }

    /// Replaces the access view with the one from the payload. The version
    /// bump marks the change even when the new view equals the old one.
    public void applyAccess(TvAccessPayload payload) {
        // All three fields come from the payload together, so the notice and argument always
        // belong to the current view.
        access = payload.access();
        accessNotice = payload.notice();
        accessArg = payload.arg();
        accessVersion++;
    }

    @Override
    public void applySuggestions(NetworkSuggestionsPayload payload) {
        suggestions = payload;
        suggestionsVersion++;
    }

    @Nullable
    @Override
    public NetworkSuggestionsPayload suggestions() {
        return suggestions;
    }

    @Override
    public int suggestionsVersion() {
        return suggestionsVersion;
    }

    public int accessVersion() {
        return accessVersion;
    }

    public String accessNotice() {
        return accessNotice;
    }

    public String accessArg() {
        return accessArg;
    }

    @Nullable
    public TvBlockEntity tv() {
        return tv;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves an item.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client instance has no block entity and always reports valid.
        if (tv == null) return true;
        // The menu stays valid only while the screen is not removed, is still the block entity at
        // its position, the player may edit it, and the player is within 8 blocks of the block
        // centre. For example, a squared distance of 81 exceeds 64 and fails.
        return !tv.isRemoved()
                && tv.getLevel() != null
                && tv.getLevel().getBlockEntity(tv.getBlockPos()) == tv
                && player instanceof ServerPlayer server
                && tv.canEdit(server)
                && player.distanceToSqr(tv.getBlockPos().getX() + 0.5,
                tv.getBlockPos().getY() + 0.5,
                tv.getBlockPos().getZ() + 0.5) <= REACH_SQ;
    }
}
