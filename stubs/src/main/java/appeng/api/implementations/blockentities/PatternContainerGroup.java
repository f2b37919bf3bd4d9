// Stand-in for AE2's PatternContainerGroup: how a machine's pattern providers are grouped and named in the terminal.
package appeng.api.implementations.blockentities;

import java.util.List;

import appeng.api.stacks.AEItemKey;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record PatternContainerGroup(@Nullable AEItemKey icon, Component name, List<Component> tooltip) {
}
