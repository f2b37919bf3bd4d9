// Stand-in for Minecraft's ItemParser: parses "namespace:item[component=snbt,...]".
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemParser {
    static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> Component.translatable("argument.item.id.invalid", id));
    static final DynamicCommandExceptionType ERROR_UNKNOWN_COMPONENT = new DynamicCommandExceptionType(id -> Component.translatable("arguments.item.component.unknown", id));
    static final DynamicCommandExceptionType ERROR_MALFORMED_COMPONENT = new DynamicCommandExceptionType(msg -> Component.translatable("arguments.item.component.malformed", msg));
    private final HolderLookup.Provider registries;

    public ItemParser(HolderLookup.Provider registries) { this.registries = registries; }

    public ItemResult parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocation.read(reader);
        if (!BuiltInRegistries.ITEM.containsKey(id)) { reader.setCursor(start); throw ERROR_UNKNOWN_ITEM.createWithContext(reader, id); }
        Holder<Item> item = BuiltInRegistries.ITEM.getHolderOrThrow(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, id));
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                boolean remove = reader.peek() == '!';
                if (remove) reader.skip();
                ResourceLocation cid = ResourceLocation.read(reader);
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(cid);
                if (type == null) throw ERROR_UNKNOWN_COMPONENT.createWithContext(reader, cid);
                reader.skipWhitespace();
                if (remove) patch.remove(type);
                else {
                    reader.expect('=');
                    reader.skipWhitespace();
                    Tag tag = new TagParser(reader).readValue();
                    set(patch, type, tag);
                }
                reader.skipWhitespace();
                // A missing comma between entries is accepted here, and a component given twice
                // does not fail (the later entry is applied after the earlier one). Minecraft's
                // parser requires ',' or ']' after each entry and rejects a repeated component.
                if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); }
            }
            reader.expect(']');
        }
        return new ItemResult(item, patch.build());
    }
    private <T> void set(DataComponentPatch.Builder patch, DataComponentType<T> type, Tag tag) throws CommandSyntaxException {
        var r = type.codecOrThrow().parse(registries.createSerializationContext(NbtOps.INSTANCE), tag);
        if (r.result().isEmpty()) throw ERROR_MALFORMED_COMPONENT.create(r.error().map(e -> e.message()).orElse("?"));
        patch.set(type, r.result().get());
    }

    public record ItemResult(Holder<Item> item, DataComponentPatch components) {}
}
