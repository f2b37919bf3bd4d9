package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Vista para teste do editor — as primitivas de inspeção ficam aqui. Os centros de apontamento
 * são coordenadas de tela; os métodos anuláveis devolvem {@code null} quando não há alvo.
 */
public final class TvEditorProbe {

    private final TvEditorDoc doc;
    private final TvLeftTabs leftTabs;
    private final TvPalettePanel palette;
    private final TvComponentsPanel components;

    private final TvEditorCanvas canvas;

    private final TvEditorBar bar;

    private final TvLayersPanel layers;

    private final TvPropsPanel props;

    private final TvCanvasMenu menu;

    private final TvPopups popups;

    private final TvLibraryTab library;

    TvEditorProbe(final TvEditorDoc doc, final TvLeftTabs leftTabs, final TvPalettePanel palette,
                  final TvComponentsPanel components, final TvEditorCanvas canvas, final TvEditorBar bar,
                  final TvLayersPanel layers, final TvPropsPanel props, final TvCanvasMenu menu,
                  final TvPopups popups, final TvLibraryTab library) {
        this.library = library;
        this.doc = doc;
        this.leftTabs = leftTabs;
        this.palette = palette;
        this.components = components;
        this.canvas = canvas;
        this.bar = bar;
        this.layers = layers;
        this.props = props;
        this.menu = menu;
        this.popups = popups;
    }

    /** Segmento da biblioteca — seleciona a aba Artes primeiro. */
    public int[] librarySegmentCenter(final String part) {
        // Switching to the Arts tab is a side effect: every call changes which left tab the editor
        // shows.
        this.leftTabs.select(TvLeftTabs.Tab.ARTS);
        // Enum.valueOf throws on a name that is not a constant and on null. The same holds for
        // every String-to-enum lookup here.
        return this.library.segmentCenter(TvLibraryTab.Part.valueOf(part));
    }

    /** Segmento ativo da biblioteca. */
    public String libraryPart() {
        return this.library.part().name();
    }

    public int @Nullable [] pictureRowCenter(final String name) {
        return this.library.pictures().rowCenter(name);
    }

    public int[] picturesButtonCenter(final String button) {
        return this.library.pictures().buttonCenter(TvPicturesPanel.Button.valueOf(button));
    }

    public boolean pictureNaming() {
        return this.library.pictures().textFocused();
    }

    /** Cartão de peça da paleta — seleciona a aba Peças primeiro. */
    public int[] paletteCenter(final TvPieceType type) {
        // Switches the left tab to Pieces as a side effect.
        this.leftTabs.select(TvLeftTabs.Tab.PIECES);
        return this.palette.center(type);
    }

    /** Centro da peça {@code index} no canvas. */
    public int[] pieceCenter(final int index) {
        return this.canvas.pieceCenter(index);
    }

    public int[] handleCenter() {
        return this.canvas.handleCenter();
    }

    /** Escala atual do canvas. */
    public float canvasScale() {
        return this.canvas.scale();
    }

    public int[] barCenter(final String action) {
        return this.bar.center(TvEditorBar.Action.valueOf(action));
    }

    public int @Nullable [] layerCenter(final int index) {
        // Also switches the left tab, here to Layers, even though it only reads a row.
        this.leftTabs.select(TvLeftTabs.Tab.LAYERS);
        return this.layers.rowCenter(index);
    }

    public int[] propsTabCenter(final String tab) {
        return this.props.tabCenter(TvPropsPanel.Tab.valueOf(tab));
    }

    /** Aba do inspetor ativa. */
    public String propsTab() {
        return this.props.tab().name();
    }

    /** Centro do widget por id (campo, seletor, lista…), ou nulo. */
    public int @Nullable [] propCenter(final String id) {
        return this.props.center(id);
    }

    /** Campo de busca do painel de itens: o widget é tipado (TvItemGrid), não cabe no centro genérico. */
    public int @Nullable [] itemSearchCenter() {
        // Tied to the inspector widget id "data.storage.items". Returns null when that widget is
        // absent or is not a TvItemGrid.
        return this.props.find("data.storage.items") instanceof final TvItemGrid grid ? grid.searchCenter() : null;
    }

    /** Centro da célula da arte {@code art} no widget {@code id}, ou nulo. */
    public int @Nullable [] artCellCenter(final String id, final UUID art) {
        return this.props.find(id) instanceof final TvArtGrid grid ? grid.centerOf(art) : null;
    }

    public boolean artOnScreenOnly(final String id, final UUID art) {
        // False both when the widget is missing or of another type, and when the grid answers
        // false.
        return this.props.find(id) instanceof final TvArtGrid grid && grid.onScreenOnly(art);
    }

    /** Centro da miniatura da rede {@code network} no widget {@code id}, ou nulo. */
    public int @Nullable [] propNetworkCenter(final String id, final UUID network) {
        return this.props.networkCenter(id, network);
    }

    /** Centro da parte de baixo do widget. */
    public int @Nullable [] propCenterLow(final String id) {
        return this.props.centerLow(id);
    }

    /** Rolagem atual do corpo do inspetor. */
    public int propsScroll() {
        return this.props.scroll();
    }

    public int @Nullable [] propArrowCenter(final String id, final boolean right) {
        return this.props.arrowCenter(id, right);
    }

    public int @Nullable [] propChipCenter(final String id, final int index) {
        return this.props.chipCenter(id, index);
    }

    public boolean focusProp(final String id) {
        return this.props.focusField(id);
    }

    /** Linha de componente da árvore — abre a aba primeiro. */
    public int @Nullable [] componentCenter(final String name) {
        this.leftTabs.select(TvLeftTabs.Tab.COMPONENTS);
        return this.components.rowCenter(name);
    }

    /** Botão da linha do componente — abre a aba primeiro. */
    public int @Nullable [] componentButton(final String name, final boolean remove) {
        this.leftTabs.select(TvLeftTabs.Tab.COMPONENTS);
        return this.components.buttonCenter(name, remove);
    }

    public boolean componentNaming() {
        return this.components.textFocused();
    }

    public int[] leftTabCenter(final String tab) {
        return this.leftTabs.center(TvLeftTabs.Tab.valueOf(tab));
    }

    public String leftTab() {
        return this.leftTabs.tab().name();
    }

    /** Fator de zoom do canvas. */
    public int zoomFactor() {
        return this.canvas.zoomFactor();
    }

    /** Centro do botão "caber", ou nulo. */
    public int @Nullable [] fitCenter() {
        return this.canvas.fitCenter();
    }

    /** Centro da área do canvas. */
    public int[] canvasCenter() {
        return this.canvas.center();
    }

    /** O menu de canvas está aberto. */
    public boolean menuOpen() {
        return this.menu.isOpen();
    }

    public int @Nullable [] menuCenter(final String item) {
        return this.menu.center(TvCanvasMenu.Item.valueOf(item));
    }

    /** Profundidade da pilha de desfazer. */
    public int undoSize() {
        return this.doc.model().history().undoSize();
    }

    /** Há refazer disponível. */
    public boolean canRedo() {
        return this.doc.model().history().canRedo();
    }

    /** Há um popup aberto. */
    public boolean popupOpen() {
        return this.popups.isOpen();
    }

    /** O popup de cor, se é o que está aberto. */
    @Nullable
    private TvColorPopup color() {
        // Null when no popup is open or when the open popup is of another kind.
        return this.popups.current() instanceof final TvColorPopup c ? c : null;
    }

    public int @Nullable [] colorThemeCenter(final int role) {
        final TvColorPopup c = this.color();
        return c == null ? null : c.themeCenter(role);
    }

    public int @Nullable [] colorSquareCenter() {
        final TvColorPopup c = this.color();
        return c == null ? null : c.svCenter();
    }

    public int @Nullable [] colorEyedropperCenter() {
        final TvColorPopup c = this.color();
        return c == null ? null : c.eyeCenter();
    }

    /** Foca o hex do popup de cor aberto. */
    public boolean colorHexFocus() {
        final TvColorPopup c = this.color();
        if (c == null) return false;
        // Focus is only applied when the colour popup is the open one. The return value tells the
        // caller whether anything happened.
        c.hex().focus();
        return true;
    }

    public int colorValue() {
        final TvColorPopup c = this.color();
        // -1 stands for "no colour popup". A value() that is itself -1 reads the same.
        return c == null ? -1 : c.value();
    }

    /** O dropdown, se é o que está aberto. */
    @Nullable
    private TvDropdownPopup dropdown() {
        return this.popups.current() instanceof final TvDropdownPopup d ? d : null;
    }

    /** O id do widget dono do dropdown aberto, ou nulo. */
    @Nullable
    public String dropdownOwner() {
        final TvDropdownPopup d = this.dropdown();
        return d == null ? null : d.owner().id;
    }

    /** Centro da linha {@code index} do dropdown aberto. */
    public int @Nullable [] dropdownRowCenter(final int index) {
        final TvDropdownPopup d = this.dropdown();
        // The range check makes an out-of-range index, including a miss from the text lookup
        // below, yield null instead of reaching rowCenter.
        return d != null && index >= 0 && index < d.size() ? d.rowCenter(index) : null;
    }

    /** Centro da linha do dropdown aberto achada pelo texto. */
    public int @Nullable [] dropdownRowCenter(final String text) {
        final TvDropdownPopup d = this.dropdown();
        // The indexOf result is passed through unchecked. The int overload's bounds check is what
        // turns a miss into null.
        return d == null ? null : this.dropdownRowCenter(d.indexOf(text));
    }

    public int dropdownSelected() {
        final TvDropdownPopup d = this.dropdown();
        // -1 means no dropdown is open.
        return d == null ? -1 : d.selected();
    }

    public int dropdownActive() {
        final TvDropdownPopup d = this.dropdown();
        return d == null ? -1 : d.active();
    }

    public int dropdownSize() {
        final TvDropdownPopup d = this.dropdown();
        // Returns 0, not -1, when no dropdown is open, so the result can be used directly as a
        // count.
        return d == null ? 0 : d.size();
    }

    /** Geometria do dropdown aberto: {@code [x, y, w, h, rows, above, areaX, areaY, areaW, areaH]}. */
    public int @Nullable [] dropdownGeometry() {
        final TvDropdownPopup d = this.dropdown();
        if (d == null) return null;
        final TvDropdownPlace p = d.place();
        // The last four values are the popup layer's bounds, not the dropdown's own rect.
        final TvRect b = this.popups.bounds();
        // The boolean `above` is encoded as 1/0 to fit in the int array.
        return new int[]{p.x(), p.y(), p.w(), p.h(), p.rows(), p.above() ? 1 : 0, b.x(), b.y(), b.w(), b.h()};
    }
}
