/*
 * Records where a saved configuration came from: the node name, the machine's block id, the node's
 * dimension and position, and a frame, where -1 means there is none. The compact constructor clips
 * the name to MAX_NAME and turns any frame that ProfileSides.valid rejects into -1. Every
 * construction path goes through it, including both codecs, so the result is always a normalised
 * record. frameOf derives a frame from a router's orientation, and pastesOnMachines tells whether
 * a frame is set.
 */
package io.github.sylelor.wirelessautomate.preset;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.RelativeSide;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Procedência de uma configuração guardada. */
public record ProfileSource(String nodeName, ResourceLocation machine, NodeIndex.NodeKey origin, int frame) {

    /** Sem moldura. */
    public ProfileSource(String nodeName, ResourceLocation machine, NodeIndex.NodeKey origin) {
        // Passing -1 still runs the compact constructor, so the name is clipped here too.
        this(nodeName, machine, origin, -1);
    }

    public static final int MAX_NAME = 64;

    /** Corta o nome em {@link #MAX_NAME}. */
    public ProfileSource {
        nodeName = clip(nodeName);
        // Moldura inválida vira -1, sem moldura.
        if (!ProfileSides.valid(frame)) {
            frame = -1;
        }
    }

    /**
     * The disk codec stores dimension and pos as flat fields instead of a nested NodeKey, and
     * rebuilds the key on read.
     */
    public static final Codec<ProfileSource> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("name").forGetter(ProfileSource::nodeName),
            ResourceLocation.CODEC.fieldOf("machine").forGetter(ProfileSource::machine),
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(it -> it.origin.dimension()),
            BlockPos.CODEC.fieldOf("pos").forGetter(it -> it.origin.pos()),
            // Opcional: sem moldura o campo não é gravado, e a leitura o trata como -1.
            Codec.INT.optionalFieldOf("frame").forGetter(it ->
                    it.pastesOnMachines() ? Optional.of(it.frame) : Optional.empty())
    ).apply(instance, (name, machine, dimension, pos, frame) -> new ProfileSource(
            name, machine, new NodeIndex.NodeKey(dimension, pos),
            frame.orElse(-1))));

    /**
     * The network codec sends the frame as one signed byte, so -1 round-trips, but only frames in
     * -128..127 survive the cast. clip keeps names within the 64-character limit this codec
     * applies.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProfileSource> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(MAX_NAME), ProfileSource::nodeName,
            ResourceLocation.STREAM_CODEC, ProfileSource::machine,
            ResourceKey.streamCodec(Registries.DIMENSION), it -> it.origin.dimension(),
            BlockPos.STREAM_CODEC, it -> it.origin.pos(),
            ByteBufCodecs.BYTE, it -> (byte) it.frame,
            (name, machine, dim, pos, frame) -> new ProfileSource(name, machine,
                    new NodeIndex.NodeKey(dim, pos), frame)
    );

    /**
     * Moldura a partir da frente da máquina (NORTH se não houver) e do topo, ambos relativos
     * ao roteador.
     */
    public static int frameOf(Direction facing, int spin, int attached) {
        // A negative value means no machine front is known, so NORTH is used and a frame can still
        // be built.
        if (attached < 0) {
            attached = Direction.NORTH.ordinal();
        }
        Direction absFront = Direction.values()[attached];
        // The machine front and world UP are both turned into sides relative to the router's
        // facing and spin. The frame therefore follows how the router is turned, not the world
        // directions.
        int front = RelativeSide.fromAbsolute(facing, spin, absFront).ordinal();
        int top = RelativeSide.fromAbsolute(facing, spin, Direction.UP).ordinal();
        return ProfileSides.frame(front, top);
    }

    /** Só cola em máquinas quando tem moldura. */
    public boolean pastesOnMachines() {
        return frame != -1;
    }

    public static String clip(String name) {
        // Cuts by UTF-16 char count, so a name of exactly 64 chars is kept whole.
        return name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
    }
}
