package io.github.sylelor.wirelessautomate.client.access;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Um campo de sugestões da seção de acesso: a caixa, a lista-suspensa, a
 * navegação e o envio. Jogador e time têm um campo cada. Só conversa com o
 * servidor pelo que o host oferece.
 */
final class SuggestField {

    /**
     * Shared by drawing and by the rowAt hit test, so both must use the same row height.
     */
    static final int ROW_H = 12;
    /** Espera após a digitação antes de pedir as sugestões. */
    private static final long DELAY_MS = 150;

    private final NetworkSuggestPayload.Kind kind;
    private final AccessHost host;
    private final Component hint;
    /** Navegação da lista, à parte — ver {@link SuggestNav}. */
    private final SuggestNav nav = new SuggestNav();

    private EditBox box;
    /**
     * Never null; an empty list means shown() is false.
     */
    private List<Line> lines = List.of();
    /** O texto que as {@link #lines} respondem. */
    @Nullable
    private String asked;
    /** Quando a caixa mudou pela última vez — {@code 0} = nada a pedir. */
    private long dirtyAt;
    /** A versão das sugestões do menu que este campo já viu. */
    private int seenVersion;
    /** A lista está aberta? Fecha a cada envio; reabre ao digitar ou clicar. */
    private boolean open;
    /** Alterar o texto agora não conta como digitação. */
    private boolean quiet;

    SuggestField(NetworkSuggestPayload.Kind kind, AccessHost host, Component hint) {
        this.kind = kind;
        this.host = host;
        this.hint = hint;
        // A resposta que já está no menu não é deste campo: a lista começa vazia.
        this.seenVersion = host.menu().suggestionsVersion();
    }

    EditBox createBox(Font font, int x, int y, int width) {
        box = new EditBox(font, x, y, width, 9, hint);
        box.setBordered(false);
        box.setMaxLength(32);
        box.setTextShadow(false);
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
        return open && box != null && box.visible && box.isFocused()
                && !lines.isEmpty();
    }

    /** O jogador clicou no campo: reabre e pede já, sem esperar. */
    void clicked() {
        open = true;
        // Backdating by DELAY_MS means the next update() already sees the delay as elapsed, so the
        // request goes out on the next frame.
        dirtyAt = System.currentTimeMillis() - DELAY_MS;
    }

    /** Fecha e zera a caixa, a lista e a seleção. */
    void clear() {
        // quiet keeps the responder from taking the reset as typing, which would reopen the list
        // and schedule a request. finally restores it even if setValue throws.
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
        dirtyAt = 0;
        open = false;
        nav.reset(0);
    }

    /** Um toque por quadro: pede a lista conforme o jogador digita. */
    void update() {
        // With no box, a hidden box or no access nothing is requested. A pending dirtyAt is kept
        // until the field can ask again.
        if (box == null || !box.visible || host.access() == null) {
            return;
        }
        // Só a ESPERA da digitação vive no cliente.
        if (dirtyAt != 0 && box.isFocused()
                && System.currentTimeMillis() - dirtyAt >= DELAY_MS) {
            // Keep the text that was sent. A reply is only taken if it answers exactly this text,
            // so replies for text typed earlier are dropped.
            asked = box.getValue();
            dirtyAt = 0;
            host.suggest(kind, asked);
        }
        // Uma versão nova de sugestões só vale se responde a este campo e ao
        // texto pedido.
        if (host.menu().suggestionsVersion() != seenVersion) {
            // The version is recorded even when the reply is rejected, so each reply is looked at
            // only once.
            seenVersion = host.menu().suggestionsVersion();
            NetworkSuggestionsPayload reply = host.menu().suggestions();
            // Both fields share one reply slot in the menu, so kind and text must both match.
            // While asked is null, equals is false and nothing is built.
            if (reply != null && reply.kind() == kind && reply.text().equals(asked)) {
                build(reply.suggestions());
            }
        }
    }

    private void build(List<NetworkSuggestionsPayload.Suggestion> suggestions) {
        List<Line> built = new ArrayList<>(suggestions.size());
        Font font = Minecraft.getInstance().font;
        for (NetworkSuggestionsPayload.Suggestion s : suggestions) {
            // Taken rows show "taken". Player rows show "online" only when detail is 1 and
            // otherwise nothing. Team rows show the member count from detail.
            Component detail = s.taken() ? AccessPanel.tr("access.taken")
                    : kind == NetworkSuggestPayload.Kind.PLAYER
                        ? (s.detail() == 1 ? AccessPanel.tr("access.online") : null)
                        : AccessPanel.plural("access.members", s.detail());
            built.add(new Line(s.id(), s.name(), Component.literal(s.name()),
                    detail, detail == null ? 0 : font.width(detail), s.taken()));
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
        if (keyCode == GLFW.GLFW_KEY_TAB && shown()) {
            // Completa o nome — não escolhe. "Br" e uma tecla dão o nome
            // inteiro sem pôr o jogador dentro da rede.
            int index = Math.max(0, nav.selected());
            quiet = true;
            try {
                // With no row selected, selected() is -1 and Tab takes the first row. shown()
                // guarantees the list is not empty, so index 0 exists. quiet means the completion
                // does not trigger a new request.
                box.setValue(lines.get(index).text());
            } finally {
                quiet = false;
            }
            return true;
        }
        // Unlike the other keys, Enter does not need the list shown. With the list closed it sends
        // the typed text.
        if (enter) {
            submit();
            // Sempre engole Enter.
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shown()) {
            open = false;
            return true;
        }
        return false;
    }

    /**
     * O caminho da tecla: com uma escolha na lista, escolhe o DA LISTA; sem,
     * manda o texto digitado.
     */
    void submit() {
        // A selected row wins, and the typed text is ignored.
        if (shown() && nav.selected() >= 0) {
            choose(nav.selected());
            return;
        }
        // Blank or whitespace-only text sends nothing and leaves the box untouched.
        String text = box.getValue().strip();
        if (!text.isEmpty() && host.access() != null) {
            send(null, text);
            clear();
        }
    }

    /** Manda o escolhido DA LISTA — o servidor acha pelo uuid, não pelo texto. */
    private void choose(int index) {
        // Out-of-range indices and taken rows do nothing. The list stays open so another row can
        // be picked.
        if (host.access() == null || index < 0 || index >= lines.size()
                || lines.get(index).taken()) {
            return;
        }
        send(lines.get(index).id(), "");
        clear();
    }

    private void send(@Nullable UUID id, String text) {
        if (kind == NetworkSuggestPayload.Kind.PLAYER) {
            host.member(id, text, true);
        } else {
            host.team(id, text, true);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) {
            return false;
        }
        // A click on a taken row is still consumed even though nothing is sent.
        choose(row);
        return true;
    }

    /**
     * O cursor pousado escolhe a linha.
     *
     * <p>Só reage quando o cursor se move: parado sobre um nome, não desfaz o
     * que as setas escolheram.</p>
     */
    void hover(double mouseX, double mouseY) {
        // NaN never equals anything, so the first call always runs.
        if (mouseX == hoverX && mouseY == hoverY) {
            return;
        }
        hoverX = mouseX;
        hoverY = mouseY;
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            nav.select(row);
        } else {
            // Para fora da lista a seta volta a valer, do primeiro da lista.
            nav.clearSelection();
        }
    }

    /** Onde o cursor pousou por último, para não escolher o que não se mexeu. */
    private double hoverX = Double.NaN;
    private double hoverY = Double.NaN;

    /** A linha sob o cursor, ou −1. */
    private int rowAt(double mouseX, double mouseY) {
        // rect comes from the last drawn frame. The 1 px border at top and bottom is outside every
        // row.
        if (!shown() || mouseX < rect[0] || mouseX >= rect[0] + rect[2]
                || mouseY < rect[1] + 1 || mouseY >= rect[1] + rect[3] - 1) {
            return -1;
        }
        // Example: with the list at y=100 and the mouse at y=113, (113-100-1)/12 = 1, which is the
        // second row.
        int row = (int) ((mouseY - rect[1] - 1) / ROW_H);
        return row < lines.size() ? row : -1;
    }

    /** Onde a lista ficou no quadro passado, para o clique achá-la. */
    private final int[] rect = new int[4];

    /**
     * Desenha a lista logo abaixo do campo. Vira para cima quando não cabe
     * embaixo.
     */
    void renderList(GuiGraphics g, Font font, int fieldX, int fieldY,
                    int width, int fieldH, int bottom) {
        if (!shown()) {
            return;
        }
        // Example: 3 lines give 3*12+2 = 38 px, with 1 px of border on each side.
        int height = lines.size() * ROW_H + 2;
        int y = fieldY + fieldH + 1;
        // Flips above the field when the list would pass bottom. The top edge is not checked.
        if (y + height > bottom) {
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
            // O detalhe à direita; o nome usa o que sobrou.
            int right = fieldX + width - 4;
            if (line.detail() != null) {
                GuiPaint.textRight(g, font, line.detail(), right, ry + 2,
                        line.taken() ? GuiPaint.DISABLED : GuiPaint.MUTED);
                // The name gets what is left: the detail width plus a 4 px gap is taken off its
                // right edge.
                right -= line.detailW() + 4;
            }
            GuiText.draw(g, font, line.name(), fieldX + 4, ry + 2,
                    right - fieldX - 4,
                    line.taken() ? GuiPaint.DISABLED : GuiPaint.FG);
        }
    }

    /**
     * Uma linha da lista, com o nome e o detalhe prontos e a largura do
     * detalhe já medida, para não refazer a cada quadro.
     */
    private record Line(UUID id, String text, Component name,
                        @Nullable Component detail, int detailW, boolean taken) {
    }
}
