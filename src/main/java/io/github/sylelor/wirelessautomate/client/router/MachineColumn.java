package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.packet.MachineCopyPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The machine column of the router screen: which machine the router serves, a 3D view of it for
 * configuring faces, and the list of machines in range.
 */
final class MachineColumn {

    /**
     * Whether the machines list is hidden. Static, so it survives the screen being reopened.
     */
    private static boolean listHidden;

    private final Supplier<RouterSnapshot> snapshot;
    private final NodePanel panel;
    private final RouterLayout layout;
    private final Consumer<CustomPacketPayload> sender;
    private final IntSupplier containerId;
    private final MachineView3D machineView;
    /**
     * The face views are held as one function instance, and each call reads the current snapshot.
     */
    private final Function<Direction, RouterSnapshot.FaceView> faceViews = this::visorView;
    private final RowRename rowRename = new RowRename(this::sendRename);
    private final LabelEditor labelEditor = rowRename.editor();
    private final LitFooter litFooter;
    private final RangeList rangeList;
    private final CopyFooter copyFooter = new CopyFooter();
    /** The copy shortcut key being held, so key repeats send its request only once. */
    private int heldKey = -1;

    private FlatButton machinesButton;

    MachineColumn(Supplier<RouterSnapshot> snapshot, NodePanel panel, RouterLayout layout,
            Consumer<CustomPacketPayload> sender, IntSupplier containerId) {
        this.snapshot = snapshot;
        this.panel = panel;
        this.layout = layout;
        this.sender = sender;
        this.containerId = containerId;
        this.machineView = new MachineView3D(panel::selectFace);
        this.litFooter = new LitFooter(snapshot);
        this.rangeList = new RangeList(rowRename, litFooter.machineRow());
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.router." + key, args);
    }

    private RouterSnapshot.FaceView view(Direction direction) {
        return snapshot.get().face(panel.type(), direction);
    }

    /**
     * The face view the 3D view draws. For a remote target that is not loaded, unavailable faces are
     * drawn from a copy with the fourth value zeroed.
     */
    private RouterSnapshot.FaceView visorView(Direction direction) {
        RouterSnapshot.FaceView v = view(direction);
        if (remote() && !v.available() && !remoteLoaded()) {
            return new RouterSnapshot.FaceView(v.mode(), v.priority(), v.redstone(), 0, v.filterSize(),
                    v.blacklist(), v.network());
        }
        return v;
    }

    RangeView range() {
        return snapshot.get().range();
    }

    /** Whether the router has a range to show. */
    boolean rangeShown() {
        return range().present();
    }

    /** True while editing a target in range rather than the attached machine. */
    boolean remote() {
        return rangeShown() && !snapshot.get().target().attached();
    }

    boolean listShown() {
        return rangeShown() && !listHidden;
    }

    /** Test hook: flips whether the machines list is hidden. */
    void toggleListForTests() {
        // The field is static, so the flip also carries over to later screens.
        listHidden = !listHidden;
    }

    boolean viewShown() {
        return layout.viewH() > 0;
    }

    /**
     * Whether the selected remote target is loaded: the machine itself, or any machine of the group.
     * Other targets count as loaded.
     */
    private boolean remoteLoaded() {
        EditTarget target = snapshot.get().target();
        if (target.kind() == EditTarget.Kind.MACHINE) {
            RangeView.MachineView m = range().machine(target.id());
            return m != null && m.state() == RangeView.MachineState.LOADED;
        }
        if (target.kind() == EditTarget.Kind.GROUP) {
            for (RangeView.MachineView m : range().machines()) {
                if (m.group() == target.id() && m.state() == RangeView.MachineState.LOADED) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The side key for {@code direction}: canonical for a remote target, relative to the attached
     * machine's front otherwise.
     */
    String sideKey(Direction direction) {
        return (remote() ? RemoteSide.fromCanonical(direction.ordinal())
                : RemoteSide.fromAbsolute(snapshot.get().attachedFront(), direction.ordinal())).key();
    }

    /** Creates the machines strip button; {@link #refresh} places it. */
    FlatButton createMachinesButton(int left, int top) {
        // The label starts as 0/0, and refresh sets the real used and max counts.
        machinesButton = new FlatButton(left + 9, top + layout.stripY(), layout.lw(), 12,
                tr("range.machines", 0, 0), this::paintMachines, () -> {}).tooltip(this::machinesTooltip);
        return machinesButton;
    }

    /** Places the children for the current layout and snapshot. */
    void refresh(int left, int top) {
        machinesButton.visible = rangeShown();
        machinesButton.setY(top + layout.stripY());
        machinesButton.setMessage(tr("range.machines", range().used(), range().max()));
        // Inset by the 1px border so the 3D scene never paints over the view's outline.
        machineView.setBounds(left + 9 + 1, top + layout.boxY() + 1, layout.lw() - 2, Math.max(0, layout.viewH() - 2));
        Font font = Minecraft.getInstance().font;
        RouterSnapshot s = snapshot.get();
        int x = left + 9;
        // The list fills the right stack to its border; the view's body keeps its inset.
        boolean list = listShown();
        // With the list shown, the copy footer spans the full column width. Otherwise it sits
        // inside the view's 1px border.
        copyFooter.prepare(font, s.clipboard(), list ? layout.lw() : layout.lw() - 2);
        int copyH = list && copyFooter.present() ? 12 : 0;
        // The list gives up the lit footer's height and the copy footer's height. For example,
        // with listH()=100, both footers shown gives 100-12-12=76.
        int listH = layout.listH() - (LitFooter.shown(listShown()) ? LitFooter.H : 0) - copyH;
        rangeList.setBounds(x, top + layout.listY(), layout.lw(), listH);
        if (copyH > 0) {
            copyFooter.place(x, top + layout.listY() + listH, layout.lw(), false);
        } else {
            // Without the list, the copy footer overlays the top edge of the 3D view, inset by its
            // border.
            copyFooter.place(x + 1, top + layout.boxY() + 1, layout.lw() - 2, true);
        }
        // The lit footer goes below the list and below the copy footer when that is shown.
        litFooter.place(font, x, top + layout.listY() + listH + copyH, layout.lw());
        if (rangeShown()) {
            // The list is synced only when a range exists, so it keeps its last rows while the
            // range is absent.
            rangeList.sync(range(), s.target(), IdleNetworks.shown(s), s.attachedLabel(), s.clipboard());
        }
    }

    private void send(@Nullable CustomPacketPayload payload) {
        if (payload != null) {
            sender.accept(payload);
        }
    }

    private void sendRename(EditTarget target, @Nullable BlockPos machinePos, String name) {
        send(LabelEditor.payload(containerId.getAsInt(), target, machinePos, range(), name));
    }

    private void selectTarget(RangeList.Row row) {
        send(RangeRequests.select(containerId.getAsInt(), range(), row));
    }

    private void rowAction(RangeList.Row row, RangeRowButtons.Action action) {
        if (action == RangeRowButtons.Action.RENAME) {
            RouterSnapshot s = snapshot.get();
            // Renaming is handled locally by the inline editor. No request is sent until the edit
            // is committed.
            rowRename.start(row, range(), s.attachedLabel(), attachedName());
            return;
        }
        // Whether shift is held is sent along, so the request can vary the action.
        send(RangeRequests.action(containerId.getAsInt(), snapshot.get(), row, action,
                Screen.hasShiftDown()));
    }

    boolean labelClick(double mouseX, double mouseY, int button) {
        return labelEditor.mouseClicked(mouseX, mouseY, button);
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The label editor takes its keys first, then the panel.
        if (labelEditor.keyPressed(keyCode, scanCode, modifiers) || panel.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Copy shortcuts are sent as their own request, once per press.
        CopyFooter.Request request = CopyFooter.key(keyCode, modifiers);
        if (request == null) {
            return false;
        }
        // A new request goes out only when the key differs from the one held. A repeat of the same
        // key sends nothing until keyReleased clears it.
        if (heldKey != keyCode) {
            heldKey = keyCode;
            send(RangeRequests.key(containerId.getAsInt(), request));
        }
        return true;
    }

    void keyReleased(int keyCode) {
        if (keyCode == heldKey) {
            heldKey = -1;
        }
    }

    boolean charTyped(char codePoint, int modifiers) {
        return labelEditor.charTyped(codePoint, modifiers);
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any press on the copy footer is consumed so it does not reach the list or the view behind it.
        if (copyShown() && copyFooter.over(mouseX, mouseY)) {
            // Only a left click on the forget link sends the request. Any other press on the
            // footer is just swallowed.
            if (button == 0 && copyFooter.forgetClicked(mouseX, mouseY)) {
                send(new MachineCopyPayload(containerId.getAsInt(), true));
            }
            return true;
        }
        // The eyes and the clear link are tested before the rows, so clicking an eye does not also
        // select its row.
        if (listShown() && button == 0
                && litFooter.click(rangeList, mouseX, mouseY)) {
            return true;
        }
        if (listShown() && button == 0
                && rangeList.click(Minecraft.getInstance().font, range(), snapshot.get().target(), mouseX, mouseY,
                this::selectTarget, this::rowAction)) {
            return true;
        }
        return viewShown() && machineView.mouseClicked(mouseX, mouseY, button);
    }

    boolean mouseDragged(double mouseX, double mouseY, int button) {
        return viewShown() && machineView.mouseDragged(mouseX, mouseY, button);
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        // This is not gated on viewShown, so a drag still ends if the view was hidden mid-drag.
        return machineView.mouseReleased(mouseX, mouseY, button);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (listShown() && rangeList.scroll(range(), mouseX, mouseY, scrollY)) {
            return true;
        }
        return viewShown() && machineView.mouseScrolled(mouseX, mouseY, scrollY);
    }

    private Component machinesTooltip() {
        return tr("range.machines.detail", range().radius(), range().max());
    }

    /** Shows the tooltip of whatever the cursor hovers. False when there is nothing to show. */
    boolean tooltips(int mouseX, int mouseY, Consumer<Component> set) {
        // The view's tooltip is offered first. Any later match calls set again and takes its
        // place.
        boolean machineTip = viewShown() && !machineView.isDragging()
                && machineView.contains(mouseX, mouseY) && machineView.hoveredFace() == null;
        if (machineTip) {
            set.accept(machineTooltip());
        }
        Component copy = copyShown() ? copyFooter.tooltip(snapshot.get().clipboard(), mouseX, mouseY) : null;
        if (copy != null) {
            set.accept(copy);
            return true;
        }
        Component hint = labelEditor.tooltip(mouseX, mouseY);
        if (hint != null) {
            set.accept(hint);
            return true;
        }
        Component lit = listShown() ? litFooter.tooltip(rangeList, mouseX, mouseY) : null;
        if (lit != null) {
            set.accept(lit);
            return true;
        }
        // A hovered row's tooltip replaces the view's.
        RangeList.Row row = listShown() ? rangeList.rowAt(range(), mouseX, mouseY) : null;
        if (row != null) {
            machineTip = true;
            Component button = rangeList.buttonTooltip(Minecraft.getInstance().font, range(),
                    snapshot.get().target(), mouseX, mouseY);
            set.accept(button != null ? button : rangeList.tooltip(range(), row, attachedName(),
                    snapshot.get().attachedLabel()));
        }
        // This is true when either the view's tooltip or a row's tooltip was set.
        return machineTip;
    }

    private ItemStack attachedIcon() {
        RouterSnapshot s = snapshot.get();
        if (!remote()) {
            return s.machine();
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With no client level there is no block to read. The empty stack makes attachedName fall
        // back to the "none" text.
        if (minecraft.level == null) {
            return ItemStack.EMPTY;
        }
        // This is the block behind the router, the same position LitFooter uses for the attached
        // row.
        BlockState state = minecraft.level.getBlockState(s.pos().relative(s.facing().getOpposite()));
        return new ItemStack(state.getBlock().asItem());
    }

    private Component attachedName() {
        ItemStack icon = attachedIcon();
        return icon.isEmpty() ? tr("machine.none") : icon.getHoverName();
    }

    private Component machineTooltip() {
        ItemStack machine = snapshot.get().machine();
        Component name = machine.isEmpty() ? tr("machine.none") : machine.getHoverName();
        return name.copy().append("\n")
                .append(tr("view.hint").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    void render(GuiGraphics g, Font font, int left, int top, int pointerX, int pointerY) {
        RouterSnapshot s = snapshot.get();
        boolean listShown = listShown();
        if (listShown) {
            rangeList.render(g, font, range(), s.target(), attachedIcon(), s.attachedLabel(), pointerX, pointerY);
            litFooter.render(g, font, true, pointerX, pointerY);
        } else {
            // Hiding the list ends any label edit that was in progress.
            labelEditor.finish(true);
        }
        if (viewShown()) {
            renderView(g, font, s, left, top, pointerX, pointerY);
        }
        // Last, so it sits over the view's border when the list is collapsed.
        if (copyShown()) {
            copyFooter.render(g, font, pointerX, pointerY);
        }
    }

    private boolean copyShown() {
        return copyFooter.present() && (listShown() || viewShown());
    }

    private void renderView(GuiGraphics g, Font font, RouterSnapshot s, int left, int top, int pointerX, int pointerY) {
        int vx = left + 9;
        int vy = top + layout.boxY();
        int vw = layout.lw();
        int vh = layout.viewH();
        GuiPaint.paper(g, vx + 1, vy + 1, vw - 2, vh - 2);
        GuiPaint.outline(g, vx, vy, vw, vh, GuiPaint.LINE);
        Optional<UUID> id = s.network(panel.type(), panel.face());
        RouterSnapshot.NetworkEntry selected = id.isEmpty() ? null : s.entry(id.get());
        // A remote target gets no facing, so the view is drawn in canonical orientation.
        machineView.render(g, s.machineState(), remote() ? null : s.facing(), s.tier(), faceViews,
                panel.face(), panel.hoveredFace(pointerX, pointerY),
                selected == null ? -1 : selected.color() & 0xFFFFFF, pointerX, pointerY);
        Direction pointed = machineView.hoveredFace();
        if (s.machineState().isAir()) {
            GuiPaint.textCentered(g, font, tr("machine.none"), vx + vw / 2, vy + vh - 12, GuiPaint.MUTED);
        } else if (pointed != null) {
            Component label = tr("side." + sideKey(pointed));
            // The backdrop fits the label plus padding but is capped so it stays inside the view.
            g.fill(vx + 1, vy + vh - 13, vx + 7 + Math.min(font.width(label), vw - 10),
                    vy + vh - 1, GuiPaint.alpha(GuiPaint.INSET, 216));
            GuiText.draw(g, font, label, vx + 4, vy + vh - 11, vw - 10, GuiPaint.FG);
        } else if (remote() && !remoteLoaded()) {
            RangeView.MachineView m = s.target().kind() == EditTarget.Kind.MACHINE
                    ? range().machine(s.target().id()) : null;
            boolean groupReplaced = s.target().kind() == EditTarget.Kind.GROUP
                    && RangeRowButtons.replaced(range(), s.target().id()) > 0;
            // A single machine uses its own state. A group shows REPLACED when any of its members
            // was replaced, and UNLOADED otherwise.
            RangeView.MachineState state = m != null ? m.state()
                    : groupReplaced ? RangeView.MachineState.REPLACED : RangeView.MachineState.UNLOADED;
            Component label = switch (state) {
                case MISSING -> tr("range.access.missing");
                case REPLACED -> tr("range.access.replaced");
                default -> tr("range.access.unloaded");
            };
            g.fill(vx + 1, vy + vh - 13, vx + 7 + Math.min(font.width(label), vw - 10),
                    vy + vh - 1, GuiPaint.alpha(GuiPaint.INSET, 216));
            // Replaced targets use a distinct color from missing or unloaded ones.
            GuiText.draw(g, font, label, vx + 4, vy + vh - 11, vw - 10,
                    state == RangeView.MachineState.REPLACED ? GuiPaint.BRASS : GuiPaint.WARN);
        }
    }

    private void paintMachines(GuiGraphics g, FlatButton b, boolean hovered) {
        Font font = Minecraft.getInstance().font;
        Component count = Component.literal(range().used() + "/" + range().max());
        int countW = font.width(count);
        // Clipped so the title leaves room for the count.
        GuiText.draw(g, font, tr("range.machines.title"),
                b.getX() + 1, b.getY() + 2, b.getWidth() - countW - 6, GuiPaint.FG);
        GuiPaint.text(g, font, count,
                b.getX() + b.getWidth() - countW - 2, b.getY() + 2, GuiPaint.MUTED);
    }

    @Nullable Direction hoveredFace() {
        return machineView.hoveredFace();
    }

    int @Nullable [] rangeRowCenter(EditTarget target) {
        return listShown() ? rangeList.rowCenter(range(), target) : null;
    }

    /** The center of {@code action}'s button on the selected row, as {@code {x, y}}, or null. */
    int @Nullable [] rangeButtonCenter(RangeRowButtons.Action action) {
        return listShown() ? rangeList.buttonCenter(Minecraft.getInstance().font, range(),
                snapshot.get().target(), action) : null;
    }

    /** The eye shown for {@code target}'s row this frame, or null. */
    int @Nullable [] rangeEyeCenter(EditTarget target) {
        return listShown() ? litFooter.eyeCenter(rangeList, target) : null;
    }

    /** The copy footer's forget link, as {@code {x, y}}, or null when it is not shown. */
    int @Nullable [] copyForgetCenter() {
        return copyShown() ? copyFooter.forgetCenter() : null;
    }

    /** The lit footer's clear-all link, as {@code {x, y}}, or null when it is not shown. */
    int @Nullable [] litClearCenter() {
        return LitFooter.shown(listShown()) ? litFooter.clearCenter() : null;
    }

    /** True while a label is being edited. */
    boolean labelEditing() {
        return labelEditor.editing();
    }

    /** Whether the unlink for the selected target's row is armed. */
    boolean rangeUnlinkArmed() {
        return listShown() && rangeList.unlinkArmed(snapshot.get().target());
    }

    int @Nullable [] rangeArrowPoint(int group) {
        return listShown() ? rangeList.arrowPoint(range(), group) : null;
    }

    // Previews of the 3D view at set angles.
    void previewViewDefault() {
        machineView.previewReset(remote() ? null : snapshot.get().facing(), snapshot.get().machineState());
    }

    void previewView(float yaw, float pitch, float zoom) {
        // The view is reset first, so the given angles apply from the default pose rather than the
        // current one.
        previewViewDefault();
        machineView.previewAngles(yaw, pitch, zoom);
    }

    int[] previewViewFaceCenter(Direction direction) {
        return machineView.previewProject(direction, remote() ? null : snapshot.get().facing(), snapshot.get().machineState());
    }
}
