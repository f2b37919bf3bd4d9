package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.CycleConfiguratorTypePayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Configurator's type wheel: one slice per resource type around the cursor, opened with
 * Shift + use in the air. A click chooses the slice under the mouse; the choice goes to the server
 * as a {@link CycleConfiguratorTypePayload} step from the stack's current type.
 */
public class ConfiguratorWheelScreen extends Screen {
    /** Distance of the slice labels from the centre when fully open. */
    private static final int RADIUS = 52;
    /** Inside this radius no slice is under the mouse. */
    private static final int DEAD_ZONE = 14;
    /** Ticks the opening animation takes. */
    private static final int OPEN_TICKS = 4;

    private final List<ResourceType> types = ConfiguratorItem.types();
    private int chosen;
    private int preview = -1;
    private int hovered = -1;
    private int age;

    public ConfiguratorWheelScreen() {
        super(Component.translatable("gui.wirelessautomate.configurator.wheel"));
        chosen = current();
    }

    /** Opens the wheel over the world. */
    public static void open() {
        Minecraft.getInstance().setScreen(new ConfiguratorWheelScreen());
    }

    public List<ResourceType> types() {
        return types;
    }

    /** The slice of a type, or -1 when the type is not loaded. */
    public int sliceOf(ResourceType type) {
        return types.indexOf(type);
    }

    private double angleOf(int slice) {
        return -Math.PI / 2 + slice * (2 * Math.PI / types.size());
    }

    /** The slice under a GUI point, or -1 in the centre, far outside, or with no types. */
    public int sliceAt(double mx, double my) {
        if (types.isEmpty()) return -1;
        double dx = mx - width / 2.0, dy = my - height / 2.0;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < DEAD_ZONE || dist > RADIUS * 2) return -1;
        double step = 2 * Math.PI / types.size();
        double angle = Math.atan2(dy, dx) + Math.PI / 2;
        return Math.floorMod((int) Math.round(angle / step), types.size());
    }

    /** A GUI point inside the slice, on its label. */
    public int[] pointOf(int slice) {
        double angle = angleOf(slice);
        return new int[]{width / 2 + (int) Math.round(Math.cos(angle) * RADIUS),
                height / 2 + (int) Math.round(Math.sin(angle) * RADIUS)};
    }

    /** Highlights a slice as if the mouse were on it (previews). */
    public void previewHover(int slice) {
        preview = slice;
    }

    /** Makes the slice the Configurator's type; the server applies it. */
    public void choose(int slice) {
        if (slice < 0 || slice >= types.size()) return;
        int from = current();
        chosen = slice;
        Minecraft mc = Minecraft.getInstance();
        var connection = mc.getConnection();
        var payload = new CycleConfiguratorTypePayload(slice - from);
        if (slice != from && connection != null && connection.hasChannel(payload.type())) {
            PacketDistributor.sendToServer(payload);
        }
    }

    /** The held Configurator's place in the cycle: a type's slice, or {@code types.size()} for all types. */
    private int current() {
        Minecraft mc = Minecraft.getInstance();
        ItemStack held = mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem();
        ResourceType type = held.getItem() instanceof ConfiguratorItem ? ConfiguratorItem.type(held) : null;
        int index = type == null ? -1 : types.indexOf(type);
        return index < 0 ? types.size() : index;
    }

    @Override
    public void tick() {
        age++;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int slice = sliceAt(mx, my);
        if (button == 0 && slice >= 0) {
            choose(slice);
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        GuiText.beginFrame();
        super.render(g, mouseX, mouseY, partial);
        hovered = preview >= 0 ? preview : sliceAt(mouseX, mouseY);
        float open = Math.min(1f, (age + partial) / OPEN_TICKS);
        int cx = width / 2, cy = height / 2;
        for (int slice = 0; slice < types.size(); slice++) {
            ResourceType type = types.get(slice);
            Component label = ResourceStyle.name(type);
            double angle = angleOf(slice);
            int lx = cx + (int) Math.round(Math.cos(angle) * RADIUS * open);
            int ly = cy + (int) Math.round(Math.sin(angle) * RADIUS * open);
            int w = font.width(label) + 10, h = 14;
            boolean on = slice == hovered;
            boolean picked = slice == chosen;
            GuiPaint.pill(g, lx - w / 2, ly - h / 2, w, h,
                    picked ? GuiPaint.ACCENT : on ? GuiPaint.BUTTON : GuiPaint.PANEL,
                    on ? GuiPaint.BUTTON_HOVER_BORDER : picked ? GuiPaint.ACCENT_DEEP : GuiPaint.BUTTON_BORDER);
            int color = ResourceStyle.color(type);
            GuiPaint.textCentered(g, font, label, lx, ly - 4, picked ? GuiPaint.SELECTED_TEXT : on ? color : GuiPaint.FG);
        }
        Component centre = hovered >= 0
                ? ResourceStyle.name(types.get(hovered))
                : chosen < types.size()
                ? ResourceStyle.name(types.get(chosen))
                : Component.translatable("item.wirelessautomate.configurator.type.all");
        GuiPaint.textCentered(g, font, centre, cx, cy - 4, GuiPaint.MUTED);
    }
}
