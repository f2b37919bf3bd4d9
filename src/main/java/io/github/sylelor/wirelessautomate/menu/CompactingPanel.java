package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.packet.CompactingRulePayload;
import io.github.sylelor.wirelessautomate.packet.CompactingStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestCompacting;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestUpgrades;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChain;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChains;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;
import io.github.sylelor.wirelessautomate.storage.upgrade.VariantGroup;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The server half of the Compacting panel in the chest list: sends the compacting state to
 * a watching viewer and applies the viewer's rule edits to the slotted compacting upgrade.
 */
public final class CompactingPanel {
    /**
     * Sentinel values of sentKey: INACTIVE records that the last check found no compacting
     * upgrade, and UNSENT records that the viewer just asked to watch and nothing has been pushed
     * since.
     */
    private static final int INACTIVE = -2;
    private static final int UNSENT = -1;
    /** Most rows one snapshot lists. */
    private static final int MAX_CARDS = 512;
    /** Most rule entries an edit may leave on the upgrade. */
    private static final int MAX_ENTRIES = 256;

    /** Server side count of snapshots built for viewers. */
    private static int sentStates;

    private final StorageListMenu<?> menu;
    @Nullable private final StorageChestBlockEntity chest;
    @Nullable private final ServerPlayer viewer;

    private boolean watching;
    /**
     * Starts as INACTIVE, but broadcast does nothing until a WATCH request sets UNSENT.
     */
    private int sentKey = INACTIVE;
    @Nullable private CompactingStatePayload state;

    CompactingPanel(StorageListMenu<?> menu, Player player, @Nullable StorageChestBlockEntity chest) {
        this.menu = menu;
        this.chest = chest;
        // Null on the client and for a menu without a chest, so broadcast never sends from there.
        this.viewer = chest != null && player instanceof ServerPlayer server ? server : null;
    }

    /** @return snapshots built for viewers (server side) */
    public static int sentStates() {
        return sentStates;
    }

    /** @return the last snapshot; null before the first */
    @Nullable
    public CompactingStatePayload state() {
        return state;
    }

    /** @return whether the client currently asked to be told about compacting rule changes */
    public boolean watching() {
        return watching;
    }

    /** Server side broadcast hook: push the snapshot only when the compacting state changed. */
    void broadcast() {
        if (!watching || chest == null || viewer == null) return;
        var compacting = chest.compacting();
        boolean active = chest.upgrades().has(ChestUpgradeItem.Kind.COMPACTING);
        int key = active ? compacting.version() : INACTIVE;
        if (key == sentKey) return; // no compacting edit since the last snapshot
        // Example: WATCH sets UNSENT, and with no upgrade slotted the key is INACTIVE. The key is
        // stored and nothing is sent. Once an upgrade is slotted the key becomes its version and a
        // snapshot goes out.
        boolean nothingToClear = key == INACTIVE && sentKey == UNSENT;
        sentKey = key;
        if (nothingToClear) return; // inactive before too: nothing was ever listed, nothing to clear
        // Counted and stored even when the viewer lacks the channel below, so a missing channel
        // does not cause a resend on the next tick.
        sentStates++;
        var payload = active ? build(compacting)
                : new CompactingStatePayload(menu.containerId, CompactingMode.OFF, List.of());
        state = payload;
        if (viewer.connection != null && viewer.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(viewer, payload);
        }
    }

    private CompactingStatePayload build(ChestCompacting compacting) {
        // A component holding no rules is read as the default rules.
        var rules = compacting.rules() == null ? CompactingRules.DEFAULT : compacting.rules();
        var chains = CompactingChains.get();
        IntList present = compacting.presentChains();
        var rows = new ArrayList<CompactingStatePayload.Row>(Math.min(present.size(), MAX_CARDS));
        var shown = new HashSet<CompactingChain>();
        // Only the first MAX_CARDS held chains get rows. Ids that no longer map to a chain are
        // skipped.
        for (int i = 0; i < present.size() && rows.size() < MAX_CARDS; i++) {
            var chain = chains.byId(present.getInt(i));
            if (chain == null) continue;
            var group = chains.groupOf(chain);
            var row = group == null ? chain : rules.preferredOf(group); // a variant's row shows its group's preferred
            // Several held variants of one group collapse into the single row of the group's
            // preferred chain.
            if (!shown.add(row)) continue;
            var bases = group == null ? List.<Item>of() : variantBases(group, row);
            rows.add(new CompactingStatePayload.Row(List.<Item>of(row.forms()), rules.targetLevel(row),
                    rules.hasOwn(row), bases, Math.max(0, bases.indexOf(row.base()))));
        }
        // Runs after the held chains, so a rule naming a held chain adds no second row.
        addAbsent(rules, chains, shown, rows); // ruled chains not present in the chest
        return new CompactingStatePayload(menu.containerId, rules.mode(), rows);
    }

    /** Adds rows for chains the rules name but the chest does not hold; ordered by chain id. */
    private static void addAbsent(CompactingRules rules, CompactingChains chains,
                                  Set<CompactingChain> shown, List<CompactingStatePayload.Row> rows) {
        // Shares the MAX_CARDS cap with the held rows. Example: 500 held rows leave room for at
        // most 12 absent rows.
        if (rows.size() >= MAX_CARDS || rules.entries() == 0) return;
        var absent = new ArrayList<CompactingChain>();
        for (var id : rules.targets()) {
            // Ids missing from the item registry, or items outside every chain, give null and are
            // dropped in addAbsentRow.
            var chain = BuiltInRegistries.ITEM.getOptional(id).map(chains::chainOf).orElse(null);
            addAbsentRow(chain, rules, chains, shown, absent, false);
        }
        // Targets are read first. The shown set then keeps a chain named by both a target and a
        // preferred entry to one row.
        for (var id : rules.preferred()) {
            var chain = BuiltInRegistries.ITEM.getOptional(id).map(chains::chainOf).orElse(null);
            addAbsentRow(chain, rules, chains, shown, absent, true);
        }
        // Sorting after collection makes the panel order independent of the order the rules store
        // their entries.
        absent.sort(Comparator.comparingInt(CompactingChain::id)); // deterministic panel order
        for (int i = 0; i < absent.size() && rows.size() < MAX_CARDS; i++) {
            var row = absent.get(i);
            var group = chains.groupOf(row);
            var bases = group == null ? List.<Item>of() : variantBases(group, row);
            rows.add(new CompactingStatePayload.Row(List.<Item>of(row.forms()), rules.targetLevel(row),
                    rules.hasOwn(row), bases, Math.max(0, bases.indexOf(row.base())), false));
        }
    }

    private static void addAbsentRow(@Nullable CompactingChain chain, CompactingRules rules, CompactingChains chains,
                                     Set<CompactingChain> shown, List<CompactingChain> absent, boolean fromPreferred) {
        if (chain == null) return;
        var group = chains.groupOf(chain);
        var row = group == null ? chain : rules.preferredOf(group);
        // a preferred entry only adds a row when it picks other than the group's first variant
        if (fromPreferred && (group == null || row == group.chains().get(0))) return;
        if (shown.add(row)) absent.add(row);
    }

    /**
     * Up to eight of the group's variant bases in group order; the preferred variant is
     * always included.
     */
    private static List<Item> variantBases(VariantGroup group, CompactingChain preferred) {
        var chains = group.chains();
        // Example: 12 variants with the preferred one at index 10. Indices 0 to 6 fill seven
        // slots, 7 to 9 are skipped, and 10 takes the eighth. A preferred chain outside the group
        // leaves only seven bases.
        int max = 8;
        var bases = new ArrayList<Item>(Math.min(chains.size(), max));
        boolean hasPreferred = false;
        for (int i = 0; i < chains.size() && bases.size() < max; i++) {
            var chain = chains.get(i); // keep one slot for the preferred variant when it sorts late
            if (chain == preferred || hasPreferred || bases.size() < max - 1) {
                bases.add(chain.base());
                hasPreferred |= chain == preferred;
            }
        }
        return bases;
    }

    /** Client: a fresh snapshot from the server. */
    public static void onState(final CompactingStatePayload payload, final IPayloadContext context) {
        // Drops snapshots that arrive after the player switched to another menu, or for a menu
        // without upgrade slots.
        if (!(context.player().containerMenu instanceof StorageListMenu<?> open)
                || open.containerId != payload.containerId() || open.upgradeSlots() == null) return;
        open.upgradeSlots().compactingPanel().state = payload;
    }

    /** Server: a panel request. Returns whether the request was accepted. */
    public static boolean handle(@Nullable final ServerPlayer player, final CompactingRulePayload payload) {
        // Every rejection returns false and leaves the watch state and the rules untouched.
        if (player == null
                || !(player.containerMenu instanceof StorageListMenu<?> open)
                || open.containerId != payload.containerId()
                || !open.stillValid(player) || open.upgradeSlots() == null
                || !(open.storage() instanceof StorageChestBlockEntity chest)) return false;
        var panel = open.upgradeSlots().compactingPanel();
        return switch (payload.kind()) {
            case WATCH -> { // force a fresh snapshot on the next broadcast
                panel.watching = true;
                panel.sentKey = UNSENT;
                yield true;
            }
            case UNWATCH -> {
                // sentKey is left as it was. The next WATCH resets it to UNSENT anyway.
                panel.watching = false;
                yield true;
            }
            default -> panel.change(chest, payload);
        };
    }

    /** A mode, target or variant change, written to the rules on the compacting upgrade stack. */
    private boolean change(final StorageChestBlockEntity chest, final CompactingRulePayload payload) {
        var upgrades = chest.upgrades();
        int slot = compactingSlot(upgrades);
        // An edit is rejected when neither upgrade slot holds a compacting upgrade.
        if (slot < 0) return false;
        var stack = upgrades.upgrade(slot);
        var rules = stack.getOrDefault(ModDataComponents.COMPACTING_RULES.get(), CompactingRules.DEFAULT);
        var next = switch (payload.kind()) {
            case MODE -> {
                // An out of range mode index rejects the request instead of being clamped.
                if (payload.mode() < 0 || payload.mode() >= CompactingMode.ALL.length) yield null;
                yield rules.withMode(CompactingMode.ALL[payload.mode()]);
            }
            case PREFER -> {
                // The preferred item must be the base of a chain in a loaded variant group.
                var base = payload.item().orElse(null);
                var chain = base == null ? null : CompactingChains.get().chainOf(base);
                // Only a chain's base item is accepted. Another form of the chain, or a chain
                // without a variant group, rejects the request.
                var group = chain != null && chain.base() == base ? CompactingChains.get().groupOf(chain) : null;
                if (group == null) yield null;
                var candidate = rules.withPreferred(group, chain);
                // Edits that would leave more than MAX_ENTRIES entries are rejected. Edits that
                // shrink a list already over the cap are still accepted.
                yield candidate.entries() > MAX_ENTRIES && candidate.entries() >= rules.entries() ? null : candidate;
            }
            default -> {
                var item = payload.item().orElse(null);
                var chain = item == null ? null : CompactingChains.get().chainOf(item);
                if (chain == null) yield null;
                // Only the TARGET kind passes the item on. Every other kind passes null.
                var candidate = rules.withTarget(chain, payload.kind() == CompactingRulePayload.Kind.TARGET ? item : null);
                yield candidate.entries() > MAX_ENTRIES && candidate.entries() >= rules.entries() ? null : candidate;
            }
        };
        if (next == null) return false;
        // An edit that changes nothing is still accepted but leaves the stack as it is.
        if (!next.equals(rules)) {
            // The change is made on a copy and written back through setUpgrade instead of
            // modifying the slotted stack in place.
            var changed = stack.copy();
            changed.set(ModDataComponents.COMPACTING_RULES.get(), next);
            upgrades.setUpgrade(slot, changed);
        }
        return true;
    }

    /** @return the slot of the equipped compacting upgrade, or -1 when none sits in the chest */
    private static int compactingSlot(ChestUpgrades upgrades) {
        // Only slots 0 and 1 are searched, and the first compacting upgrade found wins.
        for (int i = 0; i < 2; i++) {
            if (upgrades.upgrade(i).getItem() instanceof ChestUpgradeItem item
                    && item.kind() == ChestUpgradeItem.Kind.COMPACTING) return i;
        }
        return -1;
    }
}
