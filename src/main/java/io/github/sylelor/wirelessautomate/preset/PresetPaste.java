package io.github.sylelor.wirelessautomate.preset;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Cópia e colagem de configurações de roteador no servidor. */
public final class PresetPaste {

    private PresetPaste() {}

    /** O id do bloco da máquina ligada ao roteador. */
    public static ResourceLocation machine(ServerLevel level, RouterBlockEntity router) {
        return BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(router.machinePos()).getBlock());
    }

    /** Copia o roteador, tirando as redes que não existem mais. */
    public static RouterPreset copy(ServerPlayer player, RouterBlockEntity router) {
        // distinctNetworks() is evaluated once on the first copy, so reassigning copied inside the
        // loop does not disturb the iteration.
        RouterPreset copied = RouterPreset.copyOf(router);
        NetworkSavedData data = NetworkSavedData.get(player.server);
        for (UUID id : copied.distinctNetworks()) {
            // Only ids absent from the saved data are dropped, and each removal yields a new
            // preset.
            if (data.network(id) == null) {
                copied = copied.withoutNetwork(id);
            }
        }
        return copied;
    }

    /**
     * Confere a configuração para o jogador, aplica a versão conferida no roteador e devolve
     * o resultado da conferência.
     */
    public static PresetApplier.Checked paste(ServerPlayer player, RouterBlockEntity router,
                                              RouterPreset preset, @Nullable ResourceType only) {
        PresetApplier.Checked checked = PresetApplier.check(player, preset, only);
        // The checked preset is applied, not the one passed in, so anything the check removed
        // never reaches the router. only is passed unchanged to both steps, null included.
        checked.preset().applyTo(router, only, canLeave(player));
        return checked;
    }

    /**
     * Se o jogador pode tirar o roteador da rede {@code from}: sim quando a rede não existe
     * mais ou quando ele pode editá-la.
     */
    public static Predicate<UUID> canLeave(ServerPlayer player) {
        // Saved data is fetched once and reused on every call of the predicate.
        NetworkSavedData data = NetworkSavedData.get(player.server);
        return from -> {
            WaNetwork current = data.network(from);
            return current == null || current.canEdit(player);
        };
    }
}
