package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterFaceFilterTarget;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Client-side state of the resource panel: the router snapshot, the selected type,
 *  face and edit target, the two-stage confirms and the copied face. */
final class PanelModel {
    /** A copied face: the resource type and the face it was copied from. */
    record Copied(ResourceType type, Direction face) {}

    private RouterSnapshot snapshot;
    private ResourceType type = ResourceType.ITEM;
    private Direction face; // absolute: the router's GUI works on absolute faces

    /** The edit target the panel currently shows. */
    private EditTarget shownTarget;
    /** Why the panel is read-only, or null when it can be edited. */
    @Nullable private Component readOnly;

    private boolean targetFromList;

    /** Two-stage confirms, click to arm then click again within the window. */
    private final ArmedClick unlinkArm = new ArmedClick();
    private final ArmedClick clearArm = new ArmedClick();

    /** The copied face, or null. */
    @Nullable private Copied copied;

    /** The attached router's position and name, cached until the snapshot changes. */
    @Nullable private RouterSnapshot attachedFor;
    private BlockPos attachedPos = BlockPos.ZERO;
    private Component attachedName = Component.empty();

    PanelModel(RouterSnapshot snapshot, Direction face) {
        this.snapshot = snapshot;
        this.face = face;
        shownTarget = snapshot.target();
        // With no loaded types, the type stays ITEM.
        if (!LoadedTypes.LIST.isEmpty()) {
            type = LoadedTypes.LIST.getFirst();
        }
    }

    /** Replaces the snapshot. When the edit target changed, disarms both confirms, drops
     *  the copied face and resets the face to the range face or the router's facing.
     *  @return whether the edit target changed. */
    boolean setSnapshot(RouterSnapshot snapshot) {
        this.snapshot = snapshot;
        // The snapshot is stored even when the target is unchanged. In that case the face, both
        // confirms and the copied face survive the refresh.
        if (snapshot.target().equals(shownTarget)) {
            return false;
        }
        shownTarget = snapshot.target();
        unlinkArm.disarm();
        clearArm.disarm();
        copied = null;
        // Range mode picks the range face; otherwise the panel returns to the router's own facing.
        face = snapshot.range().present() ? snapshot.range().face() : snapshot.facing();
        return true;
    }

    RouterSnapshot snapshot() {
        return snapshot;
    }

    ResourceType type() {
        return type;
    }

    void setType(ResourceType type) {
        this.type = type;
    }

    Direction face() {
        return face;
    }

    void setFace(Direction face) {
        this.face = face;
    }

    @Nullable Component readOnly() {
        return readOnly;
    }

    void setReadOnly(@Nullable Component reason) {
        readOnly = reason;
    }

    boolean targetFromList() {
        return targetFromList;
    }

    void setTargetFromList(boolean fromList) {
        targetFromList = fromList;
    }

    ArmedClick unlinkArm() {
        return unlinkArm;
    }

    /**
     * Armed state depends on wall-clock time, so it can lapse between two calls without any click.
     */
    boolean unlinkArmed() {
        return unlinkArm.armed(System.currentTimeMillis());
    }

    ArmedClick clearArm() {
        return clearArm;
    }

    boolean clearArmed() {
        return clearArm.armed(System.currentTimeMillis());
    }

    @Nullable Copied copied() {
        return copied;
    }

    void setCopied(@Nullable Copied copied) {
        this.copied = copied;
    }

    boolean canCopy() {
        return editable(view());
    }

    boolean canPaste() {
        // Pasting needs the same resource type and a different face, so a face cannot be pasted
        // onto itself. It also needs the current face to be editable.
        return copied != null && copied.type() == type && copied.face() != face && editable(view());
    }

    // --- Targets & faces ---

    RouterSnapshot.FaceView view() {
        return view(face);
    }

    RouterSnapshot.FaceView view(Direction direction) {
        return snapshot.face(type, direction);
    }

    RangeView range() {
        return snapshot.range();
    }

    boolean rangeShown() {
        return range().present();
    }

    /** Whether the side on {@code direction} differs from its group; only checked for a
     *  machine target, or for the attached router when it is an exception. */
    boolean differsFromGroup(Direction direction) {
        // In remote mode only a machine target is compared against its group. Outside it, the
        // attached router is compared only when it is an exception.
        boolean machine = remote() ? targetMachine() != null : range().attachedException();
        return machine && range().differs(type, sideOf(direction));
    }

    /** Range mode with a target other than the attached router. */
    boolean remote() {
        return rangeShown() && !snapshot.target().attached();
    }

    /** The edited machine, or null when range is hidden or the target is not a machine. */
    RangeView.@Nullable MachineView targetMachine() {
        EditTarget target = snapshot.target();
        return rangeShown() && target.kind() == EditTarget.Kind.MACHINE
                ? range().machine(target.id())
                : null;
    }

    /** Whether the attached router is the target and belongs to a group. */
    boolean attachedInGroup() {
        // A negative attachedGroup() means the attached router has no group.
        return rangeShown() && snapshot.target().attached() && range().attachedGroup() >= 0;
    }

    /** Whether the target is a machine body: a machine row, or the attached router in a
     *  group. */
    boolean targetIsMachine() {
        return targetMachine() != null || attachedInGroup();
    }

    /** Whether the target machine is marked as an exception to its group. */
    boolean targetException() {
        RangeView.MachineView machine = targetMachine();
        return machine != null
                ? machine.exception()
                : attachedInGroup() && range().attachedException();
    }

    /** The target's block position, or null when it has none. The attached router
     *  resolves to the block opposite its facing. */
    @Nullable BlockPos targetPos() {
        RangeView.MachineView machine = targetMachine();
        if (machine != null) {
            return machine.pos();
        }
        // The attached router outside a group has no target position, even though the router
        // itself has one.
        if (!attachedInGroup()) {
            return null;
        }
        prepareAttached();
        return attachedPos;
    }

    /** Recomputes the attached router's position and name when the snapshot changed. */
    private void prepareAttached() {
        // The cache is keyed on the snapshot instance, not on equality. Every setSnapshot call
        // stores a new reference, so the position and name are rebuilt once per snapshot even when
        // the target is unchanged.
        if (attachedFor == snapshot) {
            return;
        }
        attachedFor = snapshot;
        // The block opposite the router's facing, one step away. For example, a router at (10, 64,
        // 10) facing NORTH resolves to (10, 64, 11).
        attachedPos = snapshot.pos().relative(snapshot.facing().getOpposite());
        RangeView.GroupView group = range().group(range().attachedGroup());
        // Name precedence: a non-empty attached label wins, then the group's name, then the plain
        // attached text.
        attachedName = !snapshot.attachedLabel().isEmpty()
                ? Component.literal(snapshot.attachedLabel())
                : group != null
                ? panelTr("target.attached_in", MachineTexts.groupName(group))
                : panelTr("target.attached");
    }

    /** The group of the edited target, or null when range is hidden or there is none. */
    RangeView.@Nullable GroupView targetGroup() {
        EditTarget target = snapshot.target();
        if (!rangeShown()) {
            return null;
        }
        return switch (target.kind()) {
            case ATTACHED -> range().group(range().attachedGroup());
            case GROUP -> range().group(target.id());
            case MACHINE -> {
                RangeView.MachineView machine = range().machine(target.id());
                yield machine == null ? null : range().group(machine.group());
            }
        };
    }

    /** Whether the target's remote is loaded: a machine's own state, or any loaded
     *  member for a group; true when there is no group. */
    boolean remoteLoaded() {
        RangeView.MachineView machine = targetMachine();
        if (machine != null) {
            return machine.state() == RangeView.MachineState.LOADED;
        }
        RangeView.GroupView group = targetGroup();
        if (group == null) {
            // With no group to check, nothing is waiting on a load, so the remote counts as
            // loaded.
            return true;
        }
        // A group counts as loaded as soon as one member machine is loaded.
        for (RangeView.MachineView m : range().machines()) {
            if (m.group() == group.id() && m.state() == RangeView.MachineState.LOADED) {
                return true;
            }
        }
        return false;
    }

    /** Whether a face can be edited: not read-only, and either available or remote. */
    boolean editable(RouterSnapshot.FaceView view) {
        // A read-only reason blocks every edit. In remote mode a face is editable even when not
        // available locally.
        return readOnly == null && (view.available() || remote());
    }

    /** Resolves a face to its remote side: canonical when remote, relative to the
     *  attached front otherwise. */
    RemoteSide sideOf(Direction direction) {
        // Directions pass as ordinals (0 to 5). faceOf indexes Direction.values() with the result,
        // so both mappings must stay inverse of each other.
        return remote()
                ? RemoteSide.fromCanonical(direction.ordinal())
                : RemoteSide.fromAbsolute(snapshot.attachedFront(), direction.ordinal());
    }

    /** The inverse of {@link #sideOf}. */
    Direction faceOf(RemoteSide side) {
        // canonical() and toAbsolute() must yield an index in 0 to 5, or Direction.values()
        // throws.
        return Direction.values()[remote()
                ? side.canonical()
                : side.toAbsolute(snapshot.attachedFront())];
    }

    /** Whether {@code direction} is the attached router's own face. */
    boolean attached(Direction direction) {
        // In remote mode no face is the attached router's own.
        return !remote() && direction == snapshot.facing();
    }

    // --- Network membership ---

    /** The network on {@code direction}, or null when there is none or it is unknown. */
    @Nullable RouterSnapshot.NetworkEntry network(Direction direction) {
        Optional<UUID> id = snapshot.network(type, direction);
        // A present id whose entry is missing gives null here. networkLabel then shows it as
        // unknown, not none.
        return id.isEmpty() ? null : snapshot.entry(id.get());
    }

    Component networkLabel(Direction direction) {
        RouterSnapshot.NetworkEntry entry = network(direction);
        if (entry != null) {
            return Component.literal(entry.name());
        }
        return snapshot.network(type, direction).isPresent()
                ? tr("network.unknown")
                : tr("network.none");
    }

    /** Whether a face with a mode still lacks a network. */
    boolean needsNetwork(RouterSnapshot.FaceView view) {
        // This uses the same availability rule as editable but ignores readOnly, so a read-only
        // face can still be flagged as missing a network.
        return view.mode() != PortMode.NONE && view.network().isEmpty()
                && (view.available() || remote());
    }

    /** The number of networks of the current type. */
    Component networkSummary() {
        int count = snapshot.networks(type).size();
        if (count == 0) {
            return tr("network.none");
        }
        // Exactly one network uses its own singular key, with no count argument.
        return count == 1 ? tr("networks.count.one") : tr("networks.count", count);
    }

    /** Each side's network, listed under the type's heading. */
    Component networkSummaryTooltip() {
        Component faces = Component.empty();
        // first stays true until a side with a network is appended. Separators go only between
        // entries, and with no entries the body falls back to "none".
        boolean first = true;
        for (RemoteSide side : FaceNet.CHIP_ORDER) {
            Direction f = faceOf(side);
            if (snapshot.network(type, f).isEmpty()) {
                continue;
            }
            if (!first) {
                // copy() gives a mutable component to append to; the previous value is left
                // untouched.
                faces = faces.copy().append(" \u00b7 ");
            }
            faces = faces.copy().append(sideName(f)).append(": ").append(networkLabel(f));
            first = false;
        }
        Component head = tr("networks.tooltip", ResourceStyle.name(type));
        Component body = first ? tr("network.none") : faces;
        return head.copy().append("\n").append(body.copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    // --- Texts & catalogs ---

    /** Router translation keys. */
    static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.router." + key, args);
    }

    /** Resource panel translation keys. */
    static Component panelTr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.panel." + key, args);
    }

    /** The name of the side {@code direction} maps to. */
    Component sideName(Direction direction) {
        return tr("side." + sideOf(direction).key());
    }

    /** The name of a remote side. */
    static Component sideName(RemoteSide side) {
        return tr("side." + side.key());
    }

    static Component modeName(PortMode mode) {
        return tr("mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    static Component redstoneName(RedstoneMode mode) {
        return tr("redstone." + mode.name().toLowerCase(Locale.ROOT));
    }

    /** What a face's access allows, or why the remote cannot be reached. */
    Component access(RouterSnapshot.FaceView view) {
        // This only applies when the face is unavailable, the view is remote and nothing in the
        // target is loaded. An unavailable face on a loaded remote still gets the plain "no
        // access" text.
        if (!view.available() && remote() && !remoteLoaded()) {
            RangeView.MachineView machine = targetMachine();
            RangeView.GroupView group = targetGroup();
            // A machine reports its own state. A group counts as REPLACED when any of its members
            // was replaced. Anything else falls through to the unloaded text, so MISSING can only
            // come from a machine.
            RangeView.MachineState state = machine != null ? machine.state()
                    : group != null && RangeRowButtons.replaced(range(), group.id()) > 0
                    ? RangeView.MachineState.REPLACED
                    : null;
            return state == RangeView.MachineState.MISSING ? tr("range.access.missing")
                    : state == RangeView.MachineState.REPLACED ? tr("range.access.replaced")
                    : tr("range.access.unloaded");
        }
        if (!view.available()) {
            return tr("access.none");
        }
        return ResourceStyle.access(type, view.slots());
    }

    /** Whether the current type supports filters. */
    boolean hasFilter() {
        return RouterFaceFilterTarget.hasFilter(type);
    }

    /** Entry count and filter cards, as one summary. */
    Component filterSummary(RouterSnapshot.FaceView view, int cardCount) {
        // A negative card count is treated as zero.
        int cards = Math.max(0, cardCount);
        Component entries = view.filterSize() == 1 ? tr("filter.count.one")
                : tr("filter.count", view.filterSize());
        // Without cards, an empty filter gets the panel's "none" text, not a zero count.
        if (cards == 0) {
            return view.filterSize() == 0 ? panelTr("filter.none") : entries;
        }
        Component cardText = cards == 1 ? tr("filter.cards.one")
                : tr("filter.cards", cards);
        // With cards, only the card text is shown when the filter is empty; otherwise entries and
        // cards are combined.
        return view.filterSize() == 0 ? cardText
                : tr("filter.summary", entries, cardText);
    }

    /** The display name of an edit target. */
    Component targetName(EditTarget target) {
        return switch (target.kind()) {
            case ATTACHED -> {
                prepareAttached();
                yield attachedName;
            }
            case GROUP -> {
                RangeView.GroupView group = range().group(target.id());
                yield panelTr("target.group",
                        group == null ? Component.literal("?") : MachineTexts.groupName(group));
            }
            case MACHINE -> MachineTexts.machineName(range(), target.id());
        };
    }

    /** What the current face's mode does, for its tooltip. */
    Component phrase() {
        RouterSnapshot.FaceView v = view();
        // A read-only panel still describes the mode. "Unavailable" is shown only when the face
        // itself cannot be edited.
        if (readOnly == null && !editable(v)) {
            return tr("mode.unavailable");
        }
        return tr("mode." + v.mode().name().toLowerCase(Locale.ROOT) + ".tooltip");
    }
}
