/*
 * Checks the in-game guide book: it is given once on first login, opens when used, opens the
 * hovered item's chapter on the G key over another screen, searches from its index, and its
 * bundled markdown pages parse with no warnings. The host is booted once before all tests and
 * shared between them. The JEI helper is started for one test and stopped in finally, so later
 * tests see no hovered entry. The parser tests read page sources straight from the class path, and
 * one compares a page's scene to a block list read from the scripts folder.
 */
package io.github.sylelor.wirelessautomate.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.client.guide.GuidePages;
import io.github.sylelor.wirelessautomate.client.guide.GuideScreen;
import io.github.sylelor.wirelessautomate.client.guide.doc.Block;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideParser;
import io.github.sylelor.wirelessautomate.client.guide.doc.SceneBlock;
import io.github.sylelor.wirelessautomate.client.guide.doc.Span;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.gametest.GuideGameTests;
import io.github.sylelor.wirelessautomate.item.GuideBook;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mezz.jei.standin.JeiStandin;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class GuideTest {
    /**
     * GLFW key codes: 71 is G and 257 is Enter.
     */
    private static final int KEY_G = 71;
    private static final int KEY_ENTER = 257;
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot("io.github.sylelor.wirelessautomate");
    }

    /** J57: the first login gave the book once; logging in again gives none; it has a recipe; using it opens the book (where it was left). */
    @Test
    void firstJoinGivesTheGuideOnceAndUsingItOpensTheBook() {
        var guide = ModItems.GUIDE.get();
        assertTrue(GuideBook.given(host.player()), "the booted player got it on login");
        ServerPlayer newcomer = new ServerPlayer(host.server(), host.level(),
                new GameProfile(UUID.randomUUID(), "newcomer"), ClientInformation.createDefault());
        // The login event is posted twice for the same new player, yet exactly one guide must end
        // up in its inventory.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(newcomer));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(newcomer));
        assertEquals(1, newcomer.getInventory().countItem(guide));

        var recipe = host.gameTest(GuideGameTests.class, "recipeGivesTheBook");
        // The error is passed as the message, so a failing recipe test shows why.
        assertTrue(recipe.hasSucceeded(), String.valueOf(recipe.getError()));

        host.useItem(new ItemStack(guide));
        assertInstanceOf(GuideScreen.class, host.screen());
        host.closeScreen();
    }

    /** J58: G over an item (here JEI's hovered entry) opens its chapter over the screen and returns to it. */
    @Test
    void gKeyOpensTheHoveredItemsChapterAndClosingReturns() {
        BlockPos chest = new BlockPos(340, 1, 300);
        host.setBlock(chest, Blocks.CHEST.defaultBlockState());
        host.place(chest.above(), ModBlocks.ROUTER.get());
        RouterScreen router = assertInstanceOf(RouterScreen.class, host.openMenu(chest.above()));
        JeiStandin jei = JeiStandin.start(host.classes());
        try {
            // JEI draws the hovered entry's tooltip, with the guide hint, before G is pressed.
            ItemStack hovered = new ItemStack(ModBlocks.ROUTER.get());
            // The hovered entry's tooltip must carry the open-guide hint key, so the player can
            // see G is available.
            jei.hover(hovered);
            List<Component> tooltip = hovered.getTooltipLines(Item.TooltipContext.EMPTY, host.minecraft().player, TooltipFlag.NORMAL);
            assertTrue(tooltip.stream().anyMatch(c -> c.getContents() instanceof TranslatableContents t
                    && t.getKey().equals("tooltip.wirelessautomate.open_guide")), tooltip.toString());
            // key returns the host, so tick runs right after the press.
            host.key(KEY_G).tick();
            GuideScreen book = assertInstanceOf(GuideScreen.class, host.screen());
            assertEquals("router", book.page());
            assertTrue(book.problems().isEmpty(), book.problems().toString());
            // The book keeps the router screen as its parent, which is what closing it returns to.
            assertSame(router, book.parent());

            // With JEI's search box focused, G is typed into the search and must leave the router
            // screen in place.
            jei.focusSearch(true);
            host.closeScreen();
            assertSame(router, host.screen());
            host.key(KEY_G).tick();
            assertSame(router, host.screen(), "G typed into JEI's search opens nothing");
        } finally {
            // Stopping the JEI helper before closing the screen means no hovered entry lingers for
            // later tests.
            JeiStandin.stop();
            host.closeScreen();
        }
        assertFalse(host.screen() instanceof GuideScreen);
    }

    /** J58: typing on the index searches the chapters; Enter opens the marked result. */
    @Test
    void searchOnTheIndexOpensTheBestResult() {
        GuideScreen.openIndex();
        GuideScreen book = assertInstanceOf(GuideScreen.class, host.screen());
        // Six ticks pass after typing before the search text and results are read.
        host.type("chest").tick(6);
        assertEquals("chest", book.searchText());
        assertFalse(book.resultPages().isEmpty());
        // The first result is the marked one that Enter opens.
        assertEquals("wireless-chest", book.resultPages().get(0));
        host.key(KEY_ENTER);
        assertEquals("wireless-chest", book.page());
        assertTrue(book.problems().isEmpty(), book.problems().toString());
        host.closeScreen();
    }

    /** J58: the loaded pages are the dev walk's list, and each parses with no warning. */
    @Test
    void theDevWalksPagesLoadAndParseCleanly() throws Exception {
        // Reads the static PAGES field by reflection. The comparison uses sets, so order and
        // duplicates do not matter, only which ids appear.
        Field f = Class.forName("io.github.sylelor.wirelessautomate.client.dev.E2eGuideSteps").getDeclaredField("PAGES");
        f.setAccessible(true);
        List<?> pages = (List<?>) f.get(null);
        assertEquals(new HashSet<>(pages), new HashSet<>(GuidePages.pageIds()));
        for (Object id : pages) {
            // Each page id maps to a markdown resource under the English guide folder; any parser
            // warning fails with that page's file name.
            try (var in = GuideTest.class.getResourceAsStream("/assets/wirelessautomate/guide/en_us/" + id + ".md")) {
                assertEquals(List.of(), GuideParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).warnings(), id + ".md");
            }
        }
    }

    /** J58: a bracketed word before a link stays text, and the link keeps its own label. */
    @Test
    void aBracketedWordBeforeALinkStaysText() {
        // Expected: "[1]" stays inside the leading text span, and the link span holds target
        // router.md with label "the router".
        var doc = GuideParser.parse("See [1] and [the router](router.md).\n");
        assertEquals(List.of(new Block.Paragraph(List.of(new Span.Text("See [1] and "),
                new Span.Link("router.md", "the router"), new Span.Text(".")))), doc.blocks());
    }

    /** J58: the resonator page's scene holds the blocks of scripts/guide/resonator_scene.txt, in order, with their state. */
    @Test
    void theResonatorPageShowsTheFormedScene() throws Exception {
        // prop picks each p:name="value" attribute; block captures id, x, y and z, and leaves the
        // remaining attributes in group 5 for prop.
        Pattern prop = Pattern.compile("p:([a-z_]+)=\"([^\"]*)\"");
        Pattern block = Pattern.compile("<Block id=\"([^\"]+)\" x=\"(\\d+)\" y=\"(\\d+)\" z=\"(\\d+)\"(.*)/>");
        // The path is read relative to the working directory; blank lines are skipped and every
        // other line must match block in full.
        List<SceneBlock> expected = Files.readAllLines(Path.of("scripts/guide/resonator_scene.txt")).stream()
                .filter(l -> !l.isBlank()).map(l -> {
                    Matcher m = block.matcher(l);
                    assertTrue(m.matches(), l);
                    Map<String, String> props = new LinkedHashMap<>();
                    // A LinkedHashMap keeps the properties in file order; SceneBlock takes x, y
                    // and z first, then the id and the properties.
                    for (Matcher p = prop.matcher(m.group(5)); p.find(); ) props.put(p.group(1), p.group(2));
                    return new SceneBlock(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                            Integer.parseInt(m.group(4)), m.group(1), props);
                }).toList();
        try (var in = GuideTest.class.getResourceAsStream("/assets/wirelessautomate/guide/en_us/signal-resonator.md")) {
            var doc = GuideParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<Block.Scene> scenes = doc.blocks().stream()
                    .filter(Block.Scene.class::isInstance).map(Block.Scene.class::cast).toList();
            // The page must hold exactly one scene, and its blocks must equal the file's list in
            // the same order.
            assertEquals(1, scenes.size());
            assertEquals(expected, scenes.get(0).blocks());
        }
    }
}
