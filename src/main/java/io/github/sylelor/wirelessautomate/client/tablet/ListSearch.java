/*
 * Holds the tablet list's search state: free text, machine and network label chips, quick filters
 * and an optional resource type. It turns that state into a TabletSnapshot.Query sent through the
 * list's actions. Typing in the attached EditBox starts a tick countdown, and the query goes out
 * when the countdown ends. Picking a machine, network or name suggestion, removing a label,
 * toggling a filter and the clear methods send at once. Suggestions are rebuilt from the current
 * snapshot's facets and node names.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

final class ListSearch {
    /**
     * Number of ticks after the last keystroke before the typed text is sent.
     */
    private static final int DEBOUNCE = 6;

    private final TabletList list;

    /**
     * Every Label built here sets exactly one of the two ids. query() treats a null machine as a
     * network label.
     */
    record Label(@Nullable ResourceLocation machine, @Nullable UUID network) {
    }

    String text = "";
    /**
     * -1 or 0 means nothing is pending. Any positive value counts down in tick().
     */
    private int textTicks = -1;
    final List<Label> labels = new ArrayList<>();
    final Set<TabletSnapshot.QuickFilter> quick = EnumSet.noneOf(TabletSnapshot.QuickFilter.class);
    Optional<ResourceType> typeFilter = Optional.empty();
    final SearchSuggestions suggestions = new SearchSuggestions();
    final SearchSuggestions.Picker picker = new SearchSuggestions.Picker() {
        @Override
        public void machine(ResourceLocation id) {
            addLabel(new Label(id, null));
        }

        @Override
        public void network(UUID id) {
            addLabel(new Label(null, id));
        }

        @Override
        public void name(String name) {
            pickName(name);
        }
    };
    private EditBox searchBox;

    /**
     * Restores the text, labels, quick filters and type from an existing query.
     */
    ListSearch(TabletList list, TabletSnapshot.Query query) {
        this.list = list;
        this.text = query.text();
        query.machines().forEach(id -> this.labels.add(new Label(id, null)));
        query.networks().forEach(id -> this.labels.add(new Label(null, id)));
        this.quick.addAll(query.quick());
        this.typeFilter = query.type();
    }

    private TabletSnapshot snapshot() {
        return this.list.snapshot();
    }

    void attach(EditBox box) {
        this.searchBox = box;
        // setValue runs before the responder is installed, so restoring the text does not start a
        // countdown.
        box.setValue(this.text);
        box.setResponder(value -> {
            // setText assigns text before calling setValue. If the box echoes that change here,
            // the values already match, so programmatic updates do not restart the countdown.
            if (!value.equals(this.text)) {
                this.text = value;
                this.textTicks = DEBOUNCE;
                this.list.treeNav.clear();
                refreshSuggestions();
                this.suggestions.reopen();
            }
        });
    }

    @Nullable
    EditBox box() {
        return this.searchBox;
    }

    boolean filtering() {
        return !this.text.isBlank() || !this.labels.isEmpty()
                || !this.quick.isEmpty() || this.typeFilter.isPresent();
    }

    boolean pending() {
        return this.textTicks > 0;
    }

    private TabletSnapshot.Query query() {
        List<ResourceLocation> machines = new ArrayList<>();
        List<UUID> networks = new ArrayList<>();
        for (Label label : this.labels) {
            if (label.machine() != null) {
                machines.add(label.machine());
            } else {
                networks.add(label.network());
            }
        }
        // Besides the stripped text, the query carries the ids of machines whose names match the
        // text.
        return TabletSnapshot.Query.of(this.text.strip())
                .withTextMachines(textMachines())
                .withMachines(machines)
                .withNetworks(networks)
                .withQuick(this.quick)
                .withType(this.typeFilter);
    }

    private List<TabletSearch.Candidate<ResourceLocation>> machineCandidates() {
        List<TabletSearch.Candidate<ResourceLocation>> candidates = new ArrayList<>();
        for (TabletSnapshot.Facet<ResourceLocation> facet : snapshot().machineFacets()) {
            candidates.add(new TabletSearch.Candidate<>(
                    facet.id(), this.list.texts.machineName(facet.id()), facet.count()));
        }
        return candidates;
    }

    private List<ResourceLocation> textMachines() {
        List<ResourceLocation> ids = TabletSearch.matchingIds(this.text, machineCandidates());
        // At most 32 text-matched machine ids are sent.
        return ids.size() > 32
                ? ids.subList(0, 32) : ids;
    }

    void sendQuery() {
        // Cancels any pending countdown and scrolls the list back to the top before sending.
        this.textTicks = -1;
        this.list.scroll = 0;
        this.list.actions.query(query());
    }

    void tick() {
        // Decrements only while positive and sends exactly once, when the count reaches zero.
        if (this.textTicks > 0 && --this.textTicks == 0) {
            sendQuery();
        }
    }

    void refreshSuggestions() {
        List<TabletSearch.Candidate<UUID>> networks = new ArrayList<>();
        for (TabletSnapshot.Facet<UUID> facet : snapshot().networkFacets()) {
            // Network facets missing from the snapshot's network table are skipped.
            snapshot().network(facet.id()).ifPresent(n -> networks.add(
                    new TabletSearch.Candidate<>(n.id(), n.name(), facet.count())));
        }
        // LinkedHashMap keeps first-seen order and counts repeats. For example, two nodes named
        // Ore give one candidate with count 2. Empty names are skipped.
        Map<String, Integer> names = new LinkedHashMap<>();
        for (TabletSnapshot.NodeView node : snapshot().nodes()) {
            if (!node.name().isEmpty()) {
                names.merge(node.name(), 1, Integer::sum);
            }
        }
        List<TabletSearch.Candidate<String>> nameList = new ArrayList<>();
        names.forEach((name, count) ->
                nameList.add(new TabletSearch.Candidate<>(name, name, count)));
        this.suggestions.update(this.text, machineCandidates(), networks, nameList);
    }

    private void pickName(String name) {
        setText(name);
        TabletSnapshot.NodeView only = null;
        int count = 0;
        for (TabletSnapshot.NodeView node : snapshot().nodes()) {
            if (node.name().equals(name)) {
                only = node;
                count++;
            }
        }
        // The node is chosen only when the name is unique in the current snapshot.
        if (count == 1) {
            this.list.choose(only.key());
        }
        sendQuery();
    }

    private void addLabel(Label label) {
        // Allows at most 8 labels of each kind and ignores duplicates. Even when nothing is added,
        // the text is cleared and a query is sent.
        long same = this.labels.stream()
                .filter(l -> (l.machine() != null) == (label.machine() != null)).count();
        if (!this.labels.contains(label) && same < 8L) {
            this.labels.add(label);
        }
        setText("");
        sendQuery();
    }

    void removeLabel(int index) {
        if (index >= 0 && index < this.labels.size()) {
            this.labels.remove(index);
            sendQuery();
        }
    }

    private void setText(String value) {
        this.text = value;
        if (this.searchBox != null) {
            this.searchBox.setValue(value);
        }
        this.suggestions.close();
    }

    void clearAll() {
        setText("");
        this.labels.clear();
        this.quick.clear();
        this.typeFilter = Optional.empty();
        sendQuery();
    }

    void onlyNetwork(UUID id) {
        // Replaces all network labels with this one but sends no query, so the caller must send
        // it.
        this.labels.removeIf(label -> label.network() != null);
        this.labels.add(new Label(null, id));
    }

    void toggleQuick(TabletSnapshot.QuickFilter filter) {
        // remove returns false when the filter was absent, which makes this a toggle.
        if (!this.quick.remove(filter)) {
            this.quick.add(filter);
        }
        sendQuery();
    }

    void clearType() {
        this.typeFilter = Optional.empty();
        sendQuery();
    }

    void onSnapshot() {
        // Suggestions are rebuilt only while they are shown.
        if (this.suggestions.shown()) {
            refreshSuggestions();
        }
    }

    /**
     * Changes the text without starting the countdown or sending a query.
     */
    void previewText(String value) {
        setText(value);
        refreshSuggestions();
        this.suggestions.reopen();
    }

    /**
     * Ids come out in label order, so an index here matches removeLabel's index.
     */
    List<Object> labelIds() {
        List<Object> ids = new ArrayList<>();
        this.labels.forEach(l -> ids.add(l.machine() != null ? l.machine() : l.network()));
        return ids;
    }
}
