// Stand-in for Minecraft's LivingEntity: an entity with hands, equipment and effects.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private float health = 20.0F;

    protected LivingEntity(Level level) { super(level); }

    public float yHeadRotO;
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    /**
     * Replaces any active instance and always returns true; Minecraft merges the new effect into
     * an active one and can refuse it.
     */
    public boolean addEffect(MobEffectInstance inst) { effects.put(inst.getEffect(), inst); return true; }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public float getHealth() { return health; }
    /**
     * Stored unclamped; Minecraft clamps health between zero and the maximum.
     */
    public void setHealth(float h) { health = h; }
    /**
     * Fixed here; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
}
