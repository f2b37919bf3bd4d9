/*
 * Holds the client's recipe editing state for one RecipeEditorMenu: the selected recipe id, the
 * saved form last taken from the server, the local draft and the selected grid slot (0–8). select
 * and sync copy a row's current form into both saved and draft; edits replace draft with new
 * RecipeDraft values, and dirty compares draft with saved. save, restore and reload send a
 * RecipeEditPayload tagged with the menu's containerId, and the server's answer comes back through
 * the menu snapshot that sync reads. Tag slots are resolved through the built-in item registry.
 */
package io.github.sylelor.wirelessautomate.client.recipe;

import io.github.sylelor.wirelessautomate.menu.RecipeEditorMenu;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;
import io.github.sylelor.wirelessautomate.packet.RecipeEditPayload;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeDraft;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The client's editing state: the selected recipe, its draft (the saved form plus local edits),
 * and the selected grid slot. A new saved form from the server replaces the draft.
 */
final class RecipeEdit {

    private final RecipeEditorMenu menu;
    /**
     * Null when nothing is selected; sync clears saved and draft together with it when the recipe
     * leaves the snapshot.
     */
    @Nullable private ResourceLocation selectedId;
    @Nullable private RecipeDraft saved;
    @Nullable private RecipeDraft draft;
    private int selectedSlot;

    RecipeEdit(RecipeEditorMenu menu) {
        this.menu = menu;
    }

    @Nullable
    ResourceLocation selectedId() {
        return selectedId;
    }

    @Nullable
    RecipeDraft draft() {
        return draft;
    }

    @Nullable
    RecipeEditorSnapshot.Row selectedRow() {
        if (selectedId == null) return null;
        // Linear search by id over the current snapshot's rows; null when the id is not among
        // them.
        for (RecipeEditorSnapshot.Row row : menu.snapshot().rows()) if (row.id().equals(selectedId)) return row;
        return null;
    }

    void select(RecipeEditorSnapshot.Row row) {
        selectedId = row.id();
        saved = row.current();
        draft = saved;
        // When slot 0 is locked, the selection starts on slot 1.
        selectedSlot = saved.locked(0) ? 1 : 0;
    }

    /** Takes the server's saved form when it changed; drops the selection when the recipe is gone. */
    void sync() {
        if (selectedId == null) return;
        RecipeEditorSnapshot.Row row = selectedRow();
        if (row == null) {
            selectedId = null;
            saved = draft = null;
        } else if (!row.current().equals(saved)) {
            saved = row.current();
            draft = saved;
        }
    }

    boolean dirty() {
        return draft != null && !draft.equals(saved);
    }

    boolean canEditGrid() {
        return draft != null && !draft.disabled();
    }

    boolean ring() {
        return draft != null && draft.shape() == RecipeDraft.Shape.RING;
    }

    int selectedSlot() {
        return selectedSlot;
    }

    void selectSlot(int slot) {
        // Out-of-range or locked slots leave the current selection unchanged.
        if (draft != null && slot >= 0 && slot < 9 && !draft.locked(slot)) selectedSlot = slot;
    }

    void setSlot(int slot, RecipeSlot value) {
        if (canEditGrid()) {
            // canEditGrid has already checked that draft is non-null and not disabled.
            draft = draft.withSlot(slot, value);
            selectSlot(slot);
        }
    }

    void setItem(int slot, Item item) {
        // Air clears the slot; any other item is stored by its registry id string.
        setSlot(slot, item == Items.AIR ? RecipeSlot.EMPTY : RecipeSlot.item(BuiltInRegistries.ITEM.getKey(item).toString()));
    }

    void addCount(int delta) {
        // Ring recipes keep their count. No bounds are applied here; the screen's buttons stop at
        // 1 and MAX_COUNT.
        if (canEditGrid() && !ring()) draft = draft.withCount(draft.count() + delta);
    }

    void toggleDisabled() {
        // Not gated by canEditGrid, so a disabled draft can still be enabled again.
        if (draft != null) draft = draft.withDisabled(!draft.disabled());
    }

    /** Back to the saved form. */
    void revert() {
        draft = saved;
    }

    /** The item drawn for a slot; a tag slot cycles through its items once a second. */
    Item shownItem(int slot, RecipeSlot value) {
        return switch (value.kind()) {
            case EMPTY -> Items.AIR;
            case ITEM -> RecipeItems.item(value.id());
            case TAG -> {
                List<Item> items = tagItems(value.id());
                // Whole seconds plus the slot index, modulo the tag's size, so slots sharing a tag
                // show different items; e.g. 3 items, second 100, slot 2 gives (100+2)%3 = 0.
                yield items.isEmpty() ? Items.AIR
                        : items.get((int) ((System.currentTimeMillis() / 1000 + slot) % items.size()));
            }
        };
    }

    /**
     * The tags the selected slot can take: those of its item, or, for a tag slot, those of the
     * tag's first item (the slot's own tag always included).
     */
    List<String> slotTags() {
        if (draft == null) return List.of();
        RecipeSlot slot = draft.slots().get(selectedSlot);
        Item item = switch (slot.kind()) {
            case EMPTY -> Items.AIR;
            case ITEM -> RecipeItems.item(slot.id());
            case TAG -> tagItems(slot.id()).stream().findFirst().orElse(Items.AIR);
        };
        List<String> out = new ArrayList<>();
        // The item's tags are sorted by name.
        if (item != Items.AIR) {
            item.builtInRegistryHolder().tags().map(t -> t.location().toString()).sorted().forEach(out::add);
        }
        // A slot tag that the first item lacks is put in front, so indexOf and cycleTag can still
        // find it.
        if (slot.kind() == RecipeSlot.Kind.TAG && !out.contains(slot.id())) out.add(0, slot.id());
        return out;
    }

    /** "2/5": where the slot's tag stands among the tags it can take. */
    Component tagIndexText(List<String> tags) {
        RecipeSlot slot = draft.slots().get(selectedSlot);
        // indexOf + 1 turns the zero-based position into a 1-based count.
        return RecipeEditorScreen.tr("tag_index", tags.indexOf(slot.id()) + 1, tags.size());
    }

    /** Item → its first tag → the next tags → back to the item (the tag's first one). */
    void cycleTag() {
        if (!canEditGrid()) return;
        RecipeSlot slot = draft.slots().get(selectedSlot);
        List<String> tags = slotTags();
        if (tags.isEmpty()) return;
        // With tags [a, b, c]: an item slot becomes a, a becomes b, b becomes c, and c turns back
        // into tag c's first item, or an empty slot when the tag has none.
        if (slot.kind() == RecipeSlot.Kind.ITEM) {
            setSlot(selectedSlot, RecipeSlot.tag(tags.get(0)));
        } else if (slot.kind() == RecipeSlot.Kind.TAG) {
            int i = tags.indexOf(slot.id());
            if (i + 1 < tags.size()) setSlot(selectedSlot, RecipeSlot.tag(tags.get(i + 1)));
            else setItem(selectedSlot, tagItems(slot.id()).stream().findFirst().orElse(Items.AIR));
        }
    }

    void save() {
        // Sends only real changes, and never a blank draft.
        if (draft != null && selectedId != null && dirty() && !draft.blank()) {
            send(RecipeEditPayload.Action.SAVE, selectedId, draft);
        }
    }

    void restore() {
        RecipeEditorSnapshot.Row row = selectedRow();
        if (row == null) return;
        // Local edits are dropped first; a request goes out only when the server's state isn't
        // DEFAULT, so restoring an unchanged default recipe just reverts.
        revert();
        if (row.state() != io.github.sylelor.wirelessautomate.recipe.edit.RecipeEditor.State.DEFAULT) {
            send(RecipeEditPayload.Action.RESTORE, row.id(), RecipeEditPayload.NO_DRAFT);
        }
    }

    void reload() {
        // The payload always carries an id; with no selection it carries air's.
        send(RecipeEditPayload.Action.RELOAD, selectedId == null ? ResourceLocation.withDefaultNamespace("air") : selectedId,
                RecipeEditPayload.NO_DRAFT);
    }

    private void send(RecipeEditPayload.Action action, ResourceLocation id, RecipeDraft value) {
        PacketDistributor.sendToServer(new RecipeEditPayload(menu.containerId, action, id, value));
    }

    private static List<Item> tagItems(String id) {
        // An unparseable id or an unknown tag yields an empty list, which callers treat as air.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return List.of();
        return BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, rl))
                .map(set -> set.stream().map(Holder::value).toList()).orElse(List.of());
    }
}
