// Stand-in for Minecraft's GameTestHelper: the test body's view of its area: relative positions, blocks, assertions, players.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    public final GameTestInfo testInfo;
    private boolean finalCheckAdded;

    public GameTestHelper(GameTestInfo testInfo) { this.testInfo = testInfo; }

    public ServerLevel getLevel() { return testInfo.getLevel(); }
    public long getTick() { return testInfo.getTick(); }
    public AABB getBounds() { return testInfo.getStructureBounds(); }
    public BlockPos absolutePos(BlockPos rel) { return testInfo.getTestOrigin().offset(rel); }
    public BlockPos relativePos(BlockPos abs) { return abs.subtract(testInfo.getTestOrigin()); }
    public Vec3 absoluteVec(Vec3 rel) { BlockPos o = testInfo.getTestOrigin(); return rel.add(o.getX(), o.getY(), o.getZ()); }
    public Vec3 relativeVec(Vec3 abs) { BlockPos o = testInfo.getTestOrigin(); return abs.subtract(o.getX(), o.getY(), o.getZ()); }

    public BlockState getBlockState(BlockPos rel) { return getLevel().getBlockState(absolutePos(rel)); }
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos rel) {
        BlockEntity be = getLevel().getBlockEntity(absolutePos(rel));
        if (be == null) throw new GameTestAssertPosException("Missing block entity", absolutePos(rel), rel, getTick());
        return (T) be;
    }
    public void setBlock(int x, int y, int z, Block block) { setBlock(new BlockPos(x, y, z), block); }
    public void setBlock(int x, int y, int z, BlockState state) { setBlock(new BlockPos(x, y, z), state); }
    public void setBlock(BlockPos rel, Block block) { setBlock(rel, block.defaultBlockState()); }
    public void setBlock(BlockPos rel, BlockState state) { getLevel().setBlock(absolutePos(rel), state, 3); }
    public void destroyBlock(BlockPos rel) { getLevel().destroyBlock(absolutePos(rel), false); }

    public Player makeMockPlayer(GameType type) {
        Player p = new Player(getLevel(), BlockPos.ZERO, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override public boolean isSpectator() { return type == GameType.SPECTATOR; }
            @Override public boolean isCreative() { return type.isCreative(); }
            @Override public boolean isLocalPlayer() { return true; }
        };
        p.getAbilities().instabuild = type.isCreative();
        p.getAbilities().mayBuild = !type.isBlockPlacingRestricted();
        return p;
    }
    public ServerPlayer makeMockServerPlayerInLevel() {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer p = new ServerPlayer(getLevel().getServer(), getLevel(), cookie.gameProfile(), cookie.clientInformation()) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return true; }
        };
        getLevel().getServer().getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), p, cookie);
        Vec3 c = absoluteVec(new Vec3(0.5, 1, 0.5));
        p.moveTo(c.x, c.y, c.z, 0, 0);
        return p;
    }

    // --- flow
    public void succeed() { testInfo.succeed(); }
    public void fail(String message) { throw new GameTestAssertException(message); }
    public void fail(String message, BlockPos rel) { throw new GameTestAssertPosException(message, absolutePos(rel), rel, getTick()); }
    public void failIf(Runnable r) { testInfo.onEachTick(() -> { try { r.run(); } catch (GameTestAssertException e) { return; } throw new GameTestAssertException("Fail conditions met"); }); }
    public void succeedWhen(Runnable r) {
        testInfo.onEachTick(() -> { try { r.run(); } catch (GameTestAssertException e) { return; } succeed(); });
    }
    public void succeedIf(Runnable r) { r.run(); succeed(); }
    public void succeedOnTickWhen(int tick, Runnable r) { testInfo.runAtTick(tick, () -> { r.run(); succeed(); }); }
    public void runAtTickTime(long tick, Runnable r) { testInfo.runAtTick(tick, r); }
    public void runAfterDelay(long delay, Runnable r) { testInfo.runAtTick(getTick() + delay, r); }
    public void onEachTick(Runnable r) { testInfo.onEachTick(r); }
    public GameTestSequence startSequence() { return testInfo.createSequence(); }

    // --- assertions
    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void assertFalse(boolean condition, String message) { if (condition) throw new GameTestAssertException(message); }
    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!java.util.Objects.equals(actual, expected)) throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
    }
    public void assertBlockPresent(Block block, BlockPos rel) {
        BlockState s = getBlockState(rel);
        if (!s.is(block)) throw new GameTestAssertPosException("Expected " + block.getName().getString() + ", got " + s.getBlock().getName().getString(), absolutePos(rel), rel, getTick());
    }
    public void assertBlockNotPresent(Block block, BlockPos rel) {
        if (getBlockState(rel).is(block)) throw new GameTestAssertPosException("Did not expect " + block.getName().getString(), absolutePos(rel), rel, getTick());
    }
    public void assertBlockPresent(Block block, int x, int y, int z) { assertBlockPresent(block, new BlockPos(x, y, z)); }
    public void assertBlock(BlockPos rel, Predicate<Block> p, String message) { assertBlock(rel, p, () -> message); }
    public void assertBlock(BlockPos rel, Predicate<Block> p, Supplier<String> message) {
        if (!p.test(getBlockState(rel).getBlock())) throw new GameTestAssertPosException(message.get(), absolutePos(rel), rel, getTick());
    }
    public void assertBlockState(BlockPos rel, Predicate<BlockState> p, Supplier<String> message) {
        if (!p.test(getBlockState(rel))) throw new GameTestAssertPosException(message.get(), absolutePos(rel), rel, getTick());
    }
    public <T extends Comparable<T>> void assertBlockProperty(BlockPos rel, Property<T> property, T value) {
        BlockState s = getBlockState(rel);
        if (!s.hasProperty(property)) throw new GameTestAssertPosException("Block " + s + " has no property " + property.getName(), absolutePos(rel), rel, getTick());
        if (!s.getValue(property).equals(value)) throw new GameTestAssertPosException("Expected property " + property.getName() + " to be " + value + ", is " + s.getValue(property), absolutePos(rel), rel, getTick());
    }
    public <T extends Comparable<T>> void assertBlockProperty(BlockPos rel, Property<T> property, Predicate<T> p, String message) {
        if (!p.test(getBlockState(rel).getValue(property))) throw new GameTestAssertPosException(message, absolutePos(rel), rel, getTick());
    }
    /**
     * Unlike vanilla's box-only check, each entity must also lie within range of the point. With
     * range 1, an item at offset (1, 0, 1) is inside the box but about 1.41 away, so it is not
     * counted.
     */
    private List<ItemEntity> itemEntities(Item item, BlockPos rel, double range) {
        Vec3 c = Vec3.atBottomCenterOf(absolutePos(rel));
        return getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(c, c).inflate(range), e -> e.getItem().is(item) && e.position().distanceTo(c) <= range);
    }
    public void assertItemEntityPresent(Item item, BlockPos rel, double range) {
        if (itemEntities(item, rel, range).isEmpty()) throw new GameTestAssertPosException("Expected " + item.getDescription().getString() + " item", absolutePos(rel), rel, getTick());
    }
    public void assertItemEntityPresent(Item item) {
        if (getLevel().getEntitiesOfClass(ItemEntity.class, getBounds(), e -> e.getItem().is(item)).isEmpty()) throw new GameTestAssertException("Expected " + item.getDescription().getString() + " item");
    }
    public void assertItemEntityNotPresent(Item item, BlockPos rel, double range) {
        if (!itemEntities(item, rel, range).isEmpty()) throw new GameTestAssertPosException("Did not expect " + item.getDescription().getString() + " item", absolutePos(rel), rel, getTick());
    }
    public void assertItemEntityNotPresent(Item item) {
        if (!getLevel().getEntitiesOfClass(ItemEntity.class, getBounds(), e -> e.getItem().is(item)).isEmpty()) throw new GameTestAssertException("Did not expect " + item.getDescription().getString() + " item");
    }
    public void assertItemEntityCountIs(Item item, BlockPos rel, double range, int count) {
        int n = 0;
        for (ItemEntity e : itemEntities(item, rel, range)) n += e.getItem().getCount();
        if (n != count) throw new GameTestAssertPosException("Expected " + count + " " + item.getDescription().getString() + " items to exist (found " + n + ")", absolutePos(rel), rel, getTick());
    }
}
