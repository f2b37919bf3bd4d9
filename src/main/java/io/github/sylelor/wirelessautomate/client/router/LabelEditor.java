package io.github.sylelor.wirelessautomate.client.router;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.packet.RenameTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Caixa de renomear o roteador (ATTACHED), um GRUPO ou uma MÁQUINA, no mesmo ponto de edição.
 * ESC cancela; Enter ou clicar fora salva.
 */
public final class LabelEditor {
    /**
     * Box height in px, used by both hit testing and drawing.
     */
    public static final int H = 10;
    private final Commit commit;
    /** Criada na primeira edição e reaproveitada depois. */
    @Nullable
    private EditBox box;
    /** Não-null = editando. */
    @Nullable
    private EditTarget target;
    /** Posição da máquina da linha editada, se houver. */
    @Nullable
    private BlockPos machinePos;
    /**
     * Compared with the cleaned text in finish to skip unchanged renames.
     */
    private String original = "";
    /** Texto de dica mostrado na caixa. */
    private Component hint = Component.empty();
    /** Versão do tema com que a caixa foi pintada; -1 força repintar. */
    private int inkVersion = -1;
    private int x;
    private int y;
    private int w;
    public LabelEditor(Commit commit) {
        this.commit = commit;
    }

    private static Component tr(String key) {
        return Component.translatable("gui.wirelessautomate.router." + key);
    }

    public boolean editing() {
        return target != null;
    }

    /** Posição da máquina só enquanto há edição em andamento. */
    @Nullable BlockPos machinePos() {
        // machinePos survives finish but stays hidden until the next start.
        return target == null ? null : machinePos;
    }

    @Nullable
    public EditTarget target() {
        return target;
    }

    public void start(EditTarget target, @Nullable BlockPos machinePos, String current, Component hint) {
        if (box == null) {
            // Created on first use with the client font. Width 10 is a placeholder until place.
            box = new EditBox(Minecraft.getInstance().font, 0, 0, 10, 9, tr("range.rename.narration"));
            box.setBordered(false);
            // Names are capped at 32 characters while typing.
            box.setMaxLength(32);
            box.setTextShadow(false);
        }
        this.target = target;
        this.machinePos = machinePos;
        this.original = current;
        box.setValue(current);
        box.moveCursorToEnd(false);
        box.setFocused(true);
        this.hint = hint;
        // Forces the ink to be repainted, since the hint may differ from the last edit.
        this.inkVersion = -1;
    }

    /** Posiciona a caixa; largura mínima de 12 px. */
    public void place(int x, int y, int w) {
        this.x = x;
        this.y = y;
        // Keeps a minimum of 12 px. The box is inset 3 px on the left and 2 px on the right, hence
        // w - 5.
        this.w = Math.max(12, w);
        // Before the first start there is no box, so only the stored bounds change.
        if (box != null) {
            box.setX(x + 3);
            box.setY(y + 1);
            box.setWidth(this.w - 5);
        }
    }

    /** Encerra a edição; com save, envia o nome limpo se ele mudou. */
    public void finish(boolean save) {
        if (target == null || box == null) {
            return;
        }
        EditTarget edited = target;
        // target is cleared before commit, so editing() is already false during the callback and a
        // repeated finish returns early.
        target = null;
        box.setFocused(false);
        String name = RenameRouterPayload.clean(box.getValue());
        // Cancelling discards the text. Saving sends nothing when the cleaned name equals the
        // original.
        if (save && !name.equals(original)) {
            commit.rename(edited, machinePos, name);
        }
    }

    private boolean inside(double mx, double my) {
        // Half-open bounds: the right and bottom edges fall outside.
        return mx >= x && mx < x + w && my >= y && my < y + H;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!editing() || box == null) {
            return false;
        }
        // Escape is consumed, so it ends the edit without closing the screen.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            finish(false);
        } else if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            finish(true);
        } else {
            box.keyPressed(keyCode, scanCode, modifiers);
        }
        return true; // Nenhuma tecla vaza para a tela durante a edição.
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!editing() || box == null) {
            return false;
        }
        box.charTyped(codePoint, modifiers);
        return true;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (!editing() || box == null) {
            return false;
        }
        if (inside(mx, my)) {
            box.mouseClicked(mx, my, button);
            return true;
        }
        // Clicar fora da caixa salva; o clique segue adiante para a tela.
        finish(true);
        // Returning false lets the screen still handle the click that ended the edit.
        return false;
    }

    /** Repinta a tinta da caixa só quando a versão do tema muda, não a cada quadro. */
    public void render(GuiGraphics g, int mx, int my) {
        if (!editing() || box == null) {
            return;
        }
        GuiPaint.box(g, x, y, w, H, GuiPaint.INSET, GuiPaint.ACCENT);
        // Ink is reapplied only when the theme version changes.
        if (inkVersion != GuiThemes.version()) {
            inkVersion = GuiThemes.version();
            GuiPaint.ink(box, hint);
        }
        box.render(g, mx, my, 0f);
    }

    @Nullable
    public Component tooltip(double mx, double my) {
        return editing() && inside(mx, my) ? tr("range.rename.hint") : null;
    }

    public static RenameTargetPayload payload(int menu, EditTarget target, @Nullable BlockPos machinePos, RangeView view, String name) {
        // Only a GROUP target carries its block id, and only when the view still has that group.
        RangeView.GroupView group = target.kind() == EditTarget.Kind.GROUP ? view.group(target.id()) : null;
        return new RenameTargetPayload(menu, target.kind(), target.id(),
                Optional.ofNullable(machinePos),
                Optional.ofNullable(group == null ? null : group.block()), name);
    }

    /** Aplica a renomeação localmente, antes de a resposta do servidor voltar. */
    static RouterSnapshot renamed(RouterSnapshot view, RenameTargetPayload p) {
        // ATTACHED renames only the router label; the range is left as is.
        if (p.kind() == EditTarget.Kind.ATTACHED) {
            return view.withAttachedLabel(p.name());
        }
        var r = view.range();
        List<RangeView.GroupView> groups = new ArrayList<>(r.groups());
        List<RangeView.MachineView> machines = new ArrayList<>(r.machines());
        if (p.kind() == EditTarget.Kind.GROUP) {
            // blank stays true only if it already was and the new name is empty.
            groups.replaceAll(g -> g.id() == p.id()
                    ? new RangeView.GroupView(g.id(), g.block(), p.name(), g.count(),
                    g.exceptions(), g.attached(), g.blank() && p.name().isEmpty())
                    : g);
        } else if (p.kind() == EditTarget.Kind.MACHINE && p.id() >= 0 && p.id() < machines.size()) {
            RangeView.MachineView m = machines.get(p.id());
            machines.set(p.id(), new RangeView.MachineView(
                    m.pos(), m.group(), m.distance(), m.exception(), m.state(), m.replacedBy(), p.name()));
        }
        // Every other range field is carried over, and the edited lists are frozen again with
        // List.copyOf.
        return view.withRange(new RangeView(r.radius(), r.max(), List.copyOf(groups), List.copyOf(machines),
                r.target(), r.face(), r.differs(), r.attachedException(), r.attachedShown()));
    }

    /** Recebe o nome confirmado para o alvo editado. */
    public interface Commit {
        void rename(EditTarget target, @Nullable BlockPos machinePos, String name);
    }

}
