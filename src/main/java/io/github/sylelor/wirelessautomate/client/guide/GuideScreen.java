package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.client.guide.layout.Sheet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The guide book: two sheets side by side, the cover and index or an open chapter, with the search box,
 * page turning, links and 3D previews.
 */
public final class GuideScreen extends Screen {
    /** A sheet's prepared inks and the problems found while preparing it. */
    private record Prepared(List<GuideInk.Ink> inks, List<String> problems) {}

    /**
     * Keyed by identity: each Sheet object is inked once for the life of the screen, and a resize
     * reuses the inks.
     */
    private final Map<Sheet, Prepared> prepared = new IdentityHashMap<>();
    private final List<String> problems = new ArrayList<>();

    private BookScale scale;
    private GuideIndex index;
    private GuideChrome chrome;
    private GuideCover cover;
    private GuideSearchBox search;

    /** {@code null}: cover and index. Otherwise the chapter's id. */
    @Nullable
    private String page;

    private int spreads = 1;
    private boolean leftIsCover;
    private List<GuideInk.Ink> left = List.of();
    private List<GuideInk.Ink> right = List.of();
    /** 3D previews on the open spread. */
    private final SceneInput scenes = new SceneInput();

    @Nullable
    private final Screen parent;

    private GuideScreen(@Nullable Screen parent) {
        super(Component.translatable("item.wirelessautomate.guide"));
        this.parent = parent;
    }

    /** Open on a chapter. {@code target} is resolved by {@link GuidePages#resolve}. */
    public static void open(@Nullable String target) {
        open(target, null);
    }

    /** Open on a chapter with a screen to return to when the book closes. */
    public static void open(@Nullable String target, @Nullable Screen parent) {
        GuidePages.ensure();
        if (target != null) {
            String id = GuidePages.resolve(target);
            if (id != null) {
                GuideNav.go(id, 0);
            }
        }
        Minecraft.getInstance().setScreen(new GuideScreen(parent));
    }

    /** Open on the cover. */
    public static void openIndex() {
        GuidePages.ensure();
        GuideNav.go(null, 0);
        Minecraft.getInstance().setScreen(new GuideScreen(null));
    }

    /** Return to the opener, or to nothing if it had none or its menu is already gone. */
    @Override
    public void onClose() {
        Minecraft mc = Minecraft.getInstance();
        // A container screen whose menu is no longer the player's open menu is not returned to.
        boolean stale = parent instanceof AbstractContainerScreen<?> c
                && (mc.player == null || mc.player.containerMenu != c.getMenu());
        mc.setScreen(stale ? null : parent);
    }

    @Nullable
    public Screen parent() {
        return parent;
    }

    @Override
    protected void init() {
        GuidePages.ensure();
        Window w = Minecraft.getInstance().getWindow();
        // Recomputed on every init, since the window size may have changed.
        scale = BookScale.of(w.getWidth(), w.getHeight(), w.getGuiScale());
        // Built once: re-initialising on a resize keeps the search and state.
        if (index == null) {
            index = GuidePages.index();
            chrome = new GuideChrome(font, index);
            cover = new GuideCover(font);
            search = new GuideSearchBox(font);
        }
        refresh();
    }

    private void refresh() {
        page = GuideNav.page();
        if (page != null && !GuidePages.exists(page)) {
            // A page that no longer exists falls back to the index.
            GuideNav.reset();
            page = null;
        }
        List<Sheet> sheets = page == null ? index.sheets : GuidePages.sheets(page);
        // On the index the cover takes the first slot, so there is one slot more than sheets. Four
        // index sheets give five slots and three spreads: cover with sheet 0, sheets 1 and 2, then
        // sheet 3 alone.
        int slots = page == null ? sheets.size() + 1 : sheets.size();
        // Rounds up, and never below one, so an empty chapter still has a spread and the clamp
        // below has a valid range.
        spreads = Math.max(1, (slots + 1) / 2);
        // The stored spread may be past the end of a page that is now shorter; it is clamped and
        // stored back.
        int spread = Math.clamp(GuideNav.spread(), 0, spreads - 1);
        GuideNav.turnTo(spread);

        // Slot numbers of the two sheets; subtracting offset turns them into sheet indices. Spread
        // 1 on the index shows sheets 1 and 2.
        int l = spread * 2;
        int r = l + 1;
        int offset = page == null ? 1 : 0; // on the index, the cover takes the first slot
        leftIsCover = page == null && l == 0;

        problems.clear();
        if (leftIsCover) {
            left = List.of();
            note("folha de rosto", cover.problems());
        } else {
            left = ink(sheets, l - offset, "folha " + (l + 1));
        }
        // While a search is active, its results take the right sheet of the cover spread.
        if (showsResults()) {
            right = search.inks();
            note("resultados da busca", search.problems());
        } else {
            right = ink(sheets, r - offset, "folha " + (r + 1));
        }

        int group;
        if (page == null) {
            // The cover spread takes the group of the first sheet. The index is clamped into the
            // array, and an empty array gives group -1.
            int s = Math.clamp(leftIsCover ? 0 : l - offset, 0, Math.max(0, index.sheetGroup.length - 1));
            group = index.sheetGroup.length == 0 ? -1 : index.sheetGroup[s];
        } else {
            group = GuideIndex.groupOrder(GuidePages.group(page));
        }
        String ln = GuideChrome.number(l, slots, page == null);
        String rn = GuideChrome.number(r, slots, page == null);
        // With more than one page of results, the arrows page through the results instead.
        boolean pagedResults = showsResults() && search.pages() > 1;
        // With paged results the arrows follow result pages; otherwise they follow spreads.
        boolean prev = pagedResults ? search.resultPage() > 0 : spread > 0;
        boolean next = pagedResults ? search.resultPage() < search.pages() - 1 : spread < spreads - 1;
        chrome.update(font, prev, next, page != null, ln, rn, group);
        note("em volta das folhas", chrome.problems());
        scenes.show(scale, left, right);
    }

    /** Results show on the cover spread while the query is not empty. */
    private boolean showsResults() {
        // Results need the index, the cover spread and a non-empty query.
        return page == null && GuideNav.spread() == 0 && !search.isEmpty();
    }

    /** Go to the cover and focus the search box. */
    private void toCover() {
        // No navigation when already on the cover spread; the search still gets focus.
        if (page != null || GuideNav.spread() != 0) {
            GuideNav.go(null, 0);
        }
        search.focus();
        refresh();
    }

    private List<GuideInk.Ink> ink(List<Sheet> sheets, int i, String where) {
        if (i < 0 || i >= sheets.size()) {
            return List.of();
        }
        // Problems are copied once at preparation and replayed through note on every refresh,
        // since problems is cleared there.
        Prepared p = prepared.computeIfAbsent(sheets.get(i), s -> {
            var found = new ArrayList<String>();
            return new Prepared(GuideInk.prepare(s, page, font, GuidePages.measure(), found), List.copyOf(found));
        });
        note(where, p.problems());
        return p.inks();
    }

    private void note(String where, List<String> found) {
        for (String f : found) {
            problems.add((page == null ? "índice" : page) + ", " + where + ": " + f);
        }
    }

    private void go(@Nullable String to, int spread) {
        GuideNav.go(to, spread);
        refresh();
    }

    /** Jump to a spread, clamped to the open page's spreads. */
    public void turnTo(int spread) {
        // Clamped so an out-of-range spread never reaches GuideNav.
        GuideNav.turnTo(Math.clamp(spread, 0, spreads - 1));
        refresh();
    }

    /** Turn by spreads, or by result pages while paged results are shown. */
    private void turnBy(int delta) {
        // Same test as pagedResults in refresh, which sets which arrows are enabled.
        if (showsResults() && search.pages() > 1) {
            search.turnResults(search.resultPage() + delta);
            refresh();
        } else {
            turnTo(GuideNav.spread() + delta);
        }
    }

    private void back() {
        if (GuideNav.back()) {
            refresh();
        }
    }

    private int indexSpread(int group) {
        // A negative groupSheet entry means the group has no index sheet. The +1 counts the cover
        // slot: a group starting on sheet 2 sits in slot 3, on spread 1.
        if (group >= 0 && index.groupSheet[group] >= 0) {
            return (index.groupSheet[group] + 1) / 2;
        }
        return 0;
    }

    public String searchText() {
        return search.text();
    }

    public int resultCount() {
        return search.total();
    }

    /** The page Enter would open, or null while no results are shown. */
    @Nullable
    public String markedResult() {
        return showsResults() ? search.selectedPage() : null;
    }

    /** Every page the shown results link to, in order. Empty while no results are shown. */
    public List<String> resultPages() {
        List<String> out = new ArrayList<>();
        if (showsResults()) {
            for (GuideInk.Ink ink : right) {
                if (ink instanceof GuideInk.Link l) {
                    out.add(l.page());
                }
            }
        }
        return out;
    }

    public SceneInput scenes() {
        return scenes;
    }

    @Nullable
    public String page() {
        return page;
    }

    public int spread() {
        return GuideNav.spread();
    }

    public int spreads() {
        return spreads;
    }

    public List<String> problems() {
        return problems;
    }

    /** How many sheets of the open spread have something on them. */
    public int visibleSheets() {
        // The cover counts as shown even though its ink list is empty.
        return (leftIsCover || !left.isEmpty() ? 1 : 0) + (right.isEmpty() ? 0 : 1);
    }

    /** Where a link to {@code target} sits on screen, in GUI units, or null if none is shown. */
    public int @Nullable[] linkCenter(String target) {
        int[] c = center(left, BookScale.LEFT_X, target, false);
        return c != null ? c : center(right, BookScale.RIGHT_X, target, false);
    }

    /** Where an item icon leading to {@code target} sits on screen, in GUI units, or null if none is shown. */
    public int @Nullable[] iconCenter(String target) {
        int[] c = center(left, BookScale.LEFT_X, target, true);
        return c != null ? c : center(right, BookScale.RIGHT_X, target, true);
    }

    private int @Nullable[] center(List<GuideInk.Ink> inks, int originX, String target, boolean iconOnly) {
        for (GuideInk.Ink ink : inks) {
            if (!iconOnly && ink instanceof GuideInk.Link l && l.page().equals(target)) {
                return gui(originX, l.x() + l.w() / 2.0, l.y() + l.h() / 2.0);
            }
            if (iconOnly && ink instanceof GuideInk.Item it && target.equals(it.page())) {
                return gui(originX, it.x() + it.size() / 2.0, it.y() + it.size() / 2.0);
            }
        }
        return null;
    }

    private int[] gui(int originX, double ux, double uy) {
        // Sheet units are half a texel, and sheets start 24 texels down, as in sheet().
        return new int[] {(int) scale.guiX(originX + ux / 2.0), (int) scale.guiY(BookScale.CONTENT_Y + uy / 2.0)};
    }

    // ── Drawing ───────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Called every frame, before the book is drawn.
        scenes.hover(mouseX, mouseY);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(scale.originGuiX(), scale.originGuiY(), 0);
        float k = scale.guiPerTexel();
        pose.scale(k, k, k);

        chrome.drawBook(g);
        sheet(g, BookScale.LEFT_X, left, leftIsCover);
        sheet(g, BookScale.RIGHT_X, right, false);
        chrome.drawFront(g, font); // drawn over the sheets

        pose.popPose();
        tooltip(g, mouseX, mouseY);
    }

    private void sheet(GuiGraphics g, int x, List<GuideInk.Ink> inks, boolean isCover) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, BookScale.CONTENT_Y, 0);
        pose.scale(0.5f, 0.5f, 0.5f); // sheet units are half a texel
        if (isCover) {
            cover.draw(g, font, search);
        } else {
            GuidePainter.draw(g, font, inks);
        }
        pose.popPose();
    }

    private void tooltip(GuiGraphics g, int mouseX, int mouseY) {
        double tx = scale.texX(mouseX);
        double ty = scale.texY(mouseY);
        GuideChrome.Hit hit = chrome.hit(tx, ty);
        if (hit == GuideChrome.Hit.RIBBON) {
            g.renderTooltip(font, chrome.groupName(chrome.hitGroup()), mouseX, mouseY);
            return;
        }
        // Previews before ink: they are drawn on top.
        if (scenes.tooltip(g, font, mouseX, mouseY)) {
            return;
        }
        GuideInk.Ink ink = sheetHit(tx, ty);
        if (ink instanceof GuideInk.Item it) {
            g.renderComponentTooltip(font, it.tip(), mouseX, mouseY);
        } else if (ink instanceof GuideInk.Frame f) {
            g.renderTooltip(font, f.full(), mouseX, mouseY);
        } else if (ink instanceof GuideInk.Link l) {
            g.renderTooltip(font, l.title(), mouseX, mouseY);
        }
    }

    @Nullable
    private GuideInk.Ink sheetHit(double tx, double ty) {
        double uy = BookScale.unit(ty, BookScale.CONTENT_Y);
        if (tx < 157) {
            // The cover has no inks to hit; its search field is tested in mouseClicked.
            return leftIsCover ? null : GuidePainter.hit(left, BookScale.unit(tx, BookScale.LEFT_X), uy);
        }
        return GuidePainter.hit(right, BookScale.unit(tx, BookScale.RIGHT_X), uy);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mouse button 4 goes back.
        if (button == 3) {
            back();
            return true;
        }
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Previews first: they are drawn over the sheet.
        if (scenes.press(mouseX, mouseY)) {
            return true;
        }

        double tx = scale.texX(mouseX);
        double ty = scale.texY(mouseY);

        // Book controls before the sheet content.
        GuideChrome.Hit hit = chrome.hit(tx, ty);
        if (hit != null) {
            switch (hit) {
                case PREV -> turnBy(-1);
                case NEXT -> turnBy(+1);
                // Back to the index spread where the chapter's group begins.
                case BACK -> go(
                        null,
                        indexSpread(GuideIndex.groupOrder(GuidePages.group(page))));
                case RIBBON -> go(null, indexSpread(chrome.hitGroup()));
                default -> {}
            }
            return true;
        }

        if (leftIsCover && GuideCover.onField(BookScale.unit(tx, BookScale.LEFT_X), BookScale.unit(ty, BookScale.CONTENT_Y))) {
            search.focus();
            return true;
        }
        GuideInk.Ink ink = sheetHit(tx, ty);
        if (ink instanceof GuideInk.Link l) {
            go(l.page(), 0);
            return true;
        }
        // An item with a page leads there too.
        if (ink instanceof GuideInk.Item it && it.page() != null) {
            go(it.page(), 0);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return scenes.drag(mouseX, mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Called for every button and any position, not only over a preview.
        scenes.release();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A horizontal-only scroll falls through to the default handling.
        if (scrollY != 0) {
            // Over a preview the wheel goes to the preview; elsewhere it turns pages.
            if (!scenes.scroll(mouseX, mouseY, scrollY)) {
                // Wheel up turns back, wheel down turns forward.
                turnBy(scrollY > 0 ? -1 : +1);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // A typed character moves to the cover spread so its results show.
        if (search.type(codePoint)) {
            toCover();
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    private boolean searchKey(int keyCode) {
        boolean onCover = page == null && GuideNav.spread() == 0;
        // Off the cover spread, or with an empty query, these keys fall through: Backspace then
        // goes back and Escape reaches the default handling.
        if (!onCover || search.isEmpty()) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> search.backspace();
            case GLFW.GLFW_KEY_ESCAPE -> search.clear();
            case GLFW.GLFW_KEY_DOWN -> search.move(+1);
            case GLFW.GLFW_KEY_UP -> search.move(-1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                String to = search.selectedPage();
                if (to != null) {
                    go(to, 0);
                }
                // Enter is consumed even with nothing selected.
                return true;
            }
            default -> {
                return false;
            }
        }
        // Redraws the results for the changed query or selection.
        refresh();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_F) {
            toCover();
            return true;
        }
        // Ctrl+V pastes the clipboard into the search, from any page.
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_V) {
            // Pasting also moves to the cover so the results show.
            search.paste(Minecraft.getInstance().keyboardHandler.getClipboard());
            toCover();
            return true;
        }
        // While a query is shown, the search box takes its keys first.
        if (searchKey(keyCode)) {
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> turnBy(-1);
            case GLFW.GLFW_KEY_RIGHT -> turnBy(+1);
            // Reached only when searchKey declined Backspace, so editing a shown query never goes
            // back.
            case GLFW.GLFW_KEY_BACKSPACE -> back();
            default -> {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        }
        return true;
    }
}
