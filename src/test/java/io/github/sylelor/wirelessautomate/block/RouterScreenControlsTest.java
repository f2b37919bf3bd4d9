/*
 * Drives the router screen the way a player does: mouse clicks at the points NodePanel reports and
 * typed text, then reads the router block entity to see what the server applied. j02 picks the
 * Items tab, selects and cycles the top face, raises its priority and searches for and picks a
 * network; j04 clicks the control found by its rename tooltip, types a name and presses Enter.
 * Each test forces its chunk, moves both players beside the router and puts them back in finally.
 */
package io.github.sylelor.wirelessautomate.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.github.sylelor.wirelessautomate.client.dev.E2eUi;
import io.github.sylelor.wirelessautomate.client.router.ModeCycle;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.InputConstants;

import standin.host.Host;

/** J02 through the router screen's own controls: the cube's face cell, the priority buttons and the network list. */
class RouterScreenControlsTest {
    /**
     * Shared by both tests; each uses its own position and closes its screens before leaving.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    private static void click(int[] at, int button, String what) {
        // A null position means the panel reported no such control, and the message names it.
        assertNotNull(at, what + " is on the panel");
        HOST.click(at[0], at[1], button);
        HOST.tick().renderFrame(); // the player sees a frame (the screen takes the menu's new snapshot) before clicking on
    }

    @Test
    void j02_clicksOnThePanelSetModePriorityAndNetworkOfTheFace() {
        BlockPos chest = new BlockPos(740, 1, 600);
        // 740 >> 4 = 46 and 600 >> 4 = 37; block x 736–751 stays loaded, the chunk j04's router at
        // 748 also uses.
        HOST.level().setChunkForced(740 >> 4, 600 >> 4, true);
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        HOST.place(chest.above(), ModBlocks.ROUTER.get());
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
        // "j02 tela " is 9 characters, so name.substring(9) at the search step types just the six
        // random characters, which no other network's name is likely to share.
        String name = "j02 tela " + UUID.randomUUID().toString().substring(0, 6);
        UUID net = NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), name).id();

        Vec3 home = HOST.player().position();
        // x + 2.5 stands the player two blocks east of the chest, centred on the block.
        HOST.player().teleportTo(chest.getX() + 2.5, chest.getY(), chest.getZ() + 0.5);
        HOST.minecraft().player.setPos(chest.getX() + 2.5, chest.getY(), chest.getZ() + 0.5);
        try {
            HOST.openMenu(router.getBlockPos());
            HOST.tick();
            RouterScreen screen = assertInstanceOf(RouterScreen.class, HOST.screen());
            HOST.renderFrame();
            NodePanel panel = screen.panel();
            click(panel.tabCenter(ResourceType.ITEM), 0, "the Items tab");
            // The mode is read before any face click; a first click on an unselected face only
            // selects it, so it is done here and the mode is checked unchanged.
            PortMode before = router.face(ResourceType.ITEM, Direction.UP).mode();
            if (panel.face() != Direction.UP) {
                click(panel.faceCenter(Direction.UP), 0, "the top face");
                assertEquals(Direction.UP, panel.face(), "a first click selects the face");
                assertEquals(before, router.face(ResourceType.ITEM, Direction.UP).mode(), "and does not change it");
            }
            // Left, left, then right leaves the mode one ModeCycle step past before, while the
            // DOWN face stays NONE.
            click(panel.faceCenter(Direction.UP), 0, "the top face");
            assertEquals(ModeCycle.next(before), router.face(ResourceType.ITEM, Direction.UP).mode(), "left click steps the mode on");
            click(panel.faceCenter(Direction.UP), 0, "the top face");
            assertEquals(ModeCycle.next(ModeCycle.next(before)), router.face(ResourceType.ITEM, Direction.UP).mode());
            click(panel.faceCenter(Direction.UP), 1, "the top face");
            assertEquals(ModeCycle.next(before), router.face(ResourceType.ITEM, Direction.UP).mode(), "right click steps it back");
            assertEquals(PortMode.NONE, router.face(ResourceType.ITEM, Direction.DOWN).mode(), "other faces stay");

            int priority = router.face(ResourceType.ITEM, Direction.UP).priority();
            // priorityCenter(1) is the + button; one click raises the priority by exactly one.
            click(panel.priorityCenter(1), 0, "the priority +");
            assertEquals(priority + 1, router.face(ResourceType.ITEM, Direction.UP).priority());

            click(panel.networkCenter(), 0, "the network button");
            HOST.type(name.substring(9)).tick().renderFrame();
            // After typing the search text, the first row of the filtered list is expected to be
            // the network just created.
            click(panel.networkRowCenter(0), 0, "the searched network's row");
            assertEquals(net, router.face(ResourceType.ITEM, Direction.UP).network(), "the row chosen in the list");
            assertEquals(null, router.faceNetwork(ResourceType.FLUID, Direction.UP), "only the Items face");
        } finally {
            for (int i = 0; i < 3 && HOST.screen() != null; i++) HOST.closeScreen(); // an open list takes the first Esc
            HOST.player().teleportTo(home.x, home.y, home.z);
            HOST.minecraft().player.setPos(home.x, home.y, home.z);
        }
    }

    @Test
    void j04_theRenameControlRenamesTheRouter() {
        BlockPos pos = new BlockPos(748, 1, 600);
        // Same chunk 46 as j02's chest at 740, forced again here so this test also works alone.
        HOST.level().setChunkForced(748 >> 4, 600 >> 4, true);
        HOST.place(pos, ModBlocks.ROUTER.get());
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(pos);
        Vec3 home = HOST.player().position();
        HOST.player().teleportTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        HOST.minecraft().player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        try {
            HOST.openMenu(pos);
            HOST.tick().renderFrame();
            // The control is found by its tooltip's translation key rather than by a fixed screen
            // position.
            AbstractWidget rename = E2eUi.find(E2eUi.byTooltip(Component.translatable("gui.wirelessautomate.router.rename.tooltip")));
            assertNotNull(rename, "the rename control is on the screen");
            HOST.click(rename.getX() + rename.getWidth() / 2.0, rename.getY() + rename.getHeight() / 2.0, 0);
            HOST.type("Cofre j04").key(InputConstants.KEY_RETURN);
            // Polls for up to 20 ticks and frames until the new name reaches the router, then
            // asserts so a miss shows the name it has.
            for (int i = 0; i < 20 && !router.name().equals("Cofre j04"); i++) HOST.tick().renderFrame();
            assertEquals("Cofre j04", router.name(), "the name typed after the click, on Enter");
        } finally {
            HOST.closeScreen();
            HOST.player().teleportTo(home.x, home.y, home.z);
            HOST.minecraft().player.setPos(home.x, home.y, home.z);
        }
    }
}
