// Stand-in for Minecraft's ItemEntity: a dropped item stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(level, x, y, z, stack, 0, 0, 0); }
    /**
     * The motion arguments are ignored here, while Minecraft gives the item that velocity.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        super(level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public int getAge() { return age; }
    @Override public float getBbWidth() { return 0.25F; }
    @Override public float getBbHeight() { return 0.25F; }
    /**
     * Never despawns by age, unlike Minecraft's dropped items.
     */
    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        age++;
        if (item.isEmpty()) discard();
    }
    @Override public net.minecraft.network.chat.Component getName() { return item.getHoverName(); }
}
