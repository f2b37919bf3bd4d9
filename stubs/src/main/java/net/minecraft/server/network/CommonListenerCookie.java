// Stand-in for Minecraft's CommonListenerCookie: the profile and client settings a connection logs in with.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation, boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), transferred);
    }
}
