package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * How the tablet names a node: its name (or its machine's), the attached machine, the
 * coordinates, the network names of the current snapshot and the hover tooltip.
 */
final class NodeText {
    private final Supplier<TabletSnapshot> snapshot;
    /** Block names by id; a block's name does not change while the screen is open. */
    private final Map<ResourceLocation, Component> machineNames = new HashMap<>();

    NodeText(Supplier<TabletSnapshot> snapshot) {
        this.snapshot = snapshot;
    }

    /** The node's own name, or its machine's when it has none. */
    Component nodeName(TabletSnapshot.NodeView node) {
        return node.name().isEmpty() ? machineName(node.machine()) : Component.literal(node.name());
    }

    /** The attached machine: its label when it has one, else the block's name. */
    Component attachedName(TabletSnapshot.NodeView node) {
        return node.attachedLabel().isEmpty() ? machineName(node.machine()) : Component.literal(node.attachedLabel());
    }

    /** "x, y, z" of the router. */
    String coords(TabletSnapshot.NodeView node) {
        BlockPos pos = node.key().pos();
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /** Whether the node is in the viewer's dimension. */
    boolean sameDimension(TabletSnapshot.NodeView node) {
        return node.key().dimension().location().equals(snapshot.get().dimension());
    }

    /** A network's name in the snapshot; "no network" for none and "?" for one it does not list. */
    Component networkName(Optional<UUID> id) {
        if (id.isEmpty()) return TabletText.tr("network.none");
        return snapshot.get().network(id.get())
                .<Component>map(n -> Component.literal(n.name()).withColor(n.color()))
                .orElse(Component.literal("?"));
    }

    /**
     * The node's tooltip: name, tier and place, state, the networks of each type, and with
     * {@code hint} what a click does.
     */
    Component nodeTooltip(TabletSnapshot.NodeView node, boolean hint) {
        MutableComponent text = nodeName(node).copy();
        text.append(Component.literal("\n")).append(Component.translatable(node.tier().translationKey())
                .copy().withColor(GuiPaint.tierColor(node.tier())));
        text.append(Component.literal(" · " + coords(node)).withColor(GuiPaint.MUTED));
        if (!sameDimension(node)) {
            text.append(Component.literal(" (" + node.key().dimension().location() + ")").withColor(GuiPaint.MUTED));
        }
        text.append(Component.literal("\n")).append(TabletText.tr("list.router.attached", attachedName(node))
                .copy().withColor(GuiPaint.MUTED));
        text.append(Component.literal("\n")).append(TabletText.statusName(node.status()).copy()
                .withColor(TabletText.statusColor(node.status())));
        for (ResourceType type : LoadedTypes.LIST) {
            List<UUID> networks = node.networks(type);
            if (networks.isEmpty()) continue;
            MutableComponent line = ResourceStyle.name(type).copy().append(": ");
            for (int i = 0; i < networks.size(); i++) {
                if (i > 0) line.append(", ");
                line.append(networkName(Optional.of(networks.get(i))));
            }
            if (node.rate(type) > 0) {
                line.append(Component.literal(" · ").withColor(GuiPaint.MUTED))
                        .append(ResourceStyle.rate(type, node.rate(type)));
            }
            text.append(Component.literal("\n")).append(line);
        }
        if (node.removedNetwork()) {
            text.append(Component.literal("\n")).append(TabletText.tr("list.removed_network").copy()
                    .withColor(GuiPaint.WARN));
        }
        if (hint) {
            text.append(Component.literal("\n")).append(TabletText.tr("list.click").copy().withColor(GuiPaint.MUTED));
        }
        return text;
    }

    private Component machineName(ResourceLocation id) {
        return machineNames.computeIfAbsent(id, key -> {
            Block block = BuiltInRegistries.BLOCK.get(key);
            return block == Blocks.AIR ? Component.literal(key.toString()) : RouterBlock.machineName(block);
        });
    }
}
