/*
 * Builds the end-to-end steps that check the Pattern Dock: its screen in several scenarios, the
 * Linker's reach cube, a block of each tier and its animations. dockSteps only appends steps to
 * the list it is given. Each scenario is built on the server through E2eWorld.onServer, then
 * opened on the client, and the received DockStatePayload is checked before captures are taken.
 * Every block placed is recorded in PLACED so that clear can remove it. All phases share one dock
 * position, chosen by the first build. lowConfig saves the Emerald tier config before lowering it,
 * and restoreConfig puts it back.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.dock.DockScreen;
import io.github.sylelor.wirelessautomate.client.linker.ReachPaint;
import io.github.sylelor.wirelessautomate.dock.DockAe2;
import io.github.sylelor.wirelessautomate.dock.DockColors;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockLinks;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.DockStatus;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.packet.DockStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Passos de ponta a ponta da Doca: os cen&aacute;rios da tela, o cubo de alcance do Vinculador e os blocos de cada
 *  tier. As capturas da tela saem no tema claro e no escuro. */
final class E2eDockSteps {

    /**
     * Never instantiated; the class only offers static step builders.
     */
    private E2eDockSteps() {
    }

    /**
     * A scenario builder that build runs on the server thread with the dock position; inUse,
     * fresh, lowConfig and the lambdas in reach and models all fit it.
     */
    @FunctionalInterface
    private interface Scenario {
        void build(MinecraftServer server, ServerLevel level, BlockPos start);
    }

    /**
     * While no screen is open, the open step repeats the use action every 40 ticks of the step: at
     * ticks 40, 80, 120 and so on, never at tick 0.
     */
    private static final int OPEN_RETRY_TICKS = 40;
    /**
     * Hotbar slot where the reach steps park the Linker and take it back from; the stash step and
     * the take-back step must use the same slot.
     */
    private static final int STASH_SLOT = 8;

    /**
     * Sides are Direction ordinals, used as indexes into dock sides and payload lines; with
     * vanilla order NORTH is 2 and EAST is 5.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    private static final int SOUTH = Direction.SOUTH.ordinal();
    private static final int EAST = Direction.EAST.ordinal();
    private static final int WEST = Direction.WEST.ordinal();
    private static final int UP = Direction.UP.ordinal();
    /**
     * When false, checks that depend on AE2 blocks, such as the provider lock state, are skipped.
     */
    private static final boolean AE2 = DockAe2.LOADED;

    /**
     * Values lowConfig writes into the Emerald tier; the opened low-config screen must then report
     * radius 12 and max 24.
     */
    private static final int LOW_RADIUS = 12;
    private static final int LOW_MAX = 24;

    /**
     * Every position where a scenario set a block, in placement order. clear turns them to air
     * last-first and empties the list, so each build starts from an empty area. The list is shared
     * across all steps.
     */
    private static final List<BlockPos> PLACED = new ArrayList<>();
    /** A configura&ccedil;&atilde;o de Esmeralda como estava antes da baixada. {@code null} quando nada foi
     *  alterado. */
    private static Integer savedRadius;
    /**
     * Set together with savedRadius in lowConfig; restoreConfig tests only savedRadius, so the two
     * must always be null or non-null together.
     */
    private static Integer savedMax;

    // ========================================================================================================
    // As fases
    // ========================================================================================================

    /** Os cen&aacute;rios da tela (tamb&eacute;m em portugu&ecirc;s, se a variante pedir), o cubo de alcance, os
     *  blocos dos tiers e as anima&ccedil;&otilde;es. */
    static void dockSteps(List<DevEndToEnd.Step> steps) {
        // The player's UUID is read on the client while the list is built; server lambdas later
        // use it to find the matching ServerPlayer.
        UUID id = Minecraft.getInstance().player.getUUID();
        // A one-element array, so lambdas created now can see the position that the first build
        // step picks later.
        BlockPos[] dock = new BlockPos[1];

        // Closes any screen left by earlier steps before the first scenario opens the dock.
        steps.add(E2eSteps.close("Doca: fechar a tela de antes"));
        // The English round uses an empty tag, so its captures carry no language suffix.
        round(steps, id, dock, "");
        // Runs only if the variant asks for it. The Portuguese round uses the "-pt" suffix and
        // switches back to en_us, so later steps run in English.
        E2eVariants.pt(steps, () -> {
            steps.add(E2eSteps.language("pt_br"));
            round(steps, id, dock, "-pt");
            steps.add(E2eSteps.language("en_us"));
        });
        // The reach and tier phases reuse dock[0], which was chosen during the first round.
        reach(steps, id, dock);
        models(steps, id, dock);
        E2eDockAnimSteps.animationSteps(steps);

        // Final cleanup puts the config back and removes every recorded block; it passes once the
        // client sees air at the dock position.
        steps.add(new DevEndToEnd.Step("Doca: tirar os blocos", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    restoreConfig();
                    clear(server.overworld());
                    return null;
                }),
                () -> Minecraft.getInstance().level.getBlockState(dock[0]).isAir(), () -> "Doca no cliente"));
    }

    /**
     * Builds, opens, checks, captures and closes three scenarios in order. The last step undoes
     * the lowered config; build also restores it before each scenario.
     */
    private static void round(List<DevEndToEnd.Step> steps, UUID id, BlockPos[] dock, String tag) {
        steps.add(build("Doca: base em uso" + tag, id, dock, E2eDockSteps::inUse));
        // Expected in-use totals: north 8+4=12, east 6+2=8, south 6 and west 2+2=4, which gives
        // 30. Nine north machines are marked working, and the two west positions below the world
        // are unloaded.
        steps.add(open("Doca: abrir a base em uso" + tag, dock,
                st -> st.total() == 30
                        && line(st, NORTH).working() == 9
                        && state(st, EAST) == DockStatus.State.ALL_FULL
                        && state(st, SOUTH) == DockStatus.State.NO_PROVIDER
                        && line(st, WEST).unloaded() == 2
                        && state(st, UP) == DockStatus.State.NO_MACHINES));
        shot(steps, "doca-uso" + tag);
        // The tooltip capture, hovering row 3, is taken only in the untagged English round.
        if (tag.isEmpty()) {
            hovered(steps, "doca-uso-dica", 3);
        }
        steps.add(E2eSteps.close("Doca: fechar a base em uso" + tag));

        steps.add(build("Doca: rec\u00e9m-colocada" + tag, id, dock, E2eDockSteps::fresh));
        // On a fresh basic dock no machines are linked: north has a provider but no machines, and
        // south has neither.
        steps.add(open("Doca: abrir a rec\u00e9m-colocada" + tag, dock,
                st -> st.total() == 0
                        && state(st, NORTH) == DockStatus.State.NO_MACHINES
                        && state(st, SOUTH) == DockStatus.State.FREE));
        shot(steps, "doca-nova" + tag);
        steps.add(E2eSteps.close("Doca: fechar a rec\u00e9m-colocada" + tag));

        steps.add(build("Doca: config baixada" + tag, id, dock, E2eDockSteps::lowConfig));
        // Out-of-reach counts match the column machines at x offset -14, which lie beyond radius
        // 12: four on the north and two on the east. The east provider lock is required only with
        // AE2.
        steps.add(open("Doca: abrir a config baixada" + tag, dock,
                st -> st.max() == LOW_MAX && st.radius() == LOW_RADIUS
                        && line(st, NORTH).outOfReach() == 4
                        && line(st, EAST).outOfReach() == 2
                        && state(st, NORTH) == DockStatus.State.PROVIDER_FULL
                        && state(st, SOUTH) == DockStatus.State.CRAFTING_PATTERN
                        && state(st, WEST) == DockStatus.State.MIXED
                        && (!AE2 || state(st, EAST) == DockStatus.State.PROVIDER_LOCK)));
        shot(steps, "doca-config" + tag);
        steps.add(E2eSteps.close("Doca: fechar a config baixada" + tag));

        // Restores the Emerald values straight after the low-config round, so the next round and
        // later phases see the originals; its check always passes.
        steps.add(new DevEndToEnd.Step("Doca: config de volta" + tag, 20_000L,
                () -> E2eWorld.onServer(server -> {
                    restoreConfig();
                    return null;
                }), () -> true, () -> ""));
    }

    // ========================================================================================================
    // O cubo de alcance
    // ========================================================================================================

    /** O Vinculador com a Doca escolhida mostra o cubo de alcance; guardado, o cubo some, e volta ao pegar o
     *  Vinculador de novo ou pelo pedido depois de esquecido. */
    private static void reach(List<DevEndToEnd.Step> steps, UUID id, BlockPos[] dock) {
        // Holds the player's position from before the Linker steps, so the last step can teleport
        // the player back.
        Vec3[] back = new Vec3[1];

        // Oito fornalhas ligadas, quatro ao norte e quatro ao sul.
        steps.add(build("Doca: cubo do alcance", id, dock, (server, level, start) -> {
            PatternDockBlockEntity dp = placeDock(level, start, RouterTier.BASIC);
            dp.batchChanges(() -> {
                link(level, dp, NORTH, Blocks.FURNACE, row(start, -3, 2, 4));
                link(level, dp, SOUTH, Blocks.FURNACE, row(start, -3, 4, 4));
            });
        }));
        // Gives a fresh Linker and chooses the dock's NORTH side on the server. The check waits
        // until the cube shows all 8 machines, the held Linker reports a dock, and at least 4 step
        // ticks have passed.
        steps.add(new DevEndToEnd.Step("Doca: Vinculador com a Doca escolhida", 20_000L,
                () -> {
                    // Read on the client before the server call, because the server-side lambda
                    // only runs later.
                    back[0] = Minecraft.getInstance().player.position();
                    E2eWorld.onServer(server -> {
                        ServerPlayer sp = server.getPlayerList().getPlayer(id);
                        ItemStack linker = new ItemStack(ModItems.LINKER.get());
                        sp.setItemInHand(InteractionHand.MAIN_HAND, linker);
                        DockLinks.choose(sp, linker,
                                (PatternDockBlockEntity) sp.serverLevel().getBlockEntity(dock[0]), NORTH);
                        return null;
                    });
                },
                () -> ReachPaint.shown()
                        && ReachPaint.machineCount() == 8
                        && LinkerItem.dock(Minecraft.getInstance().player.getMainHandItem()) != null
                        && DevEndToEnd.stepTicks >= 4,
                () -> "cubo " + ReachPaint.shown() + ", m\u00e1quinas " + ReachPaint.machineCount()
                        + ", m\u00e3o " + Minecraft.getInstance().player.getMainHandItem()));
        steps.add(E2eRepairerSteps.cameraShot("doca-cubo", id, () -> dock[0],
                new double[]{9, 8, -13}, 0.5));

        // Guardar o Vinculador no invent&aacute;rio esconde o cubo sem esquec&ecirc;-lo.
        steps.add(new DevEndToEnd.Step("Doca: guardar o Vinculador esconde o cubo", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(id);
                    ItemStack held = sp.getMainHandItem().copy();
                    sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    sp.getInventory().setItem(STASH_SLOT, held);
                    return null;
                }),
                () -> !ReachPaint.shown()
                        && ReachPaint.stored()
                        && DevEndToEnd.stepTicks >= 4,
                () -> "\u00e0 mostra " + ReachPaint.shown() + ", guardado " + ReachPaint.stored()));
        steps.add(new DevEndToEnd.Step("Doca: pegar o Vinculador de novo mostra o cubo", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(id);
                    sp.setItemInHand(InteractionHand.MAIN_HAND,
                            sp.getInventory().getItem(STASH_SLOT).copy());
                    sp.getInventory().setItem(STASH_SLOT, ItemStack.EMPTY);
                    return null;
                }),
                () -> ReachPaint.shown() && ReachPaint.machineCount() == 8,
                () -> "\u00e0 mostra " + ReachPaint.shown()
                        + ", m\u00e1quinas " + ReachPaint.machineCount()));

        // O cubo esquecido volta pelo pedido.
        steps.add(new DevEndToEnd.Step("Doca: o cubo esquecido volta pelo pedido", 20_000L,
                ReachPaint::clear,
                () -> ReachPaint.shown()
                        && ReachPaint.machineCount() == 8,
                () -> "\u00e0 mostra " + ReachPaint.shown()
                        + ", m\u00e1quinas " + ReachPaint.machineCount()));

        // O jogador volta ao lugar de antes, sem voar e de m&atilde;o vazia.
        steps.add(new DevEndToEnd.Step("Doca: devolver o jogador", 20_000L, () -> E2eWorld.onServer(server -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            sp.getAbilities().flying = false;
            sp.onUpdateAbilities();
            sp.teleportTo(sp.serverLevel(), back[0].x, back[0].y, back[0].z, sp.getYRot(), 0f);
            return null;
        }), () -> !ReachPaint.shown(), () -> "o cubo continua \u00e0 mostra"));
    }

    // ========================================================================================================
    // Os modelos por tier
    // ========================================================================================================

    /** Uma Doca de cada tier carregado, lado a lado, fotografada de longe, de perto, &agrave; noite e a 8 e 16
     *  blocos. */
    private static void models(List<DevEndToEnd.Step> steps, UUID id, BlockPos[] dock) {
        // back keeps the player's position for the final teleport; elite keeps the Elite dock's
        // position for the close-up shots.
        Vec3[] back = new Vec3[1];
        BlockPos[] elite = new BlockPos[1];
        // Tiers are placed two blocks apart and centred on start: offset = 2*(i - size/2). With
        // five loaded tiers this gives -4, -2, 0, 2, 4; with four tiers it gives -4, -2, 0, 2.
        // elite[0] is set only when ELITE is loaded.
        steps.add(build("Doca: os blocos dos tiers", id, dock, (server, level, start) -> {
            // Uma fila centrada em start, com um bloco vazio entre uma Doca e a seguinte.
            List<RouterTier> tiers = new ArrayList<>();
            for (RouterTier tier : RouterTier.values()) {
                if (tier.loaded()) {
                    tiers.add(tier);
                }
            }
            for (int i = 0; i < tiers.size(); i++) {
                BlockPos place = start.offset(2 * (i - tiers.size() / 2), 0, 0);
                placeDock(level, place, tiers.get(i));
                if (tiers.get(i) == RouterTier.ELITE) {
                    elite[0] = place;
                }
            }
        }));
        // Stores the position and clears the overlay message before the camera shots begin.
        steps.add(new DevEndToEnd.Step("Doca: guardar a posi\u00e7\u00e3o do jogador", 20_000L,
                () -> {
                    back[0] = Minecraft.getInstance().player.position();
                    Minecraft.getInstance().gui.setOverlayMessage(Component.empty(), false);
                },
                () -> true, () -> ""));
        // The wide shot aims one block west of dock[0].
        steps.add(E2eRepairerSteps.cameraShot("doca-blocos", id,
                () -> dock[0].offset(-1, 0, 0), new double[]{1, 3.5, 7}, 0.5));
        steps.add(E2eRepairerSteps.cameraShot("doca-perto", id, () -> elite[0],
                new double[]{1.4, 1.1, -1.7}, 0.5));
        // Noite para a captura do circuito aceso; a hora de antes volta depois.
        long[] dayTime = new long[1];
        // Saves the current day time, then sets 18000. The check waits until the client's time
        // modulo 24000 equals 18000 and at least 20 step ticks have passed.
        steps.add(new DevEndToEnd.Step("Doca: noite, para o circuito aceso", 20_000L, () -> E2eWorld.onServer(server -> {
            dayTime[0] = server.overworld().getDayTime();
            server.overworld().setDayTime(18000);
            return null;
        }), () -> Minecraft.getInstance().level.getDayTime() % 24000 == 18000 && DevEndToEnd.stepTicks >= 20,
                () -> "hora no cliente " + Minecraft.getInstance().level.getDayTime()));
        // The action does nothing; the capture happens in the check, which then passes.
        steps.add(new DevEndToEnd.Step("captura doca-noite", 20_000L, () -> {
        }, () -> {
            DevEndToEnd.capture(Minecraft.getInstance(), "doca-noite");
            return true;
        }, () -> "doca-noite.png"));
        // Puts back the day time saved by the night step, which must have run first.
        steps.add(new DevEndToEnd.Step("Doca: dia de volta", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    server.overworld().setDayTime(dayTime[0]);
                    return null;
                }), () -> true, () -> ""));
        steps.add(E2eRepairerSteps.cameraShot("doca-8", id, () -> elite[0],
                new double[]{2, 2, 7.5}, 0.5));
        steps.add(E2eRepairerSteps.cameraShot("doca-16", id, () -> elite[0],
                new double[]{4, 4, 15}, 0.5));
        // Turns flying off and teleports back. The check accepts a squared distance below 0.01,
        // which is within 0.1 block of the saved position.
        steps.add(new DevEndToEnd.Step("Doca: devolver o jogador depois dos blocos", 20_000L, () -> E2eWorld.onServer(server -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            sp.getAbilities().flying = false;
            sp.onUpdateAbilities();
            sp.teleportTo(sp.serverLevel(), back[0].x, back[0].y, back[0].z, sp.getYRot(), 0f);
            return null;
        }), () -> Minecraft.getInstance().player.position().distanceToSqr(back[0]) < 1e-2,
                () -> "jogador em " + Minecraft.getInstance().player.position()));
    }

    // ========================================================================================================
    // Montagem, abertura e inspe&ccedil;&atilde;o
    // ========================================================================================================

    /** Monta um cen&aacute;rio limpo em {@code pos[0]} (perto do jogador, escolhida na primeira vez) e espera a Doca
     *  chegar ao cliente. */
    private static DevEndToEnd.Step build(String line, UUID id, BlockPos[] pos, Scenario expected) {
        // Each build empties the hand, restores the config, clears the old blocks and only then
        // runs the scenario. This way leftovers from an earlier or failed step cannot leak in. The
        // step passes once the client has a PatternDockBlockEntity at pos[0].
        return new DevEndToEnd.Step(line, 20_000L, () -> E2eWorld.onServer(server -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            ServerLevel level = sp.serverLevel();
            // The first build picks two blocks west and three south of the player; every later
            // build reuses that spot.
            if (pos[0] == null) {
                pos[0] = sp.blockPosition().offset(-2, 0, 3);
            }
            // M&atilde;o vazia: um Vinculador deixado ali mostraria o cubo nas capturas.
            sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            restoreConfig();
            clear(level);
            expected.build(server, level, pos[0]);
            return null;
        }), () -> Minecraft.getInstance().level.getBlockEntity(pos[0]) instanceof PatternDockBlockEntity,
                () -> "Doca no cliente");
    }

    /** Uma Doca Elite em uso: m&aacute;quinas em quatro lados, parte trabalhando, duas fora da altura do mundo e
     *  entregas recusadas a leste. */
    private static void inUse(MinecraftServer server, ServerLevel level, BlockPos dockPos) {
        // Elite dock with providers on north, east, west and up.
        PatternDockBlockEntity dp = placeDock(level, dockPos, RouterTier.ELITE);
        providers(level, dockPos, Direction.NORTH, Direction.EAST, Direction.WEST, Direction.UP);
        // Used as the last-active time for the machines that working marks.
        long now = server.getTickCount();

        // North: a row of 8 at z+3 from x-9, plus a column of 4 at x-14 from z-3. East: a row of 6
        // at z+5 plus a column of 2 at x-14 from z+2. South: a row of 6 at z+7. West: a row of 2
        // at z+9.
        List<BlockPos> north = row(dockPos, -9, 3, 8);
        north.addAll(column(dockPos, -14, -3, 4));
        List<BlockPos> east = row(dockPos, -7, 5, 6);
        east.addAll(column(dockPos, -14, 2, 2));
        List<BlockPos> south = row(dockPos, -7, 7, 6);
        List<BlockPos> west = row(dockPos, -3, 9, 2);
        // Duas posi&ccedil;&otilde;es abaixo da altura m&iacute;nima: m&aacute;quinas ligadas que n&atilde;o carregam.
        int bottom = level.getMinBuildHeight();
        west.add(new BlockPos(dockPos.getX() - 5, bottom - 1, dockPos.getZ() + 9));
        west.add(new BlockPos(dockPos.getX() - 4, bottom - 2, dockPos.getZ() + 9));

        dp.batchChanges(() -> {
            link(level, dp, NORTH, Blocks.FURNACE, north);
            // machine uses the modded block when it is registered, otherwise the vanilla fallback.
            link(level, dp, EAST,
                    machine("mekanism:crusher", Blocks.BLAST_FURNACE), east);
            link(level, dp, SOUTH,
                    machine("mekanism:enrichment_chamber", Blocks.SMOKER), south);
            link(level, dp, WEST, machine("ae2:inscriber", Blocks.CRAFTER), west);
        });
        // The count must not exceed the machines on that side, because working indexes the list
        // directly; north has 12, east 8 and west 4.
        working(dp, NORTH, 9, now);
        working(dp, EAST, 8, now);
        working(dp, WEST, 1, now);
        // The east refusal is set to ALL_FULL, the state the in-use check expects on that side.
        DockDelivery.refuse(dp, EAST, DockStatus.ALL_FULL);
    }

    /** Uma Doca b&aacute;sica rec&eacute;m-colocada, s&oacute; com o provedor ao norte. */
    private static void fresh(MinecraftServer server, ServerLevel level, BlockPos dockPos) {
        placeDock(level, dockPos, RouterTier.BASIC);
        providers(level, dockPos, Direction.NORTH);
    }

    /** A Esmeralda baixada a raio 12 e 24 m&aacute;quinas, com um estado diferente em cada lado. */
    private static void lowConfig(MinecraftServer server, ServerLevel level, BlockPos dockPos) {
        // The current values are saved before they are overwritten, so restoreConfig can put them
        // back.
        savedRadius = Config.TIERS.get(RouterTier.EMERALD).machineRadius().get();
        savedMax = Config.TIERS.get(RouterTier.EMERALD).maxMachines().get();
        Config.TIERS.get(RouterTier.EMERALD).machineRadius().set(LOW_RADIUS);
        Config.TIERS.get(RouterTier.EMERALD).maxMachines().set(LOW_MAX);

        // Same north and east layout as inUse, with its two x-14 columns; south gets 6 and west
        // gets 4 machines from x-5 at z+9.
        PatternDockBlockEntity dp = placeDock(level, dockPos, RouterTier.ELITE);
        providers(level, dockPos, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
        long now = server.getTickCount();
        List<BlockPos> north = row(dockPos, -9, 3, 8);
        north.addAll(column(dockPos, -14, -3, 4));
        List<BlockPos> east = row(dockPos, -7, 5, 6);
        east.addAll(column(dockPos, -14, 2, 2));
        dp.batchChanges(() -> {
            link(level, dp, NORTH, Blocks.FURNACE, north);
            link(level, dp, EAST,
                    machine("mekanism:crusher", Blocks.BLAST_FURNACE), east);
            link(level, dp, SOUTH,
                    machine("mekanism:enrichment_chamber", Blocks.SMOKER),
                    row(dockPos, -7, 7, 6));
            link(level, dp, WEST, machine("ae2:inscriber", Blocks.CRAFTER),
                    row(dockPos, -5, 9, 4));
        });
        dp.reachChanged();
        // All 12 north machines are working, and the north side is marked provider-full to match
        // the expected PROVIDER_FULL state.
        working(dp, NORTH, 12, now);
        dp.side(NORTH).setProviderFull(true);
        DockDelivery.refuse(dp, SOUTH, DockStatus.CRAFTING_PATTERN);
        DockDelivery.refuse(dp, WEST, DockStatus.MIXED);
        // The east neighbour holds the provider placed by providers above, so the east line can
        // report the lock.
        lockUntilResult(level, dockPos.relative(Direction.EAST));
    }

    /** Com AE2, p&otilde;e o provedor em {@code pos} no modo &quot;travar at&eacute; o resultado&quot; pelo NBT. */
    private static void lockUntilResult(ServerLevel level, BlockPos port) {
        // Saves the block entity's full NBT, sets the mode key, loads it back and marks it
        // changed. It does nothing without AE2 or when no block entity is there.
        BlockEntity blockEntity = level.getBlockEntity(port);
        if (!AE2 || blockEntity == null) {
            return;
        }
        CompoundTag data = blockEntity.saveWithoutMetadata(level.registryAccess());
        data.putString("lock_crafting_mode", "LOCK_UNTIL_RESULT");
        blockEntity.loadWithComponents(data, level.registryAccess());
        blockEntity.setChanged();
    }

    /**
     * Sets the dock with the given tier property, records the position for clear and casts the new
     * block entity; the cast assumes the dock block creates a PatternDockBlockEntity.
     */
    private static PatternDockBlockEntity placeDock(ServerLevel level, BlockPos at, RouterTier tier) {
        level.setBlockAndUpdate(at, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, tier));
        PLACED.add(at);
        return (PatternDockBlockEntity) level.getBlockEntity(at);
    }

    /** Provedores de padr&otilde;es do AE2 nos lados dados; sem AE2, nada. */
    private static void providers(ServerLevel level, BlockPos at, Direction... sides) {
        // The block registry has a default value of air, so an unknown id, for example when AE2 is
        // absent, comes back as air and no providers are placed.
        Block provider = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2:pattern_provider"));
        if (provider == Blocks.AIR) {
            return;
        }
        for (Direction side : sides) {
            BlockPos pos = at.relative(side);
            level.setBlockAndUpdate(pos, provider.defaultBlockState());
            PLACED.add(pos);
        }
    }

    /**
     * Returns count positions stepping along +x from x offset dx at fixed z offset dz. For
     * example, row(at, -3, 2, 4) gives x-3 to x0 at z+2.
     */
    private static List<BlockPos> row(BlockPos at, int dx, int dz, int count) {
        List<BlockPos> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(at.offset(dx + i, 0, dz));
        }
        return list;
    }

    /**
     * Like row, but steps along +z from z offset dz at fixed x offset dx.
     */
    private static List<BlockPos> column(BlockPos at, int dx, int dz, int count) {
        List<BlockPos> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(at.offset(dx, 0, dz + i));
        }
        return list;
    }

    /** Liga as posi&ccedil;&otilde;es ao lado da Doca; s&oacute; coloca o bloco nas que est&atilde;o dentro da altura
     *  do mundo. */
    private static void link(ServerLevel level, PatternDockBlockEntity dock, int side, Block block,
            List<BlockPos> positions) {
        // Every position is linked under the block's registry key, but only positions within build
        // height get the block and are recorded for clear.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        for (BlockPos pos : positions) {
            if (!level.isOutsideBuildHeight(pos)) {
                level.setBlockAndUpdate(pos, block.defaultBlockState());
                PLACED.add(pos);
            }
            dock.link(side, pos, id, -1);
        }
    }

    private static Block machine(String id, Block fallback) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        return block == Blocks.AIR ? fallback : block;
    }

    /**
     * Marks the first count machines of the side as last active at now.
     */
    private static void working(PatternDockBlockEntity dock, int side, int count, long now) {
        DockSide dockSide = dock.side(side);
        for (int i = 0; i < count; i++) {
            dockSide.machines().get(i).setLastActive(now);
        }
    }

    private static void clear(ServerLevel level) {
        // Removes blocks in reverse placement order, then empties the list so a second call does
        // nothing.
        for (int i = PLACED.size() - 1; i >= 0; i--) {
            level.setBlockAndUpdate(PLACED.get(i), Blocks.AIR.defaultBlockState());
        }
        PLACED.clear();
    }

    /**
     * Acts only after lowConfig has saved values, and nulls them afterwards, so repeated calls are
     * harmless.
     */
    private static void restoreConfig() {
        if (savedRadius != null) {
            Config.TIERS.get(RouterTier.EMERALD).machineRadius().set(savedRadius);
            Config.TIERS.get(RouterTier.EMERALD).maxMachines().set(savedMax);
            savedRadius = null;
            savedMax = null;
        }
    }

    // ========================================================================================================
    // Utilit&aacute;rios
    // ========================================================================================================

    /** Captura a tela no tema claro e no escuro, conferindo que nenhum texto saiu cortado. */
    private static void shot(List<DevEndToEnd.Step> steps, String name) {
        // Captures and checks for clipped text in the light theme, then in the dark theme, then
        // switches back to light so later steps start from the light theme.
        steps.add(DevEndToEnd.capture(name));
        steps.add(noClip(name));
        steps.add(E2eDarkSteps.themeClick(name + ": tema escuro", GuiTheme.DARK));
        steps.add(DevEndToEnd.capture(name + "-escuro"));
        steps.add(noClip(name + "-escuro"));
        steps.add(E2eDarkSteps.themeClick(name + ": tema claro", GuiTheme.LIGHT));
    }

    private static void hovered(List<DevEndToEnd.Step> steps, String name, int row) {
        // Moves the mouse to the centre of the given row. The capture waits 8 step ticks so the
        // tooltip can appear; screen throws StepFailure if the dock screen is not open.
        steps.add(new DevEndToEnd.Step("captura " + name, 20_000L, () -> {
            int[] center = screen().rowCenter(row);
            E2eUi.moveMouse(center[0], center[1]);
        }, () -> {
            if (DevEndToEnd.stepTicks < 8) {
                return false;
            }
            DevEndToEnd.capture(Minecraft.getInstance(), name);
            return true;
        }, () -> name + ".png"));
        steps.add(noClip(name));
    }

    /** Nenhum texto da tela saiu cortado. */
    private static DevEndToEnd.Step noClip(String name) {
        // Waits at least 2 step ticks, then requires GuiText to report zero clipped texts.
        return new DevEndToEnd.Step(name + ": nenhum texto cortado", 20_000L, () -> {
        }, () -> DevEndToEnd.stepTicks >= 2 && GuiText.clipCount() == 0,
                () -> GuiText.clipCount() + " texto(s) cortado(s)");
    }

    private static DevEndToEnd.Step open(String name, BlockPos[] pos, Predicate<DockStatePayload> expected) {
        // Uses the block once, retrying as described above. It passes only when the open dock
        // screen belongs to pos[0], has received a state, and that state satisfies expected.
        return new DevEndToEnd.Step(name, 20_000L, () -> E2eUi.useOn(pos[0]),
                () -> {
                    if (Minecraft.getInstance().screen == null
                            && DevEndToEnd.stepTicks > 0
                            && DevEndToEnd.stepTicks % OPEN_RETRY_TICKS == 0) {
                        E2eUi.useOn(pos[0]);
                    }
                    return Minecraft.getInstance().screen instanceof DockScreen dock
                            && dock.getMenu().pos().equals(pos[0])
                            && dock.getMenu().state() != null
                            && expected.test(dock.getMenu().state());
                },
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)
                        + ", estado " + describeState());
    }

    /**
     * Returns the open dock screen, or fails the step with a description of whatever screen is
     * shown.
     */
    private static DockScreen screen() throws DevEndToEnd.StepFailure {
        if (Minecraft.getInstance().screen instanceof DockScreen dock) {
            return dock;
        }
        throw new DevEndToEnd.StepFailure("sem a tela da Doca: "
                + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    /**
     * Lines are indexed by Direction ordinal, the same index the sides use.
     */
    private static DockStatePayload.Line line(DockStatePayload state, int side) {
        return state.lines().get(side);
    }

    private static DockStatus.State state(DockStatePayload state, int side) {
        // The line stores the state as an ordinal of DockStatus.State.
        return DockStatus.State.values()[line(state, side).state()];
    }

    /**
     * Builds the failure text "total/max raio radius", then for each side in DockColors.ORDER:
     * state, linked/working, unloaded ("desc") and out-of-reach ("fora"). It returns "nenhum" when
     * no dock screen or state is available.
     */
    private static String describeState() {
        if (!(Minecraft.getInstance().screen instanceof DockScreen dock)
                || dock.getMenu().state() == null) {
            return "nenhum";
        }
        DockStatePayload s = dock.getMenu().state();
        StringBuilder out = new StringBuilder(
                s.total() + "/" + s.max() + " raio " + s.radius());
        for (int side : DockColors.ORDER) {
            DockStatePayload.Line l = line(s, side);
            out.append("; ").append(Direction.values()[side]).append(' ').append(state(s, side))
                    .append(' ').append(l.linked()).append('/').append(l.working())
                    .append(" desc ").append(l.unloaded())
                    .append(" fora ").append(l.outOfReach());
        }
        return out.toString();
    }
}
