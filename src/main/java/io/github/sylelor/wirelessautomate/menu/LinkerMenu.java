/*
 * The menu behind the Linker's area screen; it has no slots and keeps only the hand the Linker is
 * held in and the latest snapshot. open captures a snapshot on the server, builds the menu with
 * it, and writes the hand and then the snapshot as the extra data that the client constructor
 * reads back. Button ids reach clickMenuButton on the server. Mode toggles only replace the local
 * snapshot, while clear and link change the item or the router and then reopen the menu so a fresh
 * snapshot is captured. request walks the area inside one router batch and tallies what happened
 * to each position.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerArea;
import io.github.sylelor.wirelessautomate.linker.LinkerProblem;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RouterOwners;
import io.github.sylelor.wirelessautomate.range.RouterReachSync;
import io.github.sylelor.wirelessautomate.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Linker's area screen: no slots, a snapshot of the held Linker. The screen's buttons come
 * back as menu button clicks ({@link #LINK}, {@link #CLEAR}, {@link #SHOW_LINK}, {@link #SHOW_UNLINK});
 * after a request the server opens the menu again with the new snapshot and the outcome.
 */
public class LinkerMenu extends AbstractContainerMenu {
    /**
     * Button ids as sent by the screen; clickMenuButton refuses any other id.
     */
    public static final int LINK = 0;
    public static final int CLEAR = 1;
    public static final int SHOW_LINK = 2;
    public static final int SHOW_UNLINK = 3;

    /**
     * Fixed at opening; stillValid and every click re-read the stack in this hand, so moving the
     * Linker out of it ends the menu.
     */
    private final InteractionHand hand;
    private LinkerSnapshot snapshot;

    public LinkerMenu(int id, InteractionHand hand, LinkerSnapshot snapshot) {
        super(ModMenus.LINKER.get(), id);
        this.hand = hand;
        this.snapshot = snapshot;
    }

    /** The client side, from the extra data {@link #open} wrote. */
    public LinkerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads in the order open writes: the hand enum first, then the snapshot.
        this(id, buf.readEnum(InteractionHand.class), LinkerSnapshot.STREAM_CODEC.decode(buf));
    }

    public static void open(ServerPlayer player, InteractionHand hand) {
        open(player, hand, false, Optional.empty());
    }

    static void open(ServerPlayer player, InteractionHand hand, boolean unlink, Optional<LinkerSnapshot.Outcome> outcome) {
        // Captured once and shared by the server menu and the extra data, so both sides start from
        // the same snapshot.
        LinkerSnapshot snapshot = LinkerSnapshot.capture(player, player.getItemInHand(hand), unlink, outcome);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new LinkerMenu(id, hand, snapshot),
                Component.translatable("item.wirelessautomate.linker")), buf -> {
            buf.writeEnum(hand);
            LinkerSnapshot.STREAM_CODEC.encode(buf, snapshot);
        });
    }

    public LinkerSnapshot snapshot() {
        return snapshot;
    }

    public void applySnapshot(LinkerSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public InteractionHand hand() {
        return hand;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Clicks act only on the server and only while the hand still holds a Linker; the client
        // call returns false.
        if (!(player instanceof ServerPlayer server) || !stillValid(player)) return false;
        ItemStack linker = player.getItemInHand(hand);
        switch (id) {
            // A mode switch only changes the local snapshot; withUnlink drops the outcome and
            // nothing is recaptured.
            case SHOW_LINK, SHOW_UNLINK -> snapshot = snapshot.withUnlink(id == SHOW_UNLINK);
            case CLEAR -> {
                // Clearing the area and then reopening recaptures the snapshot, so the screen
                // shows no corners while the current mode is kept.
                LinkerItem.setArea(linker, null);
                open(server, hand, snapshot.unlink(), Optional.empty());
            }
            case LINK -> {
                // A null result, meaning the request was refused, becomes an empty outcome, so the
                // screen shows no counts.
                LinkerSnapshot.Outcome outcome = request(server, linker, snapshot.unlink());
                open(server, hand, snapshot.unlink(), Optional.ofNullable(outcome));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Links every machine of the area to the chosen router, or unlinks the linked ones; null when it cannot. */
    @Nullable
    static LinkerSnapshot.Outcome request(ServerPlayer player, ItemStack linker, boolean unlink) {
        ServerLevel level = player.serverLevel();
        LinkerArea area = LinkerItem.area(linker);
        RouterBlockEntity router = RangeLinks.chosen(player, linker);
        // Refuses with no counts when no router is chosen or the area has any problem for the
        // player's dimension and position.
        if (router == null || LinkerArea.problem(area, level.dimension(), player.blockPosition()) != LinkerProblem.NONE) {
            return null;
        }
        int unloaded = LinkerSnapshot.unloadedChunks(level, area);
        // An array because the lambdas passed to batchChanges cannot assign captured local ints.
        int[] n = new int[5]; // linked, already, outOfRange, overLimit, protected
        if (unlink) {
            // Positions are gathered first; inside the batch each index is looked up again after
            // earlier unlinks, and a position no longer found is skipped.
            List<BlockPos> inside = new ArrayList<>();
            for (RemoteMachine machine : router.remoteMachines().machines()) {
                if (area.contains(machine.pos())) inside.add(machine.pos());
            }
            router.batchChanges(() -> {
                for (BlockPos pos : inside) {
                    int index = router.remoteMachines().index(pos);
                    if (index < 0) continue;
                    if (!RangeLinks.mayEdit(player, pos)) {
                        n[4]++;
                        continue;
                    }
                    router.unlinkMachine(index, player);
                    n[0]++;
                }
            });
        } else {
            // Linking is refused as a whole, returning null, when the router has an upgrade
            // refusal.
            if (RangeLinks.upgradeRefusal(router) != RangeRules.LinkRefusal.NONE) return null;
            // Free link slots, e.g. max 16 with 10 used gives 6; after six links in this request,
            // further candidates are counted as over limit.
            int room = RangeLinks.max(router) - RangeLinks.used(router);
            int radius = Config.machineRadius(router.tier());
            BlockPos lo = area.min(), hi = area.max();
            router.batchChanges(() -> {
                // betweenClosed includes both corners and reuses one mutable position, which is
                // why the stored position is made immutable.
                for (BlockPos pos : BlockPos.betweenClosed(lo, hi)) {
                    // Unloaded positions and air are skipped without being counted; unloaded
                    // chunks are reported separately.
                    if (!level.isLoaded(pos) || level.getBlockState(pos).isAir()) continue;
                    if (router.remoteMachines().contains(pos)) {
                        n[1]++;
                        continue;
                    }
                    // Routers, the attached machine and non-machines are simply not candidates.
                    if (RangeLinks.machineRefusal(level, router, pos, LoadedTypes.LIST) != RangeRules.LinkRefusal.NONE
                            || RouterOwners.otherRouter(level, router, pos) != null) {
                        continue;
                    }
                    // Checks run in order: protected, out of range, then over limit. Each position
                    // lands in one bucket at most, and a failed linkMachine is counted nowhere.
                    if (!RangeLinks.mayEdit(player, pos)) {
                        n[4]++;
                    } else if (RangeLinks.distance(router, pos) > radius) {
                        n[2]++;
                    } else if (n[0] >= room) {
                        n[3]++;
                    } else if (router.linkMachine(pos.immutable())) {
                        n[0]++;
                    }
                }
            });
        }
        // Sent after any request that was not refused, even when nothing changed.
        RouterReachSync.send(player, router);
        return new LinkerSnapshot.Outcome(unlink, n[0], n[1], n[2], n[3], n[4], unloaded);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.getItemInHand(hand).getItem() instanceof LinkerItem;
    }
}
