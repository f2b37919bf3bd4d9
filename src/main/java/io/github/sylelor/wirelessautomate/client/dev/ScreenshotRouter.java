/*
 * Builds a fixed RouterSnapshot for screenshot galleries without a real world. It shows an
 * advanced router on a furnace, with item faces set up for ore in, fuel in and output, spread over
 * two networks. The UUIDs come from fixed strings, so every capture gets the same ids.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;

/** O roteador de amostra das galerias: um Avançado sobre uma fornalha, em duas redes. */
final class ScreenshotRouter {

    /** Fixed ids, so every capture shows the same colours and names. */
    private static final UUID MAIN = UUID.nameUUIDFromBytes("galeria-principal".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    /**
     * nameUUIDFromBytes derives the same UUID from the same string on every run.
     */
    private static final UUID FUEL = UUID.nameUUIDFromBytes("galeria-combustivel".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    private ScreenshotRouter() {
    }

    /**
     * A fornalha: minério entra por cima, combustível pelo lado (na rede do combustível), e o
     * lingote sai por baixo; as faces sem inventário de itens ficam indisponíveis.
     */
    static RouterSnapshot sample() {
        // Faces are added type by type, each with the six sides in Direction order, giving one
        // entry per type and side.
        List<RouterSnapshot.FaceView> faces = new ArrayList<>();
        for (ResourceType type : ResourceType.values()) {
            for (Direction side : Direction.values()) {
                // Only the item type is set up; all other types show empty faces.
                if (type != ResourceType.ITEM) {
                    faces.add(RouterSnapshot.FaceView.EMPTY);
                    continue;
                }
                // UP and EAST insert and DOWN extracts, and the remaining sides do nothing.
                PortMode mode = switch (side) {
                    case UP, EAST -> PortMode.INSERT;
                    case DOWN -> PortMode.EXTRACT;
                    default -> PortMode.NONE;
                };
                // Only the east face uses the fuel network; every other item face is on the main
                // one.
                UUID network = side == Direction.EAST ? FUEL : MAIN;
                faces.add(new RouterSnapshot.FaceView(mode, side == Direction.UP ? 2 : 0, RedstoneMode.IGNORE,
                        side == Direction.UP || side == Direction.DOWN ? 1 : side.getAxis().isHorizontal() ? 1 : -1,
                        side == Direction.UP ? 3 : 0, false, Optional.of(network)));
            }
        }
        // Each network has a fixed name and colour, so the two networks look different in the
        // capture.
        List<RouterSnapshot.NetworkEntry> networks = List.of(
                new RouterSnapshot.NetworkEntry(MAIN, "Fundição", 0x4A90D9, true, true),
                new RouterSnapshot.NetworkEntry(FUEL, "Combustível", 0xD9822B, true, true));
        // The snapshot has a fixed position and name, an ADVANCED tier, UP facing and a
        // north-facing furnace as the neighbour.
        return new RouterSnapshot(new BlockPos(12, 65, -4), "Fornalha", RouterTier.ADVANCED, Direction.UP,
                Direction.NORTH.ordinal(), networks, false, new ItemStack(Items.FURNACE),
                Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH), faces);
    }
}
