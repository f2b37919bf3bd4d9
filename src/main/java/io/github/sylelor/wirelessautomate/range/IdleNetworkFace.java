/*
 * Immutable record of a resource type, a side and a network UUID, compared by value.
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.UUID;

import net.minecraft.core.Direction;

public record IdleNetworkFace(ResourceType type, Direction side, UUID network) {}
