/*
 * Game tests for NodeIndex, the server-wide index of routers keyed by dimension and world
 * position. Each test places a router on a chest and waits until NetworkManager contains that
 * router. It then inspects the index in a single executed step. The first test removes a router
 * without going through normal removal. It checks that chunkLoaded drops the stale entry, keeps
 * the live one and moves dataVersion only when something changed. The second checks that save
 * reuses an entry's tag until the entry changes, and that a hand-built tag in the older layout
 * loads and survives a save and load.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes do {@link NodeIndex}: a limpeza na carga do chunk, o cache das tags
 * do save e a carga do formato antigo.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class NodeIndexGameTests {

    /** Duas maquinas de bau, com o roteador em cada uma, e o par sem vizinho. */
    private static final BlockPos A = new BlockPos(0, 1, 0);
    /**
     * B is two blocks from A along x, so a one-block gap keeps the two machines from being
     * neighbours.
     */
    private static final BlockPos B = new BlockPos(2, 1, 0);

    /**
     * The router goes above the machine, facing up, at BASIC tier. The position is relative to the
     * test structure, so callers convert it with absolutePos before building index keys.
     */
    private static RouterBlockEntity routerOnChest(GameTestHelper helper, BlockPos machine) {
        helper.setBlock(machine, Blocks.CHEST);
        helper.setBlock(machine.above(),
                ModBlocks.ROUTER.get().defaultBlockState()
                        .setValue(RouterBlock.FACING, Direction.UP)
                        .setValue(RouterBlock.TIER, RouterTier.BASIC));
        return (RouterBlockEntity) helper.getBlockEntity(machine.above());
    }

    /**
     * Um roteador que sumiu sem passar pela remocao sai do indice quando o
     * chunk carrega, e o que continua la fica.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void vanishedRouterLeavesOnChunkLoad(GameTestHelper helper) {
        RouterBlockEntity gone = routerOnChest(helper, A);
        RouterBlockEntity kept = routerOnChest(helper, B);
        ServerLevel level = helper.getLevel();
        // Index keys hold world coordinates, not the test's relative ones.
        BlockPos gonePos = helper.absolutePos(A.above());
        NodeIndex.NodeKey goneKey = NodeIndex.NodeKey.of(level, gonePos);
        NodeIndex.NodeKey keptKey = NodeIndex.NodeKey.of(level, helper.absolutePos(B.above()));

        // Once NetworkManager contains both routers, their index entries are expected to exist.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        NetworkManager.get().contains(gone) && NetworkManager.get().contains(kept),
                        "sem onLoad"))
                .thenExecute(() -> {
                    NodeIndex index = NodeIndex.get(level.getServer());
                    helper.assertTrue(index.entry(goneKey) != null && index.entry(keptKey) != null,
                            "fora do \u00edndice");

                    // A BE e o bloco somem direto na secao do chunk, sem
                    // passar por onRemove, e o indice fica.
                    level.removeBlockEntity(gonePos);
                    // Writing straight into the chunk section skips the level's block change
                    // handling. The `& 15` turns world coordinates into section-local 0..15, for
                    // example x = -3 gives 13.
                    LevelChunk chunk = level.getChunkAt(gonePos);
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(gonePos.getY()));
                    section.setBlockState(gonePos.getX() & 15, gonePos.getY() & 15, gonePos.getZ() & 15,
                            Blocks.AIR.defaultBlockState());
                    // After the block entity is removed, the entry is still there but reports not
                    // loaded.
                    NodeIndex.Entry stale = index.entry(goneKey);
                    helper.assertTrue(stale != null && !stale.loaded(),
                            "a entrada sumiu sem a carga do chunk");

                    int before = index.dataVersion();
                    // Calling chunkLoaded directly stands in for a chunk load. The kept router's
                    // chunk is passed too, to show that a router still present survives.
                    NodeIndex.chunkLoaded(level, chunk);
                    NodeIndex.chunkLoaded(level, level.getChunkAt(keptKey.pos()));

                    helper.assertTrue(index.entry(goneKey) == null, "a entrada do roteador sumido ficou");
                    helper.assertTrue(index.entry(keptKey) != null, "a carga tirou o roteador que continua l\u00e1");
                    helper.assertTrue(index.dataVersion() != before, "a dataVersion n\u00e3o mudou");

                    // Carregar de novo, com tudo no lugar, nao mexe no indice
                    int after = index.dataVersion();
                    // A second pass over the same chunk has nothing stale to drop, and dataVersion
                    // must stay the same.
                    NodeIndex.chunkLoaded(level, chunk);
                    helper.assertTrue(index.dataVersion() == after,
                            "a carga sem entrada sumida mexeu no \u00edndice");
                })
                .thenSucceed();
    }

    /**
     * A tag de uma entrada que nao mudou e reaproveitada no save, e uma
     * entrada no formato antigo ainda carrega.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void savedTagsAreReusedAndOldFormatLoads(GameTestHelper helper) {
        RouterBlockEntity router = routerOnChest(helper, A);
        ServerLevel level = helper.getLevel();
        NodeIndex.NodeKey key = NodeIndex.NodeKey.of(level, helper.absolutePos(A.above()));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get().contains(router), "sem onLoad"))
                .thenExecute(() -> {
                    NodeIndex index = NodeIndex.get(level.getServer());

                    // Each save writes into a fresh tag. Identity between the two results shows
                    // the entry's tag object is cached and reused, not rebuilt.
                    CompoundTag first = node(index.save(new CompoundTag(), level.registryAccess()), key);
                    CompoundTag second = node(index.save(new CompoundTag(), level.registryAccess()), key);
                    helper.assertTrue(first != null && first == second, "a tag da entrada sem mudan\u00e7a foi refeita");
                    // A router with no configured faces writes neither key. Missing keys load back
                    // as zero, as the end of this test checks.
                    helper.assertFalse(first.contains("roles") || first.contains("face_modes"),
                            "n\u00f3 sem faces gravou roles ou face_modes");

                    // Mudar o nome refaz a tag
                    router.setName("\u00cdndice novo");
                    // Renaming must invalidate the cached tag, so this save returns a new object
                    // with the new name.
                    CompoundTag renamed = node(index.save(new CompoundTag(), level.registryAccess()), key);
                    helper.assertTrue(renamed != null && renamed != first && renamed.getString("name").equals("\u00cdndice novo"),
                            "a tag n\u00e3o foi refeita depois de mudar o nome");

                    // Entrada no formato antigo, montada a mao
                    UUID network = UUID.randomUUID();
                    UUID placer = UUID.randomUUID();
                    // In this hand-built older layout, networks is a compound keyed by resource
                    // type that holds a UUID. Roles are an int and face modes a long.
                    CompoundTag legacy = new CompoundTag();
                    legacy.putString("dim", Level.OVERWORLD.location().toString());
                    legacy.putLong("pos", new BlockPos(7, 8, 9).asLong());
                    legacy.putString("name", "Antigo");
                    legacy.putString("tier", RouterTier.ELITE.getSerializedName());
                    CompoundTag networks = new CompoundTag();
                    networks.putUUID(ResourceType.ITEM.key(), network);
                    legacy.put("networks", networks);
                    // The roles value comes from NodeIndex.role, so the test does not depend on
                    // how roles are encoded. The face mode value is only compared as it is.
                    legacy.putInt("roles", NodeIndex.role(ResourceType.ITEM, 0));
                    legacy.putLong("face_modes", 9L);
                    legacy.putString("machine", "minecraft:barrel");
                    legacy.putUUID("placedBy", placer);
                    ListTag nodes = new ListTag();
                    nodes.add(legacy);
                    CompoundTag file = new CompoundTag();
                    file.put("nodes", nodes);

                    NodeIndex loaded = NodeIndex.load(file, level.registryAccess());
                    // The key is built directly from the dimension key and the position, matching
                    // the dim and pos written above.
                    NodeIndex.Entry old = loaded.entry(new NodeIndex.NodeKey(Level.OVERWORLD, new BlockPos(7, 8, 9)));
                    helper.assertTrue(old != null, "entrada antiga perdida");
                    helper.assertTrue(old.name().equals("Antigo") && old.tier() == RouterTier.ELITE,
                            "nome ou tier antigos");
                    // FLUID has no key in the networks compound, so it loads as an empty list.
                    helper.assertTrue(old.networks(ResourceType.ITEM).equals(List.of(network))
                                    && old.networks(ResourceType.FLUID).isEmpty(),
                            "redes antigas");
                    helper.assertTrue(old.roles() == NodeIndex.role(ResourceType.ITEM, 0) && old.faceModes() == 9L,
                            "pap\u00e9is ou modos antigos");
                    helper.assertTrue(old.machine().toString().equals("minecraft:barrel")
                                    && placer.equals(old.placedBy()),
                            "m\u00e1quina ou dono antigos");

                    // A entrada antiga tambem sai no save novo do mesmo jeito
                    NodeIndex.Entry again = NodeIndex.load(loaded.save(new CompoundTag(), level.registryAccess()),
                                    level.registryAccess())
                            .entry(old.key());
                    // The entry is saved in the current format and loaded again. It must keep its
                    // networks, roles and face modes.
                    helper.assertTrue(again != null
                                    && again.networks(ResourceType.ITEM).equals(List.of(network))
                                    && again.roles() == old.roles() && again.faceModes() == 9L,
                            "ida e volta da entrada antiga");

                    // Sem roles e face_modes, a entrada le zero
                    legacy.remove("roles");
                    // legacy is the same tag object that was added to nodes, so removing keys here
                    // changes what file holds when it is reloaded.
                    legacy.remove("face_modes");
                    NodeIndex.Entry bare = NodeIndex.load(file, level.registryAccess()).entry(old.key());
                    helper.assertTrue(bare != null && bare.roles() == 0 && bare.faceModes() == 0L,
                            "sem as chaves n\u00e3o deu zero");
                })
                .thenSucceed();
    }

    /**
     * The helper scans the saved nodes list for the tag whose packed pos and dimension string
     * match the key, and gives null when none matches. It returns the stored tag itself, which
     * lets the caller compare tags by identity.
     */
    private static CompoundTag node(CompoundTag saved, NodeIndex.NodeKey key) {
        ListTag nodes = saved.getList("nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag tag = nodes.getCompound(i);
            if (tag.getLong("pos") == key.pos().asLong()
                    && tag.getString("dim").equals(key.dimension().location().toString())) {
                return tag;
            }
        }
        return null;
    }
}
