/*
 * Checks that a network group's optional item icon survives saving and loading, and that the
 * tablet's icon action accepts only real, non-air item ids on groups the player owns. The first
 * test goes straight through WaGroup.save and WaGroup.load. The second builds a server player
 * holding a network tablet with a TabletMenu open, sends GROUP_ICON actions through
 * TabletPayloads.handleAction, and reads each result back from NetworkSavedData. The player's open
 * menu is swapped in before the actions and put back in a finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaGroup;
import io.github.sylelor.wirelessautomate.packet.TabletActionPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class GroupIconGameTests {

    /**
     * The id "minecraft:diamond"; both tests compare icons against it, and the saved tag must hold
     * its string form.
     */
    private static final ResourceLocation DIAMOND = ResourceLocation.withDefaultNamespace("diamond");

    /**
     * Objects.equals compares safely when either side is null, so a cleared icon can be checked;
     * the failure message prints both values.
     */
    private static void eq(GameTestHelper helper, @Nullable Object actual, @Nullable Object expected, String what) {
        helper.assertTrue(Objects.equals(actual, expected), what + ": esperado " + expected + ", veio " + actual);
    }

    private static NetworkSavedData data(GameTestHelper helper) {
        return NetworkSavedData.get(helper.getLevel().getServer());
    }

    /**
     * Puts the tablet in hotbar slot 0 and opens a TabletMenu with the given container id; the
     * test passes that same id to every act call and restores player.inventoryMenu afterwards.
     */
    private static ServerPlayer tabletPlayer(GameTestHelper helper, int containerId) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        player.containerMenu = new TabletMenu(containerId, player.getInventory(), player);
        return player;
    }

    /**
     * Wraps the nullable group ids into the Optionals the payload takes and returns whether
     * handleAction accepted the action; text carries the icon id, and an empty string asks for no
     * icon.
     */
    private static boolean act(ServerPlayer player, int containerId, TabletMenu.Action action,
                               @Nullable UUID target, @Nullable UUID other, String text) {
        return TabletPayloads.handleAction(player, new TabletActionPayload(containerId, action,
                Optional.ofNullable(target), Optional.ofNullable(other), text, 0));
    }

    @GameTest(template = "empty")
    public static void groupIconRoundTripsAndOldGroupsLoadWithoutIt(GameTestHelper helper) {
        WaGroup group = new WaGroup(UUID.randomUUID(), "teste-icone", UUID.randomUUID(),
            List.of(UUID.randomUUID()), true, DIAMOND);

        // Saving writes the icon as its full id string, so the key holds "minecraft:diamond"
        // rather than just "diamond".
        CompoundTag tag = group.save();
        eq(helper, tag.getString("icon"), "minecraft:diamond", "chave icon");
        eq(helper, WaGroup.load(tag), group, "ida e volta");

        // A group without an icon must leave the key out entirely; loading such a tag must give a
        // null icon while the paused flag and the single network still come through.
        CompoundTag old = group.withIcon(null).save();
        helper.assertFalse(old.contains("icon"), "grupo sem ícone gravou a chave");
        WaGroup loaded = WaGroup.load(old);
        helper.assertTrue(loaded.icon() == null && loaded.paused() && loaded.networks().size() == 1,
            "grupo antigo: " + loaded);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void groupIconActionChecksTheItem(GameTestHelper helper) {
        ServerPlayer player = tabletPlayer(helper, 81);
        try {
            NetworkSavedData data = data(helper);
            WaGroup group = data.createGroup(player.getUUID(), "teste-acao-icone");

            // Sets the icon from a valid id on a group this player created.
            helper.assertTrue(act(player, 81, TabletMenu.Action.GROUP_ICON, group.id(), null,
                "minecraft:diamond"), "pôr o ícone");
            eq(helper, data.group(group.id()).icon(), DIAMOND, "ícone");

            // An unknown id, air and text that is not a valid id are each refused, and the check
            // after them proves that none of the refusals changed the stored icon.
            helper.assertFalse(act(player, 81, TabletMenu.Action.GROUP_ICON, group.id(), null,
                "minecraft:nao_existe"), "item que não existe");
            helper.assertFalse(act(player, 81, TabletMenu.Action.GROUP_ICON, group.id(), null,
                "minecraft:air"), "ar");
            helper.assertFalse(act(player, 81, TabletMenu.Action.GROUP_ICON, group.id(), null,
                "Não é id"), "texto torto");
            eq(helper, data.group(group.id()).icon(), DIAMOND, "ícone depois das recusas");

            // An empty string is accepted and clears the icon back to null.
            helper.assertTrue(act(player, 81, TabletMenu.Action.GROUP_ICON, group.id(), null, ""), "tirar o ícone");
            helper.assertTrue(data.group(group.id()).icon() == null, "ícone ficou");

            // This group is owned by a fresh random UUID rather than the player, so the action
            // must be refused even with a valid item.
            WaGroup foreign = data.createGroup(UUID.randomUUID(), "teste-acao-icone-alheio");
            helper.assertFalse(act(player, 81, TabletMenu.Action.GROUP_ICON, foreign.id(), null,
                "minecraft:diamond"), "mudou o ícone de grupo alheio");

            data.removeGroup(foreign.id());
            data.removeGroup(group.id());
            helper.succeed();
        } finally {
            // Runs even when an assertion throws, so the player does not keep the test's
            // TabletMenu open.
            player.containerMenu = player.inventoryMenu;
        }
    }
}
