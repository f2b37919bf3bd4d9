package io.github.sylelor.wirelessautomate.linker;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.RemoteRouterMenu;
import io.github.sylelor.wirelessautomate.menu.TabletClick;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.packet.LinkerOpenListPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * Modo {@code OPEN}: abre a remota de um roteador pela interação comum, sem
 * vínculo.
 *
 * <p>Elegível é o roteador que enxerga o bloco, ancorado ou remoto. Uma máquina
 * vista por mais de uma remota pergunta qual abrir; uma que nenhuma enxerga,
 * não abre nada.
 */
public final class LinkerOpen {
    /** Teto de opções no menu. */
    public static final int MAX_CHOICES = 16;

    private LinkerOpen() {}

    public enum Kind { ATTACHED, REMOTE }

    /** Uma remota disponível, como o cliente a exibe. */
    public record Choice(BlockPos router, Kind kind, int distance, String name) {
        /**
         * Router names travel capped at 64 characters by stringUtf8(64).
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Choice> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            Choice::router,
            NeoForgeStreamCodecs.enumCodec(Kind.class),
            Choice::kind,
            ByteBufCodecs.VAR_INT,
            Choice::distance,
            ByteBufCodecs.stringUtf8(64),
            Choice::name,
            Choice::new
        );
    }

    /**
     * As remotas capazes de abrir a máquina em {@code pos}: plugadas a ela ou
     * com o bloco no alcance, e das quais o jogador pode chegar perto. Os
     * ancorados vêm antes (o mais perto primeiro), depois os remotos (mais
     * perto primeiro).
     */
    public static List<RouterBlockEntity> candidates(ServerPlayer player, BlockPos pos, InteractionHand hand) {
        ServerLevel level = player.serverLevel();
        // An unloaded machine position yields no candidates, so the click ends in the "none"
        // message.
        if (!level.isLoaded(pos)) {
            return List.of();
        }
        // Attached routers go first and remote ones are appended only if not already present, so a
        // router both attached and reaching the block appears once.
        List<RouterBlockEntity> search = new ArrayList<>(TabletClick.attachedRouters(level, pos));
        for (RouterBlockEntity remote : RemoteIndex.get().routersAt(level, pos)) {
            if (!search.contains(remote)) {
                search.add(remote);
            }
        }
        List<RouterBlockEntity> found = new ArrayList<>(search.size());
        for (RouterBlockEntity router : search) {
            BlockPos routerPos = router.getBlockPos();
            // The reach, interaction and click checks apply to the router's position, not the
            // machine's.
            if (TabletMenu.inReach(player, router)
                && level.mayInteract(player, routerPos)
                && RangeLinks.clickAllowed(player, hand, routerPos)) {
                found.add(router);
            }
        }
        // Ancorados primeiro, depois pela distância; a posição desempata.
        found.sort(Comparator
            .comparing((RouterBlockEntity router) -> !attached(router, pos))
            .thenComparingInt(router -> RangeLinks.distance(router, pos))
            .thenComparingLong(router -> router.getBlockPos().asLong()));
        // subList is a view of found. With more than MAX_CHOICES routers, the farthest ones are
        // dropped and can't be picked.
        return found.size() > MAX_CHOICES ? found.subList(0, MAX_CHOICES) : found;
    }

    private static boolean attached(RouterBlockEntity router, BlockPos machine) {
        return machine.equals(router.machinePos());
    }

    /**
     * O clique do modo: abre a remota do roteador se houver uma; várias,
     * manda o menu de escolha.
     */
    public static void click(ServerPlayer player, ItemStack linker, BlockPos machinePos) {
        InteractionHand hand = handOf(player, linker);
        List<RouterBlockEntity> routers = candidates(player, machinePos, hand);
        if (routers.isEmpty()) {
            player.displayClientMessage(Component.translatable("item.wirelessautomate.linker.open.none"), true);
            return;
        }
        if (routers.size() == 1) {
            // A single candidate opens directly and no menu is sent.
            open(player, routers.getFirst(), machinePos);
            return;
        }
        List<Choice> choices = new ArrayList<>(routers.size());
        for (RouterBlockEntity router : routers) {
            choices.add(new Choice(
                router.getBlockPos(),
                attached(router, machinePos) ? Kind.ATTACHED : Kind.REMOTE,
                RangeLinks.distance(router, machinePos),
                RangeLinks.routerName(router).getString()
            ));
        }
        LinkerOpenListPayload payload = new LinkerOpenListPayload(machinePos, choices);
        // If the client lacks the channel, nothing is sent and the player gets no message.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * A escolha do menu. Revalida tudo antes de abrir: a máquina pode ter sido
     * quebrada, a remota pode ter sumido ou deixado o alcance enquanto o menu
     * esteve na tela.
     */
    public static boolean pick(ServerPlayer player, BlockPos machinePos, BlockPos routerPos) {
        // Only the first hand holding an OPEN linker is checked. Candidates are rebuilt for that
        // hand, so a router that left reach or range is refused.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof LinkerItem && LinkerItem.mode(stack) == LinkerMode.OPEN) {
                for (RouterBlockEntity router : candidates(player, machinePos, hand)) {
                    if (router.getBlockPos().equals(routerPos)) {
                        open(player, router, machinePos);
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /** Segura um linker em {@code OPEN} em alguma das mãos? */
    public static boolean holdsOpenLinker(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof LinkerItem && LinkerItem.mode(stack) == LinkerMode.OPEN) {
                return true;
            }
        }
        return false;
    }

    private static InteractionHand handOf(ServerPlayer player, ItemStack linker) {
        // This compares by identity. Any stack that isn't the exact main-hand instance counts as
        // off hand.
        return player.getItemInHand(InteractionHand.MAIN_HAND) == linker
            ? InteractionHand.MAIN_HAND
            : InteractionHand.OFF_HAND;
    }

    private static void open(ServerPlayer player, RouterBlockEntity router, BlockPos machinePos) {
        // Máquina remota: edita pelo índice dela no roteador; sem índice, fica o ancorado.
        EditTargetRef target = EditTargetRef.ATTACHED;
        // For a remote machine, the router edits its entry by index. If the machine is missing
        // from the list (idx < 0) or resolve gives null, the attached target is kept.
        if (!attached(router, machinePos)) {
            int idx = router.remoteMachines().index(machinePos);
            EditTargetRef remote = idx < 0 ? null : EditTargetRef.resolve(router, EditTarget.machine(idx), machinePos, null);
            if (remote != null) {
                target = remote;
            }
        }
        RemoteRouterMenu.open(player, router, target);
    }
}
