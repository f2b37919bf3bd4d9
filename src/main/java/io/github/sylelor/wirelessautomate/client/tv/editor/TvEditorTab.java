package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.tv.render.TvEditorImage;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvLayout;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * O editor abstraído inteiro: todos os widgets, o layout calculado aqui e o
 * estado do documento vivem na classe. A tela não conhece nem um botão.
 *
 * <p>Pronto no construtor: o documento nasce da área do bloco e os painéis são
 * montados a partir dele.
 */
public final class TvEditorTab {
    // Modificadores simulados pelos testes de ponta a ponta.
    public static boolean e2eShift;
    /**
     * Read together with the real Ctrl state in mouseScrolled, so either one counts as Ctrl held.
     */
    public static boolean e2eCtrl;
    private final TvEditorDoc doc;
    private final TvEditorActions actions;
    private final TvLeftTabs leftTabs = new TvLeftTabs();
    private final TvCanvasMenu menu;
    private final TvPalettePanel palette;
    private final TvComponentsPanel components;
    private final TvEditorCanvas canvas;
    private final TvBaseLine base;
    private final TvEditorBar bar;
    private final TvLayersPanel layers;
    private final TvPropsPanel props;
    private final TvEditorKeys keys;
    private final TvPopups popups = new TvPopups();
    // Sonda de teste do editor.
    private final TvEditorProbe probe;
    // Editor de pixels em janela própria, sobre a mesma tab.
    private final TvPixelEditor pixel;
    // A aba ARTS: artes da biblioteca + imagens.
    private final TvLibraryTab library;
    private final TvTooSmall tooSmall = new TvTooSmall();

    /** Janela abaixo do mínimo mostra o aviso no lugar do editor. */
    private boolean fits;
    /** A biblioteca é pedida uma vez só, quando a aba abre. */
    private boolean libraryRequested;

    public TvEditorTab(BlockPos pos, TvArea area, List<TvMenu.NetworkChoice> networks,
            List<TvMenu.LinkChoice> links, TvEditorActions actions) {
        // The document is built first because every panel below takes it in its constructor.
        this.doc = new TvEditorDoc(pos, area, actions.maxImagePixels());
        this.actions = actions;
        // Listens under this menu's container id. release() stops it with TvEditorAck.stop().
        TvEditorAck.listen(actions.containerId(), doc::acked);
        this.menu = new TvCanvasMenu(doc);
        this.components = new TvComponentsPanel(doc, actions);
        this.canvas = new TvEditorCanvas(doc);
        // O orçamento do layout chega em bytes; a régua usa KB.
        this.base = new TvBaseLine(doc, actions.maxLayoutBytes() / 1024, actions.maxImagePixels());
        this.bar = new TvEditorBar(doc);
        this.layers = new TvLayersPanel(doc);
        this.props = new TvPropsPanel(doc, networks, links, actions, popups);
        this.keys = new TvEditorKeys(doc, this::save);
        // One drag instance is shared by the pixel editor, the pictures panel and the library, so
        // a drag from any of them drops onto the same canvas.
        TvArtDrag drag = new TvArtDrag(doc, canvas, actions);
        this.pixel = new TvPixelEditor(actions, drag);
        this.library = new TvLibraryTab(pixel.arts(), new TvPicturesPanel(actions, drag), drag);
        // Must come after library is assigned, because the bound reference library::chosen reads
        // the library field right here.
        this.palette = new TvPalettePanel(doc, canvas, actions, library::chosen);
        // Built last, since it holds every panel built above.
        this.probe = new TvEditorProbe(doc, leftTabs, palette, components, canvas, bar,
                layers, props, menu, popups, library);
    }

    /**
     * Recomputes the whole layout for a window of w by h. The pixel editor and the too-small
     * notice are always laid out. The panels are laid out only when the editor fits; otherwise
     * they keep their previous bounds, and every input and render path checks fits first.
     */
    public void layout(Font font, int x, int y, int w, int h) {
        fits = TvEditorLayout.fits(w, h);
        // O editor de pixels e o aviso se ajustam mesmo quando o editor não cabe.
        pixel.layout(font, x, y, w, h);
        TvRect window = new TvRect(x, y, w, h);
        tooSmall.layout(font, window);
        if (!fits) return;
        TvEditorLayout layout = TvEditorLayout.of(x, y, w, h);
        // Popup não atravessa layout: fecha.
        popups.close();
        // Os popups ganham a área da janela inteira.
        popups.bounds(window);
        leftTabs.layout(font, layout.leftTabs());
        menu.layout(font, window);
        palette.layout(font, layout);
        components.layout(font, layout);
        canvas.layout(font, layout.canvas());
        base.layout(font, layout.base());
        bar.layout(font, layout.buttons());
        layers.layout(font, layout.layers());
        library.layout(font, layout.leftBody());
        props.layout(font, layout.props());
    }

    public void tick() {
        // Runs on every tick, whether or not the editor fits.
        doc.tick();
        pixel.tick();
        // Preview ao vivo: a edição vai ao display sem salvar.
        actions.previewBindings(doc.draft().bindings());
    }

    /**
     * Draw order is stacking order: side panel, then base line, canvas, bar and props. The canvas
     * menu, the drag ghosts and finally the popup are drawn over all of them.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY) {
        if (!fits) {
            tooSmall.render(g);
            return;
        }
        leftTabs.render(g, mouseX, mouseY);
        switch (leftTabs.tab()) {
            case PIECES -> palette.render(g, mouseX, mouseY);
            case COMPONENTS -> components.render(g, mouseX, mouseY);
            case LAYERS -> layers.render(g, mouseX, mouseY);
            case ARTS -> library.render(g, mouseX, mouseY);
        }
        base.render(g, mouseX, mouseY);
        canvas.render(g, mouseX, mouseY);
        bar.render(g, mouseX, mouseY);
        props.render(g, mouseX, mouseY);
        // O menu do canvas cobre tudo, menos o pop-up.
        menu.render(g, mouseX, mouseY);
        // O fantasma do drag por cima dos painéis.
        palette.renderGhost(g, mouseX, mouseY);
        library.renderGhost(g, mouseX, mouseY);
        TvPopup popup = popups.current();
        if (popup != null) popup.render(g, mouseX, mouseY);
    }

    /**
     * Routing order, where the first handler that consumes the click wins: popup, canvas menu,
     * right button, middle button, props, tab strip, components panel, bar, then base line, tab
     * body and canvas.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!fits) return false;
        // O pop-up é dono de tudo enquanto está aberto.
        if (popups.isOpen()) return popupClicked(mouseX, mouseY, button);
        // Menu aberto engole o próximo clique: fora dele fecha.
        if (menu.isOpen()) {
            TvCanvasMenu.Item item = menu.itemAt(mouseX, mouseY);
            boolean inside = menu.contains(mouseX, mouseY);
            menu.close();
            if (item != null) runMenu(item);
            // O clique esquerdo que fecha o menu não vaza pro canvas.
            return inside || button == 0;
        }
        // Direito no canvas abre o menu de contexto; fora dele não consome.
        if (button == 1) {
            // A negative result means nothing was picked at the cursor, so no menu opens.
            if (canvas.contextPick(mouseX, mouseY) >= 0) {
                menu.open(mouseX, mouseY);
                return true;
            }
            return false;
        }
        // Médio vai direto ao canvas.
        if (button == 2) return canvas.mouseClicked(mouseX, mouseY, button);
        if (props.mouseClicked(mouseX, mouseY, button)) return true;
        TvLeftTabs.Tab clickedTab = leftTabs.at(mouseX, mouseY);
        if (clickedTab != null) {
            // Trocar de aba cancela o componente em andamento.
            components.cancel();
            leftTabs.select(clickedTab);
            return true;
        }
        if (leftTabs.tab() == TvLeftTabs.Tab.COMPONENTS
                && components.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        // Clique fora do painel de componentes cancela o que estiver em andamento.
        components.cancel();
        if (bar.contains(mouseX, mouseY)) {
            TvEditorBar.Action action = bar.clicked(mouseX, mouseY);
            if (action != null) run(action);
            return true;
        }
        // Short-circuit: the base line gets the first chance, then the body of the current tab,
        // then the canvas.
        return base.mouseClicked(mouseX, mouseY)
                || tabBodyClicked(mouseX, mouseY)
                || canvas.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Only called while a popup is open, so current() is not null here.
     */
    private boolean popupClicked(double mouseX, double mouseY, int button) {
        TvPopup popup = popups.current();
        if (popup.contains(mouseX, mouseY)) {
            popup.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // Clique fora fecha, a não ser que o picker esteja esperando uma cor do canvas.
        if (popup instanceof TvColorPopup color && color.picking()) {
            // Null means the click is off the canvas. The picker then falls through and the popup
            // closes.
            Integer argb = canvas.pixelAt(mouseX, mouseY);
            if (argb != null) {
                color.picked(argb);
                return true;
            }
        }
        popups.close();
        // Sair do pop-up com o esquerdo consome o clique; os outros botões seguem adiante.
        return button == 0;
    }

    private boolean tabBodyClicked(double mouseX, double mouseY) {
        return switch (leftTabs.tab()) {
            case PIECES -> palette.mouseClicked(mouseX, mouseY);
            case COMPONENTS -> false; // já tratado em mouseClicked
            case LAYERS -> layers.mouseClicked(mouseX, mouseY);
            case ARTS -> library.mouseClicked(mouseX, mouseY);
        };
    }

    /** O menu do canvas: o item escolhido vira o comando da doc. */
    private void runMenu(TvCanvasMenu.Item item) {
        switch (item) {
            case FRONT -> doc.toFront();
            case UP -> doc.raise();
            case DOWN -> doc.lower();
            case BACK -> doc.toBack();
            case HIDE -> doc.hideSelection();
            case GROUP -> doc.group();
            case UNGROUP -> doc.ungroup();
            case DUPLICATE -> doc.duplicate();
            case REMOVE -> doc.remove();
        }
    }

    private void run(TvEditorBar.Action action) {
        switch (action) {
            case UNDO -> doc.undo();
            case REDO -> doc.redo();
            case GROUP -> doc.group();
            case UNGROUP -> doc.ungroup();
            case SAVE_COMPONENT -> {
                // Mostra a aba de componentes para salvar.
                leftTabs.select(TvLeftTabs.Tab.COMPONENTS);
                components.beginSave();
            }
            case DUPLICATE -> doc.duplicate();
            case REMOVE -> doc.remove();
            case SAVE -> save();
        }
    }

    /**
     * Each save outcome is reported to the document, which keeps track of the result.
     */
    private void save() {
        switch (actions.save(doc.draft())) {
            case SENT -> doc.sent();
            case LOCAL -> doc.savedLocally();
            // Layout grande demais: o documento registra a falha.
            case TOO_BIG -> doc.fail(TvEditorDoc.Failure.TOO_BIG);
        }
    }

    public boolean mouseDragged(double mouseX, double mouseY) {
        if (!fits) return false;
        TvPopup popup = popups.current();
        if (popup != null) return popup.mouseDragged(mouseX, mouseY);
        // Short-circuit: only the first panel that accepts the drag receives it.
        return props.mouseDragged(mouseX, mouseY)
                || palette.mouseDragged(mouseX, mouseY)
                || library.mouseDragged(mouseX, mouseY)
                || canvas.mouseDragged(mouseX, mouseY)
                || layers.mouseDragged(mouseX, mouseY);
    }

    /**
     * This has no fits check and uses the non-short-circuit |, so every panel always sees the
     * release. A drag ends everywhere, even one that started before the window shrank.
     */
    public boolean mouseReleased(double mouseX, double mouseY) {
        TvPopup popup = popups.current();
        if (popup != null) return popup.mouseReleased(mouseX, mouseY);
        return props.mouseReleased(mouseX, mouseY) | palette.mouseReleased(mouseX, mouseY)
                | library.mouseReleased(mouseX, mouseY)
                | canvas.mouseReleased() | layers.mouseReleased();
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!fits) return false;
        // Rolar fecha o menu do canvas.
        menu.close();
        TvPopup popup = popups.current();
        if (popup != null) return popup.mouseScrolled(mouseX, mouseY, delta);
        // O canvas rola primeiro; Ctrl vai junto como modificador.
        if (canvas.mouseScrolled(mouseX, mouseY, delta,
                Screen.hasControlDown() || TvEditorTab.e2eCtrl)) {
            return true;
        }
        // The side panels scroll only while their own tab is the one shown.
        return props.mouseScrolled(mouseX, mouseY, delta)
                || (leftTabs.tab() == TvLeftTabs.Tab.COMPONENTS
                && components.mouseScrolled(mouseX, mouseY, delta))
                || (leftTabs.tab() == TvLeftTabs.Tab.LAYERS
                && layers.mouseScrolled(mouseX, mouseY, delta))
                || (leftTabs.tab() == TvLeftTabs.Tab.ARTS
                && library.mouseScrolled(mouseX, mouseY, delta));
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!fits) return false;
        TvPopup popup = popups.current();
        if (popup != null) return popup.keyPressed(keyCode, scanCode, modifiers);
        // Components and library get keys before props and the editor shortcuts, which come last.
        if (components.keyPressed(keyCode)) return true;
        if (library.keyPressed(keyCode)) return true;
        return props.keyPressed(keyCode, scanCode, modifiers)
                || keys.keyPressed(keyCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) {
        if (!fits) return false;
        TvPopup popup = popups.current();
        if (popup != null) return popup.charTyped(c, modifiers);
        if (components.charTyped(c, modifiers) || library.charTyped(c, modifiers)) return true;
        // Shortcuts from typed characters apply only when no text field has focus, so typing into
        // a field never triggers one.
        return props.charTyped(c, modifiers) || (!textFocused() && keys.charTyped(c));
    }

    /** Algum campo de texto está com o foco. */
    public boolean textFocused() {
        TvPopup popup = popups.current();
        return (popup != null && popup.wantsKeys()) || props.textFocused()
                || components.textFocused() || library.textFocused();
    }

    @Nullable
    public Component tooltip(double mouseX, double mouseY) {
        if (!fits) return null;
        TvPopup popup = popups.current();
        if (popup != null) return popup.tooltip(mouseX, mouseY);
        Component t = props.tooltip(mouseX, mouseY);
        if (t != null) return t;
        t = bar.tooltip(mouseX, mouseY);
        if (t != null) return t;
        t = leftTabs.tooltip(mouseX, mouseY);
        if (t != null) return t;
        return switch (leftTabs.tab()) {
            case COMPONENTS -> components.tooltip(mouseX, mouseY);
            case ARTS -> library.tooltip(mouseX, mouseY);
            default -> null;
        };
    }

    /** A aba entrou na tela: a biblioteca é pedida uma vez só. */
    public void opened() {
        if (!libraryRequested) {
            libraryRequested = true;
            actions.requestLibrary();
        }
    }

    /** Handoff do Esc: o mais interno recua primeiro. */
    public boolean escape() {
        if (popups.isOpen()) { popups.close(); return true; }
        if (menu.isOpen()) { menu.close(); return true; }
        if (doc.hasSelection()) {
            doc.select(TvSelection.EMPTY, 0);
            return true;
        }
        return false;
    }

    public boolean dirty() {
        return doc.model().dirty();
    }

    /** Tela fechando: solta o preview e os recursos do editor. */
    public void release() {
        actions.stopPreview();
        // A janela do pixel nasce e morre com a tela.
        pixel.close();
        TvEditorAck.stop();
        TvLibraryClient.clear();
        // Texturas do editor fecham com a tela.
        TvEditorImage.release();
        TvStorageClient.clear();
    }

    /** O rascunho vivo da edição. */
    public TvLayout draft() {
        return doc.draft();
    }

    /** A seleção atual do documento. */
    public TvSelection selection() {
        return doc.selection();
    }

    /** O servidor mexeu no layout enquanto a tela esteve aberta. */
    public boolean changedOnServer() {
        return doc.changedOnServer();
    }

    /** Se o editor cabe na janela. */
    public boolean fits() {
        return fits;
    }

    /** O retângulo do alvo fantasma do painel de props. */
    public int @Nullable [] ghostBounds() {
        return props.ghostBounds();
    }

    /** Preenche o alvo fantasma com o id dado. */
    public void acceptGhost(ResourceLocation id) {
        props.acceptGhost(id);
    }

    /** O alvo fantasma aceita o ingrediente arrastado? */
    public boolean ghostAccepts(Object ingredient) {
        return props.ghostAccepts(ingredient);
    }

    /** Preenche o alvo fantasma com o ingrediente arrastado. */
    public void acceptGhostIngredient(Object ingredient) {
        props.acceptGhostIngredient(ingredient);
    }

    /** O editor de pixels. */
    public TvPixelEditor pixel() {
        return pixel;
    }

    /** A sonda de teste do editor. */
    public TvEditorProbe probe() {
        return probe;
    }
}
