// Stand-in for Minecraft's Abilities: a player's flying/building/creative flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float v) { flyingSpeed = v; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float v) { walkingSpeed = v; }
}
