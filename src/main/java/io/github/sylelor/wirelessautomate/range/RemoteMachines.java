package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

/**
 * A lista de conexões de um roteador: as máquinas ligadas, os grupos por tipo de bloco e a
 * máquina presa.
 */
public final class RemoteMachines {
    /**
     * Machines are addressed by their index in this list, so removing one shifts every later
     * index; regroup keys and reach results use the same indexing.
     */
    private final List<RemoteMachine> machines = new ArrayList<>();
    private final List<MachineGroup> groups = new ArrayList<>();
    /**
     * Ids from newGroup and regroup come from this counter and only go up.
     */
    private int nextGroupId;
    /** A máquina presa ao roteador; {@code null} quando não há. */
    private @Nullable AttachedMember attached;

    /** A face horizontal para onde o bloco aponta (ordinal de Direction) ou -1 se não tem. */
    public static int frontOf(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING).ordinal();
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            var facing = state.getValue(BlockStateProperties.FACING);
            // A FACING that points up or down counts as no horizontal front and also gives -1.
            return facing.getAxis().isHorizontal() ? facing.ordinal() : -1;
        }
        return -1;
    }

    /**
     * Liga o bloco: entra no primeiro grupo do tipo ou cria um; com rede, todas as faces do grupo
     * novo usam essa rede. Devolve false se a posição já está ligada.
     */
    public boolean link(BlockPos pos, ResourceLocation block, int front, @Nullable UUID network) {
        // A position can be linked only once; load drops repeated positions too.
        if (contains(pos)) {
            return false;
        }
        // Joining an existing group keeps that group's profile; the network is applied only when a
        // new group is created here.
        MachineGroup group = firstGroupOf(block);
        if (group == null) {
            var profile = new MachineConfig();
            if (network != null) {
                // Every face of every loaded type starts on the given network, so no face of the
                // new profile is left without it.
                for (var type : LoadedTypes.LIST)
                    for (var side : RemoteSide.values()) profile.face(type, side).setNetwork(network);
            }
            group = newGroup(block, profile);
        }
        // Newly linked machines never carry a personal exception.
        machines.add(new RemoteMachine(pos, group.id(), null, front));
        return true;
    }

    public MachineGroup newGroup(ResourceLocation block, MachineConfig profile) {
        var group = new MachineGroup(nextGroupId++, block, "", profile);
        groups.add(group);
        return group;
    }

    public @Nullable AttachedMember attached() {
        return attached;
    }

    public @Nullable MachineGroup attachedGroup() {
        return attached == null ? null : group(attached.group());
    }

    /** A configuração real da máquina presa: a exceção pessoal ou, sem ela, o perfil do grupo. */
    public @Nullable MachineConfig effectiveAttached() {
        if (attached == null) return null;
        var exception = attached.exception();
        if (exception != null) return exception;
        var group = group(attached.group());
        return group == null ? null : group.profile();
    }

    public boolean groupHasAttached(int groupId) {
        return attached != null && attached.group() == groupId;
    }

    public int memberCount(int groupId) {
        // The attached machine counts as one member on top of the linked machines.
        int count = groupHasAttached(groupId) ? 1 : 0;
        for (var machine : machines) if (machine.group() == groupId) count++;
        return count;
    }

    /**
     * Prende uma máquina do tipo ao roteador. Se o tipo não muda, só a frente é atualizada e o
     * resultado é false; senão a presa troca o bloco do grupo que é só dela, entra no grupo do
     * tipo ou abre um novo.
     */
    public boolean attach(ResourceLocation block, int front) {
        var now = attachedGroup();
        if (now == null) {
            var group = firstGroupOf(block);
            if (group == null) group = newGroup(block, new MachineConfig());
            attachTo(group.id(), null, front);
            return true;
        }
        // Same type: the group stays untouched and only the front follows the new block state.
        if (now.block().equals(block)) {
            attached.setFront(front);
            return false;
        }
        // A new destination group, when needed, starts from a copy of the current profile, so the
        // attached machine keeps its effective settings.
        var target = firstGroupOf(block);
        // Renaming is used only when no group of the new type exists and no linked machine would
        // be dragged along to the new type.
        if (target == null && !hasMachines(now.id())) {
            // O grupo é só dela: basta trocar o bloco.
            now.setBlock(block);
            attached.setFront(front);
            return true;
        }
        // A exceção só é mantida se diferir do perfil do grupo de destino.
        if (target == null) target = newGroup(block, now.profile().copy());
        var exception = attached.exception();
        attachTo(target.id(), exception != null && !exception.sameAs(target.profile()) ? exception : null, front);
        return true;
    }

    /** Prende a máquina ao grupo dado, com a exceção pessoal e a frente indicadas. */
    public void attachTo(int groupId, @Nullable MachineConfig exception, int front) {
        // -1 means nothing was attached before, so no group is left behind.
        int before = attached == null ? -1 : attached.group();
        if (attached == null) attached = new AttachedMember(groupId, exception, front);
        else {
            attached.setGroup(groupId);
            attached.setException(exception);
            attached.setFront(front);
        }
        // Remove o grupo deixado para trás se ficou sem máquinas, sem cartas e com o perfil padrão.
        if (before >= 0 && before != groupId) {
            var left = group(before);
            // This path returns no cards, so a group still holding cards or custom settings is
            // kept instead of removed.
            if (left != null && !hasMachines(before) && !left.hasCards()
                    && left.profile().isDefault()) groups.remove(left);
        }
    }

    /**
     * destinations maps each moved machine index to its new group id in request order; cards come
     * from the groups removed. Empty means nothing moved.
     */
    public record Regroup(List<ItemStack> cards, Map<Integer, Integer> destinations) {
        public static final Regroup EMPTY = new Regroup(List.of(), Map.of());

        public boolean isEmpty() {
            return destinations.isEmpty();
        }
    }

    /**
     * Muda as máquinas ligadas para o grupo do tipo de bloco que cada uma tem agora. Um grupo cujas
     * máquinas vão todas para um mesmo tipo ainda sem grupo só troca de bloco; as demais entram no
     * primeiro grupo do tipo ou num novo, copiado do perfil de origem. Grupos que ficam sem máquina
     * nem presa são removidos e suas cartas devolvidas.
     */
    public Regroup regroup(Map<Integer, ResourceLocation> moves) {
        // Ignora máquinas que já estão num grupo do tipo pedido.
        Map<Integer, ResourceLocation> pending = new LinkedHashMap<>();
        // Keys are machine indices; unknown indices and machines already in a group of the
        // requested type are dropped.
        for (var move : moves.entrySet()) {
            var machine = machine(move.getKey());
            if (machine != null && !groupOf(machine).block().equals(move.getValue()))
                pending.put(move.getKey(), move.getValue());
        }
        if (pending.isEmpty()) return Regroup.EMPTY;
        // Only groups that had linked machines before the move can be removed at the end; groups
        // created here or held only by the attached machine stay.
        var before = new HashSet<Integer>();
        for (var machine : machines) before.add(machine.group());

        // Grupos que mudam inteiros para um tipo sem grupo só trocam de bloco.
        var destinations = new LinkedHashMap<Integer, Integer>();
        for (var group : groups) {
            var block = wholeGroupMove(group, pending);
            // If two groups move whole to the same new type, the first renamed wins; the second
            // fails this check and its machines join the first in the next loop.
            if (block == null || firstGroupOf(block) != null) continue;
            group.setBlock(block);
            for (int i = 0; i < machines.size(); i++)
                if (machines.get(i).group() == group.id()) destinations.put(i, group.id());
        }
        for (var move : pending.entrySet()) {
            // Machines carried along by a renamed group keep that group.
            if (destinations.containsKey(move.getKey())) continue;
            var machine = machines.get(move.getKey());
            // A group created here is found by later moves to the same type, so they all share it.
            var target = firstGroupOf(move.getValue());
            if (target == null) {
                target = new MachineGroup(nextGroupId++, move.getValue(), "",
                        groupOf(machine).profile().copy());
                groups.add(target);
            }
            machine.setGroup(target.id());
            destinations.put(move.getKey(), target.id());
        }

        var cards = new ArrayList<ItemStack>();
        // Iterates a copy because groups is modified inside the loop.
        for (var group : List.copyOf(groups))
            if (before.contains(group.id()) && !hasMachines(group.id()) && !groupHasAttached(group.id())) {
                groups.remove(group);
                cards.addAll(group.removeAllCards());
            }
        // destinations was filled group by group, so the result is rebuilt in request order.
        var ordered = new LinkedHashMap<Integer, Integer>();
        for (int index : pending.keySet()) ordered.put(index, destinations.get(index));
        return new Regroup(List.copyOf(cards), Collections.unmodifiableMap(ordered));
    }

    /** O bloco novo do grupo inteiro quando todas as suas máquinas se movem para um só; senão, null. */
    private @Nullable ResourceLocation wholeGroupMove(
            MachineGroup group, Map<Integer, ResourceLocation> pending) {
        // The attached machine is not in pending and keeps its type, so its group must keep its
        // block.
        if (groupHasAttached(group.id())) return null;
        ResourceLocation block = null;
        for (int i = 0; i < machines.size(); i++) {
            if (machines.get(i).group() != group.id()) continue;
            var to = pending.get(i);
            // One machine of the group without a move, or moving to a different type, cancels the
            // rename. A group with no linked machines gives null.
            if (to == null || (block != null && !block.equals(to))) return null;
            block = to;
        }
        return block;
    }

    private boolean hasMachines(int groupId) {
        for (var machine : machines) if (machine.group() == groupId) return true;
        return false;
    }

    /** O primeiro grupo do tipo, ou null. */
    public @Nullable MachineGroup firstGroupOf(ResourceLocation block) {
        for (var group : groups) if (group.block().equals(block)) return group;
        return null;
    }

    /** Desconecta e devolve as cartas que não têm mais onde ficar. */
    public List<ItemStack> unlink(BlockPos pos) {
        return unlink(index(pos));
    }

    public List<ItemStack> unlink(int index) {
        // An out-of-range index changes nothing and returns no cards.
        if (index < 0 || index >= machines.size()) return List.of();
        // Indices of every later machine shift down by one.
        int groupId = machines.remove(index).group();
        // O grupo só some quando não resta presa nem máquina nele.
        if (groupHasAttached(groupId)) return List.of();
        for (var machine : machines) if (machine.group() == groupId) return List.of();
        var group = group(groupId);
        if (group == null) return List.of();
        groups.remove(group);
        return group.removeAllCards();
    }

    /**
     * Resultado de desligar um grupo: máquinas removidas, cartas devolvidas, se o grupo ficou por
     * causa da presa e se algo mudou.
     */
    public record GroupUnlink(int machines, List<ItemStack> cards, boolean kept, boolean changed) {}

    /** Desliga todas as máquinas do grupo; com presa, o grupo fica, mas volta ao padrão. */
    public @Nullable GroupUnlink unlinkGroup(int groupId) {
        var group = group(groupId);
        if (group == null) return null;
        // Mudou alguma coisa se o grupo tinha máquina, carta, config ou nome gravados, ou a presa tinha exceção.
        boolean changed = resettable(group);
        int before = machines.size();
        machines.removeIf(machine -> machine.group() == groupId);
        int removed = before - machines.size();
        var cards = group.removeAllCards();
        if (!groupHasAttached(groupId)) {
            groups.remove(group);
            // Without an attached machine the group itself goes away, which always counts as a
            // change.
            return new GroupUnlink(removed, cards, false, true);
        }
        // The group stays because the attached machine still points at its id; only its settings,
        // name and the attached exception return to defaults.
        group.profile().copyFrom(new MachineConfig());
        group.setName("");
        attached.setException(null);
        return new GroupUnlink(removed, cards, true, changed);
    }

    /** Se desligar o grupo inteiro muda alguma coisa. */
    public boolean resettable(MachineGroup group) {
        // A group without the attached machine is always removed by unlinkGroup, so that alone
        // counts as a change.
        if (!groupHasAttached(group.id()) || group.hasCards() || !group.profile().isDefault()
                || !group.name().isEmpty() || attached.hasException()) return true;
        for (var machine : machines) if (machine.group() == group.id()) return true;
        return false;
    }

    public boolean contains(BlockPos pos) {
        return index(pos) >= 0;
    }

    public int index(BlockPos pos) {
        for (int i = 0; i < machines.size(); i++) if (machines.get(i).pos().equals(pos)) return i;
        return -1;
    }

    public @Nullable RemoteMachine machine(int index) {
        return index >= 0 && index < machines.size() ? machines.get(index) : null;
    }

    /** O alcance de cada máquina, pela distância de Chebyshev até o roteador. */
    public RangeRules.Reach[] reach(BlockPos router, int radius, int max) {
        // distances[i], and so the returned reach[i], belong to machines.get(i).
        var distances = new int[machines.size()];
        for (int i = 0; i < distances.length; i++) {
            var pos = machines.get(i).pos();
            distances[i] = RangeRules.chebyshev(
                    router.getX(), router.getY(), router.getZ(), pos.getX(), pos.getY(), pos.getZ());
        }
        return RangeRules.reach(distances, radius, max);
    }

    public int size() {
        return machines.size();
    }

    public int groupCount() {
        return groups.size();
    }

    public MachineGroup groupAt(int index) {
        return groups.get(index);
    }

    public List<RemoteMachine> machines() {
        return Collections.unmodifiableList(machines);
    }

    public List<MachineGroup> groups() {
        return Collections.unmodifiableList(groups);
    }

    public @Nullable MachineGroup group(int id) {
        for (var group : groups) if (group.id() == id) return group;
        return null;
    }

    public MachineGroup groupOf(RemoteMachine machine) {
        var group = group(machine.group());
        if (group == null) {
            // Every linked machine must point to an existing group; load drops those that do not.
            throw new IllegalStateException("Máquina " + machine.pos() + " sem o grupo " + machine.group());
        }
        return group;
    }

    /** A configuração que manda: a exceção pessoal, quando a máquina tem uma, ou o grupo. */
    public MachineConfig effective(RemoteMachine machine) {
        var exception = machine.exception();
        return exception != null ? exception : groupOf(machine).profile();
    }

    public boolean isEmpty() {
        // A group can outlive its machines, so all three parts are checked.
        return machines.isEmpty() && groups.isEmpty() && attached == null;
    }

    /** Tira as cartas de todos os grupos, sem mexer em máquinas nem em grupos. */
    public List<ItemStack> removeAllCards() {
        var removed = new ArrayList<ItemStack>();
        for (var group : groups) removed.addAll(group.removeAllCards());
        return removed;
    }

    public ListTag saveMachines(HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var machine : machines) list.add(machine.save(registries));
        return list;
    }

    public ListTag saveGroups(HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var group : groups) list.add(group.save(registries));
        return list;
    }

    /** O próximo id de grupo a emitir. */
    public int nextGroupId() {
        return nextGroupId;
    }

    public @Nullable CompoundTag saveAttached(HolderLookup.Provider registries) {
        return attached == null ? null : attached.save(registries);
    }

    public void load(
            ListTag machinesTag,
            ListTag groupsTag,
            @Nullable CompoundTag attachedTag,
            int nextGroup,
            HolderLookup.Provider registries) {
        machines.clear();
        groups.clear();
        attached = null;
        // A negative saved counter is clamped to 0, then raised past every loaded id.
        nextGroupId = Math.max(nextGroup, 0);
        // Grupos de id repetido ganham ids novos em vez de serem descartados.
        var repeated = new ArrayList<CompoundTag>();
        for (int i = 0; i < groupsTag.size(); i++) {
            var group = MachineGroup.load(groupsTag.getCompound(i), registries);
            if (group == null) {
                WirelessAutomate.LOGGER.warn(
                        "Grupo de máquinas remotas inválido descartado: {}", groupsTag.getCompound(i));
            } else if (group(group.id()) != null) {
                repeated.add(groupsTag.getCompound(i));
            } else {
                groups.add(group);
                nextGroupId = Math.max(nextGroupId, group.id() + 1);
            }
        }
        // Repeated ids are renumbered only after every unique group is read, so the new ids sit
        // above all saved ones. E.g. ids 0, 3, 3 with a saved counter of 0: the counter becomes 4
        // and the second 3 gets id 4.
        for (var tag : repeated) {
            var renumbered = tag.copy();
            renumbered.putInt("id", nextGroupId++);
            WirelessAutomate.LOGGER.warn(
                    "Grupo de máquinas remotas de id repetido ganhou o id {}: {}", renumbered.getInt("id"), tag);
            groups.add(MachineGroup.load(renumbered, registries));
        }
        // Machines and the attached member are read after the groups because they are checked
        // against the group list.
        for (int i = 0; i < machinesTag.size(); i++) {
            var tag = machinesTag.getCompound(i);
            var machine = RemoteMachine.load(tag, registries);
            // Descarta máquinas sem grupo ou em posição já ligada.
            if (group(machine.group()) == null || contains(machine.pos())) {
                WirelessAutomate.LOGGER.warn("Máquina remota inválida descartada: {}", tag);
                continue;
            }
            // A machine that pointed at a renumbered duplicate still points at the first group
            // with that id.
            machines.add(machine);
        }
        if (attachedTag != null) {
            var member = AttachedMember.load(attachedTag, registries);
            if (member != null && group(member.group()) != null) attached = member;
            else WirelessAutomate.LOGGER.warn("Máquina presa sem grupo descartada: {}", attachedTag);
        }
    }
}
