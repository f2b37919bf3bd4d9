/*
 * Block for the resonator core: it holds tier, facing and formed state and leaves crystals and
 * catalyst to its ResonanceCoreBlockEntity. A held crystal or catalyst is fed to that entity, and
 * a reason is shown on the action bar when nothing is taken. An empty hand takes out the last
 * crystal when sneaking, opens the menu when formed, or shows a status line; on the client it can
 * instead trigger the projection hook. Placement and removal notify ResonatorManager. Scheduled
 * ticks and tier upgrades re-run ResonatorFormation.revalidate, and breaking the block
 * disassembles a formed structure before dropping its contents.
 */
package io.github.sylelor.wirelessautomate.resonator;

import com.mojang.serialization.MapCodec;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * O núcleo ressonante: o bloco-âncora da estrutura. Guarda os cristais e o catalisador, abre o menu
 * quando formado e avisa o {@link ResonatorManager} das mudanças em volta.
 */
public class ResonanceCoreBlock extends BaseEntityBlock {

    public static final MapCodec<ResonanceCoreBlock> CODEC = simpleCodec(ResonanceCoreBlock::new);

    /** Gancho do cliente chamado ao clicar com a mão vazia num núcleo não formado (a projeção da estrutura). */
    public static volatile Consumer<BlockPos> projectionHook;

    /**
     * Shapes keyed by exact BlockState, filled once in the constructor; getShape only looks them
     * up.
     */
    private final Map<BlockState, VoxelShape> shapes;

    public ResonanceCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New cores start at BASIC tier, facing north and not formed.
        registerDefaultState(stateDefinition.any()
            .setValue(RouterBlock.TIER, RouterTier.BASIC)
            .setValue(ResonatorPartBlock.FACING, Direction.NORTH)
            .setValue(ResonatorPartBlock.FORMED, false));
        // formas por estado, tiradas do modelo resonance_core
        shapes = ArmilarShapes.tabela(this, "resonance_core");
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These three properties span every state: TIER drives pick-block and upgrades, and FORMED
        // gates the menu and the projection.
        builder.add(RouterBlock.TIER, ResonatorPartBlock.FACING, ResonatorPartBlock.FORMED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the facing comes from the placer; tier and formed keep their default values.
        return defaultBlockState().setValue(ResonatorPartBlock.FACING, ResonatorPartBlock.towardPlayer(context));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ResonanceCoreBlockEntity(pos, state);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // pick-block devolve o item com o tier do bloco
        return ResonanceCoreItem.withTier(asItem(), state.getValue(RouterBlock.TIER));
    }

    /**
     * Tier cards return early so their own item use runs. Any item that is neither a crystal nor a
     * catalyst passes on to the default interaction.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hit) {
        // os cartões de tier têm o próprio uso
        if (stack.getItem() instanceof TierCoreItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        boolean crystal = stack.getItem() instanceof SignalCrystalItem;
        if (!crystal && !CoreCatalyst.isCatalyst(stack.getItem())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ResonanceCoreBlockEntity be) {
            // For crystals, insertCrystal returns the leftover, so used is held minus leftover (3
            // held, 1 left gives 2 used); for catalyst, addCatalyst returns the amount taken
            // directly.
            int used = crystal ? stack.getCount() - be.insertCrystal(stack).getCount()
                : be.addCatalyst(stack);
            // When nothing was taken, the player sees why. Otherwise the held stack shrinks,
            // unless the player has infinite materials.
            if (used == 0) {
                player.displayClientMessage(refusal(be, stack, crystal), true);
            } else if (!player.hasInfiniteMaterials()) {
                stack.shrink(used);
            }
        }
        // Both sides report success so the client also swings, though only the server changes
        // anything.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Picks the reason in order. For a crystal, it is cracked or else the chambers are full. For a
     * catalyst, the first check is whether the tier accepts it, then whether a different catalyst
     * is already loaded (redstone above zero and another item). Otherwise the redstone store is
     * reported as full.
     */
    private static Component refusal(ResonanceCoreBlockEntity be, ItemStack stack, boolean crystal) {
        if (crystal) {
            return Component.translatable(SignalCrystalItem.isCracked(stack)
                ? "block.wirelessautomate.resonance_core.cracked_crystal"
                : "block.wirelessautomate.resonance_core.chambers_full");
        }
        if (!CoreCatalyst.accepts(be.tier(), stack.getItem())) {
            return CoreCatalyst.refusal(be.tier());
        }
        if (be.redstone() > 0 && !stack.is(be.catalyst().item())) {
            return Component.translatable("block.wirelessautomate.resonance_core.catalyst_mixed",
                be.catalyst().stack().getHoverName());
        }
        return Component.translatable("block.wirelessautomate.resonance_core.redstone_full",
            ResonanceCoreBlockEntity.MAX_REDSTONE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
        BlockHitResult hit) {
        // só a mão vazia interage
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            // The volatile hook is read once into a local so the null check and the call see the
            // same value.
            Consumer<BlockPos> hook = projectionHook;
            if (!player.isShiftKeyDown()
                && !state.getValue(ResonatorPartBlock.FORMED)
                && hook != null) {
                hook.accept(pos.immutable());
            }
        } else if (level.getBlockEntity(pos) instanceof ResonanceCoreBlockEntity be) {
            if (player.isShiftKeyDown()) {
                // Sneaking puts the last crystal straight into the main hand, which the check
                // above proved empty.
                ItemStack taken = be.takeLastCrystal();
                if (!taken.isEmpty()) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, taken);
                }
            } else if (state.getValue(ResonatorPartBlock.FORMED) && player instanceof ServerPlayer sp) {
                ResonatorMenu.open(sp, be);
            } else {
                // An unformed core, or a player that is not a ServerPlayer, gets a status line
                // instead of the menu.
                player.displayClientMessage(ResonatorStatus.line(be), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Sobe o núcleo em {@code pos} para {@code newTier}, se o tier atual aceitar o cartão. Fora do
     * modo criativo consome um coração de ressonador do tier alvo do inventário do jogador. Devolve
     * {@code true} se o upgrade foi aceito.
     */
    public static boolean tryUpgrade(Level level, BlockPos pos, RouterTier newTier, @Nullable RouterTier originTier, @Nullable Player player) {
        // Fails with no side effects when the block is not a core, the current tier refuses the
        // card for this origin and target, or there is no player.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ResonanceCoreBlock) || !state.getValue(RouterBlock.TIER).acceptsCard(originTier, newTier)
            || player == null) {
            return false;
        }
        // Players without instabuild must carry a heart of the target tier. One is consumed on
        // both sides before the state change, while the missing-heart message is sent only by the
        // server.
        if (!player.getAbilities().instabuild) {
            ItemStack heart = ResonatorHeartItem.find(player, newTier);
            if (heart == null) {
                if (!level.isClientSide) {
                    player.displayClientMessage(Component.translatable(
                        "block.wirelessautomate.resonance_core.needs_heart",
                            Component.translatable(newTier.translationKey())).withStyle(ChatFormatting.RED), true);
                }
                return false;
            }
            heart.shrink(1);
        }
        // Only the server writes the new tier and revalidates formation against it; the client
        // still returns true.
        if (level instanceof ServerLevel sl) {
            sl.setBlockAndUpdate(pos, state.setValue(RouterBlock.TIER, newTier));
            if (sl.getBlockEntity(pos) instanceof ResonanceCoreBlockEntity be) {
                ResonatorFormation.revalidate(sl, be);
            }
        }
        return true;
    }

    /**
     * Revalida a formação no tick agendado do bloco.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof ResonanceCoreBlockEntity be) {
            ResonatorFormation.revalidate(level, be);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        ResonatorManager.blockChanged(level, pos, oldState, state);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only replacing the block with another block tears down. A state change of the same
        // block, such as a tier or formed toggle, skips this.
        if (!state.is(newState.getBlock())) {
            if (level instanceof ServerLevel sl
                && sl.getBlockEntity(pos) instanceof ResonanceCoreBlockEntity be) {
                // desmonta a estrutura e derruba cristais e catalisador
                if (be.formed()) {
                    // Disassembly runs before the manager forgets the entity, while the core still
                    // counts as formed.
                    ResonatorFormation.disassemble(sl, be);
                }
                ResonatorManager.remove(be);
                for (ItemStack crystal : be.crystals()) {
                    if (!crystal.isEmpty()) {
                        // Crystals drop at the block's corner coordinates. The catalyst is popped
                        // only when redstone is above zero, as its stack comes from the stored
                        // catalyst.
                        Containers.dropItemStack(sl, pos.getX(), pos.getY(), pos.getZ(), crystal);
                    }
                }
                if (be.redstone() > 0) {
                    Block.popResource(sl, pos, be.catalyst().stack());
                }
            }
        }
        // Notifies the manager on every removal, including same-block state changes. This happens
        // before super.onRemove, which removes the block entity when the block itself changes.
        ResonatorManager.blockChanged(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
