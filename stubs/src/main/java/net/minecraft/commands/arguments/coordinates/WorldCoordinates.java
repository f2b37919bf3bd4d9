// Stand-in for Minecraft's WorldCoordinates: x y z, each absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double x, boolean rx, double y, boolean ry, double z, boolean rz) implements Coordinates {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));

    @Override public Vec3 getPosition(CommandSourceStack s) {
        Vec3 p = s.getPosition();
        return new Vec3(rx ? p.x + x : x, ry ? p.y + y : y, rz ? p.z + z : z);
    }
    @Override public boolean isXRelative() { return rx; }
    @Override public boolean isYRelative() { return ry; }
    @Override public boolean isZRelative() { return rz; }

    public static WorldCoordinates parseInt(StringReader r) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) { if (!r.canRead() || r.peek() != ' ') throw ERROR_NOT_COMPLETE.createWithContext(r); r.skip(); }
            // A relative offset is read with readInt here, so input like "~0.5" is rejected.
            // Minecraft reads a relative block offset as a decimal number.
            if (r.canRead() && r.peek() == '~') { rel[i] = true; r.skip(); v[i] = r.canRead() && r.peek() != ' ' ? r.readInt() : 0; }
            else v[i] = r.readInt();
        }
        return new WorldCoordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
