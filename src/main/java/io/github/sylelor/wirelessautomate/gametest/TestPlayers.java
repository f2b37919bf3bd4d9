package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.authlib.GameProfile;

import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/**
 * Mock players for game tests. Each one is removed from the server when its test
 * passes or fails, and leftovers of finished tests can be swept with
 * {@link #clearLeftovers}.
 */
final class TestPlayers {
    /** Profile name shared by every mock player; used to find leftovers. */
    private static final String MOCK_NAME = "test-mock-player";

    /** The test that created each mock player, by UUID. */
    private static final Map<UUID, GameTestInfo> OWNERS = new HashMap<>();

    private TestPlayers() {}

    /** A mock player in the test's level, removed when the test ends. */
    static ServerPlayer inLevel(GameTestHelper helper) {
        return removedAtEnd(helper, helper.makeMockServerPlayerInLevel());
    }

    /**
     * A player placed on the server through a fake connection, so it can open real menus.
     */
    static MenuPlayer menuOpener(GameTestHelper helper) {
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), MOCK_NAME), false);
        var player = new MenuPlayer(helper, cookie);
        var connection = new Connection(PacketFlow.SERVERBOUND);
        // Gives the connection a channel; the channel itself is never used.
        new EmbeddedChannel(connection);
        // This adds the player to the server's player list, which is why remove takes it out of
        // that list.
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        return removedAtEnd(helper, player);
    }

    /** A {@link #menuOpener} in survival mode. */
    static MenuPlayer survivalMenuOpener(GameTestHelper helper) {
        var player = menuOpener(helper);
        // isCreative reads this field, not the game mode, so both must be switched.
        player.creative = false;
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Server player that opens menus without sending packets, keeping the latest open
     * data and action-bar message for inspection.
     */
    static final class MenuPlayer extends ServerPlayer {
        /**
         * The counter is static, so ids keep rising across every MenuPlayer and are never reused
         * within a run.
         */
        private static int nextContainerId = 100;
        /** Extra data written by the latest {@link #openMenu} call. */
        @Nullable RegistryFriendlyByteBuf openData;
        @Nullable Component actionBar;
        private boolean creative = true;

        private MenuPlayer(GameTestHelper helper, CommonListenerCookie cookie) {
            super(helper.getLevel().getServer(), helper.getLevel(),
                    cookie.gameProfile(), cookie.clientInformation());
        }

        @Override
        public void displayClientMessage(Component message, boolean actionBar) {
            // Other messages are dropped, and each action-bar message replaces the previous one.
            if (actionBar) this.actionBar = message;
        }

        @Override
        public boolean isSpectator() {
            return false;
        }

        @Override
        public boolean isCreative() {
            return creative;
        }

        /**
         * Places the menu directly instead of sending an open packet; the extra data is
         * written into {@link #openData}.
         */
        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
            if (provider == null) return OptionalInt.empty();
            // Any open menu other than the inventory is closed first, so its close logic runs
            // before it is replaced.
            if (this.containerMenu != this.inventoryMenu) this.doCloseContainer();
            int containerId = nextContainerId++;
            var menu = provider.createMenu(containerId, this.getInventory(), this);
            // A provider that makes no menu leaves openData and containerMenu as they were from
            // the previous call.
            if (menu == null) return OptionalInt.empty();
            // A fresh buffer is made on every successful open, so openData only ever holds the
            // latest call's data.
            this.openData = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            if (extraDataWriter != null) extraDataWriter.accept(this.openData);
            this.containerMenu = menu;
            return OptionalInt.of(containerId);
        }
    }

    /** Clears guide items and the persisted player data from a fresh player. */
    private static void withoutGuide(ServerPlayer player) {
        // A max count of -1 removes every matching stack, including any in the crafting grid.
        player.getInventory().clearOrCountMatchingItems(
                stack -> stack.is(ModItems.GUIDE.get()), -1, player.inventoryMenu.getCraftSlots());
        player.getPersistentData().remove("PlayerPersisted");
    }

    /** Records the player's test and removes the player when that test passes or fails. */
    static <P extends ServerPlayer> P removedAtEnd(GameTestHelper helper, P player) {
        withoutGuide(player);
        var test = helper.testInfo;
        // The owner is recorded so clearLeftovers can tell a running test's players from stale
        // ones.
        OWNERS.put(player.getUUID(), test);
        // Only pass and fail remove the player; a structure load or a rerun leaves it in place.
        test.addListener(new GameTestListener() {
            @Override
            public void testStructureLoaded(GameTestInfo info) {
            }

            @Override
            public void testPassed(GameTestInfo info, GameTestRunner runner) {
                remove(player);
            }

            @Override
            public void testFailed(GameTestInfo info, GameTestRunner runner) {
                remove(player);
            }

            @Override
            public void testAddedForRerun(GameTestInfo oldTest, GameTestInfo newTest, GameTestRunner runner) {
            }
        });
        return player;
    }

    /**
     * Removes mock players around the test's bounds whose owning test is unknown or
     * already done; players of a running test are left alone.
     */
    static void clearLeftovers(GameTestHelper helper) {
        List<ServerPlayer> inside = helper.getLevel().getEntitiesOfClass(ServerPlayer.class,
                helper.getBounds().inflate(1), candidate -> MOCK_NAME.equals(candidate.getGameProfile().getName()));
        for (var player : inside) {
            var owner = OWNERS.get(player.getUUID());
            // A null owner covers players removed earlier and players this map never recorded.
            if (owner == null || owner.isDone()) remove(player);
        }
    }

    private static void remove(ServerPlayer player) {
        OWNERS.remove(player.getUUID());
        var list = player.getServer().getPlayerList();
        // This identity check skips players that were never listed or have already been removed or
        // replaced. A second remove, from a listener and from clearLeftovers, does nothing.
        if (list.getPlayer(player.getUUID()) == player) list.remove(player);
    }
}
