/*
 * Covers stepping with the wheel and choosing from the type wheel. A CycleLinkerTypePayload sent
 * to the server steps the Linker's mode only when the Linker is in the main hand. Shift plus the
 * wheel steps the Configurator's type through "all types" (null) and each entry of
 * ConfiguratorItem.types(), wrapping at both ends. A click on a slice of ConfiguratorWheelScreen
 * sets that type on the held Configurator. Each test first puts a new item in the main hand, so it
 * starts from the defaults: LINK for a Linker and no type for a Configurator.
 */
package io.github.sylelor.wirelessautomate.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.sylelor.wirelessautomate.client.ConfiguratorWheelScreen;
import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.CycleLinkerTypePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** J12 and J17: Shift + wheel steps the Linker's mode and the Configurator's type; the type wheel chooses a type. */
class LinkerWheelTest {
    /**
     * One static host is shared by every test here, so items left in the player's hands would
     * carry over into the next test.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    private static ItemStack held() {
        // The stack comes from the server player's main hand, so reads show what the server
        // applied.
        return HOST.player().getMainHandItem();
    }

    /** Shift + wheel as a player does it: wheel down is +1, wheel up is -1. */
    private static void shiftScroll(double delta) {
        // Shift is released in finally even if the scroll throws. The tick that follows runs only
        // after the key is up.
        HOST.minecraft().options.keyShift.setDown(true);
        try {
            HOST.scroll(0, 0, delta);
        } finally {
            HOST.minecraft().options.keyShift.setDown(false);
        }
        HOST.tick();
    }

    @Test
    void linkerTypePayloadStepsTheMainHandLinkerOnly() {
        HOST.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LINKER.get()));
        assertEquals(LinkerMode.LINK, LinkerItem.mode(held()));
        // The payload is sent directly, without going through a scroll. -1 from LINK wraps to
        // OPEN, and the +1 that follows brings the mode back to LINK.
        PacketDistributor.sendToServer(new CycleLinkerTypePayload(-1)); // as the scroll handler sends a wheel up
        HOST.tick();
        assertEquals(LinkerMode.OPEN, LinkerItem.mode(held()), "LINK steps back to OPEN, wrapping");
        PacketDistributor.sendToServer(new CycleLinkerTypePayload(1));
        HOST.tick();
        assertEquals(LinkerMode.LINK, LinkerItem.mode(held()));

        ItemStack offhand = new ItemStack(ModItems.LINKER.get());
        HOST.player().setItemInHand(InteractionHand.OFF_HAND, offhand);
        // With a Configurator in the main hand and a Linker in the off hand, the payload must
        // change neither item.
        HOST.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
        PacketDistributor.sendToServer(new CycleLinkerTypePayload(1));
        HOST.tick();
        assertEquals(LinkerMode.LINK, LinkerItem.mode(HOST.player().getOffhandItem()), "a Linker in the off hand is left alone");
        assertNull(ConfiguratorItem.type(held()), "nor does the Configurator change");
        // The off hand is cleared so its Linker does not carry into later tests on the shared
        // player.
        HOST.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    @Test
    void shiftWheelStepsTheConfiguratorTypeOnceANotchBothWays() {
        // The wheel steps through the types in the order this list gives, and null stands for "all
        // types".
        List<ResourceType> types = ConfiguratorItem.types();
        HOST.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
        HOST.tick();
        assertNull(ConfiguratorItem.type(held()), "a new Configurator works on all types");
        // From null, two steps of -1 give types[0] and then types[1].
        shiftScroll(-1);
        assertEquals(types.get(0), ConfiguratorItem.type(held()), "wheel down: all types -> the first type");
        shiftScroll(-1);
        assertEquals(types.get(1), ConfiguratorItem.type(held()));
        // Two steps of +1 go back from types[1] to types[0] and then to null.
        shiftScroll(1);
        shiftScroll(1);
        assertNull(ConfiguratorItem.type(held()), "wheel up twice: back to all types");
        // One more +1 from null wraps to the last type, so null sits between the last type and the
        // first in the cycle.
        shiftScroll(1);
        assertEquals(types.get(types.size() - 1), ConfiguratorItem.type(held()), "and on, wrapping to the last type");
    }

    @Test
    void typeWheelChoiceBecomesTheHeldConfiguratorsType() {
        HOST.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
        HOST.tick();
        // The choices run FLUID, ITEM, ENERGY, so each one starts from a type that is already set.
        choose(ResourceType.FLUID);
        assertEquals(ResourceType.FLUID, ConfiguratorItem.type(held()));
        choose(ResourceType.ITEM); // a step back from the current type, not from "all"
        assertEquals(ResourceType.ITEM, ConfiguratorItem.type(held()));
        choose(ResourceType.ENERGY);
        assertEquals(ResourceType.ENERGY, ConfiguratorItem.type(held()));
    }

    /** Shift + use in the air opens the wheel; a click on the type's slice chooses it and closes the wheel. */
    private static void choose(ResourceType type) {
        // A sneaking use in the air, not on a block, opens the wheel after one tick.
        HOST.sneaking(() -> HOST.useItem(held()));
        HOST.tick();
        ConfiguratorWheelScreen wheel = assertInstanceOf(ConfiguratorWheelScreen.class, HOST.screen());
        // sliceOf finds the slice for the type, and pointOf gives an x and y inside that slice for
        // the click.
        int[] at = wheel.pointOf(wheel.sliceOf(type));
        HOST.click(at[0], at[1]);
        HOST.tick();
        assertNull(HOST.screen(), "the wheel closes on a choice");
    }
}
