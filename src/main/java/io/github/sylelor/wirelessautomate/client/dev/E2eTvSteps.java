/*
 * Builds the ordered list of end-to-end steps that drive the TV screen GUI and its in-world
 * rendering inside a running client with its integrated server. Each DevEndToEnd.Step pairs an
 * action with a check that is polled until it holds or its timeout runs out, plus a message for
 * the failure report. World and config changes run on the server through E2eWorld.onServer, and
 * checks read the client world, so most checks also prove that the change reached the client. The
 * scene positions and the saved player, GUI and config state live in static fields. The build step
 * fills them and cleanUp puts the world back, so the list only works in the order tvSteps gives
 * it.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.TvClientValues;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlock;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvAreaCheck;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvFont;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTemplates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Os passos de ponta a ponta da {@link io.github.sylelor.wirelessautomate.client.tv.TvScreen}
 * no jogo de verdade: pedir uma área pelos botões, ver o problema exato numa área ruim,
 * o Editor, fontes, tema e transparência, o painel da rede, imagens e fotos à distância.
 */
final class E2eTvSteps {

    /**
     * Not instantiable: every member is static, and the scene state is held in the static fields
     * below.
     */
    private E2eTvSteps() {}

    /** A posição do jogador antes da suíte, para voltar a ela no fim. */
    private static Vec3 savedPos = Vec3.ZERO;

    /** O cenário: a Tela, a Tela pequena, o Reparador e a tocha diante de uma parede. */
    private static BlockPos origin = BlockPos.ZERO;
    /**
     * Like the other positions, tv stays BlockPos.ZERO until the build step's server action runs,
     * so every later reader takes it at run time or through a lambda. It is at (10, 1, 8) from
     * origin, the block the 4 × 2 area is requested from.
     */
    private static BlockPos tv = BlockPos.ZERO;
    /**
     * The one-block screen at (3, 0, 8), used for the paste, own-theme and transparency shots.
     */
    private static BlockPos small = BlockPos.ZERO;
    /**
     * The repairer at (4, 0, 8), beside the small screen. cleanUp removes it through
     * E2eRepairerSteps before the row is cleared.
     */
    private static BlockPos repairer = BlockPos.ZERO;
    /**
     * At (5, 2, 8), on the same row as the screens. The 6 × 2 problem check requires exactly this
     * cell as the reported blocked position.
     */
    private static BlockPos torch = BlockPos.ZERO;

    /** O que {@link #hideGui} devolve ao mostrar a interface de novo. */
    private static final boolean[] SAVED = new boolean[2]; // hideGui, voando

    /**
     * How far in blocks worldEye puts the camera from the face, straight along −z.
     */
    private static final double WORLD_DISTANCE = 4.0;
    /** Z da face da Tela dentro do bloco. */
    private static final double FRONT = 0.8125;

    /** Ticks de espera antes da captura. */
    private static final int SETTLE_TICKS = 20;

    /** Prazo para o primeiro número chegar à Tela no cliente. */
    private static final long VALUES_TIMEOUT_MS = 60_000L;

    /**
     * Appends the whole TV suite to steps in the order it must run. Setup comes first: close any
     * screen, reset the image pixel cap, add the Flows machines, build the scene and open the
     * screen. Then come the sub-suites, the dark and pt variants, the world captures, fonts and
     * transparency. cleanUp and router removal come last.
     */
    static void tvSteps(List<DevEndToEnd.Step> steps) {
        // The player is read on the client while the list is built. The server-side lambdas later
        // look the ServerPlayer up again by this UUID.
        UUID player = Minecraft.getInstance().player.getUUID();
        steps.add(E2eSteps.close("Tela: fechar a tela de antes"));
        // Teto de pixels das imagens no padrão.
        steps.add(defaultCaps());
        // The Flows machines and routers are added before the panel and values steps, which read
        // the Flows network by E2eFlowsSteps.flowsNetworkId(). The call with false at the end
        // takes them out again.
        steps.add(
                E2eFlowsSteps.machines(
                        "Tela: máquinas e roteadores dos Fluxos",
                        true));
        // build must run before open and before any step that reads tv, small, repairer, torch or
        // origin, since it is what assigns them.
        steps.add(build(player));
        // Opens the TV by using the tv block, so the later tab and click steps have a TvScreen to
        // act on.
        steps.add(open("Tela: abrir"));

        // Tamanho.
        sizeSteps(steps, "");
        // Suppliers are passed instead of tv itself because this line runs while the list is
        // built, before build's action assigns the field. Passing the value would hand over
        // BlockPos.ZERO.
        E2eTvAccessSteps.accessSteps(steps, () -> tv);
        E2eTvEditorSteps.editorSteps(steps, () -> tv);
        E2eTvPixelSteps.pixelSteps(steps);
        E2eTvArtSteps.artSteps(steps, player, () -> tv);
        E2eTvAnimSteps.animSteps(steps, player, () -> tv);

        // Escuro nas abas Tamanho e Editar.
        E2eVariants.escuro(steps, () -> {
            // The theme is switched with the theme button, and switched back to light at the end
            // of the block, so every shot after this variant is taken in the light theme.
            steps.add(
                    E2eDarkSteps.themeClick(
                            "Tela: escuro",
                            GuiTheme.DARK));
            // With the area already applied, the Size tab shows the 4 × 2 request here. The shot
            // captures the dark version of the same state as "tela-tamanho".
            steps.add(tab("Tela: aba Tamanho no escuro", TvScreen.Tab.SIZE));
            shot(steps, "tela-tamanho-escuro");
            // Repeats the 6 × 2 torch problem with a "-escuro" suffix on the names. It only
            // changes the request, so the applied 4 × 2 area is unchanged afterwards.
            problemSteps(steps, "-escuro");
            // The Edit tab is captured in the dark theme as well. The light theme is restored only
            // after this shot.
            steps.add(tab("Tela: aba Editar no escuro", TvScreen.Tab.EDIT));
            shot(steps, "tela-editor-escuro");
            steps.add(
                    E2eDarkSteps.themeClick(
                            "Tela: claro de novo",
                            GuiTheme.LIGHT));
        });

        // The small-screen, paste and theme sub-suites work on small, again through a supplier for
        // the same reason as above.
        E2eTvEditorSteps.smallSteps(steps);
        E2eTvEditorPropsSteps.pasteSteps(steps, () -> small);
        E2eTvLibrarySteps.themeSteps(steps, () -> small);
        // The screen is closed before hiding the GUI, so the world captures have no GUI over the
        // TV.
        steps.add(E2eSteps.close("Tela: fechar"));
        // hideGui(true) stores the current hideGui option and flying state in SAVED, and
        // hideGui(false) restores them. Calls must alternate: two true calls in a row would
        // overwrite SAVED with the already hidden state.
        steps.add(hideGui(player, true));
        // worldEye is worldTarget moved 4 blocks along −z, so the direction is (0, 0, 4). In view
        // this gives yaw atan2(0, 4) = 0 and pitch 0, which looks straight at the middle of the
        // face.
        steps.add(
                view(
                        "tela-editor-salvo",
                        player,
                        E2eTvSteps::worldEye,
                        E2eTvSteps::worldTarget));
        // Eye 1.3 blocks in front of the small screen's face centre along −z, so yaw and pitch
        // both come out 0.
        steps.add(
                view(
                        "tela-tema-proprio",
                        player,
                        () ->
                                smallTarget()
                                        .add(0.0, 0.0, -1.3),
                        E2eTvSteps::smallTarget));
        // Puts back the GUI option and the flying state saved by the hideGui(true) call at 117.
        // The view steps in between switched flying on.
        steps.add(hideGui(player, false));

        // panel runs after the 4 × 2 area was applied, because the template takes the TV's current
        // area. values then waits for a number to reach the client for that TV.
        steps.add(panel());
        steps.add(values());

        // The GUI is hidden again for a fresh pair. SAVED is taken anew, and the restoring call is
        // at 164.
        steps.add(hideGui(player, true));
        // The eye is offset (−1.6, 1.0, −2.3) from blockTarget. The camera looks down and sideways
        // at the small screen and the repairer beside it.
        steps.add(
                view(
                        "tela-bloco",
                        player,
                        () -> blockTarget().add(-1.6, 1.0, -2.3),
                        E2eTvSteps::blockTarget));
        // Direction (4.5, −0.3, 1.2): the yaw is atan2(−4.5, 1.2) ≈ −75.1°, so the camera looks at
        // the 4 × 2 face from well off to the side.
        steps.add(
                view(
                        "tela-mundo-lado",
                        player,
                        () -> worldTarget().add(-4.5, 0.3, -1.2),
                        E2eTvSteps::worldTarget));
        // Direction (0, −2, 16): the yaw is 0 and the pitch is atan2(2, 16) ≈ 7.1°, a slight
        // downward look from 16 blocks away.
        steps.add(
                view(
                        "tela-mundo-longe",
                        player,
                        () -> worldTarget().add(0.0, 2.0, -16.0),
                        E2eTvSteps::worldTarget));
        // The plain front view is taken last in this group. It is the state the drawing steps that
        // follow start from.
        steps.add(
                view(
                        "tela-mundo",
                        player,
                        E2eTvSteps::worldEye,
                        E2eTvSteps::worldTarget));

        // The drawing sub-suite runs while the GUI is still hidden. hideGui(false) on the next
        // line restores the state saved at 137.
        E2eTvDrawSteps.drawSteps(steps, player, () -> tv);
        steps.add(hideGui(player, false));
        // The pieces and image sub-suites also get origin, again through a supplier, since it too
        // is only assigned when build runs.
        E2eTvPiecesSteps.piecesSteps(
                steps,
                player,
                () -> tv,
                () -> origin);

        E2eTvImageSteps.imageSteps(
                steps,
                player,
                () -> tv,
                () -> origin);
        // The picture and GIF sub-suites take the same tv supplier and player as the others.
        E2eTvPictureSteps.pictureSteps(
                steps,
                player,
                () -> tv);
        E2eTvGifSteps.gifSteps(steps, player, () -> tv);
        // The pt_br variant switches the language, repeats the Size and Edit shots and a world
        // view, and then switches back to en_us.
        E2eVariants.pt(steps, () -> {
            // The language switch comes before the screen is reopened, so the reopened screen is
            // built with pt_br text.
            steps.add(E2eSteps.language("pt_br"));
            // The screen was closed at 116 and no screen was opened since, so open's rule that no
            // screen may already be open holds here.
            steps.add(open("Tela: abrir em pt"));
            // No clicks are needed: the area was already applied as 4 × 2, so the check expects
            // the reopened screen to request 4 × 2 with no problem.
            steps.add(
                    new DevEndToEnd.Step(
                            "Tela: 4 × 2 aberta em pt",
                            20000L,
                            () -> {},
                            () ->
                                    screen().requested()
                                            .equals(
                                                    new TvArea(
                                                            4,
                                                            2,
                                                            0,
                                                            0))
                                            && screen().problem()
                                            .ok(),
                            () ->
                                    "pedido "
                                            + screen()
                                            .requested()));
            // Each shot also checks that no text was clipped, which matters most here because
            // pt_br strings can differ in length from the English ones.
            shot(steps, "tela-tamanho-pt");
            problemSteps(steps, "-pt");
            steps.add(tab("Tela: aba Editar em pt", TvScreen.Tab.EDIT));
            shot(steps, "tela-editor-pt");
            steps.add(E2eSteps.close("Tela: fechar em pt"));
            // The GUI is hidden for one world view and shown again at 215, keeping the hideGui
            // calls in true/false pairs.
            steps.add(hideGui(player, true));
            steps.add(
                    view(
                            "tela-mundo-pt",
                            player,
                            E2eTvSteps::worldEye,
                            E2eTvSteps::worldTarget));
            steps.add(hideGui(player, false));
            // Switches back to en_us, so the later steps and captures use English text again.
            steps.add(E2eSteps.language("en_us"));
        });
        // Fontes.
        steps.add(fonts());
        // The fonts layout was set on the server in the step just before. The two views below
        // capture it up close and from 8 blocks away.
        steps.add(hideGui(player, true));
        steps.add(
                view(
                        "tela-fontes",
                        player,
                        E2eTvSteps::worldEye,
                        E2eTvSteps::worldTarget));
        // Eye 8 blocks straight out along −z from the face centre, twice the distance of worldEye.
        steps.add(
                view(
                        "tela-fontes-longe",
                        player,
                        () -> worldTarget().add(0.0, 0.0, -8.0),
                        E2eTvSteps::worldTarget));
        steps.add(hideGui(player, false));
        // Transparência.
        steps.add(halfAlpha());
        // A new hide/show pair around the transparency capture. The GUI comes back at 245.
        steps.add(hideGui(player, true));
        steps.add(
                view(
                        "tela-transparencia",
                        player,
                        () ->
                                smallTarget()
                                        .add(0.0, 0.0, -1.3),
                        E2eTvSteps::smallTarget));
        steps.add(hideGui(player, false));

        // cleanUp restores the config, removes the scene and teleports the player back. It runs
        // before the routers are removed, so the world is back to its pre-suite state at the end.
        steps.add(cleanUp(player));
        // The Flows routers go last, after the TV steps no longer need the network.
        steps.add(
                E2eFlowsSteps.machines(
                        "Tela: tirar os roteadores dos Fluxos",
                        false));
    }

    /**
     * Pede 4 × 2 pelos botões da aba Tamanho e aplica.
     */
    private static void sizeSteps(
            List<DevEndToEnd.Step> steps,
            String suffix) {
        // The first flow of the suite, so this also checks that the Size tab can be reached from
        // whatever tab the screen opened on.
        steps.add(tab(
                "Tela: aba Tamanho" + suffix,
                TvScreen.Tab.SIZE));
        // The check implies a 1 × 1 start. Three width steps and one height step give 4 × 2, and
        // the ↗ button sets the grow direction.
        steps.add(new DevEndToEnd.Step(
                "Tela: pedir 4 × 2 com ↗" + suffix,
                20000L,
                () -> {
                    // The screen is fetched once and the button centres are read from it.
                    // stepCenter's first argument picks width (true) or height (false), and its
                    // second picks growing (true).
                    TvScreen screen = screen();
                    // Three clicks on the width-plus button: width 1 → 2 → 3 → 4.
                    for (int i = 0; i < 3; i++)
                        clickAt(screen.stepCenter(
                                true,
                                true));
                    // One click on the height-plus button: height 1 → 2.
                    clickAt(screen.stepCenter(
                            false,
                            true));
                    // The grow direction is set last. The check requires requestedGrow() to be
                    // UP_RIGHT together with a 4 × 2 request and no problem.
                    clickAt(
                            screen.growCenter(
                                    TvArea.Grow.UP_RIGHT));
                },
                () ->
                        screen().requested()
                                .equals(
                                        new TvArea(
                                                4,
                                                2,
                                                0,
                                                0))
                                && screen()
                                .requestedGrow()
                                == TvArea.Grow.UP_RIGHT
                                && screen()
                                .problem()
                                .ok(),
                () ->
                        "pedido "
                                + screen().requested()
                                + ", problema "
                                + screen()
                                .problem()));
        // The shot is taken before applying, so it shows the pending request with no problem.
        shot(steps, "tela-tamanho" + suffix);
        // The check compares both the server's and the client's stored area with 4 × 2, which
        // proves that applying reached the server and was sent back to the client.
        steps.add(new DevEndToEnd.Step(
                "Tela: aplicar 4 × 2" + suffix,
                20000L,
                () ->
                        clickAt(
                                screen().applyCenter()),
                () ->
                        area(true).equals(
                                new TvArea(
                                        4,
                                        2,
                                        0,
                                        0))
                                && area(false).equals(
                                new TvArea(
                                        4,
                                        2,
                                        0,
                                        0)),
                () ->
                        "servidor "
                                + area(true)
                                + ", cliente "
                                + area(false)));
        // problemSteps runs with the same suffix, so its step names and shots are matched to this
        // size flow.
        problemSteps(steps, suffix);
    }

    /**
     * Widens the request by two to hit the torch, captures the problem, then narrows back. Apply
     * is never clicked, so the stored area stays 4 × 2 and only the request changes.
     */
    private static void problemSteps(List<DevEndToEnd.Step> steps, String suffix) {
        steps.add(tab("Tela: aba Tamanho para o problema" + suffix, TvScreen.Tab.SIZE));
        steps.add(
                new DevEndToEnd.Step(
                        "Tela: 6 × 2 bate na tocha" + suffix,
                        20000L,
                        () -> {
                            TvScreen screen = screen();
                            // Two clicks on width-plus: 4 → 5 → 6, wide enough for the request to
                            // reach the torch cell.
                            clickAt(screen.stepCenter(true, true));
                            clickAt(screen.stepCenter(true, true));
                        },
                        () ->
                                screen().requested().width() == 6
                                        && screen().problem().kind()
                                        == TvAreaCheck.Kind.BLOCKED
                                        // A célula concreta da tocha prova a borda, não um bloqueio qualquer.
                                        && torch.equals(
                                                screen().problem().pos()),
                        () ->
                                "pedido "
                                        + screen().requested()
                                        + ", problema "
                                        + screen().problem()));
        // The shot shows the Size tab with the exact blocked cell reported.
        shot(steps, "tela-tamanho-problema" + suffix);
        steps.add(
                new DevEndToEnd.Step(
                        "Tela: de volta a 4 × 2" + suffix,
                        20000L,
                        () -> {
                            TvScreen screen = screen();
                            // Two clicks on width-minus bring the request from 6 back to 4. The
                            // check wants width 4 and an ok problem again.
                            clickAt(screen.stepCenter(true, false));
                            clickAt(screen.stepCenter(true, false));
                        },
                        () ->
                                screen().requested().width() == 4
                                        && screen().problem().ok(),
                        () -> "pedido " + screen().requested()));
    }

    /**
     * Põe o painel da rede dos Fluxos na Tela.
     */
    private static DevEndToEnd.Step panel() {
        // The template is filled on the server. The check passes only once the client's copy of
        // the layout has a first binding pointing at the Flows network.
        return new DevEndToEnd.Step(
                "Tela: Painel da rede dos Fluxos",
                20000L,
                () ->
                        E2eWorld.onServer(server -> {
                            // The server block entity at tv is cast directly. The build step
                            // placed a TV there, so this step relies on that order.
                            TvBlockEntity screen = (TvBlockEntity) server.overworld().getBlockEntity(tv);
                            // The network is looked up in the saved data by the Flows id. Its
                            // name, colour and id go into the template.
                            WaNetwork network =
                                    NetworkSavedData.get(
                                            server).network(E2eFlowsSteps.flowsNetworkId());
                            // screen.area() is the applied 4 × 2 area, so the panel is laid out
                            // for that size.
                            screen.setLayout(
                                    TvTemplates.networkPanel(
                                            network.name(),
                                            network.color(),
                                            network.id(),
                                            ResourceType.ITEM,
                                            screen.area()));
                            return null;
                        }),
                () ->
                        Minecraft.getInstance().level.getBlockEntity(
                                tv) instanceof
                                TvBlockEntity screen
                                && !screen.layout()
                                .bindings()
                                .isEmpty()
                                && E2eFlowsSteps.flowsNetworkId()
                                .equals(
                                        screen.layout()
                                                .bindings()
                                                .get(
                                                        0)
                                                .network()),
                () -> "layout no cliente");
    }

    /**
     * Monta a parede, as duas Telas, a tocha e o Reparador e põe o jogador diante delas.
     */
    private static DevEndToEnd.Step build(UUID player) {
        // Server side: records where the player stood, assigns the scene positions from chestA,
        // clears the screen row and builds the wall and the blocks. Client side: the check waits
        // until both TVs, the torch and the teleported player are visible.
        return new DevEndToEnd.Step(
                "Tela: parede, Telas, tocha e Reparador",
                20000L,
                () ->
                        E2eWorld.onServer(server -> {
                            ServerPlayer owner = server.getPlayerList().getPlayer(player);
                            ServerLevel level = owner.serverLevel();
                            // The position is taken before the teleport below, so cleanUp returns
                            // the player to where they were before the suite.
                            savedPos = owner.position();
                            // Every scene position is an offset from origin, which itself is (1,
                            // 0, 3) from E2eWorld.chestA.
                            origin = E2eWorld.chestA.offset(1, 0, 3);
                            tv = origin.offset(10, 1, 8);
                            small = origin.offset(3, 0, 8);
                            repairer = origin.offset(4, 0, 8);
                            torch = origin.offset(5, 2, 8);
                            // The screen row is cleared before anything is placed, so blocks left
                            // in that row by an earlier run are removed first.
                            clear(level);
                            // An 11 × 5 wall, 55 stone blocks, with x from 2 to 12 and y from 0 to
                            // 4 at z offset 9, directly behind the row the screens and torch sit
                            // in.
                            for (int x = 2; x <= 12; x++)
                                for (int y = 0; y <= 4; y++)
                                    level.setBlockAndUpdate(
                                            origin.offset(x, y, 9),
                                            Blocks.STONE
                                                    .defaultBlockState());
                            // Both TVs face north, towards −z, the side where the player is
                            // teleported to (z offset 5.5) and where every camera eye sits.
                            level.setBlockAndUpdate(
                                    tv,
                                    ModBlocks.SIGNAL_SCREEN.get()
                                            .defaultBlockState()
                                            .setValue(
                                                    TvBlock.FACING,
                                                    Direction.NORTH));
                            // The small screen gets the same facing as the big one, so smallTarget
                            // and blockTarget are taken from its −z side as well.
                            level.setBlockAndUpdate(
                                    small,
                                    ModBlocks.SIGNAL_SCREEN.get()
                                            .defaultBlockState()
                                            .setValue(
                                                    TvBlock.FACING,
                                                    Direction.NORTH));
                            // O jogador é dono das duas Telas.
                            ((TvBlockEntity) level.getBlockEntity(tv)).setOwner(player);
                            ((TvBlockEntity) level.getBlockEntity(small)).setOwner(player);
                            // O Reparador fica ao lado e a tocha é o bloqueio da aba Tamanho.
                            level.setBlockAndUpdate(
                                    repairer,
                                    ModBlocks.CRYSTAL_REPAIRER.get()
                                            .defaultBlockState()
                                            .setValue(
                                                    RepairerBlock.FACING,
                                                    Direction.NORTH));
                            // The wall torch faces north like the screens, in the same z-offset-8
                            // row in front of the wall.
                            level.setBlockAndUpdate(
                                    torch,
                                    Blocks.WALL_TORCH
                                            .defaultBlockState()
                                            .setValue(
                                                    WallTorchBlock.FACING,
                                                    Direction.NORTH));
                            // Nada na mão.
                            owner.setItemInHand(
                                    InteractionHand.MAIN_HAND,
                                    ItemStack.EMPTY);
                            // The player is put at (8.5, 0, 5.5) from origin with yaw 0, looking
                            // towards +z at the screens 2.5 blocks away, and pitch 10, slightly
                            // down. The check accepts the client position once it is within 0.1
                            // block.
                            owner.teleportTo(
                                    level,
                                    origin.getX() + 8.5,
                                    origin.getY(),
                                    origin.getZ() + 5.5,
                                    0.0f,
                                    10.0f);
                            return null;
                        }),
                () ->
                        Minecraft.getInstance().level.getBlockEntity(
                                tv)
                                instanceof TvBlockEntity
                                && Minecraft.getInstance().level
                                .getBlockEntity(small)
                                instanceof TvBlockEntity
                                && Minecraft.getInstance().level
                                .getBlockState(torch)
                                .is(
                                        Blocks
                                                .WALL_TORCH)
                        && Minecraft.getInstance().player
                                .position()
                                .distanceToSqr(
                                        origin.getX() + 8.5,
                                        origin.getY(),
                                        origin.getZ() + 5.5)
                                < 0.01,
                () -> "Telas no cliente");
    }


    /**
     * O teto de pixels de antes da suíte, devolvido no fim.
     */
    private static Integer savedImagePixels;

    /**
     * Sets the server image pixel cap to its default so image steps see the same limit every run.
     * The check reads it back through Config.tvMaxImagePixels().
     */
    private static DevEndToEnd.Step defaultCaps() {
        return new DevEndToEnd.Step(
                "Tela: teto de pixels no padrão",
                20000L,
                () ->
                        E2eWorld.onServer(server -> {
                            // Saves only when nothing is saved yet. If the step runs again before
                            // cleanUp, the value from before the suite is kept instead of the
                            // default.
                            if (savedImagePixels == null)
                                savedImagePixels =
                                        Config.TV_MAX_IMAGE_PIXELS
                                                .get();
                            // The default is set even when the current value already equals it, so
                            // the check can pass at once.
                            Config.TV_MAX_IMAGE_PIXELS.set(
                                    Config.TV_MAX_IMAGE_PIXELS
                                            .getDefault());
                            return null;
                        }),
                () ->
                        Config.tvMaxImagePixels()
                                == Config.TV_MAX_IMAGE_PIXELS
                                .getDefault(),
                () -> "config");
    }

    /**
     * Puts the cap back, removes the repairer, clears the row, removes the wall and returns the
     * player. The check waits until the client sees the TV cell and one wall cell as air.
     */
    private static DevEndToEnd.Step cleanUp(UUID player) {
        return new DevEndToEnd.Step(
                "Tela: tirar a parede e voltar",
                20000L,
                () ->
                        E2eWorld.onServer(server -> {
                            // The restore is skipped when nothing was saved. savedImagePixels is
                            // reset to null so a later run saves again.
                            if (savedImagePixels != null) {
                                Config.TV_MAX_IMAGE_PIXELS
                                        .set(savedImagePixels);
                                savedImagePixels = null;
                            }
                            ServerPlayer owner = server.getPlayerList().getPlayer(player);
                            ServerLevel level = owner.serverLevel();
                            // Tira o Reparador.
                            E2eRepairerSteps.remove(level, repairer);
                            clear(level);
                            // The same 55 wall cells that build placed at z offset 9 are set back
                            // to air.
                            for (int x = 2; x <= 12; x++)
                                for (int y = 0; y <= 4; y++)
                                    level.setBlockAndUpdate(
                                            origin.offset(x, y, 9),
                                            Blocks.AIR
                                                    .defaultBlockState());
                            // The player returns to the saved position with yaw 180 and pitch 30.
                            // The check does not wait for this teleport, only for the blocks.
                            owner.teleportTo(
                                    level,
                                    savedPos.x,
                                    savedPos.y,
                                    savedPos.z,
                                    180f,
                                    30f);
                            return null;
                        }),
                () ->
                        Minecraft.getInstance().level.getBlockState(
                                tv)
                                .isAir()
                                && Minecraft.getInstance().level
                                .getBlockState(
                                        origin.offset(
                                                2,
                                                0,
                                                9))
                                .isAir(),
                () -> "parede no cliente");
    }

    /**
     * Sets the 55 cells with x from 2 to 12 and y from 0 to 4 at z offset 8 to air. That row holds
     * tv, small, repairer and torch.
     */
    private static void clear(ServerLevel level) {
        for (int x = 2; x <= 12; x++)
            for (int y = 0; y <= 4; y++)
                level.setBlockAndUpdate(
                        origin.offset(x, y, 8),
                        Blocks.AIR.defaultBlockState());
    }

    /**
     * Opens the TV by having the player use the tv block. The check accepts only a TvScreen whose
     * menu is for tv, so a screen opened for the small TV does not pass.
     */
    static DevEndToEnd.Step open(String name) {
        return new DevEndToEnd.Step(
                name,
                20000L,
                () -> {
                    // An open screen fails the step at once with a StepFailure naming it, instead
                    // of waiting until the timeout.
                    if (Minecraft.getInstance().screen != null)
                        throw new DevEndToEnd.StepFailure(
                                "ainda há uma tela aberta: "
                                        + DevEndToEnd.describe(
                                        Minecraft.getInstance().screen));
                    // Uses the tv block to open its screen. tv must already be assigned by build.
                    E2eUi.useOn(tv);
                },
                () ->
                        Minecraft.getInstance().screen
                                instanceof
                                TvScreen
                                        screen
                                && screen.getMenu()
                                .pos()
                                .equals(tv),
                () ->
                        "tela "
                                + DevEndToEnd.describe(
                                Minecraft.getInstance().screen));
    }

    /**
     * Troca para a aba pedida clicando nela.
     */
    static DevEndToEnd.Step tab(String name, TvScreen.Tab wanted) {
        // Switches to the wanted tab by clicking its button. Every action and check goes through
        // screen(), so the step fails if no TvScreen is open.
        return new DevEndToEnd.Step(
                name,
                20000L,
                () -> {
                    // Clicks only when another tab is active. If the wanted tab is already shown,
                    // the check passes without any click.
                    if (screen().currentTab()
                            != wanted)
                        clickAt(screen().tabCenter(wanted));
                },
                () -> screen().currentTab() == wanted,
                () -> "aba " + screen().currentTab());
    }

    /**
     * Captura a tela e confere que nenhum texto foi cortado.
     */
    static void shot(List<DevEndToEnd.Step> steps, String name) {
        // Adds a capture step under name, then a step whose check passes only after at least two
        // ticks of that step have run and GuiText.clipCount() is 0.
        steps.add(DevEndToEnd.capture(name));
        steps.add(new DevEndToEnd.Step(
                name + ": nenhum texto cortado",
                20000L,
                () -> {
                },
                () ->
                        DevEndToEnd.stepTicks >= 2
                                && GuiText
                                .clipCount()
                                == 0,
                () ->
                        GuiText
                                .clipCount()
                                + " texto(s) cortado(s)"));
    }

    /**
     * No action: this step only waits, for up to VALUES_TIMEOUT_MS, until the client's largest
     * value for this TV, keyed by tv.asLong(), is above zero.
     */
    private static DevEndToEnd.Step values() {
        return new DevEndToEnd.Step(
                "Tela: um número maior que zero chegou",
                VALUES_TIMEOUT_MS,
                () -> {
                },
                () ->
                        TvClientValues.maxForTests(
                                tv.asLong())
                                > 0,
                () ->
                        "maior número "
                                + TvClientValues.maxForTests(
                                tv.asLong()));
    }

    /**
     * Três formas na Tela pequena, uma de fundo opaco e duas de fundo translúcido.
     */
    private static DevEndToEnd.Step halfAlpha() {
        // Replaces the small TV's layout on the server with three shapes in a 32 × 32 grid: a 32 ×
        // 10 band across the top and two 16 × 22 halves below it, each with its own colour
        // argument. The check waits until the client layout has 3 pieces.
        return new DevEndToEnd.Step(
                "Tela: layout de transparência na Tela pequena",
                20000L,
                () -> E2eWorld.onServer(server -> {
                    // The small screen's block entity is cast directly, which relies on build
                    // having placed a TV at small.
                    TvBlockEntity screen = (TvBlockEntity) server.overworld()
                            .getBlockEntity(small);
                    screen.setLayout(
                            TvLayout.of(List.of(
                                            shape(0,
                                                    0,
                                                    32,
                                                    10,
                                                    -1),
                                            shape(0,
                                                    10,
                                                    16,
                                                    22,
                                                    -2130706433),
                                            shape(16,
                                                    10,
                                                    16,
                                                    22,
                                                    -8355712))));
                    return null;
                }),
                () -> {
                    BlockEntity entity = Minecraft.getInstance().level
                            .getBlockEntity(small);
                    // Only the number of pieces is compared, which shows that the new layout
                    // reached the client but not that its colours did.
                    return entity instanceof TvBlockEntity screen
                            && screen.layout()
                            .pieces()
                            .size()
                            == 3;
                },
                () -> "layout no cliente");
    }

    /**
     * Fills the 4 × 2 TV with a grid of 4 font columns by 3 size rows, 12 text pieces, and waits
     * until the client layout has 12 pieces.
     */
    private static DevEndToEnd.Step fonts() {
        return new DevEndToEnd.Step(
                "Tela: layout das fontes na Tela 4 × 2",
                20000L,
                () -> E2eWorld.onServer(server -> {
                    TvBlockEntity screen = (TvBlockEntity) server.overworld()
                            .getBlockEntity(tv);
                    // One column per font, each 32 wide, at x = 0, 32, 64 and 96, for a total
                    // width of 128.
                    TvFont[] fonts = {
                            TvFont.PIXEL,
                            TvFont.TERMINAL,
                            TvFont.MONO,
                            TvFont.SANS
                    };
                    // The sample text for each row, matched by index to heights and tops: "Ag1" at
                    // height 8, "Ag" at 16 and "A" at 32.
                    String[] sizes = {
                            "Ag1",
                            "Ag",
                            "A"
                    };
                    int[] heights = {
                            8,
                            16,
                            32
                    };
                    // Each top is the sum of the heights above it: 0, then 0 + 8 = 8, then 8 + 16
                    // = 24, so the rows stack with no gap down to y 56.
                    int[] tops = {
                            0,
                            8,
                            24
                    };
                    List<TvPiece> pieces =
                            new ArrayList<>();
                    // For example, col 2 and row 1 give a MONO piece "Ag" at (64, 8), sized 32 ×
                    // 16, with text size 16.
                    for (int col = 0; col < fonts.length; col++) {
                        for (int row = 0; row < heights.length; row++) {
                            pieces.add(text(col * 32,
                                    tops[row],
                                    32,
                                    heights[row],
                                    sizes[row],
                                    fonts[col]));
                        }
                    }
                    // TvLayout.of replaces the TV's layout; the font pieces do not add to the
                    // earlier panel.
                    screen.setLayout(TvLayout.of(pieces));
                    return null;
                }),
                () -> {
                    BlockEntity entity = Minecraft.getInstance().level.getBlockEntity(tv);
                    // 12 = 4 fonts × 3 rows.
                    return entity instanceof TvBlockEntity screen
                            && screen.layout().pieces().size() == 12;
                },
                () -> "layout das fontes no cliente");
    }

    /**
     * A text piece whose text size equals its height, with fit switched off, in the given font.
     * The remaining arguments are the same fixed values shape uses.
     */
    private static TvPiece text(
            int x,
            int y,
            int width,
            int height,
            String value,
            TvFont font) {
        return new TvPiece(
                TvPieceType.TEXT,
                x,
                y,
                width,
                height,
                0,
                "",
                Optional.empty(),
                TvFormat.DEFAULT,
                TvStyle.DEFAULT
                        .withText(value)
                        .withSize(height)
                        .withFit(false)
                        .withFont(font));
    }

    /**
     * A shape piece. The given colour is the second TvStyle argument, and the rest comes from
     * TvStyle.DEFAULT or literal values.
     */
    private static TvPiece shape(
            int x, int y, int width, int height, int color) {
        return new TvPiece(
                TvPieceType.SHAPE,
                x,
                y,
                width,
                height,
                0,
                "",
                Optional.empty(),
                TvFormat.DEFAULT,
                new TvStyle(
                        TvStyle.DEFAULT
                                .color(),
                        color,
                        0,
                        0,
                        TvStyle.DEFAULT
                                .size(),
                        TvStyle.DEFAULT
                                .align(),
                        true,
                        ""));
    }

    /**
     * The hiding step stores the hideGui option and the server's flying state, then hides the GUI;
     * its check passes at once. The showing step restores both and waits until the client reports
     * the saved flying state.
     */
    static DevEndToEnd.Step hideGui(UUID player, boolean hidden) {
        return new DevEndToEnd.Step(
                hidden ? "Tela: sem interface" : "Tela: interface de volta",
                20000L,
                () -> {
                    if (hidden) {
                        // Both values are stored before anything is changed, so they are the state
                        // from before this hide/show pair.
                        SAVED[0] = Minecraft.getInstance().options.hideGui;
                        // The flying state is read on the server, where the view steps later
                        // change it.
                        SAVED[1] = E2eWorld.onServer(server ->
                                server.getPlayerList().getPlayer(player).getAbilities().flying);
                        Minecraft.getInstance().options.hideGui = true;
                        return;
                    }
                    // Devolve a interface e o voo de antes.
                    Minecraft.getInstance().options.hideGui = SAVED[0];
                    E2eWorld.onServer(server -> {
                        ServerPlayer owner = server.getPlayerList().getPlayer(player);
                        owner.getAbilities().flying = SAVED[1];
                        // onUpdateAbilities sends the changed abilities to the client, which is
                        // what the check waits for.
                        owner.onUpdateAbilities();
                        return null;
                    });
                },
                () -> hidden || Minecraft.getInstance().player.getAbilities().flying == SAVED[1],
                () -> "voo");
    }

    /**
     * The point the big-screen cameras aim at: one block west and one block up from tv's corner,
     * at the depth of the face. For an area covering x from tv.x − 3 to tv.x + 1 and y from tv.y
     * to tv.y + 2, that point is the middle.
     */
    static Vec3 worldTarget() {
        return new Vec3(tv.getX() - 1.0, tv.getY() + 1.0, tv.getZ() + FRONT);
    }

    /**
     * The same point moved WORLD_DISTANCE blocks along −z, in front of the north-facing face.
     */
    static Vec3 worldEye() {
        return worldTarget().add(0, 0, -WORLD_DISTANCE);
    }

    /**
     * The middle of the small block's x and y, at the depth of its face.
     */
    private static Vec3 smallTarget() {
        return new Vec3(small.getX() + 0.5, small.getY() + 0.5, small.getZ() + FRONT);
    }

    /**
     * A point 1.0 along x, at the block's edge shared with the repairer, half a block up and 0.6
     * deep.
     */
    private static Vec3 blockTarget() {
        return new Vec3(small.getX() + 1.0, small.getY() + 0.5, small.getZ() + 0.6);
    }

    /**
     * Flies the player so the eye sits at eye and looks at target. After SETTLE_TICKS and once the
     * client is within 0.1 block of the feet position, it captures the frame under name.
     */
    static DevEndToEnd.Step view(
            String name,
            UUID player,
            Supplier<Vec3> eye,
            Supplier<Vec3> target) {
        // Holds the angles and the feet position worked out in the action, so the check can read
        // them. Each view call gets its own arrays.
        float[] angle = new float[2];
        Vec3[] feet = new Vec3[1];
        return new DevEndToEnd.Step(
                "captura " + name,
                20000L,
                () -> {
                    Vec3 position = eye.get();
                    Vec3 direction = target.get().subtract(position);
                    // Yaw in degrees from atan2(−dx, dz), which is 0 when looking along +z. For
                    // example, direction (0, 0, 4) gives 0, and (4.5, −0.3, 1.2) gives about
                    // −75.1.
                    angle[0] = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
                    // Pitch is positive when looking down. For example, direction (0, −2, 16)
                    // gives atan2(2, 16) ≈ 7.1°.
                    angle[1] = (float) Math.toDegrees(
                            Math.atan2(-direction.y, Math.sqrt(direction.x * direction.x
                                    + direction.z * direction.z)));
                    // The feet are placed 1.62 below the eye point, so after the teleport the eye
                    // is at eye.
                    feet[0] = position.subtract(0, 1.62, 0);

                    Minecraft mc = Minecraft.getInstance();
                    // Releases the mouse grab, so mouse movement cannot turn the camera away while
                    // the step waits.
                    mc.mouseHandler.releaseMouse();
                    E2eRepairerSteps.look(angle);
                    // Flying is switched on before the teleport, so the player stays at the feet
                    // height instead of falling.
                    E2eWorld.onServer(server -> {
                        ServerPlayer owner = server.getPlayerList().getPlayer(player);
                        owner.getAbilities().flying = true;
                        owner.onUpdateAbilities();
                        owner.teleportTo(owner.serverLevel(),
                                feet[0].x,
                                feet[0].y,
                                feet[0].z,
                                angle[0],
                                angle[1]);
                        return null;
                    });
                },
                () -> {
                    // The angles are applied again on every poll, so the capture uses the computed
                    // direction even if something turned the camera since the action ran.
                    E2eRepairerSteps.look(angle);
                    // Waits for at least SETTLE_TICKS ticks and for the client position to be
                    // within 0.1 block (distance squared 0.01) of the feet.
                    if (DevEndToEnd.stepTicks < SETTLE_TICKS
                            || Minecraft.getInstance().player.position()
                            .distanceToSqr(feet[0]) > 1.0E-2) {
                        return false;
                    }
                    // The capture is taken inside the check, on the tick it passes, so the frame
                    // matches the position that was just confirmed.
                    DevEndToEnd.capture(Minecraft.getInstance(), name);
                    return true;
                },
                () -> "câmera em " + Minecraft.getInstance().player.position());
    }

    /**
     * Reads the TV's stored area from the server world or from the client world. The client side
     * returns null when there is no TV block entity at tv.
     */
    private static TvArea area(boolean server) throws Exception {
        if (server)
            return E2eWorld.onServer(current ->
                    ((TvBlockEntity) current.overworld().getBlockEntity(
                            tv)).area());
        return Minecraft.getInstance().level.getBlockEntity(tv) instanceof TvBlockEntity screen
                ? screen.area()
                : null;
    }

    /**
     * point holds x at index 0 and y at index 1, as returned by the screen's centre helpers. The
     * click goes to the current TvScreen.
     */
    private static void clickAt(int[] point) throws DevEndToEnd.StepFailure {
        E2eUi.click(screen(), point[0], point[1]);
    }

    /**
     * Returns the open TvScreen. Any other screen, or none, fails the step with a StepFailure that
     * describes the current screen.
     */
    static TvScreen screen() throws DevEndToEnd.StepFailure {
        if (Minecraft.getInstance().screen instanceof TvScreen screen)
            return screen;
        throw new DevEndToEnd.StepFailure(
                "sem a tela da Tela: "
                        + DevEndToEnd.describe(
                        Minecraft.getInstance().screen));
    }
}
