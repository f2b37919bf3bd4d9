package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.FlatButton;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Entrada simulada do ponta a ponta: cliques, arrastos, texto e uso de blocos, em coordenadas da GUI. */
public final class E2eUi {

    private E2eUi() {
    }

    /** Clique esquerdo (aperta e solta) no ponto da tela. */
    public static void click(Screen screen, double x, double y) {
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** Clique no meio do widget, pela tela aberta quando o widget é dela. */
    public static void click(AbstractWidget widget) {
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && screen.children().contains(widget)) {
            click(screen, x, y);
        } else {
            widget.mouseClicked(x, y, 0);
            widget.mouseReleased(x, y, 0);
        }
    }

    /** Arrasta com o botão esquerdo de um ponto a outro. */
    public static void drag(Screen screen, double x1, double y1, double x2, double y2) {
        screen.mouseClicked(x1, y1, 0);
        screen.mouseDragged(x2, y2, 0, x2 - x1, y2 - y1);
        screen.mouseReleased(x2, y2, 0);
    }

    /** Arrasta a alça do canto de baixo à direita pelo deslocamento. */
    public static void dragGrip(AbstractContainerScreen<?> screen, int dx, int dy) {
        double x = screen.getGuiLeft() + screen.getXSize() - 2;
        double y = screen.getGuiTop() + screen.getYSize() - 2;
        drag(screen, x, y, x + dx, y + dy);
    }

    /** Se a janela do container está no meio da tela. */
    public static boolean centered(AbstractContainerScreen<?> screen) {
        return Math.abs(screen.getGuiLeft() - (screen.width - screen.getXSize()) / 2) <= 1
                && Math.abs(screen.getGuiTop() - (screen.height - screen.getYSize()) / 2) <= 1;
    }

    /** Move o cursor de verdade para o ponto da GUI (a tela lê o ponteiro do mouse). */
    public static void moveMouse(int x, int y) {
        var window = Minecraft.getInstance().getWindow();
        double scale = window.getGuiScale();
        GLFW.glfwSetCursorPos(window.getWindow(), x * scale, y * scale);
    }

    /** Digita no widget em foco da tela aberta, um caractere por vez. */
    public static void type(String text) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return;
        }
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
        }
    }

    /** O jogador usa o item da mão no bloco, pela face de cima. */
    public static void useOn(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** O primeiro widget da tela aberta que passa no filtro. */
    public static @Nullable AbstractWidget find(Predicate<AbstractWidget> filter) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return null;
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && filter.test(widget)) {
                return widget;
            }
        }
        return null;
    }

    /** Como {@link #find}, mas falha com o nome do que faltou. */
    public static AbstractWidget widget(Predicate<AbstractWidget> filter, String what) throws DevEndToEnd.StepFailure {
        AbstractWidget widget = find(filter);
        if (widget == null) {
            throw new DevEndToEnd.StepFailure("widget não achado: " + what + " em "
                    + DevEndToEnd.describe(Minecraft.getInstance().screen));
        }
        return widget;
    }

    public static Predicate<AbstractWidget> byMessage(Component message) {
        String text = message.getString();
        return widget -> widget.getMessage().getString().equals(text);
    }

    public static Predicate<AbstractWidget> byMessageKey(String key) {
        return widget -> widget.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key);
    }

    public static Predicate<AbstractWidget> byTooltip(Component tooltip) {
        String text = tooltip.getString();
        return widget -> {
            // A FlatButton asks its tooltip supplier instead of holding a vanilla Tooltip.
            Component shown = widget instanceof FlatButton flat ? flat.currentTooltip()
                    : widget.getTooltip() == null ? null : widget.getTooltip().getMessage();
            return shown != null && shown.getString().equals(text);
        };
    }
}
