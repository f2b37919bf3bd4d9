// Stand-in for AE2's IActionSource: who does a storage or crafting action (player, machine or nobody).
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

/**
 * Unlike AE2's IActionSource, this stub has no context(Class) lookup, only player and machine.
 */
public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource empty() {
        return of(null, null);
    }

    static IActionSource ofMachine(IActionHost machine) {
        return of(null, machine);
    }

    static IActionSource ofPlayer(Player player) {
        return of(player, null);
    }

    private static IActionSource of(Player player, IActionHost machine) {
        return new IActionSource() {
            @Override
            public Optional<Player> player() {
                return Optional.ofNullable(player);
            }

            @Override
            public Optional<IActionHost> machine() {
                return Optional.ofNullable(machine);
            }
        };
    }
}
