package io.github.sylelor.wirelessautomate.preset;

import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Checks a preset against the viewer's rights before it is pasted. */
public final class PresetApplier {

    private PresetApplier() {}

    /**
     * The preset to apply and the preset networks that were held back.
     *
     * @param preset the preset without the networks the viewer may not use
     * @param kept   those networks: the target keeps its own network on their faces
     */
    public record Checked(RouterPreset preset, Set<UUID> kept) {
        public Checked {
            kept = Set.copyOf(kept);
        }
    }

    /** Takes out of the preset every network the player may not use; {@code only} is left to the paste. */
    public static Checked check(ServerPlayer player, RouterPreset preset, @Nullable ResourceType only) {
        Predicate<UUID> usable = usable(player);
        Set<UUID> kept = new LinkedHashSet<>();
        RouterPreset checked = preset;
        for (UUID network : preset.distinctNetworks()) {
            if (!usable.test(network)) {
                kept.add(network);
                checked = checked.withoutNetwork(network);
            }
        }
        return new Checked(checked, kept);
    }

    /** The networks the player may use; a network that no longer exists is not usable. */
    public static Predicate<UUID> usable(ServerPlayer player) {
        NetworkSavedData data = NetworkSavedData.get(player.server);
        return id -> {
            WaNetwork network = data.network(id);
            return network != null && network.canUse(player);
        };
    }
}
