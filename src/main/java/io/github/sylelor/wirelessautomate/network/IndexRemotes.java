package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A parsed snapshot of the remote table plus the roles and nets of each group
 * and exception, so queries are array lookups instead of NBT walks.
 *
 * <p>Machine rows are capped at {@link #CAP}: past that only the first rows are
 * kept, while the total and the per-group machine counts still cover every
 * machine.
 */
public final class IndexRemotes {
    /** Most machine rows kept; past this only the tallies cover the rest. */
    public static final int CAP = 512;

    /**
     * Shared instance for a table with no machines and no groups. It has no attached group (-1),
     * is never saved, and is what load returns when remote_groups is absent.
     */
    public static final IndexRemotes EMPTY =
            new IndexRemotes(new long[0], new int[0], new int[0], null,
                    0, new int[0], new ResourceLocation[0], new String[0], new int[0],
                    new int[0], new long[0], new int[0], new long[0], -1, false);

    /** Packed positions of the kept machine rows. */
    private final long[] pos;
    private final int[] group;
    /** Sorted indices of kept machines carrying an exception. */
    private final int[] exceptions;
    /** {@code pos}-indexed custom nicknames; {@code null} while none is set. */
    private final String @Nullable [] labels;
    /** The full machine count; {@code pos.length} when nothing was capped. */
    private final int total;
    private final int[] groupIds;
    private final ResourceLocation[] groupBlocks;
    private final String[] groupNames;
    /** Machines per group, counted over every machine, not just the kept rows. */
    private final int[] groupCounts;
    /** Per-group role bits, as last read. */
    private final int[] groupRoles;
    /** Per-group nets, parallel to {@link #groupRoles}. */
    private final long[] groupNets;
    /** Role bits parallel to {@link #exceptions}. */
    private final int[] exceptionRoles;
    /** Nets parallel to {@link #exceptionRoles}. */
    private final long[] exceptionNets;
    /** The attached member's group id, or {@code -1} when there is none. */
    private final int attachedGroup;
    private final boolean attachedException;

    private IndexRemotes(long[] pos, int[] group, int[] exceptions, String @Nullable [] labels,
                         int total, int[] groupIds, ResourceLocation[] groupBlocks,
                         String[] groupNames, int[] groupCounts, int[] groupRoles, long[] groupNets,
                         int[] exceptionRoles, long[] exceptionNets,
                         int attachedGroup, boolean attachedException) {
        this.pos = pos;
        this.group = group;
        this.exceptions = exceptions;
        this.labels = labels;
        this.total = total;
        this.groupIds = groupIds;
        this.groupBlocks = groupBlocks;
        this.groupNames = groupNames;
        this.groupCounts = groupCounts;
        this.groupRoles = groupRoles;
        this.groupNets = groupNets;
        this.exceptionRoles = exceptionRoles;
        this.exceptionNets = exceptionNets;
        this.attachedGroup = attachedGroup;
        this.attachedException = attachedException;
    }

    /** Machine rows held (≤ {@link #total}: rows are capped at {@link #CAP}). */
    public int size() { return pos.length; }

    /** The full machine count. */
    public int total() { return total; }

    /**
     * Groups without machines still make the index non-empty, so they are saved.
     */
    public boolean isEmpty() { return total == 0 && groupIds.length == 0; }

    public long pos(int i) { return pos[i]; }

    public int attachedGroup() { return attachedGroup; }

    public boolean attachedException() { return attachedException; }

    /** {@code i}'s {@link RemoteMachine#group()} id. */
    public int group(int i) { return group[i]; }

    /** How many kept machines carry an exception. */
    public int exceptionCount() { return exceptions.length; }

    /** The {@code k}-th exception's machine index (sorted ascending). */
    public int exception(int k) { return exceptions[k]; }

    /**
     * Binary search relies on exceptions being ascending: of fills them in row order and load
     * sorts them.
     */
    public boolean hasException(int i) { return Arrays.binarySearch(exceptions, i) >= 0; }

    /** {@code i}'s custom nickname (empty while none is set). */
    public String label(int i) {
        var label = labels == null ? null : labels[i];
        return label == null ? "" : label;
    }

    public int groupCount() { return groupIds.length; }

    public int groupId(int g) { return groupIds[g]; }

    public ResourceLocation groupBlock(int g) { return groupBlocks[g]; }

    public String groupName(int g) { return groupNames[g]; }

    /** Machines in group {@code g}. */
    public int groupMachines(int g) { return groupCounts[g]; }

    /** {@code g}'s role bits. */
    public int groupRoles(int g) { return groupRoles[g]; }

    /** {@code g}'s nets. */
    public long groupNets(int g) { return groupNets[g]; }

    /** The exception's role bits, parallel to indices from {@link #exception}. */
    public int exceptionRoles(int k) { return exceptionRoles[k]; }

    /** The exception's nets, as {@link #groupNets}. */
    public long exceptionNets(int k) { return exceptionNets[k]; }

    /** {@code i}'s role bits: its exception's when it has one, else its group's. */
    public int machineRoles(int i) {
        // An exception overrides the group. A machine whose group id isn't listed gets 0.
        int k = Arrays.binarySearch(exceptions, i);
        if (k >= 0) return exceptionRoles[k];
        int g = groupIndex(group[i]);
        return g < 0 ? 0 : groupRoles[g];
    }

    /** {@code i}'s nets: its exception's when it has one, else its group's. */
    public long machineNets(int i) {
        int k = Arrays.binarySearch(exceptions, i);
        if (k >= 0) return exceptionNets[k];
        int g = groupIndex(group[i]);
        return g < 0 ? 0L : groupNets[g];
    }

    /** Group {@code id}'s entry, or {@code -1} when there is no such group. */
    public int groupIndex(int id) {
        // Linear scan; the first entry with the id wins.
        for (int g = 0; g < groupIds.length; g++) {
            if (groupIds[g] == id) return g;
        }
        return -1;
    }

    /** True when the index still describes {@code remotes}: counts, the attached
     *  member, every kept row and group, and, when a summary is given, the
     *  stored roles and nets. */
    boolean matches(RemoteMachines remotes, @Nullable FaceSummary summary) {
        // Cheap count and attached-member checks run before the per-row walk.
        if (remotes.size() != total || remotes.groupCount() != groupIds.length) return false;
        var attached = remotes.attached();
        if ((attached == null ? -1 : attached.group()) != attachedGroup
                || (attached != null && attached.hasException()) != attachedException) return false;
        // Cursor into exceptions, stepped in order with the rows; this works because both ascend.
        var exception = 0;
        for (int i = 0; i < pos.length; i++) {
            var member = remotes.machine(i);
            if (member.pos().asLong() != pos[i] || member.group() != group[i]
                    || !member.label().equals(label(i))) return false;
            boolean flagged = exception < exceptions.length && exceptions[exception] == i;
            if (member.hasException() != flagged) return false;
            if (flagged) exception++;
        }
        for (int g = 0; g < groupIds.length; g++) {
            var entry = remotes.groupAt(g);
            if (entry.id() != groupIds[g] || !entry.block().equals(groupBlocks[g])
                    || !entry.name().equals(groupNames[g])) return false;
        }
        if (summary != null && !rolesMatch(summary)) return false;
        // Rows past the cap weren't kept, so compare the per-group counts instead.
        return total <= CAP || countsMatch(remotes);
    }

    /** False when any stored group or exception role or net differs from the
     *  summary, or the summary's exception count differs. */
    private boolean rolesMatch(FaceSummary summary) {
        for (int g = 0; g < groupIds.length; g++) {
            // Assumes the summary's group arrays are at least as long as groupIds.
            if (groupRoles[g] != summary.groupRoles[g] || groupNets[g] != summary.groupNets[g])
                return false;
        }
        // The count is compared before the loop so the summary's exception arrays are only indexed
        // within range.
        if (summary.exceptionCount != exceptions.length) return false;
        for (int k = 0; k < exceptions.length; k++) {
            if (exceptionRoles[k] != summary.exceptionRoles[k]
                    || exceptionNets[k] != summary.exceptionNets[k]) return false;
        }
        return true;
    }

    /** Tallies {@code remotes} per group and compares with the stored counts — the
     *  capped case's substitute for the whole-table compare it can no longer make. */
    private boolean countsMatch(RemoteMachines remotes) {
        // Costs groups × machines lookups; only reached when rows were capped.
        int machines = remotes.size();
        for (int g = 0; g < groupIds.length; g++) {
            int id = groupIds[g], count = 0;
            for (int i = 0; i < machines; i++) {
                if (remotes.machine(i).group() == id) count++;
            }
            if (count != groupCounts[g]) return false;
        }
        return true;
    }

    /** Builds the index from {@code remotes}; the summary's roles are taken only
     *  when its exception count matches, otherwise they start at zero. */
    static IndexRemotes of(RemoteMachines remotes, @Nullable FaceSummary summary) {
        var machines = remotes.size();
        var groups = remotes.groupCount();
        if (machines == 0 && groups == 0) return EMPTY;
        // Rows are capped; the group counts below still cover every machine.
        int size = Math.min(machines, CAP);
        var pos = new long[size];
        var group = new int[size];
        // Sized for every kept row, then trimmed to exceptionCount when built.
        var exceptions = new int[size];
        var exceptionCount = 0;
        @Nullable String[] labels = null;
        for (int i = 0; i < size; i++) {
            var machine = remotes.machine(i);
            pos[i] = machine.pos().asLong();
            group[i] = machine.group();
            if (machine.hasException()) exceptions[exceptionCount++] = i;
            if (!machine.label().isEmpty()) {
                // Labels are allocated only on the first non-empty label, so an unlabelled table
                // keeps labels null.
                if (labels == null) labels = new String[size];
                labels[i] = machine.label();
            }
        }
        var groupIds = new int[groups];
        var groupBlocks = new ResourceLocation[groups];
        var groupNames = new String[groups];
        for (int g = 0; g < groups; g++) {
            var entry = remotes.groupAt(g);
            groupIds[g] = entry.id();
            groupBlocks[g] = entry.block();
            groupNames[g] = entry.name();
        }
        var groupCounts = new int[groupIds.length];
        // This walks every machine, not just the kept rows, so the counts stay whole past the cap.
        // Machines whose group isn't listed are not counted.
        for (int i = 0; i < machines; i++) {
            int g = indexOf(groupIds, remotes.machine(i).group());
            if (g >= 0) groupCounts[g]++;
        }
        // copyOf pads with zeros or truncates to the group count. With 2 summary roles and 3
        // groups, the third group starts at 0.
        boolean read = summary != null && summary.exceptionCount == exceptionCount;
        var attached = remotes.attached();
        return new IndexRemotes(pos, group, Arrays.copyOf(exceptions, exceptionCount),
                labels, machines, groupIds, groupBlocks, groupNames, groupCounts,
                read ? Arrays.copyOf(summary.groupRoles, groups) : new int[groups],
                read ? Arrays.copyOf(summary.groupNets, groups) : new long[groups],
                read ? Arrays.copyOf(summary.exceptionRoles, exceptionCount) : new int[exceptionCount],
                read ? Arrays.copyOf(summary.exceptionNets, exceptionCount) : new long[exceptionCount],
                attached == null ? -1 : attached.group(), attached != null && attached.hasException());
    }

    private static int indexOf(int[] ids, int id) {
        for (int g = 0; g < ids.length; g++) {
            if (ids[g] == id) return g;
        }
        return -1;
    }

    void save(CompoundTag tag) {
        // Writes nothing; load then finds no remote_groups and returns EMPTY.
        if (isEmpty()) return;
        tag.put("remote_pos", new LongArrayTag(pos));
        tag.put("remote_group", new IntArrayTag(group));
        if (exceptions.length > 0) tag.put("remote_exception", new IntArrayTag(exceptions));
        if (labels != null) {
            var labelsTag = new CompoundTag();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] != null) labelsTag.putString(Integer.toString(i), labels[i]);
            }
            tag.put("remote_labels", labelsTag);
        }
        // Group counts and the total are written only when rows were capped;
        // otherwise load derives them from the rows.
        boolean capped = total > pos.length;
        var groupsTag = new ListTag();
        for (int g = 0; g < groupIds.length; g++) {
            var entry = new CompoundTag();
            entry.putInt("id", groupIds[g]);
            entry.putString("block", groupBlocks[g].toString());
            // Empty names are omitted, and load reads a missing name as an empty string.
            if (!groupNames[g].isEmpty()) entry.putString("name", groupNames[g]);
            if (capped) entry.putInt("count", groupCounts[g]);
            groupsTag.add(entry);
        }
        tag.put("remote_groups", groupsTag);
        if (capped) tag.putInt("remote_total", total);
        // Roles are written only when any is set; load defaults them to zero.
        if (anyRole(groupRoles, groupNets)) {
            tag.put("remote_group_roles", new IntArrayTag(groupRoles));
            tag.put("remote_group_nets", new LongArrayTag(groupNets));
        }
        if (anyRole(exceptionRoles, exceptionNets)) {
            tag.put("remote_exception_roles", new IntArrayTag(exceptionRoles));
            tag.put("remote_exception_nets", new LongArrayTag(exceptionNets));
        }
        // attached_exception is written only alongside a group, matching load, which ignores it
        // when no valid group is read.
        if (attachedGroup >= 0) {
            tag.putInt("attached_group", attachedGroup);
            if (attachedException) tag.putBoolean("attached_exception", true);
        }
    }

    private static boolean anyRole(int[] roles, long[] nets) {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != 0 || nets[i] != 0L) return true;
        }
        return false;
    }

    /** Never trusts the stored data: exceptions are sorted, deduplicated and
     *  range-checked, and groups whose block doesn't parse are dropped. */
    static IndexRemotes load(CompoundTag tag) {
        if (!tag.contains("remote_groups", Tag.TAG_LIST)) return EMPTY;
        var readKeys = tag.getLongArray("remote_pos");
        var readGroups = tag.getIntArray("remote_group");
        // Rows are cut to the shorter array so a mismatched save can't throw.
        int size = Math.min(Math.min(readKeys.length, readGroups.length), CAP);
        var pos = Arrays.copyOf(readKeys, size);
        var group = Arrays.copyOf(readGroups, size);
        var savedExceptions = tag.getIntArray("remote_exception");
        // Drops out-of-range indices, sorts and deduplicates. With 512 kept rows, saved [3, 1, 1,
        // 700] becomes [1, 3].
        var exceptions = Arrays.stream(savedExceptions)
                .filter(i -> i >= 0 && i < size).sorted().distinct().toArray();
        // Exception roles are kept only when no exception was dropped or reordered.
        boolean exceptionsKept = Arrays.equals(exceptions, savedExceptions);
        var exceptionRoles = aligned(tag.getIntArray("remote_exception_roles"), exceptions.length, exceptionsKept);
        var exceptionNets = aligned(tag.getLongArray("remote_exception_nets"), exceptions.length, exceptionsKept);
        @Nullable String[] labels = null;
        var labelsTag = tag.getCompound("remote_labels");
        // Keys that aren't integers, indices outside the kept rows, and labels that clean to empty
        // are skipped.
        for (var key : labelsTag.getAllKeys()) {
            int i;
            try {
                i = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            var label = RenameRouterPayload.clean(labelsTag.getString(key));
            if (i >= 0 && i < size && !label.isEmpty()) {
                if (labels == null) labels = new String[size];
                labels[i] = label;
            }
        }
        // The total never falls below the kept rows. A missing remote_total reads as 0, giving
        // size, so the index counts as uncapped.
        int total = Math.max(size, tag.getInt("remote_total"));
        boolean capped = total > size;
        var groupsTag = tag.getList("remote_groups", Tag.TAG_COMPOUND);
        var groupIds = new int[groupsTag.size()];
        var groupBlocks = new ResourceLocation[groupsTag.size()];
        var groupNames = new String[groupsTag.size()];
        var groupCounts = new int[groupsTag.size()];
        // Aligned to the SAVED list: one bad compound in it must not steal
        // another group's stored role.
        var savedGroupRoles = tag.getIntArray("remote_group_roles");
        var savedGroupNets = tag.getLongArray("remote_group_nets");
        var groupRoles = new int[groupsTag.size()];
        var groupNets = new long[groupsTag.size()];
        int groups = 0;
        // g indexes the saved list and groups the kept one. Saved groups [A, bad, C] with roles
        // [1, 2, 3] keep A = 1 and C = 3.
        for (int g = 0; g < groupsTag.size(); g++) {
            var entry = groupsTag.getCompound(g);
            var block = ResourceLocation.tryParse(entry.getString("block"));
            // A group whose block doesn't parse is dropped along with its role slot.
            if (block == null) continue;
            groupIds[groups] = entry.getInt("id");
            groupBlocks[groups] = block;
            groupNames[groups] = RenameRouterPayload.clean(entry.getString("name"));
            groupCounts[groups] = capped ? entry.getInt("count") : 0;
            // When either role array is missing or short, that group's role and net stay 0.
            if (g < savedGroupRoles.length && g < savedGroupNets.length) {
                groupRoles[groups] = savedGroupRoles[g];
                groupNets[groups] = savedGroupNets[g];
            }
            groups++;
        }
        // Trims every group array to the groups actually kept.
        groupIds = Arrays.copyOf(groupIds, groups);
        groupBlocks = Arrays.copyOf(groupBlocks, groups);
        groupNames = Arrays.copyOf(groupNames, groups);
        groupCounts = Arrays.copyOf(groupCounts, groups);
        groupRoles = Arrays.copyOf(groupRoles, groups);
        groupNets = Arrays.copyOf(groupNets, groups);
        // Uncapped saves carry no counts, so they are rebuilt from the kept rows.
        if (!capped) {
            for (int id : group) {
                int g = indexOf(groupIds, id);
                if (g >= 0) groupCounts[g]++; // derived, exactly as save skipped writing them
            }
        }
        var attachedGroup = attachedGroup(tag, groupIds);
        return new IndexRemotes(pos, group, exceptions, labels, total, groupIds,
                groupBlocks, groupNames, groupCounts, groupRoles, groupNets,
                exceptionRoles, exceptionNets, attachedGroup,
                attachedGroup >= 0 && tag.getBoolean("attached_exception"));
    }

    /**
     * The id is kept only when it names a group that survived loading; otherwise it becomes -1.
     */
    private static int attachedGroup(CompoundTag tag, int[] groupIds) {
        // A saved id that names no kept group counts as no attached group.
        int id = tag.contains("attached_group", Tag.TAG_INT) ? tag.getInt("attached_group") : -1;
        return indexOf(groupIds, id) < 0 ? -1 : id;
    }

    private static int[] aligned(int[] saved, int size, boolean valid) {
        // Returns the saved array itself when it fits; otherwise returns a zeroed array of the
        // wanted size.
        return valid && saved.length == size ? saved : new int[size];
    }

    private static long[] aligned(long[] saved, int size, boolean valid) {
        return valid && saved.length == size ? saved : new long[size];
    }

    public static IndexRemotes ofForTests(RemoteMachines remotes) { return of(remotes, null); }

    public boolean matchesForTests(RemoteMachines remotes) { return matches(remotes, null); }

    public static IndexRemotes roundTripForTests(IndexRemotes remotes, CompoundTag into) {
        remotes.save(into);
        return load(into);
    }

    public static IndexRemotes loadForTests(CompoundTag tag) { return load(tag); }
}
