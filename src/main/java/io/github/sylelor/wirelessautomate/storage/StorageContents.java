package io.github.sylelor.wirelessautomate.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The item-side pointer to the contents of a broken storage block, parked in
 * {@link StorageSavedData}: the entry id, how many types and how much in all (for the tooltip).
 */
public record StorageContents(UUID id, int count, long total) {
    public static final Codec<StorageContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(StorageContents::id),
            Codec.INT.fieldOf("count").forGetter(StorageContents::count),
            Codec.LONG.fieldOf("total").forGetter(StorageContents::total)
    ).apply(i, StorageContents::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, StorageContents> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, StorageContents::id,
            ByteBufCodecs.VAR_INT, StorageContents::count,
            ByteBufCodecs.VAR_LONG, StorageContents::total,
            StorageContents::new);
}
