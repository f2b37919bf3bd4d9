package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerMode;
import io.github.sylelor.wirelessautomate.packet.LinkSameBlockPayload;
import io.github.sylelor.wirelessautomate.range.RemoteCapabilities;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of same-block linking: while the main-hand Linker is in link mode, Ctrl+use aimed
 * at a remote-capable block is cancelled and one {@link LinkSameBlockPayload} is sent to the
 * server. Holding the button sends nothing more: a send fires once per press.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class LinkerSameBlockInput {
    /**
     * Clear from a sent press until the use key is seen up on a client tick. This makes a held key
     * send only once.
     */
    private static boolean released = true;
    /** Treats Ctrl as held while set; see {@link #forceControl(boolean)}. */
    private static boolean forcedControl;
    private static int sent;

    private LinkerSameBlockInput() {
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        // The use trigger keeps firing while the key is held, so the press only re-arms once a
        // tick finds the key up.
        if (!released && !Minecraft.getInstance().options.keyUse.isDown()) {
            released = true;
        }
    }

    @SubscribeEvent
    static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Only a main-hand use with Ctrl down, real or forced, is considered.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND
                || !(forcedControl || Screen.hasControlDown())) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // While sprinting the use keeps its vanilla path.
        if (mc.hitResult instanceof BlockHitResult hit && !sprinting(mc) && applies(mc, hit)) {
            event.setCanceled(true);
            event.setSwingHand(released); // swing once per press, not per tick while held
            if (released) {
                released = false;
                // The press counts as spent even if the send fails. sent counts only payloads that
                // actually went out.
                if (send(mc, hit)) {
                    sent++;
                }
            }
        }
    }

    public static boolean sprinting(Minecraft mc) {
        // With no player, this reports not sprinting.
        return mc.player != null && mc.player.isSprinting();
    }

    public static int sentCount() {
        return sent;
    }

    /** Simulates holding or releasing Ctrl without a real key press. */
    public static void forceControl(boolean down) {
        forcedControl = down;
    }

    /**
     * Whether a use on {@code hit} becomes a same-block link: the held Linker is in link mode with
     * no TV bound, the player isn't sneaking, and the block is remote-capable and not one of this
     * mod's routers, TVs or pattern docks.
     */
    public static boolean applies(Minecraft mc, BlockHitResult hit) {
        if (mc.player == null || mc.level == null
                || hit.getType() != HitResult.Type.BLOCK
                || mc.player.isSecondaryUseActive()) { // shift-use keeps its vanilla meaning
            return false;
        }
        ItemStack held = mc.player.getMainHandItem();
        if (!held.is(ModItems.LINKER.get()) || LinkerItem.mode(held) != LinkerMode.LINK
                || LinkerItem.tv(held) != null) {
            return false;
        }
        // Clicks on this mod's own blocks keep their normal use.
        BlockEntity be = mc.level.getBlockEntity(hit.getBlockPos());
        if (be instanceof RouterBlockEntity || be instanceof TvBlockEntity
                || be instanceof PatternDockBlockEntity) {
            return false;
        }
        // Blocks with no remote capability keep their normal use.
        return RemoteCapabilities.any(mc.level, hit.getBlockPos());
    }

    /**
     * Sends the link request for the aimed block; false when there is no connection or the server
     * lacks the channel.
     */
    public static boolean send(Minecraft mc, BlockHitResult hit) {
        ClientPacketListener connection = mc.getConnection();
        LinkSameBlockPayload payload = new LinkSameBlockPayload(hit.getBlockPos());
        // A server without this channel gets nothing, and the caller does not count the attempt.
        if (connection == null || !connection.hasChannel(payload.type())) {
            return false;
        }
        PacketDistributor.sendToServer(payload);
        return true;
    }
}
