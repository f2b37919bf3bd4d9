package io.github.sylelor.wirelessautomate.item;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Item do guia e entrega única no primeiro ingresso, marcada no NBT persistente do jogador. */
@EventBusSubscriber(modid = "wirelessautomate")
public final class GuideBook {

    /**
     * Changing this key makes every player receive the guide again.
     */
    private static final String GIVEN = "wirelessautomate:guide_v2_given";

    public static ItemStack create() {
        return new ItemStack(ModItems.GUIDE.get());
    }

    /** Se o jogador já recebeu o guia, lido em {@code PlayerPersisted}. */
    public static boolean given(ServerPlayer player) {
        // A missing PlayerPersisted tag reads as empty, so a new player counts as not given.
        return player.getPersistentData()
                .getCompound("PlayerPersisted")
                .getBoolean(GIVEN);
    }

    /**
     * Entrega um guia ao jogador UMA vez; se o inventário estiver cheio, o livro é largado no chão.
     *
     * @return {@code true} se o guia foi dado agora; {@code false} se já tinha recebido.
     */
    public static boolean deliver(ServerPlayer player) {
        // getCompound returns a detached empty tag when the key is absent, so it is put back below
        // to keep the flag.
        CompoundTag persisted = player.getPersistentData()
                .getCompound("PlayerPersisted");
        if (persisted.getBoolean(GIVEN)) return false;
        ItemStack book = create();
        // The flag is set even when the book is dropped, so it is never delivered twice.
        if (!player.getInventory().add(book)) player.drop(book, false);
        persisted.putBoolean(GIVEN, true);
        player.getPersistentData()
                .put("PlayerPersisted", persisted);
        return true;
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only real server players qualify; fake players are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer) return;
        // Without loaded config the option can't be read, so nothing is delivered.
        if (!Config.SPEC.isLoaded() || !Config.GIVE_GUIDE_ON_FIRST_JOIN.get()) return;
        deliver(player);
    }

    private GuideBook() {}
}
