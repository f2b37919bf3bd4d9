// Stand-in for Minecraft's Entity: something in a level with a position, rotation and id (no physics).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static int nextId;
    /**
     * A plain static counter, where Minecraft uses an atomic one.
     */
    private final int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float xRotO;
    private float yHeadRot;
    private boolean noGravity;
    private boolean shiftKeyDown;
    @Nullable private RemovalReason removalReason;
    private CompoundTag persistentData;
    public int tickCount;

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;
        public boolean shouldDestroy() { return this == KILLED || this == DISCARDED; } }

    protected Entity(Level level) { this.level = level; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public Vec3 position() { return position; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    /**
     * Fixed for every entity here; Minecraft takes eye height from the entity type's dimensions
     * and pose.
     */
    public float getEyeHeight() { return 1.62F; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * Unlike Minecraft's moveTo, this does not copy the new position into xo/yo/zo or
     * xOld/yOld/zOld.
     */
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot; }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); }
    public void moveTo(Vec3 pos) { setPos(pos); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float v) { yHeadRot = v; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getLookAngle() {
        float f = xRot * ((float) Math.PI / 180F), g = -yRot * ((float) Math.PI / 180F);
        float h = (float) Math.cos(g), i = (float) Math.sin(g), j = (float) Math.cos(f), k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }
    /**
     * Width and height are fixed at player size for all entities, unlike Minecraft, where they
     * come from the entity type.
     */
    public float getBbWidth() { return 0.6F; }
    public float getBbHeight() { return 1.8F; }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }
    public double distanceToSqr(double x, double y, double z) { double dx = getX() - x, dy = getY() - y, dz = getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    private boolean sprinting;
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    /**
     * Follows the shift key; Minecraft's checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) { removalReason = reason; if (level != null) level.entityRemoved(this); }
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    /**
     * Only counts ticks; Minecraft's Entity tick also runs its base per-tick updates.
     */
    public void tick() { tickCount++; }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    /**
     * Uses the class's simple name; Minecraft gives the custom name or the entity type's name.
     */
    public Component getName() { return Component.literal(getClass().getSimpleName()); }
    public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component message) {}
    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
}
