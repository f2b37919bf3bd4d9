package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.repairer.RepairerScreen;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlock;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlockEntity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * Etapas de ponta a ponta do Reparador: fotos da tela em cada idioma e tema, e fotos do
 * bloco e do item de vários ângulos.
 */
final class E2eRepairerSteps {

    private static final long IDLE_ENERGY = 20_000L;
    private static final long WORK_ENERGY = 50_000L;
    private static final int FEED = 16;
    // Ticks de espera antes da foto do reparo em andamento.
    private static final int WORK_TICKS = 30;
    private static final int OPEN_RETRY_TICKS = 40;

    /** Janela pequena em que a tela tem de caber inteira na escala 3. */
    private static final int SMALL_W = 1366;
    private static final int SMALL_H = 768;

    /** Distância da câmera ao centro do bloco nas fotos de frente e de lado. */
    private static final double VIEW_DISTANCE = 2.0;
    /** Altura, dentro do bloco, para onde as fotos de frente e de lado olham. */
    private static final double VIEW_TARGET_Y = 0.45;
    /** Altura dos olhos do jogador acima dos pés. */
    static final double EYE_HEIGHT = 1.62;

    /** Vistas oblíquas: guinada e inclinação, em graus. */
    private static final double[][] OBLIQUE_VIEWS = {
            {45, 35},
            {45, -15},
            {135, 35},
            {135, -15}};

    private static final double OBLIQUE_DISTANCE = 1.8;

    /** Quantos blocos acima do Reparador fica o bloco das vistas oblíquas. */
    private static final int OBLIQUE_LIFT = 3;

    /** Altura, dentro do bloco, para onde as vistas oblíquas olham. */
    static final double GLASS_CENTER_Y = 10.0 / 16.0;

    /** Distância da vista quase de lado, perto do bloco. */
    static final double GRAZE_DISTANCE = 0.9;

    /** Ticks de espera depois do teleporte antes da captura. */
    private static final int BLOCK_SETTLE_TICKS = 20;

    private static final Direction[] FACINGS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private E2eRepairerSteps() {
    }

    /** Passos do Reparador: uma ronda da tela por idioma, depois as fotos do bloco. */
    static void repairerSteps(List<DevEndToEnd.Step> list) {
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // The one-slot array is filled by the first round's server step when it runs. All later
        // lambdas, including blockShots, read it from there.
        BlockPos[] pos = new BlockPos[1];

        // Closes any screen left open by earlier steps before the first click on the block.
        list.add(E2eSteps.close("Reparador: fechar a tela de antes"));
        round(list, playerId, pos, "");
        E2eVariants.pt(list, () -> {
            list.add(E2eSteps.language("pt_br"));
            round(list, playerId, pos, "-pt");
            // Volta para o inglês.
            list.add(E2eSteps.language("en_us"));
        });

        // This must come after the rounds, because pos[0] is only set by their first step.
        blockShots(list, playerId, pos);
        // The step waits until the client also sees air at pos[0].
        list.add(new DevEndToEnd.Step("Reparador: tirar o bloco", 20_000L, () -> E2eWorld.onServer(server -> {
            remove(server.overworld(), pos[0]);
            return null;
        }), () -> Minecraft.getInstance().level.getBlockState(pos[0]).isAir(),
                () -> "bloco no cliente"));
    }

    private static void round(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] pos, String suffix) {
        // O tema escuro só na primeira ronda, e só se estiver ligado.
        boolean withDark = suffix.isEmpty() && E2eVariants.darkOn();

        list.add(new DevEndToEnd.Step("Reparador: bloco novo" + suffix, 20_000L, () -> E2eWorld.onServer(server -> {
            // A mesma posição em todas as rondas.
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = player.serverLevel();
            // This is chosen only once: 3 blocks toward -X from where the player stands at that
            // moment. Later rounds reuse the same spot.
            if (pos[0] == null) {
                pos[0] = player.blockPosition().offset(-3, 0, 0);
            }
            // The later clicks on the block are made with an empty main hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The old block's contents are cleared and the block removed first, so each round
            // starts from a new block entity with no items or energy.
            remove(level, pos[0]);
            level.setBlockAndUpdate(pos[0], ModBlocks.CRYSTAL_REPAIRER.get().defaultBlockState());
            return null;
        }), () -> {
            // Espera o bloco no cliente e no servidor.
            return Minecraft.getInstance().level.getBlockEntity(pos[0]) instanceof RepairerBlockEntity
                    && (boolean) E2eWorld.onServer(server ->
                    server.overworld().getBlockEntity(pos[0]) instanceof RepairerBlockEntity);
        }, () -> "Reparador no cliente"));

        list.add(new DevEndToEnd.Step("Reparador: parado" + suffix, 20_000L, () -> E2eWorld.onServer(server -> {
            RepairerBlockEntity repairer = repairer(server, pos[0]);
            repairer.items().set(8, new ItemStack(ModItems.SIGNAL_CRYSTAL.get(), FEED));
            repairer.items().set(9, new ItemStack(ModItems.SIGNAL_CRYSTAL.get()));
            repairer.items().set(10, new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get()));
            // The items are written straight into the list, so the block entity is told about the
            // change afterwards.
            repairer.itemsChanged();
            repairer.bulkEnergyView().insert(IDLE_ENERGY, false);
            return null;
        }), () -> true, () -> ""));

        // The state must show exactly IDLE_ENERGY, so any energy left from before or a capped
        // insert keeps this step waiting until it times out.
        list.add(open("Reparador: abrir" + suffix, pos, s -> s.energy() == IDLE_ENERGY));
        shot(list, "reparador-tela-parado" + suffix, withDark);

        list.add(new DevEndToEnd.Step("Reparador: sem energia" + suffix, 20_000L, () -> E2eWorld.onServer(server -> {
            RepairerBlockEntity repairer = repairer(server, pos[0]);
            repairer.energy().set(0L);
            // Cristais rachados nos três primeiros slots.
            repairer.items().set(0, E2eResonatorScreenSteps.cracked(
                    new ItemStack(ModItems.SIGNAL_CRYSTAL.get())));
            repairer.items().set(1, E2eResonatorScreenSteps.cracked(
                    new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get())));
            repairer.items().set(2, E2eResonatorScreenSteps.cracked(
                    new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get())));
            repairer.itemsChanged();
            return null;
        }), () -> ready(s -> s.energy() == 0L && s.cost0() > 0L)
                // Confere também o slot na tela do cliente.
                && screen().getMenu().getSlot(2).hasItem(), () -> "estado " + describeState()));
        shot(list, "reparador-tela-sem-energia" + suffix, withDark);

        list.add(new DevEndToEnd.Step("Reparador: reparando" + suffix, 20_000L, () -> {
            E2eWorld.onServer(server -> {
                repairer(server, pos[0]).bulkEnergyView().insert(WORK_ENERGY, false);
                return null;
            });
        }, () -> DevEndToEnd.stepTicks >= WORK_TICKS && ready(s ->
                s.ends()[0] > 0 && s.ends()[1] > 0 && s.ends()[2] > 0), () -> "estado " + describeState()));
        shot(list, "reparador-tela-reparando" + suffix, withDark);

        // Só na primeira ronda: a dica e a janela pequena.
        if (suffix.isEmpty()) {
            hovered(list, "reparador-tela-dica", 1);
            smallWindow(list);
        }

        list.add(E2eSteps.close("Reparador: fechar" + suffix));
    }

    /**
     * Fotos do bloco e do item, sem interface e voando; no fim devolve a interface e o voo
     * de antes e esvazia a mão.
     */
    private static void blockShots(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] pos) {
        // Interface escondida e voo de antes, para restaurar no fim.
        boolean[] before = new boolean[2];
        list.add(new DevEndToEnd.Step("Reparador: sem interface", 20_000L, () -> {
            // These are read before anything changes, so the last step can put back both the GUI
            // flag and the flying state.
            before[0] = Minecraft.getInstance().options.hideGui;
            before[1] = (boolean) E2eWorld.onServer(server ->
                    server.getPlayerList().getPlayer(playerId).getAbilities().flying);
            Minecraft.getInstance().options.hideGui = true;
        }, () -> true, () -> ""));

        // Cada direção do bloco, vista de frente e de lado.
        for (Direction facing : FACINGS) {
            list.add(setFacing(pos, facing));
            String name = "reparador-bloco-" + facing.getSerializedName();
            list.add(blockShot(name + "-frente", playerId, pos, facing));
            // The front shot is taken from the facing direction, and the side shot from the
            // direction clockwise of it.
            list.add(blockShot(name + "-lado", playerId, pos, facing.getClockWise()));
        }
        obliqueShots(list, playerId, pos);
        itemShot(list, playerId, pos);

        list.add(new DevEndToEnd.Step("Reparador: voo e interface de volta", 20_000L, () -> {
            Minecraft.getInstance().options.hideGui = before[0];
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.getAbilities().flying = before[1];
                // Syncs the restored flying state to the client; the wait condition then checks it
                // there.
                player.onUpdateAbilities();
                return null;
            });
        }, () -> Minecraft.getInstance().player.getAbilities().flying == before[1]
                && Minecraft.getInstance().player.getMainHandItem().isEmpty(),
                () -> "voo " + Minecraft.getInstance().player.getAbilities().flying));
    }

    /** Vira o bloco no servidor e espera o cliente ver a nova direção. */
    private static DevEndToEnd.Step setFacing(BlockPos[] pos, Direction facing) {
        return new DevEndToEnd.Step("Reparador: bloco para " + facing, 20_000L, () -> E2eWorld.onServer(server -> {
            ServerLevel level = server.overworld();
            level.setBlockAndUpdate(pos[0],
                    level.getBlockState(pos[0]).setValue(RepairerBlock.FACING, facing));
            return null;
        }), () -> Minecraft.getInstance().level.getBlockState(pos[0]).getValue(RepairerBlock.FACING) == facing,
                () -> "estado " + Minecraft.getInstance().level.getBlockState(pos[0]));
    }

    /** Vistas oblíquas de um segundo bloco, posto no ar acima do primeiro. */
    private static void obliqueShots(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] pos) {
        BlockPos[] high = new BlockPos[1];
        list.add(new DevEndToEnd.Step("Reparador: bloco no ar", 20_000L, () -> E2eWorld.onServer(server -> {
            ServerLevel level = server.overworld();
            // The block is set to face north, so every oblique shot sees the same side.
            high[0] = pos[0].above(OBLIQUE_LIFT);
            level.setBlockAndUpdate(high[0],
                    ModBlocks.CRYSTAL_REPAIRER.get().defaultBlockState()
                            .setValue(RepairerBlock.FACING, Direction.NORTH));
            return null;
        }), () -> Minecraft.getInstance().level.getBlockState(high[0]).is(ModBlocks.CRYSTAL_REPAIRER.get()),
                () -> "bloco no ar no cliente"));
        int n = 1;
        for (double[] view : OBLIQUE_VIEWS) {
            double yaw = Math.toRadians(view[0]);
            double pitch = Math.toRadians(view[1]);
            double horizontal = OBLIQUE_DISTANCE * Math.cos(pitch);
            // These angles round-trip through cameraShot. Yaw 45 and pitch 35 give about {1.04,
            // 1.03, -1.04}: above the north-east corner and 1.8 from the target. A negative pitch
            // puts the camera below the target, looking up.
            double[] offset = {Math.sin(yaw) * horizontal, OBLIQUE_DISTANCE * Math.sin(pitch),
                    -Math.cos(yaw) * horizontal};
            list.add(cameraShot("reparador-bloco-obliquo-" + n++, playerId, () -> high[0], offset,
                    GLASS_CENTER_Y));
        }
        // Uma última quase de lado, perto do bloco.
        list.add(cameraShot("reparador-bloco-obliquo-" + n, playerId, () -> high[0],
                new double[]{GRAZE_DISTANCE, 0, 0.15}, GLASS_CENTER_Y));
        list.add(new DevEndToEnd.Step("Reparador: bloco do ar fora", 20_000L, () -> E2eWorld.onServer(server -> {
            remove(server.overworld(), high[0]);
            return null;
        }), () -> Minecraft.getInstance().level.getBlockState(high[0]).isAir(),
                () -> "bloco no ar no cliente"));
    }

    /**
     * Teleporta o jogador, voando, para olhar o bloco a partir do deslocamento dado, mirando
     * a altura targetY dentro dele, e captura a foto depois que a câmera assenta.
     */
    static DevEndToEnd.Step cameraShot(String file, UUID playerId, Supplier<BlockPos> block,
                                       double[] offset, double targetY) {
        double[] cam = new double[3];
        float[] ang = new float[2];
        return new DevEndToEnd.Step("captura " + file, 20_000L, () -> {
            BlockPos p = block.get();
            cam[0] = p.getX() + 0.5 + offset[0];
            // The teleport places the feet, so EYE_HEIGHT is taken off to put the eyes at targetY
            // plus the offset. For a front shot from the north, the offset is {0, 1.17, -2} and
            // the target is 0.45, so the feet land at the block's own Y and the eyes sit 1.17
            // above the target.
            cam[1] = p.getY() + targetY + offset[1] - EYE_HEIGHT;
            cam[2] = p.getZ() + 0.5 + offset[2];
            // The camera sits at block plus offset and looks back along minus the offset.
            // Minecraft yaw 0 faces +Z and positive pitch looks down. So the yaw is atan2(x, -z)
            // and the pitch is atan2(y, horizontal). With {0, 1.17, -2} this gives yaw 0 and pitch
            // about 30.3 degrees.
            ang[0] = (float) Math.toDegrees(Math.atan2(offset[0], -offset[2]));
            ang[1] = (float) Math.toDegrees(
                    Math.atan2(offset[1], Math.sqrt(offset[0] * offset[0] + offset[2] * offset[2])));
            // With the mouse released, moving it cannot turn the camera during the wait.
            Minecraft.getInstance().mouseHandler.releaseMouse();
            look(ang);
            E2eWorld.onServer(server -> {
                // Voando, para ficar parado no ar.
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                // Flying is synced to the client, so the player stays still in the air and does
                // not fall away from the spot while settling.
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                player.teleportTo(player.serverLevel(), cam[0], cam[1], cam[2], ang[0], ang[1]);
                return null;
            });
        }, () -> {
            // Reaplica o ângulo a cada tick.
            look(ang);
            // The first BLOCK_SETTLE_TICKS ticks are always skipped, even if the player already
            // stands in place.
            if (DevEndToEnd.stepTicks < BLOCK_SETTLE_TICKS) {
                return false;
            }
            double dx = Minecraft.getInstance().player.position().distanceToSqr(cam[0], cam[1], cam[2]);
            // The value is a squared distance, so 0.01 means the player must be within 0.1 block
            // of the planned spot.
            if (dx > 0.01) {
                return false;
            }
            DevEndToEnd.capture(Minecraft.getInstance(), file);
            return true;
        }, () -> "câmera em " + Minecraft.getInstance().player.position());
    }

    static void look(float[] ang) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player.setYRot(ang[0]);
        minecraft.player.setXRot(ang[1]);
        // The previous-tick angles are set too, so the frame interpolated between ticks does not
        // blend in the old rotation.
        minecraft.player.yRotO = ang[0];
        minecraft.player.xRotO = ang[1];
    }

    private static void shot(List<DevEndToEnd.Step> list, String name, boolean withDark) {
        list.add(DevEndToEnd.capture(name));
        list.add(DevEndToEnd.clipCheck(name));

        // Com o tema escuro, repete a foto nele e volta ao claro.
        if (withDark) {
            // After the dark shot the theme is switched back to light, so later steps start in
            // light.
            list.add(E2eDarkSteps.themeClick(name + ": tema escuro", GuiTheme.DARK));
            list.add(DevEndToEnd.capture(name + "-escuro"));
            list.add(DevEndToEnd.clipCheck(name + "-escuro"));
            list.add(E2eDarkSteps.themeClick(name + ": tema claro", GuiTheme.LIGHT));
        }
    }

    /**
     * A janela muda primeiro e a escala depois, com uma conferência de cada; na escala 3 a
     * tela tem de caber inteira em 1366x768.
     */
    private static void smallWindow(List<DevEndToEnd.Step> list) {
        list.add(new DevEndToEnd.Step("Reparador: janela 1366x768", 20_000L,
                () -> Minecraft.getInstance().getWindow().setWindowed(SMALL_W, SMALL_H),
                () -> DevEndToEnd.stepTicks >= 10 && Minecraft.getInstance().getWindow().getWidth() == SMALL_W
                        && Minecraft.getInstance().getWindow().getHeight() == SMALL_H,
                () -> "janela " + Minecraft.getInstance().getWindow().getWidth() + "x"
                        + Minecraft.getInstance().getWindow().getHeight()));

        // resizeDisplay recomputes the GUI scale after the option is set. The step waits at least
        // 5 ticks, then requires scale 3 and a screen that fits.
        int[] scale = new int[1];
        list.add(new DevEndToEnd.Step("Reparador: escala 3", 20_000L, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            scale[0] = minecraft.options.guiScale().get();
            minecraft.options.guiScale().set(3);
            minecraft.resizeDisplay();
        }, () -> DevEndToEnd.stepTicks >= 5 && Minecraft.getInstance().getWindow().getGuiScale() == 3.0
                && fits(), E2eRepairerSteps::describeFit));

        list.add(DevEndToEnd.capture("reparador-tela-1366x768"));
        list.add(DevEndToEnd.clipCheck("reparador-tela-1366x768"));

        list.add(new DevEndToEnd.Step("Reparador: janela de volta", 20_000L,
                () -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    minecraft.getWindow().setWindowed(1280, 800);
                    minecraft.options.guiScale().set(scale[0]);
                    minecraft.resizeDisplay();
                },
                () -> DevEndToEnd.stepTicks >= 10
                        && Minecraft.getInstance().options.guiScale().get() == scale[0]
                        && Minecraft.getInstance().getWindow().getWidth() == 1280
                        && Minecraft.getInstance().getWindow().getHeight() == 800,
                E2eRepairerSteps::describeFit));
    }

    /** A tela do Reparador inteira dentro da janela. */
    private static boolean fits() {
        if (!(Minecraft.getInstance().screen instanceof RepairerScreen screen)) {
            return false;
        }
        // The bounds are inclusive: the screen may touch the window edges, but it fails if any
        // side reaches past them.
        return screen.getGuiTop() >= 0 && screen.getGuiTop() + screen.getYSize() <= screen.height
                && screen.getGuiLeft() >= 0 && screen.getGuiLeft() + screen.getXSize() <= screen.width;
    }

    private static String describeFit() {
        if (Minecraft.getInstance().screen instanceof RepairerScreen screen) {
            return "escala " + Minecraft.getInstance().getWindow().getGuiScale()
                    + ", interface " + screen.width + "x" + screen.height
                    + ", tela em " + screen.getGuiLeft() + "," + screen.getGuiTop()
                    + " com " + screen.getXSize() + "x" + screen.getYSize();
        }
        return "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen);
    }

    /** Foto com o mouse sobre o slot, para a dica aparecer. */
    private static void hovered(List<DevEndToEnd.Step> list, String name, int slot) {
        list.add(new DevEndToEnd.Step("captura " + name, 20_000L, () -> {
            int[] point = screen().repairerSlotCenter(slot);
            E2eUi.moveMouse(point[0], point[1]);
        }, () -> {
            if (DevEndToEnd.stepTicks < 8) {
                return false;
            }
            DevEndToEnd.capture(Minecraft.getInstance(), name);
            return true;
        }, () -> name + ".png"));
        list.add(DevEndToEnd.clipCheck(name));
    }

    /** Clica o bloco até a tela abrir já no estado esperado. */
    static DevEndToEnd.Step open(String name, BlockPos[] pos, Predicate<RepairerStatePayload> ready) {
        return new DevEndToEnd.Step(name, 20_000L, () -> E2eUi.useOn(pos[0]), () -> {
            // No click is sent on tick 0, since the action has just clicked. After that, the block
            // is clicked again every OPEN_RETRY_TICKS ticks for as long as no screen is open.
            if (Minecraft.getInstance().screen == null && DevEndToEnd.stepTicks > 0
                    && DevEndToEnd.stepTicks % OPEN_RETRY_TICKS == 0) {
                E2eUi.useOn(pos[0]);
            }
            return Minecraft.getInstance().screen instanceof RepairerScreen s
                    && s.getMenu().pos().equals(pos[0]) && ready(ready);
        }, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen) + ", estado " + describeState());
    }

    /**
     * Throws a StepFailure when no Repairer screen is open, so the step fails.
     */
    static RepairerScreen screen() throws DevEndToEnd.StepFailure {
        if (Minecraft.getInstance().screen instanceof RepairerScreen screen) {
            return screen;
        }
        throw new DevEndToEnd.StepFailure("sem a tela do Reparador: "
                + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    /** Testa o estado que chegou ao menu da tela aberta no cliente. */
    private static boolean ready(Predicate<RepairerStatePayload> test) {
        // The state stays null until the first state payload reaches the menu; until then this
        // returns false.
        return Minecraft.getInstance().screen instanceof RepairerScreen screen
                && screen.getMenu().state() != null
                && test.test(screen.getMenu().state());
    }

    private static String describeState() {
        if (Minecraft.getInstance().screen instanceof RepairerScreen screen
                && screen.getMenu().state() != null) {
            RepairerStatePayload state = screen.getMenu().state();
            return "energia " + state.energy() + ", custo " + state.cost0()
                    + ", fins " + Arrays.toString(state.ends());
        }
        return "nenhum";
    }

    static void remove(ServerLevel level, BlockPos pos) {
        // The container is cleared only for a repairer; any other block at pos is simply replaced
        // with air.
        if (level.getBlockEntity(pos) instanceof RepairerBlockEntity repairer) {
            repairer.container().clearContent();
        }
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    static RepairerBlockEntity repairer(MinecraftServer server, BlockPos pos) {
        // This always reads from the overworld, whatever level the player is in.
        return (RepairerBlockEntity) server.overworld().getBlockEntity(pos);
    }

    /** O item do Reparador na mão e flutuando sobre o bloco, de longe e de perto. */
    private static void itemShot(List<DevEndToEnd.Step> list, UUID playerId, BlockPos[] pos) {
        ItemEntity[] dropped = new ItemEntity[1];
        // The block faces north, so the north-side shot below shows its front.
        list.add(setFacing(pos, Direction.NORTH));
        list.add(new DevEndToEnd.Step("Reparador: item na mão e no ar", 20_000L, () -> {
            // The GUI is shown again because hiding it also hides the held item in first person.
            Minecraft.getInstance().options.hideGui = false;
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                ItemStack stack = new ItemStack(ModItems.CRYSTAL_REPAIRER.get());
                // The hand gets a copy, so the held stack and the floating entity never share one
                // instance.
                player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
                // Flutua parado e não pode ser apanhado.
                ServerLevel level = player.serverLevel();
                ItemEntity entity = new ItemEntity(level, pos[0].getX() + 0.5,
                        pos[0].getY() + 1.05, pos[0].getZ() + 0.5, stack, 0, 0, 0);
                entity.setNoGravity(true);
                // The pickup delay is 32767 ticks, so the item cannot be picked up during the
                // shots.
                entity.setPickUpDelay(Short.MAX_VALUE);
                level.addFreshEntity(entity);
                dropped[0] = entity;
                return null;
            });
        }, () -> {
            ItemStack hand = Minecraft.getInstance().player.getMainHandItem();
            // The step needs both the item in the client's hand and the model check to pass before
            // the shots.
            return hand.is(ModItems.CRYSTAL_REPAIRER.get()) && itemPasses() == 3;
        }, () -> "mão " + Minecraft.getInstance().player.getMainHandItem()
                + ", " + itemPasses() + " passes do modelo do item"));
        list.add(blockShot("reparador-item", playerId, pos, Direction.NORTH));
        list.add(cameraShot("reparador-item-perto", playerId, () -> pos[0],
                new double[]{0, 0.35, -1.1}, 1.3));
        list.add(new DevEndToEnd.Step("Reparador: item do ar fora", 20_000L,
                () -> E2eWorld.onServer(server -> {
                    dropped[0].discard();
                    return null;
                }), () -> true, () -> ""));
    }

    /** Quantos passes de renderização tem o modelo do item do Reparador. */
    private static int itemPasses() {
        ItemStack stack = new ItemStack(ModItems.CRYSTAL_REPAIRER.get());
        return Minecraft.getInstance().getItemRenderer()
                .getModel(stack, null, null, 0)
                .getRenderPasses(stack, true)
                .size();
    }

    private static DevEndToEnd.Step blockShot(String file, UUID playerId, BlockPos[] pos, Direction from) {
        // Câmera na altura dos olhos, olhando o bloco do lado dado.
        return cameraShot(file, playerId, () -> pos[0],
                new double[]{from.getStepX() * VIEW_DISTANCE, EYE_HEIGHT - VIEW_TARGET_Y,
                        from.getStepZ() * VIEW_DISTANCE},
                VIEW_TARGET_Y);
    }
}
