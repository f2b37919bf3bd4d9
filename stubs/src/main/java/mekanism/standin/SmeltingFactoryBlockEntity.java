// Stand-in for Mekanism's basic smelting factory: three processes, each smelting its input slot into its output
// slot by the smelting recipes, one item per PROCESS_TICKS ticks while it has energy; items and energy reach it
// through the sides its configuration opens; it takes speed and energy upgrades.
package mekanism.standin;

import java.util.EnumSet;

import mekanism.api.RelativeSide;
import mekanism.api.Upgrade;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentUpgrade;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.interfaces.ISideConfiguration;
import mekanism.common.tile.interfaces.IUpgradeTile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class SmeltingFactoryBlockEntity extends BlockEntity implements ISideConfiguration, IUpgradeTile {
    public static final int PROCESSES = 3;
    public static final int PROCESS_TICKS = 200;
    public static final int ENERGY_PER_TICK = 10;

    /** Slots 0..2 are the inputs, 3..5 the outputs of the same processes. */
    private final ItemStackHandler items = new ItemStackHandler(2 * PROCESSES);
    private final Buffer energy = new Buffer(20_000);
    private final int[] progress = new int[PROCESSES];
    private final TileComponentConfig config = new TileComponentConfig(TransmissionType.ITEM, TransmissionType.ENERGY);
    private final TileComponentUpgrade upgrades = new TileComponentUpgrade(EnumSet.of(Upgrade.SPEED, Upgrade.ENERGY));

    public SmeltingFactoryBlockEntity(BlockPos pos, BlockState state) {
        super(MekContent.factoryType(), pos, state);
        // Until configured: items in on the left, out on the right, energy from the back.
        config.getConfig(TransmissionType.ITEM).setDataType(DataType.INPUT, RelativeSide.LEFT);
        config.getConfig(TransmissionType.ITEM).setDataType(DataType.OUTPUT, RelativeSide.RIGHT);
        config.getConfig(TransmissionType.ENERGY).setDataType(DataType.INPUT, RelativeSide.BACK);
    }

    @Override
    public TileComponentConfig getConfig() {
        return config;
    }

    @Override
    public boolean supportsUpgrades() {
        return true;
    }

    @Override
    public TileComponentUpgrade getComponent() {
        return upgrades;
    }

    /** The data type the face has for that transmission type. */
    private DataType dataType(TransmissionType type, Direction side) {
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        ConfigInfo info = config.getConfig(type);
        return info.getDataType(RelativeSide.fromDirections(facing, side));
    }

    /** The inputs or the outputs, as the face is configured; nothing on an unconfigured face. */
    @Nullable
    public IItemHandler items(@Nullable Direction side) {
        DataType type = side == null ? DataType.NONE : dataType(TransmissionType.ITEM, side);
        if (type == DataType.NONE) return null;
        boolean input = type == DataType.INPUT;
        return new FactorySlots(items, input ? 0 : PROCESSES, PROCESSES, input);
    }

    @Nullable
    public IEnergyStorage energy(@Nullable Direction side) {
        return side == null || dataType(TransmissionType.ENERGY, side) == DataType.INPUT ? energy : null;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SmeltingFactoryBlockEntity be) {
        for (int i = 0; i < PROCESSES; i++) {
            be.process(level, i);
        }
    }

    private void process(Level level, int i) {
        ItemStack in = items.getStackInSlot(i);
        ItemStack result = in.isEmpty() ? ItemStack.EMPTY : level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(in), level)
                .map(recipe -> recipe.value().assemble(new SingleRecipeInput(in), level.registryAccess()))
                .orElse(ItemStack.EMPTY);
        // No recipe, or no room for the result: the process stops and starts over.
        if (result.isEmpty() || !items.insertItem(PROCESSES + i, result, true).isEmpty()) {
            progress[i] = 0;
            return;
        }
        if (!energy.use(ENERGY_PER_TICK)) {
            return;
        }
        if (++progress[i] >= PROCESS_TICKS) {
            progress[i] = 0;
            items.extractItem(i, 1, false);
            items.insertItem(PROCESSES + i, result, false);
        }
        setChanged();
    }

    /** The FE buffer: filled from outside, drawn only by the factory itself. */
    private static final class Buffer extends EnergyStorage {
        Buffer(int capacity) {
            super(capacity, capacity, 0);
        }

        boolean use(int amount) {
            if (energy < amount) return false;
            energy -= amount;
            return true;
        }
    }
}
