/*
 * Represents a router tower in the world. It owns the list of remote machines and builds the
 * package helpers around it in field order, then hands face, card, network, range and upgrade
 * operations to those helpers. Edits end in changed, nameChanged or bumpChangeVersion, which raise
 * a version counter the screen can compare and mark the entity dirty; on the server they also
 * notify the network manager and the node index. batchChanges folds several edits into a single
 * report. Changes to spin, facing or tier in the block state are passed to the attached and
 * presence helpers, and the lifecycle hooks and NBT save and load pass through the same helpers.
 */
package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.chunk.ChunkLoadState;
import io.github.sylelor.wirelessautomate.chunk.RouterChunkLoader;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterSet;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.item.RangeUpgradeItem;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.range.CacheOwner;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.IdleNetworkFace;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteListener;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * O nó do roteador: a máquina anexada e as remotas (alcance), suas faces por tipo de recurso,
 * redes, cartas e upgrades. As regras moram nos ajudantes do pacote ({@link RouterAttached},
 * {@link RouterRange}, {@link RouterTargets}, {@link RouterNeighbors}, {@link RouterPresence},
 * {@link RouterUpgrades}); esta classe os junta e avisa o motor e o índice das mudanças.
 */
public class RouterBlockEntity extends BlockEntity implements CacheOwner, RemoteListener {
    /**
     * The attached, range and targets helpers all receive this same instance, so they work on one
     * shared machine list.
     */
    private final RemoteMachines remotes = new RemoteMachines();
    private final RouterAttached attached = new RouterAttached(this, remotes);
    private final RouterRange range = new RouterRange(this, remotes);
    private final RouterTargets targets = new RouterTargets(this, attached, remotes);
    private final RouterNeighbors neighbors = new RouterNeighbors(this, attached);
    /**
     * Declared after the helpers it takes, because field initializers run in declaration order and
     * neighbors, range and attached must already exist.
     */
    private final RouterPresence presence = new RouterPresence(this, neighbors, range, attached);
    private final RouterUpgrades upgrades = new RouterUpgrades();

    /**
     * Both labels are stored after RenameRouterPayload.clean and are written to NBT only when they
     * are not empty.
     */
    private String name = "";
    private String attachedLabel = "";
    /** Sobe a cada mudança que a tela precisa ver. */
    private int changeVersion;
    /** Quantidade movida por tipo desde a carga, somada pelo motor. */
    private final long[] moved = new long[ResourceType.values().length];

    /**
     * Set while batchChanges runs; during that time changed and nameChanged only OR their types
     * into batchTypes or set batchNamed instead of reporting.
     */
    private boolean batching;
    private int batchTypes;
    private boolean batchNamed;

    public RouterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ROUTER.get(), pos, state);
        // Point the attached machine's caches at the block behind the tower.
        neighbors.rotated();
    }

    // ---- Estado ----

    public RouterTier tier() {
        // Tier, facing and spin are read from the block state on every call, so a tier card that
        // swaps only the state takes effect at once.
        return getBlockState().getValue(RouterBlock.TIER);
    }

    public Direction facing() {
        return getBlockState().getValue(RouterBlock.FACING);
    }

    public int spin() {
        return getBlockState().getValue(RouterBlock.SPIN);
    }

    /** Gira a torre; a configuração das faces absolutas fica. */
    public void spinTo(int spin) {
        // spin & 3 wraps any int into the 0..3 range of SPIN: 5 becomes 1 and -1 becomes 3.
        BlockState next = getBlockState().setValue(RouterBlock.SPIN, spin & 3);
        // In a level the change goes through setBlock with UPDATE_ALL, so neighbors and clients
        // are updated; with no level only the cached state is replaced.
        if (level != null) {
            level.setBlock(worldPosition, next, Block.UPDATE_ALL);
        } else {
            setBlockState(next);
        }
    }

    /**
     * The machine sits behind the tower, opposite FACING, as RouterBlock.attachedPos computes.
     */
    public BlockPos machinePos() {
        return RouterBlock.attachedPos(getBlockState(), worldPosition);
    }

    @Override
    public void setBlockState(BlockState state) {
        BlockState old = getBlockState();
        super.setBlockState(state);
        // The constructor may set the first state before the helpers exist.
        if (presence == null || old == state || !old.hasProperty(RouterBlock.FACING)) {
            return;
        }
        // The identity check above skips a set to the same shared state instance. A spin change is
        // passed to attached.spun with the old and new spin before presence is told the old
        // facing, tier and spin.
        int oldSpin = old.getValue(RouterBlock.SPIN);
        if (oldSpin != spin()) {
            attached.spun(oldSpin, spin());
        }
        presence.stateChanged(old.getValue(RouterBlock.FACING), old.getValue(RouterBlock.TIER), oldSpin);
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        String clean = RenameRouterPayload.clean(name);
        // Reports only when the cleaned name differs, so renaming to the same text does not raise
        // the version.
        if (!clean.equals(this.name)) {
            this.name = clean;
            nameChanged();
        }
    }

    public String attachedLabel() {
        return attachedLabel;
    }

    public void setAttachedLabel(String label) {
        String clean = RenameRouterPayload.clean(label);
        if (!clean.equals(attachedLabel)) {
            attachedLabel = clean;
            nameChanged();
        }
    }

    public int changeVersion() {
        return changeVersion;
    }

    /** Sobe a versão sem sujar as rotas. */
    public void bumpChangeVersion() {
        changeVersion++;
    }

    /** A configuração dos tipos em {@code types} mudou: rotas sujas, índice e tela avisados. */
    public void changed(int types) {
        // Inside a batch the type bits are OR-ed together: changed(1) followed by changed(4) ends
        // as a single report for 5.
        if (batching) {
            batchTypes |= types;
            return;
        }
        report(types, false);
    }

    /** Roda {@code changes} e relata tudo o que mudou dentro dela uma única vez. */
    public void batchChanges(Runnable changes) {
        // A nested call only runs its work, and the outermost batch reports once for all of it.
        if (batching) {
            changes.run();
            return;
        }
        batching = true;
        try {
            changes.run();
        } finally {
            // Runs even when changes throws, so the batch state is cleared and whatever was
            // collected is still reported instead of leaving batching switched on.
            batching = false;
            int types = batchTypes;
            boolean named = batchNamed;
            batchTypes = 0;
            batchNamed = false;
            // A batch that changed nothing reports nothing.
            if (types != 0 || named) {
                report(types, named);
            }
        }
    }

    /** Um nome mudou: a tela e o índice veem, as rotas não. */
    public void nameChanged() {
        if (batching) {
            batchNamed = true;
            return;
        }
        report(0, true);
    }

    private void report(int types, boolean named) {
        // The version and the dirty flag rise on both sides. The manager and the index hear of it
        // only on a server-side router that has not been removed, and the manager only when some
        // type bit is set, so a rename alone leaves routes alone.
        changeVersion++;
        setChanged();
        if (level != null && !level.isClientSide && !isRemoved()) {
            if (types != 0) {
                NetworkManager.get().nodeChanged(this);
            }
            NodeIndex.track(this);
        }
    }

    /** O bloco na posição da máquina foi trocado (nos dois lados). */
    public void machineChanged() {
        // Unlike report, this raises only the version and, on the server, re-indexes the node; it
        // neither marks the entity dirty nor notifies the network manager.
        bumpChangeVersion();
        if (level != null && !level.isClientSide && !isRemoved()) {
            NodeIndex.track(this);
        }
    }

    public ChunkLoadState chunkLoadState() {
        return RouterChunkLoader.get().state(this);
    }

    // ---- Redes ----

    /** A rede comum a todas as faces anexadas do tipo, ou {@code null}. */
    public @Nullable UUID networkId(ResourceType type) {
        return attached.commonNetwork(type);
    }

    /** Põe todas as faces de todos os tipos na rede. */
    public void setNetworkId(@Nullable UUID network) {
        // The always-true veto lets every face leave its network, so no face is held back.
        setNetworkAllFaces(LoadedTypes.LIST, network, any -> true);
    }

    public void setNetworkId(ResourceType type, @Nullable UUID network) {
        setNetworkAllFaces(List.of(type), network, any -> true);
    }

    /** Troca a rede de todas as faces dos tipos; devolve quantas faces o veto segurou. */
    public int setNetworkAllFaces(Collection<ResourceType> types, @Nullable UUID network, Predicate<UUID> canLeave) {
        return targets.setNetworkAll(types, network, canLeave);
    }

    public UUID[] networks(ResourceType type) {
        return RouterFaces.networks(remotes, attached.draft(), type);
    }

    public boolean hasNetwork() {
        return RouterFaces.hasNetwork(remotes, attached.draft());
    }

    public @Nullable UUID faceNetwork(ResourceType type, Direction side) {
        return face(type, side).network();
    }

    public @Nullable UUID faceNetwork(EditTarget target, ResourceType type, Direction side) {
        return face(target, type, side).network();
    }

    public void setFaceNetwork(ResourceType type, Direction side, @Nullable UUID network) {
        targets.setFaceNetwork(EditTarget.ATTACHED_TARGET, type, side, network);
    }

    public void setFaceNetwork(ResourceType type, RelativeSide side, @Nullable UUID network) {
        // A relative side is turned into an absolute direction with the current facing and spin
        // before delegating, as in the other RelativeSide overloads.
        setFaceNetwork(type, absolute(side), network);
    }

    public void setFaceNetwork(EditTarget target, ResourceType type, Direction side, @Nullable UUID network) {
        targets.setFaceNetwork(target, type, side, network);
    }

    // ---- Faces ----

    private Direction absolute(RelativeSide side) {
        return side.toAbsolute(facing(), spin());
    }

    public FaceConfig face(ResourceType type, Direction side) {
        return attached.face(type, side);
    }

    public FaceConfig face(ResourceType type, RelativeSide side) {
        return face(type, absolute(side));
    }

    public FaceConfig face(EditTarget target, ResourceType type, Direction side) {
        return targets.face(target, type, side);
    }

    public void setMode(ResourceType type, Direction side, PortMode mode) {
        // Mode, priority and redstone are edited on the attached machine through attached.edit,
        // while filters and configureFace go through the targets helper with ATTACHED_TARGET.
        attached.edit(type, side, config -> config.setMode(mode));
    }

    public void setPriority(ResourceType type, Direction side, int priority) {
        attached.edit(type, side, config -> config.setPriority(priority));
    }

    public void setRedstone(ResourceType type, Direction side, RedstoneMode redstone) {
        attached.edit(type, side, config -> config.setRedstone(redstone));
    }

    public void setFilter(ResourceType type, Direction side, Filter filter) {
        targets.setFilter(EditTarget.ATTACHED_TARGET, type, side, filter);
    }

    public void setFilter(EditTarget target, ResourceType type, Direction side, Filter filter) {
        targets.setFilter(target, type, side, filter);
    }

    public void configureFace(ResourceType type, Direction side, PortMode mode, int priority, RedstoneMode redstone) {
        // Passes null for joinNetwork, the variant without the network-joining step of the last
        // overload.
        targets.configureFace(EditTarget.ATTACHED_TARGET, type, side, mode, priority, redstone, null);
    }

    public void configureFace(EditTarget target, ResourceType type, Direction side, PortMode mode, int priority,
            RedstoneMode redstone) {
        targets.configureFace(target, type, side, mode, priority, redstone, null);
    }

    /** Como o outro, e uma face sem rede entra em {@code joinNetwork}. */
    public void configureFace(EditTarget target, ResourceType type, Direction side, PortMode mode, int priority,
            RedstoneMode redstone, @Nullable UUID joinNetwork) {
        targets.configureFace(target, type, side, mode, priority, redstone, joinNetwork);
    }

    public int clearFaces(EditTarget target, Collection<ResourceType> types) {
        return targets.clearFaces(target, types);
    }

    public boolean pasteFace(EditTarget target, ResourceType type, Direction from, Direction to) {
        return targets.pasteFace(target, type, from, to);
    }

    public List<IdleNetworkFace> clearIdleNetworks(EditTarget target) {
        return targets.clearIdleNetworks(target);
    }

    public int restoreIdleNetworks(EditTarget target, List<IdleNetworkFace> faces) {
        return targets.restoreIdleNetworks(target, faces);
    }

    public FilterSet filterSet(ResourceType type, Direction side) {
        return attached.filterSet(type, side);
    }

    /** Bits dos tipos com alguma face ativa sob controle de redstone. */
    public int redstoneTypes() {
        return RouterFaces.redstoneTypes(remotes, attached.draft());
    }

    public boolean powered() {
        return neighbors.powered();
    }

    void updatePowered() {
        neighbors.updatePowered();
    }

    /** Total movido do tipo desde a carga. */
    public long moved(ResourceType type) {
        return moved[type.ordinal()];
    }

    /** O motor soma aqui o que este nó moveu. */
    public void addMoved(ResourceType type, long amount) {
        // Indexed by type ordinal; nothing in saveAdditional writes these totals, so they restart
        // at zero when the entity is created again from NBT.
        moved[type.ordinal()] += amount;
    }

    // ---- Cartas ----

    /** Se {@code stack} é um cartão de filtro do tipo. */
    public static boolean acceptsCard(ResourceType type, ItemStack stack) {
        // All three conditions must hold: the type allows cards, the stack is a filter card, and
        // the card's stored type is this same type.
        return type.cards() && FilterCardItem.isCard(stack) && FilterCardItem.contents(stack).type() == type;
    }

    public ItemStack card(ResourceType type, Direction side, int slot) {
        return attached.card(type, side, slot);
    }

    public ItemStack card(ResourceType type, RelativeSide side, int slot) {
        return card(type, absolute(side), slot);
    }

    public ItemStack card(EditTarget target, ResourceType type, Direction side, int slot) {
        return targets.card(target, type, side, slot);
    }

    public int cardCount(ResourceType type, Direction side) {
        return attached.cardCount(type, side);
    }

    public int cardCount(EditTarget target, ResourceType type, Direction side) {
        return targets.cardCount(target, type, side);
    }

    public void setCard(ResourceType type, Direction side, int slot, ItemStack stack) {
        attached.setCard(type, side, slot, stack);
    }

    public void setCard(ResourceType type, RelativeSide side, int slot, ItemStack stack) {
        setCard(type, absolute(side), slot, stack);
    }

    public void setCard(EditTarget target, ResourceType type, Direction side, int slot, ItemStack stack) {
        targets.setCard(target, type, side, slot, stack);
    }

    // ---- Máquina anexada ----

    /** A frente da máquina anexada, ou -1. */
    public int attachedFront() {
        return neighbors.attachedFront();
    }

    public boolean attachedCanHold() {
        return attached.canHold();
    }

    public void ensureAttachedMember() {
        // All types are reported only when ensureMember says something changed.
        if (attached.ensureMember()) {
            changed(NetworkManager.ALL_TYPES);
        }
    }

    public boolean editAttachedConfig(Consumer<MachineConfig> edit) {
        return attached.editAll(edit);
    }

    public boolean setAttachedException(@Nullable MachineConfig config) {
        return attached.setException(config);
    }

    public boolean revertAttachedToProfile() {
        return attached.revertToProfile();
    }

    public MachineCaches attachedCaches() {
        return neighbors.attachedCaches();
    }

    public void machineNeighborChanged() {
        neighbors.machineNeighborChanged();
    }

    // ---- Alcance ----

    public RemoteMachines remoteMachines() {
        return remotes;
    }

    public MachineCaches remoteCaches(BlockPos pos) {
        return range.caches(pos);
    }

    /** O alcance de cada máquina ligada, pelo raio e pelo limite do tier. */
    public RangeRules.Reach[] machineReach() {
        RouterTier tier = tier();
        // Both the radius and the machine limit come from Config for the current tier, so an
        // upgraded tier yields a different reach.
        return remotes.reach(worldPosition, Config.machineRadius(tier), Config.maxMachines(tier));
    }

    /** O upgrade de alcance está posto e vale neste tier. */
    public boolean rangeActive() {
        // An empty stack fails the item check, so no upgrade means inactive, and a tier whose
        // radius is 0 is inactive too.
        return acceptsRangeUpgradeHere(upgrades.range());
    }

    public boolean linkMachine(BlockPos pos) {
        // Same as the two-argument form with a null network.
        return range.link(pos, null);
    }

    public boolean linkMachine(BlockPos pos, @Nullable UUID network) {
        return range.link(pos, network);
    }

    /** Desliga a máquina da posição; as cartas caem no roteador. */
    public boolean unlinkMachine(BlockPos pos) {
        // True when range.unlink returns a non-negative index.
        return range.unlink(remotes.index(pos), null) >= 0;
    }

    /** Desliga a máquina do índice e entrega as cartas; -1 se nada foi desligado. */
    public int unlinkMachine(int index, @Nullable Player recipient) {
        return range.unlink(index, recipient);
    }

    public RemoteMachines.@Nullable GroupUnlink unlinkGroup(int group, @Nullable Player recipient) {
        return range.unlinkGroup(group, recipient);
    }

    /** Renomeia a presa, um grupo ou uma máquina; {@code false} se nada mudou. */
    public boolean renameTarget(EditTarget target, String label) {
        // The attached machine's label lives on this entity, so it is cleaned and compared here as
        // in setAttachedLabel, and the result says whether it changed; groups and remote machines
        // are renamed by the range helper.
        if (target.attached()) {
            String clean = RenameRouterPayload.clean(label);
            if (clean.equals(attachedLabel)) {
                return false;
            }
            attachedLabel = clean;
            nameChanged();
            return true;
        }
        return range.rename(target, label);
    }

    public boolean revertToProfile(int index) {
        return range.revertToProfile(index);
    }

    public int revertGroupToProfile(int group) {
        return range.revertGroupToProfile(group);
    }

    public boolean setGroupProfile(int group, MachineConfig config) {
        return range.setGroupProfile(group, config);
    }

    public boolean setMachineException(int index, @Nullable MachineConfig config) {
        return range.setMachineException(index, config);
    }

    public @Nullable ResourceLocation replacedBy(RemoteMachine machine, RangeRules.Reach reach) {
        return range.replacedBy(machine, reach);
    }

    public RemoteMachines.Regroup updateReplaced(List<Integer> replaced, @Nullable Player recipient) {
        return range.updateReplaced(replaced, recipient);
    }

    public boolean rereadRemote(RemoteMachine machine) {
        return range.rereadRemote(machine);
    }

    // ---- Upgrades ----

    /** O upgrade de carregar chunk. */
    public ItemStack upgrade() {
        // Only the chunk-loading upgrade; the range upgrade has its own accessors below.
        return upgrades.chunk();
    }

    public @Nullable UUID upgradeOwner() {
        return upgrades.chunkOwner();
    }

    public boolean hasChunkUpgrade() {
        return !upgrades.chunk().isEmpty();
    }

    /** Põe (ou tira, com vazio) o upgrade de carregar chunk, com o jogador que o pôs. */
    public void setUpgrade(ItemStack stack, @Nullable UUID owner) {
        upgrades.setChunk(stack, owner);
        // Marks the entity dirty and raises the version but does not call changed, so routes are
        // not dirtied; on the server the chunk loader re-reads this router.
        setChanged();
        bumpChangeVersion();
        if (level != null && !level.isClientSide) {
            RouterChunkLoader.get().update(this);
        }
    }

    public ItemStack rangeUpgrade() {
        return upgrades.range();
    }

    public void setRangeUpgrade(ItemStack stack) {
        upgrades.setRange(stack);
        // The reach of every machine may have changed.
        range.pruneCaches();
        range.remotesChanged();
        changed(NetworkManager.ALL_TYPES);
    }

    public ItemStack removeRangeUpgrade() {
        // The stack is read before setRangeUpgrade replaces it with EMPTY, so the caller receives
        // the item that was removed.
        ItemStack removed = upgrades.range();
        setRangeUpgrade(ItemStack.EMPTY);
        return removed;
    }

    /** O upgrade vale neste roteador: o tier precisa ter raio. */
    public boolean acceptsRangeUpgradeHere(ItemStack stack) {
        return acceptsRangeUpgrade(stack) && Config.machineRadius(tier()) > 0;
    }

    public static boolean acceptsRangeUpgrade(ItemStack stack) {
        // Any RangeUpgradeItem stack qualifies whatever the tier; acceptsRangeUpgradeHere adds the
        // tier's radius check.
        return stack.getItem() instanceof RangeUpgradeItem;
    }

    /** Tira upgrades e cartas para derrubar ao quebrar o bloco. */
    List<ItemStack> takeContents() {
        List<ItemStack> out = new ArrayList<>();
        // Stacks are collected before both upgrade slots are emptied, the chunk upgrade with a
        // null owner, and remote and draft cards follow; RouterBlock.onRemove drops every returned
        // stack at the block.
        if (!upgrades.chunk().isEmpty()) out.add(upgrades.chunk());
        if (!upgrades.range().isEmpty()) out.add(upgrades.range());
        upgrades.setChunk(ItemStack.EMPTY, null);
        upgrades.setRange(ItemStack.EMPTY);
        out.addAll(remotes.removeAllCards());
        attached.removeDraftCards(out);
        return out;
    }

    // ---- Ciclo de vida ----

    @Override
    public void onLoad() {
        super.onLoad();
        // Each lifecycle hook calls the superclass first and then the matching presence method.
        presence.loaded();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        presence.chunkUnloaded();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        presence.removed();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        RouterNbt.save(tag, registries, attached, upgrades, remotes);
        neighbors.save(tag);
        // Empty names are not written; getString returns an empty string for a missing key, so the
        // names come back the same on load.
        if (!name.isEmpty()) tag.putString("name", name);
        if (!attachedLabel.isEmpty()) tag.putString("attached_label", attachedLabel);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Legacy per-type networks are read from the same tag and handed on, so old saves can give
        // faces that have no network one.
        RouterNbt.load(tag, registries, attached, upgrades, remotes, RouterNbt.legacyNetworks(tag));
        neighbors.load(tag);
        name = tag.getString("name");
        attachedLabel = tag.getString("attached_label");
        // presence.nbtLoaded runs last, after every field above has been restored.
        presence.nbtLoaded();
    }

    // ---- CacheOwner / RemoteListener ----

    @Override
    public @Nullable Level ownerLevel() {
        // Both interfaces take the level and the removal flag from this entity.
        return level;
    }

    @Override
    public boolean ownerRemoved() {
        return isRemoved();
    }

    @Override
    public void machineInvalidated(MachineCaches caches, ResourceType type, Direction side) {
        // Ignored with no level, on the client, or once the entity is removed.
        if (level == null || level.isClientSide || isRemoved()) {
            return;
        }
        // An identity comparison picks the route: the attached machine's caches go to the network
        // manager with null as the second argument, and any other caches go to the range helper by
        // their position.
        if (caches == neighbors.attachedCaches()) {
            NetworkManager.get().capabilityChanged(this, null, type, side);
        } else {
            range.invalidated(level, caches.pos(), type, side);
        }
    }

    @Override
    public @Nullable Level listenerLevel() {
        return level;
    }

    @Override
    public BlockPos listenerPos() {
        return worldPosition;
    }

    @Override
    public void remoteMachineChanged(RemoteMachine machine, @Nullable BlockState state) {
        range.machineChanged(machine, state);
    }

    /** The config changed (radius, machine limits): drops the caches of machines now out of reach. */
    public void configChanged() {
        // Does the same cache pruning and remote refresh as setRangeUpgrade, but reports no
        // configuration change.
        range.pruneCaches();
        range.remotesChanged();
    }
}
