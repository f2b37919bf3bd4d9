/*
 * Tests the guide book: its crafting recipe must exist and yield the mod's guide item, and
 * GuideBook.deliver must hand a player exactly one book while recording a mark that
 * GuideBook.given then reports. Delivery is called twice in a row to act as a second login; the
 * second call must return false and leave the count at one. A mark stored under an older key in
 * the player's persistent data must not count as already given.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.item.GuideBook;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O manual tem receita, e o jogador recebe um livro uma vez só.
 *
 * <p>Quem tem a marca antiga também recebe o livro novo, uma vez.</p>
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class GuideGameTests {

    /**
     * Holds static test methods only; the private constructor keeps the class from being
     * instantiated.
     */
    private GuideGameTests() {}

    /**
     * Counts guide items across the whole player inventory, so a second book in any slot would
     * show up as 2.
     */
    private static int books(ServerPlayer player) {
        return player.getInventory().countItem(ModItems.GUIDE.get());
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void recipeGivesTheBook(GameTestHelper helper) {
        // orElseThrow with a GameTestAssertException turns a missing recipe into a normal test
        // failure that carries the message.
        RecipeHolder<?> holder = helper.getLevel().getRecipeManager()
                .byKey(WirelessAutomate.id("guide"))
                .orElseThrow(() -> new GameTestAssertException("a receita do guia deve existir"));

        // getResultItem takes the level's registry access to build the result stack.
        helper.assertTrue(holder.value().getResultItem(helper.getLevel().registryAccess())
                        .is(ModItems.GUIDE.get()),
                "a receita dá o livro do mod");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void newPlayerGetsOneBook(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.inLevel(helper);

        // A fresh test player starts without the mark, so the first deliver call must succeed and
        // give one book.
        helper.assertTrue(!GuideBook.given(player), "jogador novo sem a marca");
        helper.assertTrue(GuideBook.deliver(player), "a primeira entrega acontece");
        helper.assertValueEqual(books(player), 1, "um livro depois do login");
        helper.assertTrue(GuideBook.given(player), "a marca nova fica gravada");

        // Logou de novo: não entrega nada, e o inventário segue com um.
        helper.assertTrue(!GuideBook.deliver(player), "logar de novo não entrega");
        helper.assertValueEqual(books(player), 1, "continua um livro só");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void oldMarkStillGetsTheNewBook(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.inLevel(helper);

        // A marca antiga, gravada em PlayerPersisted, não conta mais.
        CompoundTag persisted = new CompoundTag();
        // The older mark: a boolean under the mod-prefixed key, inside the PlayerPersisted
        // compound of the player's persistent data.
        persisted.putBoolean("wirelessautomate:guide_given", true);
        player.getPersistentData().put("PlayerPersisted", persisted);

        // given ignores that key, so delivery still happens once and a second call is refused.
        helper.assertTrue(!GuideBook.given(player), "a marca antiga não vale mais");
        helper.assertTrue(GuideBook.deliver(player), "quem tinha a marca antiga recebe o livro novo");
        helper.assertValueEqual(books(player), 1, "um livro");
        helper.assertTrue(!GuideBook.deliver(player), "e só uma vez");
        helper.succeed();
    }
}
