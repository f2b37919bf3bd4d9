/*
 * Holds port settings and up to two filter cards per resource type and relative side for the side
 * a router tower faces while no machine is fixed there. Every array is indexed by the enum
 * ordinals. Instances are built only through load, which returns null when nothing worth keeping
 * was read; save writes back only the parts that are not at their defaults. When a machine is
 * fixed, toConfig, sameCards and cardsInto map each relative side to a machine side through the
 * tower's facing and spin and the machine's front, and cardsInto also moves the cards out of the
 * draft. rotate keeps each side's settings on the same absolute face when the tower spins.
 */
package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterSet;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Config e cartas do lado anexado enquanto não há máquina afixada, por lado relativo à torre
 * ({@link RelativeSide}). É também o leitor do formato antigo ({@code faces}/{@code cards}).
 * Ao afixar a máquina vira um grupo ou uma exceção ({@link RouterAttached}).
 */
final class AttachedDraft {
    /**
     * Cached enum arrays whose ordinals index every array below, so the layout follows the enum
     * declaration order.
     */
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final RelativeSide[] SIDES = RelativeSide.values();
    private static final int SLOTS = 2;

    private FaceConfig[][] faces = new FaceConfig[TYPES.length][SIDES.length];
    private ItemStack[][][] cards = new ItemStack[TYPES.length][SIDES.length][SLOTS];

    /**
     * Fills every entry with a fresh FaceConfig and every slot with EMPTY, so readers never meet a
     * null entry.
     */
    private AttachedDraft() {
        for (int t = 0; t < TYPES.length; t++) {
            for (int s = 0; s < SIDES.length; s++) {
                faces[t][s] = new FaceConfig();
                for (int slot = 0; slot < SLOTS; slot++) cards[t][s][slot] = ItemStack.EMPTY;
            }
        }
    }

    FaceConfig face(ResourceType type, RelativeSide side) {
        return faces[type.ordinal()][side.ordinal()];
    }

    ItemStack card(ResourceType type, RelativeSide side, int slot) {
        // A slot outside 0 to SLOTS - 1 reads as EMPTY instead of throwing.
        return slot >= 0 && slot < SLOTS ? cards[type.ordinal()][side.ordinal()][slot] : ItemStack.EMPTY;
    }

    /** O filtro da face mais os filtros das cartas aceitas do lado. */
    FilterSet filterSet(ResourceType type, RelativeSide side) {
        Filter embedded = face(type, side).filter();
        List<Filter> fromCards = new ArrayList<>(SLOTS);
        for (ItemStack stack : cards[type.ordinal()][side.ordinal()]) {
            // A card counts only when acceptsCard approves it: the type must allow cards and the
            // card's stored type must match, so a card of another type adds nothing.
            if (RouterBlockEntity.acceptsCard(type, stack)) {
                fromCards.add(FilterCardItem.contents(stack).filter());
            }
        }
        // With no accepted card, the face filter alone is returned as a set; otherwise
        // FilterSet.of receives the face filter together with the card filters.
        return fromCards.isEmpty() ? embedded.asSet() : FilterSet.of(embedded, fromCards);
    }

    /** Troca a rede de todas as faces do tipo, com o veto de {@link RouterFaces#moveFace}. */
    boolean setNetwork(ResourceType type, @Nullable UUID network, Predicate<UUID> canLeave, int[] kept) {
        boolean changed = false;
        for (FaceConfig face : faces[type.ordinal()]) {
            // The non-short-circuit |= makes moveFace run on every face even after one reports a
            // change, and each call receives the same veto and the same kept array.
            changed |= RouterFaces.moveFace(face, network, canLeave, kept);
        }
        return changed;
    }

    void addNetworks(Set<UUID> found, ResourceType type) {
        for (FaceConfig face : faces[type.ordinal()]) {
            if (face.network() != null) found.add(face.network());
        }
    }

    boolean usesRedstone(ResourceType type) {
        for (FaceConfig face : faces[type.ordinal()]) {
            // A face counts only when it both watches redstone and has a mode other than NONE, so
            // a face with mode NONE and a redstone mode set is ignored.
            if (face.redstone() != RedstoneMode.IGNORE && face.mode() != PortMode.NONE) return true;
        }
        return false;
    }

    /** O lado da máquina de frente {@code front} que fica no lado relativo {@code side} da torre. */
    private static RemoteSide remote(RelativeSide side, Direction facing, int spin, int front) {
        // Turns the relative side into an absolute direction using the tower's facing and spin,
        // then asks RemoteSide which side that direction is for a machine whose front is front.
        return RemoteSide.fromAbsolute(front, side.toAbsolute(facing, spin).ordinal());
    }

    /** A config da máquina, lado a lado, para a torre e a frente dadas. */
    MachineConfig toConfig(Direction facing, int spin, int front) {
        MachineConfig config = new MachineConfig();
        for (ResourceType type : TYPES) {
            for (RelativeSide side : SIDES) {
                // Each draft face is passed to copyFrom on the config's own face at the mapped
                // machine side, so the config does not hold the draft's FaceConfig objects.
                config.face(type, remote(side, facing, spin, front)).copyFrom(face(type, side));
            }
        }
        return config;
    }

    /** Se o grupo tem exatamente as mesmas cartas, nos mesmos lados da máquina. */
    boolean sameCards(MachineGroup group, Direction facing, int spin, int front) {
        for (ResourceType type : TYPES) {
            // Types without a card index in a machine group are skipped, so their draft cards are
            // neither compared nor moved.
            if (MachineGroup.cardIndex(type) < 0) continue;
            for (RelativeSide side : SIDES) {
                RemoteSide at = remote(side, facing, spin, front);
                for (int slot = 0; slot < SLOTS; slot++) {
                    // Every slot must match in item, count and components, and two empty slots
                    // match; the first difference returns false.
                    if (!ItemStack.matches(card(type, side, slot), group.card(type, at, slot))) return false;
                }
            }
        }
        return true;
    }

    /** Passa as cartas ao grupo, nos lados da máquina. */
    void cardsInto(MachineGroup group, Direction facing, int spin, int front) {
        for (ResourceType type : TYPES) {
            if (MachineGroup.cardIndex(type) < 0) continue;
            for (RelativeSide side : SIDES) {
                for (int slot = 0; slot < SLOTS; slot++) {
                    ItemStack stack = card(type, side, slot);
                    // Empty draft slots are skipped, so they never overwrite a card that the group
                    // already holds on that side.
                    if (!stack.isEmpty()) {
                        group.setCard(type, remote(side, facing, spin, front), slot, stack);
                        // Clearing the draft slot right after the group receives the stack keeps
                        // the card from being held in both places.
                        cards[type.ordinal()][side.ordinal()][slot] = ItemStack.EMPTY;
                    }
                }
            }
        }
    }

    boolean hasCards() {
        for (ItemStack[][] type : cards)
            for (ItemStack[] side : type)
                for (ItemStack stack : side)
                    if (!stack.isEmpty()) return true;
        return false;
    }

    void removeAllCards(List<ItemStack> out) {
        for (ItemStack[][] type : cards) {
            for (ItemStack[] side : type) {
                for (int slot = 0; slot < SLOTS; slot++) {
                    // Non-empty stacks are appended to out and every slot is then reset to EMPTY,
                    // so the draft ends with no cards.
                    if (!side[slot].isEmpty()) out.add(side[slot]);
                    side[slot] = ItemStack.EMPTY;
                }
            }
        }
    }

    /** A torre girou de {@code oldSpin} para {@code newSpin}: cada lado fica na mesma face absoluta. */
    void rotate(Direction facing, int oldSpin, int newSpin) {
        FaceConfig[][] nextFaces = new FaceConfig[TYPES.length][SIDES.length];
        ItemStack[][][] nextCards = new ItemStack[TYPES.length][SIDES.length][];
        for (RelativeSide side : SIDES) {
            // Finds the absolute face this side occupied under the old spin, then which relative
            // side lies on that face under the new spin.
            int to = RelativeSide.fromAbsolute(facing, newSpin, side.toAbsolute(facing, oldSpin)).ordinal();
            for (int t = 0; t < TYPES.length; t++) {
                nextFaces[t][to] = faces[t][side.ordinal()];
                // FaceConfig objects and whole slot arrays move by reference, which is why the
                // card array's third dimension is left unallocated above.
                nextCards[t][to] = cards[t][side.ordinal()];
            }
        }
        faces = nextFaces;
        cards = nextCards;
    }

    /**
     * A draft is empty when every face is at its default and no slot holds a card; load uses this
     * to decide whether to return the draft.
     */
    private boolean isEmpty() {
        for (FaceConfig[] type : faces)
            for (FaceConfig face : type)
                if (!face.isDefault()) return false;
        return !hasCards();
    }

    void save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag facesTag = new CompoundTag();
        CompoundTag cardsTag = new CompoundTag();
        for (ResourceType type : TYPES) {
            CompoundTag typeFaces = new CompoundTag();
            CompoundTag typeCards = new CompoundTag();
            for (RelativeSide side : SIDES) {
                // Default faces are not written, so on load such a side keeps the fresh FaceConfig
                // that the constructor made.
                if (!face(type, side).isDefault()) {
                    typeFaces.put(side.key(), face(type, side).save(registries));
                }
                ListTag list = new ListTag();
                for (int slot = 0; slot < SLOTS; slot++) {
                    ItemStack stack = card(type, side, slot);
                    if (!stack.isEmpty()) {
                        CompoundTag slotTag = new CompoundTag();
                        // Each card stores its slot as a byte in its own compound, because empty
                        // slots are skipped and the list position alone would lose which slot it
                        // came from.
                        slotTag.putByte("slot", (byte) slot);
                        list.add(stack.save(registries, slotTag));
                    }
                }
                if (!list.isEmpty()) typeCards.put(side.key(), list);
            }
            // Empty per-type compounds and empty root compounds are left out, so an empty draft
            // writes neither a faces key nor a cards key.
            if (!typeFaces.isEmpty()) facesTag.put(type.key(), typeFaces);
            if (!typeCards.isEmpty()) cardsTag.put(type.key(), typeCards);
        }
        if (!facesTag.isEmpty()) tag.put("faces", facesTag);
        if (!cardsTag.isEmpty()) tag.put("cards", cardsTag);
    }

    /**
     * Lê o rascunho ({@code faces}, {@code cards}); as redes antigas vão às faces sem rede.
     * {@code null} quando não sobra nada a guardar.
     */
    static @Nullable AttachedDraft load(CompoundTag tag, HolderLookup.Provider registries, UUID[] legacyNetworks) {
        AttachedDraft draft = new AttachedDraft();
        // getCompound yields an empty compound for a missing key, so a tag without faces or cards
        // reads as all defaults.
        CompoundTag facesTag = tag.getCompound("faces");
        CompoundTag cardsTag = tag.getCompound("cards");
        for (ResourceType type : TYPES) {
            CompoundTag typeFaces = facesTag.getCompound(type.key());
            CompoundTag typeCards = cardsTag.getCompound(type.key());
            for (RelativeSide side : SIDES) {
                if (typeFaces.contains(side.key(), Tag.TAG_COMPOUND)) {
                    draft.face(type, side).copyFrom(FaceConfig.load(typeFaces.getCompound(side.key()), registries));
                }
                // Asking for compound elements gives an empty list when the key is absent or holds
                // another tag type.
                ListTag list = typeCards.getList(side.key(), Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag cardTag = list.getCompound(i);
                    int slot = cardTag.getByte("slot");
                    // Slot bytes outside 0 and 1 are dropped, and a stack that fails to parse is
                    // stored as EMPTY.
                    if (slot >= 0 && slot < SLOTS) {
                        draft.cards[type.ordinal()][side.ordinal()][slot] =
                                ItemStack.parse(registries, cardTag).orElse(ItemStack.EMPTY);
                    }
                }
            }
            // legacyNetworks is indexed by type ordinal, so a shorter array means later types have
            // no legacy network; only faces still without a network adopt it.
            UUID legacy = type.ordinal() < legacyNetworks.length ? legacyNetworks[type.ordinal()] : null;
            if (legacy != null) {
                for (FaceConfig face : draft.faces[type.ordinal()]) {
                    if (face.network() == null) face.setNetwork(legacy);
                }
            }
        }
        // A null result tells the caller that no draft needs to be kept.
        return draft.isEmpty() ? null : draft;
    }
}
