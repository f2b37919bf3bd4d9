// Stand-in for Minecraft's Player: inventory, abilities, open menu and item use for a player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    public static final double DEFAULT_BLOCK_INTERACTION_RANGE = 4.5;
    final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = createItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(level);
        this.uuid = profile.getId();
        this.gameProfile = profile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    protected ItemCooldowns createItemCooldowns() { return new ItemCooldowns(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public GameProfile getGameProfile() { return gameProfile; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public String getScoreboardName() { return gameProfile.getName(); }
    /**
     * Read from the instabuild flag here; Minecraft's players take creative from their game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean isSpectator() { return false; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean canUseGameMasterBlocks() { return abilities.instabuild && hasPermissions(2); }
    public boolean isLocalPlayer() { return false; }
    public void displayClientMessage(Component message, boolean actionBar) {}
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    protected void doCloseContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }
    public void onUpdateAbilities() {}

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
            default -> ItemStack.EMPTY;
        };
    }
    /**
     * Only stores the stack; Minecraft also checks the equipped item and runs its equip handling.
     */
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
            default -> {}
        }
    }

    @Nullable public ItemEntity drop(ItemStack stack, boolean traceItem) { return drop(stack, false, traceItem); }
    /**
     * throwRandomly and traceItem are ignored, and the item gets no motion; Minecraft uses them
     * for spread and for recording the thrower.
     */
    @Nullable public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean traceItem) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        level().addFreshEntity(e);
        return e;
    }
    /**
     * Fixed reach here; Minecraft reads the block-interaction-range attribute, which creative mode
     * raises by 0.5.
     */
    public double blockInteractionRange() { return DEFAULT_BLOCK_INTERACTION_RANGE + (isCreative() ? 0.5 : 0.0); }
    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double r = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < r * r;
    }
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) { return canInteractWithBlock(pos, buffer); }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    /**
     * Fixed; Minecraft's eye height changes with pose, such as crouching.
     */
    @Override public float getEyeHeight() { return 1.62F; }
}
