package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * As portas do núcleo: cada porta guarda só a POSIÇÃO do núcleo, e o núcleo que vive lá é achado a
 * cada operação. Nada cacheia instância, e o acesso a núcleo morto é no-op.
 */
public final class ResonatorPorts {

    /**
     * Maps each dimension to its port positions, and each port to its core's position. Only
     * positions are kept, so a core that is replaced or unloaded never leaves a stale instance
     * behind.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, BlockPos>> PORTS = new HashMap<>();

    private ResonatorPorts() {
    }

    /**
     * Registra uma porta: o router em {@code port} drena o núcleo em {@code core}. Devolve se o
     * núcleo registrado pra essa porta mudou.
     */
    public static boolean register(ResourceKey<Level> dimension, BlockPos port, BlockPos core) {
        // Both positions are stored immutable, because a caller's mutable position changed after
        // insertion would corrupt the map. A first registration returns true, since old is null.
        BlockPos old = PORTS.computeIfAbsent(dimension, key -> new HashMap<>()).put(port.immutable(), core.immutable());
        return !core.equals(old);
    }

    /** Remove a porta só se ela ainda apontar para esse núcleo. */
    public static void unregister(ResourceKey<Level> dimension, BlockPos port, BlockPos core) {
        Map<BlockPos, BlockPos> ports = PORTS.get(dimension);
        if (ports != null) {
            // The two-argument remove only deletes when the port still maps to this core. A port
            // already claimed by a newer core survives the old core unregistering.
            ports.remove(port, core);
        }
    }

    @Nullable
    public static BlockPos registered(ResourceKey<Level> dimension, BlockPos port) {
        Map<BlockPos, BlockPos> ports = PORTS.get(dimension);
        return ports == null ? null : ports.get(port);
    }

    /** A leitura viva: o núcleo formado a cada operação. Sem registro, descarregado ou desfeito — nulo. */
    @Nullable
    public static ResonanceCoreBlockEntity core(Level level, BlockPos port) {
        if (level.isClientSide) {
            return null; // o mapa de portas só existe no servidor
        }

        Map<BlockPos, BlockPos> ports = PORTS.get(level.dimension());
        BlockPos core = ports == null ? null : ports.get(port);
        // An unloaded core position reads as no core, the same as an unregistered port.
        if (core == null || !level.isLoaded(core)) {
            return null;
        }

        return level.getBlockEntity(core) instanceof ResonanceCoreBlockEntity entity && entity.formed()
                ? entity
                : null;
    }

    /** Limpa todas as portas registradas. */
    public static void reset() {
        PORTS.clear();
    }

    /**
     * A removed or unformed core makes every handler below report empty or zero. A handler held
     * after the core dies therefore does nothing.
     */
    static boolean alive(ResonanceCoreBlockEntity core) {
        return !core.isRemoved() && core.formed();
    }

    /**
     * Chambers use slots 0 to chambers-1, and the catalyst uses slot chambers. The eco slot comes
     * from the tier; when it lies past the catalyst it reads as empty here.
     */
    public record CoreItems(ResonanceCoreBlockEntity core) implements IItemHandler {

        private boolean isEco(int slot) {
            // A negative slot never matches the eco slot, whatever ecoSlot returns for the tier.
            return slot >= 0 && slot == CoreInventory.ecoSlot(core.tier());
        }

        @Override
        public int getSlots() {
            return alive(core) ? core.inventory().getContainerSize() : 0;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            if (!alive(core) || slot < 0 || slot > core.chambers()) {
                return ItemStack.EMPTY;
            }

            if (slot == core.chambers()) {
                return core.catalyst().stack(); // catalisador
            }

            // Câmara: cópia do cristal guardado.
            return core.crystals().get(slot).copy();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || !alive(core) || !isItemValid(slot, stack)) {
                return stack;
            }

            if (isEco(slot)) {
                // burn returns the count consumed, and the rest goes back. Offering 10 when 4 are
                // burned returns 6.
                return stack.copyWithCount(stack.getCount() - core.eco().burn(stack, simulate));
            }

            if (slot == core.chambers()) { // catalisador: aceita até completar a pilha de 64
                // The catalyst tops up to 64. With 50 redstone, offering 20 moves 14 and returns
                // 6. The simulation clamps a negative room to 0.
                int room = ResonanceCoreBlockEntity.MAX_REDSTONE - core.redstone();
                int moved = simulate ? Math.max(0, Math.min(stack.getCount(), room)) : core.addCatalyst(stack);
                if (moved == 0) {
                    return stack;
                }

                return stack.copyWithCount(stack.getCount() - moved);
            }

            // A chamber holds exactly one crystal, so one is taken and count-1 is returned.
            if (!core.crystals().get(slot).isEmpty()) { // câmara ocupada não aceita outro cristal
                return stack;
            }

            if (!simulate) {
                core.insertCrystalAt(slot, stack);
            }

            return stack.copyWithCount(stack.getCount() - 1);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The catalyst and eco slots can never be extracted.
            if (amount <= 0 || !alive(core) || slot < 0 || slot >= core.chambers()) {
                return ItemStack.EMPTY; // só as câmaras deixam sair
            }

            ItemStack stack = core.crystals().get(slot);
            // Só sai o cristal trincado, ou o apagado quando o catalisador está vazio.
            if (!SignalCrystalItem.isCracked(stack) && (!SignalCrystalItem.isDull(stack) || core.redstone() > 0)) {
                return ItemStack.EMPTY;
            }

            // Chambers hold one crystal, so any positive amount takes it whole.
            return simulate ? stack.copy() : core.takeCrystalAt(slot);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Any slot other than the catalyst or eco slot has a limit of 1, including
            // out-of-range slots.
            return alive(core) && (slot == core.chambers() || isEco(slot)) ? 64 : 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (!alive(core) || slot < 0) {
                return false;
            }

            // The eco check runs before the range check because the eco slot may sit past the
            // catalyst.
            if (isEco(slot)) {
                return core.eco().room(stack) > 0;
            }

            if (slot > core.chambers()) {
                return false;
            }

            if (slot == core.chambers()) {
                return core.catalyst().canAdd(core.tier(), stack);
            }

            // Cracked crystals are refused, so a cracked crystal cannot go back into a chamber.
            return stack.getItem() instanceof SignalCrystalItem && !SignalCrystalItem.isCracked(stack);
        }
    }

    /**
     * A long-valued, extract-only view. port is the key that extracted energy is recorded under in
     * the core's flow.
     */
    public record CoreEnergy(ResonanceCoreBlockEntity core, int port) implements BulkEnergy {

        @Override
        public long stored() {
            if (!alive(core)) {
                return 0;
            }

            if (core.energy() == 0) {
                // This read has a side effect: seeing zero marks the core starved, even in a plain
                // status query.
                core.markStarved(); // leitura com o núcleo vazio o marca como faminto
            }

            return core.energy();
        }

        @Override
        public long capacity() {
            return alive(core) ? core.capacity() : 0;
        }

        @Override
        public long insert(long amount, boolean simulate) {
            return 0; // a porta só extrai
        }

        @Override
        public long extract(long amount, boolean simulate) {
            if (amount <= 0 || !alive(core)) {
                return 0;
            }

            long taken = core.extractEnergy(amount, simulate);
            if (!simulate && taken > 0) {
                // Only real, positive extractions are recorded in the flow, so simulated probes
                // never count.
                core.flow().add(port, taken);
            }

            return taken;
        }
    }

    /** O mesmo núcleo visto como {@link IEnergyStorage}, em FE limitado a int. */
    public record CoreEnergyHandler(ResonanceCoreBlockEntity core, int port) implements IEnergyStorage {

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            return 0; // a porta só extrai
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            if (toExtract <= 0 || !alive(core)) {
                return 0;
            }

            int taken = (int) core.extractEnergy(toExtract, simulate);
            if (!simulate && taken > 0) {
                core.flow().add(port, taken);
            }

            return taken;
        }

        @Override
        public int getEnergyStored() {
            if (!alive(core)) {
                return 0;
            }

            if (core.energy() == 0) {
                core.markStarved(); // leitura com o núcleo vazio o marca como faminto
            }

            // Clamped to the int range. 3,000,000,000 stored reports 2,147,483,647.
            return (int) Math.min(core.energy(), Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            // The capacity is clamped the same way, so a large core reports at most
            // Integer.MAX_VALUE.
            return alive(core) ? (int) Math.min(core.capacity(), Integer.MAX_VALUE) : 0;
        }

        @Override
        public boolean canExtract() {
            return alive(core);
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    }
}
