// Stand-in for AE2's pattern provider: holds patterns, pushes their inputs into adjacent crafting machines, honours its lock mode.
package appeng.standin;

import java.util.ArrayList;
import java.util.List;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.config.LockCraftingMode;
import appeng.api.config.Settings;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigurableObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class PatternProviderLogic implements IConfigurableObject {
    @Nullable
    private final Level level;
    @Nullable
    private final BlockPos pos;
    private final SimpleInternalInventory patternInv = new SimpleInternalInventory(9);
    private final GenericInventory returnInv = new GenericInventory(9, Long.MAX_VALUE);
    private final IConfigManager config = IConfigManager.of(Settings.LOCK_CRAFTING_MODE);
    private final List<Target> targets = new ArrayList<>();
    @Nullable
    MemoryGrid grid;
    /** Under LOCK_UNTIL_RESULT: the output the provider waits for before pushing again. */
    @Nullable
    private AEKey awaiting;

    private record Target(ICraftingMachine machine, Direction ejection) {
    }

    /** A provider in the world: it pushes into the crafting machines on its six sides. */
    public PatternProviderLogic(@Nullable Level level, @Nullable BlockPos pos) {
        this.level = level;
        this.pos = pos == null ? null : pos.immutable();
    }

    /** Adds a machine to push into besides the world's neighbours (for a provider with no world). */
    public void addTarget(ICraftingMachine machine, Direction ejection) {
        targets.add(new Target(machine, ejection));
    }

    public InternalInventory getPatternInv() {
        return patternInv;
    }

    public GenericInventory getReturnInv() {
        return returnInv;
    }

    @Override
    public IConfigManager getConfigManager() {
        return config;
    }

    public List<IPatternDetails> patterns() {
        List<IPatternDetails> out = new ArrayList<>();
        for (int i = 0; i < patternInv.size(); i++) {
            ItemStack stack = patternInv.getStackInSlot(i);
            IPatternDetails d = PatternDetailsHelper.decodePattern(stack, level);
            if (d != null && d.supportsPushInputsToExternalInventory()) out.add(d);
        }
        return out;
    }

    public boolean isLocked() {
        return awaiting != null && config.getSetting(Settings.LOCK_CRAFTING_MODE) == LockCraftingMode.LOCK_UNTIL_RESULT;
    }

    /** Pushes one run of the pattern into the first machine that accepts it. */
    public boolean push(IPatternDetails details, KeyCounter[] inputs) {
        if (isLocked()) return false;
        boolean lock = config.getSetting(Settings.LOCK_CRAFTING_MODE) == LockCraftingMode.LOCK_UNTIL_RESULT;
        for (Target t : targets()) {
            if (!t.machine().acceptsPlans()) continue;
            // locked before the push, so a result the machine returns at once opens it again
            if (lock) awaiting = details.getPrimaryOutput().what();
            if (t.machine().pushPattern(details, inputs, t.ejection())) return true;
            awaiting = null;
        }
        return false;
    }

    private List<Target> targets() {
        List<Target> all = new ArrayList<>(targets);
        if (level != null && pos != null) {
            for (Direction dir : Direction.values()) {
                BlockPos at = pos.relative(dir);
                if (!level.isLoaded(at)) continue;
                ICraftingMachine m = level.getCapability(AECapabilities.CRAFTING_MACHINE, at, dir.getOpposite());
                if (m != null) all.add(new Target(m, dir.getOpposite()));
            }
        }
        return all;
    }

    /** The grid got some of {@code what}: a lock waiting for it opens. */
    void onResult(AEKey what) {
        if (what.equals(awaiting)) awaiting = null;
    }

    /** Sends what came back into the return slots on to the grid. */
    void flushReturns(MEStorage network) {
        for (int i = 0; i < returnInv.size(); i++) {
            AEKey key = returnInv.getKey(i);
            if (key == null) continue;
            long in = network.insert(key, returnInv.getAmount(i), Actionable.MODULATE, IActionSource.empty());
            returnInv.extract(i, key, in, Actionable.MODULATE);
        }
    }
}
