package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Campo de texto com sugestões do servidor para adicionar jogadores ou equipas a uma rede.
 *
 * <p>O pedido é feito após uma pequena pausa de digitação, e a resposta só é aceite se
 * corresponder ao texto pedido. Enter envia, as setas navegam pela lista.
 */
final class SuggestField {
    /**
     * Shared by rowAt and renderList. Changing it moves both the painted rows and the click rows.
     */
    static final int ROW_H = 12;

    /** Pausa antes de pedir ao servidor: digitação contínua só cria um pedido. */
    private static final long DELAY_MS = 150L;

    private final NetworkSuggestPayload.Kind kind;
    private final TabletMenu menu;
    private final TabletActions actions;
    /**
     * May yield null; then update, submit and choose do nothing.
     */
    private final Supplier<@Nullable UUID> network;
    private final Component hint;
    private final SuggestNav nav = new SuggestNav();

    private record Line(UUID id, String text, Component name, @Nullable Component detail, int detailW, boolean taken) {
        @Nullable
        public Component detail() {
            return detail;
        }
    }

    private EditBox box;
    private List<Line> lines = List.of();
    /**
     * Text of the last request. Only replies carrying exactly this text are shown.
     */
    @Nullable
    private String asked;
    /**
     * 0 means no request is pending.
     */
    private long dirtyAt;
    /**
     * Starts at the current version so that a reply already in the menu is not shown.
     */
    private int seenVersion;
    private boolean open;
    /**
     * While true, box edits made here do not count as typing.
     */
    private boolean quiet;

    // O rato só move a seleção quando se mexe, senão rouba a navegação por teclado.
    private double hoverX = Double.NaN;
    private double hoverY = Double.NaN;

    /** Retângulo da lista (x, y, largura, altura), para a pintura e o clique baterem certo. */
    private final int[] rect = new int[4];

    SuggestField(NetworkSuggestPayload.Kind kind, TabletMenu menu, TabletActions actions, Supplier<@Nullable UUID> network, Component hint) {
        this.kind = kind;
        this.menu = menu;
        this.actions = actions;
        this.network = network;
        this.hint = hint;
        this.seenVersion = menu.suggestionsVersion();
    }

    EditBox createBox(Font font, int x, int y, int width) {
        box = new EditBox(font, x, y, width, 9, hint);
        box.setBordered(false);
        // Sent text is at most 32 characters long.
        box.setMaxLength(32);
        box.setTextShadow(false);
        // Alterações feitas pelo próprio campo (quiet) não pedem sugestões.
        box.setResponder(text -> {
            if (!quiet) {
                dirtyAt = System.currentTimeMillis();
                open = true;
            }
        });
        GuiPaint.ink(box, hint);
        return box;
    }

    EditBox box() {
        return box;
    }

    Component hint() {
        return hint;
    }

    int count() {
        return lines.size();
    }

    boolean shown() {
        return open && box != null && box.visible && box.isFocused() && !lines.isEmpty();
    }

    void clicked() {
        open = true;
        // Backdates the edit by DELAY_MS so that the next update sends immediately.
        dirtyAt = System.currentTimeMillis() - DELAY_MS; // pede já no próximo update, sem esperar
    }

    void clear() {
        quiet = true;
        try {
            if (box != null) {
                box.setValue("");
            }
        } finally {
            quiet = false;
        }
        lines = List.of();
        asked = null;
        dirtyAt = 0L;
        open = false;
        nav.reset(0);
    }

    // Pede quando o utilizador pausou de digitar numa caixa focada, e reconstrói a lista quando
    // chega uma resposta a esse texto.
    void update() {
        UUID net = network.get();
        if (box == null || !box.visible || net == null) {
            return;
        }

        // Waits for focus. An edit made while unfocused stays pending and is sent once focus
        // returns.
        if (dirtyAt != 0 && box.isFocused() && System.currentTimeMillis() - dirtyAt >= DELAY_MS) {
            asked = box.getValue();
            dirtyAt = 0;
            actions.suggest(kind, asked, net);
        }

        // Replies are read even without focus, so the list is ready when focus returns.
        if (menu.suggestionsVersion() != seenVersion) {
            seenVersion = menu.suggestionsVersion();
            NetworkSuggestionsPayload reply = menu.suggestions();
            // Só aceita a resposta deste tipo ao último texto pedido; respostas antigas ficam de fora.
            if (reply != null && reply.kind() == kind && reply.text().equals(asked)) {
                build(reply.suggestions());
            }
        }
    }

    private void build(List<NetworkSuggestionsPayload.Suggestion> suggestions) {
        List<Line> built = new ArrayList<>(suggestions.size());
        Font font = TabletList.font();
        for (NetworkSuggestionsPayload.Suggestion s : suggestions) {
            @Nullable Component detail;
            if (s.taken()) {
                detail = TabletText.tr("access.taken");
            } else if (kind == NetworkSuggestPayload.Kind.PLAYER) {
                // For players, a detail of 1 shows online. For teams, detail is a member count.
                detail = s.detail() == 1 ? TabletText.tr("access.online") : null;
            } else {
                detail = TabletText.plural("access.members", s.detail());
            }
            // The detail width is measured once here, so renderList can reserve space without
            // measuring every frame.
            built.add(new Line(s.id(), s.name(), Component.literal(s.name()), detail, detail == null ? 0 : font.width(detail), s.taken()));
        }
        lines = built;
        nav.reset(built.size());
    }

    boolean keyPressed(int keyCode) {
        boolean enter = keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER;
        if (keyCode == GLFW.GLFW_KEY_DOWN && shown()) {
            nav.next();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP && shown()) {
            nav.previous();
            return true;
        }
        // Tab completa com a linha em destaque sem enviar.
        if (keyCode == GLFW.GLFW_KEY_TAB && shown()) {
            // With no selection, Tab takes the first line.
            int index = Math.max(0, nav.selected());
            quiet = true;
            try {
                box.setValue(lines.get(index).text());
            } finally {
                quiet = false;
            }
            return true;
        }
        // Enter is always consumed, even with the list closed.
        if (enter) {
            submit();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shown()) {
            open = false; // só fecha o popup
            return true;
        }
        return false;
    }

    /**
     * Enter: escolhe a linha em destaque, se houver; senão envia o texto escrito.
     */
    void submit() {
        if (shown() && nav.selected() >= 0) {
            choose(nav.selected());
            return;
        }
        // With no selection, the typed text is sent with a null id. Empty text after strip sends
        // nothing.
        String text = box.getValue().strip();
        UUID net = network.get();
        if (text.isEmpty() || net == null) {
            return;
        }
        send(net, null, text);
        clear();
    }

    private void choose(int index) {
        UUID net = network.get();
        // Taken lines cannot be chosen. Enter or a click on one leaves the field as it is.
        if (net == null || index < 0 || index >= lines.size() || lines.get(index).taken()) {
            return;
        }
        // A chosen line is sent by id with empty text.
        send(net, lines.get(index).id(), "");
        clear();
    }

    private void send(UUID net, @Nullable UUID id, String text) {
        if (kind == NetworkSuggestPayload.Kind.PLAYER) {
            actions.member(net, id, text, true);
        } else {
            actions.team(net, id, text, true);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) {
            return false;
        }
        choose(row);
        return true;
    }

    void hover(double mouseX, double mouseY) {
        // The same position as last time means the mouse has not moved.
        if (mouseX == hoverX && mouseY == hoverY) {
            return;
        }
        hoverX = mouseX;
        hoverY = mouseY;
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            nav.select(row);
        } else {
            nav.clearSelection();
        }
    }

    // Linha da lista sob o cursor, ou -1.
    private int rowAt(double mouseX, double mouseY) {
        // rect comes from the last renderList. The 1-pixel top and bottom borders hit no row.
        if (!shown() || mouseX < rect[0] || mouseX >= rect[0] + rect[2] || mouseY < rect[1] + 1 || mouseY >= rect[1] + rect[3] - 1) {
            return -1;
        }
        // For example, rect[1] = 100 and mouseY = 113.5 give (113.5 − 101) / 12, which is row 1.
        int row = (int) ((mouseY - rect[1] - 1) / ROW_H);
        return row < lines.size() ? row : -1;
    }

    /**
     * Desenha a lista por baixo do campo, ou por cima se não couber até {@code bottom}.
     */
    void renderList(GuiGraphics g, Font font, int fieldX, int fieldY, int width, int fieldH, int bottom) {
        if (!shown()) {
            return;
        }

        // One row per line plus a 1-pixel border top and bottom: 3 lines give 38.
        int height = lines.size() * ROW_H + 2;
        int y = fieldY + fieldH + 1;
        if (y + height > bottom) {
            // Sem espaço em baixo: abre-se para cima.
            y = fieldY - height - 1;
        }
        rect[0] = fieldX;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        GuiPaint.box(g, fieldX, y, width, height, GuiPaint.INSET, GuiPaint.ACCENT);

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            int ry = y + 1 + i * ROW_H;
            if (i == nav.selected()) {
                g.fill(fieldX + 1, ry, fieldX + width - 1, ry + ROW_H, GuiPaint.ROW_SELECTED);
            }
            int right = fieldX + width - 4;
            if (line.detail() != null) {
                GuiPaint.textRight(g, font, line.detail(), right, ry + 2,
                    line.taken() ? GuiPaint.DISABLED : GuiPaint.MUTED);
                // The name is clipped to the width left of the detail plus a 4-pixel gap.
                right -= line.detailW() + 4;
            }
            GuiText.draw(g, font, line.name(), fieldX + 4, ry + 2, right - fieldX - 4,
                line.taken() ? GuiPaint.DISABLED : GuiPaint.FG);
        }
    }
}
