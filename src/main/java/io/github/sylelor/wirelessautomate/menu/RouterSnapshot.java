/*
 * Builds, on the server, what the router panel shows for one player, and carries it to the client.
 * `capture` picks the shown target: the attached machine, one remote machine or a group. It reads
 * that target's block state and handler caches, then fills one `FaceView` per resource type and
 * side. It lists the networks the player may pick, plus any other network a face already holds,
 * and adds the range view while range is active. `encodeBody` and `decodeBody` are shared by both
 * codecs: `STREAM_CODEC` puts the player's network list and clipboard before the body, while
 * `BODY_CODEC` carries only the router's own state, the same split `sameBody` and `equals` follow.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.chunk.ChunkLoadState;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

/**
 * What the router panel shows, read on the server for one player and one edit target: the router,
 * the target machine, every face of every resource type, the networks the player can pick and the
 * range view. Faces are indexed by {@link #index(ResourceType, Direction)}.
 */
public record RouterSnapshot(BlockPos pos, String name, RouterTier tier, Direction facing, int attachedFront,
                             List<NetworkEntry> networks, boolean powered, ItemStack machine,
                             BlockState machineState, List<FaceView> faces, ChunkLoadState chunkLoad,
                             RangeView range, ResourceKey<Level> dimension, String attachedLabel,
                             EditTarget target, Component clipboard) {

    /**
     * Each resource type owns a block of six consecutive entries in `faces`, one per `Direction`.
     */
    private static final int SIDES = 6;
    /**
     * Cached in ordinal order (DOWN, UP, NORTH, SOUTH, WEST, EAST), the same order `index` uses,
     * so loops over it line up with the `faces` list.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * One face of one resource type. {@code slots}: the machine's slot or tank count on that side,
     * {@code -1} when it offers no handler for the type.
     */
    public record FaceView(PortMode mode, int priority, RedstoneMode redstone, int slots, int filterSize,
                           boolean blacklist, Optional<UUID> network) {
        /**
         * Returned by `face` for an index past the end of the list; `slots` of -1 makes
         * `available()` false.
         */
        public static final FaceView EMPTY = new FaceView(PortMode.NONE, 0, RedstoneMode.IGNORE, -1, 0, false,
                Optional.empty());

        /** Whether the machine has a handler for the type on this side. */
        public boolean available() {
            // A handler that reports zero slots still counts as available; only the -1 marker
            // means none.
            return slots >= 0;
        }

        public FaceView withNetwork(Optional<UUID> network) {
            return new FaceView(mode, priority, redstone, slots, filterSize, blacklist, network);
        }
    }

    /** A network the panel can show or pick: {@code usable} when the player may use it. */
    public record NetworkEntry(UUID id, String name, int color, boolean owned, boolean usable) {}

    /** Without label, target and clipboard: the attached target, no label, nothing copied. */
    public RouterSnapshot(BlockPos pos, String name, RouterTier tier, Direction facing, int attachedFront,
                          List<NetworkEntry> networks, boolean powered, ItemStack machine, BlockState machineState,
                          List<FaceView> faces, ChunkLoadState chunkLoad, RangeView range,
                          ResourceKey<Level> dimension) {
        // With no label given, the target is the range view's target when a range view is present,
        // else the attached machine, and the clipboard is an empty component.
        this(pos, name, tier, facing, attachedFront, networks, powered, machine, machineState, faces, chunkLoad,
                range, dimension, "", range.present() ? range.target() : EditTarget.ATTACHED_TARGET,
                Component.empty());
    }

    /** Without chunk loading, range and dimension: a plain router in the overworld. */
    public RouterSnapshot(BlockPos pos, String name, RouterTier tier, Direction facing, int attachedFront,
                          List<NetworkEntry> networks, boolean powered, ItemStack machine, BlockState machineState,
                          List<FaceView> faces) {
        // Chains into the constructor above, so the target there is chosen from `RangeView.EMPTY`.
        this(pos, name, tier, facing, attachedFront, networks, powered, machine, machineState, faces,
                ChunkLoadState.NONE, RangeView.EMPTY, Level.OVERWORLD);
    }

    public static int index(ResourceType type, Direction face) {
        // Example: a type with ordinal 1 and face NORTH (ordinal 2) gives 1 * 6 + 2 = 8.
        return type.ordinal() * SIDES + face.ordinal();
    }

    public FaceView face(ResourceType type, Direction face) {
        int i = index(type, face);
        // A list shorter than the index yields `EMPTY` rather than an out-of-bounds exception;
        // ordinals are never negative, so no lower check is needed.
        return i < faces.size() ? faces.get(i) : FaceView.EMPTY;
    }

    public Optional<UUID> network(ResourceType type, Direction face) {
        return face(type, face).network();
    }

    /** The distinct networks on the type's faces, in face order. */
    public List<UUID> networks(ResourceType type) {
        // `contains` keeps each id once, at the first side that holds it, with sides checked in
        // `Direction` order.
        List<UUID> out = new ArrayList<>();
        for (Direction d : DIRECTIONS) {
            network(type, d).ifPresent(id -> {
                if (!out.contains(id)) out.add(id);
            });
        }
        return out;
    }

    @Nullable
    public NetworkEntry entry(UUID id) {
        // Linear search over the player's list, which holds only usable networks or ones on a
        // face; null when the id is not there.
        for (NetworkEntry e : networks) {
            if (e.id().equals(id)) return e;
        }
        return null;
    }

    /**
     * Each `with` method rebuilds the record from all sixteen components, replacing just one.
     */
    public RouterSnapshot withFaces(List<FaceView> faces) {
        return new RouterSnapshot(pos, name, tier, facing, attachedFront, networks, powered, machine, machineState,
                faces, chunkLoad, range, dimension, attachedLabel, target, clipboard);
    }

    public RouterSnapshot withRange(RangeView range) {
        return new RouterSnapshot(pos, name, tier, facing, attachedFront, networks, powered, machine, machineState,
                faces, chunkLoad, range, dimension, attachedLabel, target, clipboard);
    }

    public RouterSnapshot withAttachedLabel(String label) {
        return new RouterSnapshot(pos, name, tier, facing, attachedFront, networks, powered, machine, machineState,
                faces, chunkLoad, range, dimension, label, target, clipboard);
    }

    /** Equal in everything the body codec carries: all but the player's networks and clipboard. */
    public boolean sameBody(RouterSnapshot o) {
        // Block states are shared instances, so `==` compares content; `ItemStack.matches`
        // compares item, count and components.
        return pos.equals(o.pos) && name.equals(o.name) && tier == o.tier && facing == o.facing
                && attachedFront == o.attachedFront && powered == o.powered && ItemStack.matches(machine, o.machine)
                && machineState == o.machineState && faces.equals(o.faces) && chunkLoad == o.chunkLoad
                && range.equals(o.range) && dimension.equals(o.dimension) && attachedLabel.equals(o.attachedLabel)
                && target.equals(o.target);
    }

    @Override
    public boolean equals(Object other) {
        // Item stacks compare by content, not identity; the clipboard by its text.
        return this == other || other instanceof RouterSnapshot o && sameBody(o) && networks.equals(o.networks)
                && clipboard.getString().equals(o.clipboard.getString());
    }

    @Override
    public int hashCode() {
        // The machine is hashed by its item only, and the clipboard is left out, so snapshots that
        // `equals` treats as equal still get the same hash.
        return Objects.hash(pos, name, tier, facing, attachedFront, powered, machine.getItem(), machineState, faces,
                chunkLoad, range, dimension, attachedLabel, target, networks);
    }

    // ---- capture (server) ----

    public static RouterSnapshot capture(RouterBlockEntity router, ServerPlayer player) {
        // Edits the attached machine by default.
        return capture(router, player, EditTarget.ATTACHED_TARGET);
    }

    public static RouterSnapshot capture(RouterBlockEntity router, ServerPlayer player, EditTarget target) {
        // The range view starts on UP for the attached machine and NORTH for a remote target.
        return capture(router, player, target, target.attached() ? Direction.UP : Direction.NORTH);
    }

    /** The snapshot for {@code target}, with {@code face} as the range view's selected face. */
    public static RouterSnapshot capture(RouterBlockEntity router, ServerPlayer player, EditTarget target,
                                         Direction face) {
        // The level can be null; later steps then fall back to air, no caches and the overworld.
        Level level = router.getLevel();
        NetworkSavedData data = NetworkSavedData.get(player.server);
        // Permission level 2 is what `canUse` receives as the operator flag.
        boolean operator = player.hasPermissions(2);
        RemoteMachines remotes = router.remoteMachines();
        boolean rangeOn = router.rangeActive();
        // While range is off, any remote target asked for is ignored and the attached machine is
        // shown.
        EditTarget shown = rangeOn ? target : EditTarget.ATTACHED_TARGET;

        // the machine the panel edits and the caches that tell its slots per side
        BlockState state = Blocks.AIR.defaultBlockState();
        // Stays null when the machine is not loaded, which makes every face report -1 slots.
        @Nullable MachineCaches caches = null;
        // Starts as the attached front; the remote branches replace it with the machine's own
        // front, used below to map canonical sides.
        int front = router.attachedFront();
        if (shown.attached()) {
            if (level != null) state = level.getBlockState(router.machinePos());
            caches = router.attachedCaches();
        } else if (shown.kind() == EditTarget.Kind.MACHINE) {
            // An unknown id leaves air, no caches and the attached front.
            RemoteMachine m = remotes.machine(shown.id());
            if (m != null) {
                front = m.front();
                if (level != null && level.isLoaded(m.pos())) {
                    state = level.getBlockState(m.pos());
                    caches = router.remoteCaches(m.pos());
                } else {
                    // The remote machine's chunk is not loaded, so the group's registered block
                    // supplies a default state without touching the world.
                    state = blockOf(remotes.groupOf(m).block());
                }
            }
        } else {
            // A group shows its block's default state, and its first loaded member in list order
            // supplies the live state, caches and front; `break` stops at that member.
            MachineGroup g = remotes.group(shown.id());
            if (g != null) {
                state = blockOf(g.block());
                for (RemoteMachine m : remotes.machines()) {
                    if (m.group() == g.id() && level != null && level.isLoaded(m.pos())) {
                        state = level.getBlockState(m.pos());
                        caches = router.remoteCaches(m.pos());
                        front = m.front();
                        break;
                    }
                }
            }
        }

        // a remote target is shown in the canonical pose: its front to the north
        if (!shown.attached()) state = facingNorth(state);

        // Sized exactly: one entry per type and side.
        List<FaceView> faces = new ArrayList<>(ResourceType.values().length * SIDES);
        for (ResourceType type : ResourceType.values()) {
            for (Direction d : DIRECTIONS) {
                // The stored configuration for the shown target, not necessarily the attached
                // machine.
                FaceConfig config = router.face(shown, type, d);
                Filter filter = config.filter();
                UUID net = config.network();
                // A network that was removed is hidden, although the router still stores its id.
                Optional<UUID> shownNet = net != null && data.network(net) != null ? Optional.of(net) : Optional.empty();
                // Remote configs are stored by canonical side, while caches expect absolute
                // directions. The side is turned through the machine's front, unless the front is
                // below zero, in which case the canonical side is used unchanged.
                Direction side = shown.attached() || front < 0 ? d
                        : Direction.from3DDataValue(RemoteSide.fromCanonical(d.ordinal()).toAbsolute(front));
                // `slots` is -1 for every face when no caches were found.
                faces.add(new FaceView(config.mode(), config.priority(), config.redstone(),
                        caches == null ? -1 : slots(caches, type, side), filter.entries().size(),
                        filter.listMode() == Filter.ListMode.BLACKLIST, shownNet));
            }
        }

        // networks the player may pick, and any other network a face already holds
        Map<UUID, NetworkEntry> entries = new LinkedHashMap<>();
        // Sorts a copy, case-insensitively by name; the `LinkedHashMap` then keeps that order for
        // the panel.
        List<WaNetwork> all = new ArrayList<>(data.networks());
        all.sort(Comparator.comparing(WaNetwork::name, String.CASE_INSENSITIVE_ORDER));
        for (WaNetwork n : all) {
            boolean usable = n.canUse(player.getUUID(), operator);
            // A network the player cannot use is still listed when some face holds it, with
            // `usable` false, so the panel can name it.
            boolean onFace = faces.stream().anyMatch(f -> f.network().filter(n.id()::equals).isPresent());
            if (usable || onFace) {
                entries.put(n.id(), new NetworkEntry(n.id(), n.name(), n.color(),
                        n.owner().equals(player.getUUID()), usable));
            }
        }

        // No range data is gathered while range is off.
        RangeView range = rangeOn ? rangeView(router, shown, face) : RangeView.EMPTY;
        // A block without an item form gives an air stack.
        ItemStack machine = new ItemStack(state.getBlock().asItem());
        // `attachedFront` comes from the router itself; the local `front` served only for side
        // mapping. Both lists are copied so the record holds fixed lists.
        return new RouterSnapshot(router.getBlockPos(), router.name(), router.tier(), router.facing(),
                router.attachedFront(), List.copyOf(entries.values()), router.powered(), machine, state,
                List.copyOf(faces), router.chunkLoadState(), range,
                level == null ? Level.OVERWORLD : level.dimension(), router.attachedLabel(), shown,
                MachineClipboard.source(player.getUUID()));
    }

    private static BlockState facingNorth(BlockState state) {
        // HORIZONTAL_FACING is tried first, then FACING; a block with neither keeps its state.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.setValue(BlockStateProperties.FACING, Direction.NORTH);
        }
        return state;
    }

    private static BlockState blockOf(ResourceLocation id) {
        // An id that maps to no block falls back to air.
        Block block = BuiltInRegistries.BLOCK.get(id);
        return block == null ? Blocks.AIR.defaultBlockState() : block.defaultBlockState();
    }

    /** Slot or tank count the machine offers for the type on a side; -1 without a handler. */
    private static int slots(MachineCaches caches, ResourceType type, Direction side) {
        return switch (type) {
            // Energy and source count as one slot when a handler exists; chemicals ask
            // `Chemicals.tanks` for the tank count.
            case ITEM -> caches.items(side) == null ? -1 : caches.items(side).getSlots();
            case FLUID -> caches.fluids(side) == null ? -1 : caches.fluids(side).getTanks();
            case ENERGY -> caches.energy(side) == null ? -1 : 1;
            case CHEMICAL -> caches.chemicals(side) == null ? -1 : Chemicals.tanks(caches.chemicals(side));
            case SOURCE -> caches.arsSource(side) == null ? -1 : 1;
        };
    }

    /** The list of groups and linked machines, with the selected target and face. */
    private static RangeView rangeView(RouterBlockEntity router, EditTarget target, Direction face) {
        RouterTier tier = router.tier();
        RemoteMachines remotes = router.remoteMachines();
        // Read by position: entry i belongs to the i-th linked machine, and machines beyond the
        // array's length count as ACTIVE.
        RangeRules.Reach[] reach = router.machineReach();
        BlockPos at = router.getBlockPos();
        List<RangeView.MachineView> machines = new ArrayList<>();
        List<RemoteMachine> linked = remotes.machines();
        for (int i = 0; i < linked.size(); i++) {
            RemoteMachine m = linked.get(i);
            RangeRules.Reach r = i < reach.length ? reach[i] : RangeRules.Reach.ACTIVE;
            RangeView.MachineState state = remoteState(router, m, r);
            // Distance is the Chebyshev distance from the router; the replacement is looked up
            // only for REPLACED and is null otherwise.
            machines.add(new RangeView.MachineView(m.pos(), m.group(),
                    RangeRules.chebyshev(at.getX(), at.getY(), at.getZ(), m.pos().getX(), m.pos().getY(), m.pos().getZ()),
                    m.hasException(), state, state == RangeView.MachineState.REPLACED ? router.replacedBy(m, r) : null,
                    m.label()));
        }
        var attached = remotes.attached();
        List<RangeView.GroupView> groups = new ArrayList<>();
        for (MachineGroup g : remotes.groups()) {
            // Counts members with their own exception, plus the attached machine when it belongs
            // to this group and has one.
            int exceptions = 0;
            for (RemoteMachine m : linked) {
                if (m.group() == g.id() && m.hasException()) exceptions++;
            }
            if (remotes.groupHasAttached(g.id()) && attached != null && attached.hasException()) exceptions++;
            // The last flag is set when the group cannot be reset.
            groups.add(new RangeView.GroupView(g.id(), g.block(), g.name(), remotes.memberCount(g.id()), exceptions,
                    remotes.groupHasAttached(g.id()), !remotes.resettable(g)));
        }
        // Radius and machine cap come from the router tier's config.
        return new RangeView(Config.machineRadius(tier), Config.maxMachines(tier), List.copyOf(groups),
                List.copyOf(machines), target, face, differs(remotes, target),
                attached != null && attached.hasException(), router.attachedCanHold());
    }

    /** Bits of the (type, side) pairs where the target's own exception differs from its group profile. */
    private static int differs(RemoteMachines remotes, EditTarget target) {
        // Only a remote machine, or the attached machine, that holds its own exception has
        // anything to compare.
        MachineConfig own = null;
        MachineGroup group = null;
        if (target.kind() == EditTarget.Kind.MACHINE) {
            RemoteMachine m = remotes.machine(target.id());
            if (m != null && m.hasException()) {
                own = m.exception();
                group = remotes.groupOf(m);
            }
        } else if (target.attached() && remotes.attached() != null && remotes.attached().hasException()) {
            own = remotes.attached().exception();
            group = remotes.attachedGroup();
        }
        // A group target, an unknown machine, a target without an exception, or one without a
        // group gives no bits.
        if (own == null || group == null) return 0;
        int bits = 0;
        for (ResourceType type : ResourceType.values()) {
            for (RemoteSide side : RemoteSide.values()) {
                if (!own.face(type, side).equals(group.profile().face(type, side))) {
                    // Each differing pair sets its own bit; for example, if `differsBit` returns
                    // 5, the mask gains 32.
                    bits |= 1 << RangeView.differsBit(type, side);
                }
            }
        }
        return bits;
    }

    /** How a linked machine stands: out of reach, over the cap, replaced, unloaded, gone or loaded. */
    public static RangeView.MachineState remoteState(RouterBlockEntity router, RemoteMachine machine,
                                                     RangeRules.Reach reach) {
        // The reach checks come first, so a machine out of range or over the cap reports that,
        // whether or not its chunk is loaded.
        if (reach == RangeRules.Reach.OUT_OF_RANGE) return RangeView.MachineState.OUT_OF_RANGE;
        if (reach == RangeRules.Reach.OVER_LIMIT) return RangeView.MachineState.OVER_LIMIT;
        Level level = router.getLevel();
        // Without a loaded chunk the block cannot be read, so the stored replaced flag decides.
        if (level == null || !level.isLoaded(machine.pos())) {
            return machine.replaced() ? RangeView.MachineState.REPLACED : RangeView.MachineState.UNLOADED;
        }
        // The machine counts as loaded only while the block there still matches its group's block.
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(level.getBlockState(machine.pos()).getBlock());
        if (block.equals(router.remoteMachines().groupOf(machine).block())) return RangeView.MachineState.LOADED;
        // another machine stands there now (REPLACED) or nothing the router can serve (MISSING)
        return router.replacedBy(machine, reach) != null ? RangeView.MachineState.REPLACED
                : RangeView.MachineState.MISSING;
    }

    // ---- codecs ----

    private static final StreamCodec<RegistryFriendlyByteBuf, ResourceKey<Level>> DIMENSION =
            ResourceKey.streamCodec(Registries.DIMENSION).cast();

    /**
     * The write order here must match `decodeBody` field by field; adding a field means changing
     * both.
     */
    private static void encodeBody(RegistryFriendlyByteBuf buf, RouterSnapshot s) {
        buf.writeBlockPos(s.pos);
        buf.writeUtf(s.name);
        buf.writeEnum(s.tier);
        buf.writeEnum(s.facing);
        buf.writeInt(s.attachedFront);
        buf.writeBoolean(s.powered);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s.machine);
        // The state travels as its global state id and is rebuilt with `Block.stateById`.
        buf.writeVarInt(Block.getId(s.machineState));
        // A count prefix, so the decoder reads exactly as many faces as were written.
        buf.writeVarInt(s.faces.size());
        for (FaceView f : s.faces) {
            buf.writeEnum(f.mode());
            buf.writeInt(f.priority());
            buf.writeEnum(f.redstone());
            buf.writeInt(f.slots());
            buf.writeVarInt(f.filterSize());
            buf.writeBoolean(f.blacklist());
            // A presence flag, then the UUID only when present.
            buf.writeOptional(f.network(), (b, id) -> UUIDUtil.STREAM_CODEC.encode(b, id));
        }
        buf.writeEnum(s.chunkLoad);
        RangeView.encode(buf, s.range);
        DIMENSION.encode(buf, s.dimension);
        buf.writeUtf(s.attachedLabel);
        // The target goes as its kind followed by its id.
        buf.writeEnum(s.target.kind());
        buf.writeVarInt(s.target.id());
    }

    /**
     * The networks and clipboard are passed in because `STREAM_CODEC` reads them before the body
     * and `BODY_CODEC` never sends them.
     */
    private static RouterSnapshot decodeBody(RegistryFriendlyByteBuf buf, List<NetworkEntry> networks,
                                             Component clipboard) {
        BlockPos pos = buf.readBlockPos();
        String name = buf.readUtf();
        RouterTier tier = buf.readEnum(RouterTier.class);
        Direction facing = buf.readEnum(Direction.class);
        int attachedFront = buf.readInt();
        boolean powered = buf.readBoolean();
        ItemStack machine = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        BlockState state = Block.stateById(buf.readVarInt());
        int count = buf.readVarInt();
        List<FaceView> faces = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, which matches the order `encodeBody` wrote
            // each face's fields.
            faces.add(new FaceView(buf.readEnum(PortMode.class), buf.readInt(), buf.readEnum(RedstoneMode.class),
                    buf.readInt(), buf.readVarInt(), buf.readBoolean(),
                    buf.readOptional(b -> UUIDUtil.STREAM_CODEC.decode(b))));
        }
        ChunkLoadState chunkLoad = buf.readEnum(ChunkLoadState.class);
        RangeView range = RangeView.decode(buf);
        ResourceKey<Level> dimension = DIMENSION.decode(buf);
        String label = buf.readUtf();
        EditTarget target = new EditTarget(buf.readEnum(EditTarget.Kind.class), buf.readVarInt());
        // The faces list is copied so the record holds a fixed list.
        return new RouterSnapshot(pos, name, tier, facing, attachedFront, networks, powered, machine, state,
                List.copyOf(faces), chunkLoad, range, dimension, label, target, clipboard);
    }

    /**
     * Field order: id, name, color, owned, usable; the decoder reads in that order.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, NetworkEntry> ENTRY = StreamCodec.of(
            (buf, e) -> {
                UUIDUtil.STREAM_CODEC.encode(buf, e.id());
                buf.writeUtf(e.name());
                buf.writeInt(e.color());
                buf.writeBoolean(e.owned());
                buf.writeBoolean(e.usable());
            },
            buf -> new NetworkEntry(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(), buf.readInt(),
                    buf.readBoolean(), buf.readBoolean()));

    /**
     * A length-prefixed list of entries.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<NetworkEntry>> ENTRIES =
            ENTRY.apply(ByteBufCodecs.list());

    /** The whole snapshot. */
    public static final StreamCodec<RegistryFriendlyByteBuf, RouterSnapshot> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                // Player-specific data goes first, then the body; the decoder below reads them in
                // the same order.
                ENTRIES.encode(buf, s.networks);
                ComponentSerialization.STREAM_CODEC.encode(buf, s.clipboard);
                encodeBody(buf, s);
            },
            buf -> {
                // The decoded list is copied so the record holds a fixed list.
                List<NetworkEntry> networks = List.copyOf(ENTRIES.decode(buf));
                Component clipboard = ComponentSerialization.STREAM_CODEC.decode(buf);
                return decodeBody(buf, networks, clipboard);
            });

    /** The router's own state without what belongs to the viewing player (networks, clipboard). */
    public static final StreamCodec<RegistryFriendlyByteBuf, RouterSnapshot> BODY_CODEC = StreamCodec.of(
            RouterSnapshot::encodeBody, buf -> decodeBody(buf, List.of(), Component.empty()));
}
