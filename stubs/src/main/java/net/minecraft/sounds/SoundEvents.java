// Stand-in for Minecraft's SoundEvents: vanilla sound ids (registered into the sound registry).
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BEACON_ACTIVATE = register("block.beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("block.beacon.deactivate");
    public static final SoundEvent BEACON_AMBIENT = register("block.beacon.ambient");
    public static final SoundEvent BEACON_POWER_SELECT = register("block.beacon.power_select");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final SoundEvent UI_BUTTON_CLICK = register("ui.button.click");
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    public static final SoundEvent CHEST_OPEN = register("block.chest.open");
    public static final SoundEvent CHEST_CLOSE = register("block.chest.close");
    public static final SoundEvent BARREL_OPEN = register("block.barrel.open");
    public static final SoundEvent BARREL_CLOSE = register("block.barrel.close");
    public static final SoundEvent ANVIL_USE = register("block.anvil.use");
    public static final SoundEvent ANVIL_LAND = register("block.anvil.land");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block.resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("block.amethyst_cluster.break");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
    public static final SoundEvent ITEM_BREAK = register("entity.item.break");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("block.enchantment_table.use");
    public static final SoundEvent GRINDSTONE_USE = register("block.grindstone.use");
    public static final SoundEvent LEVER_CLICK = register("block.lever.click");
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent GENERIC_EXPLODE = register("entity.generic.explode");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent BUCKET_FILL = register("item.bucket.fill");
    public static final SoundEvent BUCKET_EMPTY = register("item.bucket.empty");
    public static final SoundEvent VILLAGER_NO = register("entity.villager.no");
    public static final SoundEvent VILLAGER_YES = register("entity.villager.yes");
    /**
     * All three note block sounds are plain SoundEvent constants here, while Minecraft declares
     * them as Holder.Reference values.
     */
    public static final SoundEvent NOTE_BLOCK_PLING = register("block.note_block.pling");
    public static final SoundEvent NOTE_BLOCK_CHIME = register("block.note_block.chime");
    public static final SoundEvent NOTE_BLOCK_BELL = register("block.note_block.bell");
    public static final SoundEvent TOTEM_USE = register("item.totem.use");

    private SoundEvents() { }

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
